/*
 * Holds predefined keys in the renrenix namespace as constants, each built once when the class
 * loads by way of CapabilityKey.renrenix.
 */
package fr.renrenix.api.capability;

/** Standard capability keys recognized by Renrenix applications. */
public final class RenrenixCapabilities {
  /**
   * These keys go through the same validation as any other key, and records compare by id, so
   * CapabilityKey.of("renrenix:flight") equals FLIGHT.
   */
  public static final CapabilityKey MOVEMENT_SPEED = CapabilityKey.renrenix("movement_speed");
  /**
   * If any of these paths failed Identifiers validation, the static initializer would throw, the
   * class would fail to load, and every later access would throw NoClassDefFoundError.
   */
  public static final CapabilityKey FLIGHT_SPEED = CapabilityKey.renrenix("flight_speed");
  public static final CapabilityKey FLIGHT = CapabilityKey.renrenix("flight");
  public static final CapabilityKey LEVITATION = CapabilityKey.renrenix("levitation");
  public static final CapabilityKey TELEPORT = CapabilityKey.renrenix("teleport");
  public static final CapabilityKey POSITION_CORRECTION =
      CapabilityKey.renrenix("position_correction");
  public static final CapabilityKey DASH = CapabilityKey.renrenix("dash");
  public static final CapabilityKey DODGE = CapabilityKey.renrenix("dodge");
  public static final CapabilityKey VEHICLE_TRAVEL =
      CapabilityKey.renrenix("vehicle_travel");
  public static final CapabilityKey NO_FALL = CapabilityKey.renrenix("no_fall");
  public static final CapabilityKey KNOCKBACK = CapabilityKey.renrenix("knockback");
  public static final CapabilityKey FORCED_MOVEMENT =
      CapabilityKey.renrenix("forced_movement");
  public static final CapabilityKey INVULNERABILITY =
      CapabilityKey.renrenix("invulnerability");
  /**
   * REACH is the only key that WeaponReachAuthorization.resolve accepts; a grant under any other
   * key is rejected there.
   */
  public static final CapabilityKey REACH = CapabilityKey.renrenix("reach");
  public static final CapabilityKey SPECIAL_MOVEMENT =
      CapabilityKey.renrenix("special_movement");

  /**
   * The private constructor keeps this a constants-only holder.
   */
  private RenrenixCapabilities() {}
}
