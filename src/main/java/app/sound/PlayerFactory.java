/*
 * Picks a bundled sound file for given sound data and builds an MMAPI Player for it. The lookup
 * table is loaded once, when the class initializes, from /soundData/soundData.txt. Each line of
 * the table is a set of comma-separated fields. For a size lookup the fields are size, name, check
 * index and check byte; for a header lookup they are byte value and name. If nothing matches,
 * createPlayer gets null and returns null.
 */
package app.sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import app.resource.ResourceLoader;
import app.asset.TextMetrics;

public final class PlayerFactory
{
  /**
   * One table line per entry; both lookups throw IOException while it is null.
   */
  private static String[] entries = null;

  // Finds the sound by data size; an entry with an index and a byte must also match that byte.
  public static Player createPlayerBySize(byte[] data)
    throws IOException
  {
    String name = null;

    if (entries == null) {
      throw new IOException();
    }
    for (int i = 0; i < entries.length; i++) {
      String[] fields = ResourceLoader.split(entries[i], ",");
      if (Integer.parseInt(fields[0]) != data.length)
        continue;
      int checkIndex = Integer.parseInt(fields[2]);

      // A check index of -1 means the size alone decides. A name of "skip" ends the search with no
      // player.
      if (checkIndex == -1) {
        if (fields[1].compareTo("skip") != 0) {
          name = fields[1];
        }
        break;
      }
      // A "skip" entry with a check index ends the search before its byte is compared.
      if (fields[1].compareTo("skip") == 0) {
        break;
      }
      // The byte is compared as a signed value. For example, the entry "1024,bgm.mid,4,77" matches
      // 1024-byte data whose byte at index 4 is 77.
      if (Byte.parseByte(fields[3]) != data[checkIndex])
        continue;
      name = fields[1];

      break;
    }

    return createPlayer(name);
  }

  public static Player createPlayerByHeader(byte[] data)
    throws IOException
  {
    String name = null;

    if (entries == null) {
      throw new IOException();
    }
    for (int i = 0; i < entries.length; i++) {
      String[] fields = ResourceLoader.split(entries[i], ",");
      // The first field is parsed as a signed byte and compared with data[0]; the first matching
      // entry wins.
      if (Byte.parseByte(fields[0]) != data[0])
        continue;
      name = fields[1];
      break;
    }

    return createPlayer(name);
  }

  private static Player createPlayer(String name)
    throws IOException
  {
    if (name == null) {
      return null;
    }
    // The file is opened relative to ResourceLoader's class, under /soundData/.
    InputStream stream = TextMetrics.openAsset(new ResourceLoader().getClass(), "/soundData/" + name);
    String contentType = null;
    // The content type comes from the file extension; any other extension passes null to Manager.
    if ((name.endsWith(".mid")) || (name.endsWith(".MID")) || (name.endsWith(".midi")))
    {
      contentType = "audio/midi";
    }
    else if ((name.endsWith(".wav")) || (name.endsWith(".wave")))
    {
      contentType = "audio/x-wav";
    }
    else if (name.endsWith(".mp3"))
    {
      contentType = "audio/mpeg";
    }
    else if (name.endsWith(".aac"))
    {
      contentType = "audio/aac";
    }
    try {
      return Manager.createPlayer(stream, contentType);
    }
    catch (MediaException e) {
      // On a MediaException the stream is closed and null is returned; an IOException propagates.
      stream.close();
    }
    return null;
  }

  static
  {
    entries = ResourceLoader.splitLines(new ResourceLoader().readResource("/soundData/soundData.txt"));
  }
}
