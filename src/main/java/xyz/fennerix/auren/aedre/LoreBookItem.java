/*
 * An item whose server-side use either writes the user's own tradition into a blank book or
 * teaches the written tradition to a new reader. All of the book's state lives in the stack's tag
 * under the four keys below; the name and tooltip methods only read that tag. Writing is limited
 * per character through the lastWrote time in CensusRecords. Teaching is left to Traditions.teach,
 * and only a LEARNED result records the reader and uses up one of the book's reads.
 */
package xyz.fennerix.auren.aedre;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.census.CensusRecords;
import xyz.fennerix.auren.census.Hearth;
import xyz.fennerix.auren.character.CharacterService;

/**
 * A book a tradition can be written into. A blank book, on its first use, takes the user's own
 * tradition; after that each use teaches it to a reader who does not know it yet, up to a limit.
 */
public final class LoreBookItem extends Item {
    /** The tradition written into the book; absent on a blank one. */
    public static final String TRADITION = "tradition";
    /** The tradition's display name. */
    public static final String NAME = "traditionName";
    /** The writer's census name. */
    public static final String AUTHOR = "author";
    /** Census names of those who learned from it, in order. */
    public static final String READERS = "readers";

    public LoreBookItem(Properties properties) {
        super(properties);
    }

    /** Shown on the action bar. */
    private static void tell(ServerPlayer player, String key, Object... args) {
        // The translation key is the fixed prefix plus the caller's key, e.g.
        // "item.auren.lore_book.spent".
        player.m_5661_(Component.m_237110_("item.auren.lore_book." + key, args), true);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.m_21120_(hand);
        // Only the server acts; on any other side the stack is returned unchanged.
        if (!(user instanceof ServerPlayer player)) return InteractionResultHolder.m_19090_(stack);

        String about = CharacterService.activeCharacterId(player.m_20148_()).orElse(null);
        // A player with no active character gets no message and no page-turn cooldown.
        if (about == null) return InteractionResultHolder.m_19098_(stack);
        // Set before any of the checks below, so it applies whether the use writes, teaches or is
        // refused.
        player.m_36335_().m_41524_(this, 20); // one turn of the page

        CompoundTag tag = stack.m_41784_();
        CensusRecords records = CensusRecords.get(player.f_8924_);
        // A blank book: the first use writes the user's own tradition into it. (8 is the string tag type.)
        if (!tag.m_128425_(TRADITION, 8)) {
            Traditions.Tradition own = Traditions.ownOf(player);
            if (own == null) {
                tell(player, "nothing_to_write");
                return InteractionResultHolder.m_19096_(stack);
            }
            // Each character may only write one book per cooldown.
            long wrote = System.currentTimeMillis() / 1000;
            // Counted in epoch seconds; a character with no record counts as having last written
            // at 0, so the first write always passes. E.g. a cooldown of 3600 with a last write at
            // 1000 and now at 4000 gives since = 3000, which is refused.
            long since = wrote - records.find(about).map(e -> e.lastWrote).orElse(0L);
            if (since < Traditions.writeCooldownSeconds()) {
                tell(player, "too_soon");
                return InteractionResultHolder.m_19096_(stack);
            }
            tag.m_128359_(TRADITION, own.id);
            tag.m_128359_(NAME, own.name);
            tag.m_128359_(AUTHOR, Hearth.censusName(player));
            tag.m_128365_(READERS, new ListTag());
            // The time is stored only once the book has actually been written, so refused attempts
            // do not restart the cooldown.
            records.edit(about).lastWrote = wrote;
            tell(player, "written", own.name);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 1.0f, 0.9f);
            return InteractionResultHolder.m_19096_(stack);
        }

        ListTag readers = tag.m_128437_(READERS, 8);
        String title = tag.m_128461_(NAME);
        // The known check comes before the spent check, so a reader who already knows the
        // tradition hears "known" even from a spent book.
        if (Traditions.knownTo(player).contains(tag.m_128461_(TRADITION))) {
            tell(player, "known");
        } else if (readers.size() >= Traditions.bookReaders()) {
            // A book teaches only so many readers.
            tell(player, "spent");
        } else {
            // Only LEARNED changes the book; FULL, UNKNOWN and any other result leave the reader
            // list as it was, the others being reported as "known".
            switch (Traditions.teach(player, tag.m_128461_(TRADITION))) {
                case LEARNED -> {
                    // The reader is recorded by census name.
                    readers.add(StringTag.m_129297_(Hearth.censusName(player)));
                    // The list is put back into the tag after the append so the book keeps the new
                    // reader.
                    tag.m_128365_(READERS, readers);
                    tell(player, "learned", title);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                            SoundSource.PLAYERS, 1.0f, 1.1f);
                }
                case FULL -> tell(player, "full");
                case UNKNOWN -> tell(player, "lost");
                default -> tell(player, "known");
            }
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A book with a NAME is titled after its tradition; one without falls back to the item's
        // usual name.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(NAME)
                ? Component.m_237110_("item.auren.lore_book.of", tag.m_128461_(NAME))
                : super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // Judged by TRADITION alone, so a tag with a NAME but no tradition still reads as blank.
        if (tag == null || !tag.m_128441_(TRADITION)) {
            lines.add(Component.m_237115_("item.auren.lore_book.blank")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        lines.add(Component.m_237110_("item.auren.lore_book.by", tag.m_128461_(AUTHOR))
                .m_130940_(ChatFormatting.GRAY));
        // And whose hands it has passed through, in order.
        ListTag readers = tag.m_128437_(READERS, 8);
        // One line per reader, in the order they were appended.
        for (int i = 0; i < readers.size(); i++) {
            lines.add(Component.m_237110_("item.auren.lore_book.read_by", readers.m_128778_(i))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
