/*
 * Wraps one MMAPI Player and serializes start and stop on it. Failures from the player become
 * unchecked exceptions. The constructor realizes the player, so start only has to prefetch and
 * begin.
 */
package app.sound;

import javax.microedition.media.Player;

public final class SyncPlayer
{
  private Player player = null;

  public SyncPlayer(Player player)
  {
    if (player == null) {
      throw new NullPointerException();
    }
    int state;
    // A player that is started or closed is rejected.
    if (((state = player.getState()) == Player.STARTED) || (state == Player.CLOSED))
    {
      throw new IllegalStateException();
    }
    try
    {
      player.realize();
    }
    catch (Exception e) {
      throw new RuntimeException();
    }

    this.player = player;
  }

  public final synchronized void start(int loopCount)
  {
    int state;
    if ((state = this.player.getState()) == Player.CLOSED) {
      throw new IllegalStateException();
    }
    // The only accepted counts are -1, for endless play, and positive counts.
    if ((loopCount == 0) || (loopCount < -1)) {
      throw new IllegalArgumentException();
    }
    if (state == Player.STARTED) {
      return;
    }
    try {
      // The loop count is set before start, since MMAPI rejects setLoopCount while the player is
      // started.
      this.player.setLoopCount(loopCount);
      this.player.realize();
      this.player.prefetch();
    }
    catch (Exception e) {
      throw new RuntimeException();
    }
    try {
      this.player.start();
    } catch (Exception e) {
      throw new RuntimeException();
    }
  }

  public final synchronized void stop()
  {
    try
    {
      this.player.stop();
    }
    catch (IllegalStateException e) {
      // IllegalStateException passes through unchanged; other failures are wrapped.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException();
    }
    try {
      // This drops prefetched resources so the next start prefetches again; a failure here is only
      // logged.
      this.player.deallocate(); } catch (Exception e) {
      System.out.println("FAILED SyncPlayer.stop()! (deallocate())");
      e.printStackTrace();
    }
  }
}
