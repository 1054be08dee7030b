/*
 * Wraps the shared engine in static calls. Construct it first: the constructor stores the engine
 * and turns on both flags, and each flag gates one engine option write.
 */
package unnamed;

import platform.canvas.core.Engine;

public final class AudioController {
    
    private static Engine audio;
    private static boolean cueEnabled;
    private static boolean optionEnabled;
    
    public AudioController() {
        audio = Engine.getInstance();
        optionEnabled = true;
        cueEnabled = true;
    }
        
    public static void playCue() {                
        
        if(!cueEnabled) { return; }
        
        audio.setOption(4, false);
    }
    
    public static void setOption(boolean hi) {
        
        if(!optionEnabled) { return; }
    
        audio.setOption(5, hi);
    }
    
}
