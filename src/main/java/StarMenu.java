/*
 * Runs the blocking menu screens of a zodiac-themed game: splash, sound prompt, main menu, fortune
 * submenu, sign and level pickers, stage result, story pages, ranking table, dialogs and an error
 * screen. Each screen is a loop that calls FortuneTask.startFrame, draws through static GameCanvas
 * calls, polls key and pointer state, and ends the frame with FortuneTask.advanceFrame, so a
 * screen returns only when its own input ends it. Progress is shared through static FortuneTask
 * fields such as currentStage, slotFilled, levelProgress, bestScores, currentLevel and extraFlag.
 * Screens read and change these fields and then persist them with saveGame(2). menuIds is filled
 * by the constructor and must exist before runMainMenu or drawSignHeader runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class StarMenu {

    /**
     * Set by the constructor from GameCanvas.getInstance(); because the field is static, every new
     * StarMenu overwrites it for all instances.
     */
    static GameCanvas display;

    /**
     * Maps a main-menu cursor position to an index into menuLabels and to a case of the
     * runMainMenu switch. It stays null until a StarMenu has been constructed, so drawSignHeader
     * and runMainMenu depend on the constructor having run.
     */
    public static byte[] menuIds;

    /**
     * Indexed by the values stored in menuIds, not by cursor position; the runMainMenu switch
     * cases use the same values, so reordering this array changes both the label shown and the
     * action it triggers.
     */
    protected static final String[] menuLabels = new String[]{"进入游戏", "星座天地", "重选主题", "设置", "游戏帮助", "游戏关于", "QQ游戏中心", "退出游戏", "精品游戏", "更多游戏", "更多精彩", "玩家俱乐部"};

    /**
     * The order must match the runFortuneMenu switch cases 0 to 2, and drawRankingRows uses entry
     * 2 as its title. Its length of 3 is also what switches on the pointer hot spots in
     * moveCursor.
     */
    protected static final String[] fortuneLabels = new String[]{"今日运程", "星座故事", "星座榜单"};
    
    public StarMenu() {
        // The canvas instance is captured before menuIds is built; neither step draws anything.
        display = GameCanvas.getInstance();
        this.initMenuIds();

    }

    /**
     * Chooses the six main-menu entries. Both variants share positions 0 to 3 and position 5; only
     * position 4 differs, holding label 11 in extended mode and label 5 otherwise. For example,
     * cursor position 4 runs case 11 (a confirm dialog) when extended and case 5 (the about text)
     * when not.
     */
    protected void initMenuIds() {
        if (GameUtil.isExtended()) {
            menuIds = new byte[]{0, 1, 2, 4, 11, 7};
        } else {
            menuIds = new byte[]{0, 1, 2, 4, 5, 7};
        }
    }

    /**
     * Shows a one-off splash without a frame loop: both images are loaded straight from resources
     * through loadImage rather than the FortuneTask image cache, drawn on black, pushed out with
     * repaintNow, and then the thread busy-waits 1500 ms before returning.
     */
    protected void showSplash() {
        Image logo = this.loadImage("/x6_logo.png");
        Image year = this.loadImage("/x6_2009.png");
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        // The logo is placed at the screen centre and the second image at the horizontal centre
        // near the bottom edge. For example, with a 320-pixel screen and a 20-pixel image, the
        // second image is placed at y = 320 - 20 - 1 = 299.
        GameCanvas.drawImage(logo, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 3);
        GameCanvas.drawImage(year, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - year.getHeight() - 1, 3);
        GameCanvas.repaintNow();
        // Clearing the only references lets both images be reclaimed during the wait that follows,
        // since nothing else holds them.
        logo = null;
        year = null;
        FortuneTask.busyWait(1500L);
    }

    /**
     * Loops until one soft key is pressed. The menu soft key turns sound on and stores the setting
     * with saveSoundSetting. The left soft key turns it off and calls applySoundSetting(true).
     * Both leave the loop on the same frame.
     */
    protected void askMusicOn() {
        boolean done = false;
        while (!done) {
            FortuneTask.startFrame();
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            GameCanvas.setColor(0xffffff);
            GameCanvas.drawString("是否开启音乐？", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 17);
            GameCanvas.drawBothLabels("是", "否");
            // The menu soft key is tested first, so if both keys are reported in the same frame,
            // sound ends up on.
            if (GameCanvas.isSoftKeyMenuPressed()) {
                GameUtil.soundEnabled = true;
                GameUtil.saveSoundSetting();
                done = true;
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                GameUtil.soundEnabled = false;
                GameUtil.applySoundSetting(true);
                done = true;
            }
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Runs in two phases: an input-free intro that lasts until the wipe finishes, then the menu
     * proper. In the menu, the cursor moves sideways over menuIds and the menu soft key acts on
     * menuIds[cursor]. The header image prepared here is released only after the menu loop exits,
     * so every exit path leads through releaseMenuImages.
     */
    public void runMainMenu() {
        int menuIndex = 0;
        boolean splashDone = false;
        int animTick = 0;
        // showTip is called before and after loading the header image, bracketing the only load
        // this screen does.
        FortuneTask.showTip(0);
        this.prepareMenuImage(4, true);
        FortuneTask.showTip(100);
        // The header is held on screen, with input ignored, until the wipe animation reports it
        // has finished.
        while (!splashDone) {
            FortuneTask.startFrame();
            // animTick goes up once per drawn frame in both loops and is handed on to the fortune
            // submenu, so that screen continues from the same count.
            drawSignHeader(menuIndex, animTick++);
            if (GameCanvas.updateWipe(false)) {
                splashDone = true;
            }
            FortuneTask.advanceFrame();
        }
        boolean exitMenu = false;
        while (!exitMenu) {
            FortuneTask.startFrame();
            drawSignHeader(menuIndex, animTick++);
            int prevIndex = menuIndex;
            // The cursor moves only with driver 0 and clamps at both ends; with six entries, a
            // right step at position 5 stays at 5 and a left step at 0 stays at 0.
            menuIndex = moveCursorSide(menuIndex, menuIds.length, 0, true);
            // The hook is called only when the cursor actually moved this frame, with the old and
            // new positions.
            if (prevIndex != menuIndex) {
                onSelectionChanged(prevIndex, menuIndex);
            }
            if (GameCanvas.isSoftKeyMenuPressed()) {
                // The switch is on the menu id, not on the cursor position, so the same case runs
                // wherever initMenuIds places the entry.
                switch (menuIds[menuIndex]) {
                    // Starting the game takes one of three paths. When not paused, it starts at
                    // once. When paused and the current stage's slot is not filled, it starts only
                    // if purchaseFeature(0) succeeds; otherwise the menu stays open. When the slot
                    // is filled, it starts at once. Every start calls onLoadEmpty before
                    // setState(2) and then leaves the loop.
                    case 0:
                        if (!FortuneTask.paused) {
                            FortuneTask.instance.onLoadEmpty();
                            FortuneTask.instance.setState(2);
                            exitMenu = true;
                        } else if (!FortuneTask.slotFilled[FortuneTask.currentStage]) {
                            if (StarMenu.purchaseFeature(0)) {
                                FortuneTask.instance.onLoadEmpty();
                                FortuneTask.instance.setState(2);
                                exitMenu = true;
                            }
                        } else {
                            FortuneTask.instance.onLoadEmpty();
                            FortuneTask.instance.setState(2);
                            exitMenu = true;
                        }
                        break;
                    // Sound 1 plays while the fortune submenu is open and sound 0 is restored
                    // after it returns; the cursor position is passed so the submenu header shows
                    // the same entry.
                    case 1:
                        GameUtil.playSound(1);
                        runFortuneMenu(menuIndex, animTick);
                        GameUtil.playSound(0);
                        break;
                    // Stops the music and sets currentTrack to -1 before the sign picker so
                    // nothing keeps playing. selectSign returns its starting index when backed out
                    // of, so currentStage is unchanged in that case. The result is saved, and the
                    // cursor is sent back to the first entry before sound 0 restarts.
                    case 2:
                        GameUtil.stopMusic();
                        GameUtil.currentTrack = -1;
                        FortuneTask.currentStage = selectSign(FortuneTask.currentStage);
                        FortuneTask.instance.saveGame(2);
                        menuIndex = 0;
                        GameUtil.playSound(0);
                        break;
                    case 3:
                        // The prompt is shown again each time, and its choice overwrites the
                        // stored sound setting.
                        this.askMusicOn();
                        break;
                    case 4:
                        this.showScrollList("游戏帮助", GameUtil.getText((byte) 0));
                        break;
                    case 5:
                        this.showScrollList("游戏关于", GameUtil.getText((byte) 1));
                        break;
                    // The loop ends only when the dialog is confirmed, and only then is
                    // stopRunning called; declining keeps the menu open.
                    case 6:
                        exitMenu = confirmDialog(GameUtil.getText((byte) 20), true);
                        if (exitMenu) {
                            FortuneTask.stopRunning();
                        }
                        break;
                    // This entry leaves the menu and calls stopRunning without asking. In extended
                    // mode, two dialogs follow, and the second is shown only when the first is
                    // confirmed; neither answer changes the exit.
                    case 7:
                        exitMenu = true;
                        FortuneTask.stopRunning();
                        if (GameUtil.isExtended()) {
                            if (confirmDialog("更多游戏心得，|百万经典大作|尽在games.example是否跳转官网？", true)) {
                                confirmDialog(GameUtil.getText((byte) 21), true);
                            }
                        }
                        break;
                    // Same pattern as case 6 with text 25: confirm exits and stops running, and
                    // decline stays.
                    case 9:
                        exitMenu = confirmDialog(GameUtil.getText((byte) 25), true);
                        if (exitMenu) {
                            FortuneTask.stopRunning();
                        }
                        break;
                    case 11:
                        // Same pattern as case 6 with text 21.
                        exitMenu = confirmDialog(GameUtil.getText((byte) 21), true);
                        if (exitMenu) {
                            FortuneTask.stopRunning();
                        }
                }
            }
            FortuneTask.advanceFrame();
        }
        // Pairs with prepareMenuImage(4, true) above and drops the cached header image once the
        // menu is left.
        this.releaseMenuImages(4, true);
    }

    /**
     * Empty hook, called by runMainMenu with the previous and current cursor positions; an
     * overriding class can react to cursor moves here.
     */
    protected void onSelectionChanged(final int selPre, final int selCur) {
    }

    /**
     * Returns the chosen level for the current stage, or -1 when the left soft key backs out. The
     * loop flag is named done but means "keep looping". A level counts as unlocked when it is not
     * above levelProgress for the current stage; for example, with progress 3, level 3 can be
     * chosen, while level 4 shows a message and the picker stays open.
     */
    protected int selectLevel(int initial) {
        boolean done = true;
        int animTick = 0;
        int level = initial;
        FortuneTask.showTip(0);
        this.prepareMenuImage(6, false);
        // The sprite is created after the tip is shown and released after the loop. drawLevelPanel
        // receives it but draws only its own images.
        Sprite arrow = new Sprite("/zhigan", 0, true);
        FortuneTask.showTip(100);
        while (done) {
            FortuneTask.startFrame();
            boolean unlocked = false;
            if (level <= FortuneTask.levelProgress[FortuneTask.currentStage]) {
                unlocked = true;
            }
            this.drawLevelPanel(arrow, animTick++, level, GameUtil.levelNames[FortuneTask.currentStage][level], unlocked);
            if (GameCanvas.isSoftKeyMenuPressed()) {
                if (!unlocked) {
                    StarMenu.showMessage("未开启此关卡", 0, 0);
                } else {
                    done = false;
                }
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = false;
                level = -1;
            } else if (GameCanvas.isKeyPressed(17)) {
                if (GameCanvas.isKeyPressed(1)) {
                    level--;
                } else if (GameCanvas.isKeyPressed(16)) {
                    level++;
                }
                // The upper bound comes from row 0 of levelNames, so every stage row is treated as
                // having row 0's length.
                level = GameUtil.clamp(level, 0, GameUtil.levelNames[0].length - 1);
            }
            FortuneTask.advanceFrame();
        }
        if (arrow != null) {
            arrow.release();
        }
        this.releaseMenuImages(6, false);
        return level;
    }

    /**
     * Draws four stacked rounded boxes, where box i shows the level name at index level - 1 + i
     * clamped to the valid range. Box 1, the 80-pixel-tall one, is the current level with its lock
     * state, and the others are its neighbours. For example, at level 0 the boxes show levels 0,
     * 0, 1 and 2, because the first index clamps from -1 up to 0.
     */
    protected void drawLevelPanel(Sprite sprite, int animTick, int level, String info, boolean unlocked) {
        Image arrowTex = FortuneTask.getImage("/u_7.png");
        final int itemHeight = 30;
        final int w0 = GameCanvas.getScreenWidth() - 40;
        final int h1 = 80;
        final int w1 = w0;
        final int h2 = itemHeight;
        final int h3 = h1;
        final int w3 = w0;
        final int h4 = h2;
        final int w4 = w0;
        final int h5 = h4;
        // Subtraction binds before the shift, so this is (screenWidth - w0) / 2. With a 240-pixel
        // screen, w0 is 200 and x0 is 20, which gives a 20-pixel margin on each side.
        final int x0 = GameCanvas.getScreenWidth() - w0 >> 1;
        final int x1 = GameCanvas.getScreenWidth() - w1 >> 1;
        final int[] x = {x0, x1, x0, x0};
        // The fixed y values assume the heights 30, 80, 30 and 30. Box 1 spans 84 to 164, which
        // leaves a gap before box 2 at 178.
        final int[] y = {27, 84, 178, 236};
        final int[] w = {w0, w1, w3, w4};
        final int[] h = {h2, h3, h4, h5};
        this.applyBackground();
        for (int i = 0; i < x.length; ++i) {
            GameCanvas.drawRoundedBox(x[i], y[i], w[i], h[i], true);
            int t_index = GameUtil.clamp(level - 1 + i, 0, GameUtil.levelNames[0].length - 1);
            if (i == 1) {
                int backIndex1 = 0;
                int backIndex2 = 0;
                int halfHeight = 20;
                // With both back indices 0 and a box height of 80, the name sits 40 - 11 = 29
                // pixels into box 1 and the lock status 21 pixels below it, at 50.
                int bingoInfoPos1y = halfHeight * backIndex1 + (h[i] >> 1) - 11;
                int bingoInfoPos2y = halfHeight * backIndex2 + (h[i] >> 1) - 11 + 21;
                GameCanvas.drawOutlinedStringWithColors(GameUtil.levelNames[FortuneTask.currentStage][t_index], x[i] + (w[i] >> 1), y[i] + bingoInfoPos1y, 0x3, GameCanvas.highlightTextColors);
                if (!unlocked) {
                    GameCanvas.drawOutlinedStringWithColors("未开启", x[i] + (w[i] >> 1), y[i] + bingoInfoPos2y, 0x3, GameCanvas.whiteTextColors);
                } else {
                    GameCanvas.drawOutlinedStringWithColors("已开启", x[i] + (w[i] >> 1), y[i] + bingoInfoPos2y, 0x3, GameCanvas.whiteTextColors);
                }
            } else {
                GameCanvas.drawOutlinedStringInRect(GameUtil.levelNames[FortuneTask.currentStage][t_index], x[i], y[i], w[i], h[i], GameCanvas.whiteTextColors);
            }
        }
        final int scrollArrowMinX = -7;
        int scrollArrowPos = 0;
        int scrollArrowInitY = 10;
        int scrollArrowStepSize = 6;
        // bob the scroll arrows by one or two pixels over a six-frame cycle
        int ranNum2 = FortuneTask.getFrameCount() % scrollArrowStepSize;
        // frameCount % 6 maps 0 to offset 0, 1 and 2 to 1, 3 and 4 to 2, and 5 to 1; the <= 6
        // bound only ever sees 5, because the remainder is below 6.
        if (ranNum2 >= 1 && ranNum2 <= 2 || ranNum2 > 4 && ranNum2 <= 6) {
            scrollArrowPos++;
        } else if (ranNum2 > 2 && ranNum2 <= 4) {
            scrollArrowPos += 2;
        }
        // Both arrows use the lower half of the arrow texture at 7 pixels in from the right edge.
        // The top one sits at y = 10 + offset and the bottom one at screenHeight - 25 - offset, so
        // the pair move apart and together in step.
        GameCanvas.drawImageRegion(arrowTex, 0, arrowTex.getHeight() >> 1, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, true), GameCanvas.getScreenWidth() + scrollArrowMinX, scrollArrowInitY + scrollArrowPos, 24);
        GameCanvas.drawImageRegion(arrowTex, 0, arrowTex.getHeight() >> 1, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, false), GameCanvas.getScreenWidth() + scrollArrowMinX, GameCanvas.getScreenHeight() - 15 - scrollArrowInitY - scrollArrowPos, 40);
        // The offset is reset to zero before the soft keys and footer are drawn, so they are
        // placed in screen coordinates.
        GameCanvas.setOffset(0, 0);
        drawSoftKeys(null, "选择", "返回");
        // The current stage's sign name is drawn in red at the bottom centre, whichever level is
        // shown.
        GameCanvas.drawColoredString(FortuneTask.zodiacNames[FortuneTask.currentStage] + "座", GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 5, 0x21, 0xff0000);
    }

    /**
     * Shows the stage result in three phases and returns the gem total. A countdown of
     * prePassDelay frames adds scoreIncrease to the score on each frame. A 30-frame flash follows
     * when the score beats the stored best. Then the screen waits for input, where the menu soft
     * key can open the newest story chapter and the left soft key leaves. The parameter pass is
     * the chapter total shown as "current/total".
     */
    protected int runStage(int index, int curSubStory, int pass, int prePassDelay, int scoreSpeedUp, int nGemPlus, int score, int scoreIncrease) {
        final int totalSubStory = pass;
        boolean done = true;
        String storyTotal = null;
        StringBuffer stringGen = new StringBuffer();
        stringGen.append(FortuneTask.zodiacNames[index]);
        stringGen.append("座故事获取");
        stringGen.append(curSubStory);
        stringGen.append("/");
        stringGen.append(totalSubStory);
        storyTotal = stringGen.toString();
        final String scoreText = "本关得分：";
        int delay = prePassDelay;
        FortuneTask.showTip(0);
        // Image id 7 is prepared here and released at the end, so both calls must stay paired.
        this.prepareMenuImage(7, false);
        Sprite massager = null;
        FortuneTask.showTip(100);
        // massager is assigned null just above, so this setup and the later release are reached
        // only if a sprite is assigned here.
        if (massager != null) {
            massager.setSequence(1, true);
            massager.flipX = true;
        }
        GameUtil.playSound(6);
        while (done) {
            FortuneTask.startFrame();
            this.drawStageResult(index, curSubStory, totalSubStory, storyTotal, score, scoreText, delay, scoreSpeedUp, massager, nGemPlus);
            // Each frame decrements delay and adds to the score while delay has not gone negative.
            // For example, delay 3, score 100 and increment 10 draw 3, 2 and 1 and end at score
            // 130 with delay 0. A start delay of 0 clamps at once, draws one frame and adds
            // nothing.
            --delay;
            if (delay < 0) {
                delay = 0;
            } else {
                score += scoreIncrease;
            }
            if (delay == 0) {
                done = false;
            }
            FortuneTask.advanceFrame();
        }
        GameUtil.playSound(3);
        // Only a strictly higher score counts. A new best adds one gem, is stored for the current
        // stage and is saved before the flash starts.
        boolean newRecord = score > FortuneTask.bestScores[FortuneTask.currentStage];
        if (newRecord) {
            ++nGemPlus;
            FortuneTask.bestScores[FortuneTask.currentStage] = score;
            FortuneTask.instance.saveGame(2);
            for (int i = 0; i < 30; ++i) {
                FortuneTask.startFrame();
                // The record label is drawn on frames 0, 3, 6 and so on, which gives 10 blinking
                // frames out of 30.
                if (i % 3 == 0) {
                    this.drawStageResultFrame(index, curSubStory, totalSubStory, storyTotal, score, scoreText, 0, scoreSpeedUp, massager, nGemPlus, true);
                } else {
                    this.drawStageResultFrame(index, curSubStory, totalSubStory, storyTotal, score, scoreText, 0, scoreSpeedUp, massager, nGemPlus, false);
                }
                FortuneTask.advanceFrame();
            }
        }
        // Gems are the carried count plus one per whole thousand points, using integer division.
        // For example, 2 gems, a new record and score 2500 give 3 + 2 = 5.
        int gemTotal = nGemPlus + score / 1000;
        done = true;
        int nDelay = 0;
        while (done) {
            FortuneTask.startFrame();
            this.drawStageResult(index, curSubStory, totalSubStory, storyTotal, score, scoreText, 0, scoreSpeedUp, massager, gemTotal);
            // Input is ignored for the first ten frames of this phase. The menu soft key shows
            // only the chapter numbered curSubStory (all mode) and then returns here, so the story
            // can be reopened any number of times.
            if (nDelay >= 10) {
                if (GameCanvas.isSoftKeyMenuPressed()) {
                    this.drawStarStory(index, curSubStory, true);
                } else if (GameCanvas.isSoftKeyLeftPressed()) {
                    done = false;
                }
            }
            ++nDelay;
            FortuneTask.advanceFrame();
        }
        if (massager != null) {
            massager.release();
        }
        // Music is stopped and currentTrack is cleared the same way the main menu's sign change
        // does, before the stage's images are released.
        GameUtil.stopMusic();
        GameUtil.currentTrack = -1;
        this.releaseMenuImages(7, false);
        return gemTotal;
    }

    /**
     * Draws the result without the record label. Its last parameter is the gem count shown in the
     * "you now have N gems" line, not a score step.
     */
    protected void drawStageResult(int index, int curSubStory, int pass, String storyTotal, int score, String scoreText, int delay, int passMsgDelay, Sprite massager, int scoreIncrease) {
        this.drawStageResultFrame(index, curSubStory, pass, storyTotal, score, scoreText, delay, passMsgDelay, massager, scoreIncrease, false);
    }

    /**
     * Lays out five rows 30 pixels apart starting at y 80: the story count, the gems, the
     * remaining time, the score and the pass message. The += inside the argument lists moves
     * nextHeight before each row, so the rows land at 80, 110, 140, 170 and 200. In the time and
     * score rows, label and value meet at 15 pixels right of centre and are anchored from opposite
     * sides.
     */
    protected void drawStageResultFrame(int index, int curSubStory, int pass, String storyTotal, int score, String scoreText, int delay, int passMsgDelay, Sprite massager, int scoreIncrease, boolean newRecord) {
        this.applyBackgroundAlt();
        int nVSpace = 30;
        int nextHeight = 80;
        GameCanvas.drawColoredString(storyTotal, GameCanvas.getScreenWidth() >> 1, nextHeight, 3, 0xffff00);
        GameCanvas.drawColoredString("现在您拥有" + scoreIncrease + "个宝石", GameCanvas.getScreenWidth() >> 1, nextHeight += nVSpace, 3, 0xffff00);
        GameCanvas.drawColoredString("所剩时间：", (GameCanvas.getScreenWidth() >> 1) + 15, nextHeight += nVSpace, 10, 0xffff00);
        GameCanvas.drawColoredString("" + delay, (GameCanvas.getScreenWidth() >> 1) + 15, nextHeight, 6, 0xffff00);
        GameCanvas.drawColoredString(scoreText, (GameCanvas.getScreenWidth() >> 1) + 15, nextHeight += nVSpace, 10, 0xffff00);
        GameCanvas.drawColoredString("" + score, (GameCanvas.getScreenWidth() >> 1) + 15, nextHeight, 6, 0xffff00);
        if (newRecord) {
            // The record label starts five pixels past the end of the score digits, measured with
            // the same string the score row draws.
            int width = GameCanvas.getStringWidth(String.valueOf(score)) + 5;
            GameCanvas.drawColoredString("新纪录！", (GameCanvas.getScreenWidth() >> 1) + 15 + width, nextHeight, 6, 0xffff00);
        }
        GameCanvas.drawColoredString("本关通过！", GameCanvas.getScreenWidth() >> 1, nextHeight += nVSpace, 3, 0xffff00);
        // The continue label appears only once the countdown has reached zero, which is also when
        // runStage's first loop ends.
        if (delay == 0) {
            drawSoftKeys(null, null, "继续");
        }
    }

    /**
     * Runs the three-entry fortune submenu. cursorInit is the main-menu cursor position, used only
     * so the header keeps showing the same entry. The cursor clamps over fortuneLabels, and the
     * left soft key returns to the main menu.
     */
    protected void runFortuneMenu(final int cursorInit, int animTick) {
        boolean done = true;
        int selIndex = 0;
        while (done) {
            FortuneTask.startFrame();
            // animTick is pre-incremented, so the list's animation goes on from the count passed
            // in by the main menu.
            this.showListMenu(fortuneLabels, cursorInit, selIndex, ++animTick);
            selIndex = moveCursor(selIndex, fortuneLabels.length, 0, true);
            if (GameCanvas.isSoftKeyMenuPressed()) {
                switch (selIndex) {
                    case 0:
                        runFortune();
                        break;
                    case 1:
                        int i = FortuneTask.currentStage;
                        // Alternates between the sign chooser and that sign's stories until the
                        // chooser returns -1. Each pass opens the chooser on the sign just viewed,
                        // and each sign shows as many chapters as its levelProgress entry.
                        while ((i = chooseStarSign(false, i)) != -1) {
                            drawStarStory(i, FortuneTask.levelProgress[i], false);
                        }
                        break;
                    case 2: {
                        this.showRanking();
                    }
                }
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = false;
            }
            // The soft keys are drawn after input is handled on each frame; drawSoftKeys draws
            // only the two labels.
            drawSoftKeys(FortuneTask.getImage("/u_6.png"), "选择", "返回");
            FortuneTask.advanceFrame();
        }
    }

    /**
     * The header is drawn with animTick 0, and the list's animation count is passed only to
     * drawMenu.
     */
    protected void showListMenu(String[] items, int index, int selIndex, int animTick) {
        drawSignHeader(index, 0);
        GameCanvas.drawMenu(null, items, selIndex, true, animTick);
    }

    /**
     * Returns the chosen sign index or -1 on the left soft key. The cursor clamps over the twelve
     * sign names, a size that also turns on the sign-list pointer hot spots. With bForce false,
     * the menu soft key or key 4 accepts any sign. With bForce true, any sign is accepted while
     * extraFlag is false, but once it is true an unfilled slot must be bought: purchaseTheme when
     * any stage is passed, otherwise purchaseFeature(0). A failed purchase keeps the chooser open.
     */
    protected int chooseStarSign(boolean bForce, int ini) {
        int i = ini;
        boolean done = true;
        int cursorCount = 0;
        while (done) {
            FortuneTask.startFrame();
            this.drawSignSelect(bForce, 0, 0, i, cursorCount++, true);
            i = moveCursor(i, FortuneTask.zodiacNames.length, 0, true);
            if (GameCanvas.isSoftKeyMenuPressed()) {
                if (bForce) {
                    if (!FortuneTask.extraFlag) {
                        done = false;
                    } else if (!FortuneTask.slotFilled[i]) {
                        if (FortuneTask.anyStagePassed()) {
                            if (StarMenu.purchaseTheme(i)) {
                                done = false;
                            }
                        } else if (StarMenu.purchaseFeature(0)) {
                            done = false;
                        }
                    } else {
                        done = false;
                    }
                } else {
                    done = false;
                }
            } else if (!bForce && GameCanvas.isKeyPressed(4)) {
                done = false;
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = false;
                i = -1;
            }
            FortuneTask.advanceFrame();
        }
        return i;
    }

    /**
     * Draws the sign list in the same four-box layout as drawLevelPanel, with box 1 showing the
     * centred sign's name and its luck phrase. offsetX and offsetY shift every box for slide
     * transitions. drawMenu false skips the background and soft keys, so the list can be drawn
     * over a page that is sliding at the same time. The bBegin parameter does not change the
     * drawing.
     */
    protected void drawSignSelect(boolean bBegin, int offsetX, int offsetY, int index, int animTick, boolean drawMenu) {
        Image arrowTex = FortuneTask.getImage("/u_7.png");
        final int itemHeight = 30;
        final int w0 = GameCanvas.getScreenWidth() - 40;
        final int h1 = 80;
        final int w1 = w0;
        final int h2 = itemHeight;
        final int h3 = h1;
        final int w3 = w0;
        final int h4 = h2;
        final int w4 = w0;
        final int h5 = h4;
        final int x0 = GameCanvas.getScreenWidth() - w0 >> 1;
        final int x1 = GameCanvas.getScreenWidth() - w1 >> 1;
        final int[] x = {x0, x1, x0, x0};
        final int[] y = {27, 84, 178, 236};
        final int[] w = {w0, w1, w3, w4};
        final int[] h = {h2, h3, h4, h5};
        if (drawMenu) {
            this.applyBackground();
        }
        GameCanvas.setOffset(offsetX, offsetY);
        for (int i = 0; i < x.length; ++i) {
            GameCanvas.drawRoundedBox(x[i], y[i], w[i], h[i], true);
            int t_index = GameUtil.clamp(index - 1 + i, 0, FortuneTask.zodiacNames.length - 1);
            if (i == 1) {
                int backIndex1 = 0;
                int backIndex2 = 0;
                int halfHeight = 20;
                int bingoInfoPos1y = halfHeight * backIndex1 + (h[i] >> 1) - 11;
                int bingoInfoPos2y = halfHeight * backIndex2 + (h[i] >> 1) - 11 + 21;
                GameCanvas.drawOutlinedStringWithColors(FortuneTask.zodiacNames[t_index] + "座", x[i] + (w[i] >> 1), y[i] + bingoInfoPos1y, 0x3, GameCanvas.highlightTextColors);
                GameCanvas.drawOutlinedStringWithColors(FortuneTask.luckPhrases[t_index], x[i] + (w[i] >> 1), y[i] + bingoInfoPos2y, 0x3, GameCanvas.whiteTextColors);
            } else {
                GameCanvas.drawOutlinedStringInRect(FortuneTask.zodiacNames[t_index] + "座", x[i], y[i], w[i], h[i], GameCanvas.whiteTextColors);
            }
        }
        // The bobbing scroll arrows are drawn only when the list is at rest, so they do not slide
        // with the boxes.
        if (offsetX == 0 && offsetY == 0) {
            final int scrollArrowMinX = -7;
            int scrollArrowPos = 0;
            int scrollArrowInitY = 10;
            int scrollArrowStepSize = 6;
            // bob the scroll arrows by one or two pixels over a six-frame cycle
            int ranNum2 = animTick % scrollArrowStepSize;
            if (ranNum2 >= 1 && ranNum2 <= 2 || ranNum2 > 4 && ranNum2 <= 6) {
                scrollArrowPos++;
            } else if (ranNum2 > 2 && ranNum2 <= 4) {
                scrollArrowPos += 2;
            }
            GameCanvas.drawImageRegion(arrowTex, 0, arrowTex.getHeight() >> 1, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, true), GameCanvas.getScreenWidth() + scrollArrowMinX, scrollArrowInitY + scrollArrowPos, 24);
            GameCanvas.drawImageRegion(arrowTex, 0, arrowTex.getHeight() >> 1, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, false), GameCanvas.getScreenWidth() + scrollArrowMinX, GameCanvas.getScreenHeight() - 15 - scrollArrowInitY - scrollArrowPos, 40);
        }
        GameCanvas.setOffset(0, 0);
        if (drawMenu) {
            drawSoftKeys(null, "确定", "返回");
        }
    }

    /**
     * Uses the same four-box layout as drawSignSelect for the sign picker, but box 1 shows the
     * birth-date range built from birthDateStarts and birthDateEnds. The scroll arrows bob on the
     * global frame count. On first start the back label is left out, matching selectSign, where
     * the left soft key does nothing at that point.
     */
    protected void drawSignSelector(int index, final boolean btn_l, final boolean btn_r) {
        Image arrowTex = FortuneTask.getImage("/u_7.png");
        final int itemHeight = 30;
        final int w0 = GameCanvas.getScreenWidth() - 40;
        final int h1 = 80;
        final int w1 = w0;
        final int h2 = itemHeight;
        final int h3 = h1;
        final int w3 = w0;
        final int h4 = h2;
        final int w4 = w0;
        final int h5 = h4;
        final int x0 = GameCanvas.getScreenWidth() - w0 >> 1;
        final int x1 = GameCanvas.getScreenWidth() - w1 >> 1;
        final int[] x = {x0, x1, x0, x0};
        final int[] y = {27, 84, 178, 236};
        final int[] w = {w0, w1, w3, w4};
        final int[] h = {h2, h3, h4, h5};
        this.applyBackground();
        for (int i = 0; i < x.length; ++i) {
            GameCanvas.drawRoundedBox(x[i], y[i], w[i], h[i], true);
            int t_index = GameUtil.clamp(index - 1 + i, 0, FortuneTask.zodiacNames.length - 1);
            if (i == 1) {
                int backIndex1 = 0;
                int backIndex2 = 0;
                int halfHeight = 20;
                int bingoInfoPos1y = halfHeight * backIndex1 + (h[i] >> 1) - 11;
                int bingoInfoPos2y = halfHeight * backIndex2 + (h[i] >> 1) - 11 + 21;
                GameCanvas.drawOutlinedStringWithColors(FortuneTask.zodiacNames[t_index] + "座", x[i] + (w[i] >> 1), y[i] + bingoInfoPos1y, 0x3, GameCanvas.highlightTextColors);
                GameCanvas.drawOutlinedStringWithColors(FortuneTask.birthDateStarts[t_index] + "-" + FortuneTask.birthDateEnds[t_index], x[i] + (w[i] >> 1), y[i] + bingoInfoPos2y, 0x3, GameCanvas.whiteTextColors);
            } else {
                GameCanvas.drawOutlinedStringInRect(FortuneTask.zodiacNames[t_index] + "座", x[i], y[i], w[i], h[i], GameCanvas.whiteTextColors);
            }
        }
        final int scrollArrowMinX = -7;
        int scrollArrowPos = 0;
        int scrollArrowInitY = 10;
        int scrollArrowStepSize = 6;
        // bob the scroll arrows by one or two pixels over a six-frame cycle
        int ranNum2 = FortuneTask.getFrameCount() % scrollArrowStepSize;
        if (ranNum2 >= 1 && ranNum2 <= 2 || ranNum2 > 4 && ranNum2 <= 6) {
            scrollArrowPos++;
        } else if (ranNum2 > 2 && ranNum2 <= 4) {
            scrollArrowPos += 2;
        }
        GameCanvas.drawImageRegion(arrowTex, 0, arrowTex.getHeight() >> 1, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, true), GameCanvas.getScreenWidth() + scrollArrowMinX, scrollArrowInitY + scrollArrowPos, 24);
        GameCanvas.drawImageRegion(arrowTex, 0, arrowTex.getHeight() >> 1, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, false), GameCanvas.getScreenWidth() + scrollArrowMinX, GameCanvas.getScreenHeight() - 15 - scrollArrowInitY - scrollArrowPos, 40);
        GameCanvas.setOffset(0, 0);
        if (FortuneTask.firstStart) drawSoftKeys(null, "确定", null);
        else drawSoftKeys(null, "确定", "返回");
    }

    /**
     * Builds story text with '|' as the line-break marker, wraps it and shows it through a
     * seven-line window. Unless all is true, the page slides in from the right over the sign list,
     * is read, and then slides back out. When all is true, only chapter passCount is shown and
     * both slides are skipped, so the caller's screen comes back right away.
     */
    protected void drawStarStory(int i, int passCount, boolean all) {
        int animTick = 0;
        int totalPass = passCount;
        String strStoryName = FortuneTask.zodiacNames[i] + " - " + FortuneTask.luckPhrases[i];
        String[] strs = FortuneTask.storyLines[i];
        final int TOP = 35;
        StringBuffer stringGen = new StringBuffer();
        // all mode shows only the chapter numbered passCount, reading strs[passCount - 1], so
        // passCount must be at least 1 here; the end marker switches to the finished text at 12.
        if (all) {
            stringGen.append("已开启至第");
            stringGen.append(passCount);
            stringGen.append("章，共12章。");
            stringGen.append("| |");
            stringGen.append("～第");
            stringGen.append(passCount);
            stringGen.append("章～");
            stringGen.append("| |");
            stringGen.append(strs[passCount - 1]);
            stringGen.append("| |");
            if (passCount < 12) stringGen.append("～待续～");
            else stringGen.append("～完～");
            stringGen.append("| ");
        } else if (totalPass > 0) {
            stringGen.append("已开启至第");
            stringGen.append(totalPass);
            stringGen.append("章，共12章。");
            for (int j = 0; j < totalPass; ++j) {
                stringGen.append("| |");
                stringGen.append("～第");
                stringGen.append(j + 1);
                stringGen.append("章～");
                stringGen.append("| |");
                stringGen.append(strs[j]);
            }
            if (totalPass < 12) {
                stringGen.append("| |");
                stringGen.append("～待续～");
                stringGen.append("| ");
            } else {
                stringGen.append("| |");
                stringGen.append("～完～");
                stringGen.append("| ");
            }
        } else {
            stringGen.append("目前您还未赢取本故事，随着本主题关卡的推进，故事将一步步揭晓。");
        }
        int maxWidth = GameCanvas.getScreenWidth() - 70;
        // The wrap width leaves 70 pixels for the page border and the text's left offset.
        String[] storyLine = GameUtil.wrapText(stringGen.toString(), '|', maxWidth);
        final int maxStoryLine = 7;
        boolean done = true;
        int firstStoryLine = 0;
        String[] sl_disp = new String[maxStoryLine];
        // sl_disp always holds seven entries. With fewer wrapped lines, the tail entries stay
        // null, and drawTextPage leaves out each entry GameUtil.isBlank accepts.
        if (storyLine.length < maxStoryLine) {
            GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, storyLine.length);
        } else {
            GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, maxStoryLine);
        }
        int selX = 0;
        final int stepX = 50;
        final int diffX = GameCanvas.getScreenWidth();
        final int addX = 5;
        // selX drops by 50 per frame. The list is drawn at selX and the page at selX +
        // screenWidth, so the page pushes the list off to the left. Once selX reaches
        // -screenWidth, it is set to -screenWidth - 5 for one last frame; on a 240-pixel screen
        // that last frame draws the page at x = -5.
        while (done && !all) {
            FortuneTask.startFrame();
            if (selX <= -diffX) {
                selX = -diffX - addX;
                done = false;
            }
            this.drawSignSelect(false, selX, 0, i, animTick, true);
            this.drawTextPage(selX + GameCanvas.getScreenWidth(), strStoryName, sl_disp, animTick, false, TOP);
            selX -= stepX;
            FortuneTask.advanceFrame();
        }
        done = true;
        while (done) {
            FortuneTask.startFrame();
            // Scrolling rebuilds sl_disp from storyLine at the new first line. With seven or fewer
            // lines, the first line is forced to 0, so the window never moves.
            this.drawTextPage(0, strStoryName, sl_disp, animTick++, true, TOP);
            int scrollArrowSize = 20;
            int scrollArrowMinX = GameCanvas.getScreenWidth() / 2 - 10;
            int scrollArrowMaxX = GameCanvas.getScreenWidth() / 2 - 10;
            int scrollArrowMinY = 50;
            int scrollArrowMaxY = 240;
            // The pointer hot spots are 20-pixel squares centred on the screen's middle, near y 45
            // for up and y 235 for down.
            if (GameCanvas.isPointerInRect(scrollArrowMinX - scrollArrowSize / 4, scrollArrowMinY - 5, scrollArrowSize, scrollArrowSize)) {
                --firstStoryLine;
                if (storyLine.length > maxStoryLine) {
                    firstStoryLine = GameUtil.wrap(firstStoryLine, 0, storyLine.length - maxStoryLine);
                } else {
                    firstStoryLine = 0;
                }
                if (storyLine.length < maxStoryLine) {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, storyLine.length);
                } else {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, maxStoryLine);
                }
            } else if (GameCanvas.isPointerInRect(scrollArrowMaxX - scrollArrowSize / 4, scrollArrowMaxY - 5, scrollArrowSize, scrollArrowSize)) {
                ++firstStoryLine;
                if (storyLine.length > maxStoryLine) {
                    firstStoryLine = GameUtil.wrap(firstStoryLine, 0, storyLine.length - maxStoryLine);
                } else {
                    firstStoryLine = 0;
                }
                if (storyLine.length < maxStoryLine) {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, storyLine.length);
                } else {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, maxStoryLine);
                }
            }
            // Held keys are used here, so holding key 1 or key 16 moves one line on every frame
            // rather than once per press.
            if (GameCanvas.isKeyHeld(1)) {
                --firstStoryLine;
                if (storyLine.length > maxStoryLine) {
                    firstStoryLine = GameUtil.wrap(firstStoryLine, 0, storyLine.length - maxStoryLine);
                } else {
                    firstStoryLine = 0;
                }
                if (storyLine.length < maxStoryLine) {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, storyLine.length);
                } else {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, maxStoryLine);
                }
            } else if (GameCanvas.isKeyHeld(16)) {
                ++firstStoryLine;
                if (storyLine.length > maxStoryLine) {
                    firstStoryLine = GameUtil.wrap(firstStoryLine, 0, storyLine.length - maxStoryLine);
                } else {
                    firstStoryLine = 0;
                }
                if (storyLine.length < maxStoryLine) {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, storyLine.length);
                } else {
                    GameUtil.copyArray(storyLine, firstStoryLine, sl_disp, 0, maxStoryLine);
                }
            }
            // The page closes on the left soft key or key 64; in all mode, this returns straight
            // to runStage's waiting loop.
            if (GameCanvas.isSoftKeyLeftPressed() || GameCanvas.isKeyPressed(64)) {
                done = false;
            }
            FortuneTask.advanceFrame();
        }
        done = true;
        int selX2 = 0;
        final int stepX2 = stepX;
        // The page moves right by 50 pixels per frame while the sign list follows one screen width
        // behind it, the reverse of the slide-in; the list is drawn without background or soft
        // keys so the page stays visible.
        while (done && !all) {
            FortuneTask.startFrame();
            if (selX2 >= diffX) {
                selX2 = diffX + addX;
                done = false;
            }
            this.drawTextPage(selX2, strStoryName, sl_disp, animTick, true, TOP);
            this.drawSignSelect(false, selX2 - GameCanvas.getScreenWidth(), 0, i, animTick, false);
            selX2 += stepX2;
            FortuneTask.advanceFrame();
        }
    }

    protected void drawTextPage(int selX, String strStoryName, String[] sl_disp, int init, boolean kbEn, final int TOP) {
        final int borderX = 10;
        final int borderY = 10;
        final int borderW = GameCanvas.getScreenWidth() - 20;
        final int borderH = GameCanvas.getScreenHeight() - borderY - 25;
        if (kbEn) {
            this.applyBackground();
        }
        GameCanvas.setOffset(selX, 0);
        GameCanvas.drawRoundedBox(borderX, borderY, borderW, borderH, true);
        GameCanvas.drawOutlinedStringInRect(strStoryName, borderX, borderY + 4, borderW, 39, GameCanvas.highlightTextColors);
        GameCanvas.setColor(0);
        for (int iString = 0; iString < sl_disp.length; ++iString) {
            if (GameUtil.isBlank(sl_disp[iString])) {
                continue;
            }
            GameCanvas.drawString(sl_disp[iString], TOP, borderY + 39 + iString * 21, 20);
        }
        GameCanvas.setOffset(0, 0);
        if (kbEn) {
            drawSoftKeys(null, null, "返回");
        }
    }
    /**
     * Filled on first use by buildSignInfo and kept for this instance's lifetime. runFortune reads
     * [sign][category][0] straight from it, so buildSignInfo must run before those reads.
     */
    private int[][][] fortunePicks;

    /**
     * fortunePicks is built once per StarMenu instance on first use and reused afterwards. For
     * each sign it holds three pairs of [table, pick], one for each fortune category.
     */
    private String[] buildSignInfo(int sign) {
        if (this.fortunePicks == null) {
            this.fortunePicks = FortuneTask.buildStarTable();
        }
        // The array length comes from FortuneTask.modeNormal, while exactly three slots are filled
        // below, so that value must be at least 3.
        String[] news = new String[FortuneTask.modeNormal];
        // For each category, the first number of the pair chooses a text table and the second is
        // reduced modulo that table's length, so any non-negative pick lands inside the table. For
        // example, a table of 5 texts and a pick of 12 give text 2.
        int[] nLimit = new int[]{FortuneTask.healthTexts[this.fortunePicks[sign][0][0]].length, FortuneTask.wealthTexts[this.fortunePicks[sign][1][0]].length, FortuneTask.loveTexts[this.fortunePicks[sign][2][0]].length};
        news[0] = FortuneTask.healthTexts[this.fortunePicks[sign][0][0]][this.fortunePicks[sign][0][1] % nLimit[0]];
        news[1] = FortuneTask.wealthTexts[this.fortunePicks[sign][1][0]][this.fortunePicks[sign][1][1] % nLimit[1]];
        news[2] = FortuneTask.loveTexts[this.fortunePicks[sign][2][0]][this.fortunePicks[sign][2][1] % nLimit[2]];
        return news;
    }

    /**
     * Pads an array up to newSize and never shrinks it; an array already long enough is returned
     * as it is. For example, two lines padded to 4 give a new array whose last two entries are
     * null. runFortune relies on this because it always copies exactly maxLine entries.
     */
    private String[] resizeArray(String[] news, int newSize) {
        String[] olds = news;
        if (news.length < newSize) {
            news = new String[newSize];
        }
        GameUtil.copyArray(olds, 0, news, 0, olds.length);
        return news;
    }

    /**
     * Builds four 13-row columns (lock flag, sign name, progress "n/12", best score), with row 0
     * as the header. The screen shows the header plus a ten-row window whose start, startRank, is
     * kept between 0 and 2. For example, startRank 2 shows signs 3 to 12. Key 1, key 16 and two
     * pointer hot spots move the window, and the left soft key returns.
     */
    public void showRanking() {
        boolean done = true;
        boolean[] flagAry = new boolean[13];
        // Slot flags are shifted down one row so that row i matches sign i - 1; the header row's
        // flag stays false.
        GameUtil.copyArray(FortuneTask.slotFilled, 0, flagAry, 1, 12);
        String[] nameAry = new String[13];
        nameAry[0] = "星座";
        for (int i = 1; i < nameAry.length; ++i) {
            nameAry[i] = FortuneTask.zodiacNames[i - 1] + "座";
        }
        String[] deltaAry = new String[13];
        deltaAry[0] = "进度";
        for (int i = 1; i < deltaAry.length; ++i) {
            deltaAry[i] = FortuneTask.levelProgress[i - 1] + "/12";
        }
        String[] passAry = new String[13];
        passAry[0] = "最高得分";
        for (int i = 1; i < passAry.length; ++i) {
            passAry[i] = Integer.toString(FortuneTask.bestScores[i - 1]);
        }
        final int cRank = 10;
        int startRank = 0;
        boolean[] flag_disp = new boolean[cRank + 1];
        flag_disp[0] = flagAry[0];
        String[] name_disp = new String[cRank + 1];
        name_disp[0] = nameAry[0];
        String[] delta_disp = new String[cRank + 1];
        delta_disp[0] = deltaAry[0];
        String[] pass_disp = new String[cRank + 1];
        pass_disp[0] = passAry[0];
        // The window starts at row 1, which is the same as startRank 0, so the first frame needs
        // no input to be filled.
        GameUtil.copyArray(flagAry, 1, flag_disp, 1, cRank);
        GameUtil.copyArray(nameAry, 1, name_disp, 1, cRank);
        GameUtil.copyArray(deltaAry, 1, delta_disp, 1, cRank);
        GameUtil.copyArray(passAry, 1, pass_disp, 1, cRank);
        int animTick = 0;
        while (done) {
            FortuneTask.startFrame();
            ++animTick;
            this.drawRankingRows(animTick, flag_disp, name_disp, delta_disp, pass_disp, startRank, cRank);
            if (GameCanvas.isKeyPressed(1)) {
                --startRank;
            } else if (GameCanvas.isKeyPressed(16)) {
                ++startRank;
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = false;
            }
            int scrollArrowSize = 20;
            int scrollArrowMinX = GameCanvas.getScreenWidth() / 2 - 10;
            int scrollArrowMaxX = GameCanvas.getScreenWidth() / 2 - 10;
            int scrollArrowMinY = 20;
            int scrollArrowMaxY = GameCanvas.getScreenHeight() - 20;
            if (GameCanvas.isPointerInRect(scrollArrowMinX - scrollArrowSize / 4, scrollArrowMinY - scrollArrowSize / 4, scrollArrowSize, scrollArrowSize)) {
                --startRank;
            } else if (GameCanvas.isPointerInRect(scrollArrowMaxX - scrollArrowSize / 4, scrollArrowMaxY - scrollArrowSize / 4, scrollArrowSize, scrollArrowSize)) {
                ++startRank;
            }
            // The window start is fixed up after input and before copying, so the copy of ten rows
            // from startRank + 1 stays inside the 13-row columns.
            startRank = GameUtil.wrap(startRank, 0, 12 - cRank);
            GameUtil.copyArray(flagAry, startRank + 1, flag_disp, 1, cRank);
            GameUtil.copyArray(nameAry, startRank + 1, name_disp, 1, cRank);
            GameUtil.copyArray(deltaAry, startRank + 1, delta_disp, 1, cRank);
            GameUtil.copyArray(passAry, startRank + 1, pass_disp, 1, cRank);
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Draws the ranking over its own background image rather than the shared one. Column widths
     * scale with the screen from a 240-pixel design; at 240 pixels they are 70, 50 and 104 after
     * the 16-pixel left inset. Rows are 23 pixels apart from y 25, and a lock icon is drawn at the
     * left of each sign row whose flag is false.
     */
    protected void drawRankingRows(int animTick, boolean[] flag_disp, String[] name_disp, String[] delta_disp, String[] pass_disp, int startRank, int cRank) {
        Image bg = FortuneTask.getImage("/beijing01.png");
        Image smallZhigan = FortuneTask.getImage("/u_29.png");
        GameCanvas.drawImageAtScreenCenter(bg);
        int titleHeight = 25;
        final int TOP = titleHeight;
        GameCanvas.drawOutlinedStringInRect(fortuneLabels[2], 0, 0, GameCanvas.getScreenWidth(), titleHeight, GameCanvas.highlightTextColors);
        int inset = 16;
        int widthA = 70 * GameCanvas.getScreenWidth() / 240;
        int widthB = 50 * GameCanvas.getScreenWidth() / 240;
        int widthC = (GameCanvas.getScreenWidth() - inset - widthA - widthB);
        int itemHeight = 22;
        int spaceY = 1;
        for (int i = 0; i < flag_disp.length; ++i) {
            if (i == 0) {
                GameCanvas.drawStringInRect(name_disp[i], inset, TOP + i * (itemHeight + spaceY), widthA, itemHeight, 0xffffff);
                GameCanvas.drawStringInRect(delta_disp[i], inset + widthA, TOP + i * (itemHeight + spaceY), widthB, itemHeight, 0xffffff);
                GameCanvas.drawStringInRect(pass_disp[i], inset + widthA + widthB, TOP + i * (itemHeight + spaceY), widthC, itemHeight, 0xffffff);
            } else {
                if (!flag_disp[i]) {
                    GameCanvas.drawImage(smallZhigan, inset, TOP + i * (itemHeight + spaceY) + (itemHeight >> 1), 10);
                }
                GameCanvas.drawStringInRect(name_disp[i], inset, TOP + i * (itemHeight + spaceY), widthA, itemHeight, 0xffffff);
                GameCanvas.drawStringInRect(delta_disp[i], inset + widthA, TOP + i * (itemHeight + spaceY), widthB, itemHeight, 0xffffff);
                GameCanvas.drawStringInRect(pass_disp[i], inset + widthA + widthB, TOP + i * (itemHeight + spaceY), widthC, itemHeight, 0xffffff);
            }
        }
        drawSoftKeys(null, null, "返回");
    }

    /**
     * Everything counts as unlocked until extraFlag is set, which runFortune does on exit; after
     * that, only signs whose slot is filled show their text. The category index does not affect
     * the result.
     */
    protected boolean isSignUnlocked(int index, int subIndex) {
        if (!FortuneTask.extraFlag) return true;
        if (FortuneTask.slotFilled[index]) return true;
        return false;
    }

    /**
     * Shows one sign's fortune for one category at a time, starting at the current stage and
     * category 0. The menu soft key slides the detail up, slides the sign chooser in, runs
     * chooseStarSign(true), rebuilds the texts for the chosen sign, and slides everything back. Up
     * and down scroll the lines, and key 68 with 64 or 4, or the side hot spots, switch category
     * with a sideways slide. On exit, extraFlag is set and saved, which ends the free-view period
     * that isSignUnlocked checks.
     */
    protected void runFortune() {
        if (!FortuneTask.extraFlag) {
            this.showNotice("现在，您有一次机会，随意占卜今天所有星座的运程。");
        }
        boolean done = true;
        int index = FortuneTask.currentStage;
        int subIndex = 0;
        int cursorCount = 0;
        // buildSignInfo also fills fortunePicks on first use, which the drawSignDetail calls below
        // read directly.
        String[] strRes = this.buildSignInfo(index);
        final int maxLine = 4;
        String[][] strSplitRes = new String[strRes.length][];
        for (int i = 0; i < strRes.length; ++i) {
            // Text is wrapped 96 pixels narrower than the screen, matching the 48-pixel left edge
            // passed to drawSignDetail, and is then padded to at least four lines so the four-line
            // window copy stays in range.
            strSplitRes[i] = GameUtil.wrapText(strRes[i], '|', GameCanvas.getScreenWidth() - 48 - 48);
            strSplitRes[i] = this.resizeArray(strSplitRes[i], maxLine);
        }
        int pos = 0;
        String[] disp = new String[maxLine];
        GameUtil.copyArray(strSplitRes[subIndex], pos, disp, 0, maxLine);
        String strSignName = FortuneTask.zodiacNames[index] + "座";
        String strToday = GameUtil.getTodayText();
        String strSubSign = FortuneTask.fortuneCategories[subIndex];
        while (done) {
            FortuneTask.startFrame();
            // The last argument is the chosen text-table index for this sign and category, which
            // drawSignDetail draws as that many stars plus one; table 2 gives three stars.
            this.drawSignDetail(0, 0, disp, strSignName, strToday, strSubSign, cursorCount++, true, 48, this.isSignUnlocked(index, subIndex), this.fortunePicks[index][subIndex][0]);
            if (GameCanvas.isSoftKeyMenuPressed()) {
                boolean _v = true;
                int selX = 0;
                // These slides move along y by screen height, even though the variable is named
                // selX.
                final int moveX = GameCanvas.getScreenHeight();
                final int addX = 5;
                while (_v) {
                    FortuneTask.startFrame();
                    // The detail page rises 60 pixels per frame; once it reaches minus the screen
                    // height, one last frame is drawn 5 pixels further up.
                    if (selX <= -moveX) {
                        selX = -moveX - addX;
                        _v = false;
                    }
                    this.drawSignDetail(0, selX, disp, strSignName, strToday, strSubSign, cursorCount, true, 48, this.isSignUnlocked(index, subIndex), this.fortunePicks[index][subIndex][0]);
                    selX -= 60;
                    FortuneTask.advanceFrame();
                }
                _v = true;
                selX = -moveX;
                final int moveX2 = 60;
                final int addX2 = 5;
                while (_v) {
                    FortuneTask.startFrame();
                    // The sign list drops in from above by 60 pixels per frame; the closing frame
                    // draws it at y 5 rather than 0.
                    if (selX >= 0) {
                        selX = addX2;
                        _v = false;
                    }
                    this.drawSignSelect(true, 0, selX, index, cursorCount, true);
                    selX += moveX2;
                    FortuneTask.advanceFrame();
                }
                // -1 from the chooser keeps the previous sign, texts and scroll position; any
                // other result replaces them and resets the scroll to the top.
                int pickedIndex = this.chooseStarSign(true, index);
                if (pickedIndex != -1) {
                    index = pickedIndex;
                    strSignName = FortuneTask.zodiacNames[index] + "座";
                    strRes = this.buildSignInfo(index);
                    for (int i = 0; i < strRes.length; ++i) {
                        strSplitRes[i] = GameUtil.wrapText(strRes[i], '|', GameCanvas.getScreenWidth() - 48 - 48);
                        strSplitRes[i] = this.resizeArray(strSplitRes[i], maxLine);
                    }
                    pos = 0;
                    GameUtil.copyArray(strSplitRes[subIndex], pos, disp, 0, maxLine);
                }
                _v = true;
                int selX2 = 0;
                final int moveX3 = GameCanvas.getScreenHeight();
                final int addX3 = 5;
                // The chooser leaves upward, and the detail then drops back in from above using
                // the same steps as the earlier slide-in.
                while (_v) {
                    FortuneTask.startFrame();
                    if (selX2 <= -moveX3) {
                        selX2 = -moveX3 - addX3;
                        _v = false;
                    }
                    this.drawSignSelect(true, 0, selX2, index, cursorCount, true);
                    selX2 -= 60;
                    FortuneTask.advanceFrame();
                }
                _v = true;
                selX = -GameCanvas.getScreenHeight();
                while (_v) {
                    FortuneTask.startFrame();
                    if (selX >= 0) {
                        selX = 5;
                        _v = false;
                    }
                    this.drawSignDetail(0, selX, disp, strSignName, strToday, strSubSign, cursorCount, true, 48, this.isSignUnlocked(index, subIndex), this.fortunePicks[index][subIndex][0]);
                    selX += 60;
                    FortuneTask.advanceFrame();
                }
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = false;
            } else if (GameCanvas.isKeyHeld(17) || GameCanvas.isPointerActive()) {
                if (GameCanvas.isKeyHeld(1) || GameCanvas.isPointerInRect(110, 145, 20, 20)) {
                    --pos;
                } else if (GameCanvas.isKeyHeld(16) || GameCanvas.isPointerInRect(110, 260, 20, 20)) {
                    ++pos;
                }
                // The padding to four lines keeps the upper bound at or above 0. For example, six
                // lines limit pos to 0 through 2.
                pos = GameUtil.wrap(pos, 0, strSplitRes[subIndex].length - maxLine);
                GameUtil.copyArray(strSplitRes[subIndex], pos, disp, 0, maxLine);
            }
            // The current page is copied into disp_b first, so the old and new categories can both
            // be drawn while they slide. The category index clamps, so stepping past either end
            // still plays the slide with the same content.
            if (GameCanvas.isKeyPressed(68) || GameCanvas.isPointerActive()) {
                String strPreSubSign = strSubSign;
                String[] disp_b = new String[disp.length];
                GameUtil.copyArray(disp, 0, disp_b, 0, disp_b.length);
                int preSubIndex = subIndex;
                final int maxSubSign = FortuneTask.fortuneCategories.length;
                final int moveX = 50;
                final int addX = 5;
                if (GameCanvas.isKeyPressed(64) || GameCanvas.isPointerInRect(0, 75, 40, 40)) {
                    subIndex -= 1;
                    subIndex = GameUtil.clamp(subIndex, 0, maxSubSign - 1);
                    strSubSign = FortuneTask.fortuneCategories[subIndex];
                    pos = 0;
                    GameUtil.copyArray(strSplitRes[subIndex], pos, disp, 0, maxLine);
                    boolean _v = true;
                    int selX = 0;
                    // Going back, the old page moves right by 50 pixels per frame while the new
                    // one follows from one screen width to its left; the new page is drawn without
                    // soft keys.
                    while (_v) {
                        FortuneTask.startFrame();
                        if (selX >= GameCanvas.getScreenWidth()) {
                            selX = GameCanvas.getScreenWidth() + addX;
                            _v = false;
                        }
                        this.drawSignDetail(selX, 0, disp_b, strSignName, strToday, strPreSubSign, cursorCount, true, 48, this.isSignUnlocked(index, preSubIndex), this.fortunePicks[index][preSubIndex][0]);
                        this.drawSignDetail(selX - GameCanvas.getScreenWidth(), 0, disp, strSignName, strToday, strSubSign, cursorCount, false, 48, this.isSignUnlocked(index, subIndex), this.fortunePicks[index][subIndex][0]);
                        selX += moveX;
                        FortuneTask.advanceFrame();
                    }
                } else if (GameCanvas.isKeyPressed(4) || GameCanvas.isPointerInRect(195, 75, 40, 40)) {
                    subIndex += 1;
                    subIndex = GameUtil.clamp(subIndex, 0, maxSubSign - 1);
                    strSubSign = FortuneTask.fortuneCategories[subIndex];
                    pos = 0;
                    GameUtil.copyArray(strSplitRes[subIndex], pos, disp, 0, maxLine);
                    boolean _v = true;
                    int selX = 0;
                    // Going forward mirrors the back step: the old page leaves to the left and the
                    // new one enters from the right.
                    while (_v) {
                        FortuneTask.startFrame();
                        if (selX <= -GameCanvas.getScreenWidth()) {
                            selX = -GameCanvas.getScreenWidth() - addX;
                            _v = false;
                        }
                        this.drawSignDetail(selX, 0, disp_b, strSignName, strToday, strPreSubSign, cursorCount, true, 48, this.isSignUnlocked(index, preSubIndex), this.fortunePicks[index][preSubIndex][0]);
                        this.drawSignDetail(selX + GameCanvas.getScreenWidth(), 0, disp, strSignName, strToday, strSubSign, cursorCount, false, 48, this.isSignUnlocked(index, subIndex), this.fortunePicks[index][subIndex][0]);
                        selX -= moveX;
                        FortuneTask.advanceFrame();
                    }
                }
            }
            FortuneTask.advanceFrame();
        }
        // The flag is set on every exit, whether or not a sign was changed, and it is saved at
        // once.
        FortuneTask.extraFlag = true;
        FortuneTask.instance.saveGame(2);
    }

    protected void drawSignDetail(int selX, int selY, String[] disp, String strSignName, String strToday, String strSubSign, int cursorCount, boolean kbEn, final int TOP, boolean unlocked, int starNum) {
        Image arrowTex = FortuneTask.getImage("/u_7.png");
        Image star = FortuneTask.getImage("/u_30.png");
        Image smallZhigan = FortuneTask.getImage("/u_29.png");
        Image image = FortuneTask.getImage("/u_25.png");
        this.applyBackground();
        GameCanvas.setOffset(selX, selY);
        int inset = 10;
        int boxTop = 50;
        int boxWidth = GameCanvas.getScreenWidth() - inset - inset;
        int boxHeight = 140;
        final int lineHeight = 21;
        GameCanvas.drawRoundedBox(inset, boxTop, boxWidth, boxHeight, true);
        if (unlocked) {
            for (int i = 0; i < disp.length; ++i) {
                if (GameUtil.isBlank(disp[i])) {
                    continue;
                }
                GameCanvas.drawColoredString(disp[i], TOP, 85 + i * lineHeight, 6, 0);
            }
        } else {
            GameCanvas.drawImageCentered(image, inset, boxTop, boxWidth, boxHeight);
            GameCanvas.drawString("待开启", inset + (boxWidth >> 1), 120 + (image.getHeight() >> 1) + 5, 17);
        }
        GameCanvas.drawColoredString(strSignName, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 100, 3, GameCanvas.highlightTextColors[0]);
        GameCanvas.drawColoredString(strSubSign, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 80, 10, GameCanvas.whiteTextColors[0]);
        if (unlocked) {
            for (int i = 0; i < starNum + 1; ++i) {
                GameCanvas.drawImage(star, (GameCanvas.getScreenWidth() >> 1) + i * (star.getWidth() + 1) + 5, GameCanvas.getScreenHeight() - 80, 6);
            }
        } else {
            // The lock icon sits where the second star would be, using the star image's width for
            // spacing.
            GameCanvas.drawImage(smallZhigan, (GameCanvas.getScreenWidth() >> 1) + 1 * (star.getWidth() + 1) + 5, GameCanvas.getScreenHeight() - 80, 6);
        }
        if (selX == 0 && selY == 0) {
            int scrollArrowPos = 5;
            int scrollArrowInitY = 100;
            int scrollArrowStepSize = 6;
            // bob the side arrows by one or two pixels over a six-frame cycle
            int ranNum2 = cursorCount % scrollArrowStepSize;
            // cursorCount % 6 gives the same 0, 1, 1, 2, 2, 1 offset pattern as the list screens,
            // applied here sideways on top of a 5-pixel inset.
            if (ranNum2 >= 1 && ranNum2 <= 2 || ranNum2 > 4 && ranNum2 <= 6) {
                scrollArrowPos++;
            } else if (ranNum2 > 2 && ranNum2 <= 4) {
                scrollArrowPos += 2;
            }
            GameCanvas.drawImageRegion(arrowTex, 0, 0, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(false, false), scrollArrowPos, scrollArrowInitY, 6);
            GameCanvas.drawImageRegion(arrowTex, 0, 0, arrowTex.getWidth(), arrowTex.getHeight() >> 1, GameCanvas.getAnchorFlags(true, false), GameCanvas.getScreenWidth() - scrollArrowPos, scrollArrowInitY, 10);
        }
        GameCanvas.setOffset(0, 0);
        // Both branches draw the same labels, so kbEn does not change what is drawn here.
        if (kbEn) {
            drawSoftKeys(null, "更多", "返回");
        } else {
            drawSoftKeys(null, "更多", "返回");
        }
    }

    /**
     * Draws the main-menu frame: background, the header image centred in everything but the bottom
     * 30 pixels, the current stage's sign name right-aligned under the image, and the label for
     * menuIds[index] between angle marks at the bottom. index is a cursor position, so menuIds
     * must be built first.
     */
    protected void drawSignHeader(int index, int animTick) {
        this.applyBackground();
        Image image = FortuneTask.getImage("/u_33.png");
        GameCanvas.drawImageCentered(image, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 30);
        // The shift binds after the subtraction, so y = (screenHeight - 30) / 2 + imageHeight / 2
        // + 5, just below the vertically centred image.
        GameCanvas.drawColoredString("--" + FortuneTask.zodiacNames[FortuneTask.currentStage] + "座", GameCanvas.getScreenWidth() - 10, (GameCanvas.getScreenHeight() - 30 >> 1) + (image.getHeight() >> 1) + 5, 24, 0xffff00);
        GameCanvas.drawColoredString("< " + menuLabels[StarMenu.menuIds[index]] + " >", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 10, 33, 0xffffff);
    }

    /**
     * Draws the shared canvas image centred; most list and detail screens call this first, before
     * any offset is set.
     */
    protected void applyBackground() {
        GameCanvas.drawImageAtScreenCenter(GameCanvas.sharedImage);
    }

    /**
     * Used by the stage result screen and draws the same shared image centred as applyBackground.
     */
    protected void applyBackgroundAlt() {
        GameCanvas.drawImageAtScreenCenter(GameCanvas.sharedImage);
    }

    /**
     * Blocks until a soft key decides. The right soft key returns true and the left returns false,
     * unlike the other screens, where the menu soft key confirms. The text is split on '|' and
     * wrapped 20 pixels narrower than the screen.
     */
    public static boolean confirmDialog(String content, boolean x) {
        String[] text = GameUtil.wrapText(content, '|', GameCanvas.getScreenWidth() - 20);
        boolean done = true;
        boolean result = false;
        while (done) {
            FortuneTask.startFrame();
            StarMenu.showConfirmBox(text);
            if (GameCanvas.isSoftKeyRightPressed()) {
                result = true;
                done = false;
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                result = false;
                done = false;
            }
            FortuneTask.advanceFrame();
        }
        return result;
    }

    /**
     * Fills the whole screen with a rounded box and draws each line centred, at 7 + (lineHeight +
     * 5) * i, before drawing the confirm and cancel labels.
     */
    public static void showConfirmBox(String[] s) {
        int nTopMargin = 7;
        int nLineDis = GameCanvas.getLineHeight() + 5;
        GameCanvas.drawRoundedBox(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), true);
        GameCanvas.setColor(0x000000);
        for (int i = 0; i < s.length; ++i) {
            GameCanvas.drawString(s[i], GameCanvas.getScreenWidth() >> 1, nTopMargin + nLineDis * i, 17);
        }
        GameCanvas.drawBothLabels("确定", "取消");
    }

    /**
     * Returns true only when the dialog is confirmed and GameUtil.unlockFeature(index) succeeds;
     * in that case, the stage result for index is marked and saved before the success message
     * shows. Declining and failing each show their own message and return false.
     */
    public static boolean purchaseFeature(int index) {
        StringBuffer stringGen = new StringBuffer();
        stringGen.append(GameUtil.featureNames[index]);
        stringGen.append(GameUtil.getText((byte) 2));
        if (StarMenu.confirmDialog(stringGen.toString(), true)) {
            if (GameUtil.unlockFeature(index)) {
                FortuneTask.markStageResult(index);
                FortuneTask.instance.saveGame(2);
                StarMenu.showMessage(GameUtil.featureMessages[index], -1, 2);
                return true;
            } else {
                StarMenu.showMessage("功能开启失败", -1, 2);
            }
        } else {
            StarMenu.showMessage("没有进行付费操作", -1, 2);
        }
        return false;
    }

    /**
     * Opening a theme costs 99 from FortuneTask.currentLevel, which the prompt presents as gems.
     * With 120, the slot is filled and 21 remains. With less than 99, the count is shown and
     * purchaseFeature(1) is offered; on success, the same 99 is deducted and the slot filled. The
     * result is true only when the slot was filled.
     */
    public static boolean purchaseTheme(int theme) {
        final int m = 99;
        boolean v = true;
        if (StarMenu.confirmDialog("打开新的星座主题需要消耗宝石" + m + "枚，确定开启？", true)) {
            if (FortuneTask.currentLevel >= m) {
                FortuneTask.currentLevel -= m;
                FortuneTask.slotFilled[theme] = true;
                FortuneTask.instance.saveGame(2);
                StarMenu.showMessage("新主题之门打开", -1, 2);
                v = true;
            } else {
                StarMenu.showMessage("您现有宝石" + FortuneTask.currentLevel + "枚，不足使用", -1, 2);
                v = StarMenu.purchaseFeature(1);
                if (v) {
                    FortuneTask.currentLevel -= m;
                    FortuneTask.slotFilled[theme] = true;
                    FortuneTask.instance.saveGame(2);
                    StarMenu.showMessage("新主题之门打开", -1, 2);
                    v = true;
                } else {
                    v = false;
                }
            }
        } else {
            v = false;
        }
        return v;
    }

    /**
     * Blank messages return at once. Otherwise, the text is wrapped and shown one wrapped line at
     * a time in a bar, and each menu or left soft key press moves on. The key is checked before
     * drawing, so after the last line the loop ends without drawing again. The from and level
     * parameters do not affect the display.
     */
    public static void showMessage(String m, int from, int level) {
        if (GameUtil.isBlank(m)) {
            return;
        }
        String[] strMsg = GameUtil.wrapText(m, '|', GameCanvas.getScreenWidth() - 40);
        int iMsg = 0;
        boolean done = true;
        while (done) {
            FortuneTask.startFrame();
            if (GameCanvas.isSoftKeyMenuPressed() || GameCanvas.isSoftKeyLeftPressed()) {
                if (++iMsg >= strMsg.length) {
                    done = false;
                    break;
                }
            }
            StarMenu.drawMessageBar(strMsg[iMsg]);
            FortuneTask.advanceFrame();
        }
    }

    /**
     * The bar is 28 pixels tall and 30 pixels narrower than the screen. It is centred horizontally
     * and sits 10 pixels above the vertical centre, because the shift applies to (screenHeight -
     * 28).
     */
    public static void drawMessageBar(String s) {
        int nDWidth = GameCanvas.getScreenWidth() - 30;
        int nDHeight = 28;
        int nDx = GameCanvas.getScreenWidth() - nDWidth >> 1;
        int nDy = (GameCanvas.getScreenHeight() - 28 >> 1) - 10;
        GameCanvas.drawRoundedBox(nDx, nDy, nDWidth, nDHeight, true);
        GameCanvas.drawStringInRect(s, nDx, nDy, nDWidth, nDHeight, 0);
    }

    /**
     * Shows titled, wrapped text that can be scrolled by 10 pixels per frame while key 1 or key 16
     * is held or a hot spot is touched; the left soft key closes it. Text is drawn inside a clip
     * starting at y 35, so lines scroll under the title. Background and arrow images are taken
     * from the FortuneTask cache, and a null background falls back to a plain fill.
     */
    public void showScrollList(String title, String str) {
        final int backTop = 0;
        final int backLeft = 0;
        final int backWidth = GameCanvas.getScreenWidth();
        final int backBottom = 25;
        final int menuTop = backBottom;
        final int menuLeft = 0;
        final int menuWidth = GameCanvas.getScreenWidth();
        final int menuBottom = GameCanvas.getScreenHeight() - 25 - 30;
        final int menuPadding = 13;
        String[] strs = GameUtil.wrapText(str, '|', GameCanvas.getScreenWidth() - menuPadding * 2);
        final int lineHeight = GameCanvas.getLineHeight() + 7;
        int menuPadding2 = 10;
        int scrolledY = backBottom;
        int canvasBackColor = 0;
        boolean done = true;
        int animTick = 0;
        Image image = FortuneTask.getImage("/u_36.png");
        Image bgImage = FortuneTask.getImage(FortuneTask.backgroundImages[3]);
        Image softKeyImage = FortuneTask.getImage("/u_6.png");
        while (done) {
            FortuneTask.startFrame();
            ++animTick;
            if (bgImage == null) {
                GameCanvas.fillScreen(canvasBackColor);
            } else {
                GameCanvas.drawImageAtScreenCenter(bgImage);
            }
            GameCanvas.setColor(0xffff);
            GameCanvas.drawOutlinedStringInRect(title, backLeft, backTop, backWidth, backBottom, GameCanvas.highlightTextColors);
            GameCanvas.setColor(0xffffff);
            GameCanvas.setClipRect(menuLeft, menuTop + menuPadding2, menuWidth, menuBottom - menuPadding2);
            for (int i = 0; i < strs.length; ++i) {
                int strY = scrolledY + i * lineHeight + menuPadding2;
                // Only lines whose y lies strictly inside the screen are drawn; the clip cuts off
                // what lies outside the text region.
                if (strY > 0 && strY < GameCanvas.getScreenHeight()) {
                    GameCanvas.drawString(strs[i], menuPadding, strY, 20);
                }
            }
            GameCanvas.resetClip();
            if (softKeyImage == null) {
                GameCanvas.setColor(0xffffff);
                GameCanvas.drawBothLabels(null, "返回");
            } else {
                this.drawSoftKeys(softKeyImage, null, "返回");
            }
            int scrollArrowSize = 20;
            int scrollArrowMinX = GameCanvas.getScreenWidth() / 2 - scrollArrowSize / 4;
            int scrollArrowMaxX = GameCanvas.getScreenWidth() / 2 - scrollArrowSize / 4;
            int scrollArrowMinY = 20;
            int scrollArrowMaxY = GameCanvas.getScreenHeight() - 20;
            // The arrows bob by animTick % 3 pixels, the top one upward and the bottom one
            // downward.
            GameCanvas.drawImageAnchored(image, GameCanvas.getAnchorFlags(false, true), scrollArrowMinX, scrollArrowMinY - animTick % 3, 0);
            GameCanvas.drawImageAnchored(image, GameCanvas.getAnchorFlags(false, false), scrollArrowMaxX, scrollArrowMaxY + animTick % 3, 0);
            if (GameCanvas.isKeyHeld(1) || GameCanvas.isPointerInRect(scrollArrowMinX - scrollArrowSize / 4, scrollArrowMinY - scrollArrowSize / 4, scrollArrowSize, scrollArrowSize)) {
                // Scrolling up stops at the starting offset of 25, so the first line never moves
                // below its initial spot.
                scrolledY = scrolledY + menuPadding2 < backBottom ? scrolledY + menuPadding2 : backBottom;
            } else if (GameCanvas.isKeyHeld(16) || GameCanvas.isPointerInRect(scrollArrowMaxX - scrollArrowSize / 4, scrollArrowMaxY - scrollArrowSize / 4, scrollArrowSize, scrollArrowSize)) {
                // Down-scrolling is allowed only beyond five lines, and the floor keeps the last
                // five lines visible: minScrolledY = 25 - lineHeight * (n - 5). For example, with
                // 20-pixel lines and 8 lines, the floor is -35.
                if (strs.length > 5) {
                    int minScrolledY = -lineHeight * strs.length + backBottom + lineHeight * 5;
                    scrolledY = scrolledY - menuPadding2 > minScrolledY ? scrolledY - menuPadding2 : minScrolledY;
                }
            }
            if (GameCanvas.isSoftKeyLeftPressed()) {
                done = false;
            }
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Sets white and draws the two labels; the image parameter is not drawn.
     */
    protected void drawSoftKeys(Image softKeyImage, String attachKeyLeft, String attachKeyRight) {
        GameCanvas.setColor(0xffffff);
        GameCanvas.drawBothLabels(attachKeyLeft, attachKeyRight);
    }

    /**
     * Empty hook that a subclass can override.
     */
    protected void onEnter() {
    }

    public void showNotice(String txt) {
        String[] shows = GameUtil.wrapText(txt, '|', GameCanvas.getScreenWidth() - 20);
        boolean done = true;
        boolean keyPressedBefore = false;
        while (done) {
            FortuneTask.startFrame();
            GameCanvas.fillScreen(0x00000000);
            for (int i = 0; i < shows.length; ++i) {
                GameCanvas.drawColoredString(shows[i], GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) - (shows.length >> 1) * 21 + i * 21, 3, 0xffffff);
            }
            this.drawSoftKeys(null, "确定", null);
            // The first key or pointer press starts the closing wipe animation, and the notice
            // ends only when that animation reports it has finished.
            if (keyPressedBefore) {
                if (GameCanvas.updateWipe(true)) {
                    done = false;
                }
            }
            if (GameCanvas.anyKeyPressed()) {
                keyPressedBefore = true;
            }
            if (GameCanvas.isPointerActive()) {
                keyPressedBefore = true;
            }
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Returns the chosen sign index, or from when backed out of. On first start, a welcome notice
     * and wipe-in come first, back is disabled, the menu soft key always accepts, and a closing
     * wipe runs. Later, the choice is accepted at once when not paused. When paused, currentStage
     * is set to the index before checking the slot, and an unfilled slot then needs purchaseTheme
     * if any stage has been passed.
     */
    public int selectSign(int from) {
        int index = from;
        if (FortuneTask.firstStart) {
            this.showNotice("欢迎进入星座连连看，|第一次游戏，请选择您喜欢的星座主题。|任意键继续...");
        }
        boolean contLoop = true;
        boolean btn_l = false;
        boolean btn_r = false;
        // First run only. The selector is held on screen until the wipe animation reports it has
        // finished, and only then is input read.
        while (FortuneTask.firstStart) {
            FortuneTask.startFrame();
            this.drawSignSelector(index, false, false);
            if (GameCanvas.updateWipe(false)) {
                break;
            }
            FortuneTask.advanceFrame();
        }
        while (contLoop) {
            // A step requested on one pass is applied on the next: one frame is drawn at the old
            // index, then the index moves one place and clamps to the twelve signs. The pass then
            // draws its usual frame, so each step costs two frames.
            if (btn_l | btn_r) {
                FortuneTask.startFrame();
                this.drawSignSelector(index, btn_l, btn_r);
                if (btn_l) {
                    --index;
                    btn_l = false;
                } else if (btn_r) {
                    ++index;
                    btn_r = false;
                }
                index = GameUtil.clamp(index, 0, FortuneTask.zodiacNames.length - 1);
                FortuneTask.advanceFrame();
            }
            FortuneTask.startFrame();
            this.drawSignSelector(index, false, false);
            // Key presses are read with isKeyTriggered here; the pointer buttons are 31-pixel
            // squares at y 262, left at x 15 and right at x 185, and each plays sound 8.
            if (GameCanvas.isKeyTriggered(64) || GameCanvas.isPointerInRect(15, 222 + 40, 31, 31)) {
                GameUtil.playSound(8);
                btn_l = true;
            } else if (GameCanvas.isKeyTriggered(4) || GameCanvas.isPointerInRect(185, 222 + 40, 31, 31)) {
                GameUtil.playSound(8);
                btn_r = true;
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                if (!FortuneTask.firstStart) {
                    contLoop = false;
                    index = from;
                }
            } else if (GameCanvas.isSoftKeyMenuPressed()) {
                if (!FortuneTask.firstStart) {
                    if (!FortuneTask.paused) {
                        contLoop = false;
                    } else {
                        // currentStage changes before the purchase check, so a declined or failed
                        // purchase leaves it at the browsed sign while the picker stays open.
                        FortuneTask.currentStage = index;
                        if (!FortuneTask.slotFilled[FortuneTask.currentStage]) {
                            if (FortuneTask.anyStagePassed()) {
                                if (StarMenu.purchaseTheme(FortuneTask.currentStage)) {
                                    contLoop = false;
                                }
                            } else {
                                // When no stage has been passed yet, an unfilled slot is accepted
                                // without a purchase.
                                contLoop = false;
                            }
                        } else {
                            contLoop = false;
                        }
                    }
                } else {
                    contLoop = false;
                }
            }
            FortuneTask.advanceFrame();
        }
        // This closing wipe animation also runs only on the first run and uses the true mode, as
        // showNotice does.
        while (FortuneTask.firstStart) {
            FortuneTask.startFrame();
            this.drawSignSelector(index, false, false);
            if (GameCanvas.updateWipe(true)) {
                break;
            }
            FortuneTask.advanceFrame();
        }
        return index;
    }

    /**
     * Only imageId 4 is handled and removes the header image from the FortuneTask cache; any other
     * id leaves the cache untouched.
     */
    protected void releaseMenuImages(int imageId, boolean help) {
        switch (imageId) {
            case 4:
                FortuneTask.removeCachedImage("/u_33.png");
                break;
        }
    }

    /**
     * Only imageId 4 does anything: it asks FortuneTask for the header image ahead of the first
     * frame and does not keep the result, pairing with the removal in releaseMenuImages.
     */
    protected void prepareMenuImage(int imageId, boolean help) {
        switch (imageId) {
            case 4:
                FortuneTask.getImage("/u_33.png");
                break;
        }
    }

    /**
     * Draws "score:" and the value in red at the bottom centre; the index parameter is not used in
     * the drawing.
     */
    public void drawScore(int index, int score) {
        StringBuffer stringGen = new StringBuffer();
        stringGen.append("得分：");
        stringGen.append(score);
        GameCanvas.drawColoredString(stringGen.toString(), GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 5, 0x21, 0xff0000);
    }

    /**
     * clampEnds true clamps the cursor at both ends, and false wraps it around. The pointer hot
     * spots are tied to list sizes 3 and 12, the fortune menu and the sign list, so other sizes
     * react to keys only.
     */
    public static int moveCursor(int iSelect, int max, int nDriverType, boolean clampEnds) {
        switch (nDriverType) {
            case 0:
                // Besides keys 1 and 16, pointer hot spots work only for lists of 3 (20-pixel
                // squares at x 115, y 106 and 176) and of 12 (40-pixel squares at x 200, y 5 and
                // 250).
                if (GameCanvas.isKeyPressed(1) || max == 3 && GameCanvas.isPointerInRect(115, 106, 20, 20) || max == 12 && GameCanvas.isPointerInRect(200, 5, 40, 40)) {
                    iSelect--;
                } else if (GameCanvas.isKeyPressed(16) || max == 3 && GameCanvas.isPointerInRect(115, 146 + 30, 20, 20) || max == 12 && GameCanvas.isPointerInRect(200, 220 + 30, 40, 40)) {
                    iSelect++;
                }
                // For example, with max 3 a step up from 0 stays at 0 when clampEnds is true.
                if (clampEnds) {
                    iSelect = GameUtil.clamp(iSelect, 0, max - 1);
                } else {
                    iSelect = GameUtil.wrap(iSelect, 0, max - 1);
                }
                break;
            // Driver 1 steps on every frame while key 17 is held, going back when key 1 is also
            // held and forward otherwise.
            case 1:
                if (GameCanvas.isKeyHeld(17)) {
                    if (GameCanvas.isKeyHeld(1)) {
                        iSelect--;
                    } else {
                        iSelect++;
                    }
                    if (clampEnds) {
                        iSelect = GameUtil.clamp(iSelect, 0, max - 1);
                    } else {
                        iSelect = GameUtil.wrap(iSelect, 0, max - 1);
                    }
                }
                break;
        }
        return iSelect;
    }

    /**
     * Horizontal twin of moveCursor. A step happens only when key 68 is reported, and key 64
     * decides the direction. clampEnds true clamps here too.
     */
    public static int moveCursorSide(int iSelect, int max, int nDriverType, boolean clampEnds) {
        switch (nDriverType) {
            case 0:
                if (GameCanvas.isKeyPressed(68)) {
                    if (GameCanvas.isKeyPressed(64)) {
                        iSelect--;
                    } else {
                        iSelect++;
                    }
                    if (clampEnds) {
                        iSelect = GameUtil.clamp(iSelect, 0, max - 1);
                    } else {
                        iSelect = GameUtil.wrap(iSelect, 0, max - 1);
                    }
                }
                break;
            case 1:
                // Driver 1 is the held-key form: it steps on every frame while key 68 is held and
                // goes back while key 64 is also held.
                if (GameCanvas.isKeyHeld(68)) {
                    if (GameCanvas.isKeyHeld(64)) {
                        iSelect--;
                    } else {
                        iSelect++;
                    }
                    if (clampEnds) {
                        iSelect = GameUtil.clamp(iSelect, 0, max - 1);
                    } else {
                        iSelect = GameUtil.wrap(iSelect, 0, max - 1);
                    }
                }
                break;
        }
        return iSelect;
    }

    /**
     * Draws a sending message on black and forces an immediate repaint. It returns at once without
     * a loop, so the message stays only until the next screen draws.
     */
    public static void showSendingScreen() {
        GameCanvas.setColor(0x000000);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.setColor(0xffffff);
        GameCanvas.drawString("短信发送中...", GameCanvas.getScreenWidth() / 2 - 60, GameCanvas.getScreenHeight() / 2, 0);
        GameCanvas.repaintNow();
    }

    /**
     * Returns the loaded image or null. On an IOException, the error screen is shown with the
     * exception, and then the finally block shows a second, plain error screen because res is
     * still null. Any other exception also passes through the finally block, shows the plain error
     * screen, and then propagates to the caller.
     */
    public Image loadImage(String path) {
        Image res = null;
        try {
            res = Image.createImage(path);
            return res;
        } catch (IOException e) {
            StarMenu.showErrorLog("CreatImage error!|path = " + path, e);
            return res;
        } finally {
            if (res == null) {
                StarMenu.showError("CreatImage error!|path = " + path);
            }
        }
    }

    public static void showError(String msg) {
        StarMenu.showErrorLog(msg, null);
    }

    /**
     * Builds the message lines once, then redraws the red-framed error screen each frame until key
     * 4096 is reported; the key is checked before drawing, so the closing frame still draws the
     * screen.
     */
    public static void showErrorLog(String msg, Throwable e) {
        boolean quit = true;
        String[] strMessages = StarMenu.buildErrorLines(msg, e);
        while (quit) {
            FortuneTask.startFrame();
            if (GameCanvas.isKeyPressed(4096))
                quit = false;
            StarMenu.drawErrorFrame();
            StarMenu.drawErrorLines(strMessages);
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Joins "[error]", the message and, when an exception is given, its text and message, using
     * '|' as the line marker. The stack trace and every wrapped line are also printed to standard
     * output, so they appear even if the screen is not read.
     */
    private static String[] buildErrorLines(String msg, Throwable e) {
        StringBuffer errControl = new StringBuffer();
        errControl.append("[error]|");
        errControl.append(msg);
        if (e != null) {
            errControl.append("|[exception]|");
            errControl.append(e);
            errControl.append("|[message]|");
            errControl.append(e.getMessage());
            e.printStackTrace();
        }
        String[] strMessages = GameUtil.wrapText(errControl.toString(), '|', GameCanvas.getScreenWidth() - 15);
        for (int x = 0; x < strMessages.length; ++x) {
            System.out.println(strMessages[x]);
        }
        return strMessages;
    }

    private static void drawErrorLines(String[] lines) {
        int heightMargin = 3;
        GameCanvas.setColor(0xffff);
        for (int x = 0; x < lines.length; ++x) {
            // Lines are spaced at lineHeight + 3 from y 5, and the back label is drawn at the
            // bottom-left corner.
            GameCanvas.drawString(lines[x], 5, 5 + x * (GameCanvas.getLineHeight() + heightMargin), 20);
        }
        GameCanvas.drawString("返回", 5, GameCanvas.getScreenHeight() - 5, 36);
    }

    /**
     * Filling red and then black, inset by O on every side, leaves a one-pixel red border around
     * the screen.
     */
    private static void drawErrorFrame() {
        final int O = 1;
        GameCanvas.setColor(0xff0000);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.setColor(0x00000000);
        GameCanvas.fillRect(O, O, GameCanvas.getScreenWidth() - 2 * O, GameCanvas.getScreenHeight() - 2 * O);
    }

}
