package com.ixtarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.ixtarel.ixtarel_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import surveyapi.SurveyApiServer;

/**
 * The survey SDK's example (mvn -B test -Dtest=SurveyExample): a host app starts the survey-API
 * stand-in, points the SDK at it, opens the offer wall and the profile form, and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyExample {
    @Test
    public void run() throws Exception {
        SurveyApiServer api = new SurveyApiServer().start(0);
        System.setProperty("ixtarel.baseUrl", api.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        SurveySdk.init(app);

        SurveysOfferWallActivity wall = SurveySdkTest.openWall(app);
        ViewGroup rows = wall.findViewById(R.id.J0);
        System.out.println("Offer wall (" + api.baseUrl() + "), " + rows.getChildCount() + " surveys:");
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + SurveySdkTest.describe(rows.getChildAt(i)));
        }

        Activity form = SurveySdkTest.openForm(wall);
        System.out.println("Profile form (" + SurveySdkTest.text(form, R.id.f0) + "), its steps answered in turn:");
        for (String title : SurveySdkTest.answerAll(form)) {
            System.out.println("  " + title);
        }
        System.out.println("  [" + SurveySdkTest.text(form, R.id.z) + "]");
        api.stop();
    }
}
