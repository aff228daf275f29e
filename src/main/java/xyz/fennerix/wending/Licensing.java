/*
 * Tracks short-lived visits to tagged villagers and checks them when a licence is granted or a
 * hidden teacher's presence is tested. interact() records a visit for 600 game ticks and opens the
 * licence or tree screen. grant() and hiddenTeacherNear() both need that visit to be unexpired, to
 * belong to the same character, and to point at a living NPC within range that still carries the
 * right tag. publicWork() refuses unlicensed bulk work and reports it at most once every 200
 * ticks. Both maps are keyed by player UUID and cleared on logout.
 */
package xyz.fennerix.wending;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import xyz.fennerix.auren.api.AurenApi;

public final class Licensing {
	/**
	 * expires is an absolute game time; character is the character id at visit time, so switching
	 * characters voids the visit.
	 */
	private record Visit(String character, UUID npc, long expires, boolean teacher) {}
	/**
	 * One visit per player; a new interaction overwrites the previous one.
	 */
	private static final Map<UUID, Visit> visits = new HashMap<>();
	public static void interact(PlayerInteractEvent.EntityInteract e) {
		if (!Config.on("licensing") || !(e.getEntity() instanceof ServerPlayer p) || !(e.getTarget() instanceof Villager npc) || Mana.id(p) == null) return;
		// Crown villagers bind their offers and return without recording a visit or cancelling the
		// event.
		if (npc.getPersistentData().m_128471_("auren_wending_crown")) { CrownOffer.bindOffers(npc); return; }
		boolean teacher = npc.getPersistentData().m_128471_("auren_wending_hidden_teacher");
		if (!teacher && !npc.getPersistentData().m_128471_("auren_wending_collegium")) return;
		// Cancelling with SUCCESS stops the villager's own interaction.
		visits.put(p.m_20148_(), new Visit(Mana.id(p), npc.m_20148_(), p.m_9236_().m_46467_() + 600, teacher)); Mana.snapshot(p, teacher ? "tree" : "licence"); e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS);
	}
	/**
	 * All of the teacher flag, same character, unexpired time, a live NPC found by UUID with
	 * m_20280_ at most 25, and the NPC tag still set must hold.
	 */
	public static boolean hiddenTeacherNear(ServerPlayer p) { Visit v = visits.get(p.m_20148_()); if (v == null || !v.teacher || !v.character.equals(Mana.id(p)) || v.expires < p.m_9236_().m_46467_()) return false; Entity npc = p.m_284548_().m_8791_(v.npc); return npc != null && npc.m_6084_() && p.m_20280_(npc) <= 25 && npc.getPersistentData().m_128471_("auren_wending_hidden_teacher"); }
	/**
	 * The argument is "uuid", "uuid|teacher" or "uuid|crown"; the three tags are written so that
	 * exactly one is true, e.g. "…|crown" sets crown and clears collegium and teacher. A malformed
	 * UUID makes UUID.fromString throw.
	 */
	public static void bind(ServerPlayer staff, String uuid) { if (!Config.on("admin") || !staff.m_20310_(2)) return; String[] parts = uuid.split("\\|", 2); boolean teacher = parts.length == 2 && parts[1].equals("teacher"), crown = parts.length == 2 && parts[1].equals("crown"); Entity npc = staff.m_284548_().m_8791_(UUID.fromString(parts[0])); if (!(npc instanceof Villager) || staff.m_20280_(npc) > 25) return; npc.getPersistentData().m_128379_("auren_wending_collegium", !teacher && !crown); npc.getPersistentData().m_128379_("auren_wending_crown", crown); npc.getPersistentData().m_128379_("auren_wending_hidden_teacher", teacher); staff.m_5661_(Component.m_237113_("Collegium clerk bound. Place this NPC in Rosalais."), true); }
	public static void grant(ServerPlayer p) {
		if (!Config.on("licensing")) return;
		Visit v = visits.get(p.m_20148_());
		// A visit made at tick 1000 expires at 1600 and is still accepted at tick 1600 itself.
		if (v == null || v.teacher || !v.character.equals(Mana.id(p)) || v.expires < p.m_9236_().m_46467_()) throw new IllegalArgumentException("Speak to a Collegium clerk first.");
		Entity npc = p.m_284548_().m_8791_(v.npc);
		if (npc == null || !npc.m_6084_() || !npc.getPersistentData().m_128471_("auren_wending_collegium") || p.m_20280_(npc) > 25) throw new IllegalArgumentException("The Collegium clerk is too far away.");
		if (!AurenApi.rungAtLeast(p, Config.LICENCE_RANK.get())) throw new IllegalArgumentException("Your House's Renown rank is too low.");
		// Already licensed characters return here, before any seal is made, and their visit is
		// kept.
		CompoundTag s = Mana.state(p); if (s.m_128471_("licence")) return;
		ItemStack seal = new ItemStack(Content.SEAL.get()); seal.m_41784_().m_128359_("character", Mana.id(p));
		// Checked before any state changes, so a full inventory leaves the licence unset.
		if (p.m_150109_().m_36062_() < 0) throw new IllegalArgumentException("Make room for the Collegium Seal.");
		// The visit is removed last, so each clerk visit grants at most one licence.
		s.m_128379_("licence", true); State.get(p.f_8924_).changed(s); p.m_150109_().m_36054_(seal); Hooks.post(new Hooks.LicenceGranted(p)); Mana.snapshot(p, "licence"); visits.remove(p.m_20148_());
	}
	/**
	 * Unlike publicWork, this returns false instead of throwing when there is no character.
	 */
	public static boolean canSellToCrown(ServerPlayer p) { return Config.on("licensing") && Mana.id(p) != null && Mana.state(p).m_128471_("licence"); }
	/**
	 * Carries the position passed to publicWork as ring.
	 */
	public static final class UnlicensedFlag extends Hooks.CharacterEvent { public final BlockPos ring; public UnlicensedFlag(ServerPlayer p, BlockPos ring) { super(p); this.ring = ring; } }
	/**
	 * Game time of the last report per player; the −200 default lets the first attempt at any tick
	 * from 0 up be reported.
	 */
	private static final Map<UUID, Long> flagged = new HashMap<>();
	public static void publicWork(ServerPlayer p, BlockPos pos) {
		// Licensed characters return here; with no character, Mana.state throws before anything is
		// reported.
		if (!Config.on("licensing") || Mana.state(p).m_128471_("licence")) return;
		// Report at most once every 200 ticks, but always refuse the work.
		long now = p.m_9236_().m_46467_(); if (now - flagged.getOrDefault(p.m_20148_(), -200L) >= 200) { flagged.put(p.m_20148_(), now); Hooks.post(new UnlicensedFlag(p, pos)); Wending.LOG.info("[Wending] Unlicensed public work character={} ring={}", Mana.id(p), pos); }
		// Reached whether or not a report was posted, e.g. reported at tick 1000, an attempt at
		// 1100 is refused silently and one at 1200 is reported again.
		throw new IllegalArgumentException("Public bulk Wending requires a Collegium licence.");
	}
	/**
	 * Clears the pending visit and the report throttle, so a relogged player starts with neither.
	 */
	public static void logout(UUID id) { visits.remove(id); flagged.remove(id); }
}
