/*
 * Groups five public-field record types, one for each kind of measurement, and each has an ID, a
 * GregorianCalendar date and numeric values for its kind. They are non-static inner classes, so
 * code that creates one needs an enclosing JsonMeasurement instance, as in outer.new JsonGluko().
 * Calendar fields start as null and boolean Validni fields start as false.
 */
package cz.ixvovo.eVito.supportStructures;

import java.util.GregorianCalendar;

public class JsonMeasurement {
	/**
	 * Unlike the other four types, this one has no device fields, and it carries three separate
	 * calendar fields.
	 */
	public class JsonInsuline {
		public int ID;
		public int TypJidlaID;
		public double Davka;
		public double KorekcniDavka;
		public String TypInsulin;
		public String TypInsulinKorekce;
		public GregorianCalendar Datum;
		public GregorianCalendar DatumKorekce;
		public GregorianCalendar DatumJidla;
		public boolean Validni;
	}
	
	/**
	 * This is the only type here without a Validni flag, and its step and calorie counts are
	 * doubles rather than ints.
	 */
	public class JsonPedo {
		public int ID;
		public String ZarizeniID;
		public String ZarizeniNazev;
		public double Vzdalenost;
		public double PocetKroku;
		public double PocetKalorii;
		public GregorianCalendar Datum;
		public int ZarizeniServerID;
	}
	
	public class JsonGluko {
		public int ID;
		public String ZarizeniID;
		public String ZarizeniNazev;
		public double Glykemie;
		public int OkolnostiMereniID;
		public GregorianCalendar Datum;
		public int ZarizeniServerID;
		public boolean Validni;
	}
	
	/**
	 * This type holds three readings in one record, along with an int Skupina value.
	 */
	public class JsonTono {
		public int ID;
		public String ZarizeniID;
		public String ZarizeniNazev;
		public double Systola;
		public double Diastola;
		public double Puls;
		public int Skupina;
		public GregorianCalendar Datum;
		public int ZarizeniServerID;
		public boolean Validni;
	}
	
	/**
	 * This type carries five double values for one reading, more than any other type in this
	 * class.
	 */
	public class JsonWeight {
		public int ID;
		public String ZarizeniID;
		public String ZarizeniNazev;
		public double Vaha;
		public double BMI;
		public double TukovaHmota;
		public double SvalovaHmota;
		public double ObsahVody;
		public GregorianCalendar Datum;
		public int ZarizeniServerID;
		public boolean Validni;
	}
}
