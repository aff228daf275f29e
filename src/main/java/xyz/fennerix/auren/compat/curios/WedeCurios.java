/*
 * Gives single-slot access to one Curios slot type on any living entity, always using slot 0 of
 * the equipped stacks and never the cosmetic ones.
 */
package xyz.fennerix.auren.compat.curios;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Reads and writes the first slot of a Curios slot type on an entity.
 */
public final class WedeCurios {
    private WedeCurios() {}

    /** The stack in the first curio slot of {@code slotType}, or EMPTY. */
    public static ItemStack get(LivingEntity entity, String slotType) {
        // Each missing step (no Curios inventory, no handler for the type, or zero slots) falls
        // through to the empty stack.
        return CuriosApi.getCuriosInventory(entity).resolve()
            .flatMap(h -> h.getStacksHandler(slotType))
            .filter(s -> s.getSlots() > 0)
            .map(s -> s.getStacks().getStackInSlot(0))
            .orElse(ItemStack.f_41583_);
    }

    /**
     * Place {@code stack} in the first equipped slot of {@code slotType}.
     * Returns false if the entity has no handler for that slot type or it has no slots.
     */
    public static boolean set(LivingEntity entity, String slotType, ItemStack stack) {
        var handler = CuriosApi.getCuriosInventory(entity).resolve()
            .flatMap(h -> h.getStacksHandler(slotType)).orElse(null);
        if (handler == null || handler.getSlots() == 0) return false;
        // Overwrites whatever was in slot 0 without returning it to the caller.
        handler.getStacks().setStackInSlot(0, stack);
        return true;
    }
}
