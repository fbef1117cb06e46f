/*
 * Plays levels on the emulator and drives them by key presses. play starts a level in a mode and
 * takes its GameField, and the helpers step through lesson screens and steer the cursor.
 * currentLevel serves as the gem count that items spend; it is 10 before each test, and the costs
 * checked are hint 1, shuffle 2, bomb 3 and double time 4. Mode 12 is the trial with its lessons,
 * 11 the endless level and 0 a plain level, and each test ends the emulator afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Levels played through GameLevel and its GameField as the game runs them, keys pressed as a
 * player would.
 */
public class LevelTest {
    /**
     * The item keys are sent as the character codes of the digits.
     */
    static final int KEY_0 = Emulator.KEY_0, KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', KEY_9 = '9';

    GameField field;

    @Before
    public void setUp() {
        Emulator.start();
        FortuneTask.currentLevel = 10;
    }

    @After
    public void tearDown() {
        Emulator.end();
    }

    /**
     * The field is read after playLevel, so it is the board of the level just started.
     */
    void play(int mode) {
        Emulator.playLevel(mode);
        field = GameField.instance;
    }

    void clearBoard() {
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 10; c++) {
                field.tiles[r][c] = -1;
            }
        }
    }

    /**
     * Presses 0 through the lesson's pages, each press taken before the next, until it waits for
     * the item key, then presses that key.
     */
    void useItemInLesson(int key) {
        Emulator.waitIn("GameLevel.showMessage");
        Emulator.pressUntilOut(KEY_0, "GameLevel.showMessage");
        Emulator.waitIn("FortuneTask.waitForKeyPress");
        Emulator.press(key);
    }

    /**
     * Closes the bomb lesson's message, then moves the cursor a cell a press towards a flashing
     * cell while the lesson holds it; the lesson lets go at whichever flashing cell it reaches.
     * The cursor stands on the cell of the link that started the lesson, now empty, so the lesson
     * still holds it once the message is closed.
     */
    void moveToFlashingCell() {
        Emulator.pressUntilOut(KEY_0, "GameLevel.showMessage");
        // Finds the first flashing cell in row-major order, cell number = row * 10 + column;
        // target 34 is column 4, row 3.
        int target = 0;
        while (!field.isBestBombCell(target % 10, target / 10)) {
            target++;
        }
        int[] cursor = field.cursorPos;
        long end = System.currentTimeMillis() + 30000;
        // Moves along the row first, then along the column, one taken press at a time. From (2, 7)
        // to target 34 that is RIGHT twice, then UP four times. The 30-second limit turns a lesson
        // that never lets go into a failure naming where the game is.
        while (field.cursorLocked) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the lesson holds the cursor: " + Emulator.where());
            }
            // Already on a flashing cell, so only the lesson's release is awaited.
            if (field.isBestBombCell(cursor[0], cursor[1])) {
                Emulator.sleep(40);
            } else if (cursor[0] != target % 10) {
                Emulator.pressTaken(cursor[0] < target % 10 ? Emulator.RIGHT : Emulator.LEFT);
            } else {
                Emulator.pressTaken(cursor[1] < target / 10 ? Emulator.DOWN : Emulator.UP);
            }
        }
    }

    /**
     * Counts the tiles still on the board; cells holding -1 are empty.
     */
    int tileCount() {
        int count = 0;
        for (int r = 0; r < field.tiles.length; r++) {
            for (int c = 0; c < field.tiles[r].length; c++) {
                if (field.tiles[r][c] != -1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Waits for the lesson screen, then presses 0 until the game leaves it.
     */
    void dismissLesson() {
        Emulator.waitIn("GameLevel.showTutorial");
        Emulator.pressUntilOut(KEY_0, "GameLevel.showTutorial");
    }

    @Test
    public void trialBoardLinksEqualTilesAndRefusesTilesThatCannotLink() {
        play(12);
        assertEquals(12, field.tiles.length);
        assertEquals(10, field.tiles[0].length);
        int[] kinds = new int[12];
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 10; c++) {
                // A full trial board has no -1, so every cell indexes a kind; each of the 12 kinds
                // must appear an even, nonzero number of times.
                kinds[field.tiles[r][c]]++;
            }
        }
        for (int k = 0; k < 12; k++) {
            assertTrue(kinds[k] % 2 == 0 && kinds[k] > 0);
        }

        // the blocked pair is of another kind than the pair linked after it, so the tile left
        // selected cannot link with that pair's first tile
        int[] pair = field.findLinkablePair();
        int[] blocked = null;
        // Cells are scanned as numbers 0..119, row a / 10 and column a % 10, for the first
        // same-kind pair that has no path.
        for (int a = 0; a < 120 && blocked == null; a++) {
            for (int b = a + 1; b < 120 && blocked == null; b++) {
                if (field.tiles[a / 10][a % 10] == field.tiles[b / 10][b % 10]
                        && field.tiles[a / 10][a % 10] != field.tiles[pair[1]][pair[0]]
                        && field.findPath(a % 10, a / 10, b % 10, b / 10) == null) {
                    blocked = new int[] {a % 10, a / 10, b % 10, b / 10};
                }
            }
        }
        Emulator.select(blocked[0], blocked[1]);
        Emulator.select(blocked[2], blocked[3]);
        // The refused pair leaves all 120 tiles in place.
        assertEquals(120, tileCount());

        // ticksUsed starts at 100 so the link's effect shows: the link lowers it below 100.
        HudPanel.ticksUsed = 100;
        Emulator.select(pair[0], pair[1]);
        Emulator.select(pair[2], pair[3]);
        // The trial's first link opens a lesson, which must be closed before the board is checked.
        dismissLesson();
        assertEquals(118, tileCount());
        assertEquals(-1, field.tiles[pair[1]][pair[0]]);
        assertEquals(-1, field.tiles[pair[3]][pair[2]]);
        assertEquals(1, GameLevel.hud.combo);
        assertTrue(HudPanel.ticksUsed < 100);
        Emulator.sleep(500);
        // The score counts up over time, hence the wait.
        assertTrue(HudPanel.score > 0);
        Emulator.quitLevel();
    }

    @Test
    public void trialLessonsFollowThePairsAndTeachHintShuffleAndBomb() {
        // A lesson follows the first link, then another after every three more links: hint on key
        // 1, shuffle on key 3, bomb on key 7.
        play(12);
        Emulator.link();
        dismissLesson();
        Emulator.link();
        Emulator.link();
        Emulator.link();
        useItemInLesson(KEY_1);
        dismissLesson();
        assertNotNull(field.hint);
        // The hint cost one gem: 10 to 9.
        assertEquals(9, FortuneTask.currentLevel);

        Emulator.link();
        Emulator.link();
        Emulator.link();
        int[][] before = new int[12][];
        for (int r = 0; r < 12; r++) {
            before[r] = (int[]) field.tiles[r].clone();
        }
        useItemInLesson(KEY_3);
        dismissLesson();
        boolean moved = false;
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 10; c++) {
                // The shuffle keeps every filled and empty cell as it was but moves at least one
                // tile; it costs 2 gems, 9 to 7.
                assertEquals(before[r][c] == -1, field.tiles[r][c] == -1);
                moved |= before[r][c] != field.tiles[r][c];
            }
        }
        assertTrue(moved);
        assertEquals(7, FortuneTask.currentLevel);

        Emulator.link();
        Emulator.link();
        Emulator.link();
        // The bomb lesson starts with the cursor held.
        Emulator.waitIn("GameLevel.showMessage");
        assertTrue(field.cursorLocked);
        int tiles = tileCount();
        moveToFlashingCell();
        useItemInLesson(KEY_7);
        dismissLesson();
        assertTrue(!field.cursorLocked);
        // The bomb removed exactly its bombedCells, at least nine, and cost 3 gems: 7 to 4.
        assertEquals(tiles - GameField.bombedCells.length, tileCount());
        assertTrue(GameField.bombedCells.length >= 9);
        assertEquals(4, FortuneTask.currentLevel);
        Emulator.quitLevel();
    }

    @Test
    public void keyNineDoublesTheTimeOnceAndTheSoftKeysOpenItemsAndPause() {
        play(0);
        int tickLimit = HudPanel.tickLimit;
        Emulator.press(KEY_9);
        // Key 9 doubles tickLimit for 4 gems, 10 to 6. A second press only brings up a message,
        // and the limit and the gems stay as they were.
        assertEquals(2 * tickLimit, HudPanel.tickLimit);
        assertEquals(6, FortuneTask.currentLevel);
        Emulator.press(KEY_9);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2 * tickLimit, HudPanel.tickLimit);
        assertEquals(6, FortuneTask.currentLevel);

        // The right soft key opens the item menu and, pressed again, closes it.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitIn("GameLevel.runItemMenu");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.sleep(200);
        assertTrue(!Emulator.in("GameLevel.runItemMenu"));
        Emulator.quitLevel();
    }

    @Test
    public void itemsCostGemsAndWhenShortTheTrialGivesTenAndALevelOffersAPurchase() {
        play(0);
        // With no gems, key 1 leads through a message to the gem purchase. Its confirmed charge
        // fails, so gems stay 0 and no hint is set.
        FortuneTask.currentLevel = 0;
        Emulator.press(KEY_1);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.purchaseFeature");
        Emulator.waitIn("StarMenu.confirmDialog");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.sleep(200);
        assertEquals(0, FortuneTask.currentLevel);
        assertNull(field.hint);
        // The cell under the cursor is emptied before key 7, which then only brings up a message.
        field.tiles[field.cursorPos[1]][field.cursorPos[0]] = -1;
        Emulator.press(KEY_7);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.quitLevel();

        play(12);
        // In the trial the same shortage gives 10 gems, of which the hint spends one: 0 + 10 - 1 =
        // 9.
        FortuneTask.currentLevel = 0;
        Emulator.press(KEY_1);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.pressToLeave(Emulator.LEFT_SOFT, "StarMenu.showMessage");
        Emulator.sleep(200);
        assertEquals(9, FortuneTask.currentLevel);
        assertNotNull(field.hint);
        Emulator.quitLevel();
    }

    @Test
    public void aClearedBoardWinsAndTheEndlessLevelDealsAgainUntil3600() {
        play(0);
        clearBoard();
        // The board is cleared but for two adjacent kind-3 tiles; linking them empties it and the
        // level ends won.
        field.tiles[0][0] = 3;
        field.tiles[0][1] = 3;
        Emulator.link();
        Emulator.join();
        assertEquals(1, GameLevel.levelResult);

        play(11);
        clearBoard();
        // In the endless level the emptied board is dealt again with 120 tiles, and the level goes
        // on.
        field.tiles[4][4] = 3;
        field.tiles[8][4] = 3;
        Emulator.link();
        Emulator.sleep(300);
        assertEquals(120, tileCount());
        assertTrue(Emulator.thread.isAlive());
        // the pair's points still count up into the score
        HudPanel.score = 3590;
        // 3590 is below the 3600 that the endless level needs to end won.
        Emulator.join();
        assertEquals(1, GameLevel.levelResult);
        assertTrue(HudPanel.score >= 3600);
    }

    @Test
    public void aBoardWithNoLinkLeftIsShuffledForFree() {
        play(0);
        clearBoard();
        // A checkerboard of kinds 0 and 1 that cannot link, plus a kind-2 pair in the corner; once
        // that pair is linked, no link is left.
        field.tiles[5][4] = 0;
        field.tiles[6][5] = 0;
        field.tiles[5][5] = 1;
        field.tiles[6][4] = 1;
        field.tiles[0][0] = 2;
        field.tiles[0][1] = 2;
        Emulator.select(0, 0);
        Emulator.select(1, 0);
        Emulator.sleep(300);
        assertEquals(4, tileCount());
        assertNotNull(field.findLinkablePair());
        // The shuffle that follows costs no gem, leaving 10.
        assertEquals(10, FortuneTask.currentLevel);
        Emulator.quitLevel();
    }

    @Test
    public void runningOutOfTimeLosesOnceASoftKeyIsPressed() {
        play(0);
        // Using up every tick ends the level. The game then waits in returnToMenu for a soft key,
        // and the result is 0, lost.
        HudPanel.ticksUsed = HudPanel.tickLimit;
        Emulator.waitIn("GameLevel.returnToMenu");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.join();
        assertEquals(0, GameLevel.levelResult);
    }
}
