/*
 * Runs a two-step succession: ask checks the active character, finds a grown child through
 * reflected village methods and stores one Asked entry per player UUID. confirm checks that the
 * entry is still fresh, marks the player busy and sends the request over HTTP, then returns to the
 * server thread to act on the answer. A granted answer reaches done. done writes the heirloom
 * bundle into YrfeData.waiting under the heir's id and appends a ledger copy. It empties the
 * inventory slots only after a successful save, then removes the child from the village and
 * switches the player. onCharacterActive later delivers that bundle once and deletes it, and
 * onLogout clears both per-player maps.
 */
package xyz.fennerix.auren.yrfe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.census.CensusRecords;
import xyz.fennerix.auren.census.Hearth;
import xyz.fennerix.auren.census.Npcs;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.util.Chat;
import xyz.fennerix.auren.wede.Garments;

/**
 * The succession controller. Nothing here runs per tick: it runs when a player asks,
 * when a succession is granted, and when the character who inherits becomes active.
 *
 * <h2>The ceremony, in order</h2>
 * <ol>
 *   <li>{@link Yrfe#ask} remembers which grown child is named and the line they will carry.</li>
 *   <li>{@link Yrfe#confirm} sends the succession off and waits for the answer.</li>
 *   <li>Once granted, the heirlooms move into the record, the child is taken out of the village,
 *       and the player is switched to the heir.</li>
 * </ol>
 *
 * <p>The heirlooms live in the succession record until the heir becomes active, then they go
 * into their inventory and the record entry is deleted, so a second switch to the same character
 * finds nothing waiting.
 */
public final class Yrfe
{
    private Yrfe() {}

    /** Who has been asked what. Held until confirmed, or until the player logs out. */
    private record Asked(String childUuid, String childName, String line, int tick) {}

    /** A player can only have one succession open at a time. */
    private static final Map<UUID, Asked> asked = new HashMap<>();

    /** Guards against a second confirmation arriving while the first request is still open. */
    private static final Map<UUID, Boolean> busy = new HashMap<>();

    /** Looked up once; null when {@code auren_villagers} is absent or too old for children. */
    private static Method childrenOf;
    /**
     * Resolved in the same try block as childrenOf, and only used after villagers() has returned
     * true.
     */
    private static Method takeAsHeir;
    /**
     * Set on the first call whether or not the lookup works, so a failed lookup is never retried
     * and its warning is logged at most once.
     */
    private static boolean looked;

    // =================================================================================
    // Children - reached across the boundary with the village, not compiled against it

    private static boolean villagers()
    {
        if (!looked)
        {
            looked = true;
            // Class.forName is only attempted when the mod is reported loaded, so servers without
            // it skip reflection entirely.
            if (ModList.get().isLoaded("auren_villagers"))
                try
                {
                    Class<?> c = Class.forName("xyz.fennerix.villagers.life.Children");
                    childrenOf = c.getMethod("childrenOfCharacter", MinecraftServer.class, String.class);
                    takeAsHeir = c.getMethod("takeAsHeir", MinecraftServer.class, String.class, String.class);
                }
                catch (ReflectiveOperationException e)
                {
                    AurenMod.LOG.warn("Auren: auren-villagers is loaded but has no children " +
                        "(0.2.0 or later is needed); there can be no heirs");
                }
        }
        // Availability depends on childrenOf alone.
        return childrenOf != null;
    }

    /** The character's children, read from the village's own records. Each entry: uuid, name, a third field, stage. */
    public static List<String[]> children(MinecraftServer server, String characterId)
    {
        // Stays empty when the village methods are unavailable or the call fails, and callers
        // treat that the same as having no children.
        List<String[]> out = new ArrayList<>();
        if (!villagers()) return out;
        try
        {
            // Each string is pipe-delimited, and the limit of 4 keeps any further pipes in the
            // last field. For example "u1|Ana|x|grown" gives index 0 the uuid, 1 the name and 3
            // the stage, which are the indexes list and ask read.
            for (String s : (List<String>)childrenOf.invoke(null, server, characterId))
                out.add(s.split("\\|", 4));
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            // Exceptions thrown inside the village code arrive wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException, so they are
            // logged here instead of reaching the command.
            AurenMod.LOG.warn("Auren: could not ask auren-villagers for children", e);
        }
        return out;
    }

