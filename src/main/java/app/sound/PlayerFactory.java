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
   * Lines of soundData.txt, filled once by the static block. Lookups throw IOException while this
   * is null.
   */
  private static String[] entries = null;

  // Finds the sound by data size; an entry with an index and a byte must also match that byte.
  public static Player createPlayerBySize(byte[] paramArrayOfByte)
    throws IOException
  {
    String str = null;

    if (entries == null) {
      throw new IOException();
    }
    for (int i = 0; i < entries.length; i++) {
      // The fields are data size, file name, index of a byte to check (-1 for none), and the
      // expected byte value.
      String[] arrayOfString = ResourceLoader.split(entries[i], ",");
      if (Integer.parseInt(arrayOfString[0]) != paramArrayOfByte.length)
        continue;
      int j = Integer.parseInt(arrayOfString[2]);

      if (j == -1) {
        // A "skip" name stops the search with no player.
        if (arrayOfString[1].compareTo("skip") != 0) {
          str = arrayOfString[1];
        }
        break;
      }
      if (arrayOfString[1].compareTo("skip") == 0) {
        break;
      }
      // An entry with the same size but a different byte falls through to the next line.
      if (Byte.parseByte(arrayOfString[3]) != paramArrayOfByte[j])
        continue;
      str = arrayOfString[1];

      break;
    }

    return createPlayer(str);
  }

  public static Player createPlayerByHeader(byte[] paramArrayOfByte)
    throws IOException
  {
    String str = null;

    if (entries == null) {
      throw new IOException();
    }
    for (int i = 0; i < entries.length; i++) {
      String[] arrayOfString = ResourceLoader.split(entries[i], ",");
      // Here the first field is the byte value and the second is the file name.
      if (Byte.parseByte(arrayOfString[0]) != paramArrayOfByte[0])
        continue;
      str = arrayOfString[1];
      break;
    }

    return createPlayer(str);
  }

  private static Player createPlayer(String paramString)
    throws IOException
  {
    if (paramString == null) {
      return null;
    }
    ResourceLoader localResourceLoader = new ResourceLoader();
    InputStream localInputStream = TextMetrics.openAsset(localResourceLoader.getClass(), "/soundData/" + paramString);
    String str = null;
    // The content type comes from the file suffix; any other suffix passes null.
    if ((paramString.endsWith(".mid")) || (paramString.endsWith(".MID")) || (paramString.endsWith(".midi")))
    {
      str = "audio/midi";
    }
    else if ((paramString.endsWith(".wav")) || (paramString.endsWith(".wave")))
    {
      str = "audio/x-wav";
    }
    else if (paramString.endsWith(".mp3"))
    {
      str = "audio/mpeg";
    }
    else if (paramString.endsWith(".aac"))
    {
      str = "audio/aac";
    }
    try {
      // A media error yields a null player rather than an exception.
      return Manager.createPlayer(localInputStream, str);
    }
    catch (MediaException localMediaException) {
      localInputStream.close();
    }
    return null;
  }

  static
  {
    ResourceLoader localResourceLoader = new ResourceLoader();
    try {
      // Lets the IOException catch compile, since nothing in the block declares it.
      if (false) {
        throw (IOException)null;
      }
      entries = ResourceLoader.splitLines(localResourceLoader.readResource("/soundData/soundData.txt"));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
