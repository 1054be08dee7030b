/*
 * Static channel table sized from the pool's capacity. The constructor must run first; it
 * allocates each channel and sets its volume to 80. The channel calls stop a playing clip before
 * replacing or restarting it, and they swallow playback exceptions.
 */
package unnamed;

import app.sound.PlaybackController;
import app.sound.SoundPool;

// Manages a fixed set of sound playback channels
public final class SoundManager {
    
    private static int channelCount;
    private static SoundPool pool;
    private static PlaybackController[] channels;
    private static int[] volumes;
    private static int maxVolume = 100;

    public SoundManager() {
        pool = SoundPool.getInstance();
        channels = new PlaybackController[channelCount = SoundPool.getCapacity()];
        volumes = new int[channelCount];
        
        for(int i=0; i < channelCount; i++) {
            channels[i] = pool.allocate();
            setChannelVolume(i, 80);
        }
    }
    
    public static void playChannel(int i, SpellHolder holder) {
        // Only this call wraps the index: 5 with 4 channels uses channel 1. The other methods
        // index channels unchecked.
        i = i % channelCount;
        if(isPlaying(i)) { channels[i].stop(); }
        try { channels[i].release(); } catch(Exception e) {}
        try {
            channels[i].attach(holder.data);
        }
        catch(Exception e) {}
    }
    

    public static final void startChannel(int i, int volume) {
        if(volume < 0) { volume = 0; }
        if(isPlaying(i)) { channels[i].stop(); }
        try {
            channels[i].play(volume);
        }
        catch(Exception e) {}
    }

    public static final void stopChannel(int i) {
        if(isPlaying(i)) { channels[i].stop(); }
    }

    private static boolean isPlaying(int i) {
        // Only state 3 counts as playing, so stop is called just then.
        return channels[i].getState() == 3;
    }

    public static final void setChannelVolume(int i, int volume) {
        if(volume < 0) { volume = 0; }
        if(volume > 100) { volume = 100; }
        
        // Scales the clamped volume by maxVolume percent: 80 with maxVolume 100 gives 80 * 10000 /
        // 100 = 8000, then 8000 / 100 = 80. volumes keeps the unscaled 80.
        int targetVolume = volume * (100 * maxVolume) / 100;
        targetVolume = targetVolume / 100;
        
        channels[i].setVolume(targetVolume);
        volumes[i] = volume;
    }
}
