/*
 * A shadow of ContextImpl that keeps Robolectric's service-intent check but applies it only when
 * the application's targetSdkVersion is Lollipop or higher.
 */
package cz.ixvovo.eVito;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's check of service intents as Android makes it: implicit ones are refused only from
 * apps that target Lollipop or later (the app targets 19 and registers for C2DM implicitly).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent intent) {
		// Below Lollipop the method returns without checking, so an implicit service intent
		// passes.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(intent);
	}
}
