/*
 * Keeps Villager Recruits soldiers under a cap each time tick runs, and provides the fyrd command.
 * tick groups every live soldier by place, either a named war ground from FyrdData or a 256-block
 * square. It sorts each group so the highest f_19797_ comes first, then sets the m_21557_ flag and
 * the auren_fyrd_asleep mark on everyone past the cap. describe reports config, grounds and
 * flagged counts. register wires the player commands, which check rung-based room through Other
 * before charging for muster tokens, and operator commands that edit the grounds held in FyrdData.
 */
package xyz.fennerix.villagers.fyrd;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.villagers.AurenVillagers;

/** The body of the fyrd: the cap leveled on a house's rung, and the soldiers over it put to sleep. */
public final class Fyrd {
    private Fyrd() {}

    static boolean on() { return FyrdConfig.ENABLED.get(); }

    /** A Villager Recruits soldier: a mob whose entity type lives in the recruits namespace. */
    static boolean isSoldier(Entity e) {
        // Only the registry key's namespace is checked, so any entity type under recruits that is
        // also a Mob counts. An unregistered type gives a null id and is not a soldier.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return id != null && id.m_135827_().equals("recruits") && e instanceof Mob;
    }

    /**
     * The cap's breath through the world. Soldiers are grouped where they stand (inside a war ground's circle,
     * or a 256-block square outside), the oldest keep their swords, and the rest stand asleep with no AI,
     * waking when the group thins.
     */
    public static void tick(MinecraftServer server) {
        // Both checks run before any lookup, so with the fyrd off or Recruits absent no soldier's
        // AI or mark is changed, including soldiers left asleep earlier.
        if (!on() || !ModList.get().isLoaded("recruits")) return;
        FyrdData data = FyrdData.get(server);
        int full = FyrdConfig.MAX_SOLDIERS.get();
        // With the defaults 60 and 4 this is 15. Math.max keeps it at least 1, so maxSoldiers 2
        // with divisor 4 still gives 1, while a war ground uses full, which may be 0.
        int outside = Math.max(1, full / FyrdConfig.OUTSIDE_DIVISOR.get());
        for (ServerLevel level : server.m_129785_()) {
            String dim = level.m_46472_().m_135782_().toString();
            Map<String, List<Mob>> byPlace = new HashMap<>();
            for (var e : level.m_8583_()) {
                if (!isSoldier(e) || !e.m_6084_()) continue;
                String place = null;
                // Grounds are tried in FyrdData's insertion order and the first that holds wins,
                // so a soldier in two overlapping grounds joins the one added first.
                for (FyrdData.Ground g : data.grounds.values())
                    if (g.holds(dim, e.m_20185_(), e.m_20189_())) { place = "ground:" + g.name(); break; }
                if (place == null)
                    place = "square:" + Math.floorDiv((int) e.m_20185_(), 256) + "," + Math.floorDiv((int) e.m_20189_(), 256);
                byPlace.computeIfAbsent(place, k -> new ArrayList<>()).add((Mob) e);
            }
            byPlace.forEach((place, soldiers) -> {
                int cap = place.startsWith("ground:") ? full : outside;
                soldiers.sort(Comparator.comparingInt(s -> -s.f_19797_)); // the oldest keep their swords
                for (int i = 0; i < soldiers.size(); i++) {
                    Mob m = soldiers.get(i);
                    // With cap 15 and 20 soldiers, indices 0 to 14 stay awake and 15 to 19 sleep.
                    // Once the group thins to 15 or fewer, all of them fall under the cap and
                    // wake.
                    boolean sleep = i >= cap;
                    // only touch the AI when our mark or the mob's state disagrees with what it should be
                    if (m.getPersistentData().m_128471_("auren_fyrd_asleep") != sleep
                            || (m.m_21525_() != sleep && m.getPersistentData().m_128441_("auren_fyrd_asleep"))) {
                        m.m_21557_(sleep);
                        m.getPersistentData().m_128379_("auren_fyrd_asleep", sleep);
                    }
                    // an awake soldier whose owner is blessed gets a short effect
                    if (!sleep && Other.blessedOwner(server, m))
                        m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 140, 0, true, false));
                }
            });
        }
    }

    /** Lines describing the fyrd: the caps, the war grounds and the loaded soldiers. */
    public static List<String> describe(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        FyrdData data = FyrdData.get(server);
        out.add("the fyrd is " + (on() ? "on" : "off")
                + "; cap " + FyrdConfig.MAX_SOLDIERS.get() + " on a war ground, "
                + Math.max(1, FyrdConfig.MAX_SOLDIERS.get() / FyrdConfig.OUTSIDE_DIVISOR.get()) + " elsewhere; "
                + data.grounds.size() + " war ground(s)");
        data.grounds.values().forEach(g -> out.add("  " + g.name() + ": " + g.x() + ", " + g.z()
                + " radius " + g.radius() + " in " + g.dim()));
        int awake = 0, asleep = 0;
        for (ServerLevel level : server.m_129785_())
            for (var e : level.m_8583_()) {
                if (!isSoldier(e)) continue;
                if (((Mob) e).m_21525_()) asleep++; else awake++;
            }
        out.add("  soldiers loaded: " + awake + " awake, " + asleep + " asleep");
        return out;
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("fyrd")
            .executes(c -> {
                ServerPlayer p = c.getSource().m_81375_();
                Integer rung = Other.rung(p);
                int cap = FyrdConfig.capFor(rung);
                int led = Other.led(p);
                p.m_213846_(Component.m_237110_(on() ? "auren_villagers.fyrd.may_lead" : "auren_villagers.fyrd.off",
                        led, cap).m_130940_(ChatFormatting.GRAY));
                return 1;
            })
            .then(Commands.m_82127_("muster")
                .then(Commands.m_82129_("soldiers", IntegerArgumentType.integer(1, 16)).executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    if (!on()) return 0;
                    int n = IntegerArgumentType.getInteger(c, "soldiers");
                    // room goes negative when a house already leads more than its cap, and the
                    // message then shows 0. With rung 3 on the default table the cap is 4, so a
                    // house leading 3 may muster 1 but not 2.
                    int room = FyrdConfig.capFor(Other.rung(p)) - Other.led(p);
                    if (n > room) {
                        p.m_213846_(Component.m_237110_("auren_villagers.fyrd.no_room", Math.max(0, room))
                                .m_130940_(ChatFormatting.GRAY));
                        return 0;
                    }
                    long pence = (long) n * FyrdConfig.TOKEN_PENCE.get();
                    // tokens are handed out only once the charge has settled
                    Other.charge(p, "hire", "muster:" + System.currentTimeMillis(), pence, (ok, paid) -> {
                        if (!ok) { p.m_213846_(Component.m_237115_("auren_villagers.fyrd.no_coin")
                                .m_130940_(ChatFormatting.GRAY)); return; }
                        p.m_150109_().m_150079_(new ItemStack(AurenVillagers.MUSTER_TOKEN.get(), n));
                        p.m_213846_(Component.m_237110_("auren_villagers.fyrd.mustered", n,
                                Component.m_237113_(String.valueOf(paid))
                                        .m_130940_(ChatFormatting.BLUE)));
                    });
                    return 1;
                })))
            .then(Commands.m_82127_("ground")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 512)).executes(c -> {
                            FyrdData data = FyrdData.get(c.getSource().m_81377_());
                            String name = StringArgumentType.getString(c, "name");
                            Vec3 at = c.getSource().m_81371_();
                            // put replaces any ground already stored under the same name. The
                            // centre is the floored command position, so 10.7, -3.2 becomes 10,
                            // -4.
                            data.grounds.put(name, new FyrdData.Ground(name,
                                    c.getSource().m_81372_().m_46472_().m_135782_().toString(),
                                    (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_),
                                    IntegerArgumentType.getInteger(c, "radius")));
                            data.m_77762_();
                            c.getSource().m_288197_(() -> Component.m_237113_("war ground " + name + " set here"), true);
                            return 1;
                        }))))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                FyrdData.get(c.getSource().m_81377_()).grounds.keySet(), b))
                        .executes(c -> {
                            FyrdData data = FyrdData.get(c.getSource().m_81377_());
                            // Returns 0 for an unknown name, which is how a caller tells a miss
                            // from a removal.
                            boolean had = data.grounds.remove(StringArgumentType.getString(c, "name")) != null;
                            data.m_77762_();
                            return had ? 1 : 0;
                        })))
                .then(Commands.m_82127_("list").executes(c -> {
                    describe(c.getSource().m_81377_())
                            .forEach(line -> c.getSource().m_288197_(() -> Component.m_237113_(line), false));
                    return 1;
                }))));
    }
}
