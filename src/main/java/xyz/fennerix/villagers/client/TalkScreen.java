/*
 * Shows one villager's talk packet. On init, the screen builds a grid of action buttons from the
 * packet's flags, and each button sends a C2SAction with the entity id to the server. Rendering
 * draws the panel, the villager's name, profession and personality, mood, a relationship bar and a
 * marriage line. update swaps in a newer packet for the same entity, so the buttons and text
 * always read the latest state. ClientHandlers calls entityId to choose between update and a new
 * screen.
 */
package xyz.fennerix.villagers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import xyz.fennerix.villagers.life.Action;
import xyz.fennerix.villagers.life.VillagerLife;
import xyz.fennerix.villagers.net.C2SAction;
import xyz.fennerix.villagers.net.Net;
import xyz.fennerix.villagers.net.S2CTalk;

/** The talk window: a panel centred on the screen that does not pause the game. */
public final class TalkScreen extends Screen {
	private static final int PANEL_W = 260;
	private static final int PANEL_H = 196;

	private static final int GOLD = 0xFFC7A64A;
	private static final int PARCH = 0xFFE9DFC9;
	private static final int DIM = 0xFFA1957C;

	/**
	 * This field is replaced by update, and the button lambdas read it when clicked rather than
	 * when built.
	 */
	private S2CTalk talk;
	/**
	 * Cleared at the start of each init, so rebuilding never adds a second copy of the buttons.
	 */
	private final List<Button> actions = new ArrayList<>();

	public TalkScreen(S2CTalk talk) {
		super(Component.m_237113_(talk.name()));
		this.talk = talk;
	}

	public int entityId() {
		return talk.entityId();
	}

	public void update(S2CTalk next) {
		talk = next;
		// Action availability depends on the state that just changed (spouse, marriage).
		m_232761_();
	}

