import javax.microedition.lcdui.Image;

/**
 * Bottom-of-screen HUD. ticksUsed counts up each tick toward a per-mode limit, level steps are
 * raised through GameLevel.updateStep, and pending bonus drains into score.
 */
public class HudPanel {
    /**
     * One row per GameLevel.mode from 0 to 12, holding {tickLimit, refundPercent, timeLimit}.
     * reset() throws for a mode outside that range.
     */
    private static final int[][] levelParams = {{400, 15, 300}, {400, 15, 300}, {400,
            15, 300}, {300, 15, 300}, {300, 15, 300}, {300, 15, 300}, {200, 15,
            300}, {200, 15, 300}, {200, 15, 300}, {200, 15, 300}, {200, 15,
            300}, {200, 15, 300}, {800, 15, 300}};
    /**
     * Weights are in tenths. Combos 0 to 5 index this array directly; higher combos use the last
     * three entries.
     */
    private static final int[] scoreWeights = {0, 10, 15, 18, 20, 23, 25, 30,
            40};
    /**
     * Vertical bob of the combo label for each effect tick. Its length, 12, is also the tick at
     * which blinking stops, so comboTicks stays a valid index while blinking.
     */
    private static final int[] bobOffsets = {5, 20, 19, 17, 19, 20, 19, 18,
            16, 13, 8, 1};
    private static int barY = 0;
    private static int barX = 0;
    private static int panelY = 0;
    private static int panelX = 0;
    public static int score = 0;
    private static int stepDelay = -1;
    private static int delayedStep = 0;
    public static int gemsSpent = 0;
    public static int ticksUsed = 0;
    public static int tickLimit = 200;
    public static int idleTicks = 0;
    public static int comboTicks = 0;
    private boolean hintShown = false;
    private int refundPercent = 15;
    private int timeLimit = 300;
    private int pendingBonus = 0;
    private boolean comboActive = false;
    private Sprite effectSprite = null;
    public int combo = 0;
    public static boolean boosted = false;
    private boolean running = true;
    private boolean blinking = false;

    private void reset() {
        barY = GameCanvas.getScreenHeight() - 32;
        panelY = GameCanvas.getScreenHeight() - 30;
        barX = 20;
        panelX = GameCanvas.getScreenWidth() - 100;
        hintShown = false;
        comboActive = false;
        tickLimit = levelParams[GameLevel.mode][0];
        refundPercent = levelParams[GameLevel.mode][1];
        timeLimit = levelParams[GameLevel.mode][2];
        pendingBonus = 0;
        combo = 0;
        running = true;
        stepDelay = -1;
        score = 0;
        boosted = false;
    }

    public void onEvent(int event, int flag) {
        // Any nonzero flag makes the event a no-op.
        if (flag != 0) {
            return;
        }
        switch (event) {
            case 0:
                reset();
                break;
            case 1:
                ticksUsed = 0;
                idleTicks = 0;
                comboTicks = 0;
                break;
            case 3:
                // Countdown fires updateStep(delayedStep, 1) on the tick it reaches 0. It then
                // drops to -1 and stays idle.
                if (stepDelay >= 0) {
                    stepDelay--;
                    if (stepDelay == 0) {
                        GameLevel.instance.updateStep(delayedStep, 1);
                    }
                }
                // Bonus moves into score one point per tick, so the score counts up visibly.
                if (pendingBonus > 0) {
                    score++;
                    pendingBonus--;
                    // In mode 11, reaching 3600 flushes the rest at once and schedules step 10
                    // after 10 ticks, the same as event 21.
                    if (score >= 3600 && GameLevel.mode == 11) {
                        stepDelay = 10;
                        running = false;
                        score += pendingBonus;
                        pendingBonus = 0;
                        delayedStep = 10;
                    }
                }
                // Once stopped, ticksUsed and the idle and combo timers freeze, but the bonus drain
                // above keeps running.
                if (!running) {
                    break;
                }
                // Past tickLimit, step 5 is raised on every tick until ticksUsed is lowered or
                // reset.
                ticksUsed++;
                if (ticksUsed > tickLimit) {
                    GameLevel.instance.updateStep(5, 1);
                }
                if (!hintShown) {
                    idleTicks++;
                    // More than 150 ticks without event 4 raise step 4.
                    if (idleTicks > 150) {
                        GameLevel.instance.updateStep(4, 1);
                    }
                }
                if (comboActive) {
                    comboTicks++;
                    // The effect lasts 40 ticks; drawEffect moves its marker across the full width
                    // in that span.
                    if (comboTicks > 40) {
                        GameLevel.instance.updateStep(7, 1);
                    }
                    if (comboTicks >= bobOffsets.length) {
                        blinking = false;
                    }
                }
                break;
            case 4:
                hintShown = true;
                break;
            case 5:
                running = false;
                break;
            case 6:
                comboActive = true;
                comboTicks = 0;
                blinking = true;
                idleTicks = 0;
                // Knocks ticksUsed back by a share of tickLimit, which delays step 5. For example,
                // 400 * 15 / 100 = 60.
                ticksUsed -= tickLimit * refundPercent / 100;
                if (ticksUsed < 0) {
                    ticksUsed = 0;
                }
                combo++;
                break;
            case 7:
                comboActive = false;
                combo = 0;
                break;
            case 9:
                hintShown = false;
                idleTicks = 0;
                break;
            case 11:
                pendingBonus += computeReward(combo);
                break;
            case 12:
                running = false;
                break;
            case 13:
                running = false;
                break;
            case 14:
            case 15:
                running = true;
                break;
            case 18:
                // boosted is cleared only by reset(), so tickLimit doubles at most once per level
                // start.
                if (!boosted) {
                    tickLimit *= 2;
                    ticksUsed = 0;
                    idleTicks = 0;
                    comboTicks = 0;
                    boosted = true;
                    hintShown = false;
                }
                break;
            case 19:
                // Adds 10 per slot, then moves all but 20 straight into score; the last 20
                // still count up per tick. For example, 6 slots with no prior bonus give 60: 40 at
                // once and 20 drained.
                pendingBonus += GameField.bombedCells.length * 10;
                ticksUsed = 0;
                comboTicks = 0;
                idleTicks = 0;
                hintShown = false;
                score += pendingBonus - 20;
                pendingBonus = 20;
                break;
            case 21:
                // Flushes the remaining bonus into the score and raises step 10 after a 10-tick
                // delay.
                stepDelay = 10;
                running = false;
                score += pendingBonus;
                pendingBonus = 0;
                delayedStep = 10;
                break;
        }
    }

