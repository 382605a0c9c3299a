/* Stand-in for the maker's library class de.datasqill.ui.status.StatusItemEntity (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

import java.util.List;

/**
 * An item of the status bar.
 *
 * @param itemId the id of the item
 * @param providerId the id of the provider that made it
 * @param type how the item is shown
 * @param text the text, may be {@code null}
 * @param color the colour of the light (for {@link StatusType#TRAFFIC_LIGHT}), may be {@code null}
 * @param hoverText the tool tip, may be {@code null}
 * @param menuActions the context menu entries
 * @param group the group, {@code null} until the store places the item
 * @param position the band, {@code null} until the store places the item
 */
public record StatusItemEntity(String itemId, String providerId, StatusType type, String text,
        TrafficLightColor color, String hoverText, List<StatusMenuAction> menuActions, StatusGroupEntity group,
        StatusPosition position) {

    public StatusItemEntity {
        menuActions = menuActions == null ? List.of() : List.copyOf(menuActions);
    }

    /**
     * Makes an item without group and position; the {@link StatusStore} places it where its provider is
     * registered.
     */
    public static StatusItemEntity ofContent(String itemId, String providerId, StatusType type, String text,
            TrafficLightColor color, String hoverText, List<StatusMenuAction> menuActions) {
        return new StatusItemEntity(itemId, providerId, type, text, color, hoverText, menuActions, null, null);
    }
}
