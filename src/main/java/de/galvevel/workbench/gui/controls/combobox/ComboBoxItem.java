package de.galvevel.workbench.gui.controls.combobox;

/**
 * The combo box displays toString; getModelProperty is the value matched and stored.
 */
public interface ComboBoxItem {
    /**
     * bezieht Aufschrift der ComboBox(Anzeige)
     * @return Anzeigename
     */
    @Override
    String toString();

    /**
     * Wert, der im Modell gespeichert und zur Auswahl genutzt wird
     * @return Property der Entität
     */
    String getModelProperty();
}
