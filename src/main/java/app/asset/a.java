package app.asset;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a class-path resource whose available() gives the full length measured in
 * open().
 */
class a extends InputStream implements AssetSource
{
  private InputStream stream = null;
  private int length = 0;

  public int read()
    throws IOException
  {
    return this.stream.read();
  }

  /**
   * Keeps reading until argLength bytes arrive or the stream ends. Returns -1 only when nothing
   * was read. Otherwise it returns the number of bytes read.
   */
  public int read(byte[] paramArrayOfByte, int argStart, int argLength)
  {
    int i = argStart;
    int j = argLength;
    do
    {
      int k;
      try
      {
        if ((k = this.stream.read(paramArrayOfByte, i, j)) == -1)
        {
          if (i != argStart)
            return i - argStart;
          return -1;
        }
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
        // A read error ends the loop with the bytes read so far instead of throwing.
        return i - argStart;
      }
      j -= k;
      i += k;
    }
    while (j > 0);
    return i - argStart;
  }

  public int read(byte[] paramArrayOfByte)
  {
    return read(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public int available()
  {
    return this.length;
  }

  public void close()
    throws IOException
  {
    this.stream.close();
  }

  public synchronized void mark(int paramInt)
  {
    this.stream.mark(paramInt);
  }

  public boolean markSupported()
  {
    return this.stream.markSupported();
  }

  public synchronized void reset()
    throws IOException
  {
    this.stream.reset();
  }

  public long skip(long paramLong)
    throws IOException
  {
    return this.stream.skip(paramLong);
  }

  // Measures the resource by skipping through it once, then reopens it for reading.
  public final void open(Class paramClass, String paramString)
  {
    try
    {
      if (!paramString.startsWith("/"))
        paramString = "/" + paramString;
      this.stream = paramClass.getResourceAsStream(paramString);
      long l1 = 0L;
      try
      {
        long l2;
        do
        {
          // skip() returns 0 at the end of the resource, which ends the count.
          l2 = this.stream.skip(512L);
          l1 += l2;
        }
        while (l2 > 0L);
      }
      catch (IOException localIOException)
      {
        throw localIOException;
      }
      finally
      {
        this.stream.close();
      }
      // Clamped because available() returns an int.
      if (l1 > 2147483647L)
        l1 = 2147483647L;
      this.length = (int)l1;
      this.stream.close();
      // The measuring pass used up the stream, so a fresh one is opened for reading.
      this.stream = paramClass.getResourceAsStream(paramString);
    } catch (Throwable localThrowable) {
      throw rethrow(localThrowable);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T
  {
    throw (T)paramThrowable;
  }
}
