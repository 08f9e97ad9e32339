/*
 * Runs a turn-based territory-conquest game on a full-screen MIDP canvas. A timer thread calls
 * onTick every 30 ms, which advances the state machine in updateState once per drawn frame; paint
 * then draws whatever screenState and subState select. Key handlers only set or clear bits in the
 * shared keysDown mask, and the update code reads and usually clears those bits, so one press acts
 * once. Game data lives in arrays indexed by ruler (0 is the player, 1 to 5 computer rulers) and
 * by territory (0 to 17), shared by the month turn, the army fights, the catapult, tournament and
 * raid mini-games and the save code. Progress is stored as a comma-separated text record, and the
 * high scores and settings as a fixed-width byte record.
 */
package unnamed;

import DOTC.DOTCMidlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the game canvas and as the command listener of the high-score name form; the OK
 * command hands the display back to this same canvas.
 */
public class GameCanvas extends FullCanvas implements CommandListener
{

    // key bits: 1 up, 2 left, 4 down, 8 right, 0x10 fire
    public static int keysDown = 0;

    /**
     * Only command on the name form; commandAction matches it by reference, not by label.
     */
    private Command okCommand = new Command("Ок", Command.OK, 1);
    public static DOTCMidlet midlet = null;
    /**
     * Handshake between the timer thread and paint. onTick updates only while this is false and
     * then sets it, and paint draws only while it is true and then clears it, so updates and drawn
     * frames alternate instead of the timer running ahead of slow painting.
     */
    public static boolean needsRedraw = false;
    /**
     * Milliseconds after the last resetIdle call before idle becomes true; only the two splash
     * states read idle, so each splash moves on after about two seconds even without a key.
     */
    private static int idleTimeout = 2000;
    private static long lastInputTime;
    private static boolean idle = true;
    /**
     * Set while the canvas is hidden; the timer task skips onTick entirely while it is true, so no
     * game time passes.
     */
    public static boolean paused = false;
    /**
     * Pause overlay toggled by the right soft key; updateState returns at once while it is set and
     * paintState draws only the overlay.
     */
    public static boolean menuOpen = false;
    private Timer frameTimer;
    private TimerTask frameTask;
    /**
     * Delay and period of the frame timer in milliseconds. Every tick-based delay in the game
     * (fight periods, landing pauses, blink rates) is counted in these ticks.
     */
    private int framePeriod = 30;
    private int frameCounter = 0;
    /**
     * True when a saved campaign record exists; it enables the load entry of the main menu and
     * makes new game ask before overwriting.
     */
    private boolean hasSave = false;
    public boolean assetsReady = false;
    public boolean assetsLoaded = false;
    public int unusedValue = 0;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public Font font = null;
    public int fontHeight = 0;
    public int textIndex = 0;
    public int textY = 0;
    public static Random random = null;

    private static Image logoImage = null;
    private static Image apeLogoImage = null;
    private static Image splashImage = null;
    private static Image charFaceImage = null;
    private static Image scrollImage = null;
    private static Image englandMapImage = null;
    private static Image[] mapImages = null;
    private static Image castlesImage = null;
    private static Image backgroundImage = null;
    private static Image armBallImage = null;
    private static Image wallImage = null;
    private static Image raidImage = null;
    private static Image jouImage = null;

    /**
     * Top-level screen: 0 and 1 splash logos, 2 loading, 4 main menu, 5 campaign (details in
     * subState), 6 scrolling text, 7 exit question, 8 overwrite-save question, 9 static text page,
     * 10 options, 11 high scores, 12 help menu, 13 help page.
     */
    public static byte screenState = 0;
    /**
     * Campaign step, read only while screenState is 5. updateCampaign and paintState dispatch on
     * it; for example 1 is the campaign menu, 5 and 29 fights, 20 the catapult siege, 2 a
     * tournament, 3 a raid, 26 the month change and 27 and 28 the computer rulers' round.
     */
    public static byte subState = 0;
    /**
     * menuFirst and menuLast are the inclusive cursor range of whatever list is on screen and
     * menuCursor the current row; loadMenu, startFight, resetRound and several branches reset all
     * three before a list is shown, and the cursor wraps from one end to the other.
     */
    public static int menuFirst = 0;
    public static int menuLast = 0;
    public static int menuCursor = 0;
    /**
     * 1 for music on, 0 for off; it also indexes offOnLabels directly and is stored as one byte in
     * the settings record.
     */
    public static int soundOn = 1;
    public static int difficultyLevel = 0;
    /**
     * Rows of the current text menu: label, an optional second line ("" when absent) and "1" or
     * "0" for enabled. paintMenu greys the disabled rows and menuInput skips them on the main,
     * options and campaign menus.
     */
    public String[][] menuItems = null;
    /**
     * 0, 1 or 2; it chooses the side setup of a new campaign in updateCampaign and the lord name
     * replaced in applyNames, and it is stored in the settings record.
     */
    public int difficulty = 1;
    /**
     * Income still to be counted into the player's treasury during the month change;
     * updateCampaign moves one point per tick so the gold figure visibly climbs.
     */
    public static int turnPoints = 0;
    public static int nextMonth = 0;
    public static int nextYear = 0;
    /**
     * sameKeyCount counts consecutive ticks with an unchanged keysDown and lastKeyState holds the
     * previous tick's mask; together they set the accelerating step size on the transfer and buy
     * screens.
     */
    public static int sameKeyCount = 0;
    public static int lastKeyState = 0;
    /**
     * Units of each of the four types bought on the current buy screen; the left key refunds them
     * and the done row moves them into the home garrison.
     */
    public static int[] purchasedUnits = null;
    /**
     * Pixel offset of scrolling text or of the month label. The paint code advances it and sets
     * scrollDone when the scroll has finished, and the update code waits for that flag before
     * moving on.
     */
    public static int scrollOffset = 0;
    public static boolean scrollDone = false;
    /**
     * Computer ruler handled in the current round, 1 to 5; reaching 6 hands over to aiMove.
     */
    public static int rulerTurn = 0;
    /**
     * Divider for fights between two computer rulers: fightStep runs only on every seventh tick,
     * so those fights play slowly enough to watch on the map.
     */
    public static int idleTicks = 0;
    public static int unusedTimer = 0;
    /**
     * Toggled every six painted map frames; on a contested territory it alternates the attacker's
     * and defender's colours.
     */
    public static int fightBlinkTimer = 0;
    public static boolean fightBlinkOn = false;
    /**
     * Set to 1 by the map-view and march entries so that fire on the map view returns to the
     * campaign menu.
     */
    public static int pendingSubState = 0;
    /**
     * Territory under the map cursor; it is also the target of marches, castle building, raids,
     * tournament stakes and computer invasions, and it is saved with the game.
     */
    public static int selectedCountry = 0;
    /**
     * Set when a computer ruler hosts a tournament during nextTurn; the month change then opens
     * the tournament instead of the status screen.
     */
    public static boolean rivalTournament = false;
    public static boolean ladyRescued;
    /**
     * Set when a rescue raid was offered in nextTurn; the month change then opens the raid.
     */
    public static boolean rescueOffered;
    /**
     * Set by the bandits event in aiMove; nextTurn halves the next income once and clears it.
     */
    public static boolean incomeHalved;
    /**
     * Ruler that received three extra type-2 units in the event shown by subState 36, kept so the
     * message can name its lord.
     */
    public static int targetRuler;
    public static int screenWidthCopy;
    public static int centerXCopy;
    private int unusedCounter = 0;
    private int startDelay = 5;
    /**
     * blinkToggle flashes the territory under the map cursor every second tick; blinkFlag and
     * blinkTimer switch castle icons to their second row during raid target selection.
     */
    public boolean blinkToggle = false;
    public boolean blinkFlag = false;
    public int blinkCounter = 0;
    public int blinkTimer = 0;
    /**
     * Offset at which the map picture and every territory cutout, castle and army marker are
     * drawn.
     */
    public int mapX;
    public int mapY;
    /**
     * Five high-score entries kept sorted by score, highest first, with parallel arrays for names
     * and scores; names are at most three characters because both the name field and the settings
     * record allow three.
     */
    public static String[] playerNames = {
        "nas", "kev", "dan", "lan", "jas"
    };
    public static int[] playerScores = {
        100, 50, 25, 10, 5
    };
    /**
     * Points for the running campaign: +50 per battle the player wins in combat mode and -25 (not
     * below 0) per loss, +10 per catapult hit, +20 per tournament hit and +1 per raid blow. It is
     * saved with the game and compared with the high scores when the campaign ends.
     */
    public int gameScore = 0;
    public Form nameForm = null;
    public TextField nameField = null;
    public MusicPlayer sound;
    /**
     * True while the transfer screen asks whether to send an emptied army home; it keeps menuInput
     * from clearing the fire bit so transferTroops can read it.
     */
    public boolean confirmPending = false;
    /**
     * Share, out of 256, of a ruler's units that distributeTroops keeps in the field army, indexed
     * by owned territories minus one and capped at index 7: one territory keeps half (128), eight
     * or more keep a quarter (64).
     */
    public int[] armyShare = {
        128, 120, 112, 104, 96, 88, 80, 72, 64
    };
    /**
     * Help page chosen in the help menu, shown by screen 13.
     */
    public static int popupIndex = 0;
    public static int popupCounter = 0;
    /**
     * Lord index per ruler into the name tables and ruleSpeed; setupCountries gives rulers 0 to 2
     * indices 0 to 3 and rulers 3 to 5 indices 4 to 8, which is what pickRuler's groups test.
     */
    public int[] rulerIndex = null;
    /**
     * Home territory per ruler; it is set once at setup, and a fight that takes it hands every
     * territory of its owner to the winner.
     */
    public int[] rulerCountry = null;
    /**
     * ruleSpeed value of the ruler's lord, 1 to 3; pickTactic uses it to decide how often a
     * computer side picks its best tactic.
     */
    public int[] rulerStrength = null;
    public int[] treasury = null;
    /**
     * Field army per ruler and unit type 0 to 3. It stands on armyCountry and is kept apart from
     * the territory garrisons in troops; a side without type-3 units cannot attack a territory
     * that has a castle.
     */
    public static int[][] armyPool = null;
    /**
     * Territory where each ruler's field army stands; fights, marches and sendArmyHome move it.
     */
    public int[] armyCountry = null;
    /**
     * Marches left for each field army this month; nextTurn restores three.
     */
    public int[] marchesLeft = null;
    /**
     * Row per tactic, column per unit type: how much each unit type contributes under that tactic.
     * computeFight multiplies unit counts by rows 1 to 3.
     */
    public static final int[][] battleWeights = {{2, 2, 1, 4}, {6, 2, 6, 2}, {4, 2, 10, 2}, {2, 4,
            2, 10}};
    /**
     * Extra type-0 units added to the player's attack while robinHoodHelps is set: half the
     * player's type-0 units, clamped to 2..50, shown in fight phase 4.
     */
    public static int fightBonus = 0;
    /**
     * Units of both sides in the current fight, side 0 attacker and side 1 defender. startFight
     * empties the armies and garrison into it and fightStep returns the survivors.
     */
    public static int[][] fightForces = null;
    /**
     * Defender multiplier 1 to 4; computeFight multiplies the defender's scores by its square, so
     * a defence at factor 4 counts sixteen times.
     */
    public static int battleFactor = 0;
    /**
     * Halved score per side, tactic and unit type from computeFight; resolveFight and retreat turn
     * a score into a hit count through intSqrt.
     */
    public static int[][][] battleScores = null;
    /**
     * Tactics 1 to 3 of a computer side ordered by their summed scores, best first.
     */
    public static int[][] tacticOrder = null;
    /**
     * Attacker and defender ruler of the current fight; the defender is -1 for an unowned
     * territory.
     */
    public static int[] fightRulers = null;
    public static int[] fightStrength = null;
    /**
     * Head count of each side, recomputed by computeFight every round and used both for the
     * withdraw test and for the round length.
     */
    public static int[] fightTotal = null;
    /**
     * Order per side for the next round: 0 withdraws, 1 to 3 select the tactic row of battleScores
     * used for hits.
     */
    public static int[] fightOrder = null;
    /**
     * Fight step: 0 intro, 1 choosing and resolving rounds, 2 withdrawal pause, 3 result, 4 bonus
     * message, 5 undefended territory ready to be taken.
     */
    public static int fightPhase = 0;
    public static int fightTarget = 0;
    /**
     * 0 while undecided, 1 when the attacker won, 2 when the defender won.
     */
    public static int fightResult = 0;
    public static int fightTimer = 0;
    /**
     * Set when the player's home territory changes hands in a fight; the fight then ends the
     * campaign with subState 18.
     */
    public static boolean gotCapital = false;
    /**
     * True when the player is one of the two sides: the fight waits for fire, shows the order menu
     * and paces rounds by fightPeriod. Otherwise it runs unattended on the map.
     */
    public static boolean combatMode = false;
    /**
     * Units each side lost in the last round; paintFight adds a shrinking part of them back to the
     * shown counts so losses tick down over fightPeriod.
     */
    public static int[][] fightLosses = null;
    /**
     * Ticks per round in combat mode; it grows as the armies shrink, from 8 ticks above 320 units
     * per side up to 32 below 10.
     */
    public static int fightPeriod = 0;
    /**
     * Set by retreat; it hides the order menu and lets fightStep return the withdrawing defender's
     * survivors home.
     */
    public static boolean retreated = false;
    /**
     * Source rectangles (x, y, width, height) in armBallImage: 0 the catapult arm, 1 the loaded
     * ball, 2 the rising ball and spare balls, 3 the falling ball.
     */
    public static final int[][] catapultSprites = {{0, 0, 16, 37}, {17, 0, 9, 9}, {28, 1, 8, 7}, {38,
            2, 6, 6}};
    /**
     * Drawing position per charge level, castleTimer / 8 from 0 to 6: x, y of the ball and the
     * clip height of the arm sprite at that level.
     */
    public static final int[][] chargeSlots = {{80, 87, 37}, {80, 95, 32}, {80, 99, 27}, {80,
            104, 23}, {80, 108, 19}, {80, 112, 15}, {80, 116, 13}};
    /**
     * Screen spots for spare balls; paintCatapult draws castleLives - 1 of them, at most five.
     */
    public static final int[][] ballPositions = {{143, 124}, {151, 125}, {159, 121}, {166, 125},
            {169, 121}, {150, 115}};
    public static final int[][] graphPoints = {{10, 27, 37, 47, 57, 67, 77, 87, 77, 70, 65, 60, 55,
            50, 45, 40}, {10, 15, 20, 25, 35, 45, 60, 70, 72, 70, 65, 60, 55, 50, 45, 30}, {10, 20,
            30, 40, 50, 55, 60, 60, 60, 55, 50, 45, 30, 20, 15, 10}};
    public static int castleOffset = 0;
    /**
     * Catapult hits so far, 0 to 6; each hit shifts the timing window five ticks earlier... in
     * steps of one tick, and the count lowers the defender factor to 4 - castleCount / 2.
     */
    public static int castleCount = 0;
    /**
     * Outcome of the last shot: -1 short, 0 hit, 1 long.
     */
    public static int castleResult = 0;
    /**
     * Shots left; a siege starts with 6 and ends when it reaches 0.
     */
    public static int castleLives = 0;
    /**
     * Siege step: 0 intro, 2 charging, 3 ball in flight, 4 landing pause, 5 shot result, 6 summary
     * before the fight, 7 message when a computer ruler besieges the player.
     */
    public static byte castleState = 0;
    public static boolean castlePressed = false;
    /**
     * Ticks fire has been held since the press that armed the shot, capped at 48 so the charge
     * slot stays within chargeSlots.
     */
    public static int castleTimer = 0;
    public static int ballY = 0;
    public static int landTimer = 0;
    public int swordTimer = 0;
    /**
     * Screen y the ball rises to, then the y it falls to; both depend on which timing window
     * castleTimer fell in.
     */
    public int ballAimY = 1;
    public boolean ballRising = false;
    /**
     * Rider frames in jouImage (x, y, width, height); jouPath's third value picks an even frame
     * and jouPhase adds 0 or 1 to animate it.
     */
    public static final int[][] knightFrames = {{0, 0, 21, 50}, {21, 0, 21, 50}, {42, 0, 24, 58},
            {66, 0, 22, 58}, {88, 0, 25, 65}, {112, 0, 25, 59}, {136, 0, 27, 70}, {163, 0, 29, 68}};
    /**
     * Sixteen path steps of the approaching rider: x, y and base frame; jouMove advances one step
     * every five ticks, about eighty ticks per run.
     */
    public static final int[][] jouPath = {{70, 53, 0}, {69, 57, 0}, {66, 61, 0}, {64, 65, 0}, {61,
            62, 2}, {59, 64, 2}, {56, 67, 2}, {54, 70, 2}, {51, 66, 4}, {50, 69, 4}, {48, 73, 4},
            {46, 75, 4}, {42, 74, 6}, {40, 78, 6}, {38, 83, 6}, {35, 89, 6}};
    /**
     * Source rectangles in jouImage for the outcome scene: 0 to 3 are rider poses used as
     * jouLeftSprite and jouRightSprite, and 4 is the extra piece drawn while jouLeftSprite is 1.
     */
    public static final int[][] jouSprites = {{0, 71, 94, 28}, {0, 99, 94, 28}, {0, 127, 94, 28},
            {0, 155, 94, 28}, {0, 183, 67, 30}};
    public int jouFrameIndex;
    public int jouFrameTimer;
    public int jouTicks;
    /**
     * Vertical bob of the riding scene, swinging between 0 and 10; it moves both the background
     * and the lance wedge, and hitJou compensates for it.
     */
    public int jouOffsetY = 0;
    public boolean jouOffsetUp = true;
    /**
     * Result of hitJou for the duel just ridden; the outcome scene and the stake transfer follow
     * it.
     */
    public boolean jouWinFlag = false;
    /**
     * Positions and sprite choices of the two riders and the falling piece in the outcome scene.
     */
    public int jouRightX;
    public int jouRightY;
    public int jouLeftX;
    public int jouLeftY;
    public int jouLeftSprite;
    public int jouRightSprite;
    public int jouArmX;
    public int jouArmY;
    /**
     * Alternates 0 and 1 every six ticks to pick the second frame of the rider pair.
     */
    public int jouPhase = 0;
    public int jouPhaseTimer = 0;
    public static final int[] jouDirX = {
        0, 1, 0, -1
    };
    public static final int[] jouDirY = {
        46, 14
    };
    /**
     * Tournament step: 0 player hosts, 10 a rival hosts, 1 choose opponent, 2 choose stake, 3
     * choose land on the map, 7 duel intro, 4 riding, 8 hit test, 11 outcome scene, 9 duel won, 6
     * duel lost, 5 tournament over.
     */
    public static int jouState = 0;
    /**
     * Aim drift: jouSwingX (up and down keys) is added to jouHeight and jouSwingY (left and right)
     * to jouAngle each tick; each swing is clamped to -10..10 and the aim itself to -14..14.
     */
    public static int jouSwingX = 0;
    public static int jouSwingY = 0;
    public static int jouAngle = 0;
    public static int jouHeight = 0;
    /**
     * Opponents for the current round: names for the option list, the matching ruler numbers and
     * their count. jouOut marks rulers already beaten, with index 0 standing for the player.
     */
    public static String[] jouNames = null;
    public static int[] jouCandidates = null;
    public static int jouCount = 0;
    public static int jouChoice = 0;
    public static boolean[] jouOut = null;
    /**
     * True when the duel is fought for favour rather than land.
     */
    public static boolean jouForFame = false;
    /**
     * Territory each side stakes in a land duel: the player's most valuable non-home territory and
     * the one chosen on the map.
     */
    public static int jouPlayerLand = 0;
    public static int jouOpponentLand = 0;
    public static int[] soldierHealth = null;
    public static String[] soldierNames = null;
    public static int jouRuler = 0;
    /**
     * Duels won so far in this tournament; after three, or when nobody is left, the tournament
     * ends.
     */
    public static int jouRound = 0;
    public static int jouStepCount;
    public static int jouFrame;
    public static int jouSpeed;
    public static int jouPlayer;
    public static boolean jouWon;
    public static int drawSplash;
    public static int soldierTick;
    /**
     * Source rectangles in raidImage: 0 to 2 player walk, 3 player attack, 4 player block, 5 and 6
     * enemy walk, 7 enemy attack, 8 enemy block, 9 enemy fallen.
     */
    public static final int[][] sprites = {{0, 0, 41, 44}, {41, 0, 41, 44}, {177, 0, 41, 44}, {82,
            0, 57, 44}, {139, 0, 38, 44}, {0, 44, 38, 43}, {38, 44, 48, 43}, {86, 44, 49, 43}, {136,
            44, 28, 43}, {0, 87, 64, 8}};
    /**
     * Offsets added to a figure's position for the sprite of the same index, so wider attack and
     * block frames line up with the walk frames.
     */
    public static final int[][] spriteOffsets = {{0, 0}, {0, 0}, {0, 0}, {-2, 0}, {-4, 0}, {0, 0},
            {-8, 0}, {-10, 0}, {15, 0}, {-10, 35}};
    /**
     * x bands of the sloped ground in the third raid round; band i puts a figure at y = 120 - 4 *
     * i, so x 45 (band 3) gives y 108.
     */
    public static final int[][] tiltRanges = {{0, 15}, {16, 27}, {28, 39}, {40, 51}, {52, 62}, {63,
            73}, {74, 86}, {87, 100}};
    /**
     * Raid step: 7 rescue offer, 0 choose target on the map, 1 intro, 2 fighting, 3 lost, 4 raid
     * won, 6 rescue won.
     */
    public static int raidState = 0;
    /**
     * Ruler fought in the raid; its treasury and the player's exchange gold at the end.
     */
    public static int raidRuler = 0;
    /**
     * Gold moved at the end of the raid, kept only so the result screen can show it.
     */
    public static int raidGold = 0;
    public static int raidTick = 0;
    /**
     * Set when the raid target chosen on the map belonged to the player, to pick between the two
     * refusal messages of subState 45.
     */
    public static boolean ownCastleChosen = false;
    public int playerX = 0;
    public int playerY = 0;
    /**
     * playerAction is 0 stance, 1 attack, 2 block; raidPose is the enemy's 0 stance, 1 attack, 2
     * block, 3 fallen.
     */
    public int playerAction = 0;
    public int playerFrame = 0;
    /**
     * Player health out of 112 and enemy health likewise; attackStep is what one player blow
     * removes.
     */
    public int healthBar = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int raidPose = 0;
    public int targetFrame = 0;
    public int enemyHealth = 0;
    public int attackStep = 0;
    /**
     * pauseTicks divides the tick rate so raidUpdate acts on every fourth tick; repeatCount,
     * chaseCount and idleCount hold actions for several of those updates.
     */
    public int pauseTicks = 0;
    public int raidRound = 0;
    public int repeatCount = 0;
    public int chaseCount = 0;
    public int idleCount = 0;

