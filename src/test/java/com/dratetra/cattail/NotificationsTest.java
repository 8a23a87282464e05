/*
 * Opens the notification screen against a local FeedServer, or a socket that never replies,
 * reached through the JVM HTTP proxy properties. The screen fetches the feed in the background
 * behind a loading dialog, then either lists the entries or shows an error toast and finishes.
 * proxy is also used by TweetFeedTest, and noProxy clears the properties after each test so later
 * tests don't reach a closed port.
 */
package com.dratetra.cattail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dratetra.cattail.stubs.FeedServer;
import com.dratetra.cattail.view.NotificationActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Routes plain HTTP requests in this JVM through the loopback port, so the screen fetches from
	 * the local server whatever host it names.
	 */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/**
	 * Settles after setup so the background fetch has finished and its result is on screen before
	 * the caller checks it.
	 */
	static NotificationActivity open() throws InterruptedException {
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		Device.settle();
		return screen;
	}

	@Test
	public void listsNotificationsShowsOneAndOpensPages() throws Exception {
		try (FeedServer server = FeedServer.startWithProxy()) {
			NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
			// Taken right after setup, while the loading dialog is the latest; it must be hidden
			// once the fetch has settled.
			Dialog loading = ShadowDialog.getLatestDialog();
			Device.settle();
			assertFalse(loading.isShowing());
			ViewGroup list = screen.findViewById(R.id.linearview);
			assertEquals(List.of("Rt5 detour on Main St due to construction", "*ALL routes run a Sunday schedule on Monday",
					"Rt7 won't serve the Emmet St & Ivy Rd stop today"),
					Device.texts(list).stream().filter(t -> !t.isBlank()).toList());

			// Child 2 is the second message, because each message row is followed by a spacer.
			Device.click(list.getChildAt(2));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// This dialog's title uses "Notification", unlike the all-capital startup dialog.
			assertEquals("Notification (12/14/2026 5:10 PM)", shadowOf(dialog).getTitle().toString());
			assertTrue(Device.texts(dialog).contains("*ALL routes run a Sunday schedule on Monday"));

			Device.click(screen.findViewById(R.id.imageButton1));
			Intent page = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(screen.getString(R.string.catfbweb), page.getDataString());
			Device.click(screen.findViewById(R.id.imageButton2));
			assertEquals(screen.getString(R.string.catsite), shadowOf(screen).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void failedOrEmptyFeedIsToldAndFailedCloses() throws Exception {
		// An empty folder leaves the server without notifications.xml, so the fetch fails and the
		// screen closes.
		File empty = tmp.newFolder();
		try (FeedServer server = new FeedServer(empty)) {
			proxy(server.getPort());
			NotificationActivity screen = open();
			assertTrue(screen.isFinishing());
			assertEquals(screen.getString(R.string.notification_error), ShadowToast.getTextOfLatestToast());

			// A feed whose only entry carries this status message loads, but nothing is listed, so
			// the screen stays open and says there is nothing to show.
			Files.writeString(new File(empty, "notifications.xml").toPath(),
					"<Tweet><TweetID>1</TweetID><TweetDate>d</TweetDate><Message>AVLUP on</Message><Link>l</Link></Tweet>\n");
			assertFalse(open().isFinishing());
			assertEquals("There are no notifications at this time", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void feedThatNeverAnswersClosesAfterSevenSeconds() throws Exception {
		// Port 0 takes a free port; connections can queue on it but never get an answer.
		try (ServerSocket silent = new ServerSocket(0)) {
			proxy(silent.getLocalPort());
			NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
			// Six seconds of looper time is not enough to give up; the seventh second brings the
			// error and the close.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertFalse(screen.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(screen.isFinishing());
			assertEquals(screen.getString(R.string.notification_error), ShadowToast.getTextOfLatestToast());
		}
		// Lets leftover background work end after the socket is closed.
		Device.settle();
	}
}
