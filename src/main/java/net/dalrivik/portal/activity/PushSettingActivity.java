/*
 * Settings screen with one switch that turns push notifications on or off. The choice is stored
 * under receive_push in a private preferences file of the same name, and defaults to on. onCreate
 * only shows the stored value. The push library's receive handler is replaced only when the switch
 * is clicked. When enabled, an opened notification with a url extra loads that page in the web
 * activity, and one without a url falls back to the handler's default. When disabled, a
 * ConnectivityReceiver with a plain callback is installed instead.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ConnectivityReceiver;
import net.dalrivik.portal.model.Tuple;

public class PushSettingActivity extends BasePortalActivity {

    @Override
    protected List<Tuple> getInput() {
        return null;
    }

    @Override
    protected List<Tuple> getOutput() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_push);

        View relativeLayoutTag = findViewById(R.id.relativeLayoutTag);
        // Pads the header by the status bar height at the top and the navigation bar height at the
        // bottom, so its content stays clear of the system bars. The insets are returned
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(relativeLayoutTag,
                (view, insets) -> {
                    view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0,
                            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                    );
                    return insets;
                }
        );

        final SwitchCompat pushEnableButton = (SwitchCompat) findViewById(R.id.pushEnableButton);

        final SharedPreferences pref =  getSharedPreferences("receive_push", MODE_PRIVATE);
        boolean pushEnabled = pref.getBoolean("receive_push", true);
        pushEnableButton.setChecked(pushEnabled);
        pushEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               boolean checked = pushEnableButton.isChecked();
               // commit writes synchronously, so the new value is on disk before the handler is
               // replaced.
               pref.edit().putBoolean("receive_push", checked).commit();

               if (checked) {
                   GrowthPush.getInstance().setReceiveHandler(
                           new DefaultReceiveHandler(
                                   new BaseReceiveHandler.Callback() {
                                       @Override
                                       public void onOpen(Context context, Intent intent) {
                                           String url = intent.getExtras().getString("url");
                                           // Without a url, the notification is opened the way the
                                           // default handler opens it.
                                           if (url == null) {
                                               super.onOpen(context, intent);
                                               return;
                                           }
                                           Intent intent2 = makeIntentForWebActivity(url);
                                           // Asks the web activity to clear its current view
                                           // before loading the pushed page.
                                           intent2.putExtra("clear_view", true);
                                           startActivity(intent2);
                                       }
                                   }
                           )
                   );
               } else {
                   GrowthPush.getInstance().setReceiveHandler(
                           new ConnectivityReceiver(
                                   new BaseReceiveHandler.Callback()
                           )
                   );
               }
            }
        });

        View button = findViewById(R.id.ibtnBack);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // Closes only this screen. The stored setting is already saved at click time.
               PushSettingActivity.this.finish();
            }
        });
    }

    @Override
    protected void onInputValidateComplete(int resultCode) {
    }

    @Override
    protected void onOutputValidateComplete(int resultCode) {
    }
}
