/*
 * A 4×4 double matrix stored row-major in 16 values, used with column vectors, so translation sits
 * in the last column. translate, rotate and scale each build an elementary matrix and
 * post-multiply it onto this one, so points receive them in reverse call order. Each instance
 * reuses two scratch arrays for these calls.
 */
package app.scene3d;

public final class Matrix4 {

    /**
     * Shared identity table, filled once by the static block and only ever copied from.
     */
    private static double[] identity = new double[16];
    private double[] values = new double[16];

    static {
        for (int i=0;i<4;i++) {
            for (int j=0;j<4;j++) {
                identity[j + (i<<2)] = (i==j)?1:0;
            }
        }
    }

    /**
     * Row i, column j, at index 4i+j.
     */
    public final double get(int i,int j) {
        return values[(i<<2)+j];
    }
    public final void set(int i,int j,double value) {
        values[(i<<2)+j]=value;
    }


    public static final void copyIdentityTo(Matrix4 temp) {
        System.arraycopy(identity,0,temp.values,0,16);
    }

    public final void loadIdentity() {
        System.arraycopy(identity,0,this.values,0,16);
    }

    private static void copyIdentity(double[] val) {
        System.arraycopy(identity,0,val,0,16);
    }

    public final void copyFrom(Matrix4 matrix) {
        System.arraycopy(matrix.values,0,this.values, 0,16);
    }

    /**
     * Snapshot of the current values, so the product can be written into values while old entries
     * are still read.
     */
    private double[] temp = new double[16];

    /**
     * Computes this = this × a: each out entry is row y of the old matrix dotted with column x of
     * a.
     */
    private void multiplyBy(double[] a) {
        double[] out = this.values;
        System.arraycopy(this.values,0,temp,0,16);
        for (int y=0; y<4; y++)
        {
            for (int x=0; x<4; x++)
            {
                out[x+(y<<2)] = 0;
                out[x+(y<<2)] += temp[0+(y<<2)]*a[0+x];
                out[x+(y<<2)] += temp[1+(y<<2)]*a[4+x];
                out[x+(y<<2)] += temp[2+(y<<2)]*a[8+x];
                out[x+(y<<2)] += temp[3+(y<<2)]*a[12+x];
            }
        }
    }

    /**
     * Computes this = b × this, the reverse order of multiplyBy.
     */
    public final void premultiplyBy(Matrix4 b) {
        double[] a = b.values;
        double[] out = this.values;
        System.arraycopy(this.values,0,temp,0,16);
        for (int y=0; y<4; y++)
        {
            for (int x=0; x<4; x++)
            {
                out[x+(y<<2)] = 0;
                out[x+(y<<2)] += a[0+(y<<2)] * temp[+x];
                out[x+(y<<2)] += a[1+(y<<2)] * temp[4+x];
                out[x+(y<<2)] += a[2+(y<<2)] * temp[8+x];
                out[x+(y<<2)] += a[3+(y<<2)] * temp[12+x];
            }
        }
    }

    /** temp matrix **/

    private double[] temp2 = new double[16];

    /**
     * On an identity matrix, translate(1,2,3) then scale(2,2,2) maps the point (1,0,0) to (3,2,3).
     */
    public final void translate(double x, double y, double z)
    {
        double val[] = temp2;
        copyIdentity(val);

        val[3]=x;
        val[7]=y;
        val[11]=z;
        multiplyBy(temp2);
    }
    public final void rotateX(double a)
    {
        double val[] = temp2;
        applyRotation(val,1,2,a);
        multiplyBy(temp2);
    }
    public final void rotateY(double a)
    {
        double val[] = temp2;
        applyRotation(val,2,0,a);
        multiplyBy(temp2);
    }
    public final void rotateZ(double a)
    {
        double val[] = temp2;
        applyRotation(val,0,1,a);
        multiplyBy(temp2);
    }
    public final void scale(double x,double y,double z)
    {
        double val[] = temp2;
        copyIdentity(val);
        val[0]*=x;
        val[5]*=y;
        val[10]*=z;
        multiplyBy(temp2);
    }

    /**
     * Puts cos at (i,i) and (j,j), -sin at (i,j) and +sin at (j,i); for Z, with (0,1), this is the
     * usual counter-clockwise rotation of the XY plane.
     */
    private static void applyRotation(double[] out, int i, int j, double a)
    {
        copyIdentity(out);
        out[(j<<2)+j] = Math.cos(a);
        out[(i<<2)+i] = Math.cos(a);
        out[(i<<2)+j] = -Math.sin(a);
        out[(j<<2)+i] = -out[(i<<2)+j];
    }

    public final String toString() {
        int index=0;
        String out = "[ ";
        for (int i=0;i<4;i++) {
            out += "\t[ ";
            for (int j=0;j<4;j++) {
                out += String.valueOf(values[index++])+" ";
            }
            out += "]\n";
        }
        out += "]";
        return out;
    }

}
