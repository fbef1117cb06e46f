/*
 * Runs the purchase paths on the emulator: the sign picker reached from the main menu, and
 * StarMenu.purchaseTheme and purchaseFeature called on the emulator's thread. Keys are pressed at
 * each confirm dialog and message. Every confirmed charge here fails unpaid, and the tests check
 * gems (currentLevel), open slots and what loadGame restores. setUp marks the game running and
 * past the first start and the trial, and closes all 12 slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Themes cost gems; gems and the first theme are charged by SMS, which MicroEmulator never sends.
 */
public class PurchaseTest {
    /**
     * Result of the purchase call, set on the emulator thread and read after join.
     */
    boolean bought;

    @Before
    public void setUp() {
        Emulator.start();
        FortuneTask.running = true;
        FortuneTask.firstStart = false;
        FortuneTask.paused = true;
        for (int i = 0; i < 12; i++) {
            FortuneTask.slotFilled[i] = false;
        }
    }

    @After
    public void tearDown() {
        Emulator.end();
    }

    /**
     * A theme of 0 or more buys that theme, while -1 buys the given feature instead. The method
     * returns once the first confirm dialog is up.
     */
    void purchase(final int theme, final int feature) {
        Emulator.run(new Runnable() {
            public void run() {
                bought = theme >= 0 ? StarMenu.purchaseTheme(theme) : StarMenu.purchaseFeature(feature);
            }
        });
        Emulator.waitIn("StarMenu.confirmDialog");
    }

    @Test
    public void rechoosingAThemeIsFreeUntilOneIsOpenThenCosts99GemsAndIsSaved() {
        // While no slot is open, picking sign 1 just switches stage: gems stay 120 and the slot
        // stays closed.
        FortuneTask.currentStage = 0;
        FortuneTask.currentLevel = 120;
        Emulator.runMainMenu();
        Emulator.turnWheel(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.selectSign");
        Emulator.press(Emulator.RIGHT);
        Emulator.pressToLeave(Emulator.FIRE, "StarMenu.selectSign");
        assertEquals(1, FortuneTask.currentStage);
        assertEquals(120, FortuneTask.currentLevel);
        assertFalse(FortuneTask.slotFilled[1]);

        // With slot 0 open, the next pick, sign 2, asks for confirmation and, once confirmed,
        // costs 99 gems.
        FortuneTask.slotFilled[0] = true;
        Emulator.sleep(Emulator.FADE_IN);
        Emulator.turnWheel(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.selectSign");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.confirmDialog");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.pressToLeave(Emulator.LEFT_SOFT, "StarMenu.selectSign");
        Emulator.sleep(Emulator.FADE_IN);
        Emulator.turnWheel(Emulator.RIGHT, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.join();

        // State is changed before loadGame so that the checks read the save: stage 2, 120 - 99 =
        // 21 gems and slot 2 open.
        FortuneTask.currentStage = 0;
        FortuneTask.currentLevel = 0;
        FortuneTask.slotFilled[2] = false;
        FortuneTask.instance.loadGame();
        assertEquals(2, FortuneTask.currentStage);
        assertEquals(21, FortuneTask.currentLevel);
        assertTrue(FortuneTask.slotFilled[2]);
    }

    @Test
    public void shortOfGemsTheThemeOffersTheGemPurchaseWhichFailsAndOpensNothing() {
        // 50 gems are short of 99, so buying theme 3 shows a message and then offers the gem
        // purchase, whose confirmed charge fails.
        FortuneTask.slotFilled[0] = true;
        FortuneTask.currentLevel = 50;
        purchase(3, 0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.confirmDialog");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.join();
        assertFalse(bought);
        assertEquals(50, FortuneTask.currentLevel);
        assertFalse(FortuneTask.slotFilled[3]);
    }

    @Test
    public void aConfirmedChargeFailsUnpaidAndADeclinedOneIsNotSent() {
        FortuneTask.currentLevel = 5;
        // Feature 0, confirmed with the left soft key, fails unpaid and leaves the current slot
        // closed. Feature 1, declined with the right soft key, also ends in a message. Neither
        // buys anything or changes the 5 gems.
        purchase(-1, 0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.join();
        assertFalse(bought);
        assertFalse(FortuneTask.slotFilled[FortuneTask.currentStage]);
        assertEquals(5, FortuneTask.currentLevel);

        purchase(-1, 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitIn("StarMenu.showMessage");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.join();
        assertFalse(bought);
        assertEquals(5, FortuneTask.currentLevel);
    }
}
