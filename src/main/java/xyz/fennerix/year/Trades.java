/*
 * Links each character trade to Craeft skills and uses that link three ways: a skill multiplier,
 * master-to-apprentice marks saved in YearData, and a maker's signature on crafted gear. trade()
 * reads the active character through AurenApi, and bestLevel() and masterNear() measure skill.
 * bonus(), mark() and onCrafted() build on these, and the APPRENTICE option in YearConfig gates
 * all three.
 */
package xyz.fennerix.year;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerEvent;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.laf.Craeft;

/**
 * Trades: each trade upholds some Craeft skills. A character's trade boosts
 * those skills, masters can mark apprentices of their trade, and skilled
 * tradesmen sign the gear they make. Trades are read from the active character.
 */
public final class Trades {
    private Trades() {}

    /** Trade -> the Craeft skills it upholds. */
    public static final Map<String, List<String>> SKILLS = Map.ofEntries(
            Map.entry("Farmer", List.of("woodcraft")),
            Map.entry("Fisher", List.of("seafaring")),
            Map.entry("Hunter", List.of("fighting")),
            Map.entry("Smith", List.of("smithing", "mining")),
            Map.entry("Shipwright", List.of("woodcraft", "seafaring")),
            Map.entry("Carpenter", List.of("woodcraft")),
            Map.entry("Weaver", List.of("drawing")),
            Map.entry("Brewer", List.of("drawing")),
            Map.entry("Healer", List.of("drawing")),
            Map.entry("Skald", List.of("drawing")),
            Map.entry("Trader", List.of("seafaring")),
            Map.entry("Ferryman", List.of("seafaring")));

    /** Craeft level at which a trade becomes a master. */
    public static final int MASTER = 30;

    /** The active character's trade, or null if there is none. */
    public static String trade(ServerPlayer p) {
        // Null when the player has no active character.
        RosterCharacter c = AurenApi.character(p);
        return c == null ? null : c.trade;
    }

    /** Best level the player holds among a trade's upheld skills. */
    static int bestLevel(ServerPlayer p, String trade) {
        int best = 0;
        // An unknown trade has no skills and scores 0; e.g. a Smith with smithing 25 and mining 32
        // scores 32.
        for (String s : SKILLS.getOrDefault(trade, List.of())) {
            best = Math.max(best, Craeft.level(p, s));
        }
        return best;
    }

    /** Multiplier for a skill upheld by the player's trade, doubled near a master. */
    static double bonus(ServerPlayer p, String skill) {
        // When the option is off, or the skill is outside the trade, the result is 1.0; an upheld
        // skill gives 1.5, or 3.0 with a master in range.
        if (!YearConfig.on(YearConfig.APPRENTICE)) return 1.0;
        String trade = trade(p);
        if (trade == null || !SKILLS.getOrDefault(trade, List.of()).contains(skill)) {
            return 1.0;
        }
        double f = 1.5;
        if (masterNear(p, trade, skill)) f *= 2.0;
        return f;
    }

