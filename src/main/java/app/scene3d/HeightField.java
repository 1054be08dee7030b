/*
 * Wraps an optional PixelGrid and samples it; all methods but hasGrid and setGrid need a grid set.
 */
package app.scene3d;

/**
 * HeightMap
 */
public final class HeightField {

	private PixelGrid grid;

    protected double[] scale = new double[]{1,1,1,1};
    protected double[] translation = new double[]{0,0,0,1};
    protected double[] origin = new double[3];

    public final boolean hasGrid() {
        if (grid!=null) {
            return true;
        } else {
            return false;
        }
    }
    public final HeightField setGrid(PixelGrid image) {
        grid = image;
        return this;
    }

	public final int heightAt(int[] values) {
		// Values 6 and 7 are shifted right by 14 minus the row shift; for a 128-wide grid that is
		// 7, mapping 16383 to 127.
		return grid.getPixel(values[6]>>(14-grid.rowShift()),values[7]>>(14-grid.rowShift()));
	}
	public final int[] getPixels() {
		return grid.getPixelArray();
	}
	public final int getRowShift() {
		return grid.rowShift();
	}

}
