/*
 * Keeps each active character's Look in its CensusRecords entry and serves the look tablet. open
 * builds the tablet packet from the stored or plain look, the configured counts and the roster's
 * skin sheet. submit clamps and stores a new look, then sends face and hair to the web app; on
 * success it refreshes the roster and re-broadcasts skins. onChat plays a configured sound at the
 * speaker, pitched by the stored voice.
 */
package xyz.fennerix.auren.census;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.display.Skins;
import xyz.fennerix.auren.folc.Codex;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CLookPacket;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;

/**
 * Each character's look: kept in the census records, chosen on the look tablet, passed on to the
 * web app for the drawn skin, and heard as the pitch of the voice in chat.
 */
public final class LookService {

    private LookService() {}

    // ------------------------------------------------------------------ the look

    public static Optional<Look> of(ServerPlayer player) {
        // Empty both without an active character and when that character has no look yet.
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        if (id.isEmpty()) return Optional.empty();
        return CensusRecords.get(player.f_8924_).find(id.get()).map(e -> e.look);
    }

    /** Sends the look tablet: the current look or the plain one, the choices, and the skin sheet if any. */
    public static void open(ServerPlayer player) {
        /* No character, no look. */
        if (CharacterService.activeCharacterId(player.m_20148_()).isEmpty()) {
            return;
        }
        // Whether a look is stored tells the tablet if this is a first entry; otherwise PLAIN is
        // shown as the starting point.
        Optional<Look> look = of(player);
        /* The active character's skin sheet from the roster, if it has one. */
        String sheet = CharacterService.activeCharacterId(player.m_20148_())
            .flatMap(id -> RosterService.charactersOf(player.m_20148_()).stream().filter(c -> c.id.equals(id)).findFirst())
            .map(c -> c.lookSheet).orElse(null);
        // The sheet URL is the API base URL joined to the sheet's skin path; with no sheet, both
        // the URL and the name are "".
        AurenNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new S2CLookPacket(look.isPresent(), look.orElse(Look.PLAIN), AurenConfig.lookFaces(), AurenConfig.lookHairs(),
                Hearth.censusName(player),
                sheet == null ? "" : AurenConfig.apiBaseUrl() + RosterCharacter.skinPath(sheet),
                sheet == null ? "" : sheet));
    }

    /** Opens the tablet on switching to a character that has no look yet. */
    public static void onCharacterActive(ServerPlayer player) {
        // Called on switching characters, this opens the tablet only when the character has no
        // look, so a first look is asked for right away.
        if (of(player).isEmpty()) open(player);
    }

    /** Enters the look, then tells the web app; once it has taken the likeness, the roster is refreshed and skins re-sent. */
    public static void submit(ServerPlayer player, Look sent) {
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        if (id.isEmpty()) return;
        /* A first look may be entered anywhere; changing one needs the clerk. */
        if (of(player).isPresent() && !Npcs.mayUse(player, "auren_clerk")) {
            Npcs.say(player, "clerk", "npc.auren.clerk.look_refused");
            return;
        }
        // The sent values are clamped before storing, so out-of-range values from a client are
        // pulled back into range.
        Look look = sent.clamped();
        // The look is stored before the web call, so in game it takes effect even if the web app
        // later refuses the likeness.
        CensusRecords.get(player.f_8924_).edit(id.get()).look = look;
        AurenMod.LOG.info("Auren: {} ({}) is entered as {}", player.m_36316_().getName(), id.get(), look);
        Npcs.say(player, "clerk", "npc.auren.clerk.look_entered");
        Codex.give(player, id.get(), true);

        // Only face and hair go to the web app; height, build and voice stay in game.
        AurenHttp.look(player.m_20148_(), id.get(), look.face(), look.hair()).thenAccept(res -> {
            // A failure is only logged, and the callback does not switch threads for it.
            if (!(res instanceof ApiResult.Ok)) {
                AurenMod.LOG.warn("Auren: the web app did not take {}'s likeness ({}); their drawn skin is unchanged", player.m_36316_().getName(), res);
                return;
            }
            // Success switches to the server thread before touching the roster.
            AurenServer.onServerThread(player.f_8924_, () -> {
                if (player.m_9232_()) return;
                // Skins are broadcast as the refresh callback, so they go out only after the
                // roster holds the new sheet.
                RosterService.refresh(player, () -> Skins.broadcast(player.f_8924_));
            });
        });
    }

    // ------------------------------------------------------------------ voice

    /** Plays the configured voice sound at the speaker's pitch when they chat. */
    public static void onChat(ServerChatEvent event) {
        // With the voice option off, chat makes no sound.
        if (!AurenConfig.lookVoice()) return;
        ServerPlayer player = event.getPlayer();
        Optional<Look> look = of(player);
        if (look.isEmpty()) return;

        // A configured sound name that does not parse gives a null id, handled the same way as a
        // sound that is not registered.
        ResourceLocation id = ResourceLocation.m_135820_(AurenConfig.lookVoiceSound());
        SoundEvent sound = id == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(id);
        if (sound == null) return; // no such sound configured or registered

        float pitch = look.get().pitch();
        // Played at the speaker's position in the players sound category, at volume 0.35 and at
        // the pitch of their voice.
        player.f_8924_.execute(() -> player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
            sound, SoundSource.PLAYERS, 0.35F, pitch));
    }
}
