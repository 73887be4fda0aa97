/*
 * Checks the custom views used in the screens' layouts and the Glide configuration under
 * Robolectric. The now-playing title's marquee and the track list's adapter are checked on the
 * Audio72235 screen. The scrim layouts are checked in pixels before and after insets arrive, the
 * aspect-ratio image by measuring it under exact and at-most specs, and the texture-size layout by
 * drawing it once. The Glide module is read from the manifest and its options applied to a new
 * builder. Host is created per test because the screens load lists in the background.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** The custom views in the screens' layouts, and the Glide configuration. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void theNowPlayingTitleScrollsAndTheTrackListDropsItsAdapterWhenDetached() throws Exception {
        ActivityController<Audio72235> controller = Robolectric.buildActivity(Audio72235.class).setup();
        Activity activity = controller.get();
        TextView title = activity.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        // A marquee scrolls only in a focused view, so the title has to receive focus.
        assertTrue("a marquee runs only while focused", title.isFocused());

        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitUntil(() -> list.getAdapter() != null);
        // After the screen is destroyed, the list must no longer hold its adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void theDrawersScrimIsDrawnOverTheInsetsOnceTheWindowGivesThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Audio72235.class).setup().get();
        // The drawer list's parent is the frame layout from the real layout. The other two scrim
        // layouts are built directly with the scrim color attribute.
        ScrimInsetsFrameLayout frame = (ScrimInsetsFrameLayout) activity.findViewById(R.id.drawer_list).getParent();
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, scrim());
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, scrim());
        for (View view : new View[] { frame, linear, relative }) {
            view.layout(0, 0, 100, 200);
            // With no insets yet, the view skips drawing.
            assertTrue(view.willNotDraw());
            // A 20-pixel inset at the top and a 10-pixel inset at the bottom.
            Rect insets = new Rect(0, 20, 0, 10);
            // Each type is cast so that its own fitSystemWindows receives the insets.
            if (view instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
            } else if (view instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
            }
            // Once it has insets, the view draws so it can paint the scrim.
            assertFalse(view.willNotDraw());
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The pixel at y 5 lies in the 20-pixel top inset, and the one at y 100 lies in the
            // uncovered content.
            assertTrue("the scrim darkens the top inset", bitmap.getPixel(50, 5) != bitmap.getPixel(50, 100));
            // y 195 lies in the bottom inset (rows 190 to 199), so it gets the same scrim color as
            // the top.
            assertEquals(bitmap.getPixel(50, 5), bitmap.getPixel(50, 195));
        }
    }

    private static AttributeSet scrim() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#44000000").build();
    }

    @Test
    public void theArtworkKeepsItsRatioWithinTheCapOfItsReferenceView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width").build());
        // The drawable reports 200 by 100 pixels, a 2:1 ratio that the image must keep.
        ColorDrawable drawable = new ColorDrawable(Color.RED) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        image.setImageDrawable(drawable);
        // With adjustment by width and an exact width of 300, the height follows the ratio: 300 /
        // 2 = 150, which is within the 1000 limit.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());

        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height").build());
        both.setImageDrawable(drawable);
        // With both dimensions adjustable and each at most 400, the width fills 400 and the height
        // becomes 400 / 2 = 200.
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void theTextureSizeLayoutDrawsOnce() {
        Activity activity = Robolectric.buildActivity(Audio72235.class).setup().get();
        // The list's parent is the root layout.
        View root = ((View) activity.findViewById(R.id.recycler).getParent());
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        // The layout draws at first, and after one draw it sets willNotDraw so it is not drawn
        // again.
        assertFalse(root.willNotDraw());
        root.layout(0, 0, 100, 100);
        root.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(root.willNotDraw());
    }

    @Test
    public void glideReadsTheConfigurationFromTheManifestAndDecodesArgb8888() throws Exception {
        // ManifestParser reads the GlideModule entries declared in the manifest, and exactly one
        // is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The decode format is read from the builder's private field by reflection after the
        // module has applied its options.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
