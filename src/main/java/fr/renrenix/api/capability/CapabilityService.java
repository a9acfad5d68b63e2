package fr.renrenix.api.capability;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Grants, inspects and revokes temporary player capabilities. */
public interface CapabilityService {
  /** Grants a capability. */
  CapabilityLease grant(UUID playerId, CapabilityGrant grant);

  /** Convenience call for a unit-valued capability grant from a singleton source. */
  default CapabilityLease grant(
      UUID playerId, CapabilityKey capability, Duration duration, String source) {
    // Value 1, no destination, not single-use, and the singleton instance of the given source id.
    return grant(playerId, CapabilityGrant.of(capability, duration, source));
  }

  boolean has(UUID playerId, CapabilityKey capability);

  List<ActiveCapability> active(UUID playerId);

  List<ActiveCapability> active(UUID playerId, CapabilityKey capability);

  Optional<ActiveCapability> strongest(UUID playerId, CapabilityKey capability);

  /** Revokes one grant by its id. */
  boolean revoke(UUID playerId, UUID grantId);

  /** Consumes one identified grant. */
  Optional<ActiveCapability> consume(UUID playerId, UUID grantId);

  /** Revokes every grant of the player from the given source. */
  int revokeSource(UUID playerId, String source);

  int revokeSource(UUID playerId, CapabilitySource source);

  int clear(UUID playerId);

  int clearAll();

  int pruneExpired();

  int playerCount();
}
