/*
 * Centres an activity's content inside a 480x800 area by padding a view. The padding of the first
 * view given to a constructor is saved once in static fields for the whole process. updatePadding
 * either adds half the root view's surplus size to that saved padding on each side or restores it
 * unchanged. applyPaddingAndRun applies this to the activity's content frame and then posts an
 * optional callback to that frame.
 */
package net.dalrivik.portal.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ContentPaddingHelper {
	static int paddingTop;
	static int paddingRight;
	static int paddingBottom;
	static int paddingLeft;
	/**
	 * Set by the first constructor call only; later helpers, for any view or activity, reuse that
	 * saved padding as their base.
	 */
	static boolean paddingSaved = false;
	
	Activity activity;
	View view;
	
	public ContentPaddingHelper(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
		if(!paddingSaved) {
			paddingSaved = true;
			paddingTop = view.getPaddingTop();
			paddingRight = view.getPaddingRight();
			paddingBottom = view.getPaddingBottom();
			paddingLeft = view.getPaddingLeft();
		}
	}


	public static void applyPaddingAndRun(boolean fullScale, Activity context, final Runnable callback) {
		FrameLayout frameLayout = (FrameLayout)context.findViewById(android.R.id.content);
		ContentPaddingHelper paddingHelper = new ContentPaddingHelper(context, frameLayout);
		paddingHelper.updatePadding(fullScale);
		if(callback != null) {
			// Posted rather than run directly, so the callback runs later from the frame's message
			// queue, after the padding change.
			frameLayout.post(callback);
		}
	}

	// Centers the content in a 480x800 area (800x480 in landscape) by extending the saved padding.
	public void updatePadding(boolean fullScale)
	{
		ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
		View rootView = decorView.getChildAt(0);
		
		Configuration config = activity.getResources().getConfiguration();
        int baseWidth = 480;
        int baseHeight = 800;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	baseWidth = 800;
        	baseHeight = 480; 
        }
        
        // Before the root view is laid out these are 0, and the max(..., 0) below then adds no
        // extra padding.
        int realWidth = rootView.getWidth();
        int realHeight = rootView.getHeight();

        if(fullScale) {
            // Portrait with a 1080x1920 root: left and right each get (1080-480)/2 = 300 extra,
            // and top and bottom get (1920-800)/2 = 560; a root smaller than the base adds 0.
            this.view.setPadding(paddingLeft + (Math.max(realWidth - baseWidth, 0) / 2), paddingTop + (Math.max(realHeight - baseHeight, 0) / 2), paddingRight + (Math.max(realWidth - baseWidth, 0) / 2), paddingBottom + (Math.max(realHeight - baseHeight, 0) / 2));
		} else {
            this.view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
    }
}
