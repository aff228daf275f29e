/*
 * Serves the three workstation actions. Each entry point checks the feature toggle and that the
 * player stands by the right block, takes its cost, updates the player's or the House's saved tag
 * state, then reopens the station screen by sending a packet. Desk copying is spread over time:
 * copy only checks for paper and ink and records a pending entry, tick later releases it, and
 * complete pays the cost and hands over the page. The two pending maps are keyed by player id and
 * are always cleared together. Library books live in world state under the House id, and claimFor
 * can run with no player present.
 */
package xyz.fennerix.wending;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.wending.core.FormulaSpec;

/**
 * Server rules for the three workstations: the Scribe's Desk (book copying),
 * the Library (a House's shared shelves), and the Artificer's Bench (Brasswork
 * fitting and repair).
 */
public final class Stations {
    /** uuid → [readyAtTick, deskPos]. Released by {@link #tick} at the station. */
    private static final Map<UUID, long[]> copying = new HashMap<>();
    /**
     * Formula id of each pending copy, kept beside copying under the same key; tick drops the
     * entry from both maps when either side is missing.
     */
    private static final Map<UUID, String> copyingFormula = new HashMap<>();
    /**
     * Copy time in seconds; copy turns it into ticks at 20 per second, so a copy is ready 80 ticks
     * after it starts.
     */
    public static final int COPY_SECONDS = 4;

    // — opening screens —

    public static void open(ServerPlayer p, String screen, BlockPos pos) {
        // The screen packet always carries the screen name, the character id and the station
        // position packed into a long, plus one payload chosen by screen below.
        CompoundTag pak = new CompoundTag();
        pak.m_128359_("screen", screen);
        pak.m_128359_("character", Mana.id(p));
        pak.m_128356_("station", pos.m_121878_());
        switch (screen) {
            case "desk" -> pak.m_128365_("book", Book.describe(p));
            case "library" -> {
                pak.m_128365_("library", library(p).m_6426_());
                // Players without a House get an empty library tag from library, with member set
                // to false.
                pak.m_128379_("member", AurenApi.houseId(p) != null);
            }
            // The Brasswork payload is a copy of the player's brasswork subtag, which holds the
            // value of each fitted limb as written by fit and repair.
            case "artificer" -> pak.m_128365_("brasswork", Mana.state(p).m_128469_("brasswork").m_6426_());
            // Any other screen name throws before a packet is sent.
            default -> throw new IllegalArgumentException("Unknown station");
        }
        Network.send(p, pak);
    }

    // — the Desk —

