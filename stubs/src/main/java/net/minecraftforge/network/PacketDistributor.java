/* Stand-in for Forge's PacketDistributor: whom a message to clients goes to (one player, everyone, those tracking an entity). */
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> everyone());
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    /** Players in the entity's level (and the entity itself when it is a player). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : everyone()) if (p.m_9236_() == e.m_9236_()) out.add(p);
        return out;
    });

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    private static List<ServerPlayer> everyone() {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    public PacketTarget noArg() { return new PacketTarget(players.apply(null)); }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(players.apply(input.get())); }

    /** The players a message goes to. */
    public record PacketTarget(List<ServerPlayer> players) {}
}
