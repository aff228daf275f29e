/*
 * Runs one scripted cinematic at a time on the client from static state. play loads a JSON script
 * through load, resets the clock and anchors the scene to the player. The client tick handler then
 * advances tick, fires sound, gesture and particle cues, and moves the camera stand through place.
 * The render, input and viewport handlers read the same script and tick to draw overlays, fades,
 * bars and subtitles, lock movement, set field of view, shake the view and filter sounds. A scene
 * ends through stop, which play also calls to clear the old scene before a new one starts.
 */
package xyz.fennerix.auren.show.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowSettings;

/**
 * Plays a scripted cinematic on the client: a camera path flown relative to
 * where the player stood, subtitles with the server's parameters filled in,
 * gestures fired through {@link #gesture}, sounds and particles played
 * locally, screen overlays and fades, and an optional lock on movement input.
 */
@Mod.EventBusSubscriber(modid = "auren", value = Dist.CLIENT)
public final class Cinema {
    /**
     * The loaded script; null means nothing is playing, and every event handler checks it first.
     */
    private static Script script;
    /**
     * Id of the running scene, reset to empty by stop; sounds parses it for its namespace and stop
     * reports it to the server.
     */
    private static String playing = "";
    private static boolean skippable;
    /**
     * Scene clock in ticks from zero; advanced once per unpaused client tick, and by one more when
     * a waiting line is answered.
     */
    private static int tick;
    /**
     * The scene's parameters, read by particles for the colour of motes.
     */
    private static CompoundTag params = new CompoundTag();
    /**
     * World point the camera offsets are added to; taken at play and taken again when the camera
     * stand is created.
     */
    private static Vec3 anchor = Vec3.f_82478_;
    /**
     * Yaw in degrees that authored offsets are rotated by and that each key's yaw is added to.
     */
    private static float anchorYaw;
    /** Invisible armor stand the view is moved into while the camera path plays. */
    private static ArmorStand camera;

    /**
     * Index in script.subs of the line the scene is paused on, or -1 while the scene runs.
     */
    private static int waitingOn = -1;
    /**
     * Shared by particle spawning and camera shake.
     */
    private static final Random RANDOM = new Random();

    /**
     * Called with the player's id and the anim name when an anim cue fires.
     */
    public static java.util.function.BiConsumer<UUID, String> gesture = (u, g) -> {};

    private Cinema() {}

    public static boolean active() {
        return script != null;
    }

    public static String playing() {
        return playing;
    }

    /**
     * Both ends of the mute window are inclusive; the default window of -1 to -1 never matches,
     * because tick starts at zero.
     */
    public static boolean muted() {
        return script != null && tick >= script.muteFrom && tick <= script.muteTo;
    }

