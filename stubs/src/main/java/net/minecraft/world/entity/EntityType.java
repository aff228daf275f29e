/* Stand-in for Minecraft's EntityType (1.20.1, SRG names): how to make an entity, its category and size; the vanilla types the host spawns. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    private final MobCategory category;
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f));
    /** ZOMBIE */
    public static final EntityType<Zombie> f_20501_ = register("zombie", new EntityType<>(Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f));
    /** FISHING_BOBBER: hooks are made by the rod, not by the type. */
    public static final EntityType<FishingHook> f_20533_ = register("fishing_bobber", new EntityType<>((t, l) -> null, MobCategory.MISC, 0.25f, 0.25f));
    /** PLAYER: players are made by the server, not by the type. */
    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>((t, l) -> null, MobCategory.MISC, 0.6f, 1.8f));
    private final EntityFactory<T> factory;
    private final float height;
    private final float width;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public float height() { return height; }

    /** create */
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        ForgeRegistries.ENTITY_TYPES.register(id, type);
        return type;
    }

    @Override
    public String toString() { return "EntityType{" + ForgeRegistries.ENTITY_TYPES.getKey(this) + "}"; }

    public float width() { return width; }

    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }
}
