/*
 * Tracks food spoilage and barrel fermentation by storing wall-clock timestamps in item and block
 * NBT. check gives each edible stack an AurenSpoils time the first time it sees it, and later
 * reports whether that time has passed. The shelf-life comes from freshLife, or from keptLife for
 * stacks tagged AurenKept, scaled by seasonFactor and by a cellar multiplier. tick runs check over
 * player inventories and onOpen over a container's slots, replacing due stacks with rot. Opening a
 * barrel also runs ferment, and its outputs and smoker results from onSmelted are tagged through
 * AurenKept; onEat keeps a ten-entry diet history and adjusts saturation from it.
 */
package xyz.fennerix.year;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

/**
 * The pantry. Edible stacks get a spoil date from what they are, or from how they were
 * preserved, scaled by the season. Containers that see no sky light keep food four times
 * as long. Barrels also ferment their contents into skyr, ale and mead.
 */
public final class Larder {
    private Larder() {}

    static boolean on() {
        return YearConfig.on(YearConfig.LARDER);
    }

    /**
     * Durations are in seconds, the same unit as now().
     */
    private static final long HOUR = 3600;
    private static final long DAY = 86400;

    /** base shelf-life in seconds, by what the food is; 0 means it doesn't spoil */
    static long freshLife(ItemStack stack) {
        Item it = stack.m_41720_();
        // Only the path part of the registry id is used, so the substring rules below match items
        // from any namespace.
        String path = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(it).m_135815_();
        // Zero exempts these entirely, because check returns false before it sets any date.
        if (it == AurenYear.ALE.get() || it == AurenYear.MEAD.get() || it == AurenYear.SALT.get()
                || it == AurenYear.CORN_DOLLY.get()) return 0;
        if (it == AurenYear.STOCKFISH.get()) return 40 * DAY;
        if (it == AurenYear.SKYR.get()) return 15 * DAY;
        if (it == Items.f_42787_ || it == Items.f_42576_ || it == Items.f_42436_ || it == Items.f_42437_
                || it == Items.f_42677_ || it == Items.f_42583_ || it == Items.f_42591_ || it == Items.f_42718_) return 0;
        // The first matching rule wins, and matching is on substrings, so a path such as
        // golden_carrot falls to the carrot rule and gets 4 days.
        if (path.contains("cod") || path.contains("salmon") || path.contains("fish") || path.contains("tropical")) return 18 * HOUR;
        if (path.contains("beef") || path.contains("pork") || path.contains("chicken") || path.contains("mutton")
                || path.contains("rabbit") || path.contains("bacon") || path.contains("ham") || path.contains("meat")) return DAY;
        if (path.contains("bread") || path.contains("cake") || path.contains("cookie") || path.contains("pie")) return 2 * DAY;
        if (path.contains("apple") || path.contains("berr") || path.contains("melon") || path.contains("chorus")) return 3 * DAY;
        if (path.contains("carrot") || path.contains("potato") || path.contains("beetroot") || path.contains("cabbage") || path.contains("onion")) return 4 * DAY;
        return 3 * DAY;
    }

    /** how a preserved form lasts */
    static long keptLife(String how) {
        // Any unrecognised preservation string gets the same 3 days as unlisted fresh food.
        return switch (how) {
            case "salted" -> 30 * DAY;
            case "smoked" -> 20 * DAY;
            case "dried" -> 40 * DAY;
            case "fermented" -> 15 * DAY;
            default -> 3 * DAY;
        };
    }

    static double seasonFactor(MinecraftServer server) {
        // Only seasons 1 and 3 change shelf-life; every other value leaves it unscaled.
        return switch (Cal.season(server)) {
            case 1 -> 0.75;
            case 3 -> 1.5;
            default -> 1.0;
        };
    }

    static long now() {
        // Wall-clock seconds, so spoil and fermentation clocks keep running while the server is
        // stopped or the chunk is unloaded.
        return System.currentTimeMillis() / 1000;
    }

    /** has this stack passed its life? sets or rescales its spoil date as it goes */
    static boolean check(MinecraftServer server, ItemStack stack, boolean cellar) {
        if (stack.m_41619_() || !stack.m_41614_()) return false;
        CompoundTag tag = stack.m_41784_();
        // Once AurenKept is set, keptLife replaces the fresh value for that stack.
        long life = tag.m_128441_("AurenKept") ? keptLife(tag.m_128461_("AurenKept")) : freshLife(stack);
        if (life == 0) return false;
        long now = now();
        if (!tag.m_128441_("AurenSpoils")) {
            // Example: one day of life, factor 1.5, in a cellar gives 86400 * 1.5 * 4 = 518400
            // seconds, six days.
            long base = now + (long) (life * seasonFactor(server) * (cellar ? 4 : 1));
            // Example: a base of 5000 becomes 5000 - 1400 + 3600 = 7200, and an exact 7200 still
            // moves up to 10800.
            tag.m_128356_("AurenSpoils", base - base % HOUR + HOUR);  // round up to the next full hour
            if (cellar) tag.m_128379_("AurenCellar", true);
            return false;
        }
        long spoils = tag.m_128454_("AurenSpoils");
        boolean was = tag.m_128471_("AurenCellar");
        // moved between cellar and open air: rescale what's left
        if (cellar != was && spoils > now) {
            long left = spoils - now;
            // Example: 8 hours left when a stack leaves the cellar becomes 2 hours, then rounds up
            // to the next full hour.
            long nl = now + (cellar ? left * 4 : left / 4);
            tag.m_128356_("AurenSpoils", nl - nl % HOUR + HOUR);
            if (cellar) tag.m_128379_("AurenCellar", true); else tag.m_128473_("AurenCellar");
            return false;
        }
        return spoils <= now;
    }

