// Stand-in for play-services-fitness's DataSource (not served): a live sensor source. The device has
// no live Fit sensors here, so findDataSources finds none and none is ever made.
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;

    private DataSource(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
