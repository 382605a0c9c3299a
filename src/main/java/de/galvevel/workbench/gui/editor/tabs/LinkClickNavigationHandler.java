/*
 * Turns link action strings such as "openAction/42" or "openBatch/7" into editor navigation. The
 * public entry point logs the click and forwards it with the connection captured at construction.
 * The private overload strips the prefix, parses the id and queues the tab selection on the JavaFX
 * application thread. Errors from parsing and errors inside the queued selection are each logged
 * and shown in a dialog.
 */
package de.galvevel.workbench.gui.editor.tabs;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.application.Platform;

public class LinkClickNavigationHandler {
    private final static Logger LOGGER = Logger.getLogger(LinkClickNavigationHandler.class.getName());

    private final DbConnection dbConnection;
    private final EditorTabs editorTabs;


    public LinkClickNavigationHandler(final DbConnection dbConnection, final EditorTabs editorTabs) {
        this.dbConnection = dbConnection;
        this.editorTabs = editorTabs;
    }


    public void onLinkClicked(String action) {
        LOGGER.info("Clicked on " + action);
        onLinkClicked(action, dbConnection);
    }


    /**
     * A null action returns silently, and a string matching neither prefix does nothing.
     */
    private void onLinkClicked(final String action, final DbConnection db) {
        try {
            if (action == null) {
                return;
            }
            if (action.startsWith("openAction/")) {
                String idStr = action.substring("openAction/".length());
                // For "openAction/42" this yields 42. A non-numeric or empty suffix throws
                // NumberFormatException, which the outer catch reports under "Handle link click".
                Long actionId = Long.parseLong(idStr);
                // The selection runs later, outside the outer try, so its exceptions need their
                // own handler here.
                Platform.runLater(() -> {
                    try {
                        editorTabs.selectAction(db, actionId);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                                "Open action",
                                "#" + actionId, e);
                    }
                });
            } else if (action.startsWith("openBatch/")) {
                String idStr = action.substring("openBatch/".length());
                Long batchId = Long.parseLong(idStr);
                Platform.runLater(() -> {
                    try {
                        editorTabs.selectBatchElement(db, batchId);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                                "Open batch",
                                "#" + batchId, e);
                    }
                });
            }

        } catch (Exception ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                    "Handle link click",
                    action, ex);
        }
    }
}
