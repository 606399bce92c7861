/*
 * Runs the SDL native program in an Android activity and publishes extra device state for the
 * native side to poll: fold posture, the list of presentation displays, a surface on an external
 * presentation, and how much of the SDL surface the IME covers. Each kind of state is kept in a
 * volatile field that is replaced as a whole and then paired with an AtomicInteger serial that is
 * incremented after the new value is stored, so a poller can compare serials and then read a
 * cloned snapshot. The fold listener is tied to onStart/onStop, and the display listener to
 * onCreate/onDestroy. gameShowOnDisplay does its presentation work on the UI thread, where the
 * surface callbacks publish the external surface.
 */
package com.peltetix.gamedev.drawterm;

import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.window.layout.WindowLayoutInfo;

import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * SDL activity that also reports fold state, presentation displays, an external
 * presentation surface and the IME-occluded bottom to the native side.
 */
public final class MainActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // The names are given in load order, and SDL takes the last entry as the library that
        // holds the native entry point, so main must stay at the end.
        return new String[] { "SDL3", "drawterm_bridge", "main" };
    }

    /**
     * Disable the system default focus highlight on the SDL surface.
     */
    @Override
    protected SDLSurface createSDLSurface(android.content.Context context) {
        SDLSurface surface = super.createSDLSurface(context);
        surface.setDefaultFocusHighlightEnabled(false);
        return surface;
    }

    /**
     * On API 33+ register a back handler that delivers a BACK key down/up pair
     * to the native side.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // This comes after super.onCreate so the system service is available, and it takes an
        // initial snapshot so gameDisplays has data before any display event arrives.
        gameCreateDisplays();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> {
                        // A down and then an up event are sent so the native side sees one
                        // complete BACK press for each back gesture.
                        onNativeKeyDown(KeyEvent.KEYCODE_BACK);
                        onNativeKeyUp(KeyEvent.KEYCODE_BACK);
                    });
        }
    }

    // --- foldable fold tracking -------------------------------------------------
    private static final int FOLD_HALF_OPENED = 1 << 12;      // posture bit
    /**
     * Incremented only after gameFold has been replaced, so a changed serial means a new snapshot
     * is already visible.
     */
    private final AtomicInteger gameFoldChanges = new AtomicInteger();
    /**
     * After it is published, the array is never written again, and each update assigns a fresh
     * array, so readers never see a mix of old and new values.
     */
    private volatile int[] gameFold = new int[6];             // [0]=present [1]=flags [2..5]=bounds

    private final androidx.core.util.Consumer<WindowLayoutInfo> gameFoldListener = info -> {
        // A fresh array is all zeros, so if no FoldingFeature is found, the published state reads
        // as no fold present.
        int[] fold = new int[6];
        for (androidx.window.layout.DisplayFeature feature : info.getDisplayFeatures()) {
            if (!(feature instanceof androidx.window.layout.FoldingFeature)) continue;
            androidx.window.layout.FoldingFeature f = (androidx.window.layout.FoldingFeature) feature;
            android.graphics.Rect b = f.getBounds();
            fold[0] = 1;
            // Flags: bit 12 = half opened, bit 13 = separating, bit 14 = vertical fold.
            int flags = 0;
            // For example, a half-opened, separating, vertical fold gives 4096 | 8192 | 16384 =
            // 28672.
            if (f.getState()
                    == androidx.window.layout.FoldingFeature.State.HALF_OPENED) {
                flags |= FOLD_HALF_OPENED;
            }
            if (f.isSeparating()) flags |= 1 << 13;
            if (f.getOrientation()
                    == androidx.window.layout.FoldingFeature.Orientation.VERTICAL) {
                flags |= 1 << 14;
            }
            fold[1] = flags;
            fold[2] = b.left;
            fold[3] = b.top;
            fold[4] = b.width();
            fold[5] = b.height();
            // Only the first folding feature in the list is recorded.
            break;
        }
        gameFold = fold;
        gameFoldChanges.incrementAndGet();
    };

    /**
     * Created once and reused across later start/stop cycles.
     */
    private androidx.window.java.layout.WindowInfoTrackerCallbackAdapter gameFoldTracker;

    @Override
    protected void onStart() {
        super.onStart();
        if (gameFoldTracker == null) {
            gameFoldTracker = new androidx.window.java.layout.WindowInfoTrackerCallbackAdapter(
                    androidx.window.layout.WindowInfoTracker.getOrCreate(this));
        }
        // Runnable::run runs the callback on whatever thread delivers it; the listener only
        // touches volatile and atomic fields.
        gameFoldTracker.addWindowLayoutInfoListener(this, Runnable::run, gameFoldListener);
    }

    @Override
    protected void onStop() {
        if (gameFoldTracker != null) {
            // This pairs with the add in onStart, so each start registers the listener once and it
            // is never added twice.
            gameFoldTracker.removeWindowLayoutInfoListener(gameFoldListener);
        }
        super.onStop();
    }

    /** Fold-state change counter. */
    public int gameFoldSerial() {
        return gameFoldChanges.get();
    }

    /** Fold state: present flag, posture flags, then left/top/width/height in px. */
    public int[] gameFoldState() {
        // Returns a copy so callers cannot change the published array.
        return gameFold.clone();
    }

    // --- presentation display passthrough ------------------------------------------
    private android.app.Presentation gamePresentation;
    /**
     * Compared against removed display ids and against the target in gameShowOnDisplay.
     */
    private int gamePresentationDisplay;                          // 0 = main screen
    private android.view.SurfaceView gameSurfaceView;
    /**
     * Written on the UI thread by the surface callbacks and read through gameSurface.
     */
    private volatile android.view.Surface gameExternalSurface;
    private android.widget.PopupWindow gameImeProbe;

    private DisplayManager gameDisplayManager;

    // Presentation display list as (id, width_px, height_px, density_dpi) per display,
    // plus a change counter.
    private final AtomicInteger gameDisplayChanges = new AtomicInteger();
    /**
     * Holds four ints per display; for example, two displays give an array of length 8.
     */
    private volatile int[] gameDisplayList = new int[0];
    private final AtomicInteger gameSurfaceChanges = new AtomicInteger();

    private final DisplayManager.DisplayListener gameDisplayListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int id) { gameRefreshDisplays(); }
        public void onDisplayRemoved(int id) {
            // The listener runs on the main looper, so gameShowOnDisplay switches back to the
            // main screen at once, before the refresh below.
            if (id == gamePresentationDisplay) gameShowOnDisplay(0, 0, 0);   // presentation display gone → back to main
            gameRefreshDisplays();
        }
        public void onDisplayChanged(int id) { gameRefreshDisplays(); }
    };

    /** Snapshot all presentation-category displays as [id, w, h, dpi] groups. */
    private void gameRefreshDisplays() {
        Display[] displays =
                gameDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // For example, display 2 at 1920x1080 and 240 dpi fills one group as [2, 1920, 1080, 240].
        int[] snap = new int[displays.length * 4];
        for (int i = 0; i < displays.length; i++) {
            Display.Mode mode = displays[i].getMode();
            android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
            displays[i].getRealMetrics(metrics);
            snap[i * 4] = displays[i].getDisplayId();
            // The size comes from the display mode's physical pixels, while the density comes from
            // the real metrics.
            snap[i * 4 + 1] = mode.getPhysicalWidth();
            snap[i * 4 + 2] = mode.getPhysicalHeight();
            snap[i * 4 + 3] = metrics.densityDpi;
        }
        // The new array is stored before the serial is bumped, so a changed serial already points
        // at this snapshot.
        gameDisplayList = snap;
        gameDisplayChanges.incrementAndGet();
    }

    private void gameCreateDisplays() {
        gameDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Using the main looper keeps these callbacks on the UI thread, where gameShowOnDisplay
        // also reads and writes gamePresentationDisplay.
        gameDisplayManager.registerDisplayListener(
                gameDisplayListener, new android.os.Handler(android.os.Looper.getMainLooper()));
        gameRefreshDisplays();
    }

    @Override
    protected void onDestroy() {
        if (gameDisplayManager != null) {
            gameDisplayManager.unregisterDisplayListener(gameDisplayListener);
        }
        if (gamePresentation != null) {
            // The presentation is its own window and is dismissed here so it does not outlive the
            // activity.
            gamePresentation.dismiss();
        }
        super.onDestroy();
    }

    public int gameDisplaySerial() {
        return gameDisplayChanges.get();
    }

    public int[] gameDisplays() {
        return gameDisplayList.clone();
    }

    public int gameSurfaceSerial() {
        return gameSurfaceChanges.get();
    }

    /** Surface of the external presentation, or null. */
    public android.view.Surface gameSurface() {
        return gameExternalSurface;
    }

    /** Show the content on the given display (0 = main screen), fitted to contentW x contentH. */
    public void gameShowOnDisplay(int displayId, int contentW, int contentH) {
        // Callable from any thread; the work is posted so that all presentation and view changes
        // happen on the UI thread.
        runOnUiThread(() -> {
            // Showing on the same non-zero display with a live presentation only refits the
            // surface; the surface serial does not change.
            if (displayId == gamePresentationDisplay
                    && gamePresentation != null && displayId != 0) {
                // Same display: only refit the surface, keep the presentation
                gameFitSurface(contentW, contentH);
                return;
            }
            if (gamePresentation != null) {
                gamePresentation.dismiss();
                gamePresentation = null;
                gameSurfaceView = null;
            }
            // State is cleared and the serial bumped before any new presentation is built, so the
            // native side sees the surface as gone even if the target display turns out to be
            // missing.
            gamePresentationDisplay = 0;
            gameExternalSurface = null;
            gameSurfaceChanges.incrementAndGet();

            if (displayId == 0) {
                return;
            }
            Display display = gameDisplayManager.getDisplay(displayId);
            if (display == null) {
                // The display may have been removed in the meantime; output then stays on the main
                // screen.
                return;
            }
            gamePresentation = new android.app.Presentation(this, display);
            android.widget.FrameLayout root = new android.widget.FrameLayout(gamePresentation.getContext());
            root.setBackgroundColor(android.graphics.Color.BLACK);
            gameSurfaceView = new android.view.SurfaceView(gamePresentation.getContext());
            gameSurfaceView.getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
                public void surfaceCreated(android.view.SurfaceHolder holder) {
                    gameExternalSurface = holder.getSurface();
                    gameSurfaceChanges.incrementAndGet();
                }
                public void surfaceChanged(android.view.SurfaceHolder holder, int fmt, int w, int h) {
                    // Both creation and resize republish the surface and bump the serial, so the
                    // native side picks up size changes too.
                    gameExternalSurface = holder.getSurface();
                    gameSurfaceChanges.incrementAndGet();
                }
                public void surfaceDestroyed(android.view.SurfaceHolder holder) {
                    gameExternalSurface = null;
                    gameSurfaceChanges.incrementAndGet();
                }
            });
            root.addView(gameSurfaceView, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.Gravity.CENTER));
            gamePresentation.setContentView(root);
            gamePresentation.show();
            // This is set only after show() succeeds, so a missing display leaves it at 0.
            gamePresentationDisplay = displayId;
            // Must run after gamePresentation and gameSurfaceView are assigned, since
            // gameFitSurface returns early while either is null.
            gameFitSurface(contentW, contentH);
        });
    }

    /** Fit the surface to the content aspect within the presentation display's real
     *  metrics; without a content size it fills the display. */
    private void gameFitSurface(int contentW, int contentH) {
        if (gameSurfaceView == null || gamePresentation == null) {
            return;
        }
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        gamePresentation.getDisplay().getRealMetrics(metrics);
        int realW = metrics.widthPixels;
        int realH = metrics.heightPixels;
        // If the content size is zero or negative, the surface fills the whole display.
        if (contentW > 0 && contentH > 0) {
            // For example, a 1920x1080 display with 640x480 content gives zoom = min(3, 2.25) =
            // 2.25, so the surface is 1440x1080 and centred, with the black root showing at the
            // sides.
            float zoom = Math.min((float) realW / contentW, (float) realH / contentH);
            realW = Math.round(contentW * zoom);
            realH = Math.round(contentH * zoom);
        }
        gameSurfaceView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                realW,
                realH,
                android.view.Gravity.CENTER));
    }

    /** Screen px of the SDL surface covered by the IME, or -1 if unknown. */
    public static volatile int gameImeBottom = -1;

    /** Below API 30, an invisible zero-width popup that resizes with the IME is used
     *  to measure how much of the surface the IME covers. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The probe is built at most once until onPause clears it; API 30 and above are excluded.
        if (hasFocus && gameImeProbe == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            View decor = getWindow().getDecorView();
            // A popup can only be shown against an attached window, which the decor view has only
            // once its token exists.
            if (decor.getWindowToken() != null) {
                View probe = new View(this);
                android.widget.PopupWindow popup = new android.widget.PopupWindow(
                        probe, 0, ViewGroup.LayoutParams.MATCH_PARENT);
                popup.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                popup.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NEEDED);
                popup.setTouchable(false);
                popup.setFocusable(false);
                probe.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    // Falls back to the decor view before the SDL surface exists.
                    View surface = mSurface != null ? mSurface : decor;
                    int[] loc = new int[2];
                    surface.getLocationOnScreen(loc);
                    android.graphics.Rect vis = new android.graphics.Rect();
                    probe.getWindowVisibleDisplayFrame(vis);
                    // For example, with the surface top at 0, height 2000 and visible bottom 1200,
                    // 800 px are covered; when the IME is hidden, the difference is clamped to 0.
                    gameImeBottom = Math.max(0, loc[1] + surface.getHeight() - vis.bottom);
                });
                popup.showAtLocation(decor, android.view.Gravity.NO_GRAVITY, 0, 0);
                gameImeProbe = popup;
            }
        }
    }

    @Override
    protected void onPause() {
        if (gameImeProbe != null) {
            gameImeProbe.dismiss();
        }
        // Cleared so the next focus gain builds a new probe; gameImeBottom keeps its last value.
        gameImeProbe = null;
        super.onPause();
    }
}
