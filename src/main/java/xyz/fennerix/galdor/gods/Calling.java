/*
 * Brings a god's echo to the site of a rite. register() puts call() into the otherworld hooks as
 * the "call_god" rite effect. call() first turns a few special ids into other outcomes. For a real
 * god it then checks, in order, that the god answers, that no echo is already present and that the
 * caller's standing is high enough. Only then does it build a scaled EchoEntity and hand it to
 * arrive(), which spawns the echo with its animal, effects and cinematics. seenArrival() keeps a
 * per-soul record that arrive() reads to tell first arrivals from repeats.
 */
package xyz.fennerix.galdor.gods;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.galdor.AurenGaldor;
import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;
import xyz.fennerix.galdor.Patrons;

/**
 * The calling of a god: the rite effect that brings a god's echo to the place of the rite.
 */
public final class Calling {

    /**
     * call() is stored under the "call_god" key, so a rite whose effect names that key runs it
     * with the rite's caller, centre, params, grade and company.
     */
    public static void register() {
        OwHooks.RITE_EFFECTS.put("call_god", Calling::call);
        // A character with a patron is noticed only while the patron's standing is above 20,
        // and then 1 time in 4.
        OwHooks.NOTICED_BY_GOD.add(p -> {
            // Each time this check runs, a player with no soul or no patron is never noticed.
            var s = AurenApi.soul(p);
            return s != null && !s.patron.isEmpty() && s.patronStanding > 20
                    && p.m_217043_().m_188503_(4) == 0;
        });
    }

    /** `arg`: a god id, `witness`, `adder`, `cailleach` or `risen`. */
    static boolean call(ServerPlayer p, BlockPos c, CompoundTag params, double grade,
                        List<ServerPlayer> company) {
        // True means the rite is used up, including a refusal. False means the rite did nothing:
        // calling is off, the id is unknown, the god does not answer, or an echo is already here.
        if (!GaldorConfig.on("calling")) return false;
        var level = p.m_284548_();
        String id = params.m_128461_("arg");

        // A witness call becomes an actual god id and then falls through to the normal path. The
        // rolled god still has to answer and pass the echo and standing checks.
        if (id.equals("witness")) id = witnessFor(level, p);
        if (id.equals("adder")) {
            // the Adder sends no echo; something else answers in the seal chamber
            AurenAudit.line(p.f_8924_, "the adder's echo was called by "
                    + xyz.fennerix.auren.api.AurenApi.characterId(p));
            OwHooks.chronicle(p.f_8924_, "adder_called",
                    String.valueOf(xyz.fennerix.auren.api.AurenApi.characterId(p)),
                    "The Adder was called.");
            // No echo is built here. Whatever somethingElse returns, for one block above the rite
            // centre, becomes the rite's result.
            return OwHooks.somethingElse(level, c.m_7494_(), p, "seal_chamber", 1.0);
        }
        // The params, grade and company pass through unchanged to the "call_power" rite effect.
        if (id.equals("cailleach")) return OwHooks.riteEffect("call_power", p, c, params, grade, company);
        if (id.equals("risen")) return Risen.called(p, c);

        Data.God god = Data.gods.get(id);
        if (god == null) return false;
        if (!answers(p, god, c)) {
            AurenAudit.line(p.f_8924_, "calling " + id + " not answered: " + god.answers);
            return false;
        }
        // only one echo at a time near the place; echoes already leaving don't count
        for (var e : level.m_45976_(EchoEntity.class, new net.minecraft.world.phys.AABB(c).m_82400_(24))) {
            // One echo that is not leaving anywhere in the box blocks the call, and the rite is
            // not consumed. The caller can try again once that echo starts departing.
            if (e.leaving() == 0) return false;
        }
        // This comes after the answer and crowd checks, so a caller who will be refused still
        // needs a place where the god answers.
        if (Standing.of(p, id) <= -60) {
            AurenAudit.line(p.f_8924_, "calling " + id + " refused: standing");
            p.m_5661_(net.minecraft.network.chat.Component.m_237115_("galdor.otherworld.refused." + id), true);
            return true;                                                       // consumed, refused
        }

        int seal = Seals.cost(p.f_8924_, god);
        var echo = GodsContent.ECHO.get().m_20615_(level);
        if (echo == null) return false;
        // The first colour string loses its leading character and is read as hex. For example
        // "#7FA0C8" becomes 0x7FA0C8. A god with no colours gets the default.
        int colour = god.colours.isEmpty() ? 0xD9B44A : Integer.parseInt(god.colours.get(0).substring(1), 16);
        echo.set(id, colour);
        echo.caller = p.m_20148_();
        // A negative seal cost means full strength; otherwise the echo comes at least 35% strong.
        echo.faint = seal < 0 ? 1f : Math.max(0.35f, seal / 100f);
        echo.m_20219_(net.minecraft.world.phys.Vec3.m_82539_(c.m_7494_()));
        // Max health scales with faint before health is filled to max, so the echo starts full.
        // For seal 50, faint is 0.5 and max health 200, and the echo counts as tired. For seal 10,
        // faint is 0.35 and max health 140. For a negative seal, max health is 400.
        echo.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22100_(400f * echo.faint);
        echo.m_21153_(echo.m_21233_());
        // arrive() spawns the echo. Standing is recorded only after that, so a call that fails any
        // earlier check leaves standing untouched.
        arrive(p, level, c, god, echo, company);
        Standing.record(p, id);
        AurenAudit.line(p.f_8924_, "god called " + id + " by "
                + xyz.fennerix.auren.api.AurenApi.characterId(p) + " grade=" + grade + " seal=" + seal);
        OwHooks.chronicle(p.f_8924_, "god_called",
                String.valueOf(xyz.fennerix.auren.api.AurenApi.characterId(p)), id);
        return true;
    }

