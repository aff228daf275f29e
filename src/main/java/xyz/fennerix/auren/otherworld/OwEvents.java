/*
 * Wires the otherworld features to Forge events. On reload it adds the Wild and Omens listeners,
 * and on start it runs validation and the one-time registrations. It also exports the line map
 * every five minutes, syncs each player's lines on login, logout, dimension change and once a
 * second, echoes chat for held players and rings standing stones when struck. The static flag
 * wired keeps the registrations to one per process even if the server starts again. Vanish is
 * cleared on stopping, so pending entities are discarded before the world goes down.
 */
package xyz.fennerix.auren.otherworld;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;

@Mod.EventBusSubscriber(modid = "auren")
public final class OwEvents {

    private OwEvents() {}

    /** Whether the one-time registrations have been made. */
    private static boolean wired;

    /** Ticks since start, for the occasional line map write. */
    private static int ticks;

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent e) {
        e.addListener(new Wild());
        e.addListener(new Omens());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) { Vanish.clear(); }

    /**
     * While the wild has someone held, their chat is also echoed, grey and italic, to every
     * player within 64 blocks.
     */
    @SubscribeEvent
    public static void chat(ServerChatEvent e) {
        ServerPlayer p = e.getPlayer();
        if (!Wild.echoing(p)) return;
        MutableComponent msg = e.getMessage().m_6881_();
        // The echo is scheduled as a task on the server rather than sent from inside the chat
        // handler.
        p.f_8924_.execute(() -> {
            // Distance is compared squared against 4096: a player 60 blocks away (3600) hears it
            // and one 65 away (4225) does not. The speaker is at distance 0 and so gets the echo
            // too.
            for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_())
                if (o.m_9236_() == p.m_9236_() && o.m_20280_(p) < 64.0 * 64.0)
                    o.m_213846_(Component.m_237113_("  ").m_7220_(msg)
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        });
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        Ow.validate();
        Wild.validate();
        Omens.validate();
        // Validation runs on every start, the registrations only on the first.
        if (!wired) {
            wired = true;
            CrownBodies.register();
            // Each line's strength is scaled by a factor Wyrd gives for the level and line.
            AurenApi.STRENGTH.add((level, line, x, z, strength) ->
                    strength * Wyrd.strengthFactor(level, line));
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent e) {
        // Only the end phase counts, so each tick adds one.
        if (e.phase != TickEvent.Phase.END) return;
        if (++ticks % 6000 == 0) LineMap.export(e.getServer(), false); // five minutes
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Forgetting first clears anything left over for this player, so the immediate sync starts
        // from nothing.
        LineSync.forget(p);
        LineSync.second(p);   // right away, not a second later
        CrownBodies.returns(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        LineSync.forget(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        LineSync.forget(p);   // drop the old dimension's lines, hear the new dimension
        LineSync.second(p);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // Adding the entity id spreads players over different ticks: with id 7 this player syncs
        // at tick counts 13, 33, 53 instead of with everyone at 20, 40, 60.
        if ((p.f_19797_ + p.m_19879_()) % 20 != 0) return;   // once a second, staggered
        LineSync.second(p);
        Omens.second(p);
    }

    /**
     * Striking a standing stone that stands over a line rings it: louder the closer the line,
     * higher on a knot.
     */
    @SubscribeEvent
    public static void strike(PlayerInteractEvent.LeftClickBlock e) {
        // Client-side levels and a disabled stones feature both do nothing.
        if (e.getLevel().f_46443_ || !Ow.on("lines.stones")) return;
        BlockState state = e.getLevel().m_8055_(e.getPos());
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null || !id.toString().equals("auren:standing_stone")) return;
        // The line is sampled at the block's centre, hence the half-block offsets on x and z.
        Lines.Near near = Lines.felt(e.getPos().m_123341_() + 0.5, e.getPos().m_123343_() + 0.5);
        if (near == null) return;   // a stone with no line says nothing
        // Any non-null knot at the block's x and z raises the pitch from 1.0 to 1.4.
        float pitch = Knots.at(e.getLevel().m_7654_(),
                e.getPos().m_123341_(), e.getPos().m_123343_()) != null ? 1.4f : 1.0f;
        // Volume is 0.3 plus half the closeness: closeness 0 gives 0.3, 0.5 gives 0.55, 1 gives
        // 0.8.
        e.getLevel().m_5594_(null, e.getPos(), OwSounds.get("stone.ring"),
                SoundSource.BLOCKS, (float) (0.3 + 0.5 * near.closeness()), pitch);
    }
}
