/*
 * Displays an array of currency strings in a spinner, inflating one layout for the closed spinner
 * and another for each drop-down entry. Each call inflates a new view without reusing convertView
 * and writes the string at that position into the layout's single text view.
 */
package ua.renlalix.liqpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ua.renlalix.liqpay.R;

public class CurrencySpinnerAdapter extends ArrayAdapter<String> {

    private LayoutInflater layoutInflater;

    public CurrencySpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.currency_spinner_view_dropdown, parent, false);
        TextView tvCurrency = (TextView) v.findViewById(R.id.tvCardCurrDropdown);
        // toString on a String returns the same text; a null entry throws here.
        tvCurrency.setText(getItem(position).toString());
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.currency_spinner_view, parent, false);
        TextView tvCurrency = (TextView) v.findViewById(R.id.tvCardCurr);
        tvCurrency.setText(getItem(position).toString());
        return v;
    }
}
