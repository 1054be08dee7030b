package platform.midlet.host;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handset's application-manager hook. On the phone the handset supplies this
 * class; in MicroEmulator the host manages the MIDlet itself, so attaching has nothing to do.
 */
public final class MidletHost {
    public static void attach(MIDlet app) {
    }
}
