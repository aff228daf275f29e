/*
 * Turns a gift kind into one effect for a player on behalf of a god and reports whether it was
 * given. Four kinds pass a named rite effect to OwHooks, with the god's id in a params tag and the
 * player as the only company. The rest go to Bridge2, the line and wyrd code, or Standing, and an
 * unknown kind gives nothing and returns false.
 */
package xyz.fennerix.galdor.gods;

import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.otherworld.Wyrd;
import xyz.fennerix.galdor.Data;

/**
 * The nine gifts a god can give.
 */
public final class Gifts {
    private Gifts() {}

    /** Grants a gift. Returns false for an unknown kind or a gift that could not be given. */
    public static boolean give(ServerPlayer p, Data.God god, String kind) {
        ServerLevel level = p.m_284548_();
        CompoundTag params = new CompoundTag();
        // Built once before the switch; only the four rite-effect branches pass it on.
        params.m_128359_("god", god.id);
        switch (kind) {
            case "hunch" -> {
                return OwHooks.riteEffect("gift_hunch", p, p.m_20183_(), params, 1.0, List.of(p));
            }
            case "formula" -> {
                return OwHooks.riteEffect("gift_formula", p, p.m_20183_(), params, 1.0, List.of(p));
            }
            case "toll_eased" -> {
                return OwHooks.riteEffect("gift_toll_eased", p, p.m_20183_(), params, 1.0, List.of(p));
            }
            case "relic_reforged" -> {
                return OwHooks.riteEffect("gift_relic", p, p.m_20183_(), params, 1.0, List.of(p));
            }
            case "fragment" -> {
                // The Random is seeded from a Rolls.roll keyed on the god's id, so the fragment
                // depends on that roll rather than on a fresh seed.
                ItemStack f = Bridge2.fragment(p.f_8924_, new Random(
                        Rolls.roll(p.f_8924_, "gift.fragment", god.id, Integer.MAX_VALUE)));
                if (f.m_41619_()) {
                    return false;
                }
                // When the first call returns false the stack goes through the second call
                // instead; either path counts as given.
                if (!p.m_150109_().m_36054_(f)) {
                    p.m_36176_(f, false);
                }
                return true;
            }
            case "land_blessing" -> {
                return Bridge2.consecrate(level, p.m_20185_(), p.m_20189_(), 32,
                        "blessed by " + god.name);
            }
            case "home_ward" -> {
                return Bridge2.ward(level, p.m_20183_(), "all", 16, 28);
            }
            case "tide_turned" -> {
                Lines.Near n =
                        Lines.felt(p.m_20185_(), p.m_20189_());
                // With no line felt at the player's x and z there is nothing to turn, so the gift
                // fails.
                if (n == null) {
                    return false;
                }
                Wyrd.turn(p.f_8924_, n.line().name, true, 60);
                return true;
            }
            case "standing" -> {
                // Standing moves by 5 for this god and the gift always succeeds.
                Standing.move(p, god.id, 5);
                return true;
            }
            default -> {
                return false;
            }
        }
    }
}
