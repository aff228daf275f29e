/*
 * Applies the realm's customs, each gated by its own ElfConfig switch: eating binds a character,
 * carried iron is detected, thanks spoken in Elfhame add a debt to the local court, a spoken name
 * is recorded, and a daily roll may call one debt in. All state lives in the compound from
 * ElfData.character, keyed by AurenApi.characterId, in the fields bound, boundAt, ateFey,
 * nameGiven, debtDay and a debts compound of per-court counts. Each change marks the data dirty,
 * or in ate forces a save at once.
 */
package xyz.fennerix.elfhame;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.Rolls;

/** The customs, each behind its own switch: food-and-drink binding, cold iron,
    names and debts. */
public final class Customs {
    /** The two courts. */
    public static final List<String> COURTS = List.of("summer", "winter");

    /** Which court holds the player's biome: winter where the biome's name says so, summer elsewhere. */
    static String court(ServerPlayer p) {
        // The court comes from the path of the biome key, in any namespace, so any path containing
        // winter counts; a biome with no key falls back to summer.
        var b = p.m_9236_().m_204166_(p.m_20183_());
        return b.m_203543_().map(k -> k.m_135782_().m_135815_().contains("winter") ? "winter" : "summer")
                .orElse("summer");
    }

    /** Eating fey food anywhere, or anything at all in Elfhame, binds the character once;
        the binding is saved at once. */
    public static void ate(ServerPlayer p, ItemStack food) {
        if (!ElfConfig.on("food")) return;
        // Fey food binds anywhere; any other food binds only while Crossing.inElfhame holds.
        boolean fey = food.m_150930_(ElfContent.FEY_BREAD.get()) || food.m_150930_(ElfContent.FEY_WINE.get())
                || food.m_150930_(ElfContent.FEY_HONEY.get());
        if (!fey && !Crossing.inElfhame(p)) return;
        String id = String.valueOf(AurenApi.characterId(p));
        CompoundTag c = ElfData.get(p.f_8924_).character(id);
        // A character is bound once, and the first boundAt time is kept.
        if (c.m_128471_("bound")) return;
        c.m_128379_("bound", true);
        c.m_128356_("boundAt", System.currentTimeMillis());
        c.m_128379_("ateFey", true);
        // force writes the storage now rather than at the next world save.
        ElfData.get(p.f_8924_).force(p.f_8924_);
        AurenAudit.line(p.f_8924_, "elfhame: " + id + " ate there and is bound");
    }

    /** Whether cold iron is carried, worn or held in the off hand. */
    public static boolean carriesIron(ServerPlayer p) {
        if (!ElfConfig.on("iron")) return false;
        for (ItemStack s : p.m_150109_().f_35974_) if (iron(s)) return true;
        for (ItemStack s : p.m_150109_().f_35975_) if (iron(s)) return true;
        return iron(p.m_21206_());
    }

