/*
 * Holds a mesh as public arrays: vertex rows, triangle index triples, lines grouping runs of faces
 * with an enable flag, vertex groups each driven by one matrix, and per-group frame values.
 * Callers allocate each array with its allocate method before filling it with the matching set
 * method, then call markFinished so isReady reports true. initQuad builds a ready textured
 * two-triangle square, and computeNormals derives normals for a vertex grid from finite
 * differences.
 */
package app.scene3d;

import unnamed.RecordStoreCodec;

/**
 * Mesh
 *
 * [x][y]:
 *
  * [vertexCount][0] - x
 * [vertexCount][1] - y
 * [vertexCount][2] - z
 * [vertexCount][3] - nx
 * [vertexCount][4] - ny
 * [vertexCount][5] - nz
 * [vertexCount][6] - u
 * [vertexCount][7] - v
 *
 * [faceCount][0] - vertex index A
 * [faceCount][1] - vertex index B
 * [faceCount][2] - vertex index C
 */
public class MeshModel {

	public Matrix4 transform=new Matrix4();
	public Matrix4 baseTransform=new Matrix4();
	
	/**
	 * While negative, computeNormals returns at once; otherwise it is the column count minus one
	 * of the vertex grid.
	 */
	private int segments=-1;	// number of segments -> ready for normals calculation
	public int stride = 6;		// 6 = no texture UVs, 8 - textured 
	
	// *** vertex & face buffers (mesh) ***
	public int[][] faceIndices;
	public double[][] vertices;

	// *** animation data ***
	public int[][] lines;    // [start face, face count, enabled]
	public int[][] groups;   // vertex indices per matrix
	public double[][] frames;  // 9 values per group

	/**
	 * setMatrix copies into these, so callers may reuse the source matrix.
	 */
	public Matrix4[] matrices;  // one matrix per group
	
	// render properties
	public boolean active=true;
	public boolean sorted=false;

    // Grid manager
    public HeightField map;

	// internal state
	private boolean initialized=false;
    private boolean finished=false;

    public static int defaultValue()  {
        return 0;
    }

	/**
	 * Replaces any earlier lines; rows hold zeros until setLine fills them.
	 */
	public final void allocateLines(int size) {
        lines = new int[size][3];
    }

    public final void setLine(int index,int start, int count) {
        lines[index][0] = start;
        lines[index][1] = count;
        // New lines start enabled; AnimatedModel triggers may change this flag.
        lines[index][2] = 1;
    }

    public final void allocateFaces(int size) {
        faceIndices = new int[size][3];
    }

    public final void setFace(int index,int vi0,int vi1,int vi2) {
        faceIndices[index][0] = vi0;
        faceIndices[index][1] = vi1;
        faceIndices[index][2] = vi2;
    }

    /**
     * Each group gets its own matrix, starting as identity.
     */
    public final void allocateMatrices(int size) {
        matrices = new Matrix4[size];
            for (int i=0;i<matrices.length;i++) {
                matrices[i] = new Matrix4();
                Matrix4.copyIdentityTo(matrices[i]);
            }
    }

    public final void setMatrix(int index,Matrix4 src) {
        matrices[index].copyFrom(src);
    }


	public MeshModel() {
		new Matrix4();
		// A new Matrix4 holds all zeros, so both transforms are set to identity here.
		Matrix4.copyIdentityTo(transform);
		Matrix4.copyIdentityTo(baseTransform);
	}
	
	public final MeshModel markFinished() {
		finished=true;
		return this;
	}

	/**
	 * Returns true only after markFinished.
	 */
	public final boolean isReady() {
        if (!finished) {
            if (map!=null) {
                HeightField currentMap = map;
            }
            return false;
        } else {
            return true;
        }
	}

    /**
     * Stride is raised to 8 only if the map already has a grid at this moment; it is never
     * lowered.
     */
    public final MeshModel attachMap(HeightField map) {
        this.map=map;
        if (this.map.hasGrid()) {
            stride=8;
        }
        return this;
    }



		
	/** Procedural mesh generation **/
        
  private static double negOne = -1.0;
  private static double posOne = 1.0;

    // unit cube tables, built but not used further
    static {
        int[][] facesBlock = {
           {0,1,2,3},
           {4,5,6,7},
           {8,9,10,11},
           {12,13,14,15},
           {16,17,18,19},
           {20,21,22,23}
        };

        double[][] vertBlock = {
       { negOne, negOne, negOne, negOne,     0,     0 },
       { negOne, negOne,  posOne,  negOne,     0,     0 },
       { negOne,  posOne,  posOne,  negOne,     0,     0 },
       { negOne,  posOne, negOne,  negOne,     0,     0 },

       { posOne, negOne, negOne,   posOne,     0,     0 },
       { posOne,  posOne, negOne,   posOne,     0,     0 },
       { posOne,  posOne,  posOne,   posOne,     0,     0 },
       { posOne, negOne,  posOne,   posOne,     0,     0 },

       { negOne, negOne, negOne,        0, negOne,        0 },
       { posOne, negOne, negOne,        0, negOne,        0 },
       { posOne, negOne,  posOne,        0, negOne,        0 },
       { negOne, negOne,  posOne,        0, negOne,        0 },

       { negOne,  posOne, negOne,        0,  posOne,        0 },
       { negOne,  posOne,  posOne,        0,  posOne,        0 },
       { posOne,  posOne,  posOne,        0,  posOne,        0 },
       { posOne,  posOne, negOne,        0,  posOne,        0 },

       { negOne, negOne, negOne,        0,        0, negOne },
       { negOne,  posOne, negOne,        0,        0, negOne },
       { posOne,  posOne, negOne,        0,        0, negOne },
       { posOne, negOne, negOne,        0,        0, negOne },

       { negOne, negOne,  posOne,        0,        0,  posOne },
       { posOne, negOne,  posOne,        0,        0,  posOne },
       { posOne,  posOne,  posOne,        0,        0,  posOne },
       { negOne,  posOne,  posOne,        0,        0,  posOne }
        };
    }

