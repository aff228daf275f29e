/*
 * Mod entry point that hooks the speech mod into the Forge event bus: its constructor registers
 * the common config file and then every listener, so nothing runs until Forge builds the mod. Chat
 * goes to Speech.onChat and command setup to SpraecCommands. At server start Tongues is loaded and
 * the config toggles are logged. Server ticks, logouts and shutdown are passed on to VoiceHook,
 * which sees the server lifecycle only through these listeners.
 */
package xyz.fennerix.spraec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Auren Spraec — in-world speech and voice. */
@Mod(AurenSpraec.MOD_ID)
public final class AurenSpraec {
  public static final String MOD_ID = "auren_spraec";
  public static final Logger LOG = LoggerFactory.getLogger("AurenSpraec");

  /** {@code -Dauren.spraec.test=true}: turns the test hook on. */
  public static final boolean TEST = Boolean.getBoolean("auren.spraec.test");

  public AurenSpraec() {
    ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SpraecConfig.SPEC, "auren-spraec.toml");

    IEventBus bus = MinecraftForge.EVENT_BUS;
    // LOWEST makes this run after other chat listeners; this addListener overload skips cancelled
    // events, so chat that another listener already cancelled never reaches onChat.
    bus.addListener(EventPriority.LOWEST, Speech::onChat);
    bus.addListener((RegisterCommandsEvent e) -> SpraecCommands.register(e.getDispatcher()));
    bus.addListener((ServerStartedEvent e) -> {
      // Loaded once per server start, and only if the tongues toggle is on at that moment.
      if (SpraecConfig.TONGUES.get()) Tongues.load();
      LOG.info("Auren Spraec: local {}, tongues {}, horn {}, throat {}; voicechat {}{}",
          on(SpraecConfig.LOCAL.get()), on(SpraecConfig.TONGUES.get()),
          on(SpraecConfig.HORN.get()), on(SpraecConfig.THROAT.get()),
          VoiceHook.present() ? "present" : "absent", TEST ? "; TEST HOOK ON" : "");
    });
    // Per-tick work of the voice hook, at the end of each server tick.
    bus.addListener((TickEvent.ServerTickEvent e) -> {
      // ServerTickEvent fires in both START and END phases, so without this check VoiceHook.tick
      // would run twice per tick.
      if (e.phase == TickEvent.Phase.END) VoiceHook.tick(e.getServer());
    });
    // Tell the voice hook when a player leaves.
    bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
      if (e.getEntity() instanceof ServerPlayer p) {
        VoiceHook.loggedOut(p.f_8924_, p.m_20148_());
      }
    });
    // Shut the voice hook down when the server stops.
    bus.addListener((ServerStoppingEvent e) -> VoiceHook.stopping());
  }

  /**
   * Formats a toggle for the startup log line, e.g. true gives "ON".
   */
  private static String on(boolean b) { return b ? "ON" : "off"; }
}
