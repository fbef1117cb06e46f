/*
 * Draws the screens of a menu: a phased intro, a six-slot rotating wheel for the main menu, sign
 * selector, list and detail pages, a text page, a level panel, a stage result frame, a ranking
 * table and a score line. Each draw method fetches its images by path from the FortuneTask cache
 * and paints through GameCanvas static helpers, keeping no state of its own between calls, so it
 * can be called again on every frame. prepareMenuImage and releaseMenuImages load and evict the
 * image group for a status number; with ffd set, each one falls through into the groups that
 * follow. The static starSprite is created only by prepareMenuImage(4) and is used by drawWheel
 * and onSelectionChanged, so status 4 must be prepared before either of them runs. onEnter and
 * onSelectionChanged run their own frame loops and return only when their animation has finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Apart from the two tilt angles and starSprite, every value is recomputed on each call from the
 * screen size, the cache and FortuneTask statics. Any GameCanvas.setOffset made inside a method is
 * reset to (0, 0) before that method returns.
 */
public class StageMenuScreen extends StarMenu {

    /**
     * The tilt angles that drawWheel and onSelectionChanged pass to projectPoint.
     */
    private static int tiltU = 18, tiltV = 12;
    /**
     * Shared by drawWheel and onSelectionChanged. It is only created in prepareMenuImage(4) and
     * only released in releaseMenuImages(4).
     */
    static Sprite starSprite = null;

    /**
     * Plays the intro in phases: wipe in, ring fly-in, backdrop scroll, broom sweep, burst rings,
     * and wipe out. Soft keys skip the middle phases, but the wipe-in and wipe-out loops always
     * run to completion.
     */
    protected void onEnter() {

        // Every intro loop below brackets its drawing with FortuneTask.startFrame and
        // FortuneTask.advanceFrame, so each pass of a loop is one displayed frame.
        GameUtil.setMode(0);

        // The texture is redrawn as the full-screen backdrop in every phase. Its source row starts
        // at 250 and the scroll phase moves it up to row 0, which the later phases keep.
        Image texture = loadImage("/xingkong.png");
        Image broom = loadImage("/u_27.png");
        // fy and anim are reused by several phases and are reset before each phase that needs
        // them.
        int fy = 250, anim = 0;
        // One sprite is moved through all phases and released after the closing wipe.
        Sprite ringSprite = new Sprite("/u_15", 0, true);

        // 光环从右下方飞入, 停在 (endX, endY)
        int startX = GameCanvas.getScreenWidth() - 9, startY = GameCanvas.getScreenHeight() + 44;
        // The ring starts below and just inside the right edge and stops 95 pixels from the right
        // and 75 from the bottom.
        int endX = GameCanvas.getScreenWidth() - 95, endY = GameCanvas.getScreenHeight() - 75;
        // The extra -1 keeps each step negative and large enough to overshoot, so the clamps below
        // are what land the ring exactly on the end point. On a 240 by 320 screen, startX 231,
        // endX 145 gives (-86 / 30) - 1 = -2 - 1 = -3, and startY 364, endY 245 gives (-119 / 30)
        // - 1 = -4; x lands after 29 frames and y after 30.
        int stepX = (endX - startX) / 30 - 1;
        int stepY = (endY - startY) / 30 - 1;
        // xx and yy are the upper bounds passed to randomInt for the burst rings' x and y, with 20
        // as the lower bound on both axes.
        int xx = GameCanvas.getScreenWidth() - 40;
        int yy = 160;

        // init rings
        Sprite[] rings = new Sprite[30];
        // delay[i] is the burst-phase frame count after which ring i starts drawing, taken from
        // randomInt(0, 25), so the rings appear staggered rather than all at once.
        int[] delay = new int[rings.length];
        for (int i = 0; i < rings.length; i++) {
            rings[i] = new Sprite("/texiao", 0, true);
            rings[i].setPosition(
                    GameUtil.randomInt(20, xx),
                    GameUtil.randomInt(20, yy)
            );
            // Each ring takes the animation sequence chosen by randomInt(2, 3), so the rings do
            // not all play the same sequence.
            rings[i].setSequence(GameUtil.randomInt(2, 3), true);
            rings[i].autoResume = true;
            // The burst phase draws a ring only while paused is still true, so this starting value
            // is what lets each ring show at all.
            rings[i].paused = true;

            delay[i] = GameUtil.randomInt(0, 25);
        }

        boolean done;
        // Opening phase. It redraws the backdrop from source row 250 until updateWipe(false)
        // reports true. In all these loops, done means "keep looping".
        for (done = true; done; ) {
            // Opening phase: the only exit is updateWipe(false) returning true; there is no skip
            // test here.
            FortuneTask.startFrame();

            GameCanvas.drawImageRegion(texture, 0, 250, texture.getWidth(),
                    GameCanvas.getScreenHeight(),
                    GameCanvas.getAnchorFlags(false, false), 0, 0, Graphics.TOP | Graphics.LEFT);

            done = !GameCanvas.updateWipe(false);

            FortuneTask.advanceFrame();
        }

        // 任意阶段按键或点击后跳过剩余动画
        boolean skipped = false;
        // After the ring reaches its end point, pause counts down before the phase ends. The test
        // uses the value before the decrement, so values 10 down to 0 pass and the phase ends on
        // the 12th frame spent at the end point.
        int pause = 10;
        done = true;
        // outx and outy carry the ring position from frame to frame, starting at the off-screen
        // start point.
        int outx = startX, outy = startY;
        while (done && !skipped) {
            FortuneTask.startFrame();

            GameCanvas.drawImageRegion(texture, 0, 250, texture.getWidth(),
                    GameCanvas.getScreenHeight(),
                    GameCanvas.getAnchorFlags(false, false), 0, 0, Graphics.TOP | Graphics.LEFT);

            ringSprite.setPosition(outx, outy);
            ringSprite.draw(0, 0);
            ringSprite.advanceFrame();

            // Both coordinates move every frame until clamped; one axis can land earlier and then
            // sits clamped while the other finishes.
            outx += stepX; outy += stepY;
            if (outx <= endX) outx = endX;
            if (outy <= endY) outy = endY;
            // The && short-circuits, so pause is decremented only on frames where both coordinates
            // are already at the end point.
            if (outx == endX && outy == endY && pause-- < 0) {
                done = false;
            }

            if (GameCanvas.isSoftKeyLeftPressed() || GameCanvas.isSoftKeyMenuPressed()) {
                skipped = true;
            }

            // Only this phase also treats a pointer press as a skip; the later phases react to the
            // two soft keys alone.
            if (GameCanvas.isPointerActive()) skipped = true;

            FortuneTask.advanceFrame();
        }

        done = true;
        // Same countdown as pause: once the backdrop reaches row 0, wait lets 12 more frames pass
        // before the phase ends.
        int wait = 10;
        // The source row moves up 6 pixels a frame from 250: after 41 frames it is 4, after 42 it
        // is -2 and is clamped to 0, so the scroll itself takes 42 frames.
        fy = 250;
        while (done && !skipped) {
            FortuneTask.startFrame();

            GameCanvas.drawImageRegion(texture, 0, fy, texture.getWidth(),
                    GameCanvas.getScreenHeight(),
                    GameCanvas.getAnchorFlags(false, false), 0, 0, Graphics.TOP | Graphics.LEFT);

            // No setPosition here, so the ring stays where the fly-in phase left it, normally at
            // (endX, endY).
            ringSprite.draw(0, 0);
            ringSprite.advanceFrame();

            fy -= 6;
            if (fy <= 0) {
                fy = 0;
                if (wait-- < 0) done = false;
            }

            if (GameCanvas.isSoftKeyLeftPressed() || GameCanvas.isSoftKeyMenuPressed()) {
                skipped = true;
            }

            FortuneTask.advanceFrame();
        }

        done = true;
        // The broom starts one broom width past the right edge and moves 20 pixels left and 10
        // down per frame. It is drawn BOTTOM | LEFT, so fy is its lower edge.
        int fx = GameCanvas.getScreenWidth() + broom.getWidth();
        fy = 20;
        while (done && !skipped) {
            FortuneTask.startFrame();

            GameCanvas.drawImageRegion(texture, 0, 0, texture.getWidth(),
                    GameCanvas.getScreenHeight(),
                    GameCanvas.getAnchorFlags(false, false), 0, 0,
                    Graphics.TOP | Graphics.LEFT);

            GameCanvas.drawImage(broom, fx, fy,
                    Graphics.BOTTOM | Graphics.LEFT);

            ringSprite.draw(0, 0);
            ringSprite.advanceFrame();

            fx -= 20;
            fy += 10;

            // The phase ends once fx is more than two broom widths left of the screen. With a
            // 60-pixel broom on a 240-wide screen, fx starts at 300 and must drop below -120,
            // which takes 22 frames (300 - 20 * 22 = -140).
            if (fx + broom.getWidth() * 2 < 0) done = false;
            if (GameCanvas.isSoftKeyLeftPressed() || GameCanvas.isSoftKeyMenuPressed()) {
                skipped = true;
            }

            FortuneTask.advanceFrame();
        }

        done = true;
        // anim counts frames in the burst phase and is compared with each ring's delay.
        anim = 0;
        while (done && !skipped) {
            FortuneTask.startFrame();

            GameCanvas.drawImageRegion(texture, 0, 0, texture.getWidth(),
                    GameCanvas.getScreenHeight(),
                    GameCanvas.getAnchorFlags(false, false), 0, 0,
                    Graphics.TOP | Graphics.LEFT);

            // Pinned to the end point here because a skip can bypass the earlier phases.
            ringSprite.setPosition(endX, endY);
            ringSprite.draw(0, 0);
            ringSprite.advanceFrame();

            for (int i = 0; i < rings.length; i++) {
                // A ring joins the burst on the first frame where anim exceeds its delay, and from
                // then on it is advanced every frame.
                if (anim > delay[i]) {
                    // advanceFrame runs even on frames when the ring is not drawn, because drawing
                    // depends on the ring's paused flag.
                    if (rings[i].paused) rings[i].draw(0, 0);
                    rings[i].advanceFrame();
                }
            }

            // The test uses the value before the increment, so anim values 0 to 45 continue and
            // the phase ends on the 47th frame.
            if (anim++ > 45) {
                done = false;
            }
            if (GameCanvas.isSoftKeyLeftPressed() || GameCanvas.isSoftKeyMenuPressed()) {
                skipped = true;
            }

            FortuneTask.advanceFrame();
        }
        done = true;
        // This loop does not test skipped, so it always runs, even after a skip, until
        // updateWipe(true) returns true.
        while (done) {
            FortuneTask.startFrame();

            GameCanvas.drawImageRegion(texture, 0, 0, texture.getWidth(),
                    GameCanvas.getScreenHeight(),
                    GameCanvas.getAnchorFlags(false, false), 0, 0, Graphics.TOP | Graphics.LEFT);
            // Placed again at the end point so the ring is in its final spot during the wipe-out,
            // even when every middle phase was skipped.
            ringSprite.setPosition(endX, endY);
            ringSprite.draw(0, 0);
            ringSprite.advanceFrame();

            // updateWipe(true) runs the closing wipe, as updateWipe(false) ran the opening one.
            if (GameCanvas.updateWipe(true)) done = false;

            FortuneTask.advanceFrame();
        }

        // release the rings
        ringSprite.release();
        // Each burst ring owns its own Sprite, so all 30 are released one by one along with
        // ringSprite.
        for (int i = 0; i < rings.length; i++) rings[i].release();
    }

