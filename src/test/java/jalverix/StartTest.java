/*
 * Starts the program without the sample and, while Main.main's thread is still alive, finds all
 * six buttons enabled and showing; after close, which waits for that thread, the thread must have
 * ended.
 */
package jalverix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Main.main opens the dialog and returns once the dialog is closed. */
class StartTest {

    @Test
    void mainOpensTheDialogWithSixButtonsAndReturnsOnClose() throws Exception {
        Gui gui = new Gui(false);
        assertTrue(gui.main.isAlive());
        assertTrue(gui.allEnabled());
        for (String name : Gui.BUTTONS)
            assertTrue(gui.button(name).isShowing(), name);
        gui.close();
        assertFalse(gui.main.isAlive());
    }
}
