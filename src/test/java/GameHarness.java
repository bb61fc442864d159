import java.awt.image.BufferedImage;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MainMIDlet once per test JVM in MicroEmulator's headless mode, in-process, and
 * drives it through the GameScreen that the MIDlet made, as a player would.
 */
final class GameHarness {
    /**
     * Negative key codes, handed straight to the game canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Shared by every test in the JVM. Only start() sets it, and the key helpers assume it is set.
     */
    private static GameScreen screen;

    private GameHarness() {
    }

    interface Condition {
        boolean holds();
    }

    /** The GameScreen of the running MIDlet, starting it on the first call. */
    static synchronized GameScreen start() {
        // Only the first call launches the emulator. Later calls return the same screen without
        // launching again.
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "MainMIDlet"});
            // Both must hold: the canvas that keys go to, and a non-zero screenId, so callers can
            // wait on screens at once.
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
        // Counts from the current frame. The limit is 50 ms per frame plus 2 s (n = 10 gives 2.5
        // s), and reaching it returns quietly without failing.
        final int target = GameScreen.frameCounter + n;
        final long end = System.currentTimeMillis() + 50L * n + 2000L;
        while (GameScreen.frameCounter < target && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // Another 60 ms after the frames are counted.
        sleep(60);
    }

    /** Presses and releases one key, giving the run loop a frame for each. */
    static void press(int key) {
        // 120 ms after the press and again after the release, so the run loop sees each as a
        // separate state.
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
        // Polls every 20 ms for up to 20 s, then fails the test with the description passed in.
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
            // An interrupt becomes a test failure rather than a shortened wait.
            throw new AssertionError(e);
        }
    }

    /**
     * From now on, also copies what is printed to System.err (where the game's and the
     * emulator's stack traces go) into the returned buffer. Call it before start().
     */
    static java.io.ByteArrayOutputStream copyErr() {
        final java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
        final java.io.PrintStream err = System.err;
        // Every byte still goes to the previous System.err. The copy is locked because faults()
        // and forget() read or reset it from the test thread while other threads print.
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (copy) {
                    copy.write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (copy) {
                    copy.write(b, off, len);
                }
            }
        }, true));
        return copy;
    }

    /**
     * The exception lines in a copyErr buffer, apart from the missing sound device of this machine
     * (MidiUnavailableException and its cause), which the emulator catches; "" when there are none.
     */
    static String faults(java.io.ByteArrayOutputStream copy) {
        final String text;
        synchronized (copy) {
            text = copy.toString();
        }
        final StringBuffer found = new StringBuffer();
        // Lines split on \n. A leftover \r at a line end does not affect the indexOf checks.
        final String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            // Stack frames start with a tab and are skipped, leaving one line per exception or
            // error. The sound device's MidiUnavailableException and its "No line matching" cause
            // are ignored.
            if ((line.indexOf("Exception") >= 0 || line.indexOf("Error") >= 0)
                    && !line.startsWith("\t") && line.indexOf("MidiUnavailableException") < 0
                    && line.indexOf("No line matching") < 0) {
                found.append(line).append('\n');
            }
        }
        return found.toString();
    }

    /**
     * From the intro (screen 2) through the title's New game into the hall, past the opening
     * story, with the player walking free (scene 1). The 20 s scrolling text ignores keys, so its
     * own timer is moved to the end.
     */
    static void newGameToHall() {
        waitScreen(2);
        press(FIRE);
        waitScreen(3);
        press(FIRE);
        waitScreen(4);
        press(FIRE);
        waitScreen(7);
        waitFor("opening story", new Condition() {
            public boolean holds() {
                return GameScreen.dialog != null && StoryScene.sceneId == 101;
            }
        });
        // Jumps the scroll timer to 400 ticks, the end of the 20 s text that ignores keys.
        GameScreen.dialog.tick = 400;
        waitFor("dialog lines", new Condition() {
            public boolean holds() {
                return GameScreen.dialog.dialogState == 2;
            }
        });
        // At most 12 FIREs to page through the dialog, stopping as soon as scene 1 is reached. The
        // wait below covers the last press still taking effect.
        for (int i = 0; i < 12 && StoryScene.sceneId != 1; i++) {
            press(FIRE);
        }
        waitFor("hall, scene 1", new Condition() {
            public boolean holds() {
                return StoryScene.sceneId == 1;
            }
        });
    }

    /** Empties a copyErr buffer, forgetting what was printed so far. */
    static void forget(java.io.ByteArrayOutputStream copy) {
        synchronized (copy) {
            copy.reset();
        }
    }

    /** The faults of a copyErr buffer, which is then emptied. */
    static String takeFaults(java.io.ByteArrayOutputStream copy) {
        String faults = faults(copy);
        forget(copy);
        return faults;
    }

    /** copyErr, start and newGameToHall: the buffer comes back emptied of the start-up's output. */
    static java.io.ByteArrayOutputStream newGameInHall() {
        final java.io.ByteArrayOutputStream copy = copyErr();
        start();
        newGameToHall();
        // Emptied after the walk into the hall, so later faults() calls see only what the test
        // itself causes.
        forget(copy);
        return copy;
    }

    /** Presses a key (without releasing it) and waits 60 ms. */
    static void keyDown(int key) {
        screen.keyPressed(key);
        sleep(60);
    }

    /** Releases a key and waits 60 ms. */
    static void keyUp(int key) {
        screen.keyReleased(key);
        sleep(60);
    }

    /** In the hall: walks right to the guidepost and confirms it twice, into the tower (screen 8). */
    static void walkToGuidepostAndEnter() {
        // Held, not tapped, until the guidepost's hitResult 9 shows. Then it is released before
        // the two FIREs.
        MainMIDlet.canvas.keyPressed(RIGHT);
        waitFor("guidepost", new Condition() {
            public boolean holds() {
                return GameScreen.dialog.hitResult == 9;
            }
        });
        MainMIDlet.canvas.keyReleased(RIGHT);
        press(FIRE);
        press(FIRE);
        waitScreen(8);
    }

    /** At the guidepost: FIRE, FIRE into the tower, until the player stands in level 1. */
    static void confirmGuidepostToLevel1() {
        press(FIRE);
        frames(10);
        press(FIRE);
        waitScreen(8);
        waitLevel(1);
    }

    /** Waits until the given tower level is built and the player stands in it. */
    static void waitLevel(final int level) {
        waitFor("level " + level, new Condition() {
            public boolean holds() {
                // currentAction 1 is what place() also waits for after a landing, so the player
                // stands in the built level.
                return GameScreen.level == level && GameScreen.world != null && BattleScene.currentAction == 1;
            }
        });
    }

    /**
     * Puts the player at (x, y) with the per-frame logic held for the move. Climbing to each spot
     * is tested in LevelMoveTest and takes long stretches of jumping, so the tests start
     * from the spot.
     */
    static void place(int x, int y) {
        // state 1 pauses the per-frame logic. The two frames let a frame already running finish
        // before the position is written.
        GameScreen.state = 1;
        frames(2);
        BattleScene.playerX = (short) x;
        BattleScene.playerY = (short) y;
        BattleScene.updateBounds();
        BattleScene.syncPosition();
        // Resumes the loop. The player may still be falling, so the helper waits for currentAction
        // 1.
        GameScreen.state = 0;
        frames(3);
        waitFor("landing", new Condition() {
            public boolean holds() {
                return BattleScene.currentAction == 1;
            }
        });
    }

    /**
     * Reaching deeper levels through their exits takes long stretches of play, so this sets the
     * level and the level come from, and confirms as the teleport menu does (selectState 2); the
     * run loop then builds the level through enterScreen(8). Then waits the given frames.
     */
    static void enterLevel(int level, int from, int settleFrames) {
        // The Stage in place before the switch. Only a different Stage object with screen 8 counts
        // as the new level.
        final Stage old = GameScreen.world;
        GameScreen.previousLevel = (short) from;
        GameScreen.level = (short) level;
        GameScreen.overlay.selectState = 2;
        waitFor("level " + level, new Condition() {
            public boolean holds() {
                return GameScreen.world != null && GameScreen.world != old && GameScreen.screenId == 8;
            }
        });
        frames(settleFrames);
    }

    /** How many of an item the bag (BattleScene.bagItems) holds. */
    static int bagCount(int itemId) {
        // A null bag counts 0. Only the first entry with the id is read.
        if (BattleScene.bagItems != null) {
            for (int i = 0; i < BattleScene.bagItems.length; i++) {
                if (BattleScene.bagItems[i].itemId == itemId) {
                    return BattleScene.bagItems[i].count;
                }
            }
        }
        return 0;
    }

    /** The 240x320 screen as the emulator shows it, a pixel an int (0xRRGGBB in the low bits). */
    static int[] screenPixels() {
        final BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
        // Scansize 240 gives a row-major array: pixel (x, y) is at y * 240 + x, so (150, 193) is
        // at 46470. The high byte holds alpha, so callers mask with 0xffffff.
        return image.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** The ints of record 1 of a RecordStore the game wrote. */
    static int[] recordInts(String name) throws Exception {
        // false: the store must already exist. MIDP throws RecordStoreNotFoundException otherwise.
        final javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        final byte[] bytes = rs.getRecord(1);
        rs.closeRecordStore();
        final java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
        // Big-endian ints, as DataInputStream reads them. Bytes beyond a multiple of 4 are
        // dropped, so 10 bytes give 2 ints.
        final int[] ints = new int[bytes.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }
}
