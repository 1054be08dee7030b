/*
 * Contract for objects that update, paint themselves and report completion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
	public void paint(Graphics g);

	public boolean isFinished();

	public void update();
}
