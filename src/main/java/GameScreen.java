/*
 * Runs one screen of a top-down scrolling road game: it loads a level map, shows the messages
 * before it, then each tick moves the car, bonuses, enemies, airplanes and falling blocks, tests
 * collisions and repaints. tick drives play by switching on state for the countdown and end
 * phases, then calls updatePlayer, updateObstacles, updateBlocks and checkHits in that order
 * before repainting. paint builds each frame off screen: it shifts the previous road image by the
 * distance scrolled, draws only the newly exposed strip, and then adds sprites and the status
 * panel on the right. The road edges are precomputed per map row in loadLevel and read back
 * through leftEdgeAt and rightEdgeAt, which every drawing and collision routine uses to turn a screen
 * Y into an X on the road. Key presses set direction flags that updatePlayer turns into
 * acceleration and steering on the next tick.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Objects other than the road use a screen Y for the bottom of their sprite, with 0 at the top of
 * the 65-pixel playfield. The matching distance from the level start is scrollPos + 65 - y, which
 * is what leftEdgeAt and rightEdgeAt take. Offsets of bonuses, enemies, airplanes and blocks are
 * measured from the left edge when positive, and from the right edge minus the sprite width when
 * negative.
 */
public class GameScreen extends BaseCanvas {
    /** Reference to main application class. */
    private App app;

    /** Array of sprite sets used in game.
     *   [0] - level sprites <br>
     *   [1] - story sprites <br>
     *   [2] - not loaded <br>
     */
    protected SpriteSheet[] sprites;

    /** Whether a level is being played. */
    protected boolean finished;

    /** Index of the current level, -1 before the first one. */
    protected int levelIndex;

    /** Initialized <code>Random</code> instance. */
    protected Random random;

    /** Paused status. */
    protected boolean paused;

    /** Image used as off-screen buffer before blitting. */
    private Image backBuffer = null;

    /** Graphics context of <code>backBuffer</code>.  */
    private Graphics backGraphics;

    /** Copy of the playfield, used to scroll it. */
    private Image frameBuffer = null;

    /** Graphics context of <code>frameBuffer</code>.  */
    private Graphics frameGraphics;

    /** Scroll position the playfield was last drawn for. */
    private int lastScroll;

    /** Painting is skipped while set. */
    private boolean skipPaint = false;

    /** Ticks left before <code>phaseCounter</code> is decremented. */
    private int countdown;

    /** Number of <code>countdown</code> periods left in the current phase. */
    private int phaseCounter;

    /** Ticks until the next gauge drain; its low bits drive blinking. */
    private int blinkCounter;

    /** Ticks until <code>msgCounter</code> is decremented. */
    private int msgTimer;

    /** Number of periods the message stays on screen. */
    private int msgCounter;

    /** Status message shown at the bottom of the screen, or <code>null</code>. */
    private String msgText;

    /** Start value of <code>msgTimer</code>. */
    private static int msgTimerStart = 0;

    /** Start value of <code>msgCounter</code>. */
    private static int msgCountStart = 5;

    /** State of the level playing process.
     *   [1] - normal active game state <br>
     *   [2] - the finish has been reached <br>
     *   [3] - the tank is empty <br>
     *   [4] - the time is out <br>
     *   [5] - conversion of the remaining time to game score <br>
     */
    protected int state;

    /** Scroll position at which the finish is reached. */
    private int trackLength;

    /** Distance scrolled from the start of the level. */
    private int scrollPos;

    /** Value of player's gauge in %. */
    private int health;

    /** The X position of the player's sprite on screen. */
    private int playerX;

    /** The Y position of the bottom of the player's sprite on screen. */
    private int playerY;

    /** Extra horizontal shift of the player per tick. */
    private int drift;

    /** The player's speed. */
    private int speed;

    /** Horizontal move of the player per tick while moving. */
    private int steer;

    /** Change of speed per tick. */
    private int accel;

    /** Ticks between animation steps of player states 1 and 5. */
    private static int blinkDelay = 0;

    /** Number of animation steps of player states 1 and 5. */
    private static int blinkSteps = 10;

    /** Ticks between animation steps of player state 4. */
    private static int planeDelay = 0;

    /** Number of animation steps of player state 4. */
    private static int planeSteps = 50;

    /** Ticks between animation steps of a crash. */
    private static int crashDelay = 0;

    /** Number of animation steps of a crash. */
    private static int crashSteps = 7;

    /** Countdown periods after reaching the finish. */
    private static int alertTicks = 25;

    /** Ticks per countdown period after reaching the finish. */
    private static int finishDelay = 0;

    /** Countdown periods before the results when the tank is empty or the time is out. */
    private static int endTicks = 20;

    /** Ticks per countdown period when the tank is empty or the time is out. */
    private static int endDelay = 0;

    /** Countdown periods before going to the next level. */
    private static int clearTicks = 20;

    /** Ticks per countdown period before going to the next level. */
    private static int clearDelay = 0;

    /** Animation steps left in the current player state. */
    private static int stateTimer;

    /** Ticks left until the next animation step. */
    private static int tickTimer;

    /** Flag of braking. */
    private boolean brakeHeld;

    /** Flag of accelerating. */
    private boolean gasHeld;

    /** Flag of steering left. */
    private boolean steerLeftHeld;

    /** Flag of steering right. */
    private boolean steerRightHeld;

    /** Player's state: 1 - recovering, 2 - normal, 3 - crashed, 4 and 5 - after an airplane was caught. */
    private static int playerState;

    /** Game points. */
    protected long score;

    /** Score after the remaining time is converted to points. */
    protected long targetScore;

    /** Game timer. */
    private Pauser clock;

    /** Countdown timer data: minutes. */
    protected int minutes;

    /** Countdown timer data: seconds. */
    protected int seconds;

    /** Countdown timer data: tenths of second. */
    protected int tenths;

    /** Value the tenths counter restarts from. */
    private static int lastTenth = 9;

    /** Left and right road edge X at the start of each row. */
    private int[][] rowX;

    /** Height of a row in pixels. */
    private int rowHeight;

    /** Left road edge X at the start of the level. */
    private int startLeftX;

    /** Right road edge X at the start of the level. */
    private int startRightX;

    /** Height of a cell in pixels. */
    private int cellHeight;

    /** Number of cells in a row. */
    private int cellsPerRow = 5;

    /** Horizontal shift of a road edge per cell. */
    private int scrollStep = 1;

    /** Y positions of bonuses. */
    private int[] bonusPos;

    /** Index of the current bonus in <code>bonusPos</code>. */
    private int bonusIndex;

    /** X offset of the current bonus from the road edge, negative for the right edge. */
    private int bonusOffset;

    /** Level\'s current bonus Y. */
    private int bonusY;

    /** The Y speed of the bonus in level. */
    private int bonusSpeed;

    /** Y positions of enemies. */
    private int[] enemyPos;

    /** Index of the current enemy in <code>enemyPos</code>. */
    private int enemyIndex;

    /** X offset of the current enemy from the road edge, negative for the right edge. */
    private int enemyOffset;

    /** Level\'s current enemy Y. */
    private int enemyY;

    /** The Y speed of the enemy in level. */
    private int enemySpeed;

    /** Whether enemy is hit. */
    private boolean enemyHit;

    /** Y positions of airplanes on the level. */
    private int[] planePos;

    /** Index of the current airplane in <code>planePos</code>. */
    private int planeIndex;

    /** X offset of the current airplane from the road edge, negative for the right edge. */
    private int planeOffset;

    /** Level\'s current airplane Y. */
    private int planeY;

    /** The Y speed of the airplane in level. */
    private int planeSpeed;

    /** Index of the last row reached while drawing the road. */
    private int rowIndex = -1;

    /** Screen Y of the start of <i>rowIndex</i>. */
    private int rowOffset;

    /** Distance between new blocks in pixels. */
    private int blockSpacing;

    /** Distance above the screen at which blocks are removed. */
    private int blockSpan;

    /** Block Y speed. */
    private int fallSpeed = 6;

    /** Maximal number of blocks in the level. */
    private int maxBlocks = 1;

    /** Number of blocks in the level. */
    private int blockCount;

    /** Block structure data.
     *   [] Block <br>
     *   [0] X Offset from the road edge, negative for the right edge <br>
     *   [1] Y position <br>
     *   [2] Y speed <br>
     *   [3] Type <br>
     *   [4] Sprite ID <br>
     *   [5] Fill color <br>
     */
    private int[][] blocks;

    /** Row codes of the level map. */
    private byte[] rowData;

    /** Frames of the crash animation. */
    private static final int[] hitFrames = { 0, 3, 4, 5, 6, 7, 8, 9 };

    /** Left road edge tile. */
    private Image leftEdgeTile = null;
    /** Right road edge tile. */
    private Image rightEdgeTile = null;
    /** Road surface tile. */
    private Image groundTile = null;

    /** Frame of the background tile. */
    private int tileIndex;

    /** Roadside scenery for each scene. Structure of one entry:
     *   [0] sprite ID <br>
     *   [1] X Offset from the road edge, or 80 plus the absolute X <br>
     *   [2] Y Offset <br>
     */
    private static final int[][][] spriteTable = {
        { {26, 5, 5}, {24, -7, 17}, {25, -7, 15},
          {26, 5, 5}, {30, 5, 5}, {24, -7, 17}, {25, -7, 15}, {30, 5, 5},
          {26, 5, 5}, {26, 5, 5}, {30, 5, 5}, {30, 5, 5},
          {26, -5, 5}, {26, -5, 5}, {30, -5, 5}, {30, -5, 5},
          {26, -5, 5}, {28, 7, 48}, {29, 7, 27}, {26, -5, 5},
          {30, -5, 5}, {28, 7, 48}, {29, 7, 27}, {30, -5, 5},
          {26, 5, 5}, {26, 5, 5}, {30, 5, 5}, {30, 5, 5},
          {26, -5, 5}, {26, -5, 5}, {30, -5, 5}, {30, -5, 5},
        }, {
          {23, 9, 0}, {24, -7, 17}, {25, -7, 15},
          {23, 9, 0}, {23, 9, 0}, {24, -7, 17}, {25, -7, 15}, {23, 9, 0},
          {23, 19, 5}, {23, 19, 5}, {23, 19, 5}, {23, 19, 5},
          {23, 19, 5}, {23, 19, 5}, {23, 19, 5}, {23, 19, 5},
          {27, -9, 0}, {31, 10, 0}, {32, 10, 0},
          {31, 15, 0}, {32, 15, 0}, {31, 20, 0}, {32, 20, 0},
          {27, -9, 0}, {33, 12, 0}, {34, 12, 0},
          {33, 14, 0}, {34, 14, 0}, {33, 16, 0}, {34, 16, 0},
          {33, 18, 0}, {34, 18, 0},
        },
    };

