/*
 * A DialogFragment that keeps its whole setup in its arguments Bundle: icon, title, message,
 * button texts, cancelable flag, image and callback. The setters must therefore run on an instance
 * from newInstance or newImageInstance before show. onCreateDialog reads that Bundle and builds
 * either a custom image layout or a plain AlertDialog. Button presses, cancels and dismissals are
 * forwarded to a Serializable OnClickListener kept in the same Bundle, and each call carries the
 * fragment's tag. An empty string in the Bundle leaves the matching title, message or button text
 * unset.
 */
package net.zaldetix.snwLibs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Implements DialogInterface.OnClickListener so that the AlertDialog buttons built in
 * createTextDialog report back through onClick.
 */
public class snwLibsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    /**
     * コールバックインターフェース
     */
    public interface OnClickListener extends Serializable
    {
        /**
         * Called from onCancel after the dialog is cancelled, for example by back or an outside
         * tap when it is cancelable.
         */
        public void onCancel2(String _dialogTag);

        /**
         * Called from onDismiss on every dismissal, including those that follow a cancel or a
         * button press.
         */
        public void onDismiss2(String _dialogTag);

        /**
         * Fired by the negative button in both the image and the text layouts.
         */
        public void onNegativeClick(String _dialogTag);

        public void onPositiveClick(String _dialogTag);
    }

    /**
     * Builds a vertical layout whose children share height by weight: message 0.2, image 0.68 and
     * button bar 0.12, which sum to the weightSum of 1.0. Each child has a height of 0, so the
     * weights alone decide the split.
     */
    private Dialog createImageDialog(int _imageResId)
    {
        // メイン画面
        LinearLayout mainView = new LinearLayout(getActivity());
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainView.setWeightSum(1.0f);

        // メッセージ表示部
        TextView messageView = new TextView(getActivity());

        // メッセージがある時だけ表示させる
        String _msg = getArguments().getString("SNWLIBS_DIALOG_MESSAGE");
        // The empty-string default from newInstance leaves the message view blank but still takes
        // its 0.2 share of the height.
        if (!"".equals(_msg))
        {
            messageView.setText(_msg);
        }

        messageView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Holo_Medium);
        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        messageLayoutParams.weight = 0.2f;
        messageView.setLayoutParams(messageLayoutParams);

        // add message view
        mainView.addView(messageView);

        // イメージ表示部
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        imageLayoutParams.weight = 0.68f;
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setImageResource(_imageResId);

        // add image view
        mainView.addView(imageView);

        // 下側のボタンエリア
        LinearLayout buttonAreaView = new LinearLayout(getActivity());
        buttonAreaView.setOrientation(LinearLayout.HORIZONTAL);
        buttonAreaView.setBackgroundColor(Color.parseColor("#a9a9a9"));
        LinearLayout.LayoutParams buttonAreaLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        buttonAreaLayout.weight = 0.12f;
        buttonAreaView.setLayoutParams(buttonAreaLayout);
        buttonAreaView.setWeightSum(1.0f);

        // add button area
        mainView.addView(buttonAreaView);

        // Positiveボタン表示部
        Button positiveButtonView = new Button(getActivity());

        // ポジティブテキストがある場合だけ表示する
        String _positiveText = getArguments().getString("SNWLIBS_DIALOG_POSITIVE_TEXT");
        // Unlike the AlertDialog path, both buttons are always added; empty text only leaves the
        // label blank.
        if (!"".equals(_positiveText))
        {
            positiveButtonView.setText(_positiveText);
        }

        LinearLayout.LayoutParams positiveLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        positiveLayout.weight = 0.5f;
        positiveButtonView.setLayoutParams(positiveLayout);
        positiveButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback is read from the arguments at click time. This handler does not
                // dismiss the dialog, so closing it is left to the callback.
                OnClickListener _cb = getCallback();
                if (_cb != null)
                {
                    _cb.onPositiveClick(getDialogTag());
                }
            }
        });

        // add positive button
        buttonAreaView.addView(positiveButtonView);

        // Negativeボタン表示部
        Button negativeButtonView = new Button(getActivity());

        // ネガティブテキストがある場合だけ表示する
        String _negativeText = getArguments().getString("SNWLIBS_DIALOG_NEGATIVE_TEXT");
        if (!"".equals(_negativeText))
        {
            negativeButtonView.setText(_negativeText);
        }

        LinearLayout.LayoutParams negativeLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        negativeLayout.weight = 0.5f;
        negativeButtonView.setLayoutParams(negativeLayout);
        negativeButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnClickListener _cb = getCallback();
                if (_cb != null)
                {
                    _cb.onNegativeClick(getDialogTag());
                }
            }
        });

        // add negative button
        buttonAreaView.addView(negativeButtonView);

        // ダイアログ
        Dialog dialog = new Dialog(getActivity());
        int _iconResId = getArguments().getInt("SNWLIBS_DIALOG_ICON");
        // requestWindowFeature must run before setContentView further down, which is why the icon
        // is handled first.
        if (_iconResId != 0)
        {
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, _iconResId);
        }

        // タイトルがある時だけ表示する
        String _title = getArguments().getString("SNWLIBS_DIALOG_TITLE");
        if (!"".equals(_title))
        {
            dialog.setTitle(_title);
        }

        // One flag drives both cancel paths: back-button cancel through the fragment, and
        // outside-tap cancel on the dialog.
        setCancelable(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));

        dialog.setContentView(mainView);

        // Dialogのサイズをセットする
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // x軸に合わせる
        int requireX = (int)(point.x * 0.9f);
        // Width is 90% of the display width, and height is 1.5 times that width, regardless of
        // display height. Example: a display 1080 pixels wide gives 972 × 1458.
        int requireY = (int)(requireX * 1.5f);

        dialog.getWindow().setLayout(requireX, requireY);

        return dialog;
    }

    /**
     * Each non-empty value maps to one builder call. The buttons use this fragment as their
     * listener, so presses arrive in onClick, and AlertDialog closes itself after a button press.
     */
    private Dialog createTextDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int _iconResId = getArguments().getInt("SNWLIBS_DIALOG_ICON");
        if (_iconResId != 0)
        {
            builder.setIcon(_iconResId);
        }

        // タイトルがある時だけ表示する
        String _title = getArguments().getString("SNWLIBS_DIALOG_TITLE");
        if (!"".equals(_title))
        {
            builder.setTitle(_title);
        }

        // メッセージがある時だけ表示させる
        String _msg = getArguments().getString("SNWLIBS_DIALOG_MESSAGE");
        if (!"".equals(_msg))
        {
            builder.setMessage(_msg);
        }

        // ポジティブテキストがある場合だけ表示する
        String _positiveText = getArguments().getString("SNWLIBS_DIALOG_POSITIVE_TEXT");
        if (!"".equals(_positiveText))
        {
            builder.setPositiveButton(_positiveText, this);
        }

        // ネガティブテキストがある場合だけ表示する
        String _negativeText = getArguments().getString("SNWLIBS_DIALOG_NEGATIVE_TEXT");
        if (!"".equals(_negativeText))
        {
            builder.setNegativeButton(_negativeText, this);
        }

        // Goes through the overridden setCancelable, which writes the same value back into the
        // arguments.
        setCancelable(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));

        Dialog retDialog = builder.create();
        retDialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNWLIBS_DIALOG_CANCELABLE"));

        return retDialog;
    }

    /**
     * Callbacks never receive null: a fragment shown without a tag reports an empty string.
     */
    private String getDialogTag()
    {
        if (this.getTag() == null)
        {
            return "";
        }
        else
        {
            return this.getTag();
        }
    }

    /**
     * The Bundle holds the listener as a Serializable, hence the cast back; the result is null
     * when setCallback was never called or was given null.
     */
    private OnClickListener getCallback()
    {
        Serializable obj = getArguments().getSerializable("SNWLIBS_CALLBACK");
        if (obj != null)
        {
            return (OnClickListener)obj;
        }
        else
        {
            return null;
        }
    }

    /**
     * インスタンス生成
     *
     * @return snwLibsDialogFragmentインスタンス
     */
    public static snwLibsDialogFragment newInstance()
    {
        snwLibsDialogFragment fragment = new snwLibsDialogFragment();

        // Every key gets a neutral default so the create methods can read it without checks: icon
        // 0 means none, empty strings mean unset, and cancelable starts as true.
        Bundle args = new Bundle();
        args.putInt("SNWLIBS_DIALOG_ICON", 0);
        args.putString("SNWLIBS_DIALOG_TITLE", "");
        args.putString("SNWLIBS_DIALOG_MESSAGE", "");
        args.putString("SNWLIBS_DIALOG_POSITIVE_TEXT", "");
        args.putString("SNWLIBS_DIALOG_NEGATIVE_TEXT", "");
        args.putBoolean("SNWLIBS_DIALOG_CANCELABLE", true); // true: キャンセルできる、false: できない
        args.putSerializable("SNWLIBS_CALLBACK", null); // コールバック
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 画像表示のダイアログを生成する
     *
     * @param _resId 表示したい画像のリソースID
     * @return snwLibsDialogFragmentインスタンス
     */
    public static snwLibsDialogFragment newImageInstance(int _resId)
    {
        snwLibsDialogFragment fragment = newInstance();
        // A nonzero image id here is what makes onCreateDialog choose the image layout later.
        fragment.getArguments().putInt("SNWLIBS_IMAGERESID", _resId);
        return fragment;
    }

    /**
     * メッセージをセットする
     *
     * @param _msg メッセージ
     */
    public void setMessage(String _msg)
    {
        getArguments().putString("SNWLIBS_DIALOG_MESSAGE", _msg);
    }

    /**
     * ネガティブ表示をセットする
     *
     * @param _text ネガティブ表示ボタンをタップすると、コールバックメソッドのonNegativeClick()が呼ばれる
     */
    public void setNegativeText(String _text)
    {
        getArguments().putString("SNWLIBS_DIALOG_NEGATIVE_TEXT", _text);
    }

    /**
     * コールバック用のクラスをセットする<br>
     * snwLibsDialogFragment.OnClickListenerを継承
     *
     * @param _callback snwLibsDialogFragment.OnClickListener インスタンス
     */
    public void setCallback(OnClickListener _callback)
    {
        getArguments().putSerializable("SNWLIBS_CALLBACK", _callback);
    }

    /**
     * ポジティブ表示をセットする
     *
     * @param _text ポジティブ表示ボタンをタップすると、コールバックメソッドのonPositiveClick()が呼ばれる
     */
    public void setPositiveText(String _text)
    {
        getArguments().putString("SNWLIBS_DIALOG_POSITIVE_TEXT", _text);
    }

    /**
     * タイトルをセットする。
     *
     * @param _title タイトル
     */
    public void setTitle(String _title)
    {
        getArguments().putString("SNWLIBS_DIALOG_TITLE", _title);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // super.onCancel runs first; the listener is then told of the cancel, and onDismiss
        // reports the dismissal separately.
        super.onCancel(dialog);
        OnClickListener _cb = getCallback();
        if (_cb != null)
        {
            _cb.onCancel2(getDialogTag());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive and negative buttons are mapped; any other button id is ignored.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                OnClickListener _pcb = getCallback();
                if (_pcb != null)
                {
                    _pcb.onPositiveClick(getDialogTag());
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                OnClickListener _ncb = getCallback();
                if (_ncb != null)
                {
                    _ncb.onNegativeClick(getDialogTag());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getInt yields 0 when newImageInstance was not used, which selects the text dialog.
        int _imageResId = getArguments().getInt("SNWLIBS_IMAGERESID");
        if (_imageResId != 0)
        {
            return createImageDialog(_imageResId);
        }
        else
        {
            return createTextDialog();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs on every dismissal, so a listener also receives onDismiss2 after onCancel2 or after
        // a button that closed the dialog.
        super.onDismiss(dialog);
        OnClickListener _cb = getCallback();
        if (_cb != null)
        {
            _cb.onDismiss2(getDialogTag());
        }
    }

    /**
     * Stores the flag in the arguments for the create methods to read, and applies it to the
     * DialogFragment as well.
     */
    @Override
    public void setCancelable(boolean cancelable)
    {
        // Both create methods call this with the flag they just read, so this line rewrites the
        // same value.
        getArguments().putBoolean("SNWLIBS_DIALOG_CANCELABLE", cancelable);
        super.setCancelable(cancelable);
    }

}
