/*
 * Tracks parcel orders and an outbox of status events in memory. The state is loaded lazily from a
 * JSON file in the game directory and rewritten after each change. exchange and packByHand both go
 * through pack, which splits an item count into shulker boxes tagged with order, part, part count,
 * depot and PIN hash, and puts them on the hub shelf. move, loaded and delivered follow parcels
 * through freight, and open, which the /parcel command drives, gives their contents to whoever
 * knows the PIN. Every method that touches orders or events calls load first. A key of -1 marks
 * unreadable state, blocks exchange from packing and every save, so the unreadable file stays.
 */
package xyz.fennerix.trains;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Crown parcels, both ends: the hub packs orders into shulker boxes on its
 * parcel shelf; a depot's parcel box hands a parcel out only to its PIN.
 * Order state is keyed by the site's order id and saved to disk.
 */
final class CrownParcels {
    static final String TAG = "AurenParcel";
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Values are built by state(): state, depot, parts, at, delivered and collected. The TreeMap
     * keeps orders sorted by id when saved.
     */
    private static final Map<Long, com.google.gson.JsonObject> orders = new TreeMap<>();
    /** Status events queued for the site. */
    private static final List<com.google.gson.JsonObject> events = new ArrayList<>();
    /**
     * Set before the read is attempted, so a failed read is not retried and the -1 marker lasts
     * until restart.
     */
    private static boolean loaded;

    private static Path file() { return net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().resolve("auren-crown-parcels.json"); }

