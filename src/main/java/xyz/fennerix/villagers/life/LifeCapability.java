/*
 * Registers the VillagerLife capability and gives each villager one Provider. The Provider owns a
 * single VillagerLife and saves and loads it with the entity's data. of() is the read path the
 * rest of the package uses.
 */
package xyz.fennerix.villagers.life;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

/** Attaches {@link VillagerLife} to villagers, and nothing else. */
public final class LifeCapability {

    private LifeCapability() {}

    public static final Capability<VillagerLife> LIFE = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation ID = new ResourceLocation("auren_villagers", "life");

    public static void register(RegisterCapabilitiesEvent event) {
        // This must run during capability registration; otherwise LIFE stays unusable and of()
        // returns empty for every villager.
        event.register(VillagerLife.class);
    }

    /** The villager's life, or empty if none is attached. */
    public static Optional<VillagerLife> of(Villager villager) {
        // Empty for any entity that had no provider attached.
        return villager.getCapability(LIFE).resolve();
    }

    public static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final VillagerLife life = new VillagerLife();
        /**
         * One holder per entity, handed out for every query, so all callers share the same life
         * object.
         */
        private final LazyOptional<VillagerLife> holder = LazyOptional.of(() -> life);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Answers only the LIFE capability; any other capability gets empty, whatever the
            // side.
            return LIFE.orEmpty(cap, holder);
        }

        @Override
        public CompoundTag serializeNBT() {
            // Both directions delegate to VillagerLife, so its save and load must agree on the tag
            // layout.
            return life.save();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            life.load(nbt);
        }
    }
}