    /** Level constants. Structure of one row: <br>
     *   [0] - background tile frame <br>
     *   [1] - scene ID in <code>spriteTable</code> <br>
     *   [2] - countdown minutes <br>
     *   [3] - countdown seconds <br>
     *   [4] - Y interval between bonuses <br>
     *   [5] - Y speed of bonuses <br>
     *   [6] - Y interval between enemies <br>
     *   [7] - Y speed of enemies <br>
     *   [8] - Y interval between airplanes <br>
     *   [9] - Y speed of airplanes <br>
     *   [10] - number of blocks in the level <br>
     *   [11] - falling speed of the blocks <br>
     *   [12] - allowed block types as bits <br>
     */
    static final int[][] levelTable = {
        { 15, 0, 3, 30, 1333, 5, 567, 4, 2345, 3, 1, 6, 1 },
        { 16, 1, 3, 0, 2000, 5, 567, 4, 2345, 3, 1, 6, 3 },
    };

    ///////////////////////////////////////////////////////////////
    /** Level file names table. */
    private static final String[] levelFiles = {
        "level1",
        "level2",
        "level3",
        "level1",
        "level2",
        "level3",
    };

    ///////////////////////////////////////////////////////////////
    /** Current index in <code>messages</code>. */
    private int msgPos;

    /**
     * Messages displayed prior to levels. Array of messages for each level.
     * An entry starting with <code>'|'</code> is a command; <code>"|ADV"</code> shows an advice.
     */
    private static final String[][] messages = {
        { "|ADV" },
        { "\n\n\nПОЗДРАВЛЯЮ!\nТЫ ПЕРЕШЕЛ\nНА ВТОРОЙ\nУРОВЕНЬ!", "|ADV" },
        { "ОТЛИЧНО!\nДЕМОНСТРА-\nЦИОННАЯ ИГРА\nОКОНЧЕНА.\nЖДИ ПОЛНУЮ\nВЕРСИЮ ИГРЫ\nНА WAP.SHOP.\nEXAMPLE", "|ADV" },
    };

    /** Text box parameters for each message. */
    private static final int[][][] msgStyles = {
        { {-1, -1, -1, -1, -1, -1} },
        { {4, 2, 2, -1, 1, 24}, {-1, -1, -1, -1, -1, -1} },
        { {4, 2, 2, -1, 1, 24}, {-1, -1, -1, -1, -1, -1} },
    };

    ///////////////////////////////////////////////////////////////
    private SpriteSheet dialogBox = null;

    /** Current index of the advice message. */
    protected int adviceIndex;

    /** Advice messages. */
    private static final String[] advices = {
        "\"ГОНИ, СЕСТРЕНКА!\"\n" +
            "ВЕРСИЯ 1.3.29\n" +
            "\n" +
            "ЭТО ТЕСТ-ВЕРСИЯ ИГРЫ.\n" +
            "НЕ ЗАБУДЬ ПРОВЕРИТЬ,\n" +
            "НЕ ПОЯВИЛАСЬ ЛИ НА\n" +
            "WAP.SHOP.EXAMPLE\n" +
            "Б Е С П Л А Т Н А Я\n" +
            "ПОЛНАЯ ВЕРСИЯ ИГРЫ!",
    };

    /** Text box parameters for the advices. */
    private static final int[][] adviceStyle = {
        { 1, 48, 2, -1, -1, -1, 0 },
    };

    /** Constructor. */
    protected GameScreen(App application) {
        super(application, false);
        app = application;

        finished = false;

        sprites = new SpriteSheet[3];

        /* level sprites */
        sprites[0] = app.loadSprites("c_levels.il");

        /* story sprites */
        sprites[1] = app.loadSprites("c_story.il");
        sprites[2] = null;

        // create pseudo-random number generator
        random = new Random();

        // The starting advice is picked at random; with a single entry in advices, any value
        // modulo 1 is 0.
        adviceIndex = Math.abs(random.nextInt()) % advices.length;

        // create buffer image
        backBuffer = Image.createImage(96, 65);
        backGraphics = backBuffer.getGraphics();
        // backBuffer covers the whole 96 by 65 screen: the playfield plus the 16-pixel status
        // panel at X 80. frameBuffer holds only the 80-pixel playfield, and it keeps the road
        // image without sprites so the next frame can shift it instead of redrawing it.
        frameBuffer = Image.createImage(80, 65);
        frameGraphics = frameBuffer.getGraphics();

        paused = false;

        // The game clock starts here; tick and keyPressed later stop and restart it around each
        // time-to-score step.
        clock = new Pauser();
        clock.setActive(true);

        msgCounter = 0;
        msgTimer = 0;
        msgText = null;

        // -1 means no map is loaded, so the first loadLevel call always reads one because its
        // level differs.
        levelIndex = -1;
    }

    /** Starts a new game. */
    protected void reset() {
        // A new game clears the score and resets the saved reached level to -1 before loading
        // level 0.
        score = 0;

        app.save.progress = -1;
        app.save.saveData();

        // loadLevel(0) also starts the level's opening messages; play begins only when
        // showMessages has gone through them.
        loadLevel(0);
    }

    /**
     * Loads a level and shows the messages before it.
     * @param level index in <code>levelTable</code>: the last entry of <code>messages</code> has no level.
     * @return <code>false</code> if the level data could not be loaded, <code>true</code> otherwise
     */
    protected boolean loadLevel(int level) {
        /* the last entry of messages has no level */
        if (level < messages.length - 1) {

            /* read the map unless it is already loaded */
            if (levelIndex != level) {
                // The map is read only when the level changes, so asking for the current level
                // again reuses rowData and its start edges. On a read failure false is returned
                // before anything else is reset.
                if (!loadLevelData(levelFiles[level])) {
                    return false;
                }
            }

            // Level 0 is never stored as the reached level.
            if (level > 0) {
                /* remember the reached level */
                app.save.progress = level;
                app.save.saveData();
            }

            /* release temporary resources */
            rightEdgeTile = null;
            // The old edge tiles and edge table are dropped before the garbage collection, so
            // their memory can be reclaimed before the new ones are made.
            leftEdgeTile = null;
            rowX = null;
            System.gc();

            msgPos = 0;
            // A lastScroll of -65 makes the first drawScene see a scroll change of at least 65, so
            // it redraws the whole playfield instead of shifting the previous level's picture.
            lastScroll = -65;

            // tileIndex is a frame of the level sprite sheet that drawScene repeats behind the
            // road.
            tileIndex = levelTable[level][0];

            /* cache some static tiles */
            leftEdgeTile = sprites[0].createFrameImage(13);
            // Frames 13, 14 and 12 are turned into images once here, because drawScene draws them
            // for every cell of road it redraws.
            rightEdgeTile = sprites[0].createFrameImage(14);
            groundTile = sprites[0].createFrameImage(12);

            /* get & save row height */
            cellHeight = sprites[0].getFrameHeight(13);
            // Each row is cellsPerRow cells tall and each edge tile is one cell, so the row height
            // follows from frame 13: a 10-pixel tile gives 50-pixel rows.
            rowHeight = cellHeight * cellsPerRow;

            /* compute the road edges at the start of each row */
            rowX = new int[rowData.length][2];
            // rowX holds each row's edges at its first cell. A row moves both edges by its step
            // once per cell, so the next row starts cellsPerRow steps further on. With startLeftX 20
            // and a row coded 0x60, the next row's left edge starts at 20 + 1 * 5 = 25.
            rowX[0][0] = startLeftX;
            rowX[0][1] = startRightX;
            for (int r = 1; r < rowData.length; ++r) {
                rowX[r][0] = rowX[r - 1][0] + leftEdgeStep(rowData[r - 1]) * cellsPerRow;
                rowX[r][1] = rowX[r - 1][1] + rightEdgeStep(rowData[r - 1]) * cellsPerRow;
            }

            System.gc();

            // define positions of bonuses, enemies and airplanes on the level
            /* create bonus list */
            bonusPos = new int[rowData.length * rowHeight / levelTable[level][4]];
            // There is one bonus per interval of map length: the map's length in pixels divided by
            // levelTable[4]. For example, 40 rows of 50 pixels with an interval of 1333 give one
            // bonus. Each bonus waits at a screen Y of (i + 1) intervals above the top, and
            // updateObstacles scrolls it down with the road.
            for (int i = 0; i < bonusPos.length; ++i) {
                bonusPos[i] = (-i - 1) * levelTable[level][4];
            }
            /* get the first bonus */
            bonusIndex = 0;
            // The offset is a random distance of 3 to 22 pixels from an edge; a negative random
            // value picks the right edge and gives -3 to -22. Enemies, airplanes and
            // updateObstacles use the same rule.
            bonusOffset = random.nextInt();
            if (bonusOffset < 0) {
                bonusOffset = -3 - (-bonusOffset) % 20;
            } else {
                bonusOffset = 3 + bonusOffset % 20;
            }
            /* move bonus to the starting position */
            bonusY = bonusPos[bonusIndex];
            /* set speed */
            bonusSpeed = levelTable[level][5];

            /* create enemy list */
            enemyPos = new int[rowData.length * rowHeight / levelTable[level][6]];
            // Enemies are laid out the same way, with the interval taken from levelTable[6].
            for (int i = 0; i < enemyPos.length; ++i) {
                enemyPos[i] = (-i - 1) * levelTable[level][6];
            }
            /* get the first enemy */
            enemyIndex = 0;
            enemyOffset = random.nextInt();
            if (enemyOffset < 0) {
                enemyOffset = -3 - (-enemyOffset) % 20;
            } else {
                enemyOffset = 3 + enemyOffset % 20;
            }
            /* move enemy to the starting position */
            enemyY = enemyPos[enemyIndex];
            /* set speed */
            enemySpeed = levelTable[level][7];
            /* no enemy is hit yet */
            enemyHit = false;

            /* create airplane list */
            planePos = new int[rowData.length * rowHeight / levelTable[level][8]];
            // Airplanes are laid out the same way, with the interval taken from levelTable[8].
            for (int i = 0; i < planePos.length; ++i) {
                planePos[i] = (-i - 1) * levelTable[level][8];
            }
            /* get the first airplane */
            planeIndex = 0;
            planeOffset = random.nextInt();
            if (planeOffset < 0) {
                planeOffset = -3 - (-planeOffset) % 20;
            } else {
                planeOffset = 3 + planeOffset % 20;
            }
            /* move airplane to the starting position */
            planeY = planePos[planeIndex];
            /* set speed */
            planeSpeed = levelTable[level][9];

            // updateBlocks subtracts fallSpeed from each block's downward move, so blocks travel
            // against the scroll.
            fallSpeed = levelTable[level][11];

            // Distance and gauge restart on every load, including a repeat of the same level. The
            // finish set just below is 130 pixels, two playfield heights, short of the map's full
            // length.
            scrollPos = 0;
            health = 100;

            /* scroll position of the finish */
            trackLength = rowData.length * rowHeight - 130;

            /* initial position of player */
            playerY = 43 + sprites[0].getFrameHeight(0);
            // The car's bottom starts 43 pixels plus the car height down the screen. Its X is the
            // middle between the two edges sampled at that value, less the car width and 2 more
            // pixels, which puts the car left of centre.
            playerX = leftEdgeAt(playerY) + (rightEdgeAt(playerY) - leftEdgeAt(playerY)) / 2 - sprites[0].getFrameWidth(0) - 2;

            /* clear all the motors */
            accel = 0;
            steer = 0;
            drift = 0;

            /* starting speed of the car */
            speed = 8;

            // State 1 with player state 2 is normal play; stateTimer is cleared so no animation
            // step carries over from the last level.
            stateTimer = 0;
            state = 1;
            playerState = 2;

            /* create block list */
            maxBlocks = levelTable[level][10];
            // Each block has six ints, laid out as described for blocks.
            blocks = new int[maxBlocks][6];
            System.gc();

            // Blocks are removed once they are 130 pixels above the screen, and new ones are
            // spaced blockSpan / maxBlocks apart; with one block the spacing is the full 130.
            blockSpan = frameBuffer.getHeight() * 2;
            blockSpacing = blockSpan / maxBlocks;
            blockCount = 0;

            /* set countdown timer */
            minutes = levelTable[level][2];
            // The countdown starts at the table's minutes and seconds with a full second of
            // tenths, so 3 and 30 in the table show as 3:30 with 9 tenths.
            seconds = levelTable[level][3];
            tenths = lastTenth;

            // Any status message left from the previous level is dropped.
            msgCounter = 0;
            msgTimer = 0;
            msgText = null;
        }

        // For the entry past the last playable level only this tail runs: levelIndex is set, and
        // showMessages shows that entry's messages and then ends the game.
        System.gc();

        levelIndex = level;
        // inactive is an inherited flag; keyPressed ignores keys while it is set, so it is cleared
        // here.
        inactive = false;

        // The result reports only the map read: true is returned even though play waits for the
        // messages to finish.
        showMessages();

        return true;
    }

