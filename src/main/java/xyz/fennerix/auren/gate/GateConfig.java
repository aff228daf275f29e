/*
 * Builds one Forge config spec when the class loads, with three sections (gate, bans and hmac),
 * and exposes each value as a public static handle. Code reads the handles directly or goes
 * through on, bans and secret. Those three return false or an empty string instead of throwing
 * while the config is not yet loaded. SPEC is the finished spec; the handles give real values only
 * once a file has been read against it.
 */
package xyz.fennerix.auren.gate;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The door's knobs, in their own config file. By default operators are still
 * let in when the site is unreachable past the cache window, so an outage
 * cannot lock the owner out.
 */
public final class GateConfig {
    public static final String FILE = "auren-gate.toml";

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue BANS;
    public static final ForgeConfigSpec.IntValue WAIT_SECONDS;
    public static final ForgeConfigSpec.IntValue CACHE_HOURS;
    public static final ForgeConfigSpec.BooleanValue EXEMPT_OPS_WHEN_DOWN;
    public static final ForgeConfigSpec.IntValue RECHECK_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<String> HMAC_SECRET;
    public static final ForgeConfigSpec.ConfigValue<String> LINK_URL;
    public static final ForgeConfigSpec.ConfigValue<String> BIRTH_URL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // push opens the gate section. Every define up to the matching pop lives under it, so the
        // keys become gate.enabled, gate.waitSeconds and so on.
        b.comment("The door. On: every login is held (blind, still) while the site is asked about the account.",
                  "A linked account is let in; an unknown one is shown a six-letter code and disconnected (the player types",
                  "the code on the site); a banned or suspended one is disconnected. No in-game character creation.",
                  "FAILS CLOSED: if the site does not answer in waitSeconds, only a UUID the site confirmed within",
                  "cacheHours gets in. Off: the old soft arrival, which fails open.").push("gate");
        // The default is false, so on() reports false until an operator turns the gate on.
        ENABLED = b.define("enabled", false);
        // The hold is bounded to 2 to 30 seconds, with 8 as the default. cacheHours below runs
        // from 0 to 720, with 24 as the default.
        WAIT_SECONDS = b.comment("How long a login is held waiting for the site.")
            .defineInRange("waitSeconds", 8, 2, 30);
        CACHE_HOURS = b.comment("A UUID confirmed this recently is let in while the site is unreachable.")
            .defineInRange("cacheHours", 24, 0, 720);
        EXEMPT_OPS_WHEN_DOWN = b.comment("Operators (level 4) are let in when the site is unreachable even past the cache, so the owner",
                "can never be locked out of their own server by an outage. Never exempts from a ban or a code.")
            .define("exemptOpsWhenDown", true);
        LINK_URL = b.comment("Where the player types the code.")
            .define("linkUrl", "https://auren.example/link");
        BIRTH_URL = b.comment("Where characters are born (the picker's new-character button opens it).")
            .define("birthUrl", "https://auren.example/birth");
        b.pop();

        b.comment("Bans and mutes from the site's punishment record, re-checked for everyone online every recheckSeconds.",
                  "A ban or suspension disconnects; a mute stops chat (and voice, with auren-spraec).").push("bans");
        // The key is again "enabled", but under the bans section its path is bans.enabled, so it
        // does not clash with gate.enabled.
        BANS = b.define("enabled", false);
        RECHECK_SECONDS = b.defineInRange("recheckSeconds", 30, 10, 600);
        b.pop();

        b.comment("Every request to the site is signed with this (HMAC-SHA256; the site's AUREN_MC_HMAC_SECRET).",
                  "Empty: requests carry only the old bearer token from auren-common.toml.").push("hmac");
        // The default is empty, and secret() also returns empty before loading, so callers see the
        // same value whether the secret is unset or the config is unloaded.
        HMAC_SECRET = b.define("secret", "");
        b.pop();
        // build runs only after the last pop, with all three sections closed and every handle
        // already assigned.
        SPEC = b.build();
    }

    private GateConfig() {}

    public static boolean on() {
        return safe(ENABLED);
    }
    public static boolean bans() {
        return safe(BANS);
    }
    public static String secret() {
        // Reading before the config is loaded throws IllegalStateException; this is the same
        // fallback safe() uses for the switches.
        try {
            return HMAC_SECRET.get();
        } catch (IllegalStateException e) {
            return "";
        }
    }
    /**
     * This is the shared guard for the boolean switches. An unloaded config reads as off, so an
     * early caller gets false instead of an exception.
     */
    private static boolean safe(ForgeConfigSpec.BooleanValue v) {
        try {
            return v.get();
        } catch (IllegalStateException e) {
            return false;   // not loaded yet: off
        }
    }
}
