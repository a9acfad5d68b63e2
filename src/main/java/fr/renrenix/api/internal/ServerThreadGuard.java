/*
 * Tracks which server the API is bound to, whether it still accepts work, and how to tell whether
 * the current thread is that server's thread. The state lives in one immutable Binding swapped
 * atomically: empty, then accepting after bind, then not accepting after beginStopping, then empty
 * again after unbind. Public methods take a MinecraftServer and delegate to identity-based
 * helpers, which the ForTesting methods expose for any object.
 */
package fr.renrenix.api.internal;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public final class ServerThreadGuard {
    private final AtomicReference<Binding> binding = new AtomicReference<>();

    public void bind(MinecraftServer minecraftServer) {
        Objects.requireNonNull(minecraftServer, "minecraftServer");
        bindIdentity(minecraftServer, minecraftServer::method_18854);
    }

    public void beginStopping(MinecraftServer minecraftServer) {
        beginStoppingIdentity(Objects.requireNonNull(minecraftServer, "minecraftServer"));
    }

    public void unbind(MinecraftServer minecraftServer) {
        unbindIdentity(Objects.requireNonNull(minecraftServer, "minecraftServer"));
    }

    /**
     * Throws when unbound or stopping, even on the server thread, and otherwise when the calling
     * thread fails the bound thread check.
     */
    public void requireServerThread() {
        Binding current = binding.get();
        if (current == null || !current.accepting()) {
            throw new IllegalStateException("Renrenix player capabilities require an active Minecraft server");
        }
        if (!current.onThread().getAsBoolean()) {
            throw new IllegalStateException("Renrenix player capabilities must be accessed on the Minecraft server thread");
        }
    }

    boolean isAccepting(MinecraftServer minecraftServer) {
        return isAcceptingIdentity(Objects.requireNonNull(minecraftServer, "minecraftServer"));
    }

    void bindForTesting(Object identity, BooleanSupplier onThread) {
        bindIdentity(identity, onThread);
    }

    void beginStoppingForTesting(Object identity) {
        beginStoppingIdentity(identity);
    }

    void unbindForTesting(Object identity) {
        unbindIdentity(identity);
    }

    boolean isAcceptingForTesting(Object identity) {
        return isAcceptingIdentity(identity);
    }

    private boolean isAcceptingIdentity(Object identity) {
        Binding current = binding.get();
        // Identity is compared by reference, so a different server object, even an equal one, is
        // not accepting.
        return current != null && current.identity() == identity && current.accepting();
    }

    private void bindIdentity(Object identity, BooleanSupplier onThread) {
        Binding next = new Binding(
                Objects.requireNonNull(identity, "identity"),
                Objects.requireNonNull(onThread, "onThread"),
                true
        );
        // Succeeds only from the empty state, so a second bind without an unbind throws.
        if (!binding.compareAndSet(null, next)) {
            throw new IllegalStateException("Renrenix API is already bound to a server");
        }
    }

    private void beginStoppingIdentity(Object identity) {
        Binding current;
        // Retries the compare-and-set if the binding changed between the read and the swap. An
        // unbound or already stopping guard returns unchanged, while a foreign server or a call
        // off the server thread throws.
        do {
            current = binding.get();
            if (current == null) {
                return;
            }
            if (current.identity() != identity) {
                throw new IllegalStateException("Renrenix API is bound to another server");
            }
            if (!current.onThread().getAsBoolean()) {
                throw new IllegalStateException("Renrenix server lifecycle must be changed on the server thread");
            }
            if (!current.accepting()) {
                return;
            }
        } while (!binding.compareAndSet(current,
                new Binding(current.identity(), current.onThread(), false)));
    }

    private void unbindIdentity(Object identity) {
        Binding current;
        // Unbinding has no thread check and works from both the accepting and stopping states, and
        // unbinding an empty guard does nothing.
        do {
            current = binding.get();
            if (current == null) {
                return;
            }
            if (current.identity() != identity) {
                throw new IllegalStateException("Renrenix API is bound to another server");
            }
        } while (!binding.compareAndSet(current, null));
    }

    private record Binding(Object identity, BooleanSupplier onThread, boolean accepting) {
    }
}
