package de.galvevel.workbench.gui.controls.editinfo;

import de.galvevel.datasqill.entity.editinfo.EditInfo;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Combo box of the edit infos (versions) of an editable object. The first item is the current version.
 */
public class EditInfoCombobox extends ComboBox<EditInfo> {

    public EditInfoCombobox() {
        setConverter(new StringConverter<>() {
            @Override
            public String toString(EditInfo editInfo) {
                return editInfo == null ? "" : editInfo.getEditInfoString();
            }

            @Override
            public EditInfo fromString(String string) {
                return null;
            }
        });
    }

    /**
     * Replaces the items by the given edit infos and selects the first one (the current version).
     *
     * @param editInfos the edit infos, newest first
     */
    public void refreshEditInfos(List<EditInfo> editInfos) {
        getItems().setAll(editInfos);
        getSelectionModel().selectFirst();
    }
}
