// Stand-in for androidx.appcompat.view.ActionMode (AndroidX AppCompat): the type and its Callback,
// which BasePortalActivity only names in its AppCompatCallback methods.
package androidx.appcompat.view;

public abstract class ActionMode {
    /**
     * This stub's Callback declares no methods, unlike AppCompat's, which declares the create,
     * prepare, item-click and destroy callbacks.
     */
    public interface Callback {
    }
}
