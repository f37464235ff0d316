/*
 * Tests of the main screen, each started through TestSupport.startMain with its own user. One
 * drives the settings menu and the ANT devices tab, then waits for a device note in the log list.
 * The other starts a track and checks that back asks before finishing.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;

/** The main screen: its tabs, options menu and back key, and the log page (J10). */
@RunWith(EVitoTestRunner.class)
public class ActivityMainTest {

	private static void tab(ActivityMain main, FragTabMenu.TabMenuType type) {
		// Finds the tab button by its enum tag in the tab-menu fragment and clicks it. It then
		// idles so the page change completes.
		main.getSupportFragmentManager().findFragmentById(R.id.tabMenu).getView().findViewWithTag(type).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logPageShowsTheNotesTheAppWrites() throws Exception {
		final ActivityMain main = TestSupport.startMain("log@example.cz");
		// Added after login; the forced ANT device sync below is what the wait expects to bring
		// its note in.
		TestSupport.server().addDevice("log@example.cz", 5, 1, "Váha", "4321");
		tab(main, FragTabMenu.TabMenuType.settings); // opens the menu, as the host builds it:
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.itemLogOut));
		assertNotNull(menu.findItem(R.id.itemSettings));
		shadowOf(main).clickMenuItem(R.id.forceAntDeviceSync);
		tab(main, FragTabMenu.TabMenuType.antDevices);
		// The ANT devices tab selects page index 2 of the pager.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.mainPager)).getCurrentItem());
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Searches each FragLog that has a view for a list row whose device text ends in
				// the number given to addDevice. Rows exist only once the list has laid them out.
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					if (!(f instanceof FragLog) || f.getView() == null) continue;
					ListView notes = (ListView) f.getView().findViewById(R.id.historyList);
					for (int i = 0; i < notes.getChildCount(); i++)
						if (((TextView) notes.getChildAt(i).findViewById(R.id.noteDevice)).getText().toString().endsWith("4321"))
							return true;
				}
				return false;
			}
		});
	}

	@Test
	public void backWithRunningTrackAsksFirst() throws Exception {
		ActivityMain main = TestSupport.startMain("back@example.cz");
		// Starting a track first makes back ask instead of finishing.
		main.findViewById(R.id.startBtnText).performClick();
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(main.getString(R.string.endActivity), ((TextView) dialog.getView().findViewById(R.id.editDialogText)).getText().toString());
		// Confirming the dialog stops the track and finishes the activity.
		dialog.getView().findViewById(R.id.editBtnOk).performClick();
		assertFalse(main.getTrackService().isTrackRunning());
		assertTrue(main.isFinishing());
	}
}
