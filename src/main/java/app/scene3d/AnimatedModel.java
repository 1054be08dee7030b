/*
 * Loads an animated mesh from a binary stream in one fixed-order pass, then plays it frame by
 * frame. The loaded vertices, per-bone vertex groups and animation clip entries are handed to
 * MeshModel as vertices, groups, one line per animation, and triangle faces. Each stepAnimation
 * call applies the trigger table to the line flags, rebuilds one matrix per group from the curves
 * at the current frame, and advances the frame. setOffset, setHeightGrid and resetFrame may be
 * called between steps.
 */
package app.scene3d;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * AnimatedModel
 */
public final class AnimatedModel extends MeshModel {


	/**
	 * World-space X and Z offsets added to every group's translation in stepAnimation; Y gets no
	 * offset.
	 */
	private double offsetX=0;
	private double offsetZ=0;
	private double walk;								    							    // for animation

	private byte[] header = new byte[4];
	public int frameCount;
	private byte[][] freqMat;
	private float[][] boneMatFloats;
	private double[][] verts;
	private String[] names;
	private double[][] boneMatrices;
    private int[][] clipLinks;
	private String[] animNames;
	private int[][][] clipData;
	/**
	 * Current playback frame; it starts at 1 and wraps back to 1, so stepAnimation never samples
	 * frame 0.
	 */
	public int frameIndex;
    /**
     * Attached as MeshModel.map during loading; setHeightGrid later supplies its pixel grid.
     */
    private HeightField map2;

	/**
	 * Reads the file in a fixed order: header, bone matrix table, vertices, bones with their
	 * vertex groups, then animations. It then fills the MeshModel fields. On a read error the
	 * message is printed and the error is thrown on.
	 */
	public AnimatedModel(DataInputStream content) throws IOException {
		/** LOADING BEGINS HERE **/
		try {
			// Reading Header
			content.read(header,0,4);
			content.readShort(); // unused
            frameCount = content.readShort();
            content.readShort(); // unused
            int boneMatCount = content.readShort();
            // Each table entry takes six bytes plus three 4-byte floats, 18 bytes in all, and
            // every entry must be consumed so the vertex section starts at the right offset.
            freqMat = new byte[boneMatCount][6];
			boneMatFloats = new float[boneMatCount][3];
            for (int i=0;i<boneMatCount;i++) {
                freqMat[i][0]=content.readByte();
                freqMat[i][1]=content.readByte();
                freqMat[i][2]=content.readByte();
                freqMat[i][3]=content.readByte();
                freqMat[i][4]=content.readByte();
                freqMat[i][5]=content.readByte();
                boneMatFloats[i][0] = content.readFloat();
                boneMatFloats[i][0] = content.readFloat();
                boneMatFloats[i][0] = content.readFloat();
            }
            // Reading vertices
            int vertexCount = content.readShort();
            // Eight doubles per vertex, matching the textured MeshModel layout; positions are
            // divided by 100, so a stored 250.0 becomes 2.5, while normals and UVs are kept as
            // read.
            verts = new double[vertexCount][8];
            for (int i=0;i<vertexCount;i++) {
                verts[i][0] = content.readDouble()/(double)100.0f;
                verts[i][1] = content.readDouble()/(double)100.0f;
                verts[i][2] = content.readDouble()/(double)100.0f;
                verts[i][3] = content.readDouble();
                verts[i][4] = content.readDouble();
                verts[i][5] = content.readDouble();
                verts[i][6] = content.readDouble();
                verts[i][7] = content.readDouble();
            }
            // Reading bones
            int boneCount = content.readShort();
            names = new String[boneCount];
            boneMatrices = new double[boneCount][9];
            clipLinks = new int[boneCount][];
            for (int i=0;i<boneCount;i++) {
                names[i] = content.readUTF();
                // two unused bytes
                content.readByte();
                content.readByte();

                // All nine per-bone values are scaled down by 100 and later exposed as MeshModel
                // frames.
                boneMatrices[i][0]=content.readDouble()/(double)100.0f;
                boneMatrices[i][1]=content.readDouble()/(double)100.0f;
                boneMatrices[i][2]=content.readDouble()/(double)100.0f;
                boneMatrices[i][3]=content.readDouble()/(double)100.0f;
                boneMatrices[i][4]=content.readDouble()/(double)100.0f;
                boneMatrices[i][5]=content.readDouble()/(double)100.0f;
                boneMatrices[i][6]=content.readDouble()/(double)100.0f;
                boneMatrices[i][7]=content.readDouble()/(double)100.0f;
                boneMatrices[i][8]=content.readDouble()/(double)100.0f;
                int vertGroupCount = content.readShort();
                clipLinks[i] = new int[vertGroupCount];
                for (int j=0;j<vertGroupCount;j++) {
                    // Vertex indices moved by bone i; bone i becomes group i and gets matrix i.
                    clipLinks[i][j]=content.readShort();
                }
            }
            // Reading animations
            int animCount = content.readShort();
            animNames = new String[animCount];
            clipData = new int[animCount][][];
            for (int i=0;i<animCount;i++) {
                animNames[i] = content.readUTF();
                int clipLinkCount = content.readShort();
                // Four shorts per entry; entries 1 to 3 become a triangle's vertex indices, and
                // entry 0 is not used for faces.
                clipData[i] = new int[clipLinkCount][4];
                for (int j=0;j<clipLinkCount;j++) {
                    clipData[i][j][0] = content.readShort();
                    clipData[i][j][1] = content.readShort();
                    clipData[i][j][2] = content.readShort();
                    clipData[i][j][3] = content.readShort();
                }
            }
            stride = 8;
            /** fields of MeshModel **/
            vertices = verts;
            groups = clipLinks;
            frames = boneMatrices;

            /** allocating bone matrices buffers **/
        allocateMatrices(groups.length);
        /** size of animation lines buffer **/
		allocateLines(clipData.length);
		/** creating lines for animations **/
        int linesAdded = 0;
        // Each animation becomes one line over its own run of faces; with clip lengths 3 and 2 the
        // lines are start 0 count 3 and start 3 count 2, giving 5 faces, all enabled.
        for (int i=0;i<clipData.length;i++) {
            setLine(i,linesAdded,clipData[i].length);
            linesAdded+=clipData[i].length;
        }
		/** one face per animation entry **/
        allocateFaces(linesAdded);
		/** set faces... **/
        int targetIndex=0;
        for (int i=0;i<clipData.length;i++) {
            for (int j=0;j<clipData[i].length;j++) {
                setFace(targetIndex,clipData[i][j][1],clipData[i][j][2],clipData[i][j][3]);
                targetIndex++;
            }
        }
        /** attach pixel map **/
        map2 = new HeightField();
        attachMap(map2);
			/** finishing model build **/
			markFinished();

		} catch (IOException ioe) {
			// The same exception is rethrown after printing, so construction fails and the
			// playback fields below are never set.
			System.out.println("Exception occurred while reading nbac: "+ioe.getMessage());
			throw ioe;
		}
		frameIndex = 1;

		// set animation WorldSpace offset
		offsetX = 0.0f;
		offsetZ = 0.0f;

		walk=0.0f;

	}


