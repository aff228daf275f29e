/*
 * Handles one trade with a goblin, chosen by what the player holds: an empty hand gives up a
 * memory through OwHooks.MEMORY for fey honey, and a name tag is swapped for a true name and sets
 * nameGiven. Either completed trade adds one debt to the winter court, whatever the local court
 * is; anything else held does nothing.
 */
package xyz.fennerix.elfhame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;

/** The goblin market: a memory sold for fey honey, a name tag for a true name;
    every bargain is a debt to the winter court. */
public final class Market {
    /** A trade with a goblin: an empty hand sells a memory, a name tag sells one's name. */
    static void trade(ServerPlayer p, Fey goblin) {
        if (!ElfConfig.on("lesser_folk")) return;
        ItemStack hand = p.m_21205_();
        String id = String.valueOf(AurenApi.characterId(p));
        if (hand.m_41619_()) { // sell a memory
            String torn = OwHooks.MEMORY.apply(p);
            // An empty result means no memory was taken, so nothing is paid and no debt is added.
            if (torn.isEmpty()) {
                p.m_5661_(Component.m_237115_("auren_elfhame.market.nothing"), true);
                return;
            }
            give(p, new ItemStack(ElfContent.FEY_HONEY.get()));
            AurenAudit.line(p.f_8924_, "goblin market: " + id + " sold a memory (" + torn + ")");
        } else if (hand.m_150930_(Items.f_42656_)) { // sell one's name
            hand.m_41774_(1);
            give(p, new ItemStack(ElfContent.TRUE_NAME.get()));
            CompoundTag c = ElfData.get(p.f_8924_).character(id);
            c.m_128379_("nameGiven", true);
            AurenAudit.line(p.f_8924_, "goblin market: " + id + " sold their name");
        } else return;
        Customs.debt(p, "winter", "a goblin's bargain");
        ElfData.get(p.f_8924_).m_77762_();
    }

    static void give(ServerPlayer p, ItemStack s) {
        // A stack that does not fit in the inventory is dropped at the player instead.
        if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
    }

    private Market() {}
}
