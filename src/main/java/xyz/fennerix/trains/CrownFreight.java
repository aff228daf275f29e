/*
 * Runs a freight service for Create trains: it validates a JSON depot configuration, keeps each
 * train's service mode and its current freight job in static maps, and writes both to a fleet file
 * so they survive restarts. Every entry point calls load() first, and load() parses only once
 * until reload() resets the state. On each run, tick() records one depot's inventory counts, then
 * drives every eligible stopped train through the phases positioning, loading, outbound,
 * collecting and returning. It moves items between the depot inventories and the carriage storage,
 * and parcels are handed to CrownParcels along the way. Only one job exists across the fleet at a
 * time, and every change to a mode or a job is followed by persist().
 */
package xyz.fennerix.trains;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

final class CrownFreight {
    /**
     * Pretty-prints the fleet file and also turns count maps into JSON trees for jobs and
     * observations.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Ticket type that inventory() uses to request depot chunks, with positions ordered by the
     * long value from m_121878_.
     */
    private static final TicketType<BlockPos> TICKET =TicketType.m_9465_("auren_crown_freight",
            Comparator.comparingLong(BlockPos::m_121878_),200);
    /**
     * Modes by train id: "freight", "personal", "personal-after-return", "freight-held" and
     * "personal-return-held". A train with no entry reads as "personal" through mode().
     */
    private static final Map<UUID, String> modes=new HashMap<>();
    /**
     * Jobs by train id, each holding destination, town, phase, goods and, once set, parcels and
     * hold. These are persisted together with modes.
     */
    private static final Map<UUID, JsonObject> jobs=new HashMap<>();
    /**
     * Latest counts for each depot station, rebuilt one depot per tick. They are never persisted
     * and reload() clears them.
     */
    private static final Map<UUID, JsonObject> observations=new HashMap<>();
    /**
     * Time in milliseconds when each depot last had its cargo fully unloaded. It is not persisted
     * and reload() does not clear it.
     */
    private static final Map<UUID, Long> served=new HashMap<>();
    /**
     * Parsed configuration, reset to an empty object on failure. Readers of "depots" check failure
     * or parcelBoxes first, because an empty object has no depots array.
     */
    private static JsonObject config=new JsonObject();
    /**
     * Parcel box position mapped to its depot's name. If two depots list the same position, the
     * later depot's name wins.
     */
    private static final Map<BlockPos, String> parcelBoxes=new HashMap<>();
    /**
     * An empty string means the configuration loaded. Any other text is the status shown to
     * callers.
     */
    private static String failure="Configuration not loaded";
    /**
     * Set before parsing starts, so a failed load is not retried on every call. Only reload()
     * clears it.
     */
    private static boolean initialized;
    /**
     * Round-robin index for tick(), taken modulo the depot count.
     */
    private static int observe;

    /**
     * Both the configuration file and the fleet file are resolved against the game directory.
     */
    private static Path file(String n){return FMLPaths.GAMEDIR.get().resolve(n);}

