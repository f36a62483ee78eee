package com.ixtarel.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixtarel.ixtarel_app.R;
import com.ixtarel.sdk.entities.ClaimForm;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.sdk.entities.IxtarelSurveysProvider;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import api.IxtarelApi;
import app.survey.ui.SurveyAdapter;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import surveyapi.SurveyApiServer;

@RunWith(RobolectricTestRunner.class)
public class SurveySdkTest {
    private static SurveyApiServer api;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws IOException {
        api = new SurveyApiServer().start(0);
    }

    @AfterClass
    public static void stopStandIn() {
        api.stop();
    }

    @Before
    public void initSdk() {
        useApi(api);
    }

    @Test
    public void offerWallShowsOneRowPerSurveyOfSdkAndBothProviders() throws Exception {
        SurveysOfferWallActivity wall = openWall(app);
        ViewGroup rows = wall.findViewById(R.id.J0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(describe(rows.getChildAt(i)));
        }
        // Sorted so the assertion does not depend on the order in which the rows were added.
        Collections.sort(shown);
        // the "other" provider's 90.00 survey is skipped
        assertEquals(List.of("12.50 coins, 3 min (120) ***--", "25.00 coins, 5 min (40) ****-",
                "60.00 coins, 12 min (8) *****"), shown);
        // The view that the failure test expects to be VISIBLE with no rows is hidden once rows
        // are shown.
        assertEquals(View.GONE, wall.findViewById(R.id.B).getVisibility());
        // a row (of 3 to 5 stars) bound again to a survey of 2 stars empties the others
        View row = rows.getChildAt(0);
        // Gson accepts the unquoted keys here; the names map onto IxtarelSurvey's fields, as its
        // getters used below show.
        IxtarelSurvey fewer = new Gson().fromJson("{virtual_currency_value:1,virtual_currency:coins,loi:2,count:3,score:2}", IxtarelSurvey.class);
        // Binds through a fresh adapter straight onto the existing row's holder, so the row's old
        // five-star state is what must be cleared.
        new SurveyAdapter(new ArrayList<>(), wall).bindSurvey(new SurveyAdapter.SurveyViewHolder(row), fewer);
        // The value is shown with two decimals (1 becomes "1.00") and a score of 2 fills exactly
        // the first two stars.
        assertEquals("1.00 coins, 2 min (3) **---", describe(row));
    }

    @Test
    public void tappedRowOpensItsDialogWhoseOfferButtonOpensTheOffer() throws Exception {
        SurveysOfferWallActivity wall = openWall(app);
        ViewGroup rows = wall.findViewById(R.id.J0);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The last row whose value reads "25.00" is kept; if none matches, row stays null and
            // the click below fails the test.
            if (text(rows.getChildAt(i), R.id.C0).equals("25.00")) {
                row = rows.getChildAt(i);
            }
        }
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's t0 container holds the same field ids as a row, so describe works on it
        // too.
        assertEquals("25.00 coins, 5 min (40) ****-", describe(dialog.findViewById(R.id.t0)));

