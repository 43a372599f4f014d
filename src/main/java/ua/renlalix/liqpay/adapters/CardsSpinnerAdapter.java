/*
 * Binds a list of cards to a spinner, drawing the closed spinner and each drop-down entry from two
 * layouts that share the same name and balance view ids. Both methods inflate a fresh view on
 * every call, ignoring convertView, and shorten the card name the same way.
 */
package ua.renlalix.liqpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.renlalix.liqpay.R;
import ua.renlalix.liqpay.model.Card;

public class CardsSpinnerAdapter extends ArrayAdapter<Card> {

    LayoutInflater layoutInflater;

    public CardsSpinnerAdapter(Context context, int textViewResourceId, List<Card> objects) {
        super(context, textViewResourceId, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.nfc_spinner_view_dropdown, parent, false);
        TextView tvCardName = (TextView) v.findViewById(R.id.w_card_mw);
        // Names longer than ten characters are cut to their first ten plus "...", so a
        // 14-character name shows as 13 characters; a null name throws here.
        String name = (getItem(position).getName().length() > 10 ? getItem(position).getName().substring(0, 10) + "..."
                : getItem(position).getName());
        TextView tvCardBalance = (TextView) v.findViewById(R.id.w_balance_mw);
        tvCardName.setText(name);
        // The balance text is shown exactly as getBalanceStr returns it.
        tvCardBalance.setText(getItem(position).getBalanceStr());
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.nfc_spinner_view, parent, false);
        TextView tvCardName = (TextView) v.findViewById(R.id.w_card_mw);
        String name = (getItem(position).getName().length() > 10 ? getItem(position).getName().substring(0, 10) + "..."
                : getItem(position).getName());
        TextView tvCardBalance = (TextView) v.findViewById(R.id.w_balance_mw);
        tvCardName.setText(name);
        tvCardBalance.setText(getItem(position).getBalanceStr());
        return v;
    }
}
