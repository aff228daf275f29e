/*
 * Rerails a derailed Create train from an operator command in two calls that must run in order:
 * validate, then apply. Validate runs TrainRelocator in simulation mode, checks that the train's
 * serialized state did not change, and records a fingerprint, target and heading in the shared
 * checked map for 120 seconds. Apply consumes that record and writes an NBT checkpoint and a
 * journal receipt before the real relocation. It then checks that carriages, cargo, passengers and
 * schedule survived. From the moment apply starts changing anything, the train is left paused
 * whatever the outcome.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TrainRelocator;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.schedule.Schedule;

import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

public final class TrainRecovery {
    private TrainRecovery() {}
    /**
     * The before value holds the snapshot fingerprint, and expires is an epoch-millisecond
     * deadline.
     */
    private record Validation(String before, BlockPos target, Vec3 look, long expires) {}
    /**
     * Holds at most one pending validation per train id; a second validate overwrites the first.
     * Access happens only inside run, after the server-thread check.
     */
    private static final Map<UUID,Validation> checked = new HashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the tree auren-rerail <train> <target> <heading> validate|apply, where both
        // leaves call command and differ only in the apply flag.
        var rail = Commands.m_82129_("target", BlockPosArgument.m_118239_()).then(Commands.m_82129_("heading", StringArgumentType.word())
            .then(Commands.m_82127_("validate").executes(c -> command(c,false))).then(Commands.m_82127_("apply").executes(c -> command(c,true))));
        // Operators only, and only from the console or other non-entity sources
        dispatcher.register(Commands.m_82127_("auren-rerail").requires(s -> s.m_6761_(4) && s.m_81373_()==null)
            .then(Commands.m_82129_("train", UuidArgument.m_113850_()).then(rail)));
    }

    /**
     * Returns 1 and broadcasts run's message on success; any exception, including argument errors,
     * becomes a refusal message and returns 0.
     */
    private static int command(CommandContext<CommandSourceStack> c,boolean apply) {
        try {
            UUID id = UuidArgument.m_113853_(c,"train"); Train t = Create.RAILWAYS.trains.get(id);
            if(t==null) throw new IllegalArgumentException("Train UUID not found");
            // The heading is matched case-sensitively, so "East" is rejected; for example, "east"
            // gives the unit vector (1,0,0), and north is negative Z.
            Vec3 look = switch(StringArgumentType.getString(c,"heading")) {case "north"->new Vec3(0,0,-1);case "south"->new Vec3(0,0,1);case "east"->new Vec3(1,0,0);case "west"->new Vec3(-1,0,0);default->throw new IllegalArgumentException("Heading must be north, south, east or west");};
            BlockPos target = BlockPosArgument.m_118242_(c,"target"); String result = run(t,c.getSource().m_81372_(),target,look,apply);
            c.getSource().m_288197_(() -> Component.m_237113_(result),true); return 1;
        } catch(Exception failure) {c.getSource().m_81352_(Component.m_237113_("Recovery refused: "+failure.getMessage()));return 0;}
    }

    /**
     * Writes the palette into the same tag, so two snapshots compare equal only when both train
     * data and palette match.
     */
    private static CompoundTag snapshot(Train t) {var p=new DimensionPalette();var tag=t.write(p);p.write(tag);return tag;}
    // Contraption contents and passengers of every carriage, used to check nothing was lost
    private static List<CompoundTag> payload(Train t) {List<CompoundTag>out=new ArrayList<>();for(Carriage c:t.carriages){CompoundTag n=c.write(new DimensionPalette());CompoundTag x=new CompoundTag();x.m_128365_("Contraption",n.m_128469_("Entity").m_128469_("Contraption").m_6426_());x.m_128365_("Passengers",n.m_128469_("Passengers").m_6426_());out.add(x);}return out;}

    public static String run(Train t,ServerLevel level,BlockPos target,Vec3 look,boolean apply) throws Exception {
        if(!level.m_7654_().m_18695_()) throw new IllegalStateException("Recovery requires server thread");
        if(!t.derailed || t.carriages.isEmpty() || t.countPlayerPassengers()!=0) throw new IllegalArgumentException("Requires a derailed train without player passengers");
        // A single carriage entity over the 1.0E-4 threshold aborts the call; carriages with no
        // available entity are skipped.
        for(Carriage carriage:t.carriages){CarriageContraptionEntity e=carriage.anyAvailableEntity();if(e!=null&&e.m_20184_().m_82556_()>1.0E-4)throw new IllegalArgumentException("Derailed carriage is physically moving");}
        // Captures the baseline for later checks; the carriage list is copied so that changes to
        // t.carriages cannot alter it, and the schedule is kept both by reference and serialized.
        CompoundTag before=snapshot(t);String fingerprint=ControlProtocol.sha(before.toString());List<CompoundTag>cargo=payload(t);List<Carriage>cars=new ArrayList<>(t.carriages);Schedule schedule=t.runtime.getSchedule();CompoundTag timetable=schedule==null?null:schedule.write();
        // Simulation only; the train must come out unchanged
        if(!TrainRelocator.relocate(t,level,target,null,true,look,true)) throw new IllegalArgumentException("Native rerail simulation rejected track, full train fit or collision");
        // Any change from the simulation aborts before a validation is stored or any file is
        // written.
        if(!snapshot(t).equals(before)) throw new IllegalStateException("Native simulation changed train");
        // Example: a validation at time T ms expires at T+120000, so an apply at T+130000 is
        // refused.
        if(!apply){checked.put(t.id,new Validation(fingerprint,target.m_7949_(),look,System.currentTimeMillis()+120_000));return "Validated native rerail for "+t.id+"; no train changed. Target "+target.m_123344_()+". Apply within 120 seconds.";}
        // The record is removed before the checks, so each validation is single-use, even when
        // apply is refused. The fingerprint comes from the current state, so any change since
        // validate causes a mismatch.
        Validation v=checked.remove(t.id);if(v==null||v.expires<System.currentTimeMillis()||!v.before.equals(fingerprint)||!v.target.equals(target)||!v.look.equals(look))throw new IllegalArgumentException("Validate this exact unchanged train/target/heading first");
        // Durable checkpoint of the train before anything is changed
        UUID operation=UUID.randomUUID();Path folder=FMLPaths.GAMEDIR.get().resolve("auren-railway-journal");Files.createDirectories(folder);Path checkpoint=folder.resolve("recovery-"+operation+".nbt");
        // CREATE_NEW fails if the file already exists; force(true) flushes content and metadata to
        // storage before the train is touched.
        try(OutputStream out=Files.newOutputStream(checkpoint,StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE)){NbtIo.m_128947_(before,out);}try(FileChannel f=FileChannel.open(checkpoint,StandardOpenOption.WRITE)){f.force(true);}
        // The "started" receipt is written before relocation, so an interrupted run still leaves a
        // record naming the checkpoint.
        JsonObject receipt=new JsonObject();receipt.addProperty("kind","native-rerail");receipt.addProperty("train",t.id.toString());receipt.addProperty("status","started; never automatically replay");receipt.addProperty("checkpoint",checkpoint.getFileName().toString());receipt.addProperty("beforeSha256",fingerprint);receipt.addProperty("target",target.m_123344_());receipt.addProperty("heading",look.toString());ControlJournal journal=new ControlJournal(folder);journal.write(operation,receipt);t.runtime.paused=true;
        try{
            // The same call as the simulation, with the final flag false, so this time it changes
            // the train.
            if(!TrainRelocator.relocate(t,level,target,null,true,look,false)) throw new IllegalStateException("Native rerail apply refused");
            // The pause is set again after transitInterrupted, so the train stays held whatever
            // that call changed.
            t.runtime.transitInterrupted();t.runtime.paused=true;
            // The schedule must be the same object, and its serialized form must match; carriages
            // must be equal and in the same order.
            if(t.derailed || t.graph==null || !cars.equals(t.carriages) || t.runtime.getSchedule()!=schedule || !Objects.equals(timetable,schedule==null?null:schedule.write()) || !cargo.equals(payload(t))) throw new IllegalStateException("Recovery preservation check failed; keep train held and inspect checkpoint");
            // Writes under the same operation id, so the completed status follows the started
            // receipt.
            receipt.addProperty("status","completed; recovered and held");receipt.addProperty("graph",t.graph.id.toString());receipt.addProperty("carriages",t.carriages.size());journal.write(operation,receipt);return "Recovered and HELD "+t.id+" on graph "+t.graph.id+"; preserved "+cars.size()+" carriages, cargo, passengers and native schedule. Receipt "+operation;
        }catch(Exception e){t.runtime.paused=true;receipt.addProperty("status","uncertain; held; inspect checkpoint, never replay");receipt.addProperty("reason",e.toString());journal.write(operation,receipt);throw e;}
    }
}
