/*
 * Registers the `/wending` command tree, builds the admin board payload and applies admin-board
 * requests. Both open and handle check the admin switch and permission level 2 themselves, because
 * Actions passes every client request to handle. A successful toggle saves the config and resends
 * the board, so the client always shows the current switch states.
 */
package xyz.fennerix.wending;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;

/** Staff commands under `/wending`; `/wending admin` opens Wending's own
 * administration board. Requires OP level 2. */
public final class Admin {

	/** Registers `/wending` with the god commands and the admin subcommand. */
	public static void commands(RegisterCommandsEvent e) {
		e.getDispatcher().register((LiteralArgumentBuilder<CommandSourceStack>) Commands.m_82127_("wending")
			.requires(s -> s.m_6761_(2))
			.then(Godhood.command())
			.then(Commands.m_82127_("admin").executes(ctx -> {
				// The command must be run by a player; the board is sent to that player.
				ServerPlayer p = ctx.getSource().m_81375_();
				// The command returns 1 even when the admin switch is off, so it succeeds without
				// opening anything.
				if (Config.on("admin")) open(p);
				return 1;
			})));
	}

	/** The admin payload: switch state plus read-only realm totals, so
	 * staff see what the realm produces. */
	public static void open(ServerPlayer p) {
		if (!Config.on("admin") || !p.m_20310_(2)) return;
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("screen", "admin");
		// A player without a character gets an empty string.
		tag.m_128359_("character", Mana.id(p) == null ? "" : Mana.id(p));
		CompoundTag switches = new CompoundTag();
		// One boolean per feature key, holding its current value.
		Config.FEATURES.forEach((key, spec) -> switches.m_128379_(key, spec.get()));
		tag.m_128365_("switches", switches);
		ListTag totals = new ListTag();
		// Each total is sent as a single "id: count" string, not as structured data.
		State.get(p.f_8924_).produced.forEach((id, count) -> totals.add(StringTag
				.m_129297_(id + ": " + count)));
		tag.m_128365_("totals", totals);
		tag.m_128405_("stoneCount", State.get(p.f_8924_).stones.size());
		Network.send(p, tag);
	}

	public static void handle(ServerPlayer p, Network.Request r) {
		if (!Config.on("admin") || !p.m_20310_(2)) return;
		switch (r.action()) {
			case "toggle" -> {
				ForgeConfigSpec.BooleanValue spec = Config.FEATURES.get(r.argument());
				// Unknown keys are ignored, and the admin switch itself cannot be toggled from the
				// board.
				if (spec == null || r.argument().equals("admin")) return;
				spec.set(!spec.get());
				Config.SPEC.save();
				open(p);
			}
			case "publicRing" -> {
				// Staff must stand within five blocks of the ring.
				if (p.m_20275_(r.pos().m_123341_() + 0.5, r.pos().m_123342_() + 0.5,
						r.pos().m_123343_() + 0.5) > 25) return;
				if (!p.m_284548_().m_46805_(r.pos())) return;
				if (p.m_9236_().m_7702_(r.pos()) instanceof RingEntity ring) {
					ring.publicRing = !ring.publicRing;
					ring.m_6596_();
				}
			}
			case "bindNpc" -> Licensing.bind(p, r.argument());
			case "admin" -> open(p);
			// Actions that are not admin actions fall through here with no effect.
			default -> {}
		}
	}
}