    // =================================================================================
    // Binding - marking a thing as something to pass on

    /** Marks the held item as an heirloom of the active character's House. */
    public static boolean bind(ServerPlayer player)
    {
        RosterCharacter c = active(player);
        ItemStack held = player.m_21205_();
        // The House is checked before the held item, so a character without a House gets this
        // message even when holding nothing.
        if (c == null || c.house == null)
        {
            Chat.tell(player, Chat.error("Only someone of a House has anything to hand down."));
            return false;
        }
        // Binding twice is refused, so an heirloom's recorded House and binder are never
        // overwritten.
        if (Heirlooms.is(held))
        {
            Chat.tell(player, Chat.error("That is an heirloom already."));
            return false;
        }
        if (Heirlooms.canBind(held) == false)
        {
            Chat.tell(player, Chat.error("Hold the one thing you mean to hand down: a cloak, a book, a blade."));
            return false;
        }
        // Writes the House name and the binding character's name onto the held stack through
        // Heirlooms.bind.
        Heirlooms.bind(held, c.house.name, c.name);
        Chat.tell(player, Chat.info(Component.m_237113_("It is ").m_7220_(Chat.coloured(c.house.name, c.houseColour()))
            .m_7220_(Component.m_237113_("'s now, and will remember who held it."))));
        return true;
    }

    /**
     * Looks up the active character id, then the roster entry with that id. Returns null when no
     * character is active or no entry matches, and every caller turns that into a refusal.
     */
    private static RosterCharacter active(ServerPlayer player)
    {
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        if (id.isEmpty()) return null;
        return RosterService.charactersOf(player.m_20148_()).stream()
            .filter(rc -> rc.id.equals(id.get())).findFirst().orElse(null);
    }

    // =================================================================================
    // Asking

