/*
 * The client's cache of skin and cape pictures. The server's S2CSkinsPacket names, per player, a
 * skin and a house cape as a URL on the web app and a content hash; accept keeps those maps, and
 * picture asks for a sheet by URL and hash. A picture not yet held starts one download off the
 * render thread (each hash once); tick, on the client thread, turns finished downloads into
 * dynamic textures and starts the downloads for every picture the server named, so they are ready
 * when a body, a cloak or the look screen first draws them. clear drops the maps and releases the
 * textures when the player leaves a server.
 */
package xyz.fennerix.auren.client;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.network.S2CSkinsPacket;

/** Skin and cape sheets by hash, fetched once and kept as textures until logout. */
public final class ClientSkins {
    private ClientSkins() {}

    /** Pictures larger than this (bytes) are refused; a 64x64 sheet is a few kilobytes. */
    private static final int MAX_BYTES = 1 << 20;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private static final Map<UUID, S2CSkinsPacket.Skin> skins = new HashMap<>();
    private static final Map<UUID, S2CSkinsPacket.Skin> capes = new HashMap<>();
    /** Registered textures by hash. */
    private static final Map<String, ResourceLocation> pictures = new HashMap<>();
    /** Downloads in flight by hash; the bytes of the picture, or an exception. */
    private static final Map<String, CompletableFuture<byte[]>> loading = new HashMap<>();
    /** Hashes whose download or decoding failed; not asked again until logout. */
    private static final Set<String> failed = new HashSet<>();

    /** The server's latest skin and cape maps replace the ones held. */
    public static void accept(Map<UUID, S2CSkinsPacket.Skin> newSkins, Map<UUID, S2CSkinsPacket.Skin> newCapes) {
        skins.clear();
        skins.putAll(newSkins);
        capes.clear();
        capes.putAll(newCapes);
    }

    /** The picture for a hash, or null until it has been fetched; asking starts the fetch. */
    @Nullable
    public static ResourceLocation picture(String url, String hash) {
        ResourceLocation held = pictures.get(hash);
        if (held != null || hash.isEmpty() || failed.contains(hash) || loading.containsKey(hash)) return held;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build();
            loading.put(hash, HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(r -> {
                if (r.statusCode() != 200 || r.body().length > MAX_BYTES) {
                    throw new IllegalStateException("HTTP " + r.statusCode());
                }
                return r.body();
            }));
        } catch (IllegalArgumentException e) {
            failed.add(hash);
        }
        return null;
    }

    /** The house cape picture of a player, or null when there is none or it is not loaded yet. */
    @Nullable
    static ResourceLocation cape(UUID player) {
        S2CSkinsPacket.Skin cape = capes.get(player);
        return cape == null ? null : picture(cape.url(), cape.hash());
    }

    /** Once a client tick: register finished downloads, and ask for every picture named. */
    public static void tick() {
        for (Iterator<Map.Entry<String, CompletableFuture<byte[]>>> it = loading.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CompletableFuture<byte[]>> e = it.next();
            if (!e.getValue().isDone()) continue;
            it.remove();
            try {
                NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(e.getValue().join()));
                pictures.put(e.getKey(), Minecraft.m_91087_().m_91097_().m_118490_("auren_skin", new DynamicTexture(image)));
            } catch (Exception ex) {
                AurenMod.LOG.debug("Auren: could not load picture {}: {}", e.getKey(), ex.toString());
                failed.add(e.getKey());
            }
        }
        for (S2CSkinsPacket.Skin s : skins.values()) picture(s.url(), s.hash());
        for (S2CSkinsPacket.Skin s : capes.values()) picture(s.url(), s.hash());
    }

    /** Drops everything held from this server and releases the textures. */
    public static void clear() {
        skins.clear();
        capes.clear();
        for (ResourceLocation loc : pictures.values()) Minecraft.m_91087_().m_91097_().m_118513_(loc);
        pictures.clear();
        loading.values().forEach(f -> f.cancel(false));
        loading.clear();
        failed.clear();
    }
}
