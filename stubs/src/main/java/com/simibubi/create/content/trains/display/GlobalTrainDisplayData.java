/* Stand-in for Create's GlobalTrainDisplayData: only its prediction record, a coming station and the ticks until the train gets there. */
package com.simibubi.create.content.trains.display;

import com.simibubi.create.content.trains.entity.Train;

public class GlobalTrainDisplayData {
    public static class TrainDeparturePrediction {
        public String destination;
        public int ticks;
        public Train train;

        public TrainDeparturePrediction(Train train, int ticks, String destination) {
            this.train = train;
            this.ticks = ticks;
            this.destination = destination;
        }
    }
}
