package fr.renrenix.api.capability;

import java.util.UUID;

/** Raised when a player already has the maximum number of simultaneous grants. */
public final class CapabilityCapacityException extends IllegalStateException {
  private static final long serialVersionUID = 1L;

  /**
   * As an IllegalStateException subclass, it is also caught by existing handlers for that type.
   */
  public CapabilityCapacityException(UUID playerId, int capacity) {
    super(
        "Player "
            + playerId
            + " already has the maximum of "
            + capacity
            + " active Renrenix capability grants");
  }
}
