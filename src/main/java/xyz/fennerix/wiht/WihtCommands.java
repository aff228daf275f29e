/*
 * Registers the /wiht command tree, which requires permission level 2, and sends each subcommand
 * on to Spawner, Hunt, Places, Hob or Selkie. The TYPES keys serve three purposes: they are the
 * names typed for summon, the switch names checked with WihtConfig.on, and the suggestion list.
 * Summoned creatures go to the block holding the source's position, with no ground search. Every
 * branch answers through say(), which also supplies the command result.
 */
package xyz.fennerix.wiht;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;

import xyz.fennerix.wiht.entity.Hob;
import xyz.fennerix.wiht.entity.Selkie;

// /wiht — operator commands for the wihts.
public final class WihtCommands {
    private WihtCommands() {}

    /**
     * A LinkedHashMap keeps the insertion order, so suggestions appear in the order listed below.
     */
    static final Map<String, Supplier<? extends EntityType<? extends PathfinderMob>>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("hob", AurenWiht.HOB);
        TYPES.put("wisp", AurenWiht.WISP);
        TYPES.put("black_dog", AurenWiht.BLACK_DOG);
        TYPES.put("barghest", AurenWiht.BARGHEST);
        TYPES.put("kelpie", AurenWiht.KELPIE);
        TYPES.put("draugr", AurenWiht.DRAUGR);
        TYPES.put("fair_folk", AurenWiht.FAIR_FOLK);
        // The typed name and the config switch are "green_man", although the entity supplied is
        // WOODWOSE.
        TYPES.put("green_man", AurenWiht.WOODWOSE);
        TYPES.put("selkie", AurenWiht.SELKIE);
        TYPES.put("lindworm", AurenWiht.LINDWORM);
    }

    static int say(CommandSourceStack s, String m) {
        s.m_288197_(() -> Component.m_237113_(m), true);
        // Returns 1 on every path, refusals included, so the dispatcher always sees success.
        return 1;
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("wiht").requires(s -> s.m_6761_(2))
            // /wiht — the flag board
            .executes(c -> {
                StringBuilder b = new StringBuilder("wiht:");
                // Lists every switch in WihtConfig.ON, then the places flag and whether a Hunt is
                // running.
                WihtConfig.ON.keySet().forEach(k -> b.append(' ').append(k).append('=')
                    .append(WihtConfig.on(k) ? "on" : "off"));
                b.append(" places=").append(WihtConfig.places() ? "on" : "off")
                    .append(" hunt=").append(Hunt.running() ? "riding" : "no");
                return say(c.getSource(), b.toString());
            })
            // /wiht summon <kind> — switches respected
            .then(Commands.m_82127_("summon")
                .then(Commands.m_82129_("kind", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(TYPES.keySet(), b))
                    .executes(c -> {
                        String k = StringArgumentType.getString(c, "kind");
                        var t = TYPES.get(k);
                        if (t == null) return say(c.getSource(), "no such creature: " + k);
                        // The check uses the same key as TYPES, so a creature whose switch name
                        // differs from its TYPES key could never be summoned.
                        if (!WihtConfig.on(k)) return say(c.getSource(), "refused: " + k + " is switched off");
                        ServerLevel sl = c.getSource().m_81372_();
                        BlockPos at = BlockPos.m_274446_(c.getSource().m_81371_());
                        // Fair Folk go through Spawner.dance, so five appear around the spot with
                        // their ring set, and no existing-dancer count is checked.
                        if (k.equals("fair_folk")) { Spawner.dance(sl, at); return say(c.getSource(), "the Fair Folk dance at " + at.m_123344_()); }
                        var e = Spawner.put(sl, t.get(), at);
                        // A summoned hob is bound to the block it stands on, whereas Spawner.hob
                        // places it two blocks from its hearth.
                        if (e instanceof Hob h) h.hearth = at;
                        return say(c.getSource(), e == null ? "nothing came" : k + " summoned at " + at.m_123344_());
                    })))
            // /wiht night — reckon every hob within 64 blocks now
            .then(Commands.m_82127_("night").executes(c -> {
                int n = 0;
                // Every hob within 64 blocks of the source's block is reckoned at once, and each
                // one found is counted.
                for (Hob h : c.getSource().m_81372_().m_45976_(Hob.class,
                        new AABB(BlockPos.m_274446_(c.getSource().m_81371_())).m_82400_(64))) {
                    h.reckon(); n++;
                }
                final int m = n;
                return say(c.getSource(), m + " hob(s) reckoned");
            }))
            // /wiht shed — every selkie within 32 blocks out of her skin
            .then(Commands.m_82127_("shed").executes(c -> {
                int n = 0;
                for (Selkie s : c.getSource().m_81372_().m_45976_(Selkie.class,
                        new AABB(BlockPos.m_274446_(c.getSource().m_81371_())).m_82400_(32))) {
                    s.shed(); n++;
                }
                final int m = n;
                return say(c.getSource(), m + " selkie(s) shed their skins");
            }))
            // /wiht hunt <x> <z> <minutes> | /wiht hunt stop
            .then(Commands.m_82127_("hunt")
                .then(Commands.m_82127_("stop").executes(c -> { Hunt.stop(); return say(c.getSource(), "the Hunt is gone"); }))
                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                    .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60)).executes(c -> {
                            // The minute count is already limited to 1–60 by the argument type;
                            // Hunt.start returns the number of riders and hounds reported.
                            if (!WihtConfig.on("wild_hunt")) return say(c.getSource(), "refused: wild_hunt is switched off");
                            int n = Hunt.start(c.getSource().m_81372_(),
                                DoubleArgumentType.getDouble(c, "x"),
                                DoubleArgumentType.getDouble(c, "z"),
                                IntegerArgumentType.getInteger(c, "minutes"));
                            return say(c.getSource(), "the Wild Hunt rides: " + n + " riders and hounds");
                        })))))
            // /wiht place <kind> [name…] — build a place of that kind here
            .then(Commands.m_82127_("place")
                .then(Commands.m_82129_("kind", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(Places.KINDS, b))
                    .executes(c -> {
                        // Without a name argument, build receives null; an empty string back means
                        // the place was built.
                        String err = Places.build(c.getSource().m_81375_(),
                            StringArgumentType.getString(c, "kind"), null);
                        return say(c.getSource(), err.isEmpty() ? "built" : "refused: " + err);
                    })
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(c -> {
                        // The name is a greedy string, so it takes the rest of the line, spaces
                        // included.
                        String err = Places.build(c.getSource().m_81375_(),
                            StringArgumentType.getString(c, "kind"), StringArgumentType.getString(c, "name"));
                        return say(c.getSource(), err.isEmpty() ? "built" : "refused: " + err);
                    }))))
            // /wiht reload — reread the places
            .then(Commands.m_82127_("reload").executes(c -> {
                // Only Places.load runs here; roads.json is read only by Roads.load.
                String err = Places.load();
                return say(c.getSource(), err.isEmpty() ? "reloaded" : "refused: " + err);
            })));
    }
}
