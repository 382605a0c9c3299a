/*
 * Shows a dialog where the user picks a target database connection and a deployment mode,
 * returning the choice as a Result, or null when not confirmed. Before building the form, show can
 * narrow the connection list to the current connection's domain and preselect a connection whose
 * parent is the current one.
 */
package de.galvevel.workbench.gui.controls.dialog.deploy;

import de.datasqill.entity.deployment.DeploymentMode;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Holds no state; all work happens in the static show method.
 */
public class DeploymentConfigDialog {
    
    /**
     * Immutable pair of the chosen connection and mode; either may be null if the user confirms
     * with nothing selected.
     */
    public static class Result {
        private final TransDbConnection environment;
        private final DeploymentMode deploymentMode;

        public Result(TransDbConnection environment, DeploymentMode deploymentMode) {
            this.environment = environment;
            this.deploymentMode = deploymentMode;
        }

        public TransDbConnection getEnvironment() {
            return environment;
        }

        public DeploymentMode getDeploymentMode() {
            return deploymentMode;
        }
    }

    /**
     * Blocks until the dialog closes. Example: with filterByDomain true and current in domain 7,
     * only domain-7 connections remain, and the first whose databaseParentId equals current's id
     * becomes the default; with no match, current stays the default.
     */
    public static Result show(List<TransDbConnection> environments, TransDbConnection current, boolean filterByDomain) {
        List<TransDbConnection> envs = environments;
        TransDbConnection defaultTarget = current;
        // With filtering off or no current connection, the full list is shown and current,
        // possibly null, is preselected.
        if (filterByDomain && current != null) {
            // A null domain keeps every connection, copied into a new list.
            if (current.getDomainId() == null) {
                // No domain assigned: show all connections.
                envs = environments.stream().toList();
            } else {
                envs = environments.stream()
                        .filter(c -> Objects.equals(c.getDomainId(), current.getDomainId()))
                        .toList();
            }
            
            // The search runs over the filtered list, so a child in another domain is never
            // chosen.
            Optional<TransDbConnection> first = envs.stream()
                    .filter(e -> Objects.equals(e.getDatabaseParentId(), current.getId()))
                    .findFirst();
            if (first.isPresent()) {
                defaultTarget = first.get();
            }
        }


        Dialog<Result> dialog = new Dialog<>();
        dialog.initOwner(DialogDefault.getActiveWindow());
        dialog.setTitle("Deployment Configuration");
        dialog.setHeaderText("Please configure your deployment:");

        // The result converter recognises OK by identity with this instance.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        ComboBox<TransDbConnection> environmentComboBox = new ComboBox<>();
        environmentComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(TransDbConnection t) {
                // Null maps to an empty string so an empty selection renders blank.
                return t == null ? "" : t.getName();
            }

            @Override
            public TransDbConnection fromString(String s) {
                // Neither combo box is made editable, so fromString is not used for typed text.
                return null; // Not needed for ComboBox
            }
        });
        environmentComboBox.getItems().addAll(envs);
        environmentComboBox.getSelectionModel().select(defaultTarget);
        environmentComboBox.setPromptText("Select an environment");

        ComboBox<DeploymentMode> modeComboBox = new ComboBox<>();
        modeComboBox.getItems().addAll(DeploymentMode.values());
        // NORMAL_RUN is preselected, so confirming without touching the mode gives a standard run.
        modeComboBox.getSelectionModel().select(DeploymentMode.NORMAL_RUN);
        modeComboBox.setPromptText("Select deployment mode");
        modeComboBox.setTooltip(new Tooltip("Dry Run: Simulates deployment without making changes\n" +
                "Normal Run: Standard deployment\n" +
                "Force Run: Forces deployment even if there are conflicts"));
        
        modeComboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(DeploymentMode mode) {
                if (mode == null)
                    return "";
                // The switch has no default, so it must name every DeploymentMode constant; a new
                // constant stops compilation here until it gets a label.
                return switch (mode) {
                    case DRY_RUN -> "Dry Run (Simulation)";
                    case NORMAL_RUN -> "Normal Run";
                    case FORCE_RUN -> "Force Run";
                };
            }

            @Override
            public DeploymentMode fromString(String s) {
                return null; // Not needed for ComboBox
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        grid.add(new Label("Environment:"), 0, 0);
        grid.add(environmentComboBox, 1, 0);
        grid.add(new Label("Deployment Mode:"), 0, 1);
        grid.add(modeComboBox, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            // Only the OK button yields a Result; Cancel or closing the window yields null.
            if (dialogButton == okButtonType) {
                return new Result(environmentComboBox.getValue(), modeComboBox.getValue());
            }
            return null;
        });

        // An absent result, as from closing the window, becomes null for the caller.
        return dialog.showAndWait().orElse(null);
    }
}
