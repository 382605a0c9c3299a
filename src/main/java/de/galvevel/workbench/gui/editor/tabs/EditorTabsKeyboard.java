package de.galvevel.workbench.gui.editor.tabs;

import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import java.util.logging.Logger;

import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Listens for user keyboard input in the tab pane.
 */
public class EditorTabsKeyboard
{
    /** The logger. */
    private static final Logger LOGGER = Logger.getLogger(EditorTabsKeyboard.class.getName());

    /**
     * Registers the next and previous tab shortcuts for the given tab pane with the
     * application-wide hot key manager.
     */
    static void registerKeys(final TabPane tabPane, final HotKeyManager hotKeyManager)
    {
        // Register the keyboard shortcuts bound to the tab pane
        registerCtrlTab(tabPane, hotKeyManager);
        registerCtrlShiftTab(tabPane, hotKeyManager);
    }

    /**
     * Registers the Ctrl+Shift+Tab to go to the previous tab.
     * If the first tab is reached, it jumps to the last one.
     *
     * @param tabPane The tab pane which contains all tabs.
     * @param hotKeyMngr The hot key manager.
     */
    private static void registerCtrlShiftTab(final TabPane tabPane,
            final HotKeyManager hotKeyMngr)
    {
        final HotKey previousTabHotKey = HotKey.PREVIOUS_TAB;

        hotKeyMngr.registerOnApp(previousTabHotKey,
            () ->
            {
                LOGGER.config(previousTabHotKey.getKeysToString() + " pressed");
                // Use only when at least one tab opened
                final int size = tabPane.getTabs().size();
                // The wrap-around branches index into the tab list, so an empty pane has to be
                // skipped here.
                if (size > 0)
                {
                    final SingleSelectionModel<Tab> selectionModel
                            = tabPane.getSelectionModel();
                    final int selectedIndex
                            = tabPane.getSelectionModel().getSelectedIndex();
                    // An index of 0, or -1 when no tab is selected, wraps to the last tab; for
                    // example, 3 tabs at index 0 select index 2.
                    if (selectedIndex > 0)
                    {
                        selectionModel.selectPrevious();
                    } else
                    {
                        selectionModel.select(tabPane.getTabs().get(size - 1));
                    }
                }
            }
        );
    }

    /**
     * Registers the Ctrl+Tab to go to the next tab.
     * If the last tab is reached, it jumps to the first one.
     *
     * @param tabPane The tab pane which contains all tabs.
     * @param hotKeyMngr The hot key manager.
     */
    private static void registerCtrlTab(final TabPane tabPane,
            final HotKeyManager hotKeyMngr)
    {
        final HotKey nextTabHotKey = HotKey.NEXT_TAB;

        hotKeyMngr.registerOnApp(nextTabHotKey,
            () ->
            {
                LOGGER.config(nextTabHotKey.getKeysToString() + " pressed");
                // Use only when at least one tab is opened
                final int size = tabPane.getTabs().size();
                if (size > 0)
                {
                    final SingleSelectionModel<Tab> selectionModel
                            = tabPane.getSelectionModel();
                    final int selectedIndex
                            = tabPane.getSelectionModel().getSelectedIndex();
                    // The last tab (index 2 of 3, which is size - 1) wraps to the first one.
                    if (selectedIndex < size - 1)
                    {
                        selectionModel.selectNext();
                    } else
                    {
                        selectionModel.select(tabPane.getTabs().get(0));
                    }
                }
            }
        );
    }
}
