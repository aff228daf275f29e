/* Stand-in for Minecraft's Potions (1.20.1, SRG names): the vanilla potions the mods name, by registry id. */
package net.minecraft.world.item.alchemy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Potions {
    static final Map<String, Potion> BY_ID = new ConcurrentHashMap<>();
    /** STRONG_HEALING */
    public static final Potion f_43581_ = register("strong_healing");
    /** EMPTY */
    public static final Potion f_43598_ = register("empty");
    /** WATER */
    public static final Potion f_43599_ = register("water");
    /** HEALING */
    public static final Potion f_43623_ = register("healing");

    private Potions() {}

    private static Potion register(String id) {
        Potion p = new Potion(id);
        BY_ID.put(id, p);
        return p;
    }
}
