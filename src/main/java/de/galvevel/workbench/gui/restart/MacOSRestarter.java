package de.galvevel.workbench.gui.restart;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.application.Platform;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(IsMacOSCondition.class)
public class MacOSRestarter implements Restarter {

    /**
     * Allows the application restart
     *
     * @param args passed String[] of arguments to pass a new launched WorkbenchApplication
     */
    @Override
    public void restart(String[] args) {
        // Deferred to the FX thread so Platform.exit runs there; restart itself returns at once.
        Platform.runLater(() -> {
            try {
                Path path = Paths.get("");
                // Two levels above the working directory, e.g. "/x/Foo.app/Contents/MacOS/../../"
                // resolves to Foo.app. The path must contain no spaces, since commandList splits
                // on them.
                String command = String.format("%s/../../", path.toAbsolutePath());
                List<String> commandList = commandList(command, args);
                // arguments after "--args" are passed on to the app
                commandList.add(1, "--args");
                // launch a new instance via "open -n -a <app>"
                commandList.add(0, "-a");
                // Prepending in reverse order yields: open -n -a <bundle> --args <args...>.
                commandList.add(0, "-n");
                commandList.add(0, "open");
                ProcessBuilder processBuilder = new ProcessBuilder(commandList);
                Process process = processBuilder.start();
                exitSystem();
                logError(process.getErrorStream());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
