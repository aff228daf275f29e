/*
 * Wires the module into the mod loader: it registers the common config, installs the API rules
 * during common setup, loads land data before the server starts, and refreshes pumped lines and
 * mending once the server has started. It then hooks the bond, mending and grave-shrine handlers
 * onto game events. It also drives timed work from the server and player tick events, so the
 * static state in Land, Mending and Bonds is reached through these listeners.
 */
package xyz.fennerix.eard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Eard: land kinds, bonds to the land, seals and mending.
 */
@Mod(AurenEard.MOD_ID)
public final class AurenEard {

    public static final String MOD_ID = "auren_eard";
    public static final Logger LOG = LoggerFactory.getLogger("AurenEard");

    @SuppressWarnings("removal")
    public AurenEard() {
        final var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        final var forge = MinecraftForge.EVENT_BUS;

        // The config is registered in the constructor, before any listener below can read
        // EardConfig values at game time.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, EardConfig.SPEC, "auren-eard.toml");

        // The Auren API rules are registered on the main thread during common setup.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
            Land.registerRules();
            Bonds.registerRules();
        }));

        forge.addListener((ServerAboutToStartEvent e) -> Land.load());
        // Once the server has started, refresh the pumped index and the mending state.
        forge.addListener((ServerStartedEvent e) -> {
            Land.refreshPumped(e.getServer());
            Mending.refresh(e.getServer());
        });

        forge.addListener((RegisterCommandsEvent e) -> EardCommands.register(e.getDispatcher()));

        forge.addListener(Bonds::onWake);
        forge.addListener(Bonds::onPlace);
        forge.addListener(Bonds::onBreak);
        forge.addListener(Bonds::onCropGrow);
        // LOWEST priority makes Mending see a break after listeners of higher priority, including
        // Bonds::onBreak above, which is registered at the default priority.
        forge.addListener(EventPriority.LOWEST, Mending::onBreak);

        // Graves → shrines: using an empty hand on your own ancestor's marker.
        forge.addListener(this::onUseBlock);

        // Periodic refreshes, staggered so they don't fall on the same tick.
        forge.addListener((TickEvent.ServerTickEvent e) -> {
            // Only the END phase is used, so each task runs once per tick rather than at both
            // phases.
            if (e.phase != TickEvent.Phase.END) return;
            final int t = e.getServer().m_129921_();
            // The remainders give each task its own slot: pumped lines at 37, 137, 237 and so on,
            // mending at 611, 1811 and so on, and the map export at 2903, 8903 and so on. 611 and
            // 2903 leave 11 and 3 modulo 100, so no two tasks ever share a value of t.
            if (t % 100 == 37) Land.refreshPumped(e.getServer());
            if (t % 1200 == 611) Mending.refresh(e.getServer());
            if (t % 6000 == 2903) MapExport.write(e.getServer());
        });

        // Each player's warmth is re-derived every 100 ticks, staggered by entity id.
        forge.addListener((TickEvent.PlayerTickEvent e) -> {
            if (e.phase != TickEvent.Phase.END) return;
            if (!(e.player instanceof ServerPlayer p)) return;
            // Adding the low six bits of the id shifts each player's slot by 0 to 63. A player
            // whose id ends in bits worth 20 fires when the counter leaves 80 modulo 100.
            if ((p.f_19797_ + (p.m_19879_() & 63)) % 100 != 0) return;
            // Bonds.tick reads both layers, so it is skipped only when neither layer is enabled.
            if (!EardConfig.BOND.get() && !EardConfig.MENDING.get()) return;
            Bonds.tick(p);
        });
    }

    private void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only an empty hand counts, and only while graves and bonds are both enabled; shrineVisit
        // itself limits the credit to once a day.
        if (!EardConfig.GRAVES.get() || !Bonds.on() || !e.getItemStack().m_41619_()) return;
        final var pos = e.getPos();
        final var id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(
                e.getLevel().m_8055_(pos).m_60734_());
        // The block is matched by the text of its registry id, so no reference to the marker block
        // type is needed.
        if (id != null && id.toString().equals("auren:grave_marker")
                && EardApi.isAncestorShrine(p, pos)) {
            Bonds.shrineVisit(p);
        }
    }

}
