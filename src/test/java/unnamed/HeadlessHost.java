package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FlyHight in MicroEmulator's headless device (240x320, RMS in memory), once per test JVM:
 * each test class runs in a JVM of its own.
 */
public final class HeadlessHost {
    private static MIDlet midlet;

    public static MIDlet start() throws Exception {
        return start(null);
    }

    /** environment is the JAD's FC1-Environment, or null for none. */
    public static synchronized MIDlet start(String environment) throws Exception {
        if (midlet != null) {
            return midlet;
        }
        File jad = File.createTempFile("FlyHight", ".jad");
        jad.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(("FC1-Build-Time: test run\n" + (environment == null ? "" : "FC1-Environment: " + environment + "\n")).getBytes("UTF-8"));
        }
        String[] args = {"--resizableDevice", "240", "320", "--quiet", "--propertiesjad", jad.getPath(),
                "--appclassloader", "system", "unnamed.FlyHight"};
        // startApp blocks while the test build's picker is up, so the host starts on its own thread.
        Thread boot = new Thread(() -> Headless.main(args));
        boot.setDaemon(true);
        boot.start();
        // Display.getDisplay is not thread-safe: the test touches it only once the MIDlet has.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FlyHight
                && MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** The game canvas, once it is the current screen. */
    public static GameCanvas canvas() throws Exception {
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 10000);
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** The scene that the canvas thread runs, once it runs one. */
    public static Scene scene() throws Exception {
        waitFor(() -> field(GameCanvas.class, "currentScene") != null, 10000);
        return (Scene) field(GameCanvas.class, "currentScene");
    }

    /** Waits until GameScreen runs the cutscene or catalog of that class name. */
    public static void waitForPart(String simpleName) throws Exception {
        Scene screen = scene();
        waitFor(() -> {
            Object part = field(screen, "cutscene");
            part = part != null ? part : field(screen, "catalog");
            return part != null && part.getClass().getSimpleName().equals(simpleName);
        }, 5000);
    }

    /** A private field of target, or a static one when target is a class. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Polls the condition every 20 ms; fails after timeoutMillis. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
