import org.microemu.app.Headless;

/**
 * Starts the real MainMIDlet once per test JVM in MicroEmulator's headless mode, in-process, and
 * drives it through the GameScreen that the MIDlet made, as a player would.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static GameScreen screen;

    private GameHarness() {
    }

    interface Condition {
        boolean holds();
    }

    /** The GameScreen of the running MIDlet, starting it on the first call. */
    static synchronized GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "MainMIDlet"});
            waitFor("the MIDlet's canvas", new Condition() {
                public boolean holds() {
                    return MainMIDlet.canvas != null && GameScreen.screenId != 0;
                }
            });
            screen = MainMIDlet.canvas;
        }
        return screen;
    }

    /** Waits until the run loop has gone through n more frames. */
    static void frames(int n) {
        final int target = GameScreen.frameCounter + n;
        final long end = System.currentTimeMillis() + 50L * n + 2000L;
        while (GameScreen.frameCounter < target && System.currentTimeMillis() < end) {
            sleep(10);
        }
        sleep(60);
    }

    /** Presses and releases one key, giving the run loop a frame for each. */
    static void press(int key) {
        screen.keyPressed(key);
        sleep(120);
        screen.keyReleased(key);
        sleep(120);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long millis) {
        screen.keyPressed(key);
        sleep(millis);
        screen.keyReleased(key);
        sleep(120);
    }

    static void waitFor(String what, Condition condition) {
        final long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitScreen(final int screenId) {
        waitFor("screen " + screenId, new Condition() {
            public boolean holds() {
                return GameScreen.screenId == screenId;
            }
        });
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
