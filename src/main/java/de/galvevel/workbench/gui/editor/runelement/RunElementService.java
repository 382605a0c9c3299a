/*
 * Starts runs of run elements on a server through a connection. A dialog asks for the run name,
 * whether to open a run tab, and its refresh interval. A RUN_ELEMENTS request is then sent, and
 * the returned run id either opens a run tab or triggers a refresh of the recent-runs list. The
 * same request in validate-only mode reports cycles among the elements, which are rendered through
 * a FreeMarker template into a web-view dialog. Batch overviews send one validate-only request per
 * batch and collect the cycles and estimated durations. The owner tab of a run is kept in a field
 * while a run call is in progress, so the cycle dialog opened during validation can be scoped to
 * it.
 */
package de.galvevel.workbench.gui.editor.runelement;

import de.galvevel.datasqill.entity.runelements.BatchValidationResult;
import de.galvevel.datasqill.entity.runelements.CyclicActionElement;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.entity.runelements.RunElementsRequestPayload;
import de.galvevel.datasqill.entity.runelements.RunElementsResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.freemarker.FreemarkerConfig;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.WebViewDialog;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.controls.spacer.HFixedSpace;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.LinkClickNavigationHandler;
import de.galvevel.workbench.gui.editor.tabs.run.toolbar.RefreshIntervalComboBox;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.os.OSInfo;

import freemarker.template.Template;

import jakarta.inject.Inject;

import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Pair;

import org.springframework.stereotype.Component;

@Component
public class RunElementService {

    private static final Logger LOGGER = Logger.getLogger(RunElementService.class.getName());

    /**
     * Used to open run tabs, to reach the editor controller that refreshes recent runs, and by the
     * link handler of the cycle dialog.
     */
    @Inject
    EditorTabs editorTabs;

    // for accessing these in dialogs
    private volatile DbConnection dbConnection;

    /**
     * Replaced each time the cycle dialog is shown, so it refers to the most recently opened one.
     */
    private WebViewDialog webViewDialog;

    /**
     * Set at the start of the full run overload and cleared in its finally block, so validation
     * can hand it to the cycle dialog without an extra parameter.
     */
    private EditorTab<?> runOwnerTab;

    /**
     * Full run with no special run-type name, with the dialog parented to the active window.
     */
    public boolean openDialogAndExecuteRunAndOpenTab(TransDbConnection db, List<RunElement> runElements) {
        return openDialogAndExecuteRunAndOpenTab(db, runElements, null, false, null);
    }

    /**
     * Same as above, but the run dialog and any cycle dialog are scoped to the given tab.
     */
    public boolean openDialogAndExecuteRunAndOpenTab(TransDbConnection db, List<RunElement> runElements, EditorTab<?> ownerTab) {
        return openDialogAndExecuteRunAndOpenTab(db, runElements, null, false, ownerTab);
    }

    /**
     * Only validates the single element for cycles and shows the result; it never starts a run, so
     * it always returns false.
     */
    public boolean showCyclicDependencies(TransDbConnection db, RunElement runElement, EditorTab<?> ownerTab) {
        return openDialogAndExecuteRunAndOpenTab(db, List.of(runElement), null, true, ownerTab);
    }

    /**
     * The special run-type name prefixes the header and the default run name only when more than
     * one element is given.
     */
    public boolean openDialogAndExecuteRunAndOpenTab(TransDbConnection db, List<RunElement> runElements, String specialRunTypeName, EditorTab<?> ownerTab) {
        return openDialogAndExecuteRunAndOpenTab(db, runElements, specialRunTypeName, false, ownerTab);
    }

