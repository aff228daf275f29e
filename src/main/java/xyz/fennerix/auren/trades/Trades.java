/*
 * Gates six skill trees behind a per-character choice of trades, feeds XP only into the chosen
 * ones, and serves the /trade command that takes, drops, lists and opens them. The player's
 * persistent data holds a meta compound under META with the Taken list, the Masters list and
 * NextTakeEpoch. taken() and setTaken() read and write that compound, and syncLocks() brings each
 * category's lock state in line with it and with the config switch. Every path that changes the
 * taken set, the switch or the stored data ends in syncLocks, which also invalidates cached perks.
 * Module moves the skills blob and the meta compound in and out of the character data envelope.
 */
package xyz.fennerix.auren.trades;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.Experience;
import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.api.SkillsAPI;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.census.Hearth;
import xyz.fennerix.auren.compat.ExtraInventories;

/**
 * Trades: six Pufferfish's Skills trees on the auren_trades datapack, and the XP that feeds them.
 * Trades belong to the CHARACTER: they travel through the data envelope (the "trades" module) and
 * have their locks synced against the active character.
 *
 * Off, every trade is locked, earns nothing and gives no perks.
 */
public final class Trades {
  /**
   * Namespace of every trade category id; onNewPoint ignores categories outside it.
   */
  public static final String NS = "auren_trades";

  private Trades() {}

  /** The trades (tree ids), in the order they are listed. */
  public static final List<String> IDS =
      List.of("miner", "woodcutter", "farmer", "fisher", "hunter", "smith");
  /** Level at which a character becomes a Master of a trade. */
  static final int MASTER_LEVEL = 20;

  /**
   * Key of the meta compound in persistent data; clear() removes it whole and apply() replaces it
   * whole.
   */
  static final String META = "auren_trades";

  /**
   * Wires everything once: the envelope module, Forge listeners for commands, login and config
   * reload, and the skills-API callbacks. The log line reads the switch only when the spec is
   * loaded, and otherwise prints a placeholder.
   */
  public static void register() {
    // The generic codec carries the trades too: their Pufferfish's Skills blob and their small
    // persistent-data section (what is taken, who is a master).
    ExtraInventories.register(new Module());
    MinecraftForge.EVENT_BUS.addListener(Trades::commands);
    MinecraftForge.EVENT_BUS.addListener(Trades::onLogin);
    FMLJavaModLoadingContext.get().getModEventBus().addListener(Trades::onConfigReload);

    // Points from every category arrive here; onNewPoint filters them to this namespace.
    SkillsAPI.registerNewPointEvent(Trades::onNewPoint);
    // Any perk unlocked or locked invalidates the player's cached perks.
    SkillsAPI.registerSkillUnlockEvent((p, c, s) -> TradePerks.invalidate(p));
    SkillsAPI.registerSkillLockEvent((p, c, s) -> TradePerks.invalidate(p));
    TradeXp.register();
    TradePerks.register();
    TradesSelfTest.register();
    AurenMod.LOG.info("Auren: Pufferfish's Skills is installed; trades follow the character (auren-trades.toml enabled={})",
        TradesConfig.SPEC.isLoaded() ? (Object) TradesConfig.ENABLED.get() : "not yet loaded");
  }

  // --- identity ------------------------------------------------------------------------------

  static ResourceLocation id(String trade) {
    return new ResourceLocation(NS, trade);
  }

  static Optional<Category> category(String trade) {
    // Empty when that tree is not loaded from the datapack; every caller treats this as "no
    // category" rather than as an error.
    return SkillsAPI.getCategory(id(trade));
  }

  static String title(String trade) {
    // Capitalises only the first letter, e.g. "woodcutter" becomes "Woodcutter"; callers pass ids
    // already checked against IDS or the Taken list.
    return trade.substring(0, 1).toUpperCase(Locale.ROOT) + trade.substring(1);
  }

