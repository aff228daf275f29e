/*
 * Builds and recognises the Speaking Horn: make returns a stack with the TAG flag set, and is and
 * held look only for that flag, so any stack carrying TAG counts as a horn whatever its name or
 * lore.
 */
package xyz.fennerix.spraec;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The Speaking Horn: an instrument item marked with a tag, a name and lore. */
public final class Horn {
  public static final String TAG = "AurenSpraecHorn";

  private Horn() {}

  public static ItemStack make() {
    ItemStack s = new ItemStack(Items.f_220219_);
    CompoundTag tag = s.m_41784_();
    tag.m_128379_(TAG, true);
    tag.m_128359_("instrument", "auren_spraec:speaking_horn");
    s.m_41714_(Component.m_237113_("Speaking Horn")
        .m_130938_(st -> st.m_131155_(false).m_131140_(ChatFormatting.GOLD)));
    ListTag lore = new ListTag();
    lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
        Component.m_237113_("Held, it carries your voice far.").m_130940_(ChatFormatting.GRAY))));
    // Lore is stored as a list of serialized component strings, which is why the gray line is
    // serialized before it is wrapped in a StringTag.
    s.m_41698_("display").m_128365_("Lore", lore);
    return s;
  }

  public static boolean is(ItemStack s) {
    // The checks short-circuit left to right, so the TAG flag is read only after the m_41819_ and
    // m_41782_ checks pass.
    return !s.m_41619_() && s.m_41782_() && s.m_41783_().m_128471_(TAG);
  }

  public static boolean held(Player p) {
    // True if either of the two stacks taken from p carries the horn flag.
    return is(p.m_21205_()) || is(p.m_21206_());
  }
}
