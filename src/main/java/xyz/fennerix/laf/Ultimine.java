/*
 * Decides whether a player may vein-mine with FTB Ultimine, based on the player's Cræft level in
 * mining. The static block builds its own config spec, with an on/off switch and a required level.
 * `register` hands Ultimine a reflective proxy of its plugin interface whose `canUltimine` answers
 * from `allowed`, so each strike reads the current config values.
 */
package xyz.fennerix.laf;

import java.lang.reflect.Proxy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;

/**
 * Gates FTB Ultimine, which vein-mines an entire seam in one strike, behind
 * the character's Cr&aelig;ft level in mining. Ultimine reads no Cr&aelig;ft
 * level itself, so a plugin answering {@code canUltimine} is registered with
 * it by reflection.
 */
final class Ultimine {
    /**
     * Name of the separate TOML file this spec is loaded from.
     */
    static final String FILE = "auren-laf-ultimine.toml";
    static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue GATE;
    static final ForgeConfigSpec.IntValue LEVEL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment(
                "FTB Ultimine (mining a whole seam at once) is allowed only to a character whose Cræft in mining has reached this level.",
                "While Cræft itself is off, nobody has a level, so nobody vein-mines. gate = false hands Ultimine back to its own config.")
         .push("ultimine");
        GATE = b.define("gate", true);
        // Default 15, and values outside 1 to 50 are rejected by the spec.
        LEVEL = b.defineInRange("miningLevel", 15, 1, Craeft.MAX_LEVEL);
        b.pop();
        SPEC = b.build();
    }

    private Ultimine() {}

    /** Is this player allowed an Ultimine strike right now. */
    static boolean allowed(Player player) {
        // With the gate off, everyone passes and only Ultimine's own settings apply.
        if (!GATE.get()) return true;
        // A player for whom `m_7500_` is true skips the level check entirely.
        if (player.m_7500_()) return true;
        // Anything that is not a `ServerPlayer` is refused; otherwise the Cræft mining level must
        // be at least the configured one, so at the default, level 14 is refused and 15 is
        // allowed.
        return player instanceof ServerPlayer p
                && Craeft.level(p, "mining") >= LEVEL.get();
    }

    /**
     * Register the gate with FTB Ultimine, if it is installed. If that fails,
     * a warning is logged and Ultimine stays as its own config leaves it.
     */
    static void register() {
        // Without the mod loaded, nothing is looked up, so none of the reflective calls below can
        // fail.
        if (!ModList.get().isLoaded("ftbultimine")) return;
        try {
            // Looked up by name at run time, so this class compiles and loads without Ultimine on
            // the classpath.
            Class<?> plugin = Class.forName("dev.ftb.mods.ftbultimine.integration.FTBUltiminePlugin");
            // Done by reflection, so this links against whatever Ultimine is
            // installed: a proxy of its plugin interface answers canUltimine
            // from allowed().
            Object ours = Proxy.newProxyInstance(plugin.getClassLoader(),
                    new Class<?>[]{ plugin },
                    (proxy, method, args) -> switch (method.getName()) {
                        // `args[0]` is cast to `Player`, so this handler depends on the player
                        // being the first argument of `canUltimine`.
                        case "canUltimine" -> allowed((Player) args[0]);
                        // Identity-based `hashCode` and `equals` let the proxy behave as a
                        // distinct object wherever Ultimine stores registered plugins.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        case "toString" -> "auren-laf: Ultimine by Cræft";
                        default -> null;
                    });
            // Calls the static `register` method, which takes one argument of the plugin type,
            // with the proxy; any failure here is caught and logged instead of stopping startup.
            plugin.getMethod("register", plugin).invoke(null, ours);
            AurenLaf.LOG.info("auren-laf: FTB Ultimine is gated by Cræft in mining.");
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenLaf.LOG.warn(
                    "auren-laf: FTB Ultimine is installed but could not be gated ({}). "
                  + "It is as its own config leaves it.", e.toString());
        }
    }
}
