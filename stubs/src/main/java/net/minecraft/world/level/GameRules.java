/* Stand-in for Minecraft's GameRules (1.20.1, SRG names): the boolean rules, all at their defaults (true). */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /** RULE_DOFIRETICK */
    public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick");
    /** RULE_DAYLIGHT */
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle");
    private final Map<String, BooleanValue> values = new HashMap<>();

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

    /** getRule */
    public BooleanValue m_46170_(Key<BooleanValue> key) { return values.computeIfAbsent(key.id, k -> new BooleanValue()); }

    /**
     * Every key starts true; set ignores the server, whereas Minecraft's set also runs the rule's
     * change callback.
     */
    public static final class BooleanValue {
        private boolean value = true;

        /** get */
        public boolean m_46223_() { return value; }

        /** set */
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
    }

    public static final class Key<T> {
        final String id;

        Key(String id) { this.id = id; }
    }
}