    public final void setOffset(double x,double z) { walk=0.0f;offsetX=x;offsetZ=z; }
	public final void setHeightGrid(PixelGrid grid) { map2.setGrid(grid); }

	public final void resetFrame() {frameIndex=1;}

	/** play next animation frame - linked to animCurves! */
	public final void stepAnimation(AnimationCurves anims) {
		/** follow animation triggers **/
		int nextEvent = frameIndex;

        for (int i=0;i<anims.triggers.length;i++) {
			if ((anims.triggers[i][0]<=nextEvent) && (anims.triggers[i][1]<lines.length-1)) {
				/** switch enable from trigger **/
                lines[anims.triggers[i][1]+1][2]=anims.triggers[i][2];
			}
		}

		/** do animation **/
		Matrix4 m;
        // Groups and anims.curves share indices, so the curves need at least groups.length
        // entries, each with more than frameIndex frames.
        for (int i=0;i<groups.length;i++) {
            int currentFrame = frameIndex;
            m = new Matrix4();
            m.loadIdentity();
            // Calls post-multiply, giving T·Ry·Rz·S: a vertex is scaled, rotated about Z then Y,
            // then moved; translation and scale channels are divided by 100, so a scale of 100
            // means 1.0.
            m.translate(anims.curves[i][currentFrame][0]/100.0f+offsetX,anims.curves[i][currentFrame][1]/100.0f+0.0,anims.curves[i][currentFrame][2]/100.0f+offsetZ);
            m.rotateY(anims.curves[i][currentFrame][6]);
            // The divisor turns degrees into roughly radians: 90 becomes about 1.570.
            m.rotateZ(anims.curves[i][currentFrame][9]/57.324);
            m.scale(anims.curves[i][currentFrame][3]/100.0f,anims.curves[i][currentFrame][4]/100.0f,anims.curves[i][currentFrame][5]/100.0f);
            setMatrix(i,m);
        }


		/** increase frame index **/
		frameIndex++;
		// With anims.frameCount 4 the frames played are 1, 2, 3, 1, 2, 3 and so on.
		if (frameIndex>=anims.frameCount) {
			frameIndex =1;
		}
	}

}
