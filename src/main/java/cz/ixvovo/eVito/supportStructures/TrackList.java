/*
 * Holds track event listeners and passes each track event (start, time tick, stop, pause, resume)
 * to every listener in list order, on the calling thread. Adding or removing listeners from inside
 * a callback can make the iterator throw ConcurrentModificationException.
 */
package cz.ixvovo.eVito.supportStructures;

import cz.ixvovo.eVito.services.ServiceTrack;

import java.util.ArrayList;
import java.util.Date;

public class TrackList extends ArrayList<ServiceTrack.TrackEventListener> {
	
	private static final long serialVersionUID = -27338879563270704L;

	public void notifyStartTrack() {
		for(ServiceTrack.TrackEventListener lis: this) {
			lis.onStartTrack();
		}
	}
	
	public void notifyTimeTick(Date date) {
		for(ServiceTrack.TrackEventListener lis: this) {
			lis.onTimeTick(date);
		}
	}
		
	public void notifyStopTrack() {
		for(ServiceTrack.TrackEventListener lis: this) {
			lis.onStopTrack();
		}
	}
		
	public void notifyPauseTrack() {
		for(ServiceTrack.TrackEventListener lis: this) {
			lis.onPauseTrack();
		}
	}
	
	public void notifyResumeTrack() {
		for(ServiceTrack.TrackEventListener lis: this) {
			lis.onResumeTrack();
		}
	}
}
