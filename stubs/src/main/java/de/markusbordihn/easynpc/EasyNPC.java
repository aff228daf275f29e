/* Stand-in for Easy NPC's mod class (mod id "easy_npc"): one NPC entity type, easy_npc:humanoid, a plain mob that stands where it is put; the project reads only its type's namespace. */
package de.markusbordihn.easynpc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(EasyNPC.MOD_ID)
public class EasyNPC {
    public static final String MOD_ID = "easy_npc";
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    public static final RegistryObject<EntityType<Humanoid>> HUMANOID = ENTITIES.register("humanoid",
            () -> EntityType.Builder.<Humanoid>m_20704_(Humanoid::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("humanoid"));

    public EasyNPC() {
        ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    /** An NPC: a mob with no will of its own. */
    public static class Humanoid extends PathfinderMob {
        public Humanoid(EntityType<? extends Humanoid> type, Level level) { super(type, level); }
    }
}
