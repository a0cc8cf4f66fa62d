// Stand-in for ExoPlayer 2.x's DefaultDashChunkSource (ExoPlayer 2.x with this API is not served
// here): only its Factory, which holds the data source factory it is given.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class DefaultDashChunkSource {

    public static final class Factory {

        private final DefaultHttpDataSourceFactory dataSourceFactory;

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
