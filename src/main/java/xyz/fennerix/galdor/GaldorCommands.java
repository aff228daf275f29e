/*
 * Registers the Brigadier command trees for Galdor. A staff-only otherworld root hands ladder
 * steps to Ladder.staff and lists the Godsblood. A galdor root's bare form, choose, carve and
 * renounce act on the calling player, while its admin subtree inspects and edits another player's
 * soul record. Each executor resolves the player, fetches the Soul through Souls.of, returns 0
 * when it is missing, edits fields in place and ends with Souls.changed. Brigadier merges the two
 * galdor registrations into one literal, so answer sits beside choose and the rest.
 */
package xyz.fennerix.galdor;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.galdor.gods.Ladder;
import xyz.fennerix.galdor.gods.Risen;

/**
 * The Galdor command surface: a character's own view and choices, and the
 * staff subtrees to inspect and set everything.
 */
public final class GaldorCommands {
    private GaldorCommands() {}

    /**
     * These only suggest; the executors validate separately. For example, choose checks
     * Data.LINEAGES and set patron checks Data.gods.
     */
    private static final SuggestionProvider<CommandSourceStack> LINEAGE = (ctx, b) -> SharedSuggestionProvider.m_82970_(Data.LINEAGES, b);
    private static final SuggestionProvider<CommandSourceStack> GOD = (ctx, b) -> SharedSuggestionProvider.m_82970_(Data.godIds(), b);
    private static final SuggestionProvider<CommandSourceStack> WORD = (ctx, b) -> SharedSuggestionProvider.m_82970_(Words.all(), b);

    // Suggests the words the calling character knows.
    private static final SuggestionProvider<CommandSourceStack> KNOWN = (ctx, b) -> {
        ServerPlayer p = ctx.getSource().m_230896_();
        // A source without a player, or a player without a soul, gets an empty suggestion list
        // instead of failing.
        xyz.fennerix.auren.soul.Souls.Soul s = p == null ? null : Souls.of(p);
        return SharedSuggestionProvider.m_82970_(s == null ? List.of() : s.words, b);
    };

