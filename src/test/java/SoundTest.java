/*
 * Checks sound settings, with the emulator started before and ended after each test. The first
 * test answers the music question with the right soft key, then from the pause menu with the left
 * soft key, and expects each answer in soundEnabled and read back by loadGame. The second test
 * checks that track 1 stays the current track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundTest {

    @Before
    public void setUp() {
        Emulator.start();
    }

    @After
    public void tearDown() {
        Emulator.end();
    }

    @Test
    public void theMusicQuestionAndThePauseMenusSettingSetSoundAndSaveIt() {
        // The question runs through Emulator.run so the key press below can answer it, and join
        // waits for it to finish.
        Emulator.run(new Runnable() {
            public void run() {
                FortuneTask.boardView.askMusicOn();
            }
        });
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.join();
        assertFalse(GameUtil.soundEnabled);
        // Set to the opposite first so loadGame must overwrite it from the saved record.
        FortuneTask.musicOn = true;
        FortuneTask.instance.loadGame();
        assertFalse(FortuneTask.musicOn);

        Emulator.playLevel(0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitIn("GameLevel.runMenu");
        // Three downs select the entry that the waitIn below expects to open the music question.
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.askMusicOn");
        Emulator.press(Emulator.LEFT_SOFT);
        // Gives the answer time to take effect before soundEnabled is checked.
        Emulator.sleep(300);
        assertTrue(GameUtil.soundEnabled);
        FortuneTask.musicOn = false;
        FortuneTask.instance.loadGame();
        assertTrue(FortuneTask.musicOn);
        Emulator.pressToLeave(Emulator.RIGHT_SOFT, "GameLevel.runMenu");
        Emulator.quitLevel();
    }

    @Test
    public void musicLoopsAsTheCurrentTrackAndResumesWhenShownAgain() {
        GameUtil.soundEnabled = true;
        GameUtil.playSound(1);
        assertEquals(1, GameUtil.currentTrack);
        // Playing track 5 after track 1 leaves currentTrack at 1, and so does hiding and showing.
        GameUtil.playSound(5);
        assertEquals(1, GameUtil.currentTrack);
        GameUtil.onHide();
        GameUtil.onShow();
        assertEquals(1, GameUtil.currentTrack);
        // With sound off, playSound(0) must also leave currentTrack at 1.
        GameUtil.soundEnabled = false;
        GameUtil.playSound(0);
        assertEquals(1, GameUtil.currentTrack);
    }
}
