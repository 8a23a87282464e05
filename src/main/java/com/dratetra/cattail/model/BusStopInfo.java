package com.dratetra.cattail.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stop of CAT or UTS. The stop number is the stop's id (above 4000000 for UVA stops, 7777
 * for a stop that was not found); a UVA stop also has the number shown to people.
 */
public class BusStopInfo implements Parcelable {

	private int stopNumber, uvaStopNumber;
	private String name, agency;
	private double latitude, longitude;

	public BusStopInfo(int stopNumber, int uvaStopNumber, String name, String agency, double latitude, double longitude) {
		this.stopNumber = stopNumber;
		this.uvaStopNumber = uvaStopNumber;
		this.name = name;
		this.agency = agency;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public int getUvaStopNumber() {
		return uvaStopNumber;
	}

	public String getName() {
		return name;
	}

	public String getAgency() {
		return agency;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(stopNumber);
		out.writeInt(uvaStopNumber);
		out.writeString(name);
		out.writeString(agency);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
	}

	public static final Parcelable.Creator<BusStopInfo> CREATOR = new Parcelable.Creator<BusStopInfo>() {
		public BusStopInfo createFromParcel(Parcel in) {
			return new BusStopInfo(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readDouble(), in.readDouble());
		}

		public BusStopInfo[] newArray(int size) {
			return new BusStopInfo[size];
		}
	};
}
