package net.dalrivik.portal.logic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.dalrivik.portal.R;

/**
 * Linear Layout with flexible height by ratio.
 */
public class DynamicHeightLinearLayout extends LinearLayout {
  /**
   * Height as a multiple of the measured width; never negative after construction.
   */
  private float heightRatio;

  public DynamicHeightLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DynamicHeightLinearLayout, 0, 0);

    try {
      heightRatio = a.getFloat(R.styleable.DynamicHeightLinearLayout_heightRatio, 0.0f);
    } finally {
      a.recycle();
    }

    // Negative ratios are clamped to 0, which yields a zero-height layout.
    if (heightRatio < 0)
      heightRatio = 0.0f;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width : size given by the width spec.
    int width = MeasureSpec.getSize(widthMeasureSpec);

    // Height : width * heightRatio
    int height = (int) (width * heightRatio);

    // For example, width 400 and ratio 0.75 give height 300; the int cast drops any fraction.
    setMeasuredDimension(width, height);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);

    // Children are measured against the derived height, which is exact whatever the parent's
    // height mode; the width keeps the parent's mode.
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }
}
