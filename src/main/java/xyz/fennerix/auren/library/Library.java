/*
 * Loads volume and shelf definitions from two JSON resources into static maps, then serves
 * librarian interactions built on them. A player near a tagged librarian is matched to that
 * librarian's shelf through his entity tags. The menu offers clickable commands that lead to
 * catalogue() or copy(). copy() checks LibraryLog so each player gets a given volume at most once
 * per UTC day. The static maps are empty until load() runs, so every lookup before then finds
 * nothing and shelfOf() returns its built-in fallback shelf.
 */
package xyz.fennerix.auren.library;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.census.Npcs;

/**
 * The library: the volumes loaded from data, the shelves librarians keep, and the copies and
 * catalogue they hand out to players.
 */
public final class Library
{
    /** The tag that marks a librarian, and the tag prefix that names the shelf he keeps. */
    public static final String ROLE     = "auren_librarian";
    /**
     * A tag such as "auren_shelf_crown" names shelf id "crown"; shelfOf() strips this prefix and
     * looks up the remainder.
     */
    public static final String SHELF_TAG = "auren_shelf_";

    /** Patchouli book id of the catalogue, and the NBT key stamped on handed-out copies. */
    public static final String BOOK    = "auren:library";
    /**
     * copyStack() writes the volume id under this key on every copy it builds.
     */
    public static final String NBT_KEY = "auren_library";

    /** The shelf a librarian falls back to when he carries no known shelf tag. */
    public static final String DEFAULT_SHELF = "folk";

    /**
     * Used to grow the player's bounding box by this many blocks on every side, so the search
     * region is a box, not a sphere.
     */
    private static final double NEAR = 8.0;

    private Library()
    {}

    /** One volume: its ids, titles, link to the full text, and the pages of a copy. */
    public record Volume(
        String id,
        int number,
        String roman,
        String title,
        String fullTitle,
        String url,
        List<String> pages
    ) {
    }

    /** A shelf: its name, the voice its librarian speaks in, who signs the copies, and the volumes it keeps. */
    public record Shelf(
        String id,
        String name,
        String voice,
        String copiedBy,
        List<String> volumes
    ) {
    }

    /**
     * Both maps are replaced whole by load() rather than mutated, and start as empty immutable
     * maps.
     */
    private static Map<String, Volume> volumes = Map.of();
    private static Map<String, Shelf> shelves  = Map.of();

    /** When set on a librarian, the library does not answer clicks on him. */
    public static final String OWN_DIALOG = "auren_library_dialog";

    /** Load the volumes and the shelves from the server's resources. */
    public static void load(MinecraftServer server)
    {
        // Insertion order is file order, so ids() lists volumes as the file does; a duplicate id
        // overwrites the earlier entry's value but keeps its original position.
        Map<String, Volume> vs = new LinkedHashMap<>();
        Map<String, Shelf> ss  = new LinkedHashMap<>();

        // A missing or unreadable file yields nothing here; a malformed entry instead throws out
        // of load() before the swap below, leaving the previously loaded maps in use.
        read(server, "library/manuscripts.json").ifPresent(root -> {
            for (JsonElement e : root.getAsJsonArray("volumes"))
            {
                JsonObject o = e.getAsJsonObject();
                List<String> pages = new ArrayList<>();
                for (JsonElement p : o.getAsJsonArray("pages"))
                {
                    pages.add(p.getAsString());
                }
                Volume v = new Volume(
                    o.get("id").getAsString(), o.get("number").getAsInt(),
                    o.get("roman").getAsString(), o.get("title").getAsString(),
                    o.get("fullTitle").getAsString(), o.get("url").getAsString(),
                    List.copyOf(pages));
                vs.put(v.id(), v);
            }
        });

        read(server, "library/shelves.json").ifPresent(root -> {
            for (JsonElement e : root.getAsJsonArray("shelves"))
            {
                JsonObject o = e.getAsJsonObject();
                List<String> held = new ArrayList<>();
                for (JsonElement x : o.getAsJsonArray("volumes"))
                {
                    held.add(x.getAsString());
                }
                Shelf s = new Shelf(o.get("id").getAsString(), o.get("name").getAsString(),
                        o.get("voice").getAsString(), o.get("copied_by").getAsString(),
                        List.copyOf(held));
                ss.put(s.id(), s);
            }
        });

        // Both maps are published only after both files are read, so callers never see volumes
        // from a new load paired with shelves from an old one.
        volumes = Collections.unmodifiableMap(vs);
        shelves = Collections.unmodifiableMap(ss);
        AurenMod.LOG.info("Auren library: {} volumes on {} shelves", vs.size(), ss.size());
    }

