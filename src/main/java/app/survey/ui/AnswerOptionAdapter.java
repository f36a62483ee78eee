/*
 * Shows a fixed array of profile options in a RecyclerView as single-choice rows, each with a
 * label and an icon. The selection is stored on the options themselves rather than in the adapter.
 * A tap clears every option, marks the tapped one and redraws the whole list. Binding then colours
 * each row by its option's selected flag, and getSelectedItem scans the same array, so it reflects
 * the last tap.
 */
package app.survey.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtarel.sdk.SurveySdk;
import com.ixtarel.ixtarel_app.R;

import app.util.AppLog;

public class AnswerOptionAdapter
	extends RecyclerView.Adapter<AnswerOptionAdapter.OptionViewHolder> {

	private final Context context;
	private LayoutInflater inflater;
	private OnOptionClickListener optionListener;
    /**
     * Held by reference, not copied, so the selection flags written here also change the caller's
     * options.
     */
    private ProfileOption[] items;

	public AnswerOptionAdapter(Context context, ProfileOption[] items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@NonNull @Override
	public OptionViewHolder onCreateViewHolder(
		@NonNull ViewGroup parent,
		int viewType
	) {
		View view = inflater.inflate(R.layout.e, parent, false);
		return new OptionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(
		@NonNull OptionViewHolder holder,
		int position
	) {
		try {
			ProfileOption item = items[position];
			holder.labelView.setText(item.getLabel());
			holder.iconView.setImageDrawable(
				ContextCompat.getDrawable(
					context,
					item.getIconRes()
				)
			);

			// A selected row gets a white background and an icon tinted with the SDK's primary
			// colour; other rows use colour resources a and b.
			if (item.isSelected()) {
				holder.container.setBackgroundColor(Color.WHITE);
				holder.iconView.getDrawable().setColorFilter(SurveySdk.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
			} else {
				holder.container.setBackgroundColor(
					ContextCompat.getColor(context, R.color.a)
				);
				holder.iconView.getDrawable()
					.setColorFilter(
						ContextCompat.getColor(
							context,
							R.color.b
						),
						PorterDuff.Mode.SRC_ATOP
					);
			}
		} catch (Exception e) {
			// Any failure while binding, such as a missing resource, is only printed, so the row
			// may keep whatever it showed before.
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

	ProfileOption getItem(int position) {
		return items[position];
	}

	/**
	 * Returns the first selected option, or null when none is; taps keep at most one option
	 * selected.
	 */
	public ProfileOption getSelectedItem() {
		for (ProfileOption item : this.items) {
			if (item.isSelected()) {
				return item;
			}
		}

		return null;
	}

	private void clearSelection() {
		for (ProfileOption item : this.items) {
			item.setSelected(false);
		}
	}

	public class OptionViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener {
		ImageView iconView;
		TextView labelView;
		View container;

		OptionViewHolder(View itemView) {
			super(itemView);
			container = itemView.findViewById(R.id.h);
			iconView = itemView.findViewById(R.id.g);
			labelView = itemView.findViewById(R.id.i);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			try {
				// Clearing before setting keeps the choice single: tapping row 2 after row 0
				// leaves only row 2 selected. notifyDataSetChanged then rebinds every row, so the
				// old row loses its highlight.
				AnswerOptionAdapter.this.clearSelection();
				ProfileOption item = getItem(getAdapterPosition());
				if (item != null) {
					item.setSelected(true);
				}
				AnswerOptionAdapter.this.notifyDataSetChanged();
				if (optionListener != null) {
					optionListener.onOptionClick(v, getAdapterPosition());
				}
			} catch (Exception e) {
				// Errors are logged under this tag instead of being thrown out of the click
				// handler.
				AppLog.logError(
					"SurveysQuestionAnswersAdapter",
					"onClick",
					e
				);
			}
		}

	}

	public interface OnOptionClickListener {
		void onOptionClick(View v, int position);
	}
}
