/*
 * Combo box that shows each ArtifactType by its name, and an empty string when nothing is
 * selected.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact.controls;

import de.datasqill.entity.tree.artifact.ArtifactType;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

public class ArtifactTypeComboBox extends ComboBox<ArtifactType> {

    public ArtifactTypeComboBox() {
        this.setConverter(new StringConverter<>() {
            @Override
            public String toString(ArtifactType artifactType) {
                if (artifactType == null) {
                    return "";
                }
                return artifactType.getArtifactTypeName();
            }

            @Override
            public ArtifactType fromString(String string) {
                // Typed text is never turned back into a type. This only matters if the combo box
                // is made editable.
                return null;
            }
        });
    }
}
