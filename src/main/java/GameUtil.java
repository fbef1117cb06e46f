/*
 * Static helpers shared by the game: a seeded Random, clamping and wrapping, text wrapping by font
 * width, a 72-step sine table, image builders, resource streams, SMS charging and fixed texts.
 * playSound, stopMusic, onHide and onShow share one MMAPI Player and currentTrack, so only one
 * sound plays at a time. The level names are built once in the static initializer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 工具类：随机数、文本折行、图像、声音、计费短信和游戏文本
 */
public class GameUtil {

    private static Random random = new Random();

    public static int lastSelection = -1;

    private static int mode = 0;

    /**
     * 声音是否开启；当前循环播放的音乐，-1 表示没有
     */
    public static boolean soundEnabled = true;
    public static int currentTrack = -1;
    private static Player player = null;

    /**
     * 计费短信的接收号码
     */
    private static final String chargeNumber = "10660000";

    /**
     * Paired by index with featureMessages; unlockFeature sends featureNames[index] as the message
     * text.
     */
    public static final String[] featureNames = {"开启当前主题", "购买宝石"};

    public static final String[] featureMessages = {"主题开启成功，获赠宝石50颗", "购买成功，获得宝石100颗"};

    /**
     * 每个星座12关，下标11为无限关
     */
    public static final String[][] levelNames = new String[12][12];

    static {
        // Fills slots 0 to 10 of each row with numbered names; levelNames[i][0] is "第1关" and
        // levelNames[i][10] is "第11关".
        for (int i = 0; i < levelNames.length; i++) {
            for (int j = 0; j < levelNames[i].length - 1; j++) {
                levelNames[i][j] = new StringBuffer().append("第").append(j + 1).append("关").toString();
            }
            levelNames[i][levelNames[i].length - 1] = "无限关";
        }
    }

