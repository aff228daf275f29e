/*
 * Loads page fragments from the "fragments" data folder and applies a page's effect when a player
 * reads it. A formula page teaches its formula, a hunch page reveals one key position, and a lore
 * page shows translated text. The Loot modifier adds a weighted random page to matching loot
 * tables. validate checks formula references and needs the Formulas maps to be loaded first.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

public final class Fragments extends SimpleJsonResourceReloadListener {
  private static Map<String, Fragment> all = Map.of();

  public Fragments() { super(new Gson(), "fragments"); }

  protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
    Map<String, Fragment> next = new TreeMap<>();
    for (var file : files.entrySet()) {
      if (!file.getKey().m_135827_().equals("auren_wending")) continue;
      String id = file.getKey().m_135815_();
      JsonObject j = file.getValue().getAsJsonObject();
      // A missing "kind" field throws and aborts the whole reload.
      String kind = j.get("kind").getAsString();
      String formula = j.has("formula") ? j.get("formula").getAsString() : "";
      int weight = j.has("weight") ? j.get("weight").getAsInt() : 10;
      // Ids must be short lowercase names, weights must lie between 0 and 1000, and formula and
      // hunch pages must name a formula.
      if (!id.matches("[a-z0-9_]{1,48}") || !Set.of("formula", "hunch", "lore").contains(kind)
        || weight < 0 || weight > 1000 || (!kind.equals("lore") && formula.isEmpty()))
        throw new IllegalArgumentException("[Wending] Invalid fragment " + id);
      // "contradicts" defaults to false, "witness" to empty, and "loot" to true.
      next.put(id, new Fragment(id, kind, formula, weight,
        j.has("contradicts") && j.get("contradicts").getAsBoolean(),
        j.has("witness") ? j.get("witness").getAsString() : "",
        !j.has("loot") || j.get("loot").getAsBoolean()));
    }
    // Published only after every file is valid; a throwing entry keeps the previous map.
    all = Map.copyOf(next);
  }

  /**
   * Kept apart from apply because formulas load in another listener, so this runs once both are
   * loaded; lore pages that name a formula are checked too.
   */
  public static void validate() {
    for (var f : all.values())
      if (!f.formula().isEmpty() && Formulas.get(f.formula()) == null)
        throw new IllegalArgumentException("[Wending] Fragment " + f.id() + " names unknown formula " + f.formula());
  }

  public static Map<String, Fragment> all() { return all; }

  public static void read(ServerPlayer p, CompoundTag state, String id) {
    Fragment f = all.get(id); if (f == null) throw new IllegalArgumentException("The page crumbles as you read it.");
    // The first-read test is made before the id is added, so witnessing progress counts each
    // fragment once.
    boolean newFragment = !State.strings(state, "fragments").contains(id);
    switch (f.kind()) {
      case "formula" -> {
        var formula = Formulas.get(f.formula());
        // Pages of margin formulas stay unreadable until Wake.full holds.
        if (formula.margins() && !Wake.full(state)) throw new IllegalArgumentException("The writing slides off your eyes.");
        // An already known formula teaches nothing and shows no message.
        if (!Formulas.known(state).contains(f.formula())) {
          Formulas.learn(p, state, f.formula(), false);
          Experiments.discovered(p, f.formula(), false);
          p.m_5661_(Component.m_237110_("auren_wending.page.read", Book.title(f.formula())), true);
        }
      }
      case "hunch" -> {
        String text = Formulas.hunch(p, state, f.formula());
        // A note is written only when a position was revealed, but the hunch message always shows.
        if (!text.isEmpty()) Book.note(p, state, "hunch", "", "HUNCH", text, false);
        p.m_5661_(Component.m_237115_("auren_wending.page.hunch"), true);
      }
      // Lore pages use a translation key built from the fragment id.
      default -> p.m_5661_(Component.m_237115_("fragment.auren_wending." + id + ".text"), false);
    }
    State.add(state, "fragments", id);
    if (newFragment) Witnessings.progress(p, "fragments", 0);
    State.get(p.f_8924_).changed(state);
  }

  /**
   * Draws a weighted pick among loot-enabled fragments, and returns an empty stack when their
   * weights sum to zero. For example, with weights 10 and 30 and a roll of 25, the first leaves 15
   * and the second leaves -15, so the second is chosen.
   */
  public static ItemStack roll(Random random) {
    int total = all.values().stream().filter(Fragment::loot).mapToInt(Fragment::weight).sum();
    if (total <= 0) return ItemStack.f_41583_;
    int r = random.nextInt(total);
    for (var f : all.values()) {
      if (!f.loot()) continue;
      r -= f.weight();
      if (r < 0) return PageItem.fragment(f.id());
    }
    return ItemStack.f_41583_;
  }

  @Override
  protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller filler) {
    apply(files, manager, filler);
  }

  public record Fragment(String id, String kind, String formula, int weight, boolean contradicts,
                         String witness, boolean loot) {}

  public static final class Loot extends LootModifier {
    /**
     * Decodes the standard conditions plus a "chance" field.
     */
    public static final Codec<Loot> CODEC = RecordCodecBuilder.create(i -> codecStart(i)
      .and(Codec.DOUBLE.fieldOf("chance").forGetter(m -> m.chance)).apply(i, Loot::new));
    private final double chance;

    public Loot(LootItemCondition[] conditions, double chance) {
      super(conditions); this.chance = chance;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
      if (!Config.on("fragments")) return loot;
      String table = ctx.getQueriedLootTableId().toString();
      // The table id must start with one of the configured prefixes.
      if (Config.FRAGMENT_TABLES.get().stream().noneMatch(table::startsWith)) return loot;
      // With chance 0.05, about one roll in twenty passes.
      if (ctx.m_230907_().m_188500_() >= chance) return loot;
      // The page pick is seeded from the loot context's own random source.
      ItemStack stack = Fragments.roll(new Random(ctx.m_230907_().m_188505_()));
      if (!stack.m_41619_()) loot.add(stack);
      return loot;
    }

    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC; }
  }
}
