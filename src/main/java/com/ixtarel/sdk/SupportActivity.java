/*
 * Activity that only shows its support layout; start builds the intent and hands it to
 * SurveysOfferWallActivity.launchActivity.
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixtarel.ixtarel_app.R;

/**
 * Support screen of the survey SDK: shows the SDK's support text.
 */
public class SupportActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, SupportActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity,
        // such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SurveysOfferWallActivity.launchActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixtarel_support);
    }
}
