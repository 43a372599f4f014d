/*
 * Turns one Element into spinner rows. The row count comes from the value array, while each row's
 * label is read from the text array at the same index, so text needs an entry for every value
 * index. getView and getDropDownView both go through initView, which inflates a row once and then
 * reuses it through a ViewHolder kept in the view's tag.
 */
package ua.renlalix.console;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ValueList extends BaseAdapter {

	private Element element;
	private LayoutInflater layoutInflater;

	public ValueList(Context context, Element element) {
		this.element = element;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null element gives a count of zero, so the list asks for no rows at all.
		return element != null ? element.getValue().length : 0;
	}

	@Override
	public Object getItem(int position) {
		return element.getValue()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return initView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return initView(position, convertView, parent);
	}

	private View initView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Inflating with attachToRoot false lets the list attach the row itself. The holder caches
		// the label lookup, so recycled rows skip findViewById.
		if (view == null) {
			view = layoutInflater.inflate(R.layout.value_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A null or empty text clears the label, so a recycled row shows no earlier item's label.
		if (!ConsoleUtils.isNullOrEmpty(element.getText()[position])) {
			holder.text.setText(element.getText()[position]);
		} else {
			holder.text.setText("");
		}
		return view;
	}

	private class ViewHolder {

		TextView text;
	}
}
