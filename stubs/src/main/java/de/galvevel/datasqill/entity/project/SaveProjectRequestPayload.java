/* Stand-in for the maker's library class de.galvevel.datasqill.entity.project.SaveProjectRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.project;

import de.galvevel.datasqill.repository.dsproject.DsProject;

/**
 * Request payload of SAVE_PROJECT.
 */
public class SaveProjectRequestPayload {

    private DsProject project;

    public SaveProjectRequestPayload() {
    }

    public SaveProjectRequestPayload(DsProject project) {
        this.project = project;
    }

    public DsProject getProject() {
        return project;
    }

    public void setProject(DsProject project) {
        this.project = project;
    }
}