    /**
     * Executors return 1 on success and 0 on refusal. The exception is geasa, which returns the
     * number of lines it lists.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // ---- The Otherworld (staff only): `step` hands a ladder step to Ladder.staff,
        //      `geasa` lists the Godsblood.
        dispatcher.register(Commands.m_82127_("otherworld")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("step")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("step", StringArgumentType.word())
                                        .then(Commands.m_82129_("action", StringArgumentType.word())
                                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // The reason is a greedy string, so it must be the
                                                            // last argument and takes the rest of the line,
                                                            // spaces included.
                                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                            String out = Ladder.staff(target,
                                                                    StringArgumentType.getString(ctx, "step"),
                                                                    StringArgumentType.getString(ctx, "action"),
                                                                    StringArgumentType.getString(ctx, "reason"),
                                                                    ctx.getSource().m_81368_());
                                                            // Whatever text Ladder.staff returns is relayed as
                                                            // is. This executor always returns 1, so
                                                            // Ladder.staff alone decides success or refusal.
                                                            ctx.getSource().m_288197_(() -> Component.m_237113_(out), true);
                                                            return 1;
                                                        }))))))
                .then(Commands.m_82127_("geasa").executes(ctx -> {
                    List<String> out = Ladder.geasa(ctx.getSource().m_81377_());
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            out.isEmpty() ? "No Godsblood walks." : String.join("\n", out)), false);
                    // Returning the list size makes an empty geasa list a zero result.
                    return out.size();
                })));

        // ---- `/galdor answer`: succeeds when Risen.answer has nothing to report.
        dispatcher.register(Commands.m_82127_("galdor")
                .then(Commands.m_82127_("answer").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    String out = Risen.answer(p);
                    if (!out.isEmpty()) ctx.getSource().m_81352_(Component.m_237113_(out));
                    // A non-empty string from Risen.answer is sent as a failure message and yields
                    // 0. An empty one counts as success and sends nothing.
                    return out.isEmpty() ? 1 : 0;
                })));

        // The bare command runs self. Carve's three word arguments suggest only words the caller
        // knows, but Words.carve decides validity. Without a binding, carve passes "" as the
        // binding.
        dispatcher.register(Commands.m_82127_("galdor")
                .executes(GaldorCommands::self)
                .then(Commands.m_82127_("choose")
                        .then(Commands.m_82129_("lineage", StringArgumentType.word())
                                .suggests(LINEAGE)
                                .executes(GaldorCommands::choose)))
                .then(Commands.m_82127_("carve")
                        .then(Commands.m_82129_("source", StringArgumentType.word()).suggests(KNOWN)
                                .then(Commands.m_82129_("shape", StringArgumentType.word()).suggests(KNOWN)
                                        .executes(ctx -> carve(ctx, ""))
                                        .then(Commands.m_82129_("binding", StringArgumentType.word()).suggests(KNOWN)
                                                .executes(ctx -> carve(ctx, StringArgumentType.getString(ctx, "binding")))))))
                .then(Commands.m_82127_("renounce").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // The renounced message is always sent and 1 always returned, whatever
                    // Patrons.renounce did.
                    Patrons.renounce(p);
                    p.m_213846_(Component.m_237115_("auren_galdor.renounced").m_130940_(ChatFormatting.GRAY));
                    return 1;
                }))
                .then(Commands.m_82127_("admin").requires(s -> s.m_6761_(3))
                        .then(Commands.m_82127_("reload").executes(ctx -> {
                            // Data.load returns "" on success and error text otherwise. The Locks
                            // gates reload after it either way.
                            String err = Data.load();
                            Locks.loadGates();
                            // The counts on success are read from Data after the load. On refusal
                            // only the error text is shown, prefixed with REFUSED.
                            ctx.getSource().m_288197_(() -> Component.m_237113_(err.isEmpty()
                                    ? "galdor data reloaded: " + Data.lineages.size() + " lineages, " + Data.gods.size()
                                    + " gods, " + Data.paths.size() + " paths" : "REFUSED: " + err), true);
                            return err.isEmpty() ? 1 : 0;
                        }))
                        .then(Commands.m_82127_("show")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(GaldorCommands::show)))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82127_("lineage")
                                                .then(Commands.m_82129_("lineage", StringArgumentType.word()).suggests(LINEAGE)
                                                        .executes(ctx -> set(ctx, "lineage"))))
                                        .then(Commands.m_82127_("stage")
                                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 6)).executes(ctx -> set(ctx, "stage"))))
                                        .then(Commands.m_82127_("patron")
                                                .then(Commands.m_82129_("god", StringArgumentType.word()).suggests(GOD).executes(ctx -> set(ctx, "patron"))))
                                        .then(Commands.m_82127_("step")
                                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 5)).executes(ctx -> set(ctx, "step"))))
                                        .then(Commands.m_82127_("standing")
                                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(-100, 100)).executes(ctx -> set(ctx, "standing"))))
                                        .then(Commands.m_82127_("word")
                                                .then(Commands.m_82129_("word", StringArgumentType.word()).suggests(WORD).executes(ctx -> set(ctx, "word"))))))
                        // Give the caller the item for a word.
                        .then(Commands.m_82127_("word")
                                .then(Commands.m_82129_("word", StringArgumentType.word()).suggests(WORD)
                                        .executes(ctx -> {
                                            String w = StringArgumentType.getString(ctx, "word");
                                            // An unknown word returns 0 with no message.
                                            if (!Words.isWord(w)) return 0;
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            // The item goes to the caller, not to a chosen player.
                                            p.m_150109_().m_150079_(Words.WordItem.of(w));
                                            return 1;
                                        })))
                        // Use an art (1-2) or a patron gift (3-5) for a player.
                        .then(Commands.m_82127_("use")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 5))
                                                .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                                    int n = IntegerArgumentType.getInteger(ctx, "n");
                                                    // The argument bounds n to 1..5. Values 1 and 2 go
                                                    // to Arts.use and 3 to 5 go to Patrons.use, each
                                                    // receiving n unchanged.
                                                    if (n <= 2) Arts.use(p, n); else Patrons.use(p, n);
                                                    return 1;
                                                }))))
                        // Patron acts: credit an act to a player by hand.
                        .then(Commands.m_82127_("act")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("act", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // Same Patrons.act path as GaldorApi.act; the act
                                                    // name is passed as typed.
                                                    Patrons.act(EntityArgument.m_91474_(ctx, "player"),
                                                            StringArgumentType.getString(ctx, "act"));
                                                    return 1;
                                                }))))
                        // Step 2 -> 3: mark the Trial met.
                        .then(Commands.m_82127_("trial")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                            xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
                                            // Only a soul with a patron at exactly step 2 may move
                                            // on. No patron, step 1, or step 3 and above all get
                                            // this one message.
                                            if (s == null || s.patron.isEmpty() || s.patronStep != Patrons.SIGN) {
                                                ctx.getSource().m_81352_(Component.m_237113_("that character has not had a Sign, or is already past the Trial"));
                                                return 0;
                                            }
                                            // Sets step 3 only. Step 4, where GaldorApi.patron and
                                            // self start showing the god, is not reached here.
                                            s.patronStep = Patrons.TRIAL;
                                            Souls.changed(p);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Trial met; the Marking is theirs to accept at a shrine"), true);
                                            return 1;
                                        })))));
    }

    private static int self(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        // A missing soul and unsound data both give the nobody message and 0.
        if (s == null || !Data.sound()) {
            p.m_213846_(Component.m_237115_("auren_galdor.self.nobody").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        if (s.lineage.isEmpty()) {
            p.m_213846_(Component.m_237115_("auren_galdor.self.unchosen").m_130940_(ChatFormatting.GRAY));
        } else {
            // The lineage and stage become translation keys built from the raw values. For
            // example, lineage x at stage 2 uses auren_galdor.lineage.x and auren_galdor.stage.2.
            p.m_213846_(Component.m_237110_("auren_galdor.self.line",
                    Component.m_237115_("auren_galdor.lineage." + s.lineage),
                    Component.m_237115_("auren_galdor.stage." + s.stage)));
        }
        Data.God g = Data.gods.get(s.patron);
        // Uses the same step-4 threshold as GaldorApi.patron. An empty or unknown patron id finds
        // no god and skips the line.
        if (g != null && s.patronStep >= Patrons.MARKING) {
            p.m_213846_(Component.m_237110_("auren_galdor.self.patron", g.name, g.epithet));
        }
        if (!s.words.isEmpty()) {
            MutableComponent list = Component.m_237119_();
            boolean first = true;
            for (String w : s.words) {
                // The first word gets an empty separator and each later one ", ", so words a then
                // b read "a, b", each shown through its translation key.
                list = list.m_130946_(first ? "" : ", ").m_7220_(Component.m_237115_("auren_galdor.word." + w));
                first = false;
            }
            p.m_213846_(Component.m_237110_("auren_galdor.self.words", list));
        }
        return 1;
    }

    private static int choose(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        String lineage = StringArgumentType.getString(ctx, "lineage");
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        // Lineages switched off in config, unsound data, no soul, or an unknown id each return 0
        // with no message.
        if (!GaldorConfig.LINEAGES.get() || !Data.sound() || s == null || !Data.LINEAGES.contains(lineage)) return 0;
        // Players cannot change their own choice. Only admin set lineage can change it afterwards.
        if (!s.lineage.isEmpty()) {
            p.m_213846_(Component.m_237115_("auren_galdor.choose.done").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        s.lineage = lineage;
        Souls.changed(p);
        Souls.show(p);
        p.m_213846_(Component.m_237110_("auren_galdor.choose.ok", Component.m_237115_("auren_galdor.lineage." + lineage)));
        return 1;
    }

    private static int carve(CommandContext<CommandSourceStack> ctx, String binding) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // Words.carve decides the outcome; the player sees only the ok or no message.
        boolean ok = Words.carve(p, StringArgumentType.getString(ctx, "source"),
                StringArgumentType.getString(ctx, "shape"), binding);
        p.m_213846_(Component.m_237115_(ok ? "auren_galdor.carve.ok" : "auren_galdor.carve.no").m_130940_(ChatFormatting.GRAY));
        return ok ? 1 : 0;
    }

    private static int show(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        if (s == null) {
            ctx.getSource().m_81352_(Component.m_237113_("no active character"));
            return 0;
        }
        // Keeps every extra-data key starting with res:, strips the four-character prefix and
        // appends its integer value, each entry led by a space. For example, keys res:a=2 and
        // res:b=5 give " a=2 b=5".
        String resonance = s.more.m_128431_().stream().filter(k -> k.startsWith("res:"))
                .map(k -> k.substring(4) + "=" + s.more.m_128451_(k)).reduce("", (a, b) -> a + " " + b);
        // An empty lineage or patron prints as (none).
        ctx.getSource().m_288197_(() -> Component.m_237113_("lineage=" + (s.lineage.isEmpty() ? "(none)" : s.lineage)
                + " stage=" + s.stage + " omens=" + s.omens + " patron=" + (s.patron.isEmpty() ? "(none)" : s.patron)
                + " step=" + s.patronStep + " standing=" + s.patronStanding + " words=" + s.words
                + " resonance:" + resonance), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, String what) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        if (s == null) {
            ctx.getSource().m_81352_(Component.m_237113_("no active character"));
            return 0;
        }
        switch (what) {
            case "lineage" -> {
                String v = StringArgumentType.getString(ctx, "lineage");
                // Accepts a known lineage id or the word none, which clears the lineage to "".
                // Anything else returns 0 with no message.
                if (!Data.LINEAGES.contains(v) && !v.equals("none")) return 0;
                s.lineage = v.equals("none") ? "" : v;
                // Lineages.clear runs on every accepted change, including none.
                Lineages.clear(p);
            }
            // Stage here and step below are written as given within the argument bounds (0..6 and
            // 0..5), with none of the gates deepen enforces.
            case "stage" -> s.stage = IntegerArgumentType.getInteger(ctx, "n");
            case "patron" -> {
                String v = StringArgumentType.getString(ctx, "god");
                if (!Data.gods.containsKey(v) && !v.equals("none")) return 0;
                s.patron = v.equals("none") ? "" : v;
                // Clearing the patron resets the step to 0. Naming a new god keeps the current
                // step and standing.
                if (s.patron.isEmpty()) s.patronStep = 0;
            }
            case "step" -> s.patronStep = IntegerArgumentType.getInteger(ctx, "n");
            case "standing" -> s.patronStanding = IntegerArgumentType.getInteger(ctx, "n");
            case "word" -> {
                String w = StringArgumentType.getString(ctx, "word");
                if (!Words.isWord(w)) return 0;
                s.words.add(w);
            }
            // Every caller passes one of the names above, so these trees never reach the default
            // branch.
            default -> { }
        }
        // Every accepted edit ends here with the soul marked changed and the change reported to
        // the source.
        Souls.changed(p);
        ctx.getSource().m_288197_(() -> Component.m_237113_("set " + what + " for " + p.m_36316_().getName()), true);
        return 1;
    }
}
