/*
 * Tests the sound layer on HeadlessHost. It covers SoundManager's channels, volume scaling, loop
 * counts and how Player states map to channel states. It also checks PlayerFactory's table lookup,
 * SyncPlayer's checks and the exhausted SoundPool. Most tests replace a clip's player with
 * TestPlayer, a proxy that records what the controller asks of it, so the effects can be read
 * without real audio. Only the first test plays the shipped sound.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.HeadlessHost;
import unnamed.SoundManager;
import unnamed.SpellHolder;

public class SoundIT {
    @BeforeClass
    public static void startHost() throws Exception {
        HeadlessHost.start();
    }

    /** A Player made in the test: it keeps its state, its loop count and its volume level. */
    static final class TestPlayer implements InvocationHandler {
        /**
         * The proxy starts REALIZED; tests set state directly to steer what getState reports.
         */
        int state = Player.REALIZED;
        int loops;
        int level = -1;
        int listeners;
        /**
         * One proxy implements both Player and VolumeControl, and getControl returns the proxy
         * itself, so volume calls land in the same handler that records level.
         */
        final Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Player.class, VolumeControl.class}, this);

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getState":
                    return state;
                case "setLoopCount":
                    loops = (Integer) args[0];
                    return null;
                case "setLevel":
                    level = (Integer) args[0];
                    return level;
                case "getControl":
                    return proxy;
                case "addPlayerListener":
                    listeners++;
                    return null;
                case "removePlayerListener":
                    listeners--;
                    return null;
                case "start":
                    state = Player.STARTED;
                    return null;
                default:
                    // Every other call does nothing: boolean methods answer false and the rest
                    // null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }

        SoundClip clip() throws Exception {
            SoundClip clip = new SoundClip(new byte[] {1, 2, 3});
            // The clip is built over three dummy bytes and then its player is replaced by the
            // proxy, so play and volume calls go to TestPlayer.
            clip.player = player;
            return clip;
        }
    }

    private static byte[] shippedSound() throws Exception {
        InputStream in = SoundIT.class.getResourceAsStream("/soundData/se00.mid");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static PlaybackController channel(int i) throws Exception {
        // The channel array is a private static field of SoundManager, so it is read by
        // reflection.
        return ((PlaybackController[]) HeadlessHost.field(SoundManager.class, "channels"))[i];
    }

    private static SpellHolder holder(SoundClip clip) {
        SpellHolder holder = new SpellHolder();
        holder.data = clip;
        return holder;
    }

    @Test
    public void aClipOfTheShippedSoundPlaysOnAChannelUntilStopped() throws Exception {
        SoundManager.playChannel(0, holder(new SoundClip(shippedSound())));
        SoundManager.startChannel(0, 1);
        // State 3 is the channel's started state, the value STARTED maps to in
        // playerStatesMapToChannelStates.
        HeadlessHost.waitFor(() -> channel(0).getState() == 3, 3000);
        SoundManager.stopChannel(0);
        // the clip would end by itself in about 2 s: the stop is seen at once
        assertNotEquals(3, channel(0).getState());
    }

    @Test
    public void volumeIsClampedAndScaledToTheVolumeControl() throws Exception {
        TestPlayer test = new TestPlayer();
        SoundManager.playChannel(1, holder(test.clip()));
        SoundManager.setChannelVolume(1, 64);
        // The channel maps 0..127 onto 0..100: 64 gives 64 * 100 / 127 = 50.
        assertEquals(64 * 100 / 127, test.level);
        SoundManager.setChannelVolume(1, 150);
        // SoundManager caps 150 at 100 before the channel scales it, so the level is 78, not the
        // full 100.
        assertEquals(100 * 100 / 127, test.level);
        // the channel ignores levels outside 0..127
        channel(1).setVolume(128);
        assertEquals(100 * 100 / 127, test.level);
        // 127, the top of the accepted range, scales to exactly 100.
        channel(1).setVolume(127);
        assertEquals(100, test.level);
    }

    @Test
    public void tableMatchesBySizeAndByByte() throws Exception {
        byte[] sound = shippedSound();
        // The shipped sound is matched by its size and its first byte; changing only the first
        // byte loses the match.
        assertNotNull(PlayerFactory.createPlayerBySize(sound));
        // createPlayerByHeader looks at the first byte alone: one value has an entry, another does
        // not.
        assertNotNull(PlayerFactory.createPlayerByHeader(new byte[] {1}));
        byte[] otherFirstByte = sound.clone();
        otherFirstByte[0] = 0;
        assertNull(PlayerFactory.createPlayerBySize(otherFirstByte));
        assertNull(PlayerFactory.createPlayerBySize(new byte[5]));
        assertNull(PlayerFactory.createPlayerByHeader(new byte[] {2}));
    }

    @Test
    public void aSkipEntryEndsTheSearchWithNoPlayer() throws Exception {
        Field entries = PlayerFactory.class.getDeclaredField("entries");
        entries.setAccessible(true);
        Object shipped = entries.get(null);
        // The first entry of size 5 is a skip, so the lookup stops there with null even though the
        // next entry of the same size names a real sound.
        entries.set(null, new String[] {"5,skip,-1,0", "5,se00.mid,-1,0"});
        try {
            assertNull(PlayerFactory.createPlayerBySize(new byte[5]));
        } finally {
            // The shipped table is put back in finally so that later tests see it unchanged.
            entries.set(null, shipped);
        }
    }

    @Test
    public void loopCountsAreMappedCappedAndChecked() throws Exception {
        TestPlayer test = new TestPlayer();
        PlaybackController controller = new PlaybackController();
        controller.attach(test.clip());
        // Each case pairs a requested count with what reaches setLoopCount: 0 becomes -1, 300 is
        // capped at 255 and 3 passes through.
        int[][] cases = {{0, -1}, {300, 255}, {3, 3}};
        for (int[] c : cases) {
            // The proxy's start sets STARTED, so the state is reset before each play.
            test.state = Player.REALIZED;
            controller.play(c[0]);
            assertEquals(c[1], test.loops);
        }
        test.state = Player.REALIZED;
        try {
            // A negative count is rejected with a RuntimeException.
            controller.play(-1);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void playerStatesMapToChannelStates() throws Exception {
        PlaybackController controller = new PlaybackController();
        assertEquals(1, controller.getState());
        TestPlayer test = new TestPlayer();
        controller.attach(test.clip());
        // Without a player the channel reports 1; REALIZED and PREFETCHED read as 2, STARTED as 3
        // and UNREALIZED as 1.
        int[][] cases = {{Player.REALIZED, 2}, {Player.PREFETCHED, 2}, {Player.STARTED, 3}, {Player.UNREALIZED, 1}};
        for (int[] c : cases) {
            test.state = c[0];
            assertEquals(c[1], controller.getState());
        }
        // prefetched after a start, before the end of the media, is paused
        test.state = Player.REALIZED;
        controller.play(1);
        // The controller tracks player events: after "started" a PREFETCHED player reads 5, and
        // "endOfMedia" brings it back to 2.
        controller.playerUpdate(test.player, "started", null);
        test.state = Player.PREFETCHED;
        assertEquals(5, controller.getState());
        controller.playerUpdate(test.player, "endOfMedia", null);
        assertEquals(2, controller.getState());
    }

    @Test
    public void aControllerStopsListeningToAPlayerItLeaves() throws Exception {
        TestPlayer first = new TestPlayer();
        TestPlayer second = new TestPlayer();
        PlaybackController controller = new PlaybackController();
        controller.attach(first.clip());
        // Attaching a second clip removes the listener from the first player, and release removes
        // it from the second, so each count ends at 0.
        controller.attach(second.clip());
        assertEquals(0, first.listeners);
        controller.release();
        assertEquals(0, second.listeners);
    }

    @Test
    public void syncPlayerRefusesClosedAndStartedPlayers() {
        TestPlayer test = new TestPlayer();
        // SyncPlayer's constructor throws IllegalStateException for a player that is closed or
        // already started.
        for (int state : new int[] {Player.CLOSED, Player.STARTED}) {
            test.state = state;
            try {
                new SyncPlayer(test.player);
                fail();
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void thePoolHasFourChannels() {
        // SoundManager took all four when FlyHight started
        try {
            // With every channel taken, allocate throws IllegalStateException instead of returning
            // one.
            SoundPool.getInstance().allocate();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
