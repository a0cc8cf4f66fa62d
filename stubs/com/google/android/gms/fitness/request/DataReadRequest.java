// Stand-in for play-services-fitness's DataReadRequest (not served): an aggregated history read over
// a time range, bucketed by time, by activity segment or by activity type. The getters are for the
// stand-in HistoryClient.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private final List<DataType> aggregatedTypes;
    private final int bucketType;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        aggregatedTypes = builder.aggregatedTypes;
        bucketType = builder.bucketType;
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedTypes;
    }

    /** Bucket.TYPE_TIME, TYPE_ACTIVITY_SEGMENT or TYPE_ACTIVITY_TYPE. */
    public int getBucketType() {
        return bucketType;
    }

    /** Time buckets: the length of each bucket; activity buckets: the shortest activity counted. */
    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final List<DataType> aggregatedTypes = new ArrayList<>();
        private int bucketType;
        private long bucketMillis;
        private long startMillis;
        private long endMillis;

        /** inputType's points are summed as outputType (they have the same name and fields). */
        public Builder aggregate(DataType inputType, DataType outputType) {
            aggregatedTypes.add(outputType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            return bucket(Bucket.TYPE_TIME, duration, unit);
        }

        public Builder bucketByActivitySegment(int minDuration, TimeUnit unit) {
            return bucket(Bucket.TYPE_ACTIVITY_SEGMENT, minDuration, unit);
        }

        public Builder bucketByActivityType(int minDuration, TimeUnit unit) {
            return bucket(Bucket.TYPE_ACTIVITY_TYPE, minDuration, unit);
        }

        private Builder bucket(int type, int duration, TimeUnit unit) {
            bucketType = type;
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
