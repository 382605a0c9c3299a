/*
 * Contract for a labeled formatter that maps source code text to formatted text.
 */
package de.galvevel.workbench.gui.util;

public interface Formatter {

    String getLabel();

    String format(String code);
}
