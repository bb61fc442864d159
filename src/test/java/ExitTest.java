import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The Exit row of the title menu ends the MIDlet. In its own class (own JVM), as the
 * MIDlet does not come back.
 */
public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() {
        // The copy must begin before start(), so that start-up stack traces reach the buffer that
        // faults() checks at the end.
        final ByteArrayOutputStream errors = GameHarness.copyErr();
        GameHarness.start();
        final MainMIDlet midlet = MainMIDlet.instance;
        // FIRE leaves the intro long before the end of its text; any key leaves the logo.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(3);
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.waitScreen(4);
        // The MIDlet must be current before Exit, so that the later inequality proves a change
        // rather than a MIDlet that never ran.
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        // UP from New game wraps round to Exit.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // The MIDlet has ended once the emulator no longer reports it as current. waitFor fails
        // after 20 s if that never happens.
        GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertNull(MainMIDlet.canvas);
        assertNull("the emulator has dropped the MIDlet", MIDletBridge.getMIDletContext(midlet));
        assertEquals("", GameHarness.faults(errors));
    }
}
