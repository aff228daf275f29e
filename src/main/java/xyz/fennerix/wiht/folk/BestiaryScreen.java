/*
 * Shows the bestiary pages on the client once a 'bestiary' message arrives through
 * ShowClient.HANDLERS, reading its 'pages' compound. Each key there is a creature id whose 'seen',
 * 'rule' and 'slain' flags choose which translated paragraphs appear under its name. scroll skips
 * whole entries.
 */
package xyz.fennerix.wiht.folk;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import xyz.fennerix.auren.show.client.ShowClient;

/** Client view of the bestiary pages; scrolls one entry at a time. */
public class BestiaryScreen extends Screen {
	final CompoundTag pages;
	int scroll;

	public BestiaryScreen(CompoundTag pages) {
		super(Component.m_237115_("item.auren_wiht.bestiary"));
		this.pages = pages;
	}

	public static void register() {
		ShowClient.HANDLERS.put("bestiary", (Consumer<CompoundTag>)
				t -> Minecraft.m_91087_()
						.m_91152_(new BestiaryScreen(t.m_128469_("pages"))));
	}

	@Override
	public boolean m_6050_(double mx, double my, double d) {
		// d is cast to int and subtracted, so d of -1 adds one entry and 0.5 changes nothing. The
		// value never drops below 0 but has no upper cap.
		scroll = Math.max(0, scroll - (int) d);
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		m_280273_(g);
		// pale page behind the entries
		int w = Math.min(320, f_96543_ - 20), x = (f_96543_ - w) / 2, y = 16;
		g.m_280509_(x - 4, y - 4, x + w + 4, f_96544_ - 12, 0xFFE9DCC0);
		g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y, 0xFF2B241C);
		y += 16;
		if (pages.m_128456_()) g.m_280614_(f_96547_, Component.m_237115_("auren_wiht.bestiary.empty"),
				x + 6, y, 0xFF5A4A3A, false);
		int skip = scroll;
		for (String id : pages.m_128431_()) {
			// Skips the first scroll entries in the compound's key order.
			if (skip-- > 0) continue;
			// Stops once y passes 40 short of f_96544_, so later entries are left undrawn.
			if (y > f_96544_ - 40) break;
			CompoundTag e = pages.m_128469_(id);
			g.m_280614_(f_96547_, Component.m_237115_("entity.auren_wiht." + id), x + 6, y, 0xFF2B241C, false);
			y += 11;
			// Parts always appear in the order seen, rule, slain; any whose m_128471_ is false is
			// left out.
			for (String part : new String[]{"seen", "rule", "slain"}) {
				if (!e.m_128471_(part)) continue;
				// Each paragraph is wrapped to w - 20, indented to x + 14 and advances y by 10 per
				// line.
				for (FormattedCharSequence line : f_96547_.m_92923_(
						Component.m_237115_("bestiary.auren_wiht." + id + "." + part)
								.m_130940_(ChatFormatting.ITALIC), w - 20)) {
					g.m_280649_(f_96547_, line, x + 14, y, 0xFF4A6A3A, false);
					y += 10;
				}
			}
			y += 4;
		}
		super.m_88315_(g, mx, my, pt);
	}

}
