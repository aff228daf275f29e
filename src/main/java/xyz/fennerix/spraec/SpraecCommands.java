/*
 * Builds two command trees: /tongue, for a character to see and choose the tongues it speaks and
 * for staff to teach, strip or inspect them, and /spraec, for staff status, hear-all listening,
 * speaking horns, NPC throats and a diagnostic per player. Each executed node calls one static
 * handler. The handlers read the switches in SpraecConfig on every call, so a changed setting
 * applies without registering again. Tongue knowledge comes from Tongues, and choices that must
 * last live in SpraecData: the spoken and taught tongues are keyed by character id, and hear-all
 * is keyed by the player's id. Every refusal goes through fail and yields 0, and success yields 1
 * or a count.
 */
package xyz.fennerix.spraec;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.api.AurenApi;

public final class SpraecCommands {

    /**
     * Only static handlers live here, so nothing ever creates an instance.
     */
    private SpraecCommands() {
    }

    /** Tab-completes every tongue the server knows. */
    private static final SuggestionProvider<CommandSourceStack> ALL_TONGUES = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(
                    SpraecConfig.TONGUES.get() ? Tongues.all().stream().map(Tongues.Tongue::id) : Stream.empty(),
                    b);

    /** Tab-completes the tongues the speaker knows. */
    private static final SuggestionProvider<CommandSourceStack> MY_TONGUES = (ctx, b) -> {
        // The code allows for a source with no player behind it, and then nothing is suggested.
        ServerPlayer p = ctx.getSource().m_230896_();
        return SharedSuggestionProvider.m_82970_(
                p == null || !SpraecConfig.TONGUES.get() ? Set.<String>of() : Tongues.known(p).keySet(),
                b);
    };

    /**
     * Shared refusal for every /tongue handler while the tongues switch is off; the commands stay
     * registered and only their handlers refuse.
     */
    private static final String TONGUES_OFF =
            "The tongues are off here ([tongues] in config/auren-spraec.toml).";

