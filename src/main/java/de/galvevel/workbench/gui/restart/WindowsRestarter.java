/*
 * Restarts on Windows by starting datasqill.exe with the given arguments on the JavaFX thread and
 * then exiting; Spring registers it only when IsWindowsCondition matches.
 */
package de.galvevel.workbench.gui.restart;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(IsWindowsCondition.class)
public class WindowsRestarter implements Restarter {

    /**
     * Allows the application restart
     *
     * @param args passed String[] of arguments to pass a new launched WorkbenchApplication
     */
    @Override
    public void restart(String[] args) {
        Platform.runLater(() -> {
            try {
                // The command has no spaces, so commandList yields just the executable followed by
                // the arguments unchanged.
                String command = "datasqill.exe";
                List<String> commandList = commandList(command, args);
                Process process = new ProcessBuilder(commandList).start();
                exitSystem();
                logError(process.getErrorStream());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
