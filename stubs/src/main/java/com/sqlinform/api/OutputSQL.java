/* Stand-in for the commercial formatter class com.sqlinform.api.OutputSQL (SQLinForm, not served by any registry): written from its callers in this project. */
package com.sqlinform.api;

/**
 * The result of {@link SQLFormatter#formatSQL(String, boolean)}.
 */
public class OutputSQL {

    private final String formattedSQL;

    public OutputSQL(String formattedSQL) {
        this.formattedSQL = formattedSQL;
    }

    public String getFormattedSQLinString() {
        return formattedSQL;
    }
}
