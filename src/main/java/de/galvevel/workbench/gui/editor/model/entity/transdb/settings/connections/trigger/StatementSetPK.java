/*
 * Composite key of StatementSet, made of STATEMENT_SET_NAME and SORTING. Both are set by the
 * caller rather than generated, and they start from MappedStringProperty.NULL and Long.MIN_VALUE.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

public class StatementSetPK extends MappedPrimaryKey {
    
    private MappedStringProperty statementSetName;
    
    private MappedLongProperty sorting;
    
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        return MappedPrimaryKey.create()
                .mapColumnNotGenerated(statementSetName = new MappedStringProperty("STATEMENT_SET_NAME", MappedStringProperty.NULL))
                .mapColumnNotGenerated(sorting = new MappedLongProperty("SORTING", Long.MIN_VALUE));
    }
    
    public MappedStringProperty getStatementSetName() {
        return statementSetName;
    }
    
    public StatementSetPK() {}
    
    /**
     * The properties written here are created in mapPrimaryKey, so this constructor relies on that
     * mapping having run before its body starts.
     */
    public StatementSetPK(final String name, final Long sorting) {
        this.statementSetName.setValue(name);
        this.sorting.setValue(sorting);
    }
    
    public MappedLongProperty getSorting(){
        return sorting;
    }
}
