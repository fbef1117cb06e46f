/*
 * Checks that a save survives a restart: FortuneTask fields are set to distinct values, written
 * with saveGame(2), overwritten with opposite values, and constructing a GameScreen is expected to
 * bring the saved values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveGameTest {

    @Test
    public void progressSavedToTheRecordStoreIsReadBackByTheNextStart() {
        Emulator.start();
        // Each value differs from its reset value below, so every assertion can tell a reloaded
        // value from a leftover one.
        FortuneTask.currentStage = 4;
        FortuneTask.slotFilled[4] = true;
        FortuneTask.levelProgress[4] = 7;
        FortuneTask.bestScores[4] = 2500;
        FortuneTask.currentLevel = 42;
        FortuneTask.firstStart = false;
        FortuneTask.paused = true;
        FortuneTask.extraFlag = true;
        FortuneTask.musicOn = false;
        FortuneTask.instance.saveGame(2);

        // These are the opposite or zero values, so an assertion passes only if the GameScreen
        // constructor reloads the saved value.
        FortuneTask.currentStage = 0;
        FortuneTask.slotFilled[4] = false;
        FortuneTask.levelProgress[4] = 0;
        FortuneTask.bestScores[4] = 0;
        FortuneTask.currentLevel = 0;
        FortuneTask.firstStart = true;
        FortuneTask.paused = false;
        FortuneTask.extraFlag = false;
        FortuneTask.musicOn = true;
        new GameScreen();

        assertEquals(4, FortuneTask.currentStage);
        assertTrue(FortuneTask.slotFilled[4]);
        // Slot 3 is never set here, so the saved record must keep it unfilled while slot 4 is
        // filled.
        assertFalse(FortuneTask.slotFilled[3]);
        assertEquals(7, FortuneTask.levelProgress[4]);
        assertEquals(2500, FortuneTask.bestScores[4]);
        assertEquals(42, FortuneTask.currentLevel);
        assertFalse(FortuneTask.firstStart);
        assertTrue(FortuneTask.paused);
        assertTrue(FortuneTask.extraFlag);
        assertFalse(FortuneTask.musicOn);
    }
}
