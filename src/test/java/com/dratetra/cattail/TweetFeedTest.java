/*
 * Loads the notification feed through TweetFeed from a local FeedServer and checks which entries
 * survive the route filter stored in preferences. fetch builds a feed and settles so its
 * background load has finished; ids reduces the filtered list to entry ids in order. The proxy
 * comes from NotificationsTest.proxy or startWithProxy and is cleared after each test.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratetra.cattail.model.Notification;
import com.dratetra.cattail.stubs.FeedServer;
import com.dratetra.cattail.util.TweetFeed;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TweetFeedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	TweetFeed fetch() throws InterruptedException {
		TweetFeed feed = new TweetFeed(RuntimeEnvironment.getApplication(), 1);
		Device.settle();
		return feed;
	}

	List<String> ids(TweetFeed feed) {
		return feed.getFilteredTweets().stream().map(Notification::getTweetId).toList();
	}

	@Test
	public void routeFilterKeepsItsRoutesAndAllAvlStatusIsSavedNotShown() throws Exception {
		try (FeedServer server = FeedServer.startWithProxy()) {
			prefs.edit().putBoolean("prefAVL", true).commit();
			// Three entries come back newest first, and after the fetch prefAVL reads false
			// although it was set true.
			assertEquals(List.of("1006", "1005", "1003"), ids(fetch()));
			assertFalse(prefs.getBoolean("prefAVL", true));
			prefs.edit().putBoolean("prefFilterOnOff", true).commit();
			// Turning the filter on with no saved routes keeps every entry.
			assertEquals(List.of("1006", "1005", "1003"), ids(fetch()));
			prefs.edit().putString("prefRouteFilter", ",ROUTE 5").commit();
			TweetFeed feed = fetch();
			// With route 5 chosen, the route 5 detour and the all-routes entry 1005 remain; the
			// route 7 entry 1003 is dropped.
			assertEquals(List.of("1006", "1005"), ids(feed));
			// Each message carries its link after a newline.
			assertEquals("Rt5 detour on Main St due to construction\nhttp://www.citytransit.example/alerts/1006",
					feed.getFilteredTweets().get(0).getMessage());
		}
	}

	@Test
	public void routeFilterMatchesTheWholeRouteNumber() throws Exception {
		File dir = tmp.newFolder();
		Files.writeString(new File(dir, "notifications.xml").toPath(),
				"<Tweet><TweetID>10</TweetID><TweetDate>d</TweetDate><Message>Rt10 detour</Message><Link>l</Link></Tweet>\n"
						+ "<Tweet><TweetID>1</TweetID><TweetDate>d</TweetDate><Message>Rt1 detour</Message><Link>l</Link></Tweet>\n");
		try (FeedServer server = new FeedServer(dir)) {
			NotificationsTest.proxy(server.getPort());
			// ",ROUTE 1" keeps the Rt1 entry but not Rt10, so the route number must match whole
			// rather than as a prefix.
			prefs.edit().putBoolean("prefFilterOnOff", true).putString("prefRouteFilter", ",ROUTE 1").commit();
			assertEquals(List.of("1"), ids(fetch()));
		}
	}

	@Test
	public void feedWithoutSuccessStatusFails() throws Exception {
		try (FeedServer server = new FeedServer(tmp.newFolder())) {
			NotificationsTest.proxy(server.getPort());
			TweetFeed feed = fetch();
			// An empty folder gives the server no feed file; the feed reports failure and offers
			// no entries.
			assertTrue(feed.hasFailed());
			assertTrue(feed.getFilteredTweets().isEmpty());
		}
	}
}
