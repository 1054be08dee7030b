package app.sound;

import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Drawable;

public final class PlaybackController
  implements PlayerListener
{
  private SoundClip source;
  private PlaybackController next = null;

  private Drawable listener = null;

  private boolean ended = true;
  private int volume = 100;
  private boolean mute = false;
  private int loopCount = 1;
  private boolean loopChanged = false;

  private boolean stopRequested = false;
  private boolean pending = false;

  private Vector listeners = new Vector();

  private SyncPlayer syncPlayer;
  private VolumeControl volumeControl;

  PlaybackController()
  {
  }

  public final void attach(SoundClip paramSoundClip)
  {
    if (paramSoundClip == null) {
      throw new NullPointerException();
    }

    // A clip with no player leaves this controller unbound, and play() and stop() then throw.
    if (paramSoundClip.player == null) {
      return;
    }

    this.syncPlayer = new SyncPlayer(paramSoundClip.player);
    this.volumeControl = ((VolumeControl)((Controllable)paramSoundClip.player).getControl("VolumeControl"));

    if (this.source != null) {
      this.source.player.removePlayerListener(this);
    }
    paramSoundClip.player.addPlayerListener(this);
    this.source = paramSoundClip;

    // Reapplies the stored volume and mute to the new player, so settings made before attaching
    // carry over.
    setVolume(this.volume);

    boolean bool = this.mute;

    if (this.source != null) {
      this.volumeControl.setMute(bool);
    }
    this.mute = bool;

    if (this.pending) {
      this.pending = false;

      Drawable localDrawable = this.listener;

      if (this.source == null) {
        this.pending = true;
      }
      this.listener = localDrawable;
    }
  }

  public final void release()
  {
    int i;
    if (this.syncPlayer == null) {
      return;
    }
    // Only allowed when unbound (1) or stopped (2); releasing while playing throws.
    if ((((i = getState()) != 1) && (i != 2)))
    {
      throw new RuntimeException();
    }

    this.source.player.removePlayerListener(this);
    this.source.player.deallocate();

    for (int j = 0; j < this.listeners.size(); j++) {
      ((PlaybackController)this.listeners.elementAt(j)).next = null;
    }

    this.listeners.removeAllElements();

    this.syncPlayer = null;
    this.source = null;
    this.loopCount = 1;
    this.loopChanged = false;
    this.stopRequested = false;
  }

  public final void play(int paramInt)
  {
    if (this.syncPlayer == null) {
      throw new RuntimeException();
    }
    if (getState() == 3) {
      return;
    }
    // A count of 0 means loop forever, passed to the player as -1. Counts above 255 are capped.
    if (paramInt == 0)
      this.loopCount = -1;
    else {
      if (paramInt < 0) {
        throw new RuntimeException();
      }
      if (paramInt > 255)
        this.loopCount = 255;
      else {
        this.loopCount = paramInt;
      }
    }
    // Marks the next "started" event as caused by this call, so it does not count down loopCount.
    this.loopChanged = true;
    this.syncPlayer.start(this.loopCount);
  }

  public final void stop()
  {
    if (this.syncPlayer == null) {
      throw new RuntimeException();
    }

    this.stopRequested = true;
    this.syncPlayer.stop();
  }

  /**
   * Maps the player state as follows: no clip gives 1, REALIZED gives 2, PREFETCHED gives 2 after
   * end of media and 5 otherwise, STARTED gives 3, anything else gives 1.
   */
  public final int getState()
  {
    if (this.source == null) {
      return 1;
    }

    switch (this.source.player.getState()) {
    case 200:
      return 2;
    case 300:
      if (this.ended) {
        return 2;
      }
      return 5;
    case 400:
      return 3;
    }

    return 1;
  }

  public final void setVolume(int paramInt)
  {
    // Out-of-range values are ignored and the previous volume is kept.
    if ((paramInt < 0) || (paramInt >= 128)) {
      return;
    }

    if (this.source != null) {
      // Scales 0..127 to the player's 0..100; for example, 64 gives 50.
      int i = paramInt * 100 / 127;
      this.volumeControl.setLevel(i);
    }
    this.volume = paramInt;
  }

  public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
    if (paramString.equals("endOfMedia")) {
      // Only the final pass ends playback; while loops remain, the player keeps going.
      if (this.loopCount != 1)
      {
        return;
      }
      this.ended = true;
      try {
        stop(); } catch (Exception localException) {
      }
    } else if (paramString.equals("started")) {
      this.ended = false;

      if (this.loopChanged)
      {
        this.loopChanged = false;

        return;
      }

      // Each later restart counts down one remaining pass.
      if (this.loopCount != -2)
        this.loopCount -= 1;
    }
    else
    {
      if (!paramString.equals("stopped")) {
        return;
      }
      if (this.stopRequested)
      {
        this.stopRequested = false;
      }
    }

    if (this.listener != null);
  }
}
