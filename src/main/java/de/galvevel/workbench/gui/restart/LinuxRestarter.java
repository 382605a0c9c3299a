/*
 * Restarts the application on Linux by starting a new process with the same arguments on the
 * JavaFX thread and then exiting the JVM; Spring creates this bean only when IsLinuxCondition
 * matches.
 */
package de.galvevel.workbench.gui.restart;

import de.galvevel.workbench.gui.Launcher;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(IsLinuxCondition.class)
public class LinuxRestarter implements Restarter {

    /**
     * Allows the application restart
     *
     * @param args passed String[] of arguments to pass a new launched WorkbenchApplication
     */
    @Override
    public void restart(String[] args) {
        Platform.runLater(() -> {
            try {
                String javaCommand = System.getProperty("java.home")
                    + "/bin/java";
                String classPath = System.getProperty("java.class.path");
                String command = classPath;
                // A class path ending in "datasqill" is itself used as the command; otherwise the
                // JVM is started directly, e.g. class path /x/a.jar gives "<java.home>/bin/java
                // -Djavafx.preloader=... -cp /x/a.jar de.galvevel.workbench.gui.Launcher" followed
                // by the arguments.
                if (!classPath.endsWith("datasqill")) { // not started by the launcher: run the java command
                    String className = Launcher.class.getName();
                    String preloaderOption = "-Djavafx.preloader=de.galvevel.workbench.gui.splash.WorkbenchPreloader";
                    command = javaCommand + " " + preloaderOption + " -cp " + classPath + " " + className;
                }
                List<String> commandList = commandList(command, args);
                Process exec = new ProcessBuilder(commandList).start();
                exitSystem();
                logError(exec.getErrorStream());
            } catch (IOException e) {
                // The IOException is rethrown unchecked inside the runLater task, so it surfaces
                // on the JavaFX thread rather than to the caller of restart.
                throw new RuntimeException(e);
            }
        });
    }
}
