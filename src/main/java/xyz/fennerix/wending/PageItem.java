/*
 * Implements the formula page and fragment items, whose content lives entirely in the stack's tag.
 * page and fragment build stacks carrying that tag. On server-side use, the item checks the
 * player's state, passes the content to Fragments.read or Formulas.learn, and turns each
 * IllegalArgumentException into a message for the player. The display name and tooltip read the
 * same tag keys that page and fragment write.
 */
package xyz.fennerix.wending;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.fennerix.wending.core.FormulaSpec;

/**
 * A formula page or a fragment; reading it on use teaches its contents.
 * Smudged, sealed and scribe data are kept in the stack's tag.
 */
public final class PageItem extends Item {
    /** Whether this item is a fragment rather than a formula page. */
    public final boolean fragment;

    /**
     * One class serves both items. The flag chooses between fragment reading and formula reading
     * on use, and picks the translation key for the display name.
     */
    public PageItem(boolean fragment) {
        super(new Item.Properties().m_41487_(1));
        this.fragment = fragment;
    }

    /**
     * Writes the four keys that use, the display name and the tooltip read back; the stack is
     * always a FORMULA_PAGE.
     */
    public static ItemStack page(String formula, boolean smudged, boolean sealed, String scribe) {
        ItemStack s = new ItemStack(AwakeningContent.FORMULA_PAGE.get());
        CompoundTag t = s.m_41784_();
        t.m_128359_("formula", formula);
        t.m_128379_("smudged", smudged);
        t.m_128379_("sealed", sealed);
        t.m_128359_("scribe", scribe);
        return s;
    }

    /**
     * Stores only the fragment id, so a fragment's tooltip shows none of the page lines.
     */
    public static ItemStack fragment(String id) {
        ItemStack s = new ItemStack(AwakeningContent.FRAGMENT.get());
        s.m_41784_().m_128359_("fragment", id);
        return s;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client, or for a player that is not a ServerPlayer, nothing happens and m_19090_
        // is returned.
        if (level.f_46443_ || !(player instanceof ServerPlayer p)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        try {
            // Without the book feature or a character id, neither kind of item can be read.
            if (!Config.on("book") || Mana.id(p) == null) {
                throw new IllegalArgumentException("You cannot make sense of it yet.");
            }
            CompoundTag st = Mana.state(p);
            if (fragment) {
                Fragments.read(p, st, stack.m_41784_().m_128461_("fragment"));
            } else {
                String id = stack.m_41784_().m_128461_("formula");
                FormulaSpec f = Formulas.get(id);
                if (f == null) throw new IllegalArgumentException("The ink has run past reading.");
                // The checks run in order: unknown id, then a margins formula before a full Wake,
                // then an already known formula. A known formula whose book copy is smudged may be
                // read again.
                if (f.margins() && !Wake.full(st))
                    throw new IllegalArgumentException("The writing slides off your eyes.");
                if (Formulas.known(st).contains(id) && !Formulas.smudged(st, id))
                    throw new IllegalArgumentException("That formula is already in your book.");
                // The stack's smudged flag is passed to Formulas.learn along with the id.
                Formulas.learn(p, st, id, stack.m_41784_().m_128471_("smudged"));
                Experiments.discovered(p, id, false);
                p.m_5661_(Component.m_237110_("auren_wending.page.read", Book.title(id)), true);
            }
            // The quill sound plays only after a successful read, since any failed check throws
            // and skips it.
            p.m_284548_().m_5594_(null, p.m_20183_(), Sounds.QUILL.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
        } catch (IllegalArgumentException e) {
            p.m_5661_(Component.m_237113_(e.getMessage()), true);
        }
        // m_19096_ is returned whether or not reading succeeded, and the stack is passed back as
        // is; nothing here shrinks it.
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A stack without a tag falls back to the default name.
        CompoundTag t = stack.m_41783_();
        if (t == null) return super.m_7626_(stack);
        if (fragment) {
            return Component.m_237115_("fragment.auren_wending." + t.m_128461_("fragment") + ".title");
        }
        return Component.m_237110_("item.auren_wending.formula_page.of",
                Component.m_237115_("formula.auren_wending." + t.m_128461_("formula")));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag t = stack.m_41783_();
        if (t == null) return;
        // Lines appear in the order smudged, sealed, scribe, and the scribe line is skipped when
        // its name is empty.
        if (t.m_128471_("smudged"))
            lines.add(Component.m_237115_("auren_wending.page.smudged").m_130940_(ChatFormatting.DARK_GRAY));
        if (t.m_128471_("sealed"))
            lines.add(Component.m_237115_("auren_wending.page.sealed").m_130940_(ChatFormatting.RED));
        if (!t.m_128461_("scribe").isEmpty())
            lines.add(Component.m_237110_("auren_wending.page.scribe", t.m_128461_("scribe"))
                    .m_130940_(ChatFormatting.GRAY));
    }
}
