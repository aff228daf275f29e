/*
 * Keeps a standing body for every character a player is not currently playing. Switching, logout
 * and login call leave and take, which add and remove records in BodyData. The server tick takes
 * back bodies of characters being played, sends overdue bodies home, and spawns or discards one
 * BodyEntity per record by distance to players and the shown cap. The in-memory shown map is the
 * only link between a record and its live entity, so every removal goes through take or discard to
 * keep the two in step. Idle hours are settled when a body spawns, and what a House earns is paid
 * out into a named House chest.
 */
package xyz.fennerix.auren.body;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;

/**
 * Bodies — a character not being played stands in the world where it was left. The records live
 * in {@link BodyData}; a body entity is shown only while a player is near, up to a cap, and is
 * discarded otherwise. A body away from home long enough is moved back there, and its owner may
 * take over their own standing character by using it. Everything here is off unless enabled in
 * {@link BodiesConfig}.
 */
public final class Bodies {
    private Bodies() {}

    /** The mod's entity types. */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren");

    /** The body entity type. */
    public static final RegistryObject<EntityType<BodyEntity>> BODY = ENTITIES.register("body",
            () -> EntityType.Builder.<BodyEntity>m_20704_(BodyEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F).m_20702_(8).m_20716_()
                    .m_20712_("body"));

    /**
     * Seconds in an hour, matching now(), which counts seconds rather than milliseconds.
     */
    private static final long HOUR = 3600L;

    /** characterId -> the entity uuid of its body while a player is near. In-memory only. */
    private static final Map<String, UUID> shown = new HashMap<>();

    /**
     * Every entry point checks this first, so turning the config off stops all recording and
     * showing, and the next tick clears whatever is still shown.
     */
    public static boolean on() {
        return BodiesConfig.ENABLED.get();
    }

    /** Whether this entity is the body currently shown for its character. */
    static boolean owns(BodyEntity body) {
        // False for a leftover entity from an earlier spawn, because a fresh spawn replaces the
        // map entry with the new uuid; also false whenever the feature is off.
        UUID u = shown.get(body.characterId());
        return on() && u != null && u.equals(body.m_20148_());
    }

    private static long now() {
        // Whole seconds since the epoch; leftAt and lastLived are kept in this unit.
        return System.currentTimeMillis() / 1000L;
    }

    // ---- leaving and taking over ----

    /**
     * The character has just been switched away from: it stands where it stood. Recorded, not
     * spawned — the body is shown by the tick while a player is near.
     */
    public static void leave(ServerPlayer player, String characterId, double x, double y,
            double z, float yaw, ResourceKey<Level> dim) {
        // Reserved ids never get a body.
        if (!on() || RosterCharacter.isReserved(characterId)) return;
        RosterCharacter c = null;
        // A linear scan of the player's roster; if the id appeared twice, the last match would
        // win.
        for (RosterCharacter r : RosterService.charactersOf(player.m_20148_()))
            if (r.id.equals(characterId)) c = r;
        if (c == null) return; // not one of this player's characters
        BodyData data = BodyData.get(player.f_8924_);
        BodyData.Body b = new BodyData.Body();
        b.characterId = characterId;
        // For example, name Ana with a House named Vale gives "Ana Vale"; without a House it is
        // just "Ana".
        b.name = c.name + (c.house == null ? "" : " " + c.house.name);
        b.houseId = c.house != null && c.house.id != null ? c.house.id : "";
        b.owner = player.m_20148_();
        b.dim = dim.m_135782_().toString();
        b.x = x; b.y = y; b.z = z; b.yaw = yaw;
        // Both clocks start now: leftAt drives the walk home and lastLived the idle catch-up.
        b.leftAt = b.lastLived = now();
        if (c.skin != null) { b.skinHash = c.skin.hash; b.slim = c.skin.slim; }
        // The home is copied into the record at this moment; setHome writes only data.homes, so a
        // later home reaches bodies left afterwards, not this one.
        CompoundTag home = data.homes.get(characterId);
        if (home != null) {
            b.homeDim = home.m_128461_("dim");
            b.hx = home.m_128459_("x"); b.hy = home.m_128459_("y"); b.hz = home.m_128459_("z");
        }
        // Equipment is read from the player as it is at this call; onSwitched and mendFor
        // overwrite it afterwards.
        b.show = showOf(player);
        data.bodies.put(characterId, b);
        data.m_77762_();
    }

