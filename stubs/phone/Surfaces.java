/*
 * Stands in for the phone's window manager as far as SurfaceViews go (Robolectric never creates a
 * surface): a SurfaceView gets its surface (surfaceCreated, then surfaceChanged with its size) once
 * it is shown in the window of the started activity in front, and loses it (surfaceDestroyed) when
 * it is hidden, taken out of the window, or its activity is no longer in front.
 */
package phone;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Surfaces {
    private static final Set<SurfaceView> LIVE = Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());

    private Surfaces() {
    }

    /** Gives and takes surfaces to match what the activity in front shows (null: none); true if any changed. */
    public static boolean update(Activity front) {
        List<SurfaceView> shown = new ArrayList<>();
        if (front != null && front.getWindow() != null) {
            collect(front.getWindow().getDecorView(), shown);
        }
        boolean changed = false;
        for (SurfaceView view : new ArrayList<>(LIVE)) {
            if (!shown.contains(view)) {
                LIVE.remove(view);
                for (SurfaceHolder.Callback callback : callbacks(view)) {
                    callback.surfaceDestroyed(view.getHolder());
                }
                changed = true;
            }
        }
        for (SurfaceView view : shown) {
            if (LIVE.add(view)) {
                for (SurfaceHolder.Callback callback : callbacks(view)) {
                    callback.surfaceCreated(view.getHolder());
                }
                for (SurfaceHolder.Callback callback : callbacks(view)) {
                    callback.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
                changed = true;
            }
        }
        return changed;
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        ShadowSurfaceView shadow = Shadow.extract(view);
        return new ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks());
    }

    private static void collect(View view, List<SurfaceView> out) {
        if (view.getVisibility() != View.VISIBLE || !view.isAttachedToWindow()) {
            return;
        }
        if (view instanceof SurfaceView) {
            out.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
