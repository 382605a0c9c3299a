/*
 * Adapts the SQLinForm library's SQLFormatter to the Formatter interface, formatting SQL with the
 * options given at construction and returning text with Linux line endings.
 */
package de.galvevel.workbench.gui.util;

import com.sqlinform.api.OptionsApi;
import com.sqlinform.api.OutputSQL;
import com.sqlinform.api.SQLFormatter;

import de.galvevel.workbench.os.EOLConverter;

import java.util.logging.Logger;

public class SqlInFormFormatter implements Formatter {

    private static final Logger LOGGER = Logger.getLogger(SqlInFormFormatter.class.getName());

    private final SQLFormatter sqlFormatter;
    private final String label;

    public SqlInFormFormatter(OptionsApi options, final String label) {

        sqlFormatter = new SQLFormatter(options);
        this.label = label;
        LOGGER.config("SqlInFormFormatter with lable '%s' initialized.".formatted(label));
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String format(String code) {

        // Formats with the second argument set to true, reads the result back as a string through
        // OutputSQL, then converts its line endings to \n.
        String formatted = new OutputSQL(sqlFormatter.formatSQL(code, true)).getFormattedSQLinString();
        return EOLConverter.convertToLinuxOS(formatted);
    }
}
