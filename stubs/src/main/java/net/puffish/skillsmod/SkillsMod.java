/* Stand-in for Pufferfish's Skills' mod class (mod id "puffish_skills"): present, so ModList reports the mod; its work is in SkillsAPI. */
package net.puffish.skillsmod;

import net.minecraftforge.fml.common.Mod;

@Mod("puffish_skills")
public class SkillsMod {
}
