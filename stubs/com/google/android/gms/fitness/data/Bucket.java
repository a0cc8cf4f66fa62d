// Stand-in for play-services-fitness's Bucket (not served): one bucket of an aggregated read, with a
// data set per aggregated type. getActivity is the activity of an activity-type or activity-segment
// bucket ("unknown" for time buckets), e.g. "walking", "running".
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {

    public static final int TYPE_TIME = 1;
    public static final int TYPE_ACTIVITY_TYPE = 3;
    public static final int TYPE_ACTIVITY_SEGMENT = 4;

    private final String activity;
    private final List<DataSet> dataSets;

    public Bucket(String activity, List<DataSet> dataSets) {
        this.activity = activity;
        this.dataSets = dataSets;
    }

    public String getActivity() {
        return activity;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
