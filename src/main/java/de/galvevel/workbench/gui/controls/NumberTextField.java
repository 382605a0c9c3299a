package de.galvevel.workbench.gui.controls;

import javafx.scene.control.TextField;

/**
 * A text field that accepts only whole numbers as user input (digits, optionally led by a minus sign).
 */
public class NumberTextField extends TextField {

    public NumberTextField() {
    }

    @Override
    public void replaceText(int start, int end, String text) {
        String current = getText() == null ? "" : getText();
        String result = current.substring(0, start) + text + current.substring(end);
        if (result.matches("-?\\d*")) {
            super.replaceText(start, end, text);
        }
    }

    /**
     * @return the number in the field, or null if the field is empty or holds no valid number
     */
    public Long getLongValue() {
        String text = getText();
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
