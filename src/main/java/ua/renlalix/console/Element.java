/*
 * Holds one console field as parallel arrays of titles, texts, values and selected flags, together
 * with its kind, input format and an int length. It moves between components as a Parcelable. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must be changed together.
 */
package ua.renlalix.console;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One field of a console message: a text, an input or a choice.
 */
public class Element implements Parcelable {

	/**
	 * The kind of this field; it is written to the parcel as a Serializable.
	 */
	public static enum Type {
		TEXT, EDIT, RADIO, SPINNER, CHECK
	}

	public static enum Format {
		PHONE, INTEGER, PASSWORD, NONE
	}

	private String id;
	private Type type;
	/**
	 * Defaults to NONE, so an element made with the empty constructor and never given a format
	 * still has one.
	 */
	private Format format = Format.NONE;
	private String[] title;
	private String[] text;
	private String[] value;
	private boolean[] selected;
	private int length;

	public Element() {
	}

	protected Element(Parcel in) {
		id = in.readString();
		// Enums travel as Serializable, and readSerializable returns Object, hence the casts.
		type = (Type) in.readSerializable();
		format = (Format) in.readSerializable();
		// createStringArray gives null back when null was written, so arrays that were never set
		// stay null after the round trip.
		title = in.createStringArray();
		text = in.createStringArray();
		value = in.createStringArray();
		selected = in.createBooleanArray();
		length = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeSerializable(type);
		dest.writeSerializable(format);
		dest.writeStringArray(title);
		dest.writeStringArray(text);
		dest.writeStringArray(value);
		dest.writeBooleanArray(selected);
		dest.writeInt(length);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Message's readTypedList uses this to rebuild each element of its list.
	 */
	public static final Creator<Element> CREATOR = new Creator<Element>() {
		@Override
		public Element createFromParcel(Parcel in) {
			return new Element(in);
		}

		@Override
		public Element[] newArray(int size) {
			return new Element[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public String[] getTitle() {
		return title;
	}

	public void setTitle(String[] title) {
		this.title = title;
	}

	public String[] getText() {
		return text;
	}

	public void setText(String[] text) {
		this.text = text;
	}

	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}

	public boolean[] getSelected() {
		return selected;
	}

	public void setSelected(boolean[] selected) {
		this.selected = selected;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
