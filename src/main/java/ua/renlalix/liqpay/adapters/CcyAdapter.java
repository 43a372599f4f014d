/*
 * Shows currency codes from a string array in a spinner, with separate layouts for the closed view
 * and the drop-down rows. Each call inflates a new row with the activity's inflater, without a
 * parent and ignoring convertView, and reads its text from the array by position.
 */
package ua.renlalix.liqpay.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ua.renlalix.liqpay.R;

public class CcyAdapter extends ArrayAdapter {

    private final Activity context;
    /**
     * The same array handed to the superclass, so positions index straight into it.
     */
    private final String[] ccys;

    public CcyAdapter(Activity activity, int ccyRow, String[] ccys) {
        super(activity, ccyRow, ccys);
        this.context = activity;
        this.ccys = ccys;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = context.getLayoutInflater().inflate(R.layout.ccy_row_dropdown, null);
        TextView textViewCcy = (TextView) row.findViewById(R.id.ccySpinnerTextViewDropdown);
        textViewCcy.setText(ccys[position]);
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = context.getLayoutInflater().inflate(R.layout.ccy_row, null);
        TextView textViewCcy = (TextView) row.findViewById(R.id.ccySpinnerTextView);
        textViewCcy.setText(ccys[position]);
        return row;
    }
}