	@Override
	protected void m_7856_() {
		actions.clear();
		int left = (f_96543_ - PANEL_W) / 2;
		int top = (f_96544_ - PANEL_H) / 2;
		int bw = 80;
		int bh = 20;
		int gap = 4;
		int cols = 3;
		// Centres three 80 px columns with 4 px gaps (3*80 + 2*4 = 248) in the 260 px panel, so x0
		// = left + 6.
		int x0 = left + (PANEL_W - (bw * cols + gap * (cols - 1))) / 2;
		// Rows fall at top+96, +120 and +144, so the eight possible buttons end at top+164, clear
		// of the Done button at top+170.
		int y0 = top + 96;
		List<Action> shown = new ArrayList<>(List.of(
				Action.GREET, Action.CHAT, Action.JOKE, Action.COMPLIMENT));
		// A baby never gets FLIRT or PROPOSE.
		if (!talk.baby()) shown.add(Action.FLIRT);
		if (talk.spouse()) {
			shown.add(Action.HUG);
			shown.add(Action.CHILD);
			shown.add(Action.PART);
		} else if (!talk.baby() && talk.wedTo().isEmpty() && !talk.playerWed()) {
			shown.add(Action.PROPOSE);
		}
		// Index i goes to column i % 3 and row i / 3; for example, i = 4 is column 1, row 1.
		for (int i = 0; i < shown.size(); i++) {
			Action action = shown.get(i);
			Button button = Button.m_253074_(
					Component.m_237115_("auren_villagers.action." + action.key()),
							btn -> Net.CHANNEL.sendToServer(new C2SAction(talk.entityId(), action)))
					.m_252987_(x0 + (i % cols) * (bw + gap), y0 + (i / cols) * (bh + gap), bw, bh)
					.m_257505_(Tooltip.m_257550_(Component.m_237115_(
							"auren_villagers.action." + action.key() + ".hint")))
					.m_253136_();
			// An action already used today stays visible but is disabled until a later packet
			// clears its bit.
			button.f_93623_ = !usedToday(action);
			actions.add(m_142416_(button));
		}
		// Centred 26 px above the panel's bottom edge, this button closes the screen.
		m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
				.m_252987_(left + PANEL_W / 2 - 40, top + PANEL_H - 26, 80, 20).m_253136_());
	}

	/**
	 * Maps the action to its Daily entry and tests bit 1 << ordinal in usedMask; for example,
	 * ordinal 2 tests value 4. PROPOSE, CHILD and PART have no Daily entry, so they are never
	 * disabled.
	 */
	private boolean usedToday(Action a) {
		VillagerLife.Daily day = switch (a) {
			case GREET -> VillagerLife.Daily.GREET;
			case CHAT -> VillagerLife.Daily.CHAT;
			case JOKE -> VillagerLife.Daily.JOKE;
			case COMPLIMENT -> VillagerLife.Daily.COMPLIMENT;
			case FLIRT -> VillagerLife.Daily.FLIRT;
			case HUG -> VillagerLife.Daily.HUG;
			default -> null;
		};
		return day != null && (talk.usedMask() & (1 << day.ordinal())) != 0;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		m_280273_(g);
		int left = (f_96543_ - PANEL_W) / 2;
		int top = (f_96544_ - PANEL_H) / 2;
		g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xE0101826);
		g.m_280637_(left, top, PANEL_W, PANEL_H, GOLD);

		int cx = left + PANEL_W / 2;
		g.m_280653_(f_96547_, Component.m_237113_(talk.name()), cx, top + 10, GOLD);
		Component who = Component.m_237110_("auren_villagers.who",
				Component.m_237115_(talk.professionKey()),
				Component.m_237115_("auren_villagers.personality." + talk.personality()));
		g.m_280653_(f_96547_, who, cx, top + 24, PARCH);
		g.m_280653_(f_96547_, Component.m_237110_("auren_villagers.mood",
				Component.m_237115_("auren_villagers.mood." + talk.mood())), cx, top + 36, DIM);

		// Relationship track: the tier, with the score to read it against.
		g.m_280653_(f_96547_, Component.m_237115_("auren_villagers.tier." + talk.tier()),
				cx, top + 54, PARCH);
		int barW = 180;
		int barX = cx - barW / 2;
		int barY = top + 68;
		g.m_280509_(barX, barY, barX + barW, barY + 6, 0xFF2A3342);
		int mid = barX + barW / 2;
		// Clamping keeps the fill within half the 180 px bar. fill = hearts * 90 / 100, so 50
		// gives 45 px to the right of centre and -30 gives 27 px grey to the left; integer
		// division turns 1 into 0 px.
		int hearts = Mth.m_14045_(talk.hearts(), -100, 100);
		int fill = hearts * (barW / 2) / 100;
		if (fill > 0) {
			g.m_280509_(mid, barY, mid + fill, barY + 6, 0xFFC0506A);
		} else if (fill < 0) {
			g.m_280509_(mid + fill, barY, mid, barY + 6, 0xFF6A6A6A);
		}
		// A 1 px gold tick, 8 px tall, marks zero over the 6 px bar.
		g.m_280509_(mid, barY - 1, mid + 1, barY + 7, GOLD);
		// The label shows the unclamped score, so it can read past 100 while the bar is full.
		g.m_280653_(f_96547_, Component.m_237113_(talk.hearts() + " / 100"),
				cx, barY + 9, DIM);

		// Being wed to someone named takes priority over the spouse line.
		if (!talk.wedTo().isEmpty()) {
			g.m_280653_(f_96547_, Component.m_237110_(
					"auren_villagers.wed_to", talk.wedTo()), cx, top + PANEL_H - 40, DIM);
		} else if (talk.spouse()) {
			g.m_280653_(f_96547_, Component.m_237115_(
					"auren_villagers.your_spouse"), cx, top + PANEL_H - 40, GOLD);
		}
		// The superclass draws last, so the buttons appear on top of the panel.
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