    /**
     * Returns true only when a run was started. It returns false on unsaved tree edits, a
     * cancelled dialog, reported cycles, a check-only call, or any exception, which is logged and
     * shown. The list must be non-empty because its first element supplies the type, name and
     * validation id.
     */
    public boolean openDialogAndExecuteRunAndOpenTab(TransDbConnection db, List<RunElement> runElements, String specialRunTypeName, boolean checkOnlyCycles, EditorTab<?> ownerTab) {
        runOwnerTab = ownerTab; // owner for the cyclic dependencies dialog during this run
        RunElement firstRunElement = runElements.get(0);
        String typeName = firstRunElement.getElementTypeFullName();
        String elementName = firstRunElement.getName();

        String typePlusElementName = typeName + " \"" + elementName + "\"";

        //Unsaved changes in TransDb-tree?
        if (db.isTransDBInEditMode()) {
            TreeDialogs.openUnsavedChangesDialog("Run " + typeName + " \"" + elementName + "\"");
            return false;
        }

        // Example: with special name S, type T, element E and three elements, the header reads S T
        // "E" with 2 other T(s); with one element the special name is dropped, so it also leaves
        // the default run name alone.
        boolean isMoreThanOneElement = runElements.size() > 1;
        String elementsString;
        if (isMoreThanOneElement) {
            elementsString = specialRunTypeName + " " + typePlusElementName + " with " + (runElements.size() - 1) + " other " + typeName + "(s)";
        } else {
            elementsString = typePlusElementName;
            specialRunTypeName = null;
        }

        try {

            // run-elements-command
            if (checkOnlyCycles) {
                // Check-only path: the server validates without starting a run, and the cycle
                // dialog appears whenever a cycle set comes back, even an empty one.
                validateRunByCheckingCyclicDependencies(db, runElements, elementName, true);
                return false;
            }

            // Type names starting with B are treated as batches, whose run name is fixed to the
            // element name.
            boolean isBatch = typeName.startsWith("B");
            Optional<Pair<String, Pair<Boolean, String>>> runNameOpenRunOptional = openRunElementDialog(typeName, elementName, elementsString, db.getName(), !isBatch, specialRunTypeName, ownerTab);
            // Empty when the dialog is closed by any button other than Run.
            if (!runNameOpenRunOptional.isPresent()) {
                return false;
            }
            Pair<String, Pair<Boolean, String>> runNameOpenRun = runNameOpenRunOptional.get();
            String runName = runNameOpenRun.getKey();
            Boolean openRun = runNameOpenRun.getValue().getKey();
            String refreshInterval = runNameOpenRun.getValue().getValue();

            // The real run request; null means cycles were reported and shown, so no tab is
            // opened.
            Long runId = validateRunByCheckingCyclicDependencies(db, runElements, runName, false);
            if (runId == null) {
                return false;
            }


            Thread.sleep(200);

            // With a tab, refreshing recent runs is handed to it as a callback; otherwise the list
            // is refreshed right away.
            if (openRun) {
                editorTabs.addRunTab(new Run(db, runId.longValue()), refreshInterval, v -> editorTabs.getEditorCTL().refreshRecentRunsInTransDb(db));
            } else {
                editorTabs.getEditorCTL().refreshRecentRunsInTransDb(db);
            }
            return true;

        } catch (final Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Run elements", elementsString, e);
        } finally {
            // Cleared whenever the try block is left, by return or by a logged exception.
            runOwnerTab = null;
        }
        return false;
    }

