/*
 * Runs the moot, the chat conversation a player holds with the burh nearest them, and the burh
 * commands that drive it. open prints the burh's state and a row of clickable options. Each option
 * runs a /burh subcommand whose handler looks the burh up again, checks the player's House,
 * changes the burh's fields and calls m_77762_ on the roll. A sneaking right-click on a bell calls
 * open directly. Staff subcommands, which need permission level 2, inspect and edit the roll by
 * burh id.
 */
package xyz.fennerix.villagers.burh;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The moot at a burh's bell. The player hears how the burh stands and what it is short of, and may give, ask for its
 * oath, collect the tithe, demand tribute or hear the news.
 *
 * <p>All chat is plain text with clickable options rather than a container inventory.
 */
public final class Moot
{
 private Moot()
 {
 }

 /** The overworld burh within 72 blocks of the player, or null if there is none. */
 @Nullable
 private static Burhs.Burh here(ServerPlayer player)
 {
  // Null when the feature is off or the player is outside Level.f_46428_, so every handler below
  // treats both cases as "no burh here".
  if (!BurhConfig.ENABLED.get() || player.m_9236_().m_46472_() != Level.f_46428_)
  {
   return null;
  }
  // Only x and z are passed, so the 72-block search ignores height.
  return Burhs.get(player.m_284548_()).nearest(player.m_20185_(), player.m_20189_(), 72.0);
 }

