/*
 * Runs the hearth NPC, which gives a player's active character a folk-name made of its census name
 * plus one of up to three configured bynames, and hands out the undyed cloak and the house weave.
 * speak shows the offer as clickable chat entries that run "/auren hearth name n". choose rebuilds
 * the same seeded offer to check n, writes the name into the character's CensusRecords entry, then
 * gives the cloak, the tradition line and the codex. The folkName, cloakGiven and weaveGiven
 * fields of that entry are what make each gift happen only once; folkName and folkSuffix read the
 * stored name back.
 */
package xyz.fennerix.auren.census;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.aedre.Traditions;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.folc.Codex;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.wede.Garments;

/**
 * The hearth: the folk-name a character takes, and the cloak and house weave given with it.
 *
 * The name, the cloak and the weave are each given once per character.
 */
public final class Hearth {

    private Hearth() {}

    // ====================================================================================================
    //  Choosing the folk-name.
    // ====================================================================================================

    public record Byname(String name, String gloss) {}

    /** Up to three bynames, shuffled with a seed from the character id, so a character always gets the same offer. */
    public static List<Byname> offers(String characterId) {
        // Each configured line is split once on "|", so a line "Ashford|by the ash ford" gives
        // name "Ashford" and gloss "by the ash ford", and further bars stay in the gloss. A line
        // without a bar gets gloss "", and a line with a blank name is skipped.
        List<Byname> all = new ArrayList<>();
        for (String raw : AurenConfig.bynames()) {
            String[] parts = raw.split("\\|", 2);
            String name = parts[0].strip();
            if (!name.isEmpty()) all.add(new Byname(name, parts.length > 1 ? parts[1].strip() : ""));
        }
        // The seed depends only on the character id's hashCode, so speak and choose build the same
        // order from the same config; choose relies on this to turn n back into the byname that
        // was shown. With fewer than three bynames all are offered, and with none the list is
        // empty.
        Collections.shuffle(all, new Random(characterId.hashCode() * 31L + 7L));
        return all.subList(0, Math.min(3, all.size()));
    }

    /** The name of the active character, or "" without one. */
    public static String censusName(ServerPlayer player) {
        // Without character data, or without an active identity, the result is "".
        AurenCharacterData data = CharacterService.data();
        if (data == null) return "";
        return data.activeIdentity(player.m_20148_()).map(tag -> tag.m_128461_("name")).orElse("");
    }

    /** Their folk-name, if the hearth has given one. */
    public static Optional<String> folkName(ServerPlayer player) {
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        if (id.isEmpty()) return Optional.empty();
        // Optional.map gives empty both when the character has no entry and when its folkName is
        // still null.
        return CensusRecords.get(player.f_8924_).find(id.get()).map(e -> e.folkName);
    }