    public static void init() {
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * 返回 min 到 max 之间的随机数，包含两端
     */
    public static int randomInt(int min, int max) {
        // max must be at least min; randomInt(0, 0) always returns 0, and shuffle relies on j
        // staying within 0..i.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * 把 v 限制在 a 和 b 之间，a、b 谁大都可以
     */
    public static int clamp(int v, int a, int b) {
        // Sorting the bounds first makes clamp(12, 9, 0) return 9, the same as clamp(12, 0, 9).
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        if (v < low) {
            return low;
        }
        if (v > high) {
            return high;
        }
        return v;
    }

    /**
     * 超过 max 回到 min，小于 min 回到 max
     */
    public static int wrap(int v, int min, int max) {
        // Jumps to the opposite end rather than taking a modulus: wrap(12, 0, 11) and wrap(15, 0,
        // 11) both return 0.
        if (v > max) {
            return min;
        }
        if (v < min) {
            return max;
        }
        return v;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static int[] toDigits(String str) {
        int[] digits = new int[str.length()];
        for (int i = 0; i < digits.length; i++) {
            // Each character becomes its offset from '0', so "12" gives {1, 2}; characters that
            // are not digits are not rejected.
            digits[i] = str.charAt(i) - '0';
        }
        return digits;
    }

    /**
     * 按 sep 分段，每段再按 GameCanvas 字体宽度折成不超过 width 的行；中文没有空格，任意两字之间都可折行
     */
    public static String[] wrapText(String text, char sep, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf(sep, start);
            String piece = end == -1 ? text.substring(start) : text.substring(start, end);
            int lineStart = 0;
            // i starts at 1, so every line holds at least one character even if that character
            // alone is wider than width.
            for (int i = 1; i < piece.length(); i++) {
                if (GameCanvas.getStringWidth(piece.substring(lineStart, i + 1)) > width) {
                    lines.addElement(piece.substring(lineStart, i));
                    lineStart = i;
                }
            }
            // An empty piece, as between two adjacent separators or after a trailing one, still
            // adds an empty line.
            lines.addElement(piece.substring(lineStart));
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 72 步一周（每步5度），结果放大256倍
     */
    public static int sin(int a) {
        // The double modulus maps negative steps into 0..71 as well; sin(18) = 256 and sin(54) =
        // -256.
        a = (a % 72 + 72) % 72;
        return (int) Math.floor(Math.sin(a * Math.PI / 36) * 256 + 0.5);
    }

    public static int cos(int a) {
        // 18 steps are a quarter turn, so cos(0) = sin(18) = 256.
        return sin(a + 18);
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static Image createRGBImage(int[] data, int width, int height, boolean alpha) {
        return Image.createRGBImage(data, width, height, alpha);
    }

    public static Image createColorImage(int width, int height, int alpha, int rgb) {
        int[] data = new int[width * height];
        // Packs ARGB; alpha 128 with rgb 0xFF0000 gives 0x80FF0000.
        int color = (alpha << 24) | (rgb & 0xFFFFFF);
        for (int i = 0; i < data.length; i++) {
            data[i] = color;
        }
        return createRGBImage(data, width, height, true);
    }

    /**
     * 转场动画的一帧（32x32）：黑色从中心向外扩展，level 为0时全透明，越大覆盖越多
     */
    public static void fillPixels(int[] data, int level) {
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Twice the Manhattan distance from the centre (15.5, 15.5), ranging from 2 to 62;
                // the centre pixels turn black once level exceeds 3, and all 1024 pixels once
                // level exceeds 93.
                int distance = Math.abs(2 * x - 31) + Math.abs(2 * y - 31);
                data[y * 32 + x] = distance * 3 / 2 < level ? 0xFF000000 : 0x00000000;
            }
        }
    }

    public static DataInputStream openStream(String path) throws IOException {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        // Turns a missing resource into an IOException that carries its path.
        if (in == null) {
            throw new IOException(path);
        }
        return new DataInputStream(in);
    }

    public static int hashBytes(byte b0, byte b1, byte b2, byte b3) {
        // Big-endian packing; the 0xFF masks keep sign extension out, so 0x01, 0x02, 0x03, (byte)
        // 0xFF give 0x010203FF.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public static void resetStage() {
    }

    public static void setFlag(int flag) {
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static boolean isExtended() {
        // Only the exact value "true" counts; a missing property also gives false.
        return "true".equals(GameMidlet.instance.getAppProperty("Extended"));
    }

    /**
     * 今天的日期，例如 "12月16日"
     */
    public static String getTodayText() {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence the + 1.
        return new StringBuffer().append(today.get(Calendar.MONTH) + 1).append("月")
                .append(today.get(Calendar.DAY_OF_MONTH)).append("日").toString();
    }

    public static String getText(byte id) {
        switch (id) {
            case 0:
                return "【游戏规则】|选中两个相同的星座图标，若能用不超过两个拐角的折线连起来（折线可以经过棋盘外侧），两个图标就会消除。|消除全部图标即可过关，时间条耗尽则失败。连续消除有连击加分，并会推迟时间。|每1000分换取一颗宝石。| |【按键说明】|方向键：移动光标|5键/确定键：选择图标|1键：提示（1宝石）|3键：刷新（2宝石）|7键：炸弹（3宝石）|9键：延时（4宝石）|左软键：暂停|右软键：道具";
            case 1:
                return "十二星座主题连连看|版本 1.0| |连线消除之余，还有每日星座运程、星座故事与星座榜单。|占卜内容仅供娱乐。";
            case 2:
                return "，需要发送一条短信，是否确定？";
            case 20:
                return "是否访问QQ游戏中心？";
            case 21:
                return "是否访问玩家俱乐部？";
            case 25:
                return "是否访问更多游戏？";
            // Ids without a text give the empty string.
            default:
                return "";
        }
    }

    /**
     * 以短信方式计费；只有短信发送成功才返回 true
     */
    public static boolean unlockFeature(int index) {
        StarMenu.showSendingScreen();
        MessageConnection connection = null;
        try {
            // Whatever fails, from opening to sending, is caught below and reported as false.
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(chargeNumber).toString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(featureNames[index]);
            connection.send(message);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            // Runs after the return as well, so the connection is closed on success too; a failing
            // close is ignored and leaves the result unchanged.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 播放 /sound<id>.mid；0（菜单）和1（运程）是循环音乐，其余只播一次
     */
    public static void playSound(int id) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        // Only the looping tracks are recorded, so onShow restarts the music but never a one-off
        // effect; the track is recorded before the player is built, even if building it fails.
        if (id <= 1) {
            currentTrack = id;
        }
        try {
            player = Manager.createPlayer(openStream(new StringBuffer().append("/sound").append(id).append(".mid").toString()), "audio/midi");
            // A loop count of -1 repeats the track until stopMusic.
            player.setLoopCount(id <= 1 ? -1 : 1);
            player.start();
        } catch (Throwable e) {
            // 没有声音设备时静默继续
            player = null;
        }
    }

    /**
     * Leaves currentTrack set, so onShow can resume the same track.
     */
    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
            player.close();
            player = null;
        }
    }

    public static void saveSoundSetting() {
        FortuneTask.musicOn = soundEnabled;
        FortuneTask.instance.saveGame(2);
    }

    public static void applySoundSetting(boolean save) {
        // Turning sound off stops it at once; turning it on starts nothing here, and the next
        // playSound call does that.
        if (!soundEnabled) {
            stopMusic();
        }
        if (save) {
            saveSoundSetting();
        }
    }

    public static void onHide() {
        stopMusic();
    }

    public static void onShow() {
        if (currentTrack != -1) {
            playSound(currentTrack);
        }
    }
}
