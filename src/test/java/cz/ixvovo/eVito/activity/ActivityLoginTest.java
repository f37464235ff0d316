package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.StaticSettings;

@RunWith(EVitoTestRunner.class)
public class ActivityLoginTest {

	@Test
	public void launcherShowsLoginForm() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		View email = login.findViewById(R.id.loginEmail);
		assertNotNull(email);
		assertTrue(email.isShown());
		assertTrue(login.findViewById(R.id.loginPassword).isShown());
	}

	@Test
	public void storedUserWhoStaysLoggedInGoesStraightToMain() {
		StaticSettings.setUserID(7);
		StaticSettings.setBooleanValue("isChecked", true);
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).create().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
