/*
 * Runs a first start through the music question and sign picker to the main menu, then checks the
 * result: state 1, sound on, stage 1, the first-start flag cleared and the save loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void firstStartGoesThroughMusicQuestionAndSignPickerToTheMainMenu() {
        Emulator.startToMainMenu(new String[] {"--appclassloader", "system", "GameMidlet"});

        assertEquals(1, FortuneTask.gameState);
        assertTrue(GameUtil.soundEnabled);
        assertEquals(1, FortuneTask.currentStage);
        assertFalse(FortuneTask.firstStart);
        assertTrue(FortuneTask.loaded);
    }
}
