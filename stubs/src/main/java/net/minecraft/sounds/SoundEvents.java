/* Stand-in for Minecraft's SoundEvents (1.20.1, SRG names): the vanilla sounds the mods name. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** ARMOR_EQUIP_LEATHER */
    public static final SoundEvent f_11678_ = SoundEvent.m_262824_(new ResourceLocation("item.armor.equip_leather"));
    /** BELL_BLOCK */
    public static final SoundEvent f_11699_ = SoundEvent.m_262824_(new ResourceLocation("block.bell.use"));
    /** BELL_RESONATE */
    public static final SoundEvent f_11700_ = SoundEvent.m_262824_(new ResourceLocation("block.bell.resonate"));
    /** BOOK_PAGE_TURN */
    public static final SoundEvent f_11713_ = SoundEvent.m_262824_(new ResourceLocation("item.book.page_turn"));
    /** BEACON_ACTIVATE */
    public static final SoundEvent f_11736_ = of("block.beacon.activate");

    /** BEACON_DEACTIVATE */
    public static final SoundEvent f_11738_ = of("block.beacon.deactivate");

    /** BEACON_POWER_SELECT */
    public static final SoundEvent f_11739_ = of("block.beacon.power_select");

    /** BOTTLE_FILL */
    public static final SoundEvent f_11770_ = of("item.bottle.fill");

    /** BUCKET_EMPTY */
    public static final SoundEvent f_11778_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.empty"));
    /** BUCKET_FILL */
    public static final SoundEvent f_11781_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.fill"));
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = of("entity.generic.explode");

    /** EVOKER_CAST_SPELL */
    public static final SoundEvent f_11932_ = of("entity.evoker.cast_spell");

    /** FOX_SNIFF */
    public static final SoundEvent f_11951_ = SoundEvent.m_262824_(new ResourceLocation("entity.fox.sniff"));
    /** GENERIC_DRINK */
    public static final SoundEvent f_11970_ = SoundEvent.m_262824_(new ResourceLocation("entity.generic.drink"));
    /** HORSE_ARMOR */
    public static final SoundEvent f_11977_ = SoundEvent.m_262824_(new ResourceLocation("entity.horse.armor"));
    /** LIGHTNING_BOLT_THUNDER */
    public static final SoundEvent f_12090_ = of("entity.lightning_bolt.thunder");

    /** AMBIENT_CAVE */
    public static final net.minecraft.core.Holder<SoundEvent> f_12355_ = net.minecraft.core.Holder.m_205709_(SoundEvent.m_262824_(new ResourceLocation("ambient.cave")));
    /** WOLF_HOWL */
    public static final SoundEvent f_12620_ = SoundEvent.m_262824_(new ResourceLocation("entity.wolf.howl"));
    /** BOAT_PADDLE_WATER */
    public static final SoundEvent f_11886_ = SoundEvent.m_262824_(new ResourceLocation("entity.boat.paddle_water"));
    /** GENERIC_SPLASH */
    public static final SoundEvent f_11917_ = SoundEvent.m_262824_(new ResourceLocation("entity.generic.splash"));
    /** FIRE_EXTINGUISH */
    public static final SoundEvent f_11937_ = SoundEvent.m_262824_(new ResourceLocation("block.fire.extinguish"));
    /** FLINTANDSTEEL_USE */
    public static final SoundEvent f_11942_ = SoundEvent.m_262824_(new ResourceLocation("item.flintandsteel.use"));
    /** NOTE_BLOCK_FLUTE */
    public static final SoundEvent f_12212_ = SoundEvent.m_262824_(new ResourceLocation("block.note_block.flute"));

    /** WOOD_PLACE */
    public static final SoundEvent f_12634_ = of("block.wood.place");

    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_144050_ = of("block.amethyst_block.chime");

    /** DEEPSLATE_PLACE */
    public static final SoundEvent f_144110_ = of("block.deepslate.place");

    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_144243_ = SoundEvent.m_262824_(new ResourceLocation("block.amethyst_block.chime"));
    private SoundEvents() {}

    private static SoundEvent of(String id) { return SoundEvent.m_262824_(new ResourceLocation(id)); }

    /** CHERRY_WOOD_PLACE */
    public static final SoundEvent f_276532_ = of("block.cherry_wood.place");
}
