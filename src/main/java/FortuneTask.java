/*
 * Runs a J2ME game on its own thread and keeps its progress in an RMS record store. The
 * constructor restores saved state. run shows the splash screen, loads images, then loops on
 * gameState (0 intro, 1 main menu, 2 level play) until stopRunning clears running, and finally
 * destroys the MIDlet. Most state lives in static fields shared with the UI, which is reached
 * through boardView. writeData and readData move those fields in one fixed order through record 2
 * of the store "Save41". Static helpers provide an image cache, 80 ms frame pacing, key-wait loops
 * and buildStarTable, which derives per-sign fortune values from the current day count.
 */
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
public class FortuneTask implements Runnable {

    /**
     * Set first in the constructor so static code elsewhere can reach the running task.
     */
    static FortuneTask instance;
    /**
     * Built by createController in the constructor; every screen the loop shows goes through it.
     */
    static StarMenu boardView;
    /**
     * Created lazily by playTrial with the first level number it needs, then reused for every
     * later runLevel call.
     */
    static GameLevel level = null;
    public static boolean loaded = false;
    /**
     * Loop flag for run; stopRunning clears it, and showTip stops drawing once it is false.
     */
    static boolean running = true;
    public static int gameState = 0;
    /**
     * Incremented once per advanceFrame and read through getFrameCount.
     */
    private static int frameCount  = 0;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    /**
     * Index-aligned with levelProgress, bestScores and signOffsets; all four hold 12 entries, one
     * per sign in zodiacNames.
     */
    public static boolean[] slotFilled = new boolean[12];
    public static int currentStage = 0;
    public static boolean firstStart = true;
    /**
     * Once true, playTrial skips the trial level. It is set and saved before the trial runs, so
     * leaving the trial midway still counts as having played it.
     */
    public static boolean paused = false;
    public static boolean extraFlag = false;
    /**
     * Per sign, one more than the highest level cleared, so it reaches 12 after level 11. It only
     * ever grows.
     */
    public static int[] levelProgress = new int[12];
    public static int[] bestScores = new int[12];
    /**
     * Set to 10 before the trial, raised by markStageResult, replaced by the value runStage
     * returns, and saved with the rest of the state.
     */
    public static int currentLevel = 0;
    /**
     * Keys are image paths, or a path with an index or hash appended; values are the loaded
     * images.
     */
    public static Hashtable imageCache = new Hashtable();
    private static long lastFrameTime;
    /**
     * Written by markFrameStart; waitRemainingFrame measures the current frame from it.
     */
    private static long frameStartTime = 0L;
    /**
     * Chosen when showTip is called with 0, then reused by later calls so the same tip stays on
     * screen while the progress value changes.
     */
    private static int tipIndex = 0;

    public static int modeNormal = 3;
    public static int modeEasy = 0;
    public static int modeHard = 1;
    public static int modeExpert = 2;

    /**
     * buildStarTable reads this at a position derived from the day count modulo its length. Its
     * length differs from textPicks, so the two picks for a sign repeat on different cycles.
     */
    public static final int[] starLevels = {
        1, 0, 1, 2, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 
        3, 2, 3, 4, 3, 2, 3, 4, 3, 2, 3, 4, 3, 4, 
        3, 2, 1, 2, 1, 2, 1, 0, 1, 2, 1, 0, 1, 0, 
        1, 0, 1, 0, 1, 2, 3, 2, 3, 4, 3, 4, 3, 4, 
        3, 2, 1, 0, 1, 0, 1, 0, 1, 2, 1, 2, 1, 0, 
        1, 0, 1, 0, 1, 2, 1, 2, 1, 2, 3, 4, 3, 2, 
        1, 2, 1, 2, 3, 2, 3, 2, 3, 4, 3, 2, 3, 4, 
        3, 2, 3, 4, 3, 2, 1
    };

    /**
     * Per-sign shift added to the day count in buildStarTable, so different signs read different
     * table positions on the same day.
     */
    public static final int[] signOffsets = {
        57, 93, 81, 24, 75, 97, 10, 26, 66, 36, 43, 4
    };