    /**
     * The body, if it stands, is taken back: the character is the one being played, not an idle
     * person. The record and its shown entity are removed together. Returns the record it left
     * behind, or null when the character had no body.
     */
    @Nullable
    public static BodyData.Body take(MinecraftServer server, String characterId) {
        BodyData data = BodyData.get(server);
        // The record and the shown entry are removed independently, so a shown entity is discarded
        // even when no record existed.
        BodyData.Body b = data.bodies.remove(characterId);
        if (b != null) data.m_77762_();
        UUID u = shown.remove(characterId);
        // The shown map keeps no level, so every loaded level is searched for the uuid.
        if (u != null)
            for (ServerLevel level : server.m_129785_()) {
                Entity e = level.m_8791_(u);
                if (e != null) e.m_146870_();
            }
        return b;
    }

    /**
     * A switch: the incoming character's body is taken back, and the outgoing character is left
     * standing where it was, showing what it wore.
     */
    public static void onSwitched(ServerPlayer player, @Nullable String outgoingId, double x,
            double y, double z, float yaw, ResourceKey<Level> dim, ListTag outgoingShow,
            String targetId) {
        if (!on()) return;
        // The incoming body is taken first; when outgoingId equals targetId, nothing is left
        // behind, so the record just taken is not recreated.
        BodyData.Body was = take(player.f_8924_, targetId);
        if (outgoingId != null && !outgoingId.equals(targetId)) {
            leave(player, outgoingId, x, y, z, yaw, dim);
            BodyData.Body left = BodyData.get(player.f_8924_).of(outgoingId);
            // The equipment passed by the caller replaces what leave read from the player during
            // this call.
            if (left != null) left.show = outgoingShow;
        }
        // Write the saved data now rather than waiting for the next save.
        try { player.f_8924_.m_129783_().m_8895_().m_78151_(); } catch (RuntimeException e) {
            AurenMod.LOG.warn("Auren bodies: the record could not be written yet; the next save retries, and a login mends it", e);
        }
        // The player now plays where the incoming character's body stood, if that is more than a
        // block away.
        if (was != null && (Math.abs(was.x - player.m_20185_()) > 1.0
                || Math.abs(was.z - player.m_20189_()) > 1.0
                || Math.abs(was.y - player.m_20186_()) > 1.0)) {
            ServerLevel level = player.f_8924_.m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(was.dim)));
            // A dimension the server does not have leaves the player in place.
            if (level != null)
                player.m_8999_(level, was.x, was.y, was.z, was.yaw, 0F);
        }
    }

    /** A character's wearing: each slot with its stack (only the slot name when empty). */
    public static ListTag showOf(ServerPlayer player) {
        ListTag list = new ListTag();
        // Every slot yields an entry, empty ones holding only the slot key; show relies on the
        // missing id key to skip them.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = player.m_6844_(slot);
            CompoundTag t = new CompoundTag();
            t.m_128359_("slot", slot.m_20751_());
            // A non-empty stack is written into the same tag, beside the slot key.
            if (!worn.m_41619_()) worn.m_41739_(t);
            list.add(t);
        }
        return list;
    }

    // ---- the seams the handlers call ----

    /** The player leaves; their character stays behind. */
    public static void onLogout(ServerPlayer player) {
        if (!on()) return;
        // With no active character, nothing is left behind.
        CharacterService.activeCharacterId(player.m_20148_()).ifPresent(id -> leave(player, id,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(),
                player.m_9236_().m_46472_()));
    }

    /**
     * On login, missing bodies are made, and the active character's body is taken back with the
     * player moved to where it stood.
     */
    public static void onLogin(ServerPlayer player) {
        if (!on()) return;
        // mendFor skips the active character, so the take below still finds only the body that
        // character already had.
        mendFor(player);
        CharacterService.activeCharacterId(player.m_20148_()).ifPresent(id -> {
            BodyData.Body was = take(player.f_8924_, id);
            if (was == null) return;
            // Here only a horizontal offset over one block moves the player, and only when the
            // player owns the body.
            if (was.owner.equals(player.m_20148_())
                    && (Math.abs(was.x - player.m_20185_()) > 1
                    || Math.abs(was.z - player.m_20189_()) > 1)) {
                ServerLevel level = player.f_8924_.m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(was.dim)));
                if (level != null) player.m_8999_(level, was.x, was.y, was.z, was.yaw, 0F);
            }
        });
    }

    /**
     * Every character of this player that is not being played and has no body on record gets one
     * where its saved snapshot left it. An existing body record is left untouched.
     */
    public static void mendFor(ServerPlayer player) {
        if (!on()) return;
        AurenCharacterData store = CharacterService.data();
        if (store == null) return;
        BodyData data = BodyData.get(player.f_8924_);
        String active = CharacterService.activeCharacterId(player.m_20148_()).orElse("");
        for (RosterCharacter c : RosterService.charactersOf(player.m_20148_())) {
            // Existing records are never overwritten, so repeating this at every login adds
            // nothing twice.
            if (c.id.equals(active) || data.bodies.containsKey(c.id)) continue;
            Optional<CompoundTag> snap = store.snapshot(player.m_20148_(), c.id);
            if (snap.isEmpty() || !snap.get().m_128441_("Position")) continue; // no position saved
            CompoundTag pos = snap.get().m_128469_("Position");
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(pos.m_128461_("Dimension")));
            leave(player, c.id, pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"),
                    pos.m_128457_("Yaw"), dim);
            BodyData.Body b = data.of(c.id);
            // leave can decline, for example for a reserved id, so the record is checked. The
            // empty list keeps the body from wearing what the logging-in player has on now.
            if (b != null) {
                b.show = new ListTag(); // nothing worn is shown
                AurenMod.LOG.info("Auren bodies: {} had no body on record; one is made where their snapshot left them", c.id);
            }
        }
    }

    // ---- home ----

    /** Waking from a full sleep makes that spot the active character's home. */
    public static void onWake(PlayerWakeUpEvent e) {
        // A sleep cut short reports wakeImmediately, so only a full sleep sets a home.
        if (e.getEntity() instanceof ServerPlayer p && on() && !e.wakeImmediately()) setHome(p);
    }

    /** Records the active character's home here. False when there is no character. */
    public static boolean setHome(ServerPlayer p) {
        Optional<String> id = CharacterService.activeCharacterId(p.m_20148_());
        if (id.isEmpty()) return false;
        // Only dimension and position are kept, not facing; a body sent home keeps its old yaw.
        CompoundTag home = new CompoundTag();
        home.m_128359_("dim", p.m_9236_().m_46472_().m_135782_().toString());
        home.m_128347_("x", p.m_20185_());
        home.m_128347_("y", p.m_20186_());
        home.m_128347_("z", p.m_20189_());
        BodyData data = BodyData.get(p.f_8924_);
        data.homes.put(id.get(), home);
        data.m_77762_();
        return true;
    }

    // ---- the tick ----

    public static void tick(MinecraftServer server) {
        if (!on()) {
            // Records stay in BodyData; only the shown entities are removed, once, until the
            // feature is turned on again.
            if (!shown.isEmpty()) clearShown(server);
            return;
        }
        BodyData data = BodyData.get(server);
        // Runs before the loop, so a body of a character now being played is taken instead of
        // shown.
        reconcile(server, data);
        long now = now();
        int range = BodiesConfig.VIEW_RANGE.get();
        List<BodyData.Body> near = new ArrayList<>();
        Map<String, Double> distance = new HashMap<>();
        for (BodyData.Body b : data.bodies.values()) {
            // A body away from home long enough is moved back there.
            if (b.hasHome() && now - b.leftAt >= BodiesConfig.HOME_DELAY_MINUTES.get() * 60L
                    && (!b.dim.equals(b.homeDim) || Math.abs(b.x - b.hx) > 16
                    || Math.abs(b.z - b.hz) > 16 || Math.abs(b.y - b.hy) > 8)) {
                b.dim = b.homeDim; b.x = b.hx; b.y = b.hy; b.z = b.hz;
                data.m_77762_();
                // The shown entity goes; it is shown again at home.
                discard(server, b.characterId);
            }
            ServerLevel level = server.m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(b.dim)));
            // A body in a dimension the server lacks is skipped this tick but stays on record.
            if (level == null) continue;
            // The nearest non-spectator player in the body's level.
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_5833_()) continue;
                best = Math.min(best, p.m_20275_(b.x, b.y, b.z));
            }
            // best is compared with the squared range; for example, viewRange 64 allows up to
            // 4096. With no player in the level, best stays at MAX_VALUE and the body is
            // discarded.
            if (best <= (double) range * range) {
                near.add(b);
                distance.put(b.characterId, best);
            } else discard(server, b.characterId);
        }
        // Nearest first, so the cap keeps the bodies closest to some player.
        near.sort(Comparator.comparingDouble(b -> distance.get(b.characterId)));
        int cap = BodiesConfig.MAX_SHOWN.get();
        for (int i = 0; i < near.size(); i++) {
            BodyData.Body b = near.get(i);
            // A body past the cap is discarded even if it was shown; with maxShown 0 none are
            // shown.
            if (i >= cap) discard(server, b.characterId);
            else show(server, data, b, now);
        }
    }

    /** A character being played has no body: any body still on record for it is removed. */
    private static void reconcile(MinecraftServer server, BodyData data) {
        // Each online player's active character is checked every tick; take removes both the
        // record and any shown entity.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            CharacterService.activeCharacterId(p.m_20148_()).ifPresent(id -> {
                if (data.bodies.containsKey(id)) {
                    AurenMod.LOG.warn("Auren bodies: {} is being played by {} and also had a body; the body is removed (nothing was carried by it)",
                            id, p.m_36316_().getName());
                    take(server, id);
                }
            });
        }
    }

    private static void discard(MinecraftServer server, String characterId) {
        // The map entry goes first, so the next show spawns afresh even when no entity is found in
        // any level.
        UUID u = shown.remove(characterId);
        if (u == null) return;
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(u);
            if (e != null) e.m_146870_();
        }
    }

    public static void clearShown(MinecraftServer server) {
        // Iterates a copy of the keys because discard removes from shown during the loop.
        for (String id : new ArrayList<>(shown.keySet())) discard(server, id);
    }

    private static void show(MinecraftServer server, BodyData data, BodyData.Body b, long now) {
        ServerLevel level = server.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(b.dim)));
        if (level == null) return;
        BlockPos at = BlockPos.m_274561_(b.x, b.y, b.z);
        // The chunk is only tested, so showing a body never causes a load.
        if (!level.m_46749_(at)) return; // its chunk is not loaded
        UUID current = shown.get(b.characterId);
        // An entity still alive under the recorded uuid is kept. A dead or missing one is
        // replaced, and only a fresh spawn settles idle time below.
        if (current != null && level.m_8791_(current) instanceof BodyEntity alive && alive.m_6084_()) {
            return;
        }
        BodyEntity body = BODY.get().m_20615_(level);
        if (body == null) return;
        body.m_7678_(b.x, b.y, b.z, b.yaw, 0F);
        // With no skin hash, an empty skin address is passed.
        body.be(b.characterId, b.skinHash.isEmpty() ? ""
                : AurenConfig.apiBaseUrl() + RosterCharacter.skinPath(b.skinHash), b.skinHash, b.slim);
        body.m_6593_(Component.m_237113_(b.name));
        body.m_20340_(true);
        body.post(at);
        for (int i = 0; i < b.show.size(); i++) {
            CompoundTag t = b.show.m_128728_(i);
            if (!t.m_128441_("id")) continue; // an empty slot
            // The slot name written by showOf is read back to find the slot.
            EquipmentSlot slot = EquipmentSlot.m_20747_(t.m_128461_("slot"));
            body.m_8061_(slot, ItemStack.m_41712_(t));
            body.m_21409_(slot, 0F); // shown, never dropped
        }
        // The new uuid replaces any stale one before the entity is added to the level.
        shown.put(b.characterId, body.m_20148_());
        level.m_7967_(body);
        // Idle time is settled only when a body is freshly spawned, not on every tick it stays
        // shown.
        liveIdle(server, data, b, now);
    }

    /**
     * Applies the whole hours since the body last lived, at most the catch-up limit: each hour
     * owes its House wheat and sticks, and each full day is passed to Eard when it is loaded.
     */
    private static void liveIdle(MinecraftServer server, BodyData data, BodyData.Body b,
            long now) {
        // Only whole hours count, capped at catchUpDays times 24. If lastLived is 10,000 seconds
        // ago, that gives 2 hours, lastLived advances 7,200, and the remaining 2,800 seconds count
        // toward the next hour. With catchUpDays 0, hours is always 0 and nothing changes.
        long elapsed = (now - b.lastLived) / HOUR;
        long hours = Math.min(elapsed,
                BodiesConfig.CATCH_UP_DAYS.get() * 24L);
        if (hours < 1) return;
        b.lastLived += elapsed * HOUR;
        data.m_77762_();
        // The time is marked lived even when idle work is off, so enabling it later pays nothing
        // for the past.
        if (!BodiesConfig.IDLE_WORK.get()) return;
        if (!b.houseId.isEmpty()) {
            Map<String, Integer> owed = data.owed.computeIfAbsent(b.houseId, k -> new HashMap<>());
            // Simple upkeep the body provides for its House: a hand of farmed food and of sticks.
            owed.merge("minecraft:wheat", (int) (2 * hours), Integer::sum);
            owed.merge("minecraft:stick", (int) hours, Integer::sum);
        }
        // For example, 50 hours give 2 days, so idleDay is invoked twice; the 2 leftover hours are
        // not carried toward a day.
        long days = hours / 24L;
        if (days > 0 && ModList.get().isLoaded("auren_eard")) {
            try {
                // Reached by reflection, so this code also runs without that mod.
                Class<?> eard = Class.forName("xyz.fennerix.eard.EardApi");
                Method idle = eard.getMethod("idleDay", MinecraftServer.class,
                        String.class, double.class, double.class);
                for (long d = 0; d < days; d++) {
                    idle.invoke(null, server, b.characterId, b.x, b.z);
                }
            } catch (ReflectiveOperationException ignored) {
                // Eard's idle day is optional; the House work still counted.
            }
        }
    }

    // ---- generic interactions ----

    /**
     * Using a body switches its owner into it; anyone else only gets a greeting unless the config
     * lets others take over and the character is on their roster.
     */
    static void onUse(ServerPlayer player, BodyEntity body) {
        BodyData.Body b = BodyData.get(player.f_8924_).of(body.characterId());
        // An entity whose character has no record, such as a leftover one, does nothing.
        if (b == null) return;
        boolean mine = b.owner.equals(player.m_20148_());
        // For anyone but the owner, takeover also requires the character to appear on the user's
        // own roster.
        boolean mayTake = mine || (BodiesConfig.OTHERS_MAY_TAKE.get()
                && RosterService.charactersOf(player.m_20148_()).stream()
                        .anyMatch(c -> c.id.equals(b.characterId)));
        if (!mayTake) {
            player.m_213846_(Component.m_237110_("auren.body.greets", body.m_7770_())
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        CharacterService.switchTo(player, b.characterId);
    }

    /** Nothing hunts a body. */
    public static void onTarget(LivingChangeTargetEvent e) {
        // Cancelling drops the new target, so no mob sets its target on a body.
        if (e.getNewTarget() instanceof BodyEntity) e.setCanceled(true);
    }

    // ---- the House chest ----

    /**
     * A House member sneak-using a container with an empty hand names it their House's chest.
     * Using that chest afterwards delivers what the House is owed into it.
     */
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Events for the off hand are ignored, so one use acts once.
        if (!(e.getEntity() instanceof ServerPlayer p) || !on()
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        String house = AurenApi.houseId(p);
        if (house == null) return;
        BlockEntity be = e.getLevel().m_7702_(e.getPos());
        if (be == null) return;
        // Any block entity offering an item handler counts as a container.
        IItemHandler chest = be.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (chest == null) return;
        BodyData data = BodyData.get(p.f_8924_);
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // A House keeps one chest: naming another replaces it.
        if (p.m_6144_() && e.getItemStack().m_41619_()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", dim);
            // The position is stored packed into a long and compared exactly below, together with
            // the dimension.
            t.m_128356_("pos", e.getPos().m_121878_());
            data.houseChests.put(house, t);
            data.m_77762_();
            p.m_213846_(Component.m_237115_("auren.body.house_chest")
                    .m_130940_(ChatFormatting.GRAY));
            // Cancelled so that naming the chest is the whole interaction.
            e.setCanceled(true);
            return;
        }
        CompoundTag named = data.houseChests.get(house);
        // Every other container is left alone.
        if (named == null || !named.m_128461_("dim").equals(dim)
                || named.m_128454_("pos") != e.getPos().m_121878_()) return;
        // Deliver what the House is owed into its chest.
        Map<String, Integer> owed = data.owed.get(house);
        if (owed == null || owed.isEmpty()) return;
        Iterator<Map.Entry<String, Integer>> it = owed.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.getKey()));
            int left = entry.getValue();
            if (item == null || item == Items.f_41852_) {
                it.remove(); // an item that no longer exists is given up, not hoarded
                continue;
            }
            while (left > 0) {
                // For example, 150 owed wheat with a stack size of 64 goes in as 64, 64 and 22. If
                // the chest takes only 10 of the first 64, left becomes 140 and stays owed.
                int n = Math.min(left, item.getMaxStackSize(new ItemStack(item)));
                ItemStack rest = ItemHandlerHelper.insertItemStacked(chest,
                        new ItemStack(item, n), false);
                left -= n - rest.m_41613_();
                // A partial insert ends this item only; the loop moves on to the next owed item.
                if (!rest.m_41619_()) break; // the chest is full: the rest stays owed
            }
            if (left <= 0) it.remove();
            else entry.setValue(left);
        }
        data.m_77762_();
    }

    // ---- status ----

    /** Lines describing the bodies on record and what each House is owed. */
    public static List<String> describe(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        BodyData data = BodyData.get(server);
        // The first line counts records, shown entities and the on/off state.
        out.add(data.bodies.size() + " body(ies) on record, " + shown.size()
                + " shown; bodies are " + (on() ? "on" : "off"));
        for (BodyData.Body b : data.bodies.values()) {
            // Positions are rounded to whole blocks; the home shows only x and z.
            out.add("  " + b.characterId + " " + b.name + " at "
                    + Math.round(b.x) + ", " + Math.round(b.y) + ", " + Math.round(b.z)
                    + " in " + b.dim + (shown.containsKey(b.characterId) ? " (shown)" : "")
                    + (b.hasHome() ? "; home " + Math.round(b.hx) + ", " + Math.round(b.hz) : "; no home yet"));
        }
        for (Map.Entry<String, Map<String, Integer>> e : data.owed.entrySet())
            out.add("  House " + e.getKey() + " is owed " + e.getValue());
        return out;
    }
}
