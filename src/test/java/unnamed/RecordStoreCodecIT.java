/*
 * Checks RecordStoreCodec against the emulator's in-memory record stores. A saved SmsOrder must
 * come back field by field, and a save at the revision threshold must store only the revision. A
 * store with nothing saved must load as null. The reader must decode big-endian values and advance
 * its position.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import billing.sms.order.record.model.SmsOrder;

public class RecordStoreCodecIT {
    @BeforeClass
    public static void startHost() throws Exception {
        HeadlessHost.start();
    }

    /**
     * Every field gets a distinct value, so a lost or swapped field shows up. The timestamp needs
     * more than 32 bits, and the text is non-ASCII to exercise string encoding.
     */
    private static SmsOrder order(int revision) {
        SmsOrder order = new SmsOrder();
        order.setRevision(revision);
        order.setCode(7);
        order.setKey("key");
        order.setValue("value");
        order.setExtra("extra");
        order.setCount(3);
        order.setLabel("label");
        order.setText("テキスト");
        order.setEnabled(true);
        order.setState(2);
        order.setTimestamp(1234567890123L);
        return order;
    }

    @Test
    public void anOrderIsKeptAsRecordOneOfItsStore() throws Exception {
        RecordStoreCodec.saveEntry(order(1), "pkg", "name", "", "v", 5);
        // The expected store name joins "dcn", "pkg" and "name" with a three-character tail built
        // from the third argument and the last number. The empty string and 5 give "005", and "01"
        // and 9 give "019".
        RecordStore store = RecordStore.openRecordStore("dcnpkgname005", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        SmsOrder loaded = RecordStoreCodec.loadEntry("pkg", "name", "", "v", 5);
        assertEquals(1, loaded.getRevision());
        assertEquals(7, loaded.getCode());
        assertEquals("key", loaded.getKey());
        assertEquals("value", loaded.getValue());
        assertEquals("extra", loaded.getExtra());
        assertEquals(3, loaded.getCount());
        assertEquals("label", loaded.getLabel());
        assertEquals("テキスト", loaded.getText());
        assertTrue(loaded.isEnabled());
        assertEquals(2, loaded.getState());
        assertEquals(1234567890123L, loaded.getTimestamp());
    }

    @Test
    public void atOrAboveTheGivenRevisionOnlyTheRevisionIsKept() throws Exception {
        // Revision 1 is saved first, then revision 9 with threshold 9. The second save reaches the
        // threshold, so record 1 holds only the four big-endian bytes of 9, and loading reports
        // revision 9.
        RecordStoreCodec.saveEntry(order(1), "pkg", "name", "01", "v", 9);
        RecordStoreCodec.saveEntry(order(9), "pkg", "name", "01", "v", 9);
        SmsOrder loaded = RecordStoreCodec.loadEntry("pkg", "name", "01", "v", 9);
        assertEquals(9, loaded.getRevision());
        RecordStore store = RecordStore.openRecordStore("dcnpkgname019", false);
        assertArrayEquals(new byte[] {0, 0, 0, 9}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void anEmptyStoreLoadsNothing() {
        // Nothing was ever saved under "empty", so loading gives null rather than a default order.
        assertNull(RecordStoreCodec.loadEntry("pkg", "empty", "", "v", 1));
    }

    @Test
    public void readerIsBigEndian() {
        RecordStoreCodec reader = new RecordStoreCodec();
        // The bytes are read in this order: 0x81 as the byte -127, 12 34 as the short 0x1234, and
        // ff 00 00 01 as an int with the high bit set. Next comes 00 03 'a' 'b' 'c', a string
        // behind a two-byte length. Then 1 is skipped, 2 is read as a byte, and 00 05 ff fe give
        // the shorts 5 and -2. That ends at position 18, the buffer's full length.
        reader.setBuffer(new byte[] {(byte) 0x81, 0x12, 0x34, (byte) 0xff, 0x00, 0x00, 0x01,
                0x00, 0x03, 'a', 'b', 'c', 1, 2, 0x00, 0x05, (byte) 0xff, (byte) 0xfe});
        assertEquals((byte) 0x81, reader.readByte());
        assertEquals(0x1234, reader.readShort());
        assertEquals(0xff000001, reader.readInt());
        assertEquals("abc", reader.readString());
        reader.skip(1);
        byte[] bytes = new byte[1];
        reader.readBytes(bytes);
        assertArrayEquals(new byte[] {2}, bytes);
        short[] shorts = new short[2];
        reader.readShorts(shorts);
        assertArrayEquals(new short[] {5, -2}, shorts);
        assertEquals(18, reader.position);
    }
}
