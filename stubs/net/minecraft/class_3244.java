// Stand-in for Minecraft's server play network handler (the host; intermediary name), for building and running without it.
package net.minecraft;

/**
 * The play connection of one player.
 */
public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }
}
