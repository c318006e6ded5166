package com.jalvivik.aframework.vendor.amap;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Moves markers smoothly, on the main looper, through the moves queued in queue, one after the
 * other: each takes one second, with the marker turned to its heading. The looper runs from
 * moveLooper until stopMoveLooper, waiting for moves while the queue is empty.
 */
public class MoveMarker {

    public interface StopMoveLooperListener {
        void onStoped();
    }

    private static final long FRAME_MS = 50;
    private static final int FRAMES_PER_MOVE = 20;

    public final Queue<MoveMarkerData> queue = new ConcurrentLinkedQueue<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StopMoveLooperListener stopMoveLooperListener;
    private MoveMarkerData current;
    private int frame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (current == null) {
                current = queue.poll();
                frame = 0;
                if (current != null && !current.from.equals(current.to)) {
                    current.marker.setRotateAngle(heading(current.from, current.to));
                }
            }
            if (current != null) {
                frame++;
                if (frame == FRAMES_PER_MOVE) {
                    current.marker.setPosition(current.to);
                    current = null;
                } else {
                    double f = (double) frame / FRAMES_PER_MOVE;
                    current.marker.setPosition(new LatLng(
                            current.from.latitude + (current.to.latitude - current.from.latitude) * f,
                            current.from.longitude + (current.to.longitude - current.from.longitude) * f));
                }
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public void moveLooper() {
        handler.removeCallbacks(step);
        handler.post(step);
    }

    /** Stops moving, drops the moves left and tells the listener. */
    public void stopMoveLooper() {
        handler.removeCallbacks(step);
        queue.clear();
        current = null;
        if (stopMoveLooperListener != null) {
            stopMoveLooperListener.onStoped();
        }
    }

    public void setStopMoveLooperListener(StopMoveLooperListener stopMoveLooperListener) {
        this.stopMoveLooperListener = stopMoveLooperListener;
    }

    /** Degrees clockwise from north, the sense of the headings given to BaseMapFragment's markers. */
    private static float heading(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
