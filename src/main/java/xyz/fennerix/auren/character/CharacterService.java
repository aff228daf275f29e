/*
 * Moves a player between roster characters by keeping each character's belongings as a snapshot in
 * a server-wide character store, while a marker in the player's own persistent data records whose
 * belongings they carry. Queries read that store through data(), which is null while no server is
 * running. reconcile lines the store up with the marker and must run before anything reads the
 * active id. switchTo and applyPendingRestore both capture what the player carries and get it
 * saved before they clear and apply, and both finish with makeDurable. The roster cache supplies
 * the characters and the identity tags the store keeps for display names.
 */
package xyz.fennerix.auren.character;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.body.Bodies;
import xyz.fennerix.auren.census.LookService;
import xyz.fennerix.auren.compat.ExtraInventories;
import xyz.fennerix.auren.display.DisplayNames;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.roster.AurenRosterCache;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterEvents;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.util.Chat;
import xyz.fennerix.auren.yrfe.Yrfe;

/**
 * The character switch protocol. The whole contract is in {@link #switchTo(ServerPlayer, String)}:
 *
 * <ol>
 *   <li>checks (roster membership, dead, cooldown, store health),</li>
 *   <li>snapshot the outgoing character into the store,</li>
 *   <li>write the store to disk and write a named backup file,</li>
 *   <li>only then clear the player and restore the target (or give starting kits).</li>
 * </ol>
 *
 * Under any save failure the switch is <b>refused</b>; the player is never touched. A failure
 * after the player was touched rolls them back onto the saved outgoing snapshot.
 */
public final class CharacterService {
    /** Snapshot key for belongings carried while the player has no active character. */
    public static final String UNASSIGNED = "__unassigned__";

    /** Persistent-data marker: which character's belongings this player currently carries. */
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Key inside the PlayerPersisted compound whose string value is the carried character's id;
     * when the key is absent the player carries no character's belongings.
     */
    private static final String MARKER = "auren:active";

    /**
     * Only static methods; the class is never instantiated.
     */
    private CharacterService() {
    }

    /**
     * Test-only fault injection: when set
     * ({@code -Dauren.test.failSwitchStep=bookkeeping|persist|clear|restore}), the switch fails at
     * that step, so the abort and rollback paths can be exercised end to end. Never set in
     * production.
     */
    private static final String FAIL_STEP = System.getProperty("auren.test.failSwitchStep", "");

    // ================================================================= queries

    @Nullable
    public static AurenCharacterData data() {
        // Null whenever no server is running, so every public caller below checks for null before
        // using the store.
        MinecraftServer server = AurenServer.server();
        return server == null ? null : AurenCharacterData.get(server);
    }

    /** The id of that player's active character, if any. */
    public static Optional<String> activeCharacterId(UUID player) {
        // Empty both when no server is running and when the store has no active character for that
        // player.
        AurenCharacterData data = data();
        return data == null ? Optional.empty() : data.activeCharacterId(player);
    }

    public static long cooldownRemainingSeconds(ServerPlayer player) {
        return cooldownRemainingSeconds(player.m_20148_());
    }

    /**
     * A player with no recorded switch, or a call with no server running, always gets 0 and may
     * switch at once.
     */
    public static long cooldownRemainingSeconds(UUID player) {
        AurenCharacterData data = data();
        if (data == null) {
            return 0L;
        }
        Optional<Long> last = data.lastSwitchEpochSeconds(player);
        if (last.isEmpty()) {
            return 0L;
        }
        // Example: last switch at 1000, a cooldown of 300 and now 1100 give 1000 + 300 - 1100 =
        // 200 seconds; Math.max holds the result at 0 once the cooldown has run out.
        return Math.max(0, last.get() + AurenConfig.switchCooldownSeconds() - RosterService.nowSeconds());
    }

    // ============================================================ the marker

