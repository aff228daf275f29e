/* Stand-in for Weather2's own lightning bolt entity. */
package weather2.weathersystem.storm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LightningBoltWeatherNew extends Entity {
    public LightningBoltWeatherNew(EntityType<?> type, Level level) {
        super(type, level);
    }
}
