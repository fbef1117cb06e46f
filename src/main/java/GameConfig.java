/**
 * Holds configuration values and shared game state as plain fields, with no methods: static image
 * paths, grid and sprite sizes, limits and counters, plus per-instance arrays for sprite slots,
 * scroll offsets, selections, region ids and states, and record data. selectedIndex, regionIds and
 * regionStates start at -1 in every slot. barImagePath, labelImagePath and countImagePath hold the
 * same paths that HudPanel loads by literal strings, so changing these fields does not change what
 * HudPanel draws. Each Sprite keeps a reference to an instance in its game field, and copyOf
 * shares that reference.
 */
public class GameConfig {
    public static StarMenu canvas = null;
    public static String barImagePath = "/xuetiao.png";
    public static String labelImagePath = "/u_17.png";
    public static String countImagePath = "/u_16.png";
    public static int spriteSlots = 8;
    public static int columnCount = 10;
    public static int rowCount = 12;
    public static String buttonImagePath = "/anniu1.png";
    public static int buttonHeight = 24;
    public static int buttonWidth = 18;
    public static int iconSize = 18;
    public static int playerCount = 2;
    Sprite[] sprites = new Sprite[8];
    int[] scrollOffset = { 0, 0 };
    int[] selectedIndex = { -1, -1 };
    int[] regionIds = { -1, -1, -1, -1 };
    int[] regionStates = { -1, -1, -1, -1 };
    byte[][] recordData = null;
    byte[][] recordCache = null;
    boolean loaded = false;
    boolean saving = false;
    public static int eventCount = 0;
    public static int scoreCap = 999;
    boolean dirty = false;
    boolean visible = true;
    long lastSaveTime = 0L;
    long startTime = 0L;
    boolean gameOver = false;
    static int frameLimit = 300;
    int currentIndex = -1;
    static int maxLives = 5;
    static long totalPlayTime = 0L;
    static int stageCounter = 0;
    int stateCounter = 0;
    static int highScore = 0;
    int selectedLevel = 0;
    static int[] levelData = null;
    static int tickLimit = 20;
    static Sprite[] effectSprites = new Sprite[5];
    static int activeEffects = 0;
    static Sprite[] bulletSprites = new Sprite[5];
    static int[][] soundData = new int[5][];
    static int[] soundPriority = new int[5];
    static final int[] emptySlots = { -1, -1, -1, -1 };
    private static final int[] jumpOffsets = { 35, 10, 0, -5, 0 };
    private static final int[] dropOffsets = { -3, -8, -3 };
    private static int sceneCounter = 0;
    private static int frameCounter = 0;
    private static int lastScene = -1;
}
