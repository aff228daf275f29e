/*
 * Drives the life of a crown-god boss. tetherFell finds a god's avatar and transform spawns a
 * CrownBoss in its place, linked to it by UUID. CrownBoss later calls withdrawn or thrownDown,
 * which find the avatar again through avatarOf and either restore it or remove it. thrownDown also
 * runs the chronicle, the audit log and ENDING_HOOKS. The petition rite stores its tether in
 * OwData. returns hands back items that CrownBoss parked in the "returns" section while their
 * owner was offline.
 */
package xyz.fennerix.auren.otherworld;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.show.Show;

/**
 * Crown-god bodies: turning a god's avatar into its boss, the boss withdrawing or
 * being thrown down, the petition rite, and returning items the boss took.
 */
public final class CrownBodies {
    private CrownBodies() {}

    /**
     * The boss kinds accepted by tetherFell; each matches a kind case in CrownBoss's damage and
     * tick logic.
     */
    public static final List<String> KINDS = List.of("vigilans", "famae", "aviditatis");
    /** The three endings; each is noted in the audit log when a crown god falls. */
    public static final List<String> ENDINGS = List.of("FURNACE", "WHEEL", "NORTH");
    /** The ending hooks fire when a crown god falls: (server, god id). */
    public static final List<BiConsumer<MinecraftServer, String>> ENDING_HOOKS = new CopyOnWriteArrayList<>();

    public static void register() {
        // Registers petition under the rite name "petition" so OwHooks can dispatch to it.
        OwHooks.RITE_EFFECTS.put("petition", CrownBodies::petition);
    }

    /** A tether fell: the first crown god with a visible avatar in this level takes its boss form. */
    public static void tetherFell(ServerLevel level, BlockPos at) {
        if (!Ow.on("gods.crown_bodies")) return;
        for (Godas.God god : Godas.gods()) {
            if (god.boss == null || god.boss.isEmpty()) continue;
            // Only gods whose Godas.abilities list is empty can take a boss form here.
            if (!Godas.abilities(level.m_7654_(), god).isEmpty()) continue;
            if (!KINDS.contains(god.boss)) continue;
            Entity avatar = null;
            for (Entity e : level.m_8583_()) {
                // The avatar is the first entity whose m_19880_ set holds "auren_god_<id>" and for
                // which m_20145_ is false.
                if (e != null && e.m_19880_().contains("auren_god_" + god.id) && !e.m_20145_()) { avatar = e; break; }
            }
            if (avatar == null) continue;
            transform(level, god, avatar);
            // Only the first matching god transforms per fallen tether.
            return;
        }
    }

    /** Spawns the god's boss at its avatar, hides the avatar and shows the change to players within 96 blocks. */
    static void transform(ServerLevel level, Godas.God god, Entity avatar) {
        // A boss of the same god already within 64 of the avatar's box stops a second one from
        // spawning.
        if (!level.m_6443_(CrownBoss.class, avatar.m_20191_().m_82400_(64), b -> b.god.equals(god.id)).isEmpty()) return;
        CrownBoss boss = OwContent.CROWN_BOSS.get().m_20615_(level);
        if (boss == null) return;
        // The boss takes the avatar's position and yaw, with its pitch set to 0.
        boss.m_7678_(avatar.m_20185_(), avatar.m_20186_(), avatar.m_20189_(), avatar.m_146908_(), 0);
        boss.setup(god.id, god.boss, god.name);
        // Stored so avatarOf can find the avatar again when the boss withdraws or falls.
        boss.avatar = avatar.m_20148_();
        boss.m_6593_(Component.m_237115_("crown.auren." + god.boss + ".folk"));
        // withdrawn reverses both of these calls with false.
        avatar.m_6842_(true);
        avatar.m_20331_(true);
        level.m_7967_(boss);
        for (ServerPlayer p : level.m_6907_()) {
            // Compared against 96 * 96, so the distance here is squared.
            if (p.m_20280_(avatar) < 96 * 96) {
                Show.cinematic(p, new ResourceLocation("auren", "crown_transform"), Map.of("god", god.name), false);
                Show.titleCard(p, "crown.auren." + god.boss, false);
            }
        }
        AurenAudit.line(level.m_7654_(), "crown god " + god.id + " takes its true form (" + god.boss + ")");
        OwHooks.chronicle(level.m_7654_(), "crown_god_transformed", "", god.id);
    }

    static Entity avatarOf(CrownBoss b) {
        // The lookup runs only in the boss's own level, and a boss with no avatar UUID yields
        // null.
        return b.avatar == null ? null : ((ServerLevel) b.m_9236_()).m_8791_(b.avatar);
    }

