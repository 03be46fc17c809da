/*
 * Measures AspectRatioImageView instances built from attribute sets and given a 200x100 drawable,
 * so the ratio is 2:1, under various measure specs and ancestor layouts. Each size is compared as
 * a "WxH" string. The tests cover each aspect-ratio mode, the cap taken from the nearest ancestor
 * with a given id and a width ratio, and the cases where that cap is skipped.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The plain activity supplies the context and the window that the ancestor tests attach their
     * views to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Inflates the view from XML attributes (pairs of attr id and value) with a 200x100 drawable.
    private AspectRatioImageView view(Object... attrs) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // The attrs arrive in pairs: an Integer attr id, then its String value.
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        }
        AspectRatioImageView v = new AspectRatioImageView(activity, builder.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    private static String measure(View v, int wSpec, int hSpec) {
        v.measure(wSpec, hSpec);
        // Returning both dimensions in one string lets a single assertion check width and height
        // together.
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void eachModeSizesFromTheDrawableRatio() {
        // height from width, padding counted: 300 - 20 = 280 wide gives 140 + 20 high
        AspectRatioImageView v = view(R.attr.aspectRatioMode, "heightFromWidth");
        v.setPadding(10, 10, 10, 10);
        assertEquals("300x160", measure(v, exactly(300), atMost(1000)));

        v = view(R.attr.aspectRatioMode, "widthFromHeight");
        // An exact height of 100 gives a width of 200 from the 2:1 ratio, well inside the 1000
        // at-most width.
        assertEquals("200x100", measure(v, atMost(1000), exactly(100)));

        // both: the image fits the 300x300 box
        v = view(R.attr.aspectRatioMode, "heightFromWidth|widthFromHeight");
        // The width limits the size: 300 wide gives 150 high, which fits inside 300; the other
        // way, 300 high would need 600 wide.
        assertEquals("300x150", measure(v, exactly(300), exactly(300)));

        // no mode: plain ImageView measuring
        v = view();
        // With no mode, both exact specs are taken as given, ignoring the ratio.
        assertEquals("300x300", measure(v, exactly(300), exactly(300)));
    }

    @Test
    public void nearestMatchingAncestorCapsTheBox() {
        AspectRatioImageView v = view(R.attr.aspectRatioMode, "heightFromWidth|widthFromHeight",
                R.attr.ancestorId, "@android:id/widget_frame",
                R.attr.ancestorWidthRatio, "0.5");
        v.setPadding(10, 10, 10, 10);
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.widget_frame);
        FrameLayout inner = new FrameLayout(activity);
        // Both outer and inner carry widget_frame, and the walk up from the view stops at the
        // first match, which is inner.
        inner.setId(android.R.id.widget_frame);
        FrameLayout between = new FrameLayout(activity);
        outer.addView(inner, new LayoutParams(400, 1000));
        // between is 1000 wide, wider than inner, so the 400 cap can only come from the id match
        // and not from the direct parent.
        inner.addView(between, new LayoutParams(1000, 1000));
        between.addView(v);
        activity.setContentView(outer, new LayoutParams(1000, 1000));

        // inner (the nearest) is 400 x 1000: width cap 400 * 0.5 - 20 = 180 gives 180x90 + padding
        assertEquals("200x110", measure(v, atMost(1000), atMost(1000)));

        // a MATCH_PARENT ancestor caps by its last measured size
        inner.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // inner has last measured 600 wide: 600 * 0.5 - 20 = 280 of content width gives 280x140,
        // which is 300x160 with padding.
        inner.measure(exactly(600), exactly(1000));
        assertEquals("300x160", measure(v, atMost(1000), atMost(1000)));
    }

    @Test
    public void capIsSkippedWhenRatiosAreOneOrTheAncestorIsMissing() {
        AspectRatioImageView v = view(R.attr.aspectRatioMode, "heightFromWidth|widthFromHeight",
                R.attr.ancestorId, "@android:id/widget_frame");
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.widget_frame);
        parent.addView(v);
        activity.setContentView(parent, new LayoutParams(100, 100));
        // No width ratio is given, so no cap applies: the full 400 at-most width gives 400x200
        // even though the matching parent is only 100x100.
        assertEquals("400x200", measure(v, atMost(400), atMost(1000)));

        // the walk passes the window's root without finding the id
        v = view(R.attr.aspectRatioMode, "heightFromWidth|widthFromHeight",
                R.attr.ancestorId, "@android:id/list",
                R.attr.ancestorWidthRatio, "0.5");
        // setContentView places v under the window's content frame, where no ancestor has
        // @android:id/list, so the 0.5 ratio is never applied.
        activity.setContentView(v);
        assertEquals("400x200", measure(v, atMost(400), atMost(1000)));
    }
}
