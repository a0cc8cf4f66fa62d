// Stand-in for jp.shts.android.storiesprogressview.StoriesProgressView (the library is not served
// here): a row of segments, one per story, that fill in turn over each story's duration and tell
// the StoriesListener when a story ends.
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Unlike the library's StoriesProgressView, which extends LinearLayout and holds one progress-bar
 * child per story, this stub extends View and paints every segment itself in onDraw.
 */
public class StoriesProgressView extends View {

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    // Length of a segment when only the count is given.
    private static final long DEFAULT_DURATION = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long[] durations = new long[0];
    private StoriesListener storiesListener;
    // The running segment; -1 before a start, durations.length once the last one has ended.
    private int current = -1;
    private long segmentStart;
    private long pausedAt = -1;

    private final Runnable segmentEnd = new Runnable() {
        @Override
        public void run() {
            if (current < durations.length - 1) {
                runSegment(current + 1);
                if (storiesListener != null) {
                    storiesListener.onNext();
                }
            } else {
                current = durations.length;
                invalidate();
                if (storiesListener != null) {
                    storiesListener.onComplete();
                }
            }
        }
    };

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        fillPaint.setColor(Color.WHITE);
    }

    public void setStoriesCount(int count) {
        long[] defaults = new long[count];
        Arrays.fill(defaults, DEFAULT_DURATION);
        setStoriesCountWithDurations(defaults);
    }

    public void setStoriesCountWithDurations(long[] durations) {
        stop();
        this.durations = durations;
        current = -1;
        invalidate();
    }

    public void setStoriesListener(StoriesListener storiesListener) {
        this.storiesListener = storiesListener;
    }

    public void startStories() {
        startStories(0);
    }

    // Segments before from show as done; from starts empty. A start outside the segments does
    // nothing.
    public void startStories(int from) {
        stop();
        if (from >= 0 && from < durations.length) {
            runSegment(from);
        }
    }

    // Holds the running segment where it is.
    public void pause() {
        if (pausedAt < 0 && current >= 0 && current < durations.length) {
            handler.removeCallbacks(segmentEnd);
            pausedAt = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    // Stops and empties every segment.
    public void destroy() {
        stop();
        current = -1;
        invalidate();
    }

    private void stop() {
        handler.removeCallbacks(segmentEnd);
        pausedAt = -1;
    }

    private void runSegment(int index) {
        current = index;
        segmentStart = SystemClock.uptimeMillis();
        handler.postDelayed(segmentEnd, durations[index]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = durations.length;
        if (count == 0) {
            return;
        }
        float gap = 4 * getResources().getDisplayMetrics().density;
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (count - 1)) / count;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        boolean running = false;
        for (int i = 0; i < count; i++) {
            float left = getPaddingLeft() + i * (width + gap);
            canvas.drawRect(left, top, left + width, bottom, trackPaint);
            float filled;
            if (i < current) {
                filled = 1;
            } else if (i == current) {
                long now = pausedAt >= 0 ? pausedAt : SystemClock.uptimeMillis();
                filled = durations[i] <= 0 ? 1 : Math.min(1f, (now - segmentStart) / (float) durations[i]);
                running = pausedAt < 0;
            } else {
                filled = 0;
            }
            if (filled > 0) {
                canvas.drawRect(left, top, left + width * filled, bottom, fillPaint);
            }
        }
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
