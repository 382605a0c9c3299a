/* Stand-in for the maker's library class de.datasqill.ui.status.StatusStore (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Observable model of the status bar: providers register with a group and a band, their items are
 * collected into one {@link StatusState}, and every change is sent to the listeners (on the calling
 * thread). Actions on an item are routed to the provider that made it.
 */
public class StatusStore {

    private static final Logger LOGGER = Logger.getLogger(StatusStore.class.getName());

    private static final Comparator<Placed> DISPLAY_ORDER = Comparator
            .comparing((Placed placed) -> placed.item().position())
            .thenComparingInt(placed -> placed.item().group() == null ? 0 : placed.item().group().order())
            .thenComparing(placed -> placed.item().group() == null ? "" : placed.item().group().id())
            .thenComparingInt(placed -> placed.registration().order)
            .thenComparingInt(placed -> placed.registration().sequence);

    private final List<Registration> registrations = new ArrayList<>();

    private final List<Consumer<StatusState>> listeners = new CopyOnWriteArrayList<>();

    private StatusState state = new StatusState(List.of());

    private int nextSequence;

    /**
     * Registers a provider (again) and shows its items.
     *
     * @param provider the provider
     * @param group the group of its items
     * @param position the band of its items
     * @param order the place of the provider within its group (lower first)
     */
    public void register(StatusActivityProvider provider, StatusGroupEntity group, StatusPosition position, int order) {
        List<StatusItemEntity> items = provider.createItemEntities();
        StatusState newState;
        synchronized (this) {
            registrations.removeIf(registration -> registration.provider == provider);
            Registration registration = new Registration(provider, group, position, order, nextSequence++);
            registration.items = items;
            registrations.add(registration);
            newState = rebuild();
        }
        publish(newState);
    }

    /**
     * Reads the items of a registered provider again and sends the new state to the listeners.
     *
     * @param provider the provider
     */
    public void notifyProviderChanged(StatusActivityProvider provider) {
        List<StatusItemEntity> items = provider.createItemEntities();
        StatusState newState;
        synchronized (this) {
            Registration registration = find(provider);
            if (registration == null) {
                LOGGER.fine("Status provider " + provider.getProviderId() + " is not registered");
                return;
            }
            registration.items = items;
            newState = rebuild();
        }
        publish(newState);
    }

    /**
     * Hands an action on an item to the provider that made the item.
     *
     * @param itemId the item
     * @param actionId the action
     */
    public void dispatchAction(String itemId, String actionId) {
        StatusActivityProvider target = null;
        synchronized (this) {
            for (Registration registration : registrations) {
                for (StatusItemEntity item : registration.items) {
                    if (item.itemId().equals(itemId)) {
                        target = registration.provider;
                    }
                }
            }
        }
        if (target == null) {
            LOGGER.fine("No status provider for item " + itemId);
            return;
        }
        target.handleAction(itemId, actionId);
    }

    /**
     * Adds a listener and sends it the current state.
     *
     * @param listener the listener
     */
    public void addListener(Consumer<StatusState> listener) {
        listeners.add(listener);
        StatusState current;
        synchronized (this) {
            current = state;
        }
        listener.accept(current);
    }

    public void removeListener(Consumer<StatusState> listener) {
        listeners.remove(listener);
    }

    private Registration find(StatusActivityProvider provider) {
        for (Registration registration : registrations) {
            if (registration.provider == provider) {
                return registration;
            }
        }
        return null;
    }

    private StatusState rebuild() {
        List<Placed> placed = new ArrayList<>();
        for (Registration registration : registrations) {
            for (StatusItemEntity item : registration.items) {
                StatusGroupEntity group = item.group() != null ? item.group() : registration.group;
                StatusPosition position = item.position() != null ? item.position()
                        : registration.position != null ? registration.position : StatusPosition.LEFT;
                placed.add(new Placed(new StatusItemEntity(item.itemId(), item.providerId(), item.type(),
                        item.text(), item.color(), item.hoverText(), item.menuActions(), group, position),
                        registration));
            }
        }
        placed.sort(DISPLAY_ORDER);
        state = new StatusState(placed.stream().map(Placed::item).toList());
        return state;
    }

    private void publish(StatusState newState) {
        for (Consumer<StatusState> listener : listeners) {
            listener.accept(newState);
        }
    }

    private static final class Registration {

        private final StatusActivityProvider provider;

        private final StatusGroupEntity group;

        private final StatusPosition position;

        private final int order;

        private final int sequence;

        private List<StatusItemEntity> items = List.of();

        private Registration(StatusActivityProvider provider, StatusGroupEntity group, StatusPosition position,
                int order, int sequence) {
            this.provider = provider;
            this.group = group;
            this.position = position;
            this.order = order;
            this.sequence = sequence;
        }
    }

    private record Placed(StatusItemEntity item, Registration registration) {
    }
}
