/*
 * Runs the test build, which opens on SaveSlotCanvas, a picker over the entries read from
 * FC1_SAVEDATA.bin. Up and down move the highlight, fire marks an entry and releasing the left
 * soft key confirms. The tests check that confirming makes the marked entry current and that the
 * game canvas then follows. The data file is written beside the test classes before the host
 * starts and deleted after the tests. Its malformed middle entry is expected to be skipped,
 * leaving two entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A test build with /FC1_SAVEDATA.bin on the class path: two good entries and a malformed one. */
public class SaveSlotCanvasIT {
    private static File data;
    private static SaveSlotCanvas picker;

    @BeforeClass
    public static void startTestBuild() throws Exception {
        // The file goes into the class-path root that holds HeadlessHost, so the picker finds it
        // as /FC1_SAVEDATA.bin.
        data = new File(new File(HeadlessHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "FC1_SAVEDATA.bin");
        writeData();
        MIDlet midlet = HeadlessHost.start("test");
        HeadlessHost.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof SaveSlotCanvas, 10000);
        picker = (SaveSlotCanvas) Display.getDisplay(midlet).getCurrent();
    }

    @AfterClass
    public static void removeData() {
        data.delete();
    }

    private static void writeData() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // Each block is a four-byte big-endian length followed by that many bytes. The file is
        // three such blocks, one per entry.
        block(out, entry("first"));
        // the name is followed by nothing: reading payload1 fails
        block(out, new byte[] {0, 0, 0, 3, 'b', 'a', 'd'});
        block(out, entry("second"));
        Files.write(data.toPath(), file.toByteArray());
    }

    private static byte[] entry(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An entry is a block with its UTF-8 name, then three one-byte payload blocks holding 1, 2
        // and 3. That is why getPayload3()[0] is expected to be 3.
        block(out, name.getBytes("UTF-8"));
        for (int i = 1; i <= 3; i++) {
            block(out, new byte[] {(byte) i});
        }
        return bytes.toByteArray();
    }

    private static void block(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void press(SaveSlotCanvas canvas, int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    @Test
    public void theMarkedEntryBecomesCurrentAndTheGameFollows() throws Exception {
        // The highlight starts on the first entry. Down moves it to "second", fire marks it and
        // the soft-key release confirms it.
        press(picker, Canvas.DOWN);
        press(picker, Canvas.FIRE);
        picker.keyReleased(-6);
        assertTrue(picker.isFinished());
        assertEquals("second", SaveEntry.getCurrent().getName());
        assertEquals(3, SaveEntry.getCurrent().getPayload3()[0]);
        // The game canvas must become the current screen, or canvas() fails after ten seconds.
        HeadlessHost.canvas();
    }

    @Test
    public void selectionWrapsAndOnlyTheMarkedEntryIsConfirmed() {
        SaveSlotCanvas canvas = new SaveSlotCanvas();
        assertFalse(canvas.isFinished());
        // two entries: up from the first reaches the second, down from it the first again
        press(canvas, Canvas.UP);
        press(canvas, Canvas.FIRE);
        // Moving after marking does not change the result: the marked entry is confirmed, not the
        // highlighted one.
        press(canvas, Canvas.DOWN);
        canvas.keyReleased(-6);
        assertEquals("second", SaveEntry.getCurrent().getName());
        canvas = new SaveSlotCanvas();
        press(canvas, Canvas.DOWN);
        press(canvas, Canvas.DOWN);
        press(canvas, Canvas.FIRE);
        press(canvas, Canvas.DOWN);
        canvas.keyReleased(-6);
        assertEquals("first", SaveEntry.getCurrent().getName());
    }

    @Test
    public void poundWritesRegister97() {
        // 35 is Canvas.KEY_POUND. The picker is expected to store 9990 in GameScreen register 97.
        new SaveSlotCanvas().keyPressed(35);
        assertEquals(9990, GameScreen.registers[97]);
    }

    @Test
    public void withoutDataThePickerEndsAtOnceAndConfirmKeepsTheCurrentEntry() throws Exception {
        SaveEntry before = new SaveEntry("kept", null, null, null);
        SaveEntry.setCurrent(before);
        // With the file gone, a new picker is finished at once, and confirming keeps whatever
        // entry was already current. The finally block rewrites the file so later tests still find
        // it.
        data.delete();
        try {
            SaveSlotCanvas canvas = new SaveSlotCanvas();
            assertTrue(canvas.isFinished());
            canvas.keyReleased(-6);
            assertSame(before, SaveEntry.getCurrent());
        } finally {
            writeData();
        }
    }
}
