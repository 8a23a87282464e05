package com.dratetra.cattail.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dratetra.cattail.model.RouteInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The routes of both agencies, read from JSONRouteData and JSONUVARouteData in the default
 * preferences. Data that does not parse gives no routes.
 */
public class RouteInfoHelper implements Serializable {

	private ArrayList<RouteInfo> routes, uvaRoutes;

	public RouteInfoHelper(Context context) {
		routes = parse(PreferenceManager.getDefaultSharedPreferences(context).getString("JSONRouteData", ""));
		uvaRoutes = parse(PreferenceManager.getDefaultSharedPreferences(context).getString("JSONUVARouteData", ""));
	}

	private static ArrayList<RouteInfo> parse(String json) {
		ArrayList<RouteInfo> list = new ArrayList<RouteInfo>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject route = array.getJSONObject(i);
				list.add(new RouteInfo(route.getInt("id"), route.getString("name"), route.getString("color")));
			}
		} catch (JSONException e) {
			list.clear();
		}
		return list;
	}

	/**
	 * A route that is not stored is named by its id and drawn black.
	 */
	private static RouteInfo find(ArrayList<RouteInfo> list, int id) {
		for (RouteInfo route : list) {
			if (route.getId() == id) return route;
		}
		return new RouteInfo(id, "" + id, "#000000");
	}

	public RouteInfo getRoute(int id) {
		return find(routes, id);
	}

	public RouteInfo getUvaRoute(int id) {
		return find(uvaRoutes, id);
	}
}
