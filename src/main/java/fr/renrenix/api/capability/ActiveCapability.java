/*
 * Holds a read-only snapshot of one live grant, as CapabilityService returns it for inspection and
 * as PlayerCapabilityChangedEvent carries it.
 */
package fr.renrenix.api.capability;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Immutable inspection view of an active capability grant. */
public record ActiveCapability(
    UUID grantId,
    UUID playerId,
    CapabilityKey capability,
    CapabilitySource source,
    double value,
    CapabilityDestination destination,
    boolean singleUse,
    Duration remaining,
    Map<String, String> metadata) {
  /**
   * destination may be null and value is not range-checked here, unlike in CapabilityGrant;
   * remaining may be zero but not negative.
   */
  public ActiveCapability {
    grantId = Objects.requireNonNull(grantId, "grantId");
    playerId = Objects.requireNonNull(playerId, "playerId");
    capability = Objects.requireNonNull(capability, "capability");
    source = Objects.requireNonNull(source, "source");
    remaining = Objects.requireNonNull(remaining, "remaining");
    if (remaining.isNegative()) throw new IllegalArgumentException("remaining must not be negative");
    // Map.copyOf detaches the snapshot from the caller's map and rejects null keys or values, so
    // later edits to the passed map never show through.
    metadata = Map.copyOf(Objects.requireNonNull(metadata, "metadata"));
  }
}
