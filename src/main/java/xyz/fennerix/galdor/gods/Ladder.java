/*
 * Runs the godsblood tier above ascension. Server-wide state is one SavedData tag stored as
 * auren_galdor_ladder, holding a deeds map from character to deed kind, a sparkOf map of inherited
 * strengths and patrons, and a blooded map from character to god. Chronicle entries reach heard,
 * which records deeds and passes spark down successions, and tick runs per player, keeps the body
 * modifiers in step and calls make once a character qualifies, rolling the geas. broke and slept
 * test the geas and call breakGeas, the atone rite effect undoes it, and staff routes admin
 * actions, handing any other pair to Risen.staff. Per-character state lives in the soul's more
 * tag, and every change to it is followed by Souls.changed.
 */
package xyz.fennerix.galdor.gods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.soul.Souls;
import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;
import xyz.fennerix.galdor.Patrons;

/**
 * The ladder above ascension: godsblood and its geas, the spark passed down
 * successions, the godsblood body, blessings, and the staff tool.
 */
public final class Ladder {
    private Ladder() {}

    // the Godsblood body: three more hearts, longer block reach
    static final UUID HEALTH =
            UUID.fromString("6d0f3e6e-2a51-4f3e-9a1c-0a7e0c1a0601");
    /**
     * Fixed UUIDs let body find and remove the same two modifiers on later ticks; a new UUID would
     * leave modifiers made with the old one in place.
     */
    static final UUID REACH =
            UUID.fromString("6d0f3e6e-2a51-4f3e-9a1c-0a7e0c1a0602");

    /**
     * Only the keys matter here: heard records a chronicle entry as a deed when its kind is one of
     * them, and the values are descriptions.
     */
    public static final Map<String, String> DEEDS = Map.of(
        "seal_restored", "restore a seal",
        "siphon_broken", "free a line of its siphon",
        "shrine_tended", "found a shrine that others tend",
        "crown_god_fallen", "throw down a Crown god",
        "teind_broken", "win one back from the teind"
    );

