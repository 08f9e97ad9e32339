/*
 * Starts the MIDlet through Phone.game and checks that it passes the logos and loading to reach
 * the main menu, screen state 4, showing every menu label.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{

    @Test
    public void theMidletPassesTheLogosAndLoadingAndShowsTheMainMenu() throws Exception
    {
        Phone.game();
        assertEquals(4, GameCanvas.screenState);
        String screen = Phone.screen();
        for (int i = 0; i < TextResources.mainMenuItems.length; i++) {
            assertTrue(screen, screen.contains(TextResources.mainMenuItems[i][0]));
        }
        // assertSame compares references, so this entry must be the very "0" string constant, not
        // merely an equal string.
        assertSame("0", TextResources.mainMenuItems[1][2]);
    }
}