    /**
     * The persistent-data marker: the one thing inside the player file that says whose belongings
     * it carries, so it is saved in the same file as those belongings.
     */
    static Optional<String> marker(ServerPlayer player) {
        // A missing PlayerPersisted compound, a missing marker key or a marker of another tag type
        // all give an empty result, never a default id.
        CompoundTag persisted = player.getPersistentData().m_128469_(PERSISTED);
        // 8: string tag
        return persisted.m_128425_(MARKER, 8) ? Optional.of(persisted.m_128461_(MARKER))
                : Optional.empty();
    }

    /**
     * A null id removes the marker, which is how a player is marked as carrying no character.
     */
    static void setMarker(ServerPlayer player, @Nullable String characterId) {
        CompoundTag persistent = player.getPersistentData();
        CompoundTag persisted = persistent.m_128469_(PERSISTED);
        if (characterId == null) {
            persisted.m_128473_(MARKER);
        } else {
            persisted.m_128359_(MARKER, characterId);
        }
        // Writing the compound back under PERSISTED keeps the edit even when the compound read
        // above was not yet stored in the persistent data.
        persistent.m_128365_(PERSISTED, persisted);
    }

    /**
     * True when the player carries a character marker but the store has no record of them at
     * all: the store has lost that player's record.
     */
    static boolean storeLostPlayer(ServerPlayer player, AurenCharacterData data) {
        // Example: a marker naming some character while the store's knows() is false for this UUID
        // gives true; a player with no marker is never reported as lost.
        return marker(player).isPresent() && !data.knows(player.m_20148_());
    }

    /**
     * Make the store agree with the file. The player file holds both the belongings and their
     * marker, and they are written together - so the file is the truth, and whenever the two
     * disagree the store is updated from the marker.
     */
    public static void reconcile(ServerPlayer player, AurenCharacterData data) {
        // A lost player is left alone here, and switchTo refuses them explicitly instead of
        // rewriting the store.
        if (data.isDegraded() || storeLostPlayer(player, data)) {
            return; // the store cannot be mended from here
        }
        UUID uuid = player.m_20148_();
        Optional<String> marker = marker(player);
        Optional<String> stored = data.activeCharacterId(uuid);
        // Optional equality also counts two empty values as agreement, so a player who carries
        // nothing and has nothing recorded is left untouched.
        if (marker.equals(stored)) {
            return;
        }
        AurenMod.LOG.warn("Auren: {}'s own save says they carry {}'s belongings but the character"
                + " store said {}; the player's save wins, because it was written together with"
                + " those belongings",
                player.m_36316_().getName(), marker.orElse("nobody"),
                stored.orElse("nobody"));
        // The identity is null when the marker is empty or the roster cache does not list that
        // character; the active id is still taken from the marker.
        CompoundTag identity = marker.flatMap(id -> rosterCharacter(uuid, id))
                .map(CharacterService::identityOf).orElse(null);
        // An empty marker clears the active character in the store.
        data.setActive(uuid, marker.orElse(null), identity);
    }

    // ============================================================== switching

    /**
     * Switch {@code player} to roster character {@code targetId}.
     *
     * @return true if the switch happened; false if it was refused, aborted or rolled back (the
     *         reason is messaged to the player).
     */
    public static boolean switchTo(ServerPlayer player, String targetId) {
        // Delegates with the cooldown enforced.
        return switchTo(player, targetId, false);
    }

