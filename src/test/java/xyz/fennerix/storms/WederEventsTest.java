/*
 * Boots one game whose common config makes the weather's effects certain: metalChance 1.0 so a
 * bolt is always led to metal, killChance 0.0 so frost only holds crops back, and a livestock
 * check every 20 ticks. Each test sets the world up directly, then posts Forge events or ticks the
 * server, and checks the block, entity or reply the mod leaves. Tests that hold a temperature or
 * switch snow off put it back before they end, because all of them share one server and one
 * player.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.momosoftworks.coldsweat.ColdSweat;

import host.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.fennerix.storms.weder.WederConfig;

/** What the weather does to the world: bolts led to metal, torches relit, frost on crops, cold on stock, warmth for Cold Sweat. */
class WederEventsTest {
    static ServerLevel level;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(Boot.gameDir("weder-common.toml", "[lightning]\nenabled = true\nmetalChance = 1.0\n[frost]\nenabled = true\n"
                + "killChance = 0.0\n[livestock]\nenabled = true\neveryTicks = 20\n[warmth]\nenabled = true\n[snow]\nenabled = true\n"), false);
        op = Host.join("Op", 2);
        level = op.m_284548_();
        Host.tick(20);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void lightningIsLedToAPlayerInMetal() {
        Item iron = new ArmorItem(ArmorMaterials.IRON, new Item.Properties());
        op.m_8061_(EquipmentSlot.HEAD, new ItemStack(iron));
        op.m_8061_(EquipmentSlot.CHEST, new ItemStack(iron));
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // The bolt is placed 10 blocks off on x and 5 on z, and adding it to the level must move
        // it onto the player's x and z; with iron on head and chest and metalChance 1.0, that move
        // is certain rather than random.
        bolt.m_6034_(op.m_20185_() + 10, op.m_20186_(), op.m_20189_() + 5);
        level.m_7967_(bolt);
        assertEquals(op.m_20185_(), bolt.m_20185_());
        assertEquals(op.m_20189_(), bolt.m_20189_());
        assertTrue(Boot.said(op, "/aurenweather weder lightning").endsWith("was led to Op, in metal under open sky."));
    }

    @Test
    void flintAndSteelRelightsASpentTorch() {
        BlockPos pos = new BlockPos(3, 65, 3);
        level.m_7731_(pos, AurenStorms.SPENT_TORCH.get().m_49966_(), 3);
        op.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42409_));
        var click = new PlayerInteractEvent.RightClickBlock(op, InteractionHand.MAIN_HAND, pos,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.f_82478_, net.minecraft.core.Direction.UP, pos, false));
        // Forge's post returns true when a listener cancels the event, so the mod has taken the
        // click over, and the spent torch must be swapped for the block checked next.
        assertTrue(MinecraftForge.EVENT_BUS.post(click));
        assertTrue(level.m_8055_(pos).m_60713_(Blocks.f_50081_));
    }

    @Test
    void frostHoldsBackAnOpenCropAndColdHurtsShornSheep() {
        Boot.said(op, "/aurenweather weder temp -10");
        var crop = new CropBlock(BlockBehaviour.Properties.m_284310_()).m_49966_();
        var open = new BlockEvent.CropGrowEvent.Pre(level, new BlockPos(20, 65, 20), crop);
        MinecraftForge.EVENT_BUS.post(open);
        // At -10 an open crop is denied growth; once a block is placed at (21, 66, 21) beside it,
        // the result stays DEFAULT and growth runs as normal.
        assertEquals(Event.Result.DENY, open.getResult());
        level.m_7731_(new BlockPos(21, 66, 21), Blocks.f_50683_.m_49966_(), 3);
        var byFire = new BlockEvent.CropGrowEvent.Pre(level, new BlockPos(20, 65, 20), crop);
        MinecraftForge.EVENT_BUS.post(byFire);
        assertEquals(Event.Result.DEFAULT, byFire.getResult());

        Sheep shorn = EntityType.f_20520_.m_20615_(level), woolly = EntityType.f_20520_.m_20615_(level);
        shorn.m_29878_(true);
        shorn.m_6034_(-30, 65, -30);
        woolly.m_6034_(-40, 65, -40);
        level.m_7967_(shorn);
        level.m_7967_(woolly);
        // 40 ticks cover two livestock rounds at everyTicks 20; only the shorn sheep loses health
        // and gains the effect, while the woolly one, set apart at (-40, -40), stays at full
        // health.
        Host.tick(40);
        assertTrue(shorn.m_21223_() < shorn.m_21233_() && shorn.effects.stream().anyMatch(e -> e.m_19544_() == MobEffects.f_19597_));
        assertEquals(woolly.m_21233_(), woolly.m_21223_());
        Boot.said(op, "/aurenweather weder temp -100");
    }

    @Test
    void deepSnowSlowsUntilSnowIsSwitchedOff() {
        BlockPos feet = op.m_20183_();
        // Eight snow layers at the player's feet slow them by 60% after 10 ticks, and by 0% once
        // SNOW is off; the test then turns snow back on and clears the block.
        level.m_7731_(feet, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 8), 3);
        Host.tick(10);
        assertTrue(Boot.said(op, "/aurenweather weder land").contains("slowed 60%"));
        WederConfig.SNOW.set(false);
        Host.tick(10);
        assertTrue(Boot.said(op, "/aurenweather weder land").contains("slowed 0%"));
        WederConfig.SNOW.set(true);
        level.m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void torchesLanternsAndFiresWarmThroughColdSweat() {
        // Three block temperatures are registered with Cold Sweat, and the second gives 1.5 / 25
        // for the arguments passed here.
        assertEquals(3, ColdSweat.BLOCK_TEMPS.size());
        assertTrue(ColdSweat.BLOCK_TEMPS.get(0).hasBlock(Blocks.f_50683_));
        assertEquals(1.5 / 25, ColdSweat.BLOCK_TEMPS.get(1).getTemperature(level, op, Blocks.f_50081_.m_49966_(), new BlockPos(0, 64, 0), 1), 1e-9);
    }
}
