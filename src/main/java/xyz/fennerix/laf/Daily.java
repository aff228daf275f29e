/*
 * Runs three daily errands per character. load() reads the errand list from a JSON config, and
 * today() draws three using a seed built from the day and the player's trade. The kill and
 * block-break handlers add progress to slay and harvest errands in a per-character CompoundTag
 * kept in LafData, and that tag resets once its stored day differs from day(). Right-clicking a
 * board or a reeve calls read(), which shows the three and passes each completed errand to
 * handIn() for payment through AurenApi.pay. count() and read() must get the same three from
 * today(), because progress is stored by position in that draw.
 */
package xyz.fennerix.laf;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * Daegweorc, daily work. The reeve's board asks three plain errands a day; finish
 * them and a few pence are paid through Auren's books.
 *
 * The errands come from daegweorc.json. A reeve is any entity tagged "auren_reeve";
 * a notice-board is this mod's block. Both run the same read().
 */
public final class Daily {
    private Daily() {
    }

    /**
     * Gson fills the fields from each JSON entry, and any field absent from the file stays null or
     * 0. load() rejects a kind outside the three and a count below 1, but does not check id, text
     * or what.
     */
    public static final class Errand {
        public String id;
        public String text;
        public String kind; // bring | slay | harvest
        public String what; // item (bring), block (harvest) or entity (slay) id, or "#ns:tag"
        public int count;
        public List<String> trades; // optional: only these trades are offered the errand
    }

    /**
     * load() replaces this only as a whole; everything else just reads it, and today() returns an
     * empty list while it holds fewer than three errands.
     */
    private static final List<Errand> all = new ArrayList<>();

    static boolean on() {
        return LafConfig.DAILY.get();
    }

