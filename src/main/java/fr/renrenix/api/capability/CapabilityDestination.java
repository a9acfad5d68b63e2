/*
 * Describes a target point in a named world with a radius around it, and tests whether a reported
 * position lies inside that sphere.
 */
package fr.renrenix.api.capability;

import fr.renrenix.api.internal.Identifiers;

/** Spatial completion condition for an optional capability grant. */
public record CapabilityDestination(String world, double x, double y, double z, double tolerance) {
  /** Longest supported distance from the destination for completion detection. */
  public static final double MAX_TOLERANCE = 64;

  public CapabilityDestination {
    world = Identifiers.requireValid(world, "destination world");
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
      throw new IllegalArgumentException("Destination coordinates must be finite");
    }
    // A tolerance of 0 is allowed, and then only the exact point matches; NaN compares false
    // against both bounds, so the isFinite check is what rejects it.
    if (!Double.isFinite(tolerance) || tolerance < 0 || tolerance > MAX_TOLERANCE) {
      throw new IllegalArgumentException(
          "Destination tolerance must be between 0 and " + MAX_TOLERANCE);
    }
  }

  public boolean matches(String actualWorld, double actualX, double actualY, double actualZ) {
    if (!world.equals(actualWorld)
        || !Double.isFinite(actualX)
        || !Double.isFinite(actualY)
        || !Double.isFinite(actualZ)) {
      return false;
    }
    double deltaX = x - actualX;
    double deltaY = y - actualY;
    double deltaZ = z - actualZ;
    // Squared distances are compared, which avoids a square root; e.g. destination (0,0,0),
    // tolerance 5 and position (3,4,0) give 9+16+0=25 <= 25, a match.
    return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= tolerance * tolerance;
  }
}
