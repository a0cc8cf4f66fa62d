// Stand-in for play-services-fitness's SensorRequest (not served): a request for live sensor data.
// No live sensors exist here, so no data point ever follows from one.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {

    private SensorRequest() {
    }

    public static final class Builder {
        public Builder setDataSource(DataSource dataSource) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit) {
            return this;
        }

        public SensorRequest build() {
            return new SensorRequest();
        }
    }
}
