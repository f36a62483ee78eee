/*
 * Singleton client for a survey service. The constructor reads the credentials, sub id,
 * postal-code regex, profile URL and colour from string resources, builds a Retrofit API and
 * starts loading the user. The three request methods each wrap one API call in enqueue, which
 * hands the callback either the response body or a fallback. updateProfile posts one form field
 * per question type, and onProfileUpdated reloads the cached user afterwards.
 */
package com.ixtarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.ixtarel.ixtarel_app.R;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.sdk.entities.IxtarelSurveysProvider;
import com.ixtarel.sdk.entities.IxtarelUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import api.IxtarelApi;
import api.ResponseCallback;
import app.survey.ui.SurveyQuestions;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The survey SDK. The host app calls init once; the settings are string resources, and the system
 * property "ixtarel.baseUrl" overrides the API base URL. Callbacks run on the main thread and get
 * null (or an empty survey array) when a call fails.
 */
public class SurveySdk {
    /**
     * Null until init runs; each init call replaces it with a new instance that fetches the user
     * again.
     */
    private static SurveySdk instance;
    private final IxtarelApi api;
    private final String apiKey, apiSecret, subId, postalCodeRegex, profileUrl;
    private final int primaryColor;
    private IxtarelUser user;
    private String currentScreen;

    private SurveySdk(Context context) {
        apiKey = context.getString(R.string.ixtarel_api_key);
        apiSecret = context.getString(R.string.ixtarel_api_secret);
        subId = context.getString(R.string.ixtarel_sub_id);
        postalCodeRegex = context.getString(R.string.ixtarel_postal_code_regex);
        profileUrl = context.getString(R.string.ixtarel_profile_url);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a bad
        // colour resource makes init fail.
        primaryColor = Color.parseColor(context.getString(R.string.ixtarel_primary_color));
        // Retrofit requires the base URL to end with a slash, otherwise build throws. Scalars is
        // added before Gson because Retrofit tries converters in the order they were added, so
        // String bodies such as postForm's arrive as raw text while arrays and objects go to Gson.
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("ixtarel.baseUrl", context.getString(R.string.ixtarel_base_url)))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(IxtarelApi.class);
        // This call is asynchronous: user stays null until the reply arrives, and stays null if
        // the call fails.
        fetchUser();
    }

    public static synchronized void init(Context context) {
        // The application context keeps the static instance from holding an activity alive;
        // synchronized makes concurrent init calls run one after another.
        instance = new SurveySdk(context.getApplicationContext());
    }

    public static SurveySdk getInstance() {
        // Returns null until init has run.
        return instance;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public String getSubId() {
        return subId;
    }

    public String getPostalCodeRegex() {
        return postalCodeRegex;
    }

    public void setCurrentScreen(String screen) {
        currentScreen = screen;
    }

    public void getSurveysProviders(ResponseCallback<IxtarelSurveysProvider[]> callback) {
        enqueue(api.fetchSurveyProviders(apiKey, apiSecret), null, callback);
    }

    public void getSurveysByProvider(String providerKey, ResponseCallback<IxtarelSurvey[]> callback) {
        // The fallback here is an empty array rather than null, so callers can iterate the result
        // without checking for null.
        enqueue(api.fetchSurveys(apiKey, apiSecret, providerKey, subId, null, true, null), new IxtarelSurvey[0], callback);
    }

    /**
     * Posts the profile form: the credentials and one field per QuestionType, named after it in
     * lower case ("postal_code"), taken from answers by ordinal.
     */
    public void updateProfile(String[] answers, ResponseCallback<String> callback) {
        Map<String, String> fields = new HashMap<>();
        fields.put("api_key", apiKey);
        fields.put("api_secret", apiSecret);
        fields.put("sub_id", subId);
        for (SurveyQuestions.QuestionType type : SurveyQuestions.QuestionType.values()) {
            // answers must have at least as many entries as QuestionType has constants, or this
            // throws ArrayIndexOutOfBoundsException; for example, the constant at ordinal 2 takes
            // answers[2]. Locale.ROOT keeps the lower-casing independent of the device language.
            fields.put(type.name().toLowerCase(Locale.ROOT), answers[type.ordinal()]);
        }
        enqueue(api.postForm(profileUrl, fields), null, callback);
    }

    public void onProfileUpdated() {
        // Refetches so that the cached user reflects the profile just saved.
        fetchUser();
    }

    private void fetchUser() {
        // Stores whatever arrives, so a failed refetch replaces a previously loaded user with
        // null.
        enqueue(api.fetchUser(apiKey, apiSecret, subId), null, loaded -> user = loaded);
    }

    private static <T> void enqueue(Call<T> call, final T fallback, final ResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Retrofit returns a null body for non-2xx statuses, so those responses also get
                // the fallback.
                callback.onResponse(response.body() != null ? response.body() : fallback);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Network and conversion errors land here; the Throwable itself is dropped.
                callback.onResponse(fallback);
            }
        });
    }
}
