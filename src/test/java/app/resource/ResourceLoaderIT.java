/*
 * Checks ResourceLoader against the built jar. readResource returns a whole resource, or null when
 * it is missing. splitLines cuts only at CRLF and drops a last line without one, and split keeps
 * empty fields and the last field.
 */
package app.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.asset.TextMetrics;

/** Reads resources from the built jar (see shared/HOST.md, item 7). */
public class ResourceLoaderIT {
    @Test
    public void readsAWholeResourceAndSplitsItsLinesAndFields() throws Exception {
        byte[] table = new ResourceLoader().readResource("/soundData/soundData.txt");
        String[] lines = ResourceLoader.splitLines(table);
        assertEquals(2, lines.length);
        assertArrayEquals(new String[] {"1", "se00.mid", "-1", "0"}, ResourceLoader.split(lines[0], ","));
    }

    @Test
    public void aReadIntoTheMiddleOfABufferCountsTheBytesRead() throws Exception {
        byte[] buffer = new byte[10];
        // read(buffer, 2, 3) fills from offset 2 and returns the count read, so the resource's
        // first byte '1' lands in buffer[2].
        assertEquals(3, TextMetrics.openAsset(ResourceLoader.class, "/soundData/soundData.txt").read(buffer, 2, 3));
        assertEquals('1', buffer[2]);
    }

    @Test
    public void aMissingResourceGivesNull() {
        assertNull(new ResourceLoader().readResource("/missing.txt"));
    }

    @Test
    public void linesEndInCrLfAndTheRestIsDropped() throws Exception {
        String[] lines = ResourceLoader.splitLines("a\r\n\r\nb\nc\r\ntail".getBytes("UTF-8"));
        // A lone LF stays inside a line, and "tail" has no CRLF after it, so it is dropped.
        assertArrayEquals(new String[] {"a", "", "b\nc"}, lines);
    }

    @Test
    public void splitKeepsEmptyFieldsAndTheLastField() {
        assertArrayEquals(new String[] {"a", "", "c"}, ResourceLoader.split("a,,c", ","));
    }
}
