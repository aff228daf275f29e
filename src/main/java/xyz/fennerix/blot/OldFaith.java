/*
 * Handles four observances from server-side player events and a per-player tick, keeping all
 * progress in the soul's extra tag and calling AurenApi.soulChanged after each write. onUseBlock
 * tries the offering bowl, then the grave marker, then the shears cut, and a click on a bowl never
 * reaches the later checks. onUseItem sets the thread flag that the shears cut later clears. tick
 * counts lights around a crouching player on winter nights. Rewards go out through Other, so they
 * do nothing when the companion mods are absent.
 */
package xyz.fennerix.blot;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls;

/**
 * Small observances done with actions: water set out at a door's threshold and
 * taken on a later day, a name given at a grave, a bound thread cut, and lights
 * kept on a winter night.
 */
public final class OldFaith {

    private OldFaith() {}

    /**
     * Checked at the start of every handler, so turning the option off stops all observances at
     * once.
     */
    static boolean on() {
        return BlotConfig.OLD_FAITH.get();
    }

    /**
     * Whole days from the level's time value divided by 24000, so a value of 50000 gives day 2.
     * Both the water wait and the yearly limits are measured in these days.
     */
    private static long gameDay(ServerLevel level) {
        return level.m_46468_() / 24000L;
    }

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Only server players and only the main-hand event go on, so one click is handled once
        // rather than once per hand.
        if (!(e.getEntity() instanceof ServerPlayer p) || !on()
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        ServerLevel level = p.m_284548_();
        BlockPos pos = e.getPos();
        BlockState state = level.m_8055_(pos);
        ItemStack held = e.getItemStack();
        Souls.Soul soul = AurenApi.soul(p);
        // Without a soul there is nowhere to keep progress, so nothing happens.
        if (soul == null) return;

        // The offering bowl's water: filled near a door, emptied by hand.
        if (state.m_60734_() instanceof OfferingBowlBlock) {
            boolean water = state.m_61143_(OfferingBowlBlock.WATER);
            // Setting out needs an empty bowl, a held water potion and a door within the threshold
            // box. The day and the bowl position are stored so that a later emptying can be
            // matched against them.
            if (!water && held.m_150930_(Items.f_42589_) && PotionUtils.m_43579_(held) == Potions.f_43599_
                    && threshold(level, pos)) {
                level.m_46597_(pos, state.m_61124_(OfferingBowlBlock.WATER, true));
                // The held stack is replaced outright by a single new stack, so the potion is used
                // up.
                p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
                soul.more.m_128356_("first_water_day", gameDay(level));
                soul.more.m_128356_("first_water_pos", pos.m_121878_());
                AurenApi.soulChanged(p.f_8924_);
                level.m_5594_(null, pos, SoundEvents.f_11769_, SoundSource.BLOCKS, 0.8f, 1.0f);
                // Cancelling stops the normal block use once the bowl has been filled.
                e.setCanceled(true);
                return;
            }
            // Emptying needs an empty hand and works on any filled bowl, whoever filled it. The
            // reward check below passes only for this player's recorded bowl.
            if (water && held.m_41619_()) {
                level.m_46597_(pos, state.m_61124_(OfferingBowlBlock.WATER, false));
                level.m_8767_(ParticleTypes.f_123769_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.4,
                        pos.m_123343_() + 0.5, 12, 0.2, 0.1, 0.2, 0d);
                level.m_5594_(null, pos, SoundEvents.f_11778_, SoundSource.BLOCKS, 0.6f, 1.2f);
                // Water set out at this bowl and taken on a later day counts once per bowl.
                if (soul.more.m_128454_("first_water_pos") == pos.m_121878_()
                        && gameDay(level) > soul.more.m_128454_("first_water_day")
                        && soul.more.m_128454_("first_water_done") != pos.m_121878_()) {
                    soul.more.m_128356_("first_water_done", pos.m_121878_());
                    AurenApi.soulChanged(p.f_8924_);
                    Other.resonate(p, "thalara", 10);
                    Other.resonate(p, "eryndor", 1);
                }
                e.setCanceled(true);
                return;
            }
            // Any other click on a bowl ends here, so bowls never trigger the grave or thread
            // checks.
            return;
        }

        // A name given at a grave, once a year.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // The block is matched by its registry id string. ancestorShrine is false whenever the
        // companion mod or its method is missing, so no naming happens then.
        if (id != null && id.toString().equals("auren:grave_marker")
                && held.m_150930_(Items.f_42615_) && Other.ancestorShrine(p, pos)) {
            // The year index is the day divided by 336, so day 700 falls in year 2. The
            // containsKey check is needed because a missing key reads as 0, which would otherwise
            // block all of year 0.
            long year = gameDay(level) / 336L;
            if (soul.more.m_128441_("naming_year") && soul.more.m_128454_("naming_year") == year) return;
            soul.more.m_128356_("naming_year", year);
            AurenApi.soulChanged(p.f_8924_);
            Other.resonate(p, "morveth", 2);
            Other.sealMove(p, "names", 2, "a name spoken at a grave");
            level.m_8767_(ParticleTypes.f_123746_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8,
                    pos.m_123343_() + 0.5, 8, 0.2, 0.3, 0.2, 0.01);
            p.m_5661_(Component.m_237115_("auren_blot.faith.named")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return;
        }

        // Cutting the bound thread with shears at one of the tagged blocks.
        if (held.m_150930_(Items.f_42574_) && soul.more.m_128471_("thread")
                && (state.m_204336_(BlockTags.f_13104_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13073_))) {
            soul.more.m_128473_("thread");
            AurenApi.soulChanged(p.f_8924_);
            Other.resonate(p, "selythra", 1);
            Other.resonate(p, "vaelthar", 1);
            Other.sealMove(p, "witness", 1, "an obligation fulfilled");
            level.m_5594_(null, pos, SoundEvents.f_12344_, SoundSource.PLAYERS, 0.6f, 1.3f);
            p.m_5661_(Component.m_237115_("auren_blot.faith.unbound")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        // Binding needs a crouching server player holding the matching item.
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || !p.m_6144_()
                || !e.getItemStack().m_150930_(Items.f_42401_)) return;
        Souls.Soul soul = AurenApi.soul(p);
        // An existing binding returns before the stack shrinks, so no item is spent twice.
        if (soul == null || soul.more.m_128471_("thread")) return;
        soul.more.m_128379_("thread", true);
        AurenApi.soulChanged(p.f_8924_);
        // One item is taken from the held stack only after the flag is stored.
        e.getItemStack().m_41774_(1);
        p.m_5661_(Component.m_237115_("auren_blot.faith.bound")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /**
     * Returns true at the first door found in a 5 by 2 by 5 box. The box reaches two blocks out to
     * each side and covers the bowl's own layer plus the one above, so at most 50 positions are
     * checked.
     */
    private static boolean threshold(ServerLevel level, BlockPos pos) {
        for (BlockPos at : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 1, 2))) {
            if (level.m_8055_(at).m_60734_() instanceof DoorBlock) return true;
        }
        return false;
    }

    static void tick(ServerPlayer p) {
        // Runs on every call but leaves quickly unless the player is crouching on a winter night.
        // season is empty without the seasons mod, so the rite never passes then.
        if (!on() || !p.m_6144_()) return;
        ServerLevel level = p.m_284548_();
        if (!level.m_46462_() || !Other.season(level).equals("winter")) return;
        Souls.Soul soul = AurenApi.soul(p);
        if (soul == null) return;
        long year = gameDay(level) / 336L;
        // Limited to once per year, as with naming. The marker is written only on success, so a
        // failed attempt can be retried the same night.
        if (soul.more.m_128441_("lights_year") && soul.more.m_128454_("lights_year") == year) return;

        // Crouch-held flames: lit lanterns/candles near (but not on) the player.
        int lights = 0;
        BlockPos c = p.m_20183_();
        // Scans a 9 by 4 by 9 box, from one below to two above the player's block, which is 324
        // positions. Every lantern counts, but a candle counts only when its property is true.
        for (BlockPos at : BlockPos.m_121940_(c.m_7918_(-4, -1, -4), c.m_7918_(4, 2, 4))) {
            BlockState st = level.m_8055_(at);
            boolean lit = st.m_60734_() instanceof LanternBlock
                    || (st.m_60734_() instanceof CandleBlock
                    && st.m_61143_(CandleBlock.f_152791_));
            // Any counted light at a distance value of 2.0 or less from the player's block ends
            // the check with nothing recorded, even after other lights were already counted.
            if (lit) {
                if (at.m_123331_(c) <= 2.0) return; // a light this close spoils it
                lights++;
            }
        }
        if (lights < 7) return; // seven flames are needed
        // Example: nine counted lights with none near, in year 3, store 3, so the rite cannot fire
        // again until year 4.
        soul.more.m_128356_("lights_year", year);
        AurenApi.soulChanged(p.f_8924_);
        Other.resonate(p, "", 1);
        Other.resonate(p, "othmira", 2);
        level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.5, p.m_20189_(),
                7, 2.5, 0.3, 2.5, 0d);
        p.m_5661_(Component.m_237115_("auren_blot.faith.lights")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }
}
