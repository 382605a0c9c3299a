/* Stand-in for the maker's library class de.galvevel.datasqill.entity.icon.SaveIconsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.icon;

import de.datasqill.entity.tree.ElementIcon;
import java.util.List;

/**
 * Request payload of SAVE_ICONS: new (id null) and changed icons, under a held ICONS lock.
 */
public class SaveIconsRequestPayload {

    private Long lockId;
    private List<ElementIcon> icons;

    public SaveIconsRequestPayload() {
    }

    public SaveIconsRequestPayload(Long lockId, List<ElementIcon> icons) {
        this.lockId = lockId;
        this.icons = icons;
    }

    public Long getLockId() {
        return lockId;
    }

    public void setLockId(Long lockId) {
        this.lockId = lockId;
    }

    public List<ElementIcon> getIcons() {
        return icons;
    }

    public void setIcons(List<ElementIcon> icons) {
        this.icons = icons;
    }
}
