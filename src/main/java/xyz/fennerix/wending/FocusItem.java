/*
 * Defines a hand item that opens its named screen through Mana.snapshot when a player with a
 * character uses it while its feature is on. The guide screen first tries Guide.open and skips the
 * snapshot when that returns true.
 */
package xyz.fennerix.wending;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A hand item that opens its screen when its feature is on.
 */
public class FocusItem extends net.minecraft.world.item.Item {
  private final String screen;
  private final String feature;

  public FocusItem(String screen, String feature) {
    // Only the draft screen's item stacks to 64; every other focus stacks to 1.
    super(new Item.Properties().m_41487_(screen.equals("draft") ? 64 : 1));
    this.screen = screen;
    this.feature = feature;
  }

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) {
    // With the feature off, use passes and nothing opens.
    if (!Config.on(feature)) { return InteractionResultHolder.m_19098_(p.m_21120_(hand)); }
    if (p instanceof ServerPlayer sp && Mana.id(sp) != null
        && !(screen.equals("guide") && Guide.open(sp))) {
      Mana.snapshot(sp, screen);
    }
    return InteractionResultHolder.m_19092_(p.m_21120_(hand), level.f_46443_);
  }
}
