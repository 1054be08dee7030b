package app.sound;

import javax.microedition.media.Player;

public final class SyncPlayer
{
  private Player player = null;

  public SyncPlayer(Player paramPlayer)
  {
    if (paramPlayer == null) {
      throw new NullPointerException();
    }
    int i;
    // 400 is STARTED and 0 is CLOSED; a player in either state is rejected.
    if (((i = paramPlayer.getState()) == 400) || (i == 0))
    {
      throw new IllegalStateException();
    }
    try
    {
      paramPlayer.realize();
    }
    catch (Exception localException) {
      throw new RuntimeException();
    }

    this.player = paramPlayer;
  }

  public final synchronized void start(int paramInt)
  {
    int i;
    if ((i = this.player.getState()) == 0) {
      throw new IllegalStateException();
    }
    // Only -1 (loop forever) or a positive count is accepted.
    if ((paramInt == 0) || (paramInt < -1)) {
      throw new IllegalArgumentException();
    }
    // A player that is already playing ignores the call.
    if (i == 400) {
      return;
    }
    try {
      // The loop count is set before prefetch and start, which can only happen while the player is
      // not started.
      this.player.setLoopCount(paramInt);
      this.player.realize();
      this.player.prefetch();
    }
    catch (Exception localException1) {
      throw new RuntimeException();
    }
    try {
      this.player.start();
    } catch (Exception localException2) {
      throw new RuntimeException();
    }
  }

  public final synchronized void stop()
  {
    try
    {
      this.player.stop();
    }
    catch (IllegalStateException localIllegalStateException) {
      throw localIllegalStateException;
    } catch (Exception localException1) {
      throw new RuntimeException();
    }
    try {
      // Stopping also frees the player's resources; a failure here is only logged.
      this.player.deallocate(); } catch (Exception localException2) {
      System.out.println("FAILED SyncPlayer.stop()! (deallocate())");
      localException2.printStackTrace();
    }
  }
}
