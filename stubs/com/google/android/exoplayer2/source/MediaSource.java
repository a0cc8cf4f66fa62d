// Stand-in for ExoPlayer 2.x's MediaSource (ExoPlayer 2.x with this API is not served here): what
// a player would play.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
