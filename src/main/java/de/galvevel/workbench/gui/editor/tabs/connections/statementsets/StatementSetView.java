/*
 * Builds the statement-sets view from statementsets.fxml and initializes its controller with the
 * shared editable flag and the connections controller.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.statementsets;

import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.property.BooleanProperty;

public class StatementSetView extends FXMLView<StatementSetCTL>
{
    public StatementSetView(BooleanProperty editableProperty, ConnectionsCTL connectionsCTL)
    {
        super("statementsets.fxml");
        this.getPresenter().init(editableProperty, connectionsCTL);
    }
}
