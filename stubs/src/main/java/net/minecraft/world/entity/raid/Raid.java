/* Stand-in for Minecraft's Raid (1.20.1, SRG names): here only the raid captain's banner. */
package net.minecraft.world.entity.raid;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Raid {
    /** getLeaderBannerInstance: the ominous banner a raid captain wears. */
    public static ItemStack m_37779_() {
        ItemStack banner = new ItemStack(Items.f_42660_);
        banner.m_41714_(Component.m_237115_("block.minecraft.ominous_banner"));
        return banner;
    }
}
