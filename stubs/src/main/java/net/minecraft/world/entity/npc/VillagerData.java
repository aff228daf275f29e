/* Stand-in for Minecraft's VillagerData (1.20.1, SRG names): a villager's type, profession and level, changed by copy. */
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerType type, VillagerProfession profession, int level) {
    /** getType */
    public VillagerType m_35560_() { return type; }

    /** setType */
    public VillagerData m_35567_(VillagerType type) { return new VillagerData(type, profession, level); }

    /** getProfession */
    public VillagerProfession m_35571_() { return profession; }
}
