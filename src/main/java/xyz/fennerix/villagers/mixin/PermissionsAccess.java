package xyz.fennerix.villagers.mixin;

import com.minecolonies.core.colony.permissions.Permissions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to the owner name of colony permissions. */
@Mixin(value = Permissions.class, remap = false)
public interface PermissionsAccess {

    /** Sets the {@code ownerName} field. */
    @Accessor(value = "ownerName", remap = false)
    void auren$setOwnerName(String name);
}
