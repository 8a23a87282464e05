/*
 * Checks StopInfoHelper lookups against stop data prepared by Device.storeDownloads, across the
 * city list and the UTS list, by stop number, stop id and name. A second test stores data that
 * does not parse into stops and expects empty lists.
 */
package com.dratetra.cattail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dratetra.cattail.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopInfoHelperTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void findsStopsByNumberAndNameForBothAgencies() {
		Device.storeDownloads(app);
		StopInfoHelper stops = new StopInfoHelper(app);
		assertEquals("Preston Ave & 10th St", stops.findStopByNumber(105).getName());
		// Stop 12 is only in the UTS list, so the first-list lookup gives an object with stop
		// number 7777. Looking up 105 in the UTS list does the same.
		assertEquals(7777, stops.findStopByNumber(12).getStopNumber());
		assertEquals(4000012, stops.findUvaStopByNumber(12).getStopNumber());
		assertEquals("UTS", stops.findUvaStopByNumber(12).getAgency());
		assertEquals(7777, stops.findUvaStopByNumber(105).getStopNumber());
		// Stop id 4000012 and stop number 12 map to each other in both directions.
		assertEquals(12, stops.getStopNumber(4000012));
		assertEquals(4000012, stops.getStopId(12));
		assertEquals("Medical Center", stops.getUvaStopInfo(4000033).getName());
		assertEquals(7777, stops.getStopInfo(4000033).getStopNumber());
		// Name search ignores case and stays within its own list, so Rotunda is found only by the
		// UTS search.
		assertEquals(3, stops.findStopsByName("main st").size());
		assertEquals(0, stops.findStopsByName("Rotunda").size());
		assertEquals("Rotunda", stops.findUvaStopsByName("ROTUNDA").get(0).getName());
		// getStopsByName spans both lists, finding Rotunda in one and Preston Ave in the other.
		assertEquals(1, stops.getStopsByName("Rotunda").size());
		assertEquals(1, stops.getStopsByName("Preston Ave & 10th St").size());
	}

	@Test
	public void storedDataThatDoesNotParseGivesNoStops() {
		// The first key holds plain text, and the second holds a JSON array whose one entry has
		// only an id.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("JSONStopData", "JSONStopData")
				.putString("JSONUVAStopData", "[{\"id\":4000012}]").commit();
		StopInfoHelper stops = new StopInfoHelper(app);
		assertTrue(stops.getStopList().isEmpty());
		assertTrue(stops.getUvaStops().isEmpty());
		// Even with no stops loaded, a lookup still returns an object, with stop number 7777,
		// rather than null.
		assertEquals(7777, stops.findStopByNumber(105).getStopNumber());
	}
}
