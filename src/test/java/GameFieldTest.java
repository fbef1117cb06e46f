/*
 * Checks GameField's linking, scoring, bomb and shuffle rules on a board set up through a fresh
 * GameLevel. Each test starts from the 12-row by 10-column tiles array emptied to -1, with tiles
 * placed by hand. Cells are passed as column, row pairs, while tiles is indexed row first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The board's rules, on a GameField made and driven by GameLevel as a level does.
 */
public class GameFieldTest {
    GameField field;

    @Before
    public void setUp() {
        Emulator.start();
        new GameLevel(0);
        GameLevel.instance.updateStep(0, 0);
        field = GameLevel.field;
        clear();
    }

    void clear() {
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 10; c++) {
                field.tiles[r][c] = -1;
            }
        }
    }

    /**
     * cells holds column, row pairs, so {4, 3} fills tiles[3][4].
     */
    void put(int kind, int[] cells) {
        for (int i = 0; i < cells.length; i += 2) {
            field.tiles[cells[i + 1]][cells[i]] = kind;
        }
    }

    /**
     * findPath gives the path's corner points as x, y pairs, ends included. A straight link has
     * two points, 0 turns, and each turn adds one point. A null path becomes -1.
     */
    int turns(int c1, int r1, int c2, int r2) {
        int[] path = field.findPath(c1, r1, c2, r2);
        return path == null ? -1 : path.length / 2 - 2;
    }

    @Test
    public void tilesLinkByAtMostTwoTurnsThroughEmptyCellsAndTheOutsideRing() {
        // (2, 3) and (6, 3) share row 3 and link straight, while (2, 6) and (6, 9) need one
        // corner. The kind-5 tile at (4, 3) then forces the first pair round with two turns.
        put(0, new int[] {2, 3, 6, 3, 2, 6, 6, 9});
        assertEquals(0, turns(2, 3, 6, 3));
        assertEquals(1, turns(2, 6, 6, 9));
        put(5, new int[] {4, 3});
        assertEquals(2, turns(2, 3, 6, 3));

        clear();
        // Column 1 is full and column 0 is filled between the two tiles, so the only link goes
        // round the board's left edge. Both corners, path[2] and path[4], therefore have x = -1.
        put(0, new int[] {0, 0, 0, 11});
        for (int r = 0; r < 12; r++) {
            put(5, new int[] {1, r});
        }
        for (int r = 1; r < 11; r++) {
            put(5, new int[] {0, r});
        }
        int[] path = field.findPath(0, 0, 0, 11);
        assertEquals(-1, path[2]);
        assertEquals(-1, path[4]);

        clear();
        // Four kind-5 tiles wall in (4, 5) on every side.
        put(0, new int[] {4, 5, 9, 9});
        put(5, new int[] {3, 5, 5, 5, 4, 4, 4, 6});
        assertEquals(-1, turns(4, 5, 9, 9));

        clear();
        // A 2 by 2 checkerboard: equal kinds stand only diagonally and each route is blocked by
        // the other kind, so no pair on the board can link.
        put(0, new int[] {4, 5, 5, 6});
        put(1, new int[] {5, 5, 4, 6});
        assertEquals(-1, turns(4, 5, 5, 6));
        assertNull(field.findLinkablePair());
    }

    @Test
    public void aLinkScoresOneHundredAPathSegment() {
        int[] values = new int[3];
        put(0, new int[] {2, 3, 6, 3, 2, 6, 6, 9, 2, 0, 6, 0});
        // (4, 0) blocks the straight link along row 0, so the last pair goes over the top edge
        // with two turns. The three links take one, two and three segments.
        put(5, new int[] {4, 0, 8, 11, 9, 11});
        field.select(2, 3);
        field.select(6, 3);
        values[0] = field.getValue();
        field.select(2, 6);
        field.select(6, 9);
        values[1] = field.getValue();
        field.select(2, 0);
        field.select(6, 0);
        values[2] = field.getValue();
        assertEquals(100, values[0]);
        assertEquals(200, values[1]);
        assertEquals(300, values[2]);
        assertEquals(-1, field.tiles[0][2]);
    }

    @Test
    public void theBombClearsItsBlockThenOneTileOfEachKindLeftOdd() {
        // kinds 0..8 fill the block round (1, 1); kinds 0..3 also stand once elsewhere, kind 9
        // twice
        for (int i = 0; i < 9; i++) {
            put(i, new int[] {i % 3, i / 3});
        }
        put(0, new int[] {5, 5});
        put(1, new int[] {6, 5});
        put(2, new int[] {5, 7});
        put(3, new int[] {7, 8});
        put(9, new int[] {9, 0, 9, 11});
        HudPanel.score = 0;
        field.cursorPos[0] = 1;
        field.cursorPos[1] = 1;
        // With the cursor on (1, 1), state 17 bombs the 3 by 3 block. That leaves kinds 0 to 3
        // with one tile each, so those four go too: 9 + 4 = 13 cells, and the two kind-9 tiles
        // stay.
        field.updateState(17, 0);

        assertEquals(13, GameField.bombedCells.length);
        int[] counts = new int[12];
        int left = 0;
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 10; c++) {
                if (field.tiles[r][c] != -1) {
                    counts[field.tiles[r][c]]++;
                    left++;
                }
            }
        }
        assertEquals(2, left);
        assertEquals(2, counts[9]);
        assertTrue(!field.animating);
        // The expected score is 13 cells at 10 points less 20, that is 110.
        assertEquals(13 * 10 - 20, HudPanel.score);
    }

    @Test
    public void aShuffleAlwaysLeavesAPairThatLinks() {
        // Checked twenty times over, so many shuffles are tried. After state 16, the four tiles
        // still fill their cells and some pair links.
        for (int i = 0; i < 20; i++) {
            clear();
            put(0, new int[] {4, 5, 5, 6});
            put(1, new int[] {5, 5, 4, 6});
            field.updateState(16, 0);
            assertNotNull(field.findLinkablePair());
            assertTrue(field.tiles[5][4] != -1 && field.tiles[5][5] != -1 && field.tiles[6][4] != -1
                    && field.tiles[6][5] != -1);
        }
        // A further level step also leaves a linkable pair.
        GameLevel.instance.updateStep(0, 0);
        assertNotNull(field.findLinkablePair());
    }
}
