/* Stand-in for Minecraft's ArmorItem (1.20.1, SRG names): a piece of armour of a material. */
package net.minecraft.world.item;

public class ArmorItem extends Item implements Equipable {
    private final ArmorMaterial material;

    public ArmorItem(ArmorMaterial material, Properties properties) {
        super(properties);
        this.material = material;
    }

    /** getMaterial */
    public ArmorMaterial m_40401_() { return material; }

    /** getEquipmentSlot: read off the item's name (helmet, chestplate, leggings, boots). */
    public net.minecraft.world.entity.EquipmentSlot m_40402_() {
        var id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        String path = id == null ? "" : id.m_135815_();
        if (path.endsWith("helmet")) return net.minecraft.world.entity.EquipmentSlot.HEAD;
        if (path.endsWith("leggings")) return net.minecraft.world.entity.EquipmentSlot.LEGS;
        if (path.endsWith("boots")) return net.minecraft.world.entity.EquipmentSlot.FEET;
        return net.minecraft.world.entity.EquipmentSlot.CHEST;
    }
}
