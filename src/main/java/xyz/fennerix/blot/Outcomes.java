/*
 * Turns a finished rite into its effect, chosen by the first key of the rite's does object. That
 * key's value is passed as a text argument when it is a primitive. Strength scales radius,
 * duration and amounts, and radius and duration are capped. The with object supplies days and
 * radius and is flattened to NBT for Otherworld hooks. Simple cases act here through Wards, Omens,
 * Wyrd and Oaths, older rite kinds go to Effects, and unknown keys go to OwHooks.riteEffect; the
 * return value tells whether the rite took effect.
 */
package xyz.fennerix.blot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.Omens;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Wyrd;

/** What a finished rite does. */
final class Outcomes {

    private Outcomes() {}

    /**
     * Reads only the first key of rite.does, so does must hold at least one entry, and any later
     * keys are ignored.
     */
    static boolean apply(ServerPlayer p, RiteData.Rite rite, BlockPos c, double strength,
                         List<ServerPlayer> company) {
        ServerLevel level = p.m_284548_();
        String what = rite.does.keySet().iterator().next();
        JsonElement arg = rite.does.get(what);
        JsonObject w = rite.with;
        int days = w.has("days") ? w.get("days").getAsInt() : 7;
        // Radius defaults to 16 and grows with strength only up to 1.25 times: strength 2 gives
        // 20, and strength 0.5 gives 8.
        int radius = (int) Math.round((w.has("radius") ? w.get("radius").getAsInt() : 16) * Math.min(1.25, strength));
        // Duration defaults to 7 days of 24000 ticks, scaled by strength capped at 1.5. Seven days
        // at strength 1 adds 168000 ticks, and at strength 3 it adds 252000.
        long until = level.m_46467_() + (long) (24_000L * days * Math.min(1.5, strength));
        // Objects and arrays give an empty kind, which several cases replace with a default.
        String kind = arg.isJsonPrimitive() ? arg.getAsString() : "";

        switch (what) {
            case "ward" -> {
                Wards.add(level, c, kind, radius, until, AurenApi.characterId(p));
                return true;
            }
            case "blessing" -> {
                Wards.add(level, c, "blessing:" + kind, radius, until, AurenApi.characterId(p));
                return true;
            }
            case "sight" -> {
                // Example: strength 1.5 gives 90 seconds, so the effects last 1800 ticks. A
                // strength below 1/60 rounds down to zero.
                int seconds = (int) (60 * strength);
                switch (kind) {
                    case "hidden" -> {
                        // Nearby creatures of these mods are given an effect for a while.
                        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                                new AABB(c).m_82400_(48.0), candidate -> {
                                    // Entities within 48 blocks of the centre are kept only when
                                    // their type's namespace is one of the three. A type with no
                                    // registry id is skipped.
                                    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_());
                                    return id != null && (id.m_135827_().equals("auren_wiht")
                                            || id.m_135827_().equals("auren_elfhame")
                                            || id.m_135827_().equals("auren"));
                                })) {
                            e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, seconds * 20, 0, false, false));
                        }
                        // Records the caster as standing at the nearest line.
                        Lines.Near near = Lines.felt(c.m_123341_(), c.m_123343_());
                        String who = AurenApi.characterId(p);
                        // Nothing is recorded when no line is felt near the centre or when the
                        // caster has no character id.
                        if (near != null && who != null) {
                            OwData.get(p.f_8924_).stand(who, near.line().name);
                        }
                    }
                    case "dead" -> {
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, seconds * 20, 0, false, false));
                        OwHooks.riteEffect("hear_dead", p, c, toTag(w), strength, company);
                    }
                    // Any other kind shows an omen.
                    default -> Omens.show(p, kind.isEmpty() ? "white_hart" : kind);
                }
                return true;
            }
            case "omen" -> {
                // Every company member sees the omen, and the caster does only if the company list
                // includes them. An empty kind falls back to watching_hare.
                for (ServerPlayer m : company) Omens.show(m, kind.isEmpty() ? "watching_hare" : kind);
                return true;
            }
            case "tide" -> {
                Lines.Near near = Lines.felt(c.m_123341_(), c.m_123343_());
                // If no line is felt near the centre, the rite fails.
                if (near == null) return false;
                // Only the exact kind "rouse" raises the line, and any other kind lowers it. The
                // amount is 30 times strength with no cap, so strength 1.5 gives 45.
                Wyrd.turn(p.f_8924_, near.line().name,
                        kind.equals("rouse"), (int) (30 * strength));
                return true;
            }
            case "steal_tide" -> {
                // Turns the nearby line down and stains the caster.
                Lines.Near near = Lines.felt(c.m_123341_(), c.m_123343_());
                if (near == null) return false;
                // Unlike tide, the amount is a fixed 60 regardless of strength; only the effect
                // duration below scales.
                Wyrd.turn(p.f_8924_, near.line().name, false, 60);
                AurenApi.stain(p, 25.0);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, (int) (12_000 * strength), 1));
                OwHooks.chronicle(p.f_8924_, "tide_stolen",
                        String.valueOf(AurenApi.characterId(p)),
                        "A tide was stolen from " + near.line().name + ".");
                return true;
            }
            case "weather_turn", "rain" -> {
                // The result of Other.aim becomes the rite's result, so without the storms mod
                // these rites report failure.
                return Other.aim(p, what.equals("rain") ? "rain" : "clear");
            }
            case "oath" -> {
                // Needs another player in the company.
                ServerPlayer other = company.stream().filter(x -> x != p).findFirst().orElse(null);
                // Players are compared by reference, and the first company member who is not the
                // caster becomes the other party.
                if (other == null) return false;
                Oaths.swear(p, other, kind, until);
                return true;
            }
            case "name" -> {
                OwHooks.riteEffect("name_child", p, c, toTag(w),
                        strength, company);
                AurenAudit.line(p.f_8924_,
                        "a name was given at " + c.m_123344_());
                return true;
            }
            case "festival" -> {
                Wheel.held(level, kind, strength, c, company);
                return true;
            }
            case "sin_eat" -> {
                // The eater takes on a stain.
                AurenApi.stain(p, 10 * strength);
                OwHooks.riteEffect("sin_eat", p, c, toTag(w),
                        strength, company);
                return true;
            }
            case "lemuria", "lay" -> {
                // Lemuria wards against the lemures; a laying against the given kind.
                Wards.add(level, c, what.equals("lemuria") ? "lemures" : ("laid:" + kind),
                        radius, until, AurenApi.characterId(p));
                // The hook tag gets lemures for lemuria and the bare kind for lay, while the ward
                // above stores the kind behind a laid: prefix.
                OwHooks.riteEffect("lay",
                        p, c, tag("kind", what.equals("lemuria") ? "lemures" : kind),
                        strength, company);
                return true;
            }
            // Rewritten through legacy as a summon of shade, then passed to Effects.
            case "shade" -> {
                // Handled as a summoned shade.
                return Effects.apply(p, legacy(rite, "summon", "shade"), c, ids(company));
            }
            case "awaken", "deepen", "familiar", "bless", "consecrate",
                 "weather", "door", "summon", "mark" -> {
                // These kinds are handed to Effects unchanged, with the company given as UUIDs.
                return Effects.apply(p, rite, c, ids(company));
            }
            default -> {
                // Anything else is passed to Otherworld.
                CompoundTag params = toTag(w);
                // The hook receives the flattened with values plus arg, rite and festival, which
                // overwrite any with entries of the same names.
                params.m_128359_("arg", kind);
                params.m_128359_("rite", rite.id);
                params.m_128359_("festival", rite.festival);
                return OwHooks.riteEffect(
                        what, p, c, params, strength, company);
            }
        }
    }

    static RiteData.Rite legacy(RiteData.Rite r, String key, String value) {
        // Copies only id, circle and offering. The copy gets a fresh does holding the single key
        // and value, so nothing is shared with r's does.
        RiteData.Rite copy = new RiteData.Rite();
        copy.id = r.id;
        copy.circle = r.circle;
        copy.offering = r.offering;
        copy.does = new JsonObject();
        copy.does.addProperty(key, value);
        return copy;
    }

    static List<UUID> ids(List<ServerPlayer> company) {
        // Keeps the company's order.
        return company.stream().map(Entity::m_20148_).toList();
    }

    static CompoundTag tag(String k, String v) {
        CompoundTag t = new CompoundTag();
        t.m_128359_(k, v);
        return t;
    }

    static CompoundTag toTag(JsonObject j) {
        CompoundTag t = new CompoundTag();
        // Nested objects, arrays and JSON nulls are skipped. Every number is stored as a double,
        // so {"days": 7} becomes 7.0. Booleans stay booleans, and anything else is stored as text.
        for (Map.Entry<String, JsonElement> e : j.entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonPrimitive()) continue;
            if (v.getAsJsonPrimitive().isNumber()) t.m_128347_(e.getKey(), v.getAsDouble());
            else if (v.getAsJsonPrimitive().isBoolean()) t.m_128379_(e.getKey(), v.getAsBoolean());
            else t.m_128359_(e.getKey(), v.getAsString());
        }
        return t;
    }
}
