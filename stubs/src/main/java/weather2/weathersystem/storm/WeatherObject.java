/* Stand-in for Weather2's WeatherObject: a storm's id, position, motion, size and liveness. */
package weather2.weathersystem.storm;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.WeatherManagerServer;

public class WeatherObject {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public long ID = NEXT_ID.getAndIncrement();
    public boolean isDead;
    public WeatherManagerServer manager;
    /**
     * Nothing adds motion to pos here; Weather2 moves its objects each tick.
     */
    public Vec3 motion = Vec3.f_82478_;
    public Vec3 pos = Vec3.f_82478_;
    public int size = 250;

    public WeatherObject(WeatherManagerServer manager) {
        this.manager = manager;
    }

    public int getSize() {
        return size;
    }
}
