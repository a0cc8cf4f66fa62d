// Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter (ExoPlayer 2.x with this API is not served
// here): a plain object; nothing here measures.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
