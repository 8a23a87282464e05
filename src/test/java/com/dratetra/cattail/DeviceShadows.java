/*
 * Each nested class is a Robolectric shadow, tied to its framework class by @Implements. The
 * classes with empty bodies stand in place of Robolectric's default shadows for ActivityGroup,
 * TabActivity, TabHost and TabSpec, so those classes run their real framework code. The Activity
 * shadow adds a single change to getParent, and ActivityGroup and TabActivity inherit it.
 */
package com.dratetra.cattail;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: shadows that make Robolectric act as a device does for this app. Toasts get
 * the framework's view, as with an old target SDK, and TabActivity creates its real children.
 */
public class DeviceShadows {

	@Implements(Toast.class)
	public static class ViewToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// Robolectric's own makeText builds the toast first. A view inflated from the
			// framework's transient_notification layout then replaces it, so code that reads
			// getView finds the message TextView.
			Toast toast = ShadowToast.makeText(context, text, duration);
			View view = LayoutInflater.from(context).inflate(
					Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null);
			((TextView) view.findViewById(android.R.id.message)).setText(text);
			toast.setView(view);
			return toast;
		}
	}

	@Implements(Activity.class)
	public static class TabChildActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			// When Robolectric reports no parent, the framework's own mParent field is used. That
			// field holds the tab host activity for a child started inside a tab.
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/**
	 * Extending TabChildActivity gives ActivityGroup and, through it, TabActivity the same
	 * getParent fallback.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends TabChildActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The class is hidden from the public SDK and exists only from API 34, hence both attributes.
	 * Answering false treats every intent as an ordinary activity intent.
	 */
	@Implements(value = SdkSandboxActivityAuthority.class, minSdk = 34, isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
