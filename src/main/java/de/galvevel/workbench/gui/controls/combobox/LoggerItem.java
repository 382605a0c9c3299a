/*
 * Wraps a java.util.logging Level as a combo box entry whose display text and model value are both
 * the level name.
 */
package de.galvevel.workbench.gui.controls.combobox;

import java.util.logging.Level;

public class LoggerItem implements ComboBoxItem {

    /**
     * Fixed list ordered from most to least severe; getAllLoggerItems returns this same array on
     * every call.
     */
    private static final LoggerItem[] ALL_ITEMS = new LoggerItem[]{
            new LoggerItem(Level.SEVERE),
            new LoggerItem(Level.WARNING),
            new LoggerItem(Level.INFO),
            new LoggerItem(Level.CONFIG),
            new LoggerItem(Level.FINE),
            new LoggerItem(Level.FINER),
            new LoggerItem(Level.FINEST),
    };

    private Level logLevel;

    public LoggerItem(final String logLevelName) {
        // Level.parse accepts a level name or an integer value and throws IllegalArgumentException
        // for anything else.
        setLogLevel(Level.parse(logLevelName));
    }

    public LoggerItem(final Level level) {
        setLogLevel(level);
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(final Level logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public String getModelProperty() {
        return logLevel.getName();
    }

    @Override
    public String toString() {
        return logLevel.getName();
    }

    public static LoggerItem[] getAllLoggerItems() {
        return ALL_ITEMS;
    }

}
