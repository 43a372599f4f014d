/*
 * A console message: its type, lifecycle state, status, a unix-seconds time string, an error text,
 * a confirm flag and a list of Elements. It passes between components as a Parcelable. The parcel
 * constructor must read the fields in the order writeToParcel writes them. Elements go out through
 * writeTypedList and come back through Element.CREATOR into the list that already exists.
 */
package ua.renlalix.console;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One console message: a client or server bubble, a form or a banner. Messages with the same
 * message id are equal, so an update that carries only the id finds the stored message.
 */
public class Message implements Parcelable {

	public static enum Type {
		CLIENT, SERVER, BANNER
	}

	public static enum State {
		CREATE, UPDATE, DELETE
	}

	public static enum Status {
		OKAY, ERROR
	}

	private String messageId;
	private Type type;
	private State state;
	private Status status;
	/**
	 * Kept as text of unix seconds, the form that ConsoleUtils.getTime accepts.
	 */
	private String unixTime;
	private String error;
	private boolean confirm;
	/**
	 * Starts as an empty list, not null, so readTypedList in the parcel constructor has a list to
	 * fill.
	 */
	private List<Element> elements = new ArrayList<Element>();

	public Message() {
	}

	protected Message(Parcel in) {
		messageId = in.readString();
		type = (Type) in.readSerializable();
		state = (State) in.readSerializable();
		status = (Status) in.readSerializable();
		unixTime = in.readString();
		error = in.readString();
		// The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
		confirm = in.readByte() != 0;
		in.readTypedList(elements, Element.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageId);
		dest.writeSerializable(type);
		dest.writeSerializable(state);
		dest.writeSerializable(status);
		dest.writeString(unixTime);
		dest.writeString(error);
		dest.writeByte((byte) (confirm ? 1 : 0));
		dest.writeTypedList(elements);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// A null messageId makes a message equal only to itself, so two messages without ids never
		// match in lookups such as List.indexOf.
		return o instanceof Message && messageId != null && messageId.equals(((Message) o).messageId);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes, and every message without an id hashes
		// to 0.
		return messageId != null ? messageId.hashCode() : 0;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getUnixTime() {
		return unixTime;
	}

	public void setUnixTime(String unixTime) {
		this.unixTime = unixTime;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean getConfirm() {
		return confirm;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public List<Element> getElements() {
		return elements;
	}

	public void setElements(List<Element> elements) {
		this.elements = elements;
	}
}
