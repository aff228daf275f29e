/*
 * Gives operators console commands over trains and Crown freight. Train control uses
 * validate-then-apply: validate sends a dry-run command to RailwayControl and, if it comes back
 * validated, remembers the action, payload and train revision for two minutes. Apply must match
 * all three, then sends the same command for real. The freight branch passes reload, cancel, route
 * listing, hand packing, opening parcels by PIN and status on to CrownFreight and CrownParcels.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.registries.ForgeRegistries;

final class ConsoleTrainControl {
    /**
     * One pending validation per train: the action name, the JSON payload, the revision string
     * seen at validate time, and an epoch-millisecond deadline.
     */
    private record Checked(String action, String payload, String revision, long expiry) {}
    private static final Map<UUID, Checked> checked = new HashMap<>();

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var train = Commands.m_82129_("train", UuidArgument.m_113850_());
        // Brigadier merges same-named literals added under one node, so these loops build single
        // pause, resume, service and dispatch branches holding all their children, not duplicates.
        for (String action : new String[]{"pause", "resume"}) train.then(Commands.m_82127_(action)
            .then(Commands.m_82127_("validate").executes(c -> run(c.getSource(), UuidArgument.m_113853_(c, "train"), action, true)))
            .then(Commands.m_82127_("apply").executes(c -> run(c.getSource(), UuidArgument.m_113853_(c, "train"), action, false))));
        for (String mode : new String[]{"freight", "personal"}) train.then(Commands.m_82127_("service")
            .then(Commands.m_82127_(mode)
                .then(Commands.m_82127_("validate").executes(c -> run(c.getSource(), UuidArgument.m_113853_(c, "train"), "service", service(mode), true)))
                .then(Commands.m_82127_("apply").executes(c -> run(c.getSource(), UuidArgument.m_113853_(c, "train"), "service", service(mode), false)))));
        for (String direction : new String[]{"forward", "reverse"}) for (boolean dry : new boolean[]{true, false}) {
            train.then(Commands.m_82127_("dispatch")
                .then(Commands.m_82129_("station", StringArgumentType.string())
                .then(Commands.m_82127_(direction).then(Commands.m_82127_(dry ? "validate" : "apply").executes(c -> {
                    UUID id = UuidArgument.m_113853_(c, "train");
                    // trip runs before run and throws when the station name is missing or shared,
                    // so this lambda needs its own catch; the other train branches rely on run
                    // catching internally.
                    try { return run(c.getSource(), id, "dispatch", trip(id, StringArgumentType.getString(c, "station"), direction.equals("reverse")), dry); }
                    catch (Exception ex) { c.getSource().m_81352_(Component.m_237113_("Native console control refused: " + ex.getMessage())); return 0; }
                })))));
        }
        dispatcher.register(Commands.m_82127_("auren-train-control").requires(s -> s.m_6761_(4) && s.m_81373_() == null).then(train));
        dispatcher.register(Commands.m_82127_("auren-freight").requires(s -> s.m_6761_(4) && s.m_81373_() == null)
            .then(Commands.m_82127_("reload").executes(c -> {
                String result = CrownFreight.reload();
                c.getSource().m_288197_(() -> Component.m_237113_("Crown freight: " + result), true);
                return 1;
            }))
            .then(Commands.m_82127_("cancel").then(Commands.m_82129_("train", UuidArgument.m_113850_()).executes(c -> {
                try {
                    // The train is looked up here only so an unknown id is refused with a clear
                    // message before CrownFreight is asked to cancel.
                    var station = Create.RAILWAYS.trains.get(UuidArgument.m_113853_(c, "train"));
                    if (station == null) throw new IllegalArgumentException("Train UUID not found");
                    String result = CrownFreight.cancel(station);
                    c.getSource().m_288197_(() -> Component.m_237113_(result), true);
                    return 1;
                } catch (Exception ex) { c.getSource().m_81352_(Component.m_237113_("Freight cancel refused: " + ex.getMessage())); return 0; }
            })))
            .then(Commands.m_82127_("routes").then(Commands.m_82129_("train", UuidArgument.m_113850_()).executes(c -> {
                var station = Create.RAILWAYS.trains.get(UuidArgument.m_113853_(c, "train"));
                // Route listing needs the train's graph, so a train that is off any railway graph
                // is refused along with an unknown id.
                if (station == null || station.graph == null) {
                    c.getSource().m_81352_(Component.m_237113_("Train UUID not found or off the railway"));
                    return 0;
                }
                String result = CrownFreight.routes(station);
                c.getSource().m_288197_(() -> Component.m_237113_(result), false);
                return 1;
            })))
            .then(Commands.m_82127_("parcel-pack")
                .then(Commands.m_82129_("order", LongArgumentType.longArg(1))
                .then(Commands.m_82129_("item", StringArgumentType.string())
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 4096))
                .then(Commands.m_82129_("depot", UuidArgument.m_113850_())
                .then(Commands.m_82129_("pin", StringArgumentType.word()).executes(c -> {
                    String result = CrownParcels.packByHand(c.getSource().m_81377_(),
                            LongArgumentType.getLong(c, "order"), StringArgumentType.getString(c, "item"),
                            IntegerArgumentType.getInteger(c, "count"),
                            UuidArgument.m_113853_(c, "depot").toString(), "by hand",
                            StringArgumentType.getString(c, "pin"));
                    c.getSource().m_288197_(() -> Component.m_237113_(result), true);
                    return 1;
                })))))))
            .then(Commands.m_82127_("parcel-open").then(Commands.m_82129_("pin", StringArgumentType.word())
                .then(Commands.m_82129_("at", BlockPosArgument.m_118239_()).executes(c -> {
                    // The box must be loaded at that position; each stack CrownParcels releases is
                    // listed by its item registry key and dropped as an item entity centred on the
                    // block, 1.2 blocks above its base.
                    BlockPos at = BlockPosArgument.m_118242_(c, "at");
                    var box = CrownFreight.parcelBoxAt(c.getSource().m_81377_(), at);
                    if (box == null) {
                        c.getSource().m_81352_(Component.m_237113_("No loaded Crown parcels box there"));
                        return 0;
                    }
                    var got = new ArrayList<String>();
                    var level = c.getSource().m_81372_();
                    var done = CrownParcels.open(box, StringArgumentType.getString(c, "pin"), stack -> {
                        got.add(stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
                        level.m_7967_(new ItemEntity(level, at.m_123341_() + .5, at.m_123342_() + 1.2,
                                at.m_123343_() + .5, stack));
                    });
                    c.getSource().m_288197_(() -> Component.m_237113_(done.isEmpty()
                            ? "No parcel opens with that PIN" : "Opened orders " + done + ": " + got), true);
                    // An empty list of opened orders means the PIN matched nothing in that box,
                    // which is reported with result 0.
                    return done.isEmpty() ? 0 : 1;
                }))))
            .then(Commands.m_82127_("status").executes(c -> {
                String result = CrownFreight.snapshot().toString();
                c.getSource().m_288197_(() -> Component.m_237113_("Crown freight: " + result), false);
                return 1;
            })));
    }

    private static String service(String mode) { var o = new JsonObject(); o.addProperty("mode", mode); return o.toString(); }
    /**
     * Resolves a station name to its id on the train's current graph and refuses zero or several
     * matches; the payload holds that id and the reverse flag. Apply recomputes it, so renaming a
     * station or adding a second one with the same name between the two steps makes the apply
     * fail.
     */
    private static String trip(UUID id, String station, boolean reverse) {
        var t = Create.RAILWAYS.trains.get(id);
        if (t == null || t.graph == null) throw new IllegalArgumentException("Train UUID not found or off the railway");
        var matches = t.graph.getPoints(EdgePointType.STATION).stream().filter(s -> s.name.equals(station)).toList();
        if (matches.size() != 1) throw new IllegalArgumentException("Needs exactly one station called " + station);
        var o = new JsonObject(); o.addProperty("station", matches.get(0).id.toString()); o.addProperty("reverse", reverse);
        return o.toString();
    }

    /**
     * Pause and resume carry no schedule, so they use an empty payload, and apply still compares
     * it.
     */
    private static int run(CommandSourceStack source, UUID id, String action, boolean validate) {
        return run(source, id, action, "", validate);
    }
    private static int run(CommandSourceStack source, UUID id, String action, String payload, boolean validate) {
        try {
            var train = Create.RAILWAYS.trains.get(id);
            if (train == null) throw new IllegalArgumentException("Train UUID not found");
            // The revision comes from RailwayControl's detail for the train; comparing it on apply
            // refuses the apply if that state changed after validation.
            String revision = RailwayControl.detail(train).get("revision").getAsString();
            // Applying requires a matching, unexpired validation of the same revision
            if (!validate) {
                // The stored validation is removed before it is compared, so a mismatched or
                // expired apply also discards it and a fresh validate is needed.
                var previous = checked.remove(id);
                if (previous == null || previous.expiry < System.currentTimeMillis() || !previous.action.equals(action)
                        || !previous.payload.equals(payload) || !previous.revision.equals(revision)) {
                    throw new IllegalArgumentException("Validate this exact current train/operation first");
                }
            }
            var command = new JsonObject();
            command.addProperty("id", UUID.randomUUID().toString());
            command.addProperty("train", id.toString());
            command.addProperty("expected", revision);
            command.addProperty("action", action);
            command.addProperty("dryRun", validate);
            command.addProperty("schedule", payload);
            // The command carries its own id, which serves as the receipt; it also holds the
            // expected revision for RailwayControl and a 60-second expiry that is separate from
            // the 120-second validation window.
            command.addProperty("expires", System.currentTimeMillis() + 60_000L);
            var result = RailwayControl.execute(command);
            String status = result.get("status").getAsString();
            // A dry run must return validated and a real run completed; anything else is refused
            // with RailwayControl's reason if one is given, otherwise with the status.
            if (!status.equals(validate ? "validated" : "completed")) {
                throw new IllegalArgumentException(result.has("reason") ? result.get("reason").getAsString() : status);
            }
            // Only a dry run that RailwayControl accepted is remembered; for a validation at time
            // t, the apply must come before t + 120000 ms.
            if (validate) checked.put(id, new Checked(action, payload, revision, System.currentTimeMillis() + 120_000L));
            source.m_288197_(() -> Component.m_237113_("Native console " + action + " " + status
                    + " for " + id + "; receipt " + command.get("id").getAsString()), true);
            return 1;
        } catch (Exception ex) {
            source.m_81352_(Component.m_237113_("Native console control refused: " + ex.getMessage()));
            return 0;
        }
    }
}
