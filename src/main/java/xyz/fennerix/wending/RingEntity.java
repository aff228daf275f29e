/*
 * Runs one timed working at a time on a Ring block and holds the 40-slot container it works on.
 * begin takes a RingPlanner.Plan, moves slots 0–35 into escrow and spends mana. advance then runs
 * once per m_186460_ request, and when elapsed reaches duration it places the results in slots 36
 * onward. Any failed check calls cancel, which returns half the escrow. A non-empty owner marks
 * the Ring busy for RingMenu and RingPlanner, and a save taken mid-working refunds its escrow on
 * load.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RingEntity extends BlockEntity implements MenuProvider, GeoBlockEntity {
    /**
     * Slots 0–34 hold matter, 35 holds the Wyrdstone and 36–39 hold the outputs; the override
     * forwards the container's m_6596_ to the Ring's own m_6596_.
     */
    public final SimpleContainer inventory = new SimpleContainer(40) { @Override public void m_6596_() { super.m_6596_(); RingEntity.this.m_6596_(); } };
    public String purpose = "Reshape", owner = "", glyphSet = "quartered", particle = "dust", sound = "chime";
    public int colour = 0xa6b59a; public boolean publicRing, scorched; public int ritual;
    /**
     * escrow stays index-aligned with slots 0–35, so refunds go back into the slots they came
     * from.
     */
    private final List<ItemStack> escrow = new ArrayList<>(), results = new ArrayList<>();
    private UUID player;
    private int elapsed, duration, size, healing, xp;
    private boolean forbidden, cross;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Only the triggered wend animation plays, and its speed is 80/duration: a 160-step
        // working plays at 0.5 and a 40-step one at 2, while duration 0 falls back to 1.
        controllers.add(new AnimationController<>(this, "ring", 0, state -> PlayState.STOP)
            .setAnimationSpeedHandler(actor -> duration > 0 ? 80.0 / duration : 1D)
            .triggerableAnim("wend", RawAnimation.begin().thenPlay("ring.wend")));
    }

    public RingEntity(BlockPos pos, BlockState state) { super(Content.RING_ENTITY.get(), pos, state); }
    public ItemStack stone() { return inventory.m_8020_(35); }
    public boolean active() { return !owner.isEmpty(); }

    @Override public Component m_5446_() { return Component.m_237113_("Wending · " + purpose); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
        if (p instanceof ServerPlayer sp) RingSessions.options(sp, this);
        return new RingMenu(id, inv, this);
    }

    /**
     * Uses the container's item tag as a string, so the result changes when slot contents
     * change.
     */
    public String fingerprint() { return inventory.m_7927_().toString(); }

    public void begin(ServerPlayer p, RingPlanner.Plan plan) {
        if (active()) throw new IllegalArgumentException("The Ring is occupied.");
        if (publicRing) Licensing.publicWork(p, f_58858_);
        CompoundTag s = Mana.state(p);
        // colour keeps its current value when the state has no colour key, and ritual stays 0
        // unless oldRites is on.
        colour = s.m_128441_("colour") ? s.m_128451_("colour") : colour; glyphSet = s.m_128461_("glyphSet");
        particle = s.m_128461_("particle"); sound = s.m_128461_("sound"); ritual = Config.on("oldRites") ? s.m_128451_("ritual") : 0;
        results.clear(); plan.outputs().forEach(x -> results.add(x.m_41777_()));
        java.util.UUID origin = null;
        // The first input that carries an origin UUID sets the origin for every output.
        for (int i = 0; i < 36; i++) {
            ItemStack in = inventory.m_8020_(i);
            if (in.m_41782_() && in.m_41783_().m_128403_("auren_wending_origin")) { origin = in.m_41783_().m_128342_("auren_wending_origin"); break; }
        }
        for (ItemStack out : results) { out.m_41784_().m_128379_("auren_wending_wended", true); if (origin != null) out.m_41784_().m_128362_("auren_wending_origin", origin); }
        // A cross working drains 100 charge per item of the first output, so 12 items cost 1200,
        // and the stone's id then replaces any origin copied above.
        if (plan.cross()) { Wyrdstones.drain(p, stone(), results.get(0).m_41613_() * 100); for (ItemStack out : results) out.m_41784_().m_128362_("auren_wending_origin", Wyrdstones.id(stone())); }
        if (plan.forbidden()) { Forbidden.mark(p); Forbidden.form(p, f_58858_); }
        owner = Mana.id(p); player = p.m_20148_(); elapsed = 0; duration = plan.ticks(); size = plan.size(); healing = plan.healing();
        // xp is size times max(1, toll/10), clamped to 1–1000: size 20 with toll 35 gives 70, and
        // size 0 gives 1.
        xp = (int) Math.min(1000, Math.max(1, size * Math.max(1.0, plan.toll() / 10.0))); forbidden = plan.forbidden(); cross = plan.cross();
        escrow.clear();
        for (int i = 0; i < 36; i++) {
            // A Wyrdstone in slot 35 stays where it is and gets an EMPTY placeholder, which keeps
            // escrow indices equal to slot numbers.
            if (i == 35 && inventory.m_8020_(i).m_150930_(Content.WYRDSTONE.get())) escrow.add(ItemStack.f_41583_);
            else { escrow.add(inventory.m_8020_(i).m_41777_()); inventory.m_6836_(i, ItemStack.f_41583_); }
        }
        Mana.spend(p, plan.toll()); m_6596_();
        if (Config.on("effects")) Presentation.turn(p, f_58858_, colour, new int[]{0,1,2,3}, new boolean[]{true,true,true,true}, plan.forbidden() ? "FORBIDDEN" : "WORKING", false, false, plan.ticks());
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        if (Config.on("effects")) { triggerAnim("ring", "wend"); Effects.performance(p); }
        // advance repeats this call on each step until elapsed reaches duration.
        f_58857_.m_186460_(f_58858_, m_58900_().m_60734_(), 1);
    }

    public void advance() {
        if (!active() || !(f_58857_ instanceof ServerLevel level)) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(player);
        // The working is cancelled when rings or mana are off, the player is offline or fails
        // m_6084_, their Mana id no longer matches owner, they are in another level, or their
        // m_20275_ value to the block centre exceeds 64.
        if (!Config.on("rings") || !Config.on("mana") || p == null || !p.m_6084_() || !Objects.equals(owner, Mana.id(p)) || p.m_9236_() != f_58857_
            || p.m_20275_(f_58858_.m_123341_() + .5, f_58858_.m_123342_() + .5, f_58858_.m_123343_() + .5) > 64) { cancel(); return; }
        elapsed++;
        // The effect tier adds 2 when there are more than 64 input items and 1 when there are more
        // than 9, so size 30 with ritual 0 gives tier 1.
        if (Config.on("effects")) Effects.ring(level, f_58858_, colour, (double) elapsed / duration, false, particle, sound, ritual + (size > 64 ? 2 : size > 9 ? 1 : 0));
        if (elapsed < duration) { f_58857_.m_186460_(f_58858_, m_58900_().m_60734_(), 1); return; }
        if (healing > 0) p.m_5634_(healing);
        // A forbidden working places nothing; otherwise result i goes into slot 36+i.
        if (!forbidden) for (int i = 0; i < results.size(); i++) {
            ItemStack out = results.get(i);
            if (cross) Wyrdstones.produced(p, out, stone());
            inventory.m_6836_(36 + i, out);
        }
        // Skills.completed runs after the reset, so the Ring is already idle by then.
        stopTriggeredAnimation("ring", "wend"); escrow.clear(); results.clear(); owner = ""; player = null; m_6596_(); f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); Skills.completed(p, xp);
    }

    public void cancel() {
        if (!active()) return;
        // Interrupted work returns half of each escrowed stack; a damageable Mend tool in slot 0 comes back whole.
        for (int i = 0; i < escrow.size(); i++) {
            ItemStack s = escrow.get(i).m_41777_();
            // Halving uses integer division: 7 becomes 3, and a single item becomes 0 and is not
            // put back.
            if (!purpose.equals("Mend") || i != 0 || !s.m_41763_()) s.m_41764_(s.m_41613_() / 2);
            // Skipping empty stacks keeps the slot 35 placeholder from overwriting the Wyrdstone.
            if (!s.m_41619_()) inventory.m_6836_(i, s);
        }
        if (f_58857_ instanceof ServerLevel level && Config.on("effects")) Effects.ring(level, f_58858_, colour, 1.0, true);
        if (f_58857_ != null) stopTriggeredAnimation("ring", "wend");
        escrow.clear(); results.clear(); owner = ""; player = null; m_6596_();
    }

    @Override protected void m_183515_(CompoundTag t) {
        // owner, elapsed and results are not written, so only the escrow and the interrupted flag
        // carry a working across a save.
        super.m_183515_(t); ListTag items = new ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) if (!inventory.m_8020_(i).m_41619_()) { CompoundTag c = inventory.m_8020_(i).m_41739_(new CompoundTag()); c.m_128344_("Slot", (byte) i); items.add(c); }
        t.m_128365_("inventory", items); t.m_128359_("purpose", purpose); t.m_128405_("colour", colour);
        t.m_128379_("publicRing", publicRing); t.m_128379_("scorched", scorched);
        t.m_128359_("glyphSet", glyphSet); t.m_128359_("particle", particle); t.m_128359_("sound", sound);
        t.m_128405_("duration", duration); t.m_128405_("size", size);
        ListTag list = new ListTag(); escrow.forEach(x -> list.add(x.m_41739_(new CompoundTag()))); t.m_128365_("escrow", list);
        t.m_128379_("interrupted", active());
    }

    @Override public void m_142466_(CompoundTag t) {
        super.m_142466_(t); inventory.m_6211_();
        for (Tag x : t.m_128437_("inventory", 10)) { CompoundTag c = (CompoundTag) x; ItemStack s = ItemStack.m_41712_(c); if (s.m_41619_()) continue; if (c.m_128441_("Slot")) inventory.m_6836_(c.m_128445_("Slot"), s); else inventory.m_19173_(s); }
        purpose = t.m_128461_("purpose"); colour = t.m_128451_("colour"); publicRing = t.m_128471_("publicRing"); scorched = t.m_128471_("scorched");
        glyphSet = t.m_128461_("glyphSet"); particle = t.m_128461_("particle"); sound = t.m_128461_("sound");
        duration = t.m_128451_("duration"); size = t.m_128451_("size");
        if (!List.of("Reshape", "Separate", "Combine", "Mend").contains(purpose)) throw new IllegalArgumentException("[Wending] invalid Ring purpose");
        // Refunds use the same halving rule as cancel, and more than 36 escrow entries are
        // rejected instead of spilling into the output slots.
        if (t.m_128471_("interrupted")) {
            int i = 0; for (Tag x : t.m_128437_("escrow", 10)) {
                if (i >= 36) throw new IllegalArgumentException("[Wending] oversized Ring escrow");
                ItemStack s = ItemStack.m_41712_((CompoundTag) x);
                if (!purpose.equals("Mend") || i != 0 || !s.m_41763_()) s.m_41764_(s.m_41613_() / 2);
                if (!s.m_41619_()) inventory.m_6836_(i, s); i++; }
            m_6596_();
        }
    }

    /**
     * The client tag holds the display fields plus duration and size, without inventory or escrow.
     */
    @Override public CompoundTag m_5995_() { CompoundTag t = new CompoundTag(); t.m_128359_("purpose", purpose); t.m_128405_("colour", colour);
        t.m_128379_("publicRing", publicRing); t.m_128379_("scorched", scorched); t.m_128359_("glyphSet", glyphSet); t.m_128359_("particle", particle); t.m_128359_("sound", sound);
        t.m_128405_("duration", duration); t.m_128405_("size", size); return t; }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