    /**
     * Starts a cinematic. The script is read from cinematics/&lt;path&gt;.json
     * in the id's namespace.
     */
    public static void play(String id, CompoundTag ps, boolean canSkip) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is nothing to anchor the scene to, so the call is dropped
        // and the server is not told.
        if (mc.f_91074_ == null) return;
        Script s;
        try {
            s = load(id, ps);
        } catch (RuntimeException e) {
            // A script that cannot be read is reported as finished.
            Show.LOG.error("[Auren] Cinematic {} could not be read", id, e);
            ShowClient.done(id);
            return;
        }
        // The old scene is stopped only after the new script has loaded, and without reporting it
        // as done, so a failed load leaves a running scene in place.
        stop(false);
        script = s;
        playing = id;
        skippable = canSkip;
        params = ps.m_6426_();
        tick = 0;
        // Clears any pause left over from the previous scene.
        waitingOn = -1;
        // The camera moves are authored around where the player was standing
        // when the scene began. Every position is re-anchored to that point,
        // and the yaw the moves were facing turned to the one we are facing.
        anchor = mc.f_91074_.m_20182_();
        anchorYaw = mc.f_91074_.m_146908_();
    }

    /**
     * Reads and normalises a script. A missing resource throws IllegalArgumentException and a read
     * failure throws IllegalStateException; play catches both. All times in the file are ticks
     * from the scene's start.
     */
    static Script load(String id, CompoundTag ps) {
        // For an id such as auren:intro, the file read is auren:cinematics/intro.json.
        var rl = new net.minecraft.resources.ResourceLocation(
                new net.minecraft.resources.ResourceLocation(id).m_135827_(),
                "cinematics/" + new net.minecraft.resources.ResourceLocation(id).m_135815_() + ".json");
        var res = Minecraft.m_91087_().m_91098_().m_213713_(rl)
                .orElseThrow(() -> new IllegalArgumentException("missing " + rl));
        JsonObject j;
        try (var reader = new java.io.InputStreamReader(res.m_215507_())) {
            j = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Script s = new Script();
        // duration is required; a script without it throws, and play then reports the scene as
        // done.
        s.duration = j.get("duration").getAsInt();
        s.lock = j.has("lock") && j.get("lock").getAsBoolean();
        s.letterbox = j.has("letterbox") && j.get("letterbox").getAsBoolean();
        if (j.has("camera")) {
            for (JsonElement e : j.getAsJsonArray("camera")) {
                JsonObject o = e.getAsJsonObject();
                JsonArray p = o.getAsJsonArray("pos");
                // Keys keep file order, and place and fov expect them sorted by t. A missing yaw
                // or pitch defaults to 0 and a missing fov to 70.
                s.camera.add(new Key(o.get("t").getAsInt(),
                        new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()),
                        f(o, "yaw", 0), f(o, "pitch", 0), f(o, "fov", 70)));
            }
        }
        if (j.has("fades")) {
            for (JsonElement e : j.getAsJsonArray("fades")) {
                JsonObject o = e.getAsJsonObject();
                // A fade runs from tick from to tick to, moving its alpha from start to end; these
                // default to 0 and 1.
                s.fades.add(new Fade(o.get("from").getAsInt(), o.get("to").getAsInt(),
                        f(o, "start", 0), f(o, "end", 1), colour(o, ps)));
            }
        }
        // A parameter subtitle may expand into several lines. Every line it
        // expands into pushes later subtitles, and the scene's length, back by
        // its hold plus ten ticks.
        int lineGap = 0;
        if (j.has("subtitles")) {
            for (JsonElement e : j.getAsJsonArray("subtitles")) {
                JsonObject o = e.getAsJsonObject();
                // Earlier expanded parameter lines push this subtitle back.
                int t = o.get("t").getAsInt() + lineGap;
                boolean waits = o.has("wait") && o.get("wait").getAsBoolean();
                int hold = o.has("hold") ? o.get("hold").getAsInt() : 60;
                if (o.has("param")) {
                    // The parameter may hold several lines, split on newlines.
                    for (String line : ps.m_128461_(o.get("param").getAsString()).split("\n")) {
                        // Blank lines are dropped and add no gap.
                        if (line.isBlank()) continue;
                        s.subs.add(new Sub(t, line, hold, waits));
                        t += hold + 10;
                        lineGap += hold + 10;
                    }
                    continue;
                }
                // Plain text is looked up as a translation key, then its {name} placeholders are
                // filled from the parameters.
                String text = net.minecraft.network.chat.Component
                        .m_237115_(o.get("text").getAsString()).getString();
                s.subs.add(new Sub(t, fill(text, ps), hold, waits));
            }
        }
        s.duration += lineGap;
        // Cues and overlays timed after the first subtitle are moved back by
        // the added lines; anything at or before it stays where it was written.
        int shift = lineGap;
        // The first subtitle is never pushed back, so subsFrom is its tick as written. With no
        // subtitles nothing can exceed MAX_VALUE, so nothing shifts.
        int subsFrom = s.subs.isEmpty() ? Integer.MAX_VALUE : s.subs.get(0).t;
        for (String k : List.of("sounds", "particles", "anims")) {
            if (!j.has(k)) continue;
            for (JsonElement e : j.getAsJsonArray(k)) {
                JsonObject o = e.getAsJsonObject();
                int t = o.get("t").getAsInt();
                // Example: with the first subtitle at 40 and a gap of 140, a sound at 40 stays at
                // 40 and one at 41 moves to 181.
                if (t > subsFrom) t += shift;
                // One record serves all three kinds. what is the sound id, particle type or anim
                // name. a is volume, or else count, defaulting to 1. b is pitch, defaulting to 1.
                // until defaults to the shifted t.
                Cue cue = new Cue(t,
                        o.has("sound") ? o.get("sound").getAsString()
                                : o.has("type") ? o.get("type").getAsString() : o.get("anim").getAsString(),
                        f(o, "volume", f(o, "count", 1)), f(o, "pitch", 1),
                        o.has("repeat") ? o.get("repeat").getAsInt() : 0,
                        o.has("until") ? o.get("until").getAsInt()
                                + (o.get("until").getAsInt() > subsFrom ? shift : 0) : t);
                (k.equals("sounds") ? s.sounds : k.equals("particles") ? s.particles : s.anims).add(cue);
            }
        }
        if (j.has("overlays")) {
            for (JsonElement e : j.getAsJsonArray("overlays")) {
                JsonObject o = e.getAsJsonObject();
                int from = o.get("from").getAsInt();
                int to = o.get("to").getAsInt();
                // Each end is tested against subsFrom on its own, so an overlay spanning the first
                // subtitle is stretched by the gap.
                if (from > subsFrom) from += shift;
                if (to > subsFrom) to += shift;
                s.overlays.add(new Overlay(from, to, o.get("type").getAsString()));
            }
        }
        // Camera keys and fades are shifted the same way.
        var keys = new java.util.ArrayList<>(s.camera);
        s.camera.clear();
        for (Key k : keys) {
            s.camera.add(k.t > subsFrom ? new Key(k.t + shift, k.pos, k.yaw, k.pitch, k.fov) : k);
        }
        var fades = new java.util.ArrayList<>(s.fades);
        s.fades.clear();
        for (Fade fd : fades) {
            // A fade is shifted as a whole when its start lies after the first subtitle.
            s.fades.add(fd.from > subsFrom ? new Fade(fd.from + shift, fd.to + shift, fd.start, fd.end, fd.colour) : fd);
        }
        if (j.has("mute")) {
            JsonObject m = j.getAsJsonObject("mute");
            s.muteFrom = m.get("from").getAsInt();
            // Only the end of the mute window is shifted; its start is kept as written.
            s.muteTo = m.get("to").getAsInt() + (m.get("to").getAsInt() > subsFrom ? shift : 0);
        }
        return s;
    }

    /**
     * Reads an optional number as a float, with a default when the key is absent.
     */
    static float f(JsonObject o, String k, float d) {
        return o.has(k) ? o.get(k).getAsFloat() : d;
    }

    /**
     * A missing colour gives white. "house" takes the colour parameter as a decimal string, or
     * else the fixed default. Anything else is hex with an optional #, so "#FF0000" gives
     * 0xFF0000. Parse errors leave load and make play report the scene done.
     */
    static int colour(JsonObject o, CompoundTag ps) {
        if (!o.has("color")) return 0xFFFFFF;
        String c = o.get("color").getAsString();
        if (c.equals("house")) {
            return ps.m_128441_("colour") ? Integer.parseInt(ps.m_128461_("colour")) : 0xA6B59A;
        }
        return Integer.parseInt(c.replace("#", ""), 16);
    }

    /**
     * Replaces each {key} with its parameter, so name=Rook turns "Hi {name}" into "Hi Rook".
     * Placeholders with no matching parameter stay as written.
     */
    static String fill(String text, CompoundTag ps) {
        for (String k : ps.m_128431_()) text = text.replace("{" + k + "}", ps.m_128461_(k));
        return text;
    }

    /**
     * Returns the view to the player if a camera stand exists, and reports the scene done only
     * when asked and a scene is running. tick, waitingOn and params are left alone; play resets
     * them.
     */
    public static void stop(boolean tellServer) {
        Minecraft mc = Minecraft.m_91087_();
        if (camera != null) {
            if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
            camera = null;
        }
        if (script != null && tellServer) ShowClient.done(playing);
        script = null;
        playing = "";
    }

    /**
     * Places the camera stand at fractional tick at, between the last key at or before it and the
     * first key at or after it. Before the first key, both ends are the first key; after the last
     * key, both are the last key, so the stand holds still.
     */
    static void place(float at) {
        if (camera == null || script.camera.isEmpty()) return;
        Key a = script.camera.get(0), b = a;
        for (Key k : script.camera) {
            if (k.t <= at) a = k;
            if (k.t >= at) {
                b = k;
                break;
            }
            b = k;
        }
        // Equal key times give u of 0. Example: with keys at 0 and 40, at 10 gives u of 0.25,
        // which eases to 0.15625.
        float u = b.t == a.t ? 0 : Mth.m_14036_((at - a.t) / (b.t - a.t), 0, 1);
        // Smoothstep, so each move eases in and out.
        u = u * u * (3 - 2 * u);
        double rad = Math.toRadians(anchorYaw);
        Vec3 rel = a.pos.m_165921_(b.pos, u);
        // Rotates the offset in the horizontal plane by anchorYaw: with yaw 90, an offset of (1,
        // 0, 0) becomes (0, 0, 1), while height is added unrotated.
        double x = rel.f_82479_ * Math.cos(rad) - rel.f_82481_ * Math.sin(rad);
        double z = rel.f_82479_ * Math.sin(rad) + rel.f_82481_ * Math.cos(rad);
        Vec3 pos = anchor.m_82520_(x, rel.f_82480_, z);
        // The old position and angles are saved on the stand before the move, so both the values
        // before and after this move stay available.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19859_ = camera.m_146908_();
        camera.f_19860_ = camera.m_146909_();
        camera.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // A key's yaw is relative to the anchor yaw, while pitch is taken as written.
        camera.m_146922_(anchorYaw + Mth.m_14179_(u, a.yaw, b.yaw));
        camera.m_146926_(Mth.m_14179_(u, a.pitch, b.pitch));
        camera.m_5616_(camera.m_146908_());
    }

    /**
     * Blends the field of view linearly, without easing, at the whole tick. Returns -1 when no
     * stand is active, so fovEvent leaves the game's value alone.
     */
    static float fov() {
        if (script == null || script.camera.isEmpty() || camera == null) return -1;
        Key a = script.camera.get(0), b = a;
        for (Key k : script.camera) {
            if (k.t <= tick) a = k;
            if (k.t >= tick) {
                b = k;
                break;
            }
        }
        float u = b.t == a.t ? 0 : Mth.m_14036_((float) (tick - a.t) / (b.t - a.t), 0, 1);
        return Mth.m_14179_(u, a.fov, b.fov);
    }

    // --- The clock ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase counts, so the clock moves once per client tick.
        if (e.phase != TickEvent.Phase.END || script == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world ends the scene without telling the server.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            stop(false);
            return;
        }
        // A subtitle marked to wait pauses the scene once it has been shown,
        // until the player answers it with a key or a click.
        boolean pausesNow = false;
        for (int i = 0; i < script.subs.size(); i++) {
            Sub s = script.subs.get(i);
            if (!s.waits) continue;
            // The pause starts after the line's length plus twenty ticks, or
            // after its hold if that is shorter.
            if (tick == s.t + Math.min(s.hold, s.text.length() + 20) && waitingOn != i) {
                waitingOn = i;
                pausesNow = true;
            }
        }
        // While paused, nothing below runs after the tick the pause began on: tick, cues and the
        // camera all hold until keys or mouse clear waitingOn and step tick past the pause point.
        if (waitingOn >= 0 && !pausesNow) return;
        for (Cue c : script.sounds) {
            // A sound plays at t. With repeat set, it plays again every repeat ticks up to until:
            // repeat 20 from 0 until 60 plays at 0, 20, 40 and 60. Unknown sound ids are skipped.
            if (tick == c.t || (c.repeat > 0 && tick > c.t && tick <= c.until && (tick - c.t) % c.repeat == 0)) {
                var ev = ForgeRegistries.SOUND_EVENTS.getValue(new net.minecraft.resources.ResourceLocation(c.what));
                if (ev != null) mc.m_91106_().m_120367_(
                        net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(ev, c.b, c.a));
            }
        }
        for (Cue c : script.anims) {
            // Anim cues fire once, exactly at t.
            if (tick == c.t) gesture.accept(mc.f_91074_.m_20148_(), c.what);
        }
        // The stand is made only on the first key's tick, and only when the cinematic camera
        // setting is on and reduced mode is off. The anchor is retaken here, so the path starts
        // from where the player is at that moment.
        if (camera == null && !script.camera.isEmpty() && tick == script.camera.get(0).t
                && ShowSettings.CINEMATIC_CAMERA.get() && !ShowSettings.reduced()) {
            anchor = mc.f_91074_.m_20182_();
            anchorYaw = mc.f_91074_.m_146908_();
            camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
            camera.m_6842_(true);
            camera.m_20242_(true);
            place(tick);
            // The saved position is set to the first placement, so that placement has no earlier
            // point to move from.
            camera.f_19854_ = camera.m_20185_();
            camera.f_19855_ = camera.m_20186_();
            camera.f_19856_ = camera.m_20189_();
            // The view moves into the stand here; stop moves it back to the player.
            mc.m_91118_(camera);
        }
        for (Cue c : script.particles) {
            // Particle cues emit on every tick from t through until, inclusive; without until,
            // they emit once.
            if (tick >= c.t && tick <= c.until) particles(c);
        }

        // The clock advances before the stand is placed, so the stand already sits at the position
        // for the tick about to play.
        if (pausesNow) return;
        tick++;
        if (camera != null) place(tick);
        // Reaching duration stops the scene and reports it; a duration of 0 ends it after the
        // first tick.
        if (tick >= script.duration) stop(true);
    }

    /**
     * Spawns around the player's current position rather than the anchor. The count comes from a,
     * scaled by ShowSettings.particles. x and z scatter with a Gaussian of 3 blocks, and y lies 0
     * to 3 above. "flood" and "smoke_hand" use fixed offsets instead, and unknown types fall to
     * the default.
     */
    static void particles(Cue c) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        int n = ShowSettings.particles((int) c.a);
        // Same house colour rule as colour in load, read from this scene's parameters.
        int colour = params.m_128441_("colour") ? Integer.parseInt(params.m_128461_("colour")) : 0xA6B59A;
        net.minecraft.world.phys.Vec3 p = mc.f_91074_.m_20182_();
        for (int i = 0; i < n; i++) {
            double x = p.f_82479_ + RANDOM.nextGaussian() * 3, y = p.f_82480_ + RANDOM.nextDouble() * 3, z = p.f_82481_ + RANDOM.nextGaussian() * 3;
            switch (c.what) {
                case "ink" ->
                        level.m_7106_(new DustParticleOptions(new Vector3f(0.02f, 0.02f, 0.03f), 1.6f), x, y, z, 0, 0.01, 0);
                case "flood" -> level.m_7106_(ParticleTypes.f_123809_, p.f_82479_, p.f_82480_ + 1.6, p.f_82481_ + 6,
                        RANDOM.nextGaussian() * 2, RANDOM.nextGaussian(), -4 - RANDOM.nextDouble() * 2);
                case "motes" ->
                        level.m_7106_(new DustParticleOptions(rgb(colour), 1), x, y, z, 0, 0.02, 0);
                case "smoke_hand" ->
                        level.m_7106_(ParticleTypes.f_123762_, p.f_82479_ + 0.3, p.f_82480_ + 1, p.f_82481_, 0, 0.02, 0);
                case "soul" -> level.m_7106_(ParticleTypes.f_123746_, x, y, z, 0, 0.03, 0);
                case "flame" -> level.m_7106_(ParticleTypes.f_123744_, x, y, z, 0, 0.02, 0);
                case "snow" -> level.m_7106_(ParticleTypes.f_123790_, x, y, z, 0, -0.02, 0);
                default -> level.m_7106_(ParticleTypes.f_123810_, x, y, z, 0, 0.01, 0);
            }
        }
    }

    /**
     * Splits 0xRRGGBB into floats from 0 to 1, so 0xFF8000 gives (1, about 0.502, 0).
     */
    static org.joml.Vector3f rgb(int c) {
        return new org.joml.Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
    }

    // --- The lock ----------------------------------------------------------

    @SubscribeEvent
    public static void keys(InputEvent.Key e) {
        // Only presses count; repeats and releases are ignored.
        if (script == null || e.getAction() != GLFW.GLFW_PRESS) return;
        // Space or Enter answers a waiting line; Backspace skips the scene
        // when it allows skipping.
        if (waitingOn >= 0 && (e.getKey() == GLFW.GLFW_KEY_SPACE || e.getKey() == GLFW.GLFW_KEY_ENTER)) {
            waitingOn = -1;
            // Stepping tick past the pause point keeps the wait check from matching that line
            // again.
            tick++;
        } else if (skippable && e.getKey() == GLFW.GLFW_KEY_BACKSPACE) {
            stop(true);
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre e) {
        // Any mouse button answers a waiting line, and the click is cancelled so it does nothing
        // else.
        if (script == null || waitingOn < 0 || e.getAction() != GLFW.GLFW_PRESS) return;
        waitingOn = -1;
        tick++;
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent e) {
        // While a locking script runs, each update zeroes both movement axes and clears every
        // movement flag.
        if (script == null || !script.lock) return;
        var in = e.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108573_ = in.f_108572_ = in.f_108571_ = in.f_108570_ = in.f_108569_ = in.f_108568_ = false;
    }

    @SubscribeEvent
    public static void fovEvent(ViewportEvent.ComputeFov e) {
        float f = fov();
        // Only a positive value replaces the game's field of view, so -1 leaves it unchanged.
        if (f > 0) e.setFOV(f);
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles e) {
        if (script == null) return;
        // ShowSettings.shake scales the jitter, and 0 turns it off. Each active shake overlay adds
        // its own Gaussian jitter of 0.6 degrees times that scale, so overlapping overlays stack.
        double s = ShowSettings.shake();
        for (Overlay o : script.overlays) {
            if (o.type.equals("shake") && tick >= o.from && tick <= o.to && s > 0) {
                e.setYaw((float) (e.getYaw() + RANDOM.nextGaussian() * 0.6 * s));
                e.setPitch((float) (e.getPitch() + RANDOM.nextGaussian() * 0.6 * s));
            }
        }
    }

    @SubscribeEvent
    public static void sounds(PlaySoundEvent e) {
        // Outside the mute window, every sound passes.
        if (!muted() || e.getSound() == null) return;
        // While muted, only sounds from the cinematic's own namespace play.
        if (!e.getSound().m_7904_().m_135827_().equals(
                new net.minecraft.resources.ResourceLocation(playing).m_135827_())) {
            // Clearing the sound keeps it from playing.
            e.setSound(null);
        }
    }

    // --- Drawing -----------------------------------------------------------

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        if (script == null) return;
        GuiGraphics g = e.getGuiGraphics();
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        float pt = e.getPartialTick();

        for (Overlay o : script.overlays) {
            if (tick < o.from || tick > o.to) continue;
            // Progress through the overlay, partial tick included. It is not clamped, so it can
            // pass 1 on the last tick. Example: from 10 to 30, tick 20 with partial tick 0.5 gives
            // 0.525.
            float u = (tick + pt - o.from) / Math.max(1, o.to - o.from);
            switch (o.type) {
                case "whiten_edges" -> edges(g, w, h, u, 0xFFFFFF);
                case "darken_edges" -> edges(g, w, h, u, 0x000000);
                case "flood" -> flood(g, mc, w, h, u);
                default -> {
                }
            }
        }

        if (script.letterbox && !ShowSettings.reduced()) {
            // The bars grow over the first 20 ticks to a ninth of the height. At tick 10 on a
            // 270-high screen, each bar is 15.
            int bar = Math.min(h / 9, (int) (Math.min(tick, 20) / 20f * h / 9f));
            g.m_280509_(0, 0, w, bar, 0xFF000000);
            g.m_280509_(0, h - bar, w, h, 0xFF000000);
        }

        for (Fade f : script.fades) {
            if (tick < f.from || tick > f.to) continue;
            // Example: a fade from 0 to 1 over 20 ticks gives alpha 0.5 at tick 10, drawn as 0x7F
            // in the top byte above the fade colour.
            float u = Mth.m_14036_((tick + pt - f.from) / Math.max(1f, f.to - f.from), 0, 1);
            float a = Mth.m_14179_(u, f.start, f.end);
            g.m_280509_(0, 0, w, h, ((int) (a * 255) << 24) | f.colour);
        }

        // Subtitles. They turn dark once a strong white fade has begun, so
        // they stay readable against it.
        for (int i = 0; i < script.subs.size(); i++) {
            Sub s = script.subs.get(i);
            int end = s.t + s.hold;
            boolean held = waitingOn == i;
            if (tick < s.t || (tick > end && !held)) continue;
            // A line that is waiting is on screen whole - there is nothing
            // left to draw out to.
            int letters = held ? s.text.length() : Math.min(s.text.length(), (tick - s.t) * 2);
            String shown = s.text.substring(0, letters);
            boolean overWhite = script.fades.stream()
                    .anyMatch(fd -> tick >= fd.from && fd.end > 0.6f && (fd.colour & 0xFFFFFF) == 0xFFFFFF);
            int colour = overWhite ? 0x202020 : 0xE8E2D4;
            // Wraps to the screen width less 40, capped at 320, drawn centred from 30 below the
            // middle at 11 pixels per line.
            var lines = mc.f_91062_.m_92923_(net.minecraft.network.chat.Component.m_237113_(shown), Math.min(w - 40, 320));
            int y = h / 2 + 30;
            for (var line : lines) {
                g.m_280364_(mc.f_91062_, line, w / 2, y, colour);
                y += 11;
            }
            // The dot under a waiting line shows for 10 ticks, then hides for 10.
            if (held && (tick / 10) % 2 == 0) {
                g.m_280137_(mc.f_91062_, "\u00b7", w / 2, y + 4, colour);
            }
        }

        if (skippable) {
            g.m_280430_(mc.f_91062_, net.minecraft.network.chat.Component.m_237115_("auren.cinematic.skip"),
                    6, h - 14, 0x80FFFFFF);
        }
    }

    /**
     * Grows gradient bands from the top and bottom, and 2-pixel stripes from the left and right,
     * with their alpha falling to zero inward. At u of 1 on a 400 by 300 screen, depth is 200, so
     * both reach 100 pixels in.
     */
    static void edges(GuiGraphics g, int w, int h, float u, int rgb) {
        int depth = (int) (Mth.m_14036_(u, 0, 1) * Math.max(w, h) * 0.5f);
        int a = 0xFF000000 | rgb;
        int clear = 0x00000000 | rgb;
        g.m_280024_(0, 0, w, depth / 2, a, clear);
        g.m_280024_(0, h - depth / 2, w, h, clear, a);
        for (int i = 0; i < depth / 2; i += 2) {
            int alpha = (int) (255 * (1 - i / (depth / 2f)));
            g.m_280509_(i, 0, i + 2, h, (alpha << 24) | rgb);
            g.m_280509_(w - i - 2, 0, w - i, h, (alpha << 24) | rgb);
        }
    }

    static void flood(GuiGraphics g, Minecraft mc, int w, int h, float u) {
        int count = ShowSettings.particles((int) (20 + u * u * 400));
        // Seeding with tick / 2 keeps the same scatter for two ticks, so glyphs hold still between
        // frames and jump every other tick. Count grows with u squared: u of 0.5 gives 120 before
        // scaling.
        Random r = new Random(tick / 2);
        for (int i = 0; i < count; i++) {
            int x = r.nextInt(w), y = r.nextInt(h);
            char ch = GLYPHS.charAt(r.nextInt(GLYPHS.length()));
            int alpha = Math.min(255, 60 + (int) (u * 195));
            int colour = r.nextBoolean() ? 0x2F7D55 : 0xD9B44A;
            g.m_280056_(mc.f_91062_, String.valueOf(ch), x, y, (alpha << 24) | colour, false);
        }
    }

    /**
     * Pool of characters that flood picks from at random.
     */
    static final String GLYPHS = "\u16A0\u16A2\u16A6\u16A8\u16B1\u16B2\u16B7\u16B9\u16BA\u16BE\u16C1\u16C3\u16C7\u16C8\u16C9\u16CA\u16CF\u16D2\u16D6\u16D7\u16DA\u16DC\u16DE\u16DF\u25C7\u25CB\u25B3\u25A1\u2736\u2737\u2295\u2297";

    /**
     * Camera key: its tick, an offset from the anchor in the anchor's yaw frame, a yaw relative to
     * the anchor yaw, a pitch and a field of view.
     */
    record Key(int t, Vec3 pos, float yaw, float pitch, float fov) {
    }

    record Fade(int from, int to, float start, float end, int colour) {
    }

    record Sub(int t, String text, int hold, boolean waits) {
    }

    /**
     * Shared by sounds, particles and anims; load describes what a, b, repeat and until mean for
     * each.
     */
    record Cue(int t, String what, float a, float b, int repeat, int until) {
    }

    record Overlay(int from, int to, String type) {
    }

    /**
     * A parsed scene with every time already shifted by load. muteFrom and muteTo stay -1 when the
     * file has no mute block.
     */
    static final class Script {
        int duration;
        boolean lock, letterbox;
        int muteFrom = -1, muteTo = -1;
        final List<Key> camera = new ArrayList<>();
        final List<Fade> fades = new ArrayList<>();
        final List<Sub> subs = new ArrayList<>();
        final List<Cue> sounds = new ArrayList<>();
        final List<Cue> particles = new ArrayList<>();
        final List<Cue> anims = new ArrayList<>();
        final List<Overlay> overlays = new ArrayList<>();
    }
}
