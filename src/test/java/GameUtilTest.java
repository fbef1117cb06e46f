/*
 * Tests GameUtil's text wrapping, its clamping and wrapping of numbers, the error screen for a
 * missing image, and the level picker. The last two run on the emulator's thread while this thread
 * presses keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameUtilTest {
    /**
     * Set by the picker on the emulator thread and read after join.
     */
    int level;

    @Before
    public void setUp() {
        Emulator.start();
    }

    @Test
    public void wrapTextBreaksAtTheSeparatorAndWhereALineWouldOverrunTheWidth() {
        // Each separator breaks the line, so "ab| |cd" gives three lines with a blank middle one,
        // even though all of it fits in 200.
        String[] lines = GameUtil.wrapText("ab| |cd", '|', 200);
        assertEquals(3, lines.length);
        assertEquals("ab", lines[0]);
        assertTrue(GameUtil.isBlank(lines[1]));
        assertEquals("cd", lines[2]);

        String story = FortuneTask.storyLines[0][0];
        // A third of the story's width forces at least three lines. Joining them gives the story
        // back, so breaking neither drops nor adds a character.
        int width = GameCanvas.getStringWidth(story) / 3;
        lines = GameUtil.wrapText(story, '|', width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameCanvas.getStringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertTrue(lines.length >= 3);
        assertEquals(story, joined.toString());
    }

    @Test
    public void clampKeepsWithinEitherOrderOfBoundsAndWrapJumpsToTheOtherEnd() {
        assertEquals(0, GameUtil.clamp(-5, 0, 11));
        assertEquals(11, GameUtil.clamp(12, 0, 11));
        // With the bounds given high first, clamp still keeps the value between 0 and 80.
        assertEquals(80, GameUtil.clamp(95, 80, 0));
        assertEquals(0, GameUtil.clamp(-20, 80, 0));
        assertEquals(30, GameUtil.clamp(30, 80, 0));
        // wrap sends 3, past the top of 0..2, to 0, and sends -1 to 2.
        assertEquals(0, GameUtil.wrap(3, 0, 2));
        assertEquals(2, GameUtil.wrap(-1, 0, 2));
        assertEquals(1, GameUtil.wrap(1, 0, 2));
    }

    @Test
    public void aMissingImageShowsTheErrorScreenInsteadOfCrashing() {
        Emulator.run(new Runnable() {
            public void run() {
                try {
                    FortuneTask.getImage("/missing.png");
                } catch (NullPointerException e) {
                    // the image cache takes no null once the player has left the error screen
                }
            }
        });
        Emulator.waitIn("StarMenu.showErrorLog");
        // After a pause the game is still inside loadImage, so the error screen waits within the
        // image load instead of returning from it.
        Emulator.sleep(300);
        assertTrue(Emulator.in("StarMenu.loadImage"));
        Emulator.pressUntilOut(Emulator.LEFT_SOFT, "StarMenu.showErrorLog");
        Emulator.join();
    }

    @Test
    public void theLevelPickerListsTheLevelsByNameAndRefusesOnesNotOpen() {
        assertEquals("第1关", GameUtil.levelNames[0][0]);
        assertEquals("无限关", GameUtil.levelNames[5][11]);
        FortuneTask.currentStage = 0;
        // With progress 1 on stage 0, two presses down reach a closed level, so fire shows a
        // message. One press up and fire then return 1.
        FortuneTask.levelProgress[0] = 1;
        Emulator.run(new Runnable() {
            public void run() {
                level = FortuneTask.boardView.selectLevel(0);
            }
        });
        Emulator.sleep(1000);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.join();
        assertEquals(1, level);
    }
}
