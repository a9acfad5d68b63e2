package fr.renrenix.api.capability;

import java.util.UUID;

/** Handle to one temporary capability grant. */
public interface CapabilityLease extends AutoCloseable {
  UUID grantId();

  UUID playerId();

  CapabilityKey capability();

  /** Whether this lease owns the grant it currently targets. */
  boolean ownsGrant();

  /** Whether this owned grant is still active. */
  boolean isActive();

  /** Revokes this grant. */
  boolean revoke();

  @Override
  default void close() {
    revoke();
  }
}
