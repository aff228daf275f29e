/*
 * Handles one client request by running a chain of independent string checks rather than an
 * else-if chain, so every check is evaluated and Events.action sees every request that gets past
 * the character check. Admin.handle always runs first and does its own permission check. Every
 * feature action after it needs the player to have a Mana id. Failed preconditions mostly return
 * quietly, but an unreadable glyph arrangement throws.
 */
package xyz.fennerix.wending;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.wending.core.Glyphs;

/** Routes the client's action strings to the admin handler, then to each
 * feature handler, then offers them to the add-ons. */
public final class Actions {

    public static void handle(ServerPlayer p, Network.Request r) {
        // Administration works even with no character of your own.
        Admin.handle(p, r);
        // Without a Mana id nothing below runs, including Events.action; only the admin handler
        // has acted by this point.
        if (Mana.id(p) == null) return;
        if (r.action().equals("equipPower")) Powers.equip(p, r.argument());
        if (r.action().equals("castPower")) Powers.cast(p);
        if (r.action().equals("godToggle")) Godhood.toggle(p);
        if (r.action().equals("godPower")) GodPowers.use(p);
        if (r.action().equals("godPowerNext")) GodPowers.next(p);
        if (r.action().equals("godSoar")) Godhood.soar(p, r.argument().equals("1"));
        // The argument must be exactly "main" or "off"; any other value is ignored.
        if (r.action().equals("focusWend")
                && Set.of("main", "off").contains(r.argument())) {
            Brands.start(p, r.argument().equals("main")
                    ? InteractionHand.MAIN_HAND
                    : InteractionHand.OFF_HAND);
        }
        if (r.action().equals("licence")) Licensing.grant(p);
        // Drafting needs the rings feature switched on and an item in the chalk tag in the main
        // hand.
        if (r.action().equals("draft") && Config.on("rings")
                && p.m_21205_().m_204117_(ItemTags.create(
                        new ResourceLocation("auren_wending", "chalk")))) {
            String purpose = Glyphs.purpose(r.argument());
            // This is the only failure here that throws, so the caller receives the message
            // instead of a silent no-op.
            if (purpose == null) throw new IllegalArgumentException("The glyph arrangement is unstable.");
            // Looks up to five blocks along the player's view and ignores fluids.
            HitResult hit =
                    p.m_19907_(5.0, 0f, false);
            if (!(hit instanceof BlockHitResult bh)
                    || hit.m_6662_() != HitResult.Type.BLOCK) return;
            // The ring goes in the block beside the clicked face, e.g. clicking the top of a block
            // at y=64 places it at y=65.
            BlockPos at = bh.m_82425_().m_121945_(bh.m_82434_());
            ServerLevel world = p.m_284548_();
            // Every check must pass: the top face was clicked, the spot is loaded, the player may
            // build and use the held item there, the spot is replaceable, and the block below has
            // a sturdy top face.
            if (bh.m_82434_() != Direction.UP
                    || !world.m_46805_(at) || !p.m_142265_(world, at)
                    || !p.m_36204_(at, bh.m_82434_(),
                            p.m_21205_()) || !world.m_8055_(at).m_247087_()
                    || !world.m_8055_(at.m_7495_())
                            .m_60783_(world, at.m_7495_(),
                                    Direction.UP)) return;
            world.m_46597_(at, Content.RING.get().m_49966_());
            // The cast assumes the ring block always creates a RingEntity; purpose and colour are
            // set before the entity is marked changed, so both get saved.
            RingEntity ring = (RingEntity) world.m_7702_(at);
            ring.purpose = purpose;
            // The ring takes its house's colour, or a default without a character.
            RosterCharacter c = AurenApi.character(p);
            ring.colour = c == null ? 0xA6B59A : c.houseColour();
            ring.m_6596_();
            // Chalk is used up outside creative mode.
            if (!p.m_7500_()) p.m_21205_().m_41774_(1);
            Book.grant(p);
            NetworkHooks.openScreen(p, ring, at);
        }
        // Preview and confirm need the open menu to be a RingMenu for the same position the
        // request names, so a request can never act on a different ring.
        if (r.action().equals("preview") && p.f_36096_ instanceof RingMenu menu
                && menu.ring.m_58899_().equals(r.pos())) RingSessions.preview(p, r.argument());
        if (r.action().equals("confirm") && p.f_36096_ instanceof RingMenu menu
                && menu.ring.m_58899_().equals(r.pos())) RingSessions.confirm(p, r.argument());
        if (r.action().equals("removeMark")) Forbidden.remove(p, r.argument());
        if (r.action().equals("carve")) Brands.carve(p, r.argument());
        if (r.action().equals("teach")) Inheritance.teach(p, r.argument());
        if (r.action().equals("unlock")) Skills.unlock(p, r.argument());
        // Refreshing houses also needs the admin switch and permission level 2.
        if (r.action().equals("refresh") && Config.on("admin") && p.m_20310_(2))
            Houses.refresh(p.f_8924_);
        if (r.action().equals("tree") && Config.on("skills"))
            Mana.snapshot(p, "tree");
        Events.action(p, r);
    }
}