    /**
     * Draws the sign selector for one frame: background, ring icons with optional side arrows, a
     * centred frame holding the selected sign image, its name and date range, soft keys and
     * bobbing arrows. selectedItem indexes zodiacNames, zodiacPinyin, birthDateStarts and
     * birthDateEnds alike, so those arrays must be parallel.
     */
    protected void drawSignSelector(final int selectedItem,
                                    final boolean showLeftArrow,
                                    final boolean showRightArrow) {
        final Image bg = FortuneTask.getImage("/beijing01.png");
        final Image ringPanel = FortuneTask.getImage("/u_8.png");
        final Image ringInsides = FortuneTask.getImage("/u_9.png");
        // The array is sized by zodiacNames but filled from zodiacPinyin, so zodiacPinyin must be
        // at least as long. Every sign image is fetched each frame, even though only the selected
        // one is drawn.
        final Image[] signs = new Image[FortuneTask.zodiacNames.length];
        for (int i = 0; i < signs.length; i++) {
            signs[i] = FortuneTask.getImage(
                    new StringBuffer().append("/")
                            .append(FortuneTask.zodiacPinyin[i])
                            .append(".png")
                            .toString()
            );
        }

        final Image bottomArrow = FortuneTask.getImage("/u_6.png");  // 底部的箭头
        final Image leftArrows = FortuneTask.getImage("/u_7.png");   // 左右两侧的箭头

        GameCanvas.drawImageAtScreenCenter(bg);

        GameCanvas.drawRingIcons(ringPanel, ringInsides, selectedItem,
                showLeftArrow, showRightArrow);

        // 底部界面
        final int w = 155, h = 210,
                x = (GameCanvas.getScreenWidth() - w) >> 1,
                y = ((GameCanvas.getScreenHeight() - h) >> 1) - 10;
        GameCanvas.drawFrame(x, y, w, h, true);
        // The sign image is centred in the frame and lifted 10 pixels.
        GameCanvas.drawImage(signs[selectedItem],
                x + (w >> 1), y + (h >> 1) - 10, Graphics.VCENTER | Graphics.HCENTER);

        // 绘制星座的名称
        final int yzz = y + 125, est = 21;
        // One buffer serves both lines; delete(0, length) empties it before the date text is
        // built.
        StringBuffer buf = new StringBuffer();
        buf.append("== ");
        buf.append(FortuneTask.zodiacNames[selectedItem]);
        buf.append("座");
        buf.append(" ==");
        GameCanvas.drawOutlinedString(buf.toString(),
                GameCanvas.getScreenWidth() >> 1, yzz + 10,
                Graphics.VCENTER | Graphics.HCENTER, 0xffffff, 0x000000);

        // 绘制星座的时间
        buf.delete(0, buf.length());
        buf.append(FortuneTask.birthDateStarts[selectedItem]);
        buf.append(" - ");
        buf.append(FortuneTask.birthDateEnds[selectedItem]);
        GameCanvas.drawOutlinedString(buf.toString(),
                GameCanvas.getScreenWidth() >> 1, yzz + 10 + est,
                Graphics.VCENTER | Graphics.HCENTER, 0xffffff, 0x000000);

        // draw the button icons on the bottom
        if (FortuneTask.firstStart) {
            drawSoftKeys(bottomArrow, "确定", null);
        }
        else {
            drawSoftKeys(bottomArrow, "确定", "返回");
        }

        // 用户行为动画
        final int by = -5;  // 箭头的y偏移
        // lx bobs the side arrows over a 6-frame cycle. For f = frame % 6, f 0 gives 0, f 1 and 2
        // give 1, f 3 and 4 give 2, f 5 gives 1, so the arrows move 0 to 2 pixels.
        int lx = 0, sa = 6, ops = 2, hs = 4, f = FortuneTask.getFrameCount() % sa;
        if ((f >= 1 && f <= ops) || (f > hs && f <= sa)) lx += 1;
        else if (f > ops && f <= hs) lx += 2;

        // 左右两边
        GameCanvas.drawImageRegion(leftArrows, 0, 0, leftArrows.getWidth(),
                leftArrows.getHeight() >> 1,
                GameCanvas.getAnchorFlags(false, false),
                (bottomArrow.getWidth() >> 1) + lx,
                GameCanvas.getScreenHeight() - (bottomArrow.getHeight() >> 1) + by,
                Graphics.BOTTOM | Graphics.HCENTER);
        GameCanvas.drawImageRegion(leftArrows, 0, 0, leftArrows.getWidth(),
                leftArrows.getHeight() >> 1,
                GameCanvas.getAnchorFlags(true, false),
                GameCanvas.getScreenWidth() - (bottomArrow.getWidth() >> 1) - lx,
                GameCanvas.getScreenHeight() - (bottomArrow.getHeight() >> 1) + by,
                Graphics.BOTTOM | Graphics.HCENTER);

        // The caption sits 25 pixels above the bottom, between the two soft keys.
        GameCanvas.drawOutlinedStringWithColors("选择主题",
                GameCanvas.getScreenWidth() >> 1,
                GameCanvas.getScreenHeight() - 25,
                Graphics.VCENTER | Graphics.HCENTER, GameCanvas.highlightTextColors);

    }

