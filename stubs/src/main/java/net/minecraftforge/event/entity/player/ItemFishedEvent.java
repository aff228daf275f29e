/* Stand-in for Forge's ItemFishedEvent: a fishing hook brings up its catch. */
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemFishedEvent extends PlayerEvent {
    private final FishingHook hook;
    private final List<ItemStack> stacks;

    /**
     * The rodDamage argument is ignored, while Forge stores it for getRodDamage and damageRodBy.
     */
    public ItemFishedEvent(List<ItemStack> stacks, int rodDamage, FishingHook hook) {
        super(hook.m_37168_());
        this.stacks = stacks;
        this.hook = hook;
    }

    public List<ItemStack> getDrops() { return stacks; }

    public FishingHook getHookEntity() { return hook; }
}
