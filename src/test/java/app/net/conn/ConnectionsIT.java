/*
 * Checks the schemes that GraphicsHelper.openConnection accepts on HeadlessHost. resource reads
 * from the jar and refuses output. rms keeps one record per store and writes it on close. file
 * opens through the host's file-system root, and any other scheme throws IllegalArgumentException.
 * Failures of a resource or store surface when a stream is opened, not when the connection is
 * made.
 */
package app.net.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import unnamed.HeadlessHost;

public class ConnectionsIT {
    @BeforeClass
    public static void startHost() throws Exception {
        HeadlessHost.start();
    }

    @Test
    public void resourceIsReadOnly() throws Exception {
        StreamConnection con = GraphicsHelper.openConnection("resource:///catalogframe.bin");
        assertEquals(6, con.openDataInputStream().readInt());
        try {
            con.openOutputStream();
            fail();
        } catch (IOException expected) {
        }
        try {
            // A missing resource still yields a connection; the failure comes only from
            // openInputStream.
            GraphicsHelper.openConnection("resource:///missing.bin").openInputStream();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void rmsWritesRecordOneOnCloseAndReadsItBack() throws Exception {
        // Writing twice to the same store and reading each back shows that a close replaces the
        // record rather than adding one, which leaves a single record.
        for (String text : new String[] {"first", "second"}) {
            StreamConnection out = GraphicsHelper.openConnection("rms://saved");
            out.openDataOutputStream().writeUTF(text);
            out.close();
            StreamConnection in = GraphicsHelper.openConnection("rms://saved");
            assertEquals(text, in.openDataInputStream().readUTF());
            in.close();
        }
        RecordStore store = RecordStore.openRecordStore("saved", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void rmsRefusesMissingAndEmptyStoresAndSecondStreams() throws Exception {
        // A store that exists but holds no record fails the same way as a missing one.
        RecordStore.openRecordStore("empty", true).closeRecordStore();
        for (String name : new String[] {"rms://missing", "rms://empty"}) {
            try {
                GraphicsHelper.openConnection(name).openInputStream();
                fail(name);
            } catch (RecordStoreFailure expected) {
            }
        }
        StreamConnection con = GraphicsHelper.openConnection("rms://twice");
        OutputStream out = con.openOutputStream();
        out.write(1);
        // One connection hands out a single output stream; asking for a second throws IOException.
        try {
            con.openOutputStream();
            fail();
        } catch (IOException expected) {
        }
        // Closing writes the one byte, so the next connection has a record to read, yet it too
        // gives out only one input stream.
        con.close();
        con = GraphicsHelper.openConnection("rms://twice");
        con.openInputStream();
        try {
            con.openInputStream();
            fail();
        } catch (RecordStoreFailure expected) {
        }
    }

    @Test
    public void fileOpensThroughTheHost() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        new File(root, "card").mkdir();
        // The four bytes are the big-endian int 42 that readInt returns.
        Files.write(new File(root, "card/note.bin").toPath(), new byte[] {0, 0, 0, 42});
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getPath() + "/");
        new FileSystem().registerImplementation(config);
        DataInputStream in = GraphicsHelper.openConnection("file:///card/note.bin").openDataInputStream();
        assertEquals(42, in.readInt());
        in.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void otherSchemesAreRefused() throws Exception {
        GraphicsHelper.openConnection("socket://127.0.0.1:1");
    }
}
