/*
 * Hands goods between a player and a web market for the character they are playing: opening the
 * chest claims pending orders, and closing it sells what was put in. claim asks for orders under a
 * fresh token and ignores late or stale answers. It fits each order against a copy of the
 * inventory and records the order ids handed over through MarketReceipts before reconciling.
 * collectNow runs a claim only after earlier receipts are reconciled. sell posts one sale per kind
 * of plain item and gives back what the web did not take. coin formats pence for this class and
 * for Bank.
 */
package xyz.fennerix.auren.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * The market chest: the website's market, from inside the game.
 *
 * <p>The web app owns the stock, the prices, and every penny; this owns nothing but
 * the hand-over. Opening the chest collects what the character bought; what is put
 * in is sold to the web app when the chest is closed, and what it does not take is
 * given back.
 */
public final class Market {

    private Market() {}

    /** Open the chest: pending orders are collected first, and what is put in is sold
     * once it is closed. */
    static void open(ServerPlayer player, BlockPos pos) {
        // A switched-off market sends its message and opens nothing.
        if (!MarketConfig.ENABLED.get()) {
            player.m_213846_(Component.m_237115_("auren.market.shut"));
            return;
        }
        Optional<String> opened = CharacterService.activeCharacterId(player.m_20148_());
        if (opened.isEmpty()) {
            player.m_213846_(Component.m_237115_("auren.market.nobody"));
            return;
        }
        String character = opened.get();
        // The claim is asked for and the chest opens at once, so orders arrive later through the
        // server-thread callback.
        collect(player, character, pos);

        // What goes in is sold for the character who opened the chest, once it is closed.
        SimpleContainer offered = new SimpleContainer(27) {
            @Override
            public void m_5785_(Player who) {
                super.m_5785_(who);
                if (who instanceof ServerPlayer p) sell(p, character, this, pos);
            }
        };
        player.m_5893_(new SimpleMenuProvider((id, inv, p) ->
                new ChestMenu(MenuType.f_39959_, id, inv, offered, 3),
                Component.m_237115_("auren.market.title")));
    }

    /** Collect the character's pending orders. */
    private static void collect(ServerPlayer player, String character, BlockPos pos) {
        collectNow(player, character);
    }

    /** Claim a character's pending orders from anywhere, once earlier claims are
     * reconciled. */
    public static void collectNow(ServerPlayer player, String character) {
        // claim runs only as reconcile's callback, after earlier receipts are settled.
        MarketReceipts.reconcile(player, () -> claim(player, character));
    }

