/*
 * Builds the Sleepers' Hall once per world from the sleepers_hall template and spawns one founder
 * Fey per lineage inside it, then decides what happens when a player wakes one. ensureHall keeps a
 * "hall" flag in the shared ElfData root, and wake keeps a per-character "wokeFounder" flag, so
 * each action happens at most once.
 */
package xyz.fennerix.elfhame;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;

/** The Sleepers' Hall and its sleeping founders, one per lineage. */
public final class Sleepers {
    /**
     * Order matters: a founder's index fixes its place in the Hall grid, and each entry also forms
     * its name key auren_elfhame.founder.<lineage>.
     */
    public static final List<String> LINEAGES = List.of(
            "eadweard", "morgen", "icca", "grendel",
            "ivarr", "regin", "naedre", "rinc");

    /** Place the Hall once per world; the founders sleep inside. */
    static void ensureHall(ServerLevel elf) {
        if (!ElfConfig.on("sleepers")) return;
        var root = ElfData.get(elf.m_7654_()).root;
        // The flag is set only after placing and spawning, so an early return (feature off,
        // template absent) leaves it unset and a later call tries again.
        if (root.m_128471_("hall")) return;
        var t = elf.m_215082_().m_230407_(
                new ResourceLocation("auren_elfhame", "sleepers_hall"));
        if (t.isEmpty()) return;
        var origin = new BlockPos(0, 64, 0);
        t.get().m_230328_(elf, origin, origin,
                new StructurePlaceSettings(), elf.f_46441_, 2);
        // Founders sit in a four-by-two grid two blocks above the origin: x is 3 + (i % 4) * 4 and
        // z is 3 + (i / 4) * 8, so for i = 5 that gives x 7, z 11; x runs 3, 7, 11, 15 and z is 3
        // or 11.
        for (int i = 0; i < LINEAGES.size(); i++) {
            var f = ElfContent.FEY.get().m_20615_(elf);
            if (f == null) continue;
            f.setRole("founder");
            f.lineage = LINEAGES.get(i);
            f.m_21557_(true);
            f.m_6593_(Component.m_237115_(
                    "auren_elfhame.founder." + LINEAGES.get(i)));
            f.m_7678_(origin.m_123341_() + 3 + (i % 4) * 4, origin.m_123342_() + 2,
                    origin.m_123343_() + 3 + (i / 4) * 8, 0, 0);
            elf.m_7967_(f);
        }
        root.m_128379_("hall", true);
        ElfData.get(elf.m_7654_()).force(elf.m_7654_());
    }

    /** Wakes a founder of the player's own lineage, once per character: a sword
     *  angers it, crouching grants a hunch, otherwise it answers in words. */
    static void wake(ServerPlayer p, Fey founder) {
        var soul = AurenApi.soul(p);
        // A player with no soul data, or of another lineage, gets only the sleeping message, and
        // the once-per-character flag is left untouched.
        if (soul == null || !founder.lineage.equals(soul.lineage)) {
            p.m_5661_(
                    Component.m_237115_("auren_elfhame.founder.sleeps"), true);
            return;
        }
        var c = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(p)));
        // The flag is stored and the data marked before the outcome is chosen, so a character gets
        // one of the three responses and later wakings do nothing.
        if (c.m_128471_("wokeFounder")) return;
        c.m_128379_("wokeFounder", true);
        ElfData.get(p.f_8924_).m_77762_();
        if (p.m_21205_().m_41720_() instanceof SwordItem) {
            founder.m_21557_(false);
            founder.angry = true;
            founder.m_6710_(p);
        } else if (p.m_6144_()) {
            OwHooks.riteEffect("gift_hunch", p, p.m_20183_(),
                    new CompoundTag(), 1.0, List.of(p));
        } else {
            String answer = "";
            try {
                // The answer comes from GaldorApi.founder by reflection; if that class or method
                // is absent or the call fails, answer stays empty and the player sees an ellipsis.
                var api = Class.forName("xyz.fennerix.galdor.GaldorApi");
                answer = (String) api.getMethod("founder", String.class)
                        .invoke(null, founder.lineage);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            }
            p.m_213846_(Component.m_237113_(answer.isEmpty() ? "..." : answer)
                    .m_130940_(ChatFormatting.ITALIC));
        }
        AurenAudit.line(p.f_8924_, "elfhame: "
                + AurenApi.characterId(p) + " woke the founder of "
                + founder.lineage);
    }

    private Sleepers() {
    }
}