    static void withdrawn(CrownBoss b) {
        Entity av = avatarOf(b);
        if (av != null) { av.m_6842_(false); av.m_20331_(false); }
    }

    static void thrownDown(CrownBoss b) {
        ServerLevel level = (ServerLevel) b.m_9236_();
        MinecraftServer server = level.m_7654_();
        Entity av = avatarOf(b);
        // The avatar is removed for good here, unlike withdrawn, which restores it.
        if (av != null) av.m_146870_();
        Lines.Near near = Lines.felt(b.m_20185_(), b.m_20189_());
        if (near != null) Wyrd.turn(server, near.line().name, true, 120);
        Show.skySign(server, "crown_fallen", 0xFFD27A, 60);
        AurenAudit.line(server, "CROWN GOD THROWN DOWN " + b.god);
        // The caster is recorded only when m_21188_ is a ServerPlayer; any other source leaves an
        // empty string.
        String caster = b.m_21188_() instanceof ServerPlayer gp ? String.valueOf(AurenApi.characterId(gp)) : "";
        OwHooks.chronicle(server, "crown_god_fallen", caster, b.god);
        for (BiConsumer<MinecraftServer, String> hook : ENDING_HOOKS) hook.accept(server, b.god);
        // One audit line is written for each of the three ENDINGS, even when no hook is
        // registered.
        for (String ending : ENDINGS) AurenAudit.line(server, "ending hook " + ending + " heard: " + b.god + " has fallen");
    }

    /** The petition rite: a god within 12 blocks grants one of three effects, then either
     *  stains the petitioner or tethers them to itself. */
    static boolean petition(ServerPlayer p, BlockPos center, CompoundTag params, double grade, List<ServerPlayer> company) {
        if (!Ow.on("gods.crown_petitions")) return false;
        ServerLevel level = p.m_284548_();
        String god = Godas.godNear(level, center, 12);
        // Returning false leaves the rite effect unapplied, with no gift and no price.
        if (god == null) return false; // no god here, no petition to hear
        String id = String.valueOf(AurenApi.characterId(p));
        // The gift roll and the price roll below use different keys, "petition:" and
        // "petition.price:", for the same god and character.
        int pick = Rolls.roll(p.f_8924_, "petition:" + god, id, 3);
        // The value is truncated, and grades below 1 count as 1. For example, grade 0.5 gives 20
        // minutes, and grade 2.5 gives 50 minutes, which is 50 * 60 * 20 = 60000 ticks.
        int minutes = (int) (20 * Math.max(1, grade)); // a higher grade lengthens the gift
        switch (pick) {
            // pick 0, 1 and anything else choose three different effects with amplifiers 1, 0 and
            // 2.
            case 0 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, minutes * 60 * 20, 1));
            case 1 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, minutes * 60 * 20, 0));
            default -> p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, minutes * 60 * 20, 2));
        }
        // the price: a stain, or a tether to this god
        if (Rolls.roll(p.f_8924_, "petition.price:" + god, id, 2) == 0) {
            AurenApi.stain(p, 15.0);
        } else {
            CompoundTag ch = OwData.get(p.f_8924_).character(id);
            // This overwrites any earlier tether, so a character is tethered to at most one god.
            ch.m_128359_("tetheredTo", god);
            OwData.get(p.f_8924_).m_77762_();
        }
        AurenAudit.line(p.f_8924_, "petition to " + god + " by " + id + " gift=" + pick);
        OwHooks.chronicle(p.f_8924_, "petition", id, god);
        return true;
    }

    /** The god this character is tethered to, if any. */
    public static String tetheredTo(MinecraftServer server, String characterId) {
        return OwData.get(server).character(characterId).m_128461_("tetheredTo");
    }

    public static void returns(ServerPlayer p) {
        CompoundTag s = OwData.get(p.f_8924_).section("returns");
        // The section is read in the form CrownBoss.giveBack writes it: a list of compound tags
        // (type 10) under the player's UUID string.
        ListTag list = s.m_128437_(p.m_20148_().toString(), 10);
        if (list.isEmpty()) return;
        for (Tag t : list) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) t);
            // An item that does not fit in the inventory is dropped at the player instead.
            if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        }
        // The entry is removed only after every item has been handed back, and the data is then
        // saved at once.
        s.m_128473_(p.m_20148_().toString());
        OwData.get(p.f_8924_).force(p.f_8924_);
    }
}
