import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 负责游戏主要逻辑的类
 */

public class GameController implements Runnable {
    static GameController instance;
    static BoardView boardView;

    /**
     * 当前关卡
     */
    static GameLevel level = null;

    public static boolean loaded = false;
    /**
     * 主循环是否继续运行
     */
    static boolean firstRun = true;
    public static int score = 0;

    private static int frameCount = 0; // 帧计数
    public static boolean musicOn = true; // 判断音乐是否开启
    public static boolean vibrateOn = true; // 判断是否震动

    /**
     * 星座经营状态
     */
    public static boolean[] slotFilled = new boolean[12];
    public static int currentStage = 0;
    public static boolean introShown = true;
    public static boolean paused = false;
    public static boolean extraFlag = false;
    public static int[] slotTypes = new int[12];
    public static int[] slotCounts = new int[12];
    public static int currentLevel = 0;

    // 保存图片的哈希表，方便首次调入之后 就不用再次从文件读取
    public static Hashtable imageCache = new Hashtable();

    private static long lastFrameTime;
    private static long elapsedTime = 0;
    private static int frame = 0;

    public static final int[] offsets = {57, 93, 81, 24, 75, 97, 10, 26, 66, 36, 43, 4};

    public GameController() {
        instance = this;
        boardView = createController();
        Tools.init();
        initState();
        // Runs last so saved values replace the field defaults.
        loadGame();

    }

    protected BoardView createController() {
        return new BoardView();
    }

    private static void initState() {
    }


    /**
     * 用于载入游戏初始的一些图片
     */
    private static void initDevice() {
        ScreenManager.loadImages();
    }