    private static Optional<JsonObject> read(MinecraftServer server, String path)
    {
        ResourceLocation at = new ResourceLocation("auren", path);
        // The flatMap gives empty with no warning when the resource is absent; when it exists but
        // fails to open or parse, the failure is logged and empty is returned too.
        return server.m_177941_().m_213713_(at).flatMap(r -> {
            try (Reader in = r.m_215508_())
            {
                return Optional.of(JsonParser.parseReader(in).getAsJsonObject());
            }
            catch (Exception ex)
            {
                AurenMod.LOG.warn("Auren library: cannot read {}: {}", at, ex.toString());
                return Optional.empty();
            }
        });
    }

    public static Map<String, Volume> volumes()
    {
        return volumes;
    }

    public static Optional<Volume> volume(String id)
    {
        // Unknown ids, and any id before load() has run, give empty.
        return Optional.ofNullable(volumes.get(id));
    }

    /** The nearest librarian within reach of the player, if any. */
    public static Optional<Entity> librarian(ServerPlayer player)
    {
        // Only entities whose tags contain ROLE are kept, and the one with the smallest distance
        // to the player wins; an empty list gives empty.
        AABB box = player.m_20191_().m_82400_(NEAR);
        return player.m_9236_().m_6249_(player, box, e -> e.m_19880_().contains(ROLE))
            .stream()
            .min(Comparator.comparingDouble(e -> e.m_20280_(player)));
    }

    /** The shelf this librarian keeps: his own {@code auren_shelf_<id>} tag, else the default shelf. */
    public static Shelf shelfOf(Entity librarian)
    {
        // The first tag that names a loaded shelf wins; prefixed tags naming unknown shelves are
        // skipped and the search goes on.
        for (String tag : librarian.m_19880_())
        {
            if (tag.startsWith(SHELF_TAG))
            {
                String part = tag.substring(SHELF_TAG.length());
                if (shelves.containsKey(part))
                {
                    return shelves.get(part);
                }
            }
        }
        // If "folk" itself was not loaded, a stand-alone shelf with no volumes is built, so the
        // menu then shows only the catalogue button.
        Shelf fallback = shelves.get(DEFAULT_SHELF);
        return fallback != null ? fallback
            : new Shelf(DEFAULT_SHELF, "A library", "folk", "a copyist", List.of());
    }

    /** Whether the library handles clicks on this entity; not when it carries {@link #OWN_DIALOG}. */
    public static boolean answersClicks(Entity e)
    {
        return !e.m_19880_().contains(OWN_DIALOG);
    }

    /** A librarian answers in the voice of his shelf; unknown voices fall back to folk. */
    private static void say(ServerPlayer player, Shelf shelf, String what, Object... args)
    {
        // Voices are narrowed to three keys; a shelf voice of "guild" speaks as "folk".
        String voice = switch (shelf.voice())
        {
            case "crown"   -> "crown";
            case "isles"   -> "isles";
            default        -> "folk";
        };
        // For the folk voice and "greet", this passes "librarian.folk" and
        // "npc.auren.librarian.folk.greet", with the args forwarded unchanged.
        Npcs.say(player, "librarian." + voice, "npc.auren.librarian." + voice + "." + what, args);
    }

    // --- Menu ------------------------------------------------------------------------------------

    public static void menu(ServerPlayer player, Entity librarian)
    {
        Shelf shelf = shelfOf(librarian);

        say(player, shelf, "greet", player.m_5446_().getString());

        // The header line carries the shelf name and a button that runs the catalogue command as
        // the player.
        player.m_213846_(Component.m_237113_("   " + shelf.name() + ". ").m_130940_(ChatFormatting.GRAY)
            .m_7220_(button("[The catalogue]", "/auren library catalogue", "Ask for the Library's catalogue")));

        // Rows follow the shelf's own list order; ids the shelf lists but the loaded volumes lack
        // are skipped silently.
        for (String id : shelf.volumes())
        {
            volume(id).ifPresent(v -> player.m_213846_(
                Component.m_237113_("   ")
                    .m_7220_(button("[Copy]", "/auren library copy " + v.id(), "Ask for a copy of " + v.fullTitle()))
                    .m_7220_(Component.m_237113_(" " + v.roman() + ". " + v.fullTitle() + " ")
                        .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(link("[read it whole]", v.url()))));
        }
    }

    private static MutableComponent button(String text, String command, String hover)
    {
        // Clicking runs the command as the clicking player; the hover text explains it.
        return Component.m_237113_(text).m_130938_(s -> s
            .m_131140_(ChatFormatting.GOLD)
            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }

    private static MutableComponent link(String text, String url)
    {
        return Component.m_237113_(text).m_130938_(s -> s
            .m_131140_(ChatFormatting.AQUA)
            .m_131162_(true)
            .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                Component.m_237113_(url.replace("https://", "")))));
    }

    // --- Catalogue ---------------------------------------------------------------------------------

