package unnamed;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Starts DOTC.DOTCMidlet once in headless MicroEmulator and drives its GameCanvas frame by frame. */
public class Phone
{

    public static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
            RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, PAUSE = -7;

    private static GameCanvas game;

    /** The running game, held still (the frame timer skips its ticks) on the main menu's first start. */
    public static synchronized GameCanvas game() throws Exception
    {
        if (game == null)
        {
            // Started once per JVM; later calls reuse the same canvas, so tests share its static
            // state.
            Headless.main(new String[] {"--appclassloader", "system", "DOTC.DOTCMidlet"});
            long end = System.currentTimeMillis() + 30000;
            // Waits up to 30 seconds for the main menu (screenState 4) before taking the current
            // displayable.
            while (GameCanvas.screenState != 4 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            game = (GameCanvas) GameCanvas.midlet.display.getCurrent();
        }
        // While paused the frame timer skips its ticks, so only the test's updateState calls move
        // the game; the sleep lets a tick under way end.
        GameCanvas.paused = true;
        Thread.sleep(100);
        return game;
    }

    /** The main menu, as the game shows it after loading. */
    public static void mainMenu()
    {
        GameCanvas.menuOpen = false;
        GameCanvas.keysDown = 0;
        GameCanvas.screenState = 4;
        game.menuItems = TextResources.mainMenuItems;
        game.loadMenu();
    }

    /** A new campaign from the main menu, played up to the campaign menu. */
    public static void newCampaign(long seed)
    {
        mainMenu();
        GameCanvas.random = new Random(seed);
        press(FIRE);
        // State 8 asks before a new game replaces a save; UP then FIRE accepts.
        if (GameCanvas.screenState == 8)
        {
            press(UP);
            press(FIRE);
        }
        press(FIRE);
        press(FIRE);
    }

    /** The next random numbers the game draws (randomInt(n) gives each value when it is below n). */
    public static void rolls(final int... values)
    {
        GameCanvas.random = new Random(7) {
            private int next = 0;

            public int nextInt()
            {
                // Only nextInt is overridden, so any other Random method still draws from seed 7.
                return next < values.length ? values[next++] : super.nextInt();
            }
        };
    }

    /** The campaign of seed 11 at the middle difficulty, on its campaign menu, without music. */
    public static GameCanvas campaign() throws Exception
    {
        game();
        GameCanvas.soundOn = 0;
        game.difficulty = 1;
        newCampaign(11);
        return game;
    }

    /** Plays frames, painting each as the phone does, until the state is left or the frames run out. */
    public static void playWhile(int subState, int frames)
    {
        for (int i = 0; i < frames && GameCanvas.subState == subState; i++)
        {
            screen();
            game.updateState();
        }
    }

    /** Moves the menu cursor down to the item and fires. */
    public static void choose(int item)
    {
        // Capped at 20 presses so an item the cursor never reaches cannot loop forever; FIRE is
        // pressed anyway.
        for (int i = 0; GameCanvas.menuCursor != item && i < 20; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** What the display shows once it has shown the expected screen, or after two seconds. */
    public static Displayable shown(Displayable expected) throws InterruptedException
    {
        for (int i = 0; i < 40 && GameCanvas.midlet.display.getCurrent() != expected; i++) {
            Thread.sleep(50);
        }
        return GameCanvas.midlet.display.getCurrent();
    }

    public static Player music() throws Exception
    {
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(game.sound);
    }

    /** One frame with the key held, then the key let go. */
    public static void press(int keyCode)
    {
        game.keyPressed(keyCode);
        game.updateState();
        game.keyReleased(keyCode);
    }

    public static void frames(int n)
    {
        for (int i = 0; i < n; i++) {
            game.updateState();
        }
    }

    /** The text that paintState draws, a line a string. */
    public static String screen()
    {
        final StringBuffer text = new StringBuffer();
        // A Graphics that records only the text of drawString, one line per call, and ignores
        // every other call.
        game.paintState(new Graphics() {
            public void drawString(String s, int x, int y, int anchor)
            {
                text.append(s).append('\n');
            }

            public void setColor(int rgb) {}

            public void setFont(Font font) {}

            public void setClip(int x, int y, int w, int h) {}

            public void fillRect(int x, int y, int w, int h) {}

            public void fillArc(int x, int y, int w, int h, int start, int arc) {}

            public void drawImage(Image image, int x, int y, int anchor) {}
        });
        return text.toString();
    }
}
