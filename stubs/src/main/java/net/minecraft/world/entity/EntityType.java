/* Stand-in for Minecraft's EntityType (1.20.1, SRG names): how to make an entity, its category and size; the vanilla types the host spawns. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    private final MobCategory category;
    /** AREA_EFFECT_CLOUD */
    public static final EntityType<AreaEffectCloud> f_19847_ = register("area_effect_cloud", new EntityType<>(AreaEffectCloud::new, MobCategory.MISC, 6f, 0.5f));
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f));
    /** LIGHTNING_BOLT */
    public static final EntityType<net.minecraft.world.entity.LightningBolt> f_20465_ = register("lightning_bolt", new EntityType<>(net.minecraft.world.entity.LightningBolt::new, MobCategory.MISC, 0f, 0f));
    /** STRAY */
    public static final EntityType<net.minecraft.world.entity.monster.Stray> f_20481_ = register("stray", new EntityType<>(net.minecraft.world.entity.monster.Stray::new, MobCategory.MONSTER, 0.6f, 1.99f));
    /** VILLAGER */
    public static final EntityType<Villager> f_20492_ = register("villager", new EntityType<>(Villager::new, MobCategory.MISC, 0.6f, 1.95f));
    /** WOLF */
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> f_20499_ = register("wolf", new EntityType<>(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE, 0.6f, 0.85f));
    /** VINDICATOR */
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> f_20493_ = register("vindicator", new EntityType<>(net.minecraft.world.entity.monster.Vindicator::new, MobCategory.MONSTER, 0.6f, 1.95f));
    /** ZOMBIE */
    public static final EntityType<Zombie> f_20501_ = register("zombie", new EntityType<>(Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f));
    /** PILLAGER */
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> f_20513_ = register("pillager", new EntityType<>(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER, 0.6f, 1.95f));
    /** SHEEP */
    public static final EntityType<net.minecraft.world.entity.animal.Sheep> f_20520_ = register("sheep", new EntityType<>(net.minecraft.world.entity.animal.Sheep::new, MobCategory.CREATURE, 0.9f, 1.3f));
    /** FISHING_BOBBER: hooks are made by the rod, not by the type. */
    public static final EntityType<FishingHook> f_20533_ = register("fishing_bobber", new EntityType<>((t, l) -> null, MobCategory.MISC, 0.25f, 0.25f));
    /** PLAYER: players are made by the server, not by the type. */
    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>((t, l) -> null, MobCategory.MISC, 0.6f, 1.8f));
    /** BOAT */
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> f_20552_ = register("boat", new EntityType<>(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC, 1.375f, 0.5625f));
    /** CAT */
    public static final EntityType<net.minecraft.world.entity.animal.Cat> f_20553_ = register("cat", new EntityType<>(net.minecraft.world.entity.animal.Cat::new, MobCategory.CREATURE, 0.6f, 0.7f));
    /** COW */
    public static final EntityType<Cow> f_20557_ = register("cow", new EntityType<>(Cow::new, MobCategory.CREATURE, 0.9f, 1.4f));
    private final EntityFactory<T> factory;
    private final float height;
    private final float width;

    /**
     * Only the factory, category, width and height are stored, so any type made here, by the
     * constants or the builder, carries none of the extra flags that Minecraft's EntityType keeps.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public float height() { return height; }

    /** is(tag) */
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return tag.contains(ForgeRegistries.ENTITY_TYPES.getKey(this)); }

    /** getKey */
    public static net.minecraft.resources.ResourceLocation m_20613_(EntityType<?> type) { return ForgeRegistries.ENTITY_TYPES.getKey(type); }

    /** create */
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    /** getDescriptionId: entity.<namespace>.<path>. */
    public String m_20675_() {
        net.minecraft.resources.ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        ForgeRegistries.ENTITY_TYPES.register(id, type);
        return type;
    }

    @Override
    public String toString() { return "EntityType{" + ForgeRegistries.ENTITY_TYPES.getKey(this) + "}"; }

    public float width() { return width; }

    /** Builds an entity type: factory, category, size. */
    public static class Builder<T extends Entity> {
        /**
         * Unlike Minecraft's builder, which also records fire immunity, whether the type can be
         * summoned and the client tracking range, this one keeps only the factory, category and
         * size: fireImmune, noSummon and clientTrackingRange return the builder unchanged, and
         * build passes just those four values to the constructor.
         */
        private final MobCategory category;
        private final EntityFactory<T> factory;
        private float height = 1.8f;
        private float width = 0.6f;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        /** sized */
        public Builder<T> m_20699_(float w, float h) {
            width = w;
            height = h;
            return this;
        }

        /** clientTrackingRange: nothing to track here. */
        public Builder<T> m_20702_(int range) { return this; }

        /** build: the id names the data-fixer type, which is not used. */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, width, height); }

        /** noSummon */
        public Builder<T> m_20716_() { return this; }

        /** fireImmune */
        public Builder<T> m_20719_() { return this; }
    }

    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    /** HORSE */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = register("horse", new EntityType<>(net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE, 1.3965f, 1.6f));

    /** PARROT */
    public static final EntityType<net.minecraft.world.entity.animal.Parrot> f_20508_ = register("parrot", new EntityType<>(net.minecraft.world.entity.animal.Parrot::new, MobCategory.CREATURE, 0.5f, 0.9f));

    /** RABBIT */
    public static final EntityType<net.minecraft.world.entity.animal.Rabbit> f_20517_ = register("rabbit", new EntityType<>(net.minecraft.world.entity.animal.Rabbit::new, MobCategory.CREATURE, 0.4f, 0.5f));

    /** ARMOR_STAND */
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ = register("armor_stand", new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f));

    /** BEE */
    public static final EntityType<net.minecraft.world.entity.animal.Bee> f_20550_ = register("bee", new EntityType<>(net.minecraft.world.entity.animal.Bee::new, MobCategory.CREATURE, 0.7f, 0.6f));

    /** FROG */
    public static final EntityType<net.minecraft.world.entity.animal.frog.Frog> f_217012_ = register("frog", new EntityType<>(net.minecraft.world.entity.animal.frog.Frog::new, MobCategory.CREATURE, 0.5f, 0.5f));
}