    private static void claim(ServerPlayer player, String character) {
        // A fresh token per claim; the ids handed over are recorded under it at the end.
        UUID token = UUID.randomUUID();
        long asked = System.nanoTime();
        AurenHttp.marketClaim(player.m_20148_(), character, token)
                .thenAccept(result -> AurenServer.onServerThread(player.f_8924_, () -> {
                    // An Ok with no body or no orders ends silently, and any other answer says the
                    // market is away. A future that fails with an exception never reaches this
                    // callback, since thenAccept runs only on success.
                    if (!(result instanceof ApiResult.Ok<ApiModels.MarketPending> ok)
                            || ok.body() == null || ok.body().orders == null) {
                        if (!(result instanceof ApiResult.Ok)) {
                            player.m_213846_(Component.m_237115_("auren.market.away"));
                        }
                        return;
                    }
                    if (ok.body().orders.isEmpty()) return; // nothing pending, say nothing
                    // A late answer, or one for a player who left or switched character,
                    // is not handed over.
                    if (System.nanoTime() - asked > CLAIM_ANSWER_NANOS || player.m_9232_()
                            || !CharacterService.activeCharacterId(player.m_20148_()).equals(Optional.of(character))) {
                        AurenMod.LOG.warn("Auren market: claim {} for {} answered too late or after they left or switched; it will be released", token, character);
                        return;
                    }

                    // Each order is tried against a copy of the inventory; what does not
                    // fit is left waiting.
                    List<ItemStack> room = new ArrayList<>();
                    // room holds copies of the inventory's stacks, so trial fits never change the
                    // real inventory.
                    for (ItemStack s : player.m_150109_().f_35974_) room.add(s.m_41777_());
                    List<String> handed = new ArrayList<>();
                    List<ItemStack> goods = new ArrayList<>();
                    int things = 0;
                    int left = 0;
                    for (ApiModels.MarketOrder o : ok.body().orders) {
                        ResourceLocation id = o.item == null ? null : ResourceLocation.m_135820_(o.item);
                        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                        // An unknown item or an impossible count is left waiting rather
                        // than handed over.
                        if (item == null || item == Items.f_41852_ || o.count < 1 || o.count > 64 * 64) {
                            AurenMod.LOG.warn("Auren market: order {} of {} x{} cannot be handed over here; left waiting",
                                    o.id, o.item, o.count);
                            left++;
                            continue;
                        }
                        List<ItemStack> stacks = stacks(new ItemStack(item), o.count);
                        // fits updates room only when the whole order fits, so each later order
                        // sees the space earlier ones took. The order in which the web lists
                        // orders decides which ones wait.
                        if (!fits(room, stacks)) {
                            left++;
                            continue; // left waiting until there is room
                        }
                        goods.addAll(stacks);
                        handed.add(o.id);
                        // things counts items for the collected message, and left counts orders
                        // for the full one.
                        things += o.count;
                    }
                    // Goods reach the inventory only after every order is decided, so an order
                    // left waiting never takes space.
                    for (ItemStack stack : goods) {
                        if (!(player.m_150109_().m_36054_(stack) && stack.m_41619_()) && !stack.m_41619_()) {
                            AurenMod.LOG.warn("Auren market: {} x{} did not fit after all; dropped at {}'s feet",
                                    stack.m_41720_(), stack.m_41613_(), player.m_36316_().getName());
                            player.m_36176_(stack, false);
                        }
                    }
                    // The receipt is added even when nothing was handed over, but persisted only
                    // when something was.
                    MarketReceipts.add(player, token, handed);
                    if (!handed.isEmpty()) MarketReceipts.persist(player);
                    AurenMod.LOG.info("Auren market: {} ({}) collected orders {} under claim {}", player.m_36316_().getName(), character, handed, token);
                    if (things > 0) player.m_213846_(Component.m_237110_("auren.market.collected", things));
                    if (left > 0) player.m_213846_(Component.m_237110_("auren.market.full", left));
                    // reconcile the receipt for what was just handed over right away
                    MarketReceipts.reconcile(player, () -> {});
                }));
    }

    /** One ordered item as an inventory would hold it: never more than the largest
     * stack, never a stack that holds nothing. */
    private static List<ItemStack> stacks(ItemStack one, int count) {
        List<ItemStack> out = new ArrayList<>();
        // Stacks are cut at the item's own maximum: 100 of an item that stacks to 64 gives 64 and
        // 36, and a count of zero or less gives an empty list.
        int max = one.m_41741_();
        while (count > 0) {
            out.add(one.m_255036_(Math.min(max, count)));
            count -= Math.min(max, count);
        }
        return out;
    }

