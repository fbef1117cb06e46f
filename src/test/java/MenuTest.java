/*
 * Drives the main menu's wheel, the fortune screens and the star-sign story and ranking screens on
 * the emulator by key presses. It also checks the daily fortune table directly. setUp marks the
 * game running, sets stage and currentLevel to 0 and closes all 12 sign slots, and each test ends
 * the emulator afterwards. runFortune opens the fortune screen on the emulator's thread and waits
 * out its fade-in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The main menu's wheel and the screens it opens, run by the game's own StageMenuScreen.
 */
public class MenuTest {

    @Before
    public void setUp() {
        Emulator.start();
        FortuneTask.running = true;
        FortuneTask.currentStage = 0;
        FortuneTask.currentLevel = 0;
        for (int i = 0; i < 12; i++) {
            FortuneTask.slotFilled[i] = false;
        }
    }

    @After
    public void tearDown() {
        Emulator.end();
    }

    void runFortune() {
        Emulator.run(new Runnable() {
            public void run() {
                FortuneTask.boardView.runFortune();
            }
        });
        Emulator.sleep(Emulator.FADE_IN);
    }

    @Test
    public void theWheelTurnsAndFireOpensTheItemUnderItUpToExit() {
        // One step right and fire opens the fortune menu. Further turns open two scrolling lists
        // and then exit, which stops the game.
        Emulator.runMainMenu();
        Emulator.turnWheel(Emulator.RIGHT, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.runFortuneMenu");
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.runFortuneMenu");

        Emulator.turnWheel(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.showScrollList");
        Emulator.press(Emulator.DOWN, 3);
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.showScrollList");
        Emulator.turnWheel(Emulator.RIGHT, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.showScrollList");
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.showScrollList");

        Emulator.turnWheel(Emulator.RIGHT, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.join();
        assertFalse(FortuneTask.running);
    }

    @Test
    public void theFirstFortuneIsAFreeLookAtEverySignAndIsThenUsedUp() {
        // extraFlag false marks the free look as unused. Afterwards the flag is set, and loadGame
        // reads it back from the save.
        FortuneTask.extraFlag = false;
        runFortune();
        Emulator.pressToLeave(Emulator.KEY_0, "StarMenu.showNotice");
        // a category change slides the page over five frames that read no keys
        Emulator.press(Emulator.RIGHT);
        Emulator.sleep(1500);
        Emulator.press(Emulator.DOWN);
        // The picker is left by fire with no purchase question in between, unlike in the next
        // test.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.chooseStarSign");
        Emulator.press(Emulator.DOWN, 3);
        Emulator.pressToLeave(Emulator.FIRE, "StarMenu.chooseStarSign");
        Emulator.sleep(2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.join();
        assertTrue(FortuneTask.extraFlag);
        FortuneTask.extraFlag = false;
        FortuneTask.instance.loadGame();
        assertTrue(FortuneTask.extraFlag);
    }

    @Test
    public void afterTheFreeLookAClosedSignAsksForAPurchaseThatFailsUnpaid() {
        // With the free look used up, picking a closed sign asks for a purchase. The confirmed
        // charge fails with a message, and the picker comes back with slot 1 still closed and
        // currentLevel still 0.
        FortuneTask.extraFlag = true;
        runFortune();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.chooseStarSign");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.confirmDialog");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.sleep(300);
        assertTrue(Emulator.in("StarMenu.chooseStarSign"));
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.chooseStarSign");
        Emulator.sleep(2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.join();
        assertFalse(FortuneTask.slotFilled[1]);
        assertEquals(0, FortuneTask.currentLevel);
    }

    @Test
    public void theStarsMenuOpensEverySignsStoryAndTheRanking() {
        // Sign 0 has 12 levels of progress and sign 1 none; the story screen opens for both.
        FortuneTask.levelProgress[0] = 12;
        FortuneTask.levelProgress[1] = 0;
        Emulator.runMainMenu();
        Emulator.turnWheel(Emulator.RIGHT, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.runFortuneMenu");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.chooseStarSign");
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.drawStarStory");
        Emulator.sleep(500);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.drawStarStory");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.drawStarStory");
        Emulator.sleep(500);
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.drawStarStory");
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.chooseStarSign");

        // One step below the signs entry, fire opens the ranking.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.showRanking");
        Emulator.press(Emulator.DOWN, 3);
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.showRanking");
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.runFortuneMenu");
        Emulator.turnWheel(Emulator.RIGHT, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.join();
    }

    @Test
    public void theDailyFortuneTableFollowsTheDayNumber() {
        // Days since the epoch, in UTC. With day 20000, category 2 and offset 3, the index is
        // 20000 + 28 + 3 = 20031. Luck and text pick are then the entries at 20031 modulo each
        // array's length.
        long day = System.currentTimeMillis() / (1000L * 3600 * 24);
        int[][][] table = FortuneTask.buildStarTable();
        for (int sign = 0; sign < 12; sign++) {
            for (int category = 0; category < 3; category++) {
                long index = day + 14 * category + FortuneTask.signOffsets[sign];
                int luck = table[sign][category][0];
                assertEquals(FortuneTask.starLevels[(int) (index % FortuneTask.starLevels.length)], luck);
                assertEquals(FortuneTask.textPicks[(int) (index % FortuneTask.textPicks.length)], table[sign][category][1]);
                // Luck must also be a valid index into healthTexts.
                assertTrue(luck >= 0 && luck < FortuneTask.healthTexts.length);
            }
        }
    }
}
