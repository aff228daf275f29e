/* Stand-in for Ars Nouveau's SpellTier: a glyph's tier number. */
package com.hollingsworth.arsnouveau.api.spell;

public class SpellTier {
    public final int value;

    public SpellTier(int value) {
        this.value = value;
    }
}