    /**
     * Sends one validate-only request per batch, wrapping each as a single element of type B named
     * after the batch. It returns one result per batch in input order. A failing server call
     * propagates and discards results gathered so far; an empty list gives an empty result.
     */
    public List<BatchValidationResult> collectBatchOverviewValidation(TransDbConnection db, List<Batch> batches) throws Exception {

        List<BatchValidationResult> cyclicActionElementMap = new ArrayList<>();
        for (Batch batch : batches) {
            // The element id comes from the mapped key, while the result below takes getId().
            List<RunElement> runElements = List.of(new RunElement("B", Long.valueOf(batch.getMappedPK().getId()), batch.getName()));
            ServerResponse response;
            response = db.callServer(new ServerRequest(ServerCommand.RUN_ELEMENTS, new RunElementsRequestPayload(batch.getName(), runElements, OSInfo.getUserName(), true)));
            RunElementsResponsePayload payload = (RunElementsResponsePayload) response.getPayload(RunElementsResponsePayload.class);
            Set<List<CyclicActionElement>> cyclicActionElements = payload.getCyclicActionElements();
            Duration estimatedDuration = payload.getEstimatedDuration();

            BatchValidationResult batchValidationResult = new BatchValidationResult();
            batchValidationResult.setCyclicActionElements(cyclicActionElements);
            batchValidationResult.setEstimatedDuration(estimatedDuration);
            batchValidationResult.setBatchId(batch.getId());
            batchValidationResult.setBatchName(batch.getName());

            cyclicActionElementMap.add(batchValidationResult);

        }

        return cyclicActionElementMap;
    }

    /**
     * Shows already collected results, for example from collectBatchOverviewValidation, in a cycle
     * dialog scoped to the given tab.
     */
    public void showCyclicDependencies(TransDbConnection db, List<BatchValidationResult> results, EditorTab<?> ownerTab) {
       showCyclicDependenciesDialog(db, results, ownerTab);
    }

    /**
     * Returns the run id, or null after showing cycles. Example: a real run with a null or empty
     * set returns the id; a check with an empty set shows the dialog and returns null; a check
     * with a null set returns the id, which the caller ignores.
     */
    private Long validateRunByCheckingCyclicDependencies(TransDbConnection db, List<RunElement> runElements, String runName, boolean validateOnly) throws Exception {
        ServerResponse response = db.callServer(new ServerRequest(ServerCommand.RUN_ELEMENTS, new RunElementsRequestPayload(runName, runElements, OSInfo.getUserName(), validateOnly)));
        RunElementsResponsePayload payload = (RunElementsResponsePayload) response.getPayload(RunElementsResponsePayload.class);
        long runId = payload.getBatchInstanceId();
        Set<List<CyclicActionElement>> cyclicActionElements = payload.getCyclicActionElements();
        if (cyclicActionElements != null && (validateOnly || !cyclicActionElements.isEmpty())) {
            Duration estimatedDuration = payload.getEstimatedDuration();

            BatchValidationResult batchValidationResult = new BatchValidationResult();
            batchValidationResult.setCyclicActionElements(cyclicActionElements);
            batchValidationResult.setEstimatedDuration(estimatedDuration);

            // The first element stands for the whole request, lending its id and name to the
            // single result.
            RunElement runElement = runElements.get(0);
            batchValidationResult.setBatchId(runElement.getElementId());
            batchValidationResult.setBatchName(runElement.getName());
            List<BatchValidationResult> validationResults = List.of(batchValidationResult);

            // show the cycles; no run id is returned for a check or when cycles exist
            showCyclicDependenciesDialog(db, validationResults, runOwnerTab);
            if (validateOnly) {
                return null;
            }
            // Reached only for a real run, where the entry condition already required a non-empty
            // set, so this always returns null.
            if (!cyclicActionElements.isEmpty()) {
                return null;
            }
        }

        return runId;
    }