    public static int list(ServerPlayer player)
    {
        RosterCharacter c = active(player);
        if (c == null) { Npcs.say(player, "clerk", "npc.auren.clerk.unnamed"); return 0; }
        List<String> grown = new ArrayList<>();
        List<String> young = new ArrayList<>();
        // Only the exact stage "grown" counts as a possible heir; every other stage lands in
        // young.
        for (String[] child : children(player.f_8924_, c.id))
            (child[3].equals("grown") ? grown : young).add(child[1]);
        // With no grown child, the clerk names the young ones if there are any, otherwise says
        // there are none.
        if (grown.isEmpty())
        {
            Npcs.say(player, "clerk", young.isEmpty() ? "npc.auren.clerk.heir.none" : "npc.auren.clerk.heir.young",
                String.join(", ", young));
            return 0;
        }
        Npcs.say(player, "clerk", "npc.auren.clerk.heir.list", String.join(", ", grown));
        player.m_213846_(Component.m_237113_("   ").m_7220_(Component
            .m_237110_("npc.auren.clerk.heir.how", c.name)
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)));
        // Returns the number of grown children, so 0 means no succession can be asked for yet.
        return grown.size();
    }

    /** Step one: remember which grown child is asked and the line they will carry; it must be confirmed within 1200 ticks. */
    public static boolean ask(ServerPlayer player, String childName, String line)
    {
        RosterCharacter c = active(player);
        if (c == null) { Npcs.say(player, "clerk", "npc.auren.clerk.unnamed"); return false; }
        if (c.house == null) { Npcs.say(player, "clerk", "npc.auren.clerk.heir.no_house"); return false; }

        // The name match ignores case, but the stage must be grown, so naming a young child falls
        // through to the list below.
        String[] child = children(player.f_8924_, c.id).stream()
            .filter(kid -> kid[1].equalsIgnoreCase(childName) && kid[3].equals("grown"))
            .findFirst().orElse(null);
        // An unknown or not-yet-grown name shows the choices again instead of an error.
        if (child == null) { list(player); return false; }

        // The line is trimmed and capped at 200 characters; a 250-character line keeps its first
        // 200.
        String trimmed = line.strip();
        if (trimmed.length() > 200) trimmed = trimmed.substring(0, 200);
        // Replaces any earlier ask by the same player, so only the latest child counts. The
        // current server tick is stored for the expiry check in confirm.
        asked.put(player.m_20148_(), new Asked(child[0], child[1], trimmed, player.f_8924_.m_129921_()));

        Npcs.say(player, "clerk", "npc.auren.clerk.heir.ask", c.name, child[1]);
        // Clicking this prompt runs /auren succeed confirm as the player.
        player.m_213846_(Component.m_237113_("   ").m_7220_(Component
            .m_237115_("npc.auren.clerk.heir.confirm")
            .m_130938_(s -> s.m_178520_(0xA8842C).m_131142_(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/auren succeed confirm")))));
        return true;
    }

    /** Step two: send the succession off and act on the answer. Nothing else has happened yet. */
    public static boolean confirm(ServerPlayer player)
    {
        UUID uuid = player.m_20148_();
        // The pending ask is removed before any check. Every early return below, including the
        // busy and stance checks, therefore needs a fresh ask before confirming again.
        Asked pending = asked.remove(uuid);
        // The character active at confirm time is the one the succession is filed for.
        RosterCharacter dead = active(player);
        // Expiry example: asked at tick 1000, a confirm at tick 2200 is still accepted and one at
        // tick 2201 is refused.
        if (pending == null || dead == null || player.f_8924_.m_129921_() - pending.tick() > 1200)
        {
            Npcs.say(player, "clerk", "npc.auren.clerk.heir.nothing_asked");
            return false;
        }
        // If a request is already in flight, a second confirm returns without a message.
        if (Boolean.TRUE.equals(busy.get(uuid))) return false;
        // Besides these state checks, only the player's own inventory menu may be open, with
        // nothing on its cursor. This keeps items from being mid-move when done later reads the
        // inventory.
        if (!player.m_6084_() || player.m_5803_() || player.m_20159_()
            || player.f_36096_ != player.f_36095_ || !player.f_36095_.m_142621_().m_41619_())
        {
            Chat.tell(player, Chat.error("Stand free, with your hands empty of anything half-held, and ask again."));
            return false;
        }
        // Set only after every check passes. It is cleared on the server thread when the answer
        // arrives, or on logout.
        busy.put(uuid, true);

        MinecraftServer server = player.f_8924_;
        // The HTTP answer arrives off the server thread, so all work touching players or saved
        // data is handed back through onServerThread.
        AurenHttp.succession(uuid, dead.id, pending.childName(), pending.line()).thenAccept(result ->
            AurenServer.onServerThread(server, () ->
        {
            busy.remove(uuid);
            // Looked up again because the player may have logged out while waiting; p is then
            // null.
            ServerPlayer p = server.m_6846_().m_11259_(uuid);
            // A refusal shows its reason, or the error text when no reason was given.
            if (result instanceof ApiResult.Refused<ApiModels.SuccessionResponse> refused)
            {
                if (p != null) Npcs.say(p, "clerk", "npc.auren.clerk.heir.refused",
                    refused.reason() == null ? refused.error() : refused.reason());
                return;
            }
            // Success needs an Ok result with a heir id. done runs even when the asker is now
            // offline.
            if (result instanceof ApiResult.Ok<ApiModels.SuccessionResponse> ok
                && ok.body().heirId != null)
            {
                done(server, uuid, dead, pending, ok.body().heirId, ok.body().successions, true);
            }
            else if (p != null) Npcs.say(p, "clerk", "npc.auren.clerk.heir.unreachable");
        }));
        // True only means the request was sent, not that it was granted.
        return true;
    }

    /** Carries out a granted succession for the given heir. */
    public static void succeeded(MinecraftServer server, UUID asker, RosterCharacter dead,
            String heirId, String heirName, String line, int successions, boolean callerIsAsker)
    {
        // The empty child uuid makes done skip removing a child from the village. The tick field
        // is not read by done.
        Asked a = new Asked("", heirName, line, server.m_129921_());
        done(server, asker, dead, a, heirId, successions, callerIsAsker);
    }

    private static void done(MinecraftServer server, UUID askerUuid, RosterCharacter dead,
            Asked pending, String heirId, int successions, boolean callerIsAsker)
    {
        AurenMod.LOG.info("Auren: succession: {} ({}) of {} is dead; {} ({}) is heir; the House has {} succession(s)",
            dead.name, dead.id, dead.houseName(), pending.childName(), heirId, successions);

        YrfeData data = YrfeData.get(server);
        // Null when the asker is offline. In that case no position or items are recorded and
        // nobody is switched.
        ServerPlayer player = server.m_6846_().m_11259_(askerUuid);

        // ---- The heirlooms, into the record. Ownership moves here ----------------
        CompoundTag waiting = new CompoundTag();
        waiting.m_128359_("deadId", dead.id);
        waiting.m_128359_("deadName", dead.name);
        waiting.m_128359_("house", dead.houseName());
        waiting.m_128405_("colour", dead.houseColour());
        waiting.m_128359_("line", pending.line());
        waiting.m_128359_("heirName", pending.childName());
        // Stores the world day: game time 50000 divided by 24000 gives day 2.
        waiting.m_128356_("day", server.m_129783_().m_46468_() / 24000L);
        ListTag items = new ListTag();
        if (player != null)
        {
            waiting.m_128347_("x", player.m_20185_());
            waiting.m_128347_("y", player.m_20186_());
            waiting.m_128347_("z", player.m_20189_());
            waiting.m_128359_("dim", player.m_9236_().m_46472_().m_135782_().toString());
            Inventory inv = player.m_150109_();
            // Only heirloom stacks are serialized, checked across every slot index the inventory
            // reports.
            for (int i = 0; i < inv.m_6643_(); i++)
                if (Heirlooms.is(inv.m_8020_(i)))
                    items.add(inv.m_8020_(i).m_41739_(new CompoundTag()));
        }
        waiting.m_128365_("items", items);
        // A second grant for the same heir id replaces any bundle still waiting for them.
        data.waiting.put(heirId, waiting);

        // A copy, kept in the ledger without the items; `waiting` is removed when the heir arrives.
        CompoundTag record = waiting.m_6426_();
        record.m_128473_("items");
        record.m_128359_("heirId", heirId);
        // The count comes from the serialized list, so it records what was found whatever the save
        // outcome.
        record.m_128405_("heirlooms", items.size());
        data.successions.add(record);

        // Slots are cleared only after saveNow reports that the record holding the items was
        // written.
        if (data.saveNow(server))
        {
            if (player != null)
            {
                Inventory inv = player.m_150109_();
                for (int i = 0; i < inv.m_6643_(); i++)
                    if (Heirlooms.is(inv.m_8020_(i))) inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        else
        {
            // The record is not going to survive a crash, so the heirlooms are not moved - they
            // stay in the dead character's own saved inventory.
            waiting.m_128365_("items", new ListTag());
            AurenMod.LOG.error("Auren: the inheritance record could not be written; {}'s heirlooms stay in their own saved inventory", dead.name);
        }

        // ---- The child is out of the village --------------------------------------
        if (villagers() && !pending.childUuid().isEmpty()) try
        {
            // Removes the child from the village records using the dead character's id and the
            // child's uuid. A failure is only logged, and the succession stands.
            takeAsHeir.invoke(null, server, dead.id, pending.childUuid());
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            AurenMod.LOG.warn("Auren: could not take the child out of the village", e);
        }

        // Everything after this needs the asker online.
        if (player == null) return;
        Npcs.say(player, "clerk", "npc.auren.clerk.heir.done", dead.name, pending.childName());

        // ---- The heir takes the seat ----------------------------------------------
        RosterService.refresh(player, () ->
        {
            // Looked up again inside the refresh callback, because the player may leave before the
            // refresh completes.
            ServerPlayer p = server.m_6846_().m_11259_(askerUuid);
            if (p == null) return;
            // When the caller is not the asker, only the refreshed roster is pushed and the player
            // stays on their current character.
            if (!callerIsAsker) { AurenNetwork.pushRoster(p, true); return; }
            // If the automatic switch fails, the player is told the command to use; the bundle
            // keeps waiting under heirId until then.
            if (!CharacterService.switchTo(p, heirId, true))
                Chat.tell(p, Chat.info("When you are ready, take up " + pending.childName()
                    + ": /auren switch " + pending.childName()));
        });
    }

    // =================================================================================
    // The heir's arrival

    /**
     * Deposits the waiting inheritance into the now-active character and gives the grave marker.
     */
    public static void onCharacterActive(ServerPlayer player, String characterId)
    {
        YrfeData data = YrfeData.get(player.f_8924_);
        CompoundTag waiting = data.waiting.get(characterId);
        // Returns early for any character with no bundle waiting.
        if (waiting == null) return;

        // Back to where the dead character stood, if that was in the overworld.
        if (waiting.m_128441_("x") && Level.f_46428_.m_135782_().toString().equals(waiting.m_128461_("dim")))
            player.m_8999_(player.f_8924_.m_129783_(), waiting.m_128459_("x"), waiting.m_128459_("y"),
                waiting.m_128459_("z"), player.m_146908_(), player.m_146909_());

        // This census name is written onto each heirloom as its new holder.
        String heir = Hearth.censusName(player);
        // Type 10 selects compound entries. When saving failed, the list is empty, so no heirlooms
        // arrive but the cloak and grave marker still do.
        ListTag items = waiting.m_128437_("items", 10);
        for (Tag t : items)
        {
            // Stacks that load as empty are skipped.
            ItemStack stack = ItemStack.m_41712_((CompoundTag)t);
            if (stack.m_41619_()) continue;
            // Records the line and the new holder on the heirloom.
            Heirlooms.passOn(stack, waiting.m_128461_("line"), heir);
            give(player, stack);
        }

        // An heir who has not yet had the House cloak gets one now.
        RosterCharacter c = active(player);
        // The weaveGiven flag on the census entry makes the House cloak a one-time gift per
        // character, even across several inheritances.
        CensusRecords records = CensusRecords.get(player.f_8924_);
        if (c != null && c.house != null
            && !records.find(characterId).map(e -> e.weaveGiven).orElse(false))
        {
            // The flag is set before the cloak is given.
            records.edit(characterId).weaveGiven = true;
            give(player, Garments.cynnCloak(c.house, c.houseColour()));
        }

        // A grave marker for the dead.
        give(player, GraveMarkerBlock.marker(
            waiting.m_128461_("deadName"), waiting.m_128461_("house"),
            waiting.m_128461_("line"), waiting.m_128454_("day"), waiting.m_128461_("deadId")));

        // The bundle is removed and the data marked dirty only after every gift is handed out.
        // Writing is left to the normal save rather than saveNow.
        data.waiting.remove(characterId);
        data.m_77762_();

        // waiting is still the local reference, so its items can be counted after it leaves the
        // map.
        AurenMod.LOG.info("Auren: {} ({}) has come into what {} left: {} heirloom(s)",
            heir, characterId, waiting.m_128461_("deadName"), waiting.m_128437_("items", 10).size());
    }

    private static void give(ServerPlayer player, ItemStack stack)
    {
        // Tries the inventory first and calls m_36176_ only when the stack does not fit.
        if (player.m_150109_().m_36054_(stack)) return;
        player.m_36176_(stack, false);
    }

    public static void onLogout(ServerPlayer player)
    {
        // Clears both maps, so a stale ask cannot be confirmed after reconnecting and a new
        // session does not start marked busy.
        asked.remove(player.m_20148_());
        busy.remove(player.m_20148_());
    }

    // =================================================================================
    // Summary of the record

    public static List<String> describe(MinecraftServer server)
    {
        YrfeData data = YrfeData.get(server);
        List<String> out = new ArrayList<>();
        // The header counts ledger entries, waiting bundles and graves, for example "3
        // succession(s), 1 inheritance(s) waiting, 0 grave(s)".
        out.add(data.successions.size() + " succession(s), "
            + data.waiting.size() + " inheritance(s) waiting, "
            + data.graves.size() + " grave(s)");
        // One line per ledger entry, built from the fields that done writes.
        for (CompoundTag s : data.successions)
            out.add("  day " + s.m_128454_("day") + ": " + s.m_128461_("deadName") + " of " + s.m_128461_("house")
                + " → " + s.m_128461_("heirName") + " (" + s.m_128461_("heirId") + "), "
                + s.m_128451_("heirlooms") + " heirloom(s): " + s.m_128461_("line"));
        // Graves come out in HashMap order, so their order is not stable.
        data.graves.forEach((pos, g) -> out.add("  grave of " + g.m_128461_("name") + " at " + pos.m_123344_()));
        return out;
    }
}
