/*
 * Keeps the client's copy of the last state tag from the server and reacts to it. receive either
 * hands special messages to other handlers or replaces data, opening or closing screens as the
 * message asks. Key presses become Network.request calls on each client tick. Sound and HUD
 * handlers read data to muffle sounds and darken the screen edges while the character has the
 * "sense" mark. On logout data becomes an empty tag, so readers see empty values until the next
 * full message.
 */
package xyz.fennerix.wending.client;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.fennerix.wending.Network;
import xyz.fennerix.wending.State;

@Mod.EventBusSubscriber(modid = "auren_wending", value = Dist.CLIENT)
public final class Client {
    public static final KeyMapping TREE = new KeyMapping("key.auren_wending.tree", GLFW.GLFW_KEY_K, "key.categories.auren_wending");
    public static final KeyMapping CAST = new KeyMapping("key.auren_wending.cast", GLFW.GLFW_KEY_V, "key.categories.auren_wending");
    public static final KeyMapping GOD_TOGGLE = new KeyMapping("key.auren_wending.god_toggle", GLFW.GLFW_KEY_F6, "key.categories.auren_wending");
    public static final KeyMapping GOD_POWER = new KeyMapping("key.auren_wending.god_power", GLFW.GLFW_KEY_F8, "key.categories.auren_wending");
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        // Work runs in the END phase, and each while loop drains every queued press so that each
        // press sends one request. Tree requests go out even with a screen open; the others go out
        // only when no screen is shown.
        if (e.phase == TickEvent.Phase.END) while (TREE.m_90859_()) Network.request("tree", "", BlockPos.f_121853_);
        if (e.phase == TickEvent.Phase.END) while (CAST.m_90859_()) if (Minecraft.m_91087_().f_91080_ == null) Network.request("castPower", "", BlockPos.f_121853_);
        if (e.phase == TickEvent.Phase.END) while (GOD_TOGGLE.m_90859_()) if (Minecraft.m_91087_().f_91080_ == null) Network.request("godToggle", "", BlockPos.f_121853_);
        if (e.phase == TickEvent.Phase.END) while (GOD_POWER.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // Sends "godPowerNext" instead of "godPower" when m_6144_ is true on the local player.
            if (mc.f_91080_ == null && mc.f_91074_ != null) Network.request(mc.f_91074_.m_6144_() ? "godPowerNext" : "godPower", "", BlockPos.f_121853_);
        }
    }

    /**
     * The last full state message, replaced whole by receive rather than merged in place.
     */
    public static CompoundTag data = new CompoundTag();

    public static void receive(CompoundTag t) {
        if (t.m_128441_("godAura")) { GodAura.receive(t); return; }
        if (t.m_128441_("bookData")) { Screens.open(t); return; }
        if (t.m_128441_("fx")) { Fx.receive(t); return; }
        if (t.m_128441_("performance")) { PlayerPerformance.play(t.m_128461_("performance"), t.m_128461_("animation")); return; }
        // New ring options make any earlier preview stale, so the preview is removed from the kept
        // data.
        if (t.m_128441_("ringOptions")) { data.m_128365_("ringOptions", t.m_128423_("ringOptions")); data.m_128473_("preview"); return; }
        if (t.m_128441_("preview")) { data.m_128365_("preview", t.m_128423_("preview")); return; }
        // A different character name means an open Wending or Ring screen belongs to the old
        // character, so it is closed before data is replaced.
        if (!t.m_128461_("character").equals(data.m_128461_("character"))) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ instanceof WendingScreen || mc.f_91080_ instanceof RingScreen) mc.m_91152_(null);
        }
        if (t.m_128461_("character").equals(data.m_128461_("character"))) {
            // Partial updates for the same character keep the listed keys they leave out. For
            // example, if the old data had "totals" and the new tag lacks it, the old value is
            // copied into the new tag before that tag becomes data.
            for (String key : List.of("nodes", "ringOptions", "preview", "switches", "totals", "stoneCount", "state", "manaEnabled", "licensingEnabled", "experimentsEnabled", "colour")) {
                if (!t.m_128441_(key) && data.m_128441_(key)) t.m_128365_(key, data.m_128423_(key));
            }
        }
        data = t;
        // Screens.open gets the first chance; the "screen" name is used only when it returns
        // false.
        if (Screens.open(t)) return;
        if (!t.m_128461_("screen").isEmpty()) {
            Minecraft.m_91087_().m_91152_(t.m_128461_("screen").equals("rod") ? new RodScreen() : t.m_128461_("screen").equals("draft") ? new DraftScreen() : t.m_128461_("screen").equals("tree") ? new TreeScreen() : t.m_128461_("screen").equals("admin") ? new AdminScreen() : new WendingScreen(t.m_128461_("screen")));
        }
    }

    @SubscribeEvent public static void sound(PlaySoundEvent e) {
        if (e.getSound() == null || e.getSound() instanceof TickableSoundInstance || !State.strings(data.m_128469_("state"), "marks").contains("sense")) return;
        SoundInstance s = e.getSound();
        // The event comes before the engine resolves the sound; volume and pitch need it resolved.
        s.m_6775_(Minecraft.m_91087_().m_91106_());
        // Rebuilds the sound with volume times 0.45 and pitch times 0.9 and everything else
        // unchanged, which muffles all sounds but ticking ones while the mark is held. The rebuilt
        // volume and pitch already hold the sound file's, so they are not multiplied by it again.
        e.setSound(new SimpleSoundInstance(s.m_7904_(), s.m_8070_(), s.m_7769_() * 0.45F, s.m_7783_() * 0.9F,
                RandomSource.m_216327_(), s.m_7775_(), s.m_7766_(), s.m_7438_(), s.m_7772_(), s.m_7780_(), s.m_7778_(), s.m_7796_()) {
            @Override public float m_7769_() { return f_119573_; }
            @Override public float m_7783_() { return f_119574_; }
        });
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { data = new CompoundTag(); }

    @SubscribeEvent public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || data.m_128461_("character").isEmpty()) return;
        CompoundTag s = data.m_128469_("state");
        if (State.strings(s, "marks").contains("sense")) {
            net.minecraft.client.gui.GuiGraphics g = e.getGuiGraphics();
            int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
            int clr = 0xBB08070C;
            // Four translucent bars: 14 pixels wide on the left and right edges, 10 pixels tall on
            // the top and bottom.
            g.m_280509_(0, 0, 14, h, clr); g.m_280509_(w - 14, 0, w, h, clr); g.m_280509_(0, 0, w, 10, clr); g.m_280509_(0, h - 10, w, h, clr);
        }
        if (!data.m_128471_("manaEnabled")) return;
        Hud.render(e.getGuiGraphics(), mc, data, CAST, e.getPartialTick());
    }

    private static void drawHudText(net.minecraft.client.gui.GuiGraphics graphics, Minecraft mc, String text, int center, int y) {
        // Half the box width is half the text width rounded up, plus 3 pixels. A text 40 pixels
        // wide gives halfWidth 23, so the box spans center-23 to center+23.
        int halfWidth = (mc.f_91062_.m_92895_(text) + 1) / 2 + 3;
        graphics.m_280509_(center - halfWidth, y - 1, center + halfWidth, y + 9, 0xCC211D19);
        graphics.m_280137_(mc.f_91062_, text, center, y, 0xFFE8DFCE);
    }
}
