/*
 * JUnit tests that drive a whole campaign through the Phone helper, which runs the game in a
 * headless emulator and steps it one frame at a time. Before each test, the seed-11 campaign is
 * dealt afresh and brought to its campaign menu. Each test then steers the game with simulated key
 * presses, extra frames and direct writes to GameCanvas fields. Most of those fields are static,
 * so setting one, such as selectedCountry or territoryOwner, takes the place of steering there
 * with arrow keys. Results are checked on the state fields and on the text that paintState draws,
 * which Phone.screen collects line by line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.UP;
import static unnamed.Phone.choose;
import static unnamed.Phone.frames;
import static unnamed.Phone.playWhile;
import static unnamed.Phone.press;
import static unnamed.Phone.screen;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The campaign as dealt from seed 11 at the middle difficulty: the king (ruler 0) holds Lincoln (14);
 * rival 1 holds 5, rival 2 holds 16, rival 3 holds 7, rival 4 holds 12, rival 5 holds 0, each with a castle.
 */
public class CampaignTest
{

    /**
     * The king's land in the seed-11 deal; the setup asserts it, so a change to the deal fails
     * there before any test relies on it.
     */
    static final int HOME = 14;

    /**
     * The one canvas Phone keeps for the whole run; per-ruler arrays are read from it, while land,
     * army and state fields are static on GameCanvas.
     */
    private GameCanvas game;

    @Before
    public void aNewCampaign() throws Exception
    {
        // Phone.campaign turns sound off, sets difficulty 1, deals seed 11 and presses through to
        // the campaign menu.
        game = Phone.campaign();
        assertEquals(HOME, game.rulerCountry[0]);
    }

    /** Marches the army from the campaign menu into the land. */
    private void marchTo(int land)
    {
        // Item 2 opens the march map. The target land is written to the static selection instead
        // of being steered to, FIRE confirms it, and one more frame runs before the caller
        // asserts.
        choose(2);
        GameCanvas.selectedCountry = land;
        press(FIRE);
        frames(1);
    }

    /** Fights the sword fight of a raid: walks up, strikes in reach, and walks on past a beaten guard. */
    static void swordFight(GameCanvas game)
    {
        // Capped at 20000 frames and stops as soon as raidState leaves 2, the fight, whether the
        // raid was won or lost.
        for (int i = 0; i < 20000 && GameCanvas.raidState == 2; i++)
        {
            int distance = game.targetX - game.playerX;
            // Beyond 30 pixels, or once the guard's health is zero or less, the king walks right;
            // under 20 he steps back; from 20 to 30 he strikes. Example: a distance of 25 gives
            // FIRE, 10 gives LEFT, 40 gives RIGHT.
            int key = game.enemyHealth <= 0 || distance > 30 ? RIGHT : distance < 20 ? LEFT : FIRE;
            // Same hold, one frame, release pattern as Phone.press, but on the canvas passed in.
            game.keyPressed(key);
            game.updateState();
            game.keyReleased(key);
        }
    }

