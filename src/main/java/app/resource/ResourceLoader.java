/*
 * Reads a whole resource into a byte array through TextMetrics.openAsset and turns bytes or
 * strings into arrays of lines or fields. PlayerFactory uses all three: it loads its sound table
 * with readResource, breaks it into lines with splitLines, then breaks each line into fields with
 * split.
 */
package app.resource;

import app.asset.TextMetrics;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader
{
  public final byte[] readResource(String name)
  {
    byte[] data = null;

    DataInputStream input = null;
    try
    {
      InputStream stream = TextMetrics.openAsset(getClass(), name);
      input = new DataInputStream(stream);

      // The buffer size comes from available(). If openAsset returned null, the
      // NullPointerException raised here is caught below and null is returned.
      data = new byte[input.available()];
      input.read(data);
    }
    catch (Exception e)
    {
      System.out.println("createResource exception!!! " + e);
      e.printStackTrace();
    }
    finally
    {
      if (input != null)
        try
        {
          input.close();
        }
        catch (Exception ignored)
        {
        }
    }
    return data;
  }

  // Splits the bytes into UTF-8 lines ending in CR LF; text after the last CR LF is dropped.
  public static String[] splitLines(byte[] bytes)
  {
    int lineStart = 0;
    int line = 0;
    int count = 0;

    // This is the counting pass: each CR directly followed by LF ends one line. The bound stops
    // one byte early so index + 1 stays in range. For example, "a\r\nb\r\nc" gives 2 lines, "a"
    // and "b".
    for (int index = 0; index < bytes.length - 1; index++)
    {
      if ((bytes[index] != '\r') || (bytes[(index + 1)] != '\n'))
        continue;
      count++;
    }
    String[] lines = new String[count];
    try
    {
      for (int index = 0; index < bytes.length - 1; index++)
      {
        if ((bytes[index] != '\r') || (bytes[(index + 1)] != '\n'))
          continue;
        lines[line] = new String(bytes, lineStart, index - lineStart, "UTF-8");
        line++;
        // This skips both bytes of the CR LF so the next line starts after it.
        lineStart = index + 2;
      }
    }
    catch (Exception localException)
    {
      // On a decoding failure, the lines not yet filled stay null.
      System.out.println("readLines error :" + localException);
    }

    return lines;
  }

  public static String[] split(String text, String separator)
  {
    int field = 0;
    int found = 0;
    String rest = text;
    int index = 0;
    int count = 0;

    // Each pass finds the next separator and cuts one character past it. The final pass, at -1,
    // still counts, so count is the number of separators plus one. For example, "10,a.mid,-1" with
    // "," gives 3.
    while (index != -1)
    {
      index = rest.indexOf(separator);
      rest = rest.substring(index + 1);
      count++;
    }
    String[] fields = new String[count];

    // This fill pass stores each field before the next separator.
    for (field = 0; found != -1; field++)
    {
      found = text.indexOf(separator);
      if (found != -1)
      {
        fields[field] = text.substring(0, found);
      }
      else
        fields[field] = text.substring(found + 1);
      // With found at -1, this keeps the whole remainder as the last field and ends the loop.
      text = text.substring(found + 1);
    }

    return fields;
  }
}
