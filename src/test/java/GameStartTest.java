import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void firstStartGoesThroughMusicQuestionAndSignPickerToTheMainMenu() {
        Emulator.start("GameMidlet");
        Emulator.waitIn("StarMenu.askMusicOn");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("StarMenu.showNotice");
        Emulator.pressUntilOut(Emulator.FIRE, "StarMenu.showNotice");
        Emulator.waitIn("StarMenu.selectSign");
        // the picker fades in over 14 frames before it reads keys
        Emulator.sleep(1500);
        Emulator.press(Emulator.RIGHT);
        Emulator.pressUntilOut(Emulator.LEFT_SOFT, "StarMenu.selectSign");
        Emulator.waitIn("StarMenu.runMainMenu");

        assertEquals(1, FortuneTask.score);
        assertTrue(GameUtil.soundEnabled);
        assertEquals(1, FortuneTask.currentStage);
        assertFalse(FortuneTask.introShown);
        assertTrue(FortuneTask.loaded);
    }
}
