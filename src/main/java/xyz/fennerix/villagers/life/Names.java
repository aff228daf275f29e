/*
 * Supplies given names by sex and family names. Each is drawn uniformly, with the caller's random
 * source, from a fixed pool of 40. LifeEvents seeds that source from the villager uuid, so a
 * villager's name depends on the draw order and on these arrays.
 */
package xyz.fennerix.villagers.life;

import net.minecraft.util.RandomSource;

/** Old-fashioned given and family names for villagers. */
public final class Names {

    private Names() {}

    /**
     * Reordering, adding or removing entries in any pool changes the names generated for villagers
     * that are not yet initialised.
     */
    private static final String[] MALE = {
        "Aldric", "Alfred", "Ansel", "Bertram", "Brand", "Cedric", "Cuthbert", "Dunstan",
        "Eadric", "Edmund", "Edric", "Egbert", "Elric", "Godric", "Godwin", "Hadric", "Harold",
        "Hereward", "Hugh", "Ivo", "Leofric", "Leofwin", "Merek", "Odo", "Osbert", "Osric",
        "Oswin", "Randel", "Roderick", "Seward", "Sigurd", "Thurstan", "Tobin", "Ulf", "Walter",
        "Wendel", "Wilfred", "Wulfric", "Wystan", "Aelric"
    };

    private static final String[] FEMALE = {
        "Aelfgifu", "Aldith", "Alys", "Ardith", "Aveline", "Beatrix", "Brunhild", "Cwen",
        "Eadgyth", "Edith", "Elfleda", "Elswith", "Emma", "Estrid", "Ethelind", "Frida", "Gisela",
        "Godiva", "Gunhild", "Hawise", "Hild", "Isolde", "Leofrun", "Mabel", "Maud", "Mildred",
        "Oswyn", "Rowena", "Sabine", "Sibyl", "Sunniva", "Tova", "Wynflaed", "Wynn", "Ysolde",
        "Aethel", "Brisa", "Cyneth", "Derwen", "Elowen"
    };

    private static final String[] FAMILY = {
        "Ashdown", "Barrow", "Blackthorn", "Bramblewick", "Brightwater", "Colewell", "Cooper",
        "Crane", "Dunmere", "Fairweather", "Fenwick", "Fletcher", "Flint", "Greyroot", "Hale",
        "Harrow", "Hayward", "Holloway", "Kettle", "Lathe", "Marsh", "Millward", "Moorcroft",
        "Oakes", "Pike", "Quarry", "Reed", "Rook", "Saltmarsh", "Shepherd", "Stonebridge",
        "Thatcher", "Thorne", "Underhill", "Wainwright", "Weaver", "Westbrook", "Whitlow",
        "Woodward", "Wulfstead"
    };

    public static String given(RandomSource random, boolean female) {
        String[] pool = female ? FEMALE : MALE;
        // The female pool is used when female is true. The bound is the pool length, so the index
        // always stays in range.
        return pool[random.m_188503_(pool.length)];
    }

    public static String family(RandomSource random) {
        return FAMILY[random.m_188503_(FAMILY.length)];
    }
}
