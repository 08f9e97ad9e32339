/*
 * JUnit tests of the main menu and everything it reaches: new game over a save, continuing,
 * options, the score table and name entry, help, credits, pausing, music, the two save records and
 * the score sort. Each test starts on the main menu of the one shared canvas, with sound on and a
 * known five-entry score table. The save tests read the records directly through RecordStore, then
 * corrupt or truncate them and check that loading is refused. One test installs a MIDI provider
 * that fails, through a temporary service file and the thread's context class loader, to run the
 * game without a MIDI player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.PAUSE;
import static unnamed.Phone.UP;
import static unnamed.Phone.choose;
import static unnamed.Phone.press;
import static unnamed.Phone.screen;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MenuTest
{

    /**
     * The shared canvas from Phone.game, held still because the frame timer skips its ticks while
     * paused.
     */
    private GameCanvas game;

    /**
     * Holds the META-INF/services file that registers NoMidi, and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The MIDI system of a phone that cannot make a MIDI player: asking it for its devices fails. */
    public static class NoMidi extends MidiDeviceProvider
    {
        /**
         * Throws on every call, so any device listing that reaches this provider fails.
         */
        public MidiDevice.Info[] getDeviceInfo()
        {
            throw new IllegalStateException("no MIDI");
        }

        public MidiDevice getDevice(MidiDevice.Info info)
        {
            throw new IllegalArgumentException();
        }
    }

    @Before
    public void onTheMainMenu() throws Exception
    {
        game = Phone.game();
        // Sound on and a fixed score table, so the options, table and settings tests know what was
        // saved.
        GameCanvas.soundOn = 1;
        GameCanvas.playerNames = new String[] {"nas", "kev", "dan", "lan", "jas"};
        GameCanvas.playerScores = new int[] {100, 50, 25, 10, 5};
        Phone.mainMenu();
    }

    private String board()
    {
        // Every campaign field the save should carry, joined into one string, so a save and reload
        // can be compared in a single assertion.
        return Arrays.toString(game.rulerIndex) + Arrays.toString(game.rulerCountry)
                + Arrays.toString(game.rulerStrength) + Arrays.toString(game.treasury)
                + Arrays.toString(game.armyCountry) + Arrays.toString(game.marchesLeft)
                + Arrays.deepToString(GameCanvas.armyPool) + Arrays.toString(GameCanvas.territoryOwner)
                + Arrays.deepToString(GameCanvas.troops) + Arrays.toString(GameCanvas.hasCastle)
                + GameCanvas.selectedCountry + GameCanvas.ladyRescued + GameCanvas.tournamentCooldown
                + GameCanvas.currentYear + GameCanvas.currentMonth + GameCanvas.favour
                + GameCanvas.robinHoodHelps + game.gameScore;
    }

    @Test
    public void aNewGameOverASavedOneAsksFirst()
    {
        // newCampaign leaves a saved campaign, and choose(8) returns to the main menu, so New game
        // (item 0) asks first in screen 8.
        Phone.newCampaign(1);
        choose(8);
        choose(0);
        assertEquals(8, GameCanvas.screenState);
        assertTrue(screen().contains(TextResources.exitGameLines[1]));
        // FIRE on the first answer keeps the save and returns to screen 4; UP then FIRE accepts
        // and starts the lords gathering, state 42.
        press(FIRE);
        assertEquals(4, GameCanvas.screenState);
        choose(0);
        press(UP);
        press(FIRE);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(42, GameCanvas.subState);
    }

    @Test
    public void aSavedCampaignContinuesAsItWas()
    {
        Phone.newCampaign(2);
        // Changes fields from several parts of the board, snapshots them, then returns to the main
        // menu, where the save marks item 1 with the literal "1".
        game.treasury[4] = 77;
        GameCanvas.armyPool[2][3] = 2;
        GameCanvas.troops[9][1] = 6;
        GameCanvas.territoryOwner[9] = 0;
        GameCanvas.hasCastle[9] = true;
        GameCanvas.currentMonth = 10;
        GameCanvas.currentYear = 1151;
        GameCanvas.favour = 1;
        GameCanvas.robinHoodHelps = true;
        game.gameScore = 120;
        String saved = board();
        choose(8);
        assertEquals(4, GameCanvas.screenState);
        assertSame("1", TextResources.mainMenuItems[1][2]);

        // A different deal and a zero score, so the board differs before loading; the equal
        // snapshot afterwards shows that the load restored it.
        GameCanvas.random.setSeed(3);
        game.setupCountries(1);
        game.gameScore = 0;
        assertNotEquals(saved, board());
        choose(1);
        assertEquals(43, GameCanvas.subState);
        assertEquals(saved, board());
        String status = screen();
        assertTrue(status, status.contains(TextResources.monthNames[10] + " 1151"));
        assertTrue(status, status.contains(TextResources.shortLabels[13] + " 120"));
    }

    @Test
    public void optionsCycleTheDifficultyAndAreSavedWithTheSoundAndScores()
    {
        int level = game.difficulty;
        choose(2);
        assertEquals(10, GameCanvas.screenState);
        // Each FIRE on item 0 moves the difficulty one step, wrapping mod 3, so three presses
        // return to the starting label and a fourth leaves it at level + 1. Example: level 1 ends
        // on 2.
        for (int i = 1; i <= 3; i++)
        {
            press(FIRE);
            assertEquals(TextResources.difficultyLabels[(level + i) % 3], TextResources.optionMenuItems[0][1]);
        }
        press(FIRE);
        // Item 1 turns the sound off; item 2 leaves the options and saves them.
        choose(1);
        assertEquals(TextResources.offOnLabels[0], TextResources.optionMenuItems[1][1]);
        choose(2);
        assertEquals(4, GameCanvas.screenState);

        // Overwrites the values in memory, so loadSettings returning true and bringing back the
        // saved ones proves they were stored.
        game.difficulty = level;
        GameCanvas.soundOn = 1;
        GameCanvas.playerNames[2] = "xyz";
        GameCanvas.playerScores[2] = 7;
        assertTrue(game.loadSettings(false));
        assertEquals((level + 1) % 3, game.difficulty);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals("dan", GameCanvas.playerNames[2]);
        assertEquals(25, GameCanvas.playerScores[2]);
    }

    @Test
    public void aHighScoreIsNamedAndEnteredInTheTableInOrder() throws Exception
    {
        choose(3);
        assertEquals(11, GameCanvas.screenState);
        String table = screen();
        // Scores are drawn zero-padded to six digits under each name, highest first.
        assertTrue(table, table.contains(TextResources.shortLabels[14] + "\nnas\n000100\nkev\n000050\n"
                + "dan\n000025\nlan\n000010\njas\n000005\n"));
        press(FIRE);
        assertEquals(4, GameCanvas.screenState);

        Phone.newCampaign(4);
        // A score of 60 with the victory state 19 open, so FIRE leads to the name form.
        game.gameScore = 60;
        GameCanvas.subState = 19;
        press(FIRE);
        assertSame(game.nameForm, Phone.shown(game.nameForm));
        game.nameField.setString("ann");
        // okCommand is private and is read by reflection. Running commandAction through
        // callSerially delivers it on the display's thread.
        Field ok = GameCanvas.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        final Command command = (Command) ok.get(game);
        GameCanvas.midlet.display.callSerially(new Runnable() {
            public void run()
            {
                game.commandAction(command, game.nameForm);
            }
        });
        assertSame(game, Phone.shown(game));
        // Waits up to two seconds for the game menu to open after the canvas returns.
        for (int i = 0; i < 40 && !GameCanvas.menuOpen; i++) {
            Thread.sleep(50);
        }
        // Kept paused so the frame timer stays idle. PAUSE closes the open menu, leaving the score
        // table, screen 11.
        GameCanvas.paused = true;
        game.keyPressed(PAUSE);
        assertEquals(11, GameCanvas.screenState);
        String table2 = screen();
        // ann's 60 goes between 100 and 50, and the lower entries move down.
        assertTrue(table2, table2.contains("nas\n000100\nann\n000060\nkev\n000050\n"));
        // loadSettings brings back the stored name, which shows the new entry was saved.
        GameCanvas.playerNames[1] = "zzz";
        game.loadSettings(false);
        assertEquals("ann", GameCanvas.playerNames[1]);
    }

    @Test
    public void helpOpensEachTopicAndGoesBack()
    {
        choose(5);
        assertEquals(12, GameCanvas.screenState);
        // Nine topics, items 0 to 8; each opens screen 13 with every line of its page, FIRE
        // returns to the list, and item 9 goes back.
        for (int i = 0; i < 9; i++)
        {
            choose(i);
            assertEquals(13, GameCanvas.screenState);
            String page = screen();
            for (int k = 0; k < TextResources.helpPages[i].length; k++) {
                assertTrue(page, page.contains(TextResources.helpPages[i][k]));
            }
            press(FIRE);
            assertEquals(12, GameCanvas.screenState);
        }
        choose(9);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void creditsScrollAwayAndTheAboutScreenClosesOnFire()
    {
        choose(4);
        assertEquals(6, GameCanvas.screenState);
        assertTrue(screen().contains(TextResources.creditsFullLines[0]));
        // The credits screen, 6, scrolls for up to 1000 painted frames until it returns to the
        // main menu on its own.
        for (int i = 0; i < 1000 && GameCanvas.screenState == 6; i++)
        {
            screen();
            game.updateState();
        }
        assertEquals(4, GameCanvas.screenState);
        choose(6);
        assertEquals(9, GameCanvas.screenState);
        assertTrue(screen().contains(TextResources.creditsLines[0]));
        press(FIRE);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void theRightSoftKeyAndHidingTheCanvasPauseTheGame() throws Exception
    {
        // PAUSE opens the game menu and stops the music at PREFETCHED; its item 7 returns to the
        // main menu with the cursor on 0.
        game.keyPressed(PAUSE);
        assertTrue(GameCanvas.menuOpen);
        assertEquals(Player.PREFETCHED, Phone.music().getState());
        assertTrue(screen().contains(TextResources.shortLabels[17]));
        choose(7);
        assertEquals(4, GameCanvas.screenState);
        assertEquals(0, GameCanvas.menuCursor);
        // A second PAUSE closes the menu and restarts the music, and item 2 still opens the
        // options, screen 10.
        game.keyPressed(PAUSE);
        assertFalse(GameCanvas.menuOpen);
        assertEquals(Player.STARTED, Phone.music().getState());
        choose(2);
        assertEquals(10, GameCanvas.screenState);

        // Hiding the canvas pauses the game and stops the music. The menu is open afterwards, so
        // PAUSE closes it; paused is set back so the timer stays idle.
        GameCanvas.paused = false;
        game.hideNotify();
        assertTrue(GameCanvas.paused);
        assertEquals(Player.PREFETCHED, Phone.music().getState());
        game.showNotify();
        GameCanvas.paused = true;
        assertTrue(GameCanvas.menuOpen);
        game.keyPressed(PAUSE);
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void theMusicPlaysOnTheMenusAndStopsForSoundOffAndTheCampaign() throws Exception
    {
        Player music = Phone.music();
        assertEquals("audio/midi", music.getContentType());
        // With the music stopped, one update of screen 2 moves on to the main menu and starts it
        // again.
        music.stop();
        GameCanvas.screenState = 2;
        game.updateState();
        assertEquals(4, GameCanvas.screenState);
        assertEquals(Player.STARTED, music.getState());
        // Turning the sound off in the options stops the music, and FIRE on the same item turns it
        // back on.
        choose(2);
        choose(1);
        assertEquals(Player.PREFETCHED, music.getState());
        press(FIRE);
        assertEquals(Player.STARTED, music.getState());
        // A new campaign stops the music, and leaving it for the main menu with item 8 restarts
        // it.
        Phone.newCampaign(5);
        assertEquals(Player.PREFETCHED, music.getState());
        choose(8);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void aPhoneWithoutAMidiPlayerPausesAndExitsWithoutMusic() throws Exception
    {
        // Writes a provider configuration file naming NoMidi under META-INF/services, in the
        // temporary folder.
        File services = new File(folder.newFolder("META-INF", "services"), MidiDeviceProvider.class.getName());
        FileOutputStream out = new FileOutputStream(services);
        out.write(NoMidi.class.getName().getBytes());
        out.close();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The folder's loader becomes the thread's context class loader, so provider lookups made
        // through it find NoMidi.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {folder.getRoot().toURI().toURL()}, loader));
        MusicPlayer sound = game.sound;
        try
        {
            // A MusicPlayer built under NoMidi must survive pause and resume, which leave the menu
            // closed, and then release.
            game.sound = new MusicPlayer();
            game.keyPressed(PAUSE);
            game.keyPressed(PAUSE);
            assertFalse(GameCanvas.menuOpen);
            game.sound.release();
        } finally
        {
            // Restores the loader and the working player, so later tests have music again.
            thread.setContextClassLoader(loader);
            game.sound = sound;
        }
    }

    @Test
    public void theSaveIsAStringOf176ValuesAndABrokenOneIsNotLoaded() throws Exception
    {
        Phone.newCampaign(6);
        RecordStore store = RecordStore.openRecordStore("dotc.sav", false);
        String save = new String(store.enumerateRecords(null, null, false).nextRecord());
        // Splitting drops the trailing empty field, so the record holds 176 comma-ended values.
        assertEquals(176, save.split(",").length);
        assertTrue(save.endsWith(","));
        // Puts an x in front of the second value, so it no longer reads as a number and
        // loadGame(false) refuses the save, while loadGame(true) still returns true.
        byte[] broken = save.replaceFirst(",", ",x").getBytes();
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), broken, 0, broken.length);
        store.closeRecordStore();
        assertFalse(game.loadGame(false));
        assertTrue(game.loadGame(true));
    }

    @Test
    public void theSettingsRecordIs48BytesWithShortNamesPaddedAndAShortOneIsNotLoaded() throws Exception
    {
        GameCanvas.playerNames[4] = "al";
        game.difficulty = 2;
        GameCanvas.difficultyLevel = 1;
        game.saveSettings();
        RecordStore store = RecordStore.openRecordStore("dotcset.sav", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        // The record was read before being cut to 10 bytes, so the length and layout checks below
        // still use the full 48 bytes.
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0, 10);
        store.closeRecordStore();
        assertFalse(game.loadSettings(false));
        assertEquals(48, record.length);
        // Five entries of 9 bytes each, a six-digit score and a three-character name, fill bytes 0
        // to 44; "al" is padded with a space at offset 36. Bytes 45 to 47 hold difficulty 2,
        // difficultyLevel 1 and soundOn 1.
        assertEquals("000100nas", new String(record, 0, 9));
        assertEquals("000005al ", new String(record, 36, 9));
        assertEquals(2, record[45]);
        assertEquals(1, record[46]);
        assertEquals(1, record[47]);
    }

    @Test
    public void scoresSortHighestFirstWithTheirNamesAndATieKeepsItsOrder()
    {
        GameCanvas.playerScores = new int[] {5, 100, 50, 50, 10};
        GameCanvas.playerNames = new String[] {"a", "b", "c", "d", "e"};
        // The sort is highest first, each name moves with its score, and the tied 50s keep c
        // before d.
        game.sortScores();
        assertEquals("[100, 50, 50, 10, 5]", Arrays.toString(GameCanvas.playerScores));
        assertEquals("[b, c, d, e, a]", Arrays.toString(GameCanvas.playerNames));
    }
}
