/*
 * Stand-in for the card-detector library's Card: the number that the camera read.
 */
package ua.pb.cardd;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable {
	private final String number;

	public Card(String number) {
		this.number = number.replaceAll("\\D", "");
	}

	/** The number in groups of four digits, e.g. "4149 4393 0000 0000". */
	public String getFormattedCardNumber() {
		return number.replaceAll("(\\d{4})(?=\\d)", "$1 ");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
	}

	public static final Creator<Card> CREATOR = new Creator<Card>() {
		@Override
		public Card createFromParcel(Parcel in) {
			return new Card(in.readString());
		}

		@Override
		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
}
