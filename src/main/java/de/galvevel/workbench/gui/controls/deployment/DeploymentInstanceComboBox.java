/*
 * Combo box for choosing a deployment instance, drawing each entry as a status LED, coloured
 * source and target database names and the end time. A right-click opens a ControlsFX pop-over
 * with one checkbox per status; toggling a checkbox edits selectedStatuses and runs the registered
 * callback. The box does not filter its own items: the caller reads getSelectedStatuses and passes
 * a new list to refreshDeploymentInstances.
 */
package de.galvevel.workbench.gui.controls.deployment;

import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.indicator.LedIndicator;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;

import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.controlsfx.control.PopOver;
import org.springframework.lang.NonNull;

public class DeploymentInstanceComboBox extends ComboBox<DeploymentInstance> {

    /**
     * Day-first date with 24-hour time and seconds, shared by the text rendering and the graphic
     * rendering.
     */
    private final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Maps database ids to the names and colours shown in each entry.
     */
    private final TransDbTableModel transDbTableModel = BeanProvider.getBean(TransDbTableModel.class);
    /**
     * Statuses ticked in the filter pop-over; only these three start ticked, and only the checkbox
     * listeners change the set.
     */
    private final EnumSet<DeploymentInstance.Status> selectedStatuses =
            EnumSet.of(DeploymentInstance.Status.SUCCESS, DeploymentInstance.Status.RUNNING, DeploymentInstance.Status.FAILED);
    /**
     * Stays null until the first right-click creates it; it is reused after that.
     */
    private PopOver settingPopOver;
    /**
     * A single callback, replaced by each call to setOnStatusFilterChanged.
     */
    private Runnable onStatusFilterChanged;

