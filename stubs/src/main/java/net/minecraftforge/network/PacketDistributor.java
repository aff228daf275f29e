/* Stand-in for Forge's PacketDistributor: whom a server message goes to. */
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    /** The players a message goes to. */
    public record PacketTarget(List<ServerPlayer> players) {}

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(List.of((ServerPlayer) target.get()));
    }
}
