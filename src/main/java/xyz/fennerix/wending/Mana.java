/*
 * Runs the once-per-second server pass that syncs, enforces rules, regenerates mana and sends a
 * state packet to each player. It also pays mana costs, turning any shortfall into damage. id()
 * and state() resolve the player's character and its stored tag, and state() runs house, technique
 * and inheritance setup each time it is called. snapshot() builds the client packet from that tag,
 * and the active map is used to notice character switches between passes. logout() clears the
 * per-player data this class and the others keep.
 */
package xyz.fennerix.wending;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;

public final class Mana {
	/**
	 * Last character id seen per player UUID, including null, used to detect switches.
	 */
	private static final Map<UUID, String> active = new HashMap<>();

	/**
	 * Returns null both for held players and for whatever AurenApi.characterId gives when there is
	 * no character.
	 */
	public static String id(ServerPlayer p) { return AurenApi.held(p.m_20148_()) ? null : AurenApi.characterId(p); }
	/**
	 * Callers that write into the returned tag then call State.changed.
	 */
	public static CompoundTag state(ServerPlayer p) { String id = id(p); if (id == null) throw new IllegalArgumentException("Choose an Auren character first."); CompoundTag t = State.get(p.f_8924_).character(id); Houses.initialize(p, t); Skills.houseTechnique(p, t); Inheritance.apply(p, t); return t; }