    /**
     * Matches the registry path only, so iron_ingot from any namespace counts, as do shears, chain
     * and any path ending in horseshoe; empty or unregistered items never count.
     */
    public static boolean iron(ItemStack s) {
        if (s.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        return id != null && (id.m_135815_().startsWith("iron_") || id.m_135815_().equals("shears")
                || id.m_135815_().equals("chain") || id.m_135815_().endsWith("horseshoe"));
    }

    /** Records one more debt owed to a court. */
    public static void debt(ServerPlayer p, String court, String why) {
        if (!ElfConfig.on("debts")) return;
        String id = String.valueOf(AurenApi.characterId(p));
        CompoundTag c = ElfData.get(p.f_8924_).character(id);
        CompoundTag d = c.m_128469_("debts");
        // A missing court reads as 0, so the first debt stores 1; writing d back keeps it when the
        // character had no debts tag yet.
        d.m_128405_(court, d.m_128451_(court) + 1);
        c.m_128365_("debts", d);
        ElfData.get(p.f_8924_).m_77762_();
        AurenAudit.line(p.f_8924_, "elfhame: " + id + " owes the " + court + " court (" + why + ")");
    }

    /**
     * Sums every court's count with no switch check.
     */
    public static int debts(ServerPlayer p) {
        CompoundTag d = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(p))).m_128469_("debts");
        int n = 0;
        for (String k : d.m_128431_()) n += d.m_128451_(k);
        return n;
    }

    /** In Elfhame a thanks is a debt, and giving one's name lets a fey call one back. */
    public static void said(ServerPlayer p, String text) {
        if (!Crossing.inElfhame(p)) return;
        // The root locale makes matching case-blind, and contains also catches thanks or thankful;
        // one message can both add a debt and record a name.
        String t = text.toLowerCase(Locale.ROOT);
        if (t.contains("thank")) debt(p, court(p), "said thank you");
        if (ElfConfig.on("names") && (t.contains("my name is") || t.contains("i am called"))) {
            CompoundTag c = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(p)));
            c.m_128379_("nameGiven", true);
            ElfData.get(p.f_8924_).m_77762_();
        }
    }

    /** At most once per in-game day, by chance, one debt is called in. */
    public static void daily(ServerPlayer p) {
        if (!ElfConfig.on("debts") || debts(p) == 0) return;
        String id = String.valueOf(AurenApi.characterId(p));
        CompoundTag c = ElfData.get(p.f_8924_).character(id);
        // The day is the level time over 24000 ticks, so 50000 gives day 2; debtDay is stored
        // before the roll, so a failed roll still uses up the day.
        long day = p.f_8924_.m_129783_().m_46468_() / 24000L;
        if (c.m_128454_("debtDay") == day) return;
        c.m_128356_("debtDay", day);
        if (!Rolls.chance(p.f_8924_, "elfhame.debt", id, ElfConfig.DEBT_CALL_PERCENT.get())) return;
        CompoundTag d = c.m_128469_("debts");
        // Takes whichever court the key set yields first; a count that falls to 0 is removed, so
        // neither debts() nor this choice sees it again.
        String court = d.m_128431_().iterator().next();
        d.m_128405_(court, d.m_128451_(court) - 1);
        if (d.m_128451_(court) <= 0) d.m_128473_(court);
        c.m_128365_("debts", d);
        int how = Rolls.roll(p.f_8924_, "elfhame.debt.how", id, 3);
        switch (how) {
            case 0 -> { // the first non-empty stack is taken
                Inventory inv = p.m_150109_();
                for (int i = 0; i < inv.f_35974_.size(); i++) {
                    if (!inv.f_35974_.get(i).m_41619_()) { inv.f_35974_.set(i, ItemStack.f_41583_); break; }
                }
            }
            case 1 -> // a day of weakness
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24000, 0));
            default -> { // a given name lets the fey call the character back in
                // With no name given or [ways_taken] off, nothing happens here, yet the debt is
                // still removed and the message still sent.
                if (c.m_128471_("nameGiven") && ElfConfig.on("ways_taken")) Crossing.beginIn(p, "called_by_name");
            }
        }
        p.m_5661_(Component.m_237115_(
                "auren_elfhame.debt_called." + how), false);
        ElfData.get(p.f_8924_).m_77762_();
        AurenAudit.line(p.f_8924_, "elfhame: a debt of " + id + " to the " + court + " court was called in (" + how + ")");
    }

    /** A true name spoken in Elfhame: uses up the name token and starts the way out.
        True if the crossing began. */
    public static boolean trueName(ServerPlayer p, ItemStack nameItem) {
        if (!ElfConfig.on("names") || !nameItem.m_150930_(ElfContent.TRUE_NAME.get()) || !Crossing.inElfhame(p)) return false;
        // The token is spent before beginOut runs, even if no crossing begins; an empty result
        // from beginOut counts as success.
        nameItem.m_41774_(1);
        AurenAudit.line(p.f_8924_, "elfhame: " + AurenApi.characterId(p) + " spoke a true name");
        return Crossing.beginOut(p, "true_name").isEmpty();
    }

    private Customs() {}
}
