/*
 * Checks that each rule refuses what falls outside it: namespaced ids, semantic version strings,
 * grant duration, value and metadata bounds, and the source, hand, scope and stack a weapon-reach
 * grant must match. Each test first shows one accepted case at the edge. That way the refusals
 * that follow cannot pass just because the call fails for every input.
 */
package fr.renrenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.api.capability.ActiveCapability;
import fr.renrenix.api.capability.CapabilityGrant;
import fr.renrenix.api.capability.CapabilityKey;
import fr.renrenix.api.capability.CapabilitySource;
import fr.renrenix.api.capability.RenrenixCapabilities;
import fr.renrenix.api.capability.WeaponReachAuthorization;
import fr.renrenix.api.capability.WeaponReachAuthorization.Scope;
import fr.renrenix.api.capability.WeaponReachAuthorization.WeaponHand;
import fr.renrenix.api.capability.WeaponReachAuthorization.WeaponIdentity;
import fr.renrenix.api.internal.Identifiers;
import fr.renrenix.api.version.SemanticVersion;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Refusals of the id, version, grant and weapon-reach rules.
 */
class ContractRulesTest {

    @Test
    void identifiersAcceptNamespacedIdsOnly() {
        assertEquals("renrenix_rp:equipped_weapon_reach",
                Identifiers.requireValid("renrenix_rp:equipped_weapon_reach", "id"));
        assertEquals("my-mod.v2:dir/path_1", Identifiers.requireValid("my-mod.v2:dir/path_1", "id"));
        // Refused here: an empty path, an empty namespace, an uppercase letter, a space, and no
        // colon at all. They go through CapabilityKey.of, so key creation must apply the same
        // check.
        for (final String refused : new String[] {"renrenix:", ":flight", "Renrenix:flight", "renrenix:fly high",
                "flight"}) {
            assertThrows(IllegalArgumentException.class, () -> CapabilityKey.of(refused), refused);
        }
        // Null fails with NullPointerException from requireNonNull, before the pattern is tried.
        assertThrows(NullPointerException.class, () -> Identifiers.requireValid(null, "id"));
    }

    @Test
    void semanticVersionAcceptsPlainMajorMinorPatchOnly() {
        assertEquals(new SemanticVersion(10, 0, 3), SemanticVersion.parse("10.0.3"));
        // Refused: two parts, a letter, a leading zero, the empty string and four parts.
        // 99999999999 passes the pattern but exceeds Integer.MAX_VALUE (2147483647), so parseInt
        // throws NumberFormatException, which is itself an IllegalArgumentException.
        for (final String refused : new String[] {"1.0", "1.0.x", "01.0.0", "", "1.0.0.0",
                "99999999999.0.0"}) {
            assertThrows(IllegalArgumentException.class, () -> SemanticVersion.parse(refused), refused);
        }
    }

    @Test
    void grantsRefuseDurationsValuesAndMetadataOutOfBounds() {
        final CapabilityKey flight = RenrenixCapabilities.FLIGHT;
        // Both maxima are inclusive: a grant of exactly MAX_DURATION and MAX_VALUE is accepted.
        CapabilityGrant.valued(flight, CapabilityGrant.MAX_DURATION, "test:wings", CapabilityGrant.MAX_VALUE);
        // A duration must be positive and at most MAX_DURATION; one nanosecond over is enough to
        // be refused.
        for (final Duration refused : new Duration[] {Duration.ZERO, Duration.ofSeconds(-1),
                CapabilityGrant.MAX_DURATION.plusNanos(1)}) {
            assertThrows(IllegalArgumentException.class, () -> CapabilityGrant.of(flight, refused, "test:wings"));
        }
        // NaN is listed apart from -1 and MAX_VALUE + 1 because it compares false against any
        // bound.
        for (final double refused : new double[] {-1, Double.NaN, CapabilityGrant.MAX_VALUE + 1}) {
            assertThrows(IllegalArgumentException.class,
                    () -> CapabilityGrant.valued(flight, Duration.ofSeconds(1), "test:wings", refused));
        }
        final Map<String, String> tooMany = new HashMap<>();
        // Indexes 0 through MAX_METADATA_ENTRIES inclusive make one entry more than the limit.
        for (int index = 0; index <= CapabilityGrant.MAX_METADATA_ENTRIES; index++) {
            tooMany.put("key" + index, "value");
        }
        // Each map breaks one rule: too many entries, an uppercase key, a blank value, a tab in
        // the value, a 193-character value, a 49-character key.
        for (final Map<String, String> refused : List.of(tooMany, Map.of("Key", "value"), Map.of("key", " "),
                Map.of("key", "a\tb"), Map.of("key", "v".repeat(193)), Map.of("k".repeat(49), "value"))) {
            // The canonical constructor is called directly, so the metadata checks must hold there
            // and not only in the factory methods.
            assertThrows(IllegalArgumentException.class, () -> new CapabilityGrant(flight, Duration.ofSeconds(1),
                    CapabilitySource.singleton("test:wings"), 1, null, false, refused));
        }
    }

