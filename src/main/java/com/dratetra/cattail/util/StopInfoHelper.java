package com.dratetra.cattail.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.dratetra.cattail.model.BusStopInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stops of both agencies, read from the JSON that the downloads store in the default
 * preferences (JSONStopData for CAT, JSONUVAStopData for UVA). Data that does not parse gives an
 * empty list. Lookups that find nothing return a stop numbered 7777.
 */
public class StopInfoHelper implements Parcelable {

	public static final int NOT_FOUND = 7777;

	private ArrayList<BusStopInfo> stops, uvaStops;

	public StopInfoHelper(Context context) {
		stops = parse(PreferenceManager.getDefaultSharedPreferences(context).getString("JSONStopData", ""), "CAT");
		uvaStops = parse(PreferenceManager.getDefaultSharedPreferences(context).getString("JSONUVAStopData", ""), "UTS");
	}

	private StopInfoHelper(Parcel in) {
		stops = in.createTypedArrayList(BusStopInfo.CREATOR);
		uvaStops = in.createTypedArrayList(BusStopInfo.CREATOR);
	}

	private static ArrayList<BusStopInfo> parse(String json, String agency) {
		ArrayList<BusStopInfo> list = new ArrayList<BusStopInfo>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject stop = array.getJSONObject(i);
				list.add(new BusStopInfo(stop.getInt("id"), stop.optInt("number", stop.getInt("id")), stop.getString("name"),
						agency, stop.getDouble("lat"), stop.getDouble("lng")));
			}
		} catch (JSONException e) {
			list.clear();
		}
		return list;
	}

	private static BusStopInfo notFound() {
		return new BusStopInfo(NOT_FOUND, NOT_FOUND, "", "", 0, 0);
	}

	private static BusStopInfo byId(ArrayList<BusStopInfo> list, int id) {
		for (BusStopInfo stop : list) {
			if (stop.getStopNumber() == id) return stop;
		}
		return notFound();
	}

	private static ArrayList<BusStopInfo> byName(ArrayList<BusStopInfo> list, String text) {
		ArrayList<BusStopInfo> found = new ArrayList<BusStopInfo>();
		for (BusStopInfo stop : list) {
			if (stop.getName().toLowerCase().contains(text.toLowerCase())) found.add(stop);
		}
		return found;
	}

	public ArrayList<BusStopInfo> getStopList() {
		return stops;
	}

	public ArrayList<BusStopInfo> getUvaStops() {
		return uvaStops;
	}

	public BusStopInfo getStopInfo(int id) {
		return byId(stops, id);
	}

	public BusStopInfo getUvaStopInfo(int id) {
		return byId(uvaStops, id);
	}

	/**
	 * The number shown to people for the UVA stop with this id.
	 */
	public int getStopNumber(int uvaId) {
		return byId(uvaStops, uvaId).getUvaStopNumber();
	}

	/**
	 * The id of the UVA stop shown with this number.
	 */
	public int getStopId(int number) {
		return findUvaStopByNumber(number).getStopNumber();
	}

	public BusStopInfo findStopByNumber(int number) {
		return byId(stops, number);
	}

	public BusStopInfo findUvaStopByNumber(int number) {
		for (BusStopInfo stop : uvaStops) {
			if (stop.getUvaStopNumber() == number) return stop;
		}
		return notFound();
	}

	public ArrayList<BusStopInfo> findStopsByName(String text) {
		return byName(stops, text);
	}

	public ArrayList<BusStopInfo> findUvaStopsByName(String text) {
		return byName(uvaStops, text);
	}

	/**
	 * The stops of both agencies whose names hold the name, CAT first.
	 */
	public ArrayList<BusStopInfo> getStopsByName(String name) {
		ArrayList<BusStopInfo> found = findStopsByName(name);
		found.addAll(findUvaStopsByName(name));
		return found;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(stops);
		out.writeTypedList(uvaStops);
	}

	public static final Parcelable.Creator<StopInfoHelper> CREATOR = new Parcelable.Creator<StopInfoHelper>() {
		public StopInfoHelper createFromParcel(Parcel in) {
			return new StopInfoHelper(in);
		}

		public StopInfoHelper[] newArray(int size) {
			return new StopInfoHelper[size];
		}
	};
}
