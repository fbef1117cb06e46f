/*
 * Runs one level of the tile board as a blocking frame loop and routes game events through
 * updateStep. For each event it plays a sound, passes the event to the static HudPanel and
 * GameField, then may open a nested pause menu, item shop or end-of-level wait, and in mode 12 a
 * scripted trial tutorial. The nested loops keep calling FortuneTask.startFrame, updateFrame and
 * FortuneTask.advanceFrame, so the board keeps rendering beneath them. The static finished flag,
 * set by whichever nested screen ends the level, stops the outer loop in runLevel. levelResult
 * then tells how the level ended.
 */
import javax.microedition.lcdui.Image;

public class GameLevel {

    /**
     * Pause menu entries; runMenu acts on the index, so reordering them changes which branch each
     * entry runs.
     */
    private static final String[] menuItems = {
            "继续游戏", "购买宝石", "回主菜单", "系统设置", "重选关卡"
    };
    /**
     * Item rows; each row index matches the action array in runItemMenu, the shortcut masks in
     * selectItem and the index arguments in the tutorial.
     */
    private static final String[] keyHints = {
            "1键 提示  1宝石", "3键 刷新  2宝石",
            "7键 炸弹  3宝石", "9键 延时  4宝石"
    };

    /**
     * The constructor sets all three, so they refer to the most recently built level.
     */
    public static GameLevel instance = null;
    public static HudPanel hud = null;
    public static GameField field = null;

    /**
     * 11 adds the endless-level notice in runLevel; 12 enables trial mode, the tutorial in
     * updateStep and the free gems in buyItem.
     */
    public static int mode = 0;
    /**
     * 0 after returnToMenu or the fifth pause entry, 1 after event 10, 2 after the third pause
     * entry.
     */
    public static int levelResult = 0;
    /**
     * Chooses the soft-key labels in drawStatusBar; true while the pause or item menu runs,
     * cleared by events 2, 5 and 10.
     */
    public static boolean showingItems = false;
    /**
     * Stops the loop in runLevel; a nested loop that sets it ends the level once control unwinds
     * back out of updateStep.
     */
    private static boolean finished = false;
    public static boolean trialMode = false;
    /**
     * Counts event-22 occurrences in mode 12; only counts 1, 4, 7 and 10 trigger a lesson.
     */
    public static int trialStep = 0;

    /**
     * Builds fresh HUD and board objects; runLevel must be called afterwards to play.
     */
    public GameLevel(int mode) {
        GameLevel.mode = mode;
        instance = this;
        hud = new HudPanel();
        field = new GameField();
        levelResult = 0;
    }

