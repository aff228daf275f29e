/*
 * Sends a snapshot of a villager's conversation state from server to client so the client can show
 * it: name, profession key, personality, gender flag, mood, hearts, tier, marriage and baby flags
 * and a used mask. decode must read the fields in exactly the order, and with the same string
 * length caps, that encode writes them. handle passes the whole record to ClientHandlers.talk only
 * when running on the client distribution.
 */
package xyz.fennerix.villagers.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.villagers.client.ClientHandlers;

public record S2CTalk(
        int entityId,
        String name,
        String professionKey,
        String personality,
        boolean female,
        String mood,
        int hearts,
        String tier,
        boolean spouse,
        String wedTo,
        boolean playerWed,
        boolean baby,
        int usedMask
) {

    /**
     * Field order here is the wire format, so adding, removing or reordering a component means
     * changing decode the same way, or every later field is misread.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130072_(name, 256);
        buf.m_130072_(professionKey, 256);
        buf.m_130072_(personality, 32);
        buf.writeBoolean(female);
        buf.m_130072_(mood, 32);
        buf.m_130130_(hearts);
        buf.m_130072_(tier, 32);
        buf.writeBoolean(spouse);
        buf.m_130072_(wedTo, 256);
        buf.writeBoolean(playerWed);
        buf.writeBoolean(baby);
        buf.m_130130_(usedMask);
    }

    public static S2CTalk decode(FriendlyByteBuf buf) {
        return new S2CTalk(
                buf.m_130242_(), buf.m_130136_(256), buf.m_130136_(256), buf.m_130136_(32),
                buf.readBoolean(), buf.m_130136_(32), buf.m_130242_(), buf.m_130136_(32),
                buf.readBoolean(), buf.m_130136_(256), buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_()
        );
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the client handler class from being touched on a dedicated
        // server, where it would not exist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.talk(this));
        ctx.get().setPacketHandled(true);
    }
}
