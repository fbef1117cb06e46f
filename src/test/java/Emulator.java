import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless device, presses its keys and tells which screen
 * (method) the observed game thread is blocked in. Surefire gives each test class its own JVM, so
 * each class starts one emulator with an empty in-memory record store.
 */
public class Emulator extends GameMidlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, KEY_0 = '0';

    /**
     * Long enough for a screen's opening transition (14 frames of 80 ms), during which it reads no
     * keys.
     */
    static final long FADE_IN = 2500;

    static Thread thread;

    /**
     * Starts the MIDlet as MicroEmulator does: the real GameMidlet, or this class, which builds the
     * game the same way without starting its main loop, so a test can run one screen at a time.
     */
    static void start(String midlet) {
        start(new String[] {"--appclassloader", "system", midlet});
    }

    static void start(String[] arguments) {
        if (FortuneTask.boardView != null) {
            return;
        }
        Headless.main(arguments);
        long end = System.currentTimeMillis() + 20000;
        while (FortuneTask.boardView == null || StarMenu.display == null || !StarMenu.display.isShown()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            sleep(50);
        }
        if (thread == null) {
            Thread[] threads = new Thread[Thread.activeCount() + 10];
            int count = Thread.enumerate(threads);
            for (int i = 0; i < count; i++) {
                if (inMethod(threads[i], "FortuneTask.run")) {
                    thread = threads[i];
                }
            }
        }
    }

    static void start() {
        start("Emulator");
    }

    /**
     * Plays a new player's first start, choosing sign index + 1, up to the main menu.
     */
    static void startToMainMenu(String[] arguments) {
        start(arguments);
        waitIn("StarMenu.askMusicOn");
        press(LEFT_SOFT);
        waitIn("StarMenu.showNotice");
        pressToLeave(KEY_0, "StarMenu.showNotice");
        waitIn("StarMenu.selectSign");
        sleep(FADE_IN);
        press(RIGHT);
        pressToLeave(LEFT_SOFT, "StarMenu.selectSign");
        waitIn("StarMenu.runMainMenu");
        sleep(FADE_IN);
    }

    protected void startApp() {
        if (game == null) {
            game = new GameScreen();
            GameCanvas.loadImages();
            Display.getDisplay(this).setCurrent(StarMenu.display);
        }
    }

    /**
     * Runs a blocking screen of the game on its own thread, which becomes the observed thread.
     */
    static void run(Runnable screen) {
        // one frame with no key held, as the game's loop polls between screens, so that the key
        // which ended the last screen is not still taken as held when the next one first polls
        GameCanvas.beginFrame();
        GameCanvas.endFrame();
        thread = new Thread(screen);
        thread.start();
    }

    /**
     * Runs the main menu with its wheel, as the game's main loop does, once it has faded in.
     */
    static void runMainMenu() {
        run(new Runnable() {
            public void run() {
                FortuneTask.boardView.runMainMenu();
            }
        });
        sleep(FADE_IN);
    }

    /**
     * Runs a level on a new GameLevel, past the endless level's notice, until it is in play.
     */
    static void playLevel(final int mode) {
        final GameLevel level = new GameLevel(mode);
        run(new Runnable() {
            public void run() {
                level.runLevel(mode);
            }
        });
        waitIn("GameLevel.runLevel");
        if (mode == 11) {
            waitIn("StarMenu.showNotice");
            pressUntilOut(KEY_0, "StarMenu.showNotice");
        }
        sleep(300);
    }

    static void press(int keyCode) {
        if (thread != null && !thread.isAlive()) {
            throw new AssertionError("the screen has ended");
        }
        GameCanvas canvas = GameCanvas.getInstance();
        // held past one 80 ms frame, as a finger would, so no frame can miss it
        canvas.keyPressed(keyCode);
        sleep(120);
        canvas.keyReleased(keyCode);
        sleep(130);
    }

    /**
     * Holds the key on a screen that counts its frames until a frame has taken it, and returns
     * once a frame has also seen it released, so that a next press of the key is a new one,
     * however busy the machine is.
     */
    static void pressTaken(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        try {
            waitFrame();
        } finally {
            canvas.keyReleased(keyCode);
        }
        waitFrame();
    }

    /**
     * Waits until a frame begun after the call has ended, the screen waits for a key outside its
     * frames, or it has ended.
     */
    static void waitFrame() {
        // the frame that ends the count at frame + 1 may have begun before the call
        int frame = FortuneTask.getFrameCount();
        long end = System.currentTimeMillis() + 30000;
        while (FortuneTask.getFrameCount() < frame + 2 && !in("FortuneTask.waitForKeyPress")
                && !in("FortuneTask.waitForInputOrExit") && thread.isAlive()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no frame ends: " + where());
            }
            sleep(20);
        }
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void moveTo(int c, int r) {
        long end = System.currentTimeMillis() + 30000;
        int[] cursor = GameField.instance.cursorPos;
        while (cursor[0] != c || cursor[1] != r) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the cursor does not move: " + where());
            }
            if (cursor[0] != c) {
                press(cursor[0] < c ? RIGHT : LEFT);
            } else {
                press(cursor[1] < r ? DOWN : UP);
            }
        }
    }

    static void select(int c, int r) {
        moveTo(c, r);
        Emulator.press(Emulator.FIRE);
    }

    static void link() {
        int[] pair = GameField.instance.findLinkablePair();
        select(pair[0], pair[1]);
        select(pair[2], pair[3]);
    }

    /**
     * Leaves the level through the pause menu's 回主菜单.
     */
    static void quitLevel() {
        press(LEFT_SOFT);
        waitIn("GameLevel.runMenu");
        press(DOWN, 2);
        press(FIRE);
        waitIn("StarMenu.confirmDialog");
        press(LEFT_SOFT);
        join();
        assertEquals(2, GameLevel.levelResult);
    }

    /**
     * Turns the main menu's wheel; each step plays a six-frame turn that reads no keys.
     */
    static void turnWheel(int keyCode, int steps) {
        for (int i = 0; i < steps; i++) {
            press(keyCode);
            sleep(500);
        }
    }

    static boolean inMethod(Thread t, String method) {
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            String name = stack[i].getClassName() + "." + stack[i].getMethodName();
            if (name.endsWith(method)) {
                return true;
            }
        }
        return false;
    }

    static String where() {
        StringBuffer buffer = new StringBuffer();
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length && i < 12; i++) {
            buffer.append(stack[i]).append(' ');
        }
        return buffer.toString();
    }

    static boolean in(String method) {
        return inMethod(thread, method);
    }

    /**
     * Waits until the observed thread is inside the given method ("Class.method" or "method").
     */
    static void waitIn(String method) {
        long end = System.currentTimeMillis() + 30000;
        while (!in(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not in " + method + ", but in " + where());
            }
            sleep(40);
        }
    }

    /**
     * Presses the key and waits until the observed thread has left the given method, pressing
     * again only after three seconds, for a press that fell in a frame that reads no keys.
     */
    static void pressToLeave(int keyCode, String method) {
        long end = System.currentTimeMillis() + 30000;
        while (thread.isAlive() && in(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still in " + method + ": " + where());
            }
            press(keyCode);
            long retry = System.currentTimeMillis() + 3000;
            while (thread.isAlive() && in(method) && System.currentTimeMillis() < retry) {
                sleep(40);
            }
        }
    }

    /**
     * Presses the key, each press taken before the next, until the observed thread has left the
     * given method.
     */
    static void pressUntilOut(int keyCode, String method) {
        long end = System.currentTimeMillis() + 30000;
        while (in(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still in " + method + ": " + where());
            }
            pressTaken(keyCode);
        }
    }

    /**
     * Stops the screen a test started if it still runs, as after a failure, so that its thread
     * reads no keys during the next test.
     */
    static void end() {
        if (thread != null && thread.isAlive()) {
            thread.stop();
            join();
        }
    }

    static void join() {
        try {
            thread.join(30000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thread.isAlive()) {
            throw new AssertionError("the screen did not end");
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
