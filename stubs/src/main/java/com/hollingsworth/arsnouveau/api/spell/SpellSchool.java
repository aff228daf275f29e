/* Stand-in for Ars Nouveau's SpellSchool: a school of magic known by its id. */
package com.hollingsworth.arsnouveau.api.spell;

public class SpellSchool {
    private final String id;

    public SpellSchool(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
