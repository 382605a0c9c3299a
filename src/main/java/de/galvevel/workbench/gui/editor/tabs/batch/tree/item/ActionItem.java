/*
 * Leaf tree item for one sheet action in the batch elements tree, shown with a check box that the
 * superclass constructor ties to the holder's selected objects. It has no children. Its parent
 * sheet item is built on the first getParentItem call by loading the sheet through the model bean
 * and is then reused, so later calls neither reload the sheet nor see changes made to it.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

public class ActionItem extends BatchTreeItem {

  private final Action action;

  private final BatchElementsTreeHolder treeHolder;

  private SheetItem parentItem;

  public ActionItem(Action action, BatchElementsTreeHolder treeHolder)
      throws Exception {
    super(action, action.nameProperty(),
        IconService.getIconAsImageView(IconSize.PIX16, Icon.EDITORACTION), false,
            treeHolder, true);
    this.action = action;
    this.treeHolder = treeHolder;
    // Marking the children as loaded makes isLeaf defer to TreeItem, so an item without children
    // shows no expand arrow.
    childrenLoaded = true;
  }

  /**
   * Our parent shall be the sheet this action belongs to.
   */
  @Override
  public BatchTreeItem getParentItem() throws Exception {
    long sheetId = action.getSheetId();
    if (parentItem == null) {
      TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
      Sheet parentSheet = transDbModel.loadSheet(sheetId, action.getDbConnection());
      parentItem = new SheetItem(parentSheet, treeHolder);
    }
    return parentItem;
  }

  @Override
  protected void doLoad() throws Exception {
    // nothing to do - no children
  }

}
