package de.galvevel.workbench.gui.controls.dialog.basedialog;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.controls.sqlarea.SqlPane;
import de.galvevel.workbench.gui.editor.model.DirtyFlag;
import de.galvevel.workbench.gui.editor.model.DirtyListener;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchItemCheckBox;
import de.galvevel.workbench.gui.editor.tabs.project.tree.ElementItemCheckBox;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.fxmisc.richtext.CodeArea;

/**
 * BaseCTL.
 * <p>
 * CTLs that implement complex dialogs inherit from this class.<br>
 * </p>
 *
 */
public abstract class BaseCTL implements DirtyFlag {

    private final static Logger LOGGER = Logger.getLogger(BaseCTL.class.getName());

    /**
     * The validation support of the controller for the view.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    /**
     * The current rights of the user for this editor tab.<br>
     * Per default editing is not allowed.
     */
    private final BooleanProperty editableProperty = new SimpleBooleanProperty(false);

    /**
     * If true the current rights of the user of the current project changed
     */
    private final BooleanProperty authProperty = new SimpleBooleanProperty(false);

    /**
     * If true the edited object has recently changed -> reworking the controls
     */
    private final BooleanProperty refreshProperty = new SimpleBooleanProperty(false);

    /**
     * Method to run on Save or OK.<br>
     */
    private Runnable onSaveOrOK;

    /**
     * Listeners for dirty detection
     */
    protected Map<Node, DirtyListener> dirtyListeners = new HashMap<>();

    /**
     * Listeners from external DirtyFlag-Implementations.
     * Considered when the aggregated dirty flag is recomputed.
     */
    private final List<DirtyListener> externalDirtyListeners = new ArrayList<>();

    /**
     * Method to run on Cancel or Close
     */
    private Runnable onCancelOrClose;

    /**
     * Method to run when the dialog is closing.
     * E.g. release resources like Threads or TimerTasks
     */
    private Runnable onDispose;

    /**
     * The application reference
     */
    @Inject
    private App app;

    /**
     * Flag whether the object was altered or not
     */
    private final BooleanProperty isDirty;

    /**
     * The current active search query for highlighting
     */
    private final ObjectProperty<SearchQuery> currentSearchQuery = new SimpleObjectProperty<>();

    /**
     * Nodes passed to registerInput() — tracked for cleanUp().
     */
    private final Set<Node> registeredNodes = new HashSet<>();

    /**
     * Full constructor
     *
     */
    protected BaseCTL() {
        // A new CTL starts clean.
        this.isDirty = new SimpleBooleanProperty(false);
    }

