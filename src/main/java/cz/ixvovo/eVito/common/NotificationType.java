/*
 * Plain enum of categories; the comments give ordinals, and inserting or reordering constants
 * shifts every later ordinal.
 */
package cz.ixvovo.eVito.common;

public enum NotificationType {
	Lékovka, //0
	Diabetes, //1
	Pedometr, //2
	Tonometr, //3
	Váha, //4
	KVO, //5
	Kalendar, //6
	Aktivita,//7
	ZdravotníStav, //8
	AktuálníPoloha, //9
	Komunikace, //10
	EvitoIndex,
	Upozorneni,
	PrehledZdravi,
	Laboratoř,
	TělesnéVlastnosti,
	StavTela,
	Anamnéza,
	Energie,
	Rizika,
	Cíle,
	Jídelníček,
	DeníkDiabetika
	
}