    /**
     * Read by buildStarTable like starLevels, but taken modulo this table's own length.
     */
    public static final int[] textPicks = {
        39, 22, 26, 22, 18, 27, 2, 6, 39, 23, 35, 24, 4, 24, 9, 24, 
        26, 2, 38, 10, 23, 14, 2, 25, 24, 15, 19, 0, 35, 10, 28, 24, 
        26, 15, 9, 7, 35, 32, 24, 33, 5, 12, 19, 30, 30, 17, 18, 32, 
        23, 4, 38, 7, 17, 22, 32, 26, 32, 29, 8, 36, 29, 35, 2, 25, 
        34, 23, 18, 20, 31, 23, 0, 22, 17, 7, 15, 13, 18, 32, 39, 15, 
        12, 16, 10, 33, 38, 17, 4, 16, 1, 17, 27, 19, 5, 14, 30, 3, 
        28, 20, 26, 17, 32, 12, 15, 26, 8, 10, 34, 33, 37, 27, 4, 25, 
        11, 9, 23, 29, 20, 29, 16, 7, 30, 32, 8, 25, 13, 14, 4, 19, 
        11, 31, 21, 1, 35, 3, 26, 16, 21, 34, 25, 14, 3, 37, 12, 11, 
        10, 28, 32, 31, 21, 37, 25, 9, 4, 30, 18, 18, 1, 31, 8, 28, 
        19, 39, 30, 18, 3, 9, 27, 29, 36, 26, 23, 15, 0, 2, 21, 8, 
        13, 13, 34
    };

    public static final String[] tipMessages = {
        "本游戏占卜仅供娱乐", "选中地点图标越密炸弹越强",
        "7键炸弹开局效果最佳", "新纪录奖励宝石一枚",
        "9键双倍时间降低难度", "开启新主题消耗宝石数量",
        "3键刷新所有图标排列", "开启主题才有相应占卜",
        "传说随关卡一步步揭开"
    };

    /**
     * The order of this array fixes the sign index used by currentStage and by every 12-entry
     * per-sign array.
     */
    public static final String[] zodiacNames = {
        "白羊", "金牛", "双子", "巨蟹",
        "狮子", "处女", "天枰", "天蝎",
        "射手", "摩羯", "水瓶", "双鱼"
    };

    public static final String[] zodiacPinyin = {
        "baiyang", "jinniu", "shuangzi", "jvxie",
        "shizi", "chunv", "tianping", "tianxie",
        "sheshou", "mojie", "shuiping", "shuangyu"
    };

    public static final String[] birthDateStarts = {
        "3月21日", "4月21日", "5月21日", "6月22日",
        "7月23日", "8月23日", "9月23日", "10月23日",
        "11月22日", "12月22日", "1月20日", "2月19日"
    };

    public static final String[] birthDateEnds = {
        "4月20日", "5月20日", "6月21日", "7月22日",
        "8月22日", "9月22日", "10月22日", "11月21日",
        "12月21日", "1月19日", "2月18日", "3月20日"
    };

    /**
     * The second entry begins with a space, which is why the static block trims each phrase before
     * building story lines.
     */
    public static final String[] luckPhrases = {
        "自由逐风", " 坚定的爱",
        "兄弟挚情", "慈爱深深",
        "天之勇者", "完美精灵",
        "信仰正义", "颠覆欲望",
        "勇敢智慧", "沉默勇者",
        "孤独之美", "爱神之泪"
    };

    public static final String[] fortuneCategories = {
        "健康运势", "财富运势", "感情运势"
    };

    /**
     * Each path contains "/", which getImage requires of its argument.
     */
    public static final String[] backgroundImages = {
        "/beijing01.png", "/beijing01.png",
        "/beijing02.png", "/beijing04.png"
    };

    /**
     * 每个星座的故事，每通过一关开启一章
     */
    public static final String[][] storyLines = new String[12][12];

