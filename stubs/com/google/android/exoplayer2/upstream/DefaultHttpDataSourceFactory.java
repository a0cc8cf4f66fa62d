// Stand-in for ExoPlayer 2.x's DefaultHttpDataSourceFactory (ExoPlayer 2.x with this API is not
// served here): holds its user agent and bandwidth meter; nothing here loads.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory {

    private final String userAgent;
    private final DefaultBandwidthMeter bandwidthMeter;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null);
    }

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
    }
}
