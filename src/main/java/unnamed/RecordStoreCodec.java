/*
 * Groups a byte-buffer reader with static record-store helpers. setBuffer resets a cursor that
 * readByte, readShort, readInt and readString advance through big-endian data, with no bounds
 * check, so reading past the end throws ArrayIndexOutOfBoundsException. loadEntry and saveEntry
 * open a store whose name comes from openStore and keep one SmsOrder in record 1. They write and
 * read the same field order through DataOutputStream and DataInputStream. normalize and
 * measureWidth are standalone helpers for vectors and for font text width.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import billing.sms.order.record.model.SmsOrder;

public final class RecordStoreCodec {
    /**
     * position is the index of the next byte to read; skip can move it past length unchecked, and
     * the next read then throws.
     */
    public int position;//用于解码和编码
    public int length;
    int mark;
    boolean flag;
    byte[] buffer;//用于解码和编码
    int[] slots;

    public RecordStoreCodec() {
        this.slots = new int[10];
    }
    //datas decoding
    public final void setBuffer(byte[] codes) {
        this.buffer = codes;
        // length records the buffer size only; the readers index buffer directly and never compare
        // against it.
        this.length = codes.length;
        this.position = 0;
    }

    public final void skip(int n) {
        this.position += n;
    }

    public final byte readByte() {
        return this.buffer[this.position++];
    }

    public final short readShort() {
        // Big-endian: bytes 0x01, 0x02 give 258, and 0xFF, 0xFF give -1 after the cast to short.
        return (short)((this.buffer[this.position++] & 255) << 8 | this.buffer[this.position++] & 255);
    }

    public final int readInt() {
        // Four bytes, most significant first; 0x00 0x00 0x01 0x00 gives 256.
        return (this.buffer[this.position++] & 255) << 24 | (this.buffer[this.position++] & 255) << 16 | (this.buffer[this.position++] & 255) << 8 | this.buffer[this.position++] & 255;
    }

    public final void readBytes(byte[] array) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = this.readByte();
        }

    }

    public final void readShorts(short[] array) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = this.readShort();
        }

    }

    public final String readString() {
        // The length prefix is a signed short, so a prefix of 0x8000 or above is negative and the
        // allocation throws NegativeArraySizeException; at most 32767 bytes can be read.
        byte[] array = new byte[this.readShort()];//读入一个short决定数组大小
        this.readBytes(array);//装入数组
        //循环检测UTF-8编码
        String string = null;

        // The String constructor returns non-null whenever it does not throw, so a later spelling
        // is tried only when the previous one raised UnsupportedEncodingException; a
        // RuntimeException falls back to the platform default encoding.
        try {
            string = new String(array, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            string = new String(array);
        }

        if (string != null) {
            return string;
        } else {
            try {
                string = new String(array, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                string = new String(array);
            }

            if (string != null) {
                return string;
            } else {
                try {
                    string = new String(array, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    string = new String(array);
                }

                if (string != null) {
                    return string;
                } else {
                    try {
                        string = new String(array, "utf8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        string = new String(array);
                    }

                    // If all four spellings are unsupported, the bytes are decoded with the
                    // platform default encoding.
                    return string != null ? string : new String(array);
                }
            }
        }
    }

    //arrays
    public static void normalize(double[] array) {
        // Scales the array in place to unit Euclidean length: for {3, 4} the sum of squares is 25,
        // the root is 5, and the result is {0.6, 0.8}.
        double sum = 0.0D;

        int i;
        for(i = 0; i < array.length; ++i) {
            sum += array[i] * array[i];
        }

        double sqrt;
        // An empty or all-zero array has norm 0 and is returned unchanged instead of being divided
        // by zero.
        if ((sqrt = Math.sqrt(sum)) == 0.0D) {
            return;
        }

        for(i = 0; i < array.length; ++i) {
            array[i] /= sqrt;
        }

    }

    //open record store
    private static RecordStore openStore(String pkgName, String namePart, String slot, String version, int revision) {
        String slotName = slot;
        RecordStore store = null;

        try {
            // A null or empty slot becomes "00", so pkgName "ab", namePart "x", no slot and
            // revision 3 give the store name "dcnabx003".
            if (slotName == null || slotName.length() == 0) {
                slotName = "00";
            }

            StringBuffer nameBuffer;
            (nameBuffer = new StringBuffer()).append("dcn");
            nameBuffer.append(pkgName);
            nameBuffer.append(namePart);
            nameBuffer.append(slotName);
            nameBuffer.append(revision);
            // Creates the store if it does not exist, with authorization mode 1 and writable true;
            // any exception is printed and null is returned, which both callers treat as nothing
            // to load or save.
            store = RecordStore.openRecordStore(nameBuffer.toString(), true, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return store;
    }

    //1=load entry 2=save entry
    public static SmsOrder loadEntry(String pkgName, String namePart, String slot, String version, int revision) {
        RecordStore store;
        // Only record 1 is read; an empty store, a failed open or any exception while reading
        // returns null, and after a successful open the finally block closes the store on every
        // path.
        if ((store = openStore(pkgName, namePart, slot, version, revision)) == null) {
            return null;
        } else {
            try {
                //正常读出来是return这里
                if (store.getNumRecords() != 0) {
                    // getRecordSize sizes the buffer, and getRecord returns the number of bytes
                    // actually copied, which bounds the input stream.
                    byte[] record = new byte[store.getRecordSize(1)];

                    int recordLength = store.getRecord(1, record, 0);

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, recordLength);

                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                    SmsOrder order = new SmsOrder();

                    int storedRevision;
                    order.setRevision(storedRevision = dataInputStream.readInt());

                    // The remaining fields are read only when the stored revision is below the
                    // requested one and the record holds more than the 4-byte revision; otherwise
                    // the returned order carries only its revision. This read order must match
                    // saveEntry's write order exactly.
                    if (storedRevision < revision && record.length > 4) {
                        order.setCode(dataInputStream.readInt());

                        order.setKey(dataInputStream.readUTF());

                        order.setValue(dataInputStream.readUTF());

                        order.setExtra(dataInputStream.readUTF());

                        order.setCount(dataInputStream.readInt());

                        order.setLabel(dataInputStream.readUTF());

                        order.setText(dataInputStream.readUTF());

                        order.setEnabled(dataInputStream.readBoolean());

                        order.setState(dataInputStream.readInt());

                        order.setTimestamp(dataInputStream.readLong());
                    }

                    byteArrayInputStream.close();

                    dataInputStream.close();
                    return order;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }
    }

    /**
     * Serialises order into record 1, writing the revision first and the other fields only when
     * that revision is below revision, the same condition loadEntry uses when reading.
     */
    public static void saveEntry(SmsOrder order, String pkgName, String namePart, String slot, String version, int revision) {
        RecordStore store;
        if ((store = openStore(pkgName, namePart, slot, version, revision)) != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeInt(order.getRevision());
                if (order.getRevision() < revision) {
                    dataOutputStream.writeInt(order.getCode());

                    // writeUTF throws on a null string, which ends the save in the catch block
                    // before any record is written.
                    dataOutputStream.writeUTF(order.getKey());
                    dataOutputStream.writeUTF(order.getValue());
                    dataOutputStream.writeUTF(order.getExtra());

                    dataOutputStream.writeInt(order.getCount());
                    dataOutputStream.writeUTF(order.getLabel());
                    dataOutputStream.writeUTF(order.getText());

                    dataOutputStream.writeBoolean(order.isEnabled());
                    dataOutputStream.writeInt(order.getState());
                    dataOutputStream.writeLong(order.getTimestamp());
                }

                byte[] record = byteArrayOutputStream.toByteArray();
                // The first save adds the record, which takes ID 1 in a fresh store; later saves
                // overwrite record 1 in place.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // closeRecordStore runs even when writing fails, so each open here is paired
                    // with one close.
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public static int measureWidth(String str, Font font) {
        // Sums per-character widths from font.charWidth; an empty string gives 0.
        int width = 0;

        for(int i = 0; i < str.length(); ++i) {
            width += font.charWidth(str.charAt(i));
        }

        return width;
    }
}
