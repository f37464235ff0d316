/*
 * Before delegating, it copies the registered-receiver list from Robolectric's instrumentation and
 * removes the receivers whose filter fails the intent's categories. It then sends and puts the
 * full list back.
 */
package cz.ixvovo.eVito;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host as Android is: a broadcast reaches only the receivers whose filter holds every category
 * of the intent (IntentFilter.match). Robolectric 4.18 matches action and data only, so ServiceAnt's
 * ANT on/off receiver would also take the "transfer running" broadcast and shut ANT down. Use with
 * {@code @Config(shadows = ShadowCategoryBroadcasts.class)}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowCategoryBroadcasts extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		// The list is reached by field name, so the lookup depends on that field existing in the
		// instrumentation shadow.
		List<ShadowApplication.Wrapper> receivers = ReflectionHelpers.getField(instrumentation, "registeredReceivers");
		List<ShadowApplication.Wrapper> all;
		synchronized (receivers) {
			all = new ArrayList<>(receivers);
			// matchCategories returns null when every intent category is in the filter; anything
			// else names a missing category. Iterating the copy lets entries be removed from the
			// live list safely within the lock.
			for (ShadowApplication.Wrapper w : all)
				if (w.intentFilter.matchCategories(intent.getCategories()) != null)
					receivers.remove(w);
		}
		try {
			super.sendBroadcast(intent);
		} finally {
			synchronized (receivers) {
				// finally restores the full list even if sending throws, so later broadcasts and
				// unregister calls see every receiver.
				receivers.clear();
				receivers.addAll(all);
			}
		}
	}
}
