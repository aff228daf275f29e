/*
 * Wires the mod into Forge when it is constructed. It registers a common TOML config and adds each
 * command tree when the server builds its command dispatcher. It drives three periodic jobs once
 * per server tick. It starts RailwayControl once the server has started and stops it, then
 * TrainExport, as the server shuts down. The CrownParcels handlers are added by method reference,
 * so Forge picks each event type from the method's parameter.
 */
package xyz.fennerix.trains;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AurenTrains.MOD_ID)
public final class AurenTrains {
    public static final String MOD_ID = "auren_trains";
    public static final Logger LOG = LoggerFactory.getLogger("AurenTrains");

    public AurenTrains() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TrainsConfig.SPEC, "auren-trains.toml");
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener((RegisterCommandsEvent event) -> {
            TrainCommands.register(event.getDispatcher());
            TrainRecovery.register(event.getDispatcher());
            RailLink.register(event.getDispatcher());
            ConsoleTrainControl.register(event.getDispatcher());
            CargoRetrofit.register(event.getDispatcher());
            CrownParcels.register(event.getDispatcher());
        });
        bus.addListener((TickEvent.ServerTickEvent event) -> {
            // Server ticks fire in a START and an END phase; filtering to END runs each job
            // exactly once per tick, after that tick's server work.
            if (event.phase == TickEvent.Phase.END) {
                TrainExport.tick(event.getServer());
                CrownFreight.tick(event.getServer());
                RailwayControl.tick(event.getServer());
            }
        });
        bus.addListener((ServerStartedEvent event) -> RailwayControl.start());
        bus.addListener(CrownParcels::onInteract);
        bus.addListener(CrownParcels::onBreak);
        bus.addListener(CrownParcels::onExplode);
        bus.addListener((ServerStoppingEvent event) -> {
            RailwayControl.stop();
            TrainExport.stop();
        });
    }
}
