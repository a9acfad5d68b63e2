/*
 * Identifies the owner of a grant by a validated id plus an instance UUID. A long-lived owner can
 * share one fixed instance, while each instance() call gets a fresh random UUID, so two lifetimes
 * of the same id stay distinct.
 */
package fr.renrenix.api.capability;

import fr.renrenix.api.internal.Identifiers;

import java.util.Objects;
import java.util.UUID;

/** Source owner. A random instance avoids collisions between separate source lifetimes. */
public record CapabilitySource(String id, UUID instanceId) {
  private static final UUID SINGLETON_INSTANCE = new UUID(0L, 0L);

  public CapabilitySource {
    id = Identifiers.requireValid(id, "capability source id");
    instanceId = Objects.requireNonNull(instanceId, "instanceId");
  }

  public static CapabilitySource singleton(String id) {
    return new CapabilitySource(id, SINGLETON_INSTANCE);
  }

  public static CapabilitySource instance(String id) {
    return new CapabilitySource(id, UUID.randomUUID());
  }

  /**
   * Only equality with the shared constant marks a source as singleton;
   * WeaponReachAuthorization.resolve rejects any grant whose source fails this.
   */
  public boolean isSingleton() {
    return SINGLETON_INSTANCE.equals(instanceId);
  }
}
