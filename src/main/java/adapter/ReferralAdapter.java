/*
 * List adapter that shows each ReferralItem as a single text row, with its email and withdrawals
 * joined by four spaces.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import data.ReferralItem;
import eldefen.cryptomemo.R;

import java.util.ArrayList;

public class ReferralAdapter extends ArrayAdapter<ReferralItem> {

    public ReferralAdapter(Activity activity, ArrayList<ReferralItem> items) {
        super(activity, R.layout.referral_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter needs the referral_row layout to be a bare TextView, so this cast holds,
        // and super.getView reuses convertView when one is given.
        TextView row = (TextView) super.getView(position, convertView, parent);
        ReferralItem item = getItem(position);
        // A null email or withdrawals value prints as the word null.
        row.setText(item.email + "    " + item.withdrawals);
        return row;
    }
}