    /**
     * Draws the left and right soft key labels. A label is skipped when GameUtil.isBlank reports
     * it blank, so a screen can show one key only.
     */
    protected void drawSoftKeys(final Image softkeyBg,
                                String keyL, String keyR) {
        // 绘制软键
        if (GameCanvas.isKeyboardFlipped()) {
            // When the keyboard is flipped the two labels trade sides, so each label stays with
            // its key.
            String temp = keyL;
            keyL = keyR;
            keyR = temp;
        }

        // With no background image, each label is drawn as outlined text 25 pixels from its side
        // and 15 above the bottom.
        if (softkeyBg == null) {
            if (!GameUtil.isBlank(keyL))
                GameCanvas.drawOutlinedString(keyL,
                        25,
                        GameCanvas.getScreenHeight() - 15,
                        Graphics.VCENTER | Graphics.HCENTER, 0xffffff, 0x000000);

            if (!GameUtil.isBlank(keyR))
                GameCanvas.drawOutlinedString(keyR,
                        GameCanvas.getScreenWidth() - 25,
                        GameCanvas.getScreenHeight() - 15,
                        Graphics.VCENTER | Graphics.HCENTER, 0xffffff, 0x000000);
        }
        else {
            if (!GameUtil.isBlank(keyL)) {
                // Only the top half of softkeyBg is used, anchored to the bottom corner. The label
                // is centred on that strip: half the image width in, and a quarter of its height
                // up, the middle of a strip half the image's height. A 60 by 40 image puts the
                // left label at (30, height - 10).
                GameCanvas.drawImageRegion(softkeyBg, 0, 0, softkeyBg.getWidth(),
                        softkeyBg.getHeight() >> 1,
                        GameCanvas.getAnchorFlags(false, false),
                        0, GameCanvas.getScreenHeight(), Graphics.LEFT | Graphics.BOTTOM);
                GameCanvas.drawOutlinedString(keyL, softkeyBg.getWidth() >> 1,
                        GameCanvas.getScreenHeight() - (softkeyBg.getHeight() >> 2),
                        Graphics.VCENTER | Graphics.HCENTER, 0xffffff, 0x000000);
            }
            if (!GameUtil.isBlank(keyR)) {
                GameCanvas.drawImageRegion(softkeyBg, 0, 0, softkeyBg.getWidth(),
                        softkeyBg.getHeight() >> 1,
                        GameCanvas.getAnchorFlags(false, false),
                        GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                GameCanvas.drawOutlinedString(keyR,
                        GameCanvas.getScreenWidth()
                                - (softkeyBg.getWidth() >> 1),
                        GameCanvas.getScreenHeight()
                                - (softkeyBg.getHeight() >> 2),
                        Graphics.VCENTER | Graphics.HCENTER, 0xffffff, 0x000000);
            }
        }
    }

    /**
     * Draws four stacked windows showing the signs around base, with the second window enlarged
     * and the others as icon and name rows. thisRowCol and column become the GameCanvas offset, so
     * the whole list can be drawn shifted. selected picks the background and whether the big
     * window shows the slotFilled state or a luck phrase.
     */
    protected void drawSignSelect(final boolean selected, final int thisRowCol,
                                  final int column,
                                  final int base,
                                  final int anim,
                                  final boolean fillBg) {

        final String back = FortuneTask.backgroundImages[selected ? 1 : 2];
        final Image bg = FortuneTask.getImage(back);
        final Image[] emblems = new Image[FortuneTask.zodiacNames.length];
        final Image icons = FortuneTask.getImage("/u_8.png");
        for (int i = 0; i < emblems.length; i++) {
            emblems[i] = FortuneTask.getImage(
                    new StringBuffer().append("/").append(FortuneTask.zodiacPinyin[i]).append(".png")
                    .toString()
            );
        }

        final Image bottomArrow = FortuneTask.getImage("/u_6.png");  // 底部的箭头
        final Image leftArrows = FortuneTask.getImage("/u_7.png");   // 右侧的上下箭头

        // 这4个数组的元素是平行的, 每一列描述一个窗口
        final int x0[] = { 40,     67,      40,      40      };
        final int y0[] = { 8,      82,      197,     247     };
        final int w[] =  { 175,    152,     175,     175     };
        final int h[] =  { 45,     80,      45,      45      };

        // u_8.png holds one icon cell per sign laid out side by side; a 240-wide strip with 12
        // names gives 20-pixel cells, and sign i starts at x = i * 20.
        final int iconWidth = icons.getWidth() / FortuneTask.zodiacNames.length;

        // With fillBg false the windows are painted over what is already on screen, and no soft
        // keys are drawn either.
        if (fillBg) {
            if (bg != null) GameCanvas.drawImageAtScreenCenter(bg);
            else GameCanvas.fillScreen(0);
        }
        // Everything up to setOffset(0, 0) is shifted by the caller's offset; the soft keys drawn
        // afterwards are not.
        GameCanvas.setOffset(thisRowCol, column);
        for (int i = 0; i < x0.length; i++) {
            GameCanvas.drawCompactWindow(x0[i], y0[i], w[i], h[i], true);

            // Windows show base - 1 to base + 2, clamped rather than wrapped. With base 0 the
            // indices are 0, 0, 1, 2, so the first two windows show the same sign; the last sign
            // is repeated in the same way at the far end.
            final int signIndex = GameUtil.clamp(base - 1 + i, 0, FortuneTask.zodiacNames.length - 1);
            // The emblem is centred on the window's left edge, and the two text lines are
            // right-aligned 40 pixels in from its right edge: for window 1 that is x = 67 + 152 -
            // 40 = 179, with the name at y 106 and the second line at 133.
            if (i == 1) {
                GameCanvas.drawImage(emblems[signIndex], x0[i], y0[i] + (h[i] >> 1),
                        Graphics.VCENTER | Graphics.HCENTER);

                final int off = -40, fds = 12, rowGap = 27;

                GameCanvas.drawOutlinedStringWithColors(
                        new StringBuffer().append(FortuneTask.zodiacNames[signIndex]).append("座").toString(),
                        x0[i] + w[i] + off, y0[i] + fds + 12,
                        Graphics.VCENTER | Graphics.RIGHT, GameCanvas.highlightTextColors);

                // In selected mode the second line reports slotFilled for the sign; otherwise it
                // shows luckPhrases for the same index.
                if (selected) {
                    if (FortuneTask.slotFilled[signIndex]) {
                        GameCanvas.drawOutlinedStringWithColors("已开启",
                                x0[i] + w[i] + off, y0[i] + fds + 12 + rowGap,
                                Graphics.VCENTER | Graphics.RIGHT, GameCanvas.whiteTextColors);
                    }
                    else  {
                        GameCanvas.drawOutlinedStringWithColors("待开启",
                                x0[i] + w[i] + off, y0[i] + fds + 12 + rowGap,
                                Graphics.VCENTER | Graphics.RIGHT, GameCanvas.whiteTextColors);
                    }
                }
                else {
                    GameCanvas.drawOutlinedStringWithColors(FortuneTask.luckPhrases[signIndex],
                            x0[i] + w[i] + off, y0[i] + fds + 12 + rowGap,
                            Graphics.VCENTER | Graphics.RIGHT, GameCanvas.whiteTextColors);
                }
            }
            else {
                // nhc lifts the icon and the name 2 pixels in the three small windows.
                final int nhc = -2;
                // The icon cell for signIndex is centred on the window's left edge at the window's
                // mid-height.
                GameCanvas.drawImageRegion(icons, signIndex * iconWidth, 0,
                        iconWidth, icons.getHeight(), GameCanvas.getAnchorFlags(false, false),
                        x0[i],
                        y0[i] + (h[i] >> 1) + nhc,
                        Graphics.VCENTER | Graphics.HCENTER);

                GameCanvas.drawOutlinedStringInRect(
                        new StringBuffer().append(FortuneTask.zodiacNames[signIndex]).append("座").toString(),
                        x0[i], y0[i] + nhc, w[i], h[i], GameCanvas.whiteTextColors);
            }
        }
        // 用户行为动画
        if (thisRowCol == 0 && column == 0) {
            final int by = -7;  // 箭头的x偏移
            // Same 6-frame bob as in drawSignSelector, but driven by the caller's anim rather than
            // the global frame count.
            int lx = 0, sa = 6, ops = 2, hs = 4, f = anim % sa;
            if ((f >= 1 && f <= ops) || (f > hs && f <= sa)) lx += 1;
            else if (f > ops && f <= hs) lx += 2;

            // 上下两边
            GameCanvas.drawImageRegion(leftArrows, 0, leftArrows.getHeight() >> 1, leftArrows.getWidth(), leftArrows.getHeight() >> 1,
                            GameCanvas.getAnchorFlags(false, true),
                            GameCanvas.getScreenWidth() + by,
                            10 + lx, Graphics.RIGHT | Graphics.TOP);
            GameCanvas.drawImageRegion(leftArrows, 0, leftArrows.getHeight() >> 1, leftArrows.getWidth(), leftArrows.getHeight() >> 1,
                            GameCanvas.getAnchorFlags(false, false),
                            GameCanvas.getScreenWidth() + by,
                            GameCanvas.getScreenHeight() - (bottomArrow.getHeight() >> 1) - 10 - lx,
                            Graphics.RIGHT | Graphics.BOTTOM);
        }
        GameCanvas.setOffset(0, 0);

        // draw the button icons on the bottom
        if (fillBg) {
            drawSoftKeys(bottomArrow, "确定", "返回");
        }

    }

    /**
     * Draws the detail page of one sign: a lower window with subtitle lines and bobbing markers
     * when unlocked, or a locked image with a caption otherwise, and an upper window with the sign
     * name, today's text, the category and star icons. The offset from thisRowCol and column
     * shifts both windows and is reset before the soft keys.
     */
    protected void drawSignDetail(final int thisRowCol, final int column,
                                  final String[] subtitles,
                                  final String signName,
                                  String today, final String categoryName,
                                  final int anim, final boolean drawBg, final int tail,
                                  final boolean unlocked, final int starLevel) {
        final String back = FortuneTask.backgroundImages[1];
        final Image bg = FortuneTask.getImage(back);
        final Image icons = FortuneTask.getImage("/u_7.png");
        final Image bottomArrow = FortuneTask.getImage("/u_6.png");
        final Image tren = FortuneTask.getImage("/u_25.png");
        final Image diamondIco = FortuneTask.getImage("/u_30.png");
        final Image diamondIco2 = FortuneTask.getImage("/u_29.png");
        final Image rewards = FortuneTask.getImage("/u_36.png");

        if (drawBg) {
            if (bg != null) GameCanvas.drawImageAtScreenCenter(bg);
            else GameCanvas.fillScreen(0);
        }

        GameCanvas.setOffset(thisRowCol, column);
        // 下方的窗口
        final int side = 20, znf = 21;
        final int apk = 7, wg = 58;
        // On a 240 by 320 screen: w = 200, h = 180, y = 320 - 180 - 30 = 110, and rld = 110 + 7 +
        // 40 = 157, so subtitle line i is at y 167 + 21 * i.
        final int w = GameCanvas.getScreenWidth() - (side << 1),
                h = 180, y = GameCanvas.getScreenHeight() - h - 30,
                rld = y + apk + 40;

        GameCanvas.drawWindow(side, y, w, h, true, true);
        if (unlocked) {
            // Blank subtitle entries are skipped but still use their row, so line positions follow
            // the array index. tail is the left x of every line.
            for (int i = 0; i < subtitles.length; i++) {
                if (!GameUtil.isBlank(subtitles[i]))
                    GameCanvas.drawColoredString(subtitles[i], tail, rld + 10 + i * znf,
                            Graphics.VCENTER | Graphics.LEFT, 0x000000);
            }

            final int iconX = GameCanvas.getScreenWidth() / 2 - 5;
            // bn cycles 0, 1, 2; the top copy rises and the bottom copy falls by bn, so the pair
            // pulse apart and back.
            final int bn = anim % 3;
            GameCanvas.drawImageRegion(rewards, 0, 0, rewards.getWidth(), rewards.getHeight(),
                    GameCanvas.getAnchorFlags(false, true), iconX, 150 - bn, 0);
            GameCanvas.drawImage(rewards, iconX, 265 + bn, 0);
        }
        else {
            // The locked image is centred in the lower window, and the caption is placed below the
            // image's centre line.
            GameCanvas.drawImageCentered(tren, side, y, w, h);
            GameCanvas.drawString("待开启", side + (w >> 1), y + 90 + (tren.getHeight() >> 1) + 5,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // 上方的窗口
        int ww = GameCanvas.getScreenWidth() - (side << 1);
        int hh = 90;
        // ww is the window width less 76, so the text centre wg + ww / 2 is 58 + 62 = 120 on a
        // 240-wide screen, the screen centre.
        ww -= 76;
        GameCanvas.drawWindow(side, apk, GameCanvas.getScreenWidth() - (side << 1), hh, false, true);
        // row selects the line: y is 31, 52 and 73 for rows 0, 1 and 2.
        int row = 0;

        GameCanvas.drawOutlinedStringWithColors(signName,
                wg + (ww >> 1), 31 + row * znf, Graphics.VCENTER | Graphics.HCENTER, GameCanvas.highlightTextColors);
        row++;
        GameCanvas.drawOutlinedStringWithColors(today,
                wg + (ww >> 1), 31 + row * znf, Graphics.VCENTER | Graphics.HCENTER, GameCanvas.whiteTextColors);
        row++;
        // The category is right-aligned to the text centre so the star icons, which start 5 pixels
        // right of that centre on the same row, follow it on one line.
        GameCanvas.drawOutlinedStringWithColors(categoryName,
                wg + (ww >> 1), 31 + row * znf, Graphics.VCENTER | Graphics.RIGHT, GameCanvas.whiteTextColors);

        // 星级图标
        if (unlocked) {
            // Draws starLevel + 1 icons, so starLevel 0 still shows one. Each icon is one pixel
            // wider apart than the icon width.
            for (int i = 0; i < starLevel + 1; i++) {
                // With a 12-pixel icon the stars start at x 125, 138 and 151 for starLevel 2.
                GameCanvas.drawImage(diamondIco, wg + (ww >> 1) + i * (diamondIco.getWidth() + 1) + 5,
                        31 + row * znf, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        else {
            // The locked state shows one u_29.png icon where the second star would be, spaced by
            // the u_30.png width.
            GameCanvas.drawImage(diamondIco2, wg + (ww >> 1) + 1 * (diamondIco.getWidth() + 1) + 5,
                    31 + row * znf, Graphics.VCENTER | Graphics.LEFT);
        }

        if (thisRowCol == 0 && column == 0) {
            // 用户行为动画
            int lx = 5, sa = 6, ops = 2, hs = 4, f = anim % sa;
            if ((f >= 1 && f <= ops) || (f > hs && f <= sa)) lx += 1;
            else if (f > ops && f <= hs) lx += 2;

            // 左右两边
            final int bf = 100;
            // The top half of u_7.png is drawn at y 100 on the left and, with getAnchorFlags(true,
            // false), right-aligned on the right.
            GameCanvas.drawImageRegion(icons, 0, 0, icons.getWidth(), icons.getHeight() >> 1,
                    GameCanvas.getAnchorFlags(false, false),
                    lx, bf, Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawImageRegion(icons, 0, 0, icons.getWidth(), icons.getHeight() >> 1,
                    GameCanvas.getAnchorFlags(true, false),
                    GameCanvas.getScreenWidth() - lx, bf, Graphics.VCENTER | Graphics.RIGHT);
        }
        GameCanvas.setOffset(0, 0);

        // draw the button icons on the bottom
        if (unlocked) {
            drawSoftKeys(bottomArrow, "更多", "返回");
        }
        else {
            drawSoftKeys(bottomArrow, "更多", "返回");
        }
    }

    /**
     * Draws a bordered text page with a title and lines of content, offset horizontally by
     * thisRowCol. drawBg controls both the background and the soft keys, so a page drawn over
     * another screen gets neither.
     */
    protected void drawTextPage(final int thisRowCol, final String title,
                                final String[] content, final int anim,
                                final boolean drawBg, final int tail) {

        final Image bottomArrow = FortuneTask.getImage("/u_6.png");  // 底部的箭头

        final Image background = FortuneTask.getImage(FortuneTask.backgroundImages[2]);
        final Image reward = FortuneTask.getImage("/u_36.png");

        // The border is inset 10 pixels on the top and sides and ends 30 above the bottom: 220 by
        // 280 on a 240 by 320 screen.
        final int x = 10, y = 10, w = GameCanvas.getScreenWidth() - (x << 1),
                h = GameCanvas.getScreenHeight() - y - 30;

        if (drawBg) {
            if (background != null) GameCanvas.drawImageAtScreenCenter(background);
            else GameCanvas.fillScreen(0);
        }
        GameCanvas.setOffset(thisRowCol, 0);
        GameCanvas.drawBorder(x, y, w, h, true);

        final int mct = GameCanvas.getScreenWidth() / 2 - 5, hr = 3, rot = 50, rotr = 240, mct2 = mct;
        // odn cycles 0 to 2; the upper copy at y 50 rises and the lower copy at y 240 falls by it.
        int odn = anim % hr;
        GameCanvas.drawImageRegion(reward, 0, 0, reward.getWidth(), reward.getHeight(),
                GameCanvas.getAnchorFlags(false, true), mct, rot - odn, 0);
        GameCanvas.drawImage(reward, mct2, rotr + odn, 0);

        // The title box spans the border's full width at y 57 and is 20 tall.
        final int vf = 57, zjf = 20;
        GameCanvas.drawOutlinedStringInRect(
                title, x, vf, w,
                zjf,
                GameCanvas.whiteTextColors);
        final int gcf = 89;
        // Line i is at y 89 + 21 * i, and blank entries keep their slot.
        for (int i = 0; i < content.length; i++) {
            if (!GameUtil.isBlank(content[i])) {
                // A line shorter than 7 characters that starts with "～" is centred on the screen;
                // every other line is left-aligned at tail.
                if (content[i].length() < 7 && content[i].startsWith("～"))
                    GameCanvas.drawColoredString(content[i], GameCanvas.getScreenWidth() >> 1,
                        gcf + i * 21, Graphics.TOP | Graphics.HCENTER, 0x000000);
                else
                    GameCanvas.drawColoredString(content[i], tail,
                        gcf + i * 21, Graphics.TOP | Graphics.LEFT, 0x000000);
            }
        }

        GameCanvas.setOffset(0, 0);
        if (drawBg) {
            // Only the right label is passed.
            drawSoftKeys(bottomArrow, null, "返回");
        }

    }

    /**
     * Draws the level picker: a background, the gallery sprite showing frame sequence index, a
     * name window with a mark when the level is not completed, bobbing up and down arrows that
     * also act as touch targets, soft keys and a header naming the current stage.
     */
    protected void drawLevelPanel(final Sprite gallery, final int anim, final int index,
                                  final String name, final boolean completed) {
        final Image bg = FortuneTask.getImage("/beijing03.png");
        final Image diamond = FortuneTask.getImage("/u_6.png");
        final Image bttomArrow = FortuneTask.getImage("/u_7.png");
        final Image stay = FortuneTask.getImage("/u_29.png");

        GameCanvas.drawImageAtScreenCenter(bg);

        if (gallery != null) {
            // The gallery sprite is moved and its sequence set on each call, so one sprite can
            // show any level.
            gallery.setPosition(113, 128);
            gallery.setSequence(index, true);
            gallery.draw(0, 0);
        }

        // With a 240 by 320 screen and a 40-pixel-tall u_6.png: ww = 230, xlf = 5, hd = 320 - 20 -
        // 90 - 5 = 205, ttt = 243.
        final int ww = GameCanvas.getScreenWidth() - 10, hh2 = 90,
                xlf = (GameCanvas.getScreenWidth() - ww) >> 1,
                hd = GameCanvas.getScreenHeight() - (diamond.getHeight() >> 1)
                        - hh2 - 5,
                ttt = hd + 38, hjf = 30;
        GameCanvas.drawWindow(xlf, hd, ww, hh2, true, true);
        GameCanvas.drawOutlinedStringInRect(
                name, xlf, ttt, ww, hjf, GameCanvas.whiteTextColors);

        // 绘制未完成标记
        if (!completed) {
            // The mark is right-anchored at the screen centre minus half the name's width minus 5,
            // so it sits just left of a centred name.
            GameCanvas.drawImage(stay,
                    xlf + (ww >> 1) - (GameCanvas.getStringWidth(name) >> 1) - 5,
                    ttt + 15, Graphics.VCENTER | Graphics.RIGHT);
        }

        // 用户行为动画
        final int byf = -30, ggc = 10, by = 193 + ggc;
        int lx = 0, sa = 6, ops = 2, hs = 4, f = anim % sa;
        if ((f >= 1 && f <= ops) || (f > hs && f <= sa)) lx += 1;
        else if (f > ops && f <= hs) lx += 2;

        // 右侧的上下箭头
        GameCanvas.drawImageRegion(bttomArrow, 0, bttomArrow.getHeight() >> 1, bttomArrow.getWidth(), bttomArrow.getHeight() >> 1,
                GameCanvas.getAnchorFlags(false, true),
                GameCanvas.getScreenWidth() + byf,
                by + lx, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.drawImageRegion(bttomArrow, 0, bttomArrow.getHeight() >> 1, bttomArrow.getWidth(), bttomArrow.getHeight() >> 1,
                GameCanvas.getAnchorFlags(false, false),
                GameCanvas.getScreenWidth() + byf,
                GameCanvas.getScreenHeight() - (diamond.getHeight() >> 1) - ggc - lx,
                Graphics.BOTTOM | Graphics.RIGHT);

        // 点击箭头时选择上一项或下一项
        if (GameCanvas.isPointerInRect(
                GameCanvas.getScreenWidth() + byf - bttomArrow.getWidth(), by + lx,
                bttomArrow.getWidth(), bttomArrow.getHeight() >> 1
            )) {
            // A tap on the top arrow sets selected key 1 and a tap on the bottom one sets 2; the
            // else makes the top arrow win if both rectangles held the pointer.
            GameCanvas.setSelectedKey(1);
        }
        else if (GameCanvas.isPointerInRect(
                GameCanvas.getScreenWidth() + byf - bttomArrow.getWidth(),
                GameCanvas.getScreenHeight() - (diamond.getHeight() >> 1) - ggc - lx - (bttomArrow.getHeight() >> 1),
                bttomArrow.getWidth(), bttomArrow.getHeight() >> 1
        )) {
            GameCanvas.setSelectedKey(2);
        }

        // draw the button icons on the bottom
        drawSoftKeys(diamond, "选择", "返回");
        // The header uses zodiacNames[FortuneTask.currentStage], so currentStage must be a valid
        // index into it.
        GameCanvas.drawOutlinedStringWithColors(
                new StringBuffer().append(FortuneTask.zodiacNames[FortuneTask.currentStage]).append("关卡选择").toString(),
                5, 5, Graphics.TOP | Graphics.LEFT, GameCanvas.highlightTextColors);
    }

    /**
     * Draws the stage result screen: a bordered backdrop, the sign icon filled in proportion to
     * completed levels, the title, score and gem lines, a toast image, and either a progress bar
     * or the soft keys. result selects the sign column in the icon strips.
     */
    protected void drawStageResultFrame(final int result,
                                        final int completedLevels, final int totalLevels,
                                        final String title,
                                        final int score, final String highScoreMessage,
                                        final int coinsAwarded, final int coinsLeft,
                                        final Sprite logo, final int tfp,
                                        final boolean newHighScore) {
        final Image bg = FortuneTask.getImage("/beijing04.png");
        final Image diamond = FortuneTask.getImage("/u_6.png");
        final Image tren = FortuneTask.getImage("/u_8.png");
        final Image zodiac = FortuneTask.getImage("/u_9.png");
        FortuneTask.getImage("/xuetiao.png");

        final String successString = "/u_22.png";
        final Image toast0 = FortuneTask.getImage(successString);
        FortuneTask.getImage("/u_31.png");

        GameCanvas.drawImageAtScreenCenter(bg);

        // The border rectangle is inset 7 pixels from a full-width area that ends 30 above the
        // bottom.
        final int x = 7, w = GameCanvas.getScreenWidth(),
            h = GameCanvas.getScreenHeight() - 30;

        final Image border3 = FortuneTask.getImage("/u_18.png");

        final int wterf = border3.getWidth(), hterf = border3.getHeight(), brd = 0xF5DB8C;
        GameCanvas.setColor(brd);
        GameCanvas.drawRectColor(x, x, w - (x << 1), h - (x << 1), brd);
        // One corner image is reused for all four corners; each call passes a different
        // getAnchorFlags pair and position.
        GameCanvas.drawImageRegion(border3, 0, 0, wterf, hterf, GameCanvas.getAnchorFlags(true, false), 0, 0, 0);
        GameCanvas.drawImageRegion(border3, 0, 0, wterf, hterf, GameCanvas.getAnchorFlags(false, false), w - wterf, 0, 0);
        GameCanvas.drawImageRegion(border3, 0, 0, wterf, hterf, GameCanvas.getAnchorFlags(true, true), 0, h - hterf, 0);
        GameCanvas.drawImageRegion(border3, 0, 0, wterf, hterf, GameCanvas.getAnchorFlags(false, true), w - wterf, h - hterf, 0);

        // sgf centres the title horizontally, and every later text line is left-aligned at the
        // same x.
        final int sgf = (GameCanvas.getScreenWidth() - GameCanvas.getStringWidth(title)) / 2;

        // 按完成进度填充星座图标
        int pheight = tren.getHeight() * completedLevels / totalLevels;
        if (completedLevels >= totalLevels) {
            pheight = tren.getHeight();
        }
        else if (completedLevels <= 0) {
            pheight = 0;
        }

        // The empty icon from u_8.png is drawn bottom-centred at (width / 2, 85).
        GameCanvas.drawImageRegion(tren, result * tren.getWidth() / FortuneTask.zodiacNames.length, 0,
                tren.getWidth() / FortuneTask.zodiacNames.length, tren.getHeight(),
                GameCanvas.getAnchorFlags(false, false), GameCanvas.getScreenWidth() >> 1,
                85, Graphics.BOTTOM | Graphics.HCENTER);
        // The filled icon from u_9.png covers it but only its bottom pheight rows are copied,
        // starting at height - pheight, so the fill rises from the bottom as levels are completed.
        GameCanvas.drawImageRegion(zodiac, result * zodiac.getWidth() / FortuneTask.zodiacNames.length,
                zodiac.getHeight() - pheight,
                zodiac.getWidth() / FortuneTask.zodiacNames.length, pheight,
                GameCanvas.getAnchorFlags(false, false), GameCanvas.getScreenWidth() >> 1,
                85, Graphics.BOTTOM | Graphics.HCENTER);

        GameCanvas.drawColoredString(title, sgf, 100,
                Graphics.VCENTER | Graphics.LEFT, 0xFFFF00);

        // 得分, 新纪录时附加提示
        GameCanvas.drawColoredString(highScoreMessage, sgf, 125,
                Graphics.VCENTER | Graphics.LEFT, 0xff0000);
        // The score is drawn right after the message, at sgf plus the message's pixel width.
        final int strLen = GameCanvas.getStringWidth(highScoreMessage);
        if (newHighScore) {
            GameCanvas.drawColoredString(score + "  新纪录", sgf + strLen, 125,
                    Graphics.VCENTER | Graphics.LEFT, 0xff0000);
        }
        else {
            GameCanvas.drawColoredString(new StringBuffer().append(score).toString(),
                    sgf + strLen, 125,
                    Graphics.VCENTER | Graphics.LEFT, 0xff0000);
        }

        // 每1000分获得一枚宝石
        final int ytt = score / 1000;
        GameCanvas.drawColoredString("得分获得宝石" + ytt + "枚", sgf, 150,
                Graphics.VCENTER | Graphics.LEFT, 0xFFFF00);

        // 本关消耗的宝石
        GameCanvas.drawColoredString("本关消耗宝石" + HudPanel.gemsSpent + "枚", sgf, 175,
                Graphics.VCENTER | Graphics.LEFT, 0xFFFF00);
        // The current-gem line shows FortuneTask.currentLevel plus the gems earned from the score.
        final int oldest = FortuneTask.currentLevel + ytt;
        // 现有宝石
        GameCanvas.drawColoredString("现有宝石" + oldest + "枚", sgf, 200,
                Graphics.VCENTER | Graphics.LEFT, 0xff0000);

        GameCanvas.drawImage(toast0, GameCanvas.getScreenWidth() >> 1, 225, Graphics.TOP | Graphics.HCENTER);

        // 绘制进度条
        final Image b0 = FortuneTask.getImage("/xuetiao.png");
        // The bar is centred 20 pixels above the bottom, and bitmap is the smaller of coinsAwarded
        // and coinsLeft.
        int x2 = (GameCanvas.getScreenWidth() - b0.getWidth()) / 2,
            y2 = GameCanvas.getScreenHeight() - 20,
            bitmap = Math.min(coinsAwarded, coinsLeft);
        if (bitmap > 0) {
            // The top half of xuetiao.png is the track; the bottom half is cropped to width *
            // bitmap / coinsLeft as the fill, so a 100-pixel bar with 3 of 12 draws 25 pixels.
            // When bitmap is exactly 0 the soft keys are drawn instead; a negative bitmap draws
            // neither.
            GameCanvas.drawImageRegion(b0, 0, 0, b0.getWidth(), b0.getHeight() / 2, 0, x2, y2, 0);
            GameCanvas.drawImageRegion(b0, 0, b0.getHeight() - b0.getHeight() / 2,
                    b0.getWidth() * bitmap / coinsLeft, b0.getHeight() / 2, 0, x2, y2, 0);
        }
        else if (bitmap == 0) {
            drawSoftKeys(diamond, "阅读", "继续");
        }
    }

    /**
     * Draws a three-column table from the parallel arrays c1, c2 and c3. Row 0 is the header, and
     * active marks which later rows are unlocked. All arrays must be at least as long as active.
     */
    protected void drawRankingRows(final int anim,
                                   final boolean[] active,
                                   final String[] c1,
                                   final String[] c2, final String[] c3,
                                   final int selectedRow, final int bottomItem) {
        // 背景图片
        final Image bg = FortuneTask.getImage("/beijing01.png");
        final Image bottomArrow = FortuneTask.getImage("/u_6.png");  // 底部的箭头
        final Image stay = FortuneTask.getImage("/u_29.png");
        final Image rewards = FortuneTask.getImage("/u_36.png");

        GameCanvas.drawImageAtScreenCenter(bg);

        final int hhf = 25;
        GameCanvas.drawOutlinedStringInRect(
                StarMenu.fortuneLabels[2], 0, 0,
                GameCanvas.getScreenWidth(), hhf, GameCanvas.highlightTextColors);

        final int x0 = 16, xlf = x0, w0 = x0;
        // Column widths scale from a 240-pixel design width: on 240 they are 70, 50 and 104, with
        // columns starting at x 16, 86 and 136.
        final int w1 = 70 * GameCanvas.getScreenWidth() / 240, x1 = xlf + w1,
            w2 = 50 * GameCanvas.getScreenWidth() / 240,
            x2 = x1 + w2,
            w3 = GameCanvas.getScreenWidth() - w0 - w1 - w2;
        // Row i is drawn at y 25 + 23 * i, 22 pixels tall.
        final int y0 = hhf, hj = 22, height = hj, spacing = 23;

        for (int i = 0; i < active.length; i++) {

            // 第一行是表头
            if (i == 0) {
                GameCanvas.drawOutlinedStringInRect(c1[i], xlf, y0 + i * spacing, w1, hj,
                        GameCanvas.whiteTextColors);
                GameCanvas.drawOutlinedStringInRect(c2[i], x1, y0 + i * spacing, w2, hj,
                        GameCanvas.whiteTextColors);
                GameCanvas.drawOutlinedStringInRect(c3[i], x2, y0 + i * spacing, w3, hj,
                        GameCanvas.whiteTextColors);
            }
            else {
                // 已上锁的项目
                if (!active[i]) GameCanvas.drawImage(stay, xlf, y0 + i * spacing + 11, Graphics.VCENTER | Graphics.RIGHT);
                GameCanvas.drawStringInRect(c1[i], xlf, y0 + i * spacing, w1,
                        height, 0xffffff);
                GameCanvas.drawStringInRect(c2[i], x1, y0 + i * spacing, w2,
                        height, 0xffffff);
                GameCanvas.drawStringInRect(c3[i], x2, y0 + i * spacing, w3,
                        height, 0xffffff);
            }
        }

        // 上下两端的箭头动画
        final int topX = GameCanvas.getScreenWidth() / 2 - 5, bottomX = GameCanvas.getScreenWidth() / 2 - 5;
        final int topY = 20, bottomY = GameCanvas.getScreenHeight() - 20;
        // The top and bottom markers pulse 0 to 2 pixels apart with anim % 3.
        int ongoing = anim % 3;
        GameCanvas.drawImageRegion(
                rewards, 0, 0,
                rewards.getWidth(), rewards.getHeight(),
                GameCanvas.getAnchorFlags(false, true),
                topX, topY - ongoing, 0);
        GameCanvas.drawImage(rewards, bottomX, bottomY + ongoing, 0);

        // draw the button icons on the bottom
        drawSoftKeys(bottomArrow, null, "返回");

    }

    /**
     * Draws the wheel header with thisRowCol as the menu index and a fixed animation tick of 0,
     * then hands items, column and base to GameCanvas.drawMenu.
     */
    protected void showListMenu(final String[] items, final int thisRowCol,
                                final int column,
                                final int base) {
        drawSignHeader(thisRowCol, 0);
        GameCanvas.drawMenu(null, items, column, true, base);
    }

    /**
     * Both backgrounds are fetched through the cache each call; beijing01.png is also used by the
     * sign selector and the ranking table.
     */
    protected void applyBackground() {
        GameCanvas.drawImageAtScreenCenter(FortuneTask.getImage("/beijing01.png"));
    }

    protected void applyBackgroundAlt() {
        GameCanvas.drawImageAtScreenCenter(FortuneTask.getImage("/beijing04.png"));
    }

    // 计算轨道坐标点
    protected int[] projectPoint(int _anOrigin, int _bnOrigin,
                                 int r,
                                 int angleInDeg,
                                 int u, int v) {
        // x = r * cos(a) * sin(u), y = r * sin(a) * cos(v), 16位定点数
        int x = _anOrigin + (r * GameUtil.cos(angleInDeg) * GameUtil.sin(u) >> 16);
        // Shift binds looser than multiplication, so the full product r * sin * cos is shifted by
        // 16 before the origin is added.
        int y = _bnOrigin + (r * GameUtil.sin(angleInDeg) * GameUtil.cos(v) >> 16);

        // A new two-element array { x, y } is returned on each call; the callers feed it straight
        // into Sprite.setPositionFrom.
        return new int[]{ x, y };
    }

    /**
     * Draws the six-slot wheel at rest. menuIndex is the current menu position and animTick drives
     * the bobbing of the centre icon.
     */
    private void drawWheel(int menuIndex, int animTick) {
        // ss moves every star 15 pixels down after projection.
        final int ss = 15;
        // Slot angles are 12 apart; onSelectionChanged wraps the same angles modulo 72. Slot 0 at
        // 18 is the centre item, slot 1 at 30 and slot 2 at 6 carry the neighbours, and slots 3 to
        // 5 only show stars.
        final int[] zodiacAngles = new int[] { 18, 30, 6, 42, 66, 54 };
        // The eight offsets give the centre icon a lift of 20 plus 0, 3, 5, 3, 0, -3, -5, -3, that
        // is 15 to 25 pixels.
        final int[] animOfe = new int[] { 0, 3, 5, 3, 0, -3, -5, -3 };

        final Image icons = FortuneTask.getImage("/u_13.png");
        final Image title = FortuneTask.getImage("/u_14.png");
        FortuneTask.getImage("/u_7.png");
        FortuneTask.getImage("/u_6.png");
        // Both strips hold one row per menuLabels entry; menuIds maps a menu position to the row
        // to copy.
        final int rs = icons.getHeight() / StarMenu.menuLabels.length,
                gkds = title.getHeight() / StarMenu.menuLabels.length;
        // starSprite must exist here. It is created by prepareMenuImage(4) and set to null by
        // releaseMenuImages(4).
        starSprite.setPaused(true);
        starSprite.setVisible(true);
        // 从后往前绘制
        for (int slot = zodiacAngles.length - 1; slot >= 0; slot--) {
            // The star's animation sequence comes from its angle band through quadrantOf.
            int fsd = quadrantOf(zodiacAngles[slot]);
            starSprite.setSequence(fsd, false);

            // Stars lie on an ellipse centred at (width / 2, 2 * height / 3) with radius width /
            // 3, flattened by the fixed tilt angles.
            starSprite.setPositionFrom(projectPoint(GameCanvas.getScreenWidth() / 2,
                    GameCanvas.getScreenHeight() * 2 / 3,
                    GameCanvas.getScreenWidth() / 3, zodiacAngles[slot], tiltU, tiltV));
            starSprite.posY += ss;
            starSprite.draw(0, 0);

            // 前三个位置显示当前项及左右相邻项
            int live = 0;
            int craft;
            switch (slot) {
                case 0:
                    craft = 20 + animOfe[animTick % animOfe.length];
                    break;
                case 1:
                    live = -1;
                    craft = 10;
                    break;
                case 2:
                    live = 1;
                    craft = 10;
                    break;
                default:
                    // continue moves to the next slot, so slots 3 to 5 show a star with no label.
                    continue;
            }
            if (live != 0) {
                // Adding the length before % keeps the index non-negative. When menuIndex is 0 and
                // live is -1, (0 - 1 + n) % n = n - 1, the last entry.
                GameCanvas.drawImageRegion(title, 0,
                        StarMenu.menuIds[(menuIndex + live + StarMenu.menuIds.length) % StarMenu.menuIds.length] * gkds,
                        title.getWidth(), gkds, 0,
                        starSprite.posX,
                        starSprite.posY - craft,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                // Unlike the neighbour rows, menuIndex is not wrapped here, so it must already be
                // a valid index into menuIds.
                GameCanvas.drawImageRegion(icons, 0, StarMenu.menuIds[menuIndex] * rs, icons.getWidth(), rs, 0,
                        starSprite.posX,
                        starSprite.posY - craft,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

    }

    // 绘制菜单转盘及标题
    protected void drawSignHeader(final int menuIndex,
                               final int animTick) {
        // Order matters: the background first, the wheel over it, then the banner on top.
        applyBackground();

        drawWheel(menuIndex, animTick);

        drawTitleBanner();
    }

    /**
     * Maps an angle to one of four sequence numbers. 12 to 24 gives 0; the rest of 0 to 36 gives
     * 1; 49 to 59 gives 3; anything else, including 37 to 48 and 60 up, gives 2. The rest angles
     * 18, 30, 6, 42, 66 and 54 map to 0, 1, 1, 2, 2 and 3.
     */
    private int quadrantOf(int kk) {
        int fsd;

        if (kk >= 12 && kk <= 24) {
            fsd = 0;
        }
        else if (kk >= 0 && kk <= 36) {
            fsd = 1;
        }
        else if (kk > 48 && kk < 60) {
            fsd = 3;
        }
        else {
            fsd = 2;
        }

        return fsd;
    }

    private void drawTitleBanner() {
        // The title is centred 25 pixels from the top, and the stage label goes 5 pixels below it,
        // right-aligned 10 pixels from the right edge.
        final Image title = FortuneTask.getImage("/u_33.png");
        final Image bookshelf = FortuneTask.getImage("/u_32.png");

        final int iconY = 25;
        final int y = iconY + title.getHeight() + 5, x = GameCanvas.getScreenWidth() - 10;
        GameCanvas.drawImage(title, GameCanvas.getScreenWidth() >> 1, iconY,
                Graphics.TOP | Graphics.HCENTER);

        // u_32.png is split into 12 equal rows and currentStage picks one: a 360-pixel-tall image
        // gives 30-pixel rows, and stage 4 copies from y 120.
        int sbl = bookshelf.getHeight() / 12;
        GameCanvas.drawImageRegion(bookshelf, 0, FortuneTask.currentStage * sbl, bookshelf.getWidth(), sbl,
                GameCanvas.getAnchorFlags(false, false),
                x,
                y,
                Graphics.RIGHT | Graphics.TOP);
    }

    public void drawScore(int frame, int score) {
        // The label image is right-anchored 2 pixels left of the screen centre, and the digits are
        // left-anchored 2 pixels right of it, both just above the bottom edge.
        GameCanvas.drawImage(FortuneTask.getImage("/u_39.png"), GameCanvas.getScreenWidth() / 2 - 2,
                GameCanvas.getScreenHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.drawNumber(FortuneTask.getImage("/u_38.png"),
                new StringBuffer().append(score).toString(),
                6, 7, 7, GameCanvas.getScreenWidth() / 2 + 2, GameCanvas.getScreenHeight() - 7,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Plays a six-frame turn of the wheel for a selection change and presents each frame itself
     * with repaintNow, so it blocks until the turn is shown. Uses starSprite, so
     * prepareMenuImage(4) must have run.
     */
    protected void onSelectionChanged(final int oldIndex,
                                      final int newIndex) {
        final int ss = 15;
        final int[] zodiacAngles = new int[] { 18, 30, 6, 42, 66, 54 };

        final Image title = FortuneTask.getImage("/u_14.png");
        final int gkds = title.getHeight() / StarMenu.menuLabels.length;

        // Each entry is the total offset from the rest angles, not a per-frame step: the wheel
        // turns to 15 and settles back to 12, one slot spacing, on the last frame.
        final int[] angleDelta = new int[] { 3, 6, 9, 12, 15, 12 };    // 每帧旋转的角度

        for (int jj = 0; jj < angleDelta.length; jj++) {

            // The whole scene is redrawn from the background on every frame, since nothing from
            // the previous frame is kept.
            applyBackground();

            drawTitleBanner();

            starSprite.setPaused(true);
            starSprite.setVisible(true);

            int dir = -1;
            // dir is +1 when the selection moved forward by one, or when the new index is more
            // than one below the old index (for example 5 to 0, a wrap forward). Every other change
            // rotates backward.
            if (newIndex == oldIndex + 1 || newIndex + 1 < oldIndex) dir = 1;

            // 从后往前绘制
            for (int slot = zodiacAngles.length - 1; slot >= 0; slot--) {
                // Adding 72 before the modulo keeps the result non-negative. Slot 2 turning back
                // by 15 gives 6 - 15 = -9, then 63; slot 4 turning forward gives 66 + 15 + 72 =
                // 153, then 9.
                int angle = zodiacAngles[slot] + angleDelta[jj] * dir;
                angle += 72;
                int pos = angle % 72;

                // 根据当前角度确定动画
                int fsd = quadrantOf(pos);
                starSprite.setSequence(fsd, false);

                starSprite.setPositionFrom(projectPoint(GameCanvas.getScreenWidth() / 2,
                        GameCanvas.getScreenHeight() * 2 / 3, GameCanvas.getScreenWidth() / 3,
                        pos, tiltU, tiltV));
                starSprite.posY += ss;
                starSprite.draw(0, 0);

                // 绘制项目名称
                if (pos != 0 && pos <= 36) {
                    final int lift = 10;
                    // Labels are computed from the index before the change, so the turning wheel
                    // still shows the old index's arrangement.
                    int prev = newIndex - dir;
                    int iconTail;
                    // Odd slots count back from prev and even slots count forward by (slot + 1) /
                    // 2: slot 0 is prev, slot 1 prev - 1, slot 2 prev + 1, slot 3 prev - 2, slot 4
                    // prev + 2, slot 5 prev - 3.
                    if (slot % 2 == 1) iconTail = prev - (slot + 1) / 2;
                    else iconTail = prev + (slot + 1) / 2;

                    // Out-of-range neighbours wrap round the wheel, as drawWheel wraps them.
                    iconTail = (iconTail + StarMenu.menuIds.length) % StarMenu.menuIds.length;

                    GameCanvas.drawImageRegion(
                            title,
                            0,
                            StarMenu.menuIds[iconTail] * gkds,
                            title.getWidth(),
                            gkds,
                            0,
                            starSprite.posX,
                            starSprite.posY - lift, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            GameCanvas.repaintNow();

            // Paces the six frames; without it the turn would run as fast as drawing allows.
            FortuneTask.limitFrameRate();

        }

    }

    /**
     * Evicts the cached images for one status group. With ffd true, each case falls through into
     * the next, so the chain 4, 5, 2, 1, 3, 8, 0 runs to the end at case 0's break. Cases 6 and 7
     * stand alone.
     */
    protected void releaseMenuImages(final int status, final boolean ffd) {
        switch (status) {
            case 4:
                for (int i = 0; i < FortuneTask.backgroundImages.length; i++) {
                    FortuneTask.removeCachedImage(FortuneTask.backgroundImages[i]);
                }
                FortuneTask.removeCachedImage("/xingkong_final.png");
                FortuneTask.removeCachedImage("/u_13.png");
                FortuneTask.removeCachedImage("/u_14.png");
                FortuneTask.removeCachedImage("/u_32.png");
                FortuneTask.removeCachedImage("/u_33.png");
                // The sprite is released and nulled, so drawWheel and onSelectionChanged need
                // prepareMenuImage(4) again before they run.
                if (starSprite != null) {
                    starSprite.release();
                    starSprite = null;
                }
                if (!ffd) {
                    break;
                }
            case 5:
                for (int i = 0; i < FortuneTask.zodiacNames.length; i++) {
                    FortuneTask.removeCachedImage(
                            new StringBuffer().append("/").append(FortuneTask.zodiacPinyin[i]).append(".png").toString());
                }
                FortuneTask.removeCachedImage("/u_8.png");
                FortuneTask.removeCachedImage("/u_6.png");
                FortuneTask.removeCachedImage("/u_7.png");
                if (!ffd) {
                    break;
                }
            case 2:
                FortuneTask.removeCachedImage("/u_6.png");
                if (!ffd) {
                    break;
                }
            case 1:
                FortuneTask.removeCachedImage("/u_7.png");
                FortuneTask.removeCachedImage("/u_6.png");
                FortuneTask.removeCachedImage("/u_25.png");
                FortuneTask.removeCachedImage("/u_30.png");
                FortuneTask.removeCachedImage("/u_29.png");
                if (!ffd) {
                    break;
                }
            // On its own, status 3 evicts nothing; with ffd it only passes on to case 8.
            case 3:
                if (!ffd) {
                    break;
                }
            case 8:
                FortuneTask.removeCachedImage("/u_29.png");
                if (!ffd) {
                    break;
                }
            // Case 0 ends every fall-through chain, and its break is reached both when called
            // directly and when arriving from above.
            case 0:
                // 选择星座的背景
                FortuneTask.removeCachedImage(FortuneTask.backgroundImages[0]);
                for (int i = 0; i < FortuneTask.zodiacPinyin.length; i++) {
                    FortuneTask.removeCachedImage(
                            new StringBuffer().append("/").append(FortuneTask.zodiacPinyin[i]).append(".png").toString());
                }
                FortuneTask.removeCachedImage("/u_8.png");
                FortuneTask.removeCachedImage("/u_9.png");
                FortuneTask.removeCachedImage("/u_6.png");
                FortuneTask.removeCachedImage("/u_7.png");
                break;
            // Evicts the images drawLevelPanel fetches.
            case 6:
                FortuneTask.removeCachedImage("/beijing03.png");
                FortuneTask.removeCachedImage("/u_29.png");
                FortuneTask.removeCachedImage("/u_6.png");
                FortuneTask.removeCachedImage("/u_7.png");
                break;
            // Evicts the main images drawStageResultFrame fetches.
            case 7:
                FortuneTask.removeCachedImage("/beijing04.png");
                FortuneTask.removeCachedImage(FortuneTask.backgroundImages[2]);
                FortuneTask.removeCachedImage("/u_22.png");
                FortuneTask.removeCachedImage("/u_6.png");
                FortuneTask.removeCachedImage("/u_8.png");
                FortuneTask.removeCachedImage("/u_9.png");
                FortuneTask.removeCachedImage("/xuetiao.png");
                break;
            default:
                break;
        }
    }

    /**
     * Loads a screen's images into the cache with the same fall-through chain as releaseMenuImages.
     * The showTip arguments rise as each group finishes.
     */
    protected void prepareMenuImage(final int status, final boolean ffd) {
        // With ffd true from status 4 the progress tips run 10 to 90 in rising order through the
        // whole chain. Calling status 0 on its own shows 30, 60 and 80 instead.
        switch (status) {
            case 4:
                FortuneTask.getImage("/u_13.png");
                FortuneTask.getImage("/u_32.png");
                FortuneTask.showTip(10);
                FortuneTask.getImage("/u_14.png");
                FortuneTask.getImage("/u_33.png");
                FortuneTask.showTip(20);
                FortuneTask.getImage("/beijing01.png");
                FortuneTask.showTip(30);
                // Every entry of backgroundImages is loaded, covering the backgrounds the sign
                // pages pick by index.
                for (int i = 0; i < FortuneTask.backgroundImages.length; i++) {
                    FortuneTask.getImage(FortuneTask.backgroundImages[i]);
                }
                FortuneTask.showTip(40);
                // Created only when absent, so repeated calls reuse the one sprite until
                // releaseMenuImages(4) releases it.
                if (starSprite == null) starSprite = new Sprite("/liumangxing", 0, true);
                if (!ffd) {
                    break;
                }
            // Loads the sign images and strips that drawSignSelector and drawSignSelect use.
            case 5:
                for (int i = 0; i < FortuneTask.zodiacNames.length; i++) {
                    FortuneTask.getImage(new StringBuffer().append("/").append(FortuneTask.zodiacPinyin[i]).append(".png").toString());
                }
                FortuneTask.showTip(50);
                FortuneTask.getImage("/u_8.png");
                FortuneTask.getImage("/u_6.png");
                FortuneTask.getImage("/u_7.png");
                FortuneTask.showTip(60);
                if (!ffd) {
                    break;
                }
            case 2:
                FortuneTask.getImage("/u_6.png");
                FortuneTask.showTip(70);
                if (!ffd) {
                    break;
                }
            // Loads the locked image and star icons that drawSignDetail uses.
            case 1:
                FortuneTask.getImage("/u_7.png");
                FortuneTask.getImage("/u_6.png");
                FortuneTask.getImage("/u_25.png");
                FortuneTask.getImage("/u_30.png");
                FortuneTask.getImage("/u_29.png");
                FortuneTask.showTip(80);
                if (!ffd) {
                    break;
                }
            case 3:
                if (!ffd) {
                    break;
                }
            case 8:
                FortuneTask.getImage("/u_29.png");
                if (!ffd) {
                    break;
                }
            case 0:
                // 选择星座的背景
                FortuneTask.getImage(FortuneTask.backgroundImages[0]);
                // The intermediate tips are shown only when status 0 is loaded on its own; in a
                // fall-through chain they would drop the progress back below the 80 already shown.
                if (!ffd) FortuneTask.showTip(30);
                // 12个图标
                for (int i = 0; i < FortuneTask.zodiacPinyin.length; i++) {
                    FortuneTask.getImage(
                            new StringBuffer().append("/").append(FortuneTask.zodiacPinyin[i]).append(".png").toString());
                }
                if (!ffd) FortuneTask.showTip(60);
                else FortuneTask.showTip(90);

                FortuneTask.getImage("/u_8.png");
                FortuneTask.getImage("/u_9.png");

                if (!ffd) FortuneTask.showTip(80);
                // 底部的箭头
                FortuneTask.getImage("/u_6.png");
                // 两边的箭头
                FortuneTask.getImage("/u_7.png");
                break;
            // Loads the images drawLevelPanel uses, with its own 20 to 80 progress.
            case 6:
                FortuneTask.getImage("/beijing03.png");
                FortuneTask.showTip(20);
                FortuneTask.getImage("/u_29.png");
                FortuneTask.showTip(40);
                FortuneTask.getImage("/u_6.png");
                FortuneTask.showTip(60);
                FortuneTask.getImage("/u_7.png");
                FortuneTask.showTip(80);
                break;
            // Loads the images drawStageResultFrame uses, with its own 20 to 90 progress.
            case 7:
                FortuneTask.getImage("/beijing04.png");
                FortuneTask.showTip(20);
                FortuneTask.getImage(FortuneTask.backgroundImages[2]);
                FortuneTask.showTip(40);
                FortuneTask.getImage("/u_8.png");
                FortuneTask.getImage("/u_22.png");
                FortuneTask.showTip(60);
                FortuneTask.getImage("/u_9.png");
                FortuneTask.showTip(80);
                FortuneTask.getImage("/u_6.png");
                FortuneTask.getImage("/xuetiao.png");
                FortuneTask.showTip(90);
                break;
            default:
                break;
        }
    }
}
