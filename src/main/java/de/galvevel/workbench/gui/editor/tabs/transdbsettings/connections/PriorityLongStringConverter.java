/*
 * Converts the text of a priority field, using Long.MIN_VALUE for an empty entry in both
 * directions so that a blank field round-trips as blank.
 */
package de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections;

import de.galvevel.workbench.gui.controls.dialog.DialogDefault;

import javafx.util.converter.LongStringConverter;

public class PriorityLongStringConverter extends LongStringConverter
{
    @Override
    public Long fromString(String input)
    {
        try
        {
            if (input == null || input.isEmpty())
            {
                // Null or empty text becomes Long.MIN_VALUE, which toString turns back into "".
                return Long.MIN_VALUE;
            }
            return super.fromString(input);
        }
        catch (NumberFormatException ex)
        {
            // Text that is not a number, such as "abc", shows a hint and yields 0.
            DialogDefault.infoDialog("Please specify a Number for Priority.");
            return 0L;
        }
    }

    @Override
    public String toString(Long prio)
    {
        if (prio == null || prio == Long.MIN_VALUE)
        {
            return "";
        }
        return super.toString(prio);
    }

}