    /**
     * Every vertex lies on the plane z = 1 with normal (0, 0, 1).
     */
    private void setVertex(int index,double x,double y,double u,double v) {
        vertices[index][0] = x;
        vertices[index][1] = y;
        vertices[index][2] = 1.0;
        vertices[index][3] = 0;
        vertices[index][4] = 0;
        vertices[index][5] = 1.0;

        vertices[index][6] = u;
        vertices[index][7] = v;
    }

	/**
	 * Builds a square from -1 to 1 in x and y, u growing rightward and v downward, with one line
	 * over both faces, one group of all four vertices and one identity matrix. Setting initialized
	 * makes later computeNormals calls return at once.
	 */
	public final MeshModel initQuad() {

        stride=8;

        active=true;
		sorted=true;

		// model v & f
        allocateFaces(2);
        /*
            0---1
            | X |
            2---3
        */
        setFace(0,0,2,1);
		// Faces 0,2,1 and 1,2,3 share the diagonal from vertex 1 to vertex 2.
		setFace(1,1,2,3);

        stride=8;
		vertices = new double[4][stride];

        setVertex(0,negOne,posOne,0,0);
        setVertex(1,posOne,posOne,1,0);
        setVertex(2,negOne,negOne,0,1);
        setVertex(3,posOne,negOne,1,1);

        allocateLines(1);

        setLine(0,0,faceIndices.length);

		groups = new int[1][vertices.length];
        for (int i=0;i<vertices.length;i++) {
            groups[0][i]=i;
        }

		frames = new double[1][9];

        allocateMatrices(1);
        initialized=true;

        return this;
	}
	
	/**
	 * Treats vertices as rows of segments+1; rows = length/(segments+1), so 20 vertices with
	 * segments 3 give 5 rows of 4. Edge formulas reach two neighbours inward, so the grid needs at
	 * least three rows and three columns. Runs at most once.
	 */
	public final void computeNormals() {
		if (initialized) {
			return;
		}
		if (segments<0) {
			return;
		}
		int segmentsX=segments;
		int segmentsY=(vertices.length/(segmentsX+1))-1;


		// compute normals
		double[] normal = new double[3];
		double[] tx = new double[3];
		double[] ty = new double[3];
		int vertexIndex=0;

		for (int y=0;y<=segmentsY;y++) {
			for (int x=0;x<=segmentsX;x++) {
				if (x==0) {
					// special case: left limit
					// one-sided difference
					for (int i=0;i<3;i++) {
						// Expands to 2·p1 − 1.5·p0 − 0.5·p2, a one-sided second-order estimate of
						// the tangent at the edge.
						tx[i]=1.5*(rowAt(x+1,y)[i]-rowAt(x,y)[i])-0.5*(rowAt(x+2,y)[i]-rowAt(x+1,y)[i]);
					}
				} else if (x==segmentsX) {
					// special case: right limit
					// one-sided difference
					for (int i=0;i<3;i++) {
						tx[i]=1.5*(rowAt(x,y)[i]-rowAt(x-1,y)[i])-0.5*(rowAt(x-1,y)[i]-rowAt(x-2,y)[i]);
					}
				} else {
					// normal
					for (int i=0;i<3;i++) {
						// Central difference: half the span between the two neighbours.
						tx[i]=0.5*(rowAt(x+1,y)[i]-rowAt(x-1,y)[i]);
					}
				}
				if (y==0) {
					// special case: first row
					// one-sided difference
					for (int i=0;i<3;i++) {
						ty[i]=1.5*(rowAt(x,y+1)[i]-rowAt(x,y)[i])-0.5*(rowAt(x,y+2)[i]-rowAt(x,y+1)[i]);
					}
				} else if (y==segmentsY) {
					// special case: last row
					// one-sided difference
					for (int i=0;i<3;i++) {
						ty[i]=1.5*(rowAt(x,y)[i]-rowAt(x,y-1)[i])-0.5*(rowAt(x,y-1)[i]-rowAt(x,y-2)[i]);
					}
				} else {
					// normal
					for (int i=0;i<3;i++) {
						ty[i]=0.5*(rowAt(x,y+1)[i]-rowAt(x,y-1)[i]);
					}
				}
				// vector product of tx and ty
				normal[0]=(tx[1]*ty[2]-tx[2]*ty[1]);
				normal[1]=(tx[2]*ty[0]-tx[0]*ty[2]);
				normal[2]=(tx[0]*ty[1]-tx[1]*ty[0]);

				// normalize normal
				RecordStoreCodec.normalize(normal);

				for (int i=0;i<3;i++) {
					// vertexIndex follows the same row-by-row order as rowAt, so each normal lands
					// on the vertex it was computed for.
					vertices[vertexIndex][3+i]=normal[i];
				}
				vertexIndex++;
			}
		}

		initialized=true;

	}
	/**
	 * Index is the column and row the row, in rows of segments+1 vertices.
	 */
	private double[] rowAt(int index,int row) {
		return vertices[row*(segments+1)+index];
	}



}