    /**
     * {@code noCooldown} skips the switch cooldown.
     */
    public static boolean switchTo(ServerPlayer player, String targetId, boolean noCooldown) {
        MinecraftServer server = player.f_8924_;
        UUID uuid = player.m_20148_();
        String who = player.m_36316_().getName();
        AurenCharacterData data = AurenCharacterData.get(server);

        // A degraded store is refused before any roster lookup or player check, so nothing is read
        // from or written to it.
        if (data.isDegraded()) {
            return refuse(player, "Character switching is disabled: this server's character store"
                    + " could not be read. Tell an admin.");
        }

        // ---- checks that need no side effects
        Optional<RosterCharacter> target = rosterCharacter(uuid, targetId);
        // A missing roster cache also makes rosterCharacter empty, so a switch is refused until a
        // cache exists for the player.
        if (target.isEmpty()) {
            return refuse(player, "That character is not on your roster. Try /auren sync.");
        }
        // Checked before reconcile, because reconcile returns early in this case and would leave
        // the store's stale view in place.
        if (storeLostPlayer(player, data)) {
            // The store forgot them but the file remembers; switching now would snapshot over
            // snapshots the store no longer knows about.
            AurenMod.LOG.error("Auren: {} carries a character marker but the character store has"
                            + " no record of them; refusing to switch until their snapshots are"
                            + " restored from {}",
                    who, "world/auren/backups");
            return refuse(player, "Switching is paused for you: this server has lost the record of"
                    + " your characters. What you carry is safe. Tell an admin.");
        }

        // If what the player carries and what the store records disagree, the player's own save
        // wins.
        reconcile(player, data);

        // Read after reconcile, so the active id already reflects the player's marker.
        Optional<String> active = data.activeCharacterId(uuid);
        RosterCharacter character = target.get();
        if (active.isPresent() && active.get().equals(targetId)) {
            return refuse(player, "You are already " + character.name + ".");
        }
        // The refusals below only read player state; none of them changes the store or the player.
        if (player.m_21224_() || !player.m_6084_()) {
            return refuse(player, "You cannot switch characters while dead.");
        }
        if (player.m_5803_()) {
            return refuse(player, "You cannot switch characters while asleep.");
        }
        // Two different menu fields on the player count as something still open.
        if (player.f_36096_ != player.f_36095_) {
            return refuse(player, "Close what you have open before switching characters.");
        }
        // An item on the cursor is not part of the inventory the snapshot captures.
        if (!player.f_36095_.m_142621_().m_41619_()) {
            return refuse(player, "Put down the item on your cursor before switching characters.");
        }
        // The 2x2 craft grid is not part of the inventory the snapshot captures either.
        if (!player.f_36095_.m_39730_().m_7983_()) {
            return refuse(player, "Empty your crafting grid before switching characters.");
        }
        if (player.m_20159_()) {
            return refuse(player, "Dismount before switching characters.");
        }
        long remaining = cooldownRemainingSeconds(player);
        // The cooldown is skipped when noCooldown is set or when m_20310_(2) is true for the
        // player. Example: 45 seconds left blocks an ordinary switch with a message built by
        // Chat.duration(45).
        if (remaining > 0 && !noCooldown && !player.m_20310_(2)) {
            return refuse(player, "You can switch again in " + Chat.duration(remaining) + ".");
        }

        // No snapshot means the target has never been played on this server, which later selects
        // the first-spawn and starting-kit path instead of applying a snapshot.
        Optional<CompoundTag> targetSnapshot = data.snapshot(uuid, targetId);
        if (targetSnapshot.isPresent()) {
            // Items from other mods that this server does not have deserialize to empty ItemStacks
            // and would VANISH on apply. Never destroy a player's belongings silently: refuse the
            // switch and say so. The snapshot stays intact.
            List<String> unknown = Snapshot.unknownItems(targetSnapshot.get());
            if (!unknown.isEmpty()) {
                AurenMod.LOG.warn("Auren: refusing to switch {} to {}: their snapshot holds items"
                        + " this server does not know: {}", who, targetId, unknown);
                // At most three item ids are listed. Example: five unknown ids show the first
                // three followed by ", …".
                return refuse(player, character.name + " carries items this server no longer knows ("
                        + String.join(", ", unknown.subList(0, Math.min(3, unknown.size())))
                        + (unknown.size() > 3 ? ", …" : "") + "). The switch is refused so they"
                        + " are not destroyed. Tell an admin.");
            }
            // Sections stored for extra inventories of mods that are not installed could not be
            // applied, and their items would be lost. The same refusal.
            List<String> missingMods = ExtraInventories.unappliableSections(targetSnapshot.get());
            if (!missingMods.isEmpty()) {
                AurenMod.LOG.warn("Auren: refusing to switch {} to {}: their snapshot holds items"
                        + " in {} inventories, which are not installed", who, targetId, missingMods);
                return refuse(player, character.name + " carries items in a "
                        + String.join(", ", missingMods) + " inventory, which this server no longer"
                        + " has. The switch is refused so they are not lost. Tell an admin.");
            }
            // Snapshots from another data version are loaded without datafixing; this only warns.
            int version = targetSnapshot.get().m_128451_("DataVersion");
            if (version != AurenCharacterData.currentDataVersion()) {
                AurenMod.LOG.warn("Auren: {}'s snapshot of {} was saved at data version {} (this"
                        + " server is {}); items are loaded without datafixing", who, targetId,
                        version, AurenCharacterData.currentDataVersion());
            }
        }

        // ---- from here on: snapshot, save, backup, then restore. A failure before the player is
        // touched aborts; a failure after it rolls the player back onto the saved snapshot.
        long now = RosterService.nowSeconds();
        // The same now value is used for the unassigned key, the snapshot, the backup name and the
        // last-switch time, so all of them line up.
        String outgoingId = active.orElseGet(() -> unassignedKey(data, uuid, now));
        // What is already stored under the outgoing key, so a failed save can put it back.
        @Nullable CompoundTag previousStored = data.snapshot(uuid, outgoingId).orElse(null);
        @Nullable CompoundTag previousIdentity = data.activeIdentity(uuid).orElse(null);
        @Nullable Long previousLastSwitch = data.lastSwitchEpochSeconds(uuid).orElse(null);
        // Where they stood and what they showed, for Bodies.onSwitched.
        double leftX = player.m_20185_();
        double leftY = player.m_20186_();
        double leftZ = player.m_20189_();
        float leftYaw = player.m_146908_();
        ResourceKey<Level> leftDim = player.m_9236_().m_46472_();
        ListTag leftShow = Bodies.showOf(player);

        CompoundTag outgoing;
        try {
            // What is already stored under the outgoing key is passed into Snapshot.capture along
            // with the player.
            outgoing = Snapshot.capture(player, outgoingId, previousStored, now);
        } catch (RuntimeException e) {
            // Nothing has been written or touched: refuse cleanly.
            AurenMod.LOG.error("Auren: could not snapshot {} as {}; switch aborted, nothing was"
                    + " changed", who, outgoingId, e);
            return abort(player);
        }

        // ---- 1. snapshot the outgoing character into the store
        Path backup;
        try {
            // The snapshot goes into the in-memory store first, then saveNow writes the store,
            // then the backup file is written; a failure in any of the three lands in the catch
            // below.
            data.putSnapshot(uuid, outgoingId, outgoing);
            if (FAIL_STEP.equals("persist")) {
                throw new IOException("injected failure (auren.test.failSwitchStep=persist)");
            }
            data.saveNow();
            // ---- 2. write the per-switch backup file
            backup = BackupStore.write(server, uuid, outgoingId, outgoing, now);
        } catch (IOException | RuntimeException e) {
            // Put it back: re-put the previous snapshot if there was one, otherwise take our entry
            // back out.
            if (previousStored == null) {
                data.removeSnapshot(uuid, outgoingId);
            } else {
                data.putSnapshot(uuid, outgoingId, previousStored);
            }
            AurenMod.LOG.error("Auren: could not save {}'s snapshot of {}; switch aborted before"
                    + " the player was touched", who, outgoingId, e);
            return abort(player);
        }
        // Old backups are pruned only after this switch's backup was written.
        BackupStore.prune(server, uuid, AurenConfig.backupsToKeep());

        // ---- 3. clear the player and restore the target; any failure rolls back onto the saved
        // outgoing snapshot.
        try {
            // From clear onward the player has changed, so every failure in this block leads to
            // rollBack rather than abort.
            Snapshot.clear(player);
            if (FAIL_STEP.equals("clear")) {
                throw new IllegalStateException("injected failure (auren.test.failSwitchStep=clear)");
            }
            if (targetSnapshot.isPresent()) {
                Snapshot.apply(player, targetSnapshot.get());
            } else {
                // Without a target snapshot the player is set up by firstSpawn, moved to a landing
                // near the character's origin if it has one, and given starting kits.
                Snapshot.firstSpawn(player);
                if (character.origin != null) {
                    ServerLevel overworld = server.m_129783_();
                    BlockPos spawn = null;
                    // Search outward from the origin in square rings, 4 blocks apart.
                    for (int radius = 0; radius <= 64 && spawn == null; radius += 4) {
                        for (int dx = -radius; dx <= radius && spawn == null; dx += 4) {
                            for (int dz = -radius; dz <= radius; dz += 4) {
                                // Interior points were already tested in smaller rings, so only
                                // the ring's border is checked.
                                if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                                    continue;
                                }
                                // The column position comes from the MOTION_BLOCKING_NO_LEAVES
                                // heightmap for that x and z; the 0 passed as y is only a
                                // placeholder for the lookup.
                                BlockPos column = overworld.m_5452_(
                                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                        new BlockPos(character.origin.x + dx, 0,
                                                character.origin.z + dz));
                                // The floor is the block directly below the column position.
                                BlockState floor = overworld.m_8055_(column.m_7495_());
                                // A candidate is taken only when every condition holds for the
                                // column, the floor under it and the block above it; otherwise the
                                // search moves on to the next point.
                                if (overworld.m_6857_().m_61937_(column)
                                        && floor.m_60819_().m_76178_()
                                        && floor.m_60783_(overworld, column.m_7495_(), Direction.UP)
                                        && overworld.m_46859_(column)
                                        && overworld.m_46859_(column.m_7494_())
                                        && !floor.m_60713_(Blocks.f_50450_)
                                        && !floor.m_60713_(Blocks.f_50683_)) {
                                    spawn = column;
                                    // The break ends only the dz loop; the spawn == null checks in
                                    // the two outer loops stop the rest of the search.
                                    break;
                                }
                            }
                        }
                    }
                    // The thrown exception is caught below and triggers rollBack, so the player
                    // gets their outgoing belongings back.
                    if (spawn == null) {
                        // No safe spot near the origin: fail the switch rather than drop the
                        // player somewhere unsafe.
                        throw new IllegalStateException("No safe landing near starting town;"
                                + " staff must review it");
                    }
                    // The player lands in the centre of the block, keeping their yaw with a pitch
                    // of 0.
                    player.m_8999_(overworld, spawn.m_123341_() + 0.5,
                            spawn.m_123342_(), spawn.m_123343_() + 0.5, player.m_146908_(), 0.0F);
                    player.m_9158_(overworld.m_46472_(), spawn, 0.0F, true, false);
                }
                // Starting kits are given only when the target has no snapshot.
                StartingKits.giveTo(player, character);
            }
            // ---- 4. bookkeeping
            if (FAIL_STEP.equals("restore")) {
                throw new IllegalStateException("injected failure (auren.test.failSwitchStep=restore)");
            }
            // The store's active id, identity and last switch change in memory first and the
            // marker last; rollBack resets all four from the values saved earlier.
            data.setActive(uuid, targetId, identityOf(character));
            data.setLastSwitch(uuid, now);
            // The marker travels in the player file with the belongings it names.
            setMarker(player, targetId);
            if (FAIL_STEP.equals("bookkeeping")) {
                throw new IllegalStateException("injected failure (auren.test.failSwitchStep=bookkeeping)");
            }
        // Any other Throwable, Errors included, rolls back.
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            // The previous active id, identity and last-switch time are passed along, so the store
            // goes back to how it was before this switch.
            rollBack(player, data, outgoingId, outgoing, active.orElse(null),
                    previousIdentity, previousLastSwitch, backup, failure);
            return false;
        }

