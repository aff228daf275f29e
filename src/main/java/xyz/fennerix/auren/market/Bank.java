/*
 * Exchanges Numismatics coin items against a character's purse on a web service, and while
 * switched on stops coin being made any other way. Deposits start when the box opened from the
 * bank block is closed, and withdrawals come from the bank withdraw command. Both go through
 * enqueue, which records the exchange in the player's persisted outbox and saves before send posts
 * it. The answer, handled on the server thread, pays out or hands back coin, drops the entry and
 * reports the total. retry re-posts whatever online players' outboxes still hold, and IN_FLIGHT
 * keeps a receipt from being on the wire twice.
 */
package xyz.fennerix.auren.market;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.wede.WedeRegistry;

/**
 * The bank: where a player makes and melts Numismatics coin against their
 * character's purse on the web app.
 *
 * <p>Each exchange gets a receipt and is kept in an outbox in the player's persisted
 * data until the web answers, so an exchange that could not be sent is sent again.
 * A withdrawal pays out coin once the web accepts it; a refused deposit hands the
 * coin back.
 */
@Mod.EventBusSubscriber(modid = "auren")
public final class Bank {

    public static final String FILE = "auren-bank.toml";

    public static final ForgeConfigSpec SPEC;
    /** Off, the bank is closed and Numismatics' own ways of making coin are left alone. */
    static final ForgeConfigSpec.BooleanValue ENABLED;

    /** Numismatics denominations and their worth in pence, largest first. */
    static final Map<String, Integer> COINS = new LinkedHashMap<>();
    static {
        // The withdraw command splits an amount greedily in this insertion order, so the map must
        // stay largest first. coinName accepts only these keys, and the answer message prices coin
        // by these worths.
        COINS.put("sun", 4096);
        COINS.put("crown", 512);
        COINS.put("cog", 64);
        COINS.put("sprocket", 16);
        COINS.put("bevel", 8);
        COINS.put("spur", 1);
    }

