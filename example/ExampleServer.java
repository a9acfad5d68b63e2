// Example, not part of the mod: plays the host (Fabric Loader and one Minecraft server, through the
// stand-ins in stubs/) and one client mod calling RenrenixAPI. Run with: mvn -B compile exec:java

import fr.renrenix.api.RenrenixAPI;
import fr.renrenix.api.capability.CapabilityService;
import fr.renrenix.api.capability.RenrenixCapabilities;
import fr.renrenix.api.event.RenrenixEvents;
import fr.renrenix.api.internal.RenrenixApiMod;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the mod as Fabric Loader would, then runs one server on this thread.
 */
public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) {
        // The mod is initialized once, before any server exists or any server event fires.
        new RenrenixApiMod().onInitialize();

        MinecraftServer server = new MinecraftServer(Thread.currentThread());
        // SERVER_STARTING binds the mod to this server on this thread. Capability calls from
        // another thread or after SERVER_STOPPED throw IllegalStateException, so every call below
        // stays between these two events.
        ServerLifecycleEvents.SERVER_STARTING.invoker().accept(server);

        // Each grant and clear below prints one line here.
        RenrenixAPI.events().subscribe(RenrenixEvents.PLAYER_CAPABILITY_CHANGED, event ->
                System.out.println(event.change() + " " + event.grant().capability()
                        + " for " + event.grant().playerId()));
        CapabilityService capabilities = RenrenixAPI.capabilities();
        class_3222 alice = new class_3222(UUID.randomUUID(), server);
        class_3222 bob = new class_3222(UUID.randomUUID(), server);
        for (class_3222 player : List.of(alice, bob)) {
            capabilities.grant(player.method_5667(), RenrenixCapabilities.FLIGHT, Duration.ofMinutes(1),
                    "example:flight_course");
            capabilities.active(player.method_5667()).forEach(active ->
                    System.out.println(active.playerId() + " has " + active.capability()
                            + " from " + active.source().id() + " for " + active.remaining().toSeconds() + " s"));
        }

        // Disconnecting alice on the bound server clears her grant (CLEARED). The following tick
        // leaves bob's one-minute grant, so the loop prints false for alice and true for bob.
        ServerPlayConnectionEvents.DISCONNECT.invoker().accept(new class_3244(alice), server);
        ServerTickEvents.END_SERVER_TICK.invoker().accept(server);
        for (class_3222 player : List.of(alice, bob)) {
            System.out.println(player.method_5667() + " holds " + RenrenixCapabilities.FLIGHT + ": "
                    + capabilities.has(player.method_5667(), RenrenixCapabilities.FLIGHT));
        }

        ServerLifecycleEvents.SERVER_STOPPED.invoker().accept(server);
    }
}
