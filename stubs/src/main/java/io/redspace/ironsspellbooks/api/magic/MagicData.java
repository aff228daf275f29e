/* Stand-in for Iron's Spells' MagicData: each living entity's mana; a player's change is first offered as a ChangeManaEvent. */
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/**
 * Mana is kept per entity UUID in one static map; a player's change is posted as a cancelable
 * ChangeManaEvent, then floored at zero.
 */
public class MagicData {
    /** Mana a fresh entity starts with. */
    public static final float DEFAULT_MANA = 100.0f;
    private static final Map<UUID, MagicData> ALL = new ConcurrentHashMap<>();
    private float mana = DEFAULT_MANA;
    private final LivingEntity owner;

    private MagicData(LivingEntity owner) {
        this.owner = owner;
    }

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return ALL.computeIfAbsent(entity.m_20148_(), id -> new MagicData(entity));
    }

    public void addMana(float delta) {
        setMana(this.mana + delta);
    }

    public float getMana() {
        return this.mana;
    }

    public void setMana(float mana) {
        if (this.owner instanceof Player player) {
            ChangeManaEvent event = new ChangeManaEvent(player, this.mana, mana);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            mana = event.getNewMana();
        }
        this.mana = Math.max(0.0f, mana);
    }
}
