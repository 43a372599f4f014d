/*
 * Lists cards on the main screen with name, balance and currency in separate views. The first row
 * keeps a bold condensed name, while later rows get a grey regular face. The card's balance text
 * is split on spaces into amount and currency code. The code is lowercased and passed through
 * Tool.convertCurrency.
 */
package ua.renlalix.liqpay.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.renlalix.liqpay.R;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class MainListViewAdapter extends ArrayAdapter<Card> {

    LayoutInflater layoutInflater;

    public MainListViewAdapter(Context context, int resource, List<Card> objects) {
        super(context, resource, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.main_window_lv_item, parent, false);
        TextView cardName = (TextView) v.findViewById(R.id.w_card_mw);
        cardName.setTypeface(FontUtilsRoboto.getCondensedBold(getContext().getAssets()));
        TextView cardBalance = (TextView) v.findViewById(R.id.w_balance_mw);
        cardBalance.setTypeface(FontUtilsRoboto.getBlack(getContext().getAssets()), Typeface.BOLD);
        TextView tvCurrency = (TextView) v.findViewById(R.id.w_currency_mw);
        tvCurrency.setTypeface(FontUtilsRoboto.getBlack(getContext().getAssets()));
        String name = getItem(position).getName();
        // Names over 20 characters are cut to 20 plus "...", so a 25-character name shows as 23
        // characters.
        if (getItem(position).getName().length() > 20){
            name = getItem(position).getName().substring(0, 20) +"...";
        }
        // Only row 0 keeps the bold condensed face set above; every other row is recolored grey
        // and switched to the regular face.
        if (position != 0) {
            cardName.setTextColor(Color.parseColor("#6B6B6B"));
            cardName.setTypeface(FontUtilsRoboto.getCondensedRegular(getContext().getAssets()));
        }
        cardName.setText(name);
        String balanceString = getItem(position).getBalanceStr();
        if (balanceString != null && !balanceString.equals("")) {
            // For "150.00 UAH" the parts are "150.00" and "UAH", giving currency "uah". A leading
            // space as in " UAH" leaves an empty first part, which shows as "0.00". The string
            // must contain a space, since parts[1] is read unconditionally.
            String[] parts = balanceString.split("\\ ");
            String currency = parts[1].toLowerCase();
            tvCurrency.setText(Tool.convertCurrency(getContext(), currency));
            if (parts[0].equals("")) {
                cardBalance.setText("0.00");
            } else {
                cardBalance.setText(parts[0]);
            }
        }else{
            // A null or empty balance leaves both the currency and amount views blank.
            tvCurrency.setText("");
            cardBalance.setText("");
        }
        return v;
    }
}
