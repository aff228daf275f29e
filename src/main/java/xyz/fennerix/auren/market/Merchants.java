/*
 * Turns a right-click on a tagged merchant entity into a shop. The click is consumed, the town's
 * wares are fetched from the merchant route, and a three-row chest opens whose 27 slots show one
 * stack per ware. Clicking a filled shelf slot posts a buy of one lot to the same route instead of
 * moving the item, and the answer is reported in chat. Both network answers are handled back on
 * the server thread.
 */
package xyz.fennerix.auren.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * The market-day merchant: an entity tagged with a town, which on a right-click shows the town's
 * wares on a shelf and buys one lot per click.
 */
@Mod.EventBusSubscriber(modid = "auren")
public final class Merchants {

    private Merchants() {}

    private static final String ROUTE = "/api/mc/market/merchant";

    /**
     * The town a merchant entity serves, from its tags; null for any other entity. The tag
     * carries the town's name with underscores for spaces.
     */
    static String townOf(Entity entity) {
        // Both tags are needed: the marker and a town tag. With several town tags, the first in
        // iteration order wins; for example "auren_town:North_Gate" gives "North Gate".
        if (!entity.m_19880_().contains("auren_merchant")) return null;
        for (String tag : entity.m_19880_()) {
            if (tag.startsWith("auren_town:")) return tag.substring("auren_town:".length()).replace('_', ' ');
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only server-side players and the main hand get through, so the off-hand pass of the same
        // click is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
        String town = townOf(event.getTarget());
        if (town == null || !MarketConfig.ENABLED.get()) return;
        // The click is consumed before the character check, so a player with no active character
        // gets nothing from a merchant, but no other interaction either.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        String character = AurenServer.activeCharacterId(player.m_20148_()).orElse("");
        if (character.isEmpty()) return;
        AurenHttp.post(ROUTE, Map.of("action", "wares", "town", town))
                .whenComplete((result, error) -> AurenServer.onServerThread(player.f_8924_, () -> {
                    // A failed request, an empty body or "open" false all send the same line back.
                    if (!(result instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null
                            || !ok.body().get("open").getAsBoolean()) {
                        player.m_213846_(Component.m_237113_("\"Come back on market day.\""));
                        return;
                    }
                    show(player, town, character, ok.body().get("fair").getAsBoolean(), ok.body().getAsJsonArray("wares"));
                }));
    }

    /**
     * item is a registry id, price is per single item, and lot is how many items one purchase
     * gives; a lot costs lot times price.
     */
    private record Ware(String item, int price, int lot) {
    }

    private static void show(ServerPlayer player, String town, String character, boolean fair, JsonArray json) {
        List<Ware> wares = new ArrayList<>();
        SimpleContainer shelf = new SimpleContainer(27);
        for (JsonElement e : json) {
            // The shelf has 27 slots, so wares past the 27th are not shown.
            if (wares.size() >= 27) break;
            JsonObject w = e.getAsJsonObject();
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(w.get("item").getAsString()));
            if (item == null) continue; // an unknown item id stocks nothing
            Ware ware = new Ware(w.get("item").getAsString(), w.get("price").getAsInt(), w.get("lot").getAsInt());
            // The shown stack count is clamped to 1..64 while the name carries the true lot: a lot
            // of 100 shows 64 items named "100 for ...", and a lot of 0 shows one.
            ItemStack show = new ItemStack(item, Math.min(64, Math.max(1, ware.lot)));
            // The product is taken in long so a large lot times a large price cannot overflow int.
            show.m_41714_(Component.m_237113_(ware.lot + " for " + Market.coin((long) ware.lot * ware.price)
                    + (w.get("special").getAsBoolean() ? " (fair goods)" : "")));
            // Skipped wares take no slot, so shelf slot i always holds wares.get(i), which the
            // click handler relies on.
            shelf.m_6836_(wares.size(), show);
            wares.add(ware);
        }
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> new ChestMenu(MenuType.f_39959_,
                        id, inv, shelf, 3) {
                    @Override
                    public void m_150399_(int slot, int button, ClickType type, Player who) {
                        if (slot < 0 || slot >= 27) {
                            // Outside the shelf the player's own inventory works as usual,
                            // except for shift-clicks, which would move goods onto the shelf, and
                            // gather-all clicks, which would pull goods off it.
                            if (type != ClickType.QUICK_MOVE && type != ClickType.PICKUP_ALL) super.m_150399_(slot, button, type, who);
                            return;
                        }
                        // A shelf click never calls super, so goods never leave the shelf. An
                        // empty slot past the last ware does nothing, and each click buys one lot.
                        if (slot < wares.size() && who instanceof ServerPlayer sp) {
                            buy(sp, town, character, wares.get(slot));
                        }
                    }

                    @Override
                    public ItemStack m_7648_(Player who, int index) {
                        return ItemStack.f_41583_;
                    }
                },
                Component.m_237113_(fair ? "The fair merchant" : "The travelling merchant")));
    }

    /**
     * Each click sends a fresh random token, so two clicks on the same ware are two separate
     * purchases of one lot each.
     */
    private static void buy(ServerPlayer player, String town, String character, Ware ware) {
        Map<String, Object> body = new HashMap<>();
        body.put("action", "buy");
        body.put("mc", player.m_20148_().toString());
        body.put("character", character);
        body.put("town", town);
        body.put("item", ware.item);
        body.put("lots", 1);
        body.put("price", ware.price);
        body.put("token", UUID.randomUUID().toString());
        player.m_6915_();
        AurenHttp.post(ROUTE, body).whenComplete((result, error) -> AurenServer.onServerThread(player.f_8924_, () -> {
            // On success the stated cost is recomputed locally from lot and price, and
            // Market.collectNow is called for the same character.
            if (result instanceof ApiResult.Ok) {
                player.m_213846_(Component.m_237113_("Bought " + ware.lot + " for "
                        + Market.coin((long) ware.lot * ware.price) + " and the town's toll."));
                Market.collectNow(player, character);
            } else if (result instanceof ApiResult.Refused<?> no && no.reason() != null) {
                player.m_213846_(Component.m_237113_(no.reason()));
            } else {
                player.m_213846_(Component.m_237113_("The merchant could not be reached. Nothing was bought."));
            }
        }));
    }
}
