/*
 * Clicks Register with no file to choose and expects exactly one message dialog, the refusal,
 * after which all six buttons are enabled again; the finally block closes the Gui even when an
 * assertion fails.
 */
package jalverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Register hands over to the library's registration screen, which the stand-in refuses. */
class RegisterTest {

    @Test
    void registerShowsTheRefusalAndLeavesTheButtonsEnabled() throws Exception {
        Gui gui = new Gui(false);
        try {
            assertEquals(List.of("This stand-in of the NIST library can't be registered."), gui.click("RegisterButton", null));
            assertTrue(gui.allEnabled());
        } finally {
            gui.close();
        }
    }
}
