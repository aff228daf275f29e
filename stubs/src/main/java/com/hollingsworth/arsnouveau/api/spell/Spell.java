/* Stand-in for Ars Nouveau's Spell: the glyphs of one spell, in order. */
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;

public class Spell {
    public List<AbstractSpellPart> recipe;

    public Spell(List<AbstractSpellPart> recipe) {
        this.recipe = recipe;
    }
}
