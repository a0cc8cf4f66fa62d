// Stand-in for play-services-fitness's DataSourcesRequest (not served): which live sensor sources
// to look for. No live sensors exist here, so the stand-in SensorsApi finds none whatever it asks.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

public final class DataSourcesRequest {

    private DataSourcesRequest() {
    }

    public static final class Builder {
        public Builder setDataTypes(DataType... dataTypes) {
            return this;
        }

        public Builder setDataSourceTypes(int... sourceTypes) {
            return this;
        }

        public DataSourcesRequest build() {
            return new DataSourcesRequest();
        }
    }
}
