/*
 * Lays out the Ring's 40 container slots above the player's 36 inventory slots and decides, slot
 * by slot, what may go in. Both taking and placing are refused while the Ring is busy, and
 * shift-clicking moves nothing.
 */
package xyz.fennerix.wending;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class RingMenu extends AbstractContainerMenu {
    public final RingEntity ring;
    /**
     * The client constructor reads a position from the buffer and casts the block entity found at
     * that position.
     */
    public RingMenu(int id, Inventory inv, FriendlyByteBuf buf) { this(id, inv, (RingEntity) inv.f_35978_.m_9236_().m_7702_(buf.m_130135_())); }

    public RingMenu(int id, Inventory inv, RingEntity ring) {
        super(Content.RING_MENU.get(), id); this.ring = ring;
        for (int i = 0; i < 40; i++) {
            int slot = i;
            // Matter slots form six columns 18 pixels apart, and slots 36–39 form a 2×2 output
            // grid starting at x 132.
            m_38897_(new Slot(ring.inventory, i, i < 36 ? 8 + i % 6 * 18 : 132 + (i - 36) % 2 * 18, i < 36 ? 18 + i / 6 * 18 : 54 + (i - 36) / 2 * 18) {
                @Override public boolean m_5857_(ItemStack s) {
                    // Output slots never accept items.
                    if (f_40219_ >= 36 || ring.active()) return false;
                    // The client accepts anything, and the checks below run only on the server.
                    if (inv.f_35978_.m_9236_().f_46443_) return true;
                    ServerPlayer p = (ServerPlayer) inv.f_35978_;
                    // Slot 35 takes only a Wyrdstone. Slots below Skills.capacity take matter that
                    // has a Kind, and slot 0 of a Mend Ring also takes a mendable tool.
                    return f_40219_ == 35 ? s.m_150930_(Content.WYRDSTONE.get())
                        : f_40219_ < Skills.capacity(p) && (Kinds.of(s) != null || slot == 0 && ring.purpose.equals("Mend") && Kinds.forMend(s) != null);
                }
                @Override public boolean m_8010_(Player p) { return !ring.active(); }
            });
        }
        for (int i = 0; i < 27; i++) m_38897_(new Slot(inv, i + 9, 8 + i % 9 * 18, 154 + i / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inv, i, 8 + i * 18, 212));
    }

    @Override public ItemStack m_7648_(Player p, int slot) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player p) { return ring != null && !ring.m_58901_() && p.m_20275_(ring.m_58899_().m_123341_() + .5, ring.m_58899_().m_123342_() + .5, ring.m_58899_().m_123343_() + .5) <= 64 && Config.on("rings"); }
}
