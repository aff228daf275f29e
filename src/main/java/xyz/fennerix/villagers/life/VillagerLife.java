/*
 * Holds a villager's added identity and its relation to each player, and writes them to and reads
 * them from a CompoundTag. Talk reads hearts and spouse, changes them through addHearts, setHearts
 * and setSpouse, and uses each Relation's day bitmask to limit actions to once per game day. The
 * heart setters clamp to -100..100.
 */
package xyz.fennerix.villagers.life;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Everything Auren adds to a villager, saved with the entity.
 */
public final class VillagerLife {

    public static final int MIN_HEARTS = -100;
    public static final int MAX_HEARTS = 100;

    private boolean initialised;
    private boolean female;
    /**
     * These defaults hold until initialise or load runs. Talk ignores the villager while
     * initialised is false.
     */
    private Personality personality = Personality.CHEERFUL;
    private String givenName = "";
    private String familyName = "";
    /**
     * Keyed by the player key from Keys.of. An entry appears on the first call to relation or
     * addHearts; reading hearts alone creates nothing.
     */
    private final Map<String, Relation> relations = new HashMap<>();
    @Nullable
    private String spouseKey;
    private String spouseName = "";
    /**
     * -1 means never hurt. Talk requires a non-negative value before treating the villager as
     * recently hurt.
     */
    private long lastHurtTick = -1L;

    // ---- read

    public boolean isInitialised() {
        return initialised;
    }

    public boolean isFemale() {
        return female;
    }

    public Personality personality() {
        return personality;
    }

    public String givenName() {
        return givenName;
    }

    public String familyName() {
        return familyName;
    }

    public String fullName() {
        // When the family name is empty, both it and the separating space are left out.
        return familyName.isEmpty() ? givenName : givenName + " " + familyName;
    }

    @Nullable
    public String spouseKey() {
        return spouseKey;
    }

    public String spouseName() {
        return spouseName;
    }

    public long lastHurtTick() {
        return lastHurtTick;
    }

    // ---- write

    /** Sets who this villager is and marks it initialised. */
    public void initialise(boolean female, Personality personality, String given, String family) {
        this.female = female;
        this.personality = personality;
        this.givenName = given;
        this.familyName = family;
        this.initialised = true;
    }

    public Relation relation(String key) {
        // Creates and stores a zero-heart relation on first use, so callers can always mark it.
        return relations.computeIfAbsent(key, k -> new Relation());
    }

    public int hearts(String key) {
        Relation r = relations.get(key);
        return r == null ? 0 : r.hearts;
    }

    public int addHearts(String key, int delta) {
        Relation r = relation(key);
        // For example, 95 + 8 clamps to 100 and -98 - 5 clamps to -100.
        r.hearts = Mth.m_14045_(r.hearts + delta, MIN_HEARTS, MAX_HEARTS);
        return r.hearts;
    }

    public void setHearts(String key, int value) {
        relation(key).hearts = Mth.m_14045_(value, MIN_HEARTS, MAX_HEARTS);
    }

    public void setSpouse(@Nullable String key, String name) {
        this.spouseKey = key;
        // Clearing the spouse also clears the name, so no stale name is saved.
        this.spouseName = key == null ? "" : name;
    }

    public void markHurt(long tick) {
        this.lastHurtTick = tick;
    }

    // ---- persistence

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Version 1 is written, but load does not read it.
        t.m_128405_("v", 1);
        t.m_128379_("init", initialised);
        t.m_128379_("female", female);
        t.m_128359_("personality", personality.key());
        t.m_128359_("given", givenName);
        t.m_128359_("family", familyName);

        CompoundTag rel = new CompoundTag();
        relations.forEach((k, r) -> rel.m_128365_(k, r.save()));
        t.m_128365_("relations", rel);

        // The spouse entries are written only when a spouse is set, and load turns a missing key
        // back into null.
        if (spouseKey != null) {
            t.m_128359_("spouse", spouseKey);
            t.m_128359_("spouseName", spouseName);
        }
        t.m_128356_("hurt", lastHurtTick);
        return t;
    }

    public void load(CompoundTag t) {
        initialised = t.m_128471_("init");
        female = t.m_128471_("female");
        personality = Personality.byName(t.m_128461_("personality"));
        givenName = t.m_128461_("given");
        familyName = t.m_128461_("family");

        // Relations are cleared first, so loading over existing state leaves no stale players
        // behind.
        relations.clear();
        CompoundTag rel = t.m_128469_("relations");
        for (String k : rel.m_128431_()) {
            // 10 is the compound tag type
            if (rel.m_128425_(k, 10)) {
                // Entries of any other tag type are skipped.
                relations.put(k, Relation.load(rel.m_128469_(k)));
            }
        }

        spouseKey = t.m_128441_("spouse") ? t.m_128461_("spouse") : null;
        spouseName = t.m_128461_("spouseName");
        // A missing hurt entry loads as -1, the same as a fresh villager.
        lastHurtTick = t.m_128441_("hurt") ? t.m_128454_("hurt") : -1L;
    }

    // ---- tiers

    /** Names the relationship tier for the given hearts. */
    public static String tier(int hearts, boolean spouse) {
        // The spouse tier overrides hearts. Otherwise -60 and below is hated, up to -20 is
        // disliked and under 10 is stranger; 40 is friend, and 90 or more is beloved.
        if (spouse) return "spouse";
        if (hearts <= -60) return "hated";
        if (hearts <= -20) return "disliked";
        if (hearts < 10) return "stranger";
        if (hearts < 30) return "acquaintance";
        if (hearts < 60) return "friend";
        if (hearts < 90) return "close_friend";
        return "beloved";
    }

    // -------------------------------------------------------------------

    /**
     * Interactions that can happen once per game day.
     */
    public enum Daily {
        /**
         * Each constant's ordinal is its bit in Relation.used and in the mask sent in the
         * snapshot, so reordering them would change the meaning of saved masks.
         */
        GREET, CHAT, JOKE, COMPLIMENT, FLIRT, HUG, GIFT,
    }

    /** One villager's feelings and memory of one player. */
    public static final class Relation {
        public int hearts;
        /** The in-game day {@code used} refers to. */
        public long day = -1L;
        /** Bitmask of Daily ordinals used on {@code day}. */
        public int used;

        public boolean usedToday(long today, Daily d) {
            // JOKE, for example, has ordinal 2 and bit value 4. A mask stored for an earlier day
            // counts as unused.
            return day == today && (used & (1 << d.ordinal())) != 0;
        }

        public void markUsed(long today, Daily d) {
            // On a new day the mask is reset, so yesterday's bits never carry over.
            if (day != today) {
                day = today;
                used = 0;
            }
            used |= 1 << d.ordinal();
        }

        public int usedMask(long today) {
            return day == today ? used : 0;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("hearts", hearts);
            t.m_128356_("day", day);
            t.m_128405_("used", used);
            return t;
        }

        static Relation load(CompoundTag t) {
            Relation r = new Relation();
            r.hearts = t.m_128451_("hearts");
            // A missing day loads as -1, so no bit counts as used today.
            r.day = t.m_128441_("day") ? t.m_128454_("day") : -1L;
            r.used = t.m_128451_("used");
            return r;
        }
    }
}
