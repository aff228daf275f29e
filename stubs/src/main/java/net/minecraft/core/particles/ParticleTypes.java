/* Stand-in for Minecraft's ParticleTypes (1.20.1, SRG names): the vanilla particle kinds the mods name; the stand-in draws none. */
package net.minecraft.core.particles;

/**
 * Each field here is a new object holding a bare id string and is registered nowhere, while
 * vanilla registers every particle type in the particle type registry under a minecraft id.
 */
public final class ParticleTypes {
    /** ELECTRIC_SPARK */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("electric_spark");
    /** HAPPY_VILLAGER */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("happy_villager");
    /** ENCHANTED_HIT */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType("enchanted_hit");
    /** COMPOSTER */
    public static final SimpleParticleType f_123749_ = new SimpleParticleType("composter");
    /** HEART */
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("heart");
    /** DRIPPING_WATER */
    public static final SimpleParticleType f_123753_ = new SimpleParticleType("dripping_water");
    /** NOTE */
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("note");
    /** ENCHANTED_HIT */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("enchanted_hit");
    /** FALLING_WATER_DROP */
    public static final SimpleParticleType f_123765_ = new SimpleParticleType("falling_water");
    /** SNOWFLAKE */
    public static final SimpleParticleType f_123771_ = new SimpleParticleType("snowflake");
    /** SPLASH */
    public static final SimpleParticleType f_123772_ = new SimpleParticleType("splash");
    /** FLASH */
    public static final SimpleParticleType f_123783_ = new SimpleParticleType("flash");
    /** WITCH */
    public static final SimpleParticleType f_123784_ = new SimpleParticleType("witch");
    /** BLOCK */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>("block");
    /** DAMAGE_INDICATOR */
    public static final SimpleParticleType f_123798_ = new SimpleParticleType("damage_indicator");
    /** TOTEM_OF_UNDYING */
    public static final SimpleParticleType f_123804_ = new SimpleParticleType("totem_of_undying");
    /** SMALL_FLAME */
    public static final SimpleParticleType f_123808_ = new SimpleParticleType("small_flame");
    /** EXPLOSION */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("explosion");
    /** EXPLOSION_EMITTER */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("explosion_emitter");
    /** GLOW */
    public static final SimpleParticleType f_175828_ = new SimpleParticleType("glow");
    /** GLOW */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("glow");
    /** WAX_OFF */
    public static final SimpleParticleType f_175834_ = new SimpleParticleType("wax_off");
    /** ANGRY_VILLAGER */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("flame");
    /** SOUL_FIRE_FLAME */
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("soul_fire_flame");
    /** BUBBLE */
    public static final SimpleParticleType f_123746_ = new SimpleParticleType("bubble");
    /** ENCHANT */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("enchant");
    /** END_ROD */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("end_rod");
    /** FALLING_WATER */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("smoke");
    /** SWEEP_ATTACK */
    public static final SimpleParticleType f_123766_ = new SimpleParticleType("sweep_attack");
    /** PORTAL */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("portal");
    /** REVERSE_PORTAL */
    public static final SimpleParticleType f_123790_ = new SimpleParticleType("cloud");
    /** SMOKE */
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("smoke");
    /** SPLASH */
    public static final SimpleParticleType f_123803_ = new SimpleParticleType("splash");
    /** WITCH */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("witch");
    /** WHITE_ASH */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("white_ash");
    /** SNOWFLAKE */
    public static final SimpleParticleType f_175821_ = new SimpleParticleType("snowflake");
    /** GLOW */
    public static final SimpleParticleType f_175827_ = new SimpleParticleType("glow");
    /** ELECTRIC_SPARK */
    public static final SimpleParticleType f_175833_ = new SimpleParticleType("electric_spark");

    public static final SimpleParticleType f_123769_ = new SimpleParticleType("splash");
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("bubble");
    /** CHERRY_LEAVES (petals) */
    public static final SimpleParticleType f_276452_ = new SimpleParticleType("cherry_leaves");
    private ParticleTypes() {}
    /** ANGRY_VILLAGER */
    public static final SimpleParticleType f_123792_ = new SimpleParticleType("angry_villager");
}
