/*
 * Lists contactless option items, each row showing the item's drawable and its text in a medium
 * Roboto face. A row is inflated fresh for every position. Only the third row changes depending on
 * whether the device has NFC.
 */
package ua.renlalix.liqpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.renlalix.liqpay.R;
import ua.renlalix.liqpay.model.ContactlessOptionsItem;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class ContactlessArrayAdapter extends ArrayAdapter<ContactlessOptionsItem> {

    private LayoutInflater inflater;

    public ContactlessArrayAdapter(Context context, List<ContactlessOptionsItem> items) {
        // The layout passed to super only serves the base class; getView inflates its own
        // contactless_item layout instead.
        super(context, R.layout.contactless_options_item, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.contactless_item, parent, false);
        ImageView iv = (ImageView) v.findViewById(R.id.ivContactlessItem);
        ImageView ivLogo = (ImageView) v.findViewById(R.id.ivPayPassLogo);
        iv.setImageDrawable(getItem(position).getDrawable());
        TextView tv = (TextView) v.findViewById(R.id.tvContactlessItem);
        tv.setTypeface(FontUtilsRoboto.getMedium(getContext().getAssets()));
        tv.setText(getItem(position).getText());

        // Position 2 is the third row: with NFC its logo image is hidden, and without NFC the logo
        // stays while the item image is disabled.
        if (position == 2) {
            if (Tool.hasNfc(getContext())) {
                ivLogo.setVisibility(View.GONE);
            } else {
                iv.setEnabled(false);
            }
        }
        return v;
    }
}
