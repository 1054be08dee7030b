/*
 * Drives one SoundClip's Player for pooled playback. It starts and stops through SyncPlayer and
 * sets volume and mute through the player's VolumeControl. attach must come before play or stop.
 * Player events arriving in playerUpdate update ended, loopCount, loopChanged and stopRequested,
 * and getState reads ended. States are reported as small ints: 1 for none, 2 for ready, 3 for
 * started, and 5 for prefetched without having reached the end.
 */
package app.sound;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Drawable;

public final class PlaybackController
  implements PlayerListener
{
  private SoundClip source;
  /**
   * This is cleared on every controller in listeners when this one is released.
   */
  private PlaybackController next = null;

  private Drawable listener = null;

  /**
   * It starts true so a freshly prefetched player reports state 2 rather than 5.
   */
  private boolean ended = true;
  /**
   * On a 0..127 scale, the volume is kept while no clip is attached and reapplied on attach.
   */
  private int volume = 100;
  private boolean mute = false;
  /**
   * -1 means endless (from play(0)); otherwise it is 1..255, lowered by "started" events.
   */
  private int loopCount = 1;
  /**
   * Set by play so that the first "started" event after it does not lower loopCount.
   */
  private boolean loopChanged = false;

  private boolean stopRequested = false;
  private boolean pending = false;

  private Vector listeners = new Vector();

  private SyncPlayer syncPlayer;
  private VolumeControl volumeControl;

  PlaybackController()
  {
  }

  public final void attach(SoundClip clip)
  {
    if (clip == null) {
      throw new NullPointerException();
    }

    // A clip without a player is ignored, leaving any earlier binding in place.
    if (clip.player == null) {
      return;
    }

    this.syncPlayer = new SyncPlayer(clip.player);
    this.volumeControl = (VolumeControl)clip.player.getControl("VolumeControl");

    // This detaches from the previous clip so its events stop reaching this controller.
    if (this.source != null) {
      this.source.player.removePlayerListener(this);
    }
    clip.player.addPlayerListener(this);
    this.source = clip;

    // This reapplies the stored volume now that a VolumeControl is available.
    setVolume(this.volume);

    if (this.source != null) {
      this.volumeControl.setMute(this.mute);
    }

    if (this.pending) {
      this.pending = false;

      if (this.source == null) {
        this.pending = true;
      }
    }
  }

  public final void release()
  {
    int state;
    if (this.syncPlayer == null) {
      return;
    }
    // Releasing is only allowed in state 1 or 2; while started or prefetched mid-play it throws.
    if ((((state = getState()) != 1) && (state != 2)))
    {
      throw new RuntimeException();
    }

    this.source.player.removePlayerListener(this);
    this.source.player.deallocate();

    for (int i = 0; i < this.listeners.size(); i++) {
      ((PlaybackController)this.listeners.elementAt(i)).next = null;
    }

    this.listeners.removeAllElements();

    // After this reset, getState reports 1, and play and stop throw until the next attach.
    this.syncPlayer = null;
    this.source = null;
    this.loopCount = 1;
    this.loopChanged = false;
    this.stopRequested = false;
  }

  public final void play(int count)
  {
    if (this.syncPlayer == null) {
      throw new RuntimeException();
    }
    // Calling play while already started is ignored, and the loop count is left unchanged.
    if (getState() == 3) {
      return;
    }
    // A count of 0 becomes -1, endless looping. Negative counts throw, and counts above 255 are
    // clamped, so play(300) plays 255 times.
    if (count == 0)
      this.loopCount = -1;
    else {
      if (count < 0) {
        throw new RuntimeException();
      }
      if (count > 255)
        this.loopCount = 255;
      else {
        this.loopCount = count;
      }
    }
    this.loopChanged = true;
    this.syncPlayer.start(this.loopCount);
  }

  public final void stop()
  {
    if (this.syncPlayer == null) {
      throw new RuntimeException();
    }

    // Marks the coming "stopped" event as requested; playerUpdate clears it.
    this.stopRequested = true;
    this.syncPlayer.stop();
  }

  public final int getState()
  {
    if (this.source == null) {
      return 1;
    }

    switch (this.source.player.getState()) {
    case Player.REALIZED:
      return 2;
    case Player.PREFETCHED:
      if (this.ended) {
        return 2;
      }
      return 5;
    case Player.STARTED:
      return 3;
    }

    return 1;
  }

  public final void setVolume(int volume)
  {
    // Values outside 0..127 are silently ignored.
    if ((volume < 0) || (volume >= 128)) {
      return;
    }

    if (this.source != null) {
      // This scales to the 0..100 range: 127 gives 100, and 64 gives 6400 / 127 = 50.
      this.volumeControl.setLevel(volume * 100 / 127);
    }
    this.volume = volume;
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // At endOfMedia, playback only stops when loopCount is 1; stop errors are swallowed.
    if (event.equals("endOfMedia")) {
      if (this.loopCount != 1)
      {
        return;
      }
      this.ended = true;
      try {
        stop(); } catch (Exception e) {
      }
    } else if (event.equals("started")) {
      this.ended = false;

      // For example, play(3) sets loopCount to 3. The first "started" only clears loopChanged, and
      // the next two lower it to 1.
      if (this.loopChanged)
      {
        this.loopChanged = false;

        return;
      }

      // An endless count of -1 drops to -2 here and then stays there.
      if (this.loopCount != -2)
        this.loopCount -= 1;
    }
    else
    {
      if (!event.equals("stopped")) {
        return;
      }
      // A "stopped" event only clears the request flag.
      if (this.stopRequested)
      {
        this.stopRequested = false;
      }
    }
  }
}
