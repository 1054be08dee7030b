/*
 * A single shared pool hands out up to four PlaybackController instances.
 */
package app.sound;

public final class SoundPool
{
  private static Object lock = new Object();
  private static SoundPool instance = null;

  private static PlaybackController[] pool = new PlaybackController[4];

  private int count = 0;

  private SoundPool()
  {
  }

  public static SoundPool getInstance()
  {
    synchronized (lock) {
      if (instance == null) {
        instance = new SoundPool();
      }
      return instance;
    }
  }

  public final PlaybackController allocate()
  {
    // count only grows, so after four allocations every further call throws.
    if (this.count >= 4) {
      throw new IllegalStateException();
    }

    int i = 3;

    // Slots are filled from index 3 downward, so the first call gets pool[3].
    for (; i >= 0; i--) {
      if (pool[i] == null) {
        pool[i] = new PlaybackController();

        break;
      }
    }
    this.count += 1;

    return pool[i];
  }

  public static int getCapacity()
  {
    return 4;
  }
}
