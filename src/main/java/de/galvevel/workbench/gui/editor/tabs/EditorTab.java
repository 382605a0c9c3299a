package de.galvevel.workbench.gui.editor.tabs;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.NotificationWindow;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.springframework.lang.NonNull;

/**
 * Editor tab for one tree entity kept as user data. It shows the environment name and color, a
 * busy indicator with a finished blink, and dialogs owned by the tab that hide and return with tab
 * selection.
 */
public abstract class EditorTab<T extends TreeElementEntity> extends Tab {

    private static final Logger LOGGER = Logger.getLogger(EditorTab.class.getName());

    /**
     * Owning tab pane (injected after tab creation).
     */
    protected TabPane tabPane;

    /**
     * Dirty flag of the tab.
     */
    protected final SimpleBooleanProperty isDirty = new SimpleBooleanProperty(false);

    /**
     * True if an edit-batch is open on this tab's environment. Bound to the parent
     * {@link TransDbConnection}'s edit-batch flag so the tab UI reflects the batch state.
     */
    protected final BooleanExpression editableBinding;

    /**
     * The color of the environment of the connection this folder is in.
     */
    private final StringProperty envColorProperty;

    /**
     * The name of the environment of the connection this folder is in.
     */
    private StringProperty envNameProperty;

    /**
     * Change listener to change the color of the environment
     */
    private ChangeListener<? super String> colorChangeListener;

    /**
     * Change listener to change the environment Name
     */
    private ChangeListener<? super String> envNameChangeListener;

    /**
     * Change Listener to listen for content changes to adjust style
     */
    private final ChangeListener<? super Node> contentListener;

    // ========================================================================
    // Window::OPTIONAL CAPABILITY — Finished / Busy state
    // ========================================================================
    // Callers mark a tab busy explicitly. When a background tab finishes,
    // its header blinks; selecting the tab clears the highlight.
    // ========================================================================

    protected ContextMenu contextMenu = new ContextMenu();

    /** True while the tab is busy with a long-running operation. */
    private final SimpleBooleanProperty busy = new SimpleBooleanProperty(false);

    /** Increments on each busy start. Timers compare their epoch before clearing a newer busy state. */
    private int busyEpoch;

    /** Busy message set via {@link #setBusy(boolean, String)}; used as tooltip while busy. */
    private String busyMessage;

    /** Busy indicator on the tab header. */
    private ImageView busyIcon;

    /**
     * The running blink animation, or null when no blink is active.
     */
    private Timeline doneBlinkTimeline;

    /**
     * Header node carrying the blink effect. It stays set after the blink ends until the highlight
     * is cleared.
     */
    private Node doneBlinkNode;

    /**
     * Inline style of the header before the highlight, restored when the tab is selected.
     */
    private String doneBlinkSavedStyle;

    // Style and color of label
    private Label envLabel;

    private String closeTabTooltipText;

