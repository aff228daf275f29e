/*
 * Client-side presentation for the gods content: renderers for the echo and the trial shade,
 * handlers in ShowClient.HANDLERS keyed by show event name, and the dialogue screen. Particle
 * handlers read a packed position from the event tag, and god_arrival and god_angry also set the
 * static tint and tintTicks. The fog-colour listener blends that tint in while tintTicks is
 * positive, and the client tick listener counts it down, so those two listeners share that state.
 * GodScreen turns a dialogue tag into buttons that reply with Net.Deal packets.
 */
package xyz.fennerix.galdor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.show.ShowSettings;
import xyz.fennerix.auren.show.client.ShowClient;
import xyz.fennerix.galdor.gods.EchoEntity;
import xyz.fennerix.galdor.gods.GodsContent;
import xyz.fennerix.galdor.gods.TrialShade;
import xyz.fennerix.galdor.net.Net;

/** Client presentation: echo rendering, particle sets, the screen tint,
 *  the parchment dialogue screen, the shade's renderer. */
public final class GodsClient {
    static final ResourceLocation ECHO_TEXTURE =
        new ResourceLocation("minecraft", "textures/entity/illager/evoker.png");
    static final ResourceLocation SHADE_TEXTURE =
        new ResourceLocation("minecraft", "textures/entity/skeleton/stray.png");

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(GodsContent.ECHO.get(), EchoRenderer::new);
            e.registerEntityRenderer(GodsContent.TRIAL_SHADE.get(), ShadeRenderer::new);
        });

        // presence: the tint holds, then fades over its last three seconds
        ShowClient.HANDLERS.put("god_arrival", t -> {
            // The colour is a packed 0xRRGGBB int. Of the 200 ticks, the first 140 are at full
            // strength, because the fog weight only drops once fewer than 60 ticks remain.
            tint = t.m_128451_("colour");
            tintTicks = 200;
            burst(t, ParticleTypes.f_123810_, 80);
        });
        ShowClient.HANDLERS.put("god_pleased", t -> burst(t, ParticleTypes.f_123810_, 120));
        ShowClient.HANDLERS.put("god_angry", t -> {
            burst(t, ParticleTypes.f_123755_, 120);
            // Later events overwrite both fields, so the most recent tint wins; this one uses a
            // fixed colour and lasts 100 ticks.
            tint = 0x301020; tintTicks = 100;
        });
        ShowClient.HANDLERS.put("trial_begin", t -> burst(t, ParticleTypes.f_123809_, 160));
        ShowClient.HANDLERS.put("god_dialogue", t ->
            Minecraft.m_91087_().m_91152_(new GodScreen(t)));

        MinecraftForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor e) -> {
            if(tintTicks <= 0 || ShowSettings.reduced()) return;
            // The weight is min(1, tintTicks/60) × 0.45, so it is 0.45 from 60 ticks up and 0.225
            // at 30. Example: a fog red of 0.8 and a tint red of 0x30 (about 0.188) at weight 0.45
            // give 0.8 × 0.55 + 0.188 × 0.45 ≈ 0.525.
            float a = Math.min(1.0F, tintTicks / 60.0F) * 0.45F;
            e.setRed(e.getRed() * (1 - a) + ((tint >> 16) & 0xFF) / 255.0F * a);
            e.setGreen(e.getGreen() * (1 - a) + ((tint >> 8) & 0xFF) / 255.0F * a);
            e.setBlue(e.getBlue() * (1 - a) + (tint & 0xFF) / 255.0F * a);
        });
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            if(e.phase == TickEvent.Phase.END && tintTicks > 0) tintTicks--;
        });
    }

    static int tint, tintTicks;
    static final Random R = new Random();

    /**
     * Spawns particles around the block position packed as a long under centre. Horizontal offsets
     * are Gaussian with a spread of 2 around the block middle, heights run from 1 to 5 blocks up,
     * and each particle moves up at 0.05. Returns early when f_91073_ is null, and
     * ShowSettings.particles(n) is evaluated again on every loop test.
     */
    static void burst(CompoundTag t, ParticleOptions p, int n) {
        var level = Minecraft.m_91087_().f_91073_;
        if(level == null) return;
        var c = BlockPos.m_122022_(t.m_128454_("centre"));
        for(int i = 0; i < ShowSettings.particles(n); i++)
            level.m_7106_(p,
                c.m_123341_() + 0.5 + R.nextGaussian() * 2,
                c.m_123342_() + 1 + R.nextDouble() * 4,
                c.m_123343_() + 0.5 + R.nextGaussian() * 2,
                0, 0.05, 0);
    }

    static final class EchoRenderer extends HumanoidMobRenderer<EchoEntity, HumanoidModel<EchoEntity>> {
        EchoRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171162_)), 0.8F);
        }

        @Override protected void m_7546_(EchoEntity e, PoseStack pose, float partial) {
            // twice human size, shrinking away while it leaves
            float s = 2.0F;
            // The factor is 1 while leaving() is 0 and 1 − leaving/60 otherwise. A value of 30
            // gives 0.5, so 2 × 0.5 is normal size; from 57 upward the 0.05 floor holds.
            float leaving = e.leaving() > 0 ? Math.max(0.05F, 1.0F - e.leaving() / 60.0F) : 1.0F;
            pose.m_85841_(s * leaving, s * leaving, s * leaving);
        }

        // always drawn at full brightness
        @Override public void m_7392_(EchoEntity e, float yaw, float partial,
                PoseStack pose, MultiBufferSource buffers, int light) {
            // The light value from the caller is ignored, and 0xF000F0 is passed instead.
            super.m_7392_(e, yaw, partial, pose, buffers, 0xF000F0);
        }

        @Override public ResourceLocation m_5478_(EchoEntity e) { return ECHO_TEXTURE; }
    }

    static final class ShadeRenderer extends HumanoidMobRenderer<TrialShade, HumanoidModel<TrialShade>> {
        ShadeRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171247_)), 0.4F);
        }
        @Override public ResourceLocation m_5478_(TrialShade e) { return SHADE_TEXTURE; }
    }

    /** The parchment dialogue: drawn with plain fills and text, and it does not pause the game. */
    public static final class GodScreen extends Screen {
        final CompoundTag t;
        final int ink, edge;

        GodScreen(CompoundTag t) {
            super(Component.m_237115_("god.auren_galdor." + t.m_128461_("god") + ".folk"));
            this.t = t;
            var cols = t.m_128437_("colours", 8); // strings "#RRGGBB": [0] is the edge, [2] the ink
            // substring(1) drops the leading #, so "#2B241C" parses as 0x2B241C; the opaque alpha
            // is added only when drawing. A list too short for an index falls back to the default
            // colour.
            this.ink = cols.size() > 2 ? Integer.parseInt(cols.m_128778_(2).substring(1), 16) : 0x2B241C;
            this.edge = cols.size() > 0 ? Integer.parseInt(cols.m_128778_(0).substring(1), 16) : 0xD9B44A;
        }

        void send(String action, int index) {
            Net.CHANNEL.sendToServer(new Net.Deal(t.m_128451_("echo"), action, index));
        }

        /**
         * Buttons are 220 wide starting at width/2 − 110, so they are centred, and they stack
         * every 22 pixels. Offers come first, then awaken, trial and dead when their flags are
         * set, and leave comes last, reading row without incrementing it. Example: two offers plus
         * awaken put leave at y + 66.
         */
        @Override protected void m_7856_() {
            int x = f_96543_ / 2 - 110, y = f_96544_ / 2 - 40;
            int row = 0;
            var offers = t.m_128437_("offers", 10);
            for(int i = 0; i < offers.size(); i++) {
                var o = offers.m_128728_(i);
                var item = ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation(o.m_128461_("item")));
                // When the item lookup yields null, the raw id string is shown instead of the
                // item's name.
                var label = Component.m_237115_("galdor.otherworld.gift." + o.m_128461_("gift"))
                    .m_130946_(" - ").m_130946_(String.valueOf(o.m_128451_("count"))).m_130946_(" ")
                    .m_7220_(item == null ? Component.m_237113_(o.m_128461_("item")) : item.m_41466_());
                // Copied to a final local so that each button's lambda sends its own offer
                // position as the index.
                final int idx = i;
                m_142416_(Button.m_253074_(label, b -> send("buy", idx))
                    .m_252987_(x, y + row++ * 22, 220, 20).m_253136_());
            }
            if(t.m_128471_("awaken")) m_142416_(Button.m_253074_(
                Component.m_237115_("galdor.otherworld.choose.awaken"),
                b -> { send("awaken", 0); m_7379_(); }).m_252987_(x, y + row++ * 22, 220, 20).m_253136_());
            if(t.m_128471_("trial")) m_142416_(Button.m_253074_(
                Component.m_237115_("galdor.otherworld.choose.trial"),
                b -> { send("trial", 0); m_7379_(); }).m_252987_(x, y + row++ * 22, 220, 20).m_253136_());
            // Unlike awaken, trial and leave, dead sends its reply without also calling m_7379_.
            if(t.m_128471_("dead")) m_142416_(Button.m_253074_(
                Component.m_237115_("galdor.otherworld.choose.dead"),
                b -> send("dead", 0)).m_252987_(x, y + row++ * 22, 220, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("galdor.otherworld.choose.leave"),
                b -> { send("leave", 0); m_7379_(); }).m_252987_(x, y + row * 22, 220, 20).m_253136_());
        }

        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            m_280273_(g);
            // The panel is 260 wide and at most 260 high, shrinking to height − 20 on short
            // windows, and is centred both ways. The edge fill is 3 pixels larger on each side, so
            // only a border of it shows around the parchment.
            int w = 260, h = Math.min(f_96544_ - 20, 260), x = (f_96543_ - w) / 2, y = (f_96544_ - h) / 2;
            g.m_280509_(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF000000 | edge);   // the coloured edge
            g.m_280509_(x, y, x + w, y + h, 0xFFE9DCC0);                          // the old parchment
            // the title, enlarged
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(f_96543_ / 2.0F, y + 10, 0);
            g.m_280168_().m_85841_(1.6F, 1.6F, 1);
            g.m_280653_(f_96547_, f_96539_, 0, 0, 0xFF000000 | ink);
            // Popping after the 1.6 enlargement keeps the body text and the buttons unscaled.
            g.m_280168_().m_85849_();
            var line = Component.m_237115_("god.auren_galdor." + t.m_128461_("god")
                + (t.m_128471_("tired") ? ".tired" : ".greeting"));
            int ly = y + 32;
            // Text is wrapped to w − 24 so the 12-pixel margin is matched on the right, with one
            // line every 10 pixels starting from y + 32.
            for(var l : f_96547_.m_92923_(line, w - 24)) {
                g.m_280649_(f_96547_, l, x + 12, ly, 0xFF000000 | ink, false); ly += 10;
            }
            // Drawn last so that the buttons sit on top of the parchment.
            super.m_88315_(g, mx, my, partial);
        }

        @Override public boolean m_7043_() { return false; }
    }

    private GodsClient() {}
}
