/*
 * Checks the history page against records written straight into the providers: one of each kind,
 * after which each filter must list one row showing the expected value. The delete tests
 * long-press a track row. Confirming the dialog fragment must mark the track locally, send it to
 * the server as deleted and empty the list. A running track must be refused with a toast and no
 * dialog.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.FragHistory.HistoryFilterType;
import cz.ixvovo.eVito.provider.PedoMeta;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.provider.WeightMeta;
import cz.ixvovo.eVito.supportStructures.JsonMeasurement;
import cz.ixvovo.eVito.supportStructures.Track;
import server.Store;

/** J7: the history page's filters, and deleting a track from it. */
@RunWith(EVitoTestRunner.class)
public class HistoryTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Text of the first row's primary value, the field every filter assertion compares.
	 */
	private static String value1(ListView list) {
		return ((TextView) list.getChildAt(0).findViewById(R.id.value1Value)).getText().toString();
	}

	@Test
	public void eachFilterListsItsRows() throws Exception {
		ActivityMain main = TestSupport.startMain("historie@example.cz");
		// Records are written after login but before the page opens, so the first filter already
		// sees them.
		History.run();
		JsonMeasurement json = new JsonMeasurement();
		JsonMeasurement.JsonPedo pedo = json.new JsonPedo();
		pedo.PocetKroku = 4321;
		pedo.Datum = new GregorianCalendar();
		PedoMeta.insertPedoData(new JsonMeasurement.JsonPedo[] { pedo }, cr);
		JsonMeasurement.JsonWeight weight = json.new JsonWeight();
		// Stored as 72500, and it must show as 72.5, a division by 1000.
		weight.Vaha = 72500;
		weight.Datum = new GregorianCalendar();
		weight.Validni = true;
		WeightMeta.insertWeightData(new JsonMeasurement.JsonWeight[] { weight }, cr);
		JsonMeasurement.JsonTono tono = json.new JsonTono();
		tono.Systola = 128;
		tono.Datum = new GregorianCalendar();
		tono.Validni = true;
		TonoMeta.insertTonoData(new JsonMeasurement.JsonTono[] { tono }, cr);
		History.glucose(7, 108);

		History.open(main);
		// The 440 m set in History.run shows as 440 / 1000 = 0.44.
		assertEquals("0.44", value1(History.filter(main, HistoryFilterType.track, 1))); // km
		assertEquals("4321", value1(History.filter(main, HistoryFilterType.pedo, 1)));
		assertEquals("72.5", value1(History.filter(main, HistoryFilterType.weight, 1)));
		assertEquals("128", value1(History.filter(main, HistoryFilterType.tono, 1)));
		ListView gluco = History.filter(main, HistoryFilterType.gluco, 1);
		assertEquals("108", value1(gluco));
		// The glucose row also shows the device name written by History.glucose.
		assertEquals("Glukometr", ((TextView) gluco.getChildAt(0).findViewById(R.id.valueName)).getText().toString());
	}

	@Test
	public void deletedTrackIsMarkedAndSent() throws Exception {
		ActivityMain main = TestSupport.startMain("smazat@example.cz");
		Track track = History.run();
		History.open(main);
		ListView list = History.filter(main, HistoryFilterType.track, 1);
		// The long-press listener is invoked directly on the first row; idling lets the confirm
		// dialog fragment attach.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.editBtnOk).performClick();

		// The local mark is checked right after the click, before any server reply.
		assertTrue(TrackMeta.getTrack(cr, track.getID()).isIs_deleted());
		final Store.User user = TestSupport.server().user("smazat@example.cz");
		// The server must then hold a track of this user flagged deleted; filtering for 0 rows
		// afterwards waits until the row leaves the list.
		TestSupport.waitFor(() -> TestSupport.server().tracks.stream().anyMatch(t -> t.userId == user.id && t.deleted));
		History.filter(main, HistoryFilterType.track, 0);
	}

	@Test
	public void runningTrackCannotBeDeleted() throws Exception {
		ActivityMain main = TestSupport.startMain("bezi@example.cz");
		// Starting a track makes it the only history row, one that is still running.
		main.findViewById(R.id.startBtnText).performClick();
		History.open(main);
		ListView list = History.filter(main, HistoryFilterType.track, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(main.getString(R.string.runningCannotBeDeleted), ShadowToast.getTextOfLatestToast());
		// No dialog fragment was added, so nothing can confirm a delete.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
	}
}