    /**
     * Registers an input node so that setting to dirty is available.
     *
     * @param node            The input node
     * @param validation      If validation shall be installed
     * @param customValidator A custom validator for this field. If null and validation is true a default validator is installed which just checks if the field is empty
     * @param message         Error message for default validation
     * @return The dirty listener, which can be reused for external observation
     */
    @SuppressWarnings({"PatternVariableCanBeUsed", "rawtypes", "unchecked"})
    private DirtyListener registerInput(Node node, boolean validation, Validator<?> customValidator, String message, BooleanProperty editableProperty, BooleanProperty refreshProperty) {

        //Dirty-Listener anlegen
        DirtyListener dirtyListener = new DirtyListener();
        // One listener per node. The map key is the node itself.
        dirtyListeners.put(node, dirtyListener);
        dirtyListener.setCtl(this);
        registeredNodes.add(node);

        // The instanceof chain takes the first matching branch, so a more specific type must stay
        // ahead of any type it extends.
        if (node instanceof BatchItemCheckBox) {
            //BatchItemCheckBox handling
            BatchItemCheckBox checkBox = (BatchItemCheckBox) node;

            //Enable Property
            checkBox.disableProperty().bind(editableProperty.not());

            // Initial-Wert vor attach, damit der initiale set nicht als Dirty zählt
            dirtyListener.setInitialValue(checkBox.selectedProperty().getValue());
            checkBox.addDirtyListener(dirtyListener);
            forwardEscapeKey(checkBox);

        } else if (node instanceof ElementItemCheckBox) {
            //ElementItemCheckBox handling
            ElementItemCheckBox checkBox = (ElementItemCheckBox) node;

            //Enable Property
            checkBox.disableProperty().bind(editableProperty.not());

            // Initial-Wert vor attach, damit der initiale set nicht als Dirty zählt
            dirtyListener.setInitialValue(checkBox.selectedProperty().getValue());
            checkBox.addDirtyListener(dirtyListener);
            forwardEscapeKey(checkBox);

        } else if (node instanceof TextInputControl) {
            //TextInputControl handling
            TextInputControl textInputControl = (TextInputControl) node;

            //Editable Property
            textInputControl.editableProperty().bind(editableProperty.and(refreshProperty.not()));

            // Losing edit rights turns the field read-only through the binding above. Re-enabling
            // it here keeps the text focusable and selectable instead of greyed out.
            editableProperty.addListener((obs, oldV, newV) -> {
                //rights changed
                if (!newV) {
                    //Unlocking topic
                    textInputControl.setDisable(false);
                }
            });

            //Dirty listener
            textInputControl.textProperty().addListener(dirtyListener);

                // Initial-Wert vor attach, damit der initiale set nicht als Dirty zählt
            dirtyListener.setInitialValue(textInputControl.getText());

        } else if (node instanceof ComboBox<?>) {
            //ComboBox handling
            ComboBox<?> combo = (ComboBox<?>) node;

            //Enable Property
            combo.disableProperty().bind(editableProperty.not().or(refreshProperty));

            //Dirty listener
            dirtyListener.setInitialValue(combo.getSelectionModel().getSelectedItem());
            // Dirty tracking follows the selected item, not the ComboBox value, so text typed into
            // an editable combo is not seen until it becomes a selection.
            combo.getSelectionModel().selectedItemProperty().addListener(dirtyListener);

        } else if (node instanceof CheckBox) {
            //Checkbox handling
            CheckBox checkBox = (CheckBox) node;

            //Enable Property
            checkBox.disableProperty().bind(editableProperty.not().or(refreshProperty));

            //Dirty listener
            dirtyListener.setInitialValue(checkBox.selectedProperty().getValue());
            checkBox.selectedProperty().addListener(dirtyListener);

        } else if (node instanceof CodeArea) {
            //SqlArea handling
            CodeArea codeArea = (CodeArea) node;
            // Editable only with edit rights and outside a refresh, as for the text inputs.
            codeArea.editableProperty().bind(editableProperty.and(refreshProperty.not()));

            //Dirty listener
            codeArea.textProperty().addListener(dirtyListener);
            dirtyListener.setInitialValue(codeArea.getText());

        } else if (node instanceof SqlPane) {
            //SqlTextArea handling
            SqlPane sqlTextArea = (SqlPane) node;
            sqlTextArea.getCodeArea().editableProperty().bind(editableProperty.and(refreshProperty.not()));

            //Dirty listener
            sqlTextArea.getCodeArea().textProperty().addListener(dirtyListener);
            // The initial value comes from the pane, while changes are tracked on its inner code
            // area.
            dirtyListener.setInitialValue(sqlTextArea.getText());

        } else if (node instanceof ColorPicker) {
            //ColorPicker handling
            ColorPicker colorPicker = (ColorPicker) node;

            //Enable Property
            colorPicker.disableProperty().bind(editableProperty.not().or(refreshProperty));

            //Dirty listener
            colorPicker.valueProperty().addListener(dirtyListener);
            dirtyListener.setInitialValue(colorPicker.getValue());

        } else if (node instanceof TableView) {
            //TableView handling
            TableView<?> tableView = (TableView<?>) node;

            //Enable Property
            tableView.editableProperty().bind(editableProperty.and(refreshProperty.not()));

            //Dirty listener
            tableView.itemsProperty().addListener(dirtyListener);
            // itemsProperty only fires when the whole list object is replaced. Adding, removing or
            // editing rows inside the same list does not mark the table dirty.
            dirtyListener.setInitialValue(tableView.getItems());

            //Because the attached node loses the escape key event to close the top-level dialog, we will forward theses events explicitly
            forwardEscapeKey(node);

        } else if (node instanceof ListView) {
            //ListView handling
            ListView<?> tableView = (ListView<?>) node;

            //Enable Property
            tableView.editableProperty().bind(editableProperty.and(refreshProperty.not()));

            //Because the attached node loses the escape key event to close the top-level dialog, we will forward theses events explicitly
            forwardEscapeKey(node);

            //Dirty listener
            dirtyListener.setInitialValue(tableView.getSelectionModel().getSelectedItem());

        } else if (node instanceof TreeView<?>) {
            //TreeView handling
            TreeView<?> treeView = (TreeView<?>) node;

            //Enable Property
            treeView.editableProperty().bind(editableProperty.and(refreshProperty.not()));

            //Because the attached node loses the escape key event to close the top-level dialog, we will forward theses events explicitly
            dirtyListener.setInitialValue(treeView.getSelectionModel().getSelectedItem());
            forwardEscapeKey(node);

        } else if (node instanceof CodeEditor) {
            //CodeEditor handling
            CodeEditor codeEditor = (CodeEditor) node;
            codeEditor.editableProperty().bind(editableProperty.and(refreshProperty.not()));

            //Dirty listener
            codeEditor.textProperty().addListener(dirtyListener);
            dirtyListener.setInitialValue(codeEditor.getText());

            //Because the attached node loses the escape key event to close the top-level dialog, we will forward theses events explicitly
            forwardEscapeKey(node);

        } else if (node != null) {
            // An unsupported node still gets a listener stored and returned, but nothing feeds it.
            // A null node matches no branch and is not logged.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Register input node", node.toString(), new IllegalArgumentException("Node not supported " + node));
        }

        // Only Control subclasses can carry a validator. Other node types are silently left
        // without validation even when validation is true.
        if (validation) {
            if (node instanceof Control) {
                Control controlNode = (Control) node;
                addValidationSupport(controlNode, customValidator, message);
            }
        }

        // Add listener to track focus for search highlighting
        addSearchHighlightListener(node);

        return dirtyListener;
    }