    public static void copy(ServerPlayer p, BlockPos desk, String formula) {
        // Checks run in order: feature toggle, standing at a scribe desk, formula known and
        // defined, forbidden formulas allowed, cost present; the first failure throws with a
        // message for the player.
        if (!Config.on("scribe")) throw new IllegalArgumentException("The desk is not in use.");
        near(p, desk, AwakeningContent.SCRIBE_DESK.get());
        CompoundTag pd = Mana.state(p);
        if (!Formulas.known(pd).contains(formula) || Formulas.get(formula) == null)
            throw new IllegalArgumentException("You cannot copy what is not in your book.");
        if (Formulas.get(formula).forbidden() && !Config.on("forbidden"))
            throw new IllegalArgumentException("Your hand will not write it.");
        // This only checks for the paper and ink; nothing is taken until complete, so a spoiled or
        // abandoned copy costs nothing.
        requireCost(p);
        // A fixed-time copy: the player stands at the desk for the time, then
        // takes the page. Leaving the desk spoils it.
        copying.put(p.m_20148_(), new long[] {
                p.f_8924_.m_129921_() + COPY_SECONDS * 20L, desk.m_121878_() });
        // A second copy call before the first finishes overwrites both entries, restarting the
        // timer with the new formula.
        copyingFormula.put(p.m_20148_(), formula);
        Effects.performance(p, "book");
        p.m_284548_().m_5594_(null, desk,
                Sounds.QUILL.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
        p.m_5661_(Component.m_237110_("auren_wending.desk.copying",
                Book.title(formula)), true);
    }

    /**
     * Throws unless the inventory holds at least one of each cost item; it takes nothing.
     */
    static void requireCost(ServerPlayer p) {
        if (!p.m_150109_().m_36063_(new ItemStack(Items.f_42516_))
                || !p.m_150109_().m_36063_(new ItemStack(Items.f_42532_)))
            throw new IllegalArgumentException("Copying takes a sheet of paper and an ink sac.");
    }

    /**
     * Takes one item from the first slot that holds each cost item, in list order, and throws if
     * no slot is found, so callers run requireCost first.
     */
    static void payCost(ServerPlayer p) {
        for (Item it : List.of(Items.f_42516_, Items.f_42532_)) {
            int s = p.m_150109_().m_36030_(new ItemStack(it));
            if (s < 0) throw new IllegalArgumentException("Copying takes a sheet of paper and an ink sac.");
            p.m_150109_().m_8020_(s).m_41774_(1);
        }
    }

    /** Releases finished copies. A player who wanders off the desk spoils the copy. */
    public static void tick(MinecraftServer server) {
        // Quick exit for the usual case, when no copy is pending.
        if (copying.isEmpty()) return;
        // Entries are removed through the iterator so the map can change while it is walked;
        // copyingFormula is cleared by key alongside.
        Iterator<Map.Entry<UUID, long[]>> it = copying.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            String formula = copyingFormula.get(e.getKey());
            // A player no longer on the server, or a copy without its formula, is dropped quietly
            // with no message and no cost.
            if (p == null || formula == null) { it.remove(); copyingFormula.remove(e.getKey()); continue; }
            BlockPos desk = BlockPos.m_122022_(e.getValue()[1]);
            // Squared distance from the desk centre: more than 9 means more than 3 blocks away.
            // The distance check runs before the time check, so stepping off even on the last tick
            // spoils the copy.
            if (p.m_20238_(desk.m_252807_()) > 9) {
                p.m_5661_(Component.m_237115_("auren_wending.desk.spoiled"), true);
                it.remove(); copyingFormula.remove(e.getKey());
                continue;
            }
            // Not ready yet, so the entry stays for a later tick. For example, a copy started at
            // tick 1000 is ready at 1080, so ticks 1000 to 1079 skip here.
            if (server.m_129921_() < e.getValue()[0]) continue;
            // The entry is removed before complete runs, so a failing complete cannot leave the
            // copy pending.
            it.remove(); copyingFormula.remove(e.getKey());
            complete(p, formula);
        }
    }

    /**
     * Pays the cost only now; if the paper or ink is gone, requireCost throws before anything is
     * taken and the catch shows its message instead of giving a page.
     */
    static void complete(ServerPlayer p, String formula) {
        try {
            requireCost(p);
            payCost(p);
            CompoundTag pd = Mana.state(p);
            // The page comes out smudged when the formula is already smudged in the player's book,
            // or when a random roll between 0 and 1 falls below the configured copy error chance.
            boolean smudged = Formulas.smudged(pd, formula)
                    || p.m_217043_().m_188500_() < Config.COPY_ERROR.get();
            FormulaSpec f = Formulas.get(formula);
            // Licensed needs both a licensed formula and the player's licence flag.
            boolean licensed = f.licensed() && pd.m_128471_("licence");
            RosterCharacter c = AurenApi.character(p);
            // The page carries the character's name, or an empty string when there is no roster
            // character.
            ItemStack page = PageItem.page(formula, smudged, licensed, c == null ? "" : c.name);
            // If the inventory cannot take the page, it is dropped at the player instead.
            if (!p.m_150109_().m_36054_(page)) p.m_36176_(page, false);
            p.m_5661_(Component.m_237110_(
                    smudged ? "auren_wending.desk.smudged" : "auren_wending.desk.done",
                    Book.title(formula)), true);
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException becomes a player message; other exceptions reach the
            // caller.
            p.m_5661_(Component.m_237113_(ex.getMessage()), true);
        }
    }

    /** Finishes a pending copy at once. */
    public static void finishNow(ServerPlayer p) {
        // Skips both the timer and the distance check; removing the entries first keeps tick from
        // completing the same copy a second time.
        String f = copyingFormula.remove(p.m_20148_());
        copying.remove(p.m_20148_());
        // With nothing pending this does nothing.
        if (f != null) complete(p, f);
    }

