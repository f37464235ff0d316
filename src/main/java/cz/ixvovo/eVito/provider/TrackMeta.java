/*
 * Persists Track objects in the tracks table of the content provider and rebuilds them from
 * cursors. saveTrack inserts a track whose ID is -1 and updates any other. Server sync state lives
 * in the synchronized, deleted and server_id columns: deleteTrack only flags a row and clears
 * synchronized, saveSentTrack records the server id after upload, and synchronizeTrackFromServer
 * applies server changes matched by server_id. Most reads filter by username against
 * StaticSettings.getEmail() and order by date_end descending, but getTracksToSynchronise, getTrack
 * and existTrackWithServerID do not filter by user. Dates are stored as epoch milliseconds and the
 * activity type as its enum ordinal, and every reader maps them back the same way.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.supportStructures.Track;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackMeta implements BaseColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/tracks");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.tracks";

	/**
	 * Saves track in database to track list
	 * 
	 * @param cr content resolver
	 * @param track track
	 * @return id of inserted or updated track
	 */
	static public int saveTrack(ContentResolver cr, final Track track) {
		// -1 marks a track that has no row yet. ContentUris.parseId reads the numeric last path
		// segment of the Uri returned by insert, so the new row id is returned, narrowed to int.
		if (track.getID() == (-1)) {
			return (int) ContentUris.parseId(createTrack(cr, track));
		} else {
			// The caller's existing id is returned unchanged, whatever number of rows the update
			// touched.
			updateTrack(cr, track);
			return track.getID();
		}
	}

	/**
	 * Updates track in tracks
	 * 
	 * @param cr content resolver
	 * @param track track
	 * @return number of updated rows
	 */
	static private int updateTrack(ContentResolver cr, final Track track) {
		Log.e(null, "Updated track " + track.getServer_id());
		// Writes the same columns as createTrack except server_id, so an update never changes the
		// server id stored for the row.
		ContentValues insertValues = new ContentValues();

		insertValues.put("name", track.getName());
		insertValues.put("comment", track.getComment());
		insertValues.put("length", track.getStatistics().distance);
		insertValues.put("date_start", track.getStatistics().startDate.getTime());
		insertValues.put("date_end", track.getStatistics().endDate.getTime());
		// Stored as the ordinal. Readers index ActivityType.values() with it, so reordering or
		// inserting enum constants changes which type old rows map to.
		insertValues.put("activity_type", track.getActivity_type().ordinal());
		insertValues.put("statistics", track.getStatisticsData());
		insertValues.put("username", track.getUsername());
		// Booleans go in through ContentValues and are read back by the loaders as integers
		// compared with 1.
		insertValues.put("closed", track.isIs_closed());
		insertValues.put("synchronized", track.isIs_synchronized());
		insertValues.put("deleted", track.isIs_deleted());

		// Matches by local _ID and returns how many rows changed, which is 0 if the id has no row.
		return cr.update(TrackMeta.CONTENT_URI, insertValues, _ID + " =" + track.getID(), null);

	}

	/**
	 * Saves sent track, put is_synchronized to true and insert server_id
	 * 
	 * @param cr content resolver
	 * @param track track
	 * @param serverID id of the track on the server
	 */
	static public void saveSentTrack(ContentResolver cr, final Track track, long serverID) {

		Log.e(null, "SaveSentTrack " + serverID);
		ContentValues insertValues = new ContentValues();

		// Setting synchronized takes the track out of getTracksToSynchronise and
		// getNotSyncedTracks.
		insertValues.put("synchronized", true);
		insertValues.put("server_id", serverID);

		// Rows are matched by local _ID, so the track must already have a row; only these two
		// columns change.
		cr.update(TrackMeta.CONTENT_URI, insertValues, _ID + " = ?", new String[] { Integer.toString(track.getID()) });

	}

	/**
	 * Insert track to tracks database
	 * 
	 * @param cr content resolver
	 * @param track track object
	 * @return uri of the inserted track
	 */

	static private Uri createTrack(ContentResolver cr, Track track) {
		Log.e(null, "Created track " + track.getServer_id());

		ContentValues insertValues = new ContentValues();

		insertValues.put("name", track.getName());
		insertValues.put("comment", track.getComment());
		insertValues.put("length", track.getStatistics().distance);
		insertValues.put("date_start", track.getStatistics().startDate.getTime());
		insertValues.put("date_end", track.getStatistics().endDate.getTime());
		insertValues.put("activity_type", track.getActivity_type().ordinal());
		insertValues.put("statistics", track.getStatisticsData());
		insertValues.put("username", track.getUsername());
		insertValues.put("closed", track.isIs_closed());
		insertValues.put("synchronized", track.isIs_synchronized());
		insertValues.put("deleted", track.isIs_deleted());
		// Unlike updateTrack, the insert also stores the track's current server_id.
		insertValues.put("server_id", track.getServer_id());

		return cr.insert(TrackMeta.CONTENT_URI, insertValues);
	}

	/**
	 * Get all tracks which are not synchronized with server
	 * 
	 * @param cr content resolver
	 * @return List of track objects
	 */
	static public List<Track> getTracksToSynchronise(ContentResolver cr) {

		List<Track> trackList = new ArrayList<Track>();

		// There is no username filter: unsynchronized tracks of every user are returned, including
		// those flagged by deleteTrack.
		Cursor result = cr.query(TrackMeta.CONTENT_URI, null, "synchronized" + "=0", null, null);
		// Each column index is looked up by name, so the mapping does not depend on the provider's
		// column order.
		for (int i = 0; i < result.getCount(); i++) {
			result.moveToPosition(i);
			Track tr = new Track();

			tr.setID(result.getInt(result.getColumnIndex(_ID)));
			tr.setName(result.getString(result.getColumnIndex("name")));
			tr.setComment(result.getString(result.getColumnIndex("comment")));
			// The length column, written from distance, is read back as an int.
			tr.getStatistics().distance = result.getInt(result.getColumnIndex("length"));
			Date temp_start = new Date();
			// date_start and date_end hold epoch milliseconds as written from Date.getTime.
			temp_start.setTime(result.getLong(result.getColumnIndex("date_start")));
			tr.getStatistics().startDate = temp_start;
			Date temp_end = new Date();
			temp_end.setTime(result.getLong(result.getColumnIndex("date_end")));
			tr.getStatistics().endDate = temp_end;
			tr.setActivity_type(Track.ActivityType.values()[result.getInt(result.getColumnIndex("activity_type"))]);
			tr.setUsername(result.getString(result.getColumnIndex("username")));
			tr.setIs_closed(result.getInt(result.getColumnIndex("closed")) == 1);
			tr.setIs_synchronized(result.getInt(result.getColumnIndex("synchronized")) == 1);
			tr.setIs_deleted(result.getInt(result.getColumnIndex("deleted")) == 1);
			tr.setServer_id(result.getLong(result.getColumnIndex("server_id")));
			// The statistics blob is passed back exactly as it was stored from getStatisticsData.
			byte[] data = result.getBlob(result.getColumnIndex("statistics"));
			tr.setStatisticsData(data);
			trackList.add(tr);
		}
		result.close();
		return trackList;
	}

	/**
	 * Mark track as deleted and not synchronized
	 * 
	 * @param cr content resolver
	 * @param trackID track id
	 */
	static public void deleteTrack(ContentResolver cr, int trackID) {
		ContentValues insertValues = new ContentValues();

		// Clearing synchronized makes the flagged row show up again in getTracksToSynchronise and
		// getNotSyncedTracks. The row itself stays in the table.
		insertValues.put("synchronized", 0);
		insertValues.put("deleted", 1);

		cr.update(TrackMeta.CONTENT_URI, insertValues, _ID + " = ?", new String[] { Integer.toString(trackID) });

	}

	/**
	 * Delete all tracks from database
	 * 
	 * @param cr content resolver
	 */
	static public void deleteTracks(ContentResolver cr) {
		// Removes every row of every user, not just the current one.
		cr.delete(CONTENT_URI, null, null);
	}

	/**
	 * Update track with data from server and mark it as synchronized
	 * 
	 * @param cr content resolver
	 * @param serverID id of the track on the server
	 */
	static public void synchronizeTrackFromServer(ContentResolver cr, long serverID, String name, String comment, int delete) {
		ContentValues insertValues = new ContentValues();

		insertValues.put("name", name);
		insertValues.put("comment", comment);
		insertValues.put("deleted", delete);
		insertValues.put("synchronized", 1);

		// Matched by server_id, so if no local row carries that id nothing changes. delete is
		// written straight into the deleted column, which readers compare with 0 and 1.
		cr.update(TrackMeta.CONTENT_URI, insertValues, "server_id" + " = ?", new String[] { Long.toString(serverID) });
	}

	/**
	 * Get details of all tracks from tracks
	 * 
	 * @param cr content resolver
	 * @return list of tracks details
	 */
	static public List<Track> getTracks(ContentResolver cr) {

		List<Track> trackList = new ArrayList<Track>();

		// Returns only the non-deleted rows owned by the user from StaticSettings.getEmail(), most
		// recent end date first.
		Cursor result = cr.query(TrackMeta.CONTENT_URI, null, "deleted" + " = 0 AND " + "username" + " = ?", new String[] { StaticSettings.getEmail() },
				"date_end" + " DESC");
		for (int i = 0; i < result.getCount(); i++) {
			result.moveToPosition(i);
			Track tr = new Track();

			tr.setID(result.getInt(result.getColumnIndex(_ID)));
			tr.setName(result.getString(result.getColumnIndex("name")));
			tr.setComment(result.getString(result.getColumnIndex("comment")));
			tr.getStatistics().distance = result.getInt(result.getColumnIndex("length"));

			Date temp = new Date();
			temp.setTime(result.getLong(result.getColumnIndex("date_start")));
			tr.getStatistics().startDate = temp;
			temp = new Date();
			temp.setTime(result.getLong(result.getColumnIndex("date_end")));
			tr.getStatistics().endDate = temp;

			tr.setActivity_type(Track.ActivityType.values()[result.getInt(result.getColumnIndex("activity_type"))]);
			tr.setUsername(result.getString(result.getColumnIndex("username")));
			tr.setIs_closed(result.getInt(result.getColumnIndex("closed")) == 1);
			tr.setIs_synchronized(result.getInt(result.getColumnIndex("synchronized")) == 1);
			tr.setIs_deleted(result.getInt(result.getColumnIndex("deleted")) == 1);
			tr.setServer_id(result.getLong(result.getColumnIndex("server_id")));
			byte[] data = result.getBlob(result.getColumnIndex("statistics"));
			tr.setStatisticsData(data);

			trackList.add(tr);
		}

		result.close();
		return trackList;
	}

	/**
	 * Returns a fresh Track whose only field read from the database is the activity type of the
	 * current user's most recent non-deleted track. With no such track, the Track keeps whatever
	 * activity type its constructor gives it.
	 */
	public static Track getLastTrackActivity(ContentResolver cr) {
		Cursor c = cr.query(CONTENT_URI, new String[] { "activity_type" }, "deleted" + " = 0 AND " + "username" + " = ?",
				new String[] { StaticSettings.getEmail() }, "date_end" + " DESC");
		Track tr = new Track();

		try {
			if (c.moveToFirst()) {
				tr.setActivity_type(Track.ActivityType.values()[c.getInt(c.getColumnIndex("activity_type"))]);
			}
		} finally {
			c.close();
		}
		return tr;
	}

	/**
	 * Get number of tracks in tracks for current user
	 * 
	 * @param cr content resolver
	 * @return number of not deleted tracks
	 */
	static public int getTracksCount(ContentResolver cr) {

		// count(*) yields one row even when no track matches, so moveToFirst succeeds and the
		// result can be 0. The sort order has no effect on a single aggregate row.
		Cursor result = cr.query(TrackMeta.CONTENT_URI, new String[] { "count(*) AS count" }, "deleted" + " = 0 AND " + "username" + " = ?",
				new String[] { StaticSettings.getEmail() }, "date_end" + " DESC");
		try {
			result.moveToFirst();
			return result.getInt(0);
		} finally {
			result.close();
		}
	}

	static public Track getTrack(ContentResolver cr, int trackID) {

		Cursor result = cr.query(TrackMeta.CONTENT_URI, null, _ID + " = ?", new String[] { Integer.toString(trackID) }, null);
		Track tr = null;
		// Returns null unless exactly one row has this _ID.
		if (result.getCount() == 1) {
			result.moveToPosition(0);
			tr = new Track();
			tr.setID(result.getInt(result.getColumnIndex(_ID)));
			tr.setName(result.getString(result.getColumnIndex("name")));
			tr.setComment(result.getString(result.getColumnIndex("comment")));
			tr.getStatistics().distance = result.getInt(result.getColumnIndex("length"));
			Date temp_start = new Date();
			temp_start.setTime(result.getLong(result.getColumnIndex("date_start")));
			tr.getStatistics().startDate = temp_start;
			Date temp_end = new Date();
			temp_end.setTime(result.getLong(result.getColumnIndex("date_end")));
			tr.getStatistics().endDate = temp_end;
			tr.setActivity_type(Track.ActivityType.values()[result.getInt(result.getColumnIndex("activity_type"))]);
			tr.setUsername(result.getString(result.getColumnIndex("username")));
			tr.setIs_closed(result.getInt(result.getColumnIndex("closed")) == 1);
			tr.setIs_synchronized(result.getInt(result.getColumnIndex("synchronized")) == 1);
			tr.setIs_deleted(result.getInt(result.getColumnIndex("deleted")) == 1);
			tr.setServer_id(result.getLong(result.getColumnIndex("server_id")));
			byte[] data = result.getBlob(result.getColumnIndex("statistics"));
			tr.setStatisticsData(data);
		}
		result.close();
		return tr;
	}

	static public int existTrackWithServerID(ContentResolver cr, long serverID) {
		// -1 is returned only if the cursor has no row. Otherwise the result is the number of rows
		// with this server id, 0 when there are none.
		int count = -1;
		Cursor result = cr.query(TrackMeta.CONTENT_URI, new String[] { "count(*) AS count" }, "server_id" + " = ?", new String[] { Long.toString(serverID) }, null);
		try {
			if (result.moveToFirst()) {
				count = result.getInt(0);
			}
		} finally {
			result.close();
		}
		return count;
	}

	static public Track[] getNotClosed(ContentResolver cr) {
		// Selects the current user's tracks with closed=0, whether or not they are flagged
		// deleted, newest end date first.
		Cursor c = cr.query(CONTENT_URI, null, "closed" + "=0 AND " + "username" + " = ?", new String[] { StaticSettings.getEmail() }, "date_end" + " DESC");
		// One slot per cursor row, filled in cursor order; an empty result gives an empty array.
		Track[] data = new Track[c.getCount()];
		try {
			int counter = 0;
			if (c.moveToFirst()) {
				do {
					Track tr = new Track();

					tr.setID(c.getInt(c.getColumnIndex(_ID)));
					tr.setName(c.getString(c.getColumnIndex("name")));
					tr.setComment(c.getString(c.getColumnIndex("comment")));
					tr.getStatistics().distance = c.getInt(c.getColumnIndex("length"));
					Date temp_start = new Date();
					temp_start.setTime(c.getLong(c.getColumnIndex("date_start")));
					tr.getStatistics().startDate = temp_start;
					Date temp_end = new Date();
					temp_end.setTime(c.getLong(c.getColumnIndex("date_end")));
					tr.getStatistics().endDate = temp_end;
					tr.setActivity_type(Track.ActivityType.values()[c.getInt(c.getColumnIndex("activity_type"))]);
					tr.setUsername(c.getString(c.getColumnIndex("username")));
					tr.setIs_closed(c.getInt(c.getColumnIndex("closed")) == 1);
					tr.setIs_synchronized(c.getInt(c.getColumnIndex("synchronized")) == 1);
					tr.setIs_deleted(c.getInt(c.getColumnIndex("deleted")) == 1);
					tr.setServer_id(c.getLong(c.getColumnIndex("server_id")));
					byte[] dat = c.getBlob(c.getColumnIndex("statistics"));
					tr.setStatisticsData(dat);
					data[counter] = tr;
					counter++;
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return data;
	}

	// not synchronized tracks of the current user
	static public Track[] getNotSyncedTracks(ContentResolver cr) {
		// Unlike getTracksToSynchronise, this is limited to the current user and ordered by
		// date_end descending.
		Cursor c = cr.query(CONTENT_URI, null, "synchronized" + "=0 AND " + "username" + " = ?", new String[] { StaticSettings.getEmail() }, "date_end" + " DESC");
		Track[] data = new Track[c.getCount()];
		try {
			int counter = 0;
			if (c.moveToFirst()) {
				do {
					Track tr = new Track();

					tr.setID(c.getInt(c.getColumnIndex(_ID)));
					tr.setName(c.getString(c.getColumnIndex("name")));
					tr.setComment(c.getString(c.getColumnIndex("comment")));
					tr.getStatistics().distance = c.getInt(c.getColumnIndex("length"));
					Date temp_start = new Date();
					temp_start.setTime(c.getLong(c.getColumnIndex("date_start")));
					tr.getStatistics().startDate = temp_start;
					Date temp_end = new Date();
					temp_end.setTime(c.getLong(c.getColumnIndex("date_end")));
					tr.getStatistics().endDate = temp_end;
					tr.setActivity_type(Track.ActivityType.values()[c.getInt(c.getColumnIndex("activity_type"))]);
					tr.setUsername(c.getString(c.getColumnIndex("username")));
					tr.setIs_closed(c.getInt(c.getColumnIndex("closed")) == 1);
					tr.setIs_synchronized(c.getInt(c.getColumnIndex("synchronized")) == 1);
					tr.setIs_deleted(c.getInt(c.getColumnIndex("deleted")) == 1);
					tr.setServer_id(c.getLong(c.getColumnIndex("server_id")));
					byte[] dat = c.getBlob(c.getColumnIndex("statistics"));
					tr.setStatisticsData(dat);
					data[counter] = tr;
					counter++;
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return data;
	}
}