    /**
     * Adds a listener to the given node that tracks focus changes
     * and highlights all nodes matching the current search query when focused.
     *
     * @param node The node to track focus for
     */
    private void addSearchHighlightListener(Node node) {
        if (node instanceof TextInputControl) {
            TextInputControl textInput = (TextInputControl) node;

            // Add focus listener
            textInput.focusedProperty().addListener((obs, oldValue, newValue) -> {
                // The query is read when focus arrives, so a later setCurrentSearchQuery applies
                // without registering the node again.
                if (newValue && currentSearchQuery.get() != null && !currentSearchQuery.get().isEmpty()) {
                    // When the node receives focus and there's an active search query,
                    // highlight all nodes that match the query
                    highlightInControl(textInput, currentSearchQuery.get());
                }
            });
        } else if (node instanceof Pane) {
            // If it's a container, recursively add listeners to all children
            Pane container = (Pane) node;
            // Children are walked once, at registration. Nodes added to the pane later get no
            // focus listener.
            container.getChildren().forEach(this::addSearchHighlightListener);
        }
    }

    /**
     * Adds the validation support
     *
     * @param node            The node
     * @param customValidator The custom validator to use. If null a default validator is installed which just checks if the field is empty
     * @param message         Error message for default validation
     */
    private void addValidationSupport(Control node, final Validator<?> customValidator, String message) {
        // Registration is deferred to the FX application thread queue, so the validator is not yet
        // active when registerInput returns. The validationSupport field is read when the runnable
        // runs, so a pending registration lands on whichever instance is current at that time.
        Platform.runLater(() -> {
            Validator<?> cv = customValidator;
            if (customValidator == null) {
                // A null message becomes an empty one, so the empty-field validator always gets a
                // string.
                cv = Validator.createEmptyValidator(message != null ? message : "");
            }
            validationSupport.registerValidator(node, true, cv);
            validationSupport.redecorate();
        });
    }

    /**
     * Forwarding the Escape key in order to close the main dialog
     */
    private void forwardEscapeKey(Node n) {
        // Only ESCAPE key presses are refired, and only while the node is in a scene. The event is
        // refired on the scene so the dialog's own handlers receive it.
        n.addEventHandler(KeyEvent.KEY_PRESSED, scene -> {
            Scene scene1 = n.getScene();
            if (KeyCode.ESCAPE.equals(scene.getCode()) && scene1 != null && scene.getTarget() != null) {
                Event.fireEvent(scene1, scene);
            }
        });
    }

