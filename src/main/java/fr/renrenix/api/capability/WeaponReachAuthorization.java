/*
 * Binds a reach grant to one specific weapon stack and checks such a grant against the stacks the
 * player currently holds. identify hashes an item id with stable stack data, and metadata turns
 * that identity, a hand and a scope into grant metadata. resolve accepts an ActiveCapability only
 * if it carries REACH, that metadata, and the singleton source matching its scope, with the named
 * hand holding the same stack. It then reports the grant value as the maximum reach.
 */
package fr.renrenix.api.capability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Stable source and metadata contract for weapon-reach authorization. */
public final class WeaponReachAuthorization {
  /** Source of equipped-weapon reach grants. */
  public static final String EQUIPPED_SOURCE = "renrenix_rp:equipped_weapon_reach";
  /** Source of off-hand attack reach grants. */
  public static final String ATTACK_SOURCE = "renrenix_rp:offhand_attack_weapon_reach";

  /**
   * All five keys fit CapabilityGrant's metadata key pattern, so maps built by metadata pass that
   * validation as long as the item id is an acceptable value.
   */
  public static final String SEMANTICS_KEY = "semantics";
  public static final String SEMANTICS_ABSOLUTE_MAXIMUM = "absolute_maximum";
  public static final String ITEM_KEY = "item";
  public static final String HAND_KEY = "hand";
  public static final String IDENTITY_KEY = "weapon_identity";
  public static final String SCOPE_KEY = "scope";

  private WeaponReachAuthorization() {}

  public enum WeaponHand {
    MAIN_HAND("mainhand"),
    OFF_HAND("offhand");

    private final String id;

    WeaponHand(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }

    /**
     * Returns null rather than throwing for unknown or null input, so resolve treats malformed
     * metadata as a plain rejection; Scope.parse behaves the same way.
     */
    private static WeaponHand parse(String value) {
      for (WeaponHand hand : values()) {
        if (hand.id.equals(value)) return hand;
      }
      return null;
    }
  }

  public enum Scope {
    EQUIPPED("equipped"),
    ATTACK("attack");

    private final String id;

    Scope(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }

    private static Scope parse(String value) {
      for (Scope scope : values()) {
        if (scope.id.equals(value)) return scope;
      }
      return null;
    }
  }

  /** Stable identity of a specific stack. */
  public record WeaponIdentity(String itemId, String fingerprint) {
    /**
     * Only null or blank fields are rejected; the fingerprint does not have to come from identify.
     */
    public WeaponIdentity {
      if (itemId == null || itemId.isBlank()) {
        throw new IllegalArgumentException("itemId must not be blank");
      }
      if (fingerprint == null || fingerprint.isBlank()) {
        throw new IllegalArgumentException("fingerprint must not be blank");
      }
    }
  }

  public record Authorization(
      ActiveCapability grant,
      double maximumDistance,
      WeaponHand hand,
      Scope scope,
      WeaponIdentity weapon) {
    /**
     * resolve passes the grant value as maximumDistance after checking it the same way, so this
     * check does not fail on that path.
     */
    public Authorization {
      Objects.requireNonNull(grant, "grant");
      Objects.requireNonNull(hand, "hand");
      Objects.requireNonNull(scope, "scope");
      Objects.requireNonNull(weapon, "weapon");
      if (!Double.isFinite(maximumDistance) || maximumDistance <= 0) {
        throw new IllegalArgumentException("maximumDistance must be positive and finite");
      }
    }
  }

  /** Builds an identity from the item and a SHA-256 digest of the caller's stable stack data. */
  public static WeaponIdentity identify(String itemId, String stableStackData) {
    if (itemId == null || itemId.isBlank()) {
      throw new IllegalArgumentException("itemId must not be blank");
    }
    // A null and an empty stableStackData give the same fingerprint; e.g. item "a" with data "b"
    // hashes the text "a", newline, "b".
    String material = itemId + '\n' + (stableStackData == null ? "" : stableStackData);
    return new WeaponIdentity(itemId, sha256(material));
  }

