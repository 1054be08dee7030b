package app.scene3d;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads keyframed channels per group and expands them into one value per frame, so playback reads
 * curves[group][frame][channel] directly.
 */
public final class AnimationCurves {
/**
 * curves[i][j][k] i= animated group number
 *				   j= frame number
 *				   k= param number [0..9]
 * 0 - position X
 * 1 - position Y
 * 2 - position Z
 * 3 - scale X
 * 4 - scale Y
 * 5 - scale Z
 * 6 - rotation Y (radians)
 * 9 - rotation Z (degrees)
 *
 * triggers[i][j]    i= trigger event number
 *                   j= [0]= frame from which the trigger applies
 *				   j= [1]= line index; the line following it is switched
 *				   j= [2]= new enabled flag of that line
 */
    public  double[][][] curves;
    public  int[][] triggers;



    public int frameCount;

    private byte[] header = new byte[4];
    private String[] names;
    private int[][][] keyIndices;
    private double[][][] keyValues;


    public AnimationCurves(DataInputStream content) throws IOException { readFile(content); }

    /**
     * Counts are signed 16-bit shorts. The read order is fixed: header, frame count, curve count,
     * then each curve's name and ten channels, then the triggers. A read error is printed and
     * thrown on, before any interpolation.
     */
    private void readFile(DataInputStream content) throws IOException {
            try{
                content.read(header,0,4);
                // read frames count
                frameCount = content.readShort();
                // read curve count
                int curveCount = content.readShort();
                // read curve names
                names = new String[curveCount];
                keyIndices = new int[curveCount][10][];
                keyValues = new double[curveCount][10][];
                // Holds one row of ten channel values per frame per group. The channels keep their
                // file order, 0 to 9.
                curves = new double[curveCount][frameCount][10];

                for (int i = 0; i < curveCount; i++) {
                    names[i] = content.readUTF();
                    readChannel(content,i,0);
                    readChannel(content,i,1);
                    readChannel(content,i,2);
                    readChannel(content,i,3);
                    readChannel(content,i,4);
                    readChannel(content,i,5);
                    readChannel(content,i,6);
                    readChannel(content,i,7);
                    readChannel(content,i,8);
                    readChannel(content,i,9);
                }
                int triggerCount = content.readShort();
                triggers = new int[triggerCount][3];
                for (int i=0;i<triggerCount;i++) {
                    triggers[i][0] = content.readShort();
                    triggers[i][1] = content.readShort();
                    triggers[i][2] = content.readByte();
                }
            } catch (IOException ioe) {
                System.out.println("Exception occurred while reading ntra: "+ioe.getMessage());
                throw ioe;
            }
            interpolateAll();
    }

    /**
     * A channel is a key count followed by that many (frame, value) pairs. Key frames must rise
     * and stay below frameCount, or the expansion writes outside curves.
     */
    private void readChannel(DataInputStream content,int curve,int channel) throws IOException {
        int keys = content.readShort();
        keyIndices[curve][channel] = new int[keys];
        keyValues[curve][channel] = new double[keys];
		for (int k=0;k<keys;k++) {
			keyIndices[curve][channel][k] = content.readShort();
        keyValues[curve][channel][k] = content.readDouble();
		}
    }


    /** interpolating curves **/

    private void interpolateAll() {
           for (int i=0;i<curves.length;i++) {
               interpolateChannel(i,0,keyIndices[i][0],keyValues[i][0]);
               interpolateChannel(i,1,keyIndices[i][1],keyValues[i][1]);
               interpolateChannel(i,2,keyIndices[i][2],keyValues[i][2]);
               interpolateChannel(i,3,keyIndices[i][3],keyValues[i][3]);
               interpolateChannel(i,4,keyIndices[i][4],keyValues[i][4]);
               interpolateChannel(i,5,keyIndices[i][5],keyValues[i][5]);
               interpolateChannel(i,6,keyIndices[i][6],keyValues[i][6]);
               interpolateChannel(i,7,keyIndices[i][7],keyValues[i][7]);
               interpolateChannel(i,8,keyIndices[i][8],keyValues[i][8]);
               interpolateChannel(i,9,keyIndices[i][9],keyValues[i][9]);
           }
    }

    /**
     * Fills the frames between keys linearly and holds the last key's value to the end. Frame 0
     * always takes the first key's value, whatever frame that key names. A channel with no keys
     * fails at keyValues[0]. Example: keys at frames 0 and 4 with values 0 and 8 give a slope of
     * 2, so frames 1 to 3 become 2, 4 and 6.
     */
    private void interpolateChannel(int curve, int channel, int[] keyIndices, double[] keyValues) {
        if (keyIndices.length == 1) {
            for (int i = 0; i < frameCount; i++) {
                curves[curve][i][channel] = keyValues[0];
            }
        } else {
            int prevIndex = 0;
            curves[curve][0][channel] = keyValues[0];
            for (int i = 1; i < keyIndices.length; i++) {
                /* calculate slope */
                double slope = (keyValues[i] - keyValues[prevIndex]) / ((double) (keyIndices[i] - keyIndices[prevIndex]));
                /* interpolate between keys */
                for (int j = keyIndices[prevIndex] + 1; j < keyIndices[i]; j++) {
                    // Each frame adds the slope to the frame before it, so rounding can drift.
                    // Writing the exact value at each key frame resets that drift.
                    curves[curve][j][channel] = curves[curve][j - 1][channel] + slope;
                }
                /* set current key */
                curves[curve][keyIndices[i]][channel] = keyValues[i];
                /* special case : last key */
                if (i==keyIndices.length-1) {
                    // Repeats the last key to the end of the clip. For example, a last key at
                    // frame 6 of 10 fills frames 7 to 9.
                    for (int j=keyIndices[i]+1;j<frameCount;j++) {
                        curves[curve][j][channel]= keyValues[i];
                    }
                }
                prevIndex=i;
            }
        }
    }



}
