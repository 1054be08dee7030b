/*
 * Full-screen canvas that holds a two-slot scene table and runs it from run(). Each pass takes the
 * scene at sceneIndex, calls init, then calls update in a frame-throttled loop while status stays
 * 1, and paint renders that same scene. Key events become small codes in a 32-entry ring buffer
 * that scenes drain with pollKey. setScene must fill slot 0 before run starts. When the loop ends,
 * status -2 shows an error form, Integer.MIN_VALUE exits the MIDlet, and any other value
 * reinitialises the scene.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import app.catalog.CommandBar;
import platform.canvas.core.BaseCanvas;
import platform.canvas.core.Engine;

// Full-screen canvas that runs the scene loop and buffers key input
public final class GameCanvas extends BaseCanvas implements Runnable, CommandBar {
    /**
     * Zero until run begins; paint draws nothing before then because currentScene is still unset.
     */
    private static int started;

    /**
     * Read by both threads: 1 while a scene runs, and any other value ends the update loop.
     */
    private static volatile int status;

    private static volatile int sceneIndex;

    private static volatile int pendingScene;

    private static Scene currentScene;

    private static Scene[] scenes;

    private static boolean ready;

    public static int screenWidth;

    public static int screenHeight;

    private static int frameDelay;

    public static int offsetX;

    public static int offsetY;

    private static MIDlet midlet;

    private static boolean paused;

    private static int mode;

    /**
     * Indexes wrap with & 0x1f, so the array size must stay 32.
     */
    private volatile int[] keyQueue;

    private volatile int queueHead;

    private volatile int queueTail;

    private Engine engine;

    private static boolean hasMessage;

    private static volatile String message;

    private static volatile String detail;

    public static boolean poundToggle;

    public static boolean starToggle;

    public static boolean zeroToggle;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public GameCanvas(MIDlet app) {
        super();
        midlet = app;
        started = 0;
        mode = 2;
        hasMessage = false;
        engine = Engine.getInstance();
        keyQueue = new int[32];

        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = 0;
        offsetY = 0;
        // Centres a 240x320 layout: a 256-wide screen gives offsetX (256 - 240) / 2 = 8, while
        // narrower screens keep 0.
        if (screenWidth - 240 > 0) {
            offsetX = (screenWidth - 240) / 2;
        }
        if (screenHeight - 320 > 0) {
            offsetY = (screenHeight - 320) / 2;
        }
        scenes = new Scene[2];
        sceneIndex = -1;
        pendingScene = -1;
    }

    public final void paint(Graphics g) {
        if (started == 0) {
            return;
        }
        // While the error form is up, the scene is not drawn.
        if (status == -2) {
            return;
        }
        currentScene.render(g);
    }

    public final void refresh() {
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // refresh returns.
        repaint();
        serviceRepaints();
    }

    public final synchronized void setMessage(String msg, String detailText) {
        // hasMessage is false while the pair is swapped, so keyReleased ignores soft keys
        // mid-update; in mode 1, detail is always cleared.
        hasMessage = false;
        if (mode == 1) {
            detailText = null;
        }
        message = msg;
        detail = detailText;
        hasMessage = true;
    }

    public final synchronized String getMessage() {
        return message;
    }

    public final synchronized String getDetail() {
        return detail;
    }

    public final int pollKey() {
        // The queue is empty when head meets tail. This runs on the scene thread while key events
        // push from the event thread.
        if (queueHead == queueTail) {
            return -1;
        }
        int key = keyQueue[queueHead];
        queueHead = queueHead + 1 & 0x1f;
        return key;
    }

    public final void clearKeys() {
        // Moving head to tail discards every queued code without touching the array.
        queueHead = queueTail;
    }

    private void pushKey(int key) {
        // Counts queued entries modulo 32 and drops a key once 30 are waiting, so tail never
        // catches up with head. Example: head 30 and tail 4 give (4 - 30) & 31 = 6 queued.
        int h = queueHead & 0x1f;
        int count = queueTail - h & 0x1f;
        if (count >= 30) {
            return;
        }
        keyQueue[queueTail] = key;
        queueTail = queueTail + 1 & 0x1f;
    }

    public final int getEngineState() {
        return Engine.getState();
    }

    public final synchronized void keyPressed(int keyCode) {
        // The toggles flip on every press, whatever the key maps to.
        if (keyCode == KEY_NUM0) {
            zeroToggle = !zeroToggle;
        }
        if (keyCode == KEY_STAR) {
            starToggle = !starToggle;
        }
        if (keyCode == KEY_POUND) {
            poundToggle = !poundToggle;
        }
        super.keyPressed(keyCode);
        int mapped = mapKey(keyCode);
        // 0xFFFFFFFF is -1, mapKey's no-mapping result.
        if (mapped != 0xFFFFFFFF) {
            pushKey(mapped);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // Soft keys -6 and -7 are queued as 17 and 18 on release, but only while a message is set.
        if (!hasMessage) {
            return;
        }
        if (keyCode == -6) {
            pushKey(17);
        } else if (keyCode == -7) {
            pushKey(18);
        }
    }

    /**
     * Digits give 0-9, star 10 and pound 11. Other keys go through getGameAction and give 12-16
     * for up, left, right, down and fire, or -1 otherwise.
     */
    private int mapKey(int keyCode) {
        int result;
        switch (keyCode) {
            case KEY_NUM0:
                result = 0;
                break;
            case KEY_NUM1:
                result = 1;
                break;
            case KEY_NUM2:
                result = 2;
                break;
            case KEY_NUM3:
                result = 3;
                break;
            case KEY_NUM4:
                result = 4;
                break;
            case KEY_NUM5:
                result = 5;
                break;
            case KEY_NUM6:
                result = 6;
                break;
            case KEY_NUM7:
                result = 7;
                break;
            case KEY_NUM8:
                result = 8;
                break;
            case KEY_NUM9:
                result = 9;
                break;
            case KEY_STAR:
                result = 10;
                break;
            case KEY_POUND:
                result = 11;
                break;
            default:
                try {
                    result = getGameAction(keyCode);
                } catch (Throwable t) {
                    result = 0;
                }
                if (result == 0) {
                    return -1;
                }
                switch (result) {
                    default:
                        return -1;
                    case UP:
                        return 12;
                    case LEFT:
                        return 13;
                    case RIGHT:
                        return 14;
                    case DOWN:
                        return 15;
                    case FIRE:
                        return 16;
                }
        }
        return result;
    }

    public final void setScene(Scene scene, int slot) {
        // The old scene is released first, so System.gc can reclaim it before the new one is
        // stored.
        clearScene(slot);
        scenes[slot] = scene;
    }

    private synchronized void clearScene(int slot) {
        if (scenes[slot] == null) {
            return;
        }
        scenes[slot] = null;
        System.gc();
    }

    public static void requestExit() {
        // Leaves the update loop; run then calls notifyDestroyed and returns.
        status = Integer.MIN_VALUE;
    }

    public final void run() {
        // Reads scenes[sceneIndex] with no null check, so slot 0 must be set before this thread
        // starts.
        started = 1;
        sceneIndex = 0;
        ready = false;
        while (true) {
            // Switch to the current scene
            currentScene = scenes[sceneIndex];
            currentScene.canvas = this;

            // Core loop timing variables
            long frameTime = 0L;
            long prevFrameTime = 0L;
            // Drops keys pressed before this scene's init.
            clearKeys();

            // Initialize scene
            currentScene.init();
            // Set after init, so the loop runs even if init changed status.
            status = 1;

            // Game loop
            while (status == 1) {
                // Update scene
                currentScene.update();

                // Throttle frame rate; a clock that went backwards ends the wait
                do {
                    // Spins until frameDelay ms have passed: with a delay of 50 and the previous
                    // frame at 1000 ms, it exits once the clock reads 1050.
                    Thread.yield();
                    frameTime = System.currentTimeMillis();
                } while (prevFrameTime <= frameTime && frameTime < prevFrameTime + frameDelay);
                prevFrameTime = frameTime;
            }

            int exitCode = status;
            if (exitCode == -2) {

                // Show error form
                setMessage(null, null);
                Form form = new Form("[エラー発生]");
                form.append(new StringItem(null, "エラーが発生しました\nＶアプリ(Java[TM])を\n終了してください"));
                Display.getDisplay(midlet).setCurrent(form);

                // Parks the scene thread for good, so the error form stays up.
                while (true) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }

            // Exit was requested
            if (exitCode == Integer.MIN_VALUE) {
                midlet.notifyDestroyed();
                return;
            }
        }
    }

    public final void pause() {
        // Queued keys are discarded, so input from before the pause is not replayed.
        paused = true;
        clearKeys();
    }

    public static void onPause() {
    }

    public static void resume() {
        paused = false;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static int packColor(int r, int g, int b) {
        // Packs 0-255 channels into 0xRRGGBB: (255, 128, 0) gives 0xFF8000, and values above 255
        // spill into the next channel.
        return (r << 16) + (g << 8) + b;
    }
}
