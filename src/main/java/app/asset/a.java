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
   * Keeps reading until size bytes arrive or the stream ends. Returns -1 only when nothing was
   * read. Otherwise it returns the number of bytes read.
   */
  public int read(byte[] buffer, int start, int size)
  {
    int offset = start;
    int remaining = size;
    do
    {
      int count;
      try
      {
        if ((count = this.stream.read(buffer, offset, remaining)) == -1)
        {
          if (offset != start)
            return offset - start;
          return -1;
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        // A read error ends the loop with the bytes read so far instead of throwing.
        return offset - start;
      }
      remaining -= count;
      offset += count;
    }
    while (remaining > 0);
    return offset - start;
  }

  public int read(byte[] buffer)
  {
    return read(buffer, 0, buffer.length);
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

  public synchronized void mark(int readLimit)
  {
    this.stream.mark(readLimit);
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

  public long skip(long count)
    throws IOException
  {
    return this.stream.skip(count);
  }

  // Measures the resource by skipping through it once, then reopens it for reading.
  public final void open(Class owner, String name)
  {
    try
    {
      if (!name.startsWith("/"))
        name = "/" + name;
      this.stream = owner.getResourceAsStream(name);
      long total = 0L;
      try
      {
        long skipped;
        do
        {
          // skip() returns 0 at the end of the resource, which ends the count.
          skipped = this.stream.skip(512L);
          total += skipped;
        }
        while (skipped > 0L);
      }
      catch (IOException e)
      {
        throw e;
      }
      finally
      {
        this.stream.close();
      }
      // Clamped because available() returns an int.
      if (total > Integer.MAX_VALUE)
        total = Integer.MAX_VALUE;
      this.length = (int)total;
      this.stream.close();
      // The measuring pass used up the stream, so a fresh one is opened for reading.
      this.stream = owner.getResourceAsStream(name);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
}
