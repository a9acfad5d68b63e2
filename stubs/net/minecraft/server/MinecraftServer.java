// Stand-in for Minecraft's server (the host), for building and running without it.
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.class_1255;

/**
 * A server bound to the thread that runs it.
 */
public class MinecraftServer extends class_1255 {
    private final Thread serverThread;

    public MinecraftServer(Thread serverThread) {
        this.serverThread = Objects.requireNonNull(serverThread, "serverThread");
    }

    @Override
    public boolean method_18854() {
        return Thread.currentThread() == serverThread;
    }
}
