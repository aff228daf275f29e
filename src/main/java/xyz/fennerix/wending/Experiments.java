/*
 * Runs a player's experiment at a drawn ring. A pipe-separated argument naming verb, Kind, shape,
 * modifiers and glyphs is checked against config, the player's grammar, the ring and cooldowns,
 * and every refusal is an IllegalArgumentException whose message is shown to the player. Only
 * after every check passes are mana, ring matter and cooldowns spent. The guess is then graded
 * against a key, written to the book, saved through State and shown by Presentation. The static
 * ringReady map is shared by all players, and the remaining methods handle discoveries, botches,
 * strange finds and patron hunches.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.GlyphKeys;
import xyz.fennerix.wending.core.Grammar;
import xyz.fennerix.wending.core.Matter;

public final class Experiments {
  /**
   * World tick at which each ring, keyed by m_121878_ of its position, may be used again; it is a
   * static in-memory map, so it starts empty on each run and is shared by every player.
   */
  private static final Map<Long, Long> ringReady = new HashMap<>();

  public static void attempt(ServerPlayer p, BlockPos ringPos, String arg) {
    if (!Config.on("experiments")) { throw new IllegalArgumentException("Experiments are closed for now."); }
    if (!Formulas.ready()) { throw new IllegalArgumentException("Wending data is unavailable."); }
    // The -1 limit keeps empty fields, so an argument with no modifiers still splits into five
    // parts: a|b|c||d gives an empty fourth part.
    String[] parts = arg.split("\\|", -1);
    if (parts.length != 5) { throw new IllegalArgumentException("Choose a verb, a Kind, a shape and glyphs."); }
    Grammar.Verb verb = Grammar.verb(parts[0]);
    String kind = parts[1];
    Grammar.Shape shape = Grammar.shape(parts[2]);
    List<String> mods = parts[3].isEmpty() ? List.of() : List.of(parts[3].split("\\+"));
    // Duplicates are caught by comparing the list size with the size of a set built from it, so
    // x+x is refused.
    if (mods.size() > 2 || new HashSet<>(mods).size() != mods.size()) {
      throw new IllegalArgumentException("At most two different modifiers."); }
    for (String m : mods) { Grammar.modifier(m); }
    CompoundTag state = Mana.state(p);
    Set<String> grammar = Formulas.grammar(state);
    List<String> needed = new ArrayList<>(List.of(Grammar.token("verb", verb.id()),
        Grammar.token("kind", kind), Grammar.token("shape", shape.id())));
    mods.forEach(m -> needed.add(Grammar.token("mod", m)));
    // Every token must be in the player's grammar; the message drops everything up to the first
    // colon to name the missing word.
    for (String t : needed) {
      if (!grammar.contains(t)) {
        throw new IllegalArgumentException("You do not yet know how to write "
            + t.substring(t.indexOf(':') + 1) + ".");
      }
    }
    ServerLevel level = p.m_284548_();
    if (!(level.m_7702_(ringPos) instanceof RingEntity ring)
        || p.m_20238_(ringPos.m_252807_()) > 36.0) {
      throw new IllegalArgumentException("Stand at a drawn ring to experiment."); }
    if (ring.active()) { throw new IllegalArgumentException("The ring is already turning."); }
    String combo = Grammar.combination(verb.id(), kind, shape.id(), mods);
    FormulaSpec formula = Formulas.byCombination(combo);
    // Fragment-only formulas, and margin formulas before a full Wake, cannot be
    // found by experiment.
    if (formula != null && (formula.fragmentOnly()
        || (formula.margins() && !Wake.full(state)))) { formula = null; }
    // A known formula blocks the attempt unless it is smudged, in which case it can be found
    // again.
    if (formula != null && Formulas.known(state).contains(formula.id())
        && !Formulas.smudged(state, formula.id())) {
      throw new IllegalArgumentException(Book.title(formula.id())
          + " is already in your book."); }
    // A hidden or missing formula falls back to an alphabet of 9 and, in the mana cost, to tier 1,
    // so it is parsed and priced like a real one.
    int alphabet = formula == null ? 9 : formula.alphabet();
    int[] guess = GlyphKeys.parse(parts[4], alphabet);
    // Length is checked after parsing, so a malformed glyph string fails in GlyphKeys.parse first.
    if (guess.length < 3 || guess.length > 5) {
      throw new IllegalArgumentException("A ring holds three to five glyphs."); }

    // Cooldowns live on the world clock, not the real one.
    long now = p.f_8924_.m_129783_().m_46467_();
    long mine = state.m_128454_("experimentReady");
    // Remaining ticks become whole seconds rounded up: 21 ticks left gives (21 + 19) / 20 = 2s.
    if (mine > now) { throw new IllegalArgumentException("Your hand needs rest: "
        + ((mine - now + 19) / 20) + "s."); }
    // The ring's cooldown is separate from the player's, so another player cannot use this ring
    // while it is cooling.
    long ringAt = ringReady.getOrDefault(ringPos.m_121878_(), 0L);
    if (ringAt > now) { throw new IllegalArgumentException("The chalk is still warm: "
        + ((ringAt - now + 19) / 20) + "s."); }

    // Failure counts follow the real-time day number (wall-clock milliseconds divided by one day),
    // not world ticks; when the stored day differs, a fresh tag replaces all old counts.
    String day = String.valueOf(System.currentTimeMillis() / 86_400_000L);
    CompoundTag failures = state.m_128469_("failures");
    if (!failures.m_128461_("day").equals(day)) {
      failures = new CompoundTag();
      failures.m_128359_("day", day);
    }
    int failed = failures.m_128451_(combo);
    // Each earlier failure of this combination today adds half the base cost: tier 2 after two
    // failures costs (8 + 8) × (1 + 1) = 32, and an unfound combination on a first try costs 12.
    double mana = (8 + 4 * (formula == null ? 1 : formula.tier())) * (1.0 + 0.5 * failed);
    Runnable matter = ringMatter(p, ring, kind);   // validates without taking
    // Matter is checked before mana, and both before any spending, so every refusal above leaves
    // the player and the ring untouched.
    if (state.m_128459_("mana") < mana) {
      throw new IllegalArgumentException("You lack the mana to try again so soon ("
          + (int) Math.ceil(mana) + ")."); }

    // The check above compares stored mana with the raw cost, while the amount spent is what
    // Mana.toll returns for it.
    Mana.spend(p, Mana.toll(p, mana));
    matter.run();     // material is spent only on a drawing that can happen
    // Cooldowns are configured in seconds and stored as world ticks at 20 per second.
    state.m_128356_("experimentReady", now + Config.EXPERIMENT_COOLDOWN.get() * 20L);
    ringReady.put(ringPos.m_121878_(), now + Config.RING_COOLDOWN.get() * 20L);
    // Past 4096 entries, only expired rings are dropped, so the map can stay above that size while
    // many rings are cooling.
    if (ringReady.size() > 4096) { ringReady.entrySet().removeIf(e -> e.getValue() < now); }

    // steady stays all false unless the guess is compared with a key, and it is still passed to
    // Presentation.
    boolean[] steady = new boolean[guess.length];
    GlyphKeys.Grade grade;
    String extra = "";
    if (formula == null) {
      grade = GlyphKeys.Grade.NONE;
    } else if (guess.length != formula.keyLength()) {
      grade = GlyphKeys.Grade.NONE;
      extra = guess.length > formula.keyLength()
          ? " The circle felt crowded." : " The circle felt thin.";
    } else {
      // The key's inputs are the world's secret and the formula's id, length and alphabet; nothing
      // about the player goes in.
      int[] key = GlyphKeys.key(State.get(p.f_8924_).secret(), formula.id(),
          formula.keyLength(), formula.alphabet());
      grade = GlyphKeys.grade(key, guess);
      steady = GlyphKeys.steady(key, guess);
      // With a fully woken book, a miss names the first mark that held steady.
      if (grade != GlyphKeys.Grade.DISCOVERY && Wake.full(state)
          && Config.on("awakening")) {
        // Only the first steady index is named; steady has at most five entries, matching
        // ordinal's table.
        for (int i = 0; i < steady.length; i++) {
          if (steady[i]) { extra = " The " + ordinal(i) + " mark holds steady."; break; }
        }
      }
    }

    RandomSource random = p.m_217043_();
    // Discoveries never botch, and each modifier raises the chance: a base of 0.1 and 0.05 per
    // modifier gives 0.2 with two. A strange answer is rolled only when there is no botch.
    boolean botch = grade != GlyphKeys.Grade.DISCOVERY
        && random.m_188500_() < Config.BOTCH.get()
            + mods.size() * Config.BOTCH_PER_MODIFIER.get();
    boolean strange = !botch && grade != GlyphKeys.Grade.DISCOVERY
        && random.m_188500_() < Config.STRANGE.get();

    String glyphs = parts[4];
    // formula is non-null here, because DISCOVERY only comes from the branch that compares against
    // a key.
    if (grade == GlyphKeys.Grade.DISCOVERY) {
      Formulas.learn(p, state, formula.id(), false);
      // Success clears this combination's failure count for the day.
      failures.m_128473_(combo);
      Book.note(p, state, combo, glyphs, grade.name(),
          "Written in: " + Book.title(formula.id()) + ".", false);
      // Skill credit scales with tier, for example 80 for tier 2.
      Skills.completed(p, 40 * formula.tier());
      discovered(p, formula.id(), true);
    } else {
      failures.m_128405_(combo, failed + 1);
      String sign = grade.sign + extra;
      // The botch outcome's message is put before the grade's sign.
      if (botch) { sign = botch(p, ring) + " " + sign; }
      Book.note(p, state, combo, glyphs, grade.name(), sign, botch);
      // Only a MOST grade on a real formula, without a botch, gets the faint echo.
      if (grade == GlyphKeys.Grade.MOST && formula != null && !botch) {
        weakEcho(p, formula);
      }
      if (strange) {
        String found = strangeFormula(p, state);
        // When no strange formula is left, strange is cleared so Presentation shows no strange
        // outcome.
        if (!found.isEmpty()) {
          Book.note(p, state, combo, glyphs, "STRANGE",
              "Something else answered: " + Book.title(found) + ".", false); }
        else { strange = false; }
      }
    }
    // failures is written back every time, because a new day's tag is a new object that is not yet
    // inside state.
    state.m_128365_("failures", failures);
    State.get(p.f_8924_).changed(state);
    Presentation.turn(p, ringPos, ring.colour, guess, steady, grade.name(), botch, strange);
    Witnessings.progress(p, "experiment", 1);
    Mana.snapshot(p, "");
  }

  /** Checks the ring's matter for the Kind and returns the action that spends it. */
  static Runnable ringMatter(ServerPlayer p, RingEntity ring, String kind) {
    // Still Kinds need a matching item in the ring, taken from the first slot whose Kinds entry
    // names this Kind.
    if (Grammar.STILL_KINDS.contains(kind)) {
      for (int i = 0; i < ring.inventory.m_6643_(); i++) {
        ItemStack s = ring.inventory.m_8020_(i);
        Matter.Entry entry = s.m_41619_() ? null : Kinds.of(s);
        if (entry != null && entry.kind().name().equals(kind)) {
          int slot = i;
          // The action re-reads the slot when it runs and shrinks whatever stack is there by one.
          return () -> ring.inventory.m_8020_(slot).m_41774_(1); } }
      // With no matching item the attempt is refused before anything is spent.
      throw new IllegalArgumentException("Place a measure of " + kind + " in the ring.");
    }
    // Flame and Water are drawn through Fuel in amounts 2 and 1 and taken only when commit runs;
    // any other Kind costs nothing.
    if (kind.equals("Flame")) { return Fuel.flame(p, 2)::commit; }
    if (kind.equals("Water")) { return Fuel.water(p, 1)::commit; }
    return () -> { };
  }

  /** A discovery that did not quite hold: faint, and it passes. */
  static void weakEcho(ServerPlayer p, FormulaSpec f) {
    ServerLevel level = p.m_284548_();
    // Particles depend on the effects feature, but the 40-tick effect below is always applied.
    if (Config.on("effects")) {
      level.m_8767_(ParticleTypes.f_123809_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30,
          0.6, 0.5, 0.6, 0.4);
    }
    p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
  }

  static String botch(ServerPlayer p, RingEntity ring) {
    // The roll selects one of four outcomes; any value other than 0 to 2 takes the last case.
    switch (p.m_217043_().m_188503_(4)) {
      case 0 -> { p.m_20254_(3); return "The ring spat fire."; }
      case 1 -> { p.m_7292_(new MobEffectInstance(Content.TOLL_SICK.get(), 600));
        return "A sickness came up out of the chalk."; }
      case 2 -> {
        for (int i = 0; i < ring.inventory.m_6643_(); i++) {
          if (!ring.inventory.m_8020_(i).m_41619_()) {
            // Only the first non-empty slot loses one item; on an empty ring nothing is taken,
            // though the message is the same.
            ring.inventory.m_8020_(i).m_41774_(1); break; } }
        return "Something in the ring was eaten."; }
      default -> {
        ring.scorched = true; ring.m_6596_();
        return "The ring is scorched black."; }
    }
  }

  /** Teaches a random unknown strange formula; empty when none is left. */
  static String strangeFormula(ServerPlayer p, CompoundTag state) {
    List<String> pool = new ArrayList<>();
    Set<String> known = Formulas.known(state);
    Formulas.all().forEach((id, f) -> { if (f.strange() && !known.contains(id)) { pool.add(id); } });
    // An empty string means nothing was learned, and attempt then clears its strange flag.
    if (pool.isEmpty()) { return ""; }
    String id = pool.get(p.m_217043_().m_188503_(pool.size()));
    Formulas.learn(p, state, id, false);
    // It counts as an experiment discovery, so the first-finder record, chronicle and cinematic
    // checks all apply.
    Experiments.discovered(p, id, true);
    return id;
  }

  /** Records the world's first finder of a formula and announces the discovery. */
  public static void discovered(ServerPlayer p, String id, boolean byExperiment) {
    CompoundTag firsts = State.get(p.f_8924_).world("firsts");
    // A formula is first only while firsts lacks its id; storing the finder's character id makes
    // every later finder not first.
    boolean first = !firsts.m_128441_(id);
    if (first) {
      firsts.m_128359_(id, Mana.id(p));
      State.get(p.f_8924_).m_77762_();
      // Only experiment discoveries reach the chronicle; the hook below fires for every call,
      // carrying the first flag.
      if (byExperiment) { Chronicle.event(p.f_8924_, "discovery", Mana.id(p), Map.of("formula", id)); }
    }
    // The first-discovery cinematic plays unless the character has already seen it.
    CompoundTag state = Mana.state(p);
    if (byExperiment && !State.strings(state, "cinematicsSeen").contains("first_discovery")
        && Config.on("cinematics")) { Cinematics.play(p, "first_discovery", Map.of("formula", id)); }
    Hooks.post(new Hooks.FormulaDiscovered(p, id, first));
    Witnessings.progress(p, "formulas", 0);
  }

  /**
   * Offer the thing a patron would take and one unknown formula of their Kinds
   * comes back as a hunch, never a fragment or margin formula.
   * <p>A patron gives one hunch per character year, two on the witnessed road.
   *
   * @return whether the offering was taken
   */
  public static boolean patronHunch(ServerPlayer p, String patron, ItemStack offering) {
    // Each false return before the shrink leaves the offering untouched.
    if (!Config.on("book") || Mana.id(p) == null) { return false; }
    Set<String> kinds = Witnessings.PATRON_KINDS.get(patron);
    if (kinds == null || !Witnessings.offeringFits(patron, offering)) { return false; }
    CompoundTag state = Mana.state(p);
    // A character year is CHARACTER_YEAR_DAYS real days in milliseconds, measured on the wall
    // clock rather than in world ticks.
    long year = Config.CHARACTER_YEAR_DAYS.get() * 86_400_000L;
    CompoundTag given = state.m_128469_("patronHunches");
    long last = given.m_128454_(patron);
    long now = System.currentTimeMillis();
    int allowed = Wake.road(state).equals("witnessed") ? 2 : 1;
    // The count resets once the window since the stamp has passed: with one allowed and a 30-day
    // year, a second offering on day 10 is refused, and one on day 31 starts over.
    int used = now - last < year ? given.m_128451_(patron + "_n") : 0;
    if (used >= allowed) {
      p.m_5661_(Component.m_237115_("auren_wending.patron.quiet"), true);
      return false; }
    List<String> pool = new ArrayList<>();
    Set<String> known = Formulas.known(state);
    Formulas.all().forEach((id, f) -> {
      // The pool keeps only unknown formulas of the patron's Kinds, excluding fragment-only and
      // margin formulas.
      if (kinds.contains(f.kind()) && !known.contains(id) && !f.fragmentOnly() && !f.margins()) {
        pool.add(id); } });
    if (pool.isEmpty()) { return false; }
    String text = Formulas.hunch(p, state, pool.get(p.m_217043_().m_188503_(pool.size())));
    // If Formulas.hunch yields no text, nothing is taken or counted.
    if (text.isEmpty()) { return false; }
    offering.m_41774_(1);
    Witnessings.keep(p, patron + "_offering");
    // The stamp is set only on a window's first hunch, so the window runs from that hunch, not
    // from the latest.
    if (used == 0) { given.m_128356_(patron, now); }
    given.m_128405_(patron + "_n", used + 1);
    // given is stored back because it may be a fresh tag that is not yet in state.
    state.m_128365_("patronHunches", given);
    Book.note(p, state, "hunch", "", "HUNCH", text, false);
    p.m_5661_(Component.m_237115_("auren_wending.patron.hunch"), true);
    return true;
  }

  static String ordinal(int i) {
    // Valid for 0 to 4, the indexes of a guess of at most five glyphs.
    return new String[] { "first", "second", "third", "fourth", "fifth" }[i];
  }

  private Experiments() { }
}
