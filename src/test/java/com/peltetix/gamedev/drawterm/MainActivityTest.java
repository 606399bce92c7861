/*
 * Robolectric tests for `MainActivity` as started by `Launch.start()`. They cover library load
 * order and content view, back handling, fold reports, the presentation display list, moving the
 * game surface to an external display, and the IME probe below API 30. Display and layout changes
 * are injected through `ShadowDisplayManager` and the layout publisher rule. Counters are checked
 * as serials relative to a value read first, since startup may already have advanced them.
 */
package com.peltetix.gamedev.drawterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static androidx.window.testing.layout.DisplayFeatureTesting.createFoldingFeature;
import static androidx.window.testing.layout.WindowLayoutInfoTesting.createWindowLayoutInfo;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.window.layout.FoldingFeature;
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLSurface;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaces the window layout stream so that `overrideWindowLayoutInfo` delivers folding
     * features to the running activity.
     */
    @Rule public final WindowLayoutInfoPublisherRule folds = new WindowLayoutInfoPublisherRule();

    /**
     * Runs everything queued on the main looper; the tests call it after each display change or
     * `gameShowOnDisplay` call so that posted work has happened before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start_loadsLibrariesInOrderAndShowsSurfaceWithoutFocusHighlight() throws Exception {
        MainActivity activity = (MainActivity) Launch.start().get();
        assertEquals(Arrays.asList("SDL3", "drawterm_bridge", "main"), activity.loadedLibraries);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SDLSurface);
        assertFalse(content.getDefaultFocusHighlightEnabled());
        assertEquals(-1, MainActivity.gameImeBottom);   // no IME probe on API 30 and up
    }

    @Test
    public void back_deliversOneBackDownThenUp() throws Exception {
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = (MainActivity) Launch.start().get();
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        // Keycode 4 is `KEYCODE_BACK`; one back callback must yield exactly one down followed by
        // one up, with no repeats.
        assertEquals(Arrays.asList("down 4", "up 4"), activity.nativeKeys);
    }

    @Test
    public void fold_reportsFirstFoldingFeatureOrZerosAndStopsAfterStop() throws Exception {
        ActivityController<?> app = Launch.start();
        MainActivity activity = (MainActivity) app.get();
        // The center and size arguments go to the testing library, and the test reads the
        // resulting bounds rather than computing them.
        FoldingFeature fold = createFoldingFeature(
                activity, -1, 20, FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.VERTICAL);
        folds.overrideWindowLayoutInfo(createWindowLayoutInfo(Collections.singletonList(fold)));
        Rect b = fold.getBounds();
        // The expected flag word for a half-opened vertical fold is bits 12, 13 and 14, that is
        // 4096 + 8192 + 16384 = 28672.
        int flags = (1 << 12) | (1 << 13) | (1 << 14);
        // The report is six ints: feature count, flags, then left, top, width and height of the
        // first feature's bounds.
        assertArrayEquals(new int[] { 1, flags, b.left, b.top, b.width(), b.height() },
                activity.gameFoldState());
        assertEquals(1, activity.gameFoldSerial());

        folds.overrideWindowLayoutInfo(createWindowLayoutInfo(Collections.emptyList()));
        // A layout with no folding feature reports six zeros, yet still advances the serial, here
        // to 2.
        assertArrayEquals(new int[6], activity.gameFoldState());
        assertEquals(2, activity.gameFoldSerial());

        // Once stopped, the activity no longer collects layouts, so a new fold leaves the serial
        // at 2.
        app.pause().stop();
        folds.overrideWindowLayoutInfo(createWindowLayoutInfo(Collections.singletonList(fold)));
        assertEquals(2, activity.gameFoldSerial());
    }

    @Test
    public void displays_listPresentationDisplaysAndCountChanges() throws Exception {
        MainActivity activity = (MainActivity) Launch.start().get();
        int serial = activity.gameDisplaySerial();
        // At mdpi one dp is one pixel, so this display is 1920 by 1080 px at 160 dpi.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-mdpi", Display.TYPE_EXTERNAL);
        idle();
        // Each presentation display appears as a group of four ints: id, width, height and density
        // dpi.
        assertArrayEquals(new int[] { id, 1920, 1080, 160 }, activity.gameDisplays());
        assertEquals(serial + 1, activity.gameDisplaySerial());
        ShadowDisplayManager.changeDisplay(id, "w1280dp-h720dp-hdpi");
        idle();
        // At hdpi 1280 by 720 dp is 1920 by 1080 px, so only the density changes, to 240.
        assertArrayEquals(new int[] { id, 1920, 1080, 240 }, activity.gameDisplays());
        ShadowDisplayManager.removeDisplay(id);
        idle();
        assertArrayEquals(new int[0], activity.gameDisplays());
        // Add, change and remove each advance the serial once, giving three in total.
        assertEquals(serial + 3, activity.gameDisplaySerial());
    }

    @Test
    public void showOnDisplay_fitsSurfaceAndFollowsItUntilBackOnMainScreen() throws Exception {
        MainActivity activity = (MainActivity) Launch.start().get();
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-mdpi", Display.TYPE_EXTERNAL);
        // The requested 640 by 480 surface is scaled to fill the display's height. The scale is
        // 1080 / 480 = 2.25, so the width is 640 × 2.25 = 1440.
        activity.gameShowOnDisplay(id, 640, 480);
        idle();
        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(id, presentation.getDisplay().getDisplayId());
        ViewGroup content = presentation.findViewById(android.R.id.content);
        SurfaceView view = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(1440, view.getLayoutParams().width);
        assertEquals(1080, view.getLayoutParams().height);

        Surface surface = new Surface(new SurfaceTexture(0));
        // Every `SurfaceHolder` method returns the same surface, so whichever accessor the
        // callback uses it gets that surface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> surface);
        int serial = activity.gameSurfaceSerial();
        // Calls each registered callback as the `SurfaceView` would when its surface appears,
        // which hands the presentation surface to the activity.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(surface, activity.gameSurface());
        assertEquals(serial + 1, activity.gameSurfaceSerial());

        // A zero size on the same display reuses the shown presentation, widens the view to the
        // full 1920 px and keeps the surface.
        activity.gameShowOnDisplay(id, 0, 0);
        idle();
        assertSame(presentation, ShadowDialog.getLatestDialog());
        assertEquals(1920, view.getLayoutParams().width);
        assertSame(surface, activity.gameSurface());

        // Removing the display dismisses the presentation and clears the game surface.
        ShadowDisplayManager.removeDisplay(id);
        idle();
        assertFalse(presentation.isShowing());
        assertNull(activity.gameSurface());
    }

    @Test
    public void showOnDisplay_zeroOrUnknownDisplayKeepsMainScreenAndDestroyDismisses() throws Exception {
        ActivityController<?> app = Launch.start();
        MainActivity activity = (MainActivity) app.get();
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-mdpi", Display.TYPE_EXTERNAL);
        activity.gameShowOnDisplay(id, 0, 0);
        idle();
        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        // Display 0 is the default display, so this returns to the main screen and dismisses the
        // presentation.
        activity.gameShowOnDisplay(0, 0, 0);
        idle();
        assertFalse(presentation.isShowing());
        int serial = activity.gameSurfaceSerial();
        // An unknown display id shows no new presentation, but still advances the surface serial
        // by one.
        activity.gameShowOnDisplay(id + 100, 640, 480);
        idle();
        assertSame(presentation, ShadowDialog.getLatestDialog());
        assertEquals(serial + 1, activity.gameSurfaceSerial());

        activity.gameShowOnDisplay(id, 0, 0);
        idle();
        presentation = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        // Destroy must dismiss a presentation that is still showing.
        app.pause().stop().destroy();
        assertFalse(presentation.isShowing());
        serial = activity.gameDisplaySerial();
        ShadowDisplayManager.removeDisplay(id);
        idle();
        // After destroy, removing a display no longer advances the serial, so the display listener
        // is no longer counting changes.
        assertEquals(serial, activity.gameDisplaySerial());
    }

    @Test
    @Config(sdk = 28)
    public void imeProbe_measuresCoveredBottomAndIsRebuiltAfterPause() throws Exception {
        ActivityController<?> app = Launch.start();
        MainActivity activity = (MainActivity) app.get();
        // Below API 30 startup shows a `PopupWindow` whose content view measures how much of the
        // bottom the IME covers.
        PopupWindow probe = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(probe.isShowing());
        idle();
        assertEquals(0, MainActivity.gameImeBottom);

        // The IME takes the bottom 200 px of the 470 px SDL surface out of the visible frame.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w320dp-h270dp");
        // The probe measures in its global layout listener, so the test triggers it by hand
        // instead of waiting for a layout pass.
        probe.getContentView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(200, MainActivity.gameImeBottom);

        app.pause();
        assertFalse(probe.isShowing());
        app.resume().windowFocusChanged(true);
        // Resume plus focus must build a fresh probe rather than reshow the one dismissed on
        // pause.
        assertNotSame(probe, shadowOf(activity.getApplication()).getLatestPopupWindow());
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
    }
}
