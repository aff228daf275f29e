/*
 * The Wending Primer's guide. Once the Unfinished Work is open (the book feature on) and the
 * character carries the copy bound to them, the primer opens that book instead of its own page:
 * the book is the fuller guide. open reports whether it did so; otherwise the primer's guide page
 * is shown.
 */
package xyz.fennerix.wending;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Guide {
    /** Opens the character's own Unfinished Work if they carry it; false when they don't. */
    public static boolean open(ServerPlayer p) {
        if (!Config.on("book") || Mana.id(p) == null) return false;
        for (ItemStack stack : p.m_150109_().f_35974_) {
            if (stack.m_150930_(AwakeningContent.BOOK.get()) && stack.m_41782_()
                    && Mana.id(p).equals(stack.m_41783_().m_128461_("auren_wending_character"))) {
                Book.open(p, stack);
                return true;
            }
        }
        return false;
    }

    private Guide() {}
}
