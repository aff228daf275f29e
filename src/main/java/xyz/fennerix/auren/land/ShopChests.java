/*
 * Runs shop chests whose stock and prices live on the web. Clicking the block looks up the shop at
 * that position and the player's active character. Holders get a box whose contents go through the
 * same outbox, token and IN_FLIGHT flow used for rent goods, under a separate key and with the
 * action shop_stock. Everyone else gets a read-only shelf built from a shop_list answer, where
 * clicking a good posts a shop_buy for one lot. Every web answer is handled on the server thread,
 * and only the stocking path keeps state across restarts.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.market.Market;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * A shop's chest; what it does depends on who opens it. The shop's holders stock it, everyone else browses it.
 *
 * The prices are not in this mod. The site sets them, the server fetches the listing to fill the shelves,
 * and buying is a web action. Stock handed in waits in an outbox, like rent in goods, until the web answers.
 */
public final class ShopChests {
    private ShopChests() {}

    private static final String PERSISTED = "PlayerPersisted";
    private static final String OUTBOX = "auren:shop_outbox";
    /**
     * This set holds the tokens of stock hand-ins with a request underway. It is separate from the
     * rent set, so the two flows never block each other.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /** A block that opens the shop at its position. */
    public static final class Chest extends Block {
        public Chest(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // When level.f_46443_ is set, the click only reports success here. Otherwise a
            // ServerPlayer is sent to open, and the click is consumed either way.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) ShopChests.open(sp, pos);
            return InteractionResult.CONSUME;
        }
    }

    static void open(ServerPlayer player, BlockPos pos) {
        // A player with no active character gets an empty id. That id is refused below just like a
        // position with no shop.
        String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        LandAccess.Shop shop = LandAccess.shopAt(player.m_284548_(), pos);
        if (shop == null || character.isEmpty()) {
            player.m_213846_(Component.m_237113_("This shop chest is not in a registered shop or stall."));
            return;
        }
        // Holding the shop is decided by whether the active character is in its holders. The same
        // player can stock or browse depending on which character is active.
        if (shop.holders().contains(character)) stockBox(player, shop.property(), character);
        else browse(player, shop.property(), character);
    }

    // ----- stocking -----