    /**
     * Blocks until finished is set. Events 0 and 1 run once before the loop; each frame then
     * dispatches 2 and 3 before drawing, and frame counts up from 0.
     */
    public void runLevel(int mode) {
        if (mode == 11) {
            StringBuffer msg = new StringBuffer();
            msg.append("无限关，无限刷新。|完成");
            msg.append(3600);
            msg.append("分方能过关。");

            // The closing encouragement is added only when the current stage's level progress is
            // not 12.
            if (FortuneTask.levelProgress[FortuneTask.currentStage] != 12) {
                msg.append("|通关在望，加油！");
            }
            FortuneTask.boardView.showNotice(msg.toString());
        }

        // Reset on every run so an earlier trial does not carry over; trialStep restarts at 0 only
        // for mode 12.
        trialMode = false;
        if (mode == 12) {
            trialMode = true;
            trialStep = 0;
        }

        // Stored before the first updateStep so showTutorial and buyItem see the new mode.
        GameLevel.mode = mode;
        updateStep(0, 0);
        updateStep(1, 0);

        finished = false;
        int frame = 0;
        while (!finished) {
            FortuneTask.startFrame();
            updateStep(2, 0);
            updateStep(3, 0);
            updateFrame(frame);
            frame++;
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Later calls paint over earlier ones: background and status bar first, then the HUD, then the
     * board.
     */
    public void updateFrame(int frame) {
        drawBackground(frame);
        hud.render(frame);
        field.update(frame);
    }

    /**
     * Only events 4, 5, 6, 16 and 17 make a sound.
     */
    private void triggerAction(int state) {
        switch (state) {
            case 4:
                GameUtil.playSound(5);
                break;
            case 5:
                GameUtil.playSound(2);
                break;
            case 6:
                // The sound index rises with the combo and is clamped to 9 through 12: combo 0
                // plays 9, combo 2 plays 11, and any combo of 3 or more stays at 12.
                GameUtil.playSound(GameUtil.clamp(9 + hud.combo, 9, 12));
                break;
            case 16:
                GameUtil.playSound(4);
                break;
            case 17:
                GameUtil.playSound(7);
                break;
            default:
                break;
        }
    }

    /**
     * Event 19 blocks here until the board animation ends, before the HUD or board see the event.
     */
    private void processEvent(int state) {
        triggerAction(state);
        switch (state) {
            case 19:
                waitForAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: sound and blocking waits first, then hud and field, then applyState, which
     * may enter a nested menu loop that calls back into updateStep. Tutorial text runs last and
     * only in mode 12.
     */
    public void updateStep(int state, int arg) {
        processEvent(state);
        hud.onEvent(state, 0);
        field.updateState(state, 0);
        applyState(state);
        if (mode == 12) {
            showTutorial(state);
        }
    }

    private void applyState(int state) {
        switch (state) {
            case 2:
                showingItems = false;
                onMessageShown();
                break;
            case 5:
                showingItems = false;
                returnToMenu();
                break;
            case 10:
                showingItems = false;
                finishLevel();
                break;
            case 12:
                // Set before the nested menu so drawStatusBar shows the menu labels while it runs.
                showingItems = true;
                runMenu();
                break;
            case 13:
                showingItems = true;
                runItemMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Shows text two wrapped lines per page over the live board, with '|' marking breaks and width
     * screen minus 40. It advances on any key, or on pointer activity once more than five frames
     * have passed on the page, and returns after the last page. Example: five lines give pages 0,
     * 2 and 4; the next advance makes page 6, past the end.
     */
    private void showMessage(int state, String text) {
        int done = 0;
        int frame = 0;
        String[] lines = GameUtil.wrapText(text, '|', GameCanvas.getScreenWidth() - 40);
        int page = 0;
        while (done == 0) {
            FortuneTask.startFrame();
            // Feeds event 3 to the board directly, bypassing updateStep, so no tutorial or menu
            // reopens while the box is up.
            field.updateState(3, 0);
            updateFrame(frame);
            frame++;

            if (!GameCanvas.anyKeyPressed()) {
                if (frame <= 5 || !GameCanvas.isPointerActive()) {
                    drawMessageBox(lines, page);
                    FortuneTask.advanceFrame();
                    continue;
                }
            }

            page += 2;
            // Resetting frame restarts the five-frame pointer guard for the new page.
            frame = 0;
            if (page >= lines.length) {
                FortuneTask.advanceFrame();
                return;
            }
            drawMessageBox(lines, page);
            FortuneTask.advanceFrame();
        }
    }

    private void drawMessageBox(String[] lines, int page) {
        int margin = 50;
        // boxY is screen height minus 90; the window below starts 30 pixels above it and is 80
        // pixels tall.
        int boxY = GameCanvas.getScreenHeight() - 40 - margin;
        int screenWidth = GameCanvas.getScreenWidth();
        int gap = 4;
        int lineHeight = GameCanvas.getLineHeight();

        // The portrait is the image named by the current stage's zodiacPinyin entry.
        GameCanvas.drawImage(FortuneTask.getImage(new StringBuffer().append("/").append(FortuneTask.zodiacPinyin[FortuneTask.currentStage]).append(".png").toString()),
                screenWidth,
                boxY - 10, 40);

        GameCanvas.drawWindow(0, boxY - 30, screenWidth, 80, true, true);

        // Line i sits at boxY + lineHeight/2 + (i - page) * (lineHeight + 4); with lineHeight 12
        // the second line is 16 pixels below the first. Blank lines keep their slot but are not
        // drawn.
        for (int i = page; i < Math.min(lines.length, page + 2); i++) {
            if (!GameUtil.isBlank(lines[i])) {
                GameCanvas.drawOutlinedStringWithColors(
                        lines[i],
                        20,
                        boxY + (lineHeight >> 1) + (i - page) * (gap + lineHeight),
                        6,
                        new int[]{0xFFFFFF, 0});
            }
        }
    }

    /**
     * Runs after applyState, so for event 5 the message appears only after returnToMenu's wait has
     * ended.
     */
    private void showTutorial(int state) {
        boolean done = false;
        switch (state) {
            case 5:
                showMessage(30, "今天貌似不太顺利啊，去看看“我的星座”中的运势占卜吧，也许在那里会有答案！");
                FortuneTask.waitForInputOrExit();
                break;
            case 21:
                showMessage(30, "太棒了，今天你真是如有神助，去看看“我的星座”中的运势占卜吧，每天都会有新的发现！");
                FortuneTask.waitForInputOrExit();
                break;
            case 22:
                // Lessons fire on the first, fourth, seventh and tenth event 22 of the run; other
                // counts do nothing.
                trialStep++;
                switch (trialStep) {
                    default:
                        break;
                    case 1:
                        done = false;
                        while (!done) {
                            showMessage(30, "我是试玩关的向导，你的连线已经赢得了积分，每1000分换取一颗宝石，加油！");
                            FortuneTask.waitForInputOrExit();
                            done = true;
                        }
                        break;
                    case 4:
                        done = false;
                        while (!done) {
                            showMessage(30, "按下快捷键1键，使用“提示”道具，或者右软键进入道具选择使用。“提示”消耗一颗宝石，帮你投石问路。|请点击1键，或者右软键");
                            // Repeats the instruction until the hint item is bought, via its
                            // shortcut or the first list entry, at cost 1, dispatching event 4.
                            done = waitForKey(128, 0, 1, 4);
                        }
                        showMessage(30, "做的好！特别提醒：系统在特定情况下会被动触发“提示”，而且不消耗宝石。");
                        break;
                    case 7:
                        done = false;
                        while (!done) {
                            showMessage(30, "按下快捷键3键，使用“刷新”道具，或者右软键进入道具选择使用。“刷新”消耗两颗宝石，帮你改天换地。|请点击3键，或者右软键");
                            // Same pattern for the refresh item: list entry 1, cost 2, event 16.
                            done = waitForKey(2, 1, 2, 16);
                        }
                        showMessage(30, "非常好！特别提醒：游戏中无牌可消时，系统会为你洗牌，同样不消耗宝石。");
                        break;
                    case 10:
                        // The cursor stays locked until field.isDone reports true; the lock is
                        // released before the bomb lesson.
                        field.cursorLocked = true;
                        showMessage(30, "请移动至任何闪动的光标处|开始操作");

                        done = false;
                        int tick = 0;
                        // Runs the board alone, without updateStep, until it reports isDone.
                        while (!done) {
                            FortuneTask.startFrame();
                            done = field.isDone();
                            updateFrame(tick);
                            tick++;
                            FortuneTask.advanceFrame();
                        }
                        field.cursorLocked = false;

                        done = false;
                        while (!done) {
                            showMessage(30, "按下快捷键7键，使用“炸弹”道具，或者右软键进入道具选择使用。“炸弹”消耗三颗宝石，直接炸掉选中及周围图标并连带爆炸其他图标，威力巨大。|请点击7键，或者右软键");
                            // Same pattern for the bomb item: list entry 2, cost 3, event 17.
                            done = waitForKey(32, 2, 3, 17);
                        }
                        showMessage(30, "炸弹的威力是不是很惊人？而且它还有补满时间的额外功效，实在是游戏的杀手锏。|道具中还有件终极武器“延时”，它的效果是将现有时间上限翻倍。|教学内容结束，希望您游戏愉快！");
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Waits for one key press. The expected mask buys directly; mask 0x2000 opens selectItem and
     * buys only if the chosen entry equals index. Any other key, or a wrong or cancelled (-1)
     * choice, shows a warning and returns false so the caller repeats its instruction. If buyItem
     * refuses, the loop waits for another key without reshowing it.
     */
    private boolean waitForKey(int key, int index, int cost, int action) {
        boolean done = false;
        while (!done) {
            int keyState = FortuneTask.waitForKeyPress();
            if ((keyState & key) != 0) {
                done = buyItem(cost, action);
            } else if ((keyState & 0x2000) != 0) {
                if (selectItem() == index) {
                    done = buyItem(cost, action);
                } else {
                    StarMenu.showMessage("请按指示操作", 0, 0);
                    return false;
                }
            } else {
                StarMenu.showMessage("请按指示操作", action, keyState);
                return false;
            }
        }
        return true;
    }

    private void waitForAnimation() {
        // Reads the flag through GameField.instance rather than field; the board gets event 3 each
        // frame until the flag clears.
        while (GameField.instance.animating) {
            FortuneTask.startFrame();
            field.updateState(3, 0);
            updateFrame(0);
            FortuneTask.advanceFrame();
        }
    }

    /**
     * The level ends once control returns to runLevel's loop.
     */
    private void finishLevel() {
        levelResult = 1;
        finished = true;
    }

    /**
     * Keeps the board drawn until the menu or left soft key, then ends the level with result 0 and
     * dispatches event 20.
     */
    private void returnToMenu() {
        int done = 0;
        while (done == 0) {
            FortuneTask.startFrame();
            updateFrame(0);
            if (GameCanvas.isSoftKeyMenuPressed() || GameCanvas.isSoftKeyLeftPressed()) {
                done = 1;
                finished = true;
                levelResult = 0;
                updateStep(20, 0);
            }
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Pause menu over the live board. The menu soft key acts on the highlighted entry; the left
     * soft key resumes like entry 0 with event 14. Entries 1 and 3 stay in the menu after their
     * screen; entries 2 and 4 end the level only after confirmation, with results 2 and 0.
     */
    public void runMenu() {
        int done = 0;
        int frame = 0;
        int selected = 0;
        while (done == 0) {
            FortuneTask.startFrame();
            updateFrame(frame);
            drawMenu(selected, frame);

            if (GameCanvas.isSoftKeyMenuPressed()) {
                switch (selected) {
                    case 0:
                        done = 1;
                        updateStep(14, 0);
                        break;
                    case 1:
                        buyGems();
                        break;
                    case 2:
                        if (StarMenu.confirmDialog("是否放弃当前关卡？", true)) {
                            done = 1;
                            finished = true;
                            levelResult = 2;
                        }
                        break;
                    case 3:
                        FortuneTask.boardView.askMusicOn();
                        break;
                    case 4:
                        if (StarMenu.confirmDialog("是否放弃当前关卡？", true)) {
                            done = 1;
                            finished = true;
                            levelResult = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = 1;
                updateStep(14, 0);
            } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isPointerInRect(95, 200, 20, 20)) {
                selected--;
            } else if (GameCanvas.isKeyPressed(16) || GameCanvas.isPointerInRect(125, 200, 20, 20)) {
                selected++;
            }

            selected = GameUtil.clamp(selected, 0, menuItems.length - 1);
            frame++;
            FortuneTask.advanceFrame();
        }
    }

    public void buyGems() {
        StarMenu.purchaseFeature(1);
    }

    public void drawMenu(int selected, int frame) {
        GameCanvas.drawMenuFull(null, menuItems, selected, true, false, frame);
    }

    /**
     * Item list used by waitForKey: returns the highlighted index on the menu soft key, -1 on the
     * left soft key, or 0 to 3 straight from the four shortcut masks. It buys nothing and
     * dispatches no event.
     */
    public int selectItem() {
        int frame = 0;
        int index = 0;
        while (true) {
            FortuneTask.startFrame();
            updateFrame(frame);
            drawItemCosts(index, frame);

            if (GameCanvas.isSoftKeyMenuPressed()) {
                return index;
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                return -1;
            } else if (GameCanvas.isKeyPressed(1)) {
                index--;
                index = GameUtil.clamp(index, 0, keyHints.length - 1);
            } else if (GameCanvas.isKeyPressed(16)) {
                index++;
                index = GameUtil.clamp(index, 0, keyHints.length - 1);
            } else {
                // These masks match runItemMenu's shortcuts, so the tutorial accepts either route.
                if (GameCanvas.isKeyPressed(128)) {
                    return 0;
                } else if (GameCanvas.isKeyPressed(2)) {
                    return 1;
                } else if (GameCanvas.isKeyPressed(32)) {
                    return 2;
                } else if (GameCanvas.isKeyPressed(8)) {
                    return 3;
                }
            }

            frame++;
            FortuneTask.advanceFrame();
        }
    }

    /**
     * Item shop: the loop ends only after a successful buyItem or the left soft key, which
     * dispatches event 15; a refused purchase leaves the list open.
     */
    public void runItemMenu() {
        // The price is the entry index plus one, so entry 2 costs 3 and dispatches 17.
        int[] actions = {4, 16, 17, 18};
        boolean done = false;
        int frame = 0;
        int selected = 0;
        while (!done) {
            FortuneTask.startFrame();
            updateFrame(frame);
            drawItemCosts(selected, frame);

            if (GameCanvas.isSoftKeyMenuPressed()) {
                done = buyItem(selected + 1, actions[selected]);
            } else if (GameCanvas.isSoftKeyLeftPressed()) {
                done = true;
                updateStep(15, 0);
            } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isPointerInRect(95, 210, 20, 20)) {
                selected--;
                selected = GameUtil.clamp(selected, 0, keyHints.length - 1);
            } else if (GameCanvas.isKeyPressed(16) || GameCanvas.isPointerInRect(125, 210, 20, 20)) {
                selected++;
                selected = GameUtil.clamp(selected, 0, keyHints.length - 1);
            } else if (GameCanvas.isKeyPressed(128)) {
                // Shortcuts buy whatever entry is highlighted, with the same cost and event as the
                // matching list entry.
                done = buyItem(1, 4);
            } else if (GameCanvas.isKeyPressed(2)) {
                done = buyItem(2, 16);
            } else if (GameCanvas.isKeyPressed(32)) {
                done = buyItem(3, 17);
            } else if (GameCanvas.isKeyPressed(8)) {
                done = buyItem(4, 18);
            }

            frame++;
            FortuneTask.advanceFrame();
        }
    }

    public void drawBackground(int frame) {
        FortuneTask.boardView.applyBackgroundAlt();
        drawStatusBar();
    }

    public void drawItemCosts(int selected, int frame) {
        GameCanvas.drawMenuFull("快键 功能  消耗 ", keyHints, selected, true, false, frame);
    }

    /**
     * Returns true only when gems were taken and events 15 and action were dispatched. Event 18 is
     * refused while HudPanel.boosted is set, and event 17 when the board cell at the cursor holds
     * -1.
     */
    public boolean buyItem(int cost, int action) {
        if (action == 18 && HudPanel.boosted) {
            StarMenu.showMessage("双倍时间已经开启", 0, 0);
            return false;
        }
        if (action == 17 && field.tiles[field.cursorPos[1]][field.cursorPos[0]] == -1) {
            StarMenu.showMessage("爆炸中心没有图标", 0, 0);
            return false;
        }

        boolean ok = false;
        // FortuneTask.currentLevel serves as the gem balance here. When short, trial mode grants
        // 10: with 2 gems and cost 3 the balance becomes 12, then 9 after payment. Outside trial
        // mode purchaseFeature(1) runs, and the recheck below decides if the balance is now
        // enough.
        if (FortuneTask.currentLevel < cost) {
            StarMenu.showMessage("宝石数目不够", 0, 0);
            if (mode == 12) {
                StarMenu.showMessage("试玩关赠送宝石十颗", 0, 0);
                FortuneTask.currentLevel += 10;
            } else {
                StarMenu.purchaseFeature(1);
            }
        }
        if (FortuneTask.currentLevel >= cost) {
            FortuneTask.currentLevel -= cost;
            // gemsSpent accumulates every amount spent.
            HudPanel.gemsSpent += cost;
            ok = true;

            if (action == 18 && HudPanel.boosted) {
                StarMenu.showMessage("双倍时间开启", 0, 0);
                return false;
            }
            // Event 15 goes out before the item's own event.
            updateStep(15, 0);
            updateStep(action, 0);
        }
        return ok;
    }

    public void onMessageShown() {
    }

    /**
     * Draws the screen frame: u_37 at both bottom corners, a border inset 7 pixels that ends 30
     * pixels above the bottom, u_18 at the four corners of that area with a different
     * getAnchorFlags pair each, and the gem count at top centre over u_31.
     */
    public void drawStatusBar() {
        Image star = FortuneTask.getImage("/u_37.png");
        GameCanvas.drawImage(star, 0, GameCanvas.getScreenHeight(), 36);
        GameCanvas.drawImageRegion(star, 0, 0, star.getWidth(), star.getHeight(),
                GameCanvas.getAnchorFlags(true, false),
                GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 40);

        int margin = 7;
        int screenWidth = GameCanvas.getScreenWidth();
        int barY = GameCanvas.getScreenHeight() - 30;
        Image glyph = FortuneTask.getImage("/u_18.png");
        int glyphWidth = glyph.getWidth();
        int glyphHeight = glyph.getHeight();

        GameCanvas.setColor(0xF5DB8C);
        // Height is barY minus 14, so the inset is 7 pixels at top and bottom.
        GameCanvas.drawRectColor(margin, margin, screenWidth - (margin << 1), barY - (margin << 1), 0xF5DB8C);

        GameCanvas.drawImageRegion(glyph, 0, 0, glyphWidth, glyphHeight,
                GameCanvas.getAnchorFlags(true, false), 0, 0, 0);
        GameCanvas.drawImageRegion(glyph, 0, 0, glyphWidth, glyphHeight,
                GameCanvas.getAnchorFlags(false, false), screenWidth - glyphWidth, 0, 0);
        GameCanvas.drawImageRegion(glyph, 0, 0, glyphWidth, glyphHeight,
                GameCanvas.getAnchorFlags(true, true), 0, barY - glyphHeight, 0);
        GameCanvas.drawImageRegion(glyph, 0, 0, glyphWidth, glyphHeight,
                GameCanvas.getAnchorFlags(false, true), screenWidth - glyphWidth, barY - glyphHeight, 0);

        GameCanvas.drawImage(FortuneTask.getImage("/u_31.png"), GameCanvas.getScreenWidth() / 2, 3, 24);
        GameCanvas.drawOutlinedString("" + FortuneTask.currentLevel, GameCanvas.getScreenWidth() / 2, 3, 0, 0xFFFFFF, 255);

        // Select and back labels while a menu is open, pause and items labels during play.
        if (showingItems) {
            FortuneTask.boardView.drawSoftKeys(null, "选择", "返回");
        } else {
            FortuneTask.boardView.drawSoftKeys(null, "暂停", "道具");
        }
    }
}
