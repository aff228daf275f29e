/* Stand-in for Forge's BabyEntitySpawnEvent: two mobs breed a child (caused by the player who fed either parent); cancelling stops it. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Player causedByPlayer;
    private AgeableMob child;
    private final Mob parentA;
    private final Mob parentB;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob child) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
        Player cause = parentA instanceof net.minecraft.world.entity.animal.Animal a ? a.m_27592_() : null;
        this.causedByPlayer = cause == null && parentB instanceof net.minecraft.world.entity.animal.Animal b ? b.m_27592_() : cause;
    }

    public Player getCausedByPlayer() { return causedByPlayer; }

    public AgeableMob getChild() { return child; }

    public Mob getParentA() { return parentA; }

    public Mob getParentB() { return parentB; }

    public void setChild(AgeableMob child) { this.child = child; }
}