    /** Whether all the stacks fit into the given slots; on success, the slots are
     * updated to what the inventory becomes. */
    static boolean fits(List<ItemStack> room, List<ItemStack> stacks) {
        List<ItemStack> trial = new ArrayList<>();
        // All trial placements go into copies; room is written only once every stack has a place.
        for (ItemStack s : room) trial.add(s.m_41777_());
        for (ItemStack stack : stacks) {
            int count = stack.m_41613_();
            // The first pass tops up non-empty stacks that ItemStack.m_150942_ matches and that
            // are below their maximum.
            for (ItemStack slot : trial) {
                if (count == 0) break;
                if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41613_() < slot.m_41741_()) {
                    int n = Math.min(count, slot.m_41741_() - slot.m_41613_());
                    slot.m_41769_(n);
                    count -= n;
                }
            }
            // The second pass fills empty slots, at most a full stack each. With one slot holding
            // 50 of an item that stacks to 64 and one empty slot, stacks of 64 and 36 fail: the
            // first fills the 50 to 64 and puts 50 in the empty slot, and the second tops that up
            // and has 22 left with no room, so room is unchanged.
            for (int i = 0; i < trial.size() && count > 0; i++) {
                if (trial.get(i).m_41619_()) {
                    int n = Math.min(count, stack.m_41741_());
                    trial.set(i, stack.m_255036_(n));
                    count -= n;
                }
            }
            if (count > 0) return false;
        }
        for (int i = 0; i < room.size(); i++) room.set(i, trial.get(i));
        return true;
    }

    /** Sell what was put in, by kind and total: N slots of one item are one offer,
     * the web prices the lot, and what it does not take is given back. */
    private static void sell(ServerPlayer player, String character, SimpleContainer chest, BlockPos pos) {
        // Plain items are summed by kind in first-seen order, so three slots of 64 wheat and one
        // of 10 become one offer of 202.
        Map<Item, Integer> plain = new LinkedHashMap<>();
        for (int i = 0; i < chest.m_6643_(); i++) {
            ItemStack stack = chest.m_8016_(i);
            if (stack.m_41619_()) continue;
            // Only plain items are sold by kind; anything with a tag or damage is
            // handed back.
            if (stack.m_41782_() || stack.m_41768_())
                give(player, pos, stack.m_255036_(1), stack.m_41613_(), stack);
            else plain.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
        if (plain.isEmpty()) return; // nothing to sell

        // Single-element arrays let the callbacks change the totals; left starts at the number of
        // kinds and falls by one per answer.
        long[] paid = {0};
        int[] left = {plain.size()};
        int[] sold = {0};
        plain.forEach((item, count) -> {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            // One sale is posted per kind, with the id as a string and the summed count.
            AurenHttp.marketSell(player.m_20148_(), character, String.valueOf(id), count)
                    .thenAccept(result -> AurenServer.onServerThread(player.f_8924_, () -> {
                        // taken starts at 0, so a sale that is not Ok gives the whole lot back.
                        int taken = 0;
                        if (result instanceof ApiResult.Ok<ApiModels.MarketSale> ok && ok.body() != null) {
                            // Nothing is kept that the site did not take.
                            taken = Math.max(0, Math.min(count, ok.body().taken));
                            // taken is clamped to 0..count, and a negative payment counts as
                            // nothing: an answer of 250 taken for 202 offered keeps 202, and one
                            // of -5 keeps none.
                            paid[0] += Math.max(0L, ok.body().paidPence);
                            sold[0] += taken;
                            if (taken > 0) AurenMod.LOG.info("Auren market: {} ({}) sold {} x{} for {}d", player.m_36316_().getName(), character, id, taken, ok.body().paidPence);
                        }
                        // Whatever the site did not take is given back.
                        if (count - taken > 0) give(player, pos, new ItemStack(item), count - taken);
                        // The summary is sent once, by whichever answer comes last, with the items
                        // sold and the total paid as coin formats it.
                        if (--left[0] == 0) player.m_213846_(sold[0] == 0
                                ? Component.m_237115_("auren.market.nothing")
                                : Component.m_237110_("auren.market.sold", sold[0], coin(paid[0])));
                    }));
        });
    }

    /** Give count of one item back to the player. */
    private static void give(ServerPlayer player, BlockPos pos, ItemStack one, int count) {
        give(player, pos, one, count, null);
    }

    /** Give items back: into the inventory where they fit, otherwise dropped above the
     * chest. With whole set, the stacks are copies of it, tag included. */
    private static void give(ServerPlayer player, BlockPos pos, ItemStack one, int count, ItemStack whole) {
        // Stacks are cut at one's maximum, even when whole is given.
        int max = one.m_41741_();
        while (count > 0) {
            int n = Math.min(max, count);
            ItemStack stack = whole != null ? whole.m_255036_(n) : one.m_255036_(n);
            count -= n;
            if ((player.m_9232_() || !player.m_150109_().m_36054_(stack)) || !stack.m_41619_()) {
                if (!stack.m_41619_()) {
                    // A drop is placed at the centre of the chest block, 1.1 above its base.
                    var drop = new ItemEntity(player.m_284548_(),
                            pos.m_123341_() + 0.5, pos.m_123342_() + 1.1, pos.m_123343_() + 0.5, stack);
                    drop.m_32060_();
                    player.m_284548_().m_7967_(drop);
                }
            }
        }
    }

    /** Pence as pounds, shillings and pence. */
    public static String coin(long pence) {
        // 240 pence to the pound and 12 to the shilling: 1000 pence is 4 pounds, 3 shillings and 4
        // pence, shown as £4 3s 4d. 240 shows as £1, and 0 as 0d.
        long pounds = pence / 240, shillings = (pence % 240) / 12, d = pence % 12;
        StringBuilder sb = new StringBuilder();
        if (pounds > 0) sb.append('£').append(pounds);
        if (shillings > 0) sb.append(sb.length() > 0 ? " " : "").append(shillings).append('s');
        if (d > 0 || sb.length() == 0) sb.append(sb.length() > 0 ? " " : "").append(d).append('d');
        return sb.toString();
    }

    /** How long a claim may take to be answered before its answer is no longer taken. */
    private static final long CLAIM_ANSWER_NANOS = 30_000_000_000L;
}
