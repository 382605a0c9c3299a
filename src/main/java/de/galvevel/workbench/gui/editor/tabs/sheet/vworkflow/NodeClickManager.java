/*
 * Handles mouse clicks on the nodes of the sheet's workflow graph. A click without Ctrl deselects
 * the other nodes. A double click opens an editing dialog, chosen by whether the node's value is
 * an Action or a DsObject. Action dialogs open through ActionDialogFactory, and a
 * DatasqillException from it is logged and shown as an error dialog. Object dialogs go through an
 * ObjectCTL bean fetched from BeanProvider on each call. Overloads taking a SearchQuery pass it on
 * to the dialog, and the shorter overloads pass null or a fixed trigger flag.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Layout;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.VNodeCreator;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.ActionDialogFactory;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.ObjectCTL;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.log.LogUtilities;

import eu.mihosoft.vrl.workflow.VFlow;

import java.util.logging.Logger;

import javafx.scene.input.MouseEvent;

import org.springframework.stereotype.Component;

@Component
public class NodeClickManager {

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(NodeClickManager.class.getName());

    /**
     * Clears the selection of all other nodes unless control is held down.
     *
     * @param layout
     */
    public void onClickWithControlDown(final MouseEvent mouseClickEvent, Layout layout, VFlow vFlow) {
        if (!mouseClickEvent.isControlDown()) {
            vFlow.getNodes().forEach(vNode -> {
                if (vNode.isSelected() && vNode != layout.getvNode()) {
                    vNode.requestSelection(false);
                }
            });
        }
    }

    /**
     * The node value is dispatched by its runtime type. A double-clicked action opens with the
     * trigger section hidden. Any other type throws IllegalStateException, which this class does
     * not catch.
     */
    void handleDoubleClickOnNode(VNodeCreator actionOrObject, final SheetToolbar sheetToolBar) {
        if (actionOrObject instanceof Action action) {
            openActionDialog(sheetToolBar, action, false);
        } else if (actionOrObject instanceof DsObject dsObject) {
            openObjectDialog(dsObject, sheetToolBar);
        } else {
            throw new IllegalStateException("Not an Action or Object.");
        }
    }

    /**
     * Only DatasqillException is caught and reported; other runtime exceptions from the factory
     * reach the caller.
     */
    public void openActionDialog(final SheetToolbar sheetToolBar, Action action, boolean isTriggerVisible) {
        try {
            ActionDialogFactory.open(sheetToolBar, action, isTriggerVisible);
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open action dialog", e);
        }
    }

    public void openObjectDialog(DsObject dsObject, final SheetToolbar sheetToolbar) {
        // Passes a null search query to the three-argument overload.
        openObjectDialog(dsObject, sheetToolbar, null);
    }

    public void openObjectDialog(DsObject dsObject, final SheetToolbar sheetToolbar, SearchQuery searchQuery) {
        // The controller is looked up anew on each call instead of being injected.
        ObjectCTL objectCTL = BeanProvider.getBean(ObjectCTL.class);
        objectCTL.openObjectDialog(dsObject, sheetToolbar, searchQuery);
    }

    /**
     * Unlike the other action overload, the trigger section is always hidden here, and the search
     * query is forwarded to the factory.
     */
    public void openActionDialog(final SheetToolbar sheetToolbar, Action action, SearchQuery searchQuery) {
        try {
            ActionDialogFactory.open(sheetToolbar, action, false, searchQuery);
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open action dialog", e);
        }
    }

}
