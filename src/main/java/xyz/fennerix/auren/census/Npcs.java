/*
 * Routes clicks on entities to NPC roles read from the clicked entity's tags. Both interact events
 * go through handle, which picks one role, cancels the entity's own interaction, limits repeat
 * answers per player and then hands off to the clerk, hearth, teacher or library code. Replies go
 * through say as two chat lines built from translation keys. beside and mayUse are separate checks
 * that other code can call to require a player to stand near a tagged entity.
 */
package xyz.fennerix.auren.census;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.auren.aedre.Traditions;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.library.Library;
import xyz.fennerix.auren.network.AurenNetwork;

/**
 * Answers clicks on entities tagged as the clerk, the hearth, a teacher or a
 * librarian.
 *
 *   @auren_clerk    the clerk: opens the roster or the look screen.
 *   @auren_hearth   the hearth: speaks.
 *   @auren_teach_X  a teacher for tradition X.
 */
public final class Npcs {
    private Npcs() {}

    /** The clerk. */
    public static final String CLERK = "auren_clerk";
    /** The hearth. */
    public static final String HEARTH = "auren_hearth";
    /** Prefix of teacher tags; the rest of the tag is the tradition id. */
    public static final String TEACH = "auren_teach_";

    /** Radius, in blocks, that counts as beside. */
    private static final double NEAR = 8;

    // Tick of the last answer per player, so one click is answered once.
    private static final Map<ServerPlayer, Integer> lastAnswered = new WeakHashMap<>();

    /**
     * If one click raises both this event and the specific one, the ten-tick check in handle
     * answers only the first.
     */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        handle(event, event.getTarget());
    }

    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        handle(event, event.getTarget());
    }

    private static void handle(PlayerInteractEvent event, Entity target) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // An entity may carry several role tags; the order of the if-chain at the end decides
        // which one answers.
        boolean clerk = target.m_19880_().contains(CLERK);
        boolean hearth = target.m_19880_().contains(HEARTH);
        String teaches = null;
        // With more than one teacher tag, the last one the loop visits wins; the id is whatever
        // follows the prefix, so auren_teach_smithing gives smithing.
        for (String tag : target.m_19880_()) {
            if (tag.startsWith(TEACH)) teaches = tag.substring(TEACH.length());
        }
        // The tag alone is not enough: if Library.answersClicks refuses, the entity counts as
        // untagged and the click passes through uncancelled.
        boolean librarian = target.m_19880_().contains("auren_librarian")
                && Library.answersClicks(target);
        if (!clerk && !hearth && teaches == null && !librarian) return;

        // Cancelled whether or not we answer, so the entity's own
        // interaction does not happen on top of the conversation.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The event fires for each hand; only the main hand answers.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // At most one answer every ten ticks.
        Integer last = lastAnswered.get(player);
        // Example: answered at tick 100, a click at 105 gives 5 and is dropped, and one at 110
        // gives 10 and is answered; Math.abs also covers a tick count lower than the stored one.
        if (last != null && Math.abs(player.f_19797_ - last) < 10) return;
        lastAnswered.put(player, player.f_19797_);

        // A librarian answers only when the entity has none of the other roles.
        if (librarian && !clerk && !hearth && teaches == null) {
            Library.menu(player, target);
        } else if (clerk) {
            // Priority is clerk, then hearth, then teacher, so an entity tagged both clerk and
            // teacher only ever acts as clerk.
            clerk(player);
        } else if (hearth) {
            Hearth.speak(player);
        } else {
            teacher(player, teaches);
        }
    }

    /** Within {@link #NEAR} of an entity tagged with this role. */
    public static boolean beside(ServerPlayer player, String role) {
        // The area is the player's box grown by NEAR on every side, a box rather than a sphere, so
        // diagonal reach exceeds NEAR; the player is excluded.
        AABB box = player.m_20191_().m_82400_(NEAR);
        return !player.m_9236_().m_6249_(player, box,
                e -> e.m_19880_().contains(role)).isEmpty();
    }

    /** Operators (permission level two) always may; anyone else must be beside the role. */
    public static boolean mayUse(ServerPlayer player, String role) {
        return player.m_20310_(2) || beside(player, role);
    }

    /** Without an active character, push the roster; otherwise greet by name and open the look screen. */
    public static void clerk(ServerPlayer player) {
        if (CharacterService.activeCharacterId(player.m_20148_()).isEmpty()) {
            say(player, "clerk", "npc.auren.clerk.unnamed");
            AurenNetwork.pushRoster(player, true);
            return;
        }
        say(player, "clerk", "npc.auren.clerk.known", Hearth.censusName(player));
        LookService.open(player);
    }

    /** Teach the tradition and say how it went. */
    public static void teacher(ServerPlayer player, String traditionId) {
        Traditions.Tradition t = Traditions.byId(traditionId);
        // An unknown id is still passed to teach and shown raw in the messages.
        String name = t == null ? traditionId : t.name;
        switch (Traditions.teach(player, traditionId)) {
            case LEARNED -> say(player, "teacher", "npc.auren.teacher.learned", name);
            case KNOWN   -> say(player, "teacher", "npc.auren.teacher.known", name);
            case FULL    -> say(player, "teacher", "npc.auren.teacher.full");
            // NOBODY is voiced by the hearth, reusing its unnamed line.
            case NOBODY  -> say(player, "hearth", "npc.auren.hearth.unnamed");
            case UNKNOWN -> say(player, "teacher", "npc.auren.teacher.nothing");
        }
    }

    /**
     * A name, then the line - then, in small type on the next row, the line's
     * gloss.
     */
    public static void say(ServerPlayer player, String who, String key, Object... args) {
        // The name key is npc.auren.<who>.name, and who may contain dots, so librarian.crown reads
        // npc.auren.librarian.crown.name; clerk and librarian.crown share one name colour, every
        // other speaker gets the other.
        player.m_213846_(Component.m_237115_("npc.auren." + who + ".name")
                .m_130938_(s -> s.m_178520_(who.equals("clerk") || who.equals("librarian.crown")
                        ? 0xA8842C : 0x7A8B5A))
                .m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237110_(key, args).m_130940_(ChatFormatting.WHITE)));
        // The gloss uses the same args under key plus .gloss, so npc.auren.teacher.known also
        // looks up npc.auren.teacher.known.gloss.
        player.m_213846_(Component.m_237113_("   ")
                .m_7220_(Component.m_237110_(key + ".gloss", args)
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
    }
}
