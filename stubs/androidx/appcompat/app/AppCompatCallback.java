// Stand-in for androidx.appcompat.app.AppCompatCallback (AndroidX AppCompat, an AAR with its own
// resources that this build does not use): the three action-mode callbacks BasePortalActivity
// implements.
package androidx.appcompat.app;

import androidx.appcompat.view.ActionMode;

public interface AppCompatCallback {
    void onSupportActionModeStarted(ActionMode mode);

    void onSupportActionModeFinished(ActionMode mode);

    ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback);
}
