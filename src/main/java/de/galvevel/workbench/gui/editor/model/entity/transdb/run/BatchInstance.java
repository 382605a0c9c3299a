/*
 * Maps one row of SQTS_BATCH_INSTANCE, keyed by SQTS_BATCH_INSTANCE_ID, which is tied to the
 * SQ_SQTS_RUN generator. Ten further columns describe the instance: batch name and id, schedule,
 * start and end dates as LocalDate, an error code, status and status text, execution mode and
 * inserting user. Every field is a mapped property created inside mapTable. Each field has the
 * same four accessors: value getter, setter, JavaFX property and column name.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLocalDateProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.time.LocalDate;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public class BatchInstance extends MappedEntity<MappedLongPrimaryKey> {

    /**
     * Holds BATCH_NAME, stored on the instance row alongside the batch id.
     */
    private MappedStringProperty name;
    /**
     * SQTS_BATCH_ID is the same column name the notification key uses for its batch part.
     */
    private MappedLongProperty batchId;
    private MappedLocalDateProperty scheduleDate;
    /**
     * START_DT is read as a LocalDate here, while the next-run entity maps its START_DT column as
     * LocalDateTime.
     */
    private MappedLocalDateProperty startDate;
    private MappedLocalDateProperty endDate;
    /**
     * ERROR_CODE is handled as a long; getErrorCode returns a primitive.
     */
    private MappedLongProperty errorCode;
    /**
     * STATUS_TEXT and STATUS are separate columns with separate accessors.
     */
    private MappedStringProperty statusText;
    private MappedStringProperty status;
    private MappedStringProperty executionMode;
    /**
     * INSERT_USER is mapped like any other column and can be written through setInsertUser.
     */
    private MappedStringProperty insertUser;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Each mapColumn call both creates a field's property and registers it with the entity. A
        // field dropped from this chain stays null, and its accessors would throw
        // NullPointerException.
        return MappedEntity.mapTable("SQTS_BATCH_INSTANCE",
                                     new MappedLongPrimaryKey("SQTS_BATCH_INSTANCE_ID",
                                                              MappedPrimaryKey.Generator.SQ_SQTS_RUN))
                           .mapColumn(name = new MappedStringProperty("BATCH_NAME"))
                           .mapColumn(batchId = new MappedLongProperty("SQTS_BATCH_ID"))
                           .mapColumn(scheduleDate = new MappedLocalDateProperty("SCHEDULE_DT"))
                           .mapColumn(startDate = new MappedLocalDateProperty("START_DT"))
                           .mapColumn(endDate = new MappedLocalDateProperty("END_DT"))
                           .mapColumn(errorCode = new MappedLongProperty("ERROR_CODE"))
                           .mapColumn(statusText = new MappedStringProperty("STATUS_TEXT"))
                           .mapColumn(status = new MappedStringProperty("STATUS"))
                           .mapColumn(executionMode = new MappedStringProperty("EXECUTION_MODE"))
                           .mapColumn(insertUser = new MappedStringProperty("INSERT_USER"));
    }

    // Getters / Setters
    public String getName() {
        return name.getValue();
    }

    public void setName(String name) {
        this.name.setValue(name);
    }

    public StringProperty nameProperty() {
        return name.valueProperty();
    }

    public String getNameColumnName() {
        // Returns the literal given in mapTable, here BATCH_NAME.
        return name.getColumnName();
    }

    public long getBatchId() {
        // Returns a primitive long, as getErrorCode does, while the three date getters return
        // LocalDate objects.
        return batchId.getValue();
    }

    public void setBatchId(long batchId) {
        this.batchId.setValue(batchId);
    }

    public LongProperty batchIdProperty() {
        return batchId.valueProperty();
    }

    public String getBatchIdColumnName() {
        // Returns SQTS_BATCH_ID.
        return batchId.getColumnName();
    }

    public LocalDate getScheduleDate() {
        return scheduleDate.getValue();
    }

    public void setScheduleDate(LocalDate scheduleDate) {
        this.scheduleDate.setValue(scheduleDate);
    }

    public ObjectProperty<LocalDate> scheduleDateProperty() {
        return scheduleDate.valueProperty();
    }

    public String getScheduleDateColumnName() {
        // Returns SCHEDULE_DT; the start and end getters below return START_DT and END_DT in the
        // same way.
        return scheduleDate.getColumnName();
    }

    public LocalDate getStartDate() {
        // START_DT as a date only, with no time part.
        return startDate.getValue();
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate.setValue(startDate);
    }

    public ObjectProperty<LocalDate> startDateProperty() {
        return startDate.valueProperty();
    }

    public String getStartDateColumnName() {
        return startDate.getColumnName();
    }

    public LocalDate getEndDate() {
        return endDate.getValue();
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate.setValue(endDate);
    }

    public ObjectProperty<LocalDate> endDateProperty() {
        return endDate.valueProperty();
    }

    public String getEndDateColumnName() {
        return endDate.getColumnName();
    }

    public long getErrorCode() {
        return errorCode.getValue();
    }

    public void setErrorCode(long errorCode) {
        this.errorCode.setValue(errorCode);
    }

    public LongProperty errorCodeProperty() {
        return errorCode.valueProperty();
    }

    public String getErrorCodeColumnName() {
        // Returns ERROR_CODE.
        return errorCode.getColumnName();
    }

    public String getStatusText() {
        return statusText.getValue();
    }

    public void setStatusText(String statusText) {
        this.statusText.setValue(statusText);
    }

    public StringProperty statusTextProperty() {
        return statusText.valueProperty();
    }

    public String getStatusTextColumnName() {
        // Returns STATUS_TEXT, which is distinct from the STATUS name returned by
        // getStatusColumnName.
        return statusText.getColumnName();
    }

    public String getStatus() {
        return status.getValue();
    }

    public void setStatus(String status) {
        this.status.setValue(status);
    }

    public StringProperty statusProperty() {
        return status.valueProperty();
    }

    public String getStatusColumnName() {
        // Returns STATUS.
        return status.getColumnName();
    }

    public String getExecutionMode() {
        return executionMode.getValue();
    }

    public void setExecutionMode(String executionMode) {
        this.executionMode.setValue(executionMode);
    }

    public StringProperty executionModeProperty() {
        return executionMode.valueProperty();
    }

    public String getExecutionModeColumnName() {
        // Returns EXECUTION_MODE.
        return executionMode.getColumnName();
    }

    public String getInsertUser() {
        return insertUser.getValue();
    }

    public void setInsertUser(String insertUser) {
        this.insertUser.setValue(insertUser);
    }

    public StringProperty insertUserProperty() {
        return insertUser.valueProperty();
    }

    public String getInsertUserColumnName() {
        // Returns INSERT_USER.
        return insertUser.getColumnName();
    }
}
