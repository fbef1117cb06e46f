/*
 * Holds a matching board's tile grid and rules, and draws it. GameLevel drives it through
 * updateState event codes that deal, read input, tick animations, find hints, shuffle and drop a
 * bomb, while update draws every frame. Picking two tiles of the same kind calls findPath, which
 * tries a straight line, then one corner, then two corners through the empty ring around the
 * board. A match clears both tiles, sets the score and reports to GameLevel through updateStep.
 * afterRemoval then redeals, ends the level or asks for a shuffle, and shuffle keeps permuting
 * until findLinkablePair finds a pair.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 连连看棋盘：GameLevel 通过 updateState 把事件编号交给它，HudPanel 读取得分和炸弹范围。
 * 两个相同图标之间若有不超过两个拐角（三段直线）、只经过空格的折线即可消除，折线可以走棋盘外的一圈。
 */
public class GameField {

    /**
     * Set by the constructor, so it always refers to the most recently built board.
     */
    public static GameField instance = null;

    /**
     * 最近一次炸弹消除的格子（行 * 列数 + 列）
     */
    public static int[] bombedCells = new int[0];

    /**
     * [行][列]，-1 为空
     */
    public int[][] tiles;

    /**
     * {列, 行}
     */
    public int[] cursorPos;

    /**
     * When true, update also moves the cursor from the keys and blinks the cells that
     * isBestBombCell picks.
     */
    public boolean cursorLocked = false;

    /**
     * Set when a bomb goes off and cleared by the event-3 tick that brings blastTicks to zero.
     */
    public boolean animating = false;

    private static final int KINDS = 12;

    private final int columns = GameConfig.columnCount;
    private final int rows = GameConfig.rowCount;
    private final int cellSize = GameConfig.iconSize;

    /**
     * 已选中的格子 {列, 行}，-1 表示没有
     */
    private int[] selected = {-1, -1};
    /**
     * 提示的一对格子 {列1, 行1, 列2, 行2}，null 表示没有
     */
    int[] hint = null;
    /**
     * 刚连上的折线拐点，按棋盘坐标（外圈为 -1 和 列数/行数）
     */
    private int[] linkPath = null;
    /**
     * Frames left to draw linkPath and the bomb flash; each event-3 tick takes one off each.
     */
    private int linkTicks = 0;
    private int blastTicks = 0;
    private int value = 0;

