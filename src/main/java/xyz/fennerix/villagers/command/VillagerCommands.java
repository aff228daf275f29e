/*
 * Builds the aurenvillagers command tree and runs its leaves against villager and player
 * arguments. info and hearts resolve one entity through villager(), then read or change the
 * VillagerLife attached to it. The children branches read the Children store under the player's
 * Keys.of key. Each leaf returns a count or 1 as the command's result, so children returns how
 * many children were listed and grow how many were grown.
 */
package xyz.fennerix.villagers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

import xyz.fennerix.villagers.life.Children;
import xyz.fennerix.villagers.life.Keys;
import xyz.fennerix.villagers.life.LifeCapability;
import xyz.fennerix.villagers.life.VillagerLife;

public final class VillagerCommands {
    private VillagerCommands() {}

    /**
     * Shared by two failures: a target that is not a Villager, and a Villager with no VillagerLife
     * attached, so both read the same to the caller.
     */
    private static final SimpleCommandExceptionType NOT_VILLAGER = new SimpleCommandExceptionType(
            Component.m_237115_("auren_villagers.cmd.not_villager"));

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires check on the root gates every branch below it, including the nested grow
        // and hearts paths.
        d.register(Commands.m_82127_("aurenvillagers")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("info")
                .then(Commands.m_82129_("villager", EntityArgument.m_91449_()).executes(VillagerCommands::info)))
            .then(Commands.m_82127_("children")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                    String key = Keys.of(p);
                    // Read once before listing, so every child is judged grown or young against
                    // the same moment, taken from the level the server's m_129783_ returns.
                    long now = p.f_8924_.m_129783_().m_46467_();
                    List<Children.Child> list = Children.get(p.f_8924_).of(key);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(key + " has " + list.size() + " child(ren): "
                            + list.stream().map(c -> c.name() + (c.female() ? " (f, " : " (m, ")
                                + (c.grown(now) ? "grown)" : "young)")).collect(Collectors.joining(", "))), false);
                    // An empty list returns 0 as the command result.
                    return list.size();
                }))
                .then(Commands.m_82127_("grow")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                        ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                        // growAll's return is only the count reported back. The loop below then
                        // looks up every child under the key, grown before or not, in every level.
                        int n = Children.get(p.f_8924_).growAll(Keys.of(p), p.f_8924_.m_129783_().m_46467_());
                        // children that are loaded in any level become adults in place
                        for (var c : Children.get(p.f_8924_).of(Keys.of(p))) {
                            for (ServerLevel level : p.f_8924_.m_129785_()) {
                                // A child not loaded in this level gives no Villager and is
                                // skipped here; one found in any level gets m_146762_(0).
                                var found = level.m_8791_(c.villager());
                                if (found instanceof Villager v) v.m_146762_(0);
                            }
                        }
                        ctx.getSource().m_288197_(() -> Component.m_237113_(n + " child(ren) are grown."), true);
                        return n;
                    }))))
            .then(Commands.m_82127_("hearts")
                .then(Commands.m_82129_("villager", EntityArgument.m_91449_())
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(-100, 100))
                            .executes(VillagerCommands::hearts))))));
    }

    private static Villager villager(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Exactly one entity is taken from the argument. Anything that is not a Villager, such as
        // a player or another mob, fails with NOT_VILLAGER.
        Entity e = EntityArgument.m_91452_(ctx, "villager");
        if (e instanceof Villager v) return v;
        throw NOT_VILLAGER.create();
    }

    private static int info(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Villager v = villager(ctx);
        VillagerLife life = LifeCapability.of(v).orElseThrow(NOT_VILLAGER::create);
        // A null spouseKey prints as a dash; otherwise the spouse's name is followed by its key in
        // brackets.
        String spouse = life.spouseKey() == null ? "-" : life.spouseName() + " (" + life.spouseKey() + ")";
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                        "%s | %s %s | spouse %s | %s", life.fullName(),
                        life.isFemale() ? "female" : "male", life.personality().key(), spouse,
                        life.save().m_128469_("relations"))), false);
        return 1;
    }

    private static int hearts(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Villager v = villager(ctx);
        ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
        // Brigadier has already held value to -100..100, so setHearts never gets a number outside
        // that range from this command.
        int value = IntegerArgumentType.getInteger(ctx, "value");
        VillagerLife life = LifeCapability.of(v).orElseThrow(NOT_VILLAGER::create);
        String key = Keys.of(p);
        life.setHearts(key, value);
        ctx.getSource().m_288197_(() -> Component.m_237113_(life.fullName() + " -> " + key + " = " + value), true);
        return 1;
    }
}
