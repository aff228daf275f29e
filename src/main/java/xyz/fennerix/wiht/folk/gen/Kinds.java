/*
 * Lists every generated creature id in one shared string array. The order is the same one
 * CreaturesClient uses to register layers and renderers, and each string matches the id() of its
 * Beast subclass, such as "cu_sith" for CuSith.
 */
package xyz.fennerix.wiht.folk.gen;

/** All creature ids. */
public final class Kinds {
    /**
     * Holds 44 entries, all lowercase with underscores, because the same strings serve as resource
     * paths in CreaturesClient. An id added here also needs a matching Beast subclass and entries
     * in both CreaturesClient methods to follow the pattern shown.
     */
    public static final String[] IDS = {
        "redcap",
        "knocker",
        "spriggan",
        "puca",
        "bean_nighe",
        "banshee",
        "cu_sith",
        "cat_sith",
        "wulver",
        "nuckelavee",
        "each_uisge",
        "jenny_greenteeth",
        "black_annis",
        "afanc",
        "gwyllgi",
        "dullahan",
        "white_hart",
        "barrow_wight",
        "wills_mother",
        "loathly_lady",
        "leshy",
        "rusalka",
        "vodyanoy",
        "hut_witch",
        "erlking",
        "kobold",
        "house_kobold",
        "nix",
        "fossegrim",
        "mare",
        "krampus",
        "perchta",
        "tatzelwurm",
        "ankou",
        "korrigan",
        "tarasque",
        "melusine",
        "strix",
        "lemures",
        "lamia",
        "wyvern",
        "cailleach",
        "herne",
        "green_knight"
    };

    private Kinds() {}
}
