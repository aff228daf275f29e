/*
 * Wires the Elfhame mod into the game: the constructor registers content, config, Ways and Teind,
 * then hooks the server events that drive everything else. Each server tick advances pending
 * crossings in Crossing, while each player is checked once a second for ways, stranding, folk and
 * the way home, and once a minute for customs and the teind. Eating, chatting, picking up Elfhame
 * items, using items and striking with iron are passed to Customs or Crossing, and a staff command
 * frees a character. Character state lives in ElfData tags keyed by character id, and this file
 * shares those tags with Crossing and Changelings.
 */
package xyz.fennerix.elfhame;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.elfhame.client.ElfClient;

@Mod(AurenElfhame.MOD_ID)
public final class AurenElfhame
{
    public static final String MOD_ID = "auren_elfhame";
    public static final Logger LOG = LoggerFactory.getLogger("AurenElfhame");

    public AurenElfhame()
    {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ElfContent.register(bus);
        // The common config is registered under the fixed file name auren-elfhame.toml, and
        // ElfConfig.SPEC supplies its shape.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ElfConfig.SPEC, "auren-elfhame.toml");
        Ways.register();
        Teind.register();

        // Client-only setup runs only on the client distribution, so a dedicated server never
        // touches ElfClient.
        if (FMLEnvironment.dist.isClient()) ElfClient.init(bus);

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) ->
        {
            // Only the END phase passes, so each handler runs once per tick rather than twice.
            if (e.phase != TickEvent.Phase.END) return;
            // Crossing.tick runs every tick so a pending crossing fires on its exact due tick,
            // while Teind.holding runs only on every 20th server tick.
            Crossing.tick(e.getServer());
            if (e.getServer().m_129921_() % 20 == 0) Teind.holding(e.getServer());   // once a second
        });

        MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent e) ->
        {
            if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
            // Example: a player with entity id 7 passes this gate when the tick count plus 7 is a
            // multiple of 20, as at 13, 33 and 53, so players are not all handled on the same
            // tick.
            if ((p.f_19797_ + p.m_19879_()) % 20 != 0) return;   // once a second, spread out by entity id
            Ways.second(p);
            // If neverStranded has already started a crossing out, the later beginOut in wayCame
            // sees the pending entry and returns "not here".
            Crossing.neverStranded(p);
            if (Crossing.inElfhame(p))
            {
                Folk.second(p);
                wayCame(p);
            }
            if ((p.f_19797_ + p.m_19879_()) % 1200 == 0)           // once a minute
            {
                Customs.daily(p);
                Teind.check(p.f_8924_);
            }
        });

        // Only finished uses of items that pass the stack's food check reach Customs.ate, and
        // non-player eaters are ignored.
        MinecraftForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Finish e) ->
        { if (e.getEntity() instanceof ServerPlayer p && e.getItem().m_41614_()) Customs.ate(p, e.getItem()); });

        // Every chat line goes to Customs.said with its raw text, whatever dimension the speaker
        // is in.
        MinecraftForge.EVENT_BUS.addListener((ServerChatEvent e) ->
                Customs.said(e.getPlayer(), e.getRawText()));

        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.ItemPickupEvent e) ->
        {
            // The match is on registry namespace, so any item whose id belongs to this mod counts,
            // but only when it is picked up inside Elfhame.
            if (e.getEntity() instanceof ServerPlayer p && Crossing.inElfhame(p)
                    && ForgeRegistries.ITEMS.getKey(e.getStack().m_41720_()).m_135827_().equals(MOD_ID))
                Customs.debt(p, Customs.court(p), "a gift accepted");  // taking an Elfhame item puts you in the court's debt
        });

        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) ->
        {
            // When Customs.trueName returns true, the normal use of the item is cancelled.
            if (e.getEntity() instanceof ServerPlayer p && Customs.trueName(p, e.getItemStack()))
                e.setCanceled(true);
        });

        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.entity.player.AttackEntityEvent e) ->
        {
            if (!(e.getEntity() instanceof ServerPlayer p) || !(e.getTarget() instanceof ServerPlayer v)) return;
            // Only the victim must be in Elfhame; if the attacker is outside, beginOut for the
            // attacker returns "not here" and only the victim is moved.
            if (Crossing.inElfhame(v) && Customs.iron(p.m_21205_()))
            {   // struck with iron in Elfhame: both are sent out and the blow is cancelled
                Crossing.beginOut(v, "carried_with_iron");
                Crossing.beginOut(p, "carried_with_iron");
                e.setCanceled(true);
            }
        });

        // The command needs permission level 3, and the reason is a greedy string, so it takes the
        // rest of the line after the player.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(
                Commands.m_82127_("elfhame").requires(s -> s.m_6761_(3))
                        .then(Commands.m_82127_("free")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(c ->
                                                {
                                                    ServerPlayer p = EntityArgument.m_91474_(c, "player");
                                                    String reason = StringArgumentType.getString(c, "reason");
                                                    // The length is counted after stripping, so "  too
                                                    // short  " counts as 9 characters and is refused.
                                                    if (reason.strip().length() < 10)
                                                    {
                                                        c.getSource().m_81352_(Component.m_237113_("Give a written reason (10+ characters)."));
                                                        return 0;
                                                    }
                                                    // clear the binding and the teind, then send them home
                                                    CompoundTag ch = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(p)));
                                                    // These flags are removed before beginOut and stay
                                                    // removed even if the player turns out not to be in
                                                    // Elfhame.
                                                    ch.m_128473_("bound");
                                                    ch.m_128473_("teinded");
                                                    AurenAudit.line(p.f_8924_, "staff " + c.getSource().m_81368_()
                                                            + " freed " + AurenApi.characterId(p) + " from Elfhame: " + reason);
                                                    // beginOut refuses a bound player only for
                                                    // "way_came", so "staff" goes through unless the
                                                    // player is outside Elfhame or already has a
                                                    // crossing pending, and both of those cases are
                                                    // reported as "Not in Elfhame.".
                                                    String why = Crossing.beginOut(p, "staff");
                                                    c.getSource().m_288197_(() -> Component.m_237113_(why.isEmpty() ? "Going home." : "Not in Elfhame."), true);
                                                    return 1;
                                                }))))));

    }

    /** Sneaking near the spot where the player first landed, once Ways.still agrees, opens the way home. */
    static void wayCame(ServerPlayer p)
    {
        CompoundTag c = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(p)));
        // The first call in Elfhame only records the position as a packed long and calls m_77762_
        // on ElfData; nothing else happens that second.
        if (!c.m_128441_("landedAt"))
        {
            c.m_128356_("landedAt", p.m_20183_().m_121878_());   // remember the first landing
            ElfData.get(p.f_8924_).m_77762_();
            return;
        }
        BlockPos landed = BlockPos.m_122022_(c.m_128454_("landedAt"));
        // Sneaking, standing within 4 blocks of the landing and Ways.still(p, 5) must all hold at
        // the same once-a-second check.
        if (p.m_6144_() && p.m_20183_().m_123314_(landed, 4) && Ways.still(p, 5))
        {
            String why = Crossing.beginOut(p, "way_came");
            // The landing is forgotten only when the crossing really starts, so the next visit
            // records a new one; after "not here" it is kept and the player can try again.
            if (why.isEmpty()) c.m_128473_("landedAt");              // leaving: forget the landing
            else if (why.equals("bound"))
                p.m_5661_(Component.m_237115_("auren_elfhame.bound"), true);
        }
    }
}
