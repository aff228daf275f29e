/*
 * Serves as the base screen for the mod's pages: the page string given at construction decides
 * which controls are added and what text is drawn. The draft page gets four purpose buttons, the
 * licence page a request button and the bench page an item-ID box with a carve button; every page
 * gets Close. Rendering draws the panel and title, the guide text on the guide page, then the
 * drawPage hook before the widgets. Each control sends its choice through Network.request.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import xyz.fennerix.wending.Network;

public class WendingScreen extends Screen {
  private final String page;
  public WendingScreen(String page) { super(Component.m_237113_("Wending")); this.page = page; }
  @Override protected void m_7856_() {
    if (page.equals("draft")) { String[] purposes = {"Reshape", "Separate", "Combine", "Mend"};
      // Four purpose buttons laid out around the screen centre.
      for (int i = 0; i < 4; i++) { String p = purposes[i]; double a = Math.PI * i / 2;
        m_142416_(Button.m_253074_(Component.m_237113_(p), b -> Network.request("draft", p, BlockPos.f_121853_)).m_252987_(f_96543_ / 2 + (int)(Math.cos(a) * 65) - 40, f_96544_ / 2 + (int)(Math.sin(a) * 55) - 10, 80, 20).m_253136_()); } }
    if (page.equals("licence")) m_142416_(Button.m_253074_(Component.m_237113_("Request Collegium licence"), b -> Network.request("licence", "", BlockPos.f_121853_)).m_252987_(f_96543_ / 2 - 110, 70, 220, 20).m_253136_());
    // The box accepts up to 80 characters and starts filled with an item ID; Carve sends the
    // current text.
    if (page.equals("bench")) { EditBox output = new EditBox(f_96547_, f_96543_ / 2 - 110, 70, 220, 20, Component.m_237113_("Brand output item ID")); output.m_94199_(80); output.m_94144_("minecraft:stone_bricks"); m_142416_(output);
      m_142416_(Button.m_253074_(Component.m_237113_("Carve brand"), b -> Network.request("carve", output.m_94155_(), BlockPos.f_121853_)).m_252987_(f_96543_ / 2 - 60, 100, 120, 20).m_253136_()); }
    m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 35, f_96544_ - 30, 70, 20).m_253136_());
  }
  @Override public void m_88315_(GuiGraphics g, int x, int y, float delta) {
    m_280273_(g); g.m_280509_(10, 10, f_96543_ - 10, f_96544_ - 10, -254886764); g.m_280137_(f_96547_, "Wending · " + page, f_96543_ / 2, 22, -14080738);
    if (page.equals("guide")) g.m_280554_(f_96547_, Component.m_237113_("Wending turns matter within the Five Kinds: Stone, Ore, Wood, Flesh and Glass. The Toll is paid in mana; excess is taken from the Wender. Draw a Ring with chalk. Learn your House's Bent. The Collegium Mutationis licenses Mutators in Rosalais. Beware the Forbidden Turn: its Toll is permanent."), 30, 50, Math.max(50, f_96543_ - 60), -14080738);
    // drawPage runs before the superclass render, so subclass artwork lies under the widgets.
    drawPage(g); super.m_88315_(g, x, y, delta); }
  protected void drawPage(GuiGraphics graphics) {}
  /**
   * Returning false keeps the game running while the screen is open.
   */
  @Override public boolean m_7043_() { return false; }
}
