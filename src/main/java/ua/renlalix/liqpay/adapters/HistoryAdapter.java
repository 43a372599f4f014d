/*
 * Shows an array of past operations as rows of amount, currency, time and receiver, each row
 * tinted by the operation's status. The array starts empty so the list can ask for a count before
 * any data arrives. setHistory swaps in a new array and tells the list to redraw. Every getView
 * inflates a fresh row, sets Roboto faces on four text views and applies one color to all of them.
 */
package ua.renlalix.liqpay.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ua.renlalix.liqpay.R;
import ua.renlalix.liqpay.model.Operation;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class HistoryAdapter extends BaseAdapter {

    private Context context;

    private Operation[] history;

    private LayoutInflater layoutInflater;

    public HistoryAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        // An empty array rather than null keeps getCount at zero until setHistory runs.
        this.history = new Operation[0];
        this.context = context;
    }

    public void setHistory(Operation[] history) {
        this.history = history;
        // Without this notification the list would keep drawing rows from the previous array.
        notifyDataSetChanged();
    }

    public int getCount() {
        return history.length;
    }

    public Operation getItem(int position) {
        return history[position];
    }

    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView amt;
        TextView ccy;
        TextView date;
        TextView from;
        TextView to;
        TextView arrow;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.history_list_item1, null);

        ViewHolder holder = new ViewHolder();
        holder.amt = (TextView) view.findViewById(R.id.amt);
        holder.amt.setTypeface(FontUtilsRoboto.getCondensedRegular(context.getAssets()), Typeface.BOLD);
        holder.ccy = (TextView) view.findViewById(R.id.ccy);
        holder.ccy.setTypeface(FontUtilsRoboto.getBlack(context.getAssets()));
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.date.setTypeface(FontUtilsRoboto.getBlack(context.getAssets()));
        holder.to = (TextView) view.findViewById(R.id.to);
        holder.to.setTypeface(FontUtilsRoboto.getBlack(context.getAssets()));
        view.setTag(holder);

        Operation oper = history[position];
        // Status "c" gives green, while "e", any other value and null give red, so only "c" rows
        // differ; calling equals on the literal keeps a null status from throwing.
        int colorGreen = Color.parseColor("#5B9B21");
        int colorRed = Color.parseColor("#C74B4B");
        int color;
        if ("c".equals(oper.getStatus())){
            color = colorGreen;
        }
        else if ("e".equals(oper.getStatus())){
            color = colorRed;
        }
        else{
            color = colorRed;
        }
        holder.amt.setText(oper.getAmount());
        // The raw currency code goes through Tool.convertCurrency with the context before it is
        // displayed.
        String currency = Tool.convertCurrency(context, oper.getCurrency());
        holder.ccy.setText(currency);
        holder.date.setText(oper.getTimestamp());
        holder.to.setText(oper.getReceiver());
        holder.amt.setTextColor(color);
        holder.ccy.setTextColor(color);
        holder.date.setTextColor(color);
        holder.to.setTextColor(color);

        return view;
    }
}
