/*
 * Checks the campaign rules one at a time on the board that CampaignTest also uses. Each test gets
 * a fresh campaign from Phone.campaign, then writes GameCanvas static fields directly to set up a
 * case. Before each rule is called, rolls fixes the values its random draws take. The test then
 * asserts the resulting counters, arrays and screen text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.press;
import static unnamed.Phone.rolls;
import static unnamed.Phone.screen;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules under the campaign, on the board of CampaignTest (seed 11: rivals 3, 4 and 5 are Normans). */
public class RulesTest
{

    /**
     * Replaced before every test by aNewCampaign, so instance state such as treasury never carries
     * from one test to the next.
     */
    private GameCanvas game;

    @Before
    public void aNewCampaign() throws Exception
    {
        game = Phone.campaign();
    }

    @Test
    public void aRescueOfferFollowsTheIncomeAndWinningItGivesTheLadysFamilyLands()
    {
        // With the cooldown at 1, the income turn offers the rescue raid (sub-state 3) rather than
        // a tournament.
        GameCanvas.tournamentCooldown = 1;
        rolls(0, 0, 0, 0);
        game.nextTurn();
        Phone.playWhile(26, 500);
        assertEquals(3, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.lordNames[game.rulerIndex[3]] + "\n"
                + TextResources.raidOfferLines[0] + "\n" + TextResources.captiveLadies[0] + ".\n"));
        press(FIRE);
        assertEquals(1, GameCanvas.raidState);
        // A fixed seed keeps the sword fight that follows repeatable, so the raid reliably reaches
        // state 6.
        GameCanvas.random = new Random(1);
        press(FIRE);
        CampaignTest.swordFight(game);
        assertEquals(6, GameCanvas.raidState);
        // After the win, the land of ruler 1 belongs to owner 0, the king.
        assertEquals(0, GameCanvas.territoryOwner[game.rulerCountry[1]]);
        assertTrue(GameCanvas.ladyRescued);
        assertTrue(screen().contains(TextResources.raidConquestLines[0][0] + "\n" + TextResources.captiveLadies[0]));
    }

    @Test
    public void aRichRivalInvitesTheKingToHisTournamentAfterTheIncome()
    {
        game.treasury[4] = 30;
        rolls(0, 0);
        game.nextTurn();
        // The rival's treasury drops from 30 to 10 when he hosts, and the tournament cooldown is
        // set to 2.
        assertEquals(10, game.treasury[4]);
        assertEquals(2, GameCanvas.tournamentCooldown);
        Phone.playWhile(26, 500);
        assertEquals(2, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.lordNames[game.rulerIndex[4]] + "\n"
                + TextResources.rivalTournamentLines[0]));
        press(FIRE);
        assertEquals(1, GameCanvas.jouState);
    }

    @Test
    public void randomEventsStrikeTheKingOrANorman()
    {
        int gold = game.treasury[0];
        // The third roll picks the event: 0 bandits, 1 Normans, 2 a gift of three of the third
        // troop kind, 3 the loss of a fourth-kind unit.
        rolls(0, 0, 0);
        game.aiMove();
        assertEquals(35, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.banditsAmbushLines[0]));
        press(FIRE);
        Phone.playWhile(26, 500);
        // The bandits event adds half the home land's value to the king's gold.
        assertEquals(gold + GameCanvas.territoryValue[CampaignTest.HOME] / 2, game.treasury[0]);

        rolls(0, 0, 1, 0);
        game.aiMove();
        assertEquals(36, GameCanvas.subState);
        assertEquals(3, GameCanvas.armyPool[3][2]);
        assertTrue(screen().contains(TextResources.threeNormansLines[2] + "\n" + TextResources.lordNames[game.rulerIndex[3]]));

        rolls(0, 0, 2);
        game.aiMove();
        assertEquals(37, GameCanvas.subState);
        assertEquals(3, GameCanvas.armyPool[0][2]);

        // With no fourth-kind unit in the king's pool, event 3 has nothing to take, and the game
        // goes straight on to sub-state 26.
        rolls(0, 0, 3);
        game.aiMove();
        assertEquals(26, GameCanvas.subState);
        GameCanvas.armyPool[0][3] = 1;
        rolls(0, 0, 3);
        game.aiMove();
        assertEquals(38, GameCanvas.subState);
        assertEquals(0, GameCanvas.armyPool[0][3]);
    }

    @Test
    public void aFightRoundHitsTheOtherSideAndARetreatCostsOnlyTheRetreatingSide()
    {
        GameCanvas.fightForces = new int[][] {{4, 0, 0, 0}, {0, 0, 3, 1}};
        GameCanvas.fightOrder = new int[] {1, 1};
        GameCanvas.battleScores = new int[2][4][4];
        GameCanvas.battleScores[0][1][0] = 9;
        GameCanvas.battleScores[1][1][2] = 1;
        // Side 0 loses 2 of its 4 first-kind troops, and side 1 loses 2 third-kind and 1
        // fourth-kind troops. fightLosses records each side's own losses. The return is 0 while
        // both sides still have troops.
        rolls(95, 0, 60, 3, 10, 95, 0);
        assertEquals(0, game.resolveFight());
        assertEquals("[[2, 0, 0, 0], [0, 0, 1, 0]]", Arrays.deepToString(GameCanvas.fightForces));
        assertEquals("[[2, 0, 0, 0], [0, 0, 2, 1]]", Arrays.deepToString(GameCanvas.fightLosses));

        rolls(95, 0);
        // Only the retreating side 0 is emptied. Side 1 keeps its one remaining third-kind troop.
        game.retreat(0);
        assertEquals("[[0, 0, 0, 0], [0, 0, 1, 0]]", Arrays.deepToString(GameCanvas.fightForces));
        assertEquals(2, GameCanvas.fightPhase);
        assertTrue(GameCanvas.retreated);
        rolls(10, 10, 10, 10);
        assertEquals(2, game.resolveFight());

        // Putting 5 troops back on side 0 changes the result from 2 to 1 under new rolls.
        GameCanvas.fightForces[0][0] = 5;
        rolls(95, 0, 10, 10, 10);
        assertEquals(1, game.resolveFight());
    }

    @Test
    public void aRivalFightsInHisStrongestOrderAndRetreatsWhenWeakUnlessAtHome()
    {
        GameCanvas.fightRulers = new int[] {1, 2};
        GameCanvas.fightStrength = new int[] {game.rulerStrength[1], game.rulerStrength[2]};
        GameCanvas.fightOrder = new int[] {1, 1};
        GameCanvas.fightForces = new int[][] {{0, 0, 20, 0}, {2, 0, 0, 0}};
        GameCanvas.battleFactor = 2;
        GameCanvas.fightTarget = 17;
        game.computeFight();
        assertEquals("[2, 1, 3]", Arrays.toString(GameCanvas.tacticOrder[0]));
        assertEquals("[1, 2, 3]", Arrays.toString(GameCanvas.tacticOrder[1]));
        // The expected score of 24 is written as its factors, so that a change in one input stays
        // visible.
        assertEquals(2 * 6 * 4 / 2, GameCanvas.battleScores[1][1][0]);
        assertEquals(1, GameCanvas.fightOrder[0]);
        assertEquals(0, GameCanvas.fightOrder[1]);

        // The same weak side now fights on the rival's home land. With roll 70 his chosen order
        // differs, and fightOrder[1] becomes 2.
        GameCanvas.fightForces[0] = new int[] {10, 0, 0, 10};
        GameCanvas.fightTarget = game.rulerCountry[2];
        rolls(70);
        game.computeFight();
        assertEquals("[3, 1, 2]", Arrays.toString(GameCanvas.tacticOrder[0]));
        assertEquals(2, GameCanvas.fightOrder[1]);
    }

    @Test
    public void pickTacticFavoursTheFirstOrderMoreForAFasterLord()
    {
        int[] order = {1, 2, 3};
        // Each case is {speed, roll, expected pick}. For speed 1 the boundaries are 50 and 80, for
        // 2 they are 65 and 90, and for 3 they are 80 and 95. Speed 4 still picks the first order
        // on roll 99.
        int[][] cases = {{1, 49, 1}, {1, 50, 2}, {1, 79, 2}, {1, 80, 3}, {2, 64, 1}, {2, 65, 2}, {2, 89, 2},
            {2, 90, 3}, {3, 79, 1}, {3, 80, 2}, {3, 94, 2}, {3, 95, 3}, {4, 99, 1}};
        for (int i = 0; i < cases.length; i++)
        {
            rolls(cases[i][1]);
            assertEquals(Arrays.toString(cases[i]), cases[i][2], game.pickTactic(cases[i][0], order));
        }
    }

    @Test
    public void intSqrtIsTheWholeSquareRootAndOneForOneAndTwo()
    {
        // Each case is the floor square root. For example, 11111² = 123454321 ≤ 123456789 <
        // 11112², so the answer is 11111.
        int[][] cases = {{0, 0}, {1, 1}, {2, 1}, {3, 1}, {4, 2}, {8, 2}, {9, 3}, {99, 9}, {100, 10},
            {10000, 100}, {123456789, 11111}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0] + "", cases[i][1], game.intSqrt(cases[i][0]));
        }
    }

    @Test
    public void aRivalSpendsHalfHisTreasuryOnTroopsOrACastleOnAnyOfHisLandsWithoutOne()
    {
        Arrays.fill(GameCanvas.territoryOwner, -1);
        GameCanvas.territoryOwner[0] = 5;
        GameCanvas.territoryOwner[1] = 5;
        GameCanvas.hasCastle[1] = false;
        GameCanvas.troops[0] = new int[4];
        GameCanvas.troops[1] = new int[4];
        GameCanvas.armyPool[5] = new int[] {20, 0, 0, 0};
        game.treasury[5] = 10;
        rolls(1);
        game.collectIncome(5);
        // After income the treasury is 22, and half of it, 11, is spent.
        assertEquals(22 - 11, game.treasury[5]);
        // The 11 first-kind troops bought show up across the pool and both lands: 20 + 11 = 31.
        assertEquals(31, GameCanvas.armyPool[5][0] + GameCanvas.troops[0][0] + GameCanvas.troops[1][0]);

        GameCanvas.armyPool[5] = new int[] {20, 0, 0, 1};
        game.treasury[5] = 40;
        rolls(6);
        game.collectIncome(5);
        assertTrue(GameCanvas.hasCastle[1]);
        // With a catapult and roll 6, income brings 40 to 52, and the rival pays 20 for a castle
        // on land 1 plus the further costs of 3 and 2.
        assertEquals(52 - 20 - 3 - 2, game.treasury[5]);

        GameCanvas.armyPool[5] = new int[] {20, 0, 0, 1};
        game.treasury[5] = 40;
        rolls(6);
        game.collectIncome(5);
        // Land 1 now has a castle, so with the same 52 the rival spends 13 and 12 instead.
        assertEquals(52 - 13 - 12, game.treasury[5]);

        GameCanvas.hasCastle[0] = false;
        assertTrue(game.buildCastle(5));
        assertTrue(GameCanvas.hasCastle[0]);
        // takeShare(5, 3, 13) yields 0 here, after the castle on land 0 has been paid for.
        assertEquals(0, game.takeShare(5, 3, 13));
    }

    @Test
    public void troopsAreSpreadArmyFirstThenHalfToTheHomeAndTheRestEvenly()
    {
        Arrays.fill(GameCanvas.territoryOwner, -1);
        GameCanvas.territoryOwner[0] = 5;
        GameCanvas.territoryOwner[1] = 5;
        GameCanvas.territoryOwner[2] = 5;
        GameCanvas.troops[0] = new int[] {10, 0, 0, 0};
        GameCanvas.troops[1] = new int[] {5, 0, 0, 0};
        GameCanvas.troops[2] = new int[4];
        GameCanvas.armyPool[5] = new int[] {9, 3, 0, 0};
        // First-kind troops are conserved: 9 + 10 + 5 = 24 before and 11 + 9 + 2 + 2 = 24 after.
        // Second-kind troops also stay at 3, split 2 in the pool and 1 on the first land.
        game.distributeTroops(5);
        assertEquals("[11, 2, 0, 0]", Arrays.toString(GameCanvas.armyPool[5]));
        assertEquals("[[9, 1, 0, 0], [2, 0, 0, 0], [2, 0, 0, 0]]",
                Arrays.deepToString(Arrays.copyOf(GameCanvas.troops, 3)));
    }

    @Test
    public void aRivalInvadesANeighbourAndAvoidsCastlesWithoutACatapult()
    {
        Arrays.fill(GameCanvas.territoryOwner, 2);
        // When every land already belongs to ruler 2 there is no neighbour to invade, and the game
        // moves to sub-state 1.
        game.startInvasion(2);
        assertEquals(1, GameCanvas.subState);

        Arrays.fill(GameCanvas.territoryOwner, -1);
        GameCanvas.territoryOwner[16] = 2;
        GameCanvas.territoryOwner[17] = 2;
        GameCanvas.territoryOwner[CampaignTest.HOME] = 0;
        GameCanvas.hasCastle[13] = false;
        GameCanvas.hasCastle[15] = true;
        GameCanvas.armyPool[2] = new int[] {9, 0, 0, 0};
        rolls(0);
        game.startInvasion(2);
        assertEquals(29, GameCanvas.subState);
        // Without a catapult, the target is the castle-free land 13, and the battle factor is 1.
        assertEquals(13, GameCanvas.fightTarget);
        assertEquals(1, GameCanvas.battleFactor);

        GameCanvas.armyPool[2] = new int[] {9, 0, 0, 1};
        rolls(2, 1);
        game.startInvasion(2);
        // With a catapult the rival attacks the king's home at battle factor 2, and the king
        // enters combat with the first menu entry preset.
        assertEquals(CampaignTest.HOME, GameCanvas.fightTarget);
        assertEquals(2, GameCanvas.battleFactor);
        assertTrue(GameCanvas.combatMode);
        assertEquals(1, GameCanvas.menuFirst);
        press(FIRE);
        assertEquals(20, GameCanvas.subState);
        assertTrue(screen().contains(TextResources.castleSiegeLines[7]));
    }
}
