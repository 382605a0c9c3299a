/*
 * Draws each tree item as a row made of a 16-pixel icon, the item's own check box when it has one,
 * and its name, which is struck through when the entity is marked deleted.
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.editor.tabs.project.ProjectContentCTL;
import de.galvevel.workbench.gui.img.IconService;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Display definition for the tree that allows to choose database elements as project elements.
 */
public class ProjectElementsTreeNodeCell extends TreeCell<ProjectTreeItem> {

    private final ProjectContentCTL projectContentCTL;

    public ProjectElementsTreeNodeCell(ProjectContentCTL projectContentCTL) {
        super();
        this.projectContentCTL = projectContentCTL;
    }

    @Override
    protected void updateItem(ProjectTreeItem item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so an empty cell must drop both text and graphic, or it would keep
        // showing an earlier item.
        if (empty || item == null) {
            this.setText(null);
            this.setGraphic(null);
        } else {
            HBox hbox = new HBox(5);

            Long iconId = item.getIconId();
            ImageView iconAsImageView = IconService.getIconAsImageView(iconId, projectContentCTL.getProjectEntity().getDbConnection(), 16);
            hbox.getChildren().add(iconAsImageView);

            ElementItemCheckBox checkBox = item.getCheckBox();
            // The check box node belongs to the item, not the cell, so its checked state survives
            // scrolling; adding it here moves it into this cell's box.
            if (checkBox != null) {
                hbox.getChildren().add(checkBox);
            }

            Text text = new Text(item.toString());
            text.setStrikethrough(item.getEntity().isDeleted());
            hbox.getChildren().add(text);

            this.setGraphic(hbox);
        }
    }
}
