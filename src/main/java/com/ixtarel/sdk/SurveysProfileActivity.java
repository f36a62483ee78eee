/*
 * Walks the user through a profile form with one question per screen, starting at MAIL and
 * stepping by QuestionType ordinal until MARITAL_STATUS. showStep resets the shared views and sets
 * up the input for one step. validateCurrentStep checks that input and stores it in answers at the
 * step's ordinal, and goNext and goBack move by one ordinal. A progress marker and line animate
 * between a fixed screen-width fraction for each step. Submitting the last step sends all answers
 * to the SDK singleton and finishes with RESULT_OK when the reply is "OK".
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;
import com.ixtarel.ixtarel_app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import api.ResponseCallback;
import logging.ErrorLogger;
import app.survey.ui.AnswerOptionAdapter;
import app.survey.ui.ProfileOption;
import app.survey.ui.SurveyQuestions;
import utils.AppUtils;

public class SurveysProfileActivity extends AppCompatActivity {

    /**
     * Null until the first showStep, which compares it with the new step to tell whether the move
     * goes backward.
     */
    private SurveyQuestions.QuestionType currentStep;
    private TextView backButton, nextButton, errorView, titleView, subtitleView;
    private View progressMarker, loadingOverlay, progressLine, birthDateButton;
    private EditText inputField;
    private ImageView icon, nextIcon;
    private RecyclerView optionsList;
    private AnswerOptionAdapter optionAdapter;
    private ProgressBar progressBar;
    /**
     * Set only by the date picker, and kept across steps so the birth date step can show it again.
     */
    private Date birthDate;
    /**
     * Indexed by QuestionType ordinal; each slot holds one step's stored answer, and submitProfile
     * sends the whole array. Its eight slots must cover every ordinal that reaches
     * validateCurrentStep.
     */
    private String[] answers = new String[8];

    private ProfileOption[] sexOptions, educationOptions, occupationOptions, childrenOptions, maritalOptions;

    private void applyCustomizedColors() {
        // Everything sits in one try, so if a drawable is missing or the input background is not a
        // GradientDrawable, the tints after that point are skipped and only an error is logged.
        try {

            DrawableCompat.setTint(findViewById(R.id.b0).getBackground(), SurveySdk.getInstance().getPrimaryColor());
            DrawableCompat.setTint(icon.getDrawable(), SurveySdk.getInstance().getPrimaryColor());
            ((GradientDrawable) inputField.getBackground()).setStroke(1, SurveySdk.getInstance().getPrimaryColor());
            DrawableCompat.setTint(progressLine.getBackground(), SurveySdk.getInstance().getPrimaryColor());
            DrawableCompat.setTint(progressBar.getIndeterminateDrawable(), SurveySdk.getInstance().getPrimaryColor());
        } catch (Exception e) {
            ErrorLogger.log("applyCustomizedColors");
        }
    }

    /**
     * Built once in onCreate; setOptions wraps the array for the current step in a new adapter on
     * each visit.
     */
    private void loadOptions() {
        sexOptions = SurveyQuestions.createSexOptions(getResources());
        educationOptions = SurveyQuestions.createEducationOptions(getResources());
        occupationOptions = SurveyQuestions.createOccupationOptions(getResources());
        childrenOptions = SurveyQuestions.createChildrenOptions(getResources());
        maritalOptions = SurveyQuestions.createMaritalStatusOptions(getResources());
    }

    private void initViews() {
        titleView = findViewById(R.id.Z);
        inputField = findViewById(R.id.X);
        birthDateButton = findViewById(R.id.W);
        optionsList = findViewById(R.id.a0);
        errorView = findViewById(R.id.Y);
        nextButton = findViewById(R.id.z);
        backButton = findViewById(R.id.m);
        progressMarker = findViewById(R.id.i0);
        icon = findViewById(R.id.e0);
        subtitleView = findViewById(R.id.f0);
        nextIcon = findViewById(R.id.d0);
        progressLine = findViewById(R.id.g0);
        loadingOverlay = findViewById(R.id.h0);
        progressBar = findViewById(R.id.c0);

        progressLine.startAnimation(AnimationUtils.loadAnimation(this, R.anim.c));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving forward needs a valid answer for the current step, but going back does
                // not, so unsaved input on the current step is dropped.
                if (validateCurrentStep()) {
                    goNext();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        birthDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    private void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
    }

    private boolean validateCurrentStep() {
        // The error is hidden first so a passing check leaves no old message; each failing check
        // shows a message and returns false without storing anything.
        errorView.setVisibility(View.INVISIBLE);
        switch (currentStep) {
            case MAIL:
                if (TextUtils.isEmpty(inputField.getText().toString())) {
                    // The generic missing-answer message is picked from a string array by the
                    // step's ordinal, so that array has to follow the enum order.
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                } else if (!AppUtils.isValidEmail(inputField.getText().toString())) {
                    errorView.setText(R.string.l);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }
                answers[currentStep.ordinal()] = inputField.getText().toString();
                break;
            case SEX:
                // The answer is the selection held by the adapter that setOptions installed for
                // this step; showStep does not pass it the stored answer.
                ProfileOption option = optionAdapter.getSelectedItem();
                if (option == null) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }

                answers[currentStep.ordinal()] = option.getValue();
                break;
            case POSTAL_CODE:
                if (TextUtils.isEmpty(inputField.getText().toString())) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                } else if (inputField.getText().toString().length() < 3 || inputField.getText().toString().length() > 12) {
                    errorView.setText(R.string.C);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                } else if (!TextUtils.isEmpty(SurveySdk.getInstance().getPostalCodeRegex()) && !inputField.getText().toString().matches(SurveySdk.getInstance().getPostalCodeRegex())) {
                    errorView.setText(R.string.D);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }
                answers[currentStep.ordinal()] = inputField.getText().toString();
                break;
            case BIRTH_DATE:
                if (TextUtils.isEmpty(inputField.getText().toString())) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                } else if (!AppUtils.isValidBirthDate(birthDate)) {
                    errorView.setText(R.string.O);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Stores the picked date in the default time zone plus a fixed time suffix, so 15
                // March 1990 becomes "1990-03-15T23:00:00.000Z".
                answers[currentStep.ordinal()] = sdf.format(birthDate) + "T23:00:00.000Z";
                break;
            case EDUCATION:
                option = optionAdapter.getSelectedItem();
                if (option == null) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }

                answers[currentStep.ordinal()] = option.getValue();
                break;
            case OCCUPATION:
                option = optionAdapter.getSelectedItem();
                if (option == null) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }

                answers[currentStep.ordinal()] = option.getValue();
                break;
            case CHILDREN:
                option = optionAdapter.getSelectedItem();
                if (option == null) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }

                answers[currentStep.ordinal()] = option.getValue();
                break;
            case MARITAL_STATUS:
                option = optionAdapter.getSelectedItem();
                if (option == null) {
                    errorView.setText(getResources().getStringArray(R.array.b)[currentStep.ordinal()]);
                    errorView.setVisibility(View.VISIBLE);
                    return false;
                }


                answers[currentStep.ordinal()] = option.getValue();
                break;
        }
        return true;
    }

    private void showStep(SurveyQuestions.QuestionType questionType) {
        AppUtils.hideKeyboard(this, inputField);

        // backward must be computed before currentStep is overwritten; it is false on the first
        // call, when currentStep is still null.
        boolean backward = currentStep != null && questionType.ordinal() < currentStep.ordinal();
        currentStep = questionType;

        titleView.setText(getResources().getStringArray(R.array.c)[questionType.ordinal()]);

        // Clear previous step content
        inputField.setText("");
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setVisibility(View.GONE);
        errorView.setVisibility(View.INVISIBLE);
        birthDateButton.setVisibility(View.GONE);
        optionsList.setVisibility(View.GONE);
        nextButton.setText(R.string.u);
        // The subtitle text is set for every step before the last; MARITAL_STATUS hides the
        // subtitle instead.
        if (questionType.ordinal() < SurveyQuestions.QuestionType.MARITAL_STATUS.ordinal()) {
            subtitleView.setText(getResources().getStringArray(R.array.a)[questionType.ordinal()]);
        }
        icon.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        DrawableCompat.setTint(nextIcon.getDrawable(), getResources().getColor(R.color.d));

        // Each step has a fixed progress fraction: MAIL 0, SEX 0.2, POSTAL_CODE 0.3, BIRTH_DATE
        // 0.4, EDUCATION 0.6, OCCUPATION 0.7, CHILDREN 0.8, MARITAL_STATUS 1. Moving forward
        // animates from the previous step's fraction, and moving back animates from the next
        // step's fraction.
        switch (questionType) {
            case MAIL:
                // Text steps refill the field from answers, so their values survive moving back
                // and forth; the birth date step refills from birthDate instead.
                if (!TextUtils.isEmpty(answers[currentStep.ordinal()])) {
                    inputField.setText(answers[currentStep.ordinal()]);
                }
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                inputField.setVisibility(View.VISIBLE);
                // MAIL animates only when coming back, from 0.2 to 0; the first display has no
                // progress animation.
                if (backward) {
                    animateStep(0.2f, 0f);
                }
                break;
            case SEX:
                setOptions(sexOptions);
                if (backward) {
                    animateStep(0.3f, 0.2f);
                } else {
                    animateStep(0, 0.2f);
                }
                break;
            case POSTAL_CODE:
                if (!TextUtils.isEmpty(answers[currentStep.ordinal()])) {
                    inputField.setText(answers[currentStep.ordinal()]);
                }
                inputField.setVisibility(View.VISIBLE);
                if (backward) {
                    animateStep(0.4f, 0.3f);
                } else {
                    animateStep(0.2f, 0.3f);
                }
                break;
            case BIRTH_DATE:
                if (birthDate != null) {
                    inputField.setText(DateFormat.getDateInstance().format(birthDate));
                }
                inputField.setVisibility(View.VISIBLE);
                birthDateButton.setVisibility(View.VISIBLE);
                if (backward) {
                    animateStep(0.6f, 0.4f);
                } else {
                    animateStep(0.3f, 0.4f);
                }
                break;
            case EDUCATION:
                setOptions(educationOptions);
                if (backward) {
                    animateStep(0.7f, 0.6f);
                } else {
                    animateStep(0.4f, 0.6f);
                }
                break;
            case OCCUPATION:
                setOptions(occupationOptions);
                if (backward) {
                    animateStep(0.8f, 0.7f);
                } else {

                    animateStep(0.6f, 0.7f);
                }
                break;
            case CHILDREN:
                setOptions(childrenOptions);
                if (backward) {
                    animateStep(1f, 0.8f);
                } else {
                    animateStep(0.7f, 0.8f);
                }
                break;
            case MARITAL_STATUS:
                icon.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                DrawableCompat.setTint(nextIcon.getDrawable(), SurveySdk.getInstance().getPrimaryColor());
                // On the last step the next button's label and icon tint change, and goNext
                // submits instead of advancing.
                nextButton.setText(R.string.g);
                setOptions(maritalOptions);
                // Always animates from 0.8, since the last step can only be reached going forward.
                animateStep(0.8f, 1f);
                break;

        }
    }

    private void animateRecycler(RecyclerView recycler) {
        // The layout animation is set, the adapter notified and the animation scheduled, so the
        // new items animate in on the next layout pass.
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(recycler.getContext(), R.anim.b);
        recycler.setLayoutAnimation(animationController);
        recycler.getAdapter().notifyDataSetChanged();
        recycler.scheduleLayoutAnimation();
    }

    private void submitProfile() {
        // The overlay stays until the SDK replies; only the exact reply "OK" counts as success.
        showLoading();
        SurveySdk.getInstance().updateProfile(answers, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                hideLoading();
                if (TextUtils.equals("OK", response)) {
                    // RESULT_OK goes back to the caller, which started this activity with request
                    // code 100 through start.
                    setResult(RESULT_OK, new Intent());
                    SurveySdk.getInstance().onProfileUpdated();
                    finish();
                } else {
                    // On failure the activity stays on the last step with its answers kept, so
                    // pressing next again resubmits them.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SurveysProfileActivity.this);
                    builder.setMessage(R.string.L);
                    builder.create().show();
                }


            }
        });
    }

    private void showDatePicker() {
        // The picker opens on the earlier birth date if one was chosen, and otherwise on today.
        final Calendar calendar = Calendar.getInstance();
        if (birthDate != null) {
            calendar.setTimeInMillis(birthDate.getTime());
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Calendar.getInstance keeps the current time of day; only the year, the
                // zero-based month and the day are replaced.
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.YEAR, year);
                selected.set(Calendar.MONTH, month);
                selected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthDate = selected.getTime();
                inputField.setText(DateFormat.getDateInstance().format(birthDate));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Dates later than now cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }


    private void goNext() {
        if (currentStep != SurveyQuestions.QuestionType.MARITAL_STATUS) {
            // values() is in declaration order, so the steps follow the order in which the enum
            // declares its constants.
            showStep(SurveyQuestions.QuestionType.values()[currentStep.ordinal() + 1]);
        } else {
            submitProfile();
        }
    }

    private void goBack() {
        if (currentStep != SurveyQuestions.QuestionType.MAIL) {
            showStep(SurveyQuestions.QuestionType.values()[currentStep.ordinal() - 1]);
        } else {
            // Back on the first step finishes without setting a result, so the caller gets
            // RESULT_CANCELED.
            finish();
        }
    }

    private void showLoading() {
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void setOptions(ProfileOption[] options) {
        // A new adapter for each option step, laid out as a two-column grid; optionAdapter must
        // point to it because validateCurrentStep reads its selection.
        optionAdapter = new AnswerOptionAdapter(this, options);
        optionsList.setLayoutManager(new GridLayoutManager(this, 2));
        optionsList.setAdapter(optionAdapter);
        optionsList.setVisibility(View.VISIBLE);
        animateRecycler(optionsList);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SurveysProfileActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of this activity in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 100 identifies this result in the caller's onActivityResult.
        launchActivityForResult(activity, intent, 100);
    }

    /**
     * Fractions are of the screen width. The marker slides to fraction × width − 50 dp, or to 0 when
     * the fraction is 0. Example: width 1080 px, 50 dp = 150 px, 0.3 → 174 px. The progress line
     * scales horizontally from start to end. Both animations last 1000 ms and keep their final
     * state.
     */
    private void animateStep(float startFraction, float endFraction) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float screenWidthPx = displaymetrics.widthPixels;

        float margin = AppUtils.dpToPx(50, this);
        final float from = startFraction * screenWidthPx - margin;
        final float to = endFraction * screenWidthPx - margin;
        // With a fraction of 0 the position is 0 rather than the negative minus margin, so the
        // marker never starts or ends left of the screen edge; the Y values 1, 1 keep a constant
        // 1-pixel vertical offset.
        TranslateAnimation animate = new TranslateAnimation(startFraction == 0 ? 0 : from,
                endFraction == 0 ? 0 : to, 1, 1);
        animate.setDuration(1000);
        animate.setFillAfter(true);
        progressMarker.startAnimation(animate);

        // The default pivot is the view's top-left corner, so the line grows or shrinks from its
        // left edge.
        ScaleAnimation scaleAnimation = new ScaleAnimation(startFraction, endFraction, 1, 1);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setFillAfter(true);
        progressLine.startAnimation(scaleAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m);

        // getSupportActionBar can return null when the theme has no action bar; the exception is
        // caught and logged.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            ErrorLogger.log("getSupportActionBar().hide() - ERROR");
        }
        // Order matters: options and views must exist before colors are applied and before the
        // first step is shown.
        loadOptions();
        initViews();
        applyCustomizedColors();
        showStep(SurveyQuestions.QuestionType.MAIL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's simple class name to the SDK on every resume.
        SurveySdk.getInstance().setCurrentScreen(SurveysProfileActivity.class.getSimpleName());
    }

    // Logs the call before starting the activity for a result; a null intent is ignored
    public static void launchActivityForResult(Activity activity, Intent intent,
            int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