    public static String raidTitle = null;
    /**
     * Home of the captive's family in a rescue raid, -1 in a plain raid; a value above 0 makes the
     * won raid a rescue that claims the family's land.
     */
    public static int raidTarget = 0;
    public static int ladyFamily = 0;
    /**
     * Owner ruler of each territory, -1 for none.
     */
    public static int[] territoryOwner = null;
    /**
     * Garrison per territory and unit type, separate from the field armies.
     */
    public static int[][] troops = null;
    /**
     * A castle stops attackers that lack type-3 units; a player attack on one goes through the
     * catapult siege, and a computer attack on one uses a random defender factor 1 to 4.
     */
    public static boolean[] hasCastle = null;
    /**
     * Months before another tournament may be held; two after each one.
     */
    public static int tournamentCooldown = 0;
    public static int pickCount = 0;
    /**
     * Current date; resetGame starts at year 1149, month index 3.
     */
    public static int currentYear = 0;
    public static int currentMonth = 0;
    /**
     * Favour from 0 to 5; spending one sets robinHoodHelps, and tournaments for fame raise or
     * lower it.
     */
    public static int favour = 0;
    /**
     * Help for the current month only: adds fightBonus to player attacks and fills the raid health
     * bar; nextTurn clears it.
     */
    public static boolean robinHoodHelps = false;
    /**
     * Rulers whose field army joined a defence in this round; processRuler skips their own
     * invasion.
     */
    public boolean[] armyFought = null;
    /**
     * Per ruler, whether the player treats it as an ally; marching onto an ally's land asks first,
     * and attacking it clears the flag.
     */
    public boolean[] allied = null;
    /**
     * Per territory: x, y, width and height of its box on the map, then the row and column of its
     * cutout in the coloured map sheets, whose cells are 70 by 45 pixels.
     */
    public static final int[][] countryRects = {{2, 114, 68, 32, 0, 0}, {54, 99, 49, 37, 0, 1}, {
            92, 97, 48, 34, 0, 2}, {114, 105, 56, 25, 0, 3}, {14, 66, 62, 38, 0, 4}, {63, 53, 22, 39,
            0, 5}, {75, 72, 21, 34, 2, 5}, {95, 72, 30, 32, 2, 3}, {119, 84, 45, 23, 1, 0}, {31, 40,
            44, 34, 1, 1}, {81, 46, 38, 42, 1, 2}, {118, 62, 31, 31, 1, 3}, {141, 53, 34, 35, 1, 4},
            {63, 22, 32, 32, 1, 5}, {91, 38, 29, 24, 2, 4}, {116, 29, 27, 36, 2, 0}, {54, 0, 42, 26,
            2, 1}, {87, 0, 51, 35, 2, 2}};
    /**
     * Where castle and army markers for each territory are drawn on the map.
     */
    public static final int[][] countryArmyPos = {{47, 121}, {75, 113}, {106, 107}, {143, 111}, {
            41, 82}, {69, 75}, {80, 86}, {108, 75}, {134, 89}, {47, 50}, {93, 64}, {126, 70}, {154,
            74}, {74, 32}, {96, 48}, {124, 43}, {71, 11}, {105, 8}};
    /**
     * Six fixed marker spots near the home territories, each with the castlesImage column it uses
     * (column times 15 pixels).
     */
    public static final int[][] armyIconPos = {{152, 62, 0}, {34, 123, 0}, {103, 84, 0}, {69, 61,
            1}, {73, 4, 2}, {100, 42, 2}};
    /**
     * Cursor neighbour of each territory in the order up, right, down, left, as moveCursor reads
     * it.
     */
    public static final byte[][] moveTable = {{4, 1, 16, 3}, {6, 2, 16, 0}, {7, 3, 17, 1}, {8, 0,
            17, 2}, {9, 6, 0, 8}, {13, 10, 6, 9}, {5, 7, 1, 4}, {10, 8, 2, 6}, {11, 4, 3, 7}, {13, 5,
            4, 12}, {14, 11, 7, 5}, {15, 12, 8, 10}, {15, 9, 8, 11}, {16, 14, 5, 15}, {17, 15, 10,
            13}, {17, 13, 11, 14}, {1, 17, 13, 17}, {2, 16, 14, 16}};
    /**
     * Up to eight bordering territories each, padded with -1; player marches and computer
     * invasions only go to a territory listed here.
     */
    public static final byte[][] adjacency = {{-1, -1, 1, -1, -1, -1, -1, -1}, {6, 7, 2, -1, -1,
            -1, 0, -1}, {7, 8, 3, -1, -1, -1, 1, -1}, {8, -1, -1, -1, -1, -1, 2, -1}, {9, 5, 6, -1,
            -1, -1, -1, -1}, {13, -1, 10, 6, -1, 4, -1, 9}, {-1, 10, 7, -1, 1, -1, 4, 5}, {10, 11, 8,
            -1, 2, 1, 6, -1}, {11, 12, -1, -1, 3, 2, 7, -1}, {-1, 13, -1, 5, 4, -1, -1, -1}, {14, 15,
            11, -1, 7, 6, 5, 13}, {15, -1, 12, -1, 8, 7, 10, -1}, {-1, -1, -1, -1, -1, 8, 11, 15}, {
            16, 17, 14, 10, 5, 9, -1, -1}, {17, -1, 15, -1, 10, -1, 13, -1}, {-1, -1, -1, 12, 11, 10,
            14, 17}, {-1, -1, 17, -1, 13, -1, -1, -1}, {-1, -1, -1, 15, 14, 13, 16, -1}};
    /**
     * Monthly gold of each territory; it also ranks the player's stake in a land duel.
     */
    public static final byte[] territoryValue = {
        8, 4, 3, 7, 1, 3, 7, 8, 6, 2, 2, 5, 6, 4, 2, 3, 3, 2
    };
    /**
     * Type-0 garrison an unowned territory starts with or returns to after both sides withdraw.
     */
    public static final byte[] territoryStart = {
        1, 2, 2, 4, 1, 1, 4, 1, 3, 1, 1, 3, 1, 2, 1, 2, 1, 1
    };
    /**
     * Possible home territories: first row for rulers 0 to 2, second row for rulers 3 to 5.
     */
    public static final byte[][] homeCountries = {{5, 14, 16}, {0, 12, 7}};
    public static final byte[] roleDice = {
        3, 5, 8
    };
    /**
     * Per lord index, 1 to 3, copied into rulerStrength by setupRuler.
     */
    public static final byte[] ruleSpeed = {
        3, 2, 2, 1, 2, 1, 1, 3, 2
    };
    public static final byte[] ruleBonus = {
        2, 3, 1, 2
    };
    public static final byte[] ruleCost = {
        1, 1, 3, 2
    };
    /**
     * Gold cost of unit types 0 to 3 and, at index 4, of a castle.
     */
    public static final byte[] fightCosts = {
        1, 2, 8, 14, 20
    };

    public GameCanvas(DOTCMidlet midlet)
    {
        // Stored statically so the name form and quit code can reach the display.
        GameCanvas.midlet = midlet;
        initialise();
    }

    /**
     * Draws only while an update is waiting, under the same lock as onTick so a half-updated state
     * is never painted; clearing needsRedraw lets the next tick run.
     */
    public void paint(Graphics graphics)
    {
        synchronized (this)
        {
            if (needsRedraw)
            {
                paintState(graphics);
                needsRedraw = false;
            }
        }
    }

    public void keyReleased(int keyCode)
    {
        // Clears the bit keyPressed set. Numeric keys are matched by key code only when the device
        // reports no game action for them, mirroring the fallback in keyPressed.
        switch (getGameAction(keyCode))
        {
            case 0:
                switch (keyCode)
                {
                    case Canvas.KEY_NUM2:
                        keysDown &= ~1;
                        break;

                    case Canvas.KEY_NUM4:
                        keysDown &= ~2;
                        break;

                    case Canvas.KEY_NUM5:
                        keysDown &= ~0x10;
                        break;

                    case Canvas.KEY_NUM6:
                        keysDown &= ~8;
                        break;

                    case Canvas.KEY_NUM8:
                        keysDown &= ~4;
                        break;

                    default:
                        break;
                }
                break;

            case Canvas.UP:
                keysDown &= ~1;
                break;

            case Canvas.LEFT:
                keysDown &= ~2;
                break;

            case Canvas.RIGHT:
                keysDown &= ~8;
                break;

            case Canvas.DOWN:
                keysDown &= ~4;
                break;

            case Canvas.FIRE:
                keysDown &= ~0x10;
                break;

            default:
                break;
        }
    }

    public void keyPressed(int keyCode)
    {
        // Game actions are tried first; only a key without one reaches the raw key-code switch, so
        // number keys a device maps to game actions are handled once.
        boolean acted = false;
        switch (getGameAction(keyCode))
        {
            case Canvas.UP:
                keysDown |= 1;
                acted = true;
                break;

            case Canvas.LEFT:
                keysDown |= 2;
                acted = true;
                break;

            case Canvas.RIGHT:
                keysDown |= 8;
                acted = true;
                break;

            case Canvas.DOWN:
                keysDown |= 4;
                acted = true;
                break;

            case Canvas.FIRE:
                keysDown |= 0x10;
                acted = true;
                break;

            default:
                break;
        }
        if (!acted) {
            switch (keyCode)
            {
                // right soft key
                case -7:
                    // Closing the overlay restarts music only on menu screens (state 4 and above
                    // except the campaign state 5) and restarts the idle clock.
                    if (menuOpen) {
                        menuOpen = false;
                        if (screenState >= 4 && screenState != 5 && soundOn == 1) {
                            sound.play();
                        }
                        resetIdle();
                    } else {
                        menuOpen = true;
                        sound.stop();
                    }
                    break;
                case Canvas.KEY_NUM2:
                    keysDown |= 1;
                    break;
                case Canvas.KEY_NUM4:
                    keysDown |= 2;
                    break;
                case Canvas.KEY_NUM5:
                    keysDown |= 0x10;
                    break;
                case Canvas.KEY_NUM6:
                    keysDown |= 8;
                    break;
                case Canvas.KEY_NUM8:
                    keysDown |= 4;
                    break;
                default:
                    break;
            }
        }
    }

    public void onTick()
    {
        // If the previous frame has not been painted yet the tick is dropped, so on a slow device
        // the game slows down instead of updating several times per frame.
        synchronized (this)
        {
            if (!needsRedraw)
            {
                updateState();
                needsRedraw = true;
                repaint();
            }
        }
        // Idle is checked on every tick, even dropped ones, against the time of the last resetIdle
        // call.
        if (System.currentTimeMillis() - lastInputTime > idleTimeout)
        {
            idle = true;
        }
    }

    public void startFrameTimer()
    {
        // The task runs on the timer's own thread, so updateState and everything it calls run off
        // the UI thread; the paused test is read there each tick.
        frameTask = new TimerTask() {
            public void run()
            {
                if (!GameCanvas.paused)
                {
                    onTick();
                }
            }

        };
        frameTimer = new Timer();
        frameTimer.schedule(frameTask, framePeriod, framePeriod);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Returns the display to the canvas before saving the entered name, then closes any pause
        // overlay.
        if (c == okCommand)
        {
            midlet.display.setCurrent(this);
            saveName();
            menuOpen = false;
        }
    }

    public void hideNotify()
    {
        // Pauses when the canvas is covered, for example by the name form or by a system screen.
        if (!GameCanvas.paused)
        {
            togglePause();
        }
    }

    public void showNotify()
    {
        // Resumes when the canvas is shown again; togglePause then opens the pause overlay.
        if (GameCanvas.paused)
        {
            togglePause();
        }
    }

    /**
     * Leaves the exit question screen unpaused. Resuming clears keys, opens the pause overlay and
     * forces a frame immediately; pausing stops music and asks for garbage collection. keysDown is
     * cleared in every case so a key held across the switch does nothing.
     */
    private void togglePause()
    {
        if (screenState != 7)
        {
            if (GameCanvas.paused)
            {
                paused = false;
                keysDown = 0;
                menuOpen = true;
                GameCanvas.needsRedraw = true;
                repaint();
                serviceRepaints();
                resetIdle();
            }
            else
            {
                paused = true;
                sound.stop();
                System.gc();
            }
        }
        keysDown = 0;
    }

