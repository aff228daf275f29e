/*
 * Handles rent paid in goods for a property. A box is opened for the player, and when it is closed
 * handIn removes the eligible stacks and stores them as one outbox entry in the player's
 * persistent NBT under a fresh token. The server saves that entry, and send posts a per-item tally
 * to the web. When the answer comes back on the server thread, send returns whatever was not
 * accepted and drops the entry. IN_FLIGHT is shared by send, retry and onLogin so that one token
 * has only one request open at a time, while the outbox keeps entries across restarts.
 */
package xyz.fennerix.auren.land;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.market.Market;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * Paying rent in goods. The player puts items into a box; when it is closed, the goods are stamped with a
 * token, stored in the player's outbox in NBT and sent to the web. The web's answer says what it accepted;
 * the rest goes back to the player and the entry leaves the outbox.
 *
 * Until the web answers, the entry stays in the outbox and is sent again by {@link #retry} or on log-in.
 */
final class RentGoods {
    private RentGoods() {}

    private static final String PERSISTED = "PlayerPersisted";
    private static final String OUTBOX = "auren:rent_outbox";

    /** Tokens whose request is currently underway, so one entry is never sent twice at once. */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Scans every block in a 13 by 7 by 13 box around the player (offsets -6..6 horizontally,
     * -3..3 vertically, 1,183 positions). It returns true at the first block that matches the
     * depot registry entry and false only after the whole box has been checked.
     */
    static boolean atDepot(ServerPlayer player) {
        BlockPos at = player.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-6, -3, -6), at.m_7918_(6, 3, 6))) {
            if (player.m_284548_().m_8055_(p).m_60713_(WedeRegistry.DEPOT.get())) return true;
        }
        return false;
    }

    /** Open a box whose contents are handed in as rent when it is closed. */
    static void open(ServerPlayer player, String property, String character) {
        // The box has 27 slots, matching the three-row chest menu built below, and it is not kept
        // anywhere else. Whatever it holds when the hook fires is handed in for the property and
        // character captured here.
        SimpleContainer box = new SimpleContainer(27) {
            @Override
            public void m_5785_(Player who) {
                super.m_5785_(who);
                // super runs first so the container finishes its own handling before the slots are
                // emptied by handIn.
                if (who instanceof ServerPlayer sp) handIn(sp, property, character, this);
            }
        };
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, viewer) -> new ChestMenu(MenuType.f_39959_, id, inventory, box, 3),
                Component.m_237113_("Rent in goods: property " + property)));
    }

    // 10 is the compound tag type
    private static ListTag outbox(ServerPlayer player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128437_(OUTBOX, 10);
    }

    private static void setOutbox(ServerPlayer player, ListTag list) {
        // The PERSISTED compound is written back into the player data after it changes. This keeps
        // the change if the read handed back a compound that was not yet attached.
        CompoundTag forge = player.getPersistentData();
        CompoundTag persisted = forge.m_128469_(PERSISTED);
        // An empty outbox removes the key instead of storing an empty list. Reading a missing key
        // later still gives an empty list.
        if (list.isEmpty()) persisted.m_128473_(OUTBOX);
        else persisted.m_128365_(OUTBOX, list);
        forge.m_128365_(PERSISTED, persisted);
    }

    private static void handIn(ServerPlayer player, String property, String character, SimpleContainer box) {
        // Every non-empty slot is taken out of the box. Stacks that carry tags or damage go back
        // to the player and are never sent. The rest are copied into goods as NBT with their
        // counts.
        ListTag goods = new ListTag();
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack stack = box.m_8016_(i);
            if (stack.m_41619_()) continue;
            // Items with tags or damage are not taken; they go back to the player.
            if (stack.m_41782_() || stack.m_41768_()) {
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
                continue;
            }
            goods.add(stack.m_41739_(new CompoundTag()));
        }
        // If nothing eligible was in the box, no entry is made, nothing is saved and no request is
        // sent.
        if (goods.isEmpty()) return;

        CompoundTag entry = new CompoundTag();
        // The random token names this hand-in. It is how the answer finds its entry in the outbox
        // again, and how IN_FLIGHT blocks a second send while one is underway.
        entry.m_128359_("token", UUID.randomUUID().toString());
        entry.m_128359_("property", property);
        entry.m_128359_("character", character);
        entry.m_128365_("goods", goods);
        ListTag list = outbox(player);
        list.add(entry);
        setOutbox(player, list);
        // Save before sending, so the outbox survives a crash.
        player.f_8924_.m_6846_().m_11302_();
        send(player, entry);
    }

    private static void send(ServerPlayer player, CompoundTag entry) {
        String token = entry.m_128461_("token");
        // add returns false when the token is already present, so a retry or log-in while a
        // request is open sends nothing more.
        if (!IN_FLIGHT.add(token)) return;

        // Stacks are summed by registry id, keeping first-seen order. For example, 64 wheat, 5
        // carrots and 20 wheat become [{wheat,84},{carrot,5}].
        Map<String, Integer> counts = new LinkedHashMap<>();
        ListTag goods = entry.m_128437_("goods", 10);
        for (int i = 0; i < goods.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(goods.m_128728_(i));
            counts.merge(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())), stack.m_41613_(), Integer::sum);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        counts.forEach((item, count) -> items.add(Map.of("item", item, "count", count)));

        Map<String, Object> body = new HashMap<>();
        body.put("action", "rent_goods");
        body.put("mc", player.m_20148_().toString());
        body.put("character", entry.m_128461_("character"));
        body.put("property", entry.m_128461_("property"));
        body.put("token", token);
        body.put("items", items);

        AurenHttp.post("/api/mc/land", body).whenComplete((result, error) -> AurenServer.onServerThread(player.f_8924_, () -> {
            // The token is released before any other check. A later retry can then resend the
            // entry even if this answer leaves it in the outbox.
            IN_FLIGHT.remove(token);
            if (player.m_9232_()) return; // offline; the outbox is sent again on the next log in

            // What the town took, by item; the rest comes back to the player.
            Map<String, Integer> accepted = new HashMap<>();
            String line;
            if (result instanceof ApiResult.Ok<JsonObject> ok && ok.body() != null) {
                // Accepted counts are summed per item id. The return loop below then spends these
                // counts stack by stack.
                for (JsonElement e : ok.body().getAsJsonArray("accepted")) {
                    JsonObject acceptedItem = e.getAsJsonObject();
                    accepted.merge(acceptedItem.get("item").getAsString(), acceptedItem.get("count").getAsInt(), Integer::sum);
                }
                long credited = ok.body().get("credited").getAsLong();
                line = credited > 0
                        ? "The town takes the goods as rent: " + Market.coin(credited) + " credited, "
                                + Market.coin(ok.body().get("credit").getAsLong()) + " in hand."
                        : "The town takes none of these as rent.";
            } else if (result instanceof ApiResult.Refused<?> no) {
                // A refusal leaves accepted empty, so every good goes back and the entry is still
                // removed from the outbox.
                line = no.reason() != null ? no.reason() : "The town will not take rent in goods just now.";
            } else {
                // The town is out of reach. The goods stay in the outbox and are sent again
                // by retry or at the next log in.
                player.m_213846_(Component.m_237113_(
                        "The town clerk is away. Your goods are held and will be settled when the books answer."));
                return;
            }

            // Each stored stack keeps up to the remaining accepted count for its id, and the rest
            // goes back to the player. For example, with 70 wheat accepted and stacks of 64 and
            // 20, the first stack keeps 64 (6 left), the second keeps 6, and 14 wheat return.
            for (int i = 0; i < goods.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(goods.m_128728_(i));
                String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
                int keep = Math.min(stack.m_41613_(), accepted.getOrDefault(id, 0));
                accepted.put(id, accepted.getOrDefault(id, 0) - keep);
                stack.m_41774_(keep);
                if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }

            // The outbox is read again here rather than reused from before the request, because
            // entries may have been added while it was pending. Only the entry with this token is
            // dropped before the save.
            ListTag list = outbox(player);
            ListTag kept = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                if (!list.m_128728_(i).m_128461_("token").equals(token)) kept.add(list.m_128728_(i));
            }
            setOutbox(player, kept);
            player.f_8924_.m_6846_().m_11302_();
            player.m_213846_(Component.m_237113_(line));
        }));
    }

    /** Send every online player's pending hand-ins again. */
    static void retry(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ListTag list = outbox(player);
            // Entries that already have a request open are skipped inside send, so calling this
            // often does not duplicate requests.
            for (int i = 0; i < list.size(); i++) send(player, list.m_128728_(i));
        }
    }

    /** On log-in, every outbox entry is sent again. */
    public static void onLogin(ServerPlayer player) {
        ListTag list = outbox(player);
        for (int i = 0; i < list.size(); i++) send(player, list.m_128728_(i));
    }
}