    /**
     * Drops any pending copy for a leaving player, so it is neither paid for nor delivered.
     */
    public static void logout(UUID id) { copying.remove(id); copyingFormula.remove(id); }

    // — the Library —

    /** The library belongs to a House; without one it is empty. */
    static CompoundTag library(ServerPlayer p) {
        // The House id keys this House's shelf inside the world-level libraries tag.
        String house = AurenApi.houseId(p);
        // This fresh tag is stored nowhere, so changes made to it are lost.
        if (house == null) return new CompoundTag();
        // For a House with no shelf yet, this yields a new tag that stays out of the world tag
        // until putLibrary stores it.
        return State.get(p.f_8924_).world("libraries").m_128469_(house);
    }

    static void putLibrary(ServerPlayer p, CompoundTag lib) {
        String house = AurenApi.houseId(p);
        CompoundTag libs = State.get(p.f_8924_).world("libraries");
        libs.m_128365_(house, lib);
        // Marks the world state dirty after storing the tag under the House id, so it gets saved.
        State.get(p.f_8924_).m_77762_();
    }

    /**
     * Bind the Wender's book to the library. The shelf holds only formula
     * names. Smudged pages and margins are not bound.
     */
    public static void deposit(ServerPlayer p, BlockPos lectern) {
        if (!Config.on("library")) throw new IllegalArgumentException("The library is shut.");
        near(p, lectern, AwakeningContent.LIBRARY.get());
        String house = AurenApi.houseId(p);
        if (house == null) throw new IllegalArgumentException("Only a House keeps a library.");
        // Checks for one sheet of paper and one ink sac for the binding.
        requireCost(p);
        CompoundTag pd = Mana.state(p);
        CompoundTag lib = library(p);
        // Type 10 reads the list as compound tags; each book is one compound with owner, title,
        // formulas and bound.
        ListTag books = lib.m_128437_("books", 10);
        CompoundTag mine = null;
        // Each character has at most one book: if a book with this character id exists, it is
        // rebound in place, and the loop keeps the last match.
        for (int i = 0; i < books.size(); i++)
            if (books.m_128728_(i).m_128461_("owner").equals(Mana.id(p))) mine = books.m_128728_(i);
        if (mine == null) {
            // The 64-book cap applies only when adding a new book; rebinding an existing book is
            // never blocked by it.
            if (books.size() >= 64) throw new IllegalArgumentException("The library shelves are full.");
            mine = new CompoundTag();
            books.add(mine);
        }
        payCost(p);
        RosterCharacter c = AurenApi.character(p);
        mine.m_128359_("owner", Mana.id(p));
        mine.m_128359_("title", c == null ? "A Wender's book" : c.name);
        ListTag list = new ListTag();
        // Only defined formulas are bound, skipping margins formulas and any the player has
        // smudged; the list is rebuilt each time, so formulas no longer in the book drop off the
        // shelf.
        for (String id : State.strings(pd, "formulas")) {
            FormulaSpec f = Formulas.get(id);
            if (f != null && !f.margins() && !Formulas.smudged(pd, id))
                list.add(StringTag.m_129297_(id));
        }
        mine.m_128365_("formulas", list);
        // Wall-clock milliseconds of the binding, unlike the game tick times the desk uses.
        mine.m_128356_("bound", System.currentTimeMillis());
        // The list is written back because a list read from a tag without that key is not attached
        // to the tag.
        lib.m_128365_("books", books);
        putLibrary(p, lib);
        // Reopens the library screen so the player sees the updated shelf.
        open(p, "library", lectern);
    }