    public void initialise()
    {
        // Runs once from the constructor. It loads only the images the splash and scroll screens
        // need; a failed load is ignored and leaves that image null, and the rest waits for
        // loadAssets on the loading screen.
        purchasedUnits = new int[4];
        frameCounter = 0;
        random = new Random();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Centre coordinates are used by almost every drawString call with HCENTER.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        screenWidthCopy = screenWidth;
        centerXCopy = centerX;
        try
        {
            scrollImage = Image.createImage("/gfx/scroll.png");
            logoImage = Image.createImage("/gfx/dblogo.png");
            apeLogoImage = Image.createImage("/gfx/apelogo.png");
            splashImage = Image.createImage("/gfx/dotcsplash.png");
        } catch (Exception exception) {
        }
        keysDown = 0;
        mapX = 0;
        mapY = 25;
        // Name form with one text field limited to three characters, matching the three bytes per
        // name in the settings record.
        nameForm = new Form(TextResources.shortLabels[16]);
        nameField = new TextField(TextResources.shortLabels[15], "", 3, TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        sound = new MusicPlayer();
        // Updates start here, before the constructor returns, with screenState 0 set just below.
        startFrameTimer();
        assetsLoaded = false;
        screenState = 0;
        resetIdle();
    }

    public void loadAssets()
    {
        // Runs on the timer thread inside updateState while the loading screen is up. The seven
        // coloured map sheets are indexed by owner 0 to 5, and 6 is the highlight colour.
        mapImages = new Image[7];
        try
        {
            mapImages[0] = Image.createImage("/gfx/map_counties_beige.png");
            mapImages[1] = Image.createImage("/gfx/map_counties_blue.png");
            mapImages[2] = Image.createImage("/gfx/map_counties_dblue.png");
            mapImages[3] = Image.createImage("/gfx/map_counties_lblue.png");
            mapImages[4] = Image.createImage("/gfx/map_counties_maroon.png");
            mapImages[5] = Image.createImage("/gfx/map_counties_pink.png");
            mapImages[6] = Image.createImage("/gfx/map_counties_white.png");
        } catch (Exception ex) {
        }
        // Game arrays are allocated before the settings and save record are examined.
        initFightArrays();
        initJouArrays();
        initTerritories();
        try
        {
            charFaceImage = Image.createImage("/gfx/charface.png");
            englandMapImage = Image.createImage("/gfx/map_england.png");
            castlesImage = Image.createImage("/gfx/map_castles.png");
            armBallImage = Image.createImage("/gfx/cat_armball.png");
            wallImage = Image.createImage("/gfx/cat_wall.png");
            jouImage = Image.createImage("/gfx/jou_gfx.png");
            raidImage = Image.createImage("/gfx/raid_gfx.png");
        } catch (Exception exception1) {
        }
        // The first call only tests whether a settings record exists; the second reads it.
        if (loadSettings(true)) {
            loadSettings(false);
        }
        // Only checks for a saved campaign; the data is read when the player chooses to load.
        hasSave = loadGame(true);
        assetsReady = true;
    }

    private void resetIdle()
    {
        // Restarts the two-second idle clock; key presses do not call it, only screen changes and
        // the pause overlay.
        idleTimeout = 2000;
        idle = false;
        lastInputTime = System.currentTimeMillis();
    }

    public void updateState()
    {
        // Nothing advances while the pause overlay is shown.
        if (menuOpen) {
            return;
        }

        switch (screenState)
        {
            case 0:
                // Stays on the logo until idle becomes true or fire is held.
                if (!idle && (keysDown & 0x10) <= 0) {
                    break;
                }
                resetIdle();
                screenState = 1;
                keysDown = 0;
                break;

            case 1:
                if (!idle && (keysDown & 0x10) <= 0) {
                    break;
                }
                frameCounter = 0;
                resetIdle();
                screenState = 2;
                keysDown = 0;
                break;

            case 2:
                // The loading screen was painted after the tick that entered state 2, so the
                // blocking load runs with it visible; assetsLoaded prevents a second load on later
                // ticks.
                if (!assetsLoaded)
                {
                    assetsReady = false;
                    assetsLoaded = true;
                    loadAssets();
                }
                // loadAssets is synchronous, so assetsReady is normally already true on the same
                // tick and the main menu opens immediately.
                if (assetsReady)
                {
                    screenState = 4;
                    menuItems = TextResources.mainMenuItems;
                    loadMenu();
                    keysDown = 0;
                    if (soundOn == 1) {
                        sound.play();
                    }
                    // The first logo is never shown again, so its memory is released.
                    logoImage = null;
                    System.gc();
                }
                break;

            case 4:
                menuInput();
                break;

            case 5:
                updateCampaign();
                break;

            case 6:
                // Fire returns to the main menu early; otherwise the screen closes when the scroll
                // finishes.
                if ((keysDown & 0x10) > 0)
                {
                    screenState = 4;
                    keysDown = 0;
                }
                if (scrollDone) {
                    screenState = 4;
                }
                break;

            case 7:
                menuInput();
                break;

            case 8:
                menuInput();
                break;

            case 9:
                if ((keysDown & 0x10) > 0)
                {
                    screenState = 4;
                    keysDown = 0;
                }
                break;

            case 10:
                menuInput();
                break;

            case 11:
                if ((keysDown & 0x10) > 0)
                {
                    screenState = 4;
                    keysDown = 0;
                }
                break;

            case 12:
                menuInput();
                break;

            case 13:
                if ((keysDown & 0x10) > 0)
                {
                    screenState = 12;
                    keysDown = 0;
                }
                break;

            default:
                break;
        }
    }

    public void nextTurn()
    {
        // Prepares the month change shown in subState 26 and rolls the random events. The income
        // is the sum of territoryValue over player territories, halved once after the bandits
        // event: owning territories 0 and 7 gives 8 + 8 = 16, or 8 when halved.
        for (int i = 0; i < 6; i++) {
            armyFought[i] = false;
        }
        turnPoints = 0;
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == 0) {
                turnPoints += territoryValue[i];
            }
        }
        if (incomeHalved) {
            turnPoints >>= 1;
            incomeHalved = false;
        }
        // Every ruler's field army regains three marches.
        for (int i = 0; i < 6; i++) {
            marchesLeft[i] = 3;
        }
        subState = 26;
        scrollDone = false;
        scrollOffset = 0;
        // The month wraps to 0 and the year increases; paintStatus commits the new date once its
        // label has scrolled.
        nextMonth = currentMonth + 1;
        if (nextMonth >= TextResources.monthNames.length)
        {
            nextMonth = 0;
            nextYear = currentYear + 1;
        } else
        {
            nextYear = currentYear;
        }
        keysDown = 0;
        robinHoodHelps = false;
        // With no cooldown there is a 1 in 10 chance of a rival tournament; a hosted tournament
        // rules out the rescue offer below in the same month.
        if (tournamentCooldown > 0) {
            tournamentCooldown--;
        } else if (randomInt(10) == 0) {
            hostRivalTournament();
        }
        // 1 in 20 chance of a rescue offer when the player holds at least 5 gold and no rescue has
        // succeeded yet.
        if (!rivalTournament && !ladyRescued && randomInt(20) == 0 && treasury[0] >= 5) {
            offerRescue();
        }
    }

    public void aiMove()
    {
        // Runs after all computer rulers have moved and before the next month.
        keysDown = 0;
        // The player's army stands on land the player lost; its message's confirmation sends the
        // army home and starts another computer round.
        if (territoryOwner[armyCountry[0]] != 0)
        {
            subState = 30;
            return;
        }
        // No computer ruler owns land, which is the victory screen.
        if (pickRuler(2) == -1)
        {
            subState = 19;
            return;
        }
        // 1 in 10 months brings one of four events, each ending in nextTurn when confirmed: 0
        // halves next income, 1 gives three type-2 units to a high-index ruler, 2 gives three to
        // the player, 3 removes one player type-3 unit.
        if (randomInt(10) == 0)
        {
            int roll = randomInt(4);
            if (roll == 0)
            {
                subState = 35;
                incomeHalved = true;
            } else
            if (roll == 1)
            {
                targetRuler = pickRuler(1);
                if (targetRuler > 0)
                {
                    subState = 36;
                    armyPool[targetRuler][2] += 3;
                } else
                {
                    nextTurn();
                }
            } else
            if (roll == 2)
            {
                subState = 37;
                armyPool[0][2] += 3;
            } else
            if (armyPool[0][3] > 0)
            {
                armyPool[0][3]--;
                subState = 38;
            } else
            {
                nextTurn();
            }
        } else
        {
            nextTurn();
        }
    }

    public int pickRuler(int type)
    {
        // Picks a random computer ruler that still owns land: type 2 accepts any, type 1 only lord
        // index 4 or more, any other type only lord index below 4; -1 when none qualifies.
        int[] pick = new int[5];
        int n = 0;
        if (type == 2)
        {
            for (int i = 1; i < 6; i++)
            {
                if (countOwned(i) > 0) {
                    pick[n++] = i;
                }
            }
        } else if (type == 1)
        {
            for (int i = 1; i < 6; i++)
            {
                if (countOwned(i) > 0 && rulerIndex[i] >= 4) {
                    pick[n++] = i;
                }
            }
        } else
        {
            for (int i = 1; i < 6; i++)
            {
                if (countOwned(i) > 0 && rulerIndex[i] < 4) {
                    pick[n++] = i;
                }
            }
        }
        if (n <= 0) {
            return -1;
        } else {
            return pick[randomInt(n)];
        }
    }

    public void offerRescue()
    {
        // Needs one ruler from each group; the low-index ruler is the captive's family and the
        // high-index ruler the captor fought in the raid.
        int normanRuler = pickRuler(1);
        int saxonRuler = pickRuler(0);
        if (normanRuler == -1 || saxonRuler == -1) {
            return;
        }
        startRaid(saxonRuler, normanRuler);
        rescueOffered = true;
    }

    public void hostRivalTournament()
    {
        // A computer ruler with at least 25 gold and some land pays 20 to host; the tournament
        // opens after the month change and tournaments are blocked for two months.
        int count = 0;
        int[] candidates = new int[5];
        for (int i = 1; i < 6; i++)
        {
            if (treasury[i] >= 25 && countOwned(i) > 0) {
                candidates[count++] = i;
            }
        }
        if (count <= 0) {
            return;
        }
        int ruler = candidates[randomInt(count)];
        treasury[ruler] -= 20;
        startTournament(ruler);
        rivalTournament = true;
        tournamentCooldown = 2;
    }

    public void showEnemySiege(int hits)
    {
        // Shows the siege message when a computer ruler attacks a player castle; the attack factor
        // becomes the shown hit count, and confirming goes back to the fight.
        subState = 20;
        castleCount = hits;
        castleState = 7;
    }

    public void loadMenu()
    {
        // Sets the list bounds for the screen just entered and puts the cursor on its first row.
        // The main menu's load row is enabled only when a save exists.
        if (screenState == 4)
        {
            menuFirst = 0;
            if (hasSave)
            {
                TextResources.mainMenuItems[1][2] = "1";
            } else
            {
                TextResources.mainMenuItems[1][2] = "0";
            }
            menuLast = TextResources.mainMenuItems.length - 1;
        }
        if (screenState == 12) {
            menuLast = TextResources.helpMenuItems.length - 1;
        }
        if (screenState == 10)
        {
            menuFirst = 0;
            menuLast = TextResources.optionMenuItems.length - 1;
        }
        if (screenState == 5)
        {
            menuFirst = 0;
            // Campaign lists: the campaign menu, the transfer screen (four unit rows plus done),
            // the buy screen (four units, castle, done) and the siege screen.
            if (subState == 1)
            {
                menuLast = TextResources.campaignMenuItems.length - 1;
            } else
            if (subState == 11)
            {
                menuLast = 4;
            } else
            if (subState == 12)
            {
                menuLast = 5;
            } else
            if (subState == 20) {
                menuLast = 6;
            }
        }
        menuCursor = menuFirst;
    }

    public void processRuler(int ruler)
    {
        // Income and purchases always happen; an army that defended this round does not invade.
        collectIncome(ruler);
        if (!armyFought[ruler]) {
            startInvasion(ruler);
        }
    }

    public void updateCampaign()
    {
        // Handles one campaign tick. The leading if statements react to fire on message screens,
        // and the if-else chain below runs the step that needs work every tick. Victory returns to
        // the main menu, forgets the save and checks the high score.
        if (subState == 19 && (keysDown & 0x10) > 0)
        {
            screenState = 4;
            menuItems = TextResources.mainMenuItems;
            hasSave = false;
            loadMenu();
            checkScore();
            keysDown = 0;
        }
        // Confirming any of the four random events starts the new month.
        if ((subState == 37 || subState == 38 || subState == 35 || subState == 36) && (keysDown & 0x10) > 0) {
            nextTurn();
        }
        if (subState == 30 && (keysDown & 0x10) > 0)
        {
            subState = 27;
            sendArmyHome(0);
            keysDown = 0;
        }
        // Difficulty 0 uses side 2, 1 uses side 3 and 2 uses side 0; applyNames must run
        // afterwards to rename the player's lord.
        if (subState == 42 && ((keysDown & 0x10) > 0 || scrollDone))
        {
            if (difficulty == 0)
            {
                setupCountries(2);
            } else if (difficulty == 1)
            {
                setupCountries(3);
            } else
            {
                setupCountries(0);
            }
            applyNames();
            selectedCountry = rulerCountry[0];
            subState = 43;
            keysDown = 0;
            sound.stop();
            gameScore = 0;
        }
        // The first campaign menu after the status screen also saves the game.
        if (subState == 43 && (keysDown & 0x10) > 0)
        {
            menuItems = TextResources.campaignMenuItems;
            subState = 1;
            loadMenu();
            keysDown = 0;
            saveGame();
        }
        if (subState == 44 && (keysDown & 0x10) > 0)
        {
            subState = 1;
            loadMenu();
            keysDown = 0;
        }
        if (subState == 45 && (keysDown & 0x10) > 0)
        {
            subState = 1;
            loadMenu();
            keysDown = 0;
        }
        // Starts the computer round: rulerTurn is incremented before use, so the first ruler
        // handled is 1.
        if (subState == 27)
        {
            rulerTurn = 0;
            subState = 28;
        } else
        if (subState == 28)
        {
            // One computer ruler per tick. If its invasion starts a fight, subState becomes 29 and
            // this counter continues when the fight returns to 28.
            rulerTurn++;
            if (rulerTurn == 6)
            {
                aiMove();
                return;
            }
            processRuler(rulerTurn);
            return;
        }
        if (subState == 26) {
            // One point of income per tick moves into the treasury; once it is all counted and the
            // month label has scrolled, a pending rival tournament or rescue opens, otherwise the
            // status screen.
            if (turnPoints > 0)
            {
                treasury[0]++;
                turnPoints--;
            } else
            if (scrollDone)
            {
                if (rivalTournament)
                {
                    subState = 2;
                    rivalTournament = false;
                } else
                if (rescueOffered)
                {
                    subState = 3;
                    rescueOffered = false;
                } else
                {
                    subState = 43;
                    keysDown = 0;
                }
            }
        } else
        if (subState == 1) {
            // Refreshes the enabled flags before reading input: march needs a non-empty army,
            // tournament and raid need 5 gold, and the help entry is disabled once used this
            // month.
            if (playerArmyTotal() == 0)
            {
                TextResources.campaignMenuItems[2][2] = "0";
            } else
            {
                TextResources.campaignMenuItems[2][2] = "1";
            }
            if (treasury[0] < 5)
            {
                TextResources.campaignMenuItems[3][2] = "0";
                TextResources.campaignMenuItems[4][2] = "0";
            } else
            {
                TextResources.campaignMenuItems[3][2] = "1";
                TextResources.campaignMenuItems[4][2] = "1";
            }
            if (robinHoodHelps) {
                TextResources.campaignMenuItems[6][2] = "0";
            } else {
                TextResources.campaignMenuItems[6][2] = "1";
            }
            menuInput();
        } else
        if (subState == 9 || subState == 13 || subState == 21) {
            moveCursor();
        } else
        if (subState == 11)
        {
            // Troops can only be exchanged while the army stands on player land; otherwise fire
            // just closes the message.
            if (territoryOwner[armyCountry[0]] == 0) {
                transferTroops();
            } else if ((keysDown & 0x10) > 0)
            {
                subState = 1;
                loadMenu();
                keysDown = 0;
            }
        } else
        if (subState == 12) {
            buyArmy();
        } else if (subState == 14) {
            marchArmy();
        } else if (subState == 16) {
            menuInput();
        } else if (subState == 15)
        {
            if ((keysDown & 0x10) > 0)
            {
                subState = 13;
                keysDown = 0;
            }
        } else
        if (subState == 22 || subState == 24 || subState == 23)
        {
            if ((keysDown & 0x10) > 0) {
                subState = 12;
                loadMenu();
                keysDown = 0;
            }
        } else
        if (subState == 5 || subState == 29) {
            // Computer-versus-computer fights advance every seventh tick; fights involving the
            // player run every tick and are paced by fightPeriod inside fightStep.
            if (!combatMode) {
                idleTicks++;
                if (idleTicks > 6)
                {
                    fightStep();
                    idleTicks = 0;
                }
            } else {
                fightStep();
            }
        } else if (subState == 7)
        {
            if ((keysDown & 0x10) > 0)
            {
                subState = 1;
                loadMenu();
                keysDown = 0;
            }
        } else
        if (subState == 20) {
            castleStep();
        } else if (subState == 4 || subState == 32 || subState == 25 || subState == 33 || subState == 34)
        {
            if ((keysDown & 0x10) > 0)
            {
                subState = 1;
                keysDown = 0;
                loadMenu();
            }
        } else
        if (subState == 2) {
            jouStep();
        } else if (subState == 3) {
            raidStep();
        } else if (subState == 18)
        {
            if ((keysDown & 0x10) > 0)
            {
                screenState = 4;
                hasSave = false;
                menuItems = TextResources.mainMenuItems;
                loadMenu();
                checkScore();
                keysDown = 0;
            }
        } else
        if (subState == 41) {
            if ((keysDown & 0x10) > 0)
            {
                subState = 1;
                keysDown = 0;
                loadMenu();
            }
        }
    }

    public void marchArmy()
    {
        // Applies a march to selectedCountry, which moveCursor has already limited to the home
        // territory or a neighbour of the army. With no marches left the army-status message
        // opens.
        pickCount = 0;
        if (marchesLeft[0] < 1)
        {
            selectedCountry = armyCountry[0];
            subState = 7;
            return;
        }
        // An unowned territory costs a march and is attacked at once, by siege when it has a
        // castle.
        if (territoryOwner[selectedCountry] < 0) {
            marchesLeft[0]--;
            advanceTarget();
        } else {
            // Moving onto own land costs a march; reaching home returns to the menu, otherwise the
            // player may choose the next step.
            if (territoryOwner[selectedCountry] == 0)
            {
                marchesLeft[0]--;
                armyCountry[0] = selectedCountry;
                if (rulerCountry[0] == selectedCountry)
                {
                    subState = 1;
                    loadMenu();
                    keysDown = 0;
                } else {
                    subState = 13;
                }
                return;
            }
            // Marching onto an ally's land asks first.
            if (territoryOwner[selectedCountry] == 1 && allied[1]
                    || territoryOwner[selectedCountry] == 2 && allied[2])
            {
                menuFirst = 0;
                menuLast = 1;
                menuCursor = 0;
                subState = 16;
            } else if (territoryOwner[selectedCountry] != 0) {
                // A castle cannot be attacked without type-3 units; attacking a computer ruler
                // ends any alliance with it.
                if (armyPool[0][3] <= 0 && hasCastle[selectedCountry]) {
                    subState = 15;
                } else {
                    if (territoryOwner[selectedCountry] >= 1) {
                        allied[territoryOwner[selectedCountry]] = false;
                    }
                    advanceTarget();
                }
            }
        }
    }

    public void transferTroops()
    {
        // Moves units between the garrison where the army stands and the field army. While the
        // empty-army question is open, fire on yes (row 0) sends the army home and any answer
        // returns to the campaign menu.
        if (confirmPending)
        {
            menuInput();
            if ((keysDown & 0x10) > 0)
            {
                if (menuCursor == 0) {
                    armyCountry[0] = rulerCountry[0];
                }
                confirmPending = false;
                subState = 1;
                loadMenu();
            }
            keysDown = 0;
            return;
        }
        // Step size by how long the same keys have been held: the first tick moves 1, ticks 2 to 9
        // move nothing, 10 to 19 move 1, 20 to 49 move 2, then 5. Holding right for 25 ticks moves
        // 1 + 10 + 12 = 23 units.
        int stepSize = 0;
        if (keysDown != lastKeyState) {
            sameKeyCount = 1;
        } else {
            sameKeyCount++;
        }
        if (sameKeyCount > 1 && sameKeyCount < 10) {
            stepSize = 0;
        } else if (sameKeyCount < 20) {
            stepSize = 1;
        } else if (sameKeyCount < 50) {
            stepSize = 2;
        } else {
            stepSize = 5;
        }
        // Up and down clear keysDown so one press moves one row, and the changed mask restarts the
        // step count.
        if ((keysDown & 1) > 0)
        {
            menuCursor--;
            if (menuCursor < menuFirst) {
                menuCursor = menuLast;
            }
            keysDown = 0;
        } else
        if ((keysDown & 4) > 0)
        {
            menuCursor++;
            if (menuCursor > menuLast) {
                menuCursor = menuFirst;
            }
            keysDown = 0;
        } else
        if ((keysDown & 8) > 0 && menuCursor != menuLast)
        {
            // Right moves units from the garrison into the army; when fewer than the step remain,
            // all of them move.
            if (troops[armyCountry[0]][menuCursor] > 0) {
                if (troops[armyCountry[0]][menuCursor] >= stepSize)
                {
                    armyPool[0][menuCursor] += stepSize;
                    troops[armyCountry[0]][menuCursor] -= stepSize;
                } else
                {
                    armyPool[0][menuCursor] += troops[armyCountry[0]][menuCursor];
                    troops[armyCountry[0]][menuCursor] = 0;
                }
            }
        } else
        if ((keysDown & 2) > 0 && menuCursor != menuLast)
        {
            // Left moves units from the army back into the garrison, likewise taking what is left.
            if (armyPool[0][menuCursor] > 0)
            {
                if (armyPool[0][menuCursor] >= stepSize)
                {
                    armyPool[0][menuCursor] -= stepSize;
                    troops[armyCountry[0]][menuCursor] += stepSize;
                } else
                {
                    troops[armyCountry[0]][menuCursor] += armyPool[0][menuCursor];
                    armyPool[0][menuCursor] = 0;
                }
            }
        } else if ((keysDown & 0x10) > 0 && menuCursor == menuLast)
        {
            // An emptied army away from home triggers the yes/no question; otherwise done returns
            // to the campaign menu.
            if (armyPool[0][0] == 0 && armyPool[0][1] == 0
                    && armyPool[0][2] == 0 && armyPool[0][3] == 0 && armyCountry[0] != rulerCountry[0])
            {
                confirmPending = true;
                menuFirst = 0;
                menuLast = 1;
                menuCursor = 0;
            } else
            {
                confirmPending = false;
                subState = 1;
                loadMenu();
            }
            keysDown = 0;
        }
        lastKeyState = keysDown;
    }

    public int playerArmyTotal() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += armyPool[0][i];
        }
        return total;
    }

    public void buyArmy()
    {
        // Same accelerating step as the transfer screen. Buying 1 unit of type 2 (cost 8) with 10
        // gold leaves 2; at step 2 the 16 gold needed is not there, so 10 / 8 = 1 unit is bought
        // instead.
        int stepSize = 0;
        if (keysDown != lastKeyState) {
            sameKeyCount = 1;
        } else {
            sameKeyCount++;
        }
        if (sameKeyCount > 1 && sameKeyCount < 10) {
            stepSize = 0;
        } else if (sameKeyCount < 20) {
            stepSize = 1;
        } else if (sameKeyCount < 50) {
            stepSize = 2;
        } else {
            stepSize = 5;
        }
        if ((keysDown & 1) > 0)
        {
            menuCursor--;
            if (menuCursor < menuFirst) {
                menuCursor = menuLast;
            }
            keysDown = 0;
        } else
        if ((keysDown & 4) > 0)
        {
            menuCursor++;
            if (menuCursor > menuLast) {
                menuCursor = menuFirst;
            }
            keysDown = 0;
        } else
        if ((keysDown & 8) > 0 && menuCursor != menuLast && menuCursor != 4)
        {
            // Right buys on rows 0 to 3 only; the castle row and the done row ignore it.
            if (treasury[0] > 0) {
                if (treasury[0] >= fightCosts[menuCursor] * stepSize)
                {
                    treasury[0] -= fightCosts[menuCursor] * stepSize;
                    purchasedUnits[menuCursor] += stepSize;
                } else {
                    int bought = treasury[0] / fightCosts[menuCursor];
                    treasury[0] -= fightCosts[menuCursor] * bought;
                    purchasedUnits[menuCursor] += bought;
                }
            }
        } else
        if ((keysDown & 2) > 0 && menuCursor != menuLast && menuCursor != 4)
        {
            // Left refunds unit purchases at their full cost.
            if (purchasedUnits[menuCursor] > 0)
            {
                if (purchasedUnits[menuCursor] >= stepSize)
                {
                    purchasedUnits[menuCursor] -= stepSize;
                    treasury[0] += fightCosts[menuCursor] * stepSize;
                } else
                {
                    treasury[0] += fightCosts[menuCursor] * purchasedUnits[menuCursor];
                    purchasedUnits[menuCursor] = 0;
                }
            }
        } else if ((keysDown & 0x10) > 0 && menuCursor == 4)
        {
            // Buying a castle goes to the site choice only when 20 gold is available; the gold is
            // taken once a site is accepted.
            if (treasury[0] >= fightCosts[4])
            {
                subState = 21;
                selectedCountry = rulerCountry[0];
            } else
            {
                subState = 22;
            }
            keysDown = 0;
            loadMenu();
        } else
        if ((keysDown & 0x10) > 0 && menuCursor == menuLast)
        {
            // Purchases join the home garrison, not the field army.
            subState = 1;
            for (int i = 0; i < 4; i++) {
                troops[rulerCountry[0]][i] += purchasedUnits[i];
            }
            keysDown = 0;
            loadMenu();
        }
        lastKeyState = keysDown;
    }

    public void moveCursor()
    {
        // blinkToggle flips every second tick to flash the territory under the cursor.
        blinkCounter++;
        if (blinkCounter > 1)
        {
            blinkCounter = 0;
            blinkToggle = !blinkToggle;
        }
        // Each direction follows moveTable: up uses column 0, down column 2, left column 3 and
        // right column 1; a -1 entry leaves the cursor where it is.
        if ((keysDown & 1) > 0)
        {
            if (moveTable[selectedCountry][0] != -1) {
                selectedCountry = moveTable[selectedCountry][0];
            }
        } else
        if ((keysDown & 4) > 0)
        {
            if (moveTable[selectedCountry][2] != -1) {
                selectedCountry = moveTable[selectedCountry][2];
            }
        } else
        if ((keysDown & 2) > 0)
        {
            if (moveTable[selectedCountry][3] != -1) {
                selectedCountry = moveTable[selectedCountry][3];
            }
        } else
        if ((keysDown & 8) > 0)
        {
            if (moveTable[selectedCountry][1] != -1) {
                selectedCountry = moveTable[selectedCountry][1];
            }
        } else if ((keysDown & 0x10) > 0)
        {
            if (subState == 21)
            {
                // A castle site must be player land without a castle; with enough gold it is built
                // and paid for at once.
                if (territoryOwner[selectedCountry] != 0 || hasCastle[selectedCountry])
                {
                    subState = 24;
                } else if (treasury[0] >= fightCosts[4])
                {
                    hasCastle[selectedCountry] = true;
                    subState = 23;
                    treasury[0] -= fightCosts[4];
                } else
                {
                    subState = 22;
                }
            } else if (subState == 13)
            {
                // A march target must be the home territory or list the army's territory among its
                // neighbours; anything else shows the not-a-neighbour message.
                boolean isAdjacent = false;
                for (int i = 0; i < 8; i++) {
                    if (armyCountry[0] == adjacency[selectedCountry][i])
                    {
                        isAdjacent = true;
                        break;
                    }
                }
                if (rulerCountry[0] == selectedCountry)
                {
                    subState = 14;
                } else if (isAdjacent)
                {
                    subState = 14;
                } else
                {
                    subState = 44;
                }
            } else if (subState == 3)
            {
                // A raid target must be another ruler's land with a castle; choosing own land or a
                // castle-less territory shows one of two refusal messages.
                if (territoryOwner[selectedCountry] == 0 || !hasCastle[selectedCountry])
                {
                    if (territoryOwner[selectedCountry] == 0) {
                        ownCastleChosen = true;
                    } else {
                        ownCastleChosen = false;
                    }
                    subState = 45;
                } else
                {
                    raidRuler = territoryOwner[selectedCountry];
                    raidState = 1;
                }
                blinkFlag = false;
            } else if (subState == 2)
            {
                // The chosen land must belong to the opponent and not be its home. The player's
                // stake is then the first player territory, other than home, with the highest
                // value: owning territories 3 (value 7) and 7 (value 8) stakes 7.
                if (territoryOwner[selectedCountry] == jouChoice && rulerCountry[jouChoice] != selectedCountry)
                {
                    jouOpponentLand = selectedCountry;
                    byte best = 0;
                    for (int i = 0; i < 18; i++) {
                        if (territoryOwner[i] == 0 && rulerCountry[0] != i && territoryValue[i] > best)
                        {
                            best = territoryValue[i];
                            jouPlayerLand = i;
                        }
                    }
                    jouState = 7;
                }
            } else if (pendingSubState == 1)
            {
                subState = (byte) pendingSubState;
                loadMenu();
            }
        }
        keysDown = 0;
    }

    public void menuInput()
    {
        // Up or left moves back, down or right forward, wrapping between menuFirst and menuLast.
        if (((keysDown & 1) > 0) || ((keysDown & 2) > 0))
        {
            menuCursor--;
            if (menuCursor < menuFirst)
            {
                menuCursor = menuLast;
            }
            // On the main, options and campaign menus a disabled row is skipped by continuing in
            // the same direction until a row marked "1" is found.
            if ((screenState == 4 || subState == 1 || screenState == 10) && menuItems[menuCursor][2] == "0")
            {
                while (menuItems[menuCursor][2] != "1")
                {
                    menuCursor--;
                    if (menuCursor < menuFirst)
                    {
                        menuCursor = menuLast;
                    }
                }
            }
        }
        else if ((keysDown & 4) > 0 || (keysDown & 8) > 0)
        {
            menuCursor++;
            if (menuCursor > menuLast)
            {
                menuCursor = menuFirst;
            }
            if ((screenState == 4 || subState == 1 || screenState == 10) && menuItems[menuCursor][2] == "0")
            {
                while (menuItems[menuCursor][2] != "1")
                {
                    menuCursor++;
                    if (menuCursor > menuLast)
                    {
                        menuCursor = menuFirst;
                    }
                }
            }
        }
        else if ((keysDown & 0x10) > 0)
        {
            if (screenState == 4)
            {
                if (menuCursor == 0)
                {
                    // With a save present, new game first asks to overwrite, with the cursor on
                    // the second answer.
                    if (hasSave)
                    {
                        menuFirst = 0;
                        menuLast = 1;
                        menuCursor = 1;
                        screenState = 8;
                        keysDown = 0;
                    } else
                    {
                        // Without a save the campaign starts with the intro scroll.
                        screenState = 5;
                        scrollDone = false;
                        scrollOffset = 0;
                        keysDown = 0;
                        subState = 42;
                    }
                    return;
                }
                if (menuCursor == 1)
                {
                    // Loads into the existing arrays and opens the status screen.
                    loadGame(false);
                    screenState = 5;
                    keysDown = 0;
                    subState = 43;
                    sound.stop();
                    return;
                }
                if (menuCursor == 2)
                {
                    // The option rows show the current difficulty and sound labels in their second
                    // line.
                    screenState = 10;
                    menuItems = TextResources.optionMenuItems;
                    TextResources.optionMenuItems[0][1] = TextResources.difficultyLabels[difficulty];
                    TextResources.optionMenuItems[1][1] = TextResources.offOnLabels[soundOn];
                    loadMenu();
                    keysDown = 0;
                    return;
                }
                if (menuCursor == 3)
                {
                    screenState = 11;
                    keysDown = 0;
                    return;
                }
                if (menuCursor == 4)
                {
                    scrollDone = false;
                    scrollOffset = 0;
                    screenState = 6;
                    keysDown = 0;
                    return;
                }
                if (menuCursor == 5)
                {
                    screenState = 12;
                    menuItems = TextResources.helpMenuItems;
                    loadMenu();
                    keysDown = 0;
                    return;
                }
                if (menuCursor == 6)
                {
                    scrollDone = false;
                    scrollOffset = 0;
                    screenState = 9;
                    keysDown = 0;
                    return;
                }
                // The exit question opens with the cursor on the second answer.
                if (menuCursor == 7)
                {
                    menuFirst = 0;
                    menuLast = 1;
                    menuCursor = 1;
                    screenState = 7;
                    keysDown = 0;
                    return;
                }
            } else if (screenState == 10)
            {
                if (menuCursor == 0)
                {
                    // Difficulty cycles 0, 1, 2 and back to 0.
                    difficulty++;
                    if (difficulty > 2)
                    {
                        difficulty = 0;
                    }
                    TextResources.optionMenuItems[0][1] = TextResources.difficultyLabels[difficulty];
                    keysDown = 0;
                    return;
                }
                if (menuCursor == 1)
                {
                    if (soundOn == 0)
                    {
                        soundOn = 1;
                        sound.play();
                    } else {
                        soundOn = 0;
                        sound.stop();
                    }
                    TextResources.optionMenuItems[1][1] = TextResources.offOnLabels[soundOn];
                    keysDown = 0;
                    return;
                }
                // Leaving the options writes the settings record.
                if (menuCursor == 2)
                {
                    screenState = 4;
                    menuItems = TextResources.mainMenuItems;
                    loadMenu();
                    saveSettings();
                    keysDown = 0;
                    return;
                }
            } else if (screenState == 7)
            {
                // Exit releases the music player before quitting the MIDlet.
                if (menuCursor == 0)
                {
                    sound.release();
                    midlet.quit();
                    return;
                }
                if (menuCursor == 1)
                {
                    screenState = 4;
                    menuItems = TextResources.mainMenuItems;
                    loadMenu();
                    keysDown = 0;
                    return;
                }
            } else if (screenState == 8)
            {
                if (menuCursor == 0)
                {
                    screenState = 5;
                    scrollDone = false;
                    scrollOffset = 0;
                    keysDown = 0;
                    subState = 42;
                    return;
                }
                if (menuCursor == 1)
                {
                    screenState = 4;
                    menuItems = TextResources.mainMenuItems;
                    loadMenu();
                    keysDown = 0;
                    return;
                }
            } else if (screenState == 12)
            {
                if ((keysDown & 0x10) > 0) {
                    // Row 9 of the help menu goes back; any other row opens the help page with
                    // that index.
                    if (menuCursor == 9)
                    {
                        screenState = 4;
                        menuItems = TextResources.mainMenuItems;
                        loadMenu();
                    } else
                    {
                        popupCounter = 0;
                        popupIndex = menuCursor;
                        screenState = 13;
                    }
                    keysDown = 0;
                    return;
                }
            } else if (screenState == 5)
            {
                if (subState == 1) {
                    // Buying starts with an empty purchase list.
                    if (menuCursor == 0)
                    {
                        subState = 12;
                        for (int i = 0; i < 4; i++) {
                            purchasedUnits[i] = 0;
                        }
                        loadMenu();
                    } else if (menuCursor == 1)
                    {
                        subState = 11;
                        loadMenu();
                    } else if (menuCursor == 2)
                    {
                        // March opens the target map starting at the army's position.
                        subState = 13;
                        pendingSubState = 1;
                        selectedCountry = armyCountry[0];
                        blinkFlag = false;
                    } else
                    if (menuCursor == 3)
                    {
                        // A tournament needs 5 gold and no cooldown; hosting costs 5 and sets the
                        // two-month cooldown.
                        if (treasury[0] < 5) {
                            subState = 34;
                        } else if (tournamentCooldown > 0) {
                            subState = 4;
                        } else
                        {
                            treasury[0] -= 5;
                            subState = 2;
                            tournamentCooldown = 2;
                            startTournament(0);
                        }
                    } else
                    if (menuCursor == 4)
                    {
                        // A raid needs 5 gold and starts with choosing a target on the map.
                        if (treasury[0] >= 5)
                        {
                            subState = 3;
                            startRaid(-1, -1);
                        } else {
                            subState = 41;
                        }
                    } else if (menuCursor == 5)
                    {
                        selectedCountry = armyCountry[0];
                        subState = 9;
                        pendingSubState = 1;
                        blinkFlag = false;
                    } else
                    if (menuCursor == 6)
                    {
                        // Help can be taken once per month, spending one favour.
                        if (robinHoodHelps) {
                            subState = 33;
                        } else if (favour > 0)
                        {
                            favour--;
                            robinHoodHelps = true;
                            subState = 25;
                        } else
                        {
                            subState = 32;
                        }
                    } else
                    if (menuCursor == 7)
                    {
                        // Ends the player's month and starts the computer round.
                        subState = 27;
                    } else
                    if (menuCursor == 8)
                    {
                        // Saves and returns to the main menu, restarting music when it is on.
                        screenState = 4;
                        menuItems = TextResources.mainMenuItems;
                        loadMenu();
                        keysDown = 0;
                        saveGame();
                        if (soundOn == 1) {
                            sound.play();
                        }
                    }
                } else if (subState == 9)
                {
                    subState = 1;
                    loadMenu();
                    keysDown = 0;
                } else if (subState == 16)
                {
                    // Yes moves onto the ally's land; no attacks it, subject to the castle rule.
                    if (menuCursor == 0)
                    {
                        marchesLeft[0]--;
                        armyCountry[0] = selectedCountry;
                        subState = 13;
                    } else if (armyPool[0][3] <= 0 && hasCastle[selectedCountry]) {
                        subState = 15;
                    } else {
                        advanceTarget();
                    }
                }
            }
        }
        // lastKeyState keeps the mask before clearing, so fightStep can still see that fire was
        // pressed.
        lastKeyState = keysDown;
        // keysDown survives for tournament and raid steps, which call this method and then read
        // fire themselves, and for the transfer question.
        if (subState != 2 && subState != 3 && (!confirmPending || subState != 11))
        {
            keysDown = 0;
        }
    }

    public void advanceTarget()
    {
        // A territory without castle is fought directly with defender factor 1; one with a castle
        // goes through the catapult siege first.
        if (!hasCastle[selectedCountry])
        {
            startFight(selectedCountry, 0, 1);
            subState = 5;
            return;
        }
        subState = 20;
        resetCastle();
        loadMenu();
    }

    public void clipScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paintState(Graphics graphics)
    {
        // Re-creates the small bold font on every frame, since most painters below change font and
        // fontHeight.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        // The pause overlay replaces every other screen.
        if (menuOpen)
        {
            drawScroll(graphics, 0);
            graphics.setColor(0x944929);
            graphics.drawString(TextResources.shortLabels[17], centerX, centerY, Graphics.TOP
                    | Graphics.HCENTER);
            graphics.drawString(TextResources.shortLabels[18], screenWidth - 15,
                    screenHeight - fontHeight * 2 - 4, Graphics.TOP | Graphics.RIGHT);
        } else
        if (screenState == 0)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else
        if (screenState == 1)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(apeLogoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (screenState == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0x944929);
            graphics.drawString("Загрузка...", centerX, screenHeight - fontHeight * 3, Graphics.TOP | Graphics.HCENTER);
        } else if (screenState == 4 || screenState == 10)
        {
            drawScroll(graphics, 0);
            paintMenu(graphics);
        } else if (screenState == 11) {
            drawScroll(graphics, 0);
            paintHighScores(graphics);
        } else if (screenState == 6) {
            drawScroll(graphics, 0);
            drawScrollingText(graphics, TextResources.creditsFullLines);
        } else if (screenState == 9) {
            drawScroll(graphics, 0);
            drawLines(graphics, TextResources.creditsLines, 35, 0x944929, fontHeight);
        } else if (screenState == 7)
        {
            drawScroll(graphics, 0);
            graphics.setColor(0x944929);
            graphics.drawString(TextResources.exitGameLines[0], centerX, centerY - fontHeight * 3,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.exitGameLines[3], centerX, centerY - fontHeight * 2,
                    Graphics.TOP | Graphics.HCENTER);
            drawOptions(graphics, TextResources.yesNoLabels, centerY);
        } else if (screenState == 8)
        {
            drawScroll(graphics, 0);
            graphics.setColor(0x944929);
            graphics.drawString(TextResources.exitGameLines[1], centerX, centerY - fontHeight * 4,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.exitGameLines[2], centerX, centerY - fontHeight * 3,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.exitGameLines[3], centerX, centerY - fontHeight * 2,
                    Graphics.TOP | Graphics.HCENTER);
            drawOptions(graphics, TextResources.yesNoLabels, centerY);
        } else if (screenState == 12)
        {
            drawScroll(graphics, 0);
            paintMenu(graphics);
        } else if (screenState == 13)
        {
            drawScroll(graphics, 0);
            drawLines(graphics, TextResources.helpPages[popupIndex], 30, 0x944929, fontHeight);
            paintHint(graphics);
        } else if (screenState == 5)
        {
            // Map-based campaign steps share paintMap, which adds its own captions.
            if (subState == 9 || subState == 13 || subState == 7
                    || subState == 16 || subState == 15 || subState == 21
                    || subState == 23) {
                paintMap(graphics);
            } else if (subState == 20) {
                paintCastle(graphics);
            } else if (subState == 3) {
                paintRaid(graphics);
            } else if (subState == 5 || subState == 29) {
                paintFight(graphics);
            } else if (subState == 42) {
                drawScroll(graphics, 0);
                drawScrollingText(graphics, TextResources.lordsGatheringLines);
            } else {
                // Everything else draws over the scroll background, except the computer round,
                // which leaves the previous frame in place.
                if (subState != 28)
                {
                    drawScroll(graphics, 0);
                }
                int top = 40;
                if (subState == 19)
                {
                    drawLines(graphics, TextResources.victoryLines, top, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 4)
                {
                    drawLines(graphics, TextResources.tournamentRequiresLines, top, 0x944929,
                            fontHeight);
                    paintHint(graphics);
                } else if (subState == 43 || subState == 26) {
                    paintStatus(graphics);
                } else if (subState == 1) {
                    paintMenu(graphics);
                } else if (subState == 34) {
                    drawLines(graphics, TextResources.tournamentNoGoldLines, centerY - fontHeight * 3, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 11) {
                    paintTransfer(graphics);
                } else if (subState == 12) {
                    paintBuyArmy(graphics);
                } else if (subState == 2) {
                    paintJouGame(graphics);
                } else if (subState == 18) {
                    clipScreen(graphics);
                    drawLines(graphics, TextResources.defeatLines, top, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 44) {
                    drawLines(
                            graphics,
                            TextResources.neighbourTerritoryLines,
                            centerY - fontHeight * 2, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 45) {
                    if (ownCastleChosen) {
                        drawLines(graphics, TextResources.ownCastleRaidLines, centerY - fontHeight * 2, 0x944929, fontHeight);
                    } else {
                        drawLines(graphics, TextResources.cannotAttackLines, centerY - fontHeight * 2, 0x944929, fontHeight);
                    }
                    paintHint(graphics);
                } else if (subState == 30) {
                    drawLines(graphics, TextResources.armyGoneHomeLines, top + 35, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 24) {
                    drawLines(graphics, TextResources.cannotBuildCastleLines,
                            top + 30, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 22) {
                    drawLines(graphics, TextResources.lowGoldLines, top + 40,
                            0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 25) {
                    drawLines(graphics, TextResources.robinHoodLines[0], top + 30, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 33) {
                    drawLines(graphics, TextResources.robinHoodLines[1], top + 30, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 32) {
                    drawLines(graphics, TextResources.robinHoodLines[2], top + 30, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 37) {
                    drawLines(graphics, TextResources.threeSaxonsLines,
                            top + 30, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 36) {
                    drawLines(graphics, TextResources.threeNormansLines, top + 20, 0x944929, fontHeight);
                    graphics.setColor(0x944929);
                    graphics.drawString(
                            TextResources.lordNames[rulerIndex[targetRuler]], centerX, top + 20
                            + fontHeight * 3, Graphics.TOP | Graphics.HCENTER);
                    paintHint(graphics);
                } else if (subState == 38) {
                    drawLines(graphics, TextResources.catapultBurntLines, top, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 35) {
                    drawLines(graphics, TextResources.banditsAmbushLines, top + 30, 0x944929, fontHeight);
                    paintHint(graphics);
                } else if (subState == 41) {
                    drawScroll(graphics, 0);
                    drawLines(graphics, TextResources.raidNoGoldLines, centerY
                            - fontHeight * 3, 0x944929, fontHeight);
                    paintHint(graphics);
                }
            }
        }
    }

    public void paintTransfer(Graphics graphics)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        int top = 40;
        // While the empty-army question is open it replaces the table.
        if (confirmPending)
        {
            drawLines(graphics, TextResources.emptyArmyLines, top + 20, 0x944929, fontHeight);
            drawOptions(graphics, TextResources.yesNoLabels, top + 20 + fontHeight * 3);
            return;
        }
        if (territoryOwner[armyCountry[0]] != 0)
        {
            drawLines(graphics, TextResources.transferUnavailableLines, top,
                    0x944929, fontHeight);
            return;
        }
        graphics.setColor(0x944929);
        graphics.drawString(TextResources.shortLabels[3] + " "
                + TextResources.countryNames[armyCountry[0]],
                centerX, top, Graphics.TOP | Graphics.HCENTER);
        // Columns: unit name, garrison count, army count, with the highlighted row in the
        // selection colour.
        int rowY = top + fontHeight + fontHeight / 2;
        graphics.drawString(TextResources.shortLabels[5], 65, rowY, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawString(TextResources.shortLabels[4], 120, rowY, Graphics.TOP
                | Graphics.LEFT);
        graphics.setColor(0x944929);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        textY = rowY + fontHeight + fontHeight / 2;
        for (int i = 0; i < 4; i++)
        {
            if (menuCursor == i) {
                graphics.setColor(0x2928bd);
            } else {
                graphics.setColor(0x944929);
            }
            graphics.drawString(TextResources.unitTypeNames[i], 55, textY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("" + troops[armyCountry[0]][i], 90, textY, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString("" + armyPool[0][i], 130, textY, Graphics.TOP
                    | Graphics.LEFT);
            textY += fontHeight + 2;
        }
        if (menuCursor == menuLast) {
            graphics.setColor(0x2928bd);
        } else {
            graphics.setColor(0x944929);
        }
        graphics.drawString(TextResources.shortLabels[11], centerX, textY + 5, Graphics.TOP | Graphics.HCENTER);
    }

    public void paintBuyArmy(Graphics graphics)
    {
        // Rows 0 to 3 are units with cost and amount bought, row 4 the castle with its cost, then
        // the done row.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int top = 30;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        graphics.setColor(0x944929);
        graphics.drawString("Купить Армию", centerX, top, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x944929);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y1 = top + fontHeight;
        graphics.drawString(TextResources.shortLabels[0] + " " + treasury[0],
                centerX, y1, Graphics.TOP | Graphics.HCENTER);
        int y2 = y1 + fontHeight + fontHeight / 2;
        graphics.drawString(TextResources.shortLabels[12], 30, y2, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawString(TextResources.shortLabels[4], 115, y2, Graphics.TOP
                | Graphics.LEFT);
        int y3 = y2 + fontHeight;
        for (int i = 0; i < 4; i++)
        {
            if (menuCursor == i) {
                graphics.setColor(0x2928bd);
            } else {
                graphics.setColor(0x944929);
            }
            graphics.drawString("" + fightCosts[i], 40, y3, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString(TextResources.unitTypeNames[i], 65, y3, Graphics.TOP
                    | Graphics.LEFT);
            graphics.drawString("" + purchasedUnits[i], 130, y3, Graphics.TOP
                    | Graphics.LEFT);
            y3 += fontHeight + 2;
        }
        if (menuCursor == 4) {
            graphics.setColor(0x2928bd);
        } else {
            graphics.setColor(0x944929);
        }
        graphics.drawString("" + fightCosts[4], 40, y3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.unitTypeNames[4], 65, y3, Graphics.TOP
                | Graphics.LEFT);
        int y4 = y3 + (fontHeight + 2) + fontHeight / 2;
        graphics.setColor(0x944929);
        if (menuCursor == menuLast) {
            graphics.setColor(0x2928bd);
        } else {
            graphics.setColor(0x944929);
        }
        graphics.drawString(TextResources.shortLabels[11], centerX, y4 - 5, Graphics.TOP | Graphics.HCENTER);
    }

    public void paintMap(Graphics graphics)
    {
        // Draws the map, then each owned territory's coloured cutout, castle markers, the cursor
        // highlight, the six home markers and the player's army, then captions for the current
        // step.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        graphics.drawImage(englandMapImage, mapX, mapY, Graphics.TOP | Graphics.LEFT);
        // Blink speed for contested territories: one flip per six painted frames.
        fightBlinkTimer++;
        if (fightBlinkTimer > 5)
        {
            fightBlinkTimer = 0;
            fightBlinkOn = !fightBlinkOn;
        }
        for (int n = 0; n < countryRects.length; n++)
        {
            // Unowned territories show the bare map.
            if (territoryOwner[n] < 0)
            {
                continue;
            }
            int shown;
            // During a computer fight the target alternates between defender and attacker colours;
            // an unowned defender shows the bare map on the alternate frames.
            if (subState == 29 && n == selectedCountry)
            {
                if (fightBlinkOn)
                {
                    if (fightRulers[1] < 0) {
                        continue;
                    }
                    shown = fightRulers[1];
                } else
                {
                    shown = fightRulers[0];
                }
            } else
            if (subState == 2)
            {
                // In the tournament land choice only the opponent's non-home territories are
                // coloured, in its colour.
                if (territoryOwner[n] != jouChoice || rulerCountry[jouChoice] == n) {
                    continue;
                }
                shown = jouChoice;
            } else
            {
                shown = territoryOwner[n];
            }
            // The clip limits drawing to the territory box and the sheet is shifted so its cell
            // lands on it. Territory 6 has box (75, 72) and cell row 2, column 5, so the sheet is
            // drawn at (mapX - 275, mapY - 18) and its pixel (350, 90) appears at the box corner.
            graphics.setClip(mapX + countryRects[n][0], mapY + countryRects[n][1], countryRects[n][2], countryRects[n][3]);
            graphics.drawImage(mapImages[shown], mapX + countryRects[n][0] - countryRects[n][5]
                    * 70, mapY + countryRects[n][1] - countryRects[n][4] * 45, Graphics.TOP
                    | Graphics.LEFT);
            if (hasCastle[n])
            {
                // Home territories have their own markers below, so only other castles are drawn
                // here.
                boolean found = false;
                for (int i4 = 0; i4 < 6; i4++) {
                    if (rulerCountry[i4] == n)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    graphics.setClip(mapX + countryArmyPos[n][0], mapY + countryArmyPos[n][1], 15, 11);
                    // While blinkFlag is set the castle icon uses its second row, 11 pixels lower
                    // in the sheet.
                    if (blinkFlag)
                    {
                        graphics.drawImage(castlesImage, mapX + countryArmyPos[n][0] - 45, mapY
                                + countryArmyPos[n][1] - 11, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                    graphics.drawImage(castlesImage, mapX + countryArmyPos[n][0] - 45, mapY
                            + countryArmyPos[n][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The highlight colour (sheet 6) flashes on the cursor's territory, except during a
        // computer fight and after a castle was built.
        if (blinkToggle && subState != 29 && subState != 23)
        {
            graphics.setClip(mapX + countryRects[selectedCountry][0], mapY + countryRects[selectedCountry][1], countryRects[selectedCountry][2],
                    countryRects[selectedCountry][3]);
            graphics.drawImage(mapImages[6], mapX + countryRects[selectedCountry][0]
                    - countryRects[selectedCountry][5] * 70, mapY + countryRects[selectedCountry][1] - countryRects[selectedCountry][4] * 45,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (subState != 2)
        {
            for (int i = 0; i < 6; i++)
            {
                graphics.setClip(mapX + armyIconPos[i][0], mapY + armyIconPos[i][1], 15, 11);
                if (blinkFlag)
                {
                    graphics.drawImage(castlesImage, mapX + armyIconPos[i][0] - armyIconPos[i][2]
                            * 15, mapY + armyIconPos[i][1] - 11, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    graphics.drawImage(castlesImage, mapX + armyIconPos[i][0] - armyIconPos[i][2]
                            * 15, mapY + armyIconPos[i][1], Graphics.TOP | Graphics.LEFT);
                }
            }
            // The player's army marker uses the castlesImage column at x 60.
            int country = armyCountry[0];
            graphics.setClip(mapX + countryArmyPos[country][0],
                    mapY + countryArmyPos[country][1],
                    15, 11);
            graphics.drawImage(castlesImage, mapX + countryArmyPos[country][0] - 60,
                    mapY + countryArmyPos[country][1], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (subState == 9)
        {
            graphics.setColor(0xffffff);
            graphics.drawString(TextResources.countryNames[selectedCountry],
                    screenWidth, 0,
                    Graphics.RIGHT | Graphics.TOP);
            graphics.drawString(
                    TextResources.shortLabels[1] + " "
                    + territoryValue[selectedCountry], 0,
                    screenHeight - fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            // Shows the owner's lord name, or a fixed label for unowned land.
            int owner = territoryOwner[selectedCountry] >= 0 ? rulerIndex[territoryOwner[selectedCountry]]
                    : -1;
            graphics.drawString(owner >= 0 ? TextResources.lordNames[owner]
                    : TextResources.shortLabels[2], 0, screenHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
        } else
        if (subState == 7)
        {
            drawScroll(graphics, 0);
            drawLines(graphics, TextResources.armyStatusLines, 60, 0x944929, fontHeight);
        } else
        if (subState == 16)
        {
            drawScroll(graphics, 0);
            graphics.setColor(0x944929);
            graphics.drawString(TextResources.shortLabels[6], centerX, 40, Graphics.TOP
                    | Graphics.HCENTER);
            drawOptions(graphics, TextResources.yesNoLabels, centerY + 10);
        } else if (subState == 15)
        {
            drawScroll(graphics, 0);
            drawLines(graphics, TextResources.cannotAttackNoCatapultLines, 70, 0x944929, fontHeight);
        } else
        if (subState == 3)
        {
            graphics.setColor(0xffffff);
            graphics.drawString(TextResources.attackOnLines[0],
                    screenWidth, 0,
                    Graphics.RIGHT | Graphics.TOP);
            graphics.drawString(TextResources.countryNames[selectedCountry], 0, screenHeight,
                    Graphics.LEFT | Graphics.BOTTOM);
        } else
        if (subState == 2)
        {
            graphics.setColor(0xffffff);
            graphics.drawString(TextResources.attackOnLines[1],
                    screenWidth, 0,
                    Graphics.RIGHT | Graphics.TOP);
            graphics.drawString(TextResources.countryNames[selectedCountry], 0, screenHeight,
                    Graphics.LEFT | Graphics.BOTTOM);
        } else if (subState == 29)
        {
            graphics.setColor(0xffffff);
            graphics.drawString(TextResources.attackOnLines[2], centerX, 0,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(TextResources.attackOnLines[3], centerX,
                    fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void drawLines(Graphics graphics, String[] lines, int top, int color,
            int fontHeight)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        // Lines are spaced one pixel tighter than the font height.
        for (int k = 0; k < lines.length; k++)
        {
            graphics.drawString(lines[k], centerX, top, Graphics.TOP | Graphics.HCENTER);
            top += fontHeight - 1;
        }
    }

    public void drawScrollingText(Graphics graphics, String[] lines)
    {
        // Text starts 175 pixels down and moves up one pixel per frame inside a 119 by 140 window.
        // With 20 lines of height 13 the scroll keeps going until the offset reaches screenHeight
        // + 260.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        fontHeight = font.getHeight();
        graphics.setClip(30, 35, 119, 140);
        int i = 175;
        graphics.setColor(0x944929);
        int scrollH = lines.length * fontHeight;
        for (int i1 = 0; i1 < lines.length; i1++)
        {
            graphics.drawString(lines[i1], centerX, i - scrollOffset, Graphics.TOP
                    | Graphics.HCENTER);
            i += fontHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The scroll advances here in paint, so it runs exactly as fast as frames are drawn.
        if (scrollOffset < screenHeight + scrollH) {
            scrollOffset++;
        } else {
            scrollDone = true;
        }
    }

    public void paintStatus(Graphics graphics)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        graphics.setColor(0x944929);
        int top = centerY - 60;
        // During the month change the old date slides down and the new one slides in from above
        // over fontHeight frames; only then is the new date committed and scrollDone set.
        if (subState == 26)
        {
            graphics.setClip(0, top, screenWidth, fontHeight);
            if (scrollOffset < fontHeight)
            {
                scrollOffset++;
                graphics.drawString(TextResources.monthNames[currentMonth] +
                        " " + currentYear, centerX, top + scrollOffset,
                        Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(TextResources.monthNames[nextMonth] +
                        " " + nextYear, centerX, top
                        + scrollOffset - fontHeight, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                scrollDone = true;
                currentMonth = nextMonth;
                currentYear = nextYear;
                graphics.drawString(TextResources.monthNames[currentMonth] +
                        " " + currentYear, centerX, top,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else
        {
            graphics.drawString(TextResources.monthNames[currentMonth] + " " + currentYear,
                    centerX, top, Graphics.TOP | Graphics.HCENTER);
        }
        int y1 = fontHeight + top;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(charFaceImage, centerX, y1, Graphics.TOP | Graphics.HCENTER);
        y1 += 60;
        graphics.drawString(TextResources.shortLabels[0] + " " + treasury[0],
                centerX, y1, Graphics.TOP | Graphics.HCENTER);
        // Shows the same land income nextTurn uses, without the bandits halving.
        int ownedValue = 0;
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == 0) {
                ownedValue += territoryValue[i];
            }
        }
        int y2 = y1 + fontHeight;
        graphics.drawString(TextResources.shortLabels[1] + " "
                + ownedValue, centerX, y2, Graphics.TOP
                | Graphics.HCENTER);
        int y3 = y2 + fontHeight;
        graphics.drawString(TextResources.shortLabels[13] + " " + gameScore, centerX, y3,
                Graphics.TOP | Graphics.HCENTER);
    }

    public void paintMenu(Graphics graphics)
    {
        int totalHeight;
        if (screenState == 12)
        {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            totalHeight = 1;
        } else
        {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            totalHeight = 1;
        }
        fontHeight = font.getHeight();
        graphics.setFont(font);
        textY = 0;
        // First pass measures the list: each row is one line, plus one more when it has a second
        // line, plus a one-pixel gap. The list is then centred, lowered by 5 pixels on normal
        // menus and by half of the 20-pixel title on the help menu.
        for (textIndex = 0; textIndex < menuItems.length;
                textIndex++)
        {
            textY += fontHeight;
            if (menuItems[textIndex][1] != "") {
                textY += fontHeight;
            }
            textY += totalHeight;
        }
        if (screenState == 12)
        {
            graphics.setColor(0x944929);
            graphics.drawString("Меню Помощи", centerX, 20,
                    Graphics.TOP | Graphics.HCENTER);
            textY = (screenHeight - textY + 20) / 2;
        } else
        {
            textY = (screenHeight - textY) / 2;
            textY += 5;
        }
        for (textIndex = 0; textIndex < menuItems.length;
                textIndex++)
        {
            // Enabled rows use the text colour, disabled rows grey and the cursor row the
            // selection colour, which wins.
            if (menuItems[textIndex][2] == "1") {
                graphics.setColor(0x944929);
            }
            if (menuItems[textIndex][2] == "0") {
                graphics.setColor(0xcccccc);
            }
            if (menuCursor == textIndex) {
                graphics.setColor(0x2928bd);
            }
            graphics.drawString(menuItems[textIndex][0], centerX, textY,
                    Graphics.TOP | Graphics.HCENTER);
            if (menuItems[textIndex][1] != "")
            {
                textY += fontHeight;
                graphics.drawString(menuItems[textIndex][1], centerX, textY,
                        Graphics.TOP | Graphics.HCENTER);
            }
            textY = textY + fontHeight + totalHeight;
        }
    }

    public void paintHighScores(Graphics graphics)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        graphics.setColor(0x944929);
        textY = 0;
        // Height of the title, a blank line and five rows, each line plus 3 pixels, used to centre
        // the table.
        for (textIndex = 0; textIndex < playerNames.length + 3;
                textIndex++)
        {
            textY += fontHeight;
            textY += 3;
        }
        textY = (screenHeight - textY) / 2;
        graphics.drawString(TextResources.shortLabels[14], centerX,
                textY, Graphics.TOP | Graphics.HCENTER);
        textY += fontHeight * 2;
        for (textIndex = 0; textIndex < playerNames.length;
                textIndex++)
        {
            // Scores are left-padded with zeros to six digits: 50 becomes 000050.
            String scoreText = Integer.toString(playerScores[textIndex]);
            String padding = "";
            for (int i = 0; i < 6 - scoreText.length();
                    i++)
            {
                padding = padding + "0";
            }
            padding = padding + scoreText;
            graphics.drawString(playerNames[textIndex], 70, textY, Graphics.TOP
                    | Graphics.RIGHT);
            graphics.drawString(padding, 80, textY, Graphics.TOP
                    | Graphics.LEFT);
            textY = textY + fontHeight + 3;
        }
        paintHint(graphics);
    }

    public void showNameForm()
    {
        // Swaps the display to the name form; hideNotify then pauses the canvas until the OK
        // command returns it.
        nameForm.setCommandListener(this);
        midlet.display.setCurrent(nameForm);
    }

    public void checkScore()
    {
        // Only a score above the lowest entry asks for a name; otherwise the high-score table
        // opens directly.
        if (gameScore > playerScores[playerScores.length - 1])
        {
            showNameForm();
        } else
        {
            screenState = 11;
            keysDown = 0;
        }
    }

    public void saveName()
    {
        // The new score replaces the lowest entry and the sort moves it into place.
        playerScores[playerScores.length - 1] = gameScore;
        playerNames[playerScores.length - 1] = nameField.getString();
        sortScores();
        saveSettings();
        screenState = 11;
        keysDown = 0;
    }

    public void sortScores()
    {
        int temp = 0;
        String tempS = null;
        // Bubble sort, highest score first, swapping names with their scores; equal scores keep
        // their order.
        for (int a = playerScores.length - 1; a >= 1; a--)
        {
            for (int b = 1; b <= a; b++)
            {
                if (playerScores[b - 1] < playerScores[b])
                {
                    temp = playerScores[b - 1];
                    tempS = playerNames[b - 1];
                    playerScores[b - 1] = playerScores[b];
                    playerNames[b - 1] = playerNames[b];
                    playerScores[b] = temp;
                    playerNames[b] = tempS;
                }
            }
        }
    }

    public void paintHint(Graphics graphics)
    {
        clipScreen(graphics);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setColor(0x2928bd);
        // Fixed-position prompt near the bottom, used by every screen that waits for fire.
        graphics.drawString(TextResources.exitGameLines[4], centerX, screenHeight - 33,
                Graphics.TOP | Graphics.HCENTER);
    }

    public void drawOptions(Graphics graphics, String[] labels, int top)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draws rows 0 to menuLast, marking the cursor row with angle brackets.
        for (int k = 0; k <= menuLast; k++)
        {
            if (k == menuCursor)
            {
                graphics.setColor(0x2928bd);
                graphics.drawString("> " + labels[k] + " <", centerX, top,
                        Graphics.TOP | Graphics.HCENTER);
            } else
            {
                graphics.setColor(0x944929);
                graphics.drawString(labels[k], centerX, top, Graphics.TOP | Graphics.HCENTER);
            }
            top += fontHeight;
        }
    }

    public void drawScroll(Graphics graphics, int rows)
    {
        // Clears to black and centres the scroll image.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(scrollImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static int randomInt(int max)
    {
        // Result lies in 0..max-1; a negative remainder is negated. max must not be 0.
        int a = random.nextInt() % max;
        if (a < 0) {
            a = -a;
        }
        return a;
    }

    public void applyNames()
    {
        // Restores the default names, then gives the player's lord (index 2, 3 or 0 for difficulty
        // 0, 1 or 2, which is what setupCountries puts in pick[0]) the name stored at index 10.
        for (int i = 0; i < TextResources.defaultLordNames.length; i++)
        {
            TextResources.lordNames[i] = TextResources.defaultLordNames[i];
            TextResources.shortLordNames[i] = TextResources.defaultShortNames[i];
        }
        if (difficulty == 0)
        {
            TextResources.lordNames[2] = TextResources.lordNames[10];
            TextResources.shortLordNames[2] = TextResources.shortLordNames[10];
        } else
        if (difficulty == 1)
        {
            TextResources.lordNames[3]
                    = TextResources.lordNames[10];
            TextResources.shortLordNames[3]
                    = TextResources.shortLordNames[10];
        } else if (difficulty == 2)
        {
            TextResources.lordNames[0]
                    = TextResources.lordNames[10];
            TextResources.shortLordNames[0]
                    = TextResources.shortLordNames[10];
        }
    }

    public void setupCountries(int side)
    {
        // side fixes the lord indices of rulers 0 to 2, with pick[0] the player's. Rulers 3 to 5
        // get distinct random indices: first from 4 to 7, then re-rolled from 4 to 8 until no two
        // match.
        int[] pick = new int[6];
        switch (side)
        {
            case 0:
                pick[0] = 0;
                pick[1] = 1;
                pick[2] = 2;
                break;

            case 1:
                pick[0] = 1;
                pick[1] = 3;
                pick[2] = 0;
                break;

            case 2:
                pick[0] = 2;
                pick[1] = 3;
                pick[2] = 1;
                break;

            case 3:
                pick[0] = 3;
                pick[1] = 0;
                pick[2] = 2;
                break;

            default:
                break;
        }
        pick[3] = randomInt(4) + 4;
        pick[4] = randomInt(4) + 4;
        pick[5] = randomInt(4) + 4;
        while (pick[3] == pick[4])
        {
            pick[4] = randomInt(5) + 4;
        }
        while (pick[3] == pick[5] || pick[4] == pick[5]) {
            pick[5] = randomInt(5) + 4;
        }
        // Each group draws its three home territories from its own homeCountries row without
        // repeats; taken marks rows already used.
        boolean[][] taken = new boolean[2][3];
        for (int i = 0; i < 6; i++)
        {
            int j = 0;
            if (i <= 2) {
                do {
                    j = randomInt(3);
                } while (taken[0][j]);
                setupRuler(pick[i], homeCountries[0][j], i);
                taken[0][j] = true;
                continue;
            }
            do {
                j = randomInt(3);
            } while (taken[1][j]);
            setupRuler(pick[i], homeCountries[1][j], i);
            taken[1][j] = true;
        }

        // resetGame runs last because it reads the homes set here.
        resetGame();
    }

    public void collectIncome(int ruler)
    {
        // Adds the ruler's land income, then spends part of half its treasury on a plan picked by
        // chance and by army size. Example: 7 income on 9 gold makes 16, budget 8; with 20 type-0
        // units pick is 0 to 4, and plan 2 buys 4 type-0 for 4 gold and 2 type-1 for the other 4.
        int n = 0;
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == ruler) {
                n += territoryValue[i];
            }
        }
        // Rulers without land get nothing and keep their troops as they are.
        if (n == 0) {
            return;
        }
        treasury[ruler] += n;
        int budget = treasury[ruler] >> 1;
        int pick = 0;
        // Small budgets or fewer than 15 type-0 units allow only nothing or plain type-0 units;
        // larger budgets open the mixed plans, and 20 or more open the type-3 and castle plans.
        if (budget < 4) {
            pick = randomInt(2);
        } else if (budget < 12) {
            if (armyPool[ruler][0] < 15) {
                pick = randomInt(2);
            } else {
                pick = randomInt(5);
            }
        } else if (budget < 20) {
            if (armyPool[ruler][0] < 15) {
                pick = randomInt(2);
            } else {
                pick = randomInt(6);
            }
        } else if (armyPool[ruler][0] < 15) {
            pick = randomInt(2);
        } else if (armyPool[ruler][3] <= 0) {
            // A rich ruler without any type-3 unit always buys one, so it can attack castles.
            pick = 5;
        } else {
            pick = randomInt(7);
        }
        switch (pick)
        {
            case 1:
                takeShare(ruler, 0, budget);
                break;

            case 2:
                int remainder = budget - takeShare(ruler, 0, budget >> 1);
                takeShare(ruler, 1, remainder);
                break;

            case 3:
                int affordable = takeShare(ruler, 2, budget);
                takeShare(ruler, 0, budget - affordable);
                break;

            case 4:
                int affordable2 = takeShare(ruler, 2, budget);
                takeShare(ruler, 1, budget - affordable2);
                break;

            case 5:
                int siege = takeShare(ruler, 3, fightCosts[3]);
                takeShare(ruler, 0, budget - siege);
                break;

            case 6:
                int rest = budget - takeShare(ruler, 4, fightCosts[4]);
                takeShare(ruler, 1, rest - takeShare(ruler, 0, rest >> 1));
                break;

            default:
                break;
        }
        distributeTroops(ruler);
    }

    public int takeShare(int ruler, int unitType, int budget)
    {
        // Buys as many units of the type as the budget covers and returns the gold spent, or 0
        // when even one is too dear.
        if (budget < fightCosts[unitType]) {
            return 0;
        }
        int n = budget / fightCosts[unitType];
        if (unitType <= 3) {
            armyPool[ruler][unitType] += n;
        }
        int spent = n * fightCosts[unitType];
        treasury[ruler] -= spent;
        // A castle is paid first and refunded when the ruler has no territory left to build on.
        if (unitType == 4 && !buildCastle(ruler)) {
            treasury[ruler] += spent;
            return 0;
        }
        return spent;
    }

    public boolean buildCastle(int ruler)
    {
        // Lists the ruler's castle-less territories, shuffles the list and builds on the first
        // entry found; false when none exists.
        int[] candidates = new int[18];
        for (int i = 0; i < 18; i++) {
            candidates[i] = -1;
            if (territoryOwner[i] == ruler && !hasCastle[i]) {
                candidates[i] = i;
            }
        }
        shuffle(candidates);
        int k = 0;
        for (k = 0; k < 18; k++) {
            if (candidates[k] >= 0) {
                break;
            }
        }
        if (k >= 18 || candidates[k] < 0) {
            return false;
        }
        hasCastle[candidates[k]] = true;
        return true;
    }

    public void distributeTroops(int ruler)
    {
        // Pools all garrisons of the ruler with its army and deals them out again. Example with 2
        // territories and 40 type-0 units: the army keeps 40 * 120 >> 8 = 18, home takes 11 of the
        // remaining 22, each territory gets 11 / 2 = 5, and the leftover 1 returns to the army
        // (19, 16, 5).
        int[] totalUnits = new int[4];
        int owned = 0;
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == ruler)
            {
                owned++;
                for (int j = 0; j < 4; j++) {
                    totalUnits[j] += troops[i][j];
                    troops[i][j] = 0;
                }
            }
        }
        // With no land there is nothing to spread, and the emptied totals are discarded.
        if (owned <= 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            totalUnits[i] += armyPool[ruler][i];
        }
        int[] perTerritory = new int[4];
        int shareIndex = owned >= 8 ? 7 : owned - 1;
        for (int i = 0; i < 4; i++)
        {
            armyPool[ruler][i] = totalUnits[i] * armyShare[shareIndex] >> 8;
            totalUnits[i] -= armyPool[ruler][i];
        }
        for (int i = 0; i < 4; i++)
        {
            troops[rulerCountry[ruler]][i] = totalUnits[i] >> 1;
            totalUnits[i] -= troops[rulerCountry[ruler]][i];
            perTerritory[i] = totalUnits[i] / owned;
        }
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == ruler) {
                for (int j = 0; j < 4; j++)
                {
                    troops[i][j] += perTerritory[j];
                    totalUnits[j] -= perTerritory[j];
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            armyPool[ruler][i] += totalUnits[i];
        }
    }

    public void shuffle(int[] a)
    {
        // Swaps two random slots once per element; the array's contents stay the same, only their
        // order changes.
        for (int i = 0; i < a.length; i++)
        {
            int x = randomInt(a.length);
            int y = randomInt(a.length);
            int tmp = a[x];
            a[x] = a[y];
            a[y] = tmp;
        }
    }

    public int countOwned(int ruler)
    {
        int n = 0;
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == ruler) {
                n++;
            }
        }
        return n;
    }

    public void startInvasion(int ruler)
    {
        // Collects, without repeats, every neighbour of the ruler's land that it does not own,
        // leaving out castles when it has no type-3 units, and attacks one at random.
        int[] candidates = new int[18];
        int nCandidates = 0;
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] != ruler) {
                continue;
            }
            for (int j = 0; j < 8; j++)
            {
                byte adjacent = adjacency[i][j];
                if (adjacent < 0 || territoryOwner[adjacent] == ruler) {
                    continue;
                }
                if (armyPool[ruler][3] <= 0 && hasCastle[adjacent]) {
                    continue;
                }
                boolean exists = false;
                for (int k = 0; k < nCandidates; k++) {
                    if (candidates[k] == adjacent) {
                        exists = true;
                    }
                }
                if (!exists) {
                    candidates[nCandidates++] = adjacent;
                }
            }
        }
        if (nCandidates == 0) {
            return;
        }
        selectedCountry = candidates[randomInt(nCandidates)];
        // The fight runs as subState 29 and returns to the computer round when done.
        subState = 29;
        idleTicks = 0;
        if (hasCastle[selectedCountry]) {
            // A castle gives the defender a random factor 1 to 4; open land gives 1.
            startFight(selectedCountry, ruler, randomInt(4) + 1);
        } else {
            startFight(selectedCountry, ruler, 1);
        }
        fightBlinkOn = false;
    }

    public void initArrays()
    {
        rulerIndex = new int[6];
        rulerCountry = new int[6];
        rulerStrength = new int[6];
        treasury = new int[6];
        armyPool = new int[6][4];
        armyCountry = new int[6];
        marchesLeft = new int[6];
    }

    public void sendArmyHome(int ruler)
    {
        armyCountry[ruler] = rulerCountry[ruler];
    }

    public void setupRuler(int index, int country, int ruler)
    {
        // Sets a ruler's lord, home, gold and marches, empties its army and gives the home
        // garrison 15 type-0 units.
        rulerIndex[ruler] = index;
        rulerCountry[ruler] = country;
        armyCountry[ruler] = country;
        treasury[ruler] = 10;
        armyPool[ruler][0] = 0;
        armyPool[ruler][1] = 0;
        armyPool[ruler][2] = 0;
        armyPool[ruler][3] = 0;
        troops[rulerCountry[ruler]][0] = 15;
        troops[rulerCountry[ruler]][1] = 0;
        troops[rulerCountry[ruler]][2] = 0;
        troops[rulerCountry[ruler]][3] = 0;
        marchesLeft[ruler] = 3;
        rulerStrength[ruler] = ruleSpeed[index];
    }

    public void initFightArrays()
    {
        fightForces = new int[2][4];
        battleScores = new int[2][4][4];
        tacticOrder = new int[2][3];
        fightRulers = new int[2];
        fightStrength = new int[2];
        fightTotal = new int[2];
        fightOrder = new int[2];
        fightLosses = new int[2][4];
    }

    public void startFight(int country, int ruler, int factor)
    {
        // Moves the attacker's whole field army and the target's garrison into the fight. The
        // defender's field army joins when it stands on the target, and is marked so it does not
        // invade this round.
        fightResult = 0;
        fightTarget = country;
        fightRulers[0] = ruler;
        fightRulers[1] = territoryOwner[country];
        for (int i = 0; i < 4; i++)
        {
            fightForces[0][i] = armyPool[fightRulers[0]][i];
            armyPool[fightRulers[0]][i] = 0;
            fightForces[1][i] = troops[country][i];
            troops[country][i] = 0;
            fightLosses[0][i] = 0;
            fightLosses[1][i] = 0;
        }
        if (fightRulers[1] >= 0 && armyCountry[fightRulers[1]] == fightTarget)
        {
            armyFought[fightRulers[1]] = true;
            for (int i = 0; i < 4; i++)
            {
                fightForces[1][i] += armyPool[fightRulers[1]][i];
                armyPool[fightRulers[1]][i] = 0;
            }
        }
        fightStrength[0] = rulerStrength[fightRulers[0]];
        // An unowned territory fights with strength 1.
        fightStrength[1] = fightRulers[1] >= 0 ? rulerStrength[fightRulers[1]]
                : 1;
        GameCanvas.battleFactor = factor;
        fightPhase = 0;
        // The help bonus applies only to attacks by the player.
        if (fightRulers[0] == 0 && robinHoodHelps)
        {
            fightBonus = fightForces[0][0] >> 1;
            if (fightBonus <= 1) {
                fightBonus = 2;
            }
            if (fightBonus > 50) {
                fightBonus = 50;
            }
            fightForces[0][0] += fightBonus;
        } else {
            fightBonus = 0;
        }
        // With the player involved the order menu opens on tactic 1; when defending the player's
        // home, row 0 (withdraw) is excluded by menuFirst.
        if (fightRulers[0] == 0 || fightRulers[1] == 0)
        {
            menuFirst = 0;
            if (fightRulers[1] == 0 && fightTarget == rulerCountry[fightRulers[1]]) {
                menuFirst = 1;
            }
            menuLast = 3;
            menuCursor = 1;
            combatMode = true;
            fightPeriod = 10;
            // A target with no defenders at all is taken without combat via phase 5.
            if (fightForces[1][0] == 0 && fightForces[1][1] == 0
                    && fightForces[1][2] == 0 && fightForces[1][3] == 0) {
                fightPhase = 5;
            }
        } else
        {
            combatMode = false;
        }
        // Both sides start with tactic 1.
        fightOrder[0] = 1;
        fightOrder[1] = 1;
        gotCapital = false;
        fightResult = 0;
        retreated = false;
    }

    public void computeFight()
    {
        // For each side and tactic 1 to 3, scores are units times battleWeights, the defender's
        // multiplied by battleFactor squared, then halved. Ten type-0 units score 30, 20 and 10
        // under tactics 1, 2 and 3.
        int[][] strength = new int[2][4];
        for (int side = 0; side < 2; side++)
        {
            fightTotal[side] = 0;
            for (int u = 1; u < 4; u++)
            {
                for (int k = 0; k < 4; k++)
                {
                    battleScores[side][u][k] = fightForces[side][k] * battleWeights[u][k];
                    if (side == 1)
                    {
                        battleScores[side][u][k] *= battleFactor * battleFactor;
                    }
                    battleScores[side][u][k] >>= 1;
                    strength[side][u] += battleScores[side][u][k];
                }
            }
            for (int u = 0; u < 4; u++) {
                fightTotal[side] += fightForces[side][u];
            }
        }
        // Computer sides rank their tactics by total score; when scores tie the previous order is
        // kept.
        for (int side = 0; side < 2; side++)
        {
            if (fightRulers[side] == 0) {
                continue;
            }
            if (strength[side][1] > strength[side][2] && strength[side][2] > strength[side][3])
            {
                tacticOrder[side][0] = 1;
                tacticOrder[side][1] = 2;
                tacticOrder[side][2] = 3;
                continue;
            }
            if (strength[side][1] > strength[side][3] && strength[side][3] > strength[side][2])
            {
                tacticOrder[side][0] = 1;
                tacticOrder[side][1] = 3;
                tacticOrder[side][2] = 2;
                continue;
            }
            if (strength[side][2] > strength[side][1] && strength[side][1] > strength[side][3])
            {
                tacticOrder[side][0] = 2;
                tacticOrder[side][1] = 1;
                tacticOrder[side][2] = 3;
                continue;
            }
            if (strength[side][2] > strength[side][3] && strength[side][3] > strength[side][1])
            {
                tacticOrder[side][0] = 2;
                tacticOrder[side][1] = 3;
                tacticOrder[side][2] = 1;
                continue;
            }
            if (strength[side][3] > strength[side][1] && strength[side][1] > strength[side][2])
            {
                tacticOrder[side][0] = 3;
                tacticOrder[side][1] = 1;
                tacticOrder[side][2] = 2;
                continue;
            }
            if (strength[side][3] > strength[side][2] && strength[side][2] > strength[side][1])
            {
                tacticOrder[side][0] = 3;
                tacticOrder[side][1] = 2;
                tacticOrder[side][2] = 1;
            }
        }
        // A computer side whose best tactic scores at least twice the enemy's head count keeps its
        // current order. A weaker side withdraws, unless it is the defender of an unowned
        // territory or of its own home, which instead picks a tactic by chance.
        for (int side = 0; side < 2; side++)
        {
            if (fightRulers[side] == 0 || strength[side][tacticOrder[side][0]] >= fightTotal[side == 0 ? 1 : 0] << 1) {
                continue;
            }
            if (fightRulers[1] >= 0 && (side == 0 || rulerCountry[fightRulers[1]] != fightTarget)) {
                fightOrder[side] = 0;
            } else {
                fightOrder[side] = pickTactic(fightStrength[side], tacticOrder[side]);
            }
        }
    }

    public int pickTactic(int speed, int[] order)
    {
        // With speed 1 the best tactic is taken 50% of the time, second 30%, third 20%; speed 2
        // gives 65/25/10 and speed 3 gives 80/15/5. Any other speed always takes the best.
        int a = randomInt(100);
        if (speed == 1)
        {
            if (a < 50) {
                return order[0];
            }
            if (a < 80) {
                return order[1];
            } else {
                return order[2];
            }
        }
        if (speed == 2)
        {
            if (a < 65) {
                return order[0];
            }
            if (a < 90) {
                return order[1];
            } else {
                return order[2];
            }
        }
        if (speed == 3)
        {
            if (a < 80) {
                return order[0];
            }
            if (a < 95) {
                return order[1];
            } else {
                return order[2];
            }
        } else
        {
            return order[0];
        }
    }

    public int resolveFight()
    {
        // Each unit type of a side gets intSqrt of its score under the chosen tactic as hits; a
        // score of 30 gives 5 hits.
        int[][] hits = new int[2][4];
        int side;
        for (side = 0; side < 2; side++) {
            for (int u = 0; u < 4; u++) {
                hits[side][u] = intSqrt(battleScores[side][fightOrder[side]][u]);
            }
        }
        int[][] casualties = new int[2][4];
        for (side = 0; side < 2; side++) {
            for (int u = 0; u < 4; u++) {
                for (int h = 0; h < hits[side][u]; h++)
                {
                    // Each hit does nothing for 0 to 50, one casualty for 51 to 90 and two for 91
                    // to 99.
                    int severity = randomInt(100);
                    int damage = 0;
                    if (severity > 50) {
                        damage++;
                    }
                    if (severity > 90) {
                        damage++;
                    }
                    if (damage > 0)
                    {
                        int other = side == 0 ? 1 : 0;
                        int targets = fightForces[other][0] + fightForces[other][1] + fightForces[other][2] + fightForces[other][3];
                        if (targets > 0)
                        {
                            // A damaging hit lands on an enemy unit type with chance proportional
                            // to its count; both sides' casualties are collected first and applied
                            // together, so the round is simultaneous.
                            int pick = randomInt(targets);
                            if (pick < fightForces[other][0]) {
                                casualties[other][0] += damage;
                            } else if (pick < fightForces[other][0] + fightForces[other][1]) {
                                casualties[other][1] += damage;
                            } else if (pick < fightForces[other][0] + fightForces[other][1] + fightForces[other][2]) {
                                casualties[other][2] += damage;
                            } else if (pick < fightForces[other][0] + fightForces[other][1] + fightForces[other][2] + fightForces[other][3]) {
                                casualties[other][3] += damage;
                            }
                        }
                    }
                }
            }
        }
        boolean[] alive = new boolean[2];
        for (side = 0; side < 2; side++) {
            for (int u = 0; u < 4; u++)
            {
                // fightLosses records how many actually died, since counts stop at 0.
                fightLosses[side][u] = fightForces[side][u];
                fightForces[side][u] -= casualties[side][u];
                if (fightForces[side][u] <= 0) {
                    fightForces[side][u] = 0;
                } else {
                    alive[side] = true;
                }
                fightLosses[side][u] -= fightForces[side][u];
            }
        }

        // If both sides are wiped out the attacker is reported as the winner.
        if (!alive[1]) {
            return 1;
        }
        if (!alive[0]) {
            return 2;
        }
        return 0;
    }

    // integer square root
    public int intSqrt(int number)
    {
        // Handles 0 directly and gives 1 for 1 and 2.
        if (number == 0) {
            return 0;
        }
        if (number < 3) {
            return 1;
        }
        // Bit-by-bit integer square root, trying each power of four from 4^14 down to 1 and
        // keeping the floor. For 10: at bit 4 res becomes 4 and num 6; at bit 1 it compares 5 with
        // 6, giving res 2 + 1 = 3.
        int res = 0;
        int num = number;

        for (int bit = 268435456; bit > 0; bit >>= 2)
        {
            int i = res + bit;
            res >>= 1;
            if (i <= num)
            {
                num -= i;
                res += bit;
            }
        }

        return res;
    }

    public void fightStep()
    {
        // Undefended territory: fire moves the attacker in, and taking a ruler's home hands over
        // all its land. Losing the player's home ends the campaign.
        if (fightPhase == 5) {
            if ((keysDown & 0x10) > 0)
            {
                territoryOwner[fightTarget] = fightRulers[0];
                armyCountry[fightRulers[0]] = fightTarget;
                for (int i = 0; i < 4; i++) {
                    armyPool[fightRulers[0]][i] = fightForces[0][i];
                }
                if (fightTarget == rulerCountry[0]) {
                    gotCapital = true;
                }
                if (fightRulers[1] >= 0
                        && rulerCountry[fightRulers[1]] == fightTarget) {
                    for (int i = 0; i < 18; i++) {
                        if (territoryOwner[i] == fightRulers[1]) {
                            territoryOwner[i] = fightRulers[0];
                        }
                    }
                }
                if (subState == 5)
                {
                    if (gotCapital) {
                        subState = 18;
                    } else {
                        subState = 27;
                    }
                } else {
                    if (gotCapital) {
                        subState = 18;
                    } else {
                        subState = 28;
                    }
                }
            }
            keysDown = 0;
            return;
        }
        // The intro waits for fire only in combat mode. A player attack with the help bonus shows
        // it first; a defence of a player castle shows the siege message first.
        if (fightPhase == 0)
        {
            if (combatMode && (keysDown & 0x10) <= 0) {
                return;
            }
            fightTimer = 0;
            fightPhase = 1;
            keysDown = 0;
            if (fightBonus > 0) {
                fightPhase = 4;
            } else if (fightRulers[1] == 0 && hasCastle[fightTarget]) {
                showEnemySiege(battleFactor);
            }
        }
        if (fightPhase == 4 && (keysDown & 0x10) > 0)
        {
            fightPhase = 1;
            keysDown = 0;
        }
        // Result display: computer fights close after 4 ticks, player fights on fire once
        // fightPeriod ticks have passed. Player attacks then start the computer round; everything
        // else returns to it.
        if (fightPhase == 3)
        {
            fightTimer++;
            if (!combatMode && fightTimer >= 4 || (keysDown & 0x10) > 0
                    && fightTimer >= fightPeriod)
            {
                if (combatMode && fightRulers[1] == 0) {
                    subState = 28;
                }
                if (subState == 5)
                {
                    if (gotCapital) {
                        subState = 18;
                    } else {
                        subState = 27;
                    }
                } else
                {
                    if (gotCapital) {
                        subState = 18;
                    } else {
                        subState = 28;
                    }
                }
            }
            keysDown = 0;
            return;
        }
        if (fightPhase == 1)
        {
            // The player may change the order at any time during the round; a fire press, seen
            // through lastKeyState because menuInput cleared the keys, stores the cursor row.
            menuInput();
            if (combatMode && (lastKeyState & 0x10) > 0)
            {
                int side = fightRulers[0] == 0 ? 0 : 1;
                fightOrder[side] = menuCursor;
                keysDown = 0;
            }
            // In combat mode a round resolves only after fightPeriod ticks.
            if (combatMode)
            {
                fightTimer++;
                if (fightTimer < fightPeriod) {
                    return;
                }
                fightTimer = 0;
            }
            computeFight();
            fightPeriod = 8;
            // Smaller armies get longer rounds so their losses are easier to follow.
            if (fightTotal[0] < 10 || fightTotal[1] < 10) {
                fightPeriod = 32;
            } else if (fightTotal[0] < 20 || fightTotal[1] < 20) {
                fightPeriod = 28;
            } else if (fightTotal[0] < 40 || fightTotal[1] < 40) {
                fightPeriod = 24;
            } else if (fightTotal[0] < 80 || fightTotal[1] < 80) {
                fightPeriod = 20;
            } else if (fightTotal[0] < 160 || fightTotal[1] < 160) {
                fightPeriod = 16;
            } else if (fightTotal[0] < 320 || fightTotal[1] < 320) {
                fightPeriod = 12;
            }
            // Both sides withdrawing leaves the territory unowned with a fresh garrison and sends
            // both armies home.
            if (fightOrder[0] == 0 && fightOrder[1] == 0)
            {
                territoryOwner[fightTarget] = -1;
                armyCountry[fightRulers[0]] = rulerCountry[fightRulers[0]];
                if (fightRulers[1] >= 0) {
                    armyCountry[fightRulers[1]] = rulerCountry[fightRulers[1]];
                }
                troops[fightTarget][0] = territoryStart[fightTarget];
                for (int i = 1; i < 4; i++) {
                    troops[fightTarget][i] = 0;
                }
                fightPhase = 3;
                fightTimer = 0;
                return;
            }
            // A withdrawal is taken as a defeat after one parting strike from the enemy.
            if (fightOrder[0] == 0)
            {
                retreat(0);
                fightResult = 2;
                fightPeriod = 10;
            } else
            if (fightOrder[1] == 0)
            {
                retreat(1);
                fightResult = 1;
                fightPeriod = 10;
            } else
            {
                fightResult = resolveFight();
            }
        }
        // Pause while the withdrawal shows; the result is applied once it ends.
        if (fightPhase == 2)
        {
            fightTimer++;
            if (combatMode && fightTimer < fightPeriod) {
                return;
            }
            fightPhase = 3;
            fightTimer = 0;
            for (int side = 0; side < 2; side++) {
                for (int u = 0; u < 4; u++) {
                    fightLosses[side][u] = 0;
                }
            }
        }
        if (fightResult > 0)
        {
            if (fightResult == 1)
            {
                // The attacker occupies the territory with its survivors as its field army; a
                // defending army there goes home with its survivors.
                territoryOwner[fightTarget] = fightRulers[0];
                armyCountry[fightRulers[0]] = fightTarget;
                if (fightRulers[1] >= 0 && armyCountry[fightRulers[1]] == fightTarget)
                {
                    sendArmyHome(fightRulers[1]);
                    for (int i = 0; i < 4; i++) {
                        armyPool[fightRulers[1]][i] = fightForces[1][i];
                    }
                }
                for (int i = 0; i < 4; i++) {
                    armyPool[fightRulers[0]][i] = fightForces[0][i];
                }
                if (fightTarget == rulerCountry[0]) {
                    gotCapital = true;
                }
                if (fightRulers[1] >= 0
                        && rulerCountry[fightRulers[1]] == fightTarget) {
                    for (int i = 0; i < 18; i++) {
                        if (territoryOwner[i] == fightRulers[1]) {
                            territoryOwner[i] = fightRulers[0];
                        }
                    }
                }
                // When the defender withdrew and its field army is no longer listed on the target,
                // its survivors join its home garrison.
                if (retreated && fightRulers[1] >= 0
                        && armyCountry[fightRulers[1]] != fightTarget) {
                    for (int i = 0; i < 4; i++) {
                        troops[rulerCountry[fightRulers[1]]][i] += fightForces[1][i];
                    }
                }
            } else if (fightResult == 2)
            {
                // A beaten attacker returns home and its survivors rejoin its army; the defender's
                // survivors go back to its army or to the garrison.
                sendArmyHome(fightRulers[0]);
                for (int i = 0; i < 4; i++) {
                    armyPool[fightRulers[0]][i] += fightForces[0][i];
                }
                if (fightRulers[1] >= 0 && armyCountry[fightRulers[1]] == fightTarget) {
                    for (int i = 0; i < 4; i++) {
                        armyPool[fightRulers[1]][i] = fightForces[1][i];
                    }
                } else if (fightRulers[1] >= 0 && armyCountry[fightRulers[1]] != fightTarget) {
                    for (int i = 0; i < 4; i++) {
                        troops[fightTarget][i] += fightForces[1][i];
                    }
                }
            }
            if (combatMode)
            {
                // A battle won by a computer side costs the player 25 points, not below 0; a
                // battle the player wins gives 50.
                if (fightResult == 1 && fightRulers[0] != 0 || fightResult == 2 && fightRulers[1] != 0)
                {
                    gameScore -= 25;
                    if (gameScore < 0) {
                        gameScore = 0;
                    }
                } else
                {
                    gameScore += 50;
                }
            }
            fightPhase = 3;
            fightTimer = 0;
            for (int side = 0; side < 2; side++) {
                for (int u = 0; u < 4; u++) {
                    fightLosses[side][u] = 0;
                }
            }

        }
    }

    public void retreat(int side)
    {
        // The side withdrawing takes one strike: the enemy's single highest score over tactics 1
        // to 3 and unit types gives the number of hits, rolled like a normal round but applied
        // only to this side.
        int enemy = side == 0 ? 1 : 0;
        int bestStrength = 0;
        int bestUnitType = 0;
        int bestTactic = 0;
        for (int tactic = 1; tactic < 4; tactic++)
        {
            for (int unitType = 0; unitType < 4; unitType++)
            {
                if (battleScores[enemy][tactic][unitType] > bestStrength)
                {
                    bestStrength = battleScores[enemy][tactic][unitType];
                    bestUnitType = unitType;
                    bestTactic = tactic;
                }
            }
        }

        int count = intSqrt(battleScores[enemy][bestTactic][bestUnitType]);
        int[] casualties = new int[4];
        for (int a = 0; a < count; a++)
        {
            int severity = randomInt(100);
            int damage = 0;
            if (severity > 50) {
                damage++;
            }
            if (severity > 90) {
                damage++;
            }
            if (damage > 0)
            {
                int total = fightForces[side][0] + fightForces[side][1]
                        + fightForces[side][2] + fightForces[side][3];
                if (total > 0)
                {
                    int pick = randomInt(total);
                    if (pick < fightForces[side][0]) {
                        casualties[0] += damage;
                    } else if (pick < fightForces[side][0] + fightForces[side][1]) {
                        casualties[1] += damage;
                    } else if (pick < fightForces[side][0] + fightForces[side][1]
                            + fightForces[side][2]) {
                        casualties[2] += damage;
                    } else if (pick < fightForces[side][0] + fightForces[side][1]
                            + fightForces[side][2] + fightForces[side][3]) {
                        casualties[3] += damage;
                    }
                }
            }
        }

        for (int i = 0; i < 4; i++)
        {
            fightLosses[side][i] = fightForces[side][i];
            fightForces[side][i] -= casualties[i];
            if (fightForces[side][i] <= 0) {
                fightForces[side][i] = 0;
            }
            fightLosses[side][i] -= fightForces[side][i];
        }
        fightPhase = 2;
        retreated = true;
    }

    public void paintFight(Graphics graphics)
    {
        // Computer fights are shown as the blinking map.
        if (!combatMode)
        {
            paintMap(graphics);
            return;
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        drawScroll(graphics, 0);
        graphics.setColor(0x944929);
        int top = 60;
        // Shows the capture message for an undefended territory, worded for the player or for a
        // computer attacker.
        if (fightPhase == 5)
        {
            int side = 0;
            if (fightRulers[0] == 0) {
                side = 3;
            }
            graphics.drawString(TextResources.fightIntroLines[5][side], centerX,
                    top, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.countryNames[fightTarget]
                    + ".", centerX, fontHeight
                    + top, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.fightIntroLines[5][2] + ".", centerX, top + (fontHeight << 1),
                    Graphics.TOP | Graphics.HCENTER);
            paintHint(graphics);
        } else if (fightPhase == 0)
        {
            // The intro text depends on who attacks whom, and mentions when the defender's field
            // army is present.
            int y1;
            if (fightRulers[1] == 0)
            {
                y1 = centerY - (fontHeight << 2);
                graphics.drawString(TextResources.fightIntroLines[0][0], centerX, y1,
                        Graphics.TOP | Graphics.HCENTER);
                int y2 = y1 + fontHeight;
                graphics.drawString(TextResources.countryNames[fightTarget],
                        centerX, y2, Graphics.TOP
                        | Graphics.HCENTER);
                int y3 = y2 + fontHeight;
                graphics.drawString(TextResources.fightIntroLines[0][1], centerX, y3,
                        Graphics.TOP | Graphics.HCENTER);
                int y4 = y3 + fontHeight;
                graphics.drawString(TextResources.fightIntroLines[0][2], centerX, y4,
                        Graphics.TOP | Graphics.HCENTER);
                int y5 = y4 + fontHeight;
                graphics.drawString(
                        TextResources.lordNames[rulerIndex[fightRulers[0]]]
                        + ".", centerX, y5, Graphics.TOP | Graphics.HCENTER);
                if (armyCountry[0] == fightTarget)
                {
                    int y6 = y5 + fontHeight;
                    graphics.drawString(
                            TextResources.fightIntroLines[2][0], centerX, y6,
                            Graphics.TOP | Graphics.HCENTER);
                    int y7 = y6 + fontHeight;
                    graphics.drawString(
                            TextResources.fightIntroLines[2][1], centerX, y7,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else
            if (fightRulers[0] == 0)
            {
                if (fightRulers[1] >= 0)
                {
                    y1 = centerY - (fontHeight << 2);
                    graphics.drawString(TextResources.fightIntroLines[1][0], centerX, y1,
                            Graphics.TOP | Graphics.HCENTER);
                    int y2 = y1 + fontHeight;
                    graphics.drawString(
                            TextResources.fightIntroLines[1][1], centerX, y2,
                            Graphics.TOP | Graphics.HCENTER);
                    int y3 = y2 + fontHeight;
                    graphics.drawString(
                            TextResources.lordNames[rulerIndex[fightRulers[1]]],
                            centerX, y3, Graphics.TOP
                            | Graphics.HCENTER);
                    int y4 = y3 + fontHeight;
                    graphics.drawString(
                            TextResources.fightIntroLines[1][2], centerX, y4,
                            Graphics.TOP | Graphics.HCENTER);
                    int y5 = y4 + fontHeight;
                    graphics.drawString(
                            TextResources.countryNames[fightTarget]
                            + ".", centerX, y5, Graphics.TOP
                            | Graphics.HCENTER);
                    if (armyCountry[fightRulers[1]] == fightTarget)
                    {
                        int y6 = y5 + fontHeight;
                        graphics.drawString(
                                TextResources.fightIntroLines[3][0], centerX,
                                y6, Graphics.TOP | Graphics.HCENTER);
                        int y7 = y6 + fontHeight;
                        graphics.drawString(
                                TextResources.fightIntroLines[3][1], centerX,
                                y7, Graphics.TOP | Graphics.HCENTER);
                    }
                } else
                {
                    y1 = centerY - (fontHeight << 1);
                    graphics.drawString(TextResources.fightIntroLines[4][0],
                            centerX, y1, Graphics.TOP | Graphics.HCENTER);
                    int y2 = y1 + fontHeight;
                    graphics.drawString(
                            TextResources.fightIntroLines[4][1], centerX, y2,
                            Graphics.TOP | Graphics.HCENTER);
                    int y3 = y2 + fontHeight;
                    graphics.drawString(TextResources.countryNames[fightTarget],
                            centerX, y3, Graphics.TOP
                            | Graphics.HCENTER);
                }
            }
            paintHint(graphics);
        } else if (fightPhase == 4)
        {
            int y1 = centerY - (fontHeight << 2);
            graphics.drawString(TextResources.robinHoodLines[3][0] + " "
                    + fightBonus, centerX, y1, Graphics.TOP | Graphics.HCENTER);
            int y2 = y1 + fontHeight;
            graphics.drawString(TextResources.robinHoodLines[3][1], centerX, y2,
                    Graphics.TOP | Graphics.HCENTER);
            int y3 = y2 + fontHeight;
            graphics.drawString(TextResources.robinHoodLines[3][2], centerX, y3,
                    Graphics.TOP | Graphics.HCENTER);
            int y4 = y3 + fontHeight;
            graphics.drawString(TextResources.robinHoodLines[3][3], centerX, y4,
                    Graphics.TOP | Graphics.HCENTER);
            paintHint(graphics);
        } else
        if (fightPhase == 1 || fightPhase == 2 || fightPhase == 3
                && fightTimer < fightPeriod)
        {
            // The player's column is always on the left, so a defending player shows side 1 there.
            int y1 = 40;
            int nameWidth = font.stringWidth(TextResources.unitTypeNames[3]);
            int side = fightRulers[0] == 0 ? 0 : 1;
            graphics.drawString(TextResources.shortLabels[7], nameWidth + 40,
                    y1, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(TextResources.shortLabels[8], screenWidth
                    - nameWidth, y1, Graphics.HCENTER
                    | Graphics.TOP);
            int y2 = fontHeight + y1;
            for (int i = 0; i < 4; i++)
            {
                graphics.drawString(TextResources.unitTypeNames[i], 30, y2,
                        Graphics.LEFT | Graphics.TOP);
                // The shown count adds back a fraction of the last losses that shrinks as
                // fightTimer nears fightPeriod. With 8 losses, period 16 and timer 4: (8 << 8) /
                // 16 = 128, times 12 is 1536, shifted back gives 6 extra.
                int gain0 = (fightLosses[0][i] << 8) / fightPeriod * (fightPeriod - fightTimer) >> 8;
                int gain1 = (fightLosses[1][i] << 8) / fightPeriod * (fightPeriod - fightTimer) >> 8;
                if (side == 0)
                {
                    graphics.drawString("" + (fightForces[0][i]
                            + gain0), nameWidth + 40, y2,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("" + (fightForces[1][i]
                            + gain1), screenWidth - nameWidth,
                            y2, Graphics.HCENTER | Graphics.TOP);
                } else
                {
                    graphics.drawString("" + (fightForces[0][i]
                            + gain0), screenWidth - nameWidth, y2,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("" + (fightForces[1][i]
                            + gain1), nameWidth + 40, y2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                y2 += fontHeight;
            }
            int y3 = y2 + fontHeight;
            // While rounds run the order menu shows, with the active order drawn again in green
            // over its row.
            if (fightPhase != 2 && !retreated)
            {
                int y4 = y3 - 5;
                drawOptions(graphics, TextResources.attackCommandLabels, y4);
                graphics.setColor(0x66ff66);
                graphics.drawString(
                        TextResources.attackCommandLabels[fightOrder[side]],
                        centerX, y4 + fontHeight * fightOrder[side], Graphics.TOP
                        | Graphics.HCENTER);
            } else if (fightResult == 1 && fightRulers[0] == 0
                    || fightResult == 2 && fightRulers[1] == 0)
            {
                graphics.drawString(TextResources.enemyRetreatLines[0], centerX, y3,
                        Graphics.TOP | Graphics.HCENTER);
                int y4 = y3 + fontHeight;
                graphics.drawString(TextResources.enemyRetreatLines[1], centerX, y4,
                        Graphics.TOP | Graphics.HCENTER);
            } else
            {
                graphics.drawString(TextResources.enemyRetreatLines[2], centerX, y3,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else
        if (fightPhase == 3)
        {
            // Final message 9 when the player's side won, 10 otherwise.
            int messageIndex = 9;
            if (fightResult == 1 && fightRulers[0] != 0 || fightResult == 2
                    && fightRulers[1] != 0) {
                messageIndex = 10;
            }
            graphics.drawString(TextResources.shortLabels[messageIndex], centerX, centerY,
                    Graphics.HCENTER | Graphics.TOP);
            paintHint(graphics);
        }
    }

    public void resetCastle()
    {
        castleState = 0;
    }

    public void castleStep()
    {
        // Fire on the intro starts six shots, resets the hits and loads the siege background after
        // dropping the previous one to free memory.
        if (castleState == 0)
        {
            if ((keysDown & 0x10) > 0)
            {
                castleOffset = randomInt(5) - 2;
                keysDown = 0;
                castleLives = 6;
                castleCount = 0;
                castleState = 2;
                loadMenu();
                castlePressed = false;
                castleTimer = 0;
                try
                {
                    backgroundImage = null;
                    System.gc();
                    backgroundImage = Image.createImage("/gfx/cat_bg.png");
                } catch (Exception exception) {
                }
            }
        } else if (castleState == 2)
        {
            // The first fire tick arms the shot, held ticks charge it, and release launches it.
            // keysDown is not cleared here so the held key stays visible.
            if ((keysDown & 0x10) > 0 && !castlePressed)
            {
                castlePressed = true;
            } else
            if ((keysDown & 0x10) > 0 && castlePressed)
            {
                castleTimer++;
                if (castleTimer > 48) {
                    castleTimer = 48;
                }
            } else
            if ((keysDown & 0x10) == 0 && castlePressed)
            {
                castleState = 3;
                ballY = 80;
                ballRising = true;
                // Timing windows with castleCount c: below 20 - c is short, 20 - c to 32 - c hits,
                // above that is long. With two hits the window is 18 to 30 ticks.
                if (castleTimer < 20 - castleCount) {
                    ballAimY = 50;
                } else if (castleTimer >= 20 - castleCount && castleTimer <= 32
                        - castleCount) {
                    ballAimY = 25 + castleCount * 5;
                } else if (castleTimer > 32 - castleCount) {
                    ballAimY = 0;
                }
            }
        } else
        if (castleState == 3)
        {
            // The ball moves 3 pixels per tick from y 80 up to its apex, then down to its landing
            // height: short 50 then 80, hit 25 + 5c then 50 + 5c, long 0 then 40.
            if (ballRising)
            {
                ballY -= 3;
                if (ballY <= ballAimY)
                {
                    ballRising = false;
                    if (castleTimer < 20 - castleCount) {
                        ballAimY = 80;
                    } else if (castleTimer >= 20 - castleCount && castleTimer <= 32
                            - castleCount) {
                        ballAimY = 50 + castleCount * 5;
                    } else if (castleTimer > 32 - castleCount) {
                        ballAimY = 40;
                    }
                }
            }
            if (!ballRising)
            {
                ballY += 3;
                if (ballY >= ballAimY)
                {
                    if (castleTimer < 20 - castleCount) {
                        castleResult = -1;
                    } else if (castleTimer >= 20 - castleCount && castleTimer <= 32
                            - castleCount) {
                        castleResult = 0;
                    } else if (castleTimer > 32 - castleCount) {
                        castleResult = 1;
                    }
                    castleState = 4;
                    landTimer = 0;
                    // A hit counts towards weakening the defence and scores 10.
                    if (castleResult == 0)
                    {
                        castleCount++;
                        gameScore += 10;
                    }
                }
            }
        } else if (castleState == 4)
        {
            // Pause of 16 ticks before the result shows.
            landTimer++;
            if (landTimer >= 16) {
                castleState = 5;
            }
        }
        if (castleState == 5)
        {
            if ((keysDown & 0x10) > 0)
            {
                keysDown = 0;
                castleLives--;
                // Six shots in all; the last one leads to the summary.
                if (castleLives == 0)
                {
                    castleState = 6;
                } else
                {
                    castleState = 2;
                    loadMenu();
                    castlePressed = false;
                    castleTimer = 0;
                    castleOffset = randomInt(5) - 2;
                }
                keysDown = 0;
            }
        } else if (castleState == 6)
        {
            if ((keysDown & 0x10) > 0)
            {
                keysDown = 0;
                // Each two hits lower the defender factor by one: 0 hits give 4, 6 hits give 1.
                startFight(selectedCountry, 0, 4 - castleCount / 2);
                subState = 5;
            }
        } else
        if (castleState == 7) {
            // After the enemy siege message the fight continues as subState 5.
            if ((keysDown & 0x10) > 0)
            {
                subState = 5;
                keysDown = 0;
            }
        }
    }

    public void paintCastle(Graphics graphics)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Shows the intro, the catapult scene while charging or flying, the shot result or the
        // siege summary.
        drawScroll(graphics, 40);
        clipScreen(graphics);
        graphics.setColor(0x944929);
        int top = 60;
        if (castleState == 0)
        {
            graphics.drawString(TextResources.catapultLines[0][0], centerX,
                    top + 10, Graphics.TOP | Graphics.HCENTER);
            int y1 = top + fontHeight;
            graphics.drawString(TextResources.catapultLines[0][1], centerX,
                    y1 + 10, Graphics.TOP | Graphics.HCENTER);
            int y2 = y1 + fontHeight;
            graphics.drawString(TextResources.countryNames[selectedCountry] + ".", centerX,
                    y2 + 10, Graphics.TOP | Graphics.HCENTER);
            paintHint(graphics);
            return;
        }
        if (castleState == 2 || castleState == 3 || castleState == 4)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            paintCatapult(graphics);
            return;
        }
        if (castleState == 5)
        {
            int y1 = top + 20;
            if (castleResult < 0)
            {
                graphics.drawString(TextResources.catapultLines[2][0], centerX, y1,
                        Graphics.TOP | Graphics.HCENTER);
                int y2 = y1 + fontHeight;
                graphics.drawString(TextResources.catapultLines[2][1], centerX, y2,
                        Graphics.TOP | Graphics.HCENTER);
            } else
            if (castleResult == 0)
            {
                graphics.drawString("Прекрасно", centerX, y1,
                        Graphics.TOP | Graphics.HCENTER);
            } else
            {
                graphics.drawString(TextResources.catapultLines[1][0], centerX, y1,
                        Graphics.TOP | Graphics.HCENTER);
                int y2 = y1 + fontHeight;
                graphics.drawString(TextResources.catapultLines[1][1], centerX, y2,
                        Graphics.TOP | Graphics.HCENTER);
            }
            paintHint(graphics);
            return;
        }
        if (castleState == 6 || castleState == 7)
        {
            int lineIndex = 0;
            if (castleState == 7) {
                lineIndex = 7;
            }
            graphics.drawString(TextResources.castleSiegeLines[lineIndex], centerX, top,
                    Graphics.TOP | Graphics.HCENTER);
            int y2 = top + fontHeight;
            // castleSiegeLines[3 + castleCount / 2] matches the defender factor the fight will
            // use.
            graphics.drawString(
                    TextResources.castleSiegeLines[3 + castleCount / 2],
                    centerX, y2, Graphics.TOP | Graphics.HCENTER);
            int y3 = y2 + fontHeight;
            graphics.drawString(TextResources.castleSiegeLines[1], centerX, y3,
                    Graphics.TOP | Graphics.HCENTER);
            int y4 = y3 + fontHeight;
            graphics.drawString(TextResources.castleSiegeLines[2], centerX, y4,
                    Graphics.TOP | Graphics.HCENTER);
            paintHint(graphics);
        }
    }

    public void paintCatapult(Graphics graphics)
    {
        // shift centres the 134-pixel-high scene vertically; every y in the scene tables is
        // relative to it.
        int shift = centerY - 67;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (castleCount > 0)
        {
            // Wall damage frames are 16 pixels wide; hit n shows frame n - 1.
            graphics.setClip(80, 51 + shift, 16, 33);
            graphics.drawImage(wallImage, 80 - (castleCount - 1) * 16, 51 + shift,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (castleState == 2)
        {
            // The arm and loaded ball move with the charge level, castleTimer / 8, which the cap
            // at 48 keeps at 6 or below.
            int slot = castleTimer >> 3;
            int slotX = chargeSlots[slot][0];
            int slotY = chargeSlots[slot][1];
            graphics.setClip(slotX + 4, slotY + shift,
                    catapultSprites[1][2], catapultSprites[1][3]);
            graphics.drawImage(armBallImage, slotX + 4 - catapultSprites[1][0],
                    slotY + shift, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(slotX + catapultSprites[0][0],
                    slotY + catapultSprites[0][1] + shift,
                    catapultSprites[0][2], chargeSlots[slot][2]);
            graphics.drawImage(armBallImage, slotX
                    + catapultSprites[0][0], slotY + catapultSprites[0][1]
                    + shift, Graphics.TOP | Graphics.LEFT);
        } else if (castleState == 3 || castleState == 4)
        {
            int baseX = chargeSlots[0][0];
            int baseY = chargeSlots[0][1];
            graphics.setClip(baseX + catapultSprites[0][0],
                    baseY + catapultSprites[0][1] + shift,
                    catapultSprites[0][2], catapultSprites[0][3]);
            graphics.drawImage(armBallImage, baseX + catapultSprites[0][0],
                    baseY + catapultSprites[0][1] + shift,
                    Graphics.TOP | Graphics.LEFT);
            int spriteRow;
            // The ball sprite switches from row 1 to 2 above y 45 while rising and uses row 3
            // while falling.
            if (ballRising)
            {
                if (ballY < 45) {
                    spriteRow = 2;
                } else {
                    spriteRow = 1;
                }
            } else {
                spriteRow = 3;
            }
            int ballX = 84;
            graphics.setClip(ballX, ballY + shift,
                    catapultSprites[spriteRow][2], catapultSprites[spriteRow][3]);
            graphics.drawImage(armBallImage, ballX - catapultSprites[spriteRow][0],
                    ballY + shift - catapultSprites[spriteRow][1],
                    Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < castleLives - 1; i++)
        {
            int row = 2;
            graphics.setClip(ballPositions[i][0], ballPositions[i][1]
                    + shift, catapultSprites[row][2], catapultSprites[row][3]);
            graphics.drawImage(armBallImage, ballPositions[i][0]
                    - catapultSprites[row][0], ballPositions[i][1] + shift,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void initJouArrays()
    {
        jouCandidates = new int[6];
        jouNames = new String[6];
        jouOut = new boolean[6];
        soldierHealth = new int[18];
        soldierNames = new String[18];
    }

    public void startTournament(int ruler)
    {
        // A positive ruler means a rival hosts and opens the rival intro; otherwise the player's
        // own tournament opens.
        if (ruler > 0)
        {
            jouState = 10;
            jouRuler = ruler;
        } else
        {
            jouState = 0;
        }
        try
        {
            backgroundImage = null;
            System.gc();
            backgroundImage = Image.createImage("/gfx/jou_bg1.png");
        } catch (Exception exception2) {
        }
        keysDown = 0;
    }

    public void resetJou()
    {
        // Random starting aim: angle -16..16 and height -10..10.
        jouAngle = randomInt(33) - 16;
        jouHeight = randomInt(21) - 10;
        jouFrameIndex = 0;
        jouFrameTimer = 0;
        jouTicks = 0;
    }

    public void jouStep()
    {
        // Fire on either intro marks the player as out of the opponent list and builds the first
        // opponent list.
        if (jouState == 0 || jouState == 10)
        {
            if ((keysDown & 0x10) > 0)
            {
                jouOut[0] = true;
                for (int i = 1; i < 6; i++) {
                    jouOut[i] = false;
                }
                resetRound();
                jouRound = 0;
                keysDown = 0;
            }
        } else
        if (jouState == 1)
        {
            chooseOpponent();
        } else
        if (jouState == 2)
        {
            chooseOpponent();
        } else
        if (jouState == 3)
        {
            moveCursor();
        } else
        if (jouState == 7)
        {
            // Fire starts the ride with a fresh random aim.
            if ((keysDown & 0x10) > 0)
            {
                resetJou();
                jouState = 4;
                keysDown = 0;
            }
        } else
        if (jouState == 4)
        {
            jouMove();
        } else if (jouState == 8)
        {
            // The aim is judged once when the ride ends; the outcome scene then places both riders
            // for their approach.
            if (hitJou()) {
                jouWinFlag = true;
            } else {
                jouWinFlag = false;
            }
            keysDown = 0;
            jouRightX = 124;
            jouRightY = 71;
            jouLeftX = -38;
            jouLeftY = 77;
            jouArmX = 61;
            jouArmY = 76;
            jouLeftSprite = 0;
            jouRightSprite = 2;
            jouTicks = 0;
            jouState = 11;
            try
            {
                backgroundImage = null;
                System.gc();
                backgroundImage = Image.createImage("/gfx/jou_bg2.png");
            } catch (Exception exception2) {
            }
        } else
        if (jouState == 11)
        {
            // Riders move 2 pixels per tick towards each other; at left x 36, 37 ticks in, the
            // loser's pose changes, and the falling piece slides after a win.
            jouTicks++;
            if (jouTicks > 0)
            {
                jouTicks = 0;
                jouLeftX += 2;
                jouRightX -= 2;
                if (jouLeftX == 36) {
                    if (jouWinFlag) {
                        jouLeftSprite = 1;
                    } else {
                        jouRightSprite = 3;
                    }
                }
                if (jouLeftSprite == 1)
                {
                    if (jouArmX > 40) {
                        jouArmX--;
                    }
                    if (jouArmY < 110) {
                        jouArmY += 3;
                    }
                }
                // Once the left rider leaves the screen the stake changes hands: favour up to 5 or
                // the opponent's land on a win, favour down or the player's land on a loss.
                if (jouLeftX > screenWidth)
                {
                    if (jouWinFlag)
                    {
                        jouOut[jouChoice] = true;
                        if (jouForFame) {
                            if (favour < 5) {
                                favour++;
                            }
                        } else {
                            territoryOwner[jouOpponentLand] = 0;
                        }
                        jouState = 9;
                    } else
                    {
                        if (jouForFame) {
                            if (favour > 0) {
                                favour--;
                            }
                        } else {
                            territoryOwner[jouPlayerLand] = jouChoice;
                        }
                        jouState = 6;
                    }
                }
            }
        } else if (jouState == 9)
        {
            if ((keysDown & 0x10) > 0)
            {
                // After a win the list is rebuilt without the beaten ruler; up to three duels
                // while opponents remain.
                resetRound();
                jouRound++;
                if (jouRound < 3 && jouCount > 0)
                {
                    try
                    {
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = Image.createImage("/gfx/jou_bg1.png");
                    } catch (Exception exception3) {
                    }
                    jouState = 1;
                } else {
                    jouState = 5;
                }
                keysDown = 0;
            }
        } else
        if ((jouState == 6 || jouState == 5) && (keysDown & 0x10) > 0)
        {
            // The tournament ends the month through aiMove.
            aiMove();
            keysDown = 0;
        }
    }

    public void paintJouFrame(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Same vertical centring as the catapult scene.
        int shift = centerY - 67;
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(jouRightX, jouRightY + shift, jouSprites[jouRightSprite][2],
                jouSprites[jouRightSprite][3]);
        graphics.drawImage(jouImage, jouRightX, jouRightY + shift - jouSprites[jouRightSprite][1],
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(jouLeftX, jouLeftY + shift, jouSprites[jouLeftSprite][2],
                jouSprites[jouLeftSprite][3]);
        graphics.drawImage(jouImage, jouLeftX, jouLeftY + shift - jouSprites[jouLeftSprite][1],
                Graphics.TOP | Graphics.LEFT);
        // The falling piece's clip is shortened so it stops at y 208 as it slides down.
        if (jouLeftSprite == 1)
        {
            if (jouArmY + jouSprites[4][2] >= 208) {
                graphics.setClip(jouArmX, jouArmY
                        + shift, jouSprites[4][2], jouSprites[4][2] - (jouArmY + jouSprites[4][2] - 208));
            } else {
                graphics.setClip(jouArmX, jouArmY
                        + shift, jouSprites[4][2], jouSprites[4][3]);
            }
            graphics.drawImage(jouImage, jouArmX, jouArmY + shift
                    - jouSprites[4][1], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paintJouGame(Graphics graphics)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        // Riding and hit-test frames clear the screen first.
        if (jouState == 4 || jouState == 8)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x944929);
        }
        if (jouState == 10)
        {
            graphics.setColor(0x944929);
            graphics.drawString(TextResources.lordNames[rulerIndex[jouRuler]],
                    centerX, 65, Graphics.TOP | Graphics.HCENTER);
            drawLines(graphics, TextResources.rivalTournamentLines, 65 + fontHeight, 0x944929, fontHeight);
            paintHint(graphics);
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int top = 40;
        if (jouState == 0)
        {
            drawLines(graphics, TextResources.hostTournamentLines, top + 30, 0x944929, fontHeight);
            paintHint(graphics);
        } else
        if (jouState == 1)
        {
            drawLines(graphics, TextResources.duelOpponentLines, top, 0x944929, fontHeight);
            drawOptions(graphics, jouNames, top + fontHeight * 4);
        } else if (jouState == 2)
        {
            drawLines(graphics, TextResources.duelModeLines, top, 0x944929, fontHeight);
            drawOptions(graphics, TextResources.duelStakeLabels,
                    top + fontHeight * 3);
        } else if (jouState == 3)
        {
            paintMap(graphics);
        } else if (jouState == 7)
        {
            textY = 65;
            graphics.setColor(0x944929);
            graphics.drawString(
                    TextResources.duelIntroLines[0], centerX, textY,
                    Graphics.TOP | Graphics.HCENTER);
            textY += fontHeight;
            graphics.drawString(
                    TextResources.lordNames[rulerIndex[jouChoice]], centerX,
                    textY, Graphics.TOP | Graphics.HCENTER);
            textY += fontHeight;
            if (jouForFame)
            {
                graphics.drawString(TextResources.duelIntroLines[1], centerX,
                        textY, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                graphics.drawString(TextResources.duelIntroLines[2]
                        + TextResources.countryNames[jouOpponentLand] + ".",
                        centerX, textY, Graphics.TOP
                        | Graphics.HCENTER);
                textY += fontHeight;
                graphics.drawString(TextResources.duelIntroLines[3], centerX,
                        textY, Graphics.TOP | Graphics.HCENTER);
                textY += fontHeight;
                graphics.drawString(TextResources.duelIntroLines[2]
                        + TextResources.countryNames[jouPlayerLand] + ".",
                        centerX, textY, Graphics.TOP
                        | Graphics.HCENTER);
            }
            paintHint(graphics);
        } else
        if (jouState == 4 || jouState == 8)
        {
            paintJouScene(graphics);
        } else if (jouState == 11)
        {
            paintJouFrame(graphics);
        } else
        {
            if (jouState == 9)
            {
                graphics.setColor(0x944929);
                graphics.drawString("Well done, Sire!", centerX, top + 30, Graphics.TOP
                        | Graphics.HCENTER);
            } else
            if (jouState == 6)
            {
                drawLines(graphics, TextResources.duelLostLines, top + 30, 0x944929, fontHeight);
            } else
            if (jouState == 5)
            {
                drawLines(graphics, TextResources.otherLordsLines, top + 30, 0x944929, fontHeight);
            }
            paintHint(graphics);
        }
    }

    public void paintJouScene(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The background, rider and lance wedge all bob by jouOffsetY inside a clip 10 pixels in
        // from the top and bottom.
        int shift = centerY - 67;
        int clipTop = 10;
        int clipHeight = screenHeight - 20;
        graphics.setClip(0, clipTop, screenWidth, clipHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, jouOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
        int frame = jouPath[jouFrameIndex][2] + jouPhase;
        int spriteWidth = knightFrames[frame][2];
        int spriteHeight = knightFrames[frame][3];
        int spriteX = knightFrames[frame][0];
        int drawY = shift + jouPath[jouFrameIndex][1] + jouOffsetY;
        // A rider frame reaching past the clip bottom is cut to the visible part.
        if (drawY + spriteHeight > clipHeight) {
            graphics.setClip(jouPath[jouFrameIndex][0], drawY, spriteWidth, clipHeight
                    - drawY + clipTop);
        } else {
            graphics.setClip(jouPath[jouFrameIndex][0], drawY, spriteWidth, spriteHeight);
        }
        graphics.drawImage(jouImage, jouPath[jouFrameIndex][0] - spriteX, drawY,
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, clipTop, screenWidth, clipHeight);
        graphics.setColor(0x944929);
        // The wedge is a 10-degree slice of a 300-pixel circle whose box starts at (-90 +
        // jouAngle, jouHeight + jouOffsetY - 20); hitJou tests that circle's centre.
        graphics.fillArc(-90 + jouAngle, jouHeight + jouOffsetY - 20, 300, 300, 310 - jouAngle / 2, 10);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void jouMove()
    {
        // Held up and down push jouSwingX and left and right push jouSwingY, up to 10 either way;
        // released keys let them drift back by one per tick.
        if ((keysDown & 1) > 0)
        {
            jouSwingX--;
            if (jouSwingX < -10) {
                jouSwingX = -10;
            }
        } else
        if ((keysDown & 4) > 0)
        {
            jouSwingX++;
            if (jouSwingX > 10) {
                jouSwingX = 10;
            }
        } else
        if (jouSwingX < 0)
        {
            jouSwingX++;
        } else if (jouSwingX > 0) {
            jouSwingX--;
        }
        if ((keysDown & 2) > 0)
        {
            jouSwingY--;
            if (jouSwingY < -10) {
                jouSwingY = -10;
            }
        } else
        if ((keysDown & 8) > 0)
        {
            jouSwingY++;
            if (jouSwingY > 10) {
                jouSwingY = 10;
            }
        } else if (jouSwingY < 0)
        {
            jouSwingY++;
        } else if (jouSwingY > 0) {
            jouSwingY--;
        }
        jouPhaseTimer++;
        if (jouPhaseTimer > 5)
        {
            jouPhaseTimer = 0;
            if (jouPhase == 0) {
                jouPhase = 1;
            } else {
                jouPhase = 0;
            }
        }
        // One path step every five ticks; the end of the path triggers the hit test.
        jouFrameTimer++;
        if (jouFrameTimer > 4)
        {
            jouFrameTimer = 0;
            jouFrameIndex++;
            if (jouFrameIndex >= jouPath.length)
            {
                jouState = 8;
                jouFrameIndex = jouPath.length - 1;
            }
        }
        if (jouOffsetUp)
        {
            jouOffsetY--;
            if (jouOffsetY <= 0) {
                jouOffsetUp = false;
            }
        } else
        {
            jouOffsetY++;
            if (jouOffsetY >= 10) {
                jouOffsetUp = true;
            }
        }
        // Random jitter of -1, 0 or 1 on every aim value each tick makes the aim wander even
        // without keys.
        jouSwingX += randomInt(3) - 1;
        jouSwingY += randomInt(3) - 1;
        jouHeight += randomInt(3) - 1;
        jouAngle += randomInt(3) - 1;
        jouHeight += jouSwingX;
        if (jouHeight < -14) {
            jouHeight = -14;
        }
        if (jouHeight > 14) {
            jouHeight = 14;
        }
        jouAngle += jouSwingY;
        if (jouAngle < -14) {
            jouAngle = -14;
        }
        if (jouAngle > 14) {
            jouAngle = 14;
        }
    }

    public void resetRound()
    {
        // Lists every computer ruler with land not yet beaten, and puts the cursor on the first
        // one.
        jouCount = 0;
        for (int i = 1; i < 6; i++) {
            if (countOwned(i) > 0 && !jouOut[i])
            {
                jouNames[jouCount] = TextResources.lordNames[rulerIndex[i]];
                jouCandidates[jouCount++] = i;
            }
        }
        menuFirst = 0;
        menuLast = jouCount - 1;
        menuCursor = 0;
        jouState = 1;
        jouStepCount = 0;
        jouFrame = 0;
        jouSpeed = 0;
        jouPlayer = 0;
        jouWon = false;
        drawSplash = 0;
        soldierTick = 0;
    }

    public void chooseOpponent()
    {
        // Up or left moves back, down or right forward, with wrapping.
        if ((keysDown & 1) <= 0 && (keysDown & 2) <= 0)
        {
            if ((keysDown & 4) > 0 || (keysDown & 8) > 0)
            {
                menuCursor++;
                if (menuCursor > menuLast) {
                    menuCursor = menuFirst;
                }
            }
        } else
        {
            menuCursor--;
            if (menuCursor < menuFirst) {
                menuCursor = menuLast;
            }
        }
        if ((keysDown & 0x10) > 0)
        {
            if (jouState == 1)
            {
                jouChoice = jouCandidates[menuCursor];
                // Land can be staked only when both sides own more than one territory, since homes
                // are never staked; otherwise the duel is for favour.
                if (countOwned(jouChoice) != 1 && countOwned(0) != 1)
                {
                    jouState = 2;
                    menuFirst = 0;
                    menuLast = 1;
                    menuCursor = 0;
                } else
                {
                    jouForFame = true;
                    jouState = 7;
                }
            } else if (jouState == 2)
            {
                // Row 0 chooses land, row 1 favour.
                if (menuCursor == 0)
                {
                    jouForFame = false;
                    jouState = 3;
                } else
                {
                    jouForFame = true;
                    jouState = 7;
                }
            }
        }
        keysDown = 0;
    }

    public boolean hitJou()
    {
        // Centre of the wedge's circle. The test reduces to jouAngle from -9 to 1 and jouHeight
        // from 1 to 11, whatever the bob.
        int x = -90 + jouAngle + 150;
        int y = jouHeight + jouOffsetY - 20 + 150;
        if (x > 50 && x < 62 && y > 130 + jouOffsetY && y < 142 + jouOffsetY)
        {
            gameScore += 20;
            return true;
        } else
        {
            return false;
        }
    }

    public void startRaid(int family, int ruler)
    {
        // A positive family starts a rescue offer against the given captor with a random captive
        // title; otherwise the player chooses a raid target.
        if (family > 0)
        {
            ladyFamily = family;
            raidTarget = rulerCountry[family];
            raidState = 7;
            raidTitle = TextResources.captiveLadies[randomInt(4)];
            menuFirst = 0;
            menuLast = 1;
            menuCursor = 0;
            raidRuler = ruler;
        } else
        {
            raidState = 0;
            raidTarget = -1;
            ladyFamily = -1;
        }
        keysDown = 0;
        raidTick = 0;
        raidGold = 0;
        pauseTicks = 0;
        raidRound = -1;
        // Health starts at 55 so the first round's +35 gives 90; with help active it is set to the
        // full 112 afterwards.
        healthBar = 55;
        nextRaidRound();
        ownCastleChosen = false;
        if (robinHoodHelps) {
            healthBar = 112;
        }
    }

    public void nextRaidRound()
    {
        // Rounds 0 to 2 each load their own background after dropping the previous image.
        raidRound++;
        try
        {
            backgroundImage = null;
            System.gc();
            if (raidRound == 0) {
                backgroundImage = Image.createImage("/gfx/raid_bg1.png");
            }
            if (raidRound == 1) {
                backgroundImage = Image.createImage("/gfx/raid_bg2.png");
            }
            if (raidRound == 2) {
                backgroundImage = Image.createImage("/gfx/raid_bg3.png");
            }
        } catch (Exception exception) {
        }
        // After the third round a rescue gives the player the family's land; a plain raid takes
        // the whole treasury of the raided ruler.
        if (raidRound >= 3)
        {
            raidRound = 2;
            if (raidTarget > 0)
            {
                raidState = 6;
                claimRaidTerritories();
                ladyRescued = true;
            } else
            {
                raidGold = treasury[raidRuler];
                treasury[raidRuler] = 0;
                treasury[0] += raidGold;
                raidState = 4;
            }
            keysDown = 0;
            return;
        }
        playerAction = 0;
        playerX = 10;
        playerY = 120;
        playerFrame = 0;
        raidPose = 0;
        targetX = screenWidth - 60;
        targetY = 120;
        targetFrame = 0;
        enemyHealth = 112;
        // Enemy health is 112 each round and a player blow removes 7, 5 and then 3, so later
        // rounds need 16, 23 and 38 blows.
        if (raidRound == 0) {
            attackStep = 7;
        }
        if (raidRound == 1) {
            attackStep = 5;
        }
        if (raidRound == 2) {
            attackStep = 3;
        }
        // Each round restores 35 health, up to 112.
        healthBar += 35;
        if (healthBar > 112) {
            healthBar = 112;
        }
        if (raidRound == 2) {
            targetY = 92;
        }
    }

    public void raidStep()
    {
        // Fire is sampled before any branch clears the keys.
        int fire = (keysDown & 0x10) > 0 ? 1 : 0;
        if (raidState == 7)
        {
            raidChoice();
            keysDown = 0;
        } else if (raidState == 0)
        {
            moveCursor();
            blinkTimer++;
            if (blinkTimer > 12)
            {
                blinkTimer = 0;
                blinkFlag = !blinkFlag;
            }
            keysDown = 0;
        } else if (raidState == 1)
        {
            // Fire on the intro starts the duel with no held action.
            if (fire == 1)
            {
                repeatCount = 0;
                chaseCount = 0;
                raidState = 2;
                blinkFlag = false;
            }
            keysDown = 0;
        } else if (raidState == 2)
        {
            raidUpdate();
        } else if ((raidState == 4 || raidState == 3 || raidState == 6) && fire == 1)
        {
            subState = 27;
            keysDown = 0;
        }
    }

    public void paintRaidBattle(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int enemySprite;
        // Enemy sprite: attack, block or the two walk frames while alive, the fallen sprite once
        // health is gone.
        if (enemyHealth > 0)
        {
            if (raidPose == 1) {
                enemySprite = 7;
            } else if (raidPose == 2) {
                enemySprite = 8;
            } else {
                enemySprite = 5 + targetFrame;
            }
        } else
        {
            enemySprite = 9;
            raidPose = 3;
        }
        graphics.setClip(targetX + spriteOffsets[enemySprite][0], targetY + spriteOffsets[enemySprite][1],
                sprites[enemySprite][2], sprites[enemySprite][3]);
        graphics.drawImage(raidImage, targetX + spriteOffsets[enemySprite][0] - sprites[enemySprite][0],
                targetY + spriteOffsets[enemySprite][1] - sprites[enemySprite][1], Graphics.TOP | Graphics.LEFT);
        int playerSprite;
        if (playerAction == 1) {
            playerSprite = 3;
        } else if (playerAction == 2) {
            playerSprite = 4;
        } else {
            playerSprite = playerFrame;
        }
        graphics.setClip(playerX + spriteOffsets[playerSprite][0], playerY + spriteOffsets[playerSprite][1],
                sprites[playerSprite][2], sprites[playerSprite][3]);
        graphics.drawImage(raidImage, playerX + spriteOffsets[playerSprite][0] - sprites[playerSprite][0],
                playerY + spriteOffsets[playerSprite][1] - sprites[playerSprite][1], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The player's bar grows left from x 83 and the enemy's right from x 93, each half its
        // health in pixels (up to 56), in three colour bands.
        int barY = 5;
        graphics.setColor(0x29a2ff);
        graphics.fillRect(83 - healthBar / 2, barY, healthBar / 2, 2);
        graphics.setColor(0x31dbff);
        graphics.fillRect(83 - healthBar / 2, barY + 2, healthBar / 2, 1);
        graphics.setColor(0x2971b5);
        graphics.fillRect(83 - healthBar / 2, barY + 3, healthBar / 2, 3);
        graphics.setColor(0xff8229);
        graphics.fillRect(93, barY, enemyHealth / 2, 2);
        graphics.setColor(0xffaa52);
        graphics.fillRect(93, barY + 2, enemyHealth / 2, 1);
        graphics.setColor(0xef4931);
        graphics.fillRect(93, barY + 3, enemyHealth / 2, 3);
    }

    public void raidUpdate()
    {
        // Acts on every fourth tick: pauseTicks counts 0 to 3 and the update runs when it passes
        // 2.
        if (pauseTicks > 2)
        {
            pauseTicks = 0;
            // An attack or block lasts four updates. At 0 an attack discards the keys; releasing
            // down returns to stance, and a second idle update takes repeatCount below 0, which
            // opens the input branches again. Holding down keeps blocking at 0.
            if (repeatCount > 0 && (playerAction == 1 || playerAction == 2))
            {
                repeatCount--;
            } else if (repeatCount == 0)
            {
                if (playerAction == 1) {
                    keysDown = 0;
                }
                if ((keysDown & 4) == 0)
                {
                    playerAction = 0;
                    idleCount++;
                    if (idleCount > 1) {
                        repeatCount--;
                    }
                }
            } else if ((keysDown & 0x10) > 0)
            {
                playerAction = 1;
                repeatCount = 4;
                idleCount = 0;
            } else if ((keysDown & 4) > 0)
            {
                playerAction = 2;
                repeatCount = 4;
                idleCount = 0;
            } else
            {
                playerAction = 0;
            }
            // Walking is 4 pixels per update and only in stance.
            if ((keysDown & 8) > 0 && playerAction == 0 && playerX < screenWidth - 20)
            {
                playerX += 4;
                stepPlayerFrame();
            }
            if ((keysDown & 2) > 0 && playerAction == 0 && playerX > 0)
            {
                playerX -= 4;
                stepPlayerFrame();
            }
            if (enemyHealth > 0)
            {
                // Enemy behaviour by distance: beyond 30 it advances 2 pixels with chance 3 in 5;
                // within 20 to 30 it attacks with chance 3 in 7, blocks a player attack with
                // chance 2 in 7 and holds that for four updates; closer than 20 it backs off or
                // blocks.
                int distance = targetX - playerX;
                if (distance > 30)
                {
                    if (randomInt(5) <= 2)
                    {
                        targetX -= 2;
                        toggleEnemyFrame();
                    }
                    raidPose = 0;
                } else if (distance >= 20 && distance <= 30)
                {
                    if (chaseCount > 0 && (raidPose == 1 || raidPose == 2))
                    {
                        chaseCount--;
                    } else
                    {
                        int roll = randomInt(7);
                        if (roll <= 2) {
                            raidPose = 1;
                        } else if (roll != 3 && roll != 4) {
                            raidPose = 0;
                        } else if (playerAction == 1)
                        {
                            raidPose = 2;
                            chaseCount = 4;
                        } else
                        {
                            raidPose = 0;
                            chaseCount = 4;
                        }
                    }
                } else if (distance < 20)
                {
                    if (randomInt(5) <= 2)
                    {
                        targetX += 2;
                        toggleEnemyFrame();
                        raidPose = 0;
                    } else
                    {
                        raidPose = 2;
                    }
                }
            }
            // The third round's ground slopes, so both figures take their y from tiltRanges; the
            // enemy is measured 30 pixels into its sprite.
            if (raidRound == 2)
            {
                for (int i = 0; i < tiltRanges.length; i++)
                {
                    if (playerX >= tiltRanges[i][0] && playerX <= tiltRanges[i][1]) {
                        playerY = 120 - i * 4;
                    }
                    if (targetX + 30 >= tiltRanges[i][0] && targetX + 30 <= tiltRanges[i][1]) {
                        targetY = 120 - i * 4;
                    }
                }
            }
            // A round ends when the enemy is down and the player walks past the right edge.
            if (playerX > screenWidth - 22 && enemyHealth <= 0) {
                nextRaidRound();
            }
            checkRaidHits();
        } else
        {
            pauseTicks++;
        }
    }

    public void checkRaidHits()
    {
        // Blows only land at a distance of 20 to 30 pixels.
        int distance = targetX - playerX;
        if (distance >= 20 && distance <= 30)
        {
            // A player attack lands unless the enemy is blocking.
            if (playerAction == 1 && raidPose != 2)
            {
                if (enemyHealth > 0)
                {
                    enemyHealth -= attackStep;
                    gameScore++;
                } else
                {
                    enemyHealth = 0;
                }
            }
            // An enemy attack costs 2 health, 1 when the player is in the final held update of a
            // block, and nothing earlier in a block.
            if (raidPose == 1)
            {
                if (repeatCount == 0 && playerAction == 2) {
                    healthBar--;
                } else if (playerAction != 2) {
                    healthBar -= 2;
                }
            }
        }
        // Losing hands the player's whole treasury to the raided ruler.
        if (healthBar <= 0)
        {
            raidGold = treasury[0];
            treasury[0] = 0;
            treasury[raidRuler] += raidGold;
            raidState = 3;
            keysDown = 0;
        }
    }

    public void stepPlayerFrame()
    {
        // Cycles the walk frames 0, 1, 2.
        playerFrame++;
        if (playerFrame == 3) {
            playerFrame = 0;
        }
    }

    public void toggleEnemyFrame()
    {
        if (targetFrame == 0) {
            targetFrame = 1;
        } else {
            targetFrame = 0;
        }
    }

    public void claimRaidTerritories()
    {
        // Gives every territory of the captive's family to the player.
        for (int i = 0; i < 18; i++) {
            if (territoryOwner[i] == ladyFamily) {
                territoryOwner[i] = 0;
            }
        }
    }

    public void paintRaid(Graphics graphics)
    {
        if (raidState == 2)
        {
            paintRaidBattle(graphics);
            return;
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        drawScroll(graphics, 0);
        clipScreen(graphics);
        int top = 30;
        // The target choice reuses the map, which paints over the scroll just drawn.
        if (raidState == 0)
        {
            paintMap(graphics);
        } else if (raidState == 1)
        {
            drawLines(graphics, TextResources.raidIntroLines[0], top, 0x944929, fontHeight);
            graphics.drawString(TextResources.lordNames[rulerIndex[raidRuler]] + ",", centerX,
                    top + fontHeight * 2, Graphics.TOP | Graphics.HCENTER);
            drawLines(graphics, TextResources.raidIntroLines[1], top + fontHeight * 3, 0x944929, fontHeight);
            graphics.drawString(TextResources.countryNames[rulerCountry[raidRuler]] + ".", centerX,
                    top + fontHeight * 4, Graphics.TOP | Graphics.HCENTER);
            drawLines(graphics, TextResources.raidIntroLines[2], top + fontHeight * 5, 0x944929, fontHeight);
            paintHint(graphics);
        } else if (raidState == 3)
        {
            drawLines(graphics, TextResources.raidLostLines[0], top, 0x944929, fontHeight);
            graphics.drawString("" + raidGold + " золота", centerX, top + fontHeight * 4,
                    Graphics.TOP | Graphics.HCENTER);
            drawLines(graphics, TextResources.raidLostLines[1], top + fontHeight * 5, 0x944929, fontHeight);
            paintHint(graphics);
        } else if (raidState == 4)
        {
            drawLines(graphics, TextResources.raidWonLines[0], top, 0x944929, fontHeight);
            graphics.drawString("" + raidGold + " золота.", centerX, top + fontHeight * 4,
                    Graphics.TOP | Graphics.HCENTER);
            drawLines(graphics, TextResources.raidWonLines[1], top + fontHeight * 5, 0x944929, fontHeight);
            paintHint(graphics);
        } else if (raidState == 6)
        {
            drawLines(graphics, TextResources.raidConquestLines[0], top, 0x944929, fontHeight);
            graphics.drawString(raidTitle, centerX, top + fontHeight, Graphics.TOP | Graphics.HCENTER);
            drawLines(graphics, TextResources.raidConquestLines[1], top + (fontHeight << 1), 0x944929, fontHeight);
            paintHint(graphics);
        } else if (raidState == 7)
        {
            graphics.setColor(0x944929);
            graphics.drawString(TextResources.lordNames[rulerIndex[raidRuler]], centerX, top,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.raidOfferLines[0], centerX, top + fontHeight,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(raidTitle + ".", centerX, top + (fontHeight << 1),
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(TextResources.raidOfferLines[1], centerX, top + fontHeight * 3,
                    Graphics.TOP | Graphics.HCENTER);
            drawOptions(graphics, TextResources.yesNoLabels, top + fontHeight * 5);
        }
    }

    public void raidChoice()
    {
        // Yes starts the rescue intro; no returns to the campaign menu.
        menuInput();
        if ((keysDown & 0x10) > 0 && raidState == 7)
        {
            if (menuCursor == 0)
            {
                raidState = 1;
            } else
            {
                subState = 1;
                loadMenu();
            }
        }
        keysDown = 0;
    }

    public void initTerritories()
    {
        // Allocates the per-territory and per-ruler arrays once; setup, load and fights only
        // overwrite their contents.
        armyFought = new boolean[6];
        allied = new boolean[6];
        territoryOwner = new int[18];
        troops = new int[18][4];
        hasCastle = new boolean[18];
        initArrays();
    }

    public void resetGame()
    {
        // Every territory becomes unowned, then each ruler owns its home; only homes start with
        // castles.
        for (int i = 0; i < 18; i++) {
            territoryOwner[i] = -1;
        }
        for (int i = 0; i < 6; i++)
        {
            territoryOwner[rulerCountry[i]] = i;
            allied[i] = false;
        }
        for (int i = 0; i < 18; i++)
        {
            hasCastle[i] = territoryOwner[i] >= 0;
            // Territories without a type-0 garrison get their starting garrison; homes already
            // hold 15 from setupRuler.
            if (troops[i][0] == 0) {
                troops[i][0] = territoryStart[i];
            }
        }
        tournamentCooldown = 0;
        currentYear = 1149;
        currentMonth = 3;
        favour = 3;
        robinHoodHelps = false;
        ladyRescued = false;
    }

    public boolean loadGame(boolean check)
    {
        // With check set it only reports whether a campaign record exists; otherwise it parses it
        // into the game arrays.
        RecordStore recStore = null;
        byte[] data = null;
        try
        {
            recStore = RecordStore.openRecordStore("dotc.sav", true);
            RecordEnumeration records = recStore.enumerateRecords(null, null, false);
            if (records.numRecords() > 0) {
                data = recStore.getRecord(records.nextRecordId());
            }
            recStore.closeRecordStore();
        } catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
        if (check)
        {
            if (data == null) {
                return false;
            } else {
                return true;
            }
        }
        try
        {
            if (data == null) {
                return false;
            }

            int pos = 0;
            String load = new String(data, 0, data.length);
            String temp = "";
            int count = 0;
            int[] buffer = new int[176];
            // The record is comma-terminated decimal text; each comma ends a value, so the layout
            // must match saveGame exactly: 10 values per ruler, 6 per territory and 8 trailing
            // values, 176 in all.
            for (int n = 0; n < load.length(); n++)
            {
                if (load.substring(n, n + 1).equals(","))
                {
                    buffer[count] = Integer.parseInt(temp);
                    count++;
                    temp = "";
                } else {
                    temp += load.substring(n, n + 1);
                }
            }

            for (int j = 0; j < 6; j++) {
                rulerIndex[j] = buffer[pos++];
                rulerCountry[j] = buffer[pos++];
                rulerStrength[j] = buffer[pos++];
                treasury[j] = buffer[pos++];
                armyCountry[j] = buffer[pos++];
                marchesLeft[j] = buffer[pos++];
                for (int m = 0; m < 4; m++) {
                    armyPool[j][m] = buffer[pos++];
                }

            }
            for (int j = 0; j < 18; j++) {
                territoryOwner[j] = buffer[pos++];
                for (int l = 0; l < 4; l++) {
                    troops[j][l] = buffer[pos++];
                }
                hasCastle[j] = buffer[pos++] == 1;
            }
            selectedCountry = buffer[pos++];
            ladyRescued = buffer[pos++] == 1;
            tournamentCooldown = buffer[pos++];
            currentYear = buffer[pos++];
            currentMonth = buffer[pos++];
            favour = buffer[pos++];
            robinHoodHelps = buffer[pos++] == 1;
            gameScore = buffer[pos++];
            buffer = null;
            temp = null;
            load = null;
            System.gc();
        } catch (Exception exception2)
        {
            exception2.printStackTrace();
            return false;
        }
        // The player's lord name depends on the saved difficulty setting, so names are applied
        // after loading.
        applyNames();
        return true;
    }

    public void saveGame()
    {
        try
        {
            RecordStore recStore = RecordStore.openRecordStore("dotc.sav", true);
            RecordEnumeration records = recStore.enumerateRecords(null, null, false);
            int recId = -1;
            int newRecord = 0;
            // Overwrites the first record when one exists, otherwise adds a new one.
            if (records.numRecords() == 0)
            {
                recId = recStore.getNextRecordID();
                newRecord = 1;
            } else
            {
                recId = records.nextRecordId();
            }
            String save = "";
            // Per ruler: lord, home, strength, gold, army position, marches and four unit counts.
            for (int j = 0; j < 6; j++)
            {
                save = save + rulerIndex[j] + "," + rulerCountry[j] + ","
                        + rulerStrength[j] + "," + treasury[j] + ","
                        + armyCountry[j] + "," + marchesLeft[j] + ",";
                for (int k = 0; k < 4; k++) {
                    save = save + armyPool[j][k] + ",";
                }

            }
            // Per territory: owner, four garrison counts and castle as 1 or 0.
            for (int j = 0; j < 18; j++)
            {
                save = save + territoryOwner[j] + ",";
                for (int k = 0; k < 4; k++) {
                    save = save + troops[j][k] + ",";
                }
                save = save + (hasCastle[j] ? 1 : 0) + ",";
            }

            save = save + selectedCountry + "," + (ladyRescued ? 1 : 0) + "," + tournamentCooldown
                    + "," + currentYear + "," + currentMonth + "," + favour + ","
                    + (robinHoodHelps ? 1 : 0) + "," + gameScore + ",";
            byte[] data = save.getBytes();
            if (newRecord == 1) {
                recStore.addRecord(data, 0, data.length);
            } else {
                recStore.setRecord(recId, data, 0, data.length);
            }
            hasSave = true;
            recStore.closeRecordStore();
            data = null;
            save = null;
            recStore = null;
            System.gc();
        } catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    public boolean loadSettings(boolean check)
    {
        RecordStore recStore = null;
        byte[] data = null;
        try
        {
            recStore = RecordStore.openRecordStore("dotcset.sav", true);
            RecordEnumeration records = recStore.enumerateRecords(null, null, false);
            if (records.numRecords() > 0) {
                data = recStore.getRecord(records.nextRecordId());
            }
            recStore.closeRecordStore();
        } catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
        if (check)
        {
            if (data == null) {
                return false;
            } else {
                return true;
            }
        }
        try
        {
            if (data == null) {
                return false;
            }

            // Fixed layout written by saveSettings: per entry six ASCII digits then three name
            // bytes, then difficulty, sound and difficultyLevel bytes. Names read back keep any
            // space padding.
            int pos = 0;
            for (int i = 0; i < playerScores.length; i++)
            {
                String num = new String(data, pos, 6);
                playerScores[i] = Integer.parseInt(num);
                pos += 6;
                playerNames[i] = new String(data, pos, 3);
                pos += 3;
            }
            difficulty = data[pos++];
            soundOn = data[pos++];
            difficultyLevel = data[pos++];
            System.gc();
        } catch (Exception exception2)
        {
            exception2.printStackTrace();
            return false;
        }
        return true;
    }

    public void saveSettings()
    {
        try
        {
            RecordStore recStore = RecordStore.openRecordStore("dotcset.sav", true);
            RecordEnumeration records = recStore.enumerateRecords(null, null, false);
            int recId = -1;
            int newRecord = 0;
            if (records.numRecords() == 0)
            {
                recId = recStore.getNextRecordID();
                newRecord = 1;
            } else
            {
                recId = records.nextRecordId();
            }
            // Five entries of 9 bytes plus 3 setting bytes fill exactly 48 bytes.
            byte[] buffer = new byte[48];
            int pos = 0;
            for (int i = 0; i < playerScores.length; i++)
            {
                // Scores are zero-padded to six digits and names padded with spaces to three
                // bytes.
                String num = Integer.toString(playerScores[i]);
                String padded = "";
                for (int l = 0; l < 6 - num.length(); l++) {
                    padded = padded + "0";
                }
                byte[] data = (padded + num).getBytes();
                for (int j = 0; j < data.length; j++) {
                    buffer[pos++] = data[j];
                }
                byte[] name = playerNames[i].getBytes();
                int j;
                for (j = 0; j < name.length; j++) {
                    buffer[pos++] = name[j];
                }
                for (int k = j; k < 3; k++) {
                    buffer[pos++] = 32;
                }
            }

            buffer[pos++] = (byte) difficulty;
            buffer[pos++] = (byte) soundOn;
            buffer[pos++] = (byte) difficultyLevel;
            if (newRecord == 1) {
                recStore.addRecord(buffer, 0, pos);
            } else {
                recStore.setRecord(recId, buffer, 0, pos);
            }
            recStore.closeRecordStore();
            buffer = null;
            recStore = null;
            records = null;
            System.gc();
        } catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }
}
