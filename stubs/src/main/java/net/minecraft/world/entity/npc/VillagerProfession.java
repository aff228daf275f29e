/* Stand-in for Minecraft's VillagerProfession (1.20.1, SRG names): a villager's trade, registered by name. */
package net.minecraft.world.entity.npc;

import net.minecraftforge.registries.ForgeRegistries;

public record VillagerProfession(String name) {
    /** NONE */
    public static final VillagerProfession f_35585_ = register("none");
    /** FARMER */
    public static final VillagerProfession f_35590_ = register("farmer");

    private static VillagerProfession register(String name) {
        VillagerProfession p = new VillagerProfession(name);
        ForgeRegistries.VILLAGER_PROFESSIONS.register(name, p);
        return p;
    }
}
