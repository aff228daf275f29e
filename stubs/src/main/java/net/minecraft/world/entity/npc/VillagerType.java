/* Stand-in for Minecraft's VillagerType (1.20.1, SRG names): the biome look of a villager. */
package net.minecraft.world.entity.npc;

public record VillagerType(String name) {
    /** PLAINS */
    public static final VillagerType f_35821_ = new VillagerType("plains");
    /** TAIGA */
    public static final VillagerType f_35827_ = new VillagerType("taiga");
}
