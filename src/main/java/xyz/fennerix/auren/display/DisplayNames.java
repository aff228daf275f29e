/*
 * Builds each player's nameplate text and colour and pushes it into the server's display and
 * tab-list names and to clients. Identity data comes from CharacterService, and titles come from
 * the roster of the active character. The nameplate hooks and the client snapshot both go through
 * nameOf, so the in-world name and the pushed map always agree. refresh and refreshAll re-run the
 * vanilla name events first and then broadcast both this name map and the skin map from Skins.
 * Everything is skipped or left empty when the nameplate setting is off.
 */
package xyz.fennerix.auren.display;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CNamesPacket;
import xyz.fennerix.auren.roster.RosterService;

/**
 * <b>Nameplates — what people call you.</b>
 *
 * <p>Above every head and in tab, a player with an active identity reads as
 * {@code {name} {House}}, or {@code {name} {House}, {Title}} once the active
 * character carries a title, in the identity's colour. No identity yet → the
 * plain username, in {@link #UNNAMED_GREY}.
 */
public final class DisplayNames {

    /**
     * Packed 24-bit RGB with no alpha, the same form as identity colours after they are masked
     * with 0xFFFFFF.
     */
    public static final int UNNAMED_GREY = 0x8A8A8A;

    private DisplayNames() {}

    // ---- composition ------------------------------------------------------

    private static Optional<CompoundTag> identity(UUID player) {
        // When CharacterService has no data, every player is treated as having no identity and
        // falls back to the grey username.
        AurenCharacterData d = CharacterService.data();
        return d == null ? Optional.empty() : d.activeIdentity(player);
    }

    /** The nameplate view of one player: full name + identity colour, or a plain username. */
    private static S2CNamesPacket.Name nameOf(ServerPlayer sp) {
        // An identity whose name is blank counts as none, so the player shows the plain username.
        // The colour is masked to its low 24 bits, which drops any high or alpha bits stored in
        // the tag.
        return identity(sp.m_20148_())
                .filter(id -> !id.m_128461_("name").isBlank())
                .map(id -> new S2CNamesPacket.Name(full(sp, id), id.m_128451_("colour") & 0xFFFFFF))
                .orElseGet(() -> new S2CNamesPacket.Name(sp.m_36316_().getName(), UNNAMED_GREY));
    }

    /** {@code {name} {House}[, {Title}]}, capped at 96 characters. The house is skipped if the name already ends with it. */
    private static String full(ServerPlayer sp, CompoundTag id) {
        String name = id.m_128461_("name");
        String house = id.m_128461_("house");
        StringBuilder out = new StringBuilder(name);
        // The house is compared as a case-insensitive suffix. For example, name "Edric Ashford"
        // with house "ashford" stays "Edric Ashford", while name "Edric" becomes "Edric ashford".
        if (!house.isBlank() && !name.toLowerCase(Locale.ROOT).endsWith(house.toLowerCase(Locale.ROOT))) {
            out.append(' ').append(house);
        }
        // A title is added only when there is an active character id and the first roster entry
        // with that id has a non-null title. Otherwise the name ends after the house.
        Optional<String> activeId = CharacterService.activeCharacterId(sp.m_20148_());
        if (activeId.isPresent()) {
            RosterService.charactersOf(sp.m_20148_()).stream()
                    .filter(c -> c.id.equals(activeId.get()) && c.title != null)
                    .findFirst()
                    .ifPresent(c -> out.append(", ").append(c.title));
        }
        // Truncation is by character count and may cut mid-word or mid-title. For example, a
        // 110-character result keeps only its first 96 characters.
        return out.length() > 96 ? out.substring(0, 96) : out.toString();
    }

    /** As a chat/tab {@link Component} in the player’s colour. */
    public static MutableComponent component(S2CNamesPacket.Name n) {
        return Component.m_237113_(n.text()).m_130938_(s -> s.m_178520_(n.colour()));
    }

    // ---- server hooks -----------------------------------------------------

    public static void onNameFormat(PlayerEvent.NameFormat event) {
        // When the nameplate setting is off, the event is left alone and the vanilla name stays.
        if (event.getEntity() instanceof ServerPlayer sp && AurenConfig.nameplatePrefix()) {
            event.setDisplayname(component(nameOf(sp)));
        }
    }

    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer sp && AurenConfig.nameplatePrefix()) {
            event.setDisplayName(component(nameOf(sp)));
        }
    }

    /** Chat is left as it is. */
    public static void onChat(ServerChatEvent event) {
    }

    // ---- server → client pushes -------------------------------------------

    /** Re-apply the display names of one player, then push the name and skin maps. */
    public static void refresh(ServerPlayer sp) {
        // These calls fire NameFormat and TabListNameFormat, which rebuild the name through
        // nameOf. Running them before the broadcasts keeps the server-side names and the pushed
        // maps in step.
        sp.refreshDisplayName();          // drives NameFormat / TabListNameFormat
        sp.refreshTabListName();
        // Every client receives the full snapshot, not just this player's entry.
        broadcast(sp.f_8924_);
        Skins.broadcast(sp.f_8924_);
    }

    /** Push the whole name map to every client. */
    public static void broadcast(MinecraftServer server) {
        AurenNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), snapshot(server));
    }

    /**
     * Sends the same whole-server snapshot, but only to this one player.
     */
    public static void sendTo(ServerPlayer player) {
        AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot(player.f_8924_));
    }

    /** Re-apply the display names of every online player, then push the name and skin maps. */
    public static void refreshAll(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.refreshDisplayName();
            p.refreshTabListName();
        }
        broadcast(server);
        Skins.broadcast(server);
    }

    /**
     * Returns an empty map when the nameplate setting is off or when the given server is not
     * AurenServer.server(). The packet is still sent in those cases.
     */
    private static S2CNamesPacket snapshot(MinecraftServer server) {
        Map<UUID, S2CNamesPacket.Name> names = new HashMap<>();
        if (AurenConfig.nameplatePrefix() && server == AurenServer.server()) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                names.put(p.m_20148_(), nameOf(p));
            }
        }
        return new S2CNamesPacket(names);
    }
}