    /** The caller's patron if it is a witness god, else a rolled witness god. */
    static String witnessFor(ServerLevel level, ServerPlayer p) {
        var s = AurenApi.soul(p);
        // The patron is used only if it exists in the god table and is a witness.
        if (s != null && Data.gods.containsKey(s.patron) && Data.gods.get(s.patron).witness) return s.patron;
        // Sorting fixes the order of the ids, so the same roll index always picks the same god
        // whatever order the map iterates in.
        var ws = Data.gods.values().stream().filter(g -> g.witness).map(g -> g.id).sorted().toList();
        return ws.get(Rolls.roll(p.f_8924_, "calling.witness",
                String.valueOf(AurenApi.characterId(p)), ws.size()));
    }

    /** Whether the god answers this caller at this place, by the god's `answers` rule. */
    static boolean answers(ServerPlayer p, Data.God god, BlockPos c) {
        return switch (god.answers) {
            case "anyone" -> true;
            case "anyone_at_shrine" -> {
                // Every block in a 17 by 7 by 17 box around the centre is scanned, 2023 positions,
                // and the first shrine found ends the search.
                for (var at : BlockPos.m_121940_(c.m_7918_(-8, -3, -8), c.m_7918_(8, 3, 8))) {
                    if (p.m_284548_().m_8055_(at).m_60713_(AurenGaldor.SHRINE.get())) yield true;
                }
                yield false;
            }
            default -> {
                var s = AurenApi.soul(p);
                // Any other answers value means the caller must be marked by this god (patron step
                // 4 or more) or be awakened (soul stage 2 or more). The place must also qualify.
                boolean marked = s != null && s.patron.equals(god.id) && s.patronStep >= Patrons.MARKING;
                boolean awakened = s != null && s.stage >= 2;
                // the seal chamber, or any dimension of the underwake
                boolean place = Bridge2.place(p.m_284548_(), c, "seal_chamber")
                        || p.m_284548_().m_46472_().m_135782_().m_135815_().contains("underwake");
                yield (marked || awakened) && place;
            }
        };
    }

    /** The arrival itself: the sacred animal, the echo, the arrival effects and cinematic. */
    static void arrive(ServerPlayer p, ServerLevel level, BlockPos c, Data.God god, EchoEntity echo,
                       List<ServerPlayer> company) {
        // A missing or unparsable animal id, or an unregistered entity type, simply skips the
        // animal. The echo still arrives.
        var animalId = net.minecraft.resources.ResourceLocation.m_135820_(god.sacred_animal_entity);
        var type = animalId == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(animalId);
        if (type != null) {
            var a = type.m_20615_(level);
            if (a != null) {
                // The animal stands 3.5 blocks along x and one block up from the rite block. It is
                // placed there before it is added to the level.
                a.m_7678_(c.m_123341_() + 3.5, c.m_123342_() + 1, c.m_123343_() + 0.5, 0, 0);
                if (a instanceof net.minecraft.world.entity.Mob m) m.m_21557_(true);
                level.m_7967_(a);
                xyz.fennerix.auren.otherworld.Vanish.add(a, 160);
            }
        }
        level.m_7967_(echo);
        var t = new CompoundTag();
        t.m_128359_("fx", "god_arrival");
        t.m_128359_("god", god.id);
        t.m_128405_("colour", echo.colour());
        t.m_128356_("centre", c.m_121878_());
        t.m_128350_("faint", echo.faint);
        // Players within range of the centre get one tag describing the arrival, with the echo's
        // colour, the packed centre and its faint value.
        Show.near(level, net.minecraft.world.phys.Vec3.m_82512_(c), 64, t);

        // The caller and the company see the title card and the arrival cinematic.
        java.util.Set<ServerPlayer> seers = new java.util.LinkedHashSet<>(company);
        seers.add(p);
        for (var s : seers) {
            Show.titleCard(s, "god.auren_galdor." + god.id, true);
            // seenArrival runs once per seer and marks the arrival as seen. Each soul gets false
            // on its first sight of this god and true on every later one.
            Show.cinematic(s, new net.minecraft.resources.ResourceLocation("auren_galdor", "arrival"),
                    java.util.Map.of("god", god.folk.isEmpty() ? god.name : god.folk),
                    seenArrival(s, god.id));
        }
        // Only the caller is told of a tired echo. The 0.6 line is the same one Dealings uses for
        // its "tired" flag.
        if (echo.faint < 0.6f) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237115_("galdor.otherworld.tired." + god.id), false);
        }
    }

    /** Has this soul seen this god's arrival before? Marks it as seen. */
    static boolean seenArrival(ServerPlayer p, String god) {
        var s = AurenApi.soul(p);
        if (s == null) return false;
        // The old flag is read before it is written, so the first call returns false even though
        // it marks the god as seen.
        boolean seen = s.more.m_128469_("arrivals").m_128471_(god);
        var a = s.more.m_128469_("arrivals");
        a.m_128379_(god, true);
        // The arrivals compound is stored back in case it was just created empty, since
        // CompoundTag returns an unattached tag for a missing key.
        s.more.m_128365_("arrivals", a);
        xyz.fennerix.galdor.Souls.changed(p);
        return seen;
    }

    private Calling() {}
}
