/**
 * Receives StatsReporter's reports; nothing in the game registers one, so the field stays null.
 */
public interface ReportHandler {
}
