/*
 * Walks one ServerThreadGuard from unbound to bound, then stopping, then unbound again. It uses
 * the guard's testing hooks with a thread check the test flips, so each step depends on the ones
 * before it.
 */
package fr.renrenix.api.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerThreadGuardTest {

    @Test
    void onlyTheBoundAcceptingServerOnItsThreadPasses() {
        final ServerThreadGuard guard = new ServerThreadGuard();
        final Object server = new Object();
        final Object other = new Object();
        // A one-element array lets the lambda read a flag the test changes later.
        final boolean[] onThread = {true};
        assertThrows(IllegalStateException.class, guard::requireServerThread);
        guard.bindForTesting(server, () -> onThread[0]);
        guard.requireServerThread();
        // While server is bound, another server cannot bind, begin stopping or unbind, and it is
        // not accepting.
        assertThrows(IllegalStateException.class, () -> guard.bindForTesting(other, () -> true));
        assertThrows(IllegalStateException.class, () -> guard.beginStoppingForTesting(other));
        assertThrows(IllegalStateException.class, () -> guard.unbindForTesting(other));
        assertFalse(guard.isAcceptingForTesting(other));

        onThread[0] = false;
        assertThrows(IllegalStateException.class, guard::requireServerThread);
        assertThrows(IllegalStateException.class, () -> guard.beginStoppingForTesting(server));
        onThread[0] = true;
        assertTrue(guard.isAcceptingForTesting(server));
        // Once stopping begins, the server stops accepting and requireServerThread fails even on
        // its thread; after unbinding, another server can bind.
        guard.beginStoppingForTesting(server);
        assertFalse(guard.isAcceptingForTesting(server));
        assertThrows(IllegalStateException.class, guard::requireServerThread);

        guard.unbindForTesting(server);
        guard.bindForTesting(other, () -> true);
        assertTrue(guard.isAcceptingForTesting(other));
    }
}
