/*
 * Gives every data-driven creature its stats, hostility, entrance, relic and drops from the
 * Lore.Spec returned for id(), and most methods back off when that spec is null. fromSpec sets the
 * attributes and, for boss or mini records, builds the bar that m_6457_ and m_6452_ add players to
 * and remove them from. m_8119_ keeps the bar's fill in step and counts down the entrance. Every
 * 20th value of f_19797_ it also records first sightings and hands nearby players to Rules. Damage
 * and main-hand interaction are offered to Rules first, and death teaches the killer a page,
 * issues the relic and chronicles the kill.
 */
package xyz.fennerix.wiht.folk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.race.Races;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowRelics;
import xyz.fennerix.wiht.entity.Wiht;

/**
 * Base for the data-driven creatures: one class behind many creature ids,
 * with stats and rules taken from the Lore record for that id.
 */
public abstract class Beast extends Wiht {

	/**
	 * Set once by appease and never cleared in this class; while true, hostileTo refuses every
	 * player.
	 */
	public boolean appeased;
	public boolean warned;
	/**
	 * Set to 100 by fromSpec and lowered by one per m_8119_ call. It plays entrance() whenever it
	 * is a multiple of 33, so at 99, 66 and 33, three times in all.
	 */
	protected int entranceTicks;
	/**
	 * UUIDs of players already given the 'seen' page by this instance; nothing here removes
	 * entries, so each player is recorded once per beast.
	 */
	protected final Set<UUID> met = new HashSet<>();
	/**
	 * Stays null unless the spec is boss or mini, and every use below checks for null.
	 */
	protected ServerBossEvent bar;

	protected Beast(EntityType<? extends PathfinderMob> t, Level l) { super(t, l); }

	/** The lore id this class was spawned as. */
	public abstract String id();

	@Override
	public String kind() { return id(); }

	/**
	 * Looked up again on every call rather than cached, and callers here treat null as having no
	 * record.
	 */
	public Lore.Spec spec() { return Lore.get(id()); }