    @Test
    public void aNewCampaignDealsSixLordsAndOpensInApril1149()
    {
        // This test deals its own campaign from the main menu at difficulty 0, so it can watch the
        // lords gather in state 42.
        game.difficulty = 0;
        Phone.mainMenu();
        GameCanvas.random = new Random(11);
        // The setup left a saved campaign, so New game asks first; UP then FIRE answers yes, as in
        // MenuTest.
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(42, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.lordsGatheringLines[0]));
        // Paints and updates up to 3000 frames until the gathering state 42 is left.
        playWhile(42, 3000);
        assertEquals(43, GameCanvas.subState);
        assertEquals(2, game.rulerIndex[0]);
        assertEquals(TextResources.defaultLordNames[10], TextResources.lordNames[2]);
        // Only indices 1 to 5, the rivals, are sorted; index 0 keeps the king's 2.
        int[] lords = game.rulerIndex.clone();
        Arrays.sort(lords, 1, 6);
        for (int i = 1; i < 6; i++)
        {
            // After sorting, two rivals come from indices below 4 and three from 4 upward, and no
            // two neighbours are equal, so the five are distinct. At i = 1 this also checks that
            // the first rival differs from the king's 2.
            assertTrue(i < 3 ? lords[i] < 4 : lords[i] >= 4);
            assertNotEquals(lords[i - 1], lords[i]);
        }
        String status = screen();
        int home = game.rulerCountry[0];
        // The status lines in order: month 3 with the year, shortLabels[0] with 10, shortLabels[1]
        // with the home land's value, and shortLabels[13] with 0.
        assertTrue(status, status.contains(TextResources.monthNames[3] + " 1149\n"
                + TextResources.shortLabels[0] + " 10\n" + TextResources.shortLabels[1] + " "
                + GameCanvas.territoryValue[home] + "\n" + TextResources.shortLabels[13] + " 0\n"));
        press(FIRE);
        assertEquals(1, GameCanvas.subState);
        frames(1);
        // assertSame needs the very literal "0" in the third column of menu item 2, not an equal
        // string built at run time.
        assertSame("0", TextResources.campaignMenuItems[2][2]);
        // From the top, two DOWN presses end on item 3, so the cursor steps over item 2, which is
        // marked "0".
        press(DOWN);
        press(DOWN);
        assertEquals(3, GameCanvas.menuCursor);
    }

    @Test
    public void boughtUnitsArePaidForCanBeGivenBackAndJoinTheHomeGarrison()
    {
        // 40 gold covers the three purchases below, with 23 left.
        game.treasury[0] = 40;
        choose(0);
        assertEquals(12, GameCanvas.subState);
        // Row 0: RIGHT buys one unit. Row 1: two RIGHTs buy two and LEFT gives one back. Row 3:
        // RIGHT buys one. The expected gold reads 1 for the row-0 unit, 2 for the kept row-1 unit
        // and 14 for the row-3 unit.
        press(RIGHT);
        frames(1);
        press(DOWN);
        press(RIGHT);
        frames(1);
        press(RIGHT);
        frames(1);
        press(LEFT);
        frames(1);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        frames(1);
        assertEquals(40 - 1 - 2 - 14, game.treasury[0]);
        choose(5);
        assertEquals(1, GameCanvas.subState);
        // Leaving the shop puts the purchases into the home garrison: 15 starting units of type 0
        // plus one gives 16, with one each of types 1 and 3.
        assertEquals("[16, 1, 0, 1]", Arrays.toString(GameCanvas.troops[HOME]));
    }

    @Test
    public void aCastleIsBuiltOnlyOnTheKingsOwnLandWithoutOneAndForTwentyGold()
    {
        // Gives the king land 13, which has no castle, next to his home.
        GameCanvas.territoryOwner[13] = 0;
        game.treasury[0] = 25;
        choose(0);
        choose(4);
        assertEquals(21, GameCanvas.subState);
        // The selection starts on HOME, which already has a castle, so the build is refused with
        // state 24.
        press(FIRE);
        assertEquals(24, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.cannotBuildCastleLines[0]));
        press(FIRE);
        choose(4);
        // LEFT moves the selection from 14 to 13.
        press(LEFT);
        assertEquals(13, GameCanvas.selectedCountry);
        press(FIRE);
        assertEquals(23, GameCanvas.subState);
        assertTrue(GameCanvas.hasCastle[13]);
        // 25 - 20 = 5 gold left.
        assertEquals(5, game.treasury[0]);
        press(FIRE);
        // With 5 gold, asking to build stops at the low-gold message, state 22, before any land is
        // picked.
        choose(4);
        assertEquals(22, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.lowGoldLines[0]));
    }

    @Test
    public void troopsMoveBetweenGarrisonAndArmyAndAnEmptyArmyAwayIsAskedHome()
    {
        choose(1);
        assertEquals(11, GameCanvas.subState);
        // Two RIGHTs send two units from the garrison to the army, and LEFT takes one back: army
        // 1, garrison 15 - 1 = 14.
        press(RIGHT);
        frames(1);
        press(RIGHT);
        frames(1);
        press(LEFT);
        frames(1);
        assertEquals(1, GameCanvas.armyPool[0][0]);
        assertEquals(14, GameCanvas.troops[HOME][0]);
        choose(4);
        assertEquals(1, GameCanvas.subState);

        // An empty army parked on the king's own land 13, away from home; leaving the transfer
        // screen with it asks to bring it home.
        GameCanvas.armyPool[0][0] = 0;
        GameCanvas.territoryOwner[13] = 0;
        game.armyCountry[0] = 13;
        choose(1);
        choose(4);
        assertTrue(screen().contains(TextResources.emptyArmyLines[0]));
        press(FIRE);
        assertEquals(HOME, game.armyCountry[0]);
        assertEquals(1, GameCanvas.subState);

        // With the army on rival 2's land 16, the transfer screen is refused.
        game.armyCountry[0] = 16;
        choose(1);
        assertTrue(screen().contains(TextResources.transferUnavailableLines[0]));
        press(FIRE);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    public void theMapCursorShowsEachLandsNameIncomeAndLord()
    {
        choose(5);
        assertEquals(9, GameCanvas.subState);
        // The map opens on HOME and shows its name, its value and the king's lord name,
        // defaultLordNames[10].
        assertTrue(screen().contains(TextResources.countryNames[HOME] + "\n" + TextResources.shortLabels[1] + " "
                + GameCanvas.territoryValue[HOME] + "\n" + TextResources.defaultLordNames[10]));
        // UP moves to land 17, which shows income 2 and shortLabels[2] in place of a lord's name.
        press(UP);
        assertEquals(17, GameCanvas.selectedCountry);
        assertTrue(screen().contains(TextResources.countryNames[17] + "\n" + TextResources.shortLabels[1] + " 2\n"
                + TextResources.shortLabels[2]));
        press(LEFT);
        assertEquals(16, GameCanvas.selectedCountry);
        // Land 16 belongs to rival 2, so his lord's name is shown.
        assertTrue(screen().contains(TextResources.lordNames[game.rulerIndex[2]]));
        press(FIRE);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    public void theArmyMarchesToNeighboursThreeTimesATurnAndIntoAStrangeLandToBattle()
    {
        GameCanvas.armyPool[0][0] = 5;
        GameCanvas.territoryOwner[13] = 0;
        // Land 3 is refused with state 44, and FIRE dismisses it.
        marchTo(3);
        assertEquals(44, GameCanvas.subState);
        press(FIRE);
        // First march of the turn: the army moves to the king's land 13 and the march map stays
        // open in state 13. Marching back HOME is the second, and it returns to the campaign menu.
        marchTo(13);
        assertEquals(13, game.armyCountry[0]);
        assertEquals(13, GameCanvas.subState);
        GameCanvas.selectedCountry = HOME;
        press(FIRE);
        frames(1);
        assertEquals(1, GameCanvas.subState);
        // Marching to 13 again is the third; the move home would be a fourth, so it is refused
        // with state 7 and the army stays on 13.
        marchTo(13);
        GameCanvas.selectedCountry = HOME;
        press(FIRE);
        frames(1);
        assertEquals(7, GameCanvas.subState);
        assertEquals(13, game.armyCountry[0]);
        assertTrue(screen().contains(TextResources.armyStatusLines[0]));
        press(FIRE);

        // Restores the three marches so the army can march into land 10, held by none of the lords
        // in the deal, which opens a fight in state 5.
        game.marchesLeft[0] = 3;
        marchTo(10);
        assertEquals(5, GameCanvas.subState);
        assertEquals(10, GameCanvas.fightTarget);
        assertTrue(screen().contains(TextResources.fightIntroLines[4][0]));
    }

    @Test
    public void winningABattleTakesTheLandAndEveryLandOfTheLordWhoseHomeFell()
    {
        // The king gets land 13 to march from, rival 2 gets land 17, and 16 loses its castle so no
        // catapult is needed. The army is 40 units of type 0 and 10 of type 2.
        GameCanvas.territoryOwner[13] = 0;
        GameCanvas.territoryOwner[17] = 2;
        GameCanvas.hasCastle[16] = false;
        game.armyCountry[0] = 13;
        GameCanvas.armyPool[0] = new int[] {40, 0, 10, 0};
        marchTo(16);
        assertEquals(5, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.fightIntroLines[1][1] + "\n"
                + TextResources.lordNames[game.rulerIndex[2]]));
        // FIRE passes the intro; DOWN then FIRE picks battle order 2.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(2, GameCanvas.fightOrder[0]);
        // Runs up to 2000 frames until fightPhase 3 ends the battle.
        for (int i = 0; i < 2000 && GameCanvas.fightPhase != 3; i++) {
            frames(1);
        }
        // Land 16 was rival 2's home, so his other land, 17, falls to the king with it.
        assertEquals(0, GameCanvas.territoryOwner[16]);
        assertEquals(0, GameCanvas.territoryOwner[17]);
        assertEquals(50, game.gameScore);
        // The army is now under its starting 50 units, so the battle cost units.
        assertTrue(game.playerArmyTotal() < 50);
        // FIRE through the result screens, at most 100 times, until state 5 is left for 27.
        for (int i = 0; i < 100 && GameCanvas.subState == 5; i++) {
            press(FIRE);
        }
        assertEquals(27, GameCanvas.subState);
    }

    @Test
    public void retreatingSendsTheArmyHomeAndCostsScore()
    {
        GameCanvas.armyPool[0][0] = 10;
        game.gameScore = 100;
        marchTo(13);
        // FIRE passes the intro, and UP then FIRE picks the retreat.
        press(FIRE);
        press(UP);
        press(FIRE);
        for (int i = 0; i < 2000 && GameCanvas.fightPhase != 3; i++) {
            frames(1);
        }
        assertEquals(HOME, game.armyCountry[0]);
        assertEquals(-1, GameCanvas.territoryOwner[13]);
        // Retreat costs 25 score: 100 - 25 = 75. Land 13 keeps no owner (-1).
        assertEquals(75, game.gameScore);
        assertTrue(screen().contains(TextResources.enemyRetreatLines[2]));
        // After 40 more frames, shortLabels[10] is shown.
        frames(40);
        assertTrue(screen().contains(TextResources.shortLabels[10]));
    }

    @Test
    public void aCastleNeedsACatapultAndEachHitOfTheSiegeWeakensTheDefenders()
    {
        GameCanvas.territoryOwner[13] = 0;
        game.armyCountry[0] = 13;
        // 20 units of type 0 and no catapult (slot 3 is zero), so the castled land 16 is refused
        // in state 15, and FIRE returns to the march map.
        GameCanvas.armyPool[0][0] = 20;
        marchTo(16);
        assertEquals(15, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.cannotAttackNoCatapultLines[0]));
        press(FIRE);
        assertEquals(13, GameCanvas.subState);

        // One catapult in slot 3 lets the same march reach the siege, state 20.
        GameCanvas.armyPool[0][3] = 1;
        GameCanvas.selectedCountry = 16;
        press(FIRE);
        frames(1);
        assertEquals(20, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.catapultLines[0][0]));
        press(FIRE);
        // Six shots. Each holds FIRE for some frames, releases it, waits up to 200 frames for
        // castleState 5, and dismisses with FIRE. The first shot is held 6 frames and shows
        // catapultLines[2][0]; the other five are held 26 frames and leave castleCount at 5.
        for (int shot = 0; shot < 6; shot++)
        {
            game.keyPressed(FIRE);
            frames(shot == 0 ? 6 : 26);
            game.keyReleased(FIRE);
            for (int i = 0; i < 200 && GameCanvas.castleState != 5; i++) {
                frames(1);
            }
            if (shot == 0) {
                assertTrue(screen().contains(TextResources.catapultLines[2][0]));
            }
            press(FIRE);
        }
        assertEquals(6, GameCanvas.castleState);
        assertEquals(5, GameCanvas.castleCount);
        assertTrue(screen().contains(TextResources.castleSiegeLines[5]));
        press(FIRE);
        // After the siege the battle opens in state 5 with battleFactor 2.
        assertEquals(5, GameCanvas.subState);
        assertEquals(2, GameCanvas.battleFactor);
    }

    @Test
    public void aTournamentCostsFiveGoldAndAJoustWinsOrLosesLandOrFavour()
    {
        // With 4 gold, one frame marks tournament item 3 with the literal "0".
        game.treasury[0] = 4;
        frames(1);
        assertSame("0", TextResources.campaignMenuItems[3][2]);
        // Enough gold, but cooldown 1 still refuses the tournament with state 4.
        game.treasury[0] = 10;
        GameCanvas.tournamentCooldown = 1;
        choose(3);
        assertEquals(4, GameCanvas.subState);
        press(FIRE);

        // Cooldown cleared. The king holds 13 and rival 2 holds 17, so there are lands to stake.
        // Hosting costs 5 of the 10 gold.
        GameCanvas.tournamentCooldown = 0;
        GameCanvas.territoryOwner[13] = 0;
        GameCanvas.territoryOwner[17] = 2;
        choose(3);
        assertEquals(2, GameCanvas.subState);
        assertEquals(5, game.treasury[0]);
        assertTrue(screen().contains(TextResources.hostTournamentLines[0]));
        // FIRE, DOWN, FIRE picks choice 2; FIRE opens the land pick in jouState 3, and land 17 is
        // chosen through the static selection.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(2, GameCanvas.jouChoice);
        press(FIRE);
        assertEquals(3, GameCanvas.jouState);
        GameCanvas.selectedCountry = 17;
        press(FIRE);
        assertEquals(7, GameCanvas.jouState);
        assertTrue(screen().contains(TextResources.duelIntroLines[2] + TextResources.countryNames[17] + ".\n"
                + TextResources.duelIntroLines[3] + "\n" + TextResources.duelIntroLines[2] + TextResources.countryNames[13]));
        // Angle 0 wins the joust: jouState 9, land 17 goes to the king and the score becomes 20.
        joust(0);
        assertEquals(9, GameCanvas.jouState);
        assertEquals(0, GameCanvas.territoryOwner[17]);
        assertEquals(20, game.gameScore);

        // The next joust uses choice 1; angle 14 loses it, giving jouState 6 and favour 2.
        press(FIRE);
        assertEquals(1, GameCanvas.jouState);
        press(FIRE);
        assertEquals(1, GameCanvas.jouChoice);
        joust(14);
        assertEquals(6, GameCanvas.jouState);
        assertEquals(2, GameCanvas.favour);
        press(FIRE);
        assertNotEquals(2, GameCanvas.subState);
    }

    /** Rides a joust from the challenge, the lance aimed at the angle when it strikes. */
    private void joust(int angle)
    {
        // FIRE starts the ride, and up to 500 frames pass while jouState is 4.
        press(FIRE);
        for (int i = 0; i < 500 && GameCanvas.jouState == 4; i++) {
            frames(1);
        }
        // Aim and height are written directly when the ride ends, and up to 500 frames run while
        // jouState is 8 or 11.
        GameCanvas.jouAngle = angle;
        GameCanvas.jouHeight = 5;
        for (int i = 0; i < 500 && (GameCanvas.jouState == 8 || GameCanvas.jouState == 11); i++) {
            frames(1);
        }
    }

    @Test
    public void aRaidOnAnotherLordsCastleWinsHisGold()
    {
        // With 4 gold, raid item 4 is marked with the literal "0".
        game.treasury[0] = 4;
        frames(1);
        assertSame("0", TextResources.campaignMenuItems[4][2]);
        game.treasury[0] = 10;
        choose(4);
        assertEquals(3, GameCanvas.subState);
        // Raiding the king's own castle is refused with state 45.
        GameCanvas.selectedCountry = HOME;
        press(FIRE);
        assertEquals(45, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.ownCastleRaidLines[0]));
        press(FIRE);
        choose(4);
        // Land 13 cannot be raided and shows cannotAttackLines.
        GameCanvas.selectedCountry = 13;
        press(FIRE);
        assertTrue(screen().contains(TextResources.cannotAttackLines[0]));
        press(FIRE);

        // Rival 2 holds 30 gold, and seed 1 makes the sword fight go the same way on every run.
        game.treasury[2] = 30;
        GameCanvas.random = new Random(1);
        choose(4);
        GameCanvas.selectedCountry = 16;
        press(FIRE);
        assertEquals(1, GameCanvas.raidState);
        assertTrue(screen().contains(TextResources.lordNames[game.rulerIndex[2]] + ","));
        press(FIRE);
        swordFight(game);
        assertEquals(4, GameCanvas.raidState);
        // Winning takes all of rival 2's gold: 10 + 30 = 40 for the king and 0 for him; the screen
        // names the 30 in the game's own text.
        assertEquals(40, game.treasury[0]);
        assertEquals(0, game.treasury[2]);
        assertTrue(screen().contains("30 золота."));
        press(FIRE);
        assertEquals(27, GameCanvas.subState);
    }

    @Test
    public void aLostRaidGivesTheLordTheKingsGold()
    {
        game.treasury[0] = 10;
        choose(4);
        GameCanvas.selectedCountry = 16;
        press(FIRE);
        // The second FIRE starts the fight; no keys are pressed during it, so the guard wins
        // within 20000 frames.
        press(FIRE);
        for (int i = 0; i < 20000 && GameCanvas.raidState == 2; i++) {
            frames(1);
        }
        assertEquals(3, GameCanvas.raidState);
        assertEquals(0, game.treasury[0]);
        // The lost raid leaves the king with 0 gold and rival 2 with 20.
        assertEquals(20, game.treasury[2]);
    }

    @Test
    public void robinHoodHelpsOnceATurnWhileFavourLasts()
    {
        // One point of favour buys one help, state 25, and spends the favour down to 0.
        GameCanvas.favour = 1;
        choose(6);
        assertEquals(25, GameCanvas.subState);
        assertEquals(0, GameCanvas.favour);
        press(FIRE);
        // After a frame, item 6 is marked with the literal "0" for the rest of the turn.
        frames(1);
        assertSame("0", TextResources.campaignMenuItems[6][2]);
        choose(4);
        // The raid screen shows healthBar 112 after the help; HOME is then refused and dismissed.
        assertEquals(112, game.healthBar);
        GameCanvas.selectedCountry = HOME;
        press(FIRE);
        press(FIRE);

        GameCanvas.armyPool[0][0] = 10;
        marchTo(13);
        // The help adds 5 type-0 units to the 10 marching into the fight, 15 in all, and the intro
        // names the 5.
        assertEquals(15, GameCanvas.fightForces[0][0]);
        press(FIRE);
        assertTrue(screen().contains(TextResources.robinHoodLines[3][0] + " 5"));
        press(FIRE);
        assertEquals(1, GameCanvas.fightPhase);

        // Back on the campaign menu with helps off and no favour, item 6 gives state 32.
        GameCanvas.subState = 1;
        GameCanvas.robinHoodHelps = false;
        game.loadMenu();
        choose(6);
        assertEquals(32, GameCanvas.subState);
    }

    @Test
    public void endingTheTurnMovesEachRivalThenTurnsTheMonthAndPaysTheKing()
    {
        int[] before = game.treasury.clone();
        choose(7);
        boolean invaded = false;
        // Up to 5000 frames, each painted before updating as playWhile does, until the new month
        // shows in state 43. The loop also records whether the invasion state 29 was passed.
        for (int i = 0; i < 5000 && GameCanvas.subState != 43; i++)
        {
            invaded |= GameCanvas.subState == 29;
            screen();
            game.updateState();
        }
        assertTrue(invaded);
        assertEquals(4, GameCanvas.currentMonth);
        // The king holds only HOME, so he is paid exactly its value.
        assertEquals(before[0] + GameCanvas.territoryValue[HOME], game.treasury[0]);
        // Each rival must have changed his gold or his type-0 units across his 18 lands and his
        // army, which start at 15 in all, so each rival acted.
        for (int i = 1; i < 6; i++)
        {
            int units = 0;
            for (int land = 0; land < 18; land++) {
                units += GameCanvas.territoryOwner[land] == i ? GameCanvas.troops[land][0] : 0;
            }
            assertTrue(game.treasury[i] != before[i] || units + GameCanvas.armyPool[i][0] != 15);
        }
        assertTrue(screen().contains(TextResources.monthNames[4] + " 1149"));
    }

    @Test
    public void theCampaignEndsWonWhenNoRivalIsLeftAndLostWithTheHomeCastle()
    {
        // With every land the king's, ending the turn passes through states 27 and 28 to victory
        // in state 19, and FIRE goes to the score table, screen 11.
        Arrays.fill(GameCanvas.territoryOwner, 0);
        choose(7);
        playWhile(27, 10);
        playWhile(28, 10);
        assertEquals(19, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.victoryLines[0]));
        press(FIRE);
        assertEquals(11, GameCanvas.screenState);

        // A fresh deal in which rival 1 holds every land but HOME, and HOME has no garrison and no
        // castle; the invasion in state 29 then ends in defeat, state 18.
        Phone.newCampaign(11);
        Arrays.fill(GameCanvas.territoryOwner, 1);
        GameCanvas.territoryOwner[HOME] = 0;
        GameCanvas.troops[HOME][0] = 0;
        GameCanvas.hasCastle[HOME] = false;
        choose(7);
        playWhile(27, 10);
        playWhile(28, 10);
        assertEquals(29, GameCanvas.subState);
        press(FIRE);
        assertEquals(18, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.defeatLines[0]));
        press(FIRE);
        assertEquals(11, GameCanvas.screenState);
        // Main menu item 1, which MenuTest uses to resume a save, is no longer the literal "1"
        // after the defeat.
        assertFalse(TextResources.mainMenuItems[1][2] == "1");
    }
}