    public GameField() {
        instance = this;
        tiles = new int[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                tiles[r][c] = -1;
            }
        }
        // Starts the cursor in the middle cell; on an 8-column board, for instance, that is column
        // 4.
        cursorPos = new int[]{columns / 2, rows / 2};
    }

    /**
     * 刚消除的一对的得分：直连100，一个拐角200，两个拐角300
     */
    public int getValue() {
        return value;
    }

    /**
     * True when the cursor is on a tile whose 3x3 block holds as many tiles as the fullest block
     * on the board.
     */
    public boolean isDone() {
        return isBestBombCell(cursorPos[0], cursorPos[1]);
    }

    /**
     * Event codes: 0 new board, 2 input, 3 animation tick, 4 hint, 9 drop a removed hint, 16
     * shuffle, 17 bomb; any other code is ignored.
     */
    public void updateState(int state, int flag) {
        switch (state) {
            case 0:
                deal();
                cursorPos[0] = columns / 2;
                cursorPos[1] = rows / 2;
                cursorLocked = false;
                animating = false;
                blastTicks = 0;
                linkTicks = 0;
                break;
            case 2:
                handleInput();
                break;
            case 3:
                if (linkTicks > 0) {
                    linkTicks--;
                }
                if (blastTicks > 0) {
                    blastTicks--;
                    if (blastTicks == 0) {
                        animating = false;
                    }
                }
                break;
            case 4:
                hint = findLinkablePair();
                break;
            case 9:
                dropRemovedHint();
                break;
            case 16:
                shuffle();
                break;
            // The bomb hits the cursor cell, and the flash lasts 8 ticks of event 3; afterRemoval
            // runs after the tiles are gone, so it sees the emptied board.
            case 17:
                explode(cursorPos[0], cursorPos[1]);
                animating = true;
                blastTicks = 8;
                GameLevel.instance.updateStep(19, 0);
                afterRemoval();
                break;
            default:
                break;
        }
    }

    /**
     * The cursor moves first, then at most one action runs per call, in the order of this else-if
     * chain.
     */
    private void handleInput() {
        moveCursor();
        if (GameCanvas.isKeyPressed(256)) {
            select(cursorPos[0], cursorPos[1]);
        } else if (GameCanvas.isPointerActive()) {
            // floorDiv rounds down, so a tap a few pixels left of or above the board gives -1 and
            // is rejected; plain division would round it to 0 and pick the first column or row.
            int c = floorDiv(GameCanvas.getPointerX() - boardX(), cellSize);
            int r = floorDiv(GameCanvas.getPointerY() - boardY(), cellSize);
            if (c >= 0 && c < columns && r >= 0 && r < rows) {
                cursorPos[0] = c;
                cursorPos[1] = r;
                select(c, r);
            }
        } else if (GameCanvas.isSoftKeyRightPressed()) {
            GameLevel.instance.updateStep(12, 0);
        } else if (GameCanvas.isSoftKeyLeftPressed()) {
            GameLevel.instance.updateStep(13, 0);
        } else if (GameCanvas.isKeyPressed(128)) {
            // The second argument is the event number this class handles for that item: 4 hint, 16
            // shuffle, 17 bomb.
            GameLevel.instance.buyItem(1, 4);
        } else if (GameCanvas.isKeyPressed(2)) {
            GameLevel.instance.buyItem(2, 16);
        } else if (GameCanvas.isKeyPressed(32)) {
            GameLevel.instance.buyItem(3, 17);
        } else if (GameCanvas.isKeyPressed(8)) {
            GameLevel.instance.buyItem(4, 18);
        }
    }

    /**
     * Takes only one direction per call; clamping stops the cursor at the edges instead of letting
     * it wrap.
     */
    private void moveCursor() {
        if (GameCanvas.isKeyPressed(1)) {
            cursorPos[1]--;
        } else if (GameCanvas.isKeyPressed(16)) {
            cursorPos[1]++;
        } else if (GameCanvas.isKeyPressed(64)) {
            cursorPos[0]--;
        } else if (GameCanvas.isKeyPressed(4)) {
            cursorPos[0]++;
        }
        cursorPos[0] = GameUtil.clamp(cursorPos[0], 0, columns - 1);
        cursorPos[1] = GameUtil.clamp(cursorPos[1], 0, rows - 1);
    }

    /**
     * For a negative a this rounds toward minus infinity: floorDiv(-1, 30) = -((29 + 1) / 30) =
     * -1, and floorDiv(-31, 30) = -(60 / 30) = -2.
     */
    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }

    /**
     * 选中一格；与已选中的同类图标能连上时两者消除，否则它成为新的选中格
     */
    void select(int c, int r) {
        // Picking an empty cell, or the cell already selected, changes nothing.
        if (tiles[r][c] == -1 || (selected[0] == c && selected[1] == r)) {
            return;
        }
        int[] path = null;
        // A path is only looked for when a cell is selected and holds the same kind; otherwise the
        // new cell simply becomes the selection.
        if (selected[0] != -1 && tiles[selected[1]][selected[0]] == tiles[r][c]) {
            path = findPath(selected[0], selected[1], c, r);
        }
        if (path == null) {
            selected[0] = c;
            selected[1] = r;
            return;
        }
        tiles[selected[1]][selected[0]] = -1;
        tiles[r][c] = -1;
        selected[0] = -1;
        selected[1] = -1;
        linkPath = path;
        linkTicks = 4;
        // A path of 2 points (straight) gives 100, 3 points (one corner) 200, and 4 points (two
        // corners) 300.
        value = (path.length / 2 - 1) * 100;
        GameLevel.instance.updateStep(6, 0);
        GameLevel.instance.updateStep(11, 0);
        GameLevel.instance.updateStep(9, 0);
        GameLevel.instance.updateStep(22, 0);
        afterRemoval();
    }

    /**
     * 棋盘空了：无限关重新发牌，否则过关；无牌可消时免费洗牌
     */
    private void afterRemoval() {
        // An empty board is checked first, so the shuffle event is raised only while tiles remain.
        if (countTiles() == 0) {
            if (GameLevel.mode == 11) {
                deal();
            } else {
                GameLevel.instance.updateStep(21, 0);
            }
        } else if (findLinkablePair() == null) {
            GameLevel.instance.updateStep(16, 0);
        }
    }

    private int countTiles() {
        int count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (tiles[r][c] != -1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 12种图标各占偶数格，洗牌直到至少有一对能连上
     */
    private void deal() {
        int cells = rows * columns;
        for (int i = 0; i < cells; i++) {
            // Consecutive cells get the same kind, cycling through 12 kinds; with 80 cells, for
            // instance, that makes 40 pairs, so kinds 0 to 3 get 8 tiles and kinds 4 to 11 get 6.
            tiles[i / columns][i % columns] = (i / 2) % KINDS;
        }
        selected[0] = -1;
        selected[1] = -1;
        hint = null;
        linkTicks = 0;
        shuffle();
    }

    /**
     * 把剩下的图标在它们所占的格子间打乱，直到有一对能连上
     */
    private void shuffle() {
        // Collects the indices (row * columns + column) of occupied cells, so empty cells stay
        // empty and the count of each kind is unchanged.
        int[] cells = new int[rows * columns];
        int count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (tiles[r][c] != -1) {
                    cells[count++] = r * columns + c;
                }
            }
        }
        selected[0] = -1;
        selected[1] = -1;
        hint = null;
        // With no tiles left, no pair can ever be found, so the loop below must not start.
        if (count == 0) {
            return;
        }
        do {
            // A Fisher-Yates pass over the occupied cells: each position i swaps its kind with a
            // random position from 0 to i.
            for (int i = count - 1; i > 0; i--) {
                int j = GameUtil.randomInt(0, i);
                int a = cells[i];
                int b = cells[j];
                int kind = tiles[a / columns][a % columns];
                tiles[a / columns][a % columns] = tiles[b / columns][b % columns];
                tiles[b / columns][b % columns] = kind;
            }
        } while (findLinkablePair() == null);
    }

    /**
     * 炸掉 (c, r) 周围3x3的图标，再为剩下数目为奇数的每种图标多炸一个
     */
    private void explode(int c, int r) {
        int[] removed = new int[rows * columns];
        int count = 0;
        // The 3x3 block is clipped to the board, and only occupied cells are recorded.
        for (int y = r - 1; y <= r + 1; y++) {
            for (int x = c - 1; x <= c + 1; x++) {
                if (x >= 0 && x < columns && y >= 0 && y < rows && tiles[y][x] != -1) {
                    tiles[y][x] = -1;
                    removed[count++] = y * columns + x;
                }
            }
        }
        int[] kindCounts = new int[KINDS];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (tiles[y][x] != -1) {
                    kindCounts[tiles[y][x]]++;
                }
            }
        }
        // The first tile met in row-major order of each kind left with an odd count is removed
        // too, and its count is decreased, so exactly one extra tile goes per odd kind and every
        // kind ends even; for example, 5 tiles left of a kind become 4.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int kind = tiles[y][x];
                if (kind != -1 && kindCounts[kind] % 2 == 1) {
                    kindCounts[kind]--;
                    tiles[y][x] = -1;
                    removed[count++] = y * columns + x;
                }
            }
        }
        // Trimmed to the cells actually removed; update flashes these while blastTicks counts
        // down.
        bombedCells = new int[count];
        GameUtil.copyArray(removed, 0, bombedCells, 0, count);
        selected[0] = -1;
        selected[1] = -1;
        dropRemovedHint();
    }

    /**
     * 提示的一对被消掉后不再提示
     */
    private void dropRemovedHint() {
        if (hint != null && (tiles[hint[1]][hint[0]] == -1 || tiles[hint[3]][hint[2]] == -1)) {
            hint = null;
        }
    }

    /**
     * Returns the first pair in row-major order as {c1, r1, c2, r2}; starting b after a tests each
     * unordered pair once.
     */
    int[] findLinkablePair() {
        for (int a = 0; a < rows * columns; a++) {
            int ca = a % columns;
            int ra = a / columns;
            if (tiles[ra][ca] == -1) {
                continue;
            }
            for (int b = a + 1; b < rows * columns; b++) {
                int cb = b % columns;
                int rb = b / columns;
                if (tiles[rb][cb] == tiles[ra][ca] && findPath(ca, ra, cb, rb) != null) {
                    return new int[]{ca, ra, cb, rb};
                }
            }
        }
        return null;
    }

    /**
     * 棋盘外的一圈（-1 和 列数/行数）总是空的
     */
    private boolean isEmpty(int c, int r) {
        // Lets paths run through the ring one cell outside the board.
        if (c < 0 || r < 0 || c >= columns || r >= rows) {
            return true;
        }
        return tiles[r][c] == -1;
    }

    /**
     * 同一行或同一列的两格之间（不含两端）全是空格
     */
    private boolean isLineClear(int c1, int r1, int c2, int r2) {
        if (c1 != c2 && r1 != r2) {
            return false;
        }
        // dc and dr are -1, 0 or 1, so the walk moves one cell at a time and stops before the end
        // cell; two equal points give true without checking any cell.
        int dc = c2 > c1 ? 1 : (c2 < c1 ? -1 : 0);
        int dr = r2 > r1 ? 1 : (r2 < r1 ? -1 : 0);
        int c = c1 + dc;
        int r = r1 + dr;
        while (c != c2 || r != r2) {
            if (!isEmpty(c, r)) {
                return false;
            }
            c += dc;
            r += dr;
        }
        return true;
    }

    /**
     * 一个拐角的连线：拐点为空且两段都通
     */
    private int[] findCornerPath(int c1, int r1, int c2, int r2) {
        // Tries the corner (c1, r2) first, then (c2, r1); from (0, 0) to (2, 3), for instance, the
        // corners are (0, 3) and then (2, 0).
        if (isEmpty(c1, r2) && isLineClear(c1, r1, c1, r2) && isLineClear(c1, r2, c2, r2)) {
            return new int[]{c1, r1, c1, r2, c2, r2};
        }
        if (isEmpty(c2, r1) && isLineClear(c1, r1, c2, r1) && isLineClear(c2, r1, c2, r2)) {
            return new int[]{c1, r1, c2, r1, c2, r2};
        }
        return null;
    }

    /**
     * 两格间拐角最少的连线拐点序列（2到4个点），连不上返回 null；两个拐角时取最短的一条
     */
    int[] findPath(int c1, int r1, int c2, int r2) {
        if (c1 == c2 && r1 == r2) {
            return null;
        }
        if (isLineClear(c1, r1, c2, r2)) {
            return new int[]{c1, r1, c2, r2};
        }
        // The one-corner check needs the two points to differ in both row and column.
        if (c1 != c2 && r1 != r2) {
            int[] corner = findCornerPath(c1, r1, c2, r2);
            if (corner != null) {
                return corner;
            }
        }
        // Two corners: walk out from the first cell in each direction over empty cells, up to one
        // cell past the edge, and from each point try a one-corner path to the target.
        int[] best = null;
        int bestLength = 0;
        int[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int d = 0; d < directions.length; d++) {
            int c = c1 + directions[d][0];
            int r = r1 + directions[d][1];
            while (c >= -1 && r >= -1 && c <= columns && r <= rows && isEmpty(c, r)) {
                // Points in the target's row or column are skipped, since a corner there is
                // degenerate.
                if (c != c2 && r != r2) {
                    int[] rest = findCornerPath(c, r, c2, r2);
                    if (rest != null) {
                        // Total Manhattan length of the three segments; only a strictly shorter
                        // path replaces best, so on a tie the first one found wins, in the order
                        // up, down, left, right, then nearest first.
                        int length = Math.abs(c - c1) + Math.abs(r - r1) + Math.abs(rest[2] - c) + Math.abs(rest[3] - r)
                                + Math.abs(c2 - rest[2]) + Math.abs(r2 - rest[3]);
                        if (best == null || length < bestLength) {
                            best = new int[]{c1, r1, c, r, rest[2], rest[3], c2, r2};
                            bestLength = length;
                        }
                    }
                }
                c += directions[d][0];
                r += directions[d][1];
            }
        }
        return best;
    }

    /**
     * Counts occupied cells in the 3x3 block around (c, r), the cell itself included; cells off
     * the board count as empty.
     */
    private int blockCount(int c, int r) {
        int count = 0;
        for (int y = r - 1; y <= r + 1; y++) {
            for (int x = c - 1; x <= c + 1; x++) {
                if (!isEmpty(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 有图标的格子中，周围3x3图标数目的最大值
     */
    private int mostInBlock() {
        int most = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (tiles[y][x] != -1) {
                    most = Math.max(most, blockCount(x, y));
                }
            }
        }
        return most;
    }

    /**
     * 有图标、且周围3x3图标最多的格子
     */
    boolean isBestBombCell(int c, int r) {
        return isBestBombCell(c, r, mostInBlock());
    }

    /**
     * Takes the maximum as an argument so that update can compute it once per frame instead of
     * once per cell.
     */
    private boolean isBestBombCell(int c, int r, int most) {
        return tiles[r][c] != -1 && blockCount(c, r) == most;
    }

    private int boardX() {
        return (GameCanvas.getScreenWidth() - columns * cellSize) / 2;
    }

    private int boardY() {
        // Centres the board vertically in the screen height less 44 pixels, then moves it 7 pixels
        // down.
        return 7 + (GameCanvas.getScreenHeight() - 30 - 14 - rows * cellSize) / 2;
    }

    private int cellCenterX(int c) {
        return boardX() + c * cellSize + cellSize / 2;
    }

    private int cellCenterY(int r) {
        return boardY() + r * cellSize + cellSize / 2;
    }

    /**
     * Draws the board for one frame; frame drives the blinking.
     */
    public void update(int frame) {
        if (cursorLocked) {
            moveCursor();
        }
        Image icons = FortuneTask.getImage("/u_8.png");
        // The icon image is one strip of 12 equal slices; kind k is cut from x = k * iconWidth.
        int iconWidth = icons.getWidth() / KINDS;
        int x0 = boardX();
        int y0 = boardY();
        int most = cursorLocked ? mostInBlock() : 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int x = x0 + c * cellSize;
                int y = y0 + r * cellSize;
                if (tiles[r][c] != -1) {
                    GameCanvas.drawImageRegion(icons, tiles[r][c] * iconWidth, 0, iconWidth, icons.getHeight(), 0,
                            x + cellSize / 2, y + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.drawRectColor(x, y, cellSize, cellSize, 0x000000);
                }
                // frame & 2 shows the highlight for two frames and hides it for the next two.
                if (cursorLocked && (frame & 2) != 0 && isBestBombCell(c, r, most)) {
                    GameCanvas.fillRectColor(x + 3, y + 3, cellSize - 6, cellSize - 6, 0xFFFFFF);
                }
            }
        }
        // The hint blinks more slowly, four frames on and four off.
        if (hint != null && (frame & 4) != 0) {
            GameCanvas.drawRectColor(x0 + hint[0] * cellSize + 2, y0 + hint[1] * cellSize + 2, cellSize - 4, cellSize - 4, 0x00FF00);
            GameCanvas.drawRectColor(x0 + hint[2] * cellSize + 2, y0 + hint[3] * cellSize + 2, cellSize - 4, cellSize - 4, 0x00FF00);
        }
        if (selected[0] != -1) {
            GameCanvas.drawRectColor(x0 + selected[0] * cellSize + 1, y0 + selected[1] * cellSize + 1, cellSize - 2, cellSize - 2, 0xFFFFFF);
            GameCanvas.drawRectColor(x0 + selected[0] * cellSize + 2, y0 + selected[1] * cellSize + 2, cellSize - 4, cellSize - 4, 0xFFFFFF);
        }
        if (linkTicks > 0 && linkPath != null) {
            GameCanvas.setColor(0xFFFFFF);
            // Joins each pair of consecutive points; ring points at -1 or columns/rows fall half a
            // cell outside the board.
            for (int i = 0; i + 3 < linkPath.length; i += 2) {
                GameCanvas.drawLine(cellCenterX(linkPath[i]), cellCenterY(linkPath[i + 1]),
                        cellCenterX(linkPath[i + 2]), cellCenterY(linkPath[i + 3]));
            }
        }
        if (blastTicks > 0) {
            // The colour alternates on each tick, so the removed cells flash.
            int color = (blastTicks & 1) == 0 ? 0xFF8000 : 0xFFFF00;
            for (int i = 0; i < bombedCells.length; i++) {
                GameCanvas.fillRectColor(x0 + (bombedCells[i] % columns) * cellSize, y0 + (bombedCells[i] / columns) * cellSize,
                        cellSize, cellSize, color);
            }
        }
        // The cursor is drawn last so that it stays on top of the highlights and the flash.
        GameCanvas.drawRectColor(x0 + cursorPos[0] * cellSize, y0 + cursorPos[1] * cellSize, cellSize, cellSize, 0xFFFF00);
        GameCanvas.drawRectColor(x0 + cursorPos[0] * cellSize - 1, y0 + cursorPos[1] * cellSize - 1, cellSize + 2, cellSize + 2, 0xFFFF00);
    }
}
