/*
 * Opens a measurement's detail from the history page and changes it there, then checks both the
 * local provider and the server's record. onServer puts a matching measurement into the server
 * store under the same id as the local row, so the app's update has something to change. The tests
 * then wait on fields of that same store object.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.FragHistory.HistoryFilterType;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.supportStructures.JsonMeasurement;
import server.Store;

/** J9: a measurement's detail opened from the history page: invalidating it, and the glucose circumstance. */
@RunWith(EVitoTestRunner.class)
public class MeasurementDetailTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/** The user's measurement on the server, as a device uploaded it. */
	private static Store.Measurement onServer(String email, int id, int module) throws Exception {
		// The measurement carries only id, owner and module; the tests later read valid or
		// circumstanceId back from this same object.
		Store.Measurement m = new Store.Measurement();
		m.id = id;
		m.userId = TestSupport.server().user(email).id;
		m.module = module;
		TestSupport.server().measurements.add(m);
		return m;
	}

	private static ActivityAntDetail open(ActivityMain main, HistoryFilterType type) throws Exception {
		History.open(main);
		// The history list must hold exactly one row of the type; the intent from clicking it is
		// used to build the detail activity.
		return Robolectric.buildActivity(ActivityAntDetail.class, History.click(History.filter(main, type, 1), 0)).setup().get();
	}

	@Test
	public void invalidatedMeasurementReachesTheServerAndLeavesTheList() throws Exception {
		ActivityMain main = TestSupport.startMain("neplatne@example.cz");
		final Store.Measurement m = onServer("neplatne@example.cz", 31, Store.Measurement.PRESSURE);
		JsonMeasurement.JsonTono tono = new JsonMeasurement().new JsonTono();
		// ID 31 ties the local reading to the server measurement created above.
		tono.ID = 31;
		tono.Systola = 128;
		tono.Datum = new GregorianCalendar();
		tono.Validni = true;
		TonoMeta.insertTonoData(new JsonMeasurement.JsonTono[] { tono }, cr);
		ActivityAntDetail detail = open(main, HistoryFilterType.tono);
		ListView rows = (ListView) detail.findViewById(R.id.antOverviewList);
		// The validity row is the list's last; null is passed as the clicked view.
		rows.performItemClick(null, rows.getCount() - 1, 0); // the validity row
		// Save asks for confirmation in a dialog fragment, which is attached once the looper
		// idles.
		detail.findViewById(R.id.confirmSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.editBtnOk).performClick();

		assertTrue(detail.isFinishing());
		// The local row must leave the listing read with false at once; the server change and the
		// listing read with true are awaited next.
		assertEquals(0, TonoMeta.getAllData(cr, false).length);
		TestSupport.waitFor(() -> !m.valid && TonoMeta.getAllData(cr, true).length == 0);
		// Waits until the history list drops the row.
		History.filter(main, HistoryFilterType.tono, 0);
	}

	@Test
	public void changedGlucoseCircumstanceIsStoredAndSent() throws Exception {
		ActivityMain main = TestSupport.startMain("okolnost@example.cz");
		final Store.Measurement m = onServer("okolnost@example.cz", 32, Store.Measurement.GLUCOSE);
		for (Store.Circumstance c : TestSupport.server().circumstances) { // as the measurement sync keeps them
			OkolnostMereniMeta.OkolnostMereni o = new OkolnostMereniMeta.OkolnostMereni();
			o.serverId = c.id;
			o.nazev = c.nazev;
			OkolnostMereniMeta.insertOkolnostMereni(o, cr);
		}
		// Server id 32 matches the measurement above; the returned local id is kept to read the
		// row back.
		int id = History.glucose(32, 108);
		ActivityAntDetail detail = open(main, HistoryFilterType.gluco);
		ListView rows = (ListView) detail.findViewById(R.id.antOverviewList);
		rows.performItemClick(null, 3, 0); // the circumstance row
		// Choosing the second circumstance must switch the confirm flipper to child 1 before save
		// is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, ((ViewSwitcher) detail.findViewById(R.id.confirmFlipper)).getDisplayedChild());
		detail.findViewById(R.id.confirmSave).performClick();

		// The stored circumstance must be the chosen one by name, and the server must then record
		// id 2 for it.
		assertEquals("Po jídle", GlukoMeta.getGlukoData(cr, id).okolnost.nazev);
		TestSupport.waitFor(() -> m.circumstanceId == 2);
	}
}