    /**
     * Blocks until the dialog closes and returns the run name paired with the open-tab flag and
     * refresh interval.
     */
    private Optional<Pair<String, Pair<Boolean, String>>> openRunElementDialog(String typeName, String elementName, String elementsString, String environment, boolean runNameEditable, String specialRunTypeName, EditorTab<?> ownerTab) {
        // Create the custom dialog.
        Dialog<Pair<String, Pair<Boolean, String>>> dialog = new Dialog<>();
        dialog.setTitle("");
        dialog.setHeaderText("Run on [" + environment + "]: " + elementsString);

        // With a tab, the dialog is modeless, parented to the tab's topmost owned dialog window or
        // else the tab's window, and tracked by the tab; otherwise it keeps the default
        // application modality.
        if (ownerTab != null) {
            Window parent = ownerTab.topOwnedDialogWindow();
            if (parent == null) {
                parent = ToolBarDialog.ownerWindowForTab(ownerTab);
            }
            dialog.initModality(Modality.NONE);
            dialog.initOwner(parent);
            ownerTab.trackDialog(dialog);
        } else {
            dialog.initOwner(DialogDefault.getActiveWindow());
        }

        // Set the button types.
        ButtonType runButtonType = new ButtonType("Run", ButtonBar.ButtonData.APPLY);
        // The result converter compares against these exact instances.
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(cancel, runButtonType);

        // Create the name and open-run-tab fields and labels.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        String defaultName;
        // Editable names default to type plus element, e.g. T E; batches use the element name
        // alone, and a special name is put in front, e.g. S T E.
        if (runNameEditable) {
            defaultName = typeName + " " + elementName;

        } else {
            // batch
            defaultName = elementName;
        }

        // see if some more special run-type is given
        if (specialRunTypeName != null && !specialRunTypeName.isEmpty()) {
            defaultName = specialRunTypeName + " " + defaultName;
        }

        TextField batchNameField = new TextField(defaultName);
        // Disabled for batches, so their name stays the element name.
        batchNameField.setDisable(!runNameEditable);
        batchNameField.setMinWidth(350);

        CheckBox openRunCheckBox = new CheckBox();
        openRunCheckBox.setSelected(true);

        // Starts at 10 sec.; the binding lets an interval be chosen only while opening a run tab
        // is selected.
        RefreshIntervalComboBox refreshIntervalComboBox = new RefreshIntervalComboBox("10 sec.", false);
        refreshIntervalComboBox.disableProperty().bind(openRunCheckBox.selectedProperty().not());

        // Row counter: the name row is 0 and the open-run row is 1.
        int i = 0;

        grid.add(new Label("Run Name "), 0, i);
        grid.add(batchNameField, 1, i++);
        grid.add(new Label("Open Run "), 0, i);
        HBox hBox = new HBox(10, openRunCheckBox, new HFixedSpace(10), new Label("Refresh Interval"), refreshIntervalComboBox);
        hBox.setAlignment(Pos.CENTER_LEFT);
        grid.add(hBox, 1, i++);

        dialog.getDialogPane().setContent(grid);

        // Any other button yields null, which makes showAndWait return an empty Optional.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == runButtonType) {
                return new Pair<>(batchNameField.getText(), new Pair<>(openRunCheckBox.isSelected(), refreshIntervalComboBox.getValue()));
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Renders the results, bound to cycles, with the cyclic-dependencies template into HTML for a
     * web-view dialog whose link clicks navigate through this connection and the editor tabs.
     * Failures are logged and shown instead of thrown.
     */
    private void showCyclicDependenciesDialog(TransDbConnection db, List<BatchValidationResult> batchValidationResults, EditorTab<?> ownerTab) {

        try {
            Template template = FreemarkerConfig.getTemplate("cyclic-dependencies.ftl");
            Map<String, Object> model = new HashMap<>();
            model.put("cycles", batchValidationResults);

            StringWriter sw = new StringWriter();
            template.process(model, sw);
            String html = sw.toString();

            // Stored before the handler is built, which receives it from this field.
            dbConnection = db;
            webViewDialog = new WebViewDialog("Cyclic Dependencies", html, new LinkClickNavigationHandler(dbConnection, editorTabs));
            // Scopes the dialog to the tab; a null tab is passed through as well.
            webViewDialog.configureTabScoped(ownerTab);

            // Use show() for modeless dialog (user can still use main window)
            if (ownerTab != null) {
                webViewDialog.show();
            } else {
                // Without a tab this blocks until the dialog closes, and only then does validation
                // return its result.
                webViewDialog.showAndWait();
            }

        } catch (Exception ex) {
            // Any template or display error ends here, so callers continue as if the dialog had
            // closed.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Display cyclic dependencies", ex);
        }
    }
}
