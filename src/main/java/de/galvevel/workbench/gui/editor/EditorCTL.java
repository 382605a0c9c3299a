/*
 * Controls the editor screen loaded from FXML. It wires the connection tree on the left and the
 * tab pane on the right, and sets the starting split positions. It also manages an info pane below
 * the tabs that shows either a documentation view or run statistics. That pane is removed from the
 * vertical split at startup and is only put back by showAndEnableDocumentation, with the last
 * usable divider position kept in a field for restoring. A hot key closes the selected editor tab,
 * and the recent-runs branch of the tree can be reloaded while keeping its selection.
 */
package de.galvevel.workbench.gui.editor;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.TabDoubleClickListener;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentBuilder;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.EditorTree;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.run.RecentRunItem;
import de.galvevel.workbench.gui.editor.tree.item.run.RunRootItem;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.AsyncLoadService;

import eu.mihosoft.vrl.workflow.fx.InnerCanvas;

import jakarta.inject.Inject;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.springframework.stereotype.Component;

@Component
public class EditorCTL implements Initializable
{
    private static final Logger LOGGER = Logger.getLogger(EditorCTL.class.getName());

    @Inject
    private EditorTree editorTree;

    @Inject
    private EditorTabs editorTabs;

    @FXML
    private SplitPane splitPane;

    @FXML
    private SplitPane splitPaneVertical;

    @FXML
    private TreeView<TreeElementEntity> leftTree;

    @FXML
    private BorderPane infoPaneWrapper;

    @FXML
    private TabPane rightTabs;

    @FXML
    private Label infoPaneLabel;

    @FXML
    private Button infoExpandButton;

    @FXML
    private Pane infoPane;

    @FXML
    private BorderPane bottomLeftPane;

    /*
        Since the doc pane can be removed, it will not be possible to restore the divider position from before.
        Therefore the last valid position will be stored here and automatically restored later on.
     */
    private double dividerInfoResetPosition;

    /**
     * Editable property of the documentation now observed, kept with its listener so that
     * switching to another document detaches the old listener first; both stay null until
     * updateInfoPane first runs.
     */
    private BooleanExpression infoExpandEditableProperty;
    private ChangeListener<Boolean> infoExpandEditableListener;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // initialize runs after FXML injection, so leftTree and rightTabs are already set when
        // handed to the tree and tab helpers.
        editorTree.buildConnectionTree(leftTree);

