/*
 * Runs the exit item of the main menu: the first answer to the question returns to the main menu
 * with the MIDlet still current. UP then FIRE closes the music player, after which the emulator
 * reports another current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.UP;
import static unnamed.Phone.choose;
import static unnamed.Phone.press;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{

    @Test
    public void exitAsksAndYesReleasesTheMusicAndDestroysTheMidlet() throws Exception
    {
        GameCanvas game = Phone.game();
        choose(7);
        assertEquals(7, GameCanvas.screenState);
        press(FIRE);
        assertEquals(4, GameCanvas.screenState);
        assertEquals(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        choose(7);
        press(UP);
        press(FIRE);
        assertEquals(Player.CLOSED, Phone.music().getState());
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