        // The backup is always set on this path, because a failed backup write already returned
        // through abort.
        AurenMod.LOG.info("Auren: {} switched from {} to {} ({}); outgoing snapshot backed up as {}",
                who, outgoingId, targetId,
                targetSnapshot.isPresent() ? "restored" : "first spawn", backup.getFileName());

        // Past the point of no return: nothing from here on undoes the switch. Write the store
        // and the player files now so a crash does not revert it.
        makeDurable(server, data, who);

        // Bodies receives where the player stood and what they showed before clear and apply
        // changed it.
        Bodies.onSwitched(player, active.orElse(null), leftX, leftY, leftZ, leftYaw, leftDim,
                leftShow, targetId);
        Chat.tell(player, Chat.info(Component.m_237113_("You are now ")
                .m_7220_(Chat.coloured(character.name, character.houseColour()))
                .m_7220_(Component.m_237113_(", " + character.houseName() + "."))));
        // Presence is reported only when configured; the display name and the other listeners are
        // refreshed for every switch.
        if (AurenConfig.presenceReporting()) {
            AurenHttp.presence(uuid, targetId);
        }
        DisplayNames.refresh(player);
        Arrival.onCharacterActive(player);
        LookService.onCharacterActive(player);
        Yrfe.onCharacterActive(player, targetId);
        // The roster event is raised last, after the store, the player and all the listeners
        // reflect the new character.
        RosterEvents.changed(server, uuid);
        return true;
    }

    /**
     * Put the player back as they were when the switch began: the saved outgoing snapshot, the
     * previous active character, identity, last switch time and marker.
     */
    private static void rollBack(ServerPlayer player, AurenCharacterData data, String outgoingId,
            CompoundTag outgoing, @Nullable String previousActive,
            @Nullable CompoundTag previousIdentity,
            @Nullable Long previousLastSwitch, Path backup, Throwable failure) {
        // The outgoing snapshot applied below is the in-memory tag captured earlier; it is not
        // reread from the store or from the backup.
        String who = player.m_36316_().getName();
        AurenMod.LOG.error("Auren: switching {} failed after their snapshot of {} was saved (store,"
                + " and backup {}); restoring that snapshot onto them",
                who, outgoingId, backup.getFileName(), failure);
        try {
            Snapshot.clear(player);
            Snapshot.apply(player, outgoing);
            // A null previousActive leaves the player unassigned again, and setMarker then removes
            // the marker to match.
            data.setActive(player.m_20148_(), previousActive, previousIdentity);
            data.setLastSwitch(player.m_20148_(), previousLastSwitch);
            setMarker(player, previousActive);
            player.refreshDisplayName();
            AurenMod.LOG.error("Auren: rolled {} back to {}", who, outgoingId);
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable second) {
            // Name where the belongings are, for a manual restore.
            AurenMod.LOG.error("Auren: ROLLBACK FAILED for {}. Their belongings from before the"
                    + " switch are saved as snapshot {} in the character store and in {};"
                    + " restore them with /auren admin restore.", who, outgoingId, backup, second);
        }
        // This message is sent after both a successful and a failed rollback.
        Chat.tell(player, Chat.error("Something went wrong switching characters. What you were"
                + " carrying is saved. Tell an admin."));
    }

    /**
     * Force the character store onto disk and save the player files. An IO error on the store is
     * only logged; the next autosave retries it.
     */
    private static void makeDurable(MinecraftServer server, AurenCharacterData data, String who) {
        // The store is saved again because bookkeeping changed it after the pre-switch save.
        try {
            data.saveNow();
        } catch (IOException e) {
            AurenMod.LOG.warn("Auren: {}'s switch is done but the store could not be written"
                    + " yet; the next autosave retries", who, e);
        }
        // Player files are saved too, so the marker and the new belongings reach disk together.
        server.m_6846_().m_11302_();
    }

    /**
     * Always returns false, so callers can return its result directly as the outcome of the
     * switch.
     */
    private static boolean refuse(ServerPlayer player, String why) {
        Chat.tell(player, Chat.error(why));
        return false;
    }

    /** Refusal for a switch whose snapshot could not be taken or saved; the player is untouched. */
    private static boolean abort(ServerPlayer player) {
        Chat.tell(player, Chat.error("The switch could not be saved, so it was not made. Nothing"
                + " you carry has changed. Tell an admin."));
        return false;
    }

    /**
     * The key for the outgoing belongings when the player has no active character:
     * {@link #UNASSIGNED}, or a timestamped variant of it if that key is already taken, so an
     * existing snapshot is never overwritten.
     */
    static String unassignedKey(AurenCharacterData data, UUID player, long now) {
        // Example: if __unassigned__ is taken and now is 5000, the key becomes
        // __unassigned__.5000, then __unassigned__.5000-1, -2 and so on until the store has no
        // snapshot under it.
        if (data.snapshot(player, UNASSIGNED).isEmpty()) {
            return UNASSIGNED;
        }
        String key = UNASSIGNED + "." + now;
        for (int n = 1; data.snapshot(player, key).isPresent(); n++) {
            key = UNASSIGNED + "." + now + "-" + n;
        }
        return key;
    }

    // ================================================================= login

    /** Reconcile the store with the marker, apply a pending restore and push identity. */
    public static void onLogin(ServerPlayer player) {
        // Does nothing while no server is running.
        AurenCharacterData data = data();
        if (data == null) {
            return;
        }
        // reconcile comes first, because applyPendingRestore compares the pending id with the
        // active id in the store.
        reconcile(player, data);
        applyPendingRestore(player, data);
        if (AurenConfig.presenceReporting()) {
            data.activeCharacterId(player.m_20148_())
                    .ifPresent(id -> AurenHttp.presence(player.m_20148_(), id));
        }
        DisplayNames.refresh(player);
    }

    /**
     * Apply a staged admin restore at login, before anything else has touched the player, so the
     * restored snapshot is what they carry and the next save does not write over it.
     */
    static void applyPendingRestore(ServerPlayer player, AurenCharacterData data) {
        UUID uuid = player.m_20148_();
        Optional<String> pending = data.pendingRestore(uuid);
        // A degraded store keeps the pending restore for a later login rather than clearing it.
        if (pending.isEmpty() || data.isDegraded()) {
            return;
        }
        String id = pending.get();
        String who = player.m_36316_().getName();
        Optional<String> active = data.activeCharacterId(uuid);
        Optional<CompoundTag> restored = data.snapshot(uuid, id);
        // The restore applies only when its id is still the active character and a snapshot still
        // exists under it; otherwise the pending flag is cleared.
        if (active.isEmpty() || !active.get().equals(id) || restored.isEmpty()) {
            // The slot moved on or was cleared while it waited. The snapshot itself stays in the
            // store; only the notion of applying it has gone stale.
            AurenMod.LOG.info("Auren: {}'s restored snapshot of {} is no longer their active"
                    + " character's; it stays saved on the slot", who, id);
            data.setPendingRestore(uuid, null);
            return;
        }
        // A player who logs in dead keeps the restore pending, and nothing is captured or changed.
        if (player.m_21224_()) {
            // Pending survives this login, so the next one applies it.
            AurenMod.LOG.info("Auren: {} logged in dead; the restore of {} waits for their next"
                    + " login", who, id);
            return;
        }
        // Unknown items leave the player, the snapshot and the pending flag unchanged, so every
        // later login retries the check.
        List<String> unknown = Snapshot.unknownItems(restored.get());
        if (!unknown.isEmpty()) {
            // An unknown id deserializes to an empty stack and would vanish on apply. Keep what
            // they hold and the snapshot intact; it stays pending.
            AurenMod.LOG.warn("Auren: not applying the restore of {} to {}: it holds unknown items"
                    + " {}; it stays pending", id, who, unknown);
            return;
        }
        // Back up what they carry now through the same path as a switch, before replacing it.
        MinecraftServer server = player.f_8924_;
        long now = RosterService.nowSeconds();
        // The current belongings are captured under the restored character's id, with no previous
        // stored snapshot passed in.
        CompoundTag carried = Snapshot.capture(player, id, null, now);
        Path backup;
        try {
            // Only the backup file is written here, not the store; if it cannot be written the
            // restore is not applied.
            backup = BackupStore.write(server, uuid, id, carried, now);
        } catch (IOException e) {
            AurenMod.LOG.error("Auren: could not back up what {} carries before applying a"
                    + " restore; not applied, still pending", who, e);
            return;
        }
        // If applying fails, put back what they carried.
        try {
            Snapshot.clear(player);
            Snapshot.apply(player, restored.get());
            // The pending flag is cleared only after apply succeeded.
            data.setPendingRestore(uuid, null);
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            AurenMod.LOG.error("Auren: applying the restore of {} to {} failed; putting back what"
                    + " they carried (also in {})", id, who, backup, failure);
            try {
                Snapshot.clear(player);
                Snapshot.apply(player, carried);
            } catch (VirtualMachineError fatal) {
                throw fatal;
            } catch (Throwable second) {
                AurenMod.LOG.error("Auren: PUTTING BACK FAILED for {}; what they carried is in"
                        + " {}", who, backup, second);
            }
            // Discard, not keep: every login retrying a snapshot this server cannot apply is
            // worse than one log line.
            data.setPendingRestore(uuid, null);
            return;
        }
        AurenMod.LOG.info("Auren: applied an admin restore of {} to {}; what they carried before"
                + " is backed up as {}", id, who, backup.getFileName());
        // The same durability step as a switch, so a crash after this point does not bring back
        // the old belongings.
        makeDurable(server, data, who);
        Chat.tell(player, Chat.info("An admin restored this character's saved state."));
    }

    /** Report the player as gone, if presence reporting is on and they had an active character. */
    public static void onLogout(ServerPlayer player) {
        // A player with no active character is never reported as gone.
        if (AurenConfig.presenceReporting()
                && activeCharacterId(player.m_20148_()).isPresent()) {
            AurenHttp.presence(player.m_20148_(), null);
        }
    }

    // =============================================================== fallout

    /** The roster entry for that player's character, if the roster cache has it. */
    static Optional<RosterCharacter> rosterCharacter(UUID player, String characterId) {
        // Empty when no roster cache exists, when it holds no roster for the player, or when that
        // roster has no such id.
        AurenRosterCache cache = AurenServer.rosters();
        return cache == null ? Optional.empty()
                : cache.get(player).flatMap(r -> r.find(characterId));
    }

    /**
     * Re-derive the active character's displayed identity from the current roster, and re-render
     * the name if it changed. Returns whether anything changed.
     */
    public static boolean refreshIdentity(ServerPlayer player) {
        AurenCharacterData data = data();
        if (data == null) {
            return false;
        }
        Optional<String> active = data.activeCharacterId(player.m_20148_());
        if (active.isEmpty()) {
            return false; // unassigned: nothing to refresh
        }
        Optional<RosterCharacter> c = rosterCharacter(player.m_20148_(), active.get());
        if (c.isEmpty()) {
            return false; // not on the roster
        }
        // The new identity tag is compared with the stored one using CompoundTag equality, so a
        // change in name, house or colour triggers a refresh.
        CompoundTag now = identityOf(c.get());
        if (now.equals(data.activeIdentity(player.m_20148_()).orElse(null))) {
            return false;
        }
        // The active id stays the same; only its identity is replaced before the name is rendered
        // again.
        data.setActive(player.m_20148_(), active.get(), now);
        DisplayNames.refresh(player);
        return true;
    }

    /**
     * Builds the tag with the keys name, house and colour; refreshIdentity and reconcile rely on
     * this exact set of keys.
     */
    static CompoundTag identityOf(RosterCharacter character) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("name", character.name);
        tag.m_128359_("house", character.houseName());
        tag.m_128405_("colour", character.houseColour());
        return tag;
    }

}
