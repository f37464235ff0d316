/*
 * A plain bean of an id and a date. setDatum keeps the given Date reference as it is.
 */
package cz.ixvovo.eVito.supportStructures;

import java.util.Date;

/**
 * A day on which a repeating calendar event does not take place.
 */
public class EventDontUse {
	private long id;
	private Date datum;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}
}
