/*
 * Gives a player the crown or folc Patchouli book at most once per character, based on flags in
 * the census record. The flag is set only after the book is added to the inventory or dropped.
 * When the guide book item is not registered, nothing is given and nothing is recorded, so a later
 * call can still give it.
 */
package xyz.fennerix.auren.folc;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.census.CensusRecords;

/**
 * <b>Giving the codex</b> — a Patchouli guide book with its {@code patchouli:book} tag set to the
 * requested book, put in the inventory or dropped if there is no room. Each codex is given once
 * per character.
 */
public final class Codex {

    private Codex() {}

    /**
     * Hand over the crown codex or the folc codex, unless the character already had it.
     */
    public static void give(ServerPlayer sp, String characterId, boolean crown) {
        var records = CensusRecords.get(sp.f_8924_);
        // A character with no census record counts as not having the book yet.
        boolean had = records.find(characterId).map(e -> crown ? e.codexCrown : e.codexFolc)
                .orElse(false);
        if (had) return;
        var item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("patchouli", "guide_book"));
        if (item == null || item == Items.f_41852_) return; // Patchouli missing
        ItemStack book = new ItemStack(item);
        // The book to open is chosen by this tag value on the stack.
        book.m_41784_().m_128359_("patchouli:book", crown ? "auren:codex_crown" : "auren:codex_folc");
        if (!sp.m_150109_().m_36054_(book)) sp.m_36176_(book, false); // no room — drop it
        // The record is marked even when the book was dropped rather than stored, so a book
        // dropped and then lost is not given again.
        var e = records.edit(characterId);
        if (crown) e.codexCrown = true; else e.codexFolc = true;
    }
}
