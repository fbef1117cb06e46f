/*
 * Plays a won level from the main menu: the board is emptied but for one pair, linking it ends the
 * level, and the result screen leads back to the level picker. The test then checks the stage's
 * progress, the best score and the gem count held in currentLevel. Last, it checks that loadGame
 * restores what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelResultTest {

    @Test
    public void aWonLevelShowsTheResultAdvancesTheSignsStoryAndSavesANewBestWithAGem() {
        Emulator.startToMainMenu(new String[] {"--appclassloader", "system", "GameMidlet"});
        int stage = FortuneTask.currentStage;
        // past the trial, with this sign's stage opened as a purchase would
        FortuneTask.paused = true;
        FortuneTask.slotFilled[stage] = true;
        FortuneTask.currentLevel = 5;
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.selectLevel");
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("GameLevel.runLevel");
        Emulator.sleep(500);
        GameField field = GameField.instance;
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 10; c++) {
                field.tiles[r][c] = -1;
            }
        }
        // Two adjacent kind-4 tiles on row 6 are the board's last pair.
        field.tiles[6][5] = 4;
        field.tiles[6][6] = 4;
        Emulator.link();
        Emulator.waitIn("StarMenu.runStage");
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "StarMenu.runStage");
        Emulator.waitIn("StarMenu.selectLevel");

        assertEquals(1, FortuneTask.levelProgress[stage]);
        int best = FortuneTask.bestScores[stage];
        assertTrue(best > 0);
        // One gem for the win and one per thousand of the best score: a best of 2500 gives 5 + 1 +
        // 2 = 8.
        assertEquals(5 + 1 + best / 1000, FortuneTask.currentLevel);
        // Zeroed so that the values seen after loadGame can only come from the save.
        FortuneTask.levelProgress[stage] = 0;
        FortuneTask.bestScores[stage] = 0;
        FortuneTask.instance.loadGame();
        assertEquals(1, FortuneTask.levelProgress[stage]);
        assertEquals(best, FortuneTask.bestScores[stage]);
    }
}
