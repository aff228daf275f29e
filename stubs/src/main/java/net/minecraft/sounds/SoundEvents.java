/* Stand-in for Minecraft's SoundEvents (1.20.1, SRG names): the vanilla sounds the mods name. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * The game registers each sound as its own field is initialised; here registration waits for the
 * static block at the end, which runs only after every field above has been set.
 */
public final class SoundEvents {
    /** ANVIL_PLACE */
    public static final SoundEvent f_11668_ = SoundEvent.m_262824_(new ResourceLocation("block.anvil.place"));
    /** ANVIL_USE */
    public static final SoundEvent f_11671_ = SoundEvent.m_262824_(new ResourceLocation("block.anvil.use"));
    /** ARROW_HIT */
    public static final SoundEvent f_11687_ = SoundEvent.m_262824_(new ResourceLocation("entity.arrow.hit"));
    public static final SoundEvent f_11665_ = SoundEvent.m_262824_(new ResourceLocation("block.anvil.land"));
    /** NOTE_BLOCK_BELL */
    public static final net.minecraft.core.Holder<SoundEvent> f_11689_ = net.minecraft.core.Holder.m_205709_(SoundEvent.m_262824_(new ResourceLocation("block.note_block.bell")));
    /** BELL_BLOCK */
    public static final SoundEvent f_11699_ = SoundEvent.m_262824_(new ResourceLocation("block.bell.use"));
    /** CHEST_OPEN */
    public static final SoundEvent f_11749_ = SoundEvent.m_262824_(new ResourceLocation("block.chest.open"));
    /** COMPOSTER_FILL */
    public static final SoundEvent f_11769_ = SoundEvent.m_262824_(new ResourceLocation("block.composter.fill"));
    /** ENDER_DRAGON_GROWL */
    public static final SoundEvent f_11847_ = SoundEvent.m_262824_(new ResourceLocation("entity.ender_dragon.growl"));
    /** BRUSH_GENERIC (the besom's sweep) */
    public static final SoundEvent f_11988_ = SoundEvent.m_262824_(new ResourceLocation("item.brush.brushing.generic"));
    /** GRINDSTONE_USE */
    public static final SoundEvent f_12031_ = SoundEvent.m_262824_(new ResourceLocation("block.grindstone.use"));
    /** LEASH_KNOT_PLACE */
    public static final SoundEvent f_12087_ = SoundEvent.m_262824_(new ResourceLocation("entity.leash_knot.place"));
    /** PLAYER_LEVELUP */
    public static final SoundEvent f_12275_ = SoundEvent.m_262824_(new ResourceLocation("entity.player.levelup"));
    /** ARMOR_EQUIP_LEATHER */
    public static final SoundEvent f_11678_ = SoundEvent.m_262824_(new ResourceLocation("item.armor.equip_leather"));
    /** BELL_RESONATE */
    public static final SoundEvent f_11700_ = SoundEvent.m_262824_(new ResourceLocation("block.bell.resonate"));
    /** BOOK_PAGE_TURN */
    public static final SoundEvent f_11713_ = SoundEvent.m_262824_(new ResourceLocation("item.book.page_turn"));
    /** BEACON_POWER_SELECT */
    public static final SoundEvent f_11736_ = SoundEvent.m_262824_(new ResourceLocation("block.beacon.power_select"));
    /** BEACON_DEACTIVATE */
    public static final SoundEvent f_11738_ = of("block.beacon.deactivate");
    /** BEACON_ACTIVATE */
    public static final SoundEvent f_11739_ = SoundEvent.m_262824_(new ResourceLocation("block.beacon.activate"));
    /** BOTTLE_FILL */
    public static final SoundEvent f_11770_ = of("item.bottle.fill");
    /** BUCKET_EMPTY */
    public static final SoundEvent f_11778_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.empty"));
    /** BUCKET_FILL */
    public static final SoundEvent f_11781_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.fill"));
    /** ENDERMAN_TELEPORT */
    public static final SoundEvent f_11852_ = SoundEvent.m_262824_(new ResourceLocation("entity.enderman.teleport"));
    /** FIRECHARGE_USE */
    public static final SoundEvent f_11874_ = SoundEvent.m_262824_(new ResourceLocation("item.firecharge.use"));
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = of("entity.generic.explode");
    /** EVOKER_CAST_SPELL */
    public static final SoundEvent f_11932_ = of("entity.evoker.cast_spell");
    /** FOX_SNIFF */
    public static final SoundEvent f_11951_ = SoundEvent.m_262824_(new ResourceLocation("entity.fox.sniff"));
    /** FOX_TELEPORT */
    public static final SoundEvent f_11953_ = SoundEvent.m_262824_(new ResourceLocation("entity.fox.teleport"));
    /** GENERIC_DRINK */
    public static final SoundEvent f_11970_ = SoundEvent.m_262824_(new ResourceLocation("entity.generic.drink"));
    /** HORSE_ARMOR */
    public static final SoundEvent f_11977_ = SoundEvent.m_262824_(new ResourceLocation("entity.horse.armor"));
    /** SHEEP_SHEAR */
    public static final SoundEvent f_12344_ = SoundEvent.m_262824_(new ResourceLocation("entity.sheep.shear"));
    /** AMBIENT_SOUL_SAND_VALLEY_MOOD */
    public static final net.minecraft.core.Holder.Reference<SoundEvent> f_12377_ = new net.minecraft.core.Holder.Reference<>(
            SoundEvent.m_262824_(new ResourceLocation("ambient.soul_sand_valley.mood")), null);
    /** GLASS_BREAK */
    public static final SoundEvent f_11983_ = SoundEvent.m_262824_(new ResourceLocation("block.glass.break"));
    /** LIGHTNING_BOLT_THUNDER */
    public static final SoundEvent f_12090_ = of("entity.lightning_bolt.thunder");
    /** RESPAWN_ANCHOR_CHARGE */
    public static final SoundEvent f_12278_ = SoundEvent.m_262824_(new ResourceLocation("block.respawn_anchor.charge"));
    /** PLAYER_ATTACK_STRONG */
    public static final SoundEvent f_12317_ = SoundEvent.m_262824_(new ResourceLocation("entity.player.attack.strong"));
    /** AMBIENT_CAVE */
    public static final net.minecraft.core.Holder<SoundEvent> f_12355_ = net.minecraft.core.Holder.m_205709_(SoundEvent.m_262824_(new ResourceLocation("ambient.cave")));
    /** SHULKER_SHOOT */
    public static final SoundEvent f_12432_ = SoundEvent.m_262824_(new ResourceLocation("entity.shulker.shoot"));
    /** TOTEM_USE */
    public static final SoundEvent f_12494_ = SoundEvent.m_262824_(new ResourceLocation("item.totem.use"));
    /** PORTAL_TRIGGER */
    public static final SoundEvent f_12513_ = SoundEvent.m_262824_(new ResourceLocation("block.portal.trigger"));
    /** SPIDER_HURT */
    public static final SoundEvent f_12541_ = SoundEvent.m_262824_(new ResourceLocation("entity.spider.hurt"));
    /** VILLAGER_CELEBRATE */
    public static final SoundEvent f_12504_ = SoundEvent.m_262824_(new ResourceLocation("entity.villager.celebrate"));
    /** VILLAGER_NO */
    public static final SoundEvent f_12507_ = SoundEvent.m_262824_(new ResourceLocation("entity.villager.no"));
    /** VILLAGER_YES */
    public static final SoundEvent f_12509_ = SoundEvent.m_262824_(new ResourceLocation("entity.villager.yes"));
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