	/**
	 * Type-wide defaults; fromSpec overwrites three of these per instance and leaves the 32.0
	 * value as set here.
	 */
	public static AttributeSupplier.Builder attributes() {
		return Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0)
				.m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 3.0)
				.m_22268_(Attributes.f_22277_, 32.0);
	}

	/**
	 * The target goal's predicate sends every candidate Player through hostileTo. Spec hostility,
	 * appeasement, the entrance window, wards and kin therefore all decide targeting.
	 */
	@Override
	protected void m_8099_() {
		f_21345_.m_25352_(0, new FloatGoal(this));
		f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, false));
		f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
		f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
		// only players this beast is hostile to are targeted
		f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true,
				false, e -> hostileTo((Player) e)));
	}

	/** Stats from the data record. Called once at spawn. */
	public void fromSpec() {
		// With no spec the instance keeps the defaults from attributes(), gets no bar and no
		// entrance countdown.
		Lore.Spec s = spec();
		if (s == null) return;
		m_21051_(Attributes.f_22276_).m_22100_(s.health());
		m_21051_(Attributes.f_22281_).m_22100_(s.damage());
		m_21051_(Attributes.f_22279_).m_22100_(s.speed());
		// Runs after the maximum is raised, passing the same spec health to m_21153_.
		m_21153_((float) s.health());
		// A boss record gets a purple bar and a mini one a white bar; a record marked both gets
		// purple.
		if (s.boss() || s.mini()) {
			bar = new ServerBossEvent(Component.m_237115_("entity.auren_wiht." + id()),
					s.boss() ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.WHITE,
					BossEvent.BossBarOverlay.NOTCHED_6);
		}
		entranceTicks = 100;  // no hostility while the entrance plays out
	}

	/**
	 * A fresh spawn picks no target until entranceTicks reaches 0, and an appeased one never does
	 * again.
	 */
	protected boolean hostileTo(Player p) {
		Lore.Spec s = spec();
		if (s == null || !s.hostile() || appeased || entranceTicks > 0) return false;
		// Ward is tested before kin, and either one alone spares the player; an empty kin string
		// spares no race.
		if (p instanceof ServerPlayer sp && warded(sp)) return false;
		// players of the beast's kin race are never targeted
		if (!s.kin().isEmpty() && s.kin().equals(Races.appliedRace((ServerPlayer) p)))
			return false;
		return true;
	}

	/** A Blot ward near the player, when that mod is loaded, keeps the beast off. */
	protected boolean warded(ServerPlayer p) {
		// An empty ward string means no ward applies, and the reflective lookup is skipped.
		Lore.Spec s = spec();
		if (s == null || s.ward().isEmpty()) return false;
		// BlotApi is looked up by name on each call, so this class needs it only when present. The
		// player counts as unwarded if the class or method is absent, if the call throws, or if
		// the result is not a Boolean.
		try {
			Class<?> c = Class.forName("xyz.fennerix.blot.BlotApi");
			return (Boolean) c.getMethod("warded", ServerLevel.class, BlockPos.class, String.class)
					.invoke(null, p.m_284548_(), p.m_20183_(), s.ward());
		} catch (ReflectiveOperationException | LinkageError | ClassCastException e) { return false; }
	}

	/**
	 * True for ordinary beasts and for those with no spec; false only for boss or mini records.
	 */
	@Override public boolean m_142391_() { return spec() == null || (!spec().boss() && !spec().mini()); }

	/**
	 * A player being added to the bar also gets a Show.bossBar message keyed by the bar's id,
	 * styled 'stone' for a boss and 'flesh' for a mini.
	 */
	@Override public void m_6457_(ServerPlayer p) {
		super.m_6457_(p);
		if (bar != null) {
			bar.m_6543_(p);
			// tells the client how to style the bar
			Show.bossBar(p, bar.m_18860_(),
					spec().boss() ? "stone" : "flesh", new float[]{0.5f});
		}
	}

	/**
	 * Counterpart of m_6457_: drops the player from the bar, with nothing sent through Show.
	 */
	@Override public void m_6452_(ServerPlayer p) {
		super.m_6452_(p);
		if (bar != null) bar.m_6539_(p);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Stops after the super call when m_9236_().f_46443_ or m_213877_() is true, so only the
		// other side runs the bar, entrance and Rules work.
		if (m_9236_().f_46443_ || m_213877_()) return;
		// Fill is m_21223_() over m_21233_(); for example, 15 of 60 gives 0.25.
		if (bar != null) bar.m_142711_(m_21223_() / m_21233_());
		if (entranceTicks > 0) {
			if (entranceTicks % 33 == 0) entrance();
			entranceTicks--;
		}
		// Everything below runs only when f_19797_ is a multiple of 20, once in every 20 calls.
		if (f_19797_ % 20 != 0) return;
		ServerLevel sl = (ServerLevel) m_9236_();
		// Scans the box from m_20191_() widened by 16, keeping players for whom m_5833_() is
		// false.
		for (ServerPlayer p : sl.m_6443_(ServerPlayer.class,
				m_20191_().m_82400_(16.0), x -> !x.m_5833_())) {
			if (met.add(p.m_20148_())) Pages.learn(p, id(), "seen");  // first sight goes in the book
			// Rules.second runs for every matching player on every scan, not just on first sight.
			Rules.second(this, p);
		}
		// Rules.alone runs once per scan even when no player is near.
		Rules.alone(this);
	}

	protected void entrance() {
		Lore.Spec s = spec();
		if (s == null) return;
		ServerLevel sl = (ServerLevel) m_9236_();
		// A non-empty entranceSound wins. Otherwise the entrance name maps to a sound id, with
		// 'fiddle' and 'dance' sharing the harp, and unknown names give no sound.
		String snd = s.entranceSound().isEmpty() ? switch (s.entrance()) {
			case "howl" -> "minecraft:entity.wolf.howl";
			case "hooves" -> "minecraft:entity.horse.gallop";
			case "fiddle" -> "minecraft:block.note_block.harp";
			case "dance" -> "minecraft:block.note_block.harp";
			case "wind" -> "minecraft:item.elytra.flying";
			case "bells" -> "minecraft:block.bell.use";
			case "wash" -> "minecraft:entity.generic.splash";
			case "keen" -> "minecraft:entity.ghast.scream";
			case "call_name" -> "minecraft:entity.evoker.ambient";
			case "song" -> "minecraft:block.note_block.flute";
			case "laugh" -> "minecraft:entity.witch.celebrate";
			case "splash" -> "minecraft:entity.player.splash";
			case "knock" -> "minecraft:block.wood.hit";
			case "bark3" -> "minecraft:entity.wolf.growl";
			default -> "";
		} : s.entranceSound();
		// When the id is empty or the lookup gives null, the sound is skipped and the particles
		// still play.
		SoundEvent ev = snd.isEmpty() ? null
				: ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(snd));
		if (ev != null) sl.m_5594_(null, m_20183_(), ev, SoundSource.HOSTILE, 1.2f, 0.8f);
		sl.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + 1.0, m_20189_(), 6, 0.4, 0.5, 0.4, 0.01);
		// For 'call_name', each player within 32 sees their roster character name, or their
		// profile name if they have none, in dark grey italics.
		if (s.entrance().equals("call_name")) for (ServerPlayer p : sl.m_45976_(ServerPlayer.class,
				m_20191_().m_82400_(32.0))) {
			RosterCharacter c = AurenApi.character(p);
			p.m_5661_(Component.m_237113_(c == null ? p.m_36316_().getName() : c.name)
					.m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
		}
	}

	@Override
	public boolean m_6469_(DamageSource src, float amt) {
		// On the f_46443_ side the call goes straight to super. Otherwise Rules.mayHurt can veto
		// it, returning false without ever reaching super.
		if (m_9236_().f_46443_) return super.m_6469_(src, amt);
		if (!Rules.mayHurt(this, src)) return false;
		return super.m_6469_(src, amt);
	}

	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		// Only main-hand calls reach Rules.interact; when it returns true the result is CONSUME
		// and super is skipped.
		if (m_9236_().f_46443_ || hand != InteractionHand.MAIN_HAND) return super.m_6071_(player, hand);
		if (player instanceof ServerPlayer p && Rules.interact(this, p)) return InteractionResult.CONSUME;
		return super.m_6071_(player, hand);
	}

	@Override
	public void m_6667_(DamageSource src) {
		super.m_6667_(src);
		if (m_9236_().f_46443_) return;
		Lore.Spec s = spec();
		// The 'slain' page is learned for any ServerPlayer source, even without a spec. The relic
		// and chronicle need a spec with a non-empty relic.
		if (src.m_7639_() instanceof ServerPlayer p) {
			Pages.learn(p, id(), "slain");
			// the killer is issued the beast's relic, and the kill is chronicled
			if (s != null && !s.relic().isEmpty()) {
				ItemStack thing = ShowRelics.issue(
						p.f_8924_, s.relic(), String.valueOf(AurenApi.characterId(p)),
						AurenApi.houseId(p), "slew " + id());
				// An empty stack from ShowRelics.issue drops nothing, but the kill is still
				// chronicled.
				if (!thing.m_41619_()) m_19983_(thing);
				OwHooks.chronicle(p.f_8924_, "beast_slain",
						String.valueOf(AurenApi.characterId(p)), id());
			}
		}
		// Runs whatever the cause of death, player or not.
		if (bar != null) bar.m_7706_();
	}

	@Override
	protected void m_7472_(DamageSource src, int loot, boolean hit) {
		super.m_7472_(src, loot, hit);
		Lore.Spec s = spec();
		if (s == null) return;
		// Adds one item per listed id on top of super's loot. Ids resolving to null or to
		// Items.f_41852_ are skipped; the loot and hit arguments play no part.
		for (String d : s.drops()) {
			Item i = ForgeRegistries.ITEMS.getValue(new ResourceLocation(d));
			if (i != null && i != Items.f_41852_) m_19983_(new ItemStack(i));
		}
	}

	/** Calms the beast for good; the reason is written to the audit log. */
	public void appease(ServerPlayer by, String why) {
		// Repeat calls return at once, so only the first caller gets the page and the audit line.
		if (appeased) return;
		appeased = true;
		// Clears the current target with null; new targets are already barred because hostileTo
		// reads appeased.
		m_6710_(null);
		Pages.learn(by, id(), "rule");
		((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123748_, m_20185_(), m_20186_() + 1.0,
				m_20189_(), 10, 0.4, 0.5, 0.4, 0.0);
		AurenAudit.line(by.f_8924_, "creature " + id() + " appeased by "
				+ AurenApi.characterId(by) + ": " + why);
	}

	/** Sends the beast away; the reason is written to the audit log. */
	public void turned(ServerPlayer by, String why) {
		// Unlike appease there is no repeat guard, so the page, the audit line and vanish() run on
		// every call.
		Pages.learn(by, id(), "rule");
		AurenAudit.line(by.f_8924_, "creature " + id() + " turned away by "
				+ AurenApi.characterId(by) + ": " + why);
		vanish();
	}

	/** Item entities lying within r of the beast. */
	public List<ItemEntity> laid(double r) {
		// r widens the box from m_20191_(), and only entities passing m_6084_ are kept.
		return m_9236_().m_6443_(ItemEntity.class, m_20191_().m_82400_(r),
				Entity::m_6084_);
	}

	/** '#namespace:tag' or exact item id. */
	public static boolean is(ItemStack s, String want) {
		// An empty pattern never matches. A pattern such as '#minecraft:logs' tests tag
		// membership, while 'minecraft:stick' compares the item's registry key text exactly.
		if (want.isEmpty()) return false;
		if (want.startsWith("#")) return s.m_204117_(TagKey.m_203882_(Registries.f_256913_,
				new ResourceLocation(want.substring(1))));
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
		return id != null && id.toString().equals(want);
	}

	public static SoundEvent sound(String id) {
		// Returns the registry lookup as is, without the null check that entrance() applies.
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(id));
	}
}