    static {
        // Builds chapter j+1 of sign i. For example, i = 0 and j = 0 give
        // "白羊座的星光第1次闪耀，“自由逐风”的传说又揭开了新的一页。".
        for (int i = 0; i < storyLines.length; i++) {
            for (int j = 0; j < storyLines[i].length; j++) {
                storyLines[i][j] = new StringBuffer().append(zodiacNames[i]).append("座的星光第")
                        .append(j + 1).append("次闪耀，“").append(luckPhrases[i].trim())
                        .append("”的传说又揭开了新的一页。").toString();
            }
        }
    }

    /**
     * 健康、财富、感情运势，行号为运势等级0..4（显示为1..5颗星）
     */
    public static final String[][] healthTexts = {
        {"身体状态欠佳，注意休息，不要熬夜。", "容易疲劳，饮食宜清淡。"},
        {"精神略显不足，适当运动可以改善。", "注意保暖，小心着凉。"},
        {"健康状况平稳，保持规律作息。", "适合散步，放松心情。"},
        {"精力充沛，适合户外活动。", "睡眠质量不错，状态良好。"},
        {"活力满满，做什么都得心应手！", "身心舒畅，正是锻炼的好时机。"}
    };

    public static final String[][] wealthTexts = {
        {"财运低迷，切忌冲动消费。", "守住钱包，不宜投资。"},
        {"收入平平，开支需要计划。", "零碎花费较多，记得记账。"},
        {"财运平稳，正财稳定。", "量入为出，可以小有积蓄。"},
        {"财运上升，会有意外的小收获。", "付出努力会有不错的回报。"},
        {"财运亨通，投资理财皆有斩获！", "偏财运旺，好消息不断。"}
    };

    public static final String[][] loveTexts = {
        {"感情容易起摩擦，多一些包容。", "单身者今天不宜表白。"},
        {"与恋人沟通略有障碍，耐心倾听。", "感情平淡，需要一点惊喜。"},
        {"感情稳定，相处融洽。", "朋友聚会中可能遇到有缘人。"},
        {"桃花运不错，魅力提升。", "与恋人心意相通，甜蜜温馨。"},
        {"爱情运极佳，适合表白或约会！", "两人世界甜蜜满满。"}
    };

    /**
     * loadGame runs last, so saved values overwrite the static defaults before run reads fields
     * such as firstStart and currentStage.
     */
    public FortuneTask() {
        instance = this;
        boardView = createController();
        GameUtil.init();
        initState();
        loadGame();

    }

    /**
     * Protected and overridable, so a subclass can supply its own StarMenu before any other setup
     * uses boardView.
     */
    protected StarMenu createController() {
        return new StarMenu();
    }

    private static void initState() {
    }