    /** AMETHYST_CLUSTER_STEP */
    public static final SoundEvent f_144049_ = SoundEvent.m_262824_(new ResourceLocation("block.amethyst_cluster.step"));
    /** CANDLE_EXTINGUISH */
    public static final SoundEvent f_144098_ = SoundEvent.m_262824_(new ResourceLocation("block.candle.extinguish"));
    /** ENCHANTMENT_TABLE_USE (the rite's beginning) */
    public static final SoundEvent f_276532_ = SoundEvent.m_262824_(new ResourceLocation("block.enchantment_table.use"));
    /** WITHER_SHOOT */
    public static final SoundEvent f_12627_ = SoundEvent.m_262824_(new ResourceLocation("entity.wither.shoot"));
    /** WOOD_PLACE */
    public static final SoundEvent f_12634_ = of("block.wood.place");
    /** AMETHYST_BLOCK_RESONATE */
    public static final SoundEvent f_144050_ = of("block.amethyst_block.resonate");
    /** DEEPSLATE_PLACE */
    public static final SoundEvent f_144110_ = of("block.deepslate.place");
    /** AMETHYST_CLUSTER_BREAK */
    public static final SoundEvent f_144206_ = SoundEvent.m_262824_(new ResourceLocation("block.amethyst_cluster.break"));
    /** ROOTED_DIRT_PLACE */
    public static final SoundEvent f_144209_ = SoundEvent.m_262824_(new ResourceLocation("block.rooted_dirt.place"));
    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_144243_ = SoundEvent.m_262824_(new ResourceLocation("block.amethyst_block.chime"));
    /** ALLAY_ITEM_GIVEN */
    public static final SoundEvent f_215762_ = SoundEvent.m_262824_(new ResourceLocation("entity.allay.item_given"));

    private SoundEvents() {}

    private static SoundEvent of(String id) { return SoundEvent.m_262824_(new ResourceLocation(id)); }

    // The vanilla sounds are in the sound registry, as the game's bootstrap puts them there.
    static {
        // getFields returns the public fields in no order that Java promises, so the sounds are
        // registered in whatever order it gives, not in the declaration order in which the game
        // registers them.
        for (java.lang.reflect.Field f : SoundEvents.class.getFields()) {
            try {
                // Only fields whose value is a plain SoundEvent pass this test; the Holder fields
                // for the note block bell, the ambient cave and the soul sand valley mood are
                // skipped and never reach this registry, while the game registers those three as
                // well.
                if (f.get(null) instanceof SoundEvent sound) net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS.register(sound.m_11660_(), sound);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