    /**
     * The tongue arguments are greedy strings, so they take the rest of the line and a name with
     * spaces in it still arrives whole; the bare /tongue shows the caller's own tongues.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("tongue")
                .executes(ctx -> show(ctx.getSource(), ctx.getSource().m_81375_(), true))
                // staff teach and strip tongues by hand
                .then(Commands.m_82127_("teach")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("tongue", StringArgumentType.greedyString())
                                        .suggests(ALL_TONGUES)
                                        .executes(ctx -> teach(ctx, true)))))
                .then(Commands.m_82127_("forget")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("tongue", StringArgumentType.greedyString())
                                        .suggests(ALL_TONGUES)
                                        .executes(ctx -> teach(ctx, false)))))
                .then(Commands.m_82127_("of")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> show(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player"), false))))
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .suggests(MY_TONGUES)
                        .executes(SpraecCommands::choose)));

        // The permission check sits on the root, so every /spraec subcommand, the test branch
        // included, inherits it.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("spraec")
                .requires(s -> s.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> {
                            // Whatever load reports, success or not, is echoed to the caller, and
                            // the command always yields 1.
                            String msg = Tongues.load();
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("tongues.json: " + msg), true);
                            return 1;
                        }))
                // who hears everything: every line, marked with how far off it was
                .then(Commands.m_82127_("hearall")
                        .executes(ctx -> hearAll(ctx.getSource(), null))
                        .then(Commands.m_82127_("on").executes(ctx -> hearAll(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> hearAll(ctx.getSource(), false))))
                // speaking horns and NPC throats (Simple Voice Chat), staff only
                .then(Commands.m_82127_("horn")
                        .then(Commands.m_82127_("give")
                                .executes(ctx -> horn(ctx.getSource(),
                                        List.of(ctx.getSource().m_81375_())))
                                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                        .executes(ctx -> horn(ctx.getSource(),
                                                EntityArgument.m_91477_(ctx, "players"))))))
                .then(Commands.m_82127_("throat")
                        .executes(ctx -> throatStatus(ctx.getSource()))
                        .then(Commands.m_82127_("off").executes(ctx -> throatOff(ctx.getSource())))
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                .executes(ctx -> throat(ctx.getSource(),
                                        EntityArgument.m_91452_(ctx, "entity")))))
                .then(Commands.m_82127_("who")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> who(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // TEST is read once, here, so the test branch exists only if it was set when commands were
        // registered; frames is held to 1..500, and whisper counts as false when omitted.
        if (AurenSpraec.TEST) {
            root.then(Commands.m_82127_("test")
                    .then(Commands.m_82127_("mic")
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .then(Commands.m_82129_("frames", IntegerArgumentType.integer(1, 500))
                                            .executes(ctx -> testMic(ctx, false))
                                            .then(Commands.m_82129_("whisper", BoolArgumentType.bool())
                                                    .executes(ctx -> testMic(ctx,
                                                            BoolArgumentType.getBool(ctx, "whisper")))))))
                    .then(Commands.m_82127_("heard")
                            .executes(ctx -> {
                                // Each heard line is both echoed to the caller and logged, so a
                                // test run leaves a record in the server log as well.
                                for (String line : VoiceHook.heard(ctx.getSource().m_81377_())) {
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("TEST " + line), false);
                                    AurenSpraec.LOG.info("TEST {}", line);
                                }
                                return 1;
                            })));
        }
        // The root is registered only after the optional test branch is attached, so that the
        // branch is part of the registered tree.
        dispatcher.register(root);
    }

    // ---------------------------------------------------------------- tongue

    private static int show(CommandSourceStack src, ServerPlayer p, boolean own) {
        // Checked before the character lookup, so a server with tongues off never reports anything
        // about characters.
        if (!SpraecConfig.TONGUES.get()) {
            return fail(src, TONGUES_OFF);
        }
        // own switches the wording between second person ("You speak") and the target's display
        // name ("X speaks").
        String who = own ? "You" : p.m_5446_().getString();
        // Tongues belong to characters, so without a character there is nothing to list; this case
        // is refused rather than shown as "no tongue".
        if (AurenApi.characterId(p) == null) {
            return fail(src, own ? "Take up a character first: tongues belong to characters."
                    : who + " has no character taken up.");
        }
        // Keys are tongue ids, and each value is the source printed in parentheses after the
        // tongue's name, the same text the forget refusal names as where a tongue came from.
        Map<String, String> known = Tongues.known(p);
        Tongues.Tongue now = Tongues.speaking(p);

        // Knowing no tongue is not an error: the player speaks plainly and the command still
        // yields 1.
        if (known.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    who + (own ? " know" : " knows") + " no tongue, and so speak"
                            + (own ? "" : "s") + " plainly: everyone understands.").m_130940_(ChatFormatting.GRAY),
                    false);
            return 1;
        }
        String list = known.entrySet().stream()
                .map(e -> nameOf(e.getKey()) + " (" + e.getValue() + ")")
                .collect(Collectors.joining(", "));
        // A null current tongue is shown as "plainly"; the hint to change is offered only to the
        // caller and only with two or more known, since with one there is nothing to switch to.
        src.m_288197_(() -> Component.m_237113_(who + (own ? " speak " : " speaks "))
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(now == null ? "plainly" : now.name())
                        .m_130940_(ChatFormatting.DARK_AQUA))
                .m_7220_(Component.m_237113_(". Known: " + list + "."
                        + (own && known.size() > 1 ? " /tongue <name> to change." : ""))
                        .m_130940_(ChatFormatting.GRAY)),
                false);
        // Yields the number of known tongues, e.g. 3 for three known, rather than a flat 1.
        return known.size();
    }

    /**
     * Sets the caller's spoken tongue after three checks in order: the caller has a character, the
     * typed name resolves through Tongues.find, and the character knows that tongue's id.
     */
    private static int choose(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        if (!SpraecConfig.TONGUES.get()) {
            return fail(src, TONGUES_OFF);
        }
        ServerPlayer p = src.m_81375_();
        String id = AurenApi.characterId(p);
        if (id == null) {
            return fail(src, "Take up a character first: tongues belong to characters.");
        }
        Tongues.Tongue t = Tongues.find(StringArgumentType.getString(ctx, "name"));
        if (t == null) {
            // Both refusals list what the player does know, so the player can retry with a valid
            // name.
            return fail(src, "There is no such tongue. You know: " + knownList(p) + ".");
        }
        if (!Tongues.knows(p, t.id())) {
            return fail(src, "You do not know " + t.name() + ". You know: " + knownList(p) + ".");
        }
        // The choice is stored under the character id, not the player, so each character keeps its
        // own spoken tongue.
        SpraecData data = SpraecData.get(src.m_81377_());
        data.speaking.put(id, t.id());
        // Every change to data in this class is followed by this call.
        data.m_77762_();
        src.m_288197_(() -> Component.m_237113_("You speak " + t.name() + " now.")
                .m_130940_(ChatFormatting.DARK_AQUA), false);
        return 1;
    }

