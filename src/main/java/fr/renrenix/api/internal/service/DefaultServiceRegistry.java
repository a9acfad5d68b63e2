/*
 * Holds at most one service instance per string id, stored together with the key it was registered
 * under. register rejects duplicates, while find and isRegistered compare the stored key's type
 * with the requested one. Each Registration handle removes its own entry through the private
 * unregister.
 */
package fr.renrenix.api.internal.service;

import fr.renrenix.api.service.ServiceKey;
import fr.renrenix.api.service.ServiceRegistration;
import fr.renrenix.api.service.ServiceRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class DefaultServiceRegistry implements ServiceRegistry {

    /**
     * Keyed by id alone; each lookup checks the type part of the key against the stored entry.
     */
    private final Map<String, Entry<?>> services = new ConcurrentHashMap<>();

    @Override
    public <T> ServiceRegistration<T> register(final ServiceKey<T> key, final T service) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(service, "service");
        // Keeps find's cast from failing when register is called with an unchecked argument.
        if (!key.type().isInstance(service)) {
            throw new IllegalArgumentException(
                    "Service for " + key.id() + " must implement " + key.type().getName()
            );
        }

        final Entry<T> entry = new Entry<>(key, service);
        // putIfAbsent keeps the first registration, and a second one for the same id is rejected
        // below rather than replacing it.
        final Entry<?> existing = services.putIfAbsent(key.id(), entry);
        if (existing != null) {
            // Gives one message when the id is held under a different type and another for a plain
            // duplicate of the same type.
            if (!existing.key().type().equals(key.type())) {
                throw new IllegalStateException(
                        "Service id " + key.id() + " is already associated with "
                                + existing.key().type().getName()
                );
            }
            throw new IllegalStateException("Service " + key.id() + " is already registered");
        }
        return new Registration<>(this, entry);
    }

    @Override
    public <T> Optional<T> find(final ServiceKey<T> key) {
        Objects.requireNonNull(key, "key");
        final Entry<?> entry = services.get(key.id());
        if (entry == null) {
            return Optional.empty();
        }
        // If the id matches but the type differs, this throws instead of returning empty, so the
        // caller learns of the clash.
        if (!entry.key().type().equals(key.type())) {
            throw new IllegalStateException(
                    "Service id " + key.id() + " was requested with incompatible type "
                            + key.type().getName()
            );
        }
        return Optional.of(key.type().cast(entry.service()));
    }

    @Override
    public boolean isRegistered(final ServiceKey<?> key) {
        Objects.requireNonNull(key, "key");
        final Entry<?> entry = services.get(key.id());
        // Unlike find, a type mismatch here just yields false.
        return entry != null && entry.key().type().equals(key.type());
    }

    @Override
    public Set<ServiceKey<?>> keys() {
        // Returns an unmodifiable snapshot of the keys as they are at the time of the call.
        return services.values().stream()
                .map(Entry::key)
                .collect(Collectors.toUnmodifiableSet());
    }

    private boolean unregister(final Entry<?> entry) {
        // The two-argument remove deletes the mapping only while the id maps to an entry equal to
        // this one. A later entry with a different service stays in place.
        return services.remove(entry.key().id(), entry);
    }

    private record Entry<T>(ServiceKey<T> key, T service) {
    }

    private static final class Registration<T> implements ServiceRegistration<T> {

        private final DefaultServiceRegistry registry;
        private final Entry<T> entry;
        private final AtomicBoolean registered = new AtomicBoolean(true);

        private Registration(final DefaultServiceRegistry registry, final Entry<T> entry) {
            this.registry = registry;
            this.entry = entry;
        }

        @Override
        public ServiceKey<T> key() {
            return entry.key();
        }

        @Override
        public T service() {
            return entry.service();
        }

        @Override
        public boolean isRegistered() {
            // Compares identity with the current mapping, so this is false once the entry has been
            // removed or replaced.
            return registered.get() && registry.services.get(entry.key().id()) == entry;
        }

        @Override
        public boolean unregister() {
            // Only the first call gets past this check; repeated calls return false without
            // touching the map.
            if (!registered.compareAndSet(true, false)) {
                return false;
            }
            return registry.unregister(entry);
        }
    }
}
