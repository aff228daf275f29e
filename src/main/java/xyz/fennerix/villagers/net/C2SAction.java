/*
 * Carries a player's request to perform an Action on a villager from client to server. encode
 * writes the entity id and then the action's ordinal, and decode reads them back in that same
 * order. On the server, handle looks the id up in the sender's level and calls Talk.act only when
 * the entity found there is a Villager.
 */
package xyz.fennerix.villagers.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.villagers.life.Action;
import xyz.fennerix.villagers.life.Talk;

public record C2SAction(int entityId, Action action) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(action.ordinal());
    }

    public static C2SAction decode(FriendlyByteBuf buf) {
        return new C2SAction(buf.m_130242_(), Action.byOrdinal(buf.m_130242_()));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null && player.m_9236_().m_6815_(entityId) instanceof Villager villager) {
            Talk.act(player, villager, action);
        }
        // The packet is marked handled on every path, including when there is no sender or the id
        // no longer names a villager.
        ctx.get().setPacketHandled(true);
    }
}
