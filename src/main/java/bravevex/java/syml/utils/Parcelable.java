/*
 * Types write their fields to a Parcel; a Creator rebuilds them in the same order.
 */
package bravevex.java.syml.utils;

public interface Parcelable {

	public void writeToParcel(Parcel dest);

	public static interface Creator<T>{
		public T createFromParcel(Parcel source);
	}
}
