/*
 * A FolderItem subtype built from a FolderEntity and parent with no added behaviour. It still
 * passes instanceof FolderItem checks, such as the one in ArtifactItem's paste.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;

public class ArtifactRootItem extends FolderItem {

   public ArtifactRootItem(FolderEntity folderEntity, EditorTreeItem parentItem) {
      super(folderEntity, parentItem);
   }
}
