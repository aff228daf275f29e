/*
 * Keeps the client's show effects alive between server messages. accept sorts each FX tag by its
 * "fx" string into one of five routes: a title card, a sky tint, a custom boss-bar spec, a
 * cinematic, or a registered handler. The tick handler ages the title and the sky once per client
 * tick and drops each when it expires. Meanwhile the HUD, fog and boss-bar handlers read the same
 * static fields every frame to draw them. All state sits in these static fields, and logout wipes
 * it so nothing carries into the next connection.
 */
package xyz.fennerix.auren.show.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowSettings;

/** Client-side show state: receives the server's FX payloads and draws the visual effects. */
@Mod.EventBusSubscriber(modid = "auren", value = Dist.CLIENT)
public final class ShowClient {

    /**
     * Custom boss-bar specs keyed by the UUID in the payload's "bar" entry. A later payload for
     * the same bar replaces the earlier spec, and the whole map is cleared on logout.
     */
    static final Map<UUID, CompoundTag> BARS = new HashMap<>();
    /** Handlers for FX payloads not handled by this class, keyed by the "fx" value. */
    public static final Map<String, Consumer<CompoundTag>> HANDLERS = new HashMap<>();

    /**
     * The title tag being shown, or null. titleAge counts client ticks since it was set, and the
     * card is dropped once the age passes 140.
     */
    static CompoundTag title;
    static int titleAge;
    /**
     * The active sky tint, or null. Its own "ticks" entry sets how long it lasts, measured against
     * skyAge.
     */
    static CompoundTag sky;
    static int skyAge;

    public static void init() {
        // Installs accept as the Show.client hook, so payloads delivered through that hook land in
        // the switch below.
        Show.client = ShowClient::accept;
    }

    public static void accept(CompoundTag tag) {
        switch (tag.m_128461_("fx")) {
            case "cinematic" -> Cinema.play(tag.m_128461_("id"), tag.m_128469_("params"), tag.m_128471_("skippable"));
            case "title" -> {
                title = tag;
                // Resetting the age restarts the fade-in even if another title was already
                // showing.
                titleAge = 0;
            }
            case "bossbar" -> BARS.put(tag.m_128342_("bar"), tag);
            case "sky" -> {
                sky = tag;
                // A new sky replaces the old one outright and starts its lifetime from zero.
                skyAge = 0;
            }
            default -> {
                // Unknown fx values with no handler are silently ignored. A handler registered
                // under a built-in name such as "title" never runs, because the cases above match
                // first.
                var handler = HANDLERS.get(tag.m_128461_("fx"));
                if (handler != null) handler.accept(tag);
            }
        }
    }

    /** Report a finished show back to the server. */
    public static void done(String id) {
        Show.CHANNEL.sendToServer(new Show.Done(id));
    }

    /** Shows a preview title card (key suffixes .folk / .crown / .lore). */
    public static void previewTitle(String key, boolean strike) {
        CompoundTag fake = new CompoundTag();
        fake.m_128359_("key", key);
        fake.m_128379_("strike", strike);
        // Replaces any server title and restarts the same 140-tick lifetime, so a preview and a
        // real title never show together.
        title = fake;
        titleAge = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so effects age once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (title != null && ++titleAge > 140) title = null;
        // A sky whose ticks value is 0 or less is dropped on its first tick, because skyAge
        // becomes 1.
        if (sky != null && ++skyAge > sky.m_128451_("ticks")) sky = null;
    }

    /** Title card + sky overlay, drawn over the HUD. */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        if (title != null) {
            // Adding the partial tick makes the fade and slide move smoothly between whole ticks.
            TitleCards.render(event.getGuiGraphics(), mc, sw, sh, title.m_128461_("key"),
                    title.m_128471_("strike"), titleAge + event.getPartialTick());
        }
        if (sky != null && !ShowSettings.reduced()) {
            float age = skyAge + event.getPartialTick();
            // life runs from 0 to 1 over the sky's lifetime. The max of 1 keeps a zero ticks value
            // from dividing by zero.
            float life = age / Math.max(1, sky.m_128451_("ticks"));
            // A tint fading down from the top of the screen: strongest halfway through, gone at the end.
            float strength = (float) Math.sin(Math.PI * Math.min(1f, life)) * 0.22f;
            int base = sky.m_128451_("colour") & 0xFFFFFF;
            for (int band = 0; band < 12; band++) {
                // Alpha falls linearly across 12 bands of 3 px, 36 px in all. At peak strength
                // 0.22 the top band gets 56 and the bottom band gets 4.
                int alpha = (int) (strength * (12 - band) / 12 * 255);
                event.getGuiGraphics().m_280509_(0, band * 3, sw, band * 3 + 3, (alpha << 24) | base);
            }
        }
    }

    /** Blends the fog colour toward the sky colour. */
    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        if (sky == null || ShowSettings.reduced()) return;
        float life = Math.min(1f, (skyAge + (float) event.getPartialTick()) / Math.max(1, sky.m_128451_("ticks")));
        // Peaks at 0.35 halfway through. For example, a fog red of 0.5 blended toward a sky red of
        // 255 gives 0.5*0.65+1*0.35 = 0.675.
        float strength = (float) Math.sin(Math.PI * life) * 0.35f;
        int colour = sky.m_128451_("colour");
        event.setRed(event.getRed() * (1 - strength) + ((colour >> 16) & 255) / 255f * strength);
        event.setGreen(event.getGreen() * (1 - strength) + ((colour >> 8) & 255) / 255f * strength);
        event.setBlue(event.getBlue() * (1 - strength) + (colour & 255) / 255f * strength);
    }

    @SubscribeEvent
    public static void bossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        CompoundTag spec = BARS.get(event.getBossEvent().m_18860_());
        if (spec == null) return;
        // Cancelling hides the vanilla bar for this boss, so only the custom one is drawn.
        event.setCanceled(true);
        TitleCards.bar(event.getGuiGraphics(), Minecraft.m_91087_(), event.getX(), event.getY(),
                event.getBossEvent(), spec);
        // Adds six pixels to the gap before the next boss bar is placed.
        event.setIncrement(event.getIncrement() + 6);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every effect so nothing from this connection appears in the next one.
        BARS.clear();
        title = null;
        sky = null;
        Cinema.stop(false);
    }

    private ShowClient() {
    }
}