 private static MutableComponent choice(String label, String command, String hover)
 {
  // The RUN_COMMAND click event makes each option run its /burh subcommand as the player, so a
  // click goes through register like typed text.
  return Component.m_237113_("[" + label + "]").m_130938_(s -> s.m_131140_(ChatFormatting.GOLD)
   .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
   .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
 }

 private static void say(ServerPlayer player, String text)
 {
  player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
 }

 private static String itemName(Item item)
 {
  return new ItemStack(item).m_41786_().getString().toLowerCase(Locale.ROOT);
 }

 // ------------------------------------------------------------------------
 // The moot
 // ------------------------------------------------------------------------

 /** Lay the affairs of the burh before you, and the things you may do about them. */
 public static int open(ServerPlayer player)
 {
  // With no burh nearby the moot stops after one line and returns 0, which is also what the
  // subcommands fall back to.
  Burhs.Burh b = here(player);
  if (b == null)
  {
   say(player, "There is no burh here to speak with.");
   return 0;
  }
  Burhs roll = Burhs.get(player.m_284548_());
  String house = Burhs.houseOf(player);
  long today = Burhs.today();

  // Standing is described from the player's House: the sworn House is "their lord", any other
  // House gets Burhs.word of its standing, and a player with an empty house string gets the
  // no-House line.
  player.m_213846_(Component.m_237113_("— The moot of " + b.name + " —").m_130940_(ChatFormatting.GOLD));
  Burhs.Burh rival = roll.byId(b.rival);
  say(player, (b.sworn.isEmpty() ? "A free burh" : b.sworn.equals(house) ? "Sworn to your House"
   : "Sworn to another House") + ". Its stores are " + Burhs.storesWord(b.stores)
   + (today <= b.sackedUntilDay ? "; it was lately sacked" : "") + (rival == null ? "." : ". It has no love for "
   + rival.name + "."));
  // How it stands with your House.
  say(player, house.isEmpty()
   ? "You come as one of no House. They will trade words and take gifts, and swear nothing."
   : "To them your House is " + (b.sworn.equals(house) ? "their lord" : Burhs.word(b.standingOf(house))) + ".");
  // A raidDueDay of zero or more means a raid is expected; Raids.underWay tells a raid in progress
  // from one still on the road.
  if (b.raidDueDay >= 0)
  {
   say(player, Raids.underWay(b.id) ? "Brigands are in the burh now!"
    : "They fear brigands on the road. Stay, and you may meet them.");
  }
  // What they are short of, and how much of it.
  int left = Math.max(0, b.needCount - b.needGiven);
  // left is clamped at zero, so a burh that was given more than it needed reads as wanting
  // nothing. The bands are: over 24 is "a great deal", 9 to 24 "a fair load", 1 to 8 "a little".
  if (left > 0)
  {
   say(player, "They are short of " + itemName(Turns.needItem(b)) + ": about "
    + (left > 24 ? "a great deal" : left > 8 ? "a fair load" : "a little") + " would see them right.");
  }
  else
  {
   say(player, "They want for nothing today.");
  }

  // Give and news are always offered. Oath needs a House and a burh sworn to no one, tithe needs
  // the burh to be sworn to the player's House, and demand needs only a House.
  MutableComponent line = Component.m_237119_()
   .m_7220_(choice("Give what you hold", "/burh give",
    "Hand over the stack in your hand. What they are short of counts for most; emeralds always count."));
  if (!house.isEmpty())
  {
   if (b.sworn.isEmpty())
   {
    line.m_130946_(" ").m_7220_(choice("Ask for their oath", "/burh oath",
     "A burh that trusts your House will swear to it: it shows in your colours and sets a tithe aside for you."));
   }
   if (b.sworn.equals(house))
   {
    line.m_130946_(" ").m_7220_(choice("Collect the tithe", "/burh tithe", "Take what the burh has set aside for its lord."));
   }
   line.m_130946_(" ").m_7220_(choice("Demand tribute", "/burh demand",
    "Take from their stores by threat. They will not forget it."));
  }
  line.m_130946_(" ").m_7220_(choice("Hear the news", "/burh news", "What has happened here lately."));
  player.m_213846_(line);
  return 1;
 }

 // ------------------------------------------------------------------------
 // The choices
 // ------------------------------------------------------------------------

 private static int give(ServerPlayer player)
 {
  Burhs.Burh b = here(player);
  if (b == null)
  {
   // Re-opening the moot with no burh prints the "no burh here" line and returns 0.
   return open(player);
  }
  ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
  if (held.m_41619_())
  {
   say(player, "You hold nothing to give.");
   return 0;
  }
  String house = Burhs.houseOf(player);
  Burhs roll = Burhs.get(player.m_284548_());

  // What they are short of counts for most; otherwise only emeralds are taken.
  int left = Math.max(0, b.needCount - b.needGiven);
  // Only the needed item with some shortfall left gets the full reward; anything else falls
  // through to the emerald check.
  boolean needed = held.m_150930_(Turns.needItem(b)) && left > 0;
  if (needed)
  {
   // Only the shortfall is taken, so the rest of the stack stays in the hand. With needCount 32
   // and 16 given, stores rise by 12*16/32 = 6 and standing by 20*16/32 = 10; the max(1, ...)
   // keeps a single item worth at least 1 of each.
   int n = Math.min(left, held.m_41613_());
   held.m_41774_(n);
   b.needGiven += n;
   b.stores = Math.min(100, b.stores + Math.max(1, 12 * n / b.needCount));
   b.shift(house, Math.max(1, 20 * n / b.needCount));
   say(player, b.needGiven >= b.needCount ? b.name + " has what it was short of, and knows who brought it."
    : "It is taken gladly. They could use more.");
   // The note is written only on the gift that meets the need in full.
   if (b.needGiven >= b.needCount)
   {
    b.note(Burhs.today(), "gift", b.name + " was short, and was supplied.");
   }
  }
  else if (held.m_150930_(Items.f_42616_) || held.m_150930_(Items.f_42110_))
  {
   // Each f_42110_ counts as nine f_42616_. Five f_42110_ are worth 45, so stores rise by 11 and
   // standing by min(15, 15) = 15. Three f_42616_ are worth 3, so stores rise by max(1, 0) = 1 and
   // standing by 1.
   int worth = held.m_41613_() * (held.m_150930_(Items.f_42110_) ? 9 : 1);
   // Here the whole stack is taken, unlike the needed-item path, which takes only the shortfall.
   held.m_41764_(0);
   b.stores = Math.min(100, b.stores + Math.max(1, worth / 4));
   b.shift(house, Math.min(15, Math.max(1, worth / 3)));
   say(player, "The reeve weighs it and thanks you.");
  }
  else
  {
   say(player, "They have no use for that today.");
   return 0;
  }
  // Reached only when something was accepted; the rejected path returns 0 before this.
  roll.m_77762_();
  return 1;
 }

 private static int oath(ServerPlayer player)
 {
  Burhs.Burh b = here(player);
  if (b == null)
  {
   return open(player);
  }
  String house = Burhs.houseOf(player);
  if (house.isEmpty())
  {
   say(player, "A burh swears to a House, not to a wanderer.");
   return 0;
  }
  // An oath is never taken from a burh that is already sworn, even to the same House.
  if (!b.sworn.isEmpty())
  {
   say(player, b.sworn.equals(house) ? "They are already yours."
    : "They have given their oath to another House, and will not break it for asking.");
   return 0;
  }
  // A sacked burh refuses until the day after sackedUntilDay.
  if (Burhs.today() <= b.sackedUntilDay)
  {
   say(player, "They have nothing left to swear with. Come back when the burh is on its feet.");
   return 0;
  }
  int held = b.standingOf(house);
  // The threshold is a standing of 60, checked before sworn is set.
  if (held < 60)
  {
   say(player, "The reeve hears you out. \"We do not know your House well enough for that.\"");
   return 0;
  }
  b.sworn = house;
  b.note(Burhs.today(), "oath", b.name + " has sworn itself to a House.");
  Burhs.get(player.m_284548_()).m_77762_();
  player.m_213846_(Component.m_237113_(b.name + " swears to your House. Keep faith with it.")
   .m_130940_(ChatFormatting.GOLD));
  return 1;
 }

 private static int tithe(ServerPlayer player)
 {
  Burhs.Burh b = here(player);
  if (b == null)
  {
   return open(player);
  }
  String house = Burhs.houseOf(player);
  // The empty-house check matters because a free burh also has an empty sworn string, and without
  // it a no-House player would match it.
  if (house.isEmpty() || !house.equals(b.sworn))
  {
   say(player, "They owe your House nothing.");
   return 0;
  }
  if (b.tithe <= 0)
  {
   say(player, "Nothing has been set aside yet.");
   return 0;
  }
  // The whole tithe is paid out as one stack of f_42616_. If m_36054_ reports it could not be
  // added, m_36176_ is used instead.
  ItemStack coin = new ItemStack(Items.f_42616_, b.tithe);
  if (!player.m_150109_().m_36054_(coin))
  {
   player.m_36176_(coin, false);
  }
  // The tithe is cleared after paying out, so a second collection finds nothing until more is set
  // aside.
  b.tithe = 0;
  Burhs.get(player.m_284548_()).m_77762_();
  say(player, "The reeve counts out what was set aside for the House.");
  return 1;
 }

 private static int demand(ServerPlayer player)
 {
  Burhs.Burh b = here(player);
  if (b == null)
  {
   return open(player);
  }
  String house = Burhs.houseOf(player);
  if (house.isEmpty())
  {
   say(player, "They laugh at a lone wanderer making demands.");
   return 0;
  }
  // Requiring at least 20 stores keeps the flat 20 deduction below from taking stores negative.
  if (b.stores < 20)
  {
   say(player, "There is nothing here worth the taking.");
   return 0;
  }
  // What is paid and what the burh loses differ. At 50 stores the player gets max(2, 8) = 8 while
  // stores drop by 20 to 30; at 20 stores the player gets max(2, 3) = 3.
  int take = Math.max(2, b.stores / 6);
  b.stores -= 20;
  b.shift(house, -20);
  ItemStack coin = new ItemStack(Items.f_42616_, take);
  if (!player.m_150109_().m_36054_(coin))
  {
   player.m_36176_(coin, false);
  }
  b.note(Burhs.today(), "tribute", "Tribute was taken from " + b.name + " under threat.");
  // The standing is read after the -20 shift, so a sworn House at 45 falls to 25 and loses the
  // oath. A burh sworn elsewhere only records the tribute.
  if (house.equals(b.sworn) && b.standingOf(house) < 30)
  {
   b.sworn = "";
   b.note(Burhs.today(), "oath", b.name + " has thrown off its oath.");
   say(player, "They pay. And they tear up their oath in front of you.");
  }
  else
  {
   say(player, "They pay, and say nothing. It is the saying nothing you should mind.");
  }
  Burhs.get(player.m_284548_()).m_77762_();
  return 1;
 }

 private static int news(ServerPlayer player)
 {
  Burhs.Burh b = here(player);
  if (b == null)
  {
   return open(player);
  }
  if (b.events.isEmpty())
  {
   say(player, "Nothing worth the telling.");
   // An empty record still counts as success, unlike the missing-burh case.
   return 1;
  }
  long today = Burhs.today();
  // Only the last five events are shown, oldest first. A day difference of 0 or less reads
  // "Today", 1 reads "Yesterday", and 4 reads "4 days back".
  for (int i = Math.max(0, b.events.size() - 5); i < b.events.size(); i++)
  {
   Burhs.Event e = b.events.get(i);
   long ago = today - e.day;
   say(player, (ago <= 0 ? "Today: " : ago == 1 ? "Yesterday: " : ago + " days back: ") + e.text);
  }
  return 1;
 }

 // ------------------------------------------------------------------------
 // Wiring
 // ------------------------------------------------------------------------

 /** A sneaking right-click with the main hand on a burh's bell opens the moot instead of ringing it. */
 public static void onUseBlock(PlayerInteractEvent.RightClickBlock event)
 {
  // The off-hand fires its own event; ignoring it keeps the moot from opening twice for one click.
  if (event.getHand() != InteractionHand.MAIN_HAND)
  {
   return;
  }
  // Only a sneaking ServerPlayer is handled, so a plain right-click still rings the bell.
  if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_())
  {
   return;
  }
  if (!BurhConfig.ENABLED.get() || !event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50680_))
  {
   return;
  }
  // Only answer where there is a burh: a stray bell stays a bell.
  if (here(player) == null)
  {
   return;
  }
  open(player);
  // The event is cancelled only after the moot has opened, so the bell is not used as well.
  event.setCanceled(true);
 }

 public static void register(CommandDispatcher<CommandSourceStack> d)
 {
  d.register(Commands.m_82127_("burh")
   .executes(c -> open(c.getSource().m_81375_()))
   .then(Commands.m_82127_("give").executes(c -> give(c.getSource().m_81375_())))
   .then(Commands.m_82127_("oath").executes(c -> oath(c.getSource().m_81375_())))
   .then(Commands.m_82127_("tithe").executes(c -> tithe(c.getSource().m_81375_())))
   .then(Commands.m_82127_("demand").executes(c -> demand(c.getSource().m_81375_())))
   .then(Commands.m_82127_("news").executes(c -> news(c.getSource().m_81375_())))

   // ===== Staff commands ==================================================
   .then(Commands.m_82127_("staff").requires(s -> s.m_6761_(2))
    .then(Commands.m_82127_("list").executes(c ->
    {
     // Staff commands always work on the level returned by m_129783_, not the caller's level,
     // since that is where the roll lives.
     ServerLevel level = c.getSource().m_81377_().m_129783_();
     // The list still prints while the feature is switched off, prefixed with a warning.
     StringBuilder out = new StringBuilder(BurhConfig.ENABLED.get() ? "" : "(burhs are switched OFF) ");
     Burhs roll = Burhs.get(level);
     out.append(roll.all().size()).append(" burh(s):");
     for (Burhs.Burh b : roll.all())
     {
      out.append(" [#").append(b.id).append(' ').append(b.name).append(" at ").append(b.x).append(' ').append(b.y)
       .append(' ').append(b.z).append("; ").append(b.population).append(" souls; stores ").append(b.stores)
       .append("; sworn ").append(b.sworn.isEmpty() ? "none" : b.sworn)
       .append("; standing ").append(b.standing)
       .append("; need ").append(b.needGiven).append('/').append(b.needCount).append(' ').append(b.need)
       .append("; tithe ").append(b.tithe)
       .append("; raid ").append(Raids.underWay(b.id) ? "UNDER WAY" : b.raidDueDay >= 0 ? "due" : "none")
       .append("; rival ").append(b.rival)
       .append("; last ").append(b.events.isEmpty() ? "-" : b.events.get(b.events.size() - 1).kind).append(']');
     }
     String s = out.toString();
     c.getSource().m_288197_(() -> Component.m_237113_(s), false);
     // Returning the count lets the command result report how many burhs exist.
     return roll.all().size();
    }))
    // Run every burh's day now, instead of waiting out the daylight cycle.
    .then(Commands.m_82127_("turn").executes(c ->
    {
     ServerLevel level = c.getSource().m_81377_().m_129783_();
     Burhs roll = Burhs.get(level);
     for (Burhs.Burh b : roll.all())
     {
      // Every burh is turned with the same day value, and m_77762_ is called once after the loop.
      Turns.turn(level, roll, b, Burhs.today());
     }
     roll.m_77762_();
     c.getSource().m_288197_(() -> Component.m_237113_("Every burh has taken a day's turn."), false);
     return 1;
    }))
    .then(Commands.m_82127_("raid").then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).executes(c ->
    {
     ServerLevel level = c.getSource().m_81377_().m_129783_();
     Burhs roll = Burhs.get(level);
     Burhs.Burh b = roll.byId(IntegerArgumentType.getInteger(c, "id"));
     // came is 0 when the id is unknown or a raid is already running; Raids.start can also return
     // 0, which the message covers.
     int came = (b == null || Raids.underWay(b.id)) ? 0 : Raids.start(level, roll, b);
     c.getSource().m_288197_(() -> Component.m_237113_(came + " brigand(s) have come"
      + (came == 0 ? " (no such burh, a raid already there, or its ground is not loaded)." : ".")), false);
     return came;
    })))
    // Set standing directly.
    .then(Commands.m_82127_("standing").then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
     .then(Commands.m_82129_("house", StringArgumentType.word())
      .then(Commands.m_82129_("value", IntegerArgumentType.integer(-100, 100)).executes(c ->
      {
       Burhs roll = Burhs.get(c.getSource().m_81377_().m_129783_());
       Burhs.Burh b = roll.byId(IntegerArgumentType.getInteger(c, "id"));
       if (b == null)
       {
        return 0;
       }
       String house = StringArgumentType.getString(c, "house");
       // The shift is the difference between the target and the current standing, so the standing
       // ends at value. From 40 to -10 this shifts by -50.
       b.shift(house, IntegerArgumentType.getInteger(c, "value") - b.standingOf(house));
       roll.m_77762_();
       c.getSource().m_288197_(() -> Component.m_237113_(b.name + " now holds House " + house + " as "
        + Burhs.word(b.standingOf(house)) + "."), false);
       return 1;
      })))))
    .then(Commands.m_82127_("free").then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).executes(c ->
    {
     Burhs roll = Burhs.get(c.getSource().m_81377_().m_129783_());
     Burhs.Burh b = roll.byId(IntegerArgumentType.getInteger(c, "id"));
     if (b == null)
     {
      return 0;
     }
     // Freeing clears only the oath; standing and tithe are left as they were.
     b.sworn = "";
     roll.m_77762_();
     c.getSource().m_288197_(() -> Component.m_237113_(b.name + " is a free burh."), false);
     return 1;
    })))
    .then(Commands.m_82127_("rename").then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
     .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(c ->
     {
      Burhs roll = Burhs.get(c.getSource().m_81377_().m_129783_());
      Burhs.Burh b = roll.byId(IntegerArgumentType.getInteger(c, "id"));
      if (b == null)
      {
       return 0;
      }
      // greedyString takes the rest of the line, so names may contain spaces; strip trims the
      // ends.
      b.name = StringArgumentType.getString(c, "name").strip();
      roll.m_77762_();
      c.getSource().m_288197_(() -> Component.m_237113_("It is " + b.name + " now."), false);
      return 1;
     }))))
    // Forget one entirely. It will be found again if its bell still stands
    // with people round it.
    .then(Commands.m_82127_("forget").then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).executes(c ->
    {
     Burhs roll = Burhs.get(c.getSource().m_81377_().m_129783_());
     // The entry is removed from the burhs map by id, and m_77762_ is called even when nothing was
     // removed.
     boolean gone = roll.burhs.remove(IntegerArgumentType.getInteger(c, "id")) != null;
     roll.m_77762_();
     c.getSource().m_288197_(() -> Component.m_237113_(gone
      ? "Struck from the roll. If its bell still stands with people round it, it will be found again."
      : "No such burh."), false);
     return gone ? 1 : 0;
    })))));
 }
}
