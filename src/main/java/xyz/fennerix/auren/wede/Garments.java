/*
 * Reads and writes the colour, weave, second shade and house stamp kept in garment tags, and
 * supplies the colour maths and dye table used for dyeing. Colour readers fall back in a fixed
 * order: stamped colour, then vat dye, then WOOL. A missing second shade is derived from the main
 * colour. cynnCloak writes a full stamp, filling in weave and second shade from a hash of the
 * house when the roster leaves them unset. redress later overwrites those two tags once the roster
 * sets them.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.census.CensusItems;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * Garment data kept on item stacks: a vat dye, a cynn cloak's house stamp,
 * its two shades and weave, and the dye mixing used by
 * {@link DyeGarmentRecipe}.
 */
public final class Garments {
    /** Packed RGB dye (e.g. {@code 0x3A5FCD}); absent = undyed wool. */
    public static final String DYE = "dye";
    /** House stamp ({@link RosterCharacter.House#name}) on a cynn cloak. */
    public static final String HOUSE = "house";
    /** Main shade; a cynn cloak's house colour. Takes precedence over {@link #DYE}. */
    public static final String COLOUR = "colour";
    /** Second shade; absent = shaded from {@link #colour}. */
    public static final String SECOND = "second";
    /** House weave {@code [0..4]} (see {@link #WEAVES}). */
    public static final String WEAVE = "weave";

    /** Dyestuff bits, combined in a recipe's mask and blended by {@link #mix};
     *  each may appear only once in a recipe ({@link DyeGarmentRecipe}). */
    public static final int WOAD = 1;
    /**
     * Each dyestuff is a distinct power of two, so any set of them packs into three bits without
     * overlap.
     */
    public static final int MADDER = 2;
    public static final int WELD = 4;

    /**
     * WOOL's channels, 214, 203 and 178, are the values tint blends toward.
     */
    public static final int WOOL = 0xD6CBB2;
    /** How many house weaves there are. */
    public static final int WEAVES = 5;

    private Garments() {}

    public static boolean isCloak(ItemStack stack) {
        // Both the undyed cloak and the cynn cloak count as cloaks, though only the undyed one is
        // dyeable.
        return stack.m_150930_(CensusItems.UNDYED_CLOAK.get())
                || stack.m_150930_(WedeRegistry.CYNN_CLOAK.get());
    }

    /** True for the hood. */
    public static boolean isHood(ItemStack stack) {
        return stack.m_150930_(WedeRegistry.HOOD.get());
    }

    /** True for garments that can be dyed: the undyed cloak and the hood. */
    public static boolean isDyeable(ItemStack stack) {
        return stack.m_150930_(CensusItems.UNDYED_CLOAK.get())
                || stack.m_150930_(WedeRegistry.HOOD.get());
    }

    /** The stack's colour, or wool if it has none. */
    public static int colour(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        if (t == null) return WOOL;
        // A stamped house colour wins over a vat dye. 3 = int tag.
        if (t.m_128425_(COLOUR, 3)) return t.m_128451_(COLOUR);
        if (t.m_128425_(DYE, 3)) return t.m_128451_(DYE);
        return WOOL;
    }

    /** The second shade, or — when absent — shaded from {@link #colour}. */
    public static int second(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // With no second-shade tag, the main colour is darkened to 72%; WOOL's 214, 203, 178
        // becomes 154, 146, 128.
        return t != null && t.m_128425_(SECOND, 3)
                ? t.m_128451_(SECOND) : shade(colour(stack), 0.72f);
    }

    /** The weave, in {@code [0, {@link #WEAVES})}; 0 when unset. */
    public static int weave(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // floorMod wraps any stored int into 0..4, so 7 reads as 2 and -1 as 4.
        return t == null ? 0 : Math.floorMod(t.m_128451_(WEAVE), WEAVES);
    }

    /** The house stamped on this cynn cloak, or null. */
    @Nullable
    public static String house(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // 8 = string tag
        return t != null && t.m_128425_(HOUSE, 8)
                ? t.m_128461_(HOUSE) : null;
    }

