import java.util.Hashtable;

public class FortuneTask implements Runnable {

    static FortuneTask instance;
    static StarMenu boardView;
    static GameLevel level = null;
    public static boolean loaded = false;
    static boolean firstRun = true;
    public static int score = 0;
    private static int frameCount  = 0;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    /**
     * Index-aligned with slotTypes, slotCounts and offsets; all four hold 12 entries, one per sign
     * in zodiacNames.
     */
    public static boolean[] slotFilled = new boolean[12];
    public static int currentStage = 0;
    public static boolean introShown = true;
    public static boolean paused = false;
    public static boolean extraFlag = false;
    public static int[] slotTypes = new int[12];
    public static int[] slotCounts = new int[12];
    public static int currentLevel = 0;
    public static Hashtable imageCache = new Hashtable();
    private static long lastFrameTime;
    private static long elapsedTime = 0L;
    private static int frame = 0;

    public static int modeNormal = 3;
    public static int modeEasy = 0;
    public static int modeHard = 1;
    public static int modeExpert = 2;

    /**
     * Values stay within 0..4 and each entry differs from its neighbour by exactly one, so any
     * step moves one level up or down.
     */
    public static final int[] moveSteps = {
        1, 0, 1, 2, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 
        3, 2, 3, 4, 3, 2, 3, 4, 3, 2, 3, 4, 3, 4, 
        3, 2, 1, 2, 1, 2, 1, 0, 1, 2, 1, 0, 1, 0, 
        1, 0, 1, 0, 1, 2, 3, 2, 3, 4, 3, 4, 3, 4, 
        3, 2, 1, 0, 1, 0, 1, 0, 1, 2, 1, 2, 1, 0, 
        1, 0, 1, 0, 1, 2, 1, 2, 1, 2, 3, 4, 3, 2, 
        1, 2, 1, 2, 3, 2, 3, 2, 3, 4, 3, 2, 3, 4, 
        3, 2, 3, 4, 3, 2, 1
    };

    public static final int[] offsets = {
        57, 93, 81, 24, 75, 97, 10, 26, 66, 36, 43, 4
    };

    /**
     * Entries lie within 0..39; the table holds 179 of them.
     */
    public static final int[] randomTable = {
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

    /**
     * Index-aligned with zodiacNames: each end date is the day before the next sign's start, e.g.
     * index 0 ends "4月20日" and index 1 starts "4月21日".
     */
    public static final String[] birthDateStarts = {
        "3月21日", "4月21日", "5月21日", "6月22日",
        "7月23日", "8月23日", "9月23日", "10月23日",
        "11月22日", "12月22日", "1月20日", "2月19日"
    };

    /**
     * Index 9 crosses the new year ("12月22日" to "1月19日"), so a month-order comparison alone cannot
     * place it.
     */
    public static final String[] birthDateEnds = {
        "4月20日", "5月20日", "6月21日", "7月22日",
        "8月22日", "9月22日", "10月22日", "11月21日",
        "12月21日", "1月19日", "2月18日", "3月20日"
    };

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
     * The first two entries name the same image.
     */
    public static final String[] backgroundImages = {
        "/beijing01.png", "/beijing01.png",
        "/beijing02.png", "/beijing04.png"
    };
}
