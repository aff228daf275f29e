/*
 * Builds the client skill-tree screen from the nodes and state in Client.data. Nodes are ordered
 * so prerequisites come first, then placed in one column per branch (165 units apart) and one row
 * per node within its branch (64 units apart). Those layout points are mapped to the screen
 * through the shared pan and zoom fields. Every pan, zoom or school change rebuilds all widgets,
 * so m_7856_ re-lays the cards and drawPage redraws headers and connectors from the same points
 * map. Clicking a card sends an unlock or equip request, or shows the node's effect.
 */
package xyz.fennerix.wending.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import xyz.fennerix.wending.Network;
import xyz.fennerix.wending.State;
import xyz.fennerix.wending.core.PowerSpec;

public final class TreeScreen extends WendingScreen {
  /**
   * Coordinates are in unscaled tree units; px and py apply pan and zoom only when drawing.
   */
  private record Point(double x, double y) {}
  /**
   * A branch's position in this list is its column index; a branch not listed falls back to column
   * 0 through Math.max(0, indexOf).
   */
  private static final List<String> BRANCHES = List.of("Stone", "Ore", "Wood", "Flesh", "Glass", "Ringcraft", "Mana", "Brands", "Old Rites", "Forbidden", "Flame", "Water", "Storm", "Light", "Sound", "Grammar", "Margins");
  /**
   * Filled by m_7856_ and read by drawPage to draw connectors, keyed by node id.
   */
  private final Map<String, Point> points = new HashMap<>();
  private final Set<String> visibleBranches = new LinkedHashSet<>();
  private String selectedBranch;
  private CycleButton<String> schoolSelector;
  /**
   * panX and panY are screen-pixel offsets; zoom stays within 0.55 to 1.5 on every path that
   * changes it.
   */
  private double panX = 0, panY = 0, zoom = 1.0;
  public TreeScreen() {
    super("Skill tree");
    String bent = Client.data.m_128469_("state").m_128461_("bent");
    selectedBranch = bent;
    // Opens scrolled so the bent's column sits at the left edge, e.g. bent "Wood" (index 2) gives
    // panX -330; an unknown bent leaves panX at 0.
    panX = -Math.max(0, BRANCHES.indexOf(bent)) * 165;
  }
  /**
   * Example: column x 165 at zoom 1.2 with panX 0 lands at 20 + 198 = 218.
   */
  private int px(double x) { return (int)(20 + panX + x * zoom); }
  private int py(double y) { return (int)(76 + panY + y * zoom); }
  /**
   * A card must lie wholly inside the viewport, with a 16 px side margin and 72 px above and
   * below; cards only partly visible are skipped, not clipped.
   */
  private boolean fits(int x, int y, int w, int h) {
    return x >= 16 && x + w <= f_96543_ - 16 && y >= 72 && y + h <= f_96544_ - 72;
  }
  // Orders nodes so each follows the skills it requires; any cyclic remainder is appended as-is.
  private static List<CompoundTag> orderedNodes() {
    // On a duplicate id the later node replaces the value but keeps the first node's position in
    // the order.
    LinkedHashMap<String, CompoundTag> pending = new LinkedHashMap<>();
    for (Tag value : Client.data.m_128437_("nodes", 10)) {
      CompoundTag node = (CompoundTag) value;
      pending.put(node.m_128461_("id"), node);
    }
    ArrayList<CompoundTag> ordered = new ArrayList<>();
    while (!pending.isEmpty()) {
      int before = pending.size();
      Iterator<CompoundTag> it = pending.values().iterator();
      while (it.hasNext()) {
        CompoundTag node = it.next();
        // A node is ready once none of its required ids are still pending; required ids that no
        // node has are never keys, so they do not block it.
        if (Arrays.stream(node.m_128461_("requires").split(", "))
            .noneMatch(pending::containsKey)) {
          ordered.add(node); it.remove();
        }
      }
      // Each pass either shrinks pending or ends the loop here, so the loop always terminates.
      if (pending.size() == before) { ordered.addAll(pending.values()); break; }
    }
    return ordered;
  }
  @Override protected void m_7856_() {
    // Clearing is needed because every rebuild runs this method again and would otherwise keep
    // stale entries.
    super.m_7856_(); this.points.clear(); this.visibleBranches.clear();
    m_142416_(Button.m_253074_(Component.m_237113_("My Wending"),
        b -> f_96541_.m_91152_(new ProfileScreen()))
        .m_252987_(f_96543_ - 106, 34, 90, 18).m_253136_());
    List<CompoundTag> list = orderedNodes();
    this.schoolSelector = null;
    Map<String, Integer> rows = new HashMap<>();
    for (CompoundTag n : list) {
      String branch = n.m_128461_("branch"); visibleBranches.add(branch);
      // The row is the count of earlier nodes in the same branch, so a third Wood node gets row 2
      // (y 128) and sits below any in-branch prerequisites.
      int row = rows.merge(branch, 1, Integer::sum) - 1;
      points.put(n.m_128461_("id"), new Point(Math.max(0, BRANCHES.indexOf(branch)) * 165, row * 64));
    }
    List<String> branches = BRANCHES.stream().filter(visibleBranches::contains).toList();
    if (!branches.isEmpty()) {
      // If the stored branch has no nodes, selection falls back to the first visible branch in
      // BRANCHES order.
      if (!branches.contains(selectedBranch)) selectedBranch = branches.get(0);
      schoolSelector = m_142416_(CycleButton.m_168894_(Component::m_237113_)
          .m_232502_(branches).m_168948_(selectedBranch)
          .m_168936_(f_96543_ - 218, 34, 106, 18, Component.m_237113_("School"),
              (button, branch) -> {
                selectedBranch = branch;
                // Unlike the constructor, this offset is scaled by zoom so the chosen column lands
                // at the left edge at the current zoom. The focus call after the rebuild targets
                // the newly created selector, because the rebuild reassigns the field.
                panX = -BRANCHES.indexOf(branch) * 165 * zoom; panY = 0;
                m_232761_(); m_7522_(schoolSelector);
              }));
    }
    for (CompoundTag n : list) {
      String id = n.m_128461_("id"); Point p = points.get(id);
      // Card size scales from 150 by 38, e.g. zoom 0.6 gives 90 by 22.
      int x = px(p.x), y = py(p.y), w = (int)(150 * zoom), h = (int)(38 * zoom);
      if (!fits(x, y, w, h)) continue;
      boolean learned = State.strings(Client.data.m_128469_("state"), "skills").contains(id);
      boolean power = PowerSpec.ALL.containsKey(id);
      boolean equipped = id.equals(Client.data.m_128469_("state").m_128461_("equippedPower"));
      // Equipped takes priority over learned; learned powers listed in PowerSpec.ALL get the equip
      // hint.
      String status = equipped ? "Equipped" :
          learned ? (power ? "Learned · equip" : "Learned") :
          n.m_128471_("available") ? n.m_128451_("cost") + " points" :
              "Locked · " + n.m_128451_("cost") + " points";
      SkillCard button = new SkillCard(x, y, w, h, ProfileScreen.label(id), status,
          LedgerArt.branchColour(n.m_128461_("branch")), learned, n.m_128471_("available"), b -> {
            // learned and power are captured when the card is built, so a click acts on the state
            // as of the last rebuild. Equipping also closes the screen.
            if (!learned && n.m_128471_("available")) Network.request("unlock", id, BlockPos.f_121853_);
            else if (learned && power) { Network.request("equipPower", id, BlockPos.f_121853_); m_7379_(); }
            else if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(
                Component.m_237113_(n.m_128461_("effect") + ". Requirements: " + requirements(n)), true);
          });
      button.m_257544_(Tooltip.m_257550_(Component.m_237113_(
          n.m_128461_("branch") + " · " + n.m_128461_("effect") + ". Requirements: " +
              requirements(n) + (power ? ". Select after learning to equip." : ""))));
      m_142416_(button);
    }
    EditBox child = new EditBox(f_96547_, 20, f_96544_ - 55, 90, 18, Component.m_237113_("Child character ID"));
    // The child ID is capped at 18 characters; Teach sends whatever text is present.
    child.m_94199_(18); child.m_257771_(Component.m_237113_("Child ID")); m_142416_(child);
    m_142416_(Button.m_253074_(Component.m_237113_("Teach child"),
        b -> Network.request("teach", child.m_94155_(), BlockPos.f_121853_))
        .m_252987_(115, f_96544_ - 55, 90, 18).m_253136_());
    // Arrow buttons pan 130 px per press; the zoom buttons use the same 0.55 to 1.5 limits as the
    // scroll wheel.
    m_142416_(Button.m_253074_(Component.m_237113_("←"), b -> { panX += 130; m_232761_(); })
        .m_252987_(f_96543_ - 112, f_96544_ - 55, 22, 18).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237113_("→"), b -> { panX -= 130; m_232761_(); })
        .m_252987_(f_96543_ - 88, f_96544_ - 55, 22, 18).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237113_("−"), b -> { zoom = Math.max(0.55, zoom - 0.1); m_232761_(); })
        .m_252987_(f_96543_ - 64, f_96544_ - 55, 22, 18).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> { zoom = Math.min(1.5, zoom + 0.1); m_232761_(); })
        .m_252987_(f_96543_ - 40, f_96544_ - 55, 22, 18).m_253136_());
  }
  private static String requirements(CompoundTag node) {
    String ids = node.m_128461_("requires");
    // With no requirements the text reads "None"; otherwise each id is replaced by its label.
    if (ids.isEmpty()) return "None";
    return String.join(", ", Arrays.stream(ids.split(", "))
        .map(ProfileScreen::label).toList());
  }
  @Override protected void drawPage(GuiGraphics g) {
    LedgerArt.margin(g, f_96543_, f_96544_);
    g.m_280509_(17, 63, f_96543_ - 17, f_96544_ - 72, -925509);
    LedgerArt.frame(g, 17, 63, f_96543_ - 18, f_96544_ - 72, -6063298);
    LedgerArt.diamond(g, f_96543_ / 2, f_96544_ - 72, 3, -6063298);
    CompoundTag state = Client.data.m_128469_("state");
    g.m_280056_(f_96547_, "Bent: " + ProfileScreen.label(state.m_128461_("bent")) +
        "  ·  Points: " + state.m_128451_("points"), 20, 40, -14080738, false);
    g.m_280056_(f_96547_, "Learn a skill, then select a learned power to equip it.",
        20, 56, -14080738, false);
    // Restricts drawing to the tree area so headers and connectors outside it are cut off; the
    // matching call at the end lifts the restriction.
    g.m_280588_(16, 62, f_96543_ - 16, f_96544_ - 72);
    for (String branch : visibleBranches) {
      // Each header sits 12 px above row 0 at its column's left edge and is as wide as a scaled
      // card.
      int left = px(Math.max(0, BRANCHES.indexOf(branch)) * 165), top = py(0) - 12, colour = LedgerArt.branchColour(branch);
      g.m_280509_(left, top, left + (int)(150 * zoom), top + 10, colour);
      LedgerArt.diamond(g, left + 5, top + 5, 2, -925509);
      g.m_280056_(f_96547_, branch, left + 12, top + 1, -463921, false);
    }
    ListTag nodes = Client.data.m_128437_("nodes", 10);
    for (Tag v : nodes) {
      CompoundTag n = (CompoundTag) v; Point to = points.get(n.m_128461_("id"));
      int colour = LedgerArt.branchColour(n.m_128461_("branch"));
      // Each connector runs horizontally along the bottom edge of the required card, between the
      // two card centres (75 is half the 150-unit card width), then vertically to the top of the
      // dependent card. This covers all nodes, including those with no card on screen.
      for (String req : n.m_128461_("requires").split(", ")) {
        Point from = points.get(req); if (from == null) continue;
        int fromX = px(from.x + 75), fromBottom = py(from.y + 38), toX = px(to.x + 75), toTop = py(to.y);
        g.m_280656_(Math.min(fromX, toX), Math.max(fromX, toX), fromBottom, colour);
        g.m_280509_(toX, Math.min(fromBottom, toTop), toX + 1, Math.max(fromBottom, toTop) + 1, colour);
      }
    }
    g.m_280618_();
  }
  @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
    // Right-drag pans only inside the band between y 40 and 70 px above the bottom, rebuilding on
    // every move.
    if (button == 1 && my > 40 && my < f_96544_ - 70) { panX += dx; panY += dy; m_232761_(); return true; }
    return super.m_7979_(mx, my, button, dx, dy);
  }
  @Override public boolean m_6050_(double mx, double my, double delta) {
    // With Control held, each scroll notch changes zoom by 0.1; otherwise it pans vertically by 35
    // px. The event is always consumed.
    if (m_96637_()) zoom = Math.max(.55, Math.min(1.5, zoom + delta * .1)); else panY += delta * 35;
    m_232761_(); return true;
  }

  private static final class SkillCard extends Button {
    private final Component name; private final String status;
    private final int colour, paper;

    SkillCard(int x, int y, int width, int height, String name, String status,
        int colour, boolean learned, boolean available, Button.OnPress press) {
      // The button's message joins name and status, while drawing uses the two separately.
      super(x, y, width, height, Component.m_237113_(name + " · " + status),
          press, f_252438_);
      this.name = Component.m_237113_(name); this.status = status; this.colour = colour;
      // Background colour reflects learned first, then available, then locked.
      this.paper = learned ? -727107 : available ? -463146 : -2305866;
    }

    @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float delta) {
      Font font = Minecraft.m_91087_().f_91062_;
      int x = m_252754_(), y = m_252907_(), right = x + f_93618_, bottom = y + f_93619_;
      g.m_280509_(x, y, right, bottom, paper);
      LedgerArt.frame(g, x, y, right - 1, bottom - 1, m_198029_() ? -6063298 : colour);
      g.m_280509_(x + 1, y + 1, x + 4, bottom - 1, colour);
      // Below 29 px tall only the name is drawn; from zoom 1.0, stepping down to 0.8 keeps 30 px,
      // but 0.7 gives 26 px and the compact form.
      if (f_93619_ >= 29) {
        LedgerArt.diamond(g, right - 7, y + 7, 2, colour);
        m_280138_(g, font, name, x + 7, y + 4, right - 12, y + 17, -13621218);
        // The status is trimmed to the card width minus 12 px.
        g.m_280137_(font, font.m_92834_(status, f_93618_ - 12), x + f_93618_ / 2, bottom - 13, colour);
      } else m_280138_(g, font, name, x + 7, y, right - 4, bottom, -13621218);
    }
  }
}