    /**
     * A cynn cloak stamped with the house: its name, colour, weave and second
     * shade.
     *
     * @param houseColour the house's colour
     */
    public static ItemStack cynnCloak(RosterCharacter.House house, int houseColour) {
        ItemStack stack = new ItemStack(WedeRegistry.CYNN_CLOAK.get());
        CompoundTag t = stack.m_41784_();
        // The seed prefers the house id, so renaming a house that has an id keeps its derived
        // weave and shade; only without an id is the name hashed.
        int seed = (house.id != null ? house.id : house.name).hashCode();
        t.m_128359_(HOUSE, house.name);
        t.m_128405_(COLOUR, houseColour);
        // The roster's weave and second shade if set, else ones derived from the house id.
        t.m_128405_(WEAVE, house.weave != null ? house.weave : 1 + Math.floorMod(seed, WEAVES - 1));
        t.m_128405_(SECOND, house.second != null ? house.second
                : Math.floorMod(seed >> 3, 2) == 0 ? shade(houseColour, 0.55f) : tint(houseColour, 0.55f));
        return stack;
    }

    /** Brings the player's cynn cloaks of {@code house}, worn and carried,
     *  into line with the house's weave and second shade. */
    public static void redress(ServerPlayer player, RosterCharacter.House house) {
        // When the roster sets neither, cloaks keep whatever cynnCloak derived.
        if (house.weave == null && house.second == null) return; // nothing set on the house
        ItemStack worn = Worn.get(player, "cloak");
        // The worn cloak is set again only when retune reports a change.
        if (retune(worn, house)) Worn.set(player, "cloak", worn);
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) retune(inv.m_8020_(i), house);
    }

    private static boolean retune(ItemStack stack, RosterCharacter.House house) {
        // Only cynn cloaks stamped with this exact house name are retuned; a cloak of another
        // house, or one stamped under an earlier house name, is left alone.
        if (stack.m_150930_(WedeRegistry.CYNN_CLOAK.get()) && stack.m_41782_()
                && house.name.equals(stack.m_41783_().m_128461_(HOUSE))) {
            CompoundTag t = stack.m_41783_();
            boolean work = false;
            // Each tag is written only when it differs, so a cloak already in line returns false
            // and the worn slot is not reset.
            if (house.weave != null && t.m_128451_(WEAVE) != house.weave) { t.m_128405_(WEAVE, house.weave); work = true; }
            if (house.second != null && t.m_128451_(SECOND) != house.second) { t.m_128405_(SECOND, house.second); work = true; }
            return work;
        }
        return false;
    }

    /** The colour darkened to {@code keep}. */
    public static int shade(int rgb, float keep) {
        // Each channel is scaled and truncated; for example, 0x3B5F8A at 0.55 gives 32, 52, 75.
        int r = (int) (((rgb >> 16) & 0xFF) * keep);
        int g = (int) (((rgb >> 8) & 0xFF) * keep);
        int b = (int) ((rgb & 0xFF) * keep);
        return (r << 16) | (g << 8) | b;
    }

    /** The colour lightened toward the wool colour, keeping {@code keep} of it. */
    public static int tint(int rgb, float keep) {
        // Each channel moves toward WOOL's; for example, red 158 at 0.55 gives 158·0.55 + 214·0.45
        // = 86.9 + 96.3, truncated to 183.
        int r = (int) (((rgb >> 16) & 0xFF) * keep + 214 * (1 - keep));
        int g = (int) (((rgb >> 8) & 0xFF) * keep + 203 * (1 - keep));
        int b = (int) ((rgb & 0xFF) * keep + 178 * (1 - keep));
        return (r << 16) | (g << 8) | b;
    }

    /** The colour for a set of dyestuff bits, or -1 for an unknown set. */
    public static int mix(int stuffs) {
        // Every non-empty set of the three bits has a colour, so -1 comes only from 0 or from bits
        // outside 1, 2 and 4.
        return switch (stuffs) {
            case WOAD -> 0x3B5F8A;
            case MADDER -> 0x9E3B2F;
            case WELD -> 0xC9B037;
            case WOAD | MADDER -> 0x6A3F6E;
            case WOAD | WELD -> 0x4F7A3A;
            case MADDER | WELD -> 0xC4762B;
            case WOAD | MADDER | WELD -> 0x5E4630;
            default -> -1;
        };
    }

    /** The dyestuff bit a stack carries, or 0 if it is no dye. */
    public static int dyestuff(ItemStack stack) {
        // The checks run in a fixed order and each dye item yields exactly one bit.
        if (stack.m_150930_(WedeRegistry.WOAD.get())) return WOAD;
        if (stack.m_150930_(WedeRegistry.MADDER.get())) return MADDER;
        if (stack.m_150930_(WedeRegistry.WELD.get())) return WELD;
        return 0;
    }
}
