/**
 * FortuneTask subclass whose controller is a freshly built StageMenuScreen.
 */
public class GameScreen extends FortuneTask {

    public StarMenu createController() {
        return new StageMenuScreen();
    }
}
