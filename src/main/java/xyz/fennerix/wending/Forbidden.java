/*
 * Puts permanent marks on a character's saved state and makes them take effect. mark picks a
 * weighted random mark the character does not yet hold, and a mana scar also cuts the maximum
 * mana. enforce and interact keep the offhand mark in force by emptying the offhand slot and
 * cancelling offhand interactions. remove lets staff clear one mark, but only after an audit line
 * has been written. death charges the stone in the killer's ring, and every state change goes
 * through State.changed so it is saved.
 */
package xyz.fennerix.wending;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.wending.core.Tolls;

public final class Forbidden {
    /**
     * Shares the set from Tolls; remove accepts only mark names found in it.
     */
    public static final Set<String> MARKS = Tolls.MARKS;

    /**
     * Throws when the forbidden feature is off, so callers must expect the exception.
     */
    public static void mark(ServerPlayer p) {
        if (!Config.on("forbidden")) throw new IllegalArgumentException("The Forbidden Turn is disabled.");
        CompoundTag t = Mana.state(p);
        Set<String> existing = State.strings(t, "marks");
        List<String> weighted = new ArrayList<>();
        // Each rule reads "mark:weight" and adds the mark weight times unless it is already held.
        // For example, "offhand:3" and "stained_name:1" with neither held give four entries, so
        // offhand wins three times in four. A rule with no colon or a weight that is not a number
        // throws.
        for (var rule : Config.TOLL_WEIGHTS.get()) {
            String[] parts = ((String)rule).split(":");
            if (!existing.contains(parts[0]))
                for (int i = 0; i < Integer.parseInt(parts[1]); i++) weighted.add(parts[0]);
        }
        // With every weighted mark already taken, fall back to a mana scar.
        if (weighted.isEmpty()) weighted.add("mana_scar");
        // Counts the turn even when only the fallback was possible; addExact throws on long
        // overflow instead of wrapping.
        t.m_128356_("tollTurns", Math.addExact(t.m_128454_("tollTurns"), 1L));
        String chosen = weighted.get(p.m_217043_().m_188503_(weighted.size()));
        State.add(t, "marks", chosen);
        if (chosen.equals("mana_scar")) {
            double old = t.m_128459_("max");
            // Lose a quarter of the maximum, never dropping below 1; the loss is kept for a later removal.
            t.m_128347_("max", Math.max(1.0, old * 0.75));
            // Losses add up across scars. For example, a max of 40 becomes 30 and adds 10, while a
            // max of 1.2 becomes 1.0 and adds only 0.2 because of the floor.
            t.m_128347_("manaScarLoss", t.m_128459_("manaScarLoss") + old - t.m_128459_("max"));
            // Current mana is clamped so it never exceeds the reduced maximum.
            t.m_128347_("mana", Math.min(t.m_128459_("max"), t.m_128459_("mana")));
        }
        State.get(p.f_8924_).changed(t);
        // The tag is marked changed before the force call so that call sees the new mark.
        State.get(p.f_8924_).force(p.f_8924_);
        Wending.LOG.warn("[Wending] Permanent Toll character={} mark={}", Mana.id(p), chosen);
        Hooks.post(new Hooks.ForbiddenTurn(p, chosen));
    }

