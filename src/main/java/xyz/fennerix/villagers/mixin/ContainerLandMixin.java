/*
 * Cuts automation off from chosen containers by answering a Forge capability query with an empty
 * result whenever LandBridge reports the block entity's position as sealed. Each listed class is
 * targeted on its own, because a subclass that overrides getCapability would skip an injection
 * made only into its parent.
 */
package xyz.fennerix.villagers.mixin;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.LandBridge;

/**
 * Seals a block entity's item capability while LandBridge
 * reports its position as sealed. The capability is what
 * hoppers and pipes use to reach the inventory.
 */
@Mixin({
        BaseContainerBlockEntity.class,
        ChestBlockEntity.class,
        AbstractFurnaceBlockEntity.class,
        BrewingStandBlockEntity.class,
        ChiseledBookShelfBlockEntity.class,
})
public abstract class ContainerLandMixin {

    @Inject(method = "getCapability", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$sealed(Capability<?> cap, Direction side, CallbackInfoReturnable<LazyOptional<?>> ret) {
        // Only the item-handler capability is touched; energy, fluid and every other capability
        // fall through to the normal lookup.
        if (cap != ForgeCapabilities.ITEM_HANDLER) {
            return;
        }
        // The cast goes through Object because the mixin class is not a BlockEntity at compile
        // time.
        BlockEntity self = (BlockEntity) (Object) this;
        if (LandBridge.sealed(self.m_58904_(), self.m_58899_())) {
            // An empty LazyOptional tells callers there is no inventory here, and setting the
            // return value cancels the original method.
            ret.setReturnValue(LazyOptional.empty());
        }
    }
}