    public DeploymentInstanceComboBox() {
        this.setPrefHeight(40);
        this.setTooltip(new BeautyToolTip("Select Deployment Instance (right-click for filter)"));

        // Den Initialen Text
        this.setConverter(new StringConverter<>() {
            @Override
            public String toString(DeploymentInstance deploymentInstance) {
                // Text form of an item, for example "DEV → PROD" with the time on a second line;
                // null becomes an empty string.
                if (deploymentInstance != null) {
                    return getDisplayText(deploymentInstance);
                }
                return "";
            }

            @Override
            public DeploymentInstance fromString(String s) {
                return null;
            }
        });

        // Cells are reused, so updateItem clears both text and graphic for empty cells; otherwise
        // an old entry would stay visible.
        this.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(DeploymentInstance item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Dreck rausschmeißen (wenn aus irgendeinem Grund Text gesetzt ist)
                    setText(null);
                    // Als Display für die Combobox-Box die Grafik-View überschreiben
                    setGraphic(buildDisplayTextGraphic(item));
                }
            }
        });


        // Anzeige des ausgewählten Elements im Button-Bereich der Combobox
        this.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(DeploymentInstance item, boolean empty) {
                // Same rendering as the list cells, but for the closed box showing the current
                // selection; each call builds a fresh graphic because a node can sit in only one
                // parent.
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Dreck rausschmeißen (wenn aus irgendeinem Grund Text gesetzt ist)
                    setText(null);
                    // Als Display für die Combobox-Box die Grafik-View überschreiben
                    setGraphic(buildDisplayTextGraphic(item));
                }
            }
        });

        // Rechtsklick öffnet das Filter-Panel
        this.setOnMouseClicked(e -> {
            // Only the secondary button opens the filter, so left clicks keep the normal dropdown
            // behaviour.
            if (e.getButton() == MouseButton.SECONDARY) {
                showOrCreateSettingsPopOver();
            }
        });

        // Filter-Panel schließen, wenn die Auswahlliste geschlossen wird
        this.setOnHidden(e -> Platform.runLater(() -> {
            // Runs on a later FX pulse; the null check covers the case where no right-click has
            // created the pop-over yet.
            if (settingPopOver != null) settingPopOver.hide();
        }));
    }

    /**
     * Ersetzt die angezeigten DeploymentInstances und selektiert die erste
     *
     * @param instances Liste von Deployments aus der DB
     */
    public void refreshDeploymentInstances(List<DeploymentInstance> instances) {
        // Replaces all items at once, so after every refresh the selection moves back to the first
        // element of the given list.
        this.getItems().setAll(instances);
        getSelectionModel().select(0);
    }

    /**
     * Selektiert das erste Element der Liste
     */
    public void selectFirstInstance() {
        getSelectionModel().select(0);
    }


    public Set<DeploymentInstance.Status> getSelectedStatuses() {
        // Returns a copy, so callers cannot change the filter; EnumSet.copyOf on an EnumSet also
        // works when every box is unchecked.
        return EnumSet.copyOf(selectedStatuses);
    }

    public void setOnStatusFilterChanged(Runnable r) {
        this.onStatusFilterChanged = r;
    }


    private void showOrCreateSettingsPopOver() {
        if (settingPopOver == null) {
            createSettingsPopOver();
        }

        // On a repeated right-click the pop-over is hidden and shown again, which re-anchors it to
        // the combo box.
        if (settingPopOver.isShowing()) {
            settingPopOver.hide();
        }

        // The onShowing handler below is set after this call, so it opens the dropdown list only
        // on later showings.
        settingPopOver.show(DeploymentInstanceComboBox.this);

        // Fokus auf das Filter-Panel legen
        Platform.runLater(() -> {
            // Focus is requested on a later pulse, once the pop-over window is showing.
            settingPopOver.requestFocus();
        });

        // Beim Anzeigen des Filter-Panels auch die Auswahlliste öffnen
        settingPopOver.setOnShowing(e -> show());
    }

    private void createSettingsPopOver() {
        this.settingPopOver = new PopOver(DeploymentInstanceComboBox.this);
        settingPopOver.setTitle("Filter");
        settingPopOver.setFadeInDuration(Duration.millis(200));
        settingPopOver.setHeaderAlwaysVisible(true);
        settingPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER);
        settingPopOver.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_TOP_LEFT);

        // Checkboxen für die Status-Filter
        VBox vbox = new VBox();
        vbox.setSpacing(6);
        vbox.setPadding(new Insets(6, 6, 6, 6));

        // One checkbox per Status constant, in declaration order, ticked at first only if that
        // status is in selectedStatuses.
        for (DeploymentInstance.Status s : DeploymentInstance.Status.values()) {
            CheckBox cb = new CheckBox(s.name());
            cb.setSelected(selectedStatuses.contains(s));

            // The set is updated before the callback runs, so a callback reading
            // getSelectedStatuses already sees the toggled status.
            cb.selectedProperty().addListener((obs, ov, nv) -> {
                if (nv) selectedStatuses.add(s);
                else selectedStatuses.remove(s);
                if (onStatusFilterChanged != null) onStatusFilterChanged.run();
            });

            vbox.getChildren().add(cb);
        }

        settingPopOver.setContentNode(vbox);
    }

    private String getDisplayText(DeploymentInstance instance) {
        // A missing end time is shown as "Unknown time" rather than being formatted.
        String time = instance.getEndTime() != null
                ? instance.getEndTime().format(FORMATTER)
                : "Unknown time";

        String targetDb = transDbTableModel.getDbName(instance.getTargetTransDatabaseId());
        String sourceDb = transDbTableModel.getDbName(instance.getSourceTransDatabaseId());

        // Quelle und Ziel in der ersten Zeile, Zeit in der zweiten
        return String.format("%s → %s\n%s", sourceDb, targetDb, time);
    }

    /**
     * Baut die grafische Anzeige mit Status-LED, farbigen Datenbanknamen und Zeit
     */
    private VBox buildDisplayTextGraphic(@NonNull final DeploymentInstance instance) {
        String time = instance.getEndTime() != null
                ? instance.getEndTime().format(FORMATTER)
                : "Unknown time";

        String targetDb = transDbTableModel.getDbName(instance.getTargetTransDatabaseId());
        String sourceDb = transDbTableModel.getDbName(instance.getSourceTransDatabaseId());

        // Colours come from the connection entries for the same ids; Color.web parses CSS colour
        // strings such as "#ff8800" and throws IllegalArgumentException for text it cannot read.
        String targetDbColor = transDbTableModel.getTransDbConnection(instance.getTargetTransDatabaseId()).getColor();
        String sourceDbColor = transDbTableModel.getTransDbConnection(instance.getSourceTransDatabaseId()).getColor();

        Text sourceDbText = new Text(sourceDb);
        Text targetDbText = new Text(targetDb);
        sourceDbText.setFill(Color.web(sourceDbColor));
        targetDbText.setFill(Color.web(targetDbColor));

        Text timeText = new Text(time);
        LedIndicator ledStatus = statusIndicator(instance);

        // The LED, source name, arrow and target name sit in one row with 5-pixel gaps, and the
        // time goes in a second row below.
        HBox hBox = new HBox(ledStatus, sourceDbText, new Text(" → "), targetDbText);
        hBox.setSpacing(5.0);

        // Quelle und Ziel in der ersten Zeile, Zeit in der zweiten
        return new VBox(hBox, timeText);
    }


    private static LedIndicator statusIndicator(@NonNull final DeploymentInstance deploymentInstance) {
        LedIndicator statusLed = new LedIndicator();

        DeploymentInstance.Status status = deploymentInstance.getStatus();
        // SUCCESS is green and FAILED is red; RUNNING keeps the LED's default colour and adds a
        // glow; any other value, including a null status, falls through to gray.
        if (status == DeploymentInstance.Status.SUCCESS) {
            statusLed.setLedColor(LedIndicator.COLOR_GREEN);
        } else if (status == DeploymentInstance.Status.RUNNING) {
            statusLed.addGlowEffect();
        } else if (status == DeploymentInstance.Status.FAILED) {
            statusLed.setLedColor(LedIndicator.COLOR_RED);
        } else {
            statusLed.setLedColor(LedIndicator.COLOR_GRAY);
        }
        return statusLed;
    }
}
