/* Stand-in for the maker's library class de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.batchinstance;

import java.time.LocalDate;

/**
 * Response payload of READ_BATCH_INSTANCE: a batch instance (run) with its statistics and run queue.
 */
public class ReadBatchInstanceResponsePayload {

    private Long sqtsBatchInstanceId;
    private String batchName;
    private String batchStatus;
    private Long totalCnt;
    private String category;
    private LocalDate refDate;
    private Long configOrder;
    private String configIcon;
    private String statistics;
    private RunQueue queue;

    public ReadBatchInstanceResponsePayload() {
    }

    public Long getSqtsBatchInstanceId() {
        return sqtsBatchInstanceId;
    }

    public void setSqtsBatchInstanceId(Long sqtsBatchInstanceId) {
        this.sqtsBatchInstanceId = sqtsBatchInstanceId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(String batchStatus) {
        this.batchStatus = batchStatus;
    }

    public Long getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(Long totalCnt) {
        this.totalCnt = totalCnt;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public LocalDate getRefDate() {
        return refDate;
    }

    public void setRefDate(LocalDate refDate) {
        this.refDate = refDate;
    }

    public Long getConfigOrder() {
        return configOrder;
    }

    public void setConfigOrder(Long configOrder) {
        this.configOrder = configOrder;
    }

    public String getConfigIcon() {
        return configIcon;
    }

    public void setConfigIcon(String configIcon) {
        this.configIcon = configIcon;
    }

    public String getStatistics() {
        return statistics;
    }

    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    public RunQueue getQueue() {
        return queue;
    }

    public void setQueue(RunQueue queue) {
        this.queue = queue;
    }
}