    /** Whether a master of the trade is within eight blocks of the player. */
    static boolean masterNear(ServerPlayer p, String trade, String skill) {
        // The search box is the player's bounding box grown by 8.0.
        AABB box = p.m_20191_().m_82400_(8.0);
        // A player on the same trade, at mastery of the needed skill.
        for (ServerPlayer o : p.m_284548_().m_45976_(ServerPlayer.class, box)) {
            // Unlike mark(), a player master must reach MASTER in this exact skill, not just in
            // the trade's best skill.
            if (o != p && trade.equals(trade(o))
                    && Craeft.level(o, skill) >= MASTER) {
                return true;
            }
        }
        // Or a villager tagged as that trade's master.
        for (Villager v : p.m_284548_().m_45976_(Villager.class, box)) {
            // Villagers count by tag alone, e.g. a Smith needs a villager tagged
            // auren_master_smith.
            if (v.m_19880_().contains("auren_master_" + trade.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** A master marks an apprentice of the same trade. Returns 1 if marked. */
    public static int mark(ServerPlayer master, ServerPlayer apprentice) {
        String t = trade(master);
        // The master must reach MASTER in the trade's best skill and share the apprentice's trade.
        if (YearConfig.on(YearConfig.APPRENTICE) && t != null
                && bestLevel(master, t) >= MASTER
                && t.equals(trade(apprentice))) {
            String app = AurenApi.characterId(apprentice);
            // Returns 0 here with no message, unlike the other failed checks, which fall through
            // to not_master below.
            if (app == null) return 0; // needs a claimed character to carry the mark
            YearData d = YearData.get(master.f_8924_);
            // Keyed by the apprentice's character id, storing the master's display name as plain
            // text.
            d.marks.put(app, master.m_5446_().getString());
            d.m_77762_();
            apprentice.m_213846_(Component.m_237110_("auren_year.trade.marked",
                    master.m_5446_()).m_130940_(ChatFormatting.DARK_GREEN));
            master.m_213846_(Component.m_237110_("auren_year.trade.gave_mark",
                    apprentice.m_5446_()).m_130940_(ChatFormatting.DARK_GREEN));
            return 1;
        }
        master.m_213846_(Component.m_237115_("auren_year.trade.not_master")
                .m_130940_(ChatFormatting.GRAY));
        return 0;
    }

    public static void onCrafted(PlayerEvent.ItemCraftedEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !YearConfig.on(YearConfig.APPRENTICE)) return;
        ItemStack s = e.getCrafting();
        // Only tiered tools, armour, shields, bows and crossbows are signed.
        if (!(s.m_41720_() instanceof TieredItem) && !(s.m_41720_() instanceof ArmorItem)
                && !(s.m_41720_() instanceof ShieldItem)
                && !(s.m_41720_() instanceof BowItem)
                && !(s.m_41720_() instanceof CrossbowItem)) return;
        String trade = trade(p);
        if (trade == null) return;
        int level = bestLevel(p, trade);
        // Nothing is signed below level 10 in the trade's best skill.
        if (level < 10) return;

        // Sign the piece with the maker's name, trade, level and mark (if any).
        String id = AurenApi.characterId(p);
        // The mark is looked up by the crafter's character id, so a player without one is signed
        // without a mark.
        String mark = id == null ? null : YearData.get(p.f_8924_).marks.get(id);
        CompoundTag maker = new CompoundTag();
        maker.m_128359_("name", p.m_5446_().getString());
        maker.m_128359_("trade", trade);
        maker.m_128405_("level", level);
        if (mark != null) maker.m_128359_("mark", mark);
        // Replaces any earlier AurenMaker compound on the stack.
        s.m_41784_().m_128365_("AurenMaker", maker);
        String line = mark == null
                ? Component.m_237110_("auren_year.trade.lore", p.m_5446_().getString()).getString()
                : Component.m_237110_("auren_year.trade.lore_mark",
                        p.m_5446_().getString(), mark).getString();
        CompoundTag display = s.m_41698_("display");
        // A fresh list, so the signature replaces any lore lines the item already had.
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_(line)
                        .m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC))));
        display.m_128365_("Lore", lore);
        // Unbreaking by level, up to III.
        int unbreaking = level >= 60 ? 3 : level >= 40 ? 2 : level >= 20 ? 1 : 0;
        // Only ever raises the enchantment, so an item already at or above the computed level is
        // left as it is.
        if (unbreaking > 0
                && EnchantmentHelper.m_44843_(Enchantments.f_44986_, s) < unbreaking) {
            Map<Enchantment, Integer> ench = EnchantmentHelper.m_44831_(s);
            ench.put(Enchantments.f_44986_, unbreaking);
            EnchantmentHelper.m_44865_(ench, s);
        }
    }
}