    /**
     * Identity-based sets, so windows and dialogs are matched by reference, not equals.
     */
    private final Set<Window> openDialogs = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Set<Dialog<?>> ownedDialogs = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Subset of {@link #ownedDialogs} that disable the editor content. */
    private final Set<Dialog<?>> contentLockingDialogs = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Owned dialogs hidden while another tab is selected. */
    private final Set<Dialog<?>> suppressedByTabSwitch = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Used to raise the dialog the user worked with last. It is cleared when that dialog hides.
     */
    private Dialog<?> lastFocusedOwnedDialog;

    /**
     * True only while a content-locking dialog is open. It drives the content lock and the Close
     * item.
     */
    private final SimpleBooleanProperty hasOwnedDialog = new SimpleBooleanProperty(false);

    /**
     * Main window whose focus listener raises this tab's dialogs. Null while no window is known.
     */
    private Window ownerFocusWindow;

    private ChangeListener<Boolean> ownerFocusListener;

    public EditorTab(T modelData, ImageView iconAsImageView, TransDbConnection transDbConnection) {
        this(modelData, iconAsImageView, transDbConnection.editBatchViewProperty(), transDbConnection.colorProperty(), transDbConnection.nameProperty());
    }

    /**
     * Field assignment must come before setContextMenu and setTabIconWithColoredEnvName, which
     * read editableBinding and the env properties. setModelData must come before setContextMenu,
     * which adds the path items only when model data exists.
     */
    public EditorTab(@NonNull TreeElementEntity modelData, @NonNull ImageView icon, BooleanExpression editableBinding, @NonNull StringProperty envColorProperty, @NonNull StringProperty envNameProperty) {
        this.closeTabTooltipText = HotKey.CLOSE_TAB.getKeysToString() + ": " + HotKey.CLOSE_TAB.getText();
        // Selecting clears the finished highlight and brings hidden dialogs back. Deselecting
        // drops the tooltip and hides this tab's dialogs.
        selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                stopDoneBlink(true);
                if (!busy.get()) {
                    setTooltip(new BeautyToolTip(closeTabTooltipText));
                }
                else if (busy.get() && busyMessage != null) {
                    setTooltip(new BeautyToolTip(busyMessage));
                }
                restoreDialogsSuppressedByTabSwitch();
            }
            else {
                setTooltip(null);
                suppressOwnedDialogsForTabSwitch();
            }
        });
        this.editableBinding = editableBinding;
        this.envColorProperty = envColorProperty;
        this.envNameProperty = envNameProperty;
        setModelData(modelData);
        this.setOnClosed(event -> { onClosed(); });
        setContextMenu();
        // These abstract methods run inside the superclass constructor, before subclass field
        // initializers, so implementations must not rely on their own instance fields.
        setTitleBinding();
        setClosableBinding();
        setTabIconWithColoredEnvName(icon, envColorProperty.get(), envNameProperty.get());
        this.colorChangeListener = (observable, oldValue, newValue) -> {
            styleContent();
            changeColorOfEnvName();
        };
        envColorProperty.addListener(this.colorChangeListener);
        this.envNameChangeListener = (observable, oldValue, newValue) -> {
            changeEnvName(newValue);
        };
        envNameProperty.addListener(this.envNameChangeListener);
        // Even for null content the lock is applied, and for new content it starts disabled while
        // a content-locking dialog is open.
        this.contentListener = (observable, oldValue, newValue) -> {
            if (newValue != null) {
                styleContent();
            }
            applyOwnedDialogContentLock();
            ensureOwnerFocusListener();
        };
        this.contentProperty().addListener(this.contentListener);
    }

    /**
     * Constructor for tabs without model data: no title or closable binding, no env listeners, and
     * editing is always off. getModelData stays null, so the context menu holds only close items.
     */
    public EditorTab(@NonNull ImageView iconAsImageView, TransDbConnection transDbConnection) {
        // The label of the settings tab is not explicitly bound
        // However, since the env moving into edit mode is impossible in the settings tab, we don't need the edit handling.
        this.editableBinding = new SimpleBooleanProperty(false);

        // The color listener could be active in other editor tabs
        // So we don't care here
        this.envColorProperty = transDbConnection.colorProperty();

        // The Name Listener is also working in other tabs
        this.envNameProperty = transDbConnection.nameProperty();

        this.closeTabTooltipText = HotKey.CLOSE_TAB.getKeysToString() + ": " + HotKey.CLOSE_TAB.getText();

        // The settings tab can be closed
        this.setOnClosed(event -> { onClosed(); });

        selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                stopDoneBlink(true);
                restoreDialogsSuppressedByTabSwitch();
            }
            else {
                suppressOwnedDialogsForTabSwitch();
            }
        });

        // The name is read once here. No name listener is registered, so the label does not follow
        // later renames.
        setTabIconWithColoredEnvName(iconAsImageView, envColorProperty.get(), transDbConnection.getName());

        setContextMenu();
        // contentListener is final and removed in onClosed, so every constructor must assign it.
        this.contentListener = (observable, oldValue, newValue) -> {
            if (newValue != null) {
                styleContent();
            }
            applyOwnedDialogContentLock();
            ensureOwnerFocusListener();
        };
        this.contentProperty().addListener(this.contentListener);
    }

    // ========================================================================
    // Window::ABSTRACT CONTRACT — Required from every EditorTab
    // ========================================================================

    /**
     * Member function to set a bean to bind the title of the tab to.
     */
    protected abstract void setTitleBinding();

    protected abstract void setClosableBinding();

    /**
     * Member function to load the data of a specific folder view in the editor for further actions on table.
     */
    public abstract void load() throws DatasqillException;

    // ========================================================================
    // Window::OPTIONAL CAPABILITY — Busy / finished tab state
    // Call setBusy around Long running commands to indicate progress in tab
    // ========================================================================

    /**
     * Marks the tab as busy and updates busy indicator/tooltip immediately.
     *
     * @param busy true while a long-running operation is in progress
     */
    public void setBusy(boolean busy) {
        setBusy(busy, null);
    }

    /**
     * Marks the tab as busy with an optional message for the tooltip.
     * The tab label is unchanged; the busy indicator appears on the tab header.
     */
    public void setBusy(boolean busy, String message) {
        boolean wasBusy = this.busy.get();
        if (busy) {
            // A new epoch on every busy start makes clearBusy calls from older operations no-ops.
            busyEpoch++;
            stopDoneBlink(true);
        }
        this.busy.set(busy);
        this.busyMessage = busy ? message : null;
        applyBusyState();
        // The finished blink starts only on a busy-to-idle transition while the tab is in the
        // background. A selected tab needs no notice.
        if (wasBusy && !busy && !isSelected()) {
            // The blink touches scene nodes, so it must run on the FX thread.
            if (Platform.isFxApplicationThread()) {
                startDoneBlink();
            }
            else {
                Platform.runLater(this::startDoneBlink);
            }
        }
    }

    public int getBusyEpoch() {
        return busyEpoch;
    }

    /**
     * Clears only when no setBusy(true) happened after the epoch was read. Example: a task reads
     * epoch 3, another start raises it to 4, and clearBusy(3) then leaves the newer busy state
     * alone.
     */
    public void clearBusy(int epoch) {
        if (busyEpoch == epoch) {
            setBusy(false);
        }
    }

    /** @return true if a long-running operation is in progress */
    public boolean isBusy() {
        return busy.get();
    }

    /** @return the message set via {@link #setBusy(boolean, String)}, or null */
    public String getBusyMessage() {
        return busyMessage;
    }

    /**
     * Tab-close gate predicate — the tab is treated as "open" when it is busy
     * (long-running operation in progress) OR when at least one
     * dialog registered via {@link #registerOpenDialog(Window)} or tracked via
     * {@link #trackDialog(Dialog)} is still open.
     */
    public boolean isBusyOrHasOpenDialog() {
        return isBusy() || !openDialogs.isEmpty() || !ownedDialogs.isEmpty();
    }

    /** Observable flag for disabling edit UI on Tab content while an owned dialog is open. */
    public BooleanExpression hasOwnedDialogProperty() {
        return hasOwnedDialog;
    }

    /** True while at least one content-locking owned dialog is open. */
    public boolean hasOwnedDialog() {
        return hasOwnedDialog.get();
    }

    /**
     * Registers a JavaFX Window (typically a popup wizard or
     * dialog Stage) as an open sub-window of this tab. The tab is then
     * treated as "busy/open" by
     * {@link #isBusyOrHasOpenDialog()} until the window is removed again
     * via {@link #unregisterOpenDialog(Window)}.
     * Caller may pass {@code null} as a convenient no-op.
     *
     * <p>Example:
     * <pre>{@code
     *     Stage popup = ...;
     *     tab.registerOpenDialog(popup);
     *     popup.setOnHidden(e -> tab.unregisterOpenDialog(popup));
     *     popup.show();
     * }</pre>
     *
     * @see #unregisterOpenDialog(Window)
     */
    public void registerOpenDialog(Window window) {
        if (window != null) {
            openDialogs.add(window);
        }
    }

    /**
     * Removes a previously registered dialog.
     * Calling with {@code null} or an unregistered window is a no-op.
     *
     * @see #registerOpenDialog(Window)
     */
    public void unregisterOpenDialog(Window window) {
        if (window != null) {
            openDialogs.remove(window);
        }
    }

    /**
     * Tracks a dialog as owned by this tab: it is hidden while another tab is selected
     * and brought back when this tab is selected again.
     */
    public void trackDialog(Dialog<?> dialog) {
        trackDialog(dialog, true);
    }

    /**
     * Same as {@link #trackDialog(Dialog)} but optionally does not lock the embedded tab content
     * (yes/no prompts opened by the wizard itself).
     */
    public void trackDialog(Dialog<?> dialog, boolean lockTabContent) {
        if (dialog == null) {
            return;
        }
        // Single-element arrays let both lambdas below share and reset the window and focus
        // listener, which captured locals alone could not do.
        @SuppressWarnings("unchecked")
        Window[] tracked = new Window[1];
        @SuppressWarnings("unchecked")
        ChangeListener<Boolean>[] focusListener = new ChangeListener[1];
        // Any onShowing handler already set on the dialog is kept and runs first, so tracking does
        // not replace the caller's handler.
        EventHandler<DialogEvent> previousOnShowing = dialog.getOnShowing();
        dialog.setOnShowing(event -> {
            if (previousOnShowing != null) {
                previousOnShowing.handle(event);
            }
            // When the dialog opens from a background tab, hide it immediately
            // so it does not flash up in front of the selected tab.
            if (!isSelected()) {
                Window window = dialogWindow(dialog);
                if (window != null) {
                    window.setOpacity(0);
                    if (window.getScene() != null && window.getScene().getRoot() != null) {
                        window.getScene().getRoot().setMouseTransparent(true);
                    }
                    suppressedByTabSwitch.add(dialog);
                }
            }
        });
        dialog.showingProperty().addListener((showingObservable, wasShowing, isShowing) -> {
            if (isShowing) {
                Window window = dialogWindow(dialog);
                tracked[0] = window;
                registerOpenDialog(window);
                ownedDialogs.add(dialog);
                if (lockTabContent) {
                    contentLockingDialogs.add(dialog);
                }
                // A dialog shown while this tab is selected must not stay in the suppressed set,
                // or the next restore would handle it twice.
                if (isSelected()) {
                    suppressedByTabSwitch.remove(dialog);
                }
                if (window != null) {
                    focusListener[0] = (focusObservable, wasFocused, isFocused) -> {
                        if (isFocused && ownedDialogs.contains(dialog)) {
                            lastFocusedOwnedDialog = dialog;
                        }
                    };
                    window.focusedProperty().addListener(focusListener[0]);
                    if (window.isFocused()) {
                        lastFocusedOwnedDialog = dialog;
                    }
                }
                refreshHasOwnedDialog();
                ensureOwnerFocusListener();
                // A dialog shown from a background tab stays hidden until its tab is selected
                if (!isSelected()) {
                    // This also iconifies the stage, which onShowing alone could not do before the
                    // stage existed.
                    setDialogStageVisible(dialog, false);
                }
            }
            else {
                // Undoes everything registered on show, so re-showing the same dialog starts clean
                // and a closed dialog never counts for isBusyOrHasOpenDialog.
                if (tracked[0] != null && focusListener[0] != null) {
                    tracked[0].focusedProperty().removeListener(focusListener[0]);
                }
                focusListener[0] = null;
                unregisterOpenDialog(tracked[0]);
                tracked[0] = null;
                ownedDialogs.remove(dialog);
                contentLockingDialogs.remove(dialog);
                suppressedByTabSwitch.remove(dialog);
                if (lastFocusedOwnedDialog == dialog) {
                    lastFocusedOwnedDialog = null;
                }
                refreshHasOwnedDialog();
            }
        });
    }

    private void refreshHasOwnedDialog() {
        // Only content-locking dialogs count. Non-locking prompts stay owned but leave the content
        // enabled and the Close item active.
        hasOwnedDialog.set(!contentLockingDialogs.isEmpty());
        applyOwnedDialogContentLock();
    }

    /** Disables embedded editor content while a content-locking dialog stays open. */
    private void applyOwnedDialogContentLock() {
        Node content = getContent();
        if (content == null) {
            return;
        }
        content.setDisable(hasOwnedDialog.get());
    }

    /**
     * The most recently focused still-open owned dialog, or any open owned dialog as a fallback.
     * Returns {@code null} when no owned dialog is showing.
     */
    public Window topOwnedDialogWindow() {
        Dialog<?> focus = lastFocusedOwnedDialog;
        if (focus != null && ownedDialogs.contains(focus) && focus.isShowing()) {
            Window window = dialogWindow(focus);
            if (window != null) {
                return window;
            }
        }
        // Iterates a snapshot of an identity-based set with no defined order, so the fallback is
        // just any showing dialog.
        for (Dialog<?> dialog : List.copyOf(ownedDialogs)) {
            if (!dialog.isShowing()) {
                continue;
            }
            Window window = dialogWindow(dialog);
            if (window != null) {
                return window;
            }
        }
        return null;
    }

    private void bringOwnedDialogsToFront() {
        if (!isSelected() || ownedDialogs.isEmpty()) {
            return;
        }
        // Make every dialog hidden by a tab switch visible again, then raise and
        // focus the last focused one (or the first showing one as fallback).
        Dialog<?> focus = lastFocusedOwnedDialog;
        Dialog<?> fallback = null;
        for (Dialog<?> dialog : List.copyOf(ownedDialogs)) {
            if (!dialog.isShowing()) {
                continue;
            }
            if (suppressedByTabSwitch.contains(dialog)) {
                setDialogStageVisible(dialog, true);
            }
            if (fallback == null) {
                fallback = dialog;
            }
        }
        if (focus == null || !ownedDialogs.contains(focus) || !focus.isShowing()) {
            focus = fallback;
        }
        if (focus == null) {
            return;
        }
        Window window = dialogWindow(focus);
        // Only a Stage can be raised and focused. Any other window is left as it is.
        if (window instanceof Stage stage) {
            stage.toFront();
            stage.requestFocus();
        }
    }

    /**
     * Bringt owned Dialoge wieder nach vorn, auch wenn das Hauptfenster selbst aktiviert wird
     * (z. B. Alt-Tab) — das Select-Center allein deckt das nicht ab.
     */
    private void ensureOwnerFocusListener() {
        // The owner window is taken from the content's scene, falling back to the tab pane's
        // scene. The listener is re-attached only when that window changes, so repeated calls
        // never stack listeners.
        Window window = null;
        Node content = getContent();
        if (content != null && content.getScene() != null) {
            window = content.getScene().getWindow();
        } else if (getTabPane() != null && getTabPane().getScene() != null) {
            window = getTabPane().getScene().getWindow();
        }
        if (window == ownerFocusWindow) {
            return;
        }
        detachOwnerFocusListener();
        if (window == null) {
            return;
        }
        ownerFocusWindow = window;
        ownerFocusListener = (observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                return;
            }
            // Whenever the main window gains focus while a content-locking dialog
            // of this tab is open, that dialog must move to the foreground again,
            // unless the user is working with a menu.
            Platform.runLater(() -> {
                // Raising a dialog while a menu bar menu or a context menu is open would take
                // focus from it.
                if (isSelected() && hasOwnedDialog() && !isMenuBarInteraction(ownerFocusWindow)
                        && !isContextMenuShowing(ownerFocusWindow)) {
                    bringOwnedDialogsToFront();
                }
            });
        };
        window.focusedProperty().addListener(ownerFocusListener);
    }

    private void detachOwnerFocusListener() {
        if (ownerFocusWindow != null && ownerFocusListener != null) {
            ownerFocusWindow.focusedProperty().removeListener(ownerFocusListener);
        }
        ownerFocusWindow = null;
        ownerFocusListener = null;
    }

    /**
     * True if a {@link ContextMenu} of the owner window is open — e.g. wizard
     * steps with LOV fields. {@link #isMenuBarInteraction} only catches the main menu.
     * Without this check {@link #bringOwnedDialogsToFront()} would hide the
     * currently active dropdown.
     */
    private static boolean isContextMenuShowing(Window window) {
        if (window == null) {
            return false;
        }
        // Scans all open windows, because context menus are separate popup windows owned by the
        // main window.
        for (Window candidate : Window.getWindows()) {
            if (candidate instanceof ContextMenu menu && menu.isShowing()
                    && menu.getOwnerWindow() == window) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the top menu bar is open or holds the focus.
     * Dialog bringing forward must wait until the menu is closed again.
     */
    private static boolean isMenuBarInteraction(Window window) {
        if (window == null || window.getScene() == null) {
            return false;
        }
        if (isMenuBarMenuShowing(window)) {
            return true;
        }
        return isInMenuBar(window.getScene().getFocusOwner());
    }

    /** True if any menu of the scene menu bar is expanded. */
    private static boolean isMenuBarMenuShowing(Window window) {
        if (window == null || window.getScene() == null) {
            return false;
        }
        // Only the first node with the menu-bar style class in the scene is checked.
        Node node = window.getScene().lookup(".menu-bar");
        if (!(node instanceof MenuBar menuBar)) {
            return false;
        }
        for (Menu menu : menuBar.getMenus()) {
            if (menu.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInMenuBar(Node node) {
        while (node != null) {
            if (node instanceof MenuBar) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    /** The stage lives in the dialog pane scene. */
    private static Window dialogWindow(Dialog<?> dialog) {
        // Before the dialog pane is attached to a scene there is no window, so callers must handle
        // null.
        if (dialog.getDialogPane().getScene() == null) {
            return null;
        }
        return dialog.getDialogPane().getScene().getWindow();
    }

    /**
     * Hides the dialog and, if it is still showing, its stage.
     */
    private static void hideDialogStage(Dialog<?> dialog) {
        Window window = dialogWindow(dialog);
        // The stage is hidden separately in case it is still showing after dialog.hide().
        dialog.hide();
        if (window instanceof Stage stage && stage.isShowing()) {
            stage.hide();
        }
    }

    /**
     * Makes the underlying stage visible or invisible without touching the dialog
     * state — the dialog stays an open owned dialog the whole time.
     */
    private void setDialogStageVisible(Dialog<?> dialog, boolean visible) {
        Window window = dialogWindow(dialog);
        if (window == null) {
            return;
        }
        // Opacity and mouse transparency hide the stage without calling hide(), so the dialog's
        // showing state stays true and the showing listener in trackDialog does not unregister it.
        // Iconifying also takes a Stage out of the window switcher.
        window.setOpacity(visible ? 1 : 0);
        if (window.getScene() != null && window.getScene().getRoot() != null) {
            // an invisible stage must not catch mouse clicks
            window.getScene().getRoot().setMouseTransparent(!visible);
        }
        if (window instanceof Stage stage) {
            stage.setIconified(!visible);
        }
        if (!visible) {
            suppressedByTabSwitch.add(dialog);
        }
        else {
            suppressedByTabSwitch.remove(dialog);
        }
    }

    private void suppressOwnedDialogsForTabSwitch() {
        // Hide the owned dialogs and move the focus back to the main window,
        // so the dialogs no longer receive keyboard input while the tab is not selected.
        for (Dialog<?> dialog : List.copyOf(ownedDialogs)) {
            if (dialog.isShowing()) {
                setDialogStageVisible(dialog, false);
            }
        }
        Node content = getContent();
        // Focus moves back to the main window so keyboard input no longer reaches the hidden
        // dialogs.
        if (content != null && content.getScene() != null && content.getScene().getWindow() != null) {
            content.getScene().getWindow().requestFocus();
        }
        else if (getTabPane() != null && getTabPane().getScene() != null && getTabPane().getScene().getWindow() != null) {
            getTabPane().getScene().getWindow().requestFocus();
        }
    }

    private void restoreDialogsSuppressedByTabSwitch() {
        // Iterates a copy because setDialogStageVisible removes each dialog from
        // suppressedByTabSwitch.
        for (Dialog<?> dialog : List.copyOf(suppressedByTabSwitch)) {
            if (ownedDialogs.contains(dialog) && dialog.isShowing()) {
                setDialogStageVisible(dialog, true);
            }
        }
        // Runs after restoring visibility so the last focused dialog ends up on top.
        bringOwnedDialogsToFront();
    }

    private void applyBusyState() {
        boolean tabBusy = busy.get();
        if (busyIcon != null) {
            busyIcon.setVisible(tabBusy);
            busyIcon.setManaged(tabBusy);
        }
        if (tabBusy && busyMessage != null) {
            setTooltip(new BeautyToolTip(busyMessage));
        }
        else if (isSelected()) {
            setTooltip(new BeautyToolTip(closeTabTooltipText));
        }
        else {
            setTooltip(null);
        }
    }

    /** @param clearGlow {@code true} to reset opacity and drop the glow effect immediately */
    private void stopDoneBlink(boolean clearGlow) {
        // Two modes: with clearGlow true everything is reset and the saved style restored; with
        // false, after the blink ends, a steady highlight stays until the tab is selected.
        if (doneBlinkTimeline != null) {
            doneBlinkTimeline.stop();
            doneBlinkTimeline = null;
        }
        if (doneBlinkNode != null) {
            doneBlinkNode.setOpacity(1);
            if (clearGlow) {
                doneBlinkNode.setEffect(null);
                // restore the inline style the header had before the highlight
                doneBlinkNode.setStyle(doneBlinkSavedStyle != null ? doneBlinkSavedStyle : "");
                doneBlinkSavedStyle = null;
                doneBlinkNode = null;
            } else {
                // Blink finished: keep a faint background highlight and a steady glow
                // until the tab is selected
                if (doneBlinkSavedStyle == null) {
                    // The original style is saved only once, so repeated calls never append the
                    // highlight onto an already highlighted style.
                    doneBlinkSavedStyle = doneBlinkNode.getStyle();
                }
                // Example: saved style "-fx-padding: 2" becomes "-fx-padding:
                // 2;-fx-background-color: rgba(255, 165, 0, 0.05);".
                doneBlinkNode.setStyle((doneBlinkSavedStyle != null ? doneBlinkSavedStyle : "")
                        + ";-fx-background-color: rgba(255, 165, 0, 0.05);");
                if (doneBlinkNode.getEffect() instanceof DropShadow glow) {
                    // The steady glow keeps a fixed radius of 12 and a spread of 0.35 instead of
                    // the animated values.
                    glow.setRadius(12);
                    glow.setSpread(0.35);
                }
            }
        }
    }

    /**
     * Walks up from the graphic to the node with the "tab" style class so the whole header blinks.
     * Without such an ancestor, for example before the skin is built, only the graphic is used.
     */
    private Node findTabHeaderNode() {
        for (Node n = getGraphic(); n != null; n = n.getParent()) {
            if (n.getStyleClass().contains("tab")) {
                return n;
            }
        }
        return getGraphic();
    }

    /**
     * Blinks the tab header (opacity and glow) to signal that background work has finished.
     */
    private void startDoneBlink() {
        // Any earlier blink is reset first so its saved style is restored before a new one is
        // recorded.
        stopDoneBlink(true);
        if (isSelected()) {
            return;
        }
        Node header = findTabHeaderNode();
        if (header == null) {
            return;
        }
        doneBlinkNode = header;
        DropShadow glow = new DropShadow(12, Color.ORANGE);
        glow.setSpread(0.4);
        header.setEffect(glow);

        // One cycle is 400 ms: opacity 1 to 0.15 and back, glow radius 4 to 18 and back. Twelve
        // cycles make the blink last 4.8 s.
        Timeline tl = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(header.opacityProperty(), 1),
                        new KeyValue(glow.radiusProperty(), 4)),
                new KeyFrame(Duration.millis(200),
                        new KeyValue(header.opacityProperty(), 0.15),
                        new KeyValue(glow.radiusProperty(), 18)),
                new KeyFrame(Duration.millis(400),
                        new KeyValue(header.opacityProperty(), 1),
                        new KeyValue(glow.radiusProperty(), 4)));
        tl.setCycleCount(12);
        tl.setOnFinished(event -> stopDoneBlink(false));
        doneBlinkTimeline = tl;
        tl.play();
    }

    /**
     * Runs when the tab is closed.
     */
    protected void onClosed() {
        stopDoneBlink(true);
        // Close all dialogs owned by this tab without save prompts
        for (Dialog<?> dialog : List.copyOf(ownedDialogs)) {
            suppressedByTabSwitch.remove(dialog);
            try {
                if (dialog instanceof ToolBarDialog<?> toolBarDialog) {
                    toolBarDialog.forceCloseWithoutSavePrompt();
                } else if (dialog instanceof EditSaveCancelToolbarDialog editDialog) {
                    editDialog.forceCloseWithoutSavePrompt();
                } else {
                    hideDialogStage(dialog);
                }
            } catch (Exception e) {
                // A failure on one dialog is only logged, so the remaining dialogs and windows are
                // still closed.
                LOGGER.config("Close owned dialog on tab close: " + e.getMessage());
            }
        }
        for (Window window : List.copyOf(openDialogs)) {
            if (window instanceof Stage stage && stage.isShowing()) {
                stage.hide();
            }
        }
        // The sets are cleared only after every dialog was closed, because the hide listeners
        // still use them.
        ownedDialogs.clear();
        contentLockingDialogs.clear();
        suppressedByTabSwitch.clear();
        openDialogs.clear();
        lastFocusedOwnedDialog = null;
        detachOwnerFocusListener();
        // Called after clearing so hasOwnedDialog turns false and the content is enabled again
        // before it is detached.
        refreshHasOwnedDialog();
        // Null checks cover tabs built by the constructor that registers no env listeners.
        if (colorChangeListener != null) {
            envColorProperty.removeListener(colorChangeListener);
        }
        envColorProperty.unbind();
        if (envNameChangeListener != null) {
            envNameProperty.removeListener(envNameChangeListener);
        }
        envNameProperty.unbind();
        // The content listener is removed before setContent(null) so detaching the content does
        // not restyle it or reattach the owner focus listener.
        contentProperty().removeListener(contentListener);
        contentProperty().unbind();
        setUserData(null); // removes Ref of folder
        setContent(null);  // removes refs of content
        setContextMenu(null); // removes refs of context menu
        if(tabPane != null){
            // To clear references to tabs of context menu of TabPaneSkin.TabControlButtons
            Node tabControlButtons = tabPane.lookup(".control-buttons-tab");
            if (tabControlButtons != null) {
                tabControlButtons.getProperties().put(ContextMenu.class, null);
            }
            else {
                LOGGER.warning("Could not clear references to tabs of context menu of TabPaneSkin.TabControlButtons, please check in memory...");
            }

            // Check if we have to disable Documentation and/or the Documentation button
            // since the closed tab is not required anymore
            EditorCTL editorCTL = BeanProvider.getBean(EditorCTL.class);
            // Counts every EditorTab still in the pane. Through closeTab this tab is still among
            // them, because removal follows the handler.
            if (tabPane.getTabs().stream()
                    .filter(t -> t instanceof EditorTab)
                    .map(t -> (EditorTab<?>) t)
                    .anyMatch(et -> et.getDocDialog() != null)) {
                editorCTL.showAndEnableDocumentation();
            } else {
                editorCTL.hideAndDisableDocumentation();
            }
        }

    }

    /**
     * Create the context menu for the tables
     */
    protected void setContextMenu() {
        // -------------------- Close --------------------
        MenuItem close = new MenuItem("Close");
        // Close is blocked while the environment has an open edit batch or a content-locking
        // dialog is open.
        close.disableProperty().bind(editableBinding.or(hasOwnedDialog));
        close.setOnAction(event -> closeTab());

        // -------------------- Close Others --------------------
        MenuItem closeOther = new MenuItem("Close Others");
        closeOther.setOnAction(event -> {
            EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
            editorTabs.closeAllTabsWith(tab -> !tab.equals(this));
        });

        // -------------------- Close All --------------------
        MenuItem closeAll = new MenuItem("Close All");
        closeAll.setOnAction(event -> {
            EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
            editorTabs.closeAllTabsWith(tab -> true);
        });

        // -------------------- Go to path --------------------
        MenuItem goToPath = createGoToPathMenuItem();

        // -------------------- Copy path --------------------
        MenuItem copyToClipboard = createCopyPathMenuItem();

        // Without model data there is no path, so the path items and the separator are left out.
        if (getModelData() == null) {
            // For some items there is no path available
            contextMenu.getItems().addAll(close, closeOther, closeAll);
        } else {
            contextMenu.getItems().addAll(close, closeOther, closeAll, new SeparatorMenuItem(),
                    goToPath, copyToClipboard);
            goToPath.disableProperty().bind(getModelData().deletedProperty());
            copyToClipboard.disableProperty().bind(getModelData().deletedProperty());
        }

        // Recomputed each time the menu opens, because edit mode can change in any environment.
        contextMenu.setOnShowing(event -> {
            TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
            boolean noEdit = transDbModel.isAnyTransDBInEditMode();
            // We block close others and close all while one transDB is in edit mode
            closeOther.setDisable(noEdit);
            closeAll.setDisable(noEdit);
        });

        setContextMenu(contextMenu);
    }

    /**
     * Creates the MenuItem "Copy Path" which copies the path of the navigable item of that
     * editor tab.
     *
     * @return A Menu Item to copy the path of that item/editor to the clipboard.
     */
    private MenuItem createCopyPathMenuItem() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        MenuItem copyToClipboard = new MenuItem("Copy Path");
        copyToClipboard.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            // The path to the item of this tab
            try {
                String path = TreeNavigation.path(getModelData());
                content.putString(path);
                clipboard.setContent(content);
                NotificationWindow notificationWindow = BeanProvider.getBean(NotificationWindow.class);
                notificationWindow.show("Copied path: " + path);
            }
            catch (Exception ex) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy path", ex);
            }
        });
        return copyToClipboard;
    }

    /**
     * Creates the MenuItem "Go to path" which will open the path to the Folder/Table/... of that editor tab.
     *
     * @return MenuItem that jumps to the position of the Database tree to this editor tab.
     */
    private MenuItem createGoToPathMenuItem() {
        MenuItem goToPath = new MenuItem("Go to path");
        goToPath.setOnAction(event -> {
            T modelData = this.getModelData();
            if (modelData == null) {
                LOGGER.warning("Could not find model data");
                return;
            }
            TreeNavigation.goToPath(modelData);
            getContextMenu().hide();
        });
        return goToPath;
    }

    /**
     * Call the OnClosed handler of this EditorTab.
     */
    protected void callOnClosedHandler() {
        EventHandler<Event> handler = this.getOnClosed();
        if(handler != null) {
            // The handler receives a null event. The handler set in the constructors ignores it.
            handler.handle(null);
        }
    }

    /**
     * Closes the selected tab.
     */
    public void closeTab() {
        // Only content-locking dialogs block closing. The busy state and non-locking dialogs do
        // not.
        if (hasOwnedDialog()) {
            return;
        }
        callOnClosedHandler();
        tabPane.getTabs().remove(this);
    }

    /**
     * Member function to get the entity this tab represents.
     *
     * @return the associated entity
     */
    public T getModelData() {
        // Unchecked cast: userData must hold a T or null, or callers fail with a
        // ClassCastException.
        return (T) getUserData();
    }

    /**
     * Member function to set the entity that represents the folder.
     *
     * @param modelData the model data to set
     */
    public void setModelData(TreeElementEntity modelData) {
        this.setUserData(modelData);
    }

    /**
     * @return the doc dialog, null if no documentation required
     */
    public abstract DocDialog getDocDialog();

    /**
     * Set icon of the tab. Environments color will be added to tab.
     *
     * @param icon                 Icon.
     *
     * @param envColor  The color of the env as RGB
     *
     * @param envName The name of the environment
     */
    private void setTabIconWithColoredEnvName(@NonNull ImageView icon, String envColor, String envName) {
        HBox hBox = new HBox(3);

        // Icon as clickable button (Go to Path)
        Button iconButton = new Button();
        iconButton.setGraphic(icon);
        iconButton.setTooltip(new BeautyToolTip("Go to path"));
        iconButton.setStyle("-fx-background-color: transparent; -fx-padding: 0; -fx-cursor: hand;");
        iconButton.setOnAction(event -> {
            T modelData = getModelData();
            if (modelData != null) {
                TreeNavigation.goToPath(modelData);
            }
        });
        hBox.getChildren().add(iconButton);

        // Tab-header busy indicator (unmanaged/invisible while idle)
        busyIcon = IconService.getIconAsImageView(IconSize.PIX16, Icon.BUSY);
        // Falls back to the LOAD icon when no BUSY image is available.
        if (busyIcon.getImage() == null) {
            busyIcon = IconService.getIconAsImageView(IconSize.PIX16, Icon.LOAD);
        }
        busyIcon.setVisible(false);
        busyIcon.setManaged(false);
        // Header order is icon button, busy icon, env label. getIcon relies on the button being at
        // index 0.
        hBox.getChildren().addAll(busyIcon);

        setGraphic(hBox);

        this.envLabel = new Label(envLabelForTab(envName));
        this.envLabel.setStyle(cssString(envColor, false));
        hBox.getChildren().add(this.envLabel);

        bindStyle(this.envLabel, envColor, icon);
    }

    /**
     * The String representation to show in the tab
     */
    private String envLabelForTab(String envName) {
        // Example: "DEV" becomes " [DEV]".
        return " [" + envName + "]";
    }

    private void bindStyle(Label label, String envColor, @NonNull ImageView icon) {
        if (this.editableBinding != null) {
            label.styleProperty().unbind();
            // The color is captured as a value at bind time, so every color or name change must
            // call bindStyle again to rebind with the new color.
            label.styleProperty().bind(Bindings.when(this.editableBinding)
                    .then(cssString(envColor, true))
                    .otherwise(cssString(envColor, false)));

            icon.effectProperty().unbind();
            icon.effectProperty().bind(Bindings
                    .when(this.editableBinding)
                    .then(new InnerShadow(10, Color.RED))
                    .otherwise((InnerShadow) null));
        }
    }

    private Label getEnvLabel() {
        return envLabel;
    }

    protected ImageView getIcon() {
        final HBox hBox = (HBox) getGraphic();
        // The Icon is inside the Button (first child); busyIcon is the second child.
        Button iconButton = (Button) hBox.getChildren().get(0);
        return (ImageView) iconButton.getGraphic();
    }

    private void changeColorOfEnvName() {
        bindStyle(getEnvLabel(), envColorProperty.get(), getIcon());
    }

    private void changeEnvName(String envName) {
        Label envLabel = getEnvLabel();
        envLabel.setText(envLabelForTab(envName));
        bindStyle(envLabel, envColorProperty.get(), getIcon());
    }

    private String cssString(String color, boolean isBold) {
        String fontWeight = (isBold ? "bold" : "normal");
        // color is a hex value without '#'. Example: "FF0000" with bold gives "-fx-text-fill:
        // #FF0000;-fx-font-weight:bold".
        return "-fx-text-fill: #" + color + ";" +
                "-fx-font-weight:" + fontWeight;
    }

    /**
     * Apply style to content when its changes
     */
    public void styleContent() {
        final Node content = getContent();
        if (content instanceof SheetContentView) {
            ((SheetContentView) content).applyEnvBorder(envColorProperty.get());
        }
        else if (content instanceof Pane) {
            ObservableList<Node> children = ((Pane) content).getChildren();
            // The second child is taken as the area below the toolbar, so a Pane with fewer than
            // two children gets no border.
            if (children.size() > 1) {
                Node contentBelowToolbar = children.get(1);
                String colorInRGB = envColorProperty.get();
                if (contentBelowToolbar != null) {
                    contentBelowToolbar.setStyle("-fx-border-color: #" + colorInRGB + "; -fx-border-width: 2.0;");
                }
            }
        }
    }

    /**
     * Checks if the trans db of this folder tabs view is the same as that of the specified <code>transDBConnection</code>
     *
     * @param transDbConnection The trans db connection to check.
     *
     * @return <code>true</code> if the trans DB connection of the folder DB connection and the specified <code>transDbConnection</code>
     * is the same, <code>false</code> otherwise.
     */
    public boolean isInTransDbConnection(TransDbConnection transDbConnection) {
        TransDbConnection transDbOfTab = getTransDbOfTab();
        if (transDbOfTab != null) {
            return transDbOfTab.getMappedPK().getId() == transDbConnection.getMappedPK().getId();
        }
        return false;
    }

    /**
     * @return <code>true</code> if this tab is in edit mode, <code>false</code> otherwise
     */
    public boolean isInEditMode() {
        // Tabs built without an edit binding count as not editing.
        return editableBinding != null && editableBinding.get();
    }

    /**
     * Returns the environment of the tab or null if it's the settings tab
     */
    public abstract TransDbConnection getTransDbOfTab();

    /**
     * Convenience to obtain transaction database object via model data of this tab
     *
     * @return the trans db object referred by model data of this tab, null if model data is null or
     *          parent connection is not a TransDbConnection
     */
    protected TransDbConnection getTransDbOfTabViaModelData() {
        MappedEntity<MappedLongPrimaryKey> modelDataOfTab = getModelData();
        if (modelDataOfTab != null) {
            DbConnection dbConnection = modelDataOfTab.getDbConnection();
            // Only entities whose connection is a TransDbConnection yield an environment. Any
            // other connection yields null.
            if (dbConnection instanceof TransDbConnection) {
                return ((TransDbConnection) dbConnection);
            }
            return null;
        }
        return null;
    }

    /**
     * Package access: injects the owning {@link TabPane} after tab creation.
     */
    void injectTabPane(TabPane tabPane) {
        // Must be called before closeTab, which removes the tab through this pane.
        this.tabPane = tabPane;
    }
}
