/*
 * Fits empty barrels onto the three trailing carriages of a stopped four-car train, in two steps.
 * Validate checks every precondition and records a short-lived token; apply repeats the checks,
 * requires that token, then changes the carriages. Before any change, apply saves an NBT snapshot
 * of the whole train and a JSON receipt through ControlJournal in one journal folder, and
 * afterwards marks the receipt completed or uncertain. The static checked map is the only state
 * shared between the two calls.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.simibubi.create.AllPackets;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.ContraptionBlockChangedPacket;
import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DimensionPalette;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;

final class CargoRetrofit {
    private record Car(Carriage carriage, CarriageContraptionEntity entity, CarriageContraption contraption,
                       List<BlockPos> positions) {}

    /**
     * Maps a train id to the token from its last validate; apply removes the entry, so one
     * validation allows at most one apply attempt, whether or not it succeeds.
     */
    private static final Map<UUID, String> checked = new HashMap<>();

    static void register(CommandDispatcher<CommandSourceStack> d) {
        RequiredArgumentBuilder<CommandSourceStack, UUID> arg =
                Commands.m_82129_("train", UuidArgument.m_113850_());
        // Builds the sibling literals validate and apply under the train argument; they differ
        // only in the flag passed to run, and any exception from run becomes a refusal message
        // with result 0.
        for (boolean apply : List.of(false, true)) {
            arg.then(Commands.m_82127_(apply ? "apply" : "validate").executes(c -> {
                try {
                    var train = Create.RAILWAYS.trains.get(UuidArgument.m_113853_(c, "train"));
                    var result = run(train, c.getSource().m_81372_(), apply);
                    c.getSource().m_288197_(() -> Component.m_237113_(result), true);
                    return 1;
                } catch (Exception ex) {
                    c.getSource().m_81352_(Component.m_237113_("Cargo retrofit refused: " + ex.getMessage()));
                    return 0;
                }
            }));
        }
        d.register(Commands.m_82127_("auren-freight-fit")
                .requires(s -> s.m_6761_(4) && s.m_81373_() == null)
                .then(arg));
    }

    static String run(Train train, ServerLevel level, boolean apply) throws Exception {
        if (train == null || train.derailed || train.invalid || train.speed != 0 || train.navigation.destination != null
                || train.getCurrentStation() == null || train.countPlayerPassengers() != 0
                || train.carriages.size() != 4) {
            throw new IllegalArgumentException("Needs an empty four-car train stopped at a platform without players");
        }
        var cars = new ArrayList<Car>();
        // Skips the first carriage, so only carriages two to four get barrels; this gives the
        // totals of 24 barrels (3 × 8) and 648 slots (3 × 216).
        for (var c : train.carriages.subList(1, train.carriages.size())) {
            var entity = c.anyAvailableEntity();
            if (entity == null || !(entity.getContraption() instanceof CarriageContraption contraption)) {
                throw new IllegalArgumentException("Load every carriage before fitting cargo storage");
            }
            if (c.storage == null || !c.storage.getAllItemStorages().isEmpty() || c.storage.getFluids().getTanks() != 0) {
                throw new IllegalArgumentException("Existing cargo storage must be preserved; this retrofit only handles empty flatbeds");
            }
            // Eight barrel positions per carriage: two rows of four at height 5
            var positions = new ArrayList<BlockPos>();
            // x in {-1, 1} crossed with z in {-12, -10, -8, -6} gives eight local positions per
            // carriage, from (-1,5,-12) to (1,5,-6); if any one is already in the contraption, the
            // whole train is refused.
            for (int x : List.of(-1, 1)) for (int z : List.of(-12, -10, -8, -6)) {
                var pos = new BlockPos(x, 5, z);
                if (contraption.getBlocks().containsKey(pos)) throw new IllegalArgumentException("Cargo position already occupied");
                positions.add(pos);
            }
            cars.add(new Car(c, entity, contraption, positions));
        }
        var palette = new DimensionPalette();
        // The palette is written into the same tag after the train is serialised, so the snapshot
        // carries the dimension table it refers to; this also runs on validate, but only apply
        // stores it.
        var before = train.write(palette);
        palette.write(before);
        // Validation token: station id and the time in epoch seconds
        String stand = train.getCurrentStation().id + "@" + System.currentTimeMillis() / 1000;
        if (!apply) {
            checked.put(train.id, stand);
            return "Validated 24 empty cargo barrels for " + train.id + "; no train changed";
        }
        String seen = checked.remove(train.id);
        if (seen == null || !seen.startsWith(train.getCurrentStation().id + "@")
                || System.currentTimeMillis() / 1000 - Long.parseLong(seen.substring(seen.indexOf('@') + 1)) > 60) {
            throw new IllegalArgumentException("Validate this train at this platform first (within a minute)");
        }
        var folder = FMLPaths.GAMEDIR.get().resolve("auren-railway-journal");
        Files.createDirectories(folder);
        var operation = UUID.randomUUID();
        // CREATE_NEW together with a fresh random id means a snapshot file is never overwritten;
        // the receipt written next uses that id for its journal entry.
        try (OutputStream out = Files.newOutputStream(folder.resolve("cargo-fit-" + operation + ".nbt"),
                StandardOpenOption.CREATE_NEW)) {
            NbtIo.m_128947_(before, out);
        }
        var receipt = new JsonObject();
        receipt.addProperty("kind", "cargo-retrofit");
        receipt.addProperty("train", train.id.toString());
        receipt.addProperty("status", "started; do not replay");
        new ControlJournal(folder).write(operation, receipt);
        // The train is paused before any carriage changes and is not unpaused anywhere here, on
        // success or failure, which is why both outcomes say the train is held.
        train.runtime.paused = true;
        try {
            for (var car : cars) {
                var manager = new TrainCargoManager();
                var barrel = Blocks.f_50618_.m_49966_();
                for (var pos : car.positions) {
                    // Each barrel is a new, empty block entity attached to the level so its saved
                    // tag can be taken; the tag goes into the contraption's block map, the same
                    // entity goes into the cargo manager, and the bounds grow to cover the block.
                    var block = new BarrelBlockEntity(pos, barrel);
                    block.m_142339_(level);
                    var nbt = block.m_187480_();
                    car.contraption.getBlocks().put(pos, new StructureTemplate.StructureBlockInfo(pos, barrel, nbt));
                    manager.addBlock(level, barrel, pos, pos, block);
                    car.contraption.bounds = car.contraption.bounds.m_82367_(new AABB(pos));
                }
                manager.initialize();
                // Eight barrels of 27 slots each give 216 combined slots; any other count aborts
                // before this carriage's storage is swapped, while carriages earlier in the loop
                // keep the barrels already placed.
                if (manager.getAllItems().getSlots() != 216) {
                    throw new IllegalStateException("Native mounted barrel capacity check failed");
                }
                car.carriage.storage = manager;
                car.contraption.swapStorageAfterAssembly(car.entity);
                car.contraption.invalidateColliders();
                for (var pos : car.positions) {
                    AllPackets.getChannel().send(PacketDistributor.TRACKING_ENTITY.with(() -> car.entity),
                            new ContraptionBlockChangedPacket(car.entity.m_19879_(), pos, barrel));
                }
            }
            receipt.addProperty("status", "completed");
            receipt.addProperty("slots", 648);
            new ControlJournal(folder).write(operation, receipt);
            return "Cargo retrofit complete for " + train.id + ": 24 empty real barrels, 648 native inventory slots; train held; receipt " + operation;
        } catch (Exception ex) {
            receipt.addProperty("status", "uncertain; train held; inspect checkpoint");
            new ControlJournal(folder).write(operation, receipt);
            throw ex;
        }
    }
}
