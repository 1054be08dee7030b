/*
 * Checks which portrait ids give an image and that the loader keeps only the most recent portrait,
 * so a repeated id returns the same Image until another id is loaded in between.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CharacterImageLoaderIT {
    @BeforeClass
    public static void startHost() throws Exception {
        HeadlessHost.start();
    }

    @Test
    public void everyPortraitIdLoadsAndOtherIdsGiveNull() {
        // The ids that must load are 113 to 118, 120 to 122 and 134 to 136. The second loop probes
        // the ids just outside those runs.
        int[] ids = {113, 114, 115, 116, 117, 118, 120, 121, 122, 134, 135, 136};
        for (int id : ids) {
            assertNotNull("id " + id, CharacterImageLoader.loadCharacterImage(id));
        }
        for (int id : new int[] {112, 119, 123, 133, 137}) {
            assertNull("id " + id, CharacterImageLoader.loadCharacterImage(id));
        }
    }

    @Test
    public void theLastPortraitIsKeptForARepeatedId() {
        Image first = CharacterImageLoader.loadCharacterImage(113);
        assertSame(first, CharacterImageLoader.loadCharacterImage(113));
        // Loading 114 replaces the kept portrait, so the next load of 113 builds a new Image.
        CharacterImageLoader.loadCharacterImage(114);
        assertNotSame(first, CharacterImageLoader.loadCharacterImage(113));
    }
}
