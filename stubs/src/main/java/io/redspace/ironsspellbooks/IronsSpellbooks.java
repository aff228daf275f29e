/* Stand-in for Iron's Spells 'n Spellbooks' mod class (mod id "irons_spellbooks"): present, so ModList reports the mod; its casts are the events it posts. */
package io.redspace.ironsspellbooks;

import net.minecraftforge.fml.common.Mod;

@Mod("irons_spellbooks")
public class IronsSpellbooks {
}