	public static void tick(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Returns unless the tick count is a multiple of 20; the 200 and 1200 checks below are
		// multiples of 20, so they still fire.
		if (server == null || server.m_129921_() % 20 != 0) return;
		if (Config.on("siteSync") && server.m_129921_() % 200 == 0) SiteSync.flush(server);
		if (Config.on("siteSync") && server.m_129921_() % 1200 == 0) SiteSync.world(server);
		Events.second(server);
		boolean enabled = Config.FEATURES.keySet().stream().anyMatch(Config::on);
		// With every feature off and no state file on disk, nothing per-player runs.
		if (!enabled && !Files.exists(State.file(server))) return;
		Godhood.broadcast(server);
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			Powers.clearWard(p); Godhood.tick(p);
			String id = id(p), old = active.get(p.m_20148_());
			if (!enabled) {
				CompoundTag stored = id == null ? null : State.get(server).characters.get(id);
				// With features off, players with stored data still get enforcement and a
				// snapshot; players without it get a packet with an empty character.
				if (stored != null) { Forbidden.enforce(p); snapshot(p, ""); }
				else { CompoundTag clear = new CompoundTag(); clear.m_128359_("character", ""); Network.send(p, clear); }
				continue;
			}
			// Any change, including to or from null, sends a fresh snapshot before the rest of the
			// pass.
			if (!Objects.equals(id, old)) { active.put(p.m_20148_(), id); snapshot(p, ""); }
			if (id == null) continue;
			Forbidden.enforce(p); SiteSync.prepare(p); Brands.tick(p); Events.player(p);
			if (!Config.on("mana")) { snapshot(p, ""); continue; }
			CompoundTag t = state(p); double value = t.m_128459_("mana"), max = t.m_128459_("max");
			if (value < max) {
				double line = AurenApi.lineAt(p.m_284548_(), p.m_20185_(), p.m_20189_()) == null ? 1.0 : 2.0;
				Integer rank = AurenApi.rung(p);
				double house = 1.0 + Math.max(0, rank == null ? 0 : rank) * 0.02;
				// Regen is REGEN × (1 + 0.1 × regen) × line × house, e.g. regen 2, on a line, rank
				// 5: REGEN × 1.2 × 2.0 × 1.1 = 2.64 × REGEN per second, capped at max; a negative
				// rank counts as 0.
				t.m_128347_("mana", Math.min(max, value + Config.REGEN.get() * (1.0 + t.m_128451_("regen") * 0.1) * line * house)); State.get(server).changed(t);
			}
			snapshot(p, "");
		}
	}

	/**
	 * Rejects NaN, infinite, zero and negative costs; the BLOOD_COST factor applies only when
	 * blood is on and the player is blooded.
	 */
	public static double toll(ServerPlayer p, double cost) { if (!Double.isFinite(cost) || cost <= 0) throw new IllegalArgumentException("Invalid Toll"); AurenApi.soul(p); return cost * (Config.on("blood") && Blood.blooded(p) ? Config.BLOOD_COST.get() : 1); }
	public static void spend(ServerPlayer p, double cost) {
		// Zero passes this check but returns after the mana-enabled check, so no state is touched.
		if (!Double.isFinite(cost) || cost < 0) throw new IllegalArgumentException("Invalid Toll");
		if (!Config.on("mana")) throw new IllegalArgumentException("Mana is disabled."); if (cost == 0) return; CompoundTag t = state(p);
		// Infinite characters are refilled to max instead of paying, and nothing is drawn from
		// AurenApi.
		if (Godhood.infinite(t)) { if (t.m_128459_("mana") < t.m_128459_("max")) { t.m_128347_("mana", t.m_128459_("max")); State.get(p.f_8924_).changed(t); } return; }
		// E.g. mana 30, cost 50: the shortage is 20, mana becomes 0, and the player takes 20 toll
		// damage and 600 ticks of TOLL_SICK.
		double shortage = Math.max(0, cost - t.m_128459_("mana")); t.m_128347_("mana", Math.max(0, t.m_128459_("mana") - cost)); t.m_128356_("spentAt", p.m_9236_().m_46467_()); State.get(p.f_8924_).changed(t);
		// Any shortfall is paid in health, bypassing invulnerability frames.
		if (shortage > 0) { ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("auren_wending", "toll")); DamageSource source = new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key)); int cooldown = p.f_19802_; p.f_19802_ = 0; p.m_6469_(source, (float) Math.min(Float.MAX_VALUE, shortage)); p.f_19802_ = cooldown; p.m_7292_(new MobEffectInstance(Content.TOLL_SICK.get(), 600)); }
		// Drawn on every paying path, shortfall or not, at one hundredth of the cost, e.g. 50
		// gives 0.5.
		AurenApi.draw(p, cost / 100.0, 0);
	}

	public static void snapshot(ServerPlayer p, String screen) {
		CompoundTag packet = new CompoundTag(); String id = id(p); packet.m_128359_("character", id == null ? "" : id); packet.m_128359_("screen", screen);
		packet.m_128379_("manaEnabled", Config.on("mana")); packet.m_128379_("licensingEnabled", Config.on("licensing")); packet.m_128379_("experimentsEnabled", Config.on("experiments"));
		// pendingSync is removed before sending; colour falls back from the stored value to the
		// house colour, then to 0xA6B59A.
		if (id != null) { CompoundTag t = state(p).m_6426_(); t.m_128473_("pendingSync"); packet.m_128365_("state", t); if (screen.equals("tree")) packet.m_128365_("nodes", Skills.describe(p)); RosterCharacter c = AurenApi.character(p); packet.m_128405_("colour", t.m_128441_("colour") ? t.m_128451_("colour") : c == null ? 0xA6B59A : c.houseColour()); }
		// The off hand is used whenever the main hand holds neither a BrandItem nor a TieredItem,
		// even if the off hand holds neither too; non-brand items report tier 0.
		if (screen.equals("rod")) { ItemStack focus = p.m_21205_(); String hand = "main"; if (!(focus.m_41720_() instanceof BrandItem) && !(focus.m_41720_() instanceof TieredItem)) { focus = p.m_21206_(); hand = "off"; } CompoundTag tag = new CompoundTag(); tag.m_128359_("hand", hand); tag.m_128359_("brand", focus.m_41782_() ? focus.m_41783_().m_128461_("auren_wending_brand") : ""); tag.m_128405_("tier", focus.m_41720_() instanceof BrandItem item ? item.tier : 0); packet.m_128365_("focus", tag); }
		Network.send(p, packet);
	}

	/**
	 * Each module's per-player entry is dropped here, so a rejoining player starts with no visit,
	 * throttle, session or active id.
	 */
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { active.remove(e.getEntity().m_20148_()); Network.clear(e.getEntity().m_20148_()); Licensing.logout(e.getEntity().m_20148_()); RingSessions.logout(e.getEntity().m_20148_()); Stations.logout(e.getEntity().m_20148_()); Weave.logout(e.getEntity().m_20148_()); Unremembered.logout(e.getEntity().m_20148_()); }
}
