// Stand-in for ExoPlayer 2.x's SimpleExoPlayer (ExoPlayer 2.x with this API is not served here):
// a plain player that holds its listeners, stays idle (nothing here prepares it), and on
// release lets them go. It never decodes.
package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    // An idle player has nothing to stop.
    @Override
    public void stop() {
    }

    @Override
    public void release() {
        listeners.clear();
    }
}