  /** The per-player meta compound (created on demand). */
  static CompoundTag meta(ServerPlayer player) {
    CompoundTag pd = player.getPersistentData();
    // Makes sure a compound exists under META before it is fetched, so callers always receive one.
    if (!pd.m_128425_(META, 10)) pd.m_128365_(META, new CompoundTag());
    return pd.m_128469_(META);
  }

  static List<String> taken(ServerPlayer player) {
    List<String> out = new ArrayList<>();
    // Entries not in IDS and repeats are skipped, so an edited or stale save cannot hold an
    // unknown trade or count one twice toward MAX_TRADES.
    for (Tag t : meta(player).m_128437_("Taken", 8)) {
      String s = t.m_7916_();
      if (IDS.contains(s) && !out.contains(s)) out.add(s);
    }
    return out;
  }

  private static void setTaken(ServerPlayer player, List<String> taken) {
    ListTag list = new ListTag();
    // Rewrites the whole list in the given order; callers pass the list from taken() after adding
    // or removing one entry.
    for (String s : taken) list.add(StringTag.m_129297_(s));
    meta(player).m_128365_("Taken", list);
  }

  /** Unlock taken trades, lock the rest, and invalidate the player's perks. */
  public static void syncLocks(ServerPlayer player) {
    // Read once, so all six categories are judged against the same switch value.
    boolean on = TradesConfig.enabled();
    List<String> taken = taken(player);
    for (String trade : IDS) {
      // Trades whose tree is not loaded are skipped without error.
      category(trade).ifPresent(c -> {
        boolean want = on && taken.contains(trade);
        // Calls unlock or lock only on a mismatch. For example, with the switch off and miner
        // taken, miner is locked; turning the switch on unlocks it again.
        if (c.isUnlocked(player) != want) {
          if (want) c.unlock(player);
          else c.lock(player);
        }
      });
    }
    // Runs even when no lock changed, so cached perks never outlive a change to the taken set or
    // the switch.
    TradePerks.invalidate(player);
  }

  /** Is the trade open to this player (switch on, trade taken, category unlocked)? */
  static boolean active(ServerPlayer player, String trade) {
    // All three conditions must hold. A trade that is taken but whose category is still locked,
    // e.g. before a sync, counts as inactive.
    if (!TradesConfig.enabled() || !taken(player).contains(trade)) return false;
    return category(trade).map(c -> c.isUnlocked(player)).orElse(false);
  }

  // --- the XP feed ----------------------------------------------------------------------------

  /** Grant XP to an active trade; inactive trades, disabled trades and fake players earn nothing. */
  static void addXp(ServerPlayer player, String trade, int amount) {
    // Zero or negative amounts are ignored as well, so callers can pass a computed amount without
    // checking it.
    if (amount <= 0 || player instanceof FakePlayer || !active(player, trade)) return;
    // A category without an experience section gains nothing.
    category(trade).flatMap(Category::getExperience).ifPresent(e -> e.addTotal(player, amount));
  }

  /** The perk switch for the game side: the player's trade is active AND the named perk is
   *  unlocked. */
  static boolean hasSkill(ServerPlayer player, String trade, String skill) {
    // The trade must be active and the named skill UNLOCKED; an unknown skill name reads as false.
    if (!active(player, trade)) return false;
    return category(trade).flatMap(c -> c.getSkill(skill))
        .map(s -> s.getState(player) == Skill.State.UNLOCKED).orElse(false);
  }

  /**
   * Returns 0 when the tree or its experience is missing. Unlike hasSkill, this does not check
   * that the trade is active.
   */
  static int level(ServerPlayer player, String trade) {
    return category(trade).flatMap(Category::getExperience)
        .map(e -> e.getLevel(player)).orElse(0);
  }

  // --- events --------------------------------------------------------------------------------

