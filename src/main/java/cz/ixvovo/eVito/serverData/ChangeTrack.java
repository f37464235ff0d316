package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.supportStructures.Track;

/**
 * Send track into database for new version on server
 * 
 */
public class ChangeTrack extends AsyncTask<Track, Void, Void>{

	/**
	 * At least one track is required. Only the first is sent and any others are ignored.
	 */
	@Override
	protected Void doInBackground(Track... param) {
		Utils.sendTrack(param[0]);
		return null;
	}	
}