    // Writes the fleet state to a temporary file, syncs it, then atomically replaces the old file.
    private static void persist()throws Exception{
        JsonObject o=new JsonObject();
        JsonObject ms=new JsonObject();
        JsonObject js=new JsonObject();
        modes.forEach((id,m)->ms.addProperty(id.toString(),m));
        jobs.forEach((id,j)->js.add(id.toString(),j));
        o.add("modes",ms);
        o.add("jobs",js);
        var target=file("auren-crown-fleet.json");
        var tmp=file("auren-crown-fleet.json.tmp");
        Files.writeString(tmp,JSON.toJson(o));
        // Forcing the channel puts the bytes on disk before the rename, so the target file is
        // either the old complete state or the new complete one.
        try(var c=FileChannel.open(tmp,StandardOpenOption.WRITE)){c.force(true);}
        // If the filesystem cannot move atomically, the exception goes to the caller and the
        // previous fleet file stays in place.
        Files.move(tmp,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Checks run in order: the depot count, the hub id, each depot, hub membership, and only then
     * the fleet file. The first exception abandons the rest.
     */
    private static void load(){
        if(initialized)return;
        initialized=true;
        try{
            // A missing file is not an error path: the config and parcel boxes are left as they
            // were, and only the message changes.
            if(!Files.exists(file("auren-crown-freight.json"))){failure="Freight depots are not configured";return;}
            config=JsonParser.parseString(Files.readString(file("auren-crown-freight.json"))).getAsJsonObject();
            // The configuration needs a "depots" array of at most 64 entries and a "hub" string
            // that parses as a UUID. A malformed hub throws here, before any depot is read.
            if(config.getAsJsonArray("depots").size()>64)throw new IllegalArgumentException("Too many depots");
            UUID.fromString(config.get("hub").getAsString());
            Set<UUID> ids=new HashSet<>();
            for(JsonElement v:config.getAsJsonArray("depots")){
                JsonObject d=v.getAsJsonObject();
                // HashSet.add returns false for a repeated station, so two depots sharing a
                // station fail the whole load.
                if(!ids.add(UUID.fromString(d.get("station").getAsString())))throw new IllegalArgumentException("Duplicate depot");
                // Both "receive" and "send" must hold 1 to 32 positions, each exactly three
                // numbers. For example, [[10,64,-3]] passes and [] fails.
                for(String k:List.of("receive","send")){
                    JsonArray c=d.getAsJsonArray(k);
                    if(c.size()<1||c.size()>32)throw new IllegalArgumentException("Depot inventory bound");
                    for(JsonElement p:c)if(p.getAsJsonArray().size()!=3)throw new IllegalArgumentException("Invalid inventory position");
                }
                // "parcels" is optional but takes 1 to 8 positions when present. Boxes are
                // registered while being checked, so a later failure relies on the catch to clear
                // them.
                if(d.has("parcels")){
                    JsonArray c=d.getAsJsonArray("parcels");
                    if(c.size()<1||c.size()>8)throw new IllegalArgumentException("Parcel box bound");
                    for(JsonElement p:c){
                        if(p.getAsJsonArray().size()!=3)throw new IllegalArgumentException("Invalid parcel position");
                        parcelBoxes.put(pos(p),d.get("name").getAsString());
                    }
                }
                // Every "targets" key must be a registered item id, with an integer from 0 to 4096
                // inclusive. "minecraft:coal": 512 passes, while 5000 or an unknown id fails.
                for(Map.Entry<String,JsonElement>e:d.getAsJsonObject("targets").entrySet())
                    if(!ForgeRegistries.ITEMS.containsKey(new net.minecraft.resources.ResourceLocation(e.getKey()))
                            ||e.getValue().getAsInt()<0||e.getValue().getAsInt()>4096)
                        throw new IllegalArgumentException("Invalid restock target");
            }
            // The hub must itself be one of the configured depot stations.
            if(!ids.contains(UUID.fromString(config.get("hub").getAsString())))throw new IllegalArgumentException("Crown hub depot missing");
            // The fleet file is optional and is read only after the configuration has passed every
            // check.
            if(Files.exists(file("auren-crown-fleet.json"))){
                JsonObject o=JsonParser.parseString(Files.readString(file("auren-crown-fleet.json"))).getAsJsonObject();
                o.getAsJsonObject("modes").entrySet().forEach(e->modes.put(UUID.fromString(e.getKey()),e.getValue().getAsString()));
                o.getAsJsonObject("jobs").entrySet().forEach(e->jobs.put(UUID.fromString(e.getKey()),e.getValue().getAsJsonObject()));
            }
            failure="";
        }catch(Exception e){
            failure="Freight configuration unavailable; inspect server configuration";
            config=new JsonObject();
            parcelBoxes.clear();
        }
    }

    /**
     * Clears everything except served times and reloads. The fleet file restores persisted modes
     * and jobs. The result is "Ready", "Not enabled" or the failure text.
     */
    static String reload(){
        initialized=false;
        parcelBoxes.clear();
        failure="Configuration not loaded";
        config=new JsonObject();
        modes.clear();
        jobs.clear();
        observations.clear();
        load();
        return failure.isEmpty()?(enabled()?"Ready":"Not enabled"):failure;
    }

    /**
     * Requires a train with zero speed and no destination. It drops the job and switches to
     * personal before reporting the goods still aboard, for example "Freight job to X (outbound)
     * cancelled; personal use; aboard {minecraft:coal=40}".
     */
    static String cancel(Train t)throws Exception{
        load();
        if(t.speed!=0||t.navigation.destination!=null)throw new IllegalArgumentException("Stop the train before cancelling its freight job");
        var job=jobs.remove(t.id);
        modes.put(t.id,"personal");
        persist();
        // With no slots, the cargo wrapper would combine nothing, so an empty map is reported
        // instead.
        var aboard=slots(t)==0?Map.of():count(cargo(t));
        return (job==null?"No freight job":"Freight job to "+job.get("town").getAsString()+" ("
                +job.get("phase").getAsString()+") cancelled")+"; personal use; aboard "+aboard;
    }

    static String mode(UUID id){
        load();
        return modes.getOrDefault(id,"personal");
    }

    static boolean hasJob(Train t){
        load();
        return jobs.containsKey(t.id);
    }

    /**
     * "freight" becomes "freight-held" and "personal-after-return" becomes "personal-return-held".
     * tick() skips both held modes because it only serves the two active ones. Any other mode is
     * left alone and nothing is written.
     */
    static void hold(Train t)throws Exception{
        load();
        if(mode(t.id).equals("freight")||mode(t.id).equals("personal-after-return")){
            modes.put(t.id,mode(t.id).equals("personal-after-return")?"personal-return-held":"freight-held");
            persist();
        }
    }

    /**
     * Reverses hold(), restoring the active mode that matches the held one.
     */
    static void resume(Train t)throws Exception{
        load();
        if(mode(t.id).equals("freight-held")||mode(t.id).equals("personal-return-held")){
            modes.put(t.id,mode(t.id).equals("personal-return-held")?"personal-after-return":"freight");
            persist();
        }
    }

    /**
     * Totals the slots of every carriage that has storage. Zero means the train cannot carry
     * freight.
     */
    static int slots(Train t){
        int n=0;
        for(var c:t.carriages)if(c.storage!=null&&c.storage.getAllItems()!=null)n+=c.storage.getAllItems().getSlots();
        return n;
    }

    static void canTakeover(Train t){
        load();
        if(jobs.containsKey(t.id))throw new IllegalArgumentException("Finish the freight trip first, or reserve personal use after its return");
    }

    /**
     * The payload must be a JSON object whose only key is "mode". {"mode":"freight"} passes only
     * when the service is enabled and the train has slots; {"mode":"freight","x":1} is rejected.
     */
    static String validateMode(Train t,String payload){
        load();
        JsonObject o=JsonParser.parseString(payload).getAsJsonObject();
        if(!o.keySet().equals(Set.of("mode")))throw new IllegalArgumentException("Invalid service fields");
        String mode=o.get("mode").getAsString();
        if(!Set.of("freight","personal").contains(mode))throw new IllegalArgumentException("Choose freight or personal use");
        if(mode.equals("freight")&&(!enabled()||slots(t)==0))throw new IllegalArgumentException("Freight requires configured depots and real cargo storage");
        return mode;
    }

    static void setMode(Train t,String requested)throws Exception{
        // Asking for personal use during a job gives "personal-after-return", so the trip ends at
        // the hub before tick() sets plain "personal".
        String actual=requested.equals("personal")&&jobs.containsKey(t.id)?"personal-after-return":requested;
        modes.put(t.id,actual);
        persist();
    }

    /**
     * True only after a successful load whose configuration also contains "enabled": true.
     */
    private static boolean enabled(){return failure.isEmpty()&&config.has("enabled")&&config.get("enabled").getAsBoolean();}

    /**
     * Pairs a depot's combined parcel inventory with that depot's name.
     */
    record Box(IItemHandler inventory,String name){}

    /**
     * Reads the first three integers as x, y, z. load() has already rejected arrays of any other
     * length.
     */
    private static BlockPos pos(JsonElement e){
        JsonArray a=e.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(),a.get(1).getAsInt(),a.get(2).getAsInt());
    }

    /**
     * Looks up the depot by station id string. Throwing when none matches sends tick() into its
     * catch, which records a hold on the job.
     */
    private static JsonObject depot(UUID station){
        for(JsonElement v:config.getAsJsonArray("depots")){
            JsonObject d=v.getAsJsonObject();
            if(d.get("station").getAsString().equals(station.toString()))return d;
        }
        throw new IllegalArgumentException("Depot not configured");
    }

    // Force-loads each configured chunk and combines the inventories found there; null if any chunk is not loaded.
    private static IItemHandler inventory(MinecraftServer server,JsonObject depot,String side){
        var level=server.m_129783_();
        ArrayList<net.minecraftforge.items.IItemHandlerModifiable>handlers=new ArrayList<>();
        for(JsonElement v:depot.getAsJsonArray(side)){
            BlockPos p=pos(v);
            // The chunk is requested again on every call, before the check below.
            level.m_7726_().m_8387_(TICKET,new ChunkPos(p),2,p);
            if(!level.m_46805_(p))return null;
            var be=level.m_7702_(p);
            IItemHandler h=be==null?null:be.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if(h instanceof net.minecraftforge.items.IItemHandlerModifiable m)handlers.add(m);
        }
        return handlers.isEmpty()?null:new CombinedInvWrapper(handlers.toArray(net.minecraftforge.items.IItemHandlerModifiable[]::new));
    }

    /**
     * Returns true unless some slot holds a stack that fails m_41619_. A handler with no slots
     * counts as empty.
     */
    private static boolean empty(IItemHandler h){
        for(int i=0;i<h.getSlots();i++)if(!h.getStackInSlot(i).m_41619_())return false;
        return true;
    }

    /**
     * Compares against the raw station text from the configuration. Any load failure makes every
     * station a non-depot.
     */
    static boolean isDepot(String station){
        load();
        if(!failure.isEmpty())return false;
        for(JsonElement v:config.getAsJsonArray("depots"))
            if(v.getAsJsonObject().get("station").getAsString().equals(station))return true;
        return false;
    }

    static boolean isParcelBox(BlockPos p){load();return parcelBoxes.containsKey(p);}

    static IItemHandler hubParcels(MinecraftServer server){
        load();
        if(!failure.isEmpty())return null;
        JsonObject h=depot(UUID.fromString(config.get("hub").getAsString()));
        return h.has("parcels")?inventory(server,h,"parcels"):null;
    }

    /**
     * Returns the whole combined parcel inventory of the first depot that lists this position, not
     * just the single box at that spot.
     */
    static Box parcelBoxAt(MinecraftServer server,BlockPos at){
        load();
        if(!parcelBoxes.containsKey(at))return null;
        for(JsonElement v:config.getAsJsonArray("depots")){
            JsonObject d=v.getAsJsonObject();
            if(!d.has("parcels"))continue;
            for(JsonElement p:d.getAsJsonArray("parcels"))if(pos(p).equals(at)){
                IItemHandler h=inventory(server,d,"parcels");
                return h==null?null:new Box(h,d.get("name").getAsString());
            }
        }
        return null;
    }

    static Box parcelBoxNear(ServerPlayer player){
        load();
        // Only players whose level is the server's m_129783_ level are served, which is the same
        // level inventory() reads.
        if(!failure.isEmpty()||player.m_9236_()!=player.f_8924_.m_129783_())return null;
        for(JsonElement v:config.getAsJsonArray("depots")){
            JsonObject d=v.getAsJsonObject();
            if(!d.has("parcels"))continue;
            // Boxes are scanned in configuration order, so the first box within the 36 threshold
            // decides which depot is returned.
            for(JsonElement p:d.getAsJsonArray("parcels"))if(pos(p).m_203193_(player.m_20182_())<=36){
                IItemHandler h=inventory(player.f_8924_,d,"parcels");
                return h==null?null:new Box(h,d.get("name").getAsString());
            }
        }
        return null;
    }

    /**
     * Carriages without storage are skipped, so a train with none yields a wrapper with zero
     * slots.
     */
    private static IItemHandler cargo(Train t){
        return new CombinedInvWrapper(t.carriages.stream().filter(c->c.storage!=null)
                .map(c->c.storage.getAllItems()).toArray(net.minecraftforge.items.IItemHandlerModifiable[]::new));
    }

    /**
     * Registry key as text, such as "minecraft:coal", which is the key format used in targets and
     * goods.
     */
    private static String id(ItemStack s){return ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString();}

    /**
     * Totals non-parcel stacks by item id in sorted order. Two slots of 64 and 10 coal give
     * {"minecraft:coal":74}.
     */
    private static Map<String,Integer> count(IItemHandler h){
        TreeMap<String,Integer>counts=new TreeMap<>();
        for(int i=0;i<h.getSlots();i++){
            ItemStack s=h.getStackInSlot(i);
            if(!s.m_41619_()&&!CrownParcels.isParcel(s))counts.merge(id(s),s.m_41613_(),Integer::sum);
        }
        return counts;
    }

    // Simulates each transfer first, then moves only what the target accepts; leftovers are put back into the source.
    static int move(IItemHandler source,IItemHandler target,String item,int limit){
        int moved=0;
        for(int slot=0;slot<source.getSlots()&&moved<limit;slot++){
            ItemStack present=source.getStackInSlot(slot);
            if(present.m_41619_()||CrownParcels.isParcel(present)||!id(present).equals(item))continue;
            ItemStack offered=source.extractItem(slot,Math.min(limit-moved,present.m_41613_()),true);
            if(offered.m_41619_())continue;
            ItemStack rejected=ItemHandlerHelper.insertItemStacked(target,offered,true);
            int limitedCount=offered.m_41613_()-rejected.m_41613_();
            if(limitedCount<=0)continue;
            ItemStack accepted=source.extractItem(slot,limitedCount,false);
            int physicalCount=accepted.m_41613_();
            ItemStack remainder=ItemHandlerHelper.insertItemStacked(target,accepted,false);
            if(!remainder.m_41619_()){
                // The remainder goes back into any source slot that accepts it, not necessarily
                // the slot it came from. If even that fails, the transfer aborts with an
                // exception.
                ItemStack restored=ItemHandlerHelper.insertItemStacked(source,remainder,false);
                if(!restored.m_41619_())throw new IllegalStateException("Native inventory changed during transfer; inspect freight before continuing");
            }
            moved+=physicalCount-remainder.m_41613_();
        }
        return moved;
    }

    /**
     * Throws when the station id is not a point on the train's own graph.
     */
    private static GlobalStation station(Train t,UUID id){
        var s=(GlobalStation)t.graph.getPoint(EdgePointType.STATION,id);
        if(s==null)throw new IllegalArgumentException("Destination railway not connected");
        return s;
    }

    // Tries a forward route first; tail-first travel is only allowed from berth or road stations.
    private static void travel(Train t,UUID destination){
        GlobalStation s=station(t,destination);
        if(t.getCurrentStation()==s)return;
        String here=t.getCurrentStation().name;
        DiscoveredPath p;
        try{
            if(!t.hasForwardConductor())throw new IllegalArgumentException("No forward conductor");
            p=NativeDispatch.path(t,s,false);
        }catch(IllegalArgumentException forward){
            // Tail-first routing is tried only when the current station's name ends with " BERTH"
            // or " ROAD". Otherwise the forward failure is rethrown.
            if(!here.endsWith(" BERTH")&&!here.endsWith(" ROAD"))throw forward;
            p=NativeDispatch.path(t,s,true);
        }
        // The path is resolved before these calls, so a route failure throws while the train is
        // still at its station.
        t.runtime.paused=true;
        t.leaveStation();
        t.navigation.startNavigation(p);
    }

    /**
     * Builds "name: how; " for every depot, where how is "forward" plus the rounded path distance,
     * "tail-first" plus the negated rounded distance, or "no route".
     */
    static String routes(Train t){
        load();
        if(!failure.isEmpty())return failure;
        StringBuilder out=new StringBuilder();
        for(JsonElement v:config.getAsJsonArray("depots")){
            JsonObject d=v.getAsJsonObject();
            String how;
            try{
                GlobalStation s=station(t,UUID.fromString(d.get("station").getAsString()));
                try{
                    how="forward "+Math.round(NativeDispatch.path(t,s,false).distance);
                }catch(IllegalArgumentException f){
                    how="tail-first "+Math.round(-NativeDispatch.path(t,s,true).distance);
                }
            }catch(IllegalArgumentException none){how="no route";}
            out.append(d.get("name").getAsString()).append(": ").append(how).append("; ");
        }
        return out.toString();
    }

    /**
     * The new observation replaces the old one. A read where either side is unloaded therefore
     * drops the earlier counts and time, and tick() then skips that depot.
     */
    private static void observe(MinecraftServer server,JsonObject d){
        IItemHandler in=inventory(server,d,"receive");
        IItemHandler out=inventory(server,d,"send");
        JsonObject o=new JsonObject();
        o.addProperty("station",d.get("station").getAsString());
        o.addProperty("name",d.get("name").getAsString());
        o.addProperty("loaded",in!=null&&out!=null);
        o.add("targets",d.getAsJsonObject("targets"));
        if(in!=null&&out!=null){
            o.addProperty("t",System.currentTimeMillis());
            o.add("receive",JSON.toJsonTree(count(in)));
            o.add("send",JSON.toJsonTree(count(out)));
        }
        observations.put(UUID.fromString(d.get("station").getAsString()),o);
    }

    /**
     * Gives the status text, the depot list, the hub, every stored observation whatever its age,
     * and all modes and jobs.
     */
    static JsonObject snapshot(){
        load();
        JsonObject o=new JsonObject();
        o.addProperty("enabled",enabled());
        JsonArray list=new JsonArray();
        if(config.has("depots"))for(JsonElement v:config.getAsJsonArray("depots")){
            JsonObject d=v.getAsJsonObject();
            JsonObject e=new JsonObject();
            e.addProperty("station",d.get("station").getAsString());
            e.addProperty("name",d.get("name").getAsString());
            e.addProperty("parcels",d.has("parcels"));
            list.add(e);
        }
        o.add("depotList",list);
        o.addProperty("status",failure.isEmpty()?(enabled()?"Ready":"Not enabled"):failure);
        if(config.has("hub"))o.add("hub",config.get("hub"));
        JsonArray ds=new JsonArray();
        observations.values().forEach(ds::add);
        o.add("depots",ds);
        JsonObject fleet=new JsonObject();
        modes.forEach((id,m)->fleet.addProperty(id.toString(),m));
        o.add("modes",fleet);
        JsonObject trips=new JsonObject();
        jobs.forEach((id,j)->trips.add(id.toString(),j));
        o.add("jobs",trips);
        return o;
    }

    static void tick(MinecraftServer server){
        // Returns unless m_129921_() is a multiple of 100. Each run after that observes one depot;
        // with three depots the runs observe indexes 0, 1, 2, 0 and so on.
        if(server.m_129921_()%100!=0)return;
        load();
        if(!enabled())return;
        JsonArray depots=config.getAsJsonArray("depots");
        if(depots.isEmpty())return;
        observe(server,depots.get(observe++%depots.size()).getAsJsonObject());
        UUID hub=UUID.fromString(config.get("hub").getAsString());

        for(Train t:Create.RAILWAYS.trains.values()){
            // Only trains in an active mode are served, and only when they are on a valid graph,
            // stopped, without a destination and at a station.
            if(!(mode(t.id).equals("freight")||mode(t.id).equals("personal-after-return"))||t.derailed||t.invalid||t.graph==null
                    ||t.speed!=0||t.navigation.destination!=null||t.getCurrentStation()==null)continue;
            try{
                var job=jobs.get(t.id);
                UUID here=t.getCurrentStation().id;
                // Only one freight job runs at a time across the fleet.
                if(job==null&&!jobs.isEmpty())continue;
                // A train away from the hub gets a positioning job to the hub. The next run starts
                // the travel.
                if(job==null&&!here.equals(hub)){
                    job=new JsonObject();
                    job.addProperty("destination",hub.toString());
                    job.addProperty("town","Wulfstead Crown cargo hub");
                    job.addProperty("phase","positioning");
                    job.add("goods",new JsonObject());
                    jobs.put(t.id,job);
                    persist();
                    continue;
                }
                if(job==null){
                    IItemHandler source=inventory(server,depot(hub),"send");
                    // A new job is planned only at the hub, with its send inventory loaded and a
                    // train that has storage and carries nothing.
                    if(source==null||slots(t)==0||!empty(cargo(t)))continue;
                    IItemHandler shelf=hubParcels(server);
                    Map<String,Integer>stock=count(source);
                    JsonObject chosen=null;
                    Map<String,Integer>load=null;
                    long oldest=Long.MAX_VALUE;
                    for(JsonElement value:depots){
                        JsonObject d=value.getAsJsonObject();
                        var target=UUID.fromString(d.get("station").getAsString());
                        if(target.equals(hub))continue;
                        JsonObject seen=observations.get(target);
                        // A depot is considered only if its latest observation was loaded and is
                        // at most 180,000 ms (three minutes) old.
                        if(seen==null||!seen.get("loaded").getAsBoolean()||System.currentTimeMillis()-seen.get("t").getAsLong()>180_000)continue;
                        TreeMap<String,Integer>wants=new TreeMap<>();
                        for(var e:d.getAsJsonObject("targets").entrySet()){
                            int held=seen.getAsJsonObject("receive").has(e.getKey())?seen.getAsJsonObject("receive").get(e.getKey()).getAsInt():0;
                            // Wants the smaller of hub stock and the shortfall. With a target of
                            // 512 coal, 400 held and 80 in stock, that is min(80, 112) = 80.
                            int n=Math.min(stock.getOrDefault(e.getKey(),0),Math.max(0,e.getValue().getAsInt()-held));
                            if(n>0)wants.put(e.getKey(),n);
                        }
                        int parcels=shelf==null?0:CrownParcels.waiting(shelf,target.toString());
                        // Depots with waiting parcels rank ahead; otherwise the least recently served depot wins.
                        long rank=parcels>0?served.getOrDefault(target,0L)-Long.MAX_VALUE/2:served.getOrDefault(target,0L);
                        // The test rank >= oldest means a tie keeps the depot listed earlier. A
                        // depot with nothing wanted and no parcels is never chosen.
                        if((wants.isEmpty()&&parcels==0)||rank>=oldest)continue;
                        try{
                            // The depot counts only if a forward path reaches it and certify
                            // accepts the leg from it back to the hub. Any RuntimeException drops
                            // the candidate.
                            NativeDispatch.path(t,station(t,target),false);
                            NativeDispatch.certify(t.graph,station(t,target),station(t,hub));
                            chosen=d;
                            load=wants;
                            oldest=rank;
                        }catch(RuntimeException noRoute){
                            continue;
                        }
                    }
                    // With no candidate, the train simply waits for a later run.
                    if(chosen==null)continue;
                    job=new JsonObject();
                    job.addProperty("destination",chosen.get("station").getAsString());
                    job.addProperty("town",chosen.get("name").getAsString());
                    job.addProperty("phase","loading");
                    job.add("goods",JSON.toJsonTree(load));
                    jobs.put(t.id,job);
                    persist();
                }
                UUID target=UUID.fromString(job.get("destination").getAsString());
                String phase=job.get("phase").getAsString();
                // Once personal use is reserved, reaching the hub in any phase but positioning
                // turns the job into a return. Cargo already loaded is unloaded into the hub's
                // receive inventory.
                if(mode(t.id).equals("personal-after-return")&&here.equals(hub)&&!phase.equals("positioning")){
                    phase="returning";
                    job.addProperty("phase",phase);
                    persist();
                }
                // A positioning job ends at the hub, which frees the single job slot so the next
                // run can plan real work.
                if(phase.equals("positioning")){
                    if(here.equals(hub)){
                        jobs.remove(t.id);
                        if(mode(t.id).equals("personal-after-return"))modes.put(t.id,"personal");
                        persist();
                    }else travel(t,hub);
                    continue;
                }
                if(phase.equals("outbound")&&!here.equals(target)){travel(t,target);continue;}
                if(phase.equals("returning")&&!here.equals(hub)){travel(t,hub);continue;}
                if(phase.equals("loading")&&here.equals(hub)){
                    IItemHandler source=inventory(server,depot(hub),"send");
                    if(source==null)continue;
                    IItemHandler cargo=cargo(t);
                    Map<String,Integer>aboard=count(cargo);
                    for(var e:job.getAsJsonObject("goods").entrySet())
                        move(source,cargo,e.getKey(),Math.max(0,e.getValue().getAsInt()-aboard.getOrDefault(e.getKey(),0)));
                    IItemHandler shelf=hubParcels(server);
                    var parcels=shelf==null?java.util.List.<Long>of():CrownParcels.move(shelf,cargo,target.toString());
                    CrownParcels.loaded(parcels,job.get("town").getAsString());
                    Map<String,Integer>loaded=count(cargo);
                    // If neither goods nor parcels made it aboard, the job is dropped instead of
                    // sending an empty train.
                    if(empty(cargo)){
                        jobs.remove(t.id);
                        persist();
                        continue;
                    }
                    job.addProperty("parcels",parcels.size());
                    // Goods are replaced with the counts actually aboard, so unloading later
                    // matches what was really loaded.
                    job.add("goods",JSON.toJsonTree(loaded));
                    job.addProperty("phase","outbound");
                    persist();
                    travel(t,target);
                    continue;
                }
                // The job stays outbound and retries every run until the cargo is fully empty.
                // Only then is the depot marked as served.
                if(phase.equals("outbound")&&here.equals(target)){
                    IItemHandler receiving=inventory(server,depot(target),"receive");
                    if(receiving==null)continue;
                    IItemHandler cargo=cargo(t);
                    for(var e:job.getAsJsonObject("goods").entrySet())
                        move(cargo,receiving,e.getKey(),e.getValue().getAsInt());
                    if(depot(target).has("parcels")){
                        IItemHandler box=inventory(server,depot(target),"parcels");
                        // An unloaded parcel box skips the rest of the step, so the emptiness
                        // check waits for a later run.
                        if(box==null)continue;
                        CrownParcels.delivered(CrownParcels.move(cargo,box,target.toString()),job.get("town").getAsString());
                    }
                    if(!empty(cargo))continue;
                    job.addProperty("phase","collecting");
                    served.put(target,System.currentTimeMillis());
                    persist();
                    continue;
                }
                if(phase.equals("collecting")&&here.equals(target)){
                    IItemHandler out=inventory(server,depot(target),"send");
                    if(out==null)continue;
                    IItemHandler cargo=cargo(t);
                    // Takes at most 2048 of each item waiting in the depot's send inventory. The
                    // train turns home even if nothing moved.
                    for(var e:count(out).entrySet())move(out,cargo,e.getKey(),Math.min(2048,e.getValue()));
                    job.addProperty("phase","returning");
                    persist();
                    travel(t,hub);
                    continue;
                }
                // Unloads everything into the hub's receive inventory. The job ends only when the
                // cargo is empty, and a reserved personal mode takes effect at that point.
                if(phase.equals("returning")&&here.equals(hub)){
                    IItemHandler receiving=inventory(server,depot(hub),"receive");
                    if(receiving==null)continue;
                    IItemHandler cargo=cargo(t);
                    for(var e:count(cargo).entrySet())move(cargo,receiving,e.getKey(),e.getValue());
                    if(!empty(cargo))continue;
                    jobs.remove(t.id);
                    if(mode(t.id).equals("personal-after-return"))modes.put(t.id,"personal");
                    persist();
                }
            }catch(Exception e){
                // The exception message, or "null" when it has none, is stored as "hold" on the
                // job. The job keeps its phase, so the next run retries the same step, and write
                // errors here are ignored.
                var j=jobs.get(t.id);
                if(j!=null){
                    j.addProperty("hold",String.valueOf(e.getMessage()));
                    try{persist();}catch(Exception ignored){}
                }
            }
        }
    }
}
