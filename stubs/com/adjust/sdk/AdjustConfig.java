// Stand-in for com.adjust.sdk.AdjustConfig (Adjust analytics SDK): the app token, environment and
// app secret given to Adjust.onCreate, kept as they are (nothing is sent anywhere).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    long[] appSecret;

    /**
     * This stub does not keep the context, unlike the Adjust SDK, whose config holds it.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[] {secretId, info1, info2, info3, info4};
    }
}
