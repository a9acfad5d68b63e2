/*
 * Pairs each reserved core service id with the interface its service is declared as, in the form
 * of typed ServiceKey constants.
 */
package fr.renrenix.api.service;

import fr.renrenix.api.capability.CapabilityService;
import fr.renrenix.api.diagnostic.GuardDiagnosticService;
import fr.renrenix.api.permission.PermissionService;
import fr.renrenix.api.player.PlayerStateService;

/**
 * Stable service identifiers reserved by the Renrenix core.
 */
public final class RenrenixServices {

    /**
     * Each key carries both an id and an interface type, so a lookup with one of these constants
     * is typed to that interface.
     */
    public static final ServiceKey<CapabilityService> CAPABILITIES =
            ServiceKey.of("renrenix:capabilities", CapabilityService.class);

    public static final ServiceKey<PlayerStateService> PLAYER_STATES =
            ServiceKey.of("renrenix:player_states", PlayerStateService.class);

    public static final ServiceKey<PermissionService> PERMISSIONS =
            ServiceKey.of("renrenix:permissions", PermissionService.class);

    public static final ServiceKey<GuardDiagnosticService> GUARD_DIAGNOSTICS =
            ServiceKey.of("renrenix:guard_diagnostics", GuardDiagnosticService.class);

    private RenrenixServices() {
    }
}
