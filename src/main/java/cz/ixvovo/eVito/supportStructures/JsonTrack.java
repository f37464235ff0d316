/*
 * Holds one recorded track with its summary totals, the GPS points and heart-rate samples attached
 * as arrays, and times kept as strings. The nested point and sample types are non-static inner
 * classes, so creating one needs a JsonTrack instance.
 */
package cz.ixvovo.eVito.supportStructures;

public class JsonTrack {
	public long ID;
	public String Uzivatel;
	public String Nazev;
	public int AktivitaID;
	public String Datum;
	public double Vzdalenost;
	public double MaximalniRychlost;
	public double PrumernaRychlost;
	public double PocetKalorii;
	public int Prevyseni;
	public int TrvaniSekund;
	public String Poznamka;
	public int Smazat;
	public int RemoteID;
	public String IMEI;
	public double ZiskanaNadmVyska;
	public double ZtracenaNadmVyska;
	public String DatumKonec;
	/**
	 * Both arrays are null until they are assigned, and nothing ties their lengths or their times
	 * to each other.
	 */
	public JsonGPSLocation[] GPSPolohy;
	public JsonSrdecniTep[] SrdecniTepy;

	/**
	 * One heart-rate sample, whose time is stored as text.
	 */
	public class JsonSrdecniTep {
		public String Cas;
		public int Bpm;
	}

	public class JsonGPSLocation {
		public double ZemepisnaSirka;
		public double ZemepisnaDelka;
		public String Cas;
		public double Rychlost;
		public int NadmorskaVyska;
		public long Spolecne;
	}
}
