package platform.canvas.core;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's canvas base class: the plain MIDP Canvas, with nothing added.
 */
public abstract class BaseCanvas extends Canvas {
}