    /**
     * Uses the foe type when bosses or road_toll is on, and a plain entity type otherwise. A null
     * result spawns nothing, and the mob is centred on the block, 0.1 above it.
     */
    public static void form(ServerPlayer p, BlockPos pos) {
        Mob wrong = Config.on("bosses") || Config.on("road_toll")
            ? (Mob) ((EntityType<?>) Mobs.FOE.get("miswrought").get()).m_20615_(p.m_284548_())
            : EntityType.f_20501_.m_20615_(p.m_284548_());
        if (wrong == null) return;
        wrong.m_6593_(Component.m_237113_("Miswrought"));
        wrong.m_21530_();
        wrong.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5, 0, 0);
        wrong.m_6710_(p);
        p.m_284548_().m_7967_(wrong);
    }

    /**
     * Always uses the foe type and applies the caller's name; unlike form, it never passes the
     * player to the mob.
     */
    public static void formNamed(ServerPlayer p, BlockPos pos, String name) {
        EntityType<LesserFoe> type = (EntityType<LesserFoe>) Mobs.FOE.get("miswrought").get();
        LesserFoe wrong = type.m_20615_(p.m_284548_());
        if (wrong == null) return;
        wrong.m_6593_(Component.m_237113_(name));
        wrong.m_20340_(true);
        wrong.m_21530_();
        wrong.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5, 0, 0);
        p.m_284548_().m_7967_(wrong);
    }

    public static boolean stainedName(MinecraftServer server, String character) {
        // Returns false for a character with no saved state.
        CompoundTag state = State.get(server).characters.get(character); return state != null && State.strings(state, "marks").contains("stained_name");
    }

    /**
     * Only acts when the offhand mark is held, Brasswork does not free the slot, and the slot
     * holds something.
     */
    public static void enforce(ServerPlayer p) {
        Set<String> marks = State.strings(Mana.state(p), "marks");
        if (marks.contains("offhand") && !Brasswork.offhandFree(Mana.state(p)) && !p.m_21206_().m_41619_()) {
            ItemStack stack = p.m_21206_();
            // The slot is emptied before the stack is placed, so the item is never in two places;
            // if the inventory refuses it, it is dropped.
            p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        }
    }


    public static void interact(PlayerInteractEvent e) {
        // Same conditions as enforce, but cancels the offhand interaction, and only for events
        // that can be cancelled.
        if (e.getHand() == InteractionHand.OFF_HAND
            && e.getEntity() instanceof ServerPlayer p
            && Mana.id(p) != null
            && State.strings(Mana.state(p), "marks").contains("offhand")
            && !Brasswork.offhandFree(Mana.state(p))
            && e.isCancelable())
            e.setCanceled(true);
    }

    public static void death(LivingDeathEvent e) {
        if (!Config.on("wyrdstones") || !Config.on("forbidden")
            || !(e.getSource().m_7639_() instanceof ServerPlayer p) || Mana.id(p) == null) return;
        BlockPos pos = e.getEntity().m_20183_();
        // The dead entity's block position must hold a ring that is active, owned by the killer's
        // character and holding a non-empty stone.
        if (!(p.m_9236_().m_7702_(pos) instanceof RingEntity ring) || !(ring.active() && ring.owner.equals(Mana.id(p)) && !ring.stone().m_41619_())) return;
        // Players give 5000, villagers 2500 and every other kill 100.
        int charge = 100;
        if (e.getEntity() instanceof Player) charge = 5000;
        else if (e.getEntity() instanceof Villager) charge = 2500;
        Wyrdstones.add(p, ring.stone(), charge, true);
    }

    public static void remove(ServerPlayer staff, String request) {
        // Without the admin feature or the permission check at level 2, the call returns silently.
        if (!(Config.on("admin") && staff.m_20310_(2))) return;
        // The limit of 3 lets the reason itself contain '|', so "Ash_1|offhand|appeal granted"
        // splits into three parts.
        String[] parts = request.split("\\|", 3);
        // The reason must have at least 10 non-blank characters and no control characters.
        if (parts.length != 3 || !parts[0].matches("[A-Za-z0-9_-]{1,64}")
            || !MARKS.contains(parts[1]) || parts[2].strip().length() < 10 || parts[2].chars().anyMatch(c -> c < 32)) throw new IllegalArgumentException("Supply character | mark | written reason (10+ characters).");
        // An unknown character, or a mark it does not hold, is ignored silently.
        State data = State.get(staff.f_8924_); CompoundTag t = data.characters.get(parts[0]); if (t == null) return;
        Set<String> marks = State.strings(t, "marks");
        if (!marks.contains(parts[1])) return;
        Path log = staff.f_8924_.m_129843_(LevelResource.f_78182_).resolve("wending-audit.log");
        String line = Instant.now() + " staff=" + staff.m_20148_() + " character=" + parts[0] + " removed=" + parts[1] + " reason=" + parts[2].replaceAll("[\\r\\n\\t]", " ") + "\n";
        // The audit line is appended and synced before anything changes, and a write failure
        // throws with the mark left in place.
        try { Files.writeString(log, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC); }
        catch (IOException e) { throw new IllegalArgumentException("Audit could not be written; mark retained."); }
        marks.remove(parts[1]);
        if (parts[1].equals("mana_scar")) {
            // All accumulated scar loss comes back at once, capped at 100000. For example, a max
            // of 30 with a loss of 10 becomes 40, and the loss key is cleared.
            t.m_128347_("max", Math.min(100000.0, t.m_128459_("max") + t.m_128459_("manaScarLoss")));
            t.m_128473_("manaScarLoss");
        }
        State.set(t, "marks", marks);
        CompoundTag reasons = t.m_128469_("removalReasons");
        // One reason is kept per mark name, so a later removal of the same mark overwrites it.
        reasons.m_128359_(parts[1], parts[2].strip());
        t.m_128365_("removalReasons", reasons);
        data.changed(t); Wending.LOG.warn("[Wending] {}", line.strip());
    }

    public static void discoverRelic(ServerPlayer p) {
        if (!Config.on("oldRites") || Mana.id(p) == null) return;
        // Sets the oldRites flag only for a character with an id while the feature is on.
        CompoundTag t = Mana.state(p); t.m_128379_("oldRites", true); State.get(p.f_8924_).changed(t);
    }
}
