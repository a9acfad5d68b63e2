/*
 * Validates and normalises a request to give one player a temporary capability before it is passed
 * to CapabilityService.grant. The compact constructor checks the key, duration, source, value and
 * metadata. The factories fill in the rest: of uses value 1, valued leaves singleUse false, and
 * positioned requires a destination and forces singleUse true. Factories that take a String wrap
 * it in a singleton CapabilitySource.
 */
package fr.renrenix.api.capability;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** A requested temporary capability for one player. */
public record CapabilityGrant(
    CapabilityKey capability,
    Duration duration,
    CapabilitySource source,
    double value,
    CapabilityDestination destination,
    boolean singleUse,
    Map<String, String> metadata) {

  /** Longest validity accepted by the API. */
  public static final Duration MAX_DURATION = Duration.ofMinutes(10);
  /** Maximum supported explicit capability intensity. */
  public static final double MAX_VALUE = 1_000_000;
  /**
   * Upper bound on the number of metadata entries, checked before any entry is copied.
   */
  public static final int MAX_METADATA_ENTRIES = 16;

  /**
   * A key starts with a lowercase letter followed by up to 47 characters from a-z, 0-9, '.', '_'
   * or '-', so it is at most 48 long; e.g. "item" passes, while "Item" and "9x" fail.
   */
  private static final Pattern METADATA_KEY_PATTERN =
      Pattern.compile("[a-z][a-z0-9._-]{0,47}");

  public CapabilityGrant {
    capability = Objects.requireNonNull(capability, "capability");
    duration = validateDuration(duration);
    source = Objects.requireNonNull(source, "source");
    // Zero is accepted. NaN would slip past both comparisons, so isFinite is what rejects it along
    // with the infinities.
    if (!Double.isFinite(value) || value < 0 || value > MAX_VALUE) {
      throw new IllegalArgumentException("Capability value is outside the supported range: " + value);
    }
    metadata = validateMetadata(metadata);
  }

  public static CapabilityGrant of(
      CapabilityKey capability, Duration duration, String source) {
    return of(capability, duration, CapabilitySource.singleton(source));
  }

  public static CapabilityGrant of(
      CapabilityKey capability, Duration duration, CapabilitySource source) {
    return new CapabilityGrant(capability, duration, source, 1, null, false, Map.of());
  }

  public static CapabilityGrant valued(
      CapabilityKey capability, Duration duration, String source, double value) {
    return valued(capability, duration, CapabilitySource.singleton(source), value);
  }

  public static CapabilityGrant valued(
      CapabilityKey capability, Duration duration, CapabilitySource source, double value) {
    return new CapabilityGrant(capability, duration, source, value, null, false, Map.of());
  }

  public static CapabilityGrant positioned(
      CapabilityKey capability,
      Duration duration,
      String source,
      double value,
      CapabilityDestination destination,
      Map<String, String> metadata) {
    return positioned(
        capability, duration, CapabilitySource.singleton(source), value, destination, metadata);
  }

  public static CapabilityGrant positioned(
      CapabilityKey capability,
      Duration duration,
      CapabilitySource source,
      double value,
      CapabilityDestination destination,
      Map<String, String> metadata) {
    return new CapabilityGrant(
        capability,
        duration,
        source,
        value,
        Objects.requireNonNull(destination, "destination"),
        true,
        metadata);
  }

  private static Duration validateDuration(Duration duration) {
    Objects.requireNonNull(duration, "duration");
    // Durations from 1 ns up to MAX_DURATION inclusive are accepted; e.g. exactly 10 minutes
    // passes, while 10 minutes plus 1 ns and Duration.ZERO both fail.
    if (duration.isZero()
        || duration.isNegative()
        || duration.compareTo(MAX_DURATION) > 0) {
      throw new IllegalArgumentException(
          "Capability duration must be between 1 ns and " + MAX_DURATION);
    }
    return duration;
  }

  private static Map<String, String> validateMetadata(Map<String, String> metadata) {
    Objects.requireNonNull(metadata, "metadata");
    if (metadata.size() > MAX_METADATA_ENTRIES) {
      throw new IllegalArgumentException(
          "Too many capability metadata entries: " + metadata.size());
    }
    // An empty input becomes the shared empty map without building a copy.
    if (metadata.isEmpty()) return Map.of();
    // Entries are validated while being copied, so the first bad key or value aborts the whole
    // grant. The final Map.copyOf result is immutable and has an unspecified iteration order.
    Map<String, String> copy = new LinkedHashMap<>();
    metadata.forEach(
        (key, value) -> {
          // These explicit checks give named messages for input maps, such as HashMap, that allow
          // a null key or value.
          Objects.requireNonNull(key, "metadata key");
          Objects.requireNonNull(value, "metadata value");
          if (!METADATA_KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid capability metadata key: " + key);
          }
          // A value needs at least one non-whitespace character, at most 192 chars and no ISO
          // control characters such as newline or tab.
          if (value.isBlank() || value.length() > 192 || containsControlCharacter(value)) {
            throw new IllegalArgumentException("Invalid capability metadata value for " + key);
          }
          copy.put(key, value);
        });
    return Map.copyOf(copy);
  }

  private static boolean containsControlCharacter(String value) {
    for (int index = 0; index < value.length(); index++) {
      if (Character.isISOControl(value.charAt(index))) return true;
    }
    return false;
  }
}
