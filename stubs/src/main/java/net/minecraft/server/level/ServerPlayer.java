/* Stand-in for Minecraft's ServerPlayer (1.20.1, SRG names): a logged-in player; what it is sent goes to the host, which prints it. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private boolean disconnected;
    /** connection: replaced when the player is placed through the player list with a connection. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_;
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(null, this);
    }

    /** setGameMode */
    public boolean m_143403_(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        return true;
    }

    /** hasPermissions: the server's permission level for this player. */
    public boolean m_20310_(int level) { return f_8924_.m_129944_(m_36316_()) >= level; }

    /** sendSystemMessage */
    @Override
    public void m_213846_(Component message) { host.Host.sent(this, message, false); }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** displayClientMessage: overlay true is the action bar. */
    public void m_5661_(Component message, boolean overlay) { host.Host.sent(this, message, overlay); }

    /** shouldInformAdmins */
    @Override
    public boolean m_6102_() { return true; }

    /** acceptsSuccess */
    @Override
    public boolean m_6999_() { return true; }

    /** acceptsFailure */
    @Override
    public boolean m_7028_() { return true; }

    /** getPermissionLevel */
    @Override
    protected int m_8088_() { return f_8924_.m_129944_(m_36316_()); }

    /** readAdditionalSaveData: the player's own data, then the level they were in (when it still exists). */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        net.minecraft.resources.ResourceLocation dimension = net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        ServerLevel level = dimension == null ? null
                : f_8924_.m_129880_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, dimension));
        if (level != null) setLevel(level);
    }

    /** addAdditionalSaveData: the player's own data and the level they are in. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
    }

    /** getRespawnPosition */
    public BlockPos m_8961_() { return respawnPosition; }

    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    /** teleportTo: into another level or within this one. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (from != level) {
            from.removePlayer(this);
            setLevel(level);
            level.addPlayer(this);
        }
        m_6034_(x, y, z);
    }

    /** setRespawnPosition */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? Level.f_46428_ : dimension;
        respawnPosition = pos;
    }

    /** setExperienceLevels */
    public void m_9174_(int levels) { f_36078_ = levels; }

    /** hasDisconnected */
    public boolean m_9232_() { return disconnected; }

    /** The host marks a player that logged out. */
    public void setDisconnected() { disconnected = true; }

    private net.minecraft.network.chat.Component tabListName;

    /** Forge: the name in the player list, as PlayerEvent.TabListNameFormat last made it (null: the plain name) */
    public net.minecraft.network.chat.Component getTabListDisplayName() { return tabListName; }

    /** Forge: asks PlayerEvent.TabListNameFormat for the player-list name again. */
    public void refreshTabListName() {
        var format = new net.minecraftforge.event.entity.player.PlayerEvent.TabListNameFormat(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(format);
        tabListName = format.getDisplayName();
    }

    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();


    /** getAdvancements */
    public net.minecraft.server.PlayerAdvancements m_8960_() { return advancements; }

    /** getIpAddress: the host's players play on this machine. */
    public String m_9239_() { return "127.0.0.1"; }
}
