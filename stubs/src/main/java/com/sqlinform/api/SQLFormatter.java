/* Stand-in for the commercial formatter class com.sqlinform.api.SQLFormatter (SQLinForm, not served by any registry): written from its callers in this project; the formatting is done by com.github.vertical-blank:sql-formatter. */
package com.sqlinform.api;

import com.github.vertical_blank.sqlformatter.SqlFormatter;

/**
 * Formats SQL text with the given options.
 */
public class SQLFormatter {

    private final OptionsApi options;

    public SQLFormatter(OptionsApi options) {
        this.options = options != null ? options : new OptionsApi();
    }

    /**
     * @param sql the SQL text
     * @param format {@code false} returns the text unchanged
     * @return the formatted SQL text
     */
    public String formatSQL(String sql, boolean format) {
        if (sql == null || !format) {
            return sql;
        }
        return SqlFormatter.of(options.dialect()).format(sql, options.formatConfig());
    }
}
