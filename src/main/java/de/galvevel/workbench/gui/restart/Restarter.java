/*
 * Defines the per-platform restart contract plus shared helpers: an implementation builds a
 * command list, starts it, stops JavaFX and the JVM, and can drain a process's error stream into
 * the log.
 */
package de.galvevel.workbench.gui.restart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.springframework.stereotype.Component;

@Component
public interface Restarter {
    Logger LOGGER = Logger.getLogger(Restarter.class.getName());

    void restart(String[] args);

    default void logError(InputStream errorStream) throws IOException {
        BufferedReader buff = new BufferedReader(new InputStreamReader(errorStream));
        String s = "";
        while ((s = buff.readLine()) != null) {
            LOGGER.info(s);
        }
    }

    default void exitSystem() {
        Platform.exit();
        System.exit(0);
    }

    default List<String> commandList(String command, String[] args) throws IOException {
        // Splitting on single spaces with limit -1 keeps empty tokens, e.g. "a  b" gives [a, "",
        // b]; args are appended whole, so an argument containing spaces stays one element.
        String[] splitCommand = command.split(" ", -1);
        List<String> commandList = new ArrayList<>();
        Collections.addAll(commandList, splitCommand);
        Collections.addAll(commandList, args);
        return commandList;
    }
}
