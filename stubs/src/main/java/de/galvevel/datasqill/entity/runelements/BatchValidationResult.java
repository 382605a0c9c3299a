/* Stand-in for the maker's library class de.galvevel.datasqill.entity.runelements.BatchValidationResult (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.runelements;

import java.time.Duration;
import java.util.List;
import java.util.Set;

/**
 * The cycle check of one batch (or run), shown by the cyclic dependencies dialog.
 */
public class BatchValidationResult {

    private Long batchId;
    private String batchName;
    private Set<List<CyclicActionElement>> cyclicActionElements;
    private Duration estimatedDuration;

    public BatchValidationResult() {
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public Set<List<CyclicActionElement>> getCyclicActionElements() {
        return cyclicActionElements;
    }

    public void setCyclicActionElements(Set<List<CyclicActionElement>> cyclicActionElements) {
        this.cyclicActionElements = cyclicActionElements;
    }

    public Duration getEstimatedDuration() {
        return estimatedDuration;
    }

    public void setEstimatedDuration(Duration estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }
}
