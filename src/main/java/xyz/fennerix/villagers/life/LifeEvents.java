/*
 * Event handlers that tie villager life into the game. They attach a life to every villager and
 * give it a sex, personality and name on its first join. They route sneak-right-clicks to Talk,
 * take hearts when a player hurts a villager, and clear child and marriage records when a villager
 * dies. The join handler also refuses villagers recorded as taken heirs. Player keys always come
 * from Keys, so hearts, children and spouses line up with the same character or account.
 */
package xyz.fennerix.villagers.life;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.fennerix.villagers.Config;
import xyz.fennerix.villagers.command.VillagerCommands;

/** Wires villager life into the game: names, talking, hearts lost to a player's blows, and deaths. */
public final class LifeEvents {

    private LifeEvents() {}

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        // Only villagers get the provider, which is why of() is empty for other entities.
        if (event.getObject() instanceof Villager) {
            event.addCapability(LifeCapability.ID, new LifeCapability.Provider());
        }
    }

    /**
     * Initialise a villager the first time it joins the world.
     *
     * <p>This also covers villagers that already stand in the world, since it runs on join.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Server side only: client-side joins return here before any saved data is read.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Villager villager)) return;
        // A villager taken as an heir must not join the world again.
        if (villager.m_20194_() != null && Children.get(villager.m_20194_()).hasLeft(villager.m_20148_())) {
            // Cancelling stops the entity from being added; the hasLeft check has already consumed
            // the id.
            event.setCanceled(true);
            return;
        }

        LifeCapability.of(villager).ifPresent(life -> {
            // A loaded life counts as initialised, so the setup below runs once per villager
            // across saves.
            if (life.isInitialised()) return;

            // Deterministic from the UUID: the same villager is the same person on every join, without
            // storing a seed, and our names never depend on world-gen RNG order.
            RandomSource random = RandomSource.m_216335_(
                villager.m_20148_().getMostSignificantBits() ^ villager.m_20148_().getLeastSignificantBits());
            // A given uuid always yields the same sex, personality and name only while these draws
            // keep their order; adding or reordering a draw renames every villager that is not yet
            // initialised.
            boolean female = random.m_188499_();
            Personality personality = Personality.random(random);

            // A villager keeps its name when it has one.
            if (villager.m_8077_()) {
                // A custom name is kept whole as the given name, with an empty family name, and no
                // name tag is set.
                life.initialise(female, personality, villager.m_7770_().getString(), "");
            } else {
                String given = Names.given(random, female);
                String family = Names.family(random);
                life.initialise(female, personality, given, family);

                // Show the generated name as a name tag, if configured.
                if (Config.NAME_VILLAGERS.get()) {
                    villager.m_6593_(Component.m_237113_(life.fullName()));
                }
            }
        });
    }

    /**
     * Sneak-right-click a villager to talk to them, or to give them the held item.
     *
     * <p>A plain right-click is left alone, so trading still works.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager villager)) return;
        if (!event.getEntity().m_6144_()) return;

        // This event fires for both hands; act on the main hand only.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Cancelling with SUCCESS on both sides keeps the trade screen from opening; the talk or
        // gift itself only happens for a ServerPlayer.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // An empty hand talks; anything held is a gift.
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack held = player.m_21205_();

            if (held.m_41619_()) {
                // Only opening a talk needs Talk.inReach; a gift is not checked for reach here.
                if (Talk.inReach(player, villager)) Talk.open(player, villager);
            } else {
                Talk.gift(player, villager, held);
            }
        }
    }

    /** A player who hurts a villager loses hearts with them. Damage from anything else costs nothing. */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Villager villager) || villager.m_9236_().m_5776_()) return;

        // The damage source's entity must be a player, so damage from mobs, falls or fire costs no
        // hearts.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            long now = villager.m_9236_().m_46467_();
            LifeCapability.of(villager).ifPresent(life -> {
                // The penalty is negated, so a setting of 2 takes 2 hearts per hurt event, filed
                // under the player's current key.
                life.addHearts(Keys.of(player), -Config.HURT_PENALTY.get());
                life.markHurt(now);
            });
        }
    }

    /** A dead villager's parent and spouse are told, and the child record and marriage end. */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Villager villager) || villager.m_9236_().m_5776_()) return;
        MinecraftServer server = villager.m_20194_();
        // Without a server the saved data can't be reached, so nothing is cleaned up.
        if (server == null) return;

        // A child's death is told to its online parent.
        Children.get(server).remove(villager.m_20148_()).ifPresent(lost -> {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (Keys.of(p).equals(lost.getKey())) {
                    p.m_213846_(Component.m_237110_(
                        "auren_villagers.child_died", lost.getValue().name()));
                }
            }
        });

        // The marriage ends; the widowed spouse is told, if configured.
        var partners = Marriages.get(server).partVillager(villager.m_20148_());
        partners.ifPresent(key -> {
            if (!Config.ANNOUNCE_SPOUSE_DEATH.get()) return;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (!Keys.of(p).equals(key)) continue;
                p.m_213846_(Component.m_237110_(
                    "auren_villagers.widowed", villager.m_7755_()));
            }
        });
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        VillagerCommands.register(event.getDispatcher());
    }
}
