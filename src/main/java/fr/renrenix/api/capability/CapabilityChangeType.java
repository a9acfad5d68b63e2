package fr.renrenix.api.capability;

/** Reasons for an active-capability change. */
public enum CapabilityChangeType {
  /**
   * Each value states why the grant in a PlayerCapabilityChangedEvent changed.
   */
  GRANTED,
  REPLACED,
  REVOKED,
  CONSUMED,
  EXPIRED,
  CLEARED
}
