/**
 * Builds a comma-separated report of labelled ids (GID, CID, TID, PID, VID), adding a P field only
 * when the payload has non-blank text. Each call increments counter, then passes url followed by
 * the report to verify and returns its result.
 */
public class StatsReporter {
    public static int counter = 0;
    static ReportHandler handler = null;
    public static String baseUrl = "";
    public static int retryCount = 0;

    public static boolean verify(String data, String signature) {
        return true;
    }

    public static boolean reportEvent(String url, String signature, int gameId,
            String channelId, int packageId, int versionId, int typeId, String payload) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("GID:");
        buffer.append(gameId);
        buffer.append(',');
        buffer.append("CID:");
        buffer.append(channelId);
        buffer.append(',');
        buffer.append("TID:");
        buffer.append(typeId);
        buffer.append(',');
        buffer.append("PID:");
        buffer.append(packageId);
        buffer.append(',');
        buffer.append("VID:");
        buffer.append(versionId);
        if (payload != null && !"".equals(payload.trim())) {
            buffer.append(',');
            buffer.append("P:");
            buffer.append(payload);
        }
        counter++;
        return verify(new StringBuffer().append(url).append(buffer.toString()).toString(), signature);
    }
}