  private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    // Locks are recomputed at every login, so a switch change made while the player was away takes
    // effect.
    if (event.getEntity() instanceof ServerPlayer player) syncLocks(player);
  }

  /**
   * Only reloads of this mod's common config file trigger the resync. The resync is posted to the
   * server thread for every online player.
   */
  private static void onConfigReload(ModConfigEvent.Reloading event) {
    // The toggle is hot-reloadable: locks follow at once.
    if (event.getConfig().getType() != ModConfig.Type.COMMON
        || !TradesConfig.FILE.equals(event.getConfig().getFileName())) return;
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    // With no running server there are no players to resync.
    if (server == null) return;
    server.execute(() -> server.m_6846_().m_11314_().forEach(Trades::syncLocks));
  }

  /**
   * Records mastery the first time a point arrives at level MASTER_LEVEL or above. For example,
   * reaching level 20 in smith appends "smith" to Masters once; later points find the entry and
   * return early.
   */
  private static void onNewPoint(ServerPlayer player, ResourceLocation categoryId) {
    if (!NS.equals(categoryId.m_135827_())) return;
    String trade = categoryId.m_135815_();
    if (!IDS.contains(trade) || level(player, trade) < MASTER_LEVEL) return;
    // The list is stored back after the append, so the new entry lands under Masters.
    ListTag masters = meta(player).m_128437_("Masters", 8);
    for (Tag t : masters) {
      if (t.m_7916_().equals(trade)) return;
    }
    masters.add(StringTag.m_129297_(trade));
    meta(player).m_128365_("Masters", masters);
    // The gold notice goes to every player on the server and names the character rather than the
    // account.
    if (TradesConfig.ANNOUNCE_MASTERS.get()) {
      player.f_8924_.m_6846_().m_240416_(
          Component.m_237113_(characterName(player) + " is now a Master " + title(trade) + ".")
              .m_130940_(ChatFormatting.GOLD), false);
    }
  }

  /**
   * Falls back to the account's profile name when the census gives null or an empty name.
   */
  static String characterName(ServerPlayer player) {
    String n = Hearth.censusName(player);
    return n == null || n.isEmpty() ? player.m_36316_().getName() : n;
  }

  // --- /trade --------------------------------------------------------------------------------

  private static void commands(RegisterCommandsEvent event) {
    // /trade alone lists trades, and it takes take <trade>, drop <trade> [confirm] and skills. The
    // word argument suggests IDS but accepts any word, so take and drop check it themselves.
    CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
    dispatcher.register(Commands.m_82127_("trade")
        .executes(Trades::list)
        .then(Commands.m_82127_("take")
            .then(Commands.m_82129_("trade", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(IDS, b))
                .executes(c -> take(c, StringArgumentType.getString(c, "trade")))))
        .then(Commands.m_82127_("drop")
            .then(Commands.m_82129_("trade", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(IDS, b))
                .executes(c -> drop(c, StringArgumentType.getString(c, "trade"), false))
                .then(Commands.m_82127_("confirm")
                    .executes(c -> drop(c, StringArgumentType.getString(c, "trade"), true)))))
        .then(Commands.m_82127_("skills").executes(Trades::open)));
  }

  /**
   * Shared gate for the subcommands. It reports why and returns false when the switch is off or
   * the player has no active character, so nothing is read or written for a player without a
   * character.
   */
  private static boolean ready(CommandSourceStack src, ServerPlayer player) {
    if (!TradesConfig.enabled()) {
      src.m_81352_(Component.m_237113_("Trades are not open yet."));
      return false;
    }
    if (AurenServer.activeCharacterId(player.m_20148_()).isEmpty()) {
      src.m_81352_(Component.m_237113_(
          "Take up a character first (/auren). Trades belong to the character."));
      return false;
    }
    return true;
  }

  private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.m_81375_();
    if (!ready(src, player)) return 0;
    List<String> taken = taken(player);
    MutableComponent out = Component.m_237113_(
        "Trades of " + characterName(player) + " (" + taken.size() + " of "
            + TradesConfig.MAX_TRADES.get() + ")").m_130940_(ChatFormatting.GOLD);
    for (String trade : IDS) {
      out.m_7220_(Component.m_237113_("\n  " + title(trade) + ": ")
          .m_130940_(ChatFormatting.WHITE));
      if (taken.contains(trade)) {
        int level = level(player, trade);
        Optional<Experience> xp = category(trade).flatMap(Category::getExperience);
        // Shows "Master" at MASTER_LEVEL or above; otherwise level 5 with 40 of 120 XP reads
        // "level 5  40 / 120 XP".
        String progress = level >= MASTER_LEVEL ? "Master"
            : xp.map(e -> e.getCurrent(player) + " / " + e.getRequired(player, level) + " XP")
            .orElse("");
        out.m_7220_(Component.m_237113_("level " + level + "  " + progress)
            .m_130940_(ChatFormatting.GREEN));
      } else {
        out.m_7220_(Component.m_237113_("not taken").m_130940_(ChatFormatting.DARK_GRAY));
      }
    }
    // The cooldown line appears only while a drop cooldown is still running.
    long wait = nextTakeWait(player);
    if (wait > 0) {
      out.m_7220_(Component.m_237113_(
          "\n  You can take up a new trade in " + days(wait) + ".")
          .m_130940_(ChatFormatting.GRAY));
    }
    out.m_7220_(Component.m_237113_(
        "\n/trade take <trade> · /trade drop <trade> · /trade skills (or the skills key)")
        .m_130940_(ChatFormatting.GRAY));
    src.m_288197_(() -> out, false);
    return 1;
  }

  private static long nextTakeWait(ServerPlayer player) {
    // Seconds left until NextTakeEpoch, never below 0; a player who never dropped a trade has no
    // stored epoch and so waits nothing.
    return Math.max(0, meta(player).m_128454_("NextTakeEpoch") - System.currentTimeMillis() / 1000);
  }

  private static String days(long seconds) {
    // Rounds up to whole days: 1 second gives 1 day, and 86401 seconds gives (86401+86399)/86400 =
    // 2 days.
    long d = (seconds + 86399) / 86400;
    return d == 1 ? "1 day" : d + " days";
  }

  private static int take(CommandContext<CommandSourceStack> ctx, String raw)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.m_81375_();
    if (!ready(src, player)) return 0;
    // Lower-cased so "Miner" matches. The checks run in order: known id, tree loaded, not already
    // held, under MAX_TRADES, cooldown over.
    String trade = raw.toLowerCase(Locale.ROOT);
    if (!IDS.contains(trade)) {
      src.m_81352_(Component.m_237113_(
          "No such trade. The trades are: " + String.join(", ", IDS) + "."));
      return 0;
    }
    if (category(trade).isEmpty()) {
      src.m_81352_(Component.m_237113_("The " + title(trade)
          + " tree is not loaded on this server (auren_trades datapack)."));
      return 0;
    }
    List<String> taken = taken(player);
    if (taken.contains(trade)) {
      src.m_81352_(Component.m_237113_("You are already a " + title(trade) + "."));
      return 0;
    }
    // Counts the filtered list, so with the default limit of 2 a third take is refused.
    if (taken.size() >= TradesConfig.MAX_TRADES.get()) {
      src.m_81352_(Component.m_237113_("You already hold " + taken.size()
          + " trades. Drop one first (/trade drop <trade>)."));
      return 0;
    }
    long wait = nextTakeWait(player);
    if (wait > 0) {
      src.m_81352_(Component.m_237113_(
          "You dropped a trade recently. You can take up a new one in " + days(wait) + "."));
      return 0;
    }
    // Stored before syncLocks, which reads Taken back to unlock the new category.
    taken.add(trade);
    setTaken(player, taken);
    syncLocks(player);
    src.m_288197_(() -> Component.m_237113_("You take up the trade of " + title(trade)
        + ". Work earns XP; each level is a point to spend in its tree (/trade skills).")
        .m_130940_(ChatFormatting.GREEN), false);
    return 1;
  }

  private static int drop(CommandContext<CommandSourceStack> ctx, String raw, boolean confirm)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.m_81375_();
    if (!ready(src, player)) return 0;
    // There is no IDS check here; any word not in Taken is refused by the contains test.
    String trade = raw.toLowerCase(Locale.ROOT);
    List<String> taken = taken(player);
    if (!taken.contains(trade)) {
      src.m_81352_(Component.m_237113_("You do not hold that trade."));
      return 0;
    }
    // Without confirm nothing changes; the warning quotes the current level and the cooldown, and
    // the command still returns 1.
    if (!confirm) {
      src.m_288197_(() -> Component.m_237113_("Dropping " + title(trade)
          + " forgets level " + level(player, trade)
          + " and every perk in it, and you cannot take up a new trade for "
          + TradesConfig.DROP_COOLDOWN_DAYS.get()
          + " days. Type /trade drop " + trade + " confirm to do it.")
          .m_130940_(ChatFormatting.YELLOW), false);
      return 1;
    }
    // Erases the tree's progress, removes the trade from Taken, and clears it from Masters so a
    // later retake can be announced again. Then the cooldown starts.
    category(trade).ifPresent(c -> c.erase(player));
    taken.remove(trade);
    setTaken(player, taken);
    ListTag masters = meta(player).m_128437_("Masters", 8);
    masters.removeIf(t -> t.m_7916_().equals(trade));
    meta(player).m_128365_("Masters", masters);
    // Stores the cooldown end in epoch seconds; the default of 7 days adds 7 × 86400 = 604800.
    meta(player).m_128356_("NextTakeEpoch",
        System.currentTimeMillis() / 1000 + TradesConfig.DROP_COOLDOWN_DAYS.get() * 86400L);
    // Relocks the dropped category and invalidates perks.
    syncLocks(player);
    src.m_288197_(() -> Component.m_237113_("You put down the trade of " + title(trade) + ".")
        .m_130940_(ChatFormatting.GRAY), false);
    return 1;
  }

  private static int open(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.m_81375_();
    if (!ready(src, player)) return 0;
    // The skills screen is refused while no trade is taken.
    if (taken(player).isEmpty()) {
      src.m_81352_(Component.m_237113_("You hold no trade yet. /trade take <trade>"));
      return 0;
    }
    SkillsAPI.openScreen(player);
    return 1;
  }

  // --- the codec module ----------------------------------------------------------------------

  /**
   * The trades as a data-envelope section: the raw Pufferfish's Skills persistent-data blob
   * (experience + unlocked skills) and the meta section (taken trades, masters).
   */
  static final class Module implements ExtraInventories.Module {
    public String key() {
      return "trades";
    }

    /**
     * Packs the exported skills data under Skills and the meta compound under Meta.
     */
    public CompoundTag capture(ServerPlayer player) {
      CompoundTag skills = new CompoundTag();
      SkillsAPI.exportPlayerData(player, skills);
      CompoundTag section = new CompoundTag();
      section.m_128365_("Skills", skills);
      section.m_128365_("Meta", meta(player).m_6426_());
      return section;
    }

    /**
     * Removes meta entirely and imports an empty skills blob. Perks are invalidated, but syncLocks
     * is not called here.
     */
    public void clear(ServerPlayer player) {
      player.getPersistentData().m_128473_(META);
      // An empty blob imports as wiped.
      SkillsAPI.importPlayerData(player, new CompoundTag());
      TradePerks.invalidate(player);
    }

    /**
     * Meta must be in place before syncLocks, which reads Taken to open the loaded character's
     * trades and close the rest.
     */
    public void apply(ServerPlayer player, CompoundTag section) {
      player.getPersistentData().m_128365_(META, section.m_128469_("Meta").m_6426_());
      SkillsAPI.importPlayerData(player, section.m_128469_("Skills"));
      syncLocks(player);
    }

    /**
     * Reports no items, so the envelope finds nothing to check or count in this section.
     */
    public List<String> unknownItems(CompoundTag section) {
      return List.of(); // this section holds no items
    }

    public int itemCount(CompoundTag section) {
      return 0;
    }
  }
}
