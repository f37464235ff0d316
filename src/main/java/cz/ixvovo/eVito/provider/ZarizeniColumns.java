/*
 * Column names shared by device-measurement tables, including the server ids, the device name, the
 * soft-delete flag and the validity flag.
 */
package cz.ixvovo.eVito.provider;

public interface ZarizeniColumns {
	
	public static final String ZARIZENI_ID 			= "zarizeniId";
	public static final String ZARIZENI_SERVER_ID 	= "zarizeniServerId";
	public static final String ZARIZENI_NAZEV 		= "zarizeniNazev";
	public static final String SERVER_ID 			= "serverId";
	public static final String SMAZAT 				= "smazat";
	public static final String VALIDNI 				= "validni";
	
}
