/*
 * Loads the hord.json loot table, defines the single-use chest items, and turns an opened chest
 * into items delivered to its opener. A chest stack carries a random UUID token; opening rolls its
 * contents once into LafData.rolled under that token. After a 40-tick delay, deliver hands the
 * record's items to the recorded player and removes the record, and deliverWaiting hands over
 * records whose player was offline. roll draws weighted picks from the tier's table, then takes
 * the word, fragment and, for the top tier, relic chances.
 */
package xyz.fennerix.laf;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hord chests: four tiers, one JSON table as the whole balance surface.
 * Contents are rolled when the chest is opened, keyed by its one-time
 * identity token; the open animation plays for two seconds, then the grant
 * goes to the player who opened it. Relics are never in a table: the
 * cynelic tier's rare slot may grant a relic not yet found on this server.
 */
public final class Hord {
    private Hord() {}

    /**
     * Tier index order matters: chest(tier), ChestItem's rarity and roll all index this array, and
     * roll ties the relic slot to index 3.
     */
    public static final String[] TIERS = { "lytel", "god", "micel", "cynelic" };

    /**
     * Starts empty, so until a load succeeds every roll finds no tier and returns nothing.
     */
    private static JsonObject table = new JsonObject();

    static boolean on() {
        return LafConfig.HORD.get();
    }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("laf").resolve("hord.json");
    }

    /** Load hord.json, seeding the default table if absent. Returns the
     *  error message (empty on success); a broken table is refused, keeping
     *  the old one. */
    public static String load() {
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                // Seeds from the bundled default by writing a temporary sibling and moving it into
                // place atomically, so hord.json never exists half-written.
                try (InputStream in = Hord.class.getResourceAsStream("/defaults/hord.json")) {
                    Path tmp = file.resolveSibling("hord.json.tmp");
                    Files.write(tmp, in.readAllBytes());
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            JsonObject read = new Gson().fromJson(
                    Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            // No relic may appear in the table.
            for (String tier : TIERS) {
                // Every tier in TIERS must be present with an items array; a missing one throws,
                // and the whole file is refused.
                for (JsonElement e : read.getAsJsonObject(tier).getAsJsonArray("items")) {
                    String id = e.getAsJsonObject().get("item").getAsString();
                    // Compares the part after the auren_laf: prefix with the Relics.RUNG keys;
                    // e.g. auren_laf:foo is checked as foo.
                    if (id.startsWith("auren_laf:")
                            && Relics.RUNG.containsKey(id.substring("auren_laf".length() + 1))) {
                        throw new IllegalStateException("hord.json names a relic ("
                                + id + "); relics are never in a table");
                    }
                }
            }
            // Assigned only after every check passes, so any failure above leaves the previous
            // table in use.
            table = read;
            return "";
        } catch (Exception e) {
            AurenLaf.LOG.error("Auren Laf: hord.json is refused; chests keep the table they had: {}",
                    e.toString());
            // Falls back to toString when the exception has no message, so the caller always gets
            // some text for a failure.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    // --- the chest -----------------------------------------------------------

    /** A hord chest: one item per tier, one use. */
    public static final class ChestItem extends Item {
        /**
         * Index into TIERS, fixed per registered item.
         */
        final int tier;

        public ChestItem(int tier) {
            // Stack size 1; tier 3 is EPIC, tier 2 RARE, and tiers 0 and 1 UNCOMMON.
            super(new Item.Properties().m_41487_(1)
                    .m_41497_(tier >= 3 ? Rarity.EPIC : tier == 2 ? Rarity.RARE
                            : Rarity.UNCOMMON));
            this.tier = tier;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // The client side returns without opening; all rolling and state changes happen on the
            // server, where player is cast to ServerPlayer.
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            return Hord.open((ServerPlayer) player, stack, tier)
                    ? InteractionResultHolder.m_19096_(stack)
                    : InteractionResultHolder.m_19098_(stack);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                TooltipFlag flag) {
            lines.add(Component.m_237115_("item.auren_laf.hord_chest.hint")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    public static ItemStack chest(int tier) {
        // E.g. tier 2 looks up auren_laf:hord_chest_micel; a tier outside 0 to 3 throws on the
        // array index.
        Item item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("auren_laf", "hord_chest_" + TIERS[tier]));
        ItemStack stack = new ItemStack(item);
        // The fresh token makes each created chest roll separately; copies of one stack share a
        // token and therefore share one roll.
        stack.m_41784_().m_128362_("hord", UUID.randomUUID());
        return stack;
    }

    /** Two-second opening, then the rolled contents are delivered. */
    private static boolean open(ServerPlayer p, ItemStack stack, int tier) {
        if (!on()) return false;
        CompoundTag tag = stack.m_41783_();
        // A stack without a token is refused with a message and left as it is.
        if (tag == null || !tag.m_128403_("hord")) {
            p.m_5661_(Component.m_237115_("auren_laf.hord.empty").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        UUID id = tag.m_128342_("hord");
        LafData d = LafData.get(p.f_8924_);
        // Contents are rolled once per chest token, at open; a token that
        // was already rolled keeps its first roll.
        if (!d.rolled.containsKey(id)) {
            // The record stores the first opener's UUID, so opening a copy of the same token still
            // delivers to that first opener while the record waits.
            CompoundTag record = new CompoundTag();
            record.m_128362_("player", p.m_20148_());
            record.m_128405_("tier", tier);
            ListTag items = new ListTag();
            // Each rolled stack is saved as a compound tag in the record's items list.
            for (ItemStack s : roll(p, tier)) items.add(s.m_41739_(new CompoundTag()));
            record.m_128365_("items", items);
            d.rolled.put(id, record);
            d.m_77762_();
        }
        // Runs whether the token was rolled just now or already had a record.
        stack.m_41774_(1);
        // Two seconds of opening (the feel of it), then the grant.
        p.m_284548_().m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.2,
                p.m_20189_(), 40, 0.4, 0.5, 0.4, 0.05);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11749_, SoundSource.PLAYERS, 1f, 0.8f);
        // The delay is 40 ticks; when it fires, deliver looks the record up again by token, so
        // this call keeps nothing but the id.
        Pending.after(p.f_8924_, 40, () -> deliver(p.f_8924_, id));
        return true;
    }

    /** Deliver a rolled chest's contents to the player who opened it, if
     *  online; otherwise the record waits for the login sweep. */
    static void deliver(MinecraftServer server, UUID id) {
        LafData d = LafData.get(server);
        CompoundTag record = d.rolled.get(id);
        if (record == null) return; // already delivered
        ServerPlayer p = server.m_6846_().m_11259_(record.m_128342_("player"));
        if (p == null) return; // offline; the login sweep delivers
        // The record is removed before any item is handed out, so a second deliver for the same
        // token finds nothing.
        d.rolled.remove(id);
        d.m_77762_();
        // Type 10 selects compound entries.
        ListTag items = record.m_128437_("items", 10);
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = ItemStack.m_41712_(items.m_128728_(i));
            // Empty stacks read back from the record are skipped.
            if (!s.m_41619_()) p.m_150109_().m_150079_(s);
        }
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    /** Login sweep: delivers any rolled contents still waiting for this
     *  player. */
    static void deliverWaiting(ServerPlayer p) {
        LafData d = LafData.get(p.f_8924_);
        // Ids are collected first and delivered afterwards, so deliver's removals from d.rolled
        // happen outside forEach.
        java.util.List<UUID> mine = new java.util.ArrayList<>();
        d.rolled.forEach((id, record) -> {
            // Records without a player entry are left alone.
            if (record.m_128403_("player")
                    && record.m_128342_("player").equals(p.m_20148_())) mine.add(id);
        });
        for (UUID id : mine) deliver(p.f_8924_, id);
    }

    // --- roll -----------------------------------------------------------------

    private static List<ItemStack> roll(ServerPlayer p, int tier) {
        List<ItemStack> out = new ArrayList<>();
        RandomSource random = p.m_217043_();
        JsonObject t = table.getAsJsonObject(TIERS[tier]);
        // A missing tier, including every tier in the empty table before a load, gives an empty
        // list.
        if (t == null) return out;

        // Weighted picks off the table.
        JsonArray items = t.getAsJsonArray("items");
        // rolls and every entry's weight are required; total is the sum of all weights, so each
        // draw can land in any entry.
        int rolls = t.get("rolls").getAsInt();
        int total = 0;
        for (JsonElement e : items) total += e.getAsJsonObject().get("weight").getAsInt();
        // A total of 0 skips the picks entirely.
        for (int r = 0; r < rolls && total > 0; r++) {
            int pick = random.m_188503_(total);
            for (JsonElement e : items) {
                JsonObject o = e.getAsJsonObject();
                pick -= o.get("weight").getAsInt();
                // Example: weights 5, 3 and 2 give total 10; pick 6 leaves 1 after the first entry
                // and -2 after the second, so the second entry is chosen.
                if (pick >= 0) continue;
                Item item = ForgeRegistries.ITEMS.getValue(
                        new ResourceLocation(o.get("item").getAsString()));
                // An unknown id, or one resolving to Items.f_41852_, still uses up this roll and
                // adds nothing.
                if (item != null && item != Items.f_41852_) {
                    int min = o.has("min") ? o.get("min").getAsInt() : 1;
                    int max = o.has("max") ? o.get("max").getAsInt() : min;
                    // Count is uniform from min to max inclusive: min 2 and max 4 give 2, 3 or 4,
                    // and a missing max means exactly min.
                    out.add(new ItemStack(item, min + (max > min ? random.m_188503_(max - min + 1) : 0)));
                }
                break;
            }
        }

        // The table's rare slots.
        if (random.m_188500_() < t.get("word").getAsDouble()) {
            ItemStack word = Other.word(random);
            if (!word.m_41619_()) out.add(word);
        }
        if (random.m_188500_() < t.get("fragment").getAsDouble()) {
            ItemStack fragment = Other.fragment(random);
            if (!fragment.m_41619_()) out.add(fragment);
        }
        // Only tier 3 with relics enabled reads the relic value, so other tiers need no relic key.
        if (tier == 3 && LafConfig.RELICS.get()
                && random.m_188500_() < t.get("relic").getAsDouble()) {
            // Any relic not yet found on this server, never the red stone shard.
            List<String> left = new ArrayList<>(Relics.unfound(p.f_8924_));
            // Copied into a new list so removing the shard leaves what Relics.unfound returned
            // untouched; every remaining relic is equally likely.
            left.remove("shard_of_the_red_stone");
            if (!left.isEmpty()) {
                ItemStack relic = Relics.grant(p, left.get(random.m_188503_(left.size())));
                if (!relic.m_41619_()) out.add(relic);
            }
        }
        return out;
    }
}
