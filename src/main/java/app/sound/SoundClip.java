package app.sound;

import java.io.IOException;

import javax.microedition.media.Player;

public final class SoundClip
{
  Player player;
  private int length = -1;

  /**
   * The player stays null when no sound-table entry matches. A controller attached to this clip
   * then stays unbound.
   */
  public SoundClip(byte[] data)
    throws IOException
  {
    System.out.println();

    this.length = data.length;

    // A single byte is looked up by its value, longer data by its size.
    if (this.length == 1) {
      this.player = PlayerFactory.createPlayerByHeader(data);
    }
    else
    {
      this.player = PlayerFactory.createPlayerBySize(data);
    }
  }
}
