/*
 * Gives each villager a temperament that carries four multipliers, for chatting, joking,
 * complimenting and flirting, in constructor-argument order.
 */
package xyz.fennerix.villagers.life;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * A villager's temperament.
 *
 * <p>Per-action multipliers for chatting, joking, complimenting and flirting.
 */
public enum Personality {
    CHEERFUL(1.2, 1.3, 1.1, 1.0),
    GRUFF(0.9, 0.7, 0.6, 0.7),
    SHY(0.8, 0.9, 1.2, 0.6),
    PROUD(1.0, 0.8, 1.4, 0.9),
    PIOUS(1.1, 0.6, 1.0, 0.7),
    GREEDY(0.9, 1.0, 0.9, 1.0);

    public final double chat, joke, compliment, flirt;

    Personality(double chat, double joke, double compliment, double flirt) {
        this.chat = chat;
        this.joke = joke;
        this.compliment = compliment;
        this.flirt = flirt;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Personality random(RandomSource random) {
        Personality[] all = values();
        // Each of the six temperaments is equally likely.
        return all[random.m_188503_(all.length)];
    }

    public static Personality byName(String name) {
        for (Personality p : values()) {
            if (p.key().equals(name)) return p;
        }
        // The name must match the lower-case key exactly; anything else, including an upper-case
        // name, yields CHEERFUL.
        return CHEERFUL;
    }
}
