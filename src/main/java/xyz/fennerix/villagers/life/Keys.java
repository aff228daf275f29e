/*
 * Picks the string a villager files a player under. That is "c:" plus the active character id when
 * the auren mod answers, and otherwise "p:" plus the account uuid. The character lookup is found
 * by reflection once, on first use, and reused on every later call.
 */
package xyz.fennerix.villagers.life;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.villagers.AurenVillagers;

/**
 * Who a villager keys on, without requiring {@code auren} to be present.
 *
 * <p>When the Auren mod is loaded, a villager keys on the player's <em>active character</em>. When
 * it is not, or when a player has no active character, villagers key on the account. We resolve
 * {@code CharacterService} by reflection exactly once, so absence of {@code auren} is an expected
 * state and not an exception in the log.
 */
public final class Keys {

    private Keys() {}

    /**
     * Volatile and set only after activeCharacterId is assigned, so a thread that sees true also
     * sees the method that was found.
     */
    private static volatile boolean resolved;
    private static Method activeCharacterId;

    /**
     * The key a villager files a player under. A character key survives account changes; an account
     * key does not, but works without Auren.
     *
     * <p>Keys are namespaced — {@code c:} for a character, {@code p:} for an account — so a character
     * id can never collide with an account uuid written as a string.
     */
    public static String of(ServerPlayer player) {
        // Any failure falls back to the account key, so the same player can get a different key on
        // a call where the lookup fails.
        return activeCharacter(player.m_20148_())
            .map(id -> "c:" + id)
            .orElseGet(() -> "p:" + player.m_20148_());
    }

    /** Whether a key names a character, as opposed to a bare account. */
    public static boolean isCharacter(String key) {
        return key.startsWith("c:");
    }

    private static Optional<String> activeCharacter(UUID player) {
        if (!resolved) resolve();
        // Null means auren is absent or lacks the method, and then every player keys on the
        // account.
        if (activeCharacterId == null) return Optional.empty();
        try {
            @SuppressWarnings("unchecked")
            Optional<String> id = (Optional<String>) activeCharacterId.invoke(null, player);
            return id;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Quiet per call: this runs on every interaction.
            return Optional.empty();
        }
    }

    private static synchronized void resolve() {
        // Rechecked under the lock so that two threads calling for the first time resolve only
        // once.
        if (resolved) return;
        if (ModList.get().isLoaded("auren")) {
            try {
                activeCharacterId = Class.forName("xyz.fennerix.auren.character.CharacterService")
                    .getMethod("activeCharacterId", UUID.class);
                AurenVillagers.LOG.info("auren-link found: villagers remember Auren characters");
            } catch (ReflectiveOperationException e) {
                AurenVillagers.LOG.warn("auren-link is loaded but CharacterService.activeCharacterId(UUID) "
                    + "was not found; villagers will remember accounts instead", e);
            }
        }
        resolved = true;
    }
}
