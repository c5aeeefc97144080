/*
 * Checks under Robolectric how two custom views behave when measured or detached.
 * AspectRatioImageView gets a 200 by 100 drawable, so it keeps a 2:1 ratio: given one side, it
 * works out the other, and a ratio of a named ancestor can cap it. DetachingRecyclerView is put
 * into the activity's content view and then taken out to see if its adapter is cleared.
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity
     * and content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The referenceView and widthRatio attributes are only added together, when referenceView is
     * not null. The 200 by 100 drawable fixes the 2:1 ratio that every assertion below relies on.
     */
    private AspectRatioImageView imageView(String adjust, String referenceView, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (referenceView != null)
            attrs.addAttribute(R.attr.referenceView, referenceView).addAttribute(R.attr.widthRatio, widthRatio);
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewDerivesTheOtherSideFromTheDrawable() {
        AspectRatioImageView byWidth = imageView("width", null, null);
        // Only the width is fixed, so the height is derived from it: 300 * 100 / 200 = 150.
        byWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height", null, null);
        // Only the height is fixed, so the width is derived from it: 120 * 200 / 100 = 240.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(120));
        assertEquals(240, byHeight.getMeasuredWidth());

        AspectRatioImageView fit = imageView("width|height", null, null);
        // Both sides are exact at 300, yet the view still keeps 2:1: it holds the width at 300 and
        // shrinks the height to 150.
        fit.measure(exactly(300), exactly(300));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        FrameLayout reference = new FrameLayout(activity);
        // This id is the one "@android:id/custom" names. The middle frame puts the reference two
        // levels up, so it is not the direct parent.
        reference.setId(android.R.id.custom);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        reference.addView(middle);
        AspectRatioImageView view = imageView("width", "@android:id/custom", "0.5");
        middle.addView(view);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 400 * 0.5 = 200 caps the 300 given, so the height is 100.
        assertEquals(100, view.getMeasuredHeight());

        // A reference view that is no ancestor caps nothing; the walk ends at the window's root.
        AspectRatioImageView unrelated = imageView("width", "@android:id/custom", "0.5");
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(unrelated);
        unrelated.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, unrelated.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps the row view.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override
            public int getItemCount() { return 1; }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        // While the list is attached, its adapter is still in place.
        assertNotNull(list.getAdapter());
        // Removing the list from its parent detaches it from the window, and after that the
        // adapter must be null.
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
