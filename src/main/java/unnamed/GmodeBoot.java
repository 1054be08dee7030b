/*
 * Boots the MIDlet. The constructor registers with MidletHost, builds the GameCanvas and the
 * thread that runs it, reads the build mode and time from application properties, and then calls
 * the subclass's initGame. startApp shows the canvas, waits until it is displayed, and only then
 * starts the game thread. In test mode a SaveSlotCanvas is shown first, and the game waits until
 * that screen reports it is finished. pauseApp and a later startApp route to the canvas's onPause
 * and pause calls and to the subclass's onResume hook.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import platform.midlet.host.MidletHost;

public abstract class GmodeBoot extends MIDlet {
    // 构造方法初始化成员
    private Thread gameThread;
    private GameCanvas gameLoop;
    protected int buildMode;
    protected String buildTime;
    private boolean testMode;
    private SaveSlotCanvas testScreen;

    // Application Management Software Pause状态
    private boolean paused;
    // activation
    private boolean started;

    public GmodeBoot() {
        // Application Management Software (AMS)
        MidletHost.attach(this);

        this.gameLoop = new GameCanvas(this);
        this.gameThread = new Thread(this.gameLoop);
        String buildModeStr = this.getAppProperty("FC1-Environment");
        // A missing property counts as production; any value other than the three names leaves
        // buildMode at its default 0 and testMode false.
        if (buildModeStr == null || buildModeStr.equalsIgnoreCase("production")) {
            this.buildMode = 0;
        } else if (buildModeStr.equalsIgnoreCase("evaluation")) {
            this.buildMode = 1;
        } else if (buildModeStr.equalsIgnoreCase("test")) {
            this.buildMode = 2;
            this.testMode = true;
        }

        this.buildTime = this.getAppProperty("FC1-Build-Time");
        // initGame runs at the end of this constructor, before any subclass constructor body, so
        // buildMode and buildTime must already be set here because FlyHight passes them to its
        // first screen.
        this.initGame();
    }

    //初始化游戏 FlyHight中实现
    public abstract void initGame();

    public final void showScreen(Scene screen) {
        this.gameLoop.setScene(screen, 0);
    }

    public final void startApp() {
        // paused is never cleared in this class, so once pauseApp has run, every later startApp
        // outside test mode takes this branch.
        if (this.paused && !this.testMode) {
            this.gameLoop.pause();
            this.onResume();
        } else if (!this.started) {
            this.started = true;
            if (!this.testMode) {
                Display.getDisplay(this).setCurrent(this.gameLoop);

                // Polls every 100 ms on the calling thread; the game thread is started only after
                // the canvas is shown, and the started flag keeps it from being started twice.
                while (!this.gameLoop.isShown()) {
                    try {
                        // 100毫秒 1/10秒 CPU休息时间
                        Thread.sleep(100L);
                    } catch (Throwable ignored) {
                    }
                }

                this.gameThread.start();
            } else {
                this.testScreen = new SaveSlotCanvas();
                Display.getDisplay(this).setCurrent(this.testScreen);

                while (!this.testScreen.isFinished()) {
                    try {
                        Thread.sleep(100L);
                    } catch (Throwable ignored) {
                    }
                }

                this.testMode = false;
                Display.getDisplay(this).setCurrent(this.gameLoop);

                while (!this.gameLoop.isShown()) {
                    try {
                        Thread.sleep(100L);
                    } catch (Throwable ignored) {
                    }
                }

                this.gameThread.start();
            }
        }

    }

    public final void pauseApp() {
        this.paused = true;
        if (!this.testMode) {
            this.gameLoop.onPause();
        }

    }

    public final void destroyApp(boolean unconditional) {
    }

    public void onResume() {
    }
}
