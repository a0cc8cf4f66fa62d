// Stand-in for ExoPlayer 2.x's ExoPlayerFactory (ExoPlayer 2.x with this API is not served here).
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
