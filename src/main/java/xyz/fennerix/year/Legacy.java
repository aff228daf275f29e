/*
 * Handles right-clicks on two kinds of block on the server and keeps the results in YearData under
 * position strings built by key(). onUseBlock routes a sneaking click on a grave marker to
 * funeral, and any click on a runestone to runestone. A funeral builds its scene through mound,
 * pyre or ship, records it, tells nearby players and reports it. Pyres and ships also leave timed
 * entries in YearData.burning, which tick must be called repeatedly to smoke, ash and clear.
 * firstPage and carving read book text and stored carvings for the runestone side.
 */
package xyz.fennerix.year;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.WritableBookItem;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * Funerals and runestones.
 *
 * Sneak-using a grave marker holds a funeral, chosen by the held item: a
 * shovel raises a mound, flint and steel lights a pyre, a boat sends off a
 * funeral ship. Each grave gets one funeral, and the ceremony is reported.
 *
 * Using a book on a blank runestone carves its first page into the stone,
 * together with the carver's name; using anything on a carved stone reads it.
 */
public final class Legacy {
    /**
     * No instances are made; every member is static.
     */
    private Legacy() {}

    /**
     * The namespace must stay "auren_year", because onUseBlock recognises the stone by the full id
     * "auren_year:runestone".
     */
    static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "auren_year");

    /**
     * Strength is 2.5 hardness and 8.0 blast resistance, and the last property makes the stone
     * need the proper tool to drop.
     */
    public static final RegistryObject<Block> RUNESTONE = BLOCKS.register("runestone",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283947_)
                    .m_60913_(2.5f, 8.0f)
                    .m_60918_(SoundType.f_56742_)
                    .m_60999_()));

    /**
     * The block is fetched inside the supplier, so it is resolved only when the item is built
     * during registration, not when this class loads.
     */
    public static final RegistryObject<Item> RUNESTONE_ITEM = AurenYear.ITEMS.register("runestone",
            () -> new BlockItem(RUNESTONE.get(), new Item.Properties()));

    /**
     * Builds "dimension|x|y|z", for example "minecraft:overworld|10|64|-3". tick splits entries on
     * "|" and reads x, y and z from fields 1 to 3, so suffixes may only be added after the z
     * field.
     */
    static String key(ServerLevel sl, BlockPos p) {
        return sl.m_46472_().m_135782_() + "|" + p.m_123341_() + "|" + p.m_123342_()
                + "|" + p.m_123343_();
    }

    /**
     * Adds the player's UUID and character id to the caller's map in place, so the caller's fields
     * come first in the posted body.
     */
    static void report(ServerPlayer p, Map<String, Object> body) {
        body.put("mc_uuid", p.m_20148_().toString());
        body.put("character_id", AurenApi.characterId(p));
        AurenHttp.post("/api/mc/legacy", body);
    }

    // ---- funerals: sneak-use a grave marker ----

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Both casts also filter out the client side, so the ceremony and carving code only ever
        // runs on the server.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        BlockPos pos = e.getPos();
        ResourceLocation id = ForgeRegistries.BLOCKS
                .getKey(sl.m_8055_(pos).m_60734_());
        if (id == null) return;
        // Funerals need sneaking and the feature switch. A plain click on a grave marker falls
        // through untouched.
        if (id.toString().equals("auren:grave_marker") && p.m_6144_() && YearConfig.on(YearConfig.FUNERALS)) {
            ItemStack held = e.getItemStack();
            String kind = held.m_41720_() instanceof ShovelItem ? "mound"
                    : held.m_41720_() instanceof FlintAndSteelItem ? "pyre"
                    : held.m_41720_() instanceof BoatItem ? "ship" : null;
            // With any other item the event is not cancelled, so the marker's normal interaction
            // still happens.
            if (kind == null) return;
            e.setCanceled(true);
            funeral(p, sl, pos, kind, held);
        } else if (id.toString().equals("auren_year:runestone") && YearConfig.on(YearConfig.RUNESTONES)) {
            // Every click on a runestone is cancelled, whether it carves, reports the stone as
            // blank or reads it.
            e.setCanceled(true);
            // One click reaches the stone once: through the off hand when only it holds
            // something, else through the main hand.
            InteractionHand hand = p.m_21205_().m_41619_() && !p.m_21206_().m_41619_()
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            if (e.getHand() != hand) return;
            runestone(p, sl, pos, e.getItemStack());
        }
    }

    static void funeral(ServerPlayer p, ServerLevel sl, BlockPos grave, String kind, ItemStack held) {
        AurenApi.Grave g = null;
        // The grave record is matched by exact block position. If no record exists at that
        // position, there is no funeral.
        for (var gr : AurenApi.graves(sl.m_7654_())) {
            if (gr.pos().equals(grave)) {
                g = gr;
                break;
            }
        }
        if (g == null) {
            p.m_213846_(Component.m_237115_("auren_year.funeral.no_grave").m_130940_(ChatFormatting.GRAY));
            return;
        }
        YearData d = YearData.get(sl.m_7654_());
        String k = key(sl, grave);
        // One funeral per position: a repeat click only reports the kind already held there.
        if (d.funerals.containsKey(k)) {
            p.m_213846_(Component.m_237110_("auren_year.funeral.already", g.name(), d.funerals.get(k))
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        Direction back = p.m_6350_();
        switch (kind) {
            case "mound" -> mound(sl, grave, back);
            case "pyre" -> pyre(sl, grave, back, d);
            case "ship" -> {
                if (!ship(sl, grave, p, d)) {
                    p.m_213846_(Component.m_237115_("auren_year.funeral.no_water")
                            .m_130940_(ChatFormatting.GRAY));
                    return;
                }
                // The boat is used up only after a ship really launched, and never in creative
                // mode. Mounds and pyres use up nothing.
                if (!p.m_7500_()) held.m_41774_(1);
            }
            // Unknown kinds return before anything is recorded.
            default -> {
                return;
            }
        }
        // Recording happens only after the scene was built, so a failed ship attempt can be
        // retried at the same grave.
        d.funerals.put(k, kind);
        d.m_77762_();
        for (ServerPlayer other : sl.m_6907_()) {
            // The squared distance is compared with 4096, so only players within 64 blocks see the
            // announcement.
            if (other.m_20275_(grave.m_123341_(), grave.m_123342_(), grave.m_123343_()) < 64 * 64) {
                other.m_213846_(Component.m_237110_("auren_year.funeral." + kind, g.name())
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("action", "funeral");
        body.put("kind", kind);
        body.put("dead_id", g.deadId());
        body.put("dead_name", g.name());
        body.put("place", grave.m_123344_());
        report(p, body);
        AurenYear.LOG.info("auren-year: a {} for {} at {} by {}", kind, g.name(),
                grave.m_123344_(), p.m_36316_().getName());
    }

    // ---- the kinds ----

    /** A round earthen mound beside the grave, in the direction the mourner faces, with a rim at its edge. */
    static void mound(ServerLevel sl, BlockPos grave, Direction away) {
        // The centre lies four blocks from the grave. Each column starts at the heightmap
        // position, the first free space above the surface, so the mound follows the terrain.
        BlockPos c = grave.m_5484_(away, 4);
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r > 4.4) continue;
            BlockPos col = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.m_7918_(dx, 0, dz));
            // The height is a dome profile. At r=0 it is round(3)=3. At r=3 it is
            // round(3*sqrt(1-0.465))=round(2.19)=2. Columns with r above 3.7 get a single rim
            // block instead.
            int h = (int) Math.round(3 * Math.sqrt(Math.max(0, 1 - (r / 4.4) * (r / 4.4))));
            if (r > 3.7) {
                sl.m_7731_(col, Blocks.f_50079_.m_49966_(), 2);
            } else {
                for (int y = 0; y < h; y++) {
                    sl.m_7731_(col.m_6630_(y),
                            (y == h - 1 ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_(), 2);
                }
            }
        }
    }

    /** A 3x3 pyre beside the grave that burns for a while before it turns to ash. */
    static void pyre(ServerLevel sl, BlockPos grave, Direction toward, YearData d) {
        // Each of the nine columns gets one block, placed on top of the local surface.
        BlockPos c = grave.m_5484_(toward, 3);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos col = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.m_7918_(dx, 0, dz));
            sl.m_7731_(col, Blocks.f_50683_.m_49966_(), 2);
        }
        // The key is key(c) with "|pyre" added, and the value is the game time when it expires.
        // tick searches for the blocks around c's own height, which is the grave's height.
        d.burning.put(key(sl, c) + "|pyre", sl.m_46467_() + 1200); // burns a minute
    }

    /** Finds water near the grave, outlines a boat shape in stone around the grave
        and sends a tagged boat out onto the water, to be removed half a minute later.
        Returns false when there is no water nearby. */
    static boolean ship(ServerLevel sl, BlockPos grave, ServerPlayer p, YearData d) {
        BlockPos water = null;
        // The search box runs 7 by 4 by 7 around the grave. The first water block with air
        // directly above it wins.
        for (BlockPos q : BlockPos.m_121940_(grave.m_7918_(-3, -2, -3), grave.m_7918_(3, 1, 3))) {
            if (sl.m_6425_(q).m_192917_(Fluids.f_76193_)
                    && sl.m_8055_(q.m_7494_()).m_60795_()) {
                // The iterator reuses one mutable position, so the match is copied before the loop
                // moves on.
                water = q.m_7949_();
                break;
            }
        }
        if (water == null) return false;
        // a boat-shaped outline around the grave, skipping columns over water
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8;
            // This traces an ellipse along the x axis no matter which way the player faces. At a=0
            // the point is (5,0). At a=π/2 it is (0,2.2), rounded to 2. At a=π/4 it is about
            // (3.54,1.17), rounded to (4,1).
            double x = Math.cos(a) * 5, z = Math.sin(a) * 2.2 * (1 - 0.35 * Math.abs(Math.cos(a)));
            BlockPos col = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    grave.m_7918_((int) Math.round(x), 0, (int) Math.round(z)));
            if (!sl.m_6425_(col.m_7495_()).m_192917_(Fluids.f_76193_)) {
                sl.m_7731_(col, Blocks.f_50069_.m_49966_(), 2);
            }
        }
        Boat boat = new Boat(sl, water.m_123341_() + 0.5, water.m_123342_() + 1, water.m_123343_() + 0.5);
        // The push runs horizontally from the grave's centre toward the water's centre. When the
        // two are stacked, so the length squared is under 0.01, a fixed push along +x is used.
        Vec3 out = Vec3.m_82512_(water).m_82546_(Vec3.m_82512_(grave)).m_82542_(1, 0, 1);
        boat.m_20256_(out.m_82556_() < 0.01 ? new Vec3(0.3, 0, 0) : out.m_82541_().m_82490_(0.4));
        boat.m_20049_("auren_funeral_ship");
        sl.m_7967_(boat);
        // tagged for the burn
        d.burning.put(key(sl, water) + "|ship|" + boat.m_20148_(), sl.m_46467_() + 600);
        return true;
    }

    /** Tick the pyres and funeral boats: smoke over the boats, then pyres turn to ash and boats are removed. */
    public static void tick(MinecraftServer server) {
        YearData d = YearData.get(server);
        if (d.burning.isEmpty()) return;
        // The time is read in the overworld; entities and blocks in the level the key names.
        long now = server.m_129783_().m_46467_();
        var it = d.burning.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            String[] k = e.getKey().split("\\|");
            ServerLevel sl = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(k[0])));
            if (sl == null) sl = server.m_129783_();
            BlockPos c = new BlockPos(Integer.parseInt(k[1]), Integer.parseInt(k[2]), Integer.parseInt(k[3]));
            // Field 4 is "pyre" or "ship", and only ship keys have a UUID in field 5.
            boolean ship = k[4].equals("ship");
            // If the boat is gone or not loaded, there is no smoke and nothing to remove, but the
            // entry still expires on schedule.
            Entity boat = ship ? sl.m_8791_(UUID.fromString(k[5])) : null;
            if (boat != null)
                sl.m_8767_(ParticleTypes.f_123744_, boat.m_20185_(), boat.m_20186_() + 0.6,
                        boat.m_20189_(), 6, 0.5, 0.3, 0.5, 0.01);
            if (now < e.getValue()) continue;
            // ash it
            if (ship) {
                if (boat != null) boat.m_146870_();
            } else {
                // The 3×5×3 window around c turns pyre blocks into one block type in the centre
                // column and another around it.
                for (BlockPos q : BlockPos.m_121940_(c.m_7918_(-1, -2, -1), c.m_7918_(1, 2, 1))) {
                    if (sl.m_8055_(q).m_60713_(Blocks.f_50683_)) {
                        sl.m_7731_(q, (q.m_123341_() == c.m_123341_() && q.m_123343_() == c.m_123343_()
                                ? Blocks.f_50453_ : Blocks.f_50546_).m_49966_(), 2);
                    }
                }
            }
            // Removing through the iterator lets entries be dropped during the loop, and marking
            // the data dirty makes the removal persist.
            it.remove();
            d.m_77762_();
        }
    }

    // ---- runestones ----

    static void runestone(ServerPlayer p, ServerLevel sl, BlockPos pos, ItemStack held) {
        YearData d = YearData.get(sl.m_7654_());
        String k = key(sl, pos);
        String carved = d.runestones.get(k);
        // Either kind of book can carve. Any other item, or any item at all on a carved stone,
        // only reads.
        boolean book = held.m_41720_() instanceof WritableBookItem || held.m_41720_() instanceof WrittenBookItem;
        if (carved == null && book) {
            String text = firstPage(held).strip();
            // Text under three characters after trimming is refused, and longer text is cut to 300
            // characters before storing.
            if (text.length() < 3) {
                p.m_213846_(Component.m_237115_("auren_year.runestone.empty")
                        .m_130940_(ChatFormatting.GRAY));
                return;
            }
            if (text.length() > 300) text = text.substring(0, 300);
            // Without a character id the carver is the account name. Otherwise it is the player's
            // display name.
            String carver = AurenApi.characterId(p) == null
                    ? p.m_36316_().getName() : p.m_5446_().getString();
            // The stored value is "carver<TAB>text", and the reading branch splits it back apart
            // at the first tab.
            d.runestones.put(k, carver + "\t" + text);
            d.m_77762_();
            sl.m_8767_(ParticleTypes.f_123797_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8,
                    pos.m_123343_() + 0.5, 20, 0.3, 0.3, 0.3, 0.05);
            p.m_213846_(Component.m_237115_("auren_year.runestone.carved")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("action", "runestone");
            body.put("text", text);
            // a runestone that opens "For Erik Stonehand" speaks of someone
            String first = text.split("\n", 2)[0].strip();
            // This matches case-insensitively. "for Erik\n..." gives for_name "Erik". A first line
            // shorter than four characters never matches.
            if (first.regionMatches(true, 0, "For ", 0, 4)) {
                body.put("for_name", first.substring(4).strip());
            }
            body.put("place", pos.m_123344_());
            report(p, body);
        } else if (carved == null) {
            p.m_213846_(Component.m_237115_("auren_year.runestone.blank")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Only the first tab splits, so tabs inside the text survive. A value without a tab
            // shows an empty second line.
            String[] parts = carved.split("\t", 2);
            p.m_213846_(Component.m_237110_("auren_year.runestone.reads", parts[0])
                    .m_130940_(ChatFormatting.GRAY));
            p.m_213846_(Component.m_237113_("  " + (parts.length > 1 ? parts[1] : ""))
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    /** The pages of a book as plain text, up to about 300 characters (either variant of page NBT). */
    static String firstPage(ItemStack book) {
        // Without a "pages" list tag the result is "", which runestone then refuses as too short.
        if (!book.m_41782_() || !book.m_41783_().m_128425_("pages", 9)) return "";
        ListTag pages = book.m_41783_().m_128437_("pages", 8);
        StringBuilder out = new StringBuilder();
        // The length is checked before each page, so the result can run past 300 characters. Pages
        // are joined with newlines, and an empty page after the first adds a blank line.
        for (int i = 0; i < pages.size() && out.length() < 300; i++) {
            String raw = pages.m_128778_(i);
            String text = raw;
            // Written-book pages hold serialized components and are turned into plain text. If
            // parsing fails or gives null, the raw string is kept.
            if (book.m_41720_() instanceof WrittenBookItem) {
                try {
                    Component c = Component.Serializer.m_130701_(raw);
                    if (c != null) text = c.getString();
                } catch (RuntimeException ignore) {
                }
            }
            if (out.length() > 0) out.append('\n');
            out.append(text.strip());
        }
        return out.toString();
    }

    /** The carving on this stone, or null if it is blank. */
    public static String carving(ServerLevel sl, BlockPos pos) {
        // Uses the same key as runestone, so this returns the whole "carver<TAB>text" value, not
        // just the text.
        return YearData.get(sl.m_7654_()).runestones.get(key(sl, pos));
    }
}
