/*
 * Builds the statement-set edit view from statementsetedit.fxml and passes its controller the
 * statement set together with the statement-set and connections controllers; a DatasqillException
 * from that init propagates out of the constructor.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.statementsets;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

public class StatementSetEditView extends FXMLView<StatementSetEditCTL>
{
    public StatementSetEditView(StatementSet statementSet, StatementSetCTL statementSetCTL, ConnectionsCTL connectionsCTL) throws DatasqillException
    {
        super("statementsetedit.fxml");
        this.getPresenter().init(statementSet,statementSetCTL,connectionsCTL);
    }
}