    public static boolean catalogue(ServerPlayer player, Shelf shelf)
    {
        // This check comes first, so a player who already holds a catalogue is told so even when
        // Patchouli is absent.
        if (hasCatalogue(player))
        {
            say(player, shelf, "has_catalogue");
            return false;
        }

        // The catalogue is a Patchouli guide book; without Patchouli there is nothing to hand out.
        ItemStack book = catalogueStack();
        // Returns false without any librarian line, so the player gets no reply in this case.
        if (book.m_41619_())
        {
            return false;
        }

        // When the inventory does not take the stack, it goes to m_36176_ instead; the same
        // pattern is used for copies.
        if (!player.m_150109_().m_36054_(book))
        {
            player.m_36176_(book, false);
        }
        say(player, shelf, "catalogue");
        return true;
    }

    public static ItemStack catalogueStack()
    {
        Item patchouli = ForgeRegistries.ITEMS.getValue(
            new ResourceLocation("patchouli", "guide_book"));
        // Both a null lookup and the Items.f_41852_ default are treated as Patchouli being absent.
        if (patchouli == null || patchouli == Items.f_41852_)
        {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(patchouli);
        // This tag string is what hasCatalogue() compares against BOOK.
        stack.m_41784_().m_128359_("patchouli:book", BOOK);
        return stack;
    }

    private static boolean hasCatalogue(ServerPlayer player)
    {
        // Only stacks that have a tag whose "patchouli:book" entry equals BOOK count; any other
        // guide book does not.
        for (ItemStack s : player.m_150109_().f_35974_)
        {
            if (s.m_41782_() && BOOK.equals(s.m_41783_().m_128461_("patchouli:book")))
            {
                return true;
            }
        }
        return false;
    }

    // --- Copy ----------------------------------------------------------------------------------------

    public enum Copy { GIVEN, NOT_KEPT, TODAY, UNKNOWN }

    /**
     * Hand the player a copy of {@code id}, if this shelf keeps it and the player has not had it
     * today (UTC).
     */
    public static Copy copy(ServerPlayer player, Shelf shelf, String id)
    {
        // Checks run in a fixed order: unknown id, then not kept on this shelf, then already given
        // today; the log is touched only once the first two pass.
        Volume v = volumes.get(id);
        if (v == null)
        {
            say(player, shelf, "unknown");
            return Copy.UNKNOWN;
        }
        if (!shelf.volumes().contains(id))
        {
            say(player, shelf, "not_kept", v.fullTitle());
            return Copy.NOT_KEPT;
        }

        LibraryLog log = LibraryLog.get(player.f_8924_);
        // Days are UTC epoch days. If the last copy was on day 100, a request on day 100 returns
        // TODAY, and one on day 101 succeeds. A player never logged reads Long.MIN_VALUE and
        // always passes.
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (log.last(player.m_20148_(), id) >= today)
        {
            say(player, shelf, "today");
            return Copy.TODAY;
        }

        ItemStack book = copyStack(v, shelf.copiedBy(), 1);
        if (!player.m_150109_().m_36054_(book))
        {
            player.m_36176_(book, false);
        }
        // The day is recorded after the book is given or dropped, so either way it counts toward
        // today's limit.
        log.mark(player.m_20148_(), id, today);
        say(player, shelf, "copied", v.fullTitle());
        return Copy.GIVEN;
    }

    /** A written book holding the volume's pages, signed by {@code copiedBy}; generation is clamped to 0..2. */
    public static ItemStack copyStack(Volume v, String copiedBy, int generation)
    {
        // Builds a written book with title, author, generation, pages and the NBT_KEY volume id.
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", v.title());
        tag.m_128359_("author", copiedBy);
        // Clamped into 0..2: a generation of 5 is stored as 2 and -1 as 0.
        tag.m_128405_("generation", Math.max(0, Math.min(2, generation)));
        tag.m_128379_("resolved", true);

        ListTag pages = new ListTag();
        for (String p : v.pages())
        {
            // Each page string from the JSON is stored as it is, with no conversion.
            pages.add(StringTag.m_129297_(p));
        }
        tag.m_128365_("pages", pages);
        tag.m_128359_(NBT_KEY, v.id());
        return stack;
    }

    // --- Read ------------------------------------------------------------------------------------------

    public static void read(ServerPlayer player, String id)
    {
        // Sends the volume's title line with a link, or a red "No such book." for an unknown id.
        volume(id).ifPresentOrElse(
            v -> player.m_213846_(
                Component.m_237113_(v.roman() + ". " + v.fullTitle() + ": ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(link("read it whole", v.url()))),
            () -> player.m_213846_(Component.m_237113_("No such book.").m_130940_(ChatFormatting.RED)));
    }

    public static List<String> ids()
    {
        // Returns a snapshot in load order that later loads do not change.
        return List.copyOf(volumes.keySet());
    }

    public static Map<String, Shelf> shelves()
    {
        // Returns the current unmodifiable map; a later load() replaces it rather than changing
        // it.
        return shelves;
    }
}
