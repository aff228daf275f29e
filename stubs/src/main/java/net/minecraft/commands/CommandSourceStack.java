/* Stand-in for Minecraft's CommandSourceStack (1.20.1, SRG names): a command's source with its place, level, permission level and entity. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Component displayName;
    private final Entity entity;
    /** ERROR_NOT_PLAYER */
    public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));
    private final ServerLevel level;
    private final int permissionLevel;
    private final Vec3 position;
    private final MinecraftServer server;
    private final CommandSource source;
    private final String textName;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
            Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** getPlayer: null when the source is no player. */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    /** sendSuccess: the source hears it. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // This stub ignores allowLogging, unlike Minecraft, which also tells operators and the
        // server log when it is true and the source informs admins.
        if (source.m_6999_()) source.m_213846_(message.get());
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** withSuppressedOutput: the same source, heard by no one. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(CommandSource.f_80164_, position, level, permissionLevel, textName, displayName, server, entity);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(source, position, this.level, level, textName, displayName, server, entity);
    }

    /** sendFailure: in red. */
    public void m_81352_(Component message) {
        if (source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /** getPosition */
    public Vec3 m_81371_() { return position; }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }

    /** getEntity */
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw f_81286_.create();
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getTextName */
    public String m_81368_() { return textName; }
}
