package platform.canvas.core;

/**
 * Stand-in for the handset's device control. It keeps the options it is given, one bit per
 * option, and reports them as its state.
 */
public final class Engine {
    private static Engine instance;
    private static int state;

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    public final synchronized void setOption(int option, boolean on) {
        if (on) {
            state |= 1 << option;
        } else {
            state &= ~(1 << option);
        }
    }

    public static synchronized int getState() {
        return state;
    }
}