  /** Returns immutable grant metadata bound to one stack, hand, and authorization scope. */
  public static Map<String, String> metadata(
      WeaponIdentity identity, WeaponHand hand, Scope scope) {
    Objects.requireNonNull(identity, "identity");
    Objects.requireNonNull(hand, "hand");
    Objects.requireNonNull(scope, "scope");
    // The returned map always has exactly five entries, well under MAX_METADATA_ENTRIES.
    Map<String, String> metadata = new LinkedHashMap<>();
    metadata.put(SEMANTICS_KEY, SEMANTICS_ABSOLUTE_MAXIMUM);
    metadata.put(ITEM_KEY, identity.itemId());
    metadata.put(HAND_KEY, hand.id());
    metadata.put(IDENTITY_KEY, identity.fingerprint());
    metadata.put(SCOPE_KEY, scope.id());
    return Map.copyOf(metadata);
  }

  /**
   * Verifies an active grant against the currently equipped stacks. Attack authorization requires
   * the exact off-hand stack; equipped authorization never applies to the off-hand item.
   *
   * <p>Only a strictly positive finite grant value defines the maximum reach.
   */
  public static Optional<Authorization> resolve(
      ActiveCapability grant, WeaponIdentity mainHand, WeaponIdentity offHand) {
    // The key must be REACH, the value finite and in (0, MAX_VALUE], the time left non-zero, and
    // semantics exactly absolute_maximum; a missing semantics entry yields null, which fails
    // equals.
    if (grant == null
        || !RenrenixCapabilities.REACH.equals(grant.capability())
        || !Double.isFinite(grant.value())
        || grant.value() <= 0
        || grant.value() > CapabilityGrant.MAX_VALUE
        || grant.remaining().isZero()
        || !SEMANTICS_ABSOLUTE_MAXIMUM.equals(grant.metadata().get(SEMANTICS_KEY))) {
      return Optional.empty();
    }
    WeaponHand hand = WeaponHand.parse(grant.metadata().get(HAND_KEY));
    Scope scope = Scope.parse(grant.metadata().get(SCOPE_KEY));
    if (hand == null || scope == null) return Optional.empty();
    // Scope and hand must pair up, EQUIPPED only with MAIN_HAND and ATTACK only with OFF_HAND;
    // e.g. scope attack with hand mainhand is rejected.
    if (scope == Scope.EQUIPPED && hand != WeaponHand.MAIN_HAND) return Optional.empty();
    if (scope == Scope.ATTACK && hand != WeaponHand.OFF_HAND) return Optional.empty();
    // The source id must equal the constant for the grant's scope, and the source must be a
    // singleton; an instance() source with the right id still fails.
    String expectedSource =
        scope == Scope.ATTACK ? ATTACK_SOURCE : EQUIPPED_SOURCE;
    if (!expectedSource.equals(grant.source().id()) || !grant.source().isSingleton()) {
      return Optional.empty();
    }

    // The hand recorded in the grant decides which held stack is compared, and both its item id
    // and fingerprint must equal the metadata; a null stack for that hand is rejected.
    WeaponIdentity equipped = hand == WeaponHand.OFF_HAND ? offHand : mainHand;
    if (equipped == null
        || !equipped.itemId().equals(grant.metadata().get(ITEM_KEY))
        || !equipped.fingerprint().equals(grant.metadata().get(IDENTITY_KEY))) {
      return Optional.empty();
    }
    // The grant value becomes maximumDistance, so a grant valued 4.5 resolves to a reach of 4.5.
    return Optional.of(new Authorization(grant, grant.value(), hand, scope, equipped));
  }

  /**
   * Hashes the UTF-8 bytes and returns 64 lowercase hex characters, since HexFormat.of() formats
   * in lowercase.
   */
  private static String sha256(String value) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256")
              .digest(value.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException exception) {
      // Java SE platforms are required to provide SHA-256, so this path is not expected to run;
      // wrapping the exception as unchecked keeps identify free of checked exceptions.
      throw new IllegalStateException("SHA-256 is unavailable", exception);
    }
  }
}
