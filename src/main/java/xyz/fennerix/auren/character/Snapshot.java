/*
 * Turns an online player's swappable state into one CompoundTag per character and writes such a
 * tag back onto the player, so the player can switch between characters. A switch is expected to
 * run capture for the outgoing character, then clear, then apply with the incoming character's
 * tag, or firstSpawn for a new one. Config flags decide whether the ender chest and position are
 * swapped; when they are not, capture copies the previous snapshot's entry so it is not lost, and
 * clear and apply leave the live value alone. ExtraInventories is called at every stage, so
 * inventories from other mods follow the same path. unknownItems and itemCount only read a stored
 * tag and never touch a player.
 */
package xyz.fennerix.auren.character;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.compat.ExtraInventories;

/**
 * Captures and restores a player's <em>state</em> — inventory, ender chest, XP, food, health,
 * effects, position — as a vanilla-style {@link CompoundTag}.
 *
 * <p>Restoration is a direct edit of the loaded {@link ServerPlayer}. Position is restored against
 * the dimension recorded at capture time; if that dimension no longer exists, the player stays where
 * they are.
 */
public final class Snapshot {

    /** Version of the snapshot's own shape, bumped when fields are renamed/removed (additions are fine). */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Tag keys shared by capture, apply, unknownItems and itemCount; renaming one stops stored
     * snapshots from being read under the new name.
     */
    private static final String INVENTORY = "Inventory";
    private static final String SELECTED = "SelectedItemSlot";
    private static final String ENDER = "EnderItems";
    private static final String POSITION = "Position";
    private static final String EFFECTS = "ActiveEffects";

    private Snapshot() {}

    /**
     * Captures {@code player} into a snapshot for {@code characterId}. Fields the config says not to
     * swap are carried over from {@code previous} instead.
     *
     * @param previous the character's previous snapshot, or {@code null} if there is none
     */
    public static CompoundTag capture(ServerPlayer player, String characterId,
                                      @Nullable CompoundTag previous, long nowEpoch) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("schemaVersion", SCHEMA_VERSION);
        tag.m_128356_("savedAtEpoch", nowEpoch);
        // DataVersion records AurenCharacterData.currentDataVersion(), while schemaVersion covers
        // only this tag's own layout.
        tag.m_128405_("DataVersion", AurenCharacterData.currentDataVersion());
        tag.m_128359_("characterId", characterId);
        tag.m_128359_("playerName", player.m_36316_().getName());

        // Inventory always swaps — there is no config that turns it off.
        Inventory inventory = player.m_150109_();
        tag.m_128365_(INVENTORY, inventory.m_36026_(new ListTag()));
        // The slot is stored as-is; apply clamps it to the hotbar range 0–8.
        tag.m_128405_(SELECTED, inventory.f_35977_);

        if (AurenConfig.swapEnderChest()) {
            tag.m_128365_(ENDER, player.m_36327_().m_7927_());
        } else {
            // With ender-chest swapping off, the live chest belongs to no character, so the
            // previous snapshot's entry is kept; with no previous snapshot the key is simply
            // absent.
            carryOver(tag, previous, ENDER);
        }

        tag.m_128405_("XpLevel", player.f_36078_);
        tag.m_128350_("XpP", player.f_36080_);
        tag.m_128405_("XpTotal", player.f_36079_);
        // Health/absorption/food have no per-feature toggle.
        tag.m_128350_("Health", player.m_21223_());
        tag.m_128350_("AbsorptionAmount", player.m_6103_());
        CompoundTag food = new CompoundTag();
        player.m_36324_().m_38719_(food);
        tag.m_128365_("Food", food);

