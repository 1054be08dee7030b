package app.resource;

import app.asset.TextMetrics;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads whole class-path resources into byte arrays and splits their text into lines and fields.
 */
public final class ResourceLoader
{
  public final byte[] readResource(String paramString)
  {
    byte[] arrayOfByte = null;

    DataInputStream localDataInputStream = null;
    try
    {
      InputStream localInputStream = TextMetrics.openAsset(getClass(), paramString);
      localDataInputStream = new DataInputStream(localInputStream);

      // The buffer is sized from available(), so the stream must report the full resource length
      // there.
      arrayOfByte = new byte[localDataInputStream.available()];
      localDataInputStream.read(arrayOfByte);
    }
    catch (Exception localException)
    {
      System.out.println("createResource exception!!! " + localException);
      localException.printStackTrace();
    }
    finally
    {
      if (localDataInputStream != null)
        try
        {
          localDataInputStream.close();
        }
        catch (Exception localException2)
        {
        }
    }
    // Null when opening or reading failed; the error is only printed.
    return arrayOfByte;
  }

  // Splits the bytes into UTF-8 lines ending in CR LF; text after the last CR LF is dropped.
  public static String[] splitLines(byte[] paramArrayOfByte)
  {
    int i = 0;
    int j = 0;
    int i1 = 0;

    // This first pass only counts CR LF pairs, so the array is sized exactly; "a\r\nb\r\n" gives 2
    // lines.
    for (int k = 0; k < paramArrayOfByte.length - 1; k++)
    {
      if ((paramArrayOfByte[k] != '\r') || (paramArrayOfByte[(k + 1)] != '\n'))
        continue;
      i1++;
    }
    String[] arrayOfString = new String[i1];
    try
    {
      for (int k = 0; k < paramArrayOfByte.length - 1; k++)
      {
        if ((paramArrayOfByte[k] != '\r') || (paramArrayOfByte[(k + 1)] != '\n'))
          continue;
        int m = k;
        arrayOfString[j] = new String(paramArrayOfByte, i, m - i, "UTF-8");
        j++;
        // Skips both CR and LF so the next line starts after them.
        i = m + 2;
      }
    }
    catch (Exception localException)
    {
      System.out.println("readLines error :" + localException);
    }

    return arrayOfString;
  }

  public static String[] split(String paramString1, String paramString2)
  {
    int i = 0;
    int j = 0;
    String str = paramString1;
    int k = 0;
    int m = 0;

    // Counts separators plus one, so "a,b,c" gives 3 fields. The separator is taken as one
    // character wide.
    while (k != -1)
    {
      k = str.indexOf(paramString2);
      str = str.substring(k + 1);
      m++;
    }
    String[] arrayOfString = new String[m + 1 - 1];

    for (i = 0; j != -1; i++)
    {
      j = paramString1.indexOf(paramString2);
      if (j != -1)
      {
        arrayOfString[i] = paramString1.substring(0, j);
      }
      else
        arrayOfString[i] = paramString1.substring(j + 1);
      // With j at -1, this keeps the whole remainder as the last field and ends the loop.
      paramString1 = paramString1.substring(j + 1);
    }

    return arrayOfString;
  }
}