    /**
     * Read config/auren/laf/daegweorc.json (written from the shipped default on first
     * run). The file parses WHOLE into a temp list, and only a clean read replaces
     * {@code all}. A bad file changes nothing and returns why; a clean read returns "".
     */
    public static String load() {
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("auren").resolve("laf").resolve("daegweorc.json");
            Files.createDirectories(file.getParent());
            // The shipped default is written to a .tmp sibling and then moved into place in one
            // step, so the config is never seen half-written; an existing file is never
            // overwritten.
            if (!Files.exists(file))
                try (InputStream in = Daily.class.getResourceAsStream("/defaults/daegweorc.json")) {
                    Path tmp = file.resolveSibling("daegweorc.json.tmp");
                    Files.write(tmp, in.readAllBytes());
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
                }
            List<Errand> read = new ArrayList<>();
            // The root must be a JSON object with an errands array. A parse error, a missing array
            // or a failed check throws into the catch and leaves all untouched.
            for (JsonElement e : new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    JsonObject.class).getAsJsonArray("errands")) {
                Errand x = new Gson().fromJson(e, Errand.class);
                if (!List.of("bring", "slay", "harvest").contains(x.kind) || x.count < 1)
                    throw new IllegalStateException("errand " + x.id + ": kind must be bring, slay or harvest, with a count");
                read.add(x);
            }
            if (read.size() < 3) // today() draws three
                throw new IllegalStateException("daegweorc.json needs at least three errands");
            // all is cleared and refilled only after every entry has passed, so a bad entry late
            // in the file never leaves a partial list.
            all.clear();
            all.addAll(read);
            return "";
        } catch (Exception e) {
            AurenLaf.LOG.error("Auren Laf: daegweorc.json is refused; the errands already loaded ({}) stand: {}",
                    all.size(), e.toString());
            // Returns the message, or toString when the message is null, so a failed load never
            // returns the empty string that signals success.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** The errand day, turning at 05:00 UTC. */
    public static long day() {
        // Taking five hours off before dividing by a day's milliseconds moves the boundary: at
        // 04:59 UTC the result is still yesterday's number, and at 05:00 it goes up by one.
        return (System.currentTimeMillis() - 18_000_000L) / 86_400_000L;
    }

    /**
     * Today's three, seeded by the day and the trade, so they stay stable all day.
     * Errands tagged with trades are drawn only for those trades, unless fewer than
     * three would be left, in which case every errand is drawn from.
     */
    public static List<Errand> today() {
        return today(null);
    }

    public static List<Errand> today(String trade) {
        if (all.size() < 3)
            return List.of();
        List<Errand> pool = new ArrayList<>();
        // With a null trade, no errand is filtered in, so the empty pool falls back to the full
        // list; that is what today() with no argument draws from.
        if (trade != null)
            for (Errand e : all)
                if (e.trades == null || e.trades.isEmpty() || e.trades.contains(trade))
                    pool.add(e);
        if (pool.size() < 3)
            pool = new ArrayList<>(all);
        // The same day and trade always give the same seed, so every call during one day returns
        // the same three in the same order.
        Random r = new Random(day() * 0x9E3779B97F4A7C15L + (trade == null ? 0 : trade.hashCode()));
        List<Errand> out = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            out.add(pool.remove(r.nextInt(pool.size())));
        return out;
    }

    /** The player's trade, or null when there is none or the roster lacks it. */
    static String tradeOf(ServerPlayer p) {
        try {
            RosterCharacter c = AurenApi.character(p);
            return c == null ? null : c.trade;
        } catch (NoSuchFieldError | NoSuchMethodError e) {
            return null;
        }
    }

    /**
     * Returns the character's tag for today. When the stored day is old, it swaps in a fresh tag
     * that holds only the day, which is how progress and done bits reset each day. Returns null
     * when the player has no character id.
     */
    private static CompoundTag state(ServerPlayer p) {
        String who = AurenApi.characterId(p);
        if (who == null)
            return null;
        Map<String, CompoundTag> map = LafData.get(p.f_8924_).errands;
        CompoundTag t = map.get(who);
        if (t == null || t.m_128454_("day") != day()) {
            t = new CompoundTag();
            t.m_128356_("day", day());
            map.put(who, t);
            LafData.get(p.f_8924_).m_77762_();
        }
        return t;
    }

    /**
     * Progress for each errand is stored as n0, n1 and n2, and completion as bits of done, both
     * indexed by position in today's three: done = 5 means errands 0 and 2 are paid.
     */
    private static void count(ServerPlayer p, String kind, Predicate<String> matches, int by) {
        if (!on())
            return;
        CompoundTag t = state(p);
        if (t == null)
            return;
        List<Errand> three = today(tradeOf(p)); // the same three the board shows
        for (int i = 0; i < three.size(); i++) {
            Errand e = three.get(i);
            if (!e.kind.equals(kind) || (t.m_128451_("done") & (1 << i)) != 0 || !matches.test(e.what))
                continue;
            // Progress is capped at the errand's count, so extra kills after it is ready do not
            // raise the number; the ready notice is sent again on each matching event once n
            // reaches the count.
            int n = Math.min(e.count, t.m_128451_("n" + i) + by);
            t.m_128405_("n" + i, n);
            LafData.get(p.f_8924_).m_77762_();
            if (n >= e.count)
                p.m_5661_(Component.m_237115_("auren_laf.daily.ready").m_130940_(ChatFormatting.BLUE), true);
        }
    }

    /** A what-string: "#ns:tag" is a tag, anything else an exact registry id. */
    private static boolean idOrTag(String what, ResourceLocation id, Predicate<ResourceLocation> inTag) {
        // A what-string starting with # has the # dropped and is handed to the caller's tag test.
        // Any other string must equal the full id text, such as minecraft:zombie, and a missing
        // registry id never matches.
        if (what.startsWith("#"))
            return inTag.test(new ResourceLocation(what.substring(1)));
        return id != null && id.toString().equals(what);
    }

    // ---- the errands' sources ----

    public static void onKill(LivingDeathEvent e) {
        // There is no on() check here because count() performs it.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p))
            return;
        // "#ns:tag" errands match entity type tags
        LivingEntity dead = e.getEntity();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        count(p, "slay", what -> idOrTag(what, id,
                tag -> dead.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, tag))), 1);
    }

    public static void onBreak(BlockEvent.BreakEvent e) {
        // Players for whom m_7500_ is true never advance harvest errands.
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.m_7500_())
            return;
        // crops count only when fully grown
        if (e.getState().m_60734_() instanceof CropBlock crop && !crop.m_52307_(e.getState()))
            return;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(e.getState().m_60734_());
        count(p, "harvest", what -> idOrTag(what, id,
                tag -> e.getState().m_204336_(TagKey.m_203882_(Registries.f_256747_, tag))), 1);
    }

    /** The notice-board block; right-clicking it reads the day's errands. */
    public static final class NoticeBoardBlock extends Block {
        public NoticeBoardBlock() {
            super(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_60978_(1.5f));
        }
    }

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Only the main-hand event is handled, so one click reads the board once. The event is
        // cancelled so the block's own right-click handling does not run as well.
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || e.getHand() != InteractionHand.MAIN_HAND)
            return;
        if (!(e.getLevel().m_8055_(e.getPos()).m_60734_() instanceof NoticeBoardBlock))
            return;
        e.setCanceled(true);
        read(p);
    }

    public static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || e.getHand() != InteractionHand.MAIN_HAND)
            return;
        // Only entities whose m_19880_ set contains auren_reeve act as a reeve; any other entity
        // interaction passes through untouched.
        if (!e.getTarget().m_19880_().contains("auren_reeve"))
            return;
        e.setCanceled(true);
        read(p);
    }

    /**
     * Reading is also the only way to hand in: on every read, each errand shown as complete but
     * not yet marked done is passed to handIn().
     */
    static void read(ServerPlayer p) {
        CompoundTag t = state(p);
        List<Errand> three = today(tradeOf(p));
        if (t == null || three.isEmpty())
            return;
        p.m_213846_(Component.m_237115_("auren_laf.daily.title")
                .m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD));
        for (int i = 0; i < three.size(); i++) {
            Errand e = three.get(i);
            boolean done = (t.m_128451_("done") & (1 << i)) != 0;
            // Bring errands show what the player carries right now, capped at the count, instead
            // of stored progress; slay and harvest errands show their stored n value.
            int n = e.kind.equals("bring") ? Math.min(e.count, held(p, e.what)) : t.m_128451_("n" + i);
            p.m_213846_(Component.m_237113_(done ? "  ✔ " : "  • ").m_7220_(Component.m_237113_(e.text))
                    .m_7220_(Component.m_237113_(done ? "" : "  (" + n + "/" + e.count + ")"))
                    .m_130940_(done ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE));
            if (!done && n >= e.count)
                handIn(p, i, e);
        }
    }

    /** How many items matching an errand's id or #tag the player carries, across all slots. */
    private static int held(ServerPlayer p, String what) {
        int n = 0;
        // Sums the stack sizes of every matching stack in f_35974_, so items split across several
        // slots all count.
        for (ItemStack s : p.m_150109_().f_35974_)
            if (isItem(s, what))
                n += s.m_41613_();
        return n;
    }

    /** Does this stack match an errand's what-string ("#ns:tag" or an exact item id). */
    private static boolean isItem(ItemStack s, String what) {
        // An empty stack never matches, whatever the what-string.
        if (s.m_41619_())
            return false;
        if (what.startsWith("#"))
            return s.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(what.substring(1))));
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        return id != null && id.toString().equals(what);
    }

    private static void handIn(ServerPlayer p, int index, Errand e) {
        // The payment key joins the day and the errand id, so the same errand on the same day
        // always produces the same key.
        String key = day() + ":" + e.id;
        AurenApi.pay(p, "daegweorc", key, LafConfig.DAILY_PENCE.get(), (ok, pence) -> {
            // The tag is fetched again inside the callback and the done bit is rechecked. A
            // callback for an errand already marked done therefore returns without taking items or
            // granting xp.
            CompoundTag t = state(p);
            if (!ok || t == null)
                p.m_213846_(Component.m_237115_("auren_laf.daily.unpaid").m_130940_(ChatFormatting.GRAY));
            else {
                if ((t.m_128451_("done") & (1 << index)) != 0)
                    return;
                if (e.kind.equals("bring")) { // hand over the items
                    // Takes items slot by slot until the count is met, splitting a stack when only
                    // part is needed: a count of 10 over stacks of 6 and 8 takes all 6, then 4 of
                    // the 8.
                    int left = e.count;
                    for (ItemStack s : p.m_150109_().f_35974_) {
                        if (left <= 0)
                            break;
                        if (isItem(s, e.what)) {
                            int take = Math.min(left, s.m_41613_());
                            s.m_41774_(take);
                            left -= take;
                        }
                    }
                }
                t.m_128405_("done", t.m_128451_("done") | (1 << index));
                LafData.get(p.f_8924_).m_77762_();
                p.m_213846_(Component.m_237110_("auren_laf.daily.paid", pence).m_130940_(ChatFormatting.BLUE));
                // Slay errands pay fighting, harvest errands woodcraft and bring errands smithing,
                // 10 xp each, through Craeft.gain(), so its config check, skill check and bonus
                // hooks apply.
                Craeft.gain(p, e.kind.equals("slay") ? "fighting" : e.kind.equals("harvest") ? "woodcraft" : "smithing", 10);
            }
        });
    }
}
