// Stand-in for androidx.appcompat.widget.SwitchCompat (AndroidX AppCompat, which needs its own
// resources and theme): a working switch on the platform's android.widget.Switch, so layouts that
// name this class inflate, and setChecked/isChecked/setOnClickListener work as on a Switch.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {
    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
