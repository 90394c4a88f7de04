/*
 * Obtains and remembers write access to a removable storage volume through the Storage Access
 * Framework, as static state tied to one Activity. Initialize must run first.
 * requestExternalStorageAccess shows an instruction dialog only when no stored tree URI is still
 * usable, and that dialog's OK button launches the system folder picker. The host must forward its
 * onActivityResult here. A picked volume root is then granted persistently and added to a
 * comma-separated list in SharedPreferences, while any other folder brings up a retry dialog.
 * getPermittedUri later scans that list for the first URI that still has a persisted read/write
 * grant and can be queried.
 */
package net.zaldetix.snwLibs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class snwExternalStorageManager
{
    /**
     * Notified when the user backs out: the Cancel button of either dialog, a cancel of the
     * dialog, or a non-OK result from the folder picker.
     */
    public interface ICancelCallback
    {
        void onCancel();
    }

    // accessDialogListener
    private static snwLibsDialogFragment.OnClickListener accessDialogListener = new snwLibsDialogFragment.OnClickListener()
    {
        // Starts the system folder picker. Its result arrives in the host's onActivityResult,
        // which must pass it to this class's onActivityResult so it is matched against the same
        // request code.
        @Override
        public void onPositiveClick(String _dialogTag)
        {
            // open dialog of access request
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, accessRequestCode);

            // The image dialog's buttons do not close it themselves, so it is removed here by its
            // tag.
            dismissDialog();
        }

        @Override
        public void onNegativeClick(String _dialogTag)
        {
            if (cancelCallback != null)
            {
                cancelCallback.onCancel();
            }

            dismissDialog();
        }

        // A cancel has already closed the dialog, so only the callback is run here.
        @Override
        public void onCancel2(String _dialogTag)
        {
            if (cancelCallback != null)
            {
                cancelCallback.onCancel();
            }
        }

        @Override
        public void onDismiss2(String _dialogTag)
        {
            // nothing
        }
    };

    // retryDialogListener
    private static snwLibsDialogFragment.OnClickListener retryDialogListener = new snwLibsDialogFragment.OnClickListener()
    {
        // Behaves exactly like accessDialogListener and is attached to the dialog shown after a
        // non-root folder was picked; OK reopens the folder picker.
        @Override
        public void onPositiveClick(String _dialogTag)
        {
            // open dialog of access request
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, accessRequestCode);

            dismissDialog();
        }

        @Override
        public void onNegativeClick(String _dialogTag)
        {
            if (cancelCallback != null)
            {
                cancelCallback.onCancel();
            }

            dismissDialog();
        }

        @Override
        public void onCancel2(String _dialogTag)
        {
            if (cancelCallback != null)
            {
                cancelCallback.onCancel();
            }
        }

        @Override
        public void onDismiss2(String _dialogTag)
        {
            // nothing
        }
    };

    // access request code
    private static int accessRequestCode = 32768;

    // Parent activity
    private static Activity activity = null;

    // Cancel callback
    private static ICancelCallback cancelCallback = null;

    /**
     * Initialize snwExternalStorageManager
     *
     * @param _activity Parent activity
     */
    public static void Initialize(Activity _activity)
    {
        // Every public entry point returns early while this is null, so Initialize must precede
        // them.
        activity = _activity;

        // Resets any code set earlier, so setAccessPermissionActivityRequestCode takes effect only
        // when called after Initialize.
        accessRequestCode = 32768;

        cancelCallback = null;
    }

    /**
     * Terminate snwExternalStorageManager
     */
    public static void Terminate()
    {
        // Only the activity is cleared; the callback and request code remain until the next
        // Initialize.
        activity = null;
    }

    /**
     * Looks up the fragment by the same tag showAccessDialog uses; if none is attached, nothing
     * happens.
     */
    private static void dismissDialog()
    {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("ExternalStorageManager");
        if (fragment != null && fragment.isAdded() && fragment instanceof snwLibsDialogFragment)
        {
            ((snwLibsDialogFragment)fragment).dismiss();
        }
    }

    /**
     * Returns the first stored tree URI, in stored order, that still has a persisted read and
     * write grant and whose children can be queried. Returns null when the list is empty or no
     * entry qualifies.
     */
    @TargetApi(21)
    private static Uri findPermittedUri()
    {
        // permittedUriArrayを取得する
        List<String> permittedUriArray = loadPermittedUriList();
        if (permittedUriArray == null)
        {
            return null;
        }

        // permittedUriArrayをループして、アクセスできるUriを見る
        for (String uriString : permittedUriArray)
        {
            Uri uri = Uri.parse(uriString);

            // 解放されていた場合は次のuriへ行く
            if (!hasPersistedPermission(uri))
            {
                // Entries without a current grant are skipped but stay in the stored list.
                continue;
            }

            // Lists the tree root's children only to confirm that the provider still serves this
            // URI.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            Cursor c = activity.getContentResolver().query(childrenUri, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID, }, null, null, null);
            // A null cursor means the provider could not serve the tree, so the next entry is
            // tried.
            if (c != null)
            {
                // アクセスできたので、このuriを返す
                c.close();
                return uri;
            }
        }

        // アクセスできるuriは見つからなかった
        return null;
    }

    /**
     * Reads the list written by savePermittedUriList and splits it on commas; an empty or absent
     * value gives null rather than an empty list. Example: "a,b" gives [a, b].
     */
    private static List<String> loadPermittedUriList()
    {
        SharedPreferences prefs = activity.getSharedPreferences("ExternalStrageInfo", Activity.MODE_PRIVATE);

        String arrayString = prefs.getString("PermittedUriArray", "");

        if (arrayString.length() != 0)
        {
            // Wrapped in an ArrayList because Arrays.asList is fixed-size and onActivityResult
            // adds to the result.
            return new ArrayList<String>(Arrays.asList(arrayString.split(",")));
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the permitted uri
     *
     * @return permitted uri. if the uri is null, You have to requestExternalStorageAccess()
     */
    public static Uri getPermittedUri()
    {
        if (activity == null)
        {
            return null;
        }

        return findPermittedUri();
    }

    /**
     * getExternalFilesDirs returns one entry per shared storage volume, with index 0 the primary
     * one, and an entry is null when its volume is unavailable. A usable second entry is therefore
     * taken to mean that a secondary volume is present.
     */
    @TargetApi(19)
    private static boolean hasSecondaryStorage()
    {
        File[] externalFilesDirs = activity.getExternalFilesDirs(null);
        return externalFilesDirs.length >= 2 && externalFilesDirs[1] != null && externalFilesDirs[1].getAbsolutePath().length() > 0;
    }

    /**
     * True only for a tree URI naming a whole non-primary volume, meaning its last path segment
     * ends at its first colon. Example: "XXXX-XXXX:" cut after the colon equals itself, so true;
     * "XXXX-XXXX:Music" cuts to "XXXX-XXXX:", which differs, so false. A segment with no colon is
     * compared with the empty string.
     */
    @TargetApi(21)
    private static boolean isVolumeRootUri(Uri uri)
    {
        // Primary(Internal) storageの場合はこの形式になる → content://com.android.externalstorage.documents/tree/primary%3A
        if (Uri.decode(uri.toString()).contains("primary:"))
        {
            // Any pick on the primary volume is refused, whatever folder was chosen.
            return false;
        }

        String lastPathSegment = uri.getLastPathSegment();

        return lastPathSegment.equals(lastPathSegment.substring(0, (lastPathSegment.indexOf(":") + 1)));
    }

    /**
     * Whether external storage supports
     *
     * @return true: external storage supported, false: not supported
     */
    public static boolean isExternalStorageEnabled()
    {
        if (activity ==null)
        {
            return false;
        }

        return hasSecondaryStorage();
    }

    /**
     * Scans the app's persisted grants for an exact URI match that holds both read and write; a
     * read-only grant does not count.
     */
    @TargetApi(21)
    private static boolean hasPersistedPermission(Uri uri)
    {
        if (uri != null)
        {
            List<UriPermission> permittedUris = activity.getContentResolver().getPersistedUriPermissions();

            if (permittedUris != null && permittedUris.size() > 0)
            {
                UriPermission uriPermission;
                int count = permittedUris.size();
                for (int i = 0; i < count; i++)
                {
                    uriPermission = permittedUris.get(i);
                    if (uri.equals(uriPermission.getUri()) && uriPermission.isReadPermission() && uriPermission.isWritePermission())
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Request API access
     * This method will to notice necessity of authority for external storage
     */
    public static void requestExternalStorageAccess(ICancelCallback cb)
    {
        if (activity == null)
        {
            return;
        }

        // Stored before the check, so the callback is replaced even when a usable URI exists and
        // no dialog appears.
        cancelCallback = cb;

        // 許可されたuriが無ければアクセス許可要求を出す
        // 許可されたuriがあれば何もしない
        if (getPermittedUri() == null)
        {
            showAccessDialog(1);
        }
    }

    /**
     * Joins the entries with commas and drops the final one. The only caller passes a list that
     * has just gained an entry, so it is never empty here. Example: [a, b] becomes "a,b," and then
     * "a,b".
     */
    private static void savePermittedUriList(List<String> uriArray)
    {
        // List<String> を "/a/b/c,/a/b/c" の形式にする
        String arrayString = "";
        for (String uriString : uriArray)
        {
            arrayString += uriString + ",";
        }

        // 末尾の","を取る
        arrayString = arrayString.substring(0, (arrayString.length() - 1));

        SharedPreferences prefs = activity.getSharedPreferences("ExternalStrageInfo", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PermittedUriArray", arrayString);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for the next loadPermittedUriList.
        editor.apply();
    }

    /**
     * kind 1 is the first request and kind 2 the retry after a non-root pick; other values show
     * nothing. A dialog already attached under the tag prevents a second one.
     */
    @TargetApi(21)
    private static void showAccessDialog(int kind)
    {
        if ((kind == 1 || kind == 2) && activity.getFragmentManager().findFragmentByTag("ExternalStorageManager") == null)
        {
            // The image variant places the bundled instruction picture between the message and the
            // buttons.
            snwLibsDialogFragment dlg = snwLibsDialogFragment.newImageInstance(R.drawable.storage_permit);

            switch (kind)
            {
                case 1:
                    dlg.setTitle("アクセス許可が必要です");
                    dlg.setMessage("SDカードのデータを使用するため以下の手順でSDカードのルートディレクトリを指定して下さい");
                    dlg.setPositiveText("OK");
                    dlg.setNegativeText("Cancel");
                    dlg.setCallback(accessDialogListener);
                    // Back presses and outside taps are disabled, so the user can leave only
                    // through OK or Cancel.
                    dlg.setCancelable(false);
                    break;

                case 2:
                    dlg.setTitle("ディレクトリ選択エラー");
                    dlg.setMessage("選択されたディレクトリがSDカードのルートディレクトリではありません。再度選択しますか？");
                    dlg.setPositiveText("OK");
                    dlg.setNegativeText("Cancel");
                    dlg.setCallback(retryDialogListener);
                    dlg.setCancelable(false);
                    break;
            }

            dlg.show(activity.getFragmentManager(), "ExternalStorageManager");
        }
    }

    /**
     * Keeps the picker's grant across restarts; without it, hasPersistedPermission would later
     * reject this URI.
     */
    @TargetApi(21)
    private static void persistUriPermission(Uri uri)
    {
        activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     *  Apply the result of startActivityForResult
     *
     *  Please call this method in your onActivityResult()
     *
     * @param requestCode the requestCode to identify the activity action
     * @param resultCode 0: canceled, -1: ok
     * @param data result data
     * @return true:processed, false: not processed
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (activity == null)
        {
            return false;
        }

        // Returns false for any other request code so the host can handle its own results.
        if (requestCode == accessRequestCode)
        {
            // Any result other than RESULT_OK is handled as a cancel.
            if (resultCode == Activity.RESULT_OK)
            {
                // On RESULT_OK the chosen tree URI is in data; picks that are not a volume root
                // are not stored.
                if (isVolumeRootUri(data.getData()))
                {
                    // 権限付与を永続化する
                    persistUriPermission(data.getData());

                    List<String> permittedUriList = loadPermittedUriList();
                    if (permittedUriList == null)
                    {
                        permittedUriList = new ArrayList<String>();
                    }

                    // permittedUriListに追加
                    permittedUriList.add(data.getData().toString());

                    // 重複したのがあったら、削除する
                    HashSet<String> permittedHashArray = new HashSet<String>(permittedUriList);
                    // Removes a duplicate when the same volume is picked twice. HashSet does not
                    // keep insertion order, so the stored order, which findPermittedUri scans from
                    // the front, follows the set's iteration order.
                    permittedUriList = new ArrayList<String>(permittedHashArray);

                    // 保存
                    savePermittedUriList(permittedUriList);

                    return true;
                }
                else
                {
                    // ルートディレクトリではなかったのでユーザにもう一度選択してもらう
                    showAccessDialog(2);

                    // The result still counts as handled; OK in the retry dialog reopens the
                    // picker.
                    return true;
                }
            }
            else
            {
                // キャンセルが押下された
                if (cancelCallback != null)
                {
                    cancelCallback.onCancel();
                }

                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Set requestCode for access permission
     *
     * @param _accessRequestCode unique request code
     */
    public static void setAccessPermissionActivityRequestCode(int _accessRequestCode)
    {
        // Both the launch in the dialog listeners and the match in onActivityResult read this
        // field, so a change made while the picker is open leaves that picker's result unmatched.
        accessRequestCode = _accessRequestCode;
    }
}