    private static void stockBox(ServerPlayer player, String property, String character) {
        SimpleContainer box = new SimpleContainer(27) {
            @Override
            public void m_5785_(Player who) {
                super.m_5785_(who);
                if (who instanceof ServerPlayer sp) handIn(sp, property, character, this);
            }
        };
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, viewer) -> new ChestMenu(MenuType.f_39959_, id, inventory, box, 3),
                Component.m_237113_("Stock your shop")));
    }

    // 10 is the compound tag type
    private static ListTag outbox(ServerPlayer player) {
        // The entries are read as compound tags (type 10). A missing key reads as an empty list.
        return player.getPersistentData().m_128469_(PERSISTED).m_128437_(OUTBOX, 10);
    }

    private static void setOutbox(ServerPlayer player, ListTag list) {
        CompoundTag forge = player.getPersistentData();
        // The PERSISTED compound is put back after it changes, so the change is kept even if it
        // was newly created by the read.
        CompoundTag persisted = forge.m_128469_(PERSISTED);
        if (list.isEmpty()) persisted.m_128473_(OUTBOX);
        else persisted.m_128365_(OUTBOX, list);
        forge.m_128365_(PERSISTED, persisted);
    }

    private static void handIn(ServerPlayer player, String property, String character, SimpleContainer box) {
        ListTag goods = new ListTag();
        // Stock follows the same rules as rent. Non-empty, untagged, undamaged stacks become
        // goods, and the rest are handed back.
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack stack = box.m_8016_(i);
            if (stack.m_41619_()) continue;
            if (stack.m_41782_() || stack.m_41768_()) { // tagged or damaged items go back to the player
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
                continue;
            }
            goods.add(stack.m_41739_(new CompoundTag()));
        }
        if (goods.isEmpty()) return;

        CompoundTag entry = new CompoundTag();
        entry.m_128359_("token", UUID.randomUUID().toString());
        entry.m_128359_("property", property);
        entry.m_128359_("character", character);
        entry.m_128365_("goods", goods);
        ListTag list = outbox(player);
        list.add(entry);
        setOutbox(player, list);
        // The entry is saved before the request starts, so a restart while the request is pending
        // still leaves it in the outbox for retry.
        player.f_8924_.m_6846_().m_11302_();
        send(player, entry);
    }

    private static void send(ServerPlayer player, CompoundTag entry) {
        String token = entry.m_128461_("token");
        // A token that is already in flight is skipped, so retry never opens a second request for
        // the same entry.
        if (!IN_FLIGHT.add(token)) return;

        // Counts are merged per registry id in first-seen order. For example, 30 stone and 34
        // stone become one item with count 64.
        Map<String, Integer> counts = new LinkedHashMap<>();
        ListTag goods = entry.m_128437_("goods", 10);
        for (int i = 0; i < goods.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(goods.m_128728_(i));
            counts.merge(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())), stack.m_41613_(), Integer::sum);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        counts.forEach((item, count) -> items.add(Map.of("item", item, "count", count)));

        Map<String, Object> body = new HashMap<>();
        body.put("action", "shop_stock");
        body.put("mc", player.m_20148_().toString());
        body.put("character", entry.m_128461_("character"));
        body.put("property", entry.m_128461_("property"));
        body.put("token", token);
        body.put("items", items);

        AurenHttp.post("/api/mc/land", body).whenComplete((result, error) -> AurenServer.onServerThread(player.f_8924_, () -> {
            // The token is released first. If the player is offline, the entry stays in the outbox
            // untouched.
            IN_FLIGHT.remove(token);
            if (player.m_9232_()) return;
            Map<String, Integer> accepted = new HashMap<>();
            String line;
            if (result instanceof ApiResult.Ok<JsonObject> ok && ok.body() != null) {
                int n = 0;
                for (JsonElement e : ok.body().getAsJsonArray("accepted")) {
                    JsonObject acceptedItem = e.getAsJsonObject();
                    accepted.merge(acceptedItem.get("item").getAsString(), acceptedItem.get("count").getAsInt(), Integer::sum);
                    // n is the total accepted across all items. For example, accepted
                    // [{wheat,10},{carrot,5}] gives "Stocked 15 thing(s)".
                    n += acceptedItem.get("count").getAsInt();
                }
                line = n > 0 ? "Stocked " + n + " thing(s). Set prices on the site." : "None of these can be sold in a shop.";
            } else if (result instanceof ApiResult.Refused<?> no) {
                // After a refusal nothing counts as accepted, so the loop below returns every
                // stack and the entry is still cleared.
                line = no.reason() != null ? no.reason() : "The shop cannot be stocked just now.";
            } else {
                player.m_213846_(Component.m_237113_(
                        "The town clerk is away. Your goods are held and will be stocked when the books answer."));
                return;
            }
            // Stacks spend the accepted count for their id in stored order. Whatever is left of
            // each stack returns to the player's inventory or is dropped if it does not fit.
            for (int i = 0; i < goods.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(goods.m_128728_(i));
                String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
                int keep = Math.min(stack.m_41613_(), accepted.getOrDefault(id, 0));
                accepted.put(id, accepted.getOrDefault(id, 0) - keep);
                stack.m_41774_(keep);
                if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
            // The outbox is re-read so that entries added during the request survive. Only this
            // token is removed, and the data is saved before the message goes out.
            ListTag list = outbox(player);
            ListTag kept = new ListTag();
            for (int i = 0; i < list.size(); i++) if (!list.m_128728_(i).m_128461_("token").equals(token)) kept.add(list.m_128728_(i));
            setOutbox(player, kept);
            player.f_8924_.m_6846_().m_11302_();
            player.m_213846_(Component.m_237113_(line));
        }));
    }

    /** Sends every online player's pending stock hand-ins again. */
    public static void retry(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ListTag list = outbox(player);
            for (int i = 0; i < list.size(); i++) send(player, list.m_128728_(i));
        }
    }

    // ----- browsing -----

    private record Offer(String item, int qty, int price) {}

    private static void browse(ServerPlayer player, String property, String character) {
        // The listing request carries only the action and the property, with no player or
        // character. Every browser of the same shop asks the same question.
        Map<String, Object> body = Map.of("action", "shop_list", "property", property);
        AurenHttp.post("/api/mc/land", body).whenComplete((result, error) -> AurenServer.onServerThread(player.f_8924_, () -> {
            // A failed call, an empty body or an open flag of false all give the same closed
            // message, and no menu is opened.
            if (!(result instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null || !ok.body().get("open").getAsBoolean()) {
                player.m_213846_(Component.m_237113_("The shop is closed."));
                return;
            }
            List<Offer> offers = new ArrayList<>();
            for (JsonElement e : ok.body().getAsJsonArray("stock")) {
                JsonObject o = e.getAsJsonObject();
                offers.add(new Offer(o.get("item").getAsString(), o.get("qty").getAsInt(),
                        o.get("price").getAsInt()));
            }
            SimpleContainer shelf = new SimpleContainer(27);
            // Offer i goes in shelf slot i, and only the first 27 offers are shown. An item id
            // missing from the registry leaves its slot empty, but later offers keep their slot
            // numbers, so click positions still match the offers list.
            for (int i = 0; i < Math.min(27, offers.size()); i++) {
                Offer o = offers.get(i);
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(o.item));
                if (item == null) continue;
                // The shown count is held between 1 and 64, while the name gives the real
                // quantity. For example, qty 0 shows one item, and qty 200 shows 64 labelled "200
                // for sale".
                ItemStack show = new ItemStack(item, Math.min(64, Math.max(1, o.qty)));
                show.m_41714_(Component.m_237113_(o.qty + " for sale at " + Market.coin(o.price) + " each"));
                shelf.m_6836_(i, show);
            }
            player.m_5893_(new SimpleMenuProvider(
                    (id, inventory, viewer) -> new ChestMenu(MenuType.f_39959_, id, inventory, shelf, 3) {
                        @Override
                        public void m_150399_(int slot, int button, ClickType type, Player who) {
                            // Clicks outside the 27 shelf slots reach the normal menu handling,
                            // except quick moves and gather-all clicks, which are dropped.
                            if (slot < 0 || slot >= 27) {
                                if (type != ClickType.QUICK_MOVE && type != ClickType.PICKUP_ALL) super.m_150399_(slot, button, type, who);
                                return;
                            }
                            // Shelf clicks never reach super, so nothing can be lifted off the
                            // shelf. A slot within the offers list starts a purchase even when its
                            // item could not be shown.
                            if (slot < offers.size() && who instanceof ServerPlayer sp) {
                                ShopChests.buy(sp, property, character, offers.get(slot));
                            }
                        }

                        @Override
                        public ItemStack m_7648_(Player who, int index) {
                            // Returning an empty stack for every index means quick-move transfers
                            // never move anything.
                            return ItemStack.f_41583_;
                        }
                    },
                    Component.m_237113_("Shop: click a good to buy")));
        }));
    }

    private static void buy(ServerPlayer player, String property, String character, Offer offer) {
        // One click buys at most 16. For example, qty 40 gives a lot of 16, qty 5 gives 5, and qty
        // 0 or less sends nothing.
        int lot = Math.min(16, offer.qty);
        if (lot < 1) return;
        Map<String, Object> body = new HashMap<>();
        body.put("action", "shop_buy");
        body.put("mc", player.m_20148_().toString());
        body.put("character", character);
        body.put("property", property);
        // Each click gets a new token. Nothing is stored, retried or checked for being in flight
        // on this path.
        body.put("token", UUID.randomUUID().toString());
        body.put("item", offer.item);
        body.put("qty", lot);
        // The price sent is the one from the listing the player clicked, which may have changed on
        // the site since then.
        body.put("price", offer.price);
        // The menu closes before the request, so another purchase needs a fresh listing.
        player.m_6915_(); // close the shop menu
        AurenHttp.post("/api/mc/land", body).whenComplete((result, error) -> AurenServer.onServerThread(player.f_8924_, () -> {
            if (result instanceof ApiResult.Ok) {
                player.m_213846_(Component.m_237113_("Bought " + lot + " for "
                        + Market.coin((long) lot * offer.price) + " and the town's toll."));
                Market.collectNow(player, character);
            } else if (result instanceof ApiResult.Refused<?> no && no.reason() != null) {
                player.m_213846_(Component.m_237113_(no.reason()));
            } else {
                player.m_213846_(Component.m_237113_("The shop could not be reached. Nothing was bought."));
            }
        }));
    }
}
