/*
 * An adapter that keeps a list of console Message objects for a list view and rebuilds the view
 * for each row through ConsoleSingleton. Callers add, update and remove messages with the methods
 * below. Each of these methods calls notifyDataSetChanged so the attached list redraws. Matching
 * relies on Message.equals, through contains and indexOf.
 */
package ua.renlalix.example;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.console.Message;

public class MessageList extends BaseAdapter {
	private List<Message> messages = new ArrayList<Message>();
	private Context context;

	public MessageList(Context c) {
		this.context = c;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call builds a new LinearLayout that wraps the view ConsoleSingleton makes for the
		// message at this position. convertView is not used.
		LinearLayout ll = new LinearLayout(context);
		ll.addView(ConsoleSingleton.getInstance().makeView(context, messages.get(position)));
		return ll;
	}
	
	public void setMessages(List<Message> list){
		// This swaps in the caller's list object without calling notifyDataSetChanged, so the view
		// refreshes only on the next change.
		this.messages = list;
	}
	
	public List<Message> getMessages(){
		return this.messages;
	}
	
	
	public void createMessage(Message message){
		messages.add(message);
		notifyDataSetChanged();
	}
	
	public void updateMessage(Message message){
		if(getMessages().contains(message)){
			int indexMessage = getMessages().indexOf(message);
			// The stored equal entry is changed in place rather than replaced. Its state always
			// becomes UPDATE. With OKAY, only the status is copied. With ERROR, the error text is
			// copied as well and confirm is set to true. Any other status leaves the entry's
			// status as it was.
			getMessages().get(indexMessage).setState(Message.State.UPDATE);
			switch (message.getStatus()) {
			case OKAY:
				getMessages().get(indexMessage).setStatus(Message.Status.OKAY);				
				break;
			case ERROR:
				getMessages().get(indexMessage).setStatus(Message.Status.ERROR);
				getMessages().get(indexMessage).setError(message.getError());
				getMessages().get(indexMessage).setConfirm(true);
				break;
					
			}
			notifyDataSetChanged();
		}
	}
	
	public void deleteMessage(Message message){
		if (getMessages().contains(message)) {
			int indexMessage = getMessages().indexOf(message);
			getMessages().remove(indexMessage);
			notifyDataSetChanged();
		}
	}

}
