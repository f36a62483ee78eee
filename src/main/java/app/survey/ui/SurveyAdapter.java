/*
 * Binds a list of survey entities to RecyclerView rows. Each row shows the reward value and
 * currency, the length, a count and a five-star score, all tinted with the SDK's primary colour.
 * onBindViewHolder passes the survey at each position to bindSurvey. bindSurvey sets every view
 * again from that survey and attaches a click handler that hands the survey to the listener given
 * at construction.
 */
package app.survey.ui;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtarel.sdk.SurveySdk;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.ixtarel_app.R;

import java.util.ArrayList;

public class SurveyAdapter
	extends RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder> {

	/**
	 * Held by reference, not copied; changes to the list appear only after the caller notifies the
	 * adapter.
	 */
	private ArrayList<IxtarelSurvey> surveys;
    private OnSurveyClickListener listener;

    public SurveyAdapter(ArrayList<IxtarelSurvey> surveys, OnSurveyClickListener listener) {
		this.surveys = surveys;
        this.listener = listener;
    }

	@Override
	public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.k, parent, false);
		return new SurveyViewHolder(view);
	}

	public void bindSurvey(
		SurveyViewHolder viewHolder,
		IxtarelSurvey survey
	) {
		// The icon glyph and its background are both tinted with the primary colour. An alpha of
		// 50 out of 255, about 20% opaque, turns the icon background and the row backdrop into a
		// faint wash of the same hue.
		viewHolder.iconView.setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		DrawableCompat.setTint(viewHolder.iconView.getBackground(), ColorUtils.setAlphaComponent(SurveySdk.getInstance().getPrimaryColor(), 50));
		viewHolder.backgroundView.setBackgroundColor(ColorUtils.setAlphaComponent(SurveySdk.getInstance().getPrimaryColor(), 50));
		// String.format uses the default locale, so 3.5 shows as 3.50, or as 3,50 where the comma
		// is the decimal mark.
		viewHolder.valueView.setText(String.format("%.2f", survey.getVirtual_currency_value()));
		viewHolder.currencyView.setText(survey.getVirtual_currency());
		viewHolder.loiView.setText(survey.getLoi() + " min");
		viewHolder.countView.setText(String.format("(%d)", survey.getCount()));

		// Every star starts empty, as a recycled row may show another survey's stars. The cases
		// fall through, so score n fills stars n down to 1. Scores outside 1 to 5 fill none.
		viewHolder.star1.setImageResource(R.drawable.e);
		viewHolder.star2.setImageResource(R.drawable.e);
		viewHolder.star3.setImageResource(R.drawable.e);
		viewHolder.star4.setImageResource(R.drawable.e);
		viewHolder.star5.setImageResource(R.drawable.e);
		switch (survey.getScore()) {
			case 5:
				viewHolder.star5.setImageResource(R.drawable.p);
			case 4:
				viewHolder.star4.setImageResource(R.drawable.p);
			case 3:
				viewHolder.star3.setImageResource(R.drawable.p);
			case 2:
				viewHolder.star2.setImageResource(R.drawable.p);
			case 1:
				viewHolder.star1.setImageResource(R.drawable.p);
		}

		// The tint goes on all five stars whatever drawable each holds, so both star states share
		// the primary colour.
		viewHolder.star1.setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		viewHolder.star2.setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		viewHolder.star3.setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		viewHolder.star4.setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		viewHolder.star5.setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

		// A new listener is set on every bind, so a recycled row reports the survey it now shows,
		// not the one it held before.
		viewHolder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSurveyClick(survey);
			}
		});
	}

	@Override
	public void onBindViewHolder(
		SurveyViewHolder viewHolder,
		int position
	) {
		bindSurvey(viewHolder, surveys.get(position));
	}

	@Override
	public int getItemCount() {
		return surveys.size();
	}

	/**
	 * Looks up each view once per row so later binds do not search the layout again; SurveyDialog
	 * uses the same ids for its matching views.
	 */
	public static class SurveyViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public View backgroundView;
		public ImageView iconView;
		public TextView valueView;
		public TextView currencyView;
		public TextView loiView;
		public ImageView star1, star2, star3, star4, star5;
		public TextView countView;

		public SurveyViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			backgroundView = itemView.findViewById(R.id.I0);
			iconView = itemView.findViewById(R.id.B0);
			valueView = itemView.findViewById(R.id.C0);
			currencyView = itemView.findViewById(R.id.A0);
			loiView = itemView.findViewById(R.id.y0);
			star1 = itemView.findViewById(R.id.D0);
			star2 = itemView.findViewById(R.id.E0);
			star3 = itemView.findViewById(R.id.F0);
			star4 = itemView.findViewById(R.id.G0);
			star5 = itemView.findViewById(R.id.H0);
			countView = itemView.findViewById(R.id.w0);
		}
	}

    /**
     * Called with the bound survey of whichever row was tapped.
     */
    public interface OnSurveyClickListener {
        void onSurveyClick(IxtarelSurvey survey);
    }
}
