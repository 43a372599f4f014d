/*
 * Lists an array of cards as rows, with a radio button marking one card, and acts on a newly
 * requested selection while rows are bound. The caller must supply the array through setCards
 * before the list asks for a count. setSelectedIndex marks a position and raises a one-shot
 * pending flag. The next getView for that row either checks its button and shows a progress
 * dialog, or closes the hosting activity if that card is already the default. With no explicit
 * selection, the card that reports itself as default is checked.
 */
package ua.renlalix.liqpay.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import ua.renlalix.liqpay.R;
import ua.renlalix.liqpay.model.Card;

public class CardListAdapter extends BaseAdapter {

    private Context context;

    private Card[] cards;
    private ProgressDialog dialog;
    /**
     * Bound to the looper of the thread that builds the adapter, so runnables posted from the
     * worker thread in getView run on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    /**
     * -1 means no explicit choice, and getView then falls back to the card flagged as default.
     */
    private int selectedIndex = -1;
    /**
     * Set by setSelectedIndex and cleared by the first getView that binds the selected row, so the
     * dialog or finish runs at most once per selection even when rows are rebound.
     */
    private boolean selectionPending = false;

    private LayoutInflater layoutInflater;

    public CardListAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCards(Card[] cards) {
        this.cards = cards;
    }

    /**
     * cards starts null, so calling this before setCards throws NullPointerException.
     */
    public int getCount() {
        return cards.length;
    }

    public Card getItem(int position) {
        return cards[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Setting the same index again still re-arms the pending action.
        this.selectionPending = true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private static class ViewHolder {
        TextView card;
        TextView balance;
        ImageView delete;
        RadioButton def;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: the holder is stored in the view tag on first inflate and read back
        // later, so the views are looked up only once per row view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.card_list_item, parent, false);
            holder = new ViewHolder();
            holder.card = (TextView) convertView.findViewById(R.id.w_card);
            holder.balance = (TextView) convertView.findViewById(R.id.w_balance);
            holder.def = (RadioButton) convertView.findViewById(R.id.w_def_card);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Card card = cards[position];
        holder.card.setText(card.getName() + " (*" + card.getNumber() + ")");
        // Example: with selectedIndex 3 only row 3 matches; with selectedIndex -1 every row whose
        // card is default matches.
        if (selectedIndex == position || (selectedIndex == -1 && card.isDefalut())) {
            if (selectedIndex != -1 && selectionPending) {
                selectionPending = false;
                // A card that is already the default takes the branch that finishes the activity,
                // so the context must be an Activity or the cast throws ClassCastException.
                if (!card.isDefalut()) {
                    holder.def.setChecked(true);

                    dialog = new ProgressDialog(context);
                    dialog.setMessage(context.getResources().getString(
                            R.string.wait));
                    dialog.show();
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            Log.d("tag", "set default card request begin");

                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    });
                    t.start();
                } else {
                    ((Activity) context).finish();
                }
            } else
                holder.def.setChecked(true);
        } else {
            // Unchecked explicitly because a recycled row may still carry the checked state of
            // another card.
            holder.def.setChecked(false);
        }

        // Foreign cards show only the currency; a null held amount hides the balance view.
        if (card.getHolded() != null) {
            holder.balance.setVisibility(View.VISIBLE);
            if (!card.isForeign())
                holder.balance.setText(card.getHolded() + " "
                        + card.getCurrency());
            else
                holder.balance.setText(card.getCurrency());
        } else
            holder.balance.setVisibility(View.GONE);
        return convertView;
    }
}
