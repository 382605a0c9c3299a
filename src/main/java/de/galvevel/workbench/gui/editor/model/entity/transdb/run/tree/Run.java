package de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLocalDateProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.run.RunItem;
import de.galvevel.workbench.gui.editor.tree.item.run.RunRootItem;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Run is an entity representing data from the view {@code VW_SQTS_GUI_MONITOR_TREE}.
 */
public class Run extends TreeElementEntity {

	/**
	 * Used to log and report failures when navigating to a run from visit.
	 */
	private static final Logger LOGGER = Logger.getLogger(Run.class.getName());

	private MappedStringProperty batchName;
	private MappedStringProperty status;
	private MappedLongProperty totalCount;
	private MappedStringProperty category;
	private MappedLocalDateProperty refDate;
	private MappedLongProperty configOrder;
	private MappedStringProperty configIcon;

	/**
	 * This value is not mapped to a column, so loading or saving the entity never reads or writes
	 * it; callers must set it themselves.
	 */
	private String statistics;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		// Each field is assigned inside its mapColumn call, so the getters and setters below work
		// only after this mapping has run. The key uses the SQ_SQTS_RUN generator, unlike
		// ExtDatabase's key.
		return MappedEntity.mapTable("VW_SQTS_GUI_MONITOR_TREE",
				new MappedLongPrimaryKey("SQTS_BATCH_INSTANCE_ID", MappedPrimaryKey.Generator.SQ_SQTS_RUN))
				.mapColumn(batchName = new MappedStringProperty("BATCH_NAME"))
				.mapColumn(status = new MappedStringProperty("BATCH_STATUS"))
				.mapColumn(totalCount = new MappedLongProperty("TOTAL_CNT"))
				.mapColumn(category = new MappedStringProperty("CATEGORY"))
				.mapColumn(refDate = new MappedLocalDateProperty("REF_DATE"))
				.mapColumn(configOrder = new MappedLongProperty("CONF_ORDER"))
				.mapColumn(configIcon = new MappedStringProperty("CONF_ICON"));
	}

	public Run() {}

	/**
	 * Identifies a run only by connection and id. No other column values are set here.
	 */
	public Run(TransDbConnection db, long runId) {
		setDbConnection(db);
		getMappedPK().setId(runId);
	}
	
	/**
	 * @return the batchName
	 */
	public String getBatchName() {
		return batchName.getValue();
	}

	/**
	 * @param batchName the batchName to set
	 */
	public void setBatchName(String batchName) {
		this.batchName.setValue(batchName);
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status.getValue();
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status.setValue(status);
	}

	/**
	 * @return the totalCount
	 */
	public long getTotalCount() {
		return totalCount.getValue();
	}

	/**
	 * @param totalCount the totalCount to set
	 */
	public void setTotalCount(long totalCount) {
		this.totalCount.setValue(totalCount);
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category.getValue();
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category.setValue(category);
	}

	/**
	 * @return name of the category column
	 */
	public String getCategoryColumnName() {
		// RunDAO.loadByCategory filters on this column name.
		return category.getColumnName();
	}

	/**
	 * @return the refDate
	 */
	public LocalDate getRefDate() {
		return refDate.getValue();
	}

	/**
	 * @param refDate the refDate to set
	 */
	public void setRefDate(LocalDate refDate) {
		this.refDate.setValue(refDate);
	}
	
	/**
	 * @param configOrder the configOrder to set
	 */
	public void setConfigOrder(Long configOrder) {
		this.configOrder.setValue(configOrder);
	}

	/**
	 * @return name of the config order column
	 */
	public String getConfigOrderColumnName() {
		// RunDAO.loadByCategory orders its results by this column name.
		return configOrder.getColumnName();
	}

	/**
	 * @return the config icon
	 */
	public String getConfigIcon() {
		return configIcon.getValue();
	}

	/**
	 * @param configIcon the configIcon to set
	 */
	public void setConfigIcon(String configIcon) {
		this.configIcon.setValue(configIcon);
	}

	/**
	 * @return the statistics
	 */
	public String getStatistics() {
		return statistics;
	}

	/**
	 * @param statistics the statistics to set
	 */
	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	@Override
	public String getName() {
		// The batch name serves as the element's display name.
		return getBatchName();
	}

	@Override
	public void visit(Consumer<EditorTreeItem> consumer) {
		// Builds a RunItem under the runs root only to use it as a search key. The item returned
		// by the tree lookup, not runItem itself, is what reaches the consumer.
		try {
			TransDbConnection transDbConnection = (TransDbConnection) getDbConnection();
			RunRootItem runsRootItem = RootItems.getRunsRootItem(getDbConnection());
			EditorTreeItem runItem = new RunItem(this, transDbConnection, runsRootItem);

			EditorTreeItem editorTreeItem = TreeNavigation.doFoundItemInTree(runsRootItem, runItem);
			consumer.accept(editorTreeItem);
		} catch (Exception e) {
			// Any failure, including a connection that is not a TransDbConnection at the cast
			// above, is logged and shown in a dialog. In that case the consumer is not called.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to run", getName(), e);
		}
	}
}