    /** Read a page from a shelved book into your own; costs paper and ink. */
    public static void read(ServerPlayer p, BlockPos lectern, String arg) {
        if (!Config.on("library")) throw new IllegalArgumentException("The library is shut.");
        near(p, lectern, AwakeningContent.LIBRARY.get());
        // arg is the book index and the formula id joined by a bar; for example "2|x" reads
        // formula x from the third book. A wrong part count returns silently, and a non-numeric
        // index makes parseInt throw NumberFormatException.
        String[] parts = arg.split("\\|");
        if (parts.length != 2) return;
        int bookIdx = Integer.parseInt(parts[0]);
        ListTag books = library(p).m_128437_("books", 10);
        // An out-of-range index also returns silently, with no message and no cost.
        if (bookIdx < 0 || bookIdx >= books.size()) return;
        boolean inBook = false;
        // Type 8 reads the book's formulas as string tags.
        var formulas = books.m_128728_(bookIdx).m_128437_("formulas", 8);
        // True if any entry equals the requested id; the loop does not stop early.
        for (var f : formulas) inBook |= f.m_7916_().equals(parts[1]);
        if (!inBook || Formulas.get(parts[1]) == null)
            throw new IllegalArgumentException("That page is not in this book.");
        CompoundTag pd = Mana.state(p);
        // A known formula blocks reading unless it is smudged, so reading can replace a smudged
        // copy.
        if (Formulas.known(pd).contains(parts[1]) && !Formulas.smudged(pd, parts[1]))
            throw new IllegalArgumentException("Already in your book.");
        requireCost(p);
        payCost(p);
        // Each read rolls the copy error chance afresh, even when it replaces a smudged formula.
        boolean smudged = p.m_217043_().m_188500_() < Config.COPY_ERROR.get();
        Formulas.learn(p, pd, parts[1], smudged);
        Experiments.discovered(p, parts[1], false);
        p.m_5661_(Component.m_237110_(smudged
                ? "auren_wending.desk.smudged" : "auren_wending.page.read",
                Book.title(parts[1])), true);
    }

    /** Take the books of the House's dead Wenders into its library. */
    public static int claim(ServerPlayer p, BlockPos lectern) {
        if (!Config.on("library")) throw new IllegalArgumentException("The library is shut.");
        near(p, lectern, AwakeningContent.LIBRARY.get());
        String houseId = AurenApi.houseId(p);
        // Both the House id and the House name are fetched: the id keys the library, and graves
        // are matched by name.
        String houseName = AurenApi.houseName(p);
        if (houseId == null) throw new IllegalArgumentException("Only a House keeps a library.");
        // Returns how many dead Wenders were processed.
        int passed = claimFor(p.f_8924_, houseId, houseName);
        open(p, "library", lectern);
        return passed;
    }

    /** The work behind {@link #claim}, for a House without a player at hand. */
    public static int claimFor(MinecraftServer server, String houseId, String houseName) {
        State data = State.get(server);
        CompoundTag libs = data.world("libraries");
        CompoundTag lib = libs.m_128469_(houseId);
        ListTag books = lib.m_128437_("books", 10);
        int passed = 0;
        // A grave is taken only if it has a dead character id and its house equals this House's
        // name; a null House name skips every grave.
        for (AurenApi.Grave g : AurenApi.graves(server)) {
            if (g.deadId().isEmpty() || houseName == null || !houseName.equals(g.house())) continue;
            CompoundTag dead = data.characters.get(g.deadId());
            // bookPassed marks a character already claimed, so repeated claims never shelve the
            // same book twice.
            if (dead == null || dead.m_128471_("bookPassed")) continue;
            CompoundTag book = new CompoundTag();
            book.m_128359_("owner", g.deadId());
            book.m_128359_("title", g.name());
            ListTag list = new ListTag();
            for (String id : State.strings(dead, "formulas")) {
                FormulaSpec f = Formulas.get(id);
                // Unlike deposit, smudged formulas are kept here; only undefined and margins
                // formulas are dropped.
                if (f != null && !f.margins()) list.add(StringTag.m_129297_(id));
            }
            book.m_128365_("formulas", list);
            book.m_128356_("bound", System.currentTimeMillis());
            // Marks the book as coming from a grave rather than from a living deposit.
            book.m_128379_("inherited", true);
            // With 64 books already shelved, the book is not added, but the lines below still mark
            // the character passed, hand over the relics and count it.
            if (books.size() < 64) books.add(book);
            dead.m_128379_("bookPassed", true);
            // Marks the dead character's record changed so the flag is saved.
            data.changed(dead);
            // The dead Wender's relics pass to the House as well.
            Relics.passToHouse(server, g.deadId(), houseId);
            passed++;
        }
        // The list and the library are written back and the state is marked dirty even when no
        // grave matched.
        lib.m_128365_("books", books);
        libs.m_128365_(houseId, lib);
        data.m_77762_();
        if (passed > 0)
            Wending.LOG.info("[Wending] {} book(s) passed to House {} library", passed, houseId);
        return passed;
    }