        // Initialize TabPane (parts that need to be run once we have the actual instance)
        rightTabs.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);
        editorTabs.init(rightTabs);

        rightTabs.setOnMouseClicked(event ->
        {
            // Clicks that land on the workflow canvas inside a tab give focus to the tab pane and
            // are consumed, so they go no further.
            if (event.getTarget() instanceof InnerCanvas)
            {
                rightTabs.requestFocus();
                event.consume();
            }
        });

        // The tree gets 22% of the width and the upper tab area 66% of the height; the vertical
        // split is not resizable with its parent, so when the window resizes the outer divider
        // keeps its width and the tree side takes the change.
        splitPane.setDividerPosition(0, 0.22);
        splitPaneVertical.setDividerPosition(0, 0.66);
        SplitPane.setResizableWithParent(splitPaneVertical, Boolean.FALSE);

        // Opens the documentation dialog of the selected tab; tabs that are not EditorTabs, or
        // have no DocDialog, do nothing. The button stays disabled until enableDoc(true).
        infoExpandButton.setOnAction(event ->
        {
            Tab selectedItem = rightTabs.getSelectionModel().getSelectedItem();
            if (selectedItem instanceof EditorTab<?> editorTab)
            {
                DocDialog documentation = editorTab.getDocDialog();
                if (documentation != null)
                    documentation.openDocDialog();
            }
        });
        infoExpandButton.setDisable(true);
        infoExpandButton.setTooltip(new BeautyToolTip("Documentation"));

        /*
            Need to store it here already, because it must be valid in the next steps.
            (exp.: hideDoc(false) on open tab with disabled Sheet Doc would restore an invalid position)
        */
        dividerInfoResetPosition = splitPaneVertical.getDividerPositions()[0];

        // With the wrapper removed the vertical split has one item and no divider, which is why
        // the position was read just before.
        splitPaneVertical.getItems().remove(infoPaneWrapper);

        // The created listener is not stored; it is built with the tab pane, the outer split pane
        // and divider index 0.
        new TabDoubleClickListener(rightTabs, splitPane, 0);

        // Register hot key for closing the current tab
        LOGGER.info("Adding closing hot key!");
        addClosingHotKey();
    }

    private void addClosingHotKey()
    {
        // Only the selected EditorTab is handled, then the loop returns; a tab that refuses to
        // close shows why: an owned dialog is open, or else an open transaction may hold unsaved
        // changes.
        Runnable closeAction = () ->
        {
            for (Tab tab : rightTabs.getTabs())
            {
                if (tab.isSelected() && tab instanceof EditorTab<?> editorTab)
                {
                    if (editorTab.isClosable())
                    {
                        editorTab.closeTab();
                    }
                    else if (editorTab.hasOwnedDialog())
                        DialogDefault.infoDialog("Close the open dialog first.", "Cannot close current tab while a dialog is open!", editorTab);
                    else
                        DialogDefault.infoDialog("Open Transaction! There might be unsaved changes.", "Cannot close current tab due to unsaved changes!", editorTab);
                    return;
                }
            }
        };

        HotKeyManager hotKeyManager = BeanProvider.getBean(HotKeyManager.class);
        hotKeyManager.registerOnApp(HotKey.CLOSE_TAB, closeAction);
    }

    public void updateInfoPane(Node documentationView, DocDialog documentation)
    {
        infoExpandButton.setVisible(true);
        // The button reads "Edit" when the documentation is editable and "Show" otherwise; the
        // listener below keeps it in step with later changes.
        infoExpandButton.setText(documentation.getEditableProperty().get() ? "Edit" : "Show");

        BooleanExpression editable = documentation.getEditableProperty();
        // Reference comparison, so calling again for the same property keeps the existing listener
        // instead of adding a second one.
        if (infoExpandEditableProperty != editable)
        {
            if (infoExpandEditableProperty != null && infoExpandEditableListener != null)
                infoExpandEditableProperty.removeListener(infoExpandEditableListener);

            infoExpandEditableListener = (observable, oldValue, newValue) ->
            {
                infoExpandButton.setText(newValue ? "Edit" : "Show");
            };

            editable.addListener(infoExpandEditableListener);
            infoExpandEditableProperty = editable;
        }

        setInfoPane(documentationView, "Documentation");
    }

    public void setRunStatistics(Node runStatistics)
    {
        // Run statistics have no dialog to open, so the expand button is hidden.
        infoExpandButton.setVisible(false);
        setInfoPane(runStatistics, "Run Statistics");
    }

    private void setInfoPane(Node node, String label)
    {
        infoPaneLabel.setText(label);
        // Clearing first leaves exactly one child, the new node.
        infoPane.getChildren().clear();
        infoPane.getChildren().add(node);

    }

    public void setInfoPaneStyle(String style)
    {
        infoPaneLabel.setStyle(style);
    }

    /**
     * Adds a class to the info pane label.
     * @param styleClass The class to add
     */
    public void addInfoPaneClass(String styleClass)
    {
        infoPaneLabel.getStyleClass().add(styleClass);
    }

    /**
     * Removes a class from the info pane label.
     * @param styleClass The class to remove
     */
    public void removeInfoPaneClass(String styleClass)
    {
        infoPaneLabel.getStyleClass().remove(styleClass);
    }

    public void showAndEnableDocumentation()
    {
        // Enables the button first, then reinserts the pane and restores the stored divider.
        enableDoc(true);
        hideDoc(false);
    }

    public void hideAndDisableDocumentation()
    {
        enableDoc(false);
        hideDoc(true);

        // After the pane is gone, the sheet documentation held by SheetContentBuilder is disposed.
        BeanProvider.getBean(SheetContentBuilder.class).disposeSheetDocumentation();
    }

    private void enableDoc(boolean enable)
    {
        infoExpandButton.setDisable(!enable);
        // Disabling also empties the pane, so no old document is left inside.
        if (!enable)
            infoPane.getChildren().clear();
    }

    private void hideDoc(boolean hide)
    {
        if (hide)
        {
            // The position is saved only when a divider exists and sits below 0.9. A second hide
            // finds no divider and keeps the saved value. A divider dragged to 0.95, nearly hiding
            // the pane, is skipped so the earlier value such as 0.66 is restored.
            if (splitPaneVertical.getDividerPositions().length != 0 && splitPaneVertical.getDividerPositions()[0] < 0.9)
                dividerInfoResetPosition = splitPaneVertical.getDividerPositions()[0];
            splitPaneVertical.getItems().remove(infoPaneWrapper);
        }
        else
        {
            // The guard keeps repeated show calls from adding the wrapper twice.
            if (!splitPaneVertical.getItems().contains(infoPaneWrapper))
                splitPaneVertical.getItems().add(infoPaneWrapper);
            // Set after adding, because divider 0 exists only once the split has two items.
            splitPaneVertical.setDividerPosition(0, dividerInfoResetPosition);
        }
    }

    public void refreshRecentRunsInTransDb(TransDbConnection tdb)
    {
        // On the FX thread the selection is read now and the reload runs through AsyncLoadService
        // with a wait cursor; otherwise the worker runs directly on the calling thread.
        if (Platform.isFxApplicationThread())
        {
            TreeItem<TreeElementEntity> selectedBeforeRefresh = leftTree.getSelectionModel().getSelectedItem();
            BeanProvider.getBean(AsyncLoadService.class).runWithWaitCursor(() -> refreshRecentRunsInTransDbWorker(tdb, selectedBeforeRefresh));
        }
        else
        {
            refreshRecentRunsInTransDbWorker(tdb, leftTree.getSelectionModel().getSelectedItem());
        }
    }

    private void refreshRecentRunsInTransDbWorker(TransDbConnection tdb, TreeItem<TreeElementEntity> selectedItemBeforeRefresh)
    {
        try
        {
            RunRootItem runRootItem = RootItems.getRunsRootItem(tdb);
            // Children are loaded eagerly so the recent-runs child can be found; only the first
            // RecentRunItem is used, and if there is none nothing changes.
            runRootItem.eagerlyLoadChildren();

            Optional<TreeItem<TreeElementEntity>> recentRunItemOptional = runRootItem.getChildren().stream()
                                .filter(item -> item instanceof RecentRunItem)
                                .findFirst();

            if (recentRunItemOptional.isPresent())
            {
                RecentRunItem recentRunItem = (RecentRunItem) recentRunItemOptional.get();

                // True only when the selected item was a direct child of the recent-runs item; in
                // that case the recent-runs item itself is selected after the refresh.
                boolean wasSelectedInRecentRuns = selectedItemBeforeRefresh != null
                        && selectedItemBeforeRefresh.getParent() != null
                        && selectedItemBeforeRefresh.getParent().equals(recentRunItem);

                // Refresh children items
                recentRunItem.refreshList();

                if (wasSelectedInRecentRuns)
                {
                    // Posted with runLater because the worker may run off the FX thread, and
                    // selection changes belong on it.
                    Platform.runLater(() -> leftTree.getSelectionModel().select(recentRunItem));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged with the connection name; the tree is left as it was.
            LOGGER.warning("Could not Refresh Tree: " + tdb.getName() + " > Runs > Recent:\n" + e.getMessage());
        }
    }

    public TreeView<TreeElementEntity> getLeftTree()
    {
        return leftTree;
    }
}
