package de.galvevel.workbench.gui.editor.tabs.run;

import de.galvevel.datasqill.entity.controlrun.ControlRunRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchCtxAct;
import de.galvevel.workbench.os.OSInfo;

import org.springframework.stereotype.Component;

/**
 * Service for executing control actions on selected batches or run actions.
 */
@Component
public class RunService {

    /**
     * Controls a selected action with the {@link DbConnection} and
     * {@link RunActionCtxAct}.
     *
     * @param dbConnection {@link DbConnection}
     * @param controlaction {@link RunActionCtxAct}
     * @throws Exception when something went wrong
     */
    public void controlRun(DbConnection dbConnection, RunActionCtxAct controlaction) throws Exception {
        // Whitespace is stripped from the menu label to form the command name, e.g. "Re Run"
        // becomes "ReRun". The mapped key id names the target, and the OS user name is sent with
        // the request.
        dbConnection.callServer(new ServerRequest(ServerCommand.CONTROL_RUN,
                new ControlRunRequestPayload(controlaction.getGuiAction().replaceAll("\\s", ""),
                        controlaction.getMappedPK().getId(),
                        OSInfo.getUserName())));
    }

    /**
     * Controls a selected batch with the {@link DbConnection} and
     * {@link RunBatchCtxAct}.
     *
     * @param dbConnection {@link DbConnection}
     * @param controlaction {@link RunBatchCtxAct}
     * @throws Exception when something went wrong
     */
    public void controlRun(DbConnection dbConnection, RunBatchCtxAct controlaction) throws Exception {
        // Same request as for run actions, built from a batch context action instead.
        dbConnection.callServer(new ServerRequest(ServerCommand.CONTROL_RUN,
                new ControlRunRequestPayload(controlaction.getGuiAction().replaceAll("\\s", ""),
                        controlaction.getMappedPK().getId(),
                        OSInfo.getUserName())));
    }
}
