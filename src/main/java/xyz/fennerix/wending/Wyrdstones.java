/*
 * Keeps a world-wide Wyrdstone ledger in State.stones, keyed by a UUID stored on the item's tag.
 * The ledger's "charge" is the value that is read; the item's own "charge" tag is a copy rewritten
 * on each change. completeRitual creates entries, add and drain change charge, charge reads it,
 * and produced tallies crafted output and stamps each result with its stone's id.
 */
package xyz.fennerix.wending;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Wyrdstone creation, charge, ledgers, and result origins. */
public final class Wyrdstones {
    public static ItemStack completeRitual(ServerPlayer p) {
        if (!Config.on("wyrdstones")) throw new IllegalArgumentException("Wyrdstones are disabled.");
        String character = Mana.id(p);
        if (character == null) throw new IllegalArgumentException("No character");
        State state = State.get(p.f_8924_);
        // The cap counts every ledger entry, and nothing in this class removes entries.
        if (state.stones.size() >= Config.STONE_CAP.get())
            throw new IllegalArgumentException("The world's Wyrdstone cap is reached.");
        UUID uuid = UUID.randomUUID();
        CompoundTag t = new CompoundTag();
        t.m_128405_("charge", 0);
        t.m_128359_("owner", character);
        state.stones.put(uuid, t);
        // Marks the state changed and calls force right away, so the new entry is recorded before
        // the stack is handed out.
        state.m_77762_();
        state.force(p.f_8924_);
        ItemStack stack = new ItemStack(Content.WYRDSTONE.get());
        stack.m_41784_().m_128362_("auren_wending_stone", uuid);
        Wending.LOG.info("[Wending] Ritual created Wyrdstone {} for character {}", uuid, character);
        return stack;
    }

    public static UUID id(ItemStack stack) {
        // Returns null unless the stack is a Wyrdstone carrying the UUID tag.
        return stack.m_150930_(Content.WYRDSTONE.get()) && stack.m_41782_() && stack.m_41783_().m_128403_("auren_wending_stone")
                ? stack.m_41783_().m_128342_("auren_wending_stone") : null;
    }

    public static int charge(ServerPlayer p, ItemStack stack) {
        UUID uuid = id(stack);
        CompoundTag t = State.get(p.f_8924_).stones.get(uuid);
        // A stone with no ledger entry reads as 0 charge.
        return t == null ? 0 : t.m_128451_("charge");
    }

    public static void drain(ServerPlayer p, ItemStack stack, int amount) {
        UUID uuid = id(stack);
        State state = State.get(p.f_8924_);
        CompoundTag t = state.stones.get(uuid);
        // Either the whole amount is taken or nothing changes. For example, charge 5 with amount 7
        // throws and leaves the charge at 5.
        if (!Config.on("wyrdstones") || t == null || amount < 1 || t.m_128451_("charge") < amount)
            throw new IllegalArgumentException("The Wyrdstone is dormant or lacks charge.");
        t.m_128405_("charge", t.m_128451_("charge") - amount);
        stack.m_41784_().m_128405_("charge", t.m_128451_("charge"));
        state.m_77762_();
        state.force(p.f_8924_);
    }

    public static void add(ServerPlayer p, ItemStack stack, int amount, boolean life) {
        UUID uuid = id(stack);
        State state = State.get(p.f_8924_);
        CompoundTag t = state.stones.get(uuid);
        if (!Config.on("wyrdstones") || t == null || amount <= 0) return;
        if (life && !Config.on("forbidden")) return;
        // Charge is capped at 100000. For example, charge 99990 plus amount 25 adds only 10.
        int added = Math.min(amount, 100_000 - t.m_128451_("charge"));
        // A full stone returns here without posting any event.
        if (added <= 0) return;
        t.m_128405_("charge", t.m_128451_("charge") + added);
        // Once set, the life flag stays on the entry.
        if (life) t.m_128379_("life", true);
        stack.m_41784_().m_128405_("charge", t.m_128451_("charge"));
        state.m_77762_();
        // The event reports the amount actually added after capping, not the amount requested.
        Hooks.post(new Hooks.WyrdstoneCharged(p, uuid, added));
        // Charging with life marks the player as Forbidden.
        if (life) {
            Forbidden.mark(p);
            Wending.LOG.warn("[Wending] Forbidden life charge character={} stone={} amount={}",
                    Mana.id(p), uuid, added);
        }
    }

    public static void produced(ServerPlayer p, ItemStack result, ItemStack stone) {
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(result.m_41720_());
        String id = item.toString();
        State state = State.get(p.f_8924_);
        // Tallies by item id and stack count; addExact throws on long overflow instead of
        // wrapping.
        state.produced.merge(id, (long) result.m_41613_(), Math::addExact);
        state.m_77762_();
        // Stamps the result with the stone's UUID so its origin can be traced.
        result.m_41784_().m_128362_("auren_wending_origin", id(stone));
    }
}