    // — the Artificer's Bench —

    /** Spend a Brass limb item from inventory to fit a limb slot. */
    public static void fit(ServerPlayer p, BlockPos bench, String limb) {
        if (!Config.on("brasswork")) throw new IllegalArgumentException("The bench is cold.");
        near(p, bench, AwakeningContent.ARTIFICERS_BENCH.get());
        CompoundTag pd = Mana.state(p);
        Set<String> marks = State.strings(pd, "marks");
        // Any limb name other than "arm" gets the leg item; the same name is the key written into
        // the brasswork tag.
        Item item = limb.equals("arm")
                ? AwakeningContent.BRASS_ARM.get() : AwakeningContent.BRASS_LEG.get();
        // A fit is allowed only where the player's marks show need: "offhand" or "arm_main" for
        // the arm, "leg" for a leg.
        boolean selfFit = limb.equals("arm") ? (marks.contains("offhand") || marks.contains("arm_main")) : marks.contains("leg");
        if (!selfFit) throw new IllegalArgumentException("You have no need of brass there.");
        // Finds the first inventory slot that holds the limb item and uses up one of it.
        int slot = p.m_150109_().m_36030_(new ItemStack(item));
        if (slot < 0) throw new IllegalArgumentException("Bring the Brasswork limb to the bench.");
        p.m_150109_().m_8020_(slot).m_41774_(1);
        CompoundTag bw = pd.m_128469_("brasswork");
        // A fitted limb starts at 1000, the same value repair restores; fitting over an existing
        // limb simply resets it.
        bw.m_128405_(limb, Brasswork.MAX);
        pd.m_128365_("brasswork", bw);
        // Marks the player's data changed, then broadcasts the Brasswork state and reopens the
        // screen with the new values.
        State.get(p.f_8924_).changed(pd);
        Brasswork.broadcast(p);
        p.m_284548_().m_5594_(null, bench, Sounds.BRASS_WHIRR.get(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        open(p, "artificer", bench);
    }

    /** Tend a fitted limb (Clockwork oil + a brass ingot) back to full. */
    public static void repair(ServerPlayer p, BlockPos bench, String limb) {
        if (!Config.on("brasswork")) throw new IllegalArgumentException("The bench is cold.");
        near(p, bench, AwakeningContent.ARTIFICERS_BENCH.get());
        CompoundTag pd = Mana.state(p);
        CompoundTag bw = pd.m_128469_("brasswork");
        // Only a limb that has a key in the brasswork tag can be repaired.
        if (!bw.m_128441_(limb)) throw new IllegalArgumentException("Nothing is fitted there.");
        int oil = p.m_150109_().m_36030_(new ItemStack(AwakeningContent.OIL.get()));
        int metal = Brasswork.brassSlot(p);
        // Both slots are found before either is used, so a missing item costs nothing.
        if (oil < 0 || metal < 0) throw new IllegalArgumentException("Repairs take clockwork oil and a brass ingot.");
        p.m_150109_().m_8020_(oil).m_41774_(1);
        p.m_150109_().m_8020_(metal).m_41774_(1);
        bw.m_128405_(limb, Brasswork.MAX);
        pd.m_128365_("brasswork", bw);
        State.get(p.f_8924_).changed(pd);
        Brasswork.broadcast(p);
        open(p, "artificer", bench);
    }

    /**
     * Throws unless the position is loaded, holds the expected block, and the player is within 6
     * blocks of its centre (a squared distance of 36).
     */
    static void near(ServerPlayer p, BlockPos pos, Block block) {
        if (!p.m_284548_().m_46805_(pos)
                || p.m_284548_().m_8055_(pos).m_60734_() != block
                || p.m_20238_(pos.m_252807_()) > 36)
            throw new IllegalArgumentException("Stand at the bench.");
    }

    private Stations() {}
}
