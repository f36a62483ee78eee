/*
 * Shows one survey in a full-screen dialog over the given activity. onCreate first builds the
 * window and finds the views in setUpViews, then fills them in showSurvey. This order matters
 * because showSurvey writes to fields that setUpViews assigns. A close button dismisses the
 * dialog, and the offer button opens the survey's offer link through a view intent after adding
 * query parameters.
 */
package app.survey.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarel.sdk.SurveySdk;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.ixtarel_app.R;

public class SurveyDialog extends Dialog {
	private final IxtarelSurvey survey;
	private final Activity activity;
	private View background, closeButton, offerButton;
	private TextView currencyValue, currencyLabel, countLabel, loiLabel;
	private ImageView star1, star2, star3, star4, star5;

	public SurveyDialog(IxtarelSurvey survey, Activity activity) {
		super(activity);
		this.survey = survey;
		this.activity = activity;
	}

	private void setUpViews() {
		//Remove the title bar and make fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.j);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// A transparent window background leaves painting entirely to the layout's views.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Back presses and outside touches do not cancel the dialog. Closing goes through the
		// close button or the onBackPressed override below.
		setCancelable(false);

		background = findViewById(R.id.t0);
		closeButton = findViewById(R.id.z0);
		currencyValue = findViewById(R.id.C0);
		currencyLabel = findViewById(R.id.A0);
		countLabel = findViewById(R.id.w0);
		loiLabel = findViewById(R.id.y0);
		offerButton = findViewById(R.id.x0);
		star1 = findViewById(R.id.D0);
		star2 = findViewById(R.id.E0);
		star3 = findViewById(R.id.F0);
		star4 = findViewById(R.id.G0);
		star5 = findViewById(R.id.H0);

		this.background.setBackgroundColor(SurveySdk.getInstance().getPrimaryColor());

		this.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		this.offerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when the offer URL is null or empty. Otherwise subId2 is added
				// only when the SDK has a sub id, and og is always added. Both are joined with &,
				// so they extend an existing query: ?id=7 with sub id 42 becomes
				// ?id=7&subId2=42&og=sdk-surveywall.
				if (!TextUtils.isEmpty(survey.getOffer_url())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String offerUrl = survey.getOffer_url();
					if (!TextUtils
						.isEmpty(SurveySdk.getInstance().getSubId())) {
						offerUrl += "&subId2=" + SurveySdk.getInstance().getSubId();
					}
					offerUrl += "&og=sdk-surveywall";
					intent.setData(Uri.parse(offerUrl));
					activity.startActivity(intent);
				}
			}
		});
	}

	private void showSurvey() {
		this.currencyValue.setText(String.format("%.2f", survey.getVirtual_currency_value()));
		this.countLabel.setText(String.format("(%d)", survey.getCount()));
		this.currencyLabel.setText(survey.getVirtual_currency());
		this.loiLabel.setText(survey.getLoi() + " min");

		// The stars are not reset first because each dialog binds only once. The cases fall
		// through, so a score of 2 sets stars 2 and 1 to drawable p, and scores outside 1 to 5
		// change none.
		switch (survey.getScore()) {
			case 5:
				star5.setImageResource(R.drawable.p);
			case 4:
				star4.setImageResource(R.drawable.p);
			case 3:
				star3.setImageResource(R.drawable.p);
			case 2:
				star2.setImageResource(R.drawable.p);
			case 1:
				star1.setImageResource(R.drawable.p);
		}
	}

	@Override public void onBackPressed() {
		// Because the dialog is not cancelable, super does not close it, so the dismiss call that
		// follows is what closes it.
		super.onBackPressed();
		dismiss();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
		showSurvey();
	}
}
