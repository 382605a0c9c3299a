/*
 * Holds the fixed code-to-label maps used for batch combo boxes, plus two lists that give those
 * codes a stable display order. All collections come from Map.of and List.of, so they are
 * unmodifiable, and the getters hand out the same shared instances.
 */
package de.galvevel.workbench.gui.editor.tabs.batch;

import java.util.List;
import java.util.Map;

/**
 * Static configuration for Batch editing - mostly mappings of short codes for
 * comboboxes.
 *
 */
public final class BatchConfig {

    // Hidden constructor to prevent instantiation
    private BatchConfig() {
    }

    /**
     * S, W and K stand for Start, Wait and Skip; the same three options are reused for the running
     * and error cases.
     */
    private static final Map<String, String> IF_SCHEDULED_ACTIONS = Map.of(
        "S", "Start",
        "W", "Wait",
        "K", "Skip"
    );

    private static final Map<String, String> IF_RUNNING_ACTIONS = Map.of(
        "S", "Start",
        "W", "Wait",
        "K", "Skip"
    );

    private static final Map<String, String> IF_ERROR_ACTIONS = Map.of(
        "S", "Start",
        "W", "Wait",
        "K", "Skip"
    );

    /**
     * There is no Wait option here, so a combo box built from this map offers only Start and Skip.
     */
    private static final Map<String, String> IF_MISSING_ACTIONS = Map.of(
        "S", "Start",
        "K", "Skip"
    );

    private static final Map<String, String> START_MODES = Map.of(
        "N", "Normal",
        "K", "Skipped",
        "H", "Halted"
    );

    /**
     * Map.of gives no defined iteration order, so FREQUENCY_ORDER is kept for display order.
     */
    private static final Map<String, String> FREQUENCIES = Map.of(
        "DAILY", "Daily",
        "WEEKLY", "Weekly",
        "MONTHLY", "Monthly",
        "INTERVAL_MINUTE", "Interval in Minutes"
    );

    /** Order for frequencies. */
    private static final List<String> FREQUENCY_ORDER = List.of(
        "DAILY", "WEEKLY", "MONTHLY", "INTERVAL_MINUTE"
    );

    /**
     * Keys contain spaces, e.g. ON ACTION ERROR, and map to title-case labels.
     */
    private static final Map<String, String> NOTIFICATION_EVENTS = Map.of(
        "ON START", "On Start",
        "ON RETRY", "On Retry",
        "ON ERROR", "On Error",
        "ON SKIP", "On Skip",
        "ON HOLD", "On Hold",
        "ON SUCCESS", "On Success",
        "ON ACTION ERROR", "On Action Error"
    );

    /** Order for all the short codes so S (Start) is first, if available; then W (Wait) etc. */
    private static final List<String> SHORT_CODE_ORDER = List.of("S", "W", "K", "N", "H");

    public static Map<String, String> getIfScheduledActions() {
        return IF_SCHEDULED_ACTIONS;
    }

    public static Map<String, String> getIfRunningActions() {
        return IF_RUNNING_ACTIONS;
    }

    public static Map<String, String> getIfErrorActions() {
        return IF_ERROR_ACTIONS;
    }

    public static Map<String, String> getIfMissingActions() {
        return IF_MISSING_ACTIONS;
    }

    public static Map<String, String> getStartModes() {
        return START_MODES;
    }

    public static Map<String, String> getFrequencies() {
        return FREQUENCIES;
    }

    public static List<String> getFrequencyOrder() {
        return FREQUENCY_ORDER;
    }

    public static Map<String, String> getNotificationEvents() {
        return NOTIFICATION_EVENTS;
    }

    /**
     * Consumers walk this list and keep only the codes present in a given map; for START_MODES
     * that yields K, N, H, and for IF_MISSING_ACTIONS it yields S, K.
     */
    public static List<String> getShortCodeOrder() {
        return SHORT_CODE_ORDER;
    }
}
