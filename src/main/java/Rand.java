import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared services: random numbers, resource streams, frame pacing, and the music and sound
 * settings.
 */
public final class Rand {
    private static final Random random = new Random();
    private static long frameStart;
    private static int frameTime;
    private static boolean musicEnabled = true;
    private static boolean soundEnabled = true;
    private static Player music;

    /**
     * Inclusive of both ends, so nextInt(0, 5) can give 5.
     */
    public static int nextInt(final int min, final int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static InputStream getResource(final String name) {
        return Rand.class.getResourceAsStream("/" + name);
    }

    public static DataInputStream openStream(final String name) throws IOException {
        final InputStream stream = getResource(name);
        if (stream == null) {
            throw new IOException("missing resource " + name);
        }
        return new DataInputStream(stream);
    }

    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {
        }
    }

    public static void beginFrame() {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Sleeps what is left of a frame of the given length since beginFrame, then records how long
     * the frame took.
     */
    public static void waitFrame(final int millis) {
        final long remaining = millis - (System.currentTimeMillis() - frameStart);
        if (remaining > 0L) {
            sleep(remaining);
        }
        frameTime = (int) (System.currentTimeMillis() - frameStart);
    }

    public static int getFrameTime() {
        return frameTime;
    }

    public static void freeResources() {
        System.gc();
    }

    /**
     * A device plays sound when it has the media API.
     */
    public static boolean isSoundAvailable() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        }
        catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public static void setMusicEnabled(final boolean enabled) {
        musicEnabled = enabled;
    }

    public static void setSoundEnabled(final boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Loops a MIDI resource while music is enabled; a device that cannot play it stays silent.
     */
    public static void playMusic(final String name) {
        stopMusic();
        if (musicEnabled) {
            try {
                music = Manager.createPlayer(getResource(name), "audio/midi");
                music.setLoopCount(-1);
                music.start();
            }
            catch (Exception ex) {
                music = null;
            }
        }
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /**
     * A short tone of the given note while sound is enabled.
     */
    public static void playSound(final int note) {
        if (soundEnabled) {
            try {
                Manager.playTone(note, 40, 60);
            }
            catch (Exception ex) {
            }
        }
    }
}