    /**
     * Holds the whole ladder compound; every read and write below goes through t, and each
     * write is followed by an m_77762_ call on the World.
     */
    static final class World extends SavedData {
        CompoundTag t = new CompoundTag(); // ladder: {deeds:{char:kind}, sparkOf:{child:strength, child#patron:god}, blooded:{char:god}}

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("ladder", t);
            return tag;
        }
    }

    /**
     * Fetches the shared World stored as auren_galdor_ladder: the lambda rebuilds it from the
     * ladder compound of a saved tag, and World::new makes an empty one when none exists.
     */
    static World world(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(x -> {
            World w = new World();
            w.t = x.m_128469_("ladder");
            return w;
        }, World::new, "auren_galdor_ladder");
    }

    /** Hooks the chronicle listener and the atone rite effect. */
    public static void register() {
        // Call once at setup, so heard receives chronicle entries and the atone key maps to atone.
        OwHooks.CHRONICLE.add(Ladder::heard);
        // the rite effect that atones for a broken geas
        OwHooks.RITE_EFFECTS.put("atone", (p, c, params, g, company) -> Ladder.atone(p));
    }

    static void heard(MinecraftServer server, String kind, String character, String text) {
        // Entries with no character have nobody to credit, so they are dropped before any state is
        // touched.
        if (character == null || character.isEmpty()) {
            return;
        }
        World w = world(server);
        if (DEEDS.containsKey(kind)) {
            // One deed per character: a later deed kind overwrites the stored one, and tick only
            // asks whether any deed exists. The subtag is written back under its key so the edit
            // lands in t even when it was not stored there before.
            CompoundTag d = w.t.m_128469_("deeds");
            d.m_128359_(character, kind);
            w.t.m_128365_("deeds", d);
            w.m_77762_();
        }
        if (kind.startsWith("succession") && GaldorConfig.on("spark")) {
            // the spark: succession records a from= parent; the child inherits half the parent's
            // spark, or a whole one if the parent is godsblood
            String parent = text.startsWith("from=") ? text.substring(5) : "";
            double ps = w.t.m_128469_("sparkOf").m_128459_(parent);
            // Halving runs out after a few generations: a godsblood parent gives 1.0, then 0.5,
            // 0.25 and 0.125, and the next child's 0.0625 falls under the floor and inherits
            // nothing. A parent with any spark is halved even if it is also blooded.
            double strength = ps > 0 ? ps / 2.0
                    : (w.t.m_128469_("blooded").m_128441_(parent) ? 1.0 : 0.0);
            if (strength >= 0.125) {
                CompoundTag s = w.t.m_128469_("sparkOf");
                s.m_128347_(character, strength);
                // The patron follows the bloodline: the parent's blooded god when there is one,
                // otherwise the patron the parent itself inherited.
                s.m_128359_(character + "#patron",
                        w.t.m_128469_("blooded").m_128461_(parent).isEmpty()
                                ? s.m_128461_(parent + "#patron")
                                : w.t.m_128469_("blooded").m_128461_(parent));
                w.t.m_128365_("sparkOf", s);
                w.m_77762_();
                AurenAudit.line(server, "spark passed to " + character + " from " + parent
                        + " strength=" + strength);
            }
        }
    }

    // ------------------------------------------------------------------
    // reads
    // ------------------------------------------------------------------

    public static boolean godsblood(ServerPlayer p) {
        // Suspension hides godsblood from this check and from everything that uses it, while the
        // godsblood flag itself stays set.
        Souls.Soul s = AurenApi.soul(p);
        return GaldorConfig.on("godsblood") && s != null && s.more.m_128471_("godsblood")
                && !s.more.m_128471_("godsbloodSuspended");
    }

    /** The character's spark strength, or 0. */
    public static double spark(ServerPlayer p) {
        String id = AurenApi.characterId(p);
        // Gives 0 when there is no character or the spark is switched off in config.
        return id != null && GaldorConfig.on("spark")
                ? world(p.f_8924_).t.m_128469_("sparkOf").m_128459_(id) : 0.0;
    }

    public static boolean geasBroken(ServerPlayer p) {
        Souls.Soul s = AurenApi.soul(p);
        return s != null && s.more.m_128471_("geasBroken");
    }

    /** Domain-strength multiplier: godsblood on or off a line, the risen on their seat line. */
    public static float domain(ServerPlayer p, Data.God god) {
        // The factors multiply: godsblood on a line gives 1.3 and off one 0.8, and a risen player
        // on their seat line gains 1.5, so with both the result is 1.95 or 1.2, and 1.5 with risen
        // alone.
        float f = 1f;
        if (godsblood(p)) {
            boolean line = Lines.felt(p.m_20185_(), p.m_20189_()) != null;
            f *= line ? 1.3f : 0.8f;
        }
        if (Risen.risen(p) && Risen.onSeatLine(p)) {
            f *= 1.5f;
        }
        return f;
    }

    // ------------------------------------------------------------------
    // ticks: the body holds while it should, the deed makes the blood
    // ------------------------------------------------------------------

    static int living(MinecraftServer server) {
        // Counts every recorded blooded character, online or not; in this class only staff removal
        // deletes entries, and this is the number checked against the cap.
        return world(server).t.m_128469_("blooded").m_128440_();
    }

    public static void tick(ServerPlayer p) {
        if (!GaldorConfig.on("godsblood")) {
            return;
        }
        Souls.Soul s = AurenApi.soul(p);
        String id = AurenApi.characterId(p);
        if (s == null || id == null) {
            return;
        }
        // Reads the raw flag, not godsblood(p), so a suspended character still gets the sign and
        // the body; it returns before any of the making checks.
        if (s.more.m_128471_("godsblood")) {
            sign(p, s.patron);
            body(p, true);
            return;
        }
        // Runs every tick for anyone not blooded, which also strips the modifiers after a staff
        // removal.
        body(p, false);
        double spark = spark(p);
        // Any inherited spark lifts stage to at least 1, reported through Souls.changed.
        if (spark > 0 && s.stage < 1) {
            s.stage = 1;
            xyz.fennerix.galdor.Souls.changed(p);
        }
        Data.God god = Data.gods.get(s.patron);
        // Making needs a known patron and a patronStep of at least 5.
        if (god == null || s.patronStep < Patrons.AWAKENING) {
            return;
        }
        boolean trialWon = s.more.m_128469_("trialsWon").m_128441_(god.id);
        long day = p.f_8924_.m_129783_().m_46468_() / 24000L;
        // standingSince marks the first day standing met the threshold and is cleared when
        // standing drops below it, so a dip restarts the count.
        if (s.patronStanding >= GaldorConfig.GODSBLOOD_STANDING.get()) {
            if (!s.more.m_128441_("standingSince")) {
                s.more.m_128356_("standingSince", day); // day the standing threshold was reached
                xyz.fennerix.galdor.Souls.changed(p);
            }
        } else if (s.more.m_128441_("standingSince")) {
            s.more.m_128473_("standingSince");
            xyz.fennerix.galdor.Souls.changed(p);
        }
        // Worked example: with GODSBLOOD_DAYS at 3 and standingSince at day 10, held becomes true
        // on day 13.
        boolean held = s.more.m_128441_("standingSince")
                && (day - s.more.m_128454_("standingSince")) >= GaldorConfig.GODSBLOOD_DAYS.get();
        boolean deed = world(p.f_8924_).t.m_128469_("deeds").m_128441_(id);
        // A character with spark needs only a deed; anyone else needs a won trial for the patron,
        // held standing and a deed.
        boolean ready = spark > 0 ? deed : (trialWon && held && deed);
        // At the cap nobody is made, however ready; each make adds a blooded entry and so counts
        // toward it.
        if (ready && living(p.f_8924_) < GaldorConfig.GODSBLOOD_CAP.get()) {
            make(p, god, spark > 0 ? "born" : "earned");
        }
    }

    /**
     * Assumes a soul and a character id, which tick and staff both check before calling.
     * Rolls.roll, keyed on the god and the character, picks an index below the list size, and a
     * god with no geasa gives an empty geas.
     */
    static void make(ServerPlayer p, Data.God god, String how) {
        Souls.Soul s = AurenApi.soul(p);
        String id = AurenApi.characterId(p);
        s.more.m_128379_("godsblood", true);
        String geas = god.geasa.isEmpty() ? "" : god.geasa.get(
                Rolls.roll(p.f_8924_, "geas:" + god.id, id, god.geasa.size()));
        s.more.m_128359_("geas", geas);
        xyz.fennerix.galdor.Souls.changed(p);
        World w = world(p.f_8924_);
        CompoundTag b = w.t.m_128469_("blooded");
        b.m_128359_(id, god.id);
        w.t.m_128365_("blooded", b);
        w.m_77762_();
        AurenAudit.line(p.f_8924_, "GODSBLOOD " + id + " of " + god.id + " (" + how + ") geas=" + geas);
        OwHooks.chronicle(p.f_8924_, "godsblood_made", id, god.id);
        // A colour string has its first character dropped and the rest read as hex, so "#D9B44A"
        // gives 0xD9B44A, the same value used when the god lists no colours.
        int colour = god.colours.isEmpty() ? 0xD9B44A
                : Integer.parseInt(god.colours.get(0).substring(1), 16);
        for (ServerPlayer near : p.m_284548_().m_6907_()) {
            // The threshold is 96 × 96 = 9216, compared with the value from m_20280_.
            if (near.m_20280_(p) < 96.0 * 96.0) {
                Show.cinematic(near, new ResourceLocation("auren_galdor", "godsblood"),
                        Map.of("god", god.name, "name", p.m_36316_().getName()), false);
            }
        }
        Show.skySign(p.f_8924_, "godsblood", colour, 40);
        p.m_213846_(Component.m_237115_("galdor.otherworld.geas." + geas)); // first knowledge of the geas
    }

    static void sign(ServerPlayer p, String patron) {
        Data.God god = Data.gods.get(patron);
        // Same colour rule as make; an unknown patron also falls back to the default.
        int c = god != null && !god.colours.isEmpty()
                ? Integer.parseInt(god.colours.get(0).substring(1), 16) : 0xD9B44A;
        // The colour is split into channels scaled to 0..1: 0xD9B44A gives 217/255, 180/255 and
        // 74/255, about 0.85, 0.71 and 0.29.
        p.m_284548_().m_8767_(new DustParticleOptions(
                new Vector3f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f,
                        (c & 255) / 255f), 1.0f), p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                12, 0.4, 0.8, 0.4, 0.0);
        p.m_21195_(MobEffects.f_19609_); // strips invisibility
    }

    static void body(ServerPlayer p, boolean on) {
        AttributeInstance health =
                p.m_21051_(Attributes.f_22276_);
        AttributeInstance reach =
                p.m_21051_(ForgeMod.BLOCK_REACH.get());
        if (on) {
            // Each modifier is added only when none with its UUID is present, so calling this
            // every tick keeps one copy instead of stacking: 6.0 on the first attribute and 0.75
            // on reach.
            if (health != null && health.m_22111_(HEALTH) == null) {
                health.m_22118_(new AttributeModifier(
                        HEALTH, "Godsblood", 6.0,
                        AttributeModifier.Operation.ADDITION));
            }
            if (reach != null && reach.m_22111_(REACH) == null) {
                reach.m_22118_(new AttributeModifier(
                        REACH, "Godsblood", 0.75,
                        AttributeModifier.Operation.ADDITION));
            }
        } else {
            // Removal goes by the same fixed UUIDs, and tick calls this branch on every tick for
            // players without the flag.
            if (health != null) {
                health.m_22120_(HEALTH);
            }
            if (reach != null) {
                reach.m_22120_(REACH);
            }
        }
    }

    // ------------------------------------------------------------------
    // the geas
    // ------------------------------------------------------------------

    /** Marks the geas broken, audits it and tells the player. */
    public static void breakGeas(ServerPlayer p, String why) {
        Souls.Soul s = AurenApi.soul(p);
        // Only a godsblood character with an unbroken geas can break it, so the audit line and the
        // message happen once per breaking.
        if (s == null || !s.more.m_128471_("godsblood") || s.more.m_128471_("geasBroken")) {
            return;
        }
        s.more.m_128379_("geasBroken", true);
        xyz.fennerix.galdor.Souls.changed(p);
        AurenAudit.line(p.f_8924_, "geas broken by " + AurenApi.characterId(p) + ": " + why);
        p.m_213846_(Component.m_237115_("galdor.otherworld.geas_broken"));
    }

    static boolean atone(ServerPlayer p) {
        Souls.Soul s = AurenApi.soul(p);
        // Returns false when there is nothing to atone; it does not check the godsblood flag, so
        // only geasBroken matters.
        if (s == null || !s.more.m_128471_("geasBroken")) {
            return false;
        }
        s.more.m_128473_("geasBroken");
        xyz.fennerix.galdor.Souls.changed(p);
        AurenAudit.line(p.f_8924_, "geas atoned by " + AurenApi.characterId(p));
        return true;
    }

    /** Checks a broken block against the two geasa that concern blocks. */
    public static void broke(ServerPlayer p, BlockState state) {
        Souls.Soul s = AurenApi.soul(p);
        if (s == null || !s.more.m_128471_("godsblood")) {
            return;
        }
        String geas = s.more.m_128461_("geas");
        // Each geas is a string id, and only these two are tested against broken blocks.
        if (geas.equals("never_cut_a_living_tree") && state.m_204336_(BlockTags.f_13106_)) {
            breakGeas(p, geas);
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // The grave is matched by its full registry id, auren:grave_marker.
        if (geas.equals("never_take_from_a_grave") && id != null
                && id.toString().equals("auren:grave_marker")) {
            breakGeas(p, geas);
        }
    }

    public static void slept(ServerPlayer p, BlockPos bed) {
        Souls.Soul s = AurenApi.soul(p);
        if (s == null || !s.more.m_128471_("godsblood")
                || !s.more.m_128461_("geas").equals("never_stay_under_one_roof_three_nights")) {
            return;
        }
        long last = s.more.m_128454_("bed");
        // Counts consecutive nights on the same bed by the long from m_121878_: the same bed three
        // times runs 1, 2, 3 and breaks the geas on the third, while any other bed restarts at 1.
        int nights = last == bed.m_121878_() ? s.more.m_128451_("nights") + 1 : 1;
        s.more.m_128356_("bed", bed.m_121878_());
        s.more.m_128405_("nights", nights);
        xyz.fennerix.galdor.Souls.changed(p);
        // The count keeps climbing after the break, but breakGeas returns early once the geas is
        // already broken.
        if (nights >= 3) {
            breakGeas(p, "three nights under one roof");
        }
    }

    // ------------------------------------------------------------------
    // the blessing: your god's ability, its owner's cooldown
    // ------------------------------------------------------------------

    public static boolean bless(ServerPlayer giver, ServerPlayer target) {
        // The giver must pass godsblood, hold an unbroken geas and not be the target.
        if (!godsblood(giver) || geasBroken(giver) || giver == target) {
            return false;
        }
        Souls.Soul s = AurenApi.soul(giver);
        Data.God god = Data.gods.get(s.patron);
        Souls.Soul ts = AurenApi.soul(target);
        if (god == null || ts == null || god.abilities.isEmpty()) {
            return false;
        }
        long last = s.more.m_128454_("blessedAt");
        long now = giver.f_8924_.m_129783_().m_46467_();
        // One blessing per 24000 ticks of the giver's clock: blessed at 50000, the giver can next
        // bless at 74000.
        if (now - last < 24000L) {
            return false; // the giver's day
        }
        s.more.m_128356_("blessedAt", now);
        // The target receives the first ability of the giver's patron, stored as the god id and
        // ability id joined by a colon, lasting 24000 ticks.
        ts.more.m_128359_("blessAbility", god.id + ":" + god.abilities.get(0).id);
        ts.more.m_128356_("blessUntil", now + 24000L);
        xyz.fennerix.galdor.Souls.changed(giver);
        xyz.fennerix.galdor.Souls.changed(target);
        AurenAudit.line(giver.f_8924_, "blessing from " + AurenApi.characterId(giver)
                + " to " + AurenApi.characterId(target));
        target.m_5661_(Component.m_237110_("galdor.otherworld.blessed",
                new Object[] {giver.m_36316_().getName()}), false);
        return true;
    }

    // ------------------------------------------------------------------
    // the staff tool
    // ------------------------------------------------------------------

    /** Returns a message for the staff member; changes made here are audited. */
    public static String staff(ServerPlayer target, String step, String action, String reason,
            String staff) {
        // The length is counted after strip, so padding with spaces does not reach the 10
        // characters.
        if (reason == null || reason.strip().length() < 10) {
            return "Give a written reason (10+ characters).";
        }
        Souls.Soul s = AurenApi.soul(target);
        String id = AurenApi.characterId(target);
        if (s == null || id == null) {
            return "No character.";
        }
        World w = world(target.f_8924_);
        // Cases switch on step and action joined by a colon; any other pair goes to Risen.staff,
        // which returns its own message and skips the audit below.
        switch (step + ":" + action) {
            case "godsblood:grant" -> {
                Data.God god = Data.gods.get(s.patron);
                if (god == null) {
                    return "They have no patron.";
                }
                // Grant skips every condition tick checks, the cap included, and make writes its
                // own audit line as well.
                make(target, god, "staff");
            }
            // Suspend only sets the flag that godsblood(p) checks, so tick still keeps the body;
            // restore clears it.
            case "godsblood:suspend" -> s.more.m_128379_("godsbloodSuspended", true);
            case "godsblood:restore" -> s.more.m_128473_("godsbloodSuspended");
            case "godsblood:remove" -> {
                // Remove clears the flag, the blooded entry, which frees a cap slot, and the deed
                // record, and strips the body at once; the stored geas string stays.
                s.more.m_128473_("godsblood");
                CompoundTag b = w.t.m_128469_("blooded");
                b.m_128473_(id);
                w.t.m_128365_("blooded", b);
                CompoundTag d = w.t.m_128469_("deeds");
                d.m_128473_(id);
                w.t.m_128365_("deeds", d);
                w.m_77762_();
                body(target, false);
            }
            case "geas:break" -> breakGeas(target, "staff: " + reason);
            case "geas:atone" -> atone(target);
            default -> {
                return Risen.staff(target, step, action, reason, staff);
            }
        }
        // Every handled case reaches this point, so each staff change is saved and audited with
        // the trimmed reason.
        xyz.fennerix.galdor.Souls.changed(target);
        AurenAudit.line(target.f_8924_, "staff " + staff + " " + action + " " + step + " for " + id
                + " reason=" + reason.strip());
        return "Done.";
    }

    /** Lists the geas of each online godsblood player. */
    public static List<String> geasa(MinecraftServer server) {
        // Only players currently online are listed; offline godsblood characters do not appear.
        List<String> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Souls.Soul s = AurenApi.soul(p);
            if (s == null || !s.more.m_128471_("godsblood")) {
                continue;
            }
            out.add(p.m_36316_().getName() + ": " + s.more.m_128461_("geas")
                    + (s.more.m_128471_("geasBroken") ? " (broken)" : ""));
        }
        return out;
    }
}
