/*
 * Copies an image region into an ARGB int array and reads single pixels from it.
 */
package app.scene3d;

import javax.microedition.lcdui.Image;

/**
 * Grid
 */
public final class PixelGrid  {

	private int width;
	private int height;
	private int[] pixels;
	
	public PixelGrid(Image image, int newWidth, int newHeight) {
		
		pixels = new int[newWidth*newHeight];	
		this.width=newWidth;
		this.height=newHeight;		
		// Scan length newWidth keeps rows contiguous, so pixel (x, y) sits at y*width + x.
		image.getRGB(pixels, 0, newWidth,0,0,newWidth,newHeight);	
		
	}
	
	public final int getPixel(int x,int y) {
		if (x>(width-1))  {
			x=width-1;
		};
		if (y>(height-1)) {
			y=height-1;
		};
		// Only the upper bounds are clamped.
		return pixels[(y*width)+x];
	}
	public final int[] getPixelArray() {
		return pixels;
	}
	public final int rowShift() {
		// 7 for width 128, where 1 << 7 equals the width; other widths give 8.
		if (width==128) {
			return 7;
		} else {
			return 8;
		}
	}
	
}
