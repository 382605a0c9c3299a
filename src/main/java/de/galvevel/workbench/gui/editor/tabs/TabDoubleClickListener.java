/*
 * Double-clicking the tab header strip or a chosen split pane divider collapses the split pane's
 * first divider to zero. Another double-click restores the position remembered at collapse.
 * Handlers are attached through Platform.runLater, so the style-class lookups run after the
 * constructor returns.
 */
package de.galvevel.workbench.gui.editor.tabs;

import de.galvevel.workbench.gui.util.UserInputUtil;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;

public class TabDoubleClickListener
{
    /**
     * Starts at 0, so a divider that is already near zero and was never collapsed stays at zero
     * when restored.
     */
    private double dividerResetPosition;
    private SplitPane splitPane;

    public TabDoubleClickListener(final TabPane tabPane, final SplitPane splitPane,
            final int lookupSkips)
    {
        this.splitPane = splitPane;
        Platform.runLater(() ->
        {
            final Node lookup = tabPane.lookup(".headers-region");
            if (lookup != null)
            {
                lookup.setOnMouseClicked(this::onDoubleClick);
            }
            // lookupSkips chooses the divider: with 0 the first one found gets the handler, and
            // with 1 the second. If there are fewer dividers, none is wired.
            splitPane.lookupAll(".split-pane-divider").stream()
                    .skip(lookupSkips)
                    .findFirst()
                    .ifPresent(mainSplitDivider -> mainSplitDivider.setOnMouseClicked(
                            this::onDoubleClick));
        });
    }

    private void onDoubleClick(final MouseEvent event)
    {
        if (UserInputUtil.isPrimaryDoubleClick(event))
        {
            // A position below 0.01, such as 0.005, counts as collapsed and is restored to the
            // saved value.
            if (splitPane.getDividerPositions()[0] < 0.01)
            {
                splitPane.setDividerPosition(0, dividerResetPosition);
            } else
            {
                dividerResetPosition = splitPane.getDividerPositions()[0];
                splitPane.setDividerPosition(0, 0);
            }
            event.consume();
        }
    }
}