    /**
     * The outbox list lives inside the compound under PERSISTED in the player's Forge persistent
     * data, under the OUTBOX key, not at the top level of that data.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String OUTBOX = "auren:bank_outbox";

    /** Receipts with a request on the wire, so a retry never sends one twice. */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Defaults to false, so until the config turns it on the bank says it is closed and the
        // vendor and command handlers below do nothing.
        ENABLED = b.comment(
                "The bank block makes and melts Numismatics coin against the purse (db/159), and nothing else may make coin.")
                .define("bank", false);
        SPEC = b.build();
    }

    private Bank() {}

    /** A denomination as an item, or null where Numismatics does not register it. */
    static Item coin(String denom) {
        // A null and the item Items.f_41852_ are both taken to mean the denomination is not
        // registered, so callers see only a real item or null.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("numismatics", denom));
        return item != null && item != Items.f_41852_ ? item : null;
    }

    /** A coin's denomination id, or null for anything that is not a plain Numismatics coin. */
    static String coinName(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // All three tests must pass: the namespace is numismatics, the path is a key of COINS, and
        // m_41782_ is false for the stack. A stack failing any of them is not counted, and
        // depositBox hands it back.
        return id != null && id.m_135827_().equals("numismatics")
                && COINS.containsKey(id.m_135815_()) && !stack.m_41782_()
                ? id.m_135815_() : null;
    }

    /** The bank block: right-click to open the deposit box. */
    public static final class Block_ extends Block {
        public Block_(BlockBehaviour.Properties properties) { super(properties); }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
            // When level.f_46443_ is set the call returns SUCCESS and opens nothing; only the
            // other side opens the box.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer p) depositBox(p);
            return InteractionResult.CONSUME;
        }
    }

    /** Whether the bank is open and the player has an active character. */
    private static boolean ready(ServerPlayer player) {
        // Spur, worth one penny, is the last step of the withdrawal split, so without it odd
        // amounts could not be paid out. The bank stays closed unless it is registered and the
        // config is on.
        if (!ENABLED.get() || coin("spur") == null) {
            player.m_213846_(Component.m_237113_("The bank is closed."));
            return false;
        }
        if (AurenServer.activeCharacterId(player.m_20148_()).isEmpty()) return false;
        return true;
    }

    /** Whether a bank block is within five blocks across and two up or down. */
    private static boolean atBank(ServerPlayer player) {
        BlockPos at = player.m_20183_();
        // The corners are offset by five and two from the player's position, so 11 by 5 by 11
        // positions are tested; for a player at y 64 the layers 62 to 66 are searched.
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-5, -2, -5), at.m_7918_(5, 2, 5)))
            if (player.m_284548_().m_8055_(p).m_60713_(WedeRegistry.BANK.get())) return true;
        return false;
    }

    // --- the outbox: exchanges the wire has not yet answered for -------------------------

    private static ListTag outbox(ServerPlayer p) {
        // The 10 asks for a list of compound tags. Any change to the returned list is kept only by
        // writing it back through setOutbox.
        return p.getPersistentData().m_128469_(PERSISTED).m_128437_(OUTBOX, 10);
    }

    private static void setOutbox(ServerPlayer p, ListTag list) {
        CompoundTag forge = p.getPersistentData(), persisted = forge.m_128469_(PERSISTED);
        if (list.isEmpty()) persisted.m_128473_(OUTBOX);
        else persisted.m_128365_(OUTBOX, list);
        forge.m_128365_(PERSISTED, persisted); // the persisted tag may be a fresh one not yet stored
    }

    /** Record the exchange before it is sent, so a restart does not forget it. */
    private static void enqueue(ServerPlayer player, String direction, Map<String, Integer> coins) {
        CompoundTag entry = new CompoundTag();
        // A fresh random UUID per exchange; it is sent in the body and is the only thing the
        // answer uses to find and remove this entry.
        entry.m_128359_("receipt", UUID.randomUUID().toString());
        entry.m_128359_("direction", direction);
        // The character is fixed when the exchange is made, so a retry after the player switches
        // character still settles with the one that made it.
        entry.m_128359_("character", AurenServer.activeCharacterId(player.m_20148_()).orElse(""));
        CompoundTag c = new CompoundTag();
        coins.forEach(c::m_128405_);
        entry.m_128365_("coins", c);
        ListTag list = outbox(player);
        list.add(entry);
        // The entry is stored and saved before it is sent, so if the server stops before the
        // answer, the entry is loaded again and retry sends it with the same receipt.
        setOutbox(player, list);
        player.f_8924_.m_6846_().m_11302_(); // saves all players' data, the outbox included
        send(player, entry);
    }

    private static void send(ServerPlayer player, CompoundTag entry) {
        String receipt = entry.m_128461_("receipt");
        // A receipt already on the wire is not sent again. It leaves IN_FLIGHT only when its
        // answer is handled, whatever that answer is.
        if (!IN_FLIGHT.add(receipt)) return;

        String direction = entry.m_128461_("direction");
        Map<String, Integer> coins = new LinkedHashMap<>();
        CompoundTag c = entry.m_128469_("coins");
        // The coins are read back from the entry, so a retry from saved data sends exactly what
        // was recorded.
        for (String k : c.m_128431_()) coins.put(k, c.m_128451_(k));

        Map<String, Object> body = new HashMap<>();
        body.put("mc", player.m_20148_().toString());
        body.put("character", entry.m_128461_("character"));
        body.put("receipt", receipt);
        body.put("direction", direction);
        body.put("coins", coins);

        // whenComplete also runs when the post fails with an exception. result is then null and
        // counts as neither Ok nor Refused, so the exchange is held.
        AurenHttp.post("/api/mc/market/bank", body).whenComplete((result, error) ->
                AurenServer.onServerThread(player.f_8924_, () -> {
                    IN_FLIGHT.remove(receipt);
                    if (player.m_9232_()) return; // stays in the outbox and is sent again later

                    boolean ok = result instanceof ApiResult.Ok<?>;
                    boolean refused = result instanceof ApiResult.Refused;
                    // Any other answer leaves the entry in the outbox with its receipt out of
                    // IN_FLIGHT, so the next retry sends it again.
                    if (!ok && !refused) {
                        player.m_213846_(Component.m_237113_(
                                "The bank's clerk is away. Your exchange is held and will be settled when the books answer."));
                        return;
                    }
                    // A withdrawal pays out, a refused deposit is handed back; what does
                    // not fit in the inventory is dropped.
                    if ((ok && direction.equals("withdraw"))
                            || (refused && direction.equals("deposit")))
                        coins.forEach((name, n) -> {
                            Item item = coin(name);
                            int left = n;
                            while (item != null && left > 0) {
                                // Paid out in stacks of at most 64: 150 crowns become stacks of
                                // 64, 64 and 22.
                                ItemStack stack = new ItemStack(item, Math.min(64, left));
                                // The count is taken off before the stack is handed on, so left
                                // does not depend on what becomes of the stack afterwards.
                                left -= stack.m_41613_();
                                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
                            }
                        });
                    ListTag list = outbox(player);
                    ListTag kept = new ListTag();
                    // Both Ok and Refused settle the exchange: the outbox is rebuilt without this
                    // receipt, and every other entry keeps its order.
                    for (int i = 0; i < list.size(); i++)
                        if (!list.m_128728_(i).m_128461_("receipt").equals(receipt))
                            kept.add(list.m_128728_(i));
                    setOutbox(player, kept);
                    // Saved again so that after a restart the settled entry is not loaded and sent
                    // a second time.
                    player.f_8924_.m_6846_().m_11302_();
                    // Worth times count, summed as long; a name missing from COINS counts zero.
                    // For crown 1, cog 7, sprocket 2 and bevel 1 this is 512 + 448 + 32 + 8 = 1000
                    // pence.
                    long pence = coins.entrySet().stream()
                            .mapToLong(e -> (long) COINS.getOrDefault(e.getKey(), 0) * e.getValue())
                            .sum();
                    // A refusal shows the web's reason when it gives one, otherwise a fixed line.
                    // An accepted exchange shows the total, so 1000 pence withdrawn reads
                    // Withdrawn: £4 3s 4d.
                    player.m_213846_(Component.m_237113_(refused
                            ? (((ApiResult.Refused) result).reason() != null
                                    ? ((ApiResult.Refused) result).reason() : "The bank refused the exchange.")
                            : (direction.equals("withdraw") ? "Withdrawn: " : "Deposited: ")
                                    + Market.coin(pence) + "."));
                }));
    }

    /** Sends again every exchange still in an online player's outbox. */
    public static void retry(MinecraftServer server) {
        if (!ENABLED.get()) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            ListTag list = outbox(p);
            // Only online players are covered, and send skips entries already on the wire.
            for (int i = 0; i < list.size(); i++) send(p, list.m_128728_(i));
        }
    }

    // --- the commands ---------------------------------------------------------------------

    public static void commands(RegisterCommandsEvent event) {
        // The upper bound 262144 is 64 times 4096, at most 64 suns.
        event.getDispatcher().register(Commands.m_82127_("bank")
                .then(Commands.m_82127_("withdraw")
                        .then(Commands.m_82129_("pence", IntegerArgumentType.integer(1, 262144))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().m_81375_();
                                    // ready reports a closed bank itself; without a character the
                                    // command returns 0 silently.
                                    if (!ready(player)) return 0;
                                    if (!atBank(player)) {
                                        player.m_213846_(Component.m_237113_("Stand by a bank to draw coin."));
                                        return 0;
                                    }
                                    int pence = IntegerArgumentType.getInteger(context, "pence");
                                    Map<String, Integer> coins = new LinkedHashMap<>();
                                    // Greedy split in COINS order. 1000 pence gives no sun; then 1
                                    // crown, leaving 488; 7 cogs, leaving 40; 2 sprockets, leaving
                                    // 8; and 1 bevel, leaving 0, so no spur.
                                    for (Map.Entry<String, Integer> e : COINS.entrySet()) {
                                        int n = pence / e.getValue();
                                        if (n > 0) coins.put(e.getKey(), n);
                                        pence -= n * e.getValue();
                                    }
                                    // No coin is given here; it is paid out only when the web
                                    // answers Ok.
                                    enqueue(player, "withdraw", coins);
                                    return 1;
                                }))));
    }

    /** Opens a box; whatever coin is in it when it is closed is deposited. */
    static void depositBox(ServerPlayer player) {
        if (!ready(player)) return;
        // 27 slots, the three rows of nine the chest menu below shows.
        SimpleContainer box = new SimpleContainer(27) {
            @Override
            public void m_5785_(Player who) {
                super.m_5785_(who);
                if (!(who instanceof ServerPlayer sp)) return;
                Map<String, Integer> coins = new LinkedHashMap<>();
                for (int i = 0; i < m_6643_(); i++) {
                    ItemStack stack = m_8016_(i);
                    if (stack.m_41619_()) continue;
                    // Coin of one denomination is summed across slots, so slots of 64 cogs and 10
                    // cogs go out as one deposit of 74 cogs.
                    String name = coinName(stack);
                    if (name == null) {
                        // anything that is not coin goes back to the player
                        if (!sp.m_150109_().m_36054_(stack)) sp.m_36176_(stack, false);
                    } else coins.merge(name, stack.m_41613_(), Integer::sum);
                }
                if (!coins.isEmpty()) enqueue(sp, "deposit", coins);
            }
        };
        player.m_5893_(new SimpleMenuProvider((id, inv, p) ->
                new ChestMenu(MenuType.f_39959_, id, inv, box, 3),
                Component.m_237113_("Bank: put coin in to deposit it")));
    }

    // --- other ways to make coin ----------------------------------------------------------

    /**
     * Numismatics' creative vendor hands out coin outside the bank, so using one is
     * cancelled while the bank is on. The block is matched by its registry id.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void creativeVendor(PlayerInteractEvent.RightClickBlock event) {
        if (!ENABLED.get()) return;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(
                event.getLevel().m_8055_(event.getPos()).m_60734_());
        // Matched by the full id string, so nothing is cancelled when no block has that id.
        if (id != null && id.toString().equals("numismatics:creative_vendor")) {
            event.setCanceled(true);
            event.getEntity().m_5661_(Component.m_237113_("Coin comes only from the bank."), true);
        }
    }

    /**
     * Numismatics' {@code pay} and {@code deduct} commands make and melt coin outside
     * the bank, so they are cancelled while the bank is on.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mintCommands(CommandEvent event) {
        if (!ENABLED.get()) return;
        // The typed line is trimmed, lower-cased and stripped of a leading slash. /NM Pay a 5
        // becomes nm pay a 5, which starts with nm and contains pay, so it is cancelled.
        String input = event.getParseResults().getReader().getString().trim().toLowerCase();
        if (input.startsWith("/")) input = input.substring(1);
        if ((input.startsWith("numismatics ") || input.startsWith("nm "))
                && (input.contains(" pay") || input.contains(" deduct"))) {
            event.setCanceled(true);
            event.getParseResults().getContext().getSource().m_81352_(
                    Component.m_237113_("Coin is made and melted only at the Auren bank."));
        }
    }
}