    /**
     * Registers an input node so that setting to dirty is available.
     *
     * @param node            The input node
     * @param customValidator The customValidator to usw.
     */
    protected void registerInput(Node node, Validator<?> customValidator) {
        // No message is passed, so a null customValidator falls back to an empty-field validator
        // with an empty message.
        registerInput(node, true, customValidator, null, editableProperty, refreshProperty);
    }

    /**
     * Registers an input node so that setting to dirty is available.
     * Tries to find the label for the read-only text, too.
     *
     * @param node the input node
     */
    public void registerInput(Node node) {
        //Get the label text for the node
        Label labelForNode = findLabelForNode(node);
        // Without a matching label the message becomes "Field is required!". A label "Name" gives
        // "Name is required!".
        String message = "Field";
        if (labelForNode != null) {
            message = labelForNode.getText();
        }

        //Register input
        registerInput(node, "%s is required!".formatted(message));
    }

    /**
     * Tries to find a label within the parent that matches the node in labelFor.
     *
     * @param node the node
     * @return the label or null if there was no label found
     */
    public Label findLabelForNode(Node node) {
        // Only direct siblings are searched, and labelFor must be this exact node instance.
        if (node.getParent() == null) {
            return null;
        } else {
            return node.getParent().getChildrenUnmodifiable().stream()
                    .filter(n -> n instanceof Label)
                    .map(n -> (Label) n)
                    .filter(l -> l.getLabelFor() == node)
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Registers an input node so that setting to dirty is available.
     *
     * @param node    The input node
     * @param message Error message for default validation
     */
    public void registerInput(Node node, String message) {
        registerInput(node, true, null, message, editableProperty, refreshProperty);
    }

    /**
     * Registers an input node so that setting to dirty is available.
     *
     * @param node       The input node
     * @param validation If validation shall be installed
     */
    public void registerInput(Node node, boolean validation) {
        // Without a message, a default validator, if any, reports an empty message.
        registerInput(node, validation, null, null, editableProperty, refreshProperty);
    }

    /**
     * Registers a button
     *
     * @param buttonBase the button to register
     */
    protected void registerButton(ButtonBase buttonBase) {
        // Buttons are usable only while both auth and edit rights are present. Losing either
        // disables them.
        buttonBase.disableProperty().bind(authProperty.not().or(editableProperty.not()));
    }

    /**
     * Removes a previously registered input node.
     * Unbinds properties and removes listeners so the node can be garbage collected.
     *
     * @param node The input node to unregister
     */
    public void unRegisterInput(Node node) {
        registeredNodes.remove(node);
        // Only a node that was actually registered has bindings and listeners to undo. Unknown
        // nodes are just dropped from the sets.
        DirtyListener dirtyListener = dirtyListeners.remove(node);
        dirtyListeners.remove(node);
        if (dirtyListener != null) {
            // The two special checkbox types attach their listener through their own API, so they
            // are detached the same way.
            if (node instanceof BatchItemCheckBox) {
                BatchItemCheckBox checkBox = (BatchItemCheckBox) node;
                checkBox.disableProperty().unbind();
                checkBox.removeDirtyListener();
            } else if (node instanceof TextInputControl) {
                TextInputControl textInputControl = (TextInputControl) node;
                textInputControl.editableProperty().unbind();
                textInputControl.textProperty().removeListener(dirtyListener);
            } else if (node instanceof ComboBox<?>) {
                ComboBox<?> combo = (ComboBox<?>) node;
                combo.disableProperty().unbind();
                combo.getSelectionModel().selectedItemProperty().removeListener(dirtyListener);
            } else if (node instanceof ElementItemCheckBox) {
                ElementItemCheckBox checkBox = (ElementItemCheckBox) node;
                checkBox.disableProperty().unbind();
                checkBox.removeDirtyListener();
            } else if (node instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) node;
                checkBox.disableProperty().unbind();
                checkBox.selectedProperty().removeListener(dirtyListener);
            } else if (node instanceof CodeArea) {
                CodeArea codeArea = (CodeArea) node;
                codeArea.editableProperty().unbind();
                codeArea.textProperty().removeListener(dirtyListener);
            } else if (node instanceof SqlPane) {
                SqlPane sqlTextArea = (SqlPane) node;
                sqlTextArea.getCodeArea().editableProperty().unbind();
                sqlTextArea.getCodeArea().textProperty().removeListener(dirtyListener);
            } else if (node instanceof ColorPicker) {
                ColorPicker colorPicker = (ColorPicker) node;
                colorPicker.disableProperty().unbind();
                colorPicker.valueProperty().removeListener(dirtyListener);
            } else if (node instanceof TableView) {
                TableView<?> tableView = (TableView<?>) node;
                tableView.editableProperty().unbind();
                tableView.itemsProperty().removeListener(dirtyListener);
            } else if (node instanceof ListView) {
                ListView<?> listView = (ListView<?>) node;
                listView.editableProperty().unbind();
            } else if (node instanceof TreeView<?>) {
                TreeView<?> treeView = (TreeView<?>) node;
                treeView.editableProperty().unbind();
            } else if (node instanceof CodeEditor) {
                CodeEditor codeEditor = (CodeEditor) node;
                codeEditor.editableProperty().unbind();
                codeEditor.textProperty().removeListener(dirtyListener);
            }
        }
    }

    /**
     * The validationSupport property
     *
     * @return The validationSupport property
     */
    public ValidationSupport getValidationSupport() {
        return validationSupport;
    }


    /**
     * The editableProperty (is the object editable by the user - based on the account right)
     *
     * @return The editableProperty
     */
    public BooleanProperty editableProperty() {
        return editableProperty;
    }

    /**
     * The authProperty (loads/unloads user rights - setting this to false disables all save and delete buttons)
     *
     * @return The authProperty
     */
    public BooleanProperty authProperty() {
        return authProperty;
    }

    /**
     * The refreshProperty (while true, the registered inputs are locked)
     *
     * @return The refreshProperty
     */
    public BooleanProperty refreshProperty() {
        return refreshProperty;
    }

    /**
     * The onSaveOrOK
     *
     * @return The onSaveOrOK
     */
    public Runnable getOnSaveOrOK() {
        return onSaveOrOK;
    }

    /**
     * The onSaveOrOK property. Sets a process, that is executed after the current dialog is saved / closed.<br>
     * This does not just close the dialog but it just returns a value to the application, returning true/false.<br>
     * But interaction with the user (a checkbox) should execute within this method within the CTL, thereafter tagging a class
     * variable with true/false.<br>
     * The owner can then ask for this flag after leaving the dialog.
     *
     * @param onSaveOrOK The onSaveOrOK
     */
    public void setOnSaveOrOK(Runnable onSaveOrOK) {
        this.onSaveOrOK = onSaveOrOK;
    }

    /**
     * Runs the onSaveOrOK method.
     */
    public void runOnSaveOrOK() {
        if (this.onSaveOrOK != null) {
            this.onSaveOrOK.run();
        }
    }

    /**
     * Runs the onCancelOrClose method
     */
    public void runOnCancelOrClose() {
        if (onCancelOrClose != null) {
            onCancelOrClose.run();
        }
        // The flag is cleared after the callback whether or not a callback was set, so a discarded
        // edit never leaves the dialog dirty.
        setDirty(false);
    }

    /**
     * Runs the onDispose method
     */
    public void runOnDispose() {
        if (onDispose != null) {
            onDispose.run();
        }
        // Disposing also clears the flag, so a disposed CTL never reports unsaved changes.
        setDirty(false);
    }

    /**
     * Sets a process, that is executed before exit
     *
     * @param onDispose Runnable
     */
    public void setOnDispose(Runnable onDispose) {
        this.onDispose = onDispose;
    }

    @Override
    public void setDirty() {
        // Changes made while the editor is read-only are not counted as edits.
        if (editableProperty().get()) {
            setDirty(true);
        }
    }

    /**
     * Cleans references and listeners. Should be called when the CTL is disposed so the framework instance
     * bound to this CTL can be garbage collected.
     */
    @PreDestroy
    public void cleanUp() {
        onCancelOrClose = null;
        onSaveOrOK = null;
        onDispose = null;

        // Release resources held by registered nodes
        registeredNodes.forEach(n -> {

            // Every node in registeredNodes was stored in dirtyListeners by registerInput, and
            // unRegisterInput removes it from both, so a listener is expected here.
            DirtyListener dl = dirtyListeners.remove(n);
            dl.cleanReferences();

            // Release disable binding from authProperty/editableProperty
            n.disableProperty().unbind();

            // Clear event handlers on ButtonBase
            if (n instanceof ButtonBase) {
                ((ButtonBase) n).setOnAction(null);
            }

            if (n instanceof BatchItemCheckBox) {
                ((BatchItemCheckBox) n).removeDirtyListener();
            }

            // Unbind editableProperty (anonymous bindings hold strong refs to the CTL)
            BooleanProperty editableProperty = null;
            // Only types whose editable property was bound in registerInput are listed. The others
            // were bound through disableProperty only.
            if (n instanceof TextInputControl) {
                editableProperty = ((TextInputControl) n).editableProperty();
            } else if (n instanceof CodeArea) {
                editableProperty = ((CodeArea) n).editableProperty();
            } else if (n instanceof SqlPane) {
                editableProperty = ((SqlPane) n).getCodeArea().editableProperty();
            } else if (n instanceof TableView<?>) {
                editableProperty = ((TableView<?>) n).editableProperty();
            } else if (n instanceof ListView<?>) {
                editableProperty = ((ListView<?>) n).editableProperty();
            } else if (n instanceof TreeView<?>) {
                editableProperty = ((TreeView<?>) n).editableProperty();
            } else if (n instanceof CodeEditor) {
                editableProperty = ((CodeEditor) n).editableProperty();
            }
            if (editableProperty != null) editableProperty.unbind();
        });
        registeredNodes.clear();

        // The flag is unbound only if some caller bound it. Its current value is kept.
        if (isDirty.isBound()) {
            isDirty.unbind();
        }
    }

    /**
     * The onCancelOrClose property
     *
     * @param onCancelOrClose The onCancelOrClose
     */
    public void setOnCancelOrClose(Runnable onCancelOrClose) {
        this.onCancelOrClose = onCancelOrClose;
    }

    // The current state of the object
    @Override
    public BooleanProperty isDirty() {
        return isDirty;
    }

    /**
     * Recomputes the aggregated dirty flag from all internal and external listeners.
     */
    public void refreshDirtyFlag() {
        // Dirty if any internal or external listener reports dirty. With no listeners at all the
        // flag becomes false.
        boolean controlDirty = dirtyListeners.values().stream()
                .anyMatch(DirtyListener::isDirty);
        boolean externalDirty = externalDirtyListeners.stream()
                .anyMatch(DirtyListener::isDirty);
        isDirty.set(controlDirty || externalDirty);
    }

    /**
     * Registers a DirtyListener from an external source.
     * The listener is considered in refreshDirtyFlag().
     */
    public void trackDirtyListener(DirtyListener dl) {
        // Null and already tracked listeners are ignored, so tracking the same listener twice
        // still needs only one untrack.
        if (dl != null && !externalDirtyListeners.contains(dl)) {
            externalDirtyListeners.add(dl);
        }
    }

    /**
     * Unregisters a previously tracked external DirtyListener.
     */
    public void untrackDirtyListener(DirtyListener dl) {
        externalDirtyListeners.remove(dl);
    }

    public App getApp() {
        return this.app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    /**
     * Closes the dialog with safety checks
     */
    public void safeClose() {
        // Without a dialog, no result is set and the prompt gets a null owner tab.
        safeClose(null, null);
    }

    public void safeClose(Dialog<ButtonType> d, Event e) {
        // Dirty state decides whether the user is asked. If the prompt is dismissed without a
        // choice, nothing runs: no callback, no result and the close event is not consumed.
        if (this.isDirty().get()) {
            //Yes/No/cancel
            Optional<ButtonType> yesNo = DialogDefault.yesNoCancelDialog("Changes detected!", ownerEditorTabOf(d));
            if (yesNo.isPresent()) {
                // DISCARD sets the result before the close callback runs. runOnCancelOrClose then
                // resets the dirty flag.
                if (yesNo.get().equals(SaveDiscardCancelButtonType.DISCARD)) {
                    //Close without saving
                    if (d != null) d.setResult(EditSaveCancelToolbarDialog.CANCEL);
                    runOnCancelOrClose();
                } else if (yesNo.get().equals(SaveDiscardCancelButtonType.SAVE)) {
                    //Save and close
                    runOnSaveOrOK();
                    if (d != null) d.setResult(EditSaveCancelToolbarDialog.SAVE);
                } else if (yesNo.get().equals(SaveDiscardCancelButtonType.CANCEL) && e != null) {
                    //Do not close
                    e.consume();
                }

            }
        } else {
            //Nothing changed
            if (d != null) d.setResult(EditSaveCancelToolbarDialog.CANCEL);
            runOnCancelOrClose();
        }
    }

    /**
     * Resolves the owning {@link EditorTab} from a {@link ToolBarDialog} or an
     * {@link EditSaveCancelToolbarDialog}, or null for any other dialog.
     */
    private static EditorTab<?> ownerEditorTabOf(Dialog<?> d) {
        // Any other dialog type, or null, yields no owner tab.
        if (d instanceof ToolBarDialog<?> tbd) return tbd.getOwnerEditorTab();
        if (d instanceof EditSaveCancelToolbarDialog escd) return escd.getOwnerEditorTab();
        return null;
    }

    /**
     * Unregisters all inputs that are registered at the moment!
     */
    public void unRegisterAllInput() {
        // Copy the set first: unRegisterInput removes each node from registeredNodes, and removing
        // while iterating the live set would throw a ConcurrentModificationException.
        Set<Node> toBeRemoved = new HashSet<>(registeredNodes);
        for (Node node : toBeRemoved) {
            unRegisterInput(node);
        }
        registeredNodes.clear();
        // A fresh ValidationSupport drops every validator registered so far. Callers holding the
        // old instance from getValidationSupport keep seeing the old one.
        this.validationSupport = new ValidationSupport();
    }

    /**
     * Checks if a node's content matches the search query (case-insensitive).
     *
     * @param node        The node to check
     * @param searchQuery The search query to match
     * @return true if the node's content matches, false otherwise
     */
    private boolean matches(Node node, SearchQuery searchQuery) {
        if (node instanceof TextInputControl) {
            TextInputControl textField = (TextInputControl) node;
            String text = textField.getText();
            return searchQuery.isIn(text);

        } else if (node instanceof ComboBox<?>) {
            ComboBox<?> combo = (ComboBox<?>) node;
            Object value = combo.getValue();
            // A ComboBox with no value never matches.
            if (value != null) {
                String text = String.valueOf(value);
                return searchQuery.isIn(text);
            }
        } else if (node instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) node;
            String text = checkBox.getText();
            return searchQuery.isIn(text);
        } else if (node instanceof HBox) {
            HBox container = (HBox) node;
            for (Node child : container.getChildren()) {
                if (matches(child, searchQuery)) {
                    return true;
                }
            }
        } else if (node instanceof Pane) {
            Pane container = (Pane) node;
            for (Node child : container.getChildren()) {
                if (matches(child, searchQuery)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recursively highlights all nodes in the given pane and its children
     * whose values match the current active search query.
     * If searchQuery is empty, it counts as "no match".
     *
     * @param pane        The JavaFX pane to search within
     * @param searchQuery The search query that may be empty
     */
    protected void highlightInPane(Parent pane, SearchQuery searchQuery) {
        // Each nested Parent is handled in its own later runnable, so deep panes are highlighted
        // over several queued runs. clearHighlights(Parent) runs at once, so calling it right
        // after this method still leaves the queued highlights to be applied afterwards.
        Platform.runLater(() -> {

            // Null or empty query means nothing is highlighted here. Removing old highlights is
            // left to clearHighlights.
            if (pane == null || searchQuery == null || searchQuery.isEmpty()) {
                return; // Handled by clearHighlights
            }

            for (Node node : pane.getChildrenUnmodifiable()) {

                // A label is highlighted by what its labelFor control contains, not by its own
                // text. Labels without labelFor are left untouched.
                if (node instanceof Label) {
                    Label label = (Label) node;
                    Node control = label.getLabelFor();

                    if (control != null) {
                        // Highlight label if associated control matches the query
                        if (matches(control, searchQuery)) {
                            // The contains check keeps the style class from being added twice on
                            // repeated searches.
                            if (!label.getStyleClass().contains("search-query-found")) {
                                label.getStyleClass().add("search-query-found");
                            }
                        } else {
                            label.getStyleClass().remove("search-query-found");
                        }
                    }
                }
                if (node instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) node;

                    if (matches(checkBox, searchQuery)) {
                        if (!checkBox.getStyleClass().contains("search-query-found")) {
                            checkBox.getStyleClass().add("search-query-found");
                        }
                    } else {
                        checkBox.getStyleClass().remove("search-query-found");
                    }
                }
                if (node instanceof TextInputControl) {

                    highlightInControl((TextInputControl) node, searchQuery);

                } else if (node instanceof Parent) {
                    highlightInPane((Parent) node, searchQuery);
                }
            }
        });
    }

    protected void highlightInControl(Node node, SearchQuery searchQuery) {
        Platform.runLater(() -> {
            TextInputControl tn;
            // Only text inputs can show a selection range. Other nodes are ignored.
            if (node instanceof TextInputControl) {

                tn = (TextInputControl) node;
            } else {
                return;
            }
            if (tn != null && searchQuery != null && !searchQuery.isEmpty()) {
                String text = tn.getText();
                if (searchQuery.isIn(text)) {
                    // The selection covers searchQuery.length() characters from the first index.
                    // Index 2 with length 3 selects 2 to 5.
                    int start = searchQuery.indexOf(text);

                    // If isIn matched but indexOf finds no position, nothing is selected and the
                    // style class is left as it was.
                    if (start >= 0) {
                        tn.selectRange(start, start + searchQuery.length());
                        if (!tn.getStyleClass().contains("search-query-found")) {
                            tn.getStyleClass().add("search-query-found");
                        }
                    }
                } else {
                    // A field that no longer matches loses its highlight style.
                    tn.getStyleClass().remove("search-query-found");
                }
            }
        });
    }

    /**
     * Clears the current search query and the text selection of all registered text inputs.
     */
    protected void clearHighlights() {
        // With no query set, the focus listeners stop highlighting.
        currentSearchQuery.set(null);

        // Only registered text inputs are deselected here. Style classes on labels and checkboxes
        // stay until clearHighlights(Parent) is called.
        for (Node node : this.registeredNodes) {
            if (node instanceof TextInputControl) {
                TextInputControl textInput = (TextInputControl) node;
                textInput.deselect();
            }
        }
    }

    /**
     * Clears all search highlights in the given pane and its children.
     * Removes the search-query-found style class from all labels and checkboxes.
     *
     * @param pane The JavaFX pane to clear highlights in
     */
    protected void clearHighlights(Parent pane) {
        if (pane == null) {
            return;
        }

        for (Node node : pane.getChildrenUnmodifiable()) {
            if (node instanceof Label) {
                ((Label) node).getStyleClass().remove("search-query-found");
            }
            if (node instanceof CheckBox) {
                ((CheckBox) node).getStyleClass().remove("search-query-found");
            }
            if (node instanceof TextInputControl) {
                TextInputControl textInput = (TextInputControl) node;
                textInput.deselect();
            } else if (node instanceof Parent) {
                clearHighlights((Parent) node);
            }
        }
    }

    /**
     * Sets the current search query for highlighting.
     * When a field receives focus, it will be highlighted if it matches this query.
     *
     * @param searchQuery The search query to use for highlighting
     */
    public void setCurrentSearchQuery(SearchQuery searchQuery) {
        this.currentSearchQuery.set(searchQuery);
    }

    /**
     * Gets the current search query used for highlighting.
     *
     * @return The current search query, or null if none is set
     */
    public SearchQuery getCurrentSearchQuery() {
        return currentSearchQuery.get();
    }

    /**
     * Gets the property that holds the current search query.
     *
     * @return The property containing the current search query
     */
    public ObjectProperty<SearchQuery> getCurrentSearchQueryProperty() {
        return currentSearchQuery;
    }
}
