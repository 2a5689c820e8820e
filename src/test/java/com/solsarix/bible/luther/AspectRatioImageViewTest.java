/*
 * Checks that AspectRatioImageView sizes itself from the 2:1 shape of its drawable along the sides
 * named by its adjust attribute, and that relativeTo with width and height ratios bounds it by an
 * ancestor's size. Each case goes through measure, which builds a fresh ancestor, view and
 * drawable, so no case carries state into the next.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Measures a view whose 200x100 drawable follows the given attributes; returns "WxH". */
	private String measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
		FrameLayout ancestor = new FrameLayout(this.activity);
		// The id is the one that relativeTo names in fitsTheRatiosOfTheAncestor, and the layout
		// params give the 400x400 size the ratios are taken of.
		ancestor.setId(R.id.contentAdLayout);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(this.activity, attrs.build());
		ancestor.addView(view);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static AttributeSetBuilder adjust(String sides) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, sides);
	}

	@Test
	public void sizesItselfFromItsDrawable() {
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		// Width is fixed at 300, so the height follows the 2:1 drawable: 300 / 2 = 150, which the
		// at-most 300 allows.
		assertEquals("300x150", measure(adjust("width"), exactly300, atMost300));
		// Height is fixed at 300, so the width follows it: 300 * 2 = 600, which the at-most 1000
		// allows.
		assertEquals("600x300", measure(adjust("height"), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly300));
		assertEquals("300x150", measure(adjust("width|height"), atMost300, atMost300));
	}

	@Test
	public void fitsTheRatiosOfTheAncestor() {
		AttributeSetBuilder attrs = adjust("width|height").addAttribute(R.attr.relativeTo, "@id/contentAdLayout")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25");
		int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		// Of the 400x400 ancestor the ratios leave 200x100.
		assertEquals("200x100", measure(attrs, atMost300, atMost300));
	}
}
