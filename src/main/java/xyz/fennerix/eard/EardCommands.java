/*
 * Registers the operator-only "/eard admin" command tree, whose subcommands read and change the
 * state kept in Land, EardData, Seals, Mending and EardConfig. Each executes lambda reports back
 * through the command source and returns a result code: 1 on success, 0 when it refuses, and the
 * score subcommand returns the score itself. Most subcommands only read state. The ones that write
 * are reload (Land.load and Land.refreshPumped), kind (Land.kinds), bond points, seal delta and
 * score set. Those that touch EardData mark it dirty so the change is saved with the world.
 */
package xyz.fennerix.eard;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;

public final class EardCommands {
    private EardCommands() {}

    /**
     * Suggests the seal ids from Land.seals, so the list follows whatever the last successful
     * reload put there.
     */
    private static final SuggestionProvider<CommandSourceStack> SEAL =
            (c, b) -> SharedSuggestionProvider.m_82970_(Land.seals.keySet(), b);

    /**
     * Wraps each line name in double quotes because the line argument is parsed with
     * StringArgumentType.string(), so names with spaces can still be entered as one argument.
     */
    private static final SuggestionProvider<CommandSourceStack> LINE = (c, b) -> SharedSuggestionProvider.m_82981_(
            AurenApi.lineNames().stream().map(n -> "\"" + n + "\""), b);

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires check with 3 gates the whole tree, so sources that fail it never see any
        // subcommand.
        d.register(Commands.m_82127_("eard").requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("admin")
                        .then(Commands.m_82127_("reload").executes(c -> {
                            // Land.load returns "" on success or a reason on failure, and on
                            // failure it keeps the previous land. The pump-works set below is
                            // refreshed either way.
                            String problem = Land.load();
                            Land.refreshPumped(c.getSource().m_81377_());
                            // The summary counts are read after the reload, so on success they
                            // describe the new files.
                            c.getSource().m_288197_(() -> Component.m_237113_(problem.isEmpty()
                                    ? "eard reloaded: " + Land.kinds.size() + " line kinds, " + Land.places.size()
                                            + " places, " + Land.seals.size() + " seals, stone-line "
                                            + (Land.hasStoneLine() ? "set" : "not set")
                                    : "REFUSED: " + problem), true);
                            // A refused reload returns 0, so the command counts as failed even
                            // though a message is still sent.
                            return problem.isEmpty() ? 1 : 0;
                        }))
                        .then(Commands.m_82127_("line").executes(c -> {
                            // The board: every line's kind, and whether a works holds for it.
                            for (String name : AurenApi.lineNames()) {
                                // Health is shown as a whole percentage, so 0.734 prints as 73%.
                                double h = AurenApi.lineHealth(c.getSource().m_81377_(), name);
                                // A line missing from lines.json counts as folk, the same default
                                // Land.isPumped relies on.
                                String kind = Land.kinds.getOrDefault(name, "folk");
                                c.getSource().m_288197_(() -> Component.m_237113_(name + ": " + kind
                                        + (Land.isPumped(name) ? ", PUMPED (cap "
                                                + EardConfig.PUMPED_CAP.get() + ")" : "")
                                        + ", health " + Math.round(h * 100.0) + "%"), false);
                            }
                            c.getSource().m_288197_(() -> Component.m_237113_("stone-line: "
                                    + (Land.hasStoneLine()
                                            ? "set (" + EardConfig.STONE_LINE.get().size() + " points)"
                                            : "not set")), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("kind").then(Commands.m_82129_("line", StringArgumentType.string())
                                .suggests(LINE)
                                .then(Commands.m_82129_("kind", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[] {"folk", "crown"}, b))
                                        .executes(c -> {
                                            // StringArgumentType.word() accepts any word, and the
                                            // suggestions do not restrict input. Anything other
                                            // than folk or crown therefore returns 0 here without
                                            // a message.
                                            String kind = StringArgumentType.getString(c, "kind");
                                            if (!kind.equals("folk") && !kind.equals("crown")) return 0;
                                            // The change lives only in memory: the next successful
                                            // Land.load clears kinds and refills them from
                                            // lines.json.
                                            Land.kinds.put(StringArgumentType.getString(c, "line"), kind);
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "set for this run; put it in config/auren/eard/lines.json to keep it"), true);
                                            return 1;
                                        }))))
                        .then(Commands.m_82127_("bond")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> {
                                            // With no points argument, the bond is only reported:
                                            // the bond at the player's position and whether they
                                            // stand on their own land.
                                            ServerPlayer p = EntityArgument.m_91474_(c, "player");
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    p.m_36316_().getName() + ": bond here " + Bonds.at(p)
                                                            + ", own land "
                                                            + Claims.ownLand(p, p.m_284548_(), p.m_20183_())), false);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("points",
                                                        IntegerArgumentType.integer(0, 100))
                                                .executes(c -> {
                                                    ServerPlayer p = EntityArgument.m_91474_(c, "player");
                                                    String who = AurenApi.characterId(p);
                                                    // A player without a character id has no bonds to
                                                    // set, so the command fails silently with 0.
                                                    if (who == null) return 0;
                                                    EardData data = EardData.get(p.f_8924_);
                                                    // The bond is found or created under the character
                                                    // id and the 256-block square containing the
                                                    // player's x and z.
                                                    EardData.Bond b = data.bond(who, EardData.square(p.m_20185_(), p.m_20189_()));
                                                    // Points overwrite the stored value rather than
                                                    // adding to it. The argument limits them to 0
                                                    // through 100.
                                                    b.points = IntegerArgumentType.getInteger(c, "points");
                                                    // Stamping lastDay with Bonds.today() records the
                                                    // bond as counted today.
                                                    b.lastDay = Bonds.today();
                                                    // Marks the saved data dirty so the edited bond is
                                                    // written with the world.
                                                    data.m_77762_();
                                                    c.getSource().m_288197_(() -> Component.m_237113_("bond set"), true);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("seal").executes(c -> {
                            for (Land.Seal s : Land.seals.values()) {
                                // A seal with no stored health reports 100, EardData's default for
                                // a whole seal.
                                int h = EardData.get(c.getSource().m_81377_()).sealHealth(s.id);
                                c.getSource().m_288197_(() -> Component.m_237113_(
                                        s.number + " " + s.name + " (" + s.god + "): " + h), false);
                            }
                            return 1;
                        }).then(Commands.m_82129_("seal", StringArgumentType.word()).suggests(SEAL)
                                .then(Commands.m_82129_("delta", IntegerArgumentType.integer(-100, 100))
                                        .executes(c -> {
                                            // The "staff" string is passed to Seals.move alongside
                                            // the seal id and a delta limited to -100 through 100.
                                            int after = Seals.move(c.getSource().m_81377_(),
                                                    StringArgumentType.getString(c, "seal"),
                                                    IntegerArgumentType.getInteger(c, "delta"), "staff");
                                            // A negative result is read as seals being disabled or
                                            // the id being unknown. Any other value is the seal's
                                            // new health.
                                            c.getSource().m_288197_(() -> Component.m_237113_(after < 0
                                                    ? "seals are off, or no such seal" : "now " + after), true);
                                            return after < 0 ? 0 : 1;
                                        }))))
                        .then(Commands.m_82127_("score").executes(c -> {
                            // The score is also the command's return value, so command blocks or
                            // chained commands can read it.
                            int score = Mending.score(c.getSource().m_81377_());
                            c.getSource().m_288197_(() -> Component.m_237113_("mending score " + score
                                    + "; " + EardData.get(c.getSource().m_81377_()).mends.size()
                                    + " place(s) healing; " + Seals.broken(c.getSource().m_81377_())
                                    + " seal(s) open"), false);
                            return score;
                        }).then(Commands.m_82129_("set", IntegerArgumentType.integer(0)).executes(c -> {
                            EardData data = EardData.get(c.getSource().m_81377_());
                            // The new score overwrites the stored one directly. The command then
                            // only marks the data dirty and sends no message.
                            data.mendingScore = IntegerArgumentType.getInteger(c, "set");
                            data.m_77762_();
                            return 1;
                        })))
                        .then(Commands.m_82127_("export")
                                .executes(c -> {
                                    // MapExport.write is always called, and the reply reads the
                                    // map toggle only to decide which message to show.
                                    MapExport.write(c.getSource().m_81377_());
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            EardConfig.MAP.get() ? "written to world/data/auren_eard_map.json"
                                                    : "[map] is off; nothing written"), false);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("place").executes(c -> {
                            ServerPlayer p = c.getSource().m_81375_();
                            // Reports the first named place in file order whose circle contains
                            // the player, or none.
                            Land.Place place = Land.placeAt(p.m_20185_(), p.m_20189_());
                            // Strength is sampled at the player's full x, y, z and printed to two
                            // decimals.
                            double strength = AurenApi.strengthAt(p.m_284548_(),
                                    p.m_20185_(), p.m_20186_(), p.m_20189_());
                            c.getSource().m_288197_(() -> Component.m_237113_("here: "
                                    + (place == null ? "no named place" : place.name + " (" + place.kind + ")")
                                    + "; strength " + String.format("%.2f", strength)
                                    + "; healing " + Mending.near(p.f_8924_, p.m_20185_(), p.m_20189_())), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("wemm").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.m_91474_(c, "player");
                                    // The stain value is printed to one decimal place.
                                    double stain = AurenApi.stainForStaff(p);
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            p.m_36316_().getName() + ": " + String.format("%.1f", stain)), false);
                                    return 1;
                                })))));
    }
}
