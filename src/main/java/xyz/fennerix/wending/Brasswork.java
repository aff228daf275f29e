/*
 * Applies limb penalties from a character's marks, wears down the brass limbs that cancel them,
 * and tells clients each character's limb state. tick runs per player with its state tag. It sets
 * or clears two fixed-id attribute modifiers on every call, then every 100 level ticks lowers each
 * brass limb value in wet or cold. broadcast and login send an "fx" packet of descriptions built
 * by describe, so clients see marks and working brass for everyone online.
 */
package xyz.fennerix.wending;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

// Brasswork: marked limbs are penalised unless a working brass limb replaces them. Brass wears in the
// wet and the cold and seizes at zero.
public final class Brasswork {

    public static final int MAX = 1000;
    /**
     * Fixed ids let apply find and remove exactly the modifier it added, across calls.
     */
    private static final UUID LEG = UUID.fromString("5a2a1d3e-6b8c-4c41-a0a3-0c1d6f2b9e11");
    private static final UUID ARM = UUID.fromString("7c3e9b2a-1f4d-4e8a-9b6c-2d5e8f1a3c22");

    public static boolean working(CompoundTag state, String limb) {
        // A limb counts as working only while its value under brasswork is above zero and the
        // brasswork feature is on. Turning the feature off therefore penalises every marked limb.
        return Config.on("brasswork") && state.m_128469_("brasswork").m_128451_(limb) > 0;
    }

    // Marked limbs without working brass slow movement and weaken attacks; every 100 ticks brass
    // wears in the wet or the cold, twice as fast in both.
    public static void tick(ServerPlayer p, CompoundTag state) {
        Set<String> marks = State.strings(state, "marks");
        boolean leg = marks.contains("leg");
        boolean arm = marks.contains("arm_main");
        // The arm penalty is keyed on the "arm_main" mark but is lifted by brass stored under
        // "arm".
        apply(p, Attributes.f_22279_, LEG, leg && !working(state, "leg"), -0.25);
        apply(p, Attributes.f_22281_, ARM, arm && !working(state, "arm"), -0.3);
        CompoundTag brass = state.m_128469_("brasswork");
        // Wear runs only when some brass exists, once in each 100 ticks of m_46467_() (this runs
        // once a second); the modifiers above are still refreshed on every call.
        if (brass.m_128456_() || p.m_9236_().m_46467_() % 100 >= 20) {
            return;
        }
        BlockPos pos = p.m_20183_();
        boolean wet = p.m_9236_().m_46758_(pos.m_7494_()) || p.m_20069_();
        boolean cold = ((net.minecraft.world.level.biome.Biome) p.m_9236_().m_204166_(pos).m_203334_())
                .m_198904_(pos);
        if (!wet && !cold) {
            return;
        }
        boolean changed = false;
        for (String limb : brass.m_128431_()) {
            int d = brass.m_128451_(limb);
            if (d > 0) {
                // Wet and cold together take 2, either alone takes 1, so a value of 5 becomes 3 in
                // rain on cold ground.
                brass.m_128405_(limb, d - (wet && cold ? 2 : 1));
                changed = true;
            }
            // Warns only on the step that crosses to zero or below, so a limb already at 0 is not
            // announced again.
            if (d > 0 && d - (wet && cold ? 2 : 1) <= 0) {
                p.m_5661_(Component.m_237110_("auren_wending.brass.seized", limb), true);
            }
        }
        if (changed) {
            // The tag is written back and marked changed only when some value moved.
            state.m_128365_("brasswork", brass);
            State.get(p.f_8924_).changed(state);
        }
    }

    static void apply(ServerPlayer p, net.minecraft.world.entity.ai.attributes.Attribute attr,
            UUID id, boolean on, double amount) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = p.m_21051_(attr);
        if (inst == null) {
            return;
        }
        boolean has = inst.m_22111_(id) != null;
        // Idempotent: it adds the modifier once when on and absent, removes it when off and
        // present, and otherwise does nothing. MULTIPLY_TOTAL scales the final value by one plus
        // the amount, so -0.25 leaves 75%.
        if (on && !has) {
            inst.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                id, "auren_wending toll", amount,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!on && has) {
            inst.m_22120_(id);
        }
    }

    public static boolean offhandFree(CompoundTag state) {
        return working(state, "arm");
    }

    // First inventory slot holding Wending Brass or Create's brass ingot, or -1.
    public static int brassSlot(ServerPlayer p) {
        net.minecraft.world.entity.player.Inventory inv = p.m_150109_();
        // Slots are scanned in index order and the first match wins.
        for (int i = 0; i < inv.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(AwakeningContent.WENDING_BRASS.get())) {
                return i;
            }
            net.minecraft.resources.ResourceLocation key =
                net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(s.m_41720_());
            if (key != null && key.toString().equals("create:brass_ingot")) {
                return i;
            }
        }
        return -1;
    }

    public static void broadcast(ServerPlayer p) {
        if (Mana.id(p) == null) {
            return;
        }
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128359_("fx", "limbs");
        t.m_128365_("limbs", describe(p));
        // Every online player, p included, receives p's entry.
        for (ServerPlayer viewer : p.f_8924_.m_6846_().m_11314_()) {
            Network.send(viewer, t);
        }
    }

    static net.minecraft.nbt.ListTag describe(ServerPlayer p) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        // A player whose character has no stored state is described by uuid alone, with no limb
        // flags.
        CompoundTag state = State.get(p.f_8924_).characters.get(Mana.id(p));
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128362_("player", p.m_20148_());
        if (state != null) {
            Set<String> marks = State.strings(state, "marks");
            t.m_128379_("offhand", marks.contains("offhand"));
            t.m_128379_("arm_main", marks.contains("arm_main"));
            t.m_128379_("leg", marks.contains("leg"));
            t.m_128379_("brassArm", working(state, "arm"));
            t.m_128379_("brassLeg", working(state, "leg"));
        }
        list.add(t);
        return list;
    }

    public static void login(ServerPlayer joined) {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128359_("fx", "limbs");
        net.minecraft.nbt.ListTag all = new net.minecraft.nbt.ListTag();
        for (ServerPlayer other : joined.f_8924_.m_6846_().m_11314_()) {
            if (Mana.id(other) != null) {
                // Players without a Mana id are left out.
                all.addAll(describe(other));
            }
        }
        t.m_128365_("limbs", all);
        Network.send(joined, t);
        // The joined player first receives everyone's limbs, then everyone else learns the joined
        // player's.
        broadcast(joined);
    }

    static boolean isLimb(net.minecraft.world.item.ItemStack s) {
        return s.m_150930_(AwakeningContent.BRASS_ARM.get())
            || s.m_150930_(AwakeningContent.BRASS_LEG.get());
    }

    private Brasswork() {
    }
}
