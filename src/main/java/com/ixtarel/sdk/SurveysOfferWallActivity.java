/*
 * Shows surveys gathered from several providers. On create it sets up the views and asks the SDK
 * singleton for the provider list. It then asks each provider of type "sdk" or "both" for its
 * surveys, and each answer is added to a vertical container one row at a time. Two counters,
 * shared across the asynchronous callbacks, decide when the progress bar is hidden. The empty view
 * appears when no provider is queried or when an answer has no surveys and no rows exist yet.
 * Tapping a row opens a dialog for that survey.
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.sdk.entities.IxtarelSurveysProvider;
import com.ixtarel.ixtarel_app.R;

import java.util.ArrayList;

import api.ResponseCallback;
import logging.ErrorLogger;
import app.survey.ui.SurveyAdapter;
import app.survey.ui.SurveyDialog;

public class SurveysOfferWallActivity extends Activity implements SurveyAdapter.OnSurveyClickListener {
    private View supportButton;
    private View emptyView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Every SurveyAdapter built in showSurveys receives this list, but nothing in this class ever
     * adds to it, so rows are bound from the array passed to showSurveys instead.
     */
    private ArrayList<IxtarelSurvey> surveys = new ArrayList<>();
    /**
     * providerCount is the size of the last provider list, and responseCount counts providers
     * already answered or skipped; when responseCount reaches providerCount, every provider is
     * done and the spinner is hidden.
     */
    private int providerCount;
    private int responseCount;
    private LinearLayout surveyContainer;

    private void initViews() {
        progressBar = findViewById(R.id.K0);
        surveyContainer = findViewById(R.id.J0);
        supportButton = findViewById(R.id.M0);
        emptyView = findViewById(R.id.B);
        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.L0);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportActivity.start(SurveysOfferWallActivity.this);
            }
        });
    }

    private void loadSurveys() {

        // The spinner covers the provider request and is hidden in its callback;
        // loadProviderSurveys shows it again if there are providers to query.
        showProgress();
        SurveySdk.getInstance().getSurveysProviders(new ResponseCallback<IxtarelSurveysProvider[]>() {
            @Override
            public void onResponse(IxtarelSurveysProvider[] providers) {
                hideProgress();
                loadProviderSurveys(providers);
            }
        });
    }

    private void loadProviderSurveys(IxtarelSurveysProvider[] providers) {


        // A null or empty provider list goes straight to the empty view.
        if (providers != null && providers.length > 0) {
            providerCount = providers.length;
            // Both counters are reset so a reload starts from zero. Example: with three providers
            // and one of another type, the skipped one raises responseCount to 1 at once, and the
            // two queried ones bring it to 3, which hides the spinner.
            responseCount = 0;
            showProgress();
            for (final IxtarelSurveysProvider provider : providers) {

                // Only providers of type "sdk" or "both" are queried; the others count as answered
                if (!TextUtils.equals(provider.getType(), "sdk") && !TextUtils.equals(provider.getType(), "both")) {
                    responseCount++;
                    if(responseCount >= providerCount) {
                        hideProgress();
                        // When a skipped provider completes the count, the empty view is shown;
                        // rows added later hide it again, because each row tick sets it to GONE.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    continue;
                }
                SurveySdk.getInstance().getSurveysByProvider(provider.getKey(), new ResponseCallback<IxtarelSurvey[]>() {
                    @Override
                    public void onResponse(IxtarelSurvey[] surveys) {
                        // Counted before anything is displayed, so the spinner goes away once the
                        // last provider answers, whatever that provider returned.
                        responseCount++;
                        if(responseCount >= providerCount) {
                            hideProgress();
                        }
                        Log.d("SDK", "getSurveysByProvider " + provider.getKey() + ". count = " + (surveys != null ? surveys.length : 0));
                        // Null or empty arrays are passed on as well; showSurveys then shows the
                        // empty view only if the container has no rows yet.
                        showSurveys(surveys);
                    }
                });
            }
        } else {
            hideProgress();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        // Both drawables are tinted with the SDK's primary color on every call, and showing the
        // spinner always hides the empty view.
        int color = SurveySdk.getInstance().getPrimaryColor();
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Synchronized on the activity because several provider callbacks call this method; it only
     * schedules work, so the lock covers only the set-up and not the row additions.
     */
    private synchronized void showSurveys(IxtarelSurvey[] surveys) {
        try {
            if (surveys != null && surveys.length > 0) {

                final int count = surveys.length;
                // new Handler() binds to the looper of the calling thread, so rows are added on
                // that thread; each call gets its own handler and runnable, so rows from different
                // providers interleave.
                final Handler handler = new Handler();

                // Adds one survey row every 400 ms
                handler.postDelayed(new Runnable() {
                    // The runnable's own cursor into surveys. The first run is posted with no
                    // delay and each later one 400 ms after the one before, so 3 surveys give rows
                    // at 0, 400 and 800 ms.
                    int index = 0;

                    @Override
                    public void run() {
                        try {
                            emptyView.setVisibility(View.GONE);

                            View v = getLayoutInflater().inflate(R.layout.k,
                                    null);
                            SurveyAdapter.SurveyViewHolder holder = new SurveyAdapter.SurveyViewHolder(
                                    v);
                            // A new adapter is made for each row only to bind this one view; it is
                            // never attached to recyclerView.
                            SurveyAdapter adapter = new SurveyAdapter(
                                    SurveysOfferWallActivity.this.surveys,
                                    SurveysOfferWallActivity.this);
                            adapter.bindSurvey(holder, surveys[index]);

                            Animation slideInAnimation = AnimationUtils
                                    .loadAnimation(SurveysOfferWallActivity.this,
                                            android.R.anim.slide_in_left);

                            surveyContainer.addView(v);
                            // Only the first six rows in the container slide in; from the seventh
                            // on, rows appear without animation.
                            if (surveyContainer.getChildCount() < 7) {
                                v.startAnimation(slideInAnimation);
                            }

                            index++;
                        } catch (Exception e) {
                            // A row that fails to bind or inflate is skipped, and the next survey
                            // follows on the next tick.
                            index++;
                            e.printStackTrace();
                        }
                        // Rescheduling stops once every survey has had a tick, whether or not its
                        // row was added.
                        if (index < count) {
                            handler.postDelayed(this, 400);
                        }
                    }
                }, 0);
            } else if (surveyContainer.getChildCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorLogger.log("showSurveys");
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SurveysOfferWallActivity.class);
        // NEW_TASK lets the activity be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchActivity(context, intent);
    }

    @Override
    public void onSurveyClick(IxtarelSurvey survey) {
        SurveyDialog dialog = new SurveyDialog(survey, this);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l);

        initViews();
        loadSurveys();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's simple class name to the SDK each time the activity returns to the
        // foreground.
        SurveySdk.getInstance().setCurrentScreen(SurveysOfferWallActivity.class.getSimpleName());
    }

    // Logs the call before starting the activity; a null intent is ignored
    public static void launchActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
