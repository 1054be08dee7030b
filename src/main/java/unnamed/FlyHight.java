/*
 * Creates the sound and audio managers, shows a GameScreen built from the build mode and time, and
 * plays a cue on resume.
 */
package unnamed;

public class FlyHight extends GmodeBoot {

    public final void initGame() {
        new SoundManager();
        new AudioController();
        this.showScreen(new GameScreen(buildMode, buildTime));
    }

    public final void onResume() {
        AudioController.playCue();
    }

}
