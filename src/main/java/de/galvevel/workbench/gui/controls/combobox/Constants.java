/*
 * Default settings for a JDBC connection to an H2 database and a default log level name, held as
 * public static constants.
 */
package de.galvevel.workbench.gui.controls.combobox;

public class Constants {

    //Default JDBC H2 Connection
    public static final String DEFAULT_JDBC_URL = "jdbc:h2:tcp:localhost:9092/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY";
    public static final String DEFAULT_USER = "datasqill_repository";
    public static final String DEFAULT_PASSWORD = "";

    //Default Log Level:
    public static final String DEFAULT_LOG_LEVEL = "SEVERE";
}
