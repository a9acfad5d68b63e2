// Stand-in for Minecraft's server (the host), for building and running without it.
package net.minecraft.server;

import java.util.Objects;

/**
 * A server bound to the thread that runs it.
 */
public class MinecraftServer {
    private final Thread serverThread;

    public MinecraftServer(Thread serverThread) {
        this.serverThread = Objects.requireNonNull(serverThread, "serverThread");
    }

    /**
     * Whether the caller runs on this server's own thread (intermediary name).
     */
    public boolean method_18854() {
        return Thread.currentThread() == serverThread;
    }
}
