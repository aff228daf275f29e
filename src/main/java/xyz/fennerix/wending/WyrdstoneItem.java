/*
 * Lets a player charge a Wyrdstone by holding use while standing on a line. Starting use stores
 * the position and character in the player's persistent data. Each use tick compares the player
 * against that snapshot and cancels use on any mismatch. While the checks pass, the player is held
 * in place, and every 20 ticks the stone gains one charge through Wyrdstones.add while the player
 * pays a small draw.
 */
package xyz.fennerix.wending;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import xyz.fennerix.auren.api.AurenApi;

/** A stone charged by holding use while standing still on a line. */
public final class WyrdstoneItem extends Item {
    public WyrdstoneItem() { super(new Properties().m_41487_(1)); }

    @Override
    public int m_8105_(ItemStack stack) { return 72_000; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) {
        if (!Config.on("wyrdstones")) return InteractionResultHolder.m_19098_(p.m_21120_(hand));
        if (p instanceof ServerPlayer sp && Mana.id(sp) != null
                && AurenApi.lineAt(sp.m_284548_(), p.m_20185_(), p.m_20189_()) != null) {
            // Only stacks carrying a ledger UUID, as made by Wyrdstones.completeRitual, can be
            // charged.
            if (Wyrdstones.id(p.m_21120_(hand)) == null)
                return InteractionResultHolder.m_19100_(p.m_21120_(hand));
            // This snapshot is what every use tick is compared against.
            CompoundTag data = p.getPersistentData();
            data.m_128347_("wendingX", p.m_20185_());
            data.m_128347_("wendingY", p.m_20186_());
            data.m_128347_("wendingZ", p.m_20189_());
            data.m_128359_("wendingCharacter", Mana.id(sp));
            p.m_6672_(hand);
        }
        // Off a line, without a character or on the client, this returns without starting use.
        return InteractionResultHolder.m_19096_(p.m_21120_(hand));
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof ServerPlayer p)) return;
        CompoundTag data = p.getPersistentData();
        // Use continues only while the player has the same character as at the start, f_20916_ is
        // at most 0, the player stays within 0.2 blocks of the start point (a squared distance of
        // 0.04), and is still on a line.
        boolean ok = Config.on("wyrdstones") && Mana.id(p) != null
                && Mana.id(p).equals(data.m_128461_("wendingCharacter"))
                && p.f_20916_ <= 0
                && !(p.m_20275_(data.m_128459_("wendingX"), data.m_128459_("wendingY"), data.m_128459_("wendingZ")) > 0.04)
                && AurenApi.lineAt(p.m_284548_(), p.m_20185_(), p.m_20189_()) != null;
        if (!ok) {
            p.m_5810_();
            return;
        }
        // Velocity is zeroed and a 25-tick effect is reapplied every tick, so the player stays in
        // place for as long as use lasts.
        p.m_20334_(0, 0, 0);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 10, false, false));
        // Once a second: one charge into the stone, a small draw from the player.
        if (remaining % 20 == 0) {
            // remaining counts down from 72000. add ignores calls once the stone holds 100000
            // charge, but the draw still happens.
            Wyrdstones.add(p, stack, 1, false);
            AurenApi.draw(p, 0.01, 0.0);
        }
    }
}