    /** Shows the next message of the current level, or starts the level when all were shown. */
    protected void showMessages() {
        // msgPos walks messages[levelIndex]. Each call shows one entry on messageScreen; once all
        // entries are used, the level starts, or after the final entry the game ends.
        if (msgPos >= messages[levelIndex].length) {
            /* after the last level the game is over */
            if (levelIndex > messages.length - 2) {
                // The final messages entry has no level. Reaching its end clears the saved reached
                // level, hides the continue label and passes the score to onLevelResult.
                finished = false;
                app.save.progress = -1;
                app.save.saveData();
                app.hideContinueLabel();
                app.onLevelResult(score, false);
                return;
            }

            // Whichever screen is showing is deactivated before this canvas takes the display.
            if (app.display.getCurrent() == app.mainMenu) {
                app.mainMenu.deactivate();
            } else if (app.display.getCurrent() == app.messageScreen) {
                app.messageScreen.deactivate();
            }

            app.display.setCurrent(this);

            msgPos = 0;

            // paused is cleared here when the messages are done; tick sets paused before loading
            // the next level.
            finished = true;
            paused = false;

            return;
        }

        // Entries starting with '|' are commands. A command other than "|ADV" shows nothing new,
        // although the display still switches to messageScreen below.
        if (messages[levelIndex][msgPos].charAt(0) == '|') {
            if (messages[levelIndex][msgPos].equals("|ADV")) {
                showAdvice();
            }

            ++msgPos;
        } else {
            // Text messages take their box parameters from the matching msgStyles slot, so
            // messages and msgStyles must have the same shape. The sixth argument is fixed at 1
            // here and at 2 for advices.
            app.messageScreen.setText(messages[levelIndex][msgPos], msgStyles[levelIndex][msgPos][0], msgStyles[levelIndex][msgPos][1], msgStyles[levelIndex][msgPos][2], msgStyles[levelIndex][msgPos][3], 1, msgStyles[levelIndex][msgPos][4], msgStyles[levelIndex][msgPos][5], true);

            ++msgPos;
        }

        // The current screen is deactivated before messageScreen is shown, and messageScreen is
        // repainted at once so the text appears before control returns.
        if (app.display.getCurrent() == app.mainMenu) {
            app.mainMenu.deactivate();
        } else if (app.display.getCurrent() == this) {
            deactivate();
        }

        app.display.setCurrent(app.messageScreen);
        app.messageScreen.repaint();
        app.messageScreen.serviceRepaints();
        Thread.yield();
    }

    /** Displays advice. */
    protected void showAdvice() {
        // advices and adviceStyle are indexed together, so each advice needs a matching style row.
        app.messageScreen.setText(advices[adviceIndex], adviceStyle[adviceIndex][0], adviceStyle[adviceIndex][1], adviceStyle[adviceIndex][2], adviceStyle[adviceIndex][3], 2, adviceStyle[adviceIndex][4], adviceStyle[adviceIndex][5], true);

        // The index counts down and wraps to the last entry; with a single advice it stays at 0.
        if (--adviceIndex < 0) {
            adviceIndex = advices.length - 1;
        }
    }

    /**
     * Draws a number with the digit sprite.
     * @param g Graphics context to draw on.
     * @param number value to draw.
     * @param x horizontal position.
     * @param y vertical position.
     * @param flow anchor: LEFT, HCENTER or RIGHT, with TOP or BOTTOM.
     */
    protected void drawNumber(Graphics g, int number, int x, int y, int flow) {
        String tmp;
        int startX0;
        final int digitWidth;
        final int charWidth;
        final int charHeight;

        // The decimal string gives only the digit count; the digits themselves come from number %
        // 10.
        tmp = "" + number;

        // Frame 1 of the shared sprite sheet is a column of the ten digits, so one digit is a
        // tenth of its height, and digits are placed one pixel apart.
        digitWidth = app.sprites.getFrameWidth(1);
        charHeight = app.sprites.getFrameHeight(1) / 10;
        charWidth = digitWidth + 1;

        /* digits are drawn from the last one, so find its position */
        if ((flow & 4) == 4) {
            // Graphics.LEFT is 4, HCENTER 1 and RIGHT 8. For LEFT, the last digit lands (length -
            // 1) cells right of x: 205 with 4-pixel cells at x 10 puts 5 at 18, 0 at 14 and 2 at
            // 10.
            startX0 = x + (tmp.length() - 1) * charWidth;
        } else if ((flow & 1) == 1) {
            startX0 = x + ((tmp.length() - 1) * charWidth - 1) / 2;
        } else {
            // Any other anchor is right-aligned, so the last digit ends at x.
            startX0 = x - digitWidth;
        }

        // Graphics.BOTTOM is 32; with it, the digits sit above y instead of below it.
        if ((flow & 32) == 32) {
            y = y - charHeight;
        }

        for (int i = 0; i < tmp.length(); ++i) {
            // The clip exposes one digit cell, and the column is drawn shifted up by digit *
            // charHeight so the wanted digit falls inside it.
            g.setClip(startX0, y, digitWidth, charHeight);

            /* the frame holds the digits 0-9 one above the other */
            app.sprites.drawFrame(g, 1, startX0, y - (number % 10) * charHeight, Graphics.TOP | Graphics.LEFT);

            number = number / 10;

            // The loop stops when no digits are left, so 0 still draws one digit and leading zeros
            // are never drawn.
            if (number == 0) {
                break;
            }

            startX0 -= charWidth;
        }
    }