    /**
     * 游戏的主循环流程
     */
    public void run() {
        // 得到启动界面
        boardView.showSplash();
        // 图片资源的初始化
        initDevice();
        // 询问是否开启音乐
        boardView.askMusicOn();

        setState(0);

        // Runs until stopRunning clears firstRun.
        while (firstRun) {
            // The game state is kept in score (see setState): 0 intro, 1 main menu, 2 level play.
            switch (score) {
                case 0:// 处于游戏开始的经营界面
                {
                    if (introShown) {
                        showTip(0);
                        boardView.prepareMenuImage(0, false);
                        showTip(100);
                        currentStage = boardView.selectSign(currentStage);
                        boardView.loadMenuImage(0, false);

                        introShown = false;
                        saveGame(2);
                    }
                    boardView.onEnter();
                    setState(1);
                }
                break;
                // 进入游戏的主菜单界面
                case 1:
                    boardView.runMainMenu();
                    break;
                // 开始游戏
                case 2:
                    playTrial();
                    break;
            }
        }
        try {
            GameMidlet.instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        GameMidlet.instance = null;
    }

    /**
     * 进入试玩关及选关流程
     */
    private void playTrial() {
        Tools.resetStage();
        Tools.lastSelection = -1;
        if (!paused) {
            boardView.showNotice("欢迎进入试玩关！|一旦进入试玩关，无论是否中途退出都被认为已经试玩。|试玩关中临时赠送10颗宝石。|加油哦~~~~");
            if (level == null) {
                level = new GameLevel(12);
            }
            // Saved before the trial level runs, so leaving mid-trial still counts as having
            // played it.
            paused = true;
            saveGame(2);
            currentLevel = 10;
            level.runLevel(12);
            // 提示试玩关结束
            BoardView.showMessage("试玩结束", 30, -1);
            // Without the stage completed or the feature bought, the player goes back to the main
            // menu instead of level select.
            if (!(slotFilled[currentStage] || BoardView.purchaseFeature(0))) {
                setState(1);
                return;
            }
            boardView.showNotice("试玩关结束！|祝您游戏愉快");
        }
        boolean done = false;
        // 当前关卡的进度
        int l = slotTypes[currentStage];
        int numberbonus = 0;
        while (!done) {
            // slotTypes can reach 12 after the last level, so the selection start is kept within
            // 0..11.
            l = Tools.clamp(l, 0, 11);
            // 返回值是选择的关卡
            int num = boardView.selectLevel(l);
            if (num == -1) { // 未选择关卡时返回主菜单
                setState(1);
                done = true;
                continue;
            }
            if (level == null) {
                level = new GameLevel(num);
            }
            HudPanel.bonus = 0;
            // 进入关卡
            level.runLevel(num);
            // 检查结果
            if (GameLevel.levelResult == 1) {
                boolean levelAdvanced = false;
                // Progress only moves forward; replaying an earlier level leaves it unchanged.
                if ((num + 1) > slotTypes[currentStage]) {
                    slotTypes[currentStage] = num + 1;
                    // True only when the last of the 12 levels has just been cleared.
                    levelAdvanced |= slotTypes[currentStage] == 12;
                }
                // The fourth argument is HP lost in tens, e.g. maxHp 100 and hp 45 give 10 - 4 =
                // 6.
                currentLevel = boardView.runStage(currentStage, slotTypes[currentStage], 12, HudPanel.maxHp / 10 - HudPanel.hp / 10, HudPanel.maxHp / 10, currentLevel, HudPanel.elapsedTime, 10);
                saveGame(2);
                l = slotTypes[currentStage];
                if (levelAdvanced) {
                    boardView.showNotice("太棒了！|恭喜本主题通过！现在本星座完整传说已在“星座故事”中保存。|您可以带上赢来的宝石，在“重选主题”中切换星座。|预祝您新的旅程愉快！");
                    done = true;
                    setState(1);
                }
            } else if (GameLevel.levelResult == 2) {
                setState(1);
                done = true;
            }
        }
        Tools.setFlag(0);
    }

    /**
     * 设置当前游戏状态；例如是位于主菜单还是经营面板
     *
     * @param state 1为主菜单界面；0为经营面板界面
     */
    public void setState(int state) {
        score = state;
    }

    public static boolean anyStagePassed() {
        for (int i = 0; i < slotFilled.length; i++) {
            if (slotFilled[i])
                return true;
        }
        return false;
    }

    /**
     * 用于载入一个空游戏
     */
    public void onLoadEmpty() {
    }

    /**
     * 保存游戏信息
     */
    public void saveGame(int record) {
        DataOutputStream dos = null;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        try {
            // The store keeps extra data in record 1 and the main save in record 2; record IDs
            // start at 1 and are assigned in order, so the slot layout depends on the add order
            // below.
            rs = RecordStore.openRecordStore("Save41", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            switch (record) {
                case 1:
                    writeExtraData(dos);
                    break;
                case 2:
                    writeData(dos);
                    break;
                default:
                    break;
            }
            dos.flush();
            byte[] b = baos.toByteArray();
            if (record == 1) {
                if (rs.getNumRecords() < 1)
                    rs.addRecord(b, 0, b.length);
                else
                    rs.setRecord(1, b, 0, b.length);
            } else if (record == 2) {
                if (rs.getNumRecords() < 1) {
                    // A one-byte placeholder takes ID 1 so the main save lands at ID 2; readRecord
                    // treats any one-byte record as empty.
                    rs.addRecord(new byte[1], 0, 1);
                    rs.addRecord(b, 0, b.length);
                } else if (rs.getNumRecords() < 2)
                    rs.addRecord(b, 0, b.length);
                else
                    rs.setRecord(2, b, 0, b.length);
            }
            rs.closeRecordStore();
            dos.close();
            baos.close();
            rs = null;
            baos = null;
            dos = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 用于保存额外的数据
     */
    protected void writeExtraData(DataOutputStream dos) {

    }

    /**
     * 保存
     */
    protected void writeData(DataOutputStream dos)
            throws IOException {
        // Field order is the save format and must match readData exactly: 2 booleans, 12 booleans,
        // int, 2 booleans, 12 ints, 12 ints, int, boolean.
        dos.writeBoolean(musicOn);
        dos.writeBoolean(vibrateOn);

        for (int i = 0; i < slotFilled.length; i++) {
            dos.writeBoolean(slotFilled[i]);
        }
        dos.writeInt(currentStage);
        dos.writeBoolean(introShown);
        dos.writeBoolean(paused);
        for (int i = 0; i < slotTypes.length; i++) {
            dos.writeInt(slotTypes[i]);
        }
        for (int i = 0; i < slotCounts.length; i++) {
            dos.writeInt(slotCounts[i]);
        }
        dos.writeInt(currentLevel);
        dos.writeBoolean(extraFlag);
    }

    /**
     * 读取存档
     */
    public boolean loadGame() {
        boolean b = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("Save41", true);
            // The main save lives in record 2, so a store holding only record 1 counts as no save.
            if (rs.getNumRecords() > 1) {
                readRecord(2, rs);
                b = true;
            }
            onLoadComplete();
            rs.closeRecordStore();
            rs = null;
        } catch (Exception ex1) {
            b = false;
        }
        return b;
    }

    private void readRecord(int record, RecordStore rs) throws IOException, RecordStoreException {
        byte[] b = rs.getRecord(record);
        if (b == null) {
            return;
        }
        // A one-byte record is the placeholder written by saveGame, not real data.
        if (b.length == 1) {
            onLoadEmpty();
            return;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            switch (record) {
                case 1:
                    readExtraData(dis);
                    break;
                case 2:
                    readData(dis);
                    break;
                default:
                    break;
            }
            dis.close();
            bais.close();
            return;
        }

    }

    private void readExtraData(DataInputStream dis) {
    }

    /**
     * 读取存档数据
     */
    private void readData(DataInputStream dis)
            throws IOException {
        // Reads back in the same order writeData wrote; a shorter or reordered record throws, and
        // loadGame then returns false with only some fields overwritten.
        musicOn = dis.readBoolean();
        vibrateOn = dis.readBoolean();
        for (int i = 0; i < slotFilled.length; i++) {
            slotFilled[i] = dis.readBoolean();
        }
        currentStage = dis.readInt();
        introShown = dis.readBoolean();
        paused = dis.readBoolean();
        for (int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = dis.readInt();
        }
        for (int i = 0; i < slotCounts.length; i++) {
            slotCounts[i] = dis.readInt();
        }
        currentLevel = dis.readInt();
        extraFlag = dis.readBoolean();
    }

    private void onLoadComplete() {
    }

    /**
     * 记录当前关卡的完成度和进度
     */
    public static void markStageResult(int direction) {
        // Direction 0 also marks the current stage completed; values other than 0 and 1 change
        // nothing.
        switch (direction) {
            case 0: {
                slotFilled[currentStage] = true;
                currentLevel += 50;
            }
            break;
            case 1: {
                currentLevel += 100;
            }
            break;
        }
    }

    /**
     * 获得图片；如果之前加载过 直接从哈希表中获取图片
     */
    public static Image getImage(String imageFile) {
        Image image = null;
        // Paths without "/" are rejected with IllegalArgumentException before any cache lookup.
        if (imageFile.indexOf("/") == -1)
            throw new IllegalArgumentException("imageFile name have no \"/\"");

        if (GameController.imageCache.containsKey(imageFile))
            return (Image) GameController.imageCache.get(imageFile);
        image = Tools.loadImage(imageFile);
        GameController.imageCache.put(imageFile, image);
        return image;
    }

    /**
     * 获得索引的图片
     */
    public static Image getImageIndexed(String imageFile, int index) {
        Image image = null;
        // Key is the name followed by the index, e.g. "/a.png" and 3 give "/a.png3"; removal must
        // build the same key.
        String key = new StringBuffer().append(imageFile).append(index).toString();
        if (GameController.imageCache.containsKey(key))
            return (Image) GameController.imageCache.get(key);
        image = Tools.loadIndexedImage(imageFile, index);
        GameController.imageCache.put(key, image);
        return image;
    }

    /**
     * 删除缓存的图片
     */
    public static void removeCachedImage(String imageFile) {
        if (imageFile == null)
            return;
        GameController.imageCache.remove(imageFile);
        System.gc();
    }

    public static void removeCachedImageIndexed(String imageFile, int index) {
        removeCachedImage(new StringBuffer().append(imageFile).append(index).toString());
    }

    public static void removeCachedImageByHash(String imageFile, int index, byte[] data) {
        // data must hold at least 4 bytes, or the index below goes out of range.
        int len = data.length;
        // 用数据末尾四个字节计算缓存键
        int hash = Tools.hashBytes(data[(len - 4)], data[(len - 3)], data[(len - 2)], data[(len - 1)]);
        String key = new StringBuffer().append(imageFile).append(hash).toString();
        removeCachedImage(key);
    }

    public static void stopRunning() {
        firstRun = false;
    }

    public static void limitFrameRate() {
        try {
            // Each frame is paced to 80 ms, measured from the previous call.
            Thread.sleep(Tools.clamp((int) ((80) - (System.currentTimeMillis() - lastFrameTime)), 80, 0));
            lastFrameTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 等待按键输入
     *
     * @return 返回按下的int值
     */
    public static int waitForKeyPress() {
        ScreenManager.endFrame();
        ScreenManager.beginFrame();
        for (; ; ) {
            if (ScreenManager.anyKeyPressed()) {
                break;
            }
            ScreenManager.beginFrame();
            Thread.yield();
            ScreenManager.endFrame();
            busyWait(80);
        }
        // The mask is read before endFrame closes the frame.
        int ret = ScreenManager.getPressedMask();
        ScreenManager.endFrame();
        return ret;
    }

    /**
     * Spins with Thread.yield instead of sleeping until the deadline passes.
     */
    public static void busyWait(long ms) {
        ms += System.currentTimeMillis();
        while (ms > System.currentTimeMillis())
            Thread.yield();
    }

    /**
     * 等待玩家输入退出
     */
    public static void waitForInputOrExit() {
        ScreenManager.endFrame();
        ScreenManager.beginFrame();
        for (; ; ) {
            if (ScreenManager.anyKeyPressed()) {
                return;
            }
            ScreenManager.beginFrame();
            Thread.yield();
            ScreenManager.endFrame();
            busyWait(80);
            // Returns on a pointer event as well as on a key press.
            if (ScreenManager.isPointerActive()) {
                return;
            }
        }
    }

    public static void markFrameStart() {
        elapsedTime = System.currentTimeMillis();
    }

    /**
     * Pads the frame to 80 ms since markFrameStart, e.g. 30 ms used gives 50 ms of waiting; frames
     * that took longer do not wait.
     */
    public static void waitRemainingFrame() {
        long elapsed = System.currentTimeMillis() - elapsedTime;
        if (elapsed < 80)
            busyWait(80 - elapsed);
    }

    public static void startFrame() {
        markFrameStart();
        ScreenManager.beginFrame();
    }

    public static void advanceFrame() {
        ScreenManager.endFrame();
        ScreenManager.repaintNow();
        frameCount++;
        waitRemainingFrame();
    }

    public static int getFrameCount() {
        return frameCount;
    }

    public static void showTip(int countSpeed) {
        // Skipped once the main loop has been told to stop.
        if (!firstRun)
            return;
        // Only 0 picks a new random tip; other values redraw the previously chosen one.
        if (countSpeed == 0)
            frame = Tools.randomInt(0, tipMessages.length - 1);
        ScreenManager.drawLoading(countSpeed, tipMessages[frame]);
        ScreenManager.repaintNow();
    }

    public static int[][][] buildStarTable() {
        final long ONE_DAY = 1000 * 3600 * 24;
        final long TWO_WEEKS = 14;
        final long NOW = new Date().getTime();
        // Whole days since the epoch, so the table changes once per day.
        final long DATE = NOW / ONE_DAY;

        int[][][] starData = new int[12][3][2];
        for (int cluster = 0; cluster < starData.length; cluster++) {
            for (int priest = 0; priest < starData[0].length; priest++) {
                // Each priest is shifted 14 days further and each cluster by its fixed offset,
                // e.g. priest 2 of cluster 0 uses DATE + 28 + 57.
                long tableIndex = (DATE + TWO_WEEKS * priest + offsets[cluster]) % moveSteps.length;
                starData[cluster][priest][0] = moveSteps[(int) tableIndex];
                tableIndex = (DATE + TWO_WEEKS * priest + offsets[cluster]) % randomTable.length;
                starData[cluster][priest][1] = randomTable[(int) tableIndex];
            }
        }

        return starData;
    }
}
