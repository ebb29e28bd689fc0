/*
 * Measures AspectRatioImageView under Robolectric with a 200 x 100 drawable and 16 px padding on
 * each side, so 32 px of every dimension is padding. Each test feeds MeasureSpecs to views built
 * from XML attributes and checks the measured size. Together the tests cover sizing from the
 * width, from the height, fitting inside both, and an upper bound taken from a named ancestor
 * scaled by widthRatio.
 */
package com.welvivik.karam.androapp2020;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view made from XML attributes, showing a 200 x 100 drawable, padded 16 on every side. */
    private AspectRatioImageView view(String sizeFrom, String widthRatio) {
        // sizeFrom takes the attribute's flag names, so "width|height" sets both flags.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.sizeFrom, sizeFrom);

        // Only the capped cases name an ancestor (the recycler id) and a ratio; the others carry
        // neither attribute.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }

        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    /**
     * The width is exact and the height only an upper bound, so the view chooses its own height.
     */
    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    /** Job 25: sized from the width, the height follows the drawable's ratio. */
    @Test
    public void sizesItsHeightFromTheWidth() {
        // 300 minus 32 padding leaves 268 of content width; at the drawable's 2:1 ratio that gives
        // 134 of content height, plus 32 padding.
        int[] size = measure(view("width", null), 300, 1000);
        assertEquals(300, size[0]);
        assertEquals(134 + 32, size[1]);
    }

    @Test
    public void sizesFromTheHeightOrFitsInBoth() {
        AspectRatioImageView byHeight = view("height", null);
        // An exact height of 132 leaves 100 of content height, which gives 200 of content width;
        // the 1000 AT_MOST width does not limit it.
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(132, View.MeasureSpec.EXACTLY));
        assertEquals(200 + 32, byHeight.getMeasuredWidth());
        assertEquals(132, byHeight.getMeasuredHeight());

        // Content may be at most 268 x 100. Width alone would need 134 of height, so the height
        // limit wins and the result is 200 x 100 of content.
        int[] both = measure(view("width|height", null), 300, 132);
        assertEquals(200 + 32, both[0]);
        assertEquals(100 + 32, both[1]);
    }

    @Test
    public void isCappedByTheScaledAncestorItNames() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is 400 wide, and 0.5 of that caps the view at 200. Less 32 padding, that
        // leaves 168 x 84 of content, below the 300 the spec offers.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView capped = view("width", "0.5");
        ancestor.addView(capped);
        int[] size = measure(capped, 300, 1000);
        assertEquals(168 + 32, size[0]);
        assertEquals(84 + 32, size[1]);

        // This parent lacks the id, so there is no cap and the 134 height from the width-only case
        // returns. It stays the same after the parent is attached to an activity's window, so a
        // view higher up in the window does not count as the named ancestor.
        FrameLayout other = new FrameLayout(activity);
        other.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView unnamed = view("width", "0.5");
        other.addView(unnamed);
        assertEquals(134 + 32, measure(unnamed, 300, 1000)[1]);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(other);
        assertEquals(134 + 32, measure(unnamed, 300, 1000)[1]);
    }
}