    @Test
    void weaponReachRefusesOtherSourcesHandsScopesAndStacks() {
        // The same item id with a different component string gives a second, distinct identity.
        final WeaponIdentity sword = WeaponReachAuthorization.identify("minecraft:iron_sword", "{}");
        final WeaponIdentity dagger = WeaponReachAuthorization.identify("minecraft:iron_sword", "{name:dagger}");
        final CapabilitySource attack = CapabilitySource.singleton(WeaponReachAuthorization.ATTACK_SOURCE);
        final Map<String, String> offHandAttack =
                WeaponReachAuthorization.metadata(dagger, WeaponHand.OFF_HAND, Scope.ATTACK);
        // Accepted case: ATTACK_SOURCE as a singleton, off-hand ATTACK metadata for the dagger,
        // and the dagger passed third. Together with the job test, these cases show resolve taking
        // the main-hand stack second and the off-hand stack third.
        assertTrue(WeaponReachAuthorization.resolve(reach(attack, offHandAttack), sword, dagger).isPresent());

        // Hands swapped, so the off-hand stack is the sword and nothing resolves.
        assertTrue(WeaponReachAuthorization.resolve(reach(attack, offHandAttack), dagger, sword).isEmpty());
        // EQUIPPED_SOURCE paired with ATTACK-scope metadata is refused.
        assertTrue(WeaponReachAuthorization.resolve(reach(CapabilitySource.singleton(
                WeaponReachAuthorization.EQUIPPED_SOURCE), offHandAttack), sword, dagger).isEmpty());
        // An instance source with the right id is refused; only the singleton form resolves.
        assertTrue(WeaponReachAuthorization.resolve(reach(CapabilitySource.instance(
                WeaponReachAuthorization.ATTACK_SOURCE), offHandAttack), sword, dagger).isEmpty());
        // ATTACK scope bound to MAIN_HAND resolves nothing, even with the dagger in both hands.
        assertTrue(WeaponReachAuthorization.resolve(reach(attack,
                WeaponReachAuthorization.metadata(dagger, WeaponHand.MAIN_HAND, Scope.ATTACK)), dagger, dagger)
                .isEmpty());
        // Likewise EQUIPPED scope bound to OFF_HAND, again with the dagger in both hands.
        assertTrue(WeaponReachAuthorization.resolve(reach(CapabilitySource.singleton(
                WeaponReachAuthorization.EQUIPPED_SOURCE), WeaponReachAuthorization.metadata(
                        dagger, WeaponHand.OFF_HAND, Scope.EQUIPPED)), dagger, dagger).isEmpty());
    }

    /**
     * Player and grant ids, value 5 and ten seconds left are fixed, so only the source and
     * metadata differ between cases.
     */
    private static ActiveCapability reach(final CapabilitySource source, final Map<String, String> metadata) {
        return new ActiveCapability(UUID.randomUUID(), UUID.randomUUID(), RenrenixCapabilities.REACH, source, 5,
                null, false, Duration.ofSeconds(10), metadata);
    }
}