    /**
     * 用于载入游戏初始的一些图片
     */
    private static void initDevice() {
        GameCanvas.loadImages();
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

        // Starts the loop at the intro state.
        setState(0);

        // Runs until stopRunning clears running.
        while (running) {
            // See setState: 0 intro, 1 main menu, 2 level play.
            switch (gameState) {
                case 0:// 处于游戏开始的经营界面
                {
                    // Sign selection happens only on the first launch. showTip(0) picks a random
                    // tip and showTip(100) redraws that same tip with the new value.
                    if (firstStart) {
                        showTip(0);
                        boardView.prepareMenuImage(0, false);
                        showTip(100);
                        currentStage = boardView.selectSign(currentStage);
                        boardView.releaseMenuImages(0, false);

                        firstStart = false;
                        // Saved right away so the chosen sign and the cleared firstStart survive a
                        // restart, and later launches skip this branch.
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
                    // Every return from playTrial first sets gameState to 1, so the loop then goes
                    // back to the main menu.
                    playTrial();
                    break;
            }
        }
        // Reached only after stopRunning. It shuts the MIDlet down and clears its static
        // reference.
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
        GameUtil.resetStage();
        GameUtil.lastSelection = -1;
        // The trial level runs only while paused is false.
        if (!paused) {
            boardView.showNotice("欢迎进入试玩关！|一旦进入试玩关，无论是否中途退出都被认为已经试玩。|试玩关中临时赠送10颗宝石。|加油哦~~~~");
            if (level == null) {
                level = new GameLevel(12);
            }
            // Marked and saved before runLevel, so exiting the trial early cannot make it run
            // again.
            paused = true;
            saveGame(2);
            currentLevel = 10;
            level.runLevel(12);
            // 提示试玩关结束
            StarMenu.showMessage("试玩结束", 30, -1);
            // Level selection continues only if this sign's slot is already filled or
            // purchaseFeature(0) returns true; otherwise the method goes back to the menu.
            if (!(slotFilled[currentStage] || StarMenu.purchaseFeature(0))) {
                setState(1);
                return;
            }
            boardView.showNotice("试玩关结束！|祝您游戏愉快");
        }
        boolean done = false;
        // 当前关卡的进度
        int l = levelProgress[currentStage];
        int numberbonus = 0;
        while (!done) {
            // levelProgress can reach 12 after the last level, so the selection start is kept
            // within 0..11.
            l = GameUtil.clamp(l, 0, 11);
            // 返回值是选择的关卡
            int num = boardView.selectLevel(l);
            // A return of -1 from selectLevel means the player chose to leave.
            if (num == -1) { // 未选择关卡时返回主菜单
                setState(1);
                done = true;
                continue;
            }
            if (level == null) {
                level = new GameLevel(num);
            }
            // Reset before each attempt so the count covers only this run of the level.
            HudPanel.gemsSpent = 0;
            // 进入关卡
            level.runLevel(num);
            // 检查结果
            if (GameLevel.levelResult == 1) {
                boolean levelAdvanced = false;
                // Progress only grows. With progress 3, clearing level 5 sets it to 6, while
                // clearing level 1 afterwards leaves it at 6. levelAdvanced becomes true only when
                // this clear first brings progress to 12, meaning level 11.
                if ((num + 1) > levelProgress[currentStage]) {
                    levelProgress[currentStage] = num + 1;
                    levelAdvanced |= levelProgress[currentStage] == 12;
                }
                // The fourth argument is the time left in tens, e.g. tickLimit 100 and ticksUsed 45
                // give 10 - 4 = 6.
                currentLevel = boardView.runStage(currentStage, levelProgress[currentStage], 12, HudPanel.tickLimit / 10 - HudPanel.ticksUsed / 10, HudPanel.tickLimit / 10, currentLevel, HudPanel.score, 10);
                saveGame(2);
                // Moves the next selection's starting point to the new progress, which is then
                // clamped to 11.
                l = levelProgress[currentStage];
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
        GameUtil.setFlag(0);
    }

    /**
     * 设置当前游戏状态；例如是位于主菜单还是经营面板
     *
     * @param state 1为主菜单界面；0为经营面板界面
     */
    public void setState(int state) {
        gameState = state;
    }

    /**
     * Returns true as soon as one sign's slot is filled, and false when none are.
     */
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
        // Record 2 holds the main save and record 1 holds the extra data. RMS gives sequential IDs
        // from 1, so on an empty store a one-byte placeholder is added first to make the data land
        // at ID 2.
        DataOutputStream dos = null;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        try {
            // Passing true creates the store if it does not exist yet.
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
            // Flushed before toByteArray so no buffered bytes are left out of the record.
            dos.flush();
            byte[] b = baos.toByteArray();
            if (record == 1) {
                if (rs.getNumRecords() < 1)
                    rs.addRecord(b, 0, b.length);
                else
                    rs.setRecord(1, b, 0, b.length);
            } else if (record == 2) {
                if (rs.getNumRecords() < 1) {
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
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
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
        // The field order here must match readData exactly. Changing either one alone makes
        // existing saves load into the wrong fields.
        dos.writeBoolean(musicOn);
        dos.writeBoolean(vibrateOn);

        // Each of the three per-sign arrays writes 12 entries.
        for (int i = 0; i < slotFilled.length; i++) {
            dos.writeBoolean(slotFilled[i]);
        }
        dos.writeInt(currentStage);
        dos.writeBoolean(firstStart);
        dos.writeBoolean(paused);
        for (int i = 0; i < levelProgress.length; i++) {
            dos.writeInt(levelProgress[i]);
        }
        for (int i = 0; i < bestScores.length; i++) {
            dos.writeInt(bestScores[i]);
        }
        dos.writeInt(currentLevel);
        dos.writeBoolean(extraFlag);
    }

    /**
     * 读取存档
     */
    public boolean loadGame() {
        boolean b = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Save41", true);
            // Loads only when record 2 exists, and returns true only then. loaded is set even when
            // no save is present.
            if (rs.getNumRecords() > 1) {
                readRecord(2, rs);
                b = true;
            }
            onLoadComplete();
            rs.closeRecordStore();
            rs = null;
        } catch (Exception ex1) {
            ex1.printStackTrace();
            b = false;
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return b;
    }

    private void readRecord(int record, RecordStore rs) throws IOException, RecordStoreException {
        // RMS getRecord returns null for a record with no data, so such a record leaves the
        // defaults untouched.
        byte[] b = rs.getRecord(record);
        if (b == null) {
            return;
        }
        // A one-byte record is the placeholder written by saveGame, not a save.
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
        // Reads the fields in the same order and with the same types that writeData writes them.
        musicOn = dis.readBoolean();
        vibrateOn = dis.readBoolean();
        for (int i = 0; i < slotFilled.length; i++) {
            slotFilled[i] = dis.readBoolean();
        }
        currentStage = dis.readInt();
        firstStart = dis.readBoolean();
        paused = dis.readBoolean();
        for (int i = 0; i < levelProgress.length; i++) {
            levelProgress[i] = dis.readInt();
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = dis.readInt();
        }
        currentLevel = dis.readInt();
        extraFlag = dis.readBoolean();
    }

    private void onLoadComplete() {
        loaded = true;
    }

    /**
     * 记录当前关卡的完成度和进度
     */
    public static void markStageResult(int direction) {
        // Direction 0 fills the current sign's slot and adds 50 to currentLevel, direction 1 adds
        // 100, and any other value changes nothing.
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
        // Throws IllegalArgumentException when the path has no "/". This check runs before the
        // cache lookup.
        if (imageFile.indexOf("/") == -1)
            throw new IllegalArgumentException("imageFile name have no \"/\"");

        // A cached image is returned without calling loadImage again.
        if (FortuneTask.imageCache.containsKey(imageFile))
            return (Image) FortuneTask.imageCache.get(imageFile);
        image = boardView.loadImage(imageFile);
        FortuneTask.imageCache.put(imageFile, image);
        return image;
    }

    /**
     * 获得索引的图片
     */
    public static Image getImageIndexed(String imageFile, int index) {
        Image image = null;
        // The key is the path followed by the index, so "/a.png" with index 3 becomes "/a.png3".
        // Each index caches its own loaded copy of the same file, and the path is not checked for
        // "/".
        String key = new StringBuffer().append(imageFile).append(index).toString();
        if (FortuneTask.imageCache.containsKey(key))
            return (Image) FortuneTask.imageCache.get(key);
        image = boardView.loadImage(imageFile);
        FortuneTask.imageCache.put(key, image);
        return image;
    }

    /**
     * 删除缓存的图片
     */
    public static void removeCachedImage(String imageFile) {
        // A null name is ignored. System.gc is requested after removal so the image memory can be
        // freed.
        if (imageFile == null)
            return;
        FortuneTask.imageCache.remove(imageFile);
        System.gc();
    }

    public static void removeCachedImageIndexed(String imageFile, int index) {
        removeCachedImage(new StringBuffer().append(imageFile).append(index).toString());
    }

    public static void removeCachedImageByHash(String imageFile, int index, byte[] data) {
        int len = data.length;
        // 用数据末尾四个字节计算缓存键
        int hash = GameUtil.hashBytes(data[(len - 4)], data[(len - 3)], data[(len - 2)], data[(len - 1)]);
        String key = new StringBuffer().append(imageFile).append(hash).toString();
        removeCachedImage(key);
    }

    public static void stopRunning() {
        running = false;
    }

    public static void limitFrameRate() {
        try {
            // The sleep starts from 80 ms minus the time since lastFrameTime and is passed through
            // GameUtil.clamp. lastFrameTime is updated after the sleep.
            Thread.sleep(GameUtil.clamp((int) (80 - (System.currentTimeMillis() - lastFrameTime)), 80, 0));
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
        // Ending and then beginning a frame starts a fresh input frame. The loop then polls about
        // every 80 ms until a key is down and returns GameCanvas.getPressedMask().
        GameCanvas.endFrame();
        GameCanvas.beginFrame();
        for (; ; ) {
            if (GameCanvas.anyKeyPressed()) {
                break;
            }
            GameCanvas.beginFrame();
            Thread.yield();
            GameCanvas.endFrame();
            busyWait(80);
        }
        int ret = GameCanvas.getPressedMask();
        GameCanvas.endFrame();
        return ret;
    }

    /**
     * Turns ms into an absolute deadline and spins with Thread.yield instead of sleeping. A zero
     * or negative ms returns at once.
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
        // Works like waitForKeyPress, but also returns when the pointer is active, returns no key
        // value and leaves the last frame open.
        GameCanvas.endFrame();
        GameCanvas.beginFrame();
        for (; ; ) {
            if (GameCanvas.anyKeyPressed()) {
                return;
            }
            GameCanvas.beginFrame();
            Thread.yield();
            GameCanvas.endFrame();
            busyWait(80);
            if (GameCanvas.isPointerActive()) {
                return;
            }
        }
    }

    public static void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Pads the frame to 80 ms from markFrameStart. With 30 ms elapsed it waits 50 ms; at 80 ms or
     * more it returns at once.
     */
    public static void waitRemainingFrame() {
        long elapsed = System.currentTimeMillis() - frameStartTime;
        if (elapsed < 80)
            busyWait(80 - elapsed);
    }

    /**
     * startFrame and advanceFrame bracket one frame: call startFrame, update and draw, then call
     * advanceFrame, which repaints, counts the frame and waits out the rest of the 80 ms.
     */
    public static void startFrame() {
        markFrameStart();
        GameCanvas.beginFrame();
    }

    public static void advanceFrame() {
        GameCanvas.endFrame();
        GameCanvas.repaintNow();
        frameCount++;
        waitRemainingFrame();
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * Does nothing once running is false. A value of 0 picks a new random tip; any other value
     * redraws the current tip with the given value.
     */
    public static void showTip(int countSpeed) {
        if (!running)
            return;
        if (countSpeed == 0)
            tipIndex = GameUtil.randomInt(0, tipMessages.length - 1);
        GameCanvas.drawLoading(countSpeed, tipMessages[tipIndex]);
        GameCanvas.repaintNow();
    }

    public static int[][][] buildStarTable() {
        // Date.getTime counts milliseconds since the epoch, so DATE is the whole number of days
        // since then, and the results change once per UTC day.
        final long ONE_DAY = 1000 * 3600 * 24;
        final long TWO_WEEKS = 14;
        final long NOW = new Date().getTime();
        final long DATE = NOW / ONE_DAY;

        // Indexed as [sign][category][0 for the starLevels entry, 1 for the textPicks entry], with
        // the categories in fortuneCategories order.
        int[][][] starData = new int[12][3][2];
        for (int sign = 0; sign < starData.length; sign++) {
            for (int category = 0; category < starData[0].length; category++) {
                // Each category is shifted 14 days further and each sign by its fixed offset,
                // e.g. category 2 of sign 0 uses DATE + 28 + 57.
                long tableIndex = (DATE + TWO_WEEKS * category + signOffsets[sign]) % starLevels.length;
                starData[sign][category][0] = starLevels[(int) tableIndex];
                // Uses the same day-based position as the star entry, wrapped by textPicks' own
                // length.
                tableIndex = (DATE + TWO_WEEKS * category + signOffsets[sign]) % textPicks.length;
                starData[sign][category][1] = textPicks[(int) tableIndex];
            }
        }

        return starData;
    }
}
