/*
 * Holds the reserved core player-state keys as constants. Each id goes through PlayerStateKey's
 * validation when the class loads, and the class cannot be instantiated.
 */
package fr.renrenix.api.player;

/**
 * Official player-state identifiers reserved by the Renrenix core.
 */
public final class RenrenixPlayerStates {

    public static final PlayerStateKey BOAT_TRAVEL = PlayerStateKey.of("renrenix:boat_travel");
    public static final PlayerStateKey DOWNED = PlayerStateKey.of("renrenix:downed");
    public static final PlayerStateKey STAFF_OBSERVATION = PlayerStateKey.of("renrenix:staff_observation");
    public static final PlayerStateKey VANISHED = PlayerStateKey.of("renrenix:vanished");

    private RenrenixPlayerStates() {
    }
}
