// Stand-in for Minecraft's thread executor (the host; intermediary name), for building and running without it.
package net.minecraft;

/**
 * Runs work on one thread of its own.
 */
public abstract class class_1255 {
    /**
     * Whether the caller runs on this executor's own thread.
     */
    public abstract boolean method_18854();
}
