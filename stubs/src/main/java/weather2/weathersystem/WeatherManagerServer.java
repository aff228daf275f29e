/* Stand-in for Weather2's server weather manager: the storm objects of one dimension and its wind. */
package weather2.weathersystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;
import weather2.weathersystem.wind.WindManager;

public class WeatherManagerServer {
    public final ResourceKey<Level> dimension;
    /** Storms sent to clients with syncStormNew, oldest first. */
    public final List<WeatherObject> synced = new ArrayList<>();
    private final List<WeatherObject> storms = new ArrayList<>();
    private final WindManager wind = new WindManager();

    public WeatherManagerServer(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public void addStormObject(WeatherObject storm) {
        storms.add(storm);
    }

    public List<WeatherObject> getStormObjects() {
        return storms;
    }

    public WindManager getWindManager() {
        return wind;
    }

    public WeatherObjectParticleStorm spawnParticleStorm(BlockPos pos, WeatherObjectParticleStorm.StormType type) {
        WeatherObjectParticleStorm storm = new WeatherObjectParticleStorm(this, type);
        storm.pos = new net.minecraft.world.phys.Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        addStormObject(storm);
        syncStormNew(storm);
        return storm;
    }

    /**
     * Only adds the storm to synced; Weather2 sends it to the clients in that dimension.
     */
    public void syncStormNew(WeatherObject storm) {
        synced.add(storm);
    }
}
