/*
 * GameCanvas calls init once, then update each frame; paint calls render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    
    public GameCanvas canvas;
    
    public abstract void update();
    public abstract void render(Graphics g);
    public abstract void init();
    
}