    /**
     * One handler serves teach and forget; the flag picks the branch once the shared checks for
     * the tongues switch, a character and a resolvable tongue have passed.
     */
    private static int teach(CommandContext<CommandSourceStack> ctx, boolean teach)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        if (!SpraecConfig.TONGUES.get()) {
            return fail(src, TONGUES_OFF);
        }
        ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
        String id = AurenApi.characterId(p);
        String who = p.m_5446_().getString();
        if (id == null) {
            return fail(src, who + " has no character taken up: tongues are taught to characters.");
        }
        Tongues.Tongue t = Tongues.find(StringArgumentType.getString(ctx, "tongue"));
        if (t == null) {
            // An unknown name is answered with every tongue id the server has, so staff see what
            // they could have typed.
            return fail(src, "There is no such tongue: "
                    + Tongues.all().stream().map(Tongues.Tongue::id).collect(Collectors.joining(", ")) + ".");
        }
        SpraecData data = SpraecData.get(src.m_81377_());
        // from is null only when the player knows the tongue by no route at all; both branches
        // decide on it before touching data.
        String from = Tongues.known(p).get(t.id());

        if (teach) {
            // Teaching is refused whenever the tongue is already known, by any route, so a tongue
            // known from tongues.json is never added to taught as well.
            if (from != null) {
                return fail(src, who + " already knows " + t.name() + " (" + from + ").");
            }
            // The set is created on first teaching for a character and keeps the order in which
            // tongues were taught.
            data.taught.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(t.id());
            data.m_77762_();
            AurenSpraec.LOG.info("[tongues] {} taught {} ({} {}) {}",
                    src.m_81368_(), who, p.m_36316_().getName(), id, t.id());
            // Only teaching tells the learner directly; forgetting reports to the staff member
            // alone.
            p.m_213846_(Component.m_237113_("You have learned " + t.name() + ".")
                    .m_130940_(ChatFormatting.DARK_AQUA));
            src.m_288197_(() -> Component.m_237113_(who + " knows " + t.name() + " now."), true);
        } else {
            if (from == null) {
                return fail(src, who + " does not know " + t.name() + ".");
            }
            // only strip what was taught by hand; other tongues come from tongues.json
            if (!data.taught(id).contains(t.id())) {
                return fail(src, who + " knows " + t.name() + " from " + from
                        + ", not by teaching; change tongues.json for that.");
            }
            // The contains check above has already passed, so the character has a taught entry to
            // remove from.
            data.taught.get(id).remove(t.id());
            // A character's set is dropped once empty, so taught never holds an empty entry.
            if (data.taught.get(id).isEmpty()) {
                data.taught.remove(id);
            }
            data.m_77762_();
            AurenSpraec.LOG.info("[tongues] {} made {} ({} {}) forget {}",
                    src.m_81368_(), who, p.m_36316_().getName(), id, t.id());
            src.m_288197_(() -> Component.m_237113_(
                    who + " no longer knows " + t.name() + "."), true);
        }
        return 1;
    }

    /**
     * Names are listed in the order known returns them, and "none" stands in for an empty map so
     * the refusal message still reads as a sentence.
     */
    private static String knownList(ServerPlayer p) {
        Map<String, String> known = Tongues.known(p);
        return known.isEmpty() ? "none" : known.keySet().stream()
                .map(SpraecCommands::nameOf).collect(Collectors.joining(", "));
    }

    /**
     * An id that Tongues.get does not resolve is shown as the bare id rather than dropped.
     */
    private static String nameOf(String id) {
        Tongues.Tongue t = Tongues.get(id);
        return t == null ? id : t.name();
    }

    // ---------------------------------------------------------------- spraec

    private static int status(CommandSourceStack src) {
        // Listeners are shown by player name when the lookup finds them, and otherwise by the raw
        // id, so no entry in hearAll is hidden.
        SpraecData data = SpraecData.get(src.m_81377_());
        String hearing = data.hearAll.stream()
                .map(id -> {
                    ServerPlayer p = src.m_81377_().m_6846_().m_11259_(id);
                    return p == null ? id.toString() : p.m_36316_().getName();
                })
                .collect(Collectors.joining(", "));

        // Ranges are rounded to whole blocks, e.g. a horn range of 96.0 shows as 96; voice chat is
        // reported as ready, present but not started, or absent.
        src.m_288197_(() -> Component.m_237113_("Auren Spraec: local "
                + on(SpraecConfig.LOCAL.get())
                + " (say " + SpraecConfig.SAY.get() + ", shout " + SpraecConfig.SHOUT.get()
                + ", whisper " + SpraecConfig.WHISPER.get() + "); tongues "
                + on(SpraecConfig.TONGUES.get())
                + "; horn " + on(SpraecConfig.HORN.get())
                + " (" + Math.round(SpraecConfig.HORN_RANGE.get()) + "); throat "
                + on(SpraecConfig.THROAT.get())
                + " (" + Math.round(SpraecConfig.THROAT_RANGE.get()) + "); voicechat "
                + (VoiceHook.ready() ? "ready" : VoiceHook.present() ? "loaded, not started" : "absent")
                + "; hearing all: " + (hearing.isEmpty() ? "nobody" : hearing)), false);
        return 1;
    }

    /**
     * A null want only reports the current state, yielding 1 when the player hears all and 0 when
     * not; true or false sets it.
     */
    private static int hearAll(CommandSourceStack src, Boolean want) throws CommandSyntaxException {
        ServerPlayer p = src.m_81375_();
        SpraecData data = SpraecData.get(src.m_81377_());
        boolean now = data.hearAll.contains(p.m_20148_());
        if (want == null) {
            src.m_288197_(() -> Component.m_237113_(
                    "You hear " + (now ? "every line, wherever it is said."
                            : "only what is near you.")), false);
            return now ? 1 : 0;
        }
        // The local switch is checked only when setting, so the query still works with local chat
        // off, but neither on nor off can be set then.
        if (!SpraecConfig.LOCAL.get()) {
            return fail(src, "Local chat is off ([local] in config/auren-spraec.toml)"
                    + ": everyone already hears every line.");
        }
        // Adding or removing from the set is the same whether or not the player was already in it,
        // so repeating on or off just repeats the message.
        if (want) {
            data.hearAll.add(p.m_20148_());
        } else {
            data.hearAll.remove(p.m_20148_());
        }
        data.m_77762_();
        AurenSpraec.LOG.info("[chat] {} hears {}", p.m_36316_().getName(),
                want ? "everything" : "only what is near");
        src.m_288197_(() -> Component.m_237113_(want
                ? "You hear every line now, marked with how far off it was said."
                : "You hear only what is near you now."), false);
        return 1;
    }

    /**
     * Gives each listed player a fresh horn from Horn.make and yields the number of players, e.g.
     * 3 for a selector matching three.
     */
    private static int horn(CommandSourceStack src, Collection<ServerPlayer> players) {
        if (!SpraecConfig.HORN.get()) {
            return fail(src, "The speaking horn is off (horn in [voice], config/auren-spraec.toml).");
        }
        for (ServerPlayer p : players) {
            ItemStack horn = Horn.make();
            if (!p.m_36356_(horn)) {
                // inventory full: drop it at their feet
                p.m_36176_(horn, false);
            }
        }
        AurenSpraec.LOG.info("[voice] {} gave a speaking horn to {}",
                src.m_81368_(), players.stream().map(p -> p.m_36316_().getName()).collect(Collectors.joining(", ")));
        // Horns are handed out even without voice chat; the message only warns that they carry
        // nothing then.
        src.m_288197_(() -> Component.m_237113_("Gave a speaking horn to " + players.size()
                + (players.size() == 1 ? " player." : " players.")
                + (VoiceHook.present() ? "" : " Simple Voice Chat is not on this server, so it carries nothing.")),
                true);
        return players.size();
    }

    /**
     * The staff member must be the source, since the throat is tied to the caller.
     */
    private static int throat(CommandSourceStack src, Entity body)
            throws CommandSyntaxException {
        ServerPlayer staff = src.m_81375_();
        if (!SpraecConfig.THROAT.get()) {
            return fail(src, "Throats are off (throat in [voice], config/auren-spraec.toml).");
        }
        // The hook supplies the reply itself; success is judged afterwards by asking whether the
        // caller now has a throat, not from that reply.
        Component answer = VoiceHook.throat(staff, body);
        src.m_288197_(() -> answer, false);
        // 0 when no throat was taken up
        return VoiceHook.throatOf(staff.m_20148_()) == null ? 0 : 1;
    }

    private static int throatOff(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer staff = src.m_81375_();
        // throatOff reports whether there was a throat to release; false becomes a refusal.
        if (!VoiceHook.throatOff(staff)) {
            return fail(src, "Your voice is already your own.");
        }
        src.m_288197_(() -> Component.m_237113_("Your voice is your own again."), false);
        return 1;
    }

    private static int throatStatus(CommandSourceStack src)
            throws CommandSyntaxException {
        // Yields 1 while speaking through a throat and 0 otherwise, so the result can be tested.
        String t = VoiceHook.throatOf(src.m_81375_().m_20148_());
        src.m_288197_(() -> Component.m_237113_(
                t == null ? "Your voice is your own." : "You speak through " + t + "."), false);
        return t == null ? 0 : 1;
    }

    /**
     * Builds one diagnostic line for staff; the tongue part appears only while tongues are on, and
     * known tongues print as id=source.
     */
    private static int who(CommandSourceStack src, ServerPlayer p) {
        String id = AurenApi.characterId(p);
        StringBuilder out = new StringBuilder(p.m_36316_().getName())
                .append(": character ").append(id == null ? "none" : id);
        if (SpraecConfig.TONGUES.get()) {
            Tongues.Tongue now = Tongues.speaking(p);
            out.append("; speaks ").append(now == null ? "plainly" : now.id())
                    .append("; knows ");
            Map<String, String> known = Tongues.known(p);
            out.append(known.isEmpty() ? "none"
                    : known.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                            .collect(Collectors.joining(", ")));
        }
        // Two separate checks: whether the player holds a horn, by Horn.held, and whether the
        // voice hook counts them as carrying one, by holdsHorn.
        out.append("; horn in hand ").append(Horn.held(p) ? "yes" : "no")
                .append(", carrying ").append(VoiceHook.holdsHorn(p.m_20148_()) ? "yes" : "no");
        out.append("; hears all ")
                .append(SpraecData.get(src.m_81377_()).hearAll.contains(p.m_20148_()) ? "yes" : "no");
        String t = VoiceHook.throatOf(p.m_20148_());
        out.append("; throat ").append(t == null ? "none" : t);
        src.m_288197_(() -> Component.m_237113_(out.toString()), false);
        return 1;
    }

    /** Test only: feeds {@code frames} frames into the player's mic and reports the result. */
    private static int testMic(CommandContext<CommandSourceStack> ctx, boolean whisper)
            throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
        // frames has already been held to 1..500 by the argument type.
        int frames = IntegerArgumentType.getInteger(ctx, "frames");
        String result;
        // Both reflection and runtime failures become a "failed:" result, so a broken test still
        // answers and still yields 1.
        try {
            result = VoiceHook.inject(p, frames, whisper);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // report the failure instead of throwing
            result = "failed: " + e;
        }
        // The lambda below needs an effectively final value, and result is assigned on two paths.
        String r = result;
        AurenSpraec.LOG.info("TEST mic {}: {}", p.m_36316_().getName(), r);
        ctx.getSource().m_288197_(() -> Component.m_237113_("TEST mic " + r), false);
        return 1;
    }

    private static String on(boolean b) {
        // The upper-case ON stands out from the lower-case off in the status line.
        return b ? "ON" : "off";
    }

    /**
     * Sends msg to the source and yields 0, so each handler refuses with a single return.
     */
    private static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
