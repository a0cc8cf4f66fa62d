// Stand-in for ExoPlayer 2.x's DashMediaSource (ExoPlayer 2.x with this API is not served here):
// a media source that holds its manifest Uri and factories; nothing here loads or plays it.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class DashMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DefaultDashChunkSource.Factory chunkSourceFactory;
    private final DefaultHttpDataSourceFactory manifestDataSourceFactory;

    private DashMediaSource(Uri manifestUri, DefaultDashChunkSource.Factory chunkSourceFactory,
                            DefaultHttpDataSourceFactory manifestDataSourceFactory) {
        this.manifestUri = manifestUri;
        this.chunkSourceFactory = chunkSourceFactory;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    public static final class Factory {

        private final DefaultDashChunkSource.Factory chunkSourceFactory;
        private final DefaultHttpDataSourceFactory manifestDataSourceFactory;

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
                       DefaultHttpDataSourceFactory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri manifestUri) {
            return new DashMediaSource(manifestUri, chunkSourceFactory, manifestDataSourceFactory);
        }
    }
}