    /** what spoiled food turns to */
    static ItemStack rot(ItemStack stack) {
        // The stack count is kept, so a stack of 12 spoils into 12.
        return new ItemStack(Items.f_42583_, stack.m_41613_());
    }

    public static void tick(MinecraftServer server) {
        if (!on()) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_7500_()) continue;
            Inventory inv = p.m_150109_();
            // told limits the message to one per player per tick, however many slots spoil.
            boolean told = false;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                // An inventory always counts as open air, so a stack dated in a cellar is cut to a
                // quarter of its remaining time on its first tick here.
                if (check(server, s, false)) {
                    inv.m_6836_(i, rot(s));
                    if (!told) {
                        told = true;
                        p.m_213846_(Component.m_237115_("auren_year.larder.spoiled").m_130940_(ChatFormatting.GRAY));
                    }
                }
            }
        }
    }

    /** containers spoil their due contents when opened; barrels also ferment */
    public static void onOpen(PlayerContainerEvent.Open e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The container is found with a 6-block ray trace along the player's view, not from the
        // opened menu; if the trace hits no block entity that is a Container, nothing happens.
        net.minecraft.world.phys.HitResult hit = p.m_19907_(6, 1f, false);
        if (!(hit instanceof net.minecraft.world.phys.BlockHitResult bh)) return;
        ServerLevel level = p.m_284548_();
        net.minecraft.core.BlockPos pos = bh.m_82425_();
        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof Container c)) return;
        if (on()) {
            // cellar: no sky light at the container or above it
            boolean cellar = level.m_45517_(LightLayer.SKY, pos.m_7494_()) == 0
                    && level.m_45517_(LightLayer.SKY, pos) == 0;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (check(p.f_8924_, s, cellar)) c.m_6836_(i, rot(s));
            }
        }
        // This runs even when the larder is off, because ferment checks on() itself.
        if (be instanceof BarrelBlockEntity barrel) ferment(barrel);
    }

    // -- fermentation. A barrel holding milk, wheat or honey starts a clock; after a day wheat
    //    and water bottles make ale, after two milk turns to skyr and honey with water to mead.
    static void ferment(BarrelBlockEntity b) {
        if (!on()) return;
        CompoundTag data = b.getPersistentData();
        boolean work = false;
        int bottles = 0;
        // The first pass counts water bottles across all slots before any conversion uses them.
        for (int i = 0; i < b.m_6643_(); i++) {
            ItemStack s = b.m_8020_(i);
            if (s.m_150930_(Items.f_42455_) || s.m_150930_(Items.f_42405_) || s.m_150930_(Items.f_42787_)) work = true;
            if (isWater(s)) { bottles += s.m_41613_(); }
        }
        // Dropping the clock when nothing can ferment means that restocking later starts the day
        // count over.
        if (!work) { data.m_128473_("AurenFerment"); return; }
        long now = now();
        // The first opening with ingredients only records the start time; nothing converts until a
        // later opening.
        if (!data.m_128441_("AurenFerment")) { data.m_128356_("AurenFerment", now); b.m_6596_(); return; }
        // Whole days by integer division: 1.9 days gives 1, so only the one-day rule applies.
        long days = (now - data.m_128454_("AurenFerment")) / DAY;
        if (days < 1) return;
        boolean changed = false;
        for (int i = 0; i < b.m_6643_(); i++) {
            ItemStack s = b.m_8020_(i);
            if (s.m_150930_(Items.f_42455_) && days >= 2) {
                b.m_6836_(i, kept(new ItemStack(AurenYear.SKYR.get(), s.m_41613_()), "fermented"));
                changed = true;
            } else if (s.m_150930_(Items.f_42405_) && bottles > 0) {
                // one ale per wheat, as far as the water bottles go
                int n = Math.min(s.m_41613_(), bottles);
                // The shared bottle count shrinks as each slot uses water; with 10 bottles, wheat
                // stacks of 6 and 8 get 6 and then 4.
                bottles -= n;
                useWater(b, n);
                s.m_41774_(n);
                b.m_6836_(i, s.m_41619_() ? new ItemStack(AurenYear.ALE.get(), n) : s);
                if (!s.m_41619_()) addOrDrop(b, new ItemStack(AurenYear.ALE.get(), n));
                changed = true;
            } else if (s.m_150930_(Items.f_42787_) && bottles > 0 && days >= 2) {
                int n = Math.min(s.m_41613_(), bottles);
                bottles -= n;
                useWater(b, n);
                b.m_6836_(i, new ItemStack(AurenYear.MEAD.get(), n));
                if (s.m_41613_() > n) addOrDrop(b, new ItemStack(Items.f_42787_, s.m_41613_() - n));
                changed = true;
            }
        }
        // Clearing the clock after any conversion restarts timing for whatever is left, so an
        // input that needs two days starts again from zero.
        if (changed) { data.m_128473_("AurenFerment"); b.m_6596_(); }
    }

    static boolean isWater(ItemStack s) {
        // Matches only bottles whose Potion tag string is exactly "minecraft:water".
        return s.m_150930_(Items.f_42589_) && s.m_41782_() && "minecraft:water".equals(s.m_41783_().m_128461_("Potion"));
    }

    private static void useWater(BarrelBlockEntity b, int n) {
        // Water is taken from slots in order until n bottles are used.
        for (int i = 0; i < b.m_6643_() && n > 0; i++) {
            ItemStack s = b.m_8020_(i);
            if (!isWater(s)) continue;
            int take = Math.min(n, s.m_41613_());
            s.m_41774_(take);
            n -= take;
            // A slot whose water ran out is refilled with take items of Items.f_42590_.
            if (s.m_41619_()) b.m_6836_(i, new ItemStack(Items.f_42590_, take));
        }
    }

    private static void addOrDrop(BarrelBlockEntity b, ItemStack s) {
        // The stack goes into the first empty slot, scanning from slot 0.
        for (int i = 0; i < b.m_6643_(); i++) if (b.m_8020_(i).m_41619_()) { b.m_6836_(i, s); return; }
        // With no empty slot, the stack is dropped on top of the barrel.
        net.minecraft.core.BlockPos pos = b.m_58899_();
        net.minecraft.world.Containers.m_18992_(b.m_58904_(), pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_(), s);
    }

    static ItemStack kept(ItemStack s, String how) {
        // The stack passed in is changed and returned, not copied.
        s.m_41784_().m_128359_("AurenKept", how);
        return s;
    }

    /** food taken out of a smoker is marked as smoked and gets a new spoil date */
    public static void onSmelted(net.minecraftforge.event.entity.player.PlayerEvent.ItemSmeltedEvent e) {
        if (!on()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only smelting results taken through a SmokerMenu count.
        if (!(p.f_36096_ instanceof net.minecraft.world.inventory.SmokerMenu)) return;
        ItemStack s = e.getSmelting();
        if (s.m_41614_()) {
            s.m_41784_().m_128359_("AurenKept", "smoked");
            s.m_41783_().m_128473_("AurenSpoils");   // the clock starts fresh on the food it now is
        }
    }

    /** the Diet: the last ten foods eaten are kept in player data. Three of the same in a row
        take saturation away; five or more kinds among them add some. */
    public static void onEat(net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!YearConfig.on(YearConfig.DIET) || !e.getItem().m_41614_()) return;
        CompoundTag pd = p.getPersistentData();
        // 8 is the NBT string tag type, so only string entries are read back.
        ListTag last = pd.m_128437_("AurenDiet", 8);
        String id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(e.getItem().m_41720_()).toString();
        java.util.List<String> list = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag t : last) list.add(t.m_7916_());
        // The newest food is appended and the oldest entries are removed from the front, so the
        // history holds at most ten.
        list.add(id);
        while (list.size() > 10) list.remove(0);
        ListTag out = new ListTag();
        for (String s : list) out.add(net.minecraft.nbt.StringTag.m_129297_(s));
        pd.m_128365_("AurenDiet", out);
        // Distinct kinds are counted over the whole history, this meal included.
        java.util.Set<String> kinds = new java.util.HashSet<>(list);
        net.minecraft.world.food.FoodData food = p.m_36324_();
        net.minecraft.world.food.FoodProperties props = e.getItem().getFoodProperties(p);
        // The history has already been saved, so a food with no properties is still recorded.
        if (props == null) return;
        // Example: values of 6 and 0.6 give 6 * 0.6 * 2 = 7.2, and a third of that is 2.4.
        float sat = props.m_38744_() * props.m_38745_() * 2f;
        int n = list.size();
        // Repetition is checked first, so three identical meals always cost saturation even when
        // the history holds five or more kinds.
        boolean monotony = n >= 3 && list.get(n - 1).equals(list.get(n - 2)) && list.get(n - 2).equals(list.get(n - 3));
        if (monotony) {
            // the same food three times running costs a third of its saturation
            food.m_38717_(Math.max(0, food.m_38722_() - sat / 3));
        } else if (kinds.size() >= 5) {
            // The bonus is capped at food.m_38702_(), and the penalty above never goes below zero.
            food.m_38717_(Math.min(food.m_38702_(), food.m_38722_() + sat / 3));
        }
    }
}
