/*
 * Carries one kin act from client to server: a byte naming the act plus three strings whose
 * meaning depends on it. Everything is handed unchanged to Kin.act along with the sender, and no
 * check happens here.
 */
package xyz.fennerix.auren.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.kin.Kin;

/** A kin act from the client. The first byte is the act; the meaning of the three
 *  text fields depends on it. The server handles every act. */
public final class C2SKinPacket {
    /**
     * Act codes run from 0 to 7. The byte is passed on as read, so a value outside this set still
     * reaches Kin.act.
     */
    public static final byte OPEN = 0;
    public static final byte PROPOSE = 1;
    public static final byte ANSWER_MARRIAGE = 2;
    public static final byte CHILD = 3;
    public static final byte OFFER_HEIR = 4;
    public static final byte ANSWER_HEIR = 5;
    public static final byte SUCCEED_CHILD = 6;
    public static final byte SUCCEED_HEIR = 7;

    public final byte act;
    public final String a;
    public final String b;
    public final String c;

    public C2SKinPacket(byte act, String a, String b, String c) {
        this.act = act;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /**
     * The field order and caps (120, 220, 120) must match decode exactly; field b gets the larger
     * cap.
     */
    public static void encode(C2SKinPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.act);
        buf.m_130072_(p.a, 120);
        buf.m_130072_(p.b, 220);
        buf.m_130072_(p.c, 120);
    }

    public static C2SKinPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads happen in the same
        // order encode wrote them.
        return new C2SKinPacket(buf.readByte(), buf.m_130136_(120), buf.m_130136_(220), buf.m_130136_(120));
    }

    public static void handle(C2SKinPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (sender == null) return;
        Kin.act(sender, packet);
    }
}