        // Each effect becomes its own compound; apply skips any entry that does not load back into
        // an effect.
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : player.m_21220_()) {
            effects.add(effect.m_19555_(new CompoundTag()));
        }
        tag.m_128365_(EFFECTS, effects);

        if (AurenConfig.swapPosition()) {
            CompoundTag pos = new CompoundTag();
            // The dimension is stored as its id string and resolved back by apply; coordinates are
            // doubles, yaw and pitch floats.
            pos.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
            pos.m_128347_("X", player.m_20185_());
            pos.m_128347_("Y", player.m_20186_());
            pos.m_128347_("Z", player.m_20189_());
            pos.m_128350_("Yaw", player.m_146908_());
            pos.m_128350_("Pitch", player.m_146909_());
            tag.m_128365_(POSITION, pos);
        } else {
            // Same carry-over rule as the ender chest: keep the previous position, or write none.
            carryOver(tag, previous, POSITION);
        }

        // Inventories added by other mods.
        ExtraInventories.capture(player, tag, previous);

        return tag;
    }

    /**
     * Nothing is written when previous is null or lacks the key, so the new snapshot has no entry
     * and apply leaves that part of the player as it is.
     */
    private static void carryOver(CompoundTag into, @Nullable CompoundTag previous, String key) {
        if (previous != null && previous.m_128441_(key)) {
            into.m_128365_(key, previous.m_128423_(key).m_6426_());
        }
    }

    /** Empties everything that is swapped before a character's own state is applied. */
    public static void clear(ServerPlayer player) {
        // The inventory and extra inventories are always emptied, the ender chest only when it is
        // swapped, matching what capture saved.
        player.m_150109_().m_6211_();
        if (AurenConfig.swapEnderChest()) {
            player.m_36327_().m_6211_();
        }
        ExtraInventories.clear(player);
        player.m_21219_(); // active effects
        // Experience is zeroed here so apply starts from a blank value.
        player.f_36080_ = 0.0F;
        player.f_36079_ = 0;
        player.m_9174_(0);
        player.m_7911_(0.0F);
        player.m_20095_();
        player.m_20301_(player.m_6062_());
        player.m_146917_(0);
        // Fall distance is reset, as after the teleport in apply, so the incoming character does
        // not inherit the outgoing one's fall.
        player.f_19789_ = 0.0F;
    }

    /**
     * Writes {@code tag} onto the online {@code player}. This is a direct edit, not a data file load.
     */
    public static void apply(ServerPlayer player, CompoundTag tag) {
        // The server is needed only to look up the saved dimension.
        MinecraftServer server = player.f_8924_;

        // Type 10 is the NBT compound type, so only compound entries are read; a missing key
        // yields an empty list and no effects.
        for (Tag t : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) t);
            if (effect != null) {
                player.m_7292_(effect);
            }
        }

        Inventory inventory = player.m_150109_();
        // A missing inventory key yields an empty list.
        inventory.m_36035_(tag.m_128437_(INVENTORY, 10));
        // Worked clamp: stored 12 becomes 8, stored -3 becomes 0, and a missing key reads as 0.
        inventory.f_35977_ = Math.max(0, Math.min(8, tag.m_128451_(SELECTED)));
        // Tell the client which hotbar slot is now selected.
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(inventory.f_35977_));

        // Type 9 is the NBT list type. If swapping is on but the tag has no chest, the chest stays
        // as clear left it, which is empty.
        if (AurenConfig.swapEnderChest() && tag.m_128425_(ENDER, 9)) {
            player.m_36327_().m_7797_(tag.m_128437_(ENDER, 10));
        }

        ExtraInventories.apply(player, tag);

        // Progress and total are written directly into fields, and the level is set through a
        // call.
        player.f_36080_ = tag.m_128457_("XpP");
        player.f_36079_ = tag.m_128451_("XpTotal");
        player.m_9174_(tag.m_128451_("XpLevel"));

        player.m_36324_().m_38715_(tag.m_128469_("Food"));
        player.m_7911_(tag.m_128457_("AbsorptionAmount"));

        // Floor at half a heart: a character saved at 0 must not rejoin dead. If the current max
        // health cut the stored value down, set it again after the next tick, capped at the max then.
        float health = Math.max(1.0F, tag.m_128457_("Health"));
        // Worked example: a stored 0 becomes 1.0. A stored 30 with a current max of 20 reads back
        // as 20, so 30 > 20 schedules a retry that sets min(30, the max at that time).
        player.m_21153_(health);
        if (health > player.m_21223_()) {
            AurenServer.afterNextTick(() -> {
                // The deferred set runs only while both checks on the player still hold at that
                // tick.
                if (player.m_6084_() && !player.m_9232_()) {
                    player.m_21153_(Math.min(health, player.m_21233_()));
                }
            });
        }

        // Tell the client now, rather than letting it keep showing the previous character's bar until
        // something else happens to sync it.
        player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
                player.m_21223_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_()));

        // Position needs swapping on and a compound entry; carried-over or missing positions leave
        // the player in place.
        if (AurenConfig.swapPosition() && tag.m_128425_(POSITION, 10)) {
            CompoundTag pos = tag.m_128469_(POSITION);
            // A malformed id parses to null, so a bad string and an unregistered level both end in
            // the warning branch.
            ResourceLocation dim = ResourceLocation.m_135820_(pos.m_128461_("Dimension"));
            ServerLevel level = dim == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
            if (level == null) {
                // The dimension is gone. Keep the player where they are.
                AurenMod.LOG.warn("Auren: {}'s saved dimension {} does not exist; leaving them where they stand",
                        player.m_36316_().getName(), pos.m_128461_("Dimension"));
            } else {
                player.m_8999_(level, pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"),
                        pos.m_128457_("Yaw"), pos.m_128457_("Pitch"));
                // The teleport must not deal fall damage on arrival.
                player.f_19789_ = 0.0F;
            }
        }

        player.f_36095_.m_38946_();
    }

    /** Sets full health and food for a newly spawned character. */
    public static void firstSpawn(ServerPlayer player) {
        // Food is fixed at 20 and 5.0, and the packet sends the same numbers, so change them
        // together.
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.m_36324_().m_150378_(0.0F);
        player.f_8906_.m_9829_(new ClientboundSetHealthPacket(player.m_21223_(), 20, 5.0F));
        player.f_36095_.m_38946_();
    }

    /**
     * Item ids in the snapshot that this modpack no longer registers.
     */
    public static List<String> unknownItems(CompoundTag tag) {
        // A LinkedHashSet lists each id once, in first-seen order; an id found in three slots
        // appears once.
        Set<String> unknown = new LinkedHashSet<>();
        scan(tag.m_128437_(INVENTORY, 10), unknown);
        // The ender chest is checked only when it is swapped, the same rule capture and apply
        // follow.
        if (AurenConfig.swapEnderChest()) {
            scan(tag.m_128437_(ENDER, 10), unknown);
        }
        unknown.addAll(ExtraInventories.unknownItems(tag));
        return new ArrayList<>(unknown);
    }

    /**
     * Non-compound entries are ignored; an entry whose id does not parse or is not registered is
     * reported, and a blank id is shown as "(no id)".
     */
    public static void scan(ListTag list, Set<String> unknown) {
        for (Tag t : list) {
            if (t instanceof CompoundTag stack) {
                String id = stack.m_128461_("id");
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) {
                    unknown.add(id.isEmpty() ? "(no id)" : id);
                }
            }
        }
    }

    /** Number of item stacks held in a snapshot. */
    public static int itemCount(CompoundTag tag) {
        // Counts list entries, which are stacks and not items; the ender list is counted whenever
        // present, whatever the config.
        return tag.m_128437_(INVENTORY, 10).size()
                + tag.m_128437_(ENDER, 10).size()
                + ExtraInventories.itemCount(tag);
    }
}