    private static void load() {
        if (loaded) return; loaded = true;
        try {
            if (!Files.exists(file())) return;
            var o = com.google.gson.JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            // Each order key is parsed back from the decimal string that persist wrote.
            o.getAsJsonObject("orders").entrySet().forEach(e -> orders.put(Long.parseLong(e.getKey()), e.getValue().getAsJsonObject()));
            o.getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject()));
        } catch (Exception e) { AurenTrains.LOG.error("Crown parcels: state unreadable; packing paused", e); orders.put(-1L, new com.google.gson.JsonObject()); }
    }

    private static void persist() {
        if (orders.containsKey(-1L)) return;
        try {
            var o = new com.google.gson.JsonObject();
            // Only positive keys are saved, which keeps the -1 marker off disk.
            var os = new com.google.gson.JsonObject(); orders.forEach((k, v) -> { if (k > 0) os.add(k.toString(), v); });
            o.add("orders", os);
            var es = new com.google.gson.JsonArray(); events.forEach(es::add);
            o.add("events", es);
            // The file is written to a sibling temp file and then moved over the real one, so a
            // crash mid-write leaves the old file whole. Any failure is only logged, and memory
            // stays ahead of disk.
            var tmp = file().resolveSibling("auren-crown-parcels.json.tmp");
            Files.writeString(tmp, JSON.toJson(o));
            Files.move(tmp, file(), java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) { AurenTrains.LOG.error("Crown parcels: could not save state", e); }
    }

    private static void event(long order, String state, String at) {
        var e = new com.google.gson.JsonObject();
        e.addProperty("order", order); e.addProperty("state", state); e.addProperty("at", at);
        // Every event saves the whole state straight away.
        events.add(e); persist();
    }

    /** PIN hash: SHA-256 over "orderId:pin", as lowercase hex. */
    static String hash(long order, String pin) {
        try {
            // For example, order 42 with PIN 123456 hashes the text "42:123456". The result is 64
            // lowercase hex characters, the form pack requires for pinHash.
            byte[] d = MessageDigest.getInstance("SHA-256").digest((order + ":" + pin).getBytes(StandardCharsets.UTF_8));
            var b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean isParcel(ItemStack s) { return !s.m_41619_() && s.m_41783_() != null && s.m_41783_().m_128441_(TAG); }

    /**
     * Assumes isParcel holds, and reads the depot id that pack wrote.
     */
    static String depotOf(ItemStack s) { return s.m_41783_().m_128469_(TAG).m_128461_("depot"); }

    /** Status events to report, at most 64 at a time. */
    static com.google.gson.JsonArray outbox() {
        load();
        var a = new com.google.gson.JsonArray();
        // Returns the oldest 64 events without removing them. They stay queued until
        // acknowledged(n) drops them.
        events.stream().limit(64).forEach(a::add);
        return a;
    }

    /** Drops the first n queued events once the site has taken them. */
    static void acknowledged(int n) {
        load();
        if (n <= 0) return;
        // n is clamped to the queue size. Events queued after the outbox call sit at the tail and
        // survive.
        events.subList(0, Math.min(n, events.size())).clear();
        persist();
    }

    /** Slots in one shulker box. */
    private static final int SLOTS = 27;

    /** Packs the orders the site sends; known orders re-report their state. */
    static void exchange(MinecraftServer server, com.google.gson.JsonArray pack) {
        load();
        // Nothing is packed for a null batch or while the unreadable-state marker is present.
        if (pack == null || orders.containsKey(-1L)) return;
        for (var p : pack) {
            var o = p.getAsJsonObject();
            long id = o.get("order").getAsLong();
            // A known order is never packed twice. Each repeat appends another event, and failed
            // orders are skipped silently.
            if (orders.containsKey(id)) {
                // already known: report its current state again unless it failed
                String st = orders.get(id).get("state").getAsString();
                if (!st.equals("failed")) event(id, st, orders.get(id).get("at").getAsString());
                continue;
            }
            // A thrown error leaves the order unrecorded, so the next exchange tries it again. An
            // unknown item is instead recorded as failed and is never retried.
            try { pack(server, o); }
            catch (Exception e) { AurenTrains.LOG.warn("Crown parcels: order {} not packed yet ({})", id, e.getMessage()); }
        }
    }

    private static void pack(MinecraftServer server, com.google.gson.JsonObject p) throws Exception {
        long id = p.get("order").getAsLong();
        String depot = p.get("depot").getAsString();
        String pin = p.get("pinHash").getAsString();
        int count = p.get("count").getAsInt();
        // The site sends only the hash, never the plain PIN. count must be from 1 to 4096.
        if (!pin.matches("[0-9a-f]{64}") || count < 1 || count > 4096)
            throw new IllegalArgumentException("bad order");
        // Only checks the depot id's UUID form; a malformed id throws.
        UUID.fromString(depot);
        if (!CrownFreight.isDepot(depot)) throw new IllegalArgumentException("unknown depot");
        var item = net.minecraftforge.registries.ForgeRegistries.ITEMS
            .getValue(net.minecraft.resources.ResourceLocation.m_135820_(p.get("item").getAsString()));
        if (item == null || item == net.minecraft.world.item.Items.f_41852_) {
            // Recorded as failed with 0 parts rather than thrown, which makes the refusal
            // permanent.
            orders.put(id, state("failed", depot, 0)); event(id, "failed", "unknown item"); return; }
        var shelf = CrownFreight.hubParcels(server);
        if (shelf == null) throw new IllegalStateException("hub parcel shelf not loaded");
        int max = new net.minecraft.world.item.ItemStack(item).m_41741_();
        // Rounds up twice. For example, 100 items with a stack size of 64 give 2 stacks in 1 box.
        // 4096 items with a stack size of 1 give 4096 stacks in 152 boxes, since 151*27=4077 falls
        // short.
        int stacks = (count + max - 1) / max, parts = (stacks + SLOTS - 1) / SLOTS;
        var boxes = new ArrayList<ItemStack>();
        int left = count;
        for (int part = 1; part <= parts; part++) {
            var box = new ItemStack(net.minecraft.world.item.Items.f_42226_);
            var items = new ListTag();
            for (int slot = 0; slot < SLOTS && left > 0; slot++) {
                // Slots fill with full stacks and the last takes the rest, so 100 at 64 gives 64
                // then 36.
                int n = Math.min(max, left); left -= n;
                var ct = new ItemStack(item, n).m_41739_(new CompoundTag());
                ct.m_128344_("Slot", (byte) slot);
                items.add(ct);
            }
            // Contents go under BlockEntityTag.Items, which is where open reads them back.
            CompoundTag be = new CompoundTag(); be.m_128365_("Items", items);
            box.m_41784_().m_128365_("BlockEntityTag", be);
            CompoundTag t = new CompoundTag();
            // Parts are numbered 1 to parts; open records the part number when a box is collected.
            t.m_128356_("order", id); t.m_128405_("part", part); t.m_128405_("parts", parts);
            t.m_128359_("depot", depot); t.m_128359_("pin", pin);
            box.m_41784_().m_128365_(TAG, t);
            box.m_41714_(net.minecraft.network.chat.Component.m_237113_(
                "Crown parcel #" + id + (parts > 1 ? " (" + part + "/" + parts + ")" : "")
                    + " for " + p.get("depotName").getAsString()));
            boxes.add(box);
        }
        // all-or-nothing: every box must fit on the shelf before any is placed
        for (var b : boxes) if (!net.minecraftforge.items.ItemHandlerHelper
                .insertItemStacked(shelf, b.m_41777_(), true).m_41619_())
            throw new IllegalStateException("hub parcel shelf full");
        int free = 0;
        for (int i = 0; i < shelf.getSlots(); i++)
            if (shelf.getStackInSlot(i).m_41619_() && shelf.insertItem(i, boxes.get(0).m_41777_(), true).m_41619_()) free++;
        if (free < boxes.size()) throw new IllegalStateException("hub parcel shelf full");
        // Boxes are placed for real only after every simulated insert above has succeeded.
        for (var b : boxes) net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(shelf, b, false);
        // The order is recorded only after all boxes are placed, so an exception before this
        // leaves it unknown and retryable.
        orders.put(id, state("packed", depot, parts));
        event(id, "packed", "Wulfstead");
        AurenTrains.LOG.info("Crown parcels: packed order {} ({} x{}) in {} parcel(s) for depot {}",
            id, p.get("item").getAsString(), count, parts, depot);
    }

    /**
     * A new record starts at Wulfstead with empty delivered and collected lists. Its parts count
     * is what delivered and open compare against.
     */
    private static com.google.gson.JsonObject state(String s, String depot, int parts) {
        var o = new com.google.gson.JsonObject();
        o.addProperty("state", s); o.addProperty("depot", depot);
        o.addProperty("parts", parts); o.addProperty("at", "Wulfstead");
        o.add("delivered", new com.google.gson.JsonArray());
        o.add("collected", new com.google.gson.JsonArray());
        return o;
    }

    /** Counts a depot's parcels sitting on a shelf. */
    static int waiting(net.minecraftforge.items.IItemHandler h, String depot) {
        int n = 0;
        for (int i = 0; i < h.getSlots(); i++) {
            var s = h.getStackInSlot(i);
            // Adds the size of each stack whose parcel tag names this depot.
            if (isParcel(s) && depotOf(s).equals(depot)) n += s.m_41613_();
        }
        return n;
    }

    /** Move a depot's parcels between shelves; returns the order ids moved. */
    static java.util.List<Long> move(net.minecraftforge.items.IItemHandler from,
                                     net.minecraftforge.items.IItemHandler to, String depot) {
        var moved = new ArrayList<Long>();
        for (int i = 0; i < from.getSlots(); i++) {
            var s = from.getStackInSlot(i);
            if (!isParcel(s) || !depotOf(s).equals(depot)) continue;
            // Simulates both the extract and the insert first, so a parcel that does not fit never
            // leaves its slot.
            var one = from.extractItem(i, s.m_41613_(), true);
            if (!net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(to, one, true).m_41619_())
                continue; // destination full: leave it where it is
            var taken = from.extractItem(i, one.m_41613_(), false);
            var left = net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(to, taken, false);
            // Any remainder from the real insert goes back into the source shelf, and that slot's
            // order is not reported as moved.
            if (!left.m_41619_()) { net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(from, left, false); continue; }
            // One id is added per slot moved, so a multi-part order can appear several times.
            moved.add(taken.m_41783_().m_128469_(TAG).m_128454_("order"));
        }
        return moved;
    }

    /** Parcels loaded onto a freight car. */
    static void loaded(java.util.List<Long> orderIds, String town) {
        load();
        // The LinkedHashSet removes the repeat ids that move produces while keeping their order,
        // so each order gets one in_transit event per call.
        for (long id : new java.util.LinkedHashSet<>(orderIds)) {
            var o = orders.get(id); if (o == null) continue;
            o.addProperty("state", "in_transit"); o.addProperty("at", town);
            // Unknown ids are skipped. The state change is saved by event's own persist call.
            event(id, "in_transit", town);
        }
    }

    /** Parts landed at a depot; an order waits for pickup once all its parts are in. */
    static void delivered(java.util.List<Long> orderIds, String town) {
        load();
        for (long id : orderIds) {
            var o = orders.get(id); if (o == null) continue;
            o.getAsJsonArray("delivered").add(id);
            // Each landed entry counts toward parts. The waiting event fires only once, on the
            // change into waiting.
            if (o.getAsJsonArray("delivered").size() >= o.get("parts").getAsInt()
                && !o.get("state").getAsString().equals("waiting")) {
                o.addProperty("state", "waiting"); o.addProperty("at", town);
                event(id, "waiting", town);
            }
        }
        // Saves even when no event fired, so the delivered entries are kept.
        persist();
    }

    /** /parcel <pin>: collect parcels at a depot's parcel box. */
    static void register(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d) {
        d.register(net.minecraft.commands.Commands.m_82127_("parcel")
            .then(net.minecraft.commands.Commands.m_82129_("pin", StringArgumentType.word())
                .executes(c -> {
                    // Only players can collect. Any other source gets an error message and a
                    // result of 0.
                    if (c.getSource().m_81373_() instanceof ServerPlayer p)
                        return collect(p, StringArgumentType.getString(c, "pin"));
                    c.getSource().m_81352_(net.minecraft.network.chat.Component
                        .m_237113_("Only a player at a depot can collect a parcel"));
                    return 0;
                })));
    }

    /**
     * Per player: {attempts in the current window, window start in milliseconds}.
     */
    private static final Map<UUID, long[]> tries = new java.util.HashMap<>(); // attempts, windowStart
    private static int collect(ServerPlayer player, String pin) {
        load();
        long now = System.currentTimeMillis();
        var t = tries.computeIfAbsent(player.m_20148_(), k -> new long[]{0, 0});
        // A new entry has a start of 0, so the first try always opens a window. For example, a
        // sixth try 30 s later is refused, while a try 61 s after the window opened resets the
        // count to 1.
        if (now - t[1] > 60_000) { t[0] = 0; t[1] = now; }
        // The attempt is counted before the PIN format and box checks, so malformed tries count
        // too.
        if (++t[0] > 5) { player.m_213846_(net.minecraft.network.chat.Component
            .m_237113_("Too many tries. Wait a minute and try again.")); return 0; }
        if (!pin.matches("\\d{6}")) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("A parcel PIN is six digits, as the site shows it.")); return 0; }
        var box = CrownFreight.parcelBoxNear(player);
        if (box == null) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("Stand by a depot's Crown parcels box to collect.")); return 0; }
        // parcel contents go into a double-chest view; overflow drops at the player's feet
        var goods = new net.minecraft.world.SimpleContainer(SLOTS * 2);
        var done = open(box, pin, s -> {
            var left = goods.m_19173_(s);
            if (!left.m_41619_()) drop(player, left);
        });
        if (done.isEmpty()) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("No parcel in this box opens with that PIN.")); return 0; }
        // A successful open clears the attempt count.
        t[0] = 0;
        player.m_5893_(new net.minecraft.world.SimpleMenuProvider((ws, inv, p) -> new net.minecraft.world.inventory.ChestMenu(
                net.minecraft.world.inventory.MenuType.f_39962_, ws, inv, goods, 6) {
            // Anything left in goods goes to the player's inventory, and what does not fit is
            // dropped, so nothing stays in the throwaway container.
            @Override public void m_6877_(net.minecraft.world.entity.player.Player who) {
                super.m_6877_(who);
                for (int i = 0; i < goods.m_6643_(); i++) {
                    var s = goods.m_8016_(i);
                    if (!s.m_41619_() && !who.m_150109_().m_36054_(s)) drop((ServerPlayer) who, s);
                }
            }
        }, net.minecraft.network.chat.Component.m_237113_("Crown parcel" + (done.size() > 1 ? "s" : "") + " #"
            + String.join(", #", done.stream().map(String::valueOf).toList()))));
        AurenTrains.LOG.info("Crown parcels: {} collected order(s) {} at {}",
            player.m_36316_().getName(), done, box.name());
        return 1;
    }

    /** Open one depot parcel box against a PIN: extract matching parcels, hand
     *  off their contents, advance collected state, report. Returns order ids. */
    static Set<Long> open(CrownFreight.Box box, String pin, java.util.function.Consumer<ItemStack> into) {
        load();
        var done = new LinkedHashSet<Long>();
        for (int i = 0; i < box.inventory().getSlots(); i++) {
            var s = box.inventory().getStackInSlot(i);
            if (!isParcel(s)) continue;
            var tag = s.m_41783_().m_128469_(TAG);
            long id = tag.m_128454_("order");
            // Matches by recomputing the hash from this slot's order id, so one PIN opens only
            // parcels packed with it.
            if (!hash(id, pin).equals(tag.m_128461_("pin"))) continue; // not this parcel
            // Parcels are removed from the box before their contents are handed on. An empty
            // extract is skipped and does not count as collected.
            var taken = box.inventory().extractItem(i, s.m_41613_(), false);
            if (taken.m_41619_()) continue;
            done.add(id);
            var items = taken.m_41783_().m_128469_("BlockEntityTag").m_128437_("Items", 10);
            // Rebuilds each saved stack from its tag and passes it to the consumer.
            for (int k = 0; k < items.size(); k++) into.accept(ItemStack.m_41712_(items.m_128728_(k)));
            var o = orders.get(id);
            // Records the part number. Parcels of unknown orders still open but change no state.
            if (o != null) o.getAsJsonArray("collected").add(tag.m_128451_("part"));
        }
        for (long id : done) {
            var o = orders.get(id);
            // Only a complete set of collected parts moves an order to collected. A partial pickup
            // emits nothing.
            if (o != null && o.getAsJsonArray("collected").size() >= o.get("parts").getAsInt()) {
                o.addProperty("state", "collected");
                event(id, "collected", box.name());
            }
        }
        persist();
        return done;
    }

    /** Pack an order by hand from a plain PIN. */
    static String packByHand(MinecraftServer server, long order, String item, int count, String depot, String depotName, String pin) {
        load();
        // Refuses any known id, failed ones included.
        if (orders.containsKey(order)) return "Order " + order + " is already " + orders.get(order).get("state").getAsString();
        var p = new com.google.gson.JsonObject();
        p.addProperty("order", order); p.addProperty("item", item); p.addProperty("count", count);
        // Hashes the plain PIN exactly as the site would and then takes the same pack path. An
        // unknown item comes back as "failed" rather than as an error.
        p.addProperty("depot", depot); p.addProperty("depotName", depotName); p.addProperty("pinHash", hash(order, pin));
        try { pack(server, p); return "Order " + order + " " + orders.get(order).get("state").getAsString(); }
        catch (Exception e) { return "Not packed: " + e.getMessage(); }
    }

    private static void drop(ServerPlayer p, ItemStack s) {
        // Spawns the stack half a block above the player's position.
        var e = new net.minecraft.world.entity.item.ItemEntity(p.m_284548_(), p.m_20185_(), p.m_20186_() + .5, p.m_20189_(), s);
        e.m_32061_(); p.m_284548_().m_7967_(e);
    }

    // === forge events: parcel boxes are closed to players below op level 2 ===

    static void onInteract(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel().f_46443_ || !CrownFreight.isParcelBox(e.getPos())) return;
        // Players below op level 2 have the click cancelled and are pointed to /parcel. Clicks on
        // other blocks are left alone.
        if (!e.getEntity().m_20310_(2)) {
            e.setCanceled(true);
            e.getEntity().m_213846_(net.minecraft.network.chat.Component
                .m_237113_("Crown parcels open with your PIN: /parcel <PIN>"));
        }
        // ops (level 2) open the box normally
    }

    static void onBreak(BlockEvent.BreakEvent e) {
        // Only players at op level 2 or higher can break a parcel box.
        if (CrownFreight.isParcelBox(e.getPos()) && !e.getPlayer().m_20310_(2)) e.setCanceled(true);
    }

    static void onExplode(ExplosionEvent.Detonate e) {
        // Explosions never destroy parcel boxes, but the blocks around them still go.
        e.getAffectedBlocks().removeIf(CrownFreight::isParcelBox);
    }
}