    public static void speak(ServerPlayer player) {
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        // Without an active character the hearth says the "unnamed" line and offers nothing.
        if (id.isEmpty()) {
            Npcs.say(player, "hearth", "npc.auren.hearth.unnamed");
            return;
        }
        CensusRecords records = CensusRecords.get(player.f_8924_);
        Optional<CensusRecords.Entry> entry = records.find(id.get());

        // A character already named gets the "again" line instead of a new offer, along with any
        // gift still owed.
        if (entry.isPresent() && entry.get().folkName != null) {
            Npcs.say(player, "hearth", "npc.auren.hearth.again", entry.get().folkName);
            /* Someone already named still gets any cloak or weave not yet given. */
            giveCloak(player, records, id.get());
            tellTradition(player);
            return;
        }

        Npcs.say(player, "hearth", "npc.auren.hearth.offer", censusName(player));
        List<Byname> offers = offers(id.get());
        // The line starts with three spaces, and each later entry is preceded by three more, to
        // indent and separate the clickable names.
        MutableComponent line = Component.m_237113_("   ");
        for (int i = 0; i < offers.size(); i++) {
            Byname b = offers.get(i);
            int n = i + 1;
            if (i > 0) line.m_7220_(Component.m_237113_("   "));
            // Each entry runs the choose command with its 1-based position and shows its gloss on
            // hover. The command text is not trusted; choose checks the number again.
            line.m_7220_(Component.m_237113_("[" + censusName(player) + " " + b.name() + "]")
                .m_130938_(s -> s
                    .m_178520_(0x7A8B5A)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/auren hearth name " + n))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(b.gloss())))));
        }
        player.m_213846_(line);
        player.m_213846_(Component.m_237113_("   ")
            .m_7220_(Component.m_237115_("npc.auren.hearth.offer.how")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
    }

    /** Takes the n-th (from 1) of the offered bynames, checked again here against the offer. */
    public static boolean choose(ServerPlayer player, int n) {
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        // Without an active character, choose fails with the "unnamed" line, as speak does.
        if (id.isEmpty()) {
            Npcs.say(player, "hearth", "npc.auren.hearth.unnamed");
            return false;
        }
        CensusRecords records = CensusRecords.get(player.f_8924_);
        // A character that already has a folk-name is never renamed, even if an old offer line is
        // clicked again.
        if (records.find(id.get()).map(e -> e.folkName != null).orElse(false)) {
            Npcs.say(player, "hearth", "npc.auren.hearth.again", records.find(id.get()).get().folkName);
            return false;
        }
        List<Byname> offers = offers(id.get());
        // A number outside the current offer returns false without a message; for example, 3 when
        // only two bynames are configured.
        if (n < 1 || n > offers.size()) return false;
        Byname b = offers.get(n - 1);
        // The folk-name is the census name, a space, then the byname, and is stored with the
        // byname's gloss.
        String folk = censusName(player) + " " + b.name();
        CensusRecords.Entry e = records.edit(id.get());
        e.folkName = folk;
        e.folkGloss = b.gloss();
        AurenMod.LOG.info("Auren: the hearth names {} ({}) {}", player.m_36316_().getName(), id.get(), folk);
        Npcs.say(player, "hearth", "npc.auren.hearth.named", folk);
        // The cloak is given after the name is stored, so naming and the first gifts happen in the
        // same visit.
        giveCloak(player, records, id.get());
        tellTradition(player);
        Codex.give(player, id.get(), false);
        return true;
    }

    /** Names the player's own tradition, if they have one. */
    private static void tellTradition(ServerPlayer player) {
        // A player with no tradition of their own hears nothing more.
        Traditions.Tradition own = Traditions.ownOf(player);
        if (own != null) Npcs.say(player, "hearth", "npc.auren.hearth.tradition", own.name);
    }

    // ====================================================================================================
    //  The cloak, and the house weave.
    // ====================================================================================================

    /** The undyed cloak, then the weave in the house's colours once the character has a house; each given once. */
    private static void giveCloak(ServerPlayer player, CensusRecords records, String characterId) {
        // The flag is set before the cloak is handed over. A character whose entry has no record
        // yet counts as not given.
        if (!records.find(characterId).map(e -> e.cloakGiven).orElse(false)) {
            records.edit(characterId).cloakGiven = true;
            ItemStack cloak = new ItemStack(CensusItems.UNDYED_CLOAK.get());
            // The second call is made only when the first returns false for the cloak.
            if (!player.m_150109_().m_36054_(cloak)) player.m_36176_(cloak, false);
            Npcs.say(player, "hearth", "npc.auren.hearth.cloak");
        }
        /* The weave waits until the character has a house, so a later visit still gives it. */
        if (records.find(characterId).map(e -> e.weaveGiven).orElse(false)) return;
        // The house comes from the roster's entry for this character id; if the character is
        // missing there, the weave waits.
        RosterCharacter character = RosterService.charactersOf(player.m_20148_()).stream()
            .filter(c -> c.id.equals(characterId)).findFirst().orElse(null);
        if (character == null || character.house == null) return;
        records.edit(characterId).weaveGiven = true;
        // The weave is made from the house and its colour and given in the same way as the cloak.
        ItemStack weave = Garments.cynnCloak(character.house, character.houseColour());
        if (!player.m_150109_().m_36054_(weave)) player.m_36176_(weave, false);
        Npcs.say(player, "hearth", "npc.auren.hearth.weave", character.house.name);
    }

    /** " (the folk say &lt;name&gt;)" for the player's active character, or "" when unnamed. */
    public static String folkSuffix(MinecraftServer server, UUID player) {
        // Returns "" when there is no character data, no active character or no folk-name; a name
        // "Edric Ashford" gives " (the folk say Edric Ashford)".
        AurenCharacterData data = CharacterService.data();
        if (data == null) return "";
        Optional<String> id = data.activeCharacterId(player);
        if (id.isEmpty()) return "";
        return CensusRecords.get(server).find(id.get()).map(e -> e.folkName)
            .map(n -> " (the folk say " + n + ")").orElse("");
    }
}