        dialog.findViewById(R.id.x0).performClick();
        // The offer button must start a VIEW intent, which Robolectric records rather than
        // launching.
        Intent offer = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("http://127.0.0.1/survey/s1?sub_id=demo-user&subId2=demo-user&og=sdk-surveywall", offer.getDataString());
        // z0 closes the dialog without starting anything.
        dialog.findViewById(R.id.z0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void supportButtonOpensSupport() throws Exception {
        SurveysOfferWallActivity wall = openWall(app);
        wall.findViewById(R.id.M0).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileFormWalksTheStepsAndPostsTheAnswers() throws Exception {
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a locale whose digits aren't ASCII
        // A bare Activity built by Robolectric serves as the host that starts the form for a
        // result.
        SurveysProfileActivity form = openForm(Robolectric.buildActivity(Activity.class).setup().get());
        // The first step's field must take e-mail input, both class and variation bits set.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) form.findViewById(R.id.X)).getInputType());
        type(form, "ann@example.com");
        next(form);
        // Going back from the second step must return to the first with the typed address kept.
        form.findViewById(R.id.m).performClick();
        assertEquals("ann@example.com", text(form, R.id.X));

        // answerAll records each step's title before answering it, so the eight titles must match
        // R.array.c in order.
        assertEquals(List.of(form.getResources().getStringArray(R.array.c)), answerAll(form));
        // On the last step the next button's label changes to R.string.g.
        assertEquals(form.getString(R.string.g), text(form, R.id.z));
        next(form);
        // Sending runs over HTTP, so the test polls until the form finishes instead of checking at
        // once.
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String user = new String(new URL(api.baseUrl() + "surveys/users?api_key=local-key&api_secret=local-secret&sub_id=demo-user")
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(Map.of("mail", "ann@example.com", "sex", "f", "postal_code", "10115",
                        "birth_date", "1990-05-14T23:00:00.000Z", "education", "3", "occupation", "4",
                        "children", "0", "marital_status", "2"),
                new Gson().fromJson(new Gson().fromJson(user, JsonObject.class).get("profile"), Map.class));
    }

    @Test
    public void apiCallsReachTheStandInAndParseItsReplies() throws Exception {
        // Scalars is added before Gson, so String results such as postForm's "OK" come back raw
        // while arrays and objects go through Gson.
        IxtarelApi ixtarel = new Retrofit.Builder().baseUrl(api.baseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(IxtarelApi.class);
        String k = "local-key", s = "local-secret", u = "demo-user";
        assertNotNull(ixtarel.fetchUser(k, s, u).execute().body());
        IxtarelSurveysProvider[] providers = ixtarel.fetchSurveyProviders(k, s).execute().body();
        assertEquals(3, providers.length);
        // The second of the three providers must be "prv-both" with type "both".
        assertEquals("prv-both both", providers[1].getKey() + " " + providers[1].getType());
        IxtarelSurvey survey = ixtarel.fetchSurveys(k, s, "prv-both", u, null, true, null).execute().body()[0];
        // The raw value prints as 12.5 here, while the offer wall row for the same survey shows
        // "12.50".
        assertEquals("12.5 coins 3 120 3 http://127.0.0.1/survey/b1?sub_id=demo-user", survey.getVirtual_currency_value()
                + " " + survey.getVirtual_currency() + " " + survey.getLoi() + " " + survey.getCount()
                + " " + survey.getScore() + " " + survey.getOffer_url());
        assertEquals(1, ixtarel.fetchOffers(k, s, u, null, "games", null, null, null).execute().body().length);
        // The "games" category filter above narrows the two offers to one.
        assertEquals(2, ixtarel.fetchOffers(k, s, u, null, null, null, null, null).execute().body().length);
        assertEquals(1, ixtarel.fetchCreditedClaims(k, s, u).execute().body().length);
        assertEquals(1, ixtarel.fetchClickedClaims(k, s, u).execute().body().length);
        assertNotNull(ixtarel.submitClaim(k, s, u, new ClaimForm()).execute().body());
        // After the claim is submitted exactly one claim is pending.
        assertEquals(1, ixtarel.fetchPendingClaims(k, s, u).execute().body().length);
        // fetchExternalIp takes a whole URL, so the credentials go in its query string.
        assertNotNull(ixtarel.fetchExternalIp(api.baseUrl() + "ip?api_key=" + k + "&api_secret=" + s).execute().body());
        assertEquals("OK", ixtarel.postForm("profile", Map.of("api_key", k, "api_secret", s, "sub_id", "other-user"))
                .execute().body());
    }

    @Test
    public void eachStepRejectsBadAnswersAndBackClosesOnTheFirst() throws Exception {
        SurveysProfileActivity form = openForm(Robolectric.buildActivity(Activity.class).setup().get());
        // R.array.b holds the "empty answer" message for each step, indexed by step.
        String[] empty = form.getResources().getStringArray(R.array.b);
        rejects(form, empty[0]);
        type(form, "ann@example");
        // An address without a domain suffix is refused with R.string.l, not with the empty
        // message.
        rejects(form, form.getString(R.string.l));
        type(form, "ann@example.com");
        next(form);
        rejects(form, empty[1]);
        choose(form, 0);
        next(form);
        rejects(form, empty[2]);
        // A 2-digit and a 13-digit postal code both get the same length message.
        for (String code : new String[]{"12", "1234567890123"}) {
            type(form, code);
            rejects(form, form.getString(R.string.C));
        }
        type(form, "10115!");
        // A code of valid length with a non-alphanumeric character gets a different message,
        // R.string.D.
        rejects(form, form.getString(R.string.D));
        type(form, "10115");
        next(form);
        rejects(form, empty[3]);
        type(form, "14.05.1990"); // typed, not picked: no birth date
        rejects(form, form.getString(R.string.O));

        // From the fourth step three back presses reach the first step, whose title is c[0].
        for (int i = 0; i < 3; i++) {
            form.findViewById(R.id.m).performClick();
        }
        assertEquals(form.getResources().getStringArray(R.array.c)[0], text(form, R.id.Z));
        assertFalse(form.isFinishing());
        form.findViewById(R.id.m).performClick();
        // Back on the first step closes the form with RESULT_CANCELED instead of moving.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void profileNotSavedShowsTheMessageAndStays() throws Exception {
        SurveysProfileActivity form = openForm(Robolectric.buildActivity(Activity.class).setup().get());
        answerAll(form);
        // With its api_key replaced, the key the SDK sends no longer matches, and the assertions
        // below expect the save to be refused.
        SurveyApiServer refusing = standIn("api_key", new JsonPrimitive("other-key"));
        useApi(refusing);
        next(form);
        // Waits for an androidx AlertDialog, which the earlier DatePickerDialog (an android.app
        // dialog) cannot satisfy.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        refusing.stop();
        assertEquals(form.getString(R.string.L), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // h0 must be hidden again after the failed request.
        assertEquals(View.GONE, form.findViewById(R.id.h0).getVisibility());
        assertFalse(form.isFinishing());
        // The form stays on its last step, the eighth title c[7].
        assertEquals(form.getResources().getStringArray(R.array.c)[7], text(form, R.id.Z));
    }

    @Test
    public void offerWallShowsEmptyViewWithoutProvidersOrSurveysAndOnFailure() throws Exception {
        for (SurveyApiServer server : new SurveyApiServer[]{standIn("providers", new JsonArray()),
                standIn("surveys", new JsonObject()), standIn("api_key", new JsonPrimitive("other-key"))}) {
            useApi(server);
            SurveysOfferWallActivity wall = openWall(app);
            // Stopped only after openWall has waited for loading to end.
            server.stop();
            assertEquals(View.VISIBLE, wall.findViewById(R.id.B).getVisibility());
            assertEquals(0, ((ViewGroup) wall.findViewById(R.id.J0)).getChildCount());
        }
    }

    private void useApi(SurveyApiServer server) {
        System.setProperty("ixtarel.baseUrl", server.baseUrl());
        // The property is set before init, and init runs again on every switch.
        SurveySdk.init(app);
    }

    /** A stand-in serving the default data with one field replaced. */
    private static SurveyApiServer standIn(String field, JsonElement value) throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(Path.of(SurveyApiServer.DEFAULT_DATA)), JsonObject.class);
        // JsonObject.add replaces an existing member of the same name, so only that one top-level
        // field changes.
        data.add(field, value);
        Path file = Files.createTempFile("survey-data", ".json");
        Files.writeString(file, data.toString());
        file.toFile().deleteOnExit();
        return new SurveyApiServer(file.toString()).start(0);
    }

    /** Opens the offer wall as a host does and waits until it has loaded and added its rows. */
    static SurveysOfferWallActivity openWall(Application app) throws InterruptedException {
        SurveysOfferWallActivity.start(app);
        // The intent the SDK issued from the application is captured and used to build the
        // activity, as a real launch would.
        SurveysOfferWallActivity wall = Robolectric.buildActivity(SurveysOfferWallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Waits until K0 is hidden, then runs three more seconds of main-looper time so delayed
        // posts that add rows also run.
        await(() -> wall.findViewById(R.id.K0).getVisibility() == View.GONE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return wall;
    }

    static SurveysProfileActivity openForm(Activity host) {
        SurveysProfileActivity.start(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The form must be started for a result with request code 100.
        assertEquals(100, started.requestCode);
        return Robolectric.buildActivity(SurveysProfileActivity.class, started.intent).setup().get();
    }

    /** Gives a valid answer to each step up to the last, which is chosen but not sent; returns the titles shown. */
    static List<String> answerAll(Activity form) {
        List<String> titles = new ArrayList<>();
        // Eight steps: e-mail, then a choice, postal code, birth date, and four more choices.
        for (int step = 0; step < 8; step++) {
            titles.add(text(form, R.id.Z));
            if (step == 0) {
                type(form, "ann@example.com");
            } else if (step == 2) {
                type(form, "10115");
            } else if (step == 3) {
                form.findViewById(R.id.W).performClick();
                DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // DatePicker months count from 0, so 4 is May: 14 May 1990.
                picker.updateDate(1990, 4, 14);
                // Simulates pressing the picker's OK button so the form receives the date.
                picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
            } else {
                // Option index per step; the entries at steps 0, 2 and 3 are never read because
                // those steps are typed or picked.
                choose(form, new int[]{0, 1, 0, 0, 3, 3, 0, 1}[step]);
            }
            if (step < 7) {
                next(form);
            }
        }
        return titles;
    }

    /** A survey row or dialog as text: value, currency, length, count, then each star filled (*) or not (-). */
    static String describe(View v) {
        StringBuilder stars = new StringBuilder();
        for (int id : new int[]{R.id.D0, R.id.E0, R.id.F0, R.id.G0, R.id.H0}) {
            // A star counts as filled only when its drawable is a BitmapDrawable; anything else,
            // including null, counts as empty.
            stars.append(((ImageView) v.findViewById(id)).getDrawable() instanceof BitmapDrawable ? '*' : '-');
        }
        // E.g. "25.00 coins, 5 min (40) ****-": value, currency, then the length and count views
        // as shown.
        return text(v, R.id.C0) + " " + text(v, R.id.A0) + ", " + text(v, R.id.y0) + " " + text(v, R.id.w0) + " " + stars;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Looks up through the decor view, so activities and dialogs share one lookup.
        return text(a.getWindow().getDecorView(), id);
    }

    /** Runs the main looper, with short sleeps for the HTTP threads, until done (at most about 5 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The sleep gives HTTP threads real time to answer, and idleFor runs what they posted to
        // the main looper; at most 100 rounds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    private static void type(Activity form, String answer) {
        ((EditText) form.findViewById(R.id.X)).setText(answer);
    }

    private static void next(Activity form) {
        form.findViewById(R.id.z).performClick();
        // Idles so the step change or error posted by the click is applied before the caller
        // checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void choose(Activity form, int option) {
        ((RecyclerView) form.findViewById(R.id.a0)).findViewHolderForAdapterPosition(option).itemView.performClick();
    }

    /** Next is refused with the message, and the step stays. */
    private static void rejects(Activity form, String message) {
        String title = text(form, R.id.Z);
        // The message must come from this press, and the title check below proves the step did not
        // move.
        next(form);
        assertEquals(message, text(form, R.id.Y));
        assertEquals(View.VISIBLE, form.findViewById(R.id.Y).getVisibility());
        assertEquals(title, text(form, R.id.Z));
    }
}