    /**
     * Draws a number in a box.
     * @param g Graphics context to draw on.
     * @param score number to draw.
     * @param x left position on screen.
     * @param y top position on screen.
     */
    protected void drawScoreBox(Graphics g, int score, int x, int y) {
        /* draw digits */
        drawNumber(g, score, x + 16 - 2, y, Graphics.TOP | Graphics.RIGHT);

        /* draw box */
        g.setClip(0, 0, 96, 65);
        // The clip that drawNumber narrowed is reset to the full screen, and box frame 3 is placed
        // one digit height plus one pixel below y.
        app.sprites.drawFrame(g, 3, x, y + app.sprites.getFrameHeight(1) / 10 + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the player's gauge.
     * @param g Graphics context to draw on.
     * @param health the gauge value in %.
     * @param x left position on screen.
     * @param y top position on screen.
     */
    protected void drawGauge(Graphics g, int health, int x, int y) {
        /* max width and height of gauge */
        final int pixelWidth = app.sprites.getFrameWidth(4);
        // The empty height is the share of the gauge not covered by the health percent: a 20-pixel
        // gauge at 50 leaves 10 pixels empty.
        final int pixelHeight = app.sprites.getFrameHeight(4);
        /* empty area height */
        int pixelIndent = pixelHeight - (pixelHeight * health) / 100;

        // A non-empty gauge keeps at least 2 filled pixels: at health 5 the empty height of 19 is
        // cut to 18.
        if (health > 0) {
            /* keep a visible rest for a non-empty gauge */
            if (pixelIndent > pixelHeight - 2) {
                pixelIndent = pixelHeight - 2;
            }
        }

        /* draw gauge frame */
        g.setColor(0xffffff);
        // A white backing fills the frame area; the full gauge frame 4 is then drawn clipped to
        // the filled part only.
        g.fillRect(x, y, 4 + pixelWidth, 3 + pixelHeight);

        /* draw the filled area */
        g.setClip(x + 1 + 1,
                  y + 1 + pixelIndent,
                  pixelWidth, pixelHeight - pixelIndent + 1);
        app.sprites.drawFrame(g, 4, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);

        // At 100 there is no empty part to draw.
        if (health == 100) {
            return;
        }

        /* blink the whole gauge when it is low */
        if (this.health < 20 && (blinkCounter & 1) == 1) {
            // Blinking reads the field health rather than the parameter. On odd blinkCounter
            // values below 20 percent, the whole gauge is drawn empty.
            pixelIndent = pixelHeight;
        }
        g.setClip(x + 1, y + 1, 2 + pixelWidth, 1 + pixelIndent);
        g.setColor(0x000000);
        // The black fill is clipped to the rows above the filled part; frame 5, the empty look, is
        // then drawn clipped to the empty height.
        g.fillRect(x, y + 1, 4 + pixelWidth, 2 + pixelHeight);

        /* draw the empty area */
        g.setClip(x + 2, y + 2, pixelWidth, pixelIndent);

        app.sprites.drawFrame(g, 5, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the progress bar of the level with the mark of the approaching bonus.
     * @param g Graphics context to draw on.
     * @param pixelProgress distance from the start of the level.
     * @param x left position on screen.
     * @param y top position on screen.
     */
    protected void drawProgressBar(Graphics g, int pixelProgress, int x, int y) {
        // The bar runs from y down to 5 pixels above the bottom of the screen.
        int maxHeight = 65 - y - 1 - 4;

        g.setColor(0xffffff);

        /* clear bar background */
        g.fillRect(x, y, 4 + 1, maxHeight);

        g.setColor(0x000000);

        // Marks are placed in proportion to trackLength: scrollPos 0 puts the progress mark at Y
        // 59, and scrollPos equal to trackLength puts it maxHeight higher.
        maxHeight -= 2;

        /* progressbar line */
        g.drawRect(x + 1 + 1, y + 1, 0, maxHeight);

        /* current scroll progress */
        g.drawRect(x + 1, 59 - maxHeight * scrollPos / trackLength,
                   2, 0);

        // The bonus is marked only in play, while bonuses remain, and only when it lies no farther
        // above the screen top than the distance left to the finish. The test bonusY >= scrollPos -
        // trackLength is the same as -bonusY <= trackLength - scrollPos.
        if (state == 1 && bonusOffset != -1 && bonusY >= scrollPos - trackLength) {
            if ((blinkCounter & 1) == 1) {
                g.setColor(0xffffff);
            }
            /* mark of the approaching bonus */
            g.drawRect(x + 1, 58 - maxHeight * (scrollPos - 65 - bonusY) / trackLength,
                       0, 0);
        }
    }

    /**
     * Draws the countdown timer on screen.
     * @param g Graphics context to draw on.
     * @param x left position on screen.
     * @param y top position on screen.
     */
    protected void drawTimer(Graphics g, int x, int y) {
        // Minutes, seconds and tenths are drawn as separate numbers; seconds under 10 get a 0
        // drawn in front so the field keeps two digits.
        drawNumber(g, minutes, x, y, Graphics.TOP | Graphics.LEFT);

        if (seconds < 10) {
            drawNumber(g, 0, x + 5, y, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, seconds, x + 8, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawNumber(g, seconds, x + 5, y, Graphics.TOP | Graphics.LEFT);
        }

        drawNumber(g, tenths, x + 13, y, Graphics.TOP | Graphics.LEFT);

        // The clip left behind by drawNumber is reset before the separators are drawn.
        g.setClip(0, 0, 96, 65);

        g.setColor(0xffa54a);
        // This dot between seconds and tenths is always drawn. The two-dot colon between minutes
        // and seconds shows only for tenths 5 to 9, so it blinks once per second.
        g.drawLine(x + 11, y + 4, x + 11, y + 4);
        /* blinking colon */
        if (tenths > 4) {
            x += 3;
            y++;
            g.drawLine(x, y, x, y);
            y += 2;
            g.drawLine(x, y, x, y);
        }
    }

    /** Draws the status panel inside the drawing buffer.  */
    protected void drawStatus(Graphics g) {
        /* clear the panel */
        g.setClip(0, 0, 96, 65);
        g.setColor(0x000000);
        // The panel occupies X 80 to 95, to the right of the 80-pixel playfield.
        g.fillRect(80, 0, 16, 65);

        // While the remaining time is converted (state 5), frame 2 is hidden on odd tenths, so it
        // flashes.
        if (state != 5 || (tenths & 1) == 0) {
            app.sprites.drawFrame(g, 2, 95, 2 + app.sprites.getFrameHeight(2), Graphics.TOP | Graphics.RIGHT);
        }

        /* progress bar */
        drawProgressBar(g, scrollPos, 81, 65 - app.sprites.getFrameHeight(4) - 8);

        /* gauge */
        drawGauge(g, health, 81 + 6, 65 - app.sprites.getFrameHeight(4) - 8);

        /* score display */
        drawNumber(g, (int) score, 95, 3 + app.sprites.getFrameHeight(2) * 2, Graphics.TOP | Graphics.RIGHT);

        /* timer */
        drawTimer(g, 81, 1);

        /* speedometer box */
        drawScoreBox(g, speed * 10, 81, app.sprites.getFrameHeight(2) + app.sprites.getFrameHeight(1) / 10 * 3 + 2);
    }

    /**
     * Draws a text line in a white box centered horizontally.
     * @param g Graphics context to draw on.
     * @param message text to show.
     * @param y top position of the box.
     */
    protected void drawBanner(Graphics g, String message, int y) {
        final int boxWidth;
        final int boxHeight;
        final int startX;
        final int padY = 1;
        final int padX = 2;

        // The box is the text width plus 2 pixels on each side, and one line plus 1 pixel above
        // and below.
        boxWidth = padX * 2 + App.font.stringWidth(message);
        boxHeight = padY * 2 + app.lineHeight;

        g.setFont(App.font);

        g.setClip(0, 0, 96, 65);

        /* box in the center */
        g.setColor(0xffffff);
        // startX centres the box on the 96-pixel screen: a 40-pixel text gives a 44-pixel box at X
        // 26. The white fill is one pixel smaller than the box, and the black outline sits one
        // pixel outside it.
        g.fillRect(startX = (96 - boxWidth) / 2,
                   y, boxWidth - 1, boxHeight - 1);

        g.setColor(0x000000);
        g.drawRect(startX - 1, y - 1,
                   boxWidth, boxHeight);

        // The text is centred on the middle of the screen, X 48, to match the centred box.
        g.drawString(message, 96 / 2, y + padY, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the player sprite at player's position.
     * @param g Graphics context to draw on.
     */
    protected void drawPlayer(Graphics g) {
        int tmp;
        int shift;

        // In play, the picture depends on playerState. After the finish, the car is drawn relative
        // to the road. State 5 has no case, so no car is drawn while the time is converted.
        switch (state) {
        case 1:
            switch (playerState) {
            case 1:
                // Recovery blinks by switching between frames 0 and 2 on stateTimer parity.
                sprites[0].drawFrame(g, (stateTimer & 1) == 1 ? 0 : 2, playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 2:
                sprites[0].drawFrame(g, 0, playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 3:
                /* center of the car */
                tmp = playerX + (sprites[0].getFrameWidth(0) / 2);
                // The crash frame is centred on the car's middle X and its top Y. stateTimer
                // counts down from 7, so hitFrames plays from its last entry back to the first.
                shift = playerY - sprites[0].getFrameHeight(0);

                sprites[0].drawFrame(g, hitFrames[stateTimer % hitFrames.length], tmp, shift, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 4:
                // After an airplane is caught, frame 1 is drawn at the car's usual place, while
                // the car is drawn 3 pixels up and left with frames 35 and 36 switching over it.
                // State 5 uses a 2-pixel lift and frames 37 and 38.
                sprites[0].drawFrame(g, 1, playerX + sprites[0].getFrameWidth(0), playerY, Graphics.BOTTOM | Graphics.RIGHT);
                sprites[0].drawFrame(g, 0, playerX - 3, playerY - 3, Graphics.BOTTOM | Graphics.LEFT);
                sprites[0].drawFrame(g, (stateTimer & 1) == 1 ? 35 : 36, playerX - 3 + 2, playerY - 3 - 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                sprites[0].drawFrame(g, 1, playerX + sprites[0].getFrameWidth(0), playerY, Graphics.BOTTOM | Graphics.RIGHT);
                sprites[0].drawFrame(g, (stateTimer & 1) == 1 ? 0 : 2, playerX - 2, playerY - 2, Graphics.BOTTOM | Graphics.LEFT);
                sprites[0].drawFrame(g, (stateTimer & 1) == 1 ? 37 : 38, playerX - 2 + 2, playerY - 2 - 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            break;
        case 2:
            /* after the finish X is relative to the left road edge */
            sprites[0].drawFrame(g, 0, playerX + leftEdgeAt(scrollPos + 65 - playerY), playerY, Graphics.BOTTOM | Graphics.LEFT);
            break;
        case 3:
        case 4:
            sprites[0].drawFrame(g, 0, playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
            break;
        }
    }

    /**
     * Draws the blocks.
     * @param g Graphics context to draw on.
     */
    protected void drawBlocks(Graphics g) {
        // A block is drawn when its bottom is at Y -1 or lower on screen and its top is above the
        // playfield bottom.
        for (int i = 0; i < blockCount; ++i) {
            /* check if block is visible */
            if (blocks[i][1] >= -1 &&
                blocks[i][1] - sprites[0].getFrameHeight(blocks[i][4]) < frameBuffer.getHeight()) {
                int x;

                // Each block is a rectangle filled in its own colour, inset by 1 pixel, with its
                // sprite frame drawn over it as the outline.
                g.setColor(blocks[i][5]);

                /* get the block screen position */
                x = (blocks[i][0] > 0
                     ? leftEdgeAt(scrollPos + 65 - blocks[i][1]) /* from the left edge */
                     : rightEdgeAt(scrollPos + 65 - blocks[i][1]) - sprites[0].getFrameWidth(blocks[i][4]) /* from the right edge */
                     ) + blocks[i][0];

                /* draw block as colored rectangle */
                g.fillRect(x + 1, blocks[i][1] - sprites[0].getFrameHeight(blocks[i][4]) + 1,
                           sprites[0].getFrameWidth(blocks[i][4]) - 2, sprites[0].getFrameHeight(blocks[i][4]) - 2);

                /* draw block outline */
                sprites[0].drawFrame(g, blocks[i][4], x, blocks[i][1], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the current bonus, enemy and airplane, if any.
     * @param g Graphics context to draw on.
     */
    protected void drawEnemies(Graphics g) {
        /* draw bonus sprite */
        if (bonusY > 0) {
            // A Y of 0 or less means the object is above the playfield or disabled at -1, so
            // nothing is drawn. The X rule is the same for all three objects, and frames switch on
            // blinkCounter parity.
            final int x = bonusOffset + (bonusOffset > 0
                                       ? leftEdgeAt(scrollPos + 65 - bonusY) /* from the left edge */
                                       : rightEdgeAt(scrollPos + 65 - bonusY) - sprites[0].getFrameWidth(17) /* from the right edge */
                                       );
            sprites[0].drawFrame(g, (blinkCounter & 1) == 0 ? 17 : 18, x, bonusY, Graphics.BOTTOM | Graphics.LEFT);
        }

        /* draw enemy sprite */
        if (enemyY > 0) {
            int x;
            int sprite;

            if (enemyHit) {
                // A hit enemy's offset already holds its absolute screen X, stored by checkHits,
                // so it is drawn there without an edge lookup, using frame 39.
                sprite = 39;
                x = enemyOffset;
            } else {
                x = enemyOffset + (enemyOffset > 0
                                   ? leftEdgeAt(scrollPos + 65 - enemyY) /* from the left edge */
                                   : rightEdgeAt(scrollPos + 65 - enemyY) - sprites[0].getFrameWidth(19) /* from the right edge */
                                   );
                sprite = (blinkCounter & 1) == 0 ? 19 : 20;
            }

            sprites[0].drawFrame(g, sprite, x, enemyY, Graphics.BOTTOM | Graphics.LEFT);
        }

        /* draw airplane sprite */
        if (planeY > 0) {
            final int x = planeOffset + (planeOffset > 0
                                          ? leftEdgeAt(scrollPos + 65 - planeY) /* from the left edge */
                                          : rightEdgeAt(scrollPos + 65 - planeY) - sprites[0].getFrameWidth(21) /* from the right edge */
                                          );
            sprites[0].drawFrame(g, (blinkCounter & 1) == 0 ? 21 : 22, x, planeY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the playfield with all objects into the back buffer.
     * @param scrollY distance scrolled from the start of the level.
     */
    protected void drawScene(int scrollY) {
        // The playfield is built in backBuffer in two layers. Road and background are copied into
        // frameBuffer for reuse; blocks, car, scenery and objects are then drawn over them on
        // every frame.
        final Graphics g = backGraphics;
        /* how much pixels to redraw */
        int delta;
        /* screen Y of the tile being drawn */
        int startY;

        /* shift image when scroll position is changed */
        if ((delta = scrollY - lastScroll) != 0) {
            // Example: a move of 8 pixels draws the old road 8 pixels lower and redraws only the
            // top 8 rows. A move of 65 or more, including the first frame after loadLevel, redraws
            // all 65 rows.
            g.setClip(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());

            /* copy previous image, if needed */
            if (delta < frameBuffer.getHeight()) {
                g.drawImage(frameBuffer, 0, delta, Graphics.TOP | Graphics.LEFT);
            } else {
                /* redraw the whole playfield */
                delta = frameBuffer.getHeight();
            }

            /* only the newly exposed strip is drawn */
            g.setClip(0, 0, frameBuffer.getWidth(), delta);

            /* background tiles */
            startY = (frameBuffer.getHeight() + scrollY) % sprites[0].getFrameHeight(tileIndex) - sprites[0].getFrameHeight(tileIndex);
            // The first tile's top keeps the tile pattern fixed to the track: it is (65 + scrollY)
            // modulo the tile height, less one tile. Tiles are then stacked down until the bottom
            // of the strip at delta is covered.
            while (startY < delta) {
                sprites[0].drawFrame(g, tileIndex, 0, startY, Graphics.TOP | Graphics.LEFT);

                startY += sprites[0].getFrameHeight(tileIndex);
            }

            /* row at the top of the exposed strip */
            rowIndex = (scrollY + frameBuffer.getHeight() - delta) / rowHeight;
            // rowIndex is the map row at the bottom of the strip, at distance scrollY + 65 -
            // delta; rowOffset is the screen Y where that row starts.
            int row = rowIndex;

            /* screen Y of the start of that row */
            rowOffset = scrollY + frameBuffer.getHeight() - row * rowHeight;

            int cell;

            /* shift of the road edges per cell */
            int dx;
            int dy;
            int wallX;
            int wallY;

            // cell of the row at the top of the exposed strip
            cell = (scrollY + frameBuffer.getHeight() - delta) % rowHeight;
            // cell is the index of that cell in its row, and startY is the screen Y of that cell's
            // bottom. With 10-pixel cells and a point 23 pixels into the row, cell is 2 and
            // startY lies 20 pixels above the row start.
            cell /= cellHeight;
            startY = rowOffset - cell * cellHeight;

            dx = leftEdgeStep(rowData[row]);
            dy = rightEdgeStep(rowData[row]);
            // The edges at that cell are the row's starting edges plus one step for each cell
            // already passed.
            wallX = rowX[row][0] + cell * dx;
            wallY = rowX[row][1] + cell * dy;

            // Cells are drawn upward from the bottom of the strip until one lies wholly above the
            // screen.
            while (startY > -cellHeight) {
                /* road surface between the edges */
                g.setClip(wallX, 0, wallY - wallX, 65);
                g.drawImage(groundTile, 0, startY, Graphics.BOTTOM | Graphics.LEFT);

                g.setClip(0, 0, 96, 65);
                g.drawImage(leftEdgeTile, wallX, startY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(rightEdgeTile, wallY, startY, Graphics.BOTTOM | Graphics.LEFT);

                startY -= cellHeight;

                // Passing the last cell of a row switches to the next row's edges and step. Past
                // the last map row, wallX and wallY stay unchanged, because continue skips the
                // per-cell step.
                if (startY > -cellHeight) {
                    ++cell;

                    /* is it time to go to the next row? */
                    if (cell >= cellsPerRow) {
                        ++row;

                        if (row < rowX.length) {
                            rowIndex = row;
                            rowOffset = startY;

                            dx = leftEdgeStep(rowData[row]);
                            dy = rightEdgeStep(rowData[row]);
                            wallX = rowX[row][0];
                            wallY = rowX[row][1];

                            cell = 0;
                        }
                        continue;
                    }
                }

                wallX += dx;
                wallY += dy;
            }
        } else {
            // With no scroll, the saved road is copied back unchanged.
            g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        // At this point backBuffer holds only road and background, and this copy into frameBuffer
        // is what the next frame shifts. Everything drawn after it is redrawn on every frame.
        frameGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        drawBlocks(g);

        /* draw the player */
        drawPlayer(g);

        /* the scenery is drawn from the last row reached by the road loop */
        final int rowIndex0 = rowIndex;

        g.setClip(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());

        // This row is the one at the top of the screen, clamped to the map, and it is left in
        // rowIndex for the next frame. When the scroll does not change, the road loop is skipped
        // and the scenery loop starts from this row.
        rowIndex = (scrollY + frameBuffer.getHeight() - 1) / rowHeight;
        if (rowIndex >= rowData.length) {
            rowIndex = rowData.length - 1;
        }

        // rowY is scrollY + 64 less the start distance of row rowIndex0, which is one pixel above
        // that row's start on screen. The loop walks back one row, and rowHeight pixels down, at a
        // time until a start lies a full row below the playfield or row 0 is passed.
        int rowY = scrollY + frameBuffer.getHeight() - 1 - rowHeight * rowIndex0;

        for (int i = rowIndex0; rowY < frameBuffer.getHeight() + rowHeight && i > -1; --i, rowY += rowHeight) {
            // The scenery index is the row code masked with 0x17, keeping bits 0 to 2 and bit 4.
            // Bit 0x10 therefore both moves the item to the right edge and selects entries 16 to
            // 23, while bit 0x08 is ignored.
            final int index = rowData[i] & 0x1f & 0xf7;

            // Values of 80 or more in column 1 are an absolute X plus 80. Smaller values are
            // offsets from the chosen edge, drawn right-anchored at the left edge and
            // left-anchored at the right edge. For example, scene 1's {23, 9, 0} puts frame 23's
            // right side 9 pixels right of the left edge.
            if (spriteTable[levelTable[levelIndex][1]][index][1] < 80) {
                /* bit 0x10 puts the scenery at the right edge */
                boolean right = (rowData[i] & 16) == 16;

                sprites[0].drawFrame(g, spriteTable[levelTable[levelIndex][1]][index][0],
                                     rowX[i][right ? 1 : 0] + spriteTable[levelTable[levelIndex][1]][index][1],
                                     rowY + spriteTable[levelTable[levelIndex][1]][index][2],
                                     Graphics.BOTTOM | (right ? Graphics.LEFT : Graphics.RIGHT));
            } else {
                sprites[0].drawFrame(g, spriteTable[levelTable[levelIndex][1]][index][0],
                                     spriteTable[levelTable[levelIndex][1]][index][1] - 80,
                                     rowY + spriteTable[levelTable[levelIndex][1]][index][2],
                                     Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        /* remember for later tick */
        lastScroll = scrollY;

        // Objects are drawn last, over the scenery; lastScroll was updated just before, so the
        // next frame measures its shift from this one.
        drawEnemies(g);
    }

    /** Draws the game screen. */
    protected synchronized void paint(Graphics g) {
        // A levelIndex past the last playable level means only messages remain, so there is no
        // playfield to draw.
        if (levelIndex > messages.length - 2) {
            return;
        }

        if (skipPaint) {
            return;
        }

        /* render the playfield */
        drawScene(scrollPos);

        /* render the status panel */
        drawStatus(backGraphics);

        // End-of-level banners are centred vertically; the status message sits along the bottom.
        if (state == 3) {
            drawBanner(backGraphics, "БАК ПУСТ", (65 - app.lineHeight - 2) / 2 + 2);
        } else if (state == 4) {
            drawBanner(backGraphics, "ВРЕМЯ ВЫШЛО", (65 - app.lineHeight - 2) / 2 + 2);
        }

        if (msgText != null) {
            drawBanner(backGraphics, msgText, 65 - app.lineHeight - 3);
        }

        // Everything is composed off screen and copied in one drawImage; the base class then draws
        // its own content on top.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        super.paintContent(g);
    }

    /** Return the shift of the left road edge per cell for the row code. */
    protected int leftEdgeStep(int rowCode) {
        // Only the top three bits of a row code set its shape: 0x40 moves the edge left by
        // scrollStep per cell, 0x60 moves it right, and every other value keeps it straight.
        switch (rowCode & 0xe0) {
        case 0x40:
            return -scrollStep;

        case 0x60:
            return scrollStep;

        default:
            return 0;
        }
    }

    /** Return the shift of the right road edge per cell for the row code. */
    protected int rightEdgeStep(int rowCode) {
        // Gives the same steps as leftEdgeStep, so both edges move together and the road keeps
        // its width within a row.
        switch (rowCode & 0xe0) {
        case 0x40:
            return -scrollStep;

        case 0x60:
            return scrollStep;

        default:
            return 0;
        }
    }

    /** Left road edge X at the given distance from the level start. */
    protected int leftEdgeAt(int y) {
        // The argument is a distance from the level start. The method picks the row, clamped to
        // the last one, and adds one edge step per whole cell into it. With 50-pixel rows and
        // 10-pixel cells, distance 123 is row 2, cell 2, giving rowX[2][0] + 2 * step.
        int row = y / rowHeight;
        if (row >= rowX.length) {
            row = rowX.length - 1;
        }
        int x = rowX[row][0];
        int cell = (y - row * rowHeight) / cellHeight;
        return x + leftEdgeStep(rowData[row]) * cell;
    }

    /** Right road edge X at the given distance from the level start. */
    protected int rightEdgeAt(int y) {
        // Works the same way as leftEdgeAt, but for the right edge stored in rowX[row][1].
        int row = y / rowHeight;
        if (row >= rowX.length) {
            row = rowX.length - 1;
        }
        int x = rowX[row][1];
        int cell = (y - row * rowHeight) / cellHeight;
        return x + rightEdgeStep(rowData[row]) * cell;
    }

    /**
     * Checks whether two rectangular objects are touching each other.
     */
    protected boolean rectsOverlap(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
        // Edges that touch count as overlapping: a box at X 0 with width 5 overlaps one starting
        // at X 5, because width is added to the start rather than to the last pixel.
        if (x <= x2 + width2 && x2 <= x + width && y <= y2 + height2 && y2 <= y + height) {
            return true;
        }

        return false;
    }

    /** Checks if player crashes into a road edge; a slow or protected player is pushed back instead. */
    private boolean hitsWall() {
        // Returns true for a crash; in every other contact case it moves the car back onto the
        // road and returns false.
        int leftLimit;
        int rightLimit;
        boolean outside = false;

        /* check left edge at the bottom and at the top of the car */
        if (playerX < (leftLimit = leftEdgeAt(scrollPos + 65 - playerY))) {
            outside = true;
        } else if (playerX < (leftLimit = leftEdgeAt(scrollPos + 65 - playerY - sprites[0].getFrameHeight(0)))) {
            outside = true;
        }

        // Touching the left edge crashes only a car in player state 2 going faster than 3. While
        // recovering, after an airplane, or at speed 3 or less, the car is set 2 pixels right of
        // the edge instead.
        if (outside) {
            if (!(playerState == 1
                  || playerState == 5
                  || playerState == 4)
                && speed > 3) {
                /* crash */
                return true;
            } else {
                /* push player back */
                playerX = leftLimit + 2;
                return false;
            }
        }

        /* check right edge at the bottom and at the top of the car */
        if (playerX > (rightLimit = rightEdgeAt(scrollPos + 65 - playerY) - sprites[0].getFrameWidth(0))) {
            // The right limit is the right edge minus the car width, the last X where the car
            // still fits; a push-back puts the car 2 pixels inside that limit.
            outside = true;
        } else if (playerX > (rightLimit = rightEdgeAt(scrollPos + 65 - playerY - sprites[0].getFrameHeight(0)) - sprites[0].getFrameWidth(0))) {
            outside = true;
        }

        if (outside) {
            if (!(playerState == 1
                  || playerState == 5
                  || playerState == 4)
                && speed > 3) {
                /* crash */
                return true;
            } else {
                /* push player back */
                playerX = rightLimit - 2;
                return false;
            }
        }

        return false;
    }

    /** Checks if player is hitting a block. */
    private boolean hitsBlock() {
        // Both rectangles are shrunk by 1 pixel on each side, so sprites may overlap by a pixel
        // before a hit counts. A block's X comes from the edge picked by its offset sign, as in
        // drawBlocks.
        for (int i = 0; i < blockCount; ++i) {
            if (rectsOverlap(playerX + 1, playerY - sprites[0].getFrameHeight(0) + 1,
                             sprites[0].getFrameWidth(0) - 2, sprites[0].getFrameHeight(0) - 2,
                             /* get the block screen position */
                             blocks[i][0] > 0
                             ? blocks[i][0] + leftEdgeAt(scrollPos + frameBuffer.getHeight() - blocks[i][1]) + 1 /* from the left edge */
                             : blocks[i][0] + rightEdgeAt(scrollPos + frameBuffer.getHeight() - blocks[i][1]) - sprites[0].getFrameWidth(blocks[i][4]) + 1 /* from the right edge */,
                             blocks[i][1] - sprites[0].getFrameHeight(blocks[i][4]) + 1, sprites[0].getFrameWidth(blocks[i][4]) - 2, sprites[0].getFrameHeight(blocks[i][4]) - 2)) {
                return true;
            }
        }

        return false;
    }

    /** Checks collisions of the player with edges, blocks, bonuses, enemies and airplanes. */
    protected void checkHits() {
        /* ignore collisions during a crash and after the finish */
        if (playerState == 3 || state == 2 || state == 5) {
            return;
        }

        // Walls are tested first. Blocks are tested only when there was no wall crash and the car
        // is not in player state 1, 4 or 5.
        boolean blast = false;

        if (hitsWall()) {
            blast = true;
        } else {
            /* blocks are ignored while recovering or protected */
            if (playerState != 1
                && playerState != 5
                && playerState != 4) {

                if (hitsBlock()) {
                    blast = true;
                }
            }
        }

        if (blast) {
            /* crash */
            playerState = 3;

            // A crash lasts 8 ticks: because crashDelay is 0, stateTimer counts from 7 to -1 with
            // one step per tick, and updatePlayer then starts recovery.
            stateTimer = crashSteps;
            tickTimer = crashDelay;

            // Sound 1 plays and, if the saved setting allows, the device vibrates for 100 ms;
            // exceptions from the vibration call are ignored.
            app.playSound(1);
            if (app.save.isVibraOn()) {
                try {
                    DeviceControl.startVibra(5, 100L);
                } catch (Exception e) {}
            }

            // Each crash costs 20 gauge percent, floored at 0.
            if ((health -= 20) < 0) {
                health = 0;
            }

            /* stop the car */
            accel = 0;
            steer = 0;
            speed = 0;
            drift = 0;
            // phaseCounter is cleared too; it is set again only when an end phase starts.
            phaseCounter = 0;

            // Returning here skips the bonus, enemy and airplane checks on the crash tick.
            return;
        }

        /* player's rectangle, shifted in states 4 and 5 */
        int shiftX1 = playerX + 1;
        // The car's box follows the raised drawing in player states 4 and 5, moving 3 and 2 pixels
        // up and left.
        int shiftY1 = playerY - sprites[0].getFrameHeight(0) + 1;

        if (playerState == 5) {
            shiftX1 -= 2;
            shiftY1 -= 2;
        } else if (playerState == 4) {
            shiftX1 -= 3;
            shiftY1 -= 3;
        }

        /* check collision with bonus */
        if (rectsOverlap(shiftX1, shiftY1,
                         sprites[0].getFrameWidth(0) - 2, sprites[0].getFrameHeight(0) - 2,
                         bonusOffset > 0 ? bonusOffset + leftEdgeAt(scrollPos + frameBuffer.getHeight() - bonusY) + 1
                         : bonusOffset + rightEdgeAt(scrollPos + frameBuffer.getHeight() - bonusY) - sprites[0].getFrameWidth(17) + 1,
                         bonusY - sprites[0].getFrameHeight(17) + 1,
                         sprites[0].getFrameWidth(17) - 2, sprites[0].getFrameHeight(17) - 2)) {
            /* refill the gauge */
            if ((health += 50) > 100) {
                health = 100;
            }
            /* move the bonus off the screen */
            bonusY = 95;

            // A bonus adds 50 percent, capped at 100. Setting bonusY to 95 puts it past 65 + 20 =
            // 85, so the next updateObstacles call takes the next bonus; sound 5 and a 30 ms
            // vibration follow.
            app.playSound(5);
            if (app.save.isVibraOn()) {
                try {
                    DeviceControl.startVibra(5, 30L);
                } catch (Exception e) {}
            }
        }

        /* check collision with enemy */
        if (!enemyHit) {
            // The enemy's X is worked out once here. On a hit it is kept in enemyOffset as an
            // absolute screen X, which drawEnemies relies on while the hit enemy flies off.
            final int x = enemyOffset + (enemyOffset > 0
                              ? leftEdgeAt(scrollPos + frameBuffer.getHeight() - enemyY) + 1 /* from the left edge */
                              : rightEdgeAt(scrollPos + frameBuffer.getHeight() - enemyY) - sprites[0].getFrameWidth(19) + 1 /* from the right edge */
                              );

            if (rectsOverlap(shiftX1, shiftY1,
                             sprites[0].getFrameWidth(0) - 2, sprites[0].getFrameHeight(0) - 2, x,
                             enemyY - sprites[0].getFrameHeight(19) + 1, sprites[0].getFrameWidth(19) - 2, sprites[0].getFrameHeight(19) - 2)) {

                enemyHit = true;
                enemyOffset = x;
                // An enemy is worth 100 points; enemyHit keeps it from scoring again.
                score += 100;

                app.playSound(5);
                if (app.save.isVibraOn()) {
                    try {
                        DeviceControl.startVibra(5, 30L);
                    } catch (Exception e) {}
                }
            }
        }

        /* check collision with airplane */
        if (rectsOverlap(shiftX1, shiftY1,
                         sprites[0].getFrameWidth(0) - 2, sprites[0].getFrameHeight(0) - 2,
                         planeOffset > 0 ? planeOffset + leftEdgeAt(scrollPos + frameBuffer.getHeight() - planeY) + 1
                         : planeOffset + rightEdgeAt(scrollPos + frameBuffer.getHeight() - planeY) - sprites[0].getFrameWidth(21) + 1,
                         planeY - sprites[0].getFrameHeight(21) + 1,
                         sprites[0].getFrameWidth(21) - 2, sprites[0].getFrameHeight(21) - 2)) {
            /* move the airplane off the screen */
            planeY = 95;

            // Catching an airplane moves it past Y 85, as with a bonus, and starts player state 4
            // for 51 ticks (stateTimer 50 down to -1), then state 5 for 11 more. In both states
            // the car ignores blocks and is pushed back from edges.
            playerState = 4;
            stateTimer = planeSteps;
            tickTimer = planeDelay;

            app.playSound(5);
            if (app.save.isVibraOn()) {
                try {
                    DeviceControl.startVibra(5, 30L);
                } catch (Exception e) {}
            }
        }
    }

    /** Reads input and updates the player and the scroll position. */
    protected void updatePlayer() {
        // Input is read only in normal play. accel and steer keep their last values until
        // keyReleased clears them.
        if (state == 1) {
            /* with an empty gauge the car slows down */
            if (health < 1) {
                // With an empty gauge the brake and accelerate flags are not read. Once the low
                // three bits of blinkCounter are all set, accel becomes -1 and the car slows down.
                if ((blinkCounter & 7) == 7) {
                    accel = -1;
                }
            } else if (brakeHeld) {
                accel = -2;
            } else if (gasHeld) {
                accel = 1;
            }

            // Steering is read even with an empty gauge; right wins when both steering flags are
            // set.
            if (steerRightHeld) {
                steer = 2;
            } else if (steerLeftHeld) {
                steer = -2;
            }
        }

        /* after the finish the car drives up the screen */
        if (state == 2 || state == 5) {
            // After the finish the road stops, and the car moves up the screen by its speed until
            // its bottom is above the top.
            if (playerY >= 0) {
                playerY -= speed;
            }
        } else if (playerState == 3) {
            /* no movement during a crash */
        } else {
            if (speed > 0) {
                // Steering moves the car only while it is moving.
                playerX += steer;
            }

            if (drift < -4) {
                drift = -4;
            }
            if (drift > 4) {
                drift = 4;
            }
            // Speed stays between 0 and 21; the status panel shows it times 10.
            speed += accel;
            if (speed < 0) {
                speed = 0;
            }
            if (speed > 21) {
                speed = 21;
            }

            /* move up */
            scrollPos += speed;
            // Example: with trackLength 1000, scrollPos 995 and speed 8, scrollPos would reach
            // 1003. The 3 extra pixels move the car up instead (playerY - 3), and scrollPos stops
            // at 1000.
            if (scrollPos > trackLength) {
                /* the rest of the move is done by the car */
                playerY += trackLength - scrollPos;

                scrollPos = trackLength;

                /* finish reached */
                state = 2;

                /* make X relative to the left road edge */
                playerX -= leftEdgeAt(scrollPos + 65 - playerY);

                // The finish phase then lasts 26 ticks, as phaseCounter 25 counts past 0 with an
                // finishDelay countdown of 0, before tick starts the time conversion.
                phaseCounter = alertTicks;
                countdown = finishDelay;

                app.playSound(4);
            } else {
                playerX += drift;
            }

            // blinkCounter runs only while the car moves and resets to 10 when it reaches zero.
            // The gauge therefore loses 1 percent every 10 moving ticks, or 1000 moving ticks from
            // full to empty.
            if (speed > 0) {
                if (--blinkCounter < 1) {
                    blinkCounter = 10;

                    /* drain the gauge */
                    if (health > 0) {
                        --health;
                    }
                }
            } else {
                // A stopped car with an empty gauge ends the level as state 3; tick then waits 21
                // ticks before reporting the result.
                if (state != 3) {
                    if (health < 1) {
                        /* the tank is empty */
                        state = 3;
                        phaseCounter = endTicks;
                        countdown = endDelay;

                        app.playSound(3);
                    }
                }
            }
        }

        /* animate player state */
        switch (playerState) {
        // Player state timers step once per tick here, because blinkDelay, planeDelay and crashDelay
        // are 0 and tickTimer drops below 0 on every tick.
        case 1:
        case 5:
            if (--tickTimer < 0) {
                tickTimer = blinkDelay;

                if (--stateTimer < 0) {
                    // Leaving state 5 gives a short vibration. Both recovery (1) and state 5 end
                    // in normal state 2.
                    if (playerState == 5) {
                        if (app.save.isVibraOn()) {
                            try {
                                DeviceControl.startVibra(5, 15L);
                            } catch (Exception e) {}
                        }
                    }

                    stateTimer = 0;
                    playerState = 2;
                }
            }
            break;
        case 3:
            /* crashed */
            if (--tickTimer < 0) {
                tickTimer = crashDelay;

                if (--stateTimer < 0) {
                    // After a crash the car recovers for 11 ticks (stateTimer 10 down to -1) and
                    // is moved to the middle of the road at its current distance.
                    playerState = 1;

                    stateTimer = blinkSteps;
                    tickTimer = blinkDelay;

                    /* put the car in the middle of the road */
                    final int y = scrollPos + 65 - playerY;
                    final int x = leftEdgeAt(y);
                    playerX = x + (rightEdgeAt(y) - x - sprites[0].getFrameWidth(0)) / 2;
                }
            }
            break;
        case 4:
            if (--tickTimer < 0) {
                tickTimer = planeDelay;

                if (--stateTimer < 0) {
                    // When state 4 ends, a 5 ms vibration marks the switch to state 5, which lasts
                    // the same 11 ticks as recovery.
                    if (app.save.isVibraOn()) {
                        try {
                            DeviceControl.startVibra(5, 5L);
                        } catch (Exception e) {}
                    }

                    playerState = 5;

                    stateTimer = blinkSteps;
                    tickTimer = blinkDelay;
                }
            }
            break;
        }
    }

    /** Updates the blocks on level. */
    private void updateBlocks() {
        /* first, generate new block */
        if (blockCount < maxBlocks) {
            // At most one block is added per tick until maxBlocks exist. The first starts at Y 0
            // and each later one blockSpacing above the previous one.
            int modul;

            if (blockCount == 0) {
                blocks[blockCount][1] = 0;
            } else {
                blocks[blockCount][1] = blocks[blockCount - 1][1] - blockSpacing;
            }

            /* set initial speed */
            blocks[blockCount][2] = fallSpeed;

            /* select block type */
            modul = random.nextInt();
            // The random type is 0 to 2. If the level mask in levelTable[12] does not allow it,
            // the next type is tried, wrapping to 0: with mask 3 and a roll of 2, type 2 is
            // refused and type 0 is used. The chosen type is then stored as its bit, 1, 2 or 4.
            if (modul < 0) {
                modul = -modul;
            }
            blocks[blockCount][3] = modul % 3;

            /* skip block types by finding the next allowed one */
            while ((levelTable[levelIndex][12] & (1 << blocks[blockCount][3])) == 0) {
                if (++blocks[blockCount][3] >= 3) {
                    blocks[blockCount][3] = 0;
                }
            }
            blocks[blockCount][3] = 1 << blocks[blockCount][3];

            // Types 1 and 4 share frame 10 and differ in colour; type 1's colour comes from the
            // same random value, so it varies among the first three palette entries.
            switch (blocks[blockCount][3]) {
            case 1:
                blocks[blockCount][4] = 10;
                blocks[blockCount][5] = Palette.colors[modul % 3];
                break;
            case 2:
                blocks[blockCount][4] = 11;
                blocks[blockCount][5] = Palette.colors[5];
                break;
            case 4:
                blocks[blockCount][4] = 10;
                blocks[blockCount][5] = Palette.colors[4];
                break;
            }

            /* random offset from a road edge */
            modul = sprites[0].getFrameHeight(blocks[blockCount][4]) / cellHeight;
            // The offset from an edge is the block frame's height divided by cellHeight, plus 0 to
            // 19, and is negative for the right edge.
            blocks[blockCount][0] = random.nextInt();
            if (blocks[blockCount][0] < 0) {
                blocks[blockCount][0] = -modul - (-blocks[blockCount][0]) % 20;
            } else {
                blocks[blockCount][0] = modul + blocks[blockCount][0] % 20;
            }

            ++blockCount;
        }

        /* move the blocks */
        for (int i = 0; i < blockCount; ) {
            // During play a block moves down by the scroll less its own fall speed. At speed 8
            // with fall speed 6 it moves 2 pixels down per tick; at speed 0 it rises 6.
            if (state != 2 && state != 5) {
                blocks[i][1] += speed - blocks[i][2];
                switch (blocks[i][3]) {
                case 4:
                    /* this type swings between the road edges */
                    final int screenY0 = scrollPos + 65 - blocks[i][1];
                    final int x0 = leftEdgeAt(screenY0);
                    final int dX = (rightEdgeAt(screenY0) - x0) - 6 - sprites[0].getFrameWidth(blocks[i][4]);
                    blocks[i][0] = 3 + dX * (Math.abs(screenY0 % (frameBuffer.getHeight() * 2) - frameBuffer.getHeight())) / frameBuffer.getHeight();
                    break;
                }
            } else {
                /* after the finish the road does not scroll */
                blocks[i][1] -= blocks[i][2];
            }

            /* remove a block that left the allowed area */
            if (blocks[i][1] - sprites[0].getFrameHeight(blocks[i][4]) > frameBuffer.getHeight() || blocks[i][1] < -blockSpan) {
                // A block is dropped once its top passes the playfield bottom or it rises more
                // than blockSpan, 130 pixels, above the top. Each remaining entry is then copied
                // from the slot after it, starting at slot 0, and i is not advanced, so that slot
                // is checked again.
                --blockCount;
                for (int j = 0; j < blockCount; ++j) {
                    for (int k = 0; k < blocks[j].length; ++k) {
                        blocks[j][k] = blocks[j + 1][k];
                    }
                }
            } else {
                ++i;
            }
        }
    }

    /** Moves bonuses, enemies and airplanes and picks the next ones when they leave the screen. */
    private void updateObstacles() {
        // bonuses
        if (bonusIndex < bonusPos.length) {
            // A bonus more than 30 pixels above the screen moves with the road. Closer in, it also
            // moves up by bonusSpeed: with speed 8 and bonusSpeed 5 it comes down 3 pixels per tick,
            // and at a speed below 5 it moves up.
            if (bonusY < -30) {
                bonusY += speed;
            } else {
                bonusY += speed - bonusSpeed;
            }

            /* get the next bonus when the current one is below the screen */
            if (bonusY > frameBuffer.getHeight() + 20) {
                // Past Y 85, 20 pixels below the playfield, the next bonus takes over at its
                // stored Y with a new random offset. After the last bonus, bonusY and bonusOffset are
                // set to -1, and because bonusIndex has reached the end, this block is skipped from
                // then on.
                if (++bonusIndex < bonusPos.length) {
                    bonusOffset = random.nextInt();
                    if (bonusOffset < 0) {
                        bonusOffset = -3 - (-bonusOffset) % 20;
                    } else {
                        bonusOffset = 3 + bonusOffset % 20;
                    }

                    bonusY = bonusPos[bonusIndex];
                } else {
                    /* disable the bonus */
                    bonusY = -1;
                    bonusOffset = -1;
                }
            }
        }

        /* move other bonuses too */
        for (int i = bonusIndex + 1; i < bonusPos.length; ++i) {
            // Waiting bonuses scroll with the road, so they keep their places on the track.
            bonusPos[i] += speed;
        }

        // enemies
        if (enemyIndex < enemyPos.length) {
            boolean newEnemy = false;

            // A hit enemy rises 10 pixels per tick whatever the speed, and is replaced once it
            // passes above Y 0.
            if (enemyHit) {
                /* a hit enemy moves up off the screen */
                if ((enemyY -= 10) < 0) {
                    newEnemy = true;
                }
            } else {
                if (enemyY < -30) {
                    enemyY += speed;
                } else {
                    enemyY += speed - enemySpeed;
                }

                /* get the next enemy when the current one is below the screen */
                if (enemyY > frameBuffer.getHeight() + 20) {
                    newEnemy = true;
                }
            }

            if (newEnemy) {
                if (++enemyIndex < enemyPos.length) {
                    // enemyHit is cleared only when a new enemy is taken.
                    enemyHit = false;

                    enemyOffset = random.nextInt();
                    if (enemyOffset < 0) {
                        enemyOffset = -3 - (-enemyOffset) % 20;
                    } else {
                        enemyOffset = 3 + enemyOffset % 20;
                    }

                    enemyY = enemyPos[enemyIndex];
                } else {
                    /* disable the enemy */
                    enemyY = -1;
                    enemyOffset = -1;
                }
            }
        }

        /* move other enemies too */
        for (int i = enemyIndex + 1; i < enemyPos.length; ++i) {
            enemyPos[i] += speed;
        }

        // airplanes
        if (planeIndex < planePos.length) {
            // Airplanes follow the same rules as bonuses, using planeSpeed.
            if (planeY < -30) {
                planeY += speed;
            } else {
                planeY += speed - planeSpeed;
            }

            /* get the next airplane when the current one is below the screen */
            if (planeY > frameBuffer.getHeight() + 20) {
                if (++planeIndex < planePos.length) {
                    planeOffset = random.nextInt();
                    if (planeOffset < 0) {
                        planeOffset = -3 - (-planeOffset) % 20;
                    } else {
                        planeOffset = 3 + planeOffset % 20;
                    }

                    planeY = planePos[planeIndex];
                } else {
                    /* disable the airplane */
                    planeY = -1;
                    planeOffset = -1;
                }
            }
        }

        /* move other airplanes too */
        for (int i = planeIndex + 1; i < planePos.length; ++i) {
            planePos[i] += speed;
        }
    }

    /** Main handler to update any movements or state, and command the screen to repaint. */
    protected void tick() {
        // pausedByHide is an inherited flag. When it is set, it is cleared and the select command
        // is sent to the application once, before anything else in this tick.
        if (pausedByHide) {
            pausedByHide = false;

            app.commandAction(App.selectCommand, this);
        }

        // A paused screen does no updates and no repaint.
        if (paused) {
            return;
        }

        /* update status message */
        if (msgText != null) {
            // With msgTimerStart 0 and msgCountStart 5, a status message stays for 6 ticks, as
            // each tick lowers msgCounter until it passes 0.
            if (--msgTimer < 0) {
                System.out.println("msgTimer=" + msgTimer + ", msgCounter=" + msgCounter + ", msgText=\"" + msgText + "\"");

                if (--msgCounter < 0) {
                    msgCounter = 0;
                    msgTimer = 0;
                    msgText = null;

                    System.gc();
                } else {
                    msgTimer = msgTimerStart;
                }
            }
        }

        // In state 3 phaseCounter runs down while the normal updates below still run; after 21
        // ticks the result is reported with the current score.
        if (state == 3) {
            if (--countdown < 0) {
                if (--phaseCounter < 0) {
                    finished = false;

                    app.onLevelResult(score, false);
                } else {
                    countdown = endDelay;
                }
            }
        } else if (state == 2) {
            if (--countdown < 0) {
                // When the finish pause ends, targetScore adds 2.1 points per remaining tenth:
                // 1:30 with 5 tenths is 905 tenths, and 905 * 21 / 10 = 1900 points.
                if (--phaseCounter < 0) {
                    /* score after adding the remaining time */
                    targetScore = score + ((minutes * 60 + seconds) * 10 + tenths) * 21 / 10;

                    state = 5;

                    return;
                } else {
                    countdown = finishDelay;
                }
            }
        } else if (state == 4) {
            // A time-out freezes the game: only the countdown and a repaint run, with no updates.
            if (--countdown < 0) {
                if (--phaseCounter < 0) {
                    finished = false;

                    app.onLevelResult(score, false);
                } else {
                    countdown = endDelay;
                }
            }

            /* just update the screen with no game logic */
            repaint();
            serviceRepaints();
            Thread.yield();
            return;
        } else if (state == 5) {
            // Sound 1 plays on every tick while the seconds value has its low three bits set.
            if ((seconds & 7) == 7) {
                app.playSound(1);
            }

            /* remaining time is used up */
            if (minutes == 0 && seconds == 0) {
                // Each step takes 7 tenths and gives 14 points, borrowing from seconds and minutes
                // below. Once minutes and seconds are 0, the step that finds fewer than 8 tenths
                // sets score to targetScore. After that, 21 ticks of clearTicks pass before the
                // next level loads and paused is set.
                if (tenths == 0) {
                    if (--countdown < 0) {
                        if (--phaseCounter < 0) {
                            // loadLevel starts the next level's messages; paused stays set until
                            // showMessages starts that level.
                            loadLevel(levelIndex + 1);

                            paused = true;

                            return;
                        } else {
                            countdown = clearDelay;
                        }
                    }

                    /* just update the screen with no game logic */
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    return;
                }

                phaseCounter = clearTicks;
                countdown = clearDelay;

                clock.setTime(0L);
                clock.setActive(false);
                if (tenths < 8) {
                    score = targetScore;
                    tenths = 0;
                } else {
                    score += 7 * 2;
                    tenths -= 7;
                }
                clock.setActive(true);
            } else {
                clock.setTime(0L);
                clock.setActive(false);
                /* convert remaining time to points */
                score += 7 * 2;
                tenths -= 7;
                clock.setActive(true);
            }

            // The borrow keeps tenths between 0 and 9: seconds drop by one, and at -1 they become
            // 59 while minutes drop if above 0.
            if (tenths < 0) {
                tenths += 10;

                if (--seconds < 0) {
                    seconds = 59;

                    if (minutes > 0) {
                        --minutes;
                    }
                }
            }

            /* just update the screen with no game logic */
            repaint();
            serviceRepaints();
            Thread.yield();
            return;
        } else {
            /* count the time down */
            if (--tenths < 0) {
                tenths = lastTenth;
                score += speed;

                if (--seconds < 0) {
                    seconds = 59;
                    // Running past 0:00 sets state 4, with minutes held at 0.
                    if (--minutes < 0) {
                        minutes = 0;

                        /* the time is out */
                        state = 4;
                        phaseCounter = endTicks;
                        countdown = endDelay;

                        app.playSound(3);
                    }
                }
            }
        }

        // Movement comes before the collision tests, so checkHits sees this tick's positions and
        // the repaint shows them.
        updatePlayer();

        updateObstacles();

        updateBlocks();

        checkHits();

        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /** Clears the key flags and the motion. */
    public void keyReleased(int keyCode) {
        // Releasing any key clears every direction flag and stops accelerating and steering; the
        // speed is kept.
        steerRightHeld = false;
        steerLeftHeld = false;
        gasHeld = false;
        brakeHeld = false;
        accel = 0;
        steer = 0;
        drift = 0;
    }

    public void keyPressed(int keyCode) {
        // inactive is inherited, and isShown comes from the MIDP Displayable; keys are ignored
        // while the screen is inactive or not shown.
        if (inactive) {
            return;
        }

        if (!isShown()) {
            return;
        }

        /* any key finishes the conversion of the remaining time */
        if (state == 5) {
            // Any key during the time conversion finishes it at once: score jumps to targetScore
            // and the clock reads 0:00.0, so later ticks only run the clearTicks wait.
            clock.setTime(0L);
            clock.setActive(false);
            score = targetScore;
            tenths = 0;
            seconds = 0;
            minutes = 0;

            phaseCounter = clearTicks;
            countdown = clearDelay;
            clock.setActive(true);

            repaint();
            serviceRepaints();
            Thread.yield();
        }

        // Only the last pressed key counts, since all flags are cleared first. The device's game
        // action for the key then applies, unless a number key below replaces it.
        steerRightHeld = false;
        steerLeftHeld = false;
        gasHeld = false;
        brakeHeld = false;
        int action = getGameAction(keyCode);

        switch (keyCode) {
        /* Cancel key? */
        case -7:
            // Key code -7 pauses, deactivates this screen and hands control to the application's
            // select command; -6 is ignored.
            paused = true;
            deactivate();
            app.commandAction(App.selectCommand, this);
            return;

        /* Menu key? */
        case -6:
            return;

        /* <#> key */
        case 35:
            /* vibrator */
            if (app.save.setVibraOn(!app.save.isVibraOn())) {
                // Key code 35 is the # key in MIDP. The new vibration setting is shown as a status
                // message for 6 ticks and also written into the options menu labels, so both show
                // the same state.
                msgText = app.optionsMenu.items[2] = "Вибрация ВКЛ";
            } else {
                msgText = app.optionsMenu.items[2] = "Вибрация ВЫКЛ";
            }

            msgTimer = msgTimerStart;
            msgCounter = msgCountStart;

            System.gc();
            break;

        /* <*> key */
        case 42:
            /* sound */
            if (app.save.setSoundOn(!app.save.isSoundOn())) {
                // Key code 42 is the * key; sound is toggled the same way as vibration.
                msgText = app.optionsMenu.items[1] = "Звук ВКЛ";
            } else {
                msgText = app.optionsMenu.items[1] = "Звук ВЫКЛ";
            }

            msgTimer = msgTimerStart;
            msgCounter = msgCountStart;

            System.gc();
            break;

        /* <1> key: accelerate and steer left */
        case 49:
            // Codes 49 to 57 are the number keys 1 to 9. The corner keys set two flags directly,
            // while 2, 4, 5, 6 and 8 only replace the game action handled below.
            steerLeftHeld = true;
            gasHeld = true;
            break;

        /* <2> key: accelerate */
        case 50:
            action = UP;
            break;

        /* <3> key: accelerate and steer right */
        case 51:
            steerRightHeld = true;
            gasHeld = true;
            break;

        /* <4> key: steer left */
        case 52:
            action = LEFT;
            break;

        /* <5> and <6> keys: steer right */
        case 53:
        case 54:
            action = RIGHT;
            break;

        /* <7> key: brake and steer left */
        case 55:
            steerLeftHeld = true;
            brakeHeld = true;
            break;

        /* <8> key: brake */
        case 56:
            action = DOWN;
            break;

        /* <9> key: brake and steer right */
        case 57:
            steerRightHeld = true;
            brakeHeld = true;
            break;
        }

        // Arrow keys and other game-action keys map to the same flags, so braking is brakeHeld and
        // steering left is steerLeftHeld.
        switch (action) {
        case UP:
            /* accelerate */
            gasHeld = true;
            break;

        case LEFT:
            /* steer left */
            steerLeftHeld = true;
            break;

        case RIGHT:
            /* steer right */
            steerRightHeld = true;
            break;

        case DOWN:
            /* brake */
            brakeHeld = true;
            break;
        }

        Thread.yield();
    }

    /**
     * Loads the level map from a resource file.
     *
     * @param filename filename of level file to load
     * @return <code>false</code> if the file could not be read, <code>true</code> otherwise
     */
    protected boolean loadLevelData(String filename) {
        // The resource holds a two-byte little-endian row count, then the left and right edge X at
        // the start, then row codes read from the last row backwards.
        int rowGroup = 0;

        rowData = null;

        System.gc();

        try {
            int in;
            InputStream inputStream;
            inputStream = getClass().getResourceAsStream(filename);

            /* get row count, low byte first */
            if ((in = inputStream.read()) == -1) {
                // A short header returns false with rowData still null, as it was cleared above.
                return false;
            }
            rowGroup += in;

            if ((in = inputStream.read()) == -1) {
                return false;
            }
            // Example: the bytes 0x2c and 0x01 give 44 + 256 = 300 rows.
            rowGroup += in * 256;

            /* get the left edge X */
            if ((startLeftX = inputStream.read()) == -1) {
                return false;
            }

            /* get the right edge X */
            if ((startRightX = inputStream.read()) == -1) {
                return false;
            }

            rowData = new byte[rowGroup];

            /* rows are stored from the last one */
            while (rowGroup > 0) {
                // The top three bits of each code byte choose how it is stored. 0x00, 0x20 and
                // 0x40 are straight rows repeated 1, 2 and 4 times, keeping the low five bits
                // under straight code 0x20. 0x60 becomes one left-shifting row (0x40) and 0x80 one
                // right-shifting row (0x60). Any other value is skipped, and its row keeps 0.
                int groupSize = 1;
                --rowGroup;

                if ((in = inputStream.read()) == -1) {
                    // A missing byte stores ' ', which is 0x20: a straight row with scenery index
                    // 0.
                    rowData[rowGroup] = ' ';
                    continue;
                }

                switch (in & 0xe0) {
                case 0x00:
                    break;

                case 0x40:
                    groupSize = 3;

                case 0x20:
                    ++groupSize;
                    break;

                case 0x60:
                    rowData[rowGroup] = (byte) (0x40 | (in & 0x1f));
                    continue;

                case 0x80:
                    rowData[rowGroup] = (byte) (0x60 | (in & 0x1f));
                    continue;

                default:
                    continue;
                }

                /* repeat a straight row */
                for (; groupSize > 0 && rowGroup >= 0; --groupSize, --rowGroup) {
                    // A group stops at index 0, so it never writes below the start of the array.
                    rowData[rowGroup] = (byte) (0x20 | (in & 0x1f));
                }
                // the loop steps one row past the group, and the next code decrements again
                ++rowGroup;
            }

            inputStream.close();
            return true;
        } catch (Exception e) {
            for (; rowGroup >= 0; --rowGroup) {
                rowData[rowGroup] = ' ';
            }

            return false;
        }
    }
}
