package fr.renrenix.api.capability;

import fr.renrenix.api.internal.Identifiers;

/** Namespaced stable capability identifier, for example "renrenix:flight". */
public record CapabilityKey(String id) implements Comparable<CapabilityKey> {
  public CapabilityKey {
    id = Identifiers.requireValid(id, "capability id");
  }

  public static CapabilityKey of(String id) {
    return new CapabilityKey(id);
  }

  /**
   * The full "renrenix:" id is validated, so an invalid path fails here.
   */
  public static CapabilityKey renrenix(String path) {
    return new CapabilityKey("renrenix:" + path);
  }

  @Override
  public int compareTo(CapabilityKey other) {
    // Plain string order of the full id, namespace included.
    return id.compareTo(other.id);
  }

  @Override
  public String toString() {
    return id;
  }
}
