/*
 * Starts the build with the extended JAD properties and checks that the wheel's fifth entry
 * carries id 11. It then opens the item five steps right, which asks twice. Answering the second
 * question with the right soft key ends the program with no game left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class ExtendedMenuTest {

    @Test
    public void extendedBuildListsThePlayerClubAndExitAsksAboutTheOfficialSiteThenEnds() {
        String jad = new File("src/test/resources/extended.jad").getAbsolutePath();
        Emulator.startToMainMenu(new String[] {"--appclassloader", "system", "GameMidlet", "--propertiesjad", jad});
        assertEquals(11, StarMenu.menuIds[4]);

        Emulator.turnWheel(Emulator.RIGHT, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIn("StarMenu.confirmDialog");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.sleep(300);
        Emulator.waitIn("StarMenu.confirmDialog");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.join();
        assertFalse(FortuneTask.running);
        assertNull(GameMidlet.game);
    }
}
