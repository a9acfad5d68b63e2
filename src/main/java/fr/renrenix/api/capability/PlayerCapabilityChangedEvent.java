/*
 * Pairs a change reason with the snapshot of the affected grant; neither may be null.
 */
package fr.renrenix.api.capability;

import java.util.Objects;

public record PlayerCapabilityChangedEvent(
    CapabilityChangeType change, ActiveCapability grant) {
  public PlayerCapabilityChangedEvent {
    change = Objects.requireNonNull(change, "change");
    grant = Objects.requireNonNull(grant, "grant");
  }
}