    /**
     * Reward = cursor value * weight / 10. Value 100 with combo 3 gives 180; with combo 25 it
     * gives 400. count must not be negative.
     */
    private int computeReward(int count) {
        int value = GameLevel.field.getValue();
        if (count > 20) {
            return value * scoreWeights[scoreWeights.length - 1] / 10;
        }
        if (count > 10) {
            return value * scoreWeights[scoreWeights.length - 2] / 10;
        }
        if (count > 5) {
            return value * scoreWeights[scoreWeights.length - 3] / 10;
        }
        return value * scoreWeights[count] / 10;
    }

    public void render(int frame) {
        FortuneTask.boardView.drawScore(frame, score);
        drawBar(frame);
        drawEffect(frame);
    }

    private void drawBar(int frame) {
        // The top half of the image is the empty bar, the bottom half the fill.
        Image image = FortuneTask.getImage("/xuetiao.png");
        int min = Math.min(tickLimit - ticksUsed, tickLimit);
        GameCanvas.drawImageRegion(image, 0, 0, image.getWidth(), image
                .getHeight() / 2, 0, barX, barY, 0);
        // Fill width is proportional to tickLimit - ticksUsed; tickLimit 300 with ticksUsed 150
        // fills half. At or below one third, the fill shows on 4 of every 8 frames.
        if (min > tickLimit / 3 || (frame & 7) > 3) {
            GameCanvas.drawImageRegion(image, 0, image.getHeight() - image
                    .getHeight() / 2, image.getWidth() * min / tickLimit, image
                    .getHeight() / 2, 0, barX, barY, 0);
        }
    }

    private void drawEffect(int frame) {
        if (comboActive) {
            // Built once on first use, then reused.
            if (effectSprite == null) {
                effectSprite = new Sprite("/u_28", 0, true);
                effectSprite.setPaused(true);
                effectSprite.setVisible(true);
                effectSprite.looping = true;
                effectSprite.setSequence(1, true);
            }
            Image effectImage = effectSprite.animation.image;
            GameCanvas.drawImageRegion(effectImage, 0, 0, effectImage
                    .getWidth(), 8, 0, panelX, panelY, 0);
            // comboTicks * width / 40 puts the marker at the right edge on tick 40.
            effectSprite
                    .setPosition(
                            panelX + comboTicks * effectImage.getWidth()
                                    / 40, panelY + 4);
            effectSprite.draw(0, 0);
            effectSprite.advanceFrame();
            if (blinking) {
                Image image = FortuneTask.getImage("/u_17.png");
                Image labelImage = FortuneTask.getImage("/u_16.png");
                GameCanvas.drawImage(image, panelX + 5, panelY + 8
                        - bobOffsets[comboTicks], 0);
                GameCanvas.drawNumber(labelImage, new StringBuffer().append(
                        combo).toString(), 18, 23, 20, panelX + 10
                        + image.getWidth(), panelY + 12
                        - bobOffsets[comboTicks], 0);
            }
        }
    }
}
