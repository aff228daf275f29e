/*
 * Connects the mod's server gameplay to Forge. init adds the event listeners to the Forge bus,
 * second and player do periodic work for the server and for one player, action dispatches named
 * client requests, and Validator rechecks fragment and boss data on resource reload. Most paths
 * check Config.on switches and the character id from Mana.id, and many read or toggle the
 * per-character tag from Mana.state, reporting edits through State.get(server).changed. Players in
 * Silence.DIMENSION have chat, attacks, and item and block use cancelled.
 */
package xyz.fennerix.wending;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls;

public final class Events {
    /**
     * Holds loot-modifier codecs under the auren_wending namespace, and FRAGMENT_LOOT only
     * resolves once this register is attached to a mod event bus.
     */
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT = DeferredRegister.create(
        ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "auren_wending"
    );

    /**
     * The supplier defers reading Fragments.Loot.CODEC until registration runs.
     */
    public static final RegistryObject<Codec<Fragments.Loot>> FRAGMENT_LOOT = LOOT.register(
        "fragments", () -> Fragments.Loot.CODEC
    );

    /**
     * Block tag auren_wending:patron_shrines, which useBlock uses to recognise shrines for
     * offerings and crown stones.
     */
    public static final TagKey<Block> SHRINES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("auren_wending", "patron_shrines"));

    /**
     * Each addListener call adds a listener, so calling init twice would make every handler run
     * twice per event.
     */
    public static void init() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener(Events::login);
        bus.addListener(Events::harvest);
        bus.addListener(Events::placed);
        bus.addListener(Events::chat);
        bus.addListener(Events::useBlock);
        bus.addListener(Events::useItem);
        bus.addListener(Events::attacked);
        bus.addListener(Events::container);
        bus.addListener(Events::changedDimension);
    }

    private Events() {
    }

    /**
     * Stations always tick, while Silence ticks only with its switch on.
     */
    static void second(MinecraftServer server) {
        Stations.tick(server);
        if (Config.on("silence")) {
            Silence.tick(server);
        }
    }

    /**
     * Brasswork keeps ticking for a character who still has marks even after the brasswork switch
     * is off. Weave and Unremembered run unconditionally, and the storm counter grows by one per
     * call only when road_witness is on and both the level check and Powers.openSky pass.
     */
    static void player(ServerPlayer player) {
        CompoundTag state = Mana.state(player);
        if (Config.on("brasswork") || !State.strings(state, "marks").isEmpty()) {
            Brasswork.tick(player, state);
        }
        Weave.tick(player, state);
        Unremembered.tick(player, state);
        if (Config.on("road_witness") && player.m_9236_().m_46470_() && Powers.openSky(player)) {
            Witnessings.progress(player, "storm_seconds", 1);
        }
    }

    /**
     * Players without a character id get no login handling. Brasswork.login runs when either
     * silence or brasswork is on.
     */
    static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && Mana.id(player) != null) {
            Silence.login(player);
            if (Config.on("silence") || Config.on("brasswork")) {
                Brasswork.login(player);
            }
        }
    }

    /**
     * Unlike login, a dimension change reruns Brasswork.login only when silence is on, so the
     * brasswork switch alone does not trigger it.
     */
    static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && Mana.id(player) != null && Config.on("silence")) {
            Brasswork.login(player);
        }
    }

    /**
     * Only credits a season when the broken block is a CropBlock that passes its own check on the
     * broken state. The break itself is never cancelled.
     */
    static void harvest(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !Config.on("road_witness")) {
            return;
        }
        if (event.getState().m_60734_() instanceof CropBlock crop && crop.m_52307_(event.getState())) {
            Witnessings.season(player, Witnessings.seasonOf(player.m_9236_()));
        }
    }

    /**
     * The same registration is available to staff through the registerWound action.
     */
    static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.getPlacedBlock().m_60713_(AwakeningContent.SILENT_WOUND.get()) && event.getLevel() instanceof ServerLevel level) {
            Unremembered.register(level, event.getPos());
        }
    }

    /**
     * Non-player entities are never silenced, and neither are players whose level dimension is not
     * Silence.DIMENSION.
     */
    static boolean silenced(Entity entity) {
        return entity instanceof ServerPlayer player && player.m_9236_().m_46472_().equals(Silence.DIMENSION);
    }

    static void chat(ServerChatEvent event) {
        if (silenced(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    static void attacked(LivingAttackEvent event) {
        if (silenced(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    static void container(PlayerContainerEvent.Open event) {
        if (silenced(event.getEntity())) {
            event.getEntity().m_6915_();
        }
    }

    /**
     * The silence check comes first so silenced players lose item use even for relic items.
     * Non-server players return before any relic handling.
     */
    static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (silenced(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getItemStack().m_150930_(AwakeningContent.MORVETHS_KEYHOLE.get()) && Config.on("relics")) {
            CompoundTag state = Mana.state(player);
            // The keyhole answers once per character year of real time
            long cooldown = (long) Config.CHARACTER_YEAR_DAYS.get() * 86400_000L;
            long now = System.currentTimeMillis();
            if (now - state.m_128454_("keyholeAt") < cooldown) {
                player.m_5661_(Component.m_237115_("auren_wending.keyhole.quiet"), true);
                return;
            }
            // The new time is stored and reported to State before the witnessing is kept, so the
            // cooldown starts even if later steps fail.
            state.m_128356_("keyholeAt", now);
            State.get(player.f_8924_).changed(state);
            Witnessings.keep(player, "naming_of_the_dead");
            player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                40, 1.0, 1.0, 1.0, 0.02);
            player.m_5661_(Component.m_237115_("auren_wending.keyhole.named"), false);
            return;
        }
        // Looks for WendingBoss entities within 64 blocks that share the player's current arena
        // and have id odravan_echo. Each match is unbound and consumes one thread, so two matches
        // use two threads, and no match consumes nothing. The event is not cancelled on this path.
        if (event.getItemStack().m_150930_(AwakeningContent.UNBINDING_THREAD.get()) && Config.on("boss_odravan")) {
            String arena = Arenas.at(player);
            for (WendingBoss boss : player.m_284548_().m_6443_(
                WendingBoss.class,
                player.m_20191_().m_82400_(64.0),
                candidate -> candidate.arena.equals(arena) && candidate.bossId().equals("odravan_echo")
            )) {
                Bosses.unbind(boss, player);
                event.getItemStack().m_41774_(1);
            }
            return;
        }
    }

    /**
     * Only the main-hand event of a player with a character is handled, so the off-hand event is
     * ignored.
     */
    static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (silenced(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || Mana.id(player) == null || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(event.getPos());
        ItemStack stack = event.getItemStack();
        // On a shrine, a spent crown stone takes priority: one is consumed, Chronicle records both
        // an event and an audit line, lives_released is kept, and the click is cancelled.
        // Otherwise the seven patrons are tried in Witnessings.SEVEN order, and the first whose
        // offering fits and whose hunch succeeds cancels the click.
        if (state.m_204336_(SHRINES)) {
            if (stack.m_150930_(AwakeningContent.SPENT_CROWN_STONE.get()) && Config.on("bosses")) {
                stack.m_41774_(1);
                level.m_8767_(ParticleTypes.f_123746_, event.getPos().m_123341_() + 0.5, event.getPos().m_123342_() + 1.5,
                    event.getPos().m_123343_() + 0.5, 60, 0.6, 1.2, 0.6, 0.03);
                player.m_5661_(Component.m_237115_("auren_wending.stone.released"), false);
                Chronicle.event(player.f_8924_, "wyrdstone_released", Mana.id(player), Map.of());
                Chronicle.audit(player.f_8924_, "wyrdstone released character=" + Mana.id(player));
                Witnessings.keep(player, "lives_released");
                event.setCanceled(true);
                return;
            }
            for (String patron : Witnessings.SEVEN) {
                if (Witnessings.offeringFits(patron, stack) && Experiments.patronHunch(player, patron, stack)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // A shrine click that matched nothing falls through to here. The property is checked for
        // presence before its value is read, so blocks without it are skipped, and the book is
        // burned only when that flag is set.
        if (stack.m_150930_(AwakeningContent.WYRDWRIGHTS_BOOK.get()) && state.m_61138_(AbstractFurnaceBlock.f_48684_) && state.m_61143_(AbstractFurnaceBlock.f_48684_)) {
            stack.m_41774_(1);
            level.m_8767_(ParticleTypes.f_123755_, event.getPos().m_123341_() + 0.5, event.getPos().m_123342_() + 1.2,
                event.getPos().m_123343_() + 0.5, 30, 0.3, 0.6, 0.3, 0.02);
            Chronicle.event(player.f_8924_, "wyrdstone_book_burned", Mana.id(player), Map.of());
            Chronicle.audit(player.f_8924_, "wyrdwright book burned character=" + Mana.id(player));
            player.m_5661_(Component.m_237115_("auren_wending.book.burned"), false);
            event.setCanceled(true);
        }
    }

    /**
     * Dispatches on the request's action name, and unknown actions fall to the empty default.
     * Failures are thrown as IllegalArgumentException carrying a message.
     */
    static void action(ServerPlayer player, Network.Request request) {
        String action = request.action();
        String value = request.argument();
        BlockPos pos = request.pos();
        switch (action) {
            // Replies only when the book switch is on, with the character id and Book.describe for
            // the player.
            case "bookData" -> {
                if (!Config.on("book")) {
                    return;
                }
                CompoundTag reply = new CompoundTag();
                reply.m_128359_("character", Mana.id(player));
                reply.m_128365_("bookData", Book.describe(player));
                Network.send(player, reply);
            }
            // Prefers the main hand when it holds a BookItem and otherwise tries the off hand,
            // opening only if that stack holds one.
            case "book" -> {
                ItemStack held = player.m_21205_().m_41720_() instanceof BookItem
                    ? player.m_21205_()
                    : player.m_21206_();
                if (held.m_41720_() instanceof BookItem) {
                    Book.open(player, held);
                }
            }
            case "experiment" -> Experiments.attempt(player, pos, value);
            case "copy" -> Stations.copy(player, pos, value);
            case "libDeposit" -> Stations.deposit(player, pos);
            case "libRead" -> Stations.read(player, pos, value);
            case "libClaim" -> Stations.claim(player, pos);
            case "fit" -> Stations.fit(player, pos, value);
            case "repair" -> Stations.repair(player, pos, value);
            case "respec" -> Skills.respec(player);
            // showGeas flips a flag on the Auren soul's more tag and reports it through
            // soulChanged. showFormulas and showToll flip flags in character state, and any other
            // value is ignored. The message key carries the new value, for example
            // auren_wending.privacy.showToll.true.
            case "privacy" -> {
                if (value.equals("showGeas")) {
                    Souls.Soul soul = AurenApi.soul(player);
                    if (soul == null) {
                        return;
                    }
                    soul.more.m_128379_("showGeas", !soul.more.m_128471_("showGeas"));
                    AurenApi.soulChanged(player.f_8924_);
                    player.m_5661_(Component.m_237115_("auren_wending.privacy.showGeas." + soul.more.m_128471_("showGeas")), true);
                    return;
                }
                if (!Set.of("showFormulas", "showToll").contains(value)) {
                    return;
                }
                CompoundTag state = Mana.state(player);
                state.m_128379_(value, !state.m_128471_(value));
                State.get(player.f_8924_).changed(state);
                player.m_5661_(Component.m_237115_("auren_wending.privacy." + value + "." + state.m_128471_(value)), true);
            }
            // Only cinematics whose id starts with silence_ end the silence.
            case "cinematicDone" -> {
                if (value.startsWith("silence_")) {
                    Silence.end(player);
                }
            }
            case "weave" -> Weave.toggle(player);
            case "airRing" -> airRing(player);
            case "roadToll" -> Roads.toll(player, pos, value);
            case "roadCrown" -> Roads.crown(player, pos);
            case "offering" -> Roads.witness(player, value);
            case "choice" -> Bosses.choice(player, value.equals("accept"));
            case "awakeningAdmin" -> adminData(player);
            // Splits "name|rest" at the first pipe only, and a missing second part becomes "". The
            // admin screen is refreshed afterwards.
            case "arenaPlace" -> {
                String[] parts = value.split("\\|", 2);
                Arenas.place(player, parts[0], parts.length > 1 ? parts[1] : "");
                adminData(player);
            }
            // Requires the admin switch, the m_20310_(2) check, and a reason of at least 10
            // characters after stripping. For example, "north|wiped by lag" gives the reason
            // "wiped by lag" of 12 characters, which passes. The audit line is written before the
            // reset runs.
            case "arenaReset" -> {
                String[] arenaParts = value.split("\\|", 2);
                if (!Config.on("admin") || !player.m_20310_(2) || arenaParts.length < 2 || arenaParts[1].strip().length() < 10) {
                    throw new IllegalArgumentException("Staff only, with a written reason (10+ characters).");
                }
                Chronicle.audit(player.f_8924_, "arena reset staff=" + player.m_20148_() + " arena=" + arenaParts[0] + " reason=" + arenaParts[1].strip());
                Arenas.reset(player.f_8924_, arenaParts[0]);
                adminData(player);
            }
            case "arenaRemove" -> {
                String[] removeParts = value.split("\\|", 2);
                Arenas.remove(player, removeParts[0], removeParts.length > 1 ? removeParts[1] : "");
                adminData(player);
            }
            // Expects "player|hook|reason", and the limit of 3 lets the reason itself contain
            // pipes. The first part is looked up among online players, and the audit line names
            // the target's character id before the witnessing is kept.
            case "grantWitness" -> {
                String[] grantParts = value.split("\\|", 3);
                if (!Config.on("admin") || !player.m_20310_(2) || grantParts.length < 3 || grantParts[2].strip().length() < 10) {
                    throw new IllegalArgumentException("Supply player | hook | written reason (10+ characters).");
                }
                ServerPlayer target = player.f_8924_.m_6846_().m_11255_(grantParts[0]);
                if (target == null) {
                    throw new IllegalArgumentException("That player is not online.");
                }
                Chronicle.audit(player.f_8924_, "witness grant staff=" + player.m_20148_() + " character=" + Mana.id(target)
                    + " hook=" + grantParts[1] + " reason=" + grantParts[2].strip());
                Witnessings.keep(target, grantParts[1]);
            }
            // Unlike the other staff actions, a player without permission is silently ignored here
            // rather than thrown at.
            case "registerWound" -> {
                if (Config.on("admin") && player.m_20310_(2)) {
                    Unremembered.register(player.m_284548_(), pos);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Checks run in order: the feature switches, full Awakening, then the block in front of the
     * player's feet along their facing direction. That block must pass both the block-state check
     * and the player check, and TempBlocks must accept the ring there for 30 under the owner key
     * "air:" plus the character id. The performance is broadcast even if no RingEntity is found.
     */
    static void airRing(ServerPlayer player) {
        if (!Config.on("awakening") || !Config.on("rings")) {
            throw new IllegalArgumentException("Nothing hangs in the air.");
        }
        CompoundTag state = Mana.state(player);
        if (!Wake.full(state)) {
            throw new IllegalArgumentException("Only the fully Awakened draw rings in the air.");
        }
        ServerLevel level = player.m_284548_();
        BlockPos target = player.m_20183_().m_121945_(player.m_6350_());
        if (!level.m_8055_(target).m_247087_() || !player.m_142265_(level, target)) {
            throw new IllegalArgumentException("There is no room for a ring there.");
        }
        if (!TempBlocks.place(level, target, Content.RING.get().m_49966_(), 30, "air:" + Mana.id(player))) {
            throw new IllegalArgumentException("There is no room for a ring there.");
        }
        // The ring is set to the house colour and the "Reshape" purpose, marked changed, and then
        // its screen is opened.
        if (level.m_7702_(target) instanceof RingEntity ring) {
            ring.colour = Book.houseColour(player);
            ring.purpose = "Reshape";
            ring.m_6596_();
            NetworkHooks.openScreen(player, ring, target);
        }
        Effects.performance(player, "air_ring");
    }

    /**
     * Returns silently for non-staff. The character field falls back to "" so a player without a
     * character still gets a string.
     */
    static void adminData(ServerPlayer player) {
        if (!Config.on("admin") || !player.m_20310_(2)) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.m_128359_("screen", "awakening_admin");
        data.m_128359_("character", Mana.id(player) == null ? "" : Mana.id(player));
        data.m_128365_("arenas", Arenas.describe(player.f_8924_));
        data.m_128365_("relics", Relics.describe(player.f_8924_));
        ListTag bosses = new ListTag();
        Bosses.all().keySet().forEach(id -> bosses.add(StringTag.m_129297_(id)));
        data.m_128365_("bosses", bosses);
        data.m_128365_("bestiary", State.get(player.f_8924_).world("bestiary").m_6426_());
        Network.send(player, data);
    }

    /**
     * prepare does no work and returns null. Fragments are validated before bosses on each
     * resource reload.
     */
    public static final class Validator extends SimplePreparableReloadListener<Void> {
        @Override
        protected Void m_5944_(ResourceManager resources, ProfilerFiller profiler) {
            return null;
        }

        @Override
        protected void m_5787_(Void data, ResourceManager resources, ProfilerFiller profiler) {
            Fragments.validate();
            Bosses.validate();
        }
    }
}
