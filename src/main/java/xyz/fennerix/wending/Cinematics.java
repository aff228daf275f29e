/*
 * Plays named cinematics for players with a Mana id and records which cues each character has
 * seen, so repeats can play skippable. It also ends silence when a silence cue finishes, and
 * playNear fans one cue out to players near a point.
 */
package xyz.fennerix.wending;

import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.show.Show;

// Cinematics played through the Auren Show system.
public final class Cinematics {

    // Cues that are never skippable, even when already seen.
    public static final Set<String> NEVER_SKIP = Set.of(
        "silence_toll", "silence_witness", "silence_crown");

    /**
     * Must run before silence cues play, or their finish never ends the silence.
     */
    public static void init() {
        // A finished silence cinematic ends the player's silence.
        Show.onDone("auren_wending", (p, id) -> {
            if (id.startsWith("silence_")) {
                Silence.end(p);
            }
        });
    }

    public static void play(ServerPlayer p, String id, Map<String, String> params) {
        if (!Config.on("cinematics") || Mana.id(p) == null) {
            return;
        }
        CompoundTag state = Mana.state(p);
        Set<String> seen = State.strings(state, "cinematicsSeen");
        // A cue already seen plays in the skippable form, unless it is in NEVER_SKIP.
        Show.cinematic(p, new ResourceLocation("auren_wending", id), params,
            seen.contains(id) && !NEVER_SKIP.contains(id));
        // add returns true only the first time, so the seen set is saved and marked changed once
        // per cue.
        if (seen.add(id)) {
            State.set(state, "cinematicsSeen", seen);
            State.get(p.f_8924_).changed(state);
        }
    }

    // Plays the cue for every player within `radius` of the point.
    public static void playNear(ServerLevel level, Vec3 at, double radius, String id,
            Map<String, String> params) {
        for (ServerPlayer p : level.m_6907_()) {
            // Compares squared distances: radius 8 covers players under 64, with the boundary
            // itself excluded.
            if (p.m_20238_(at) < radius * radius) {
                play(p, id, params);
            }
        }
    }

    private Cinematics() {
    }
}
