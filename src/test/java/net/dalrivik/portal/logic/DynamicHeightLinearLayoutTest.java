/*
 * DynamicHeightLinearLayout sets its measured height to its width times the heightRatio attribute,
 * even when the parent only caps the height.
 */
package net.dalrivik.portal.logic;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.widget.TextView;

import net.dalrivik.portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicHeightLinearLayoutTest {

	@Test
	public void theHeightIsTheWidthTimesTheRatioInAWrapContentParent() {
		DynamicHeightLinearLayout layout = new DynamicHeightLinearLayout(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.heightRatio, "0.75").build());
		layout.addView(new TextView(RuntimeEnvironment.getApplication()));
		// The width is fixed at 400 and the height capped at 1000, so 400 × 0.75 gives 300, which
		// is under the cap.
		layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, layout.getMeasuredWidth());
		assertEquals(300, layout.getMeasuredHeight());
	}
}
