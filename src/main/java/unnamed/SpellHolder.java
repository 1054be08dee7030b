package unnamed;

import app.sound.SoundClip;

// Holds a sound clip to attach to a playback channel
public final class SpellHolder {
    
    /**
     * Attached by SoundManager.playChannel, which swallows any failure.
     */
    public SoundClip data;

    public SpellHolder() {

    }
    
}
