/* Stand-in for the maker's library class de.galvevel.datasqill.entity.project.SaveProjectElementsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.project;

import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import java.util.List;

/**
 * Request payload of SAVE_PROJECT_ELEMENTS: the new element list of a project.
 */
public class SaveProjectElementsRequestPayload {

    private Long projectId;
    private List<ProjectElement> projectElements;

    public SaveProjectElementsRequestPayload() {
    }

    public SaveProjectElementsRequestPayload(Long projectId, List<ProjectElement> projectElements) {
        this.projectId = projectId;
        this.projectElements = projectElements;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public List<ProjectElement> getProjectElements() {
        return projectElements;
    }

    public void setProjectElements(List<ProjectElement> projectElements) {
        this.projectElements = projectElements;
    }
}
