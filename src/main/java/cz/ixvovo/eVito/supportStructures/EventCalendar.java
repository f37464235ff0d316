/*
 * Stores one calendar record as a mutable bean in which each private field has a getter and setter
 * that store and return the value unchanged, with no validation or defaults. Only eventUri is
 * public and has no accessor. A freshly built instance has 0 in every numeric field and null in
 * every Date and String until its setter is called.
 */
package cz.ixvovo.eVito.supportStructures;

import java.util.Date;

public class EventCalendar {
    /**
     * The id is a long, while every other identifier field here is an int.
     */
    private long id;
    private int uzivatelID;
    private Date datumOd;
    private Date datumVytvoreni;
    private String typZaznamu;
    private String poznamka;
    private String nazev;
    private int zapsalID;
    private int smazat;
    private int priorita;
    private int soukrome;
    private int periodaID;
    private int opakovat;
    private Date opakovatDo;
    private int opakovatX;
    private Date datumDo;
    private int celyDen;
	/**
	 * This array is null until a caller assigns it directly.
	 */
	public String[] eventUri;
    private int vlozenoDoKalendare;
    public long getId() {
    	return id;
    }
    public void setId(long id) {
    	this.id = id;
    }
    public int getUzivatelID() {
    	return uzivatelID;
    }
	public void setUzivatelID(int uzivatelID) {
		this.uzivatelID = uzivatelID;
	}
	public Date getDatumOd() {
		return datumOd;
	}
	/**
	 * Each Date setter keeps the caller's own Date object rather than a copy, so later changes to
	 * that object show through the getter, and the getter hands out the same object.
	 */
	public void setDatumOd(Date datumOd) {
		this.datumOd = datumOd;
	}
	public Date getDatumVytvoreni() {
		return datumVytvoreni;
	}
	public void setDatumVytvoreni(Date datumVytvoreni) {
		this.datumVytvoreni = datumVytvoreni;
	}
	public String getTypZaznamu() {
		return typZaznamu;
	}
	public void setTypZaznamu(String typZaznamu) {
		this.typZaznamu = typZaznamu;
	}
	public String getPoznamka() {
		return poznamka;
	}
	public void setPoznamka(String poznamka) {
		this.poznamka = poznamka;
	}
	public String getNazev() {
		return nazev;
	}
	public void setNazev(String nazev) {
		this.nazev = nazev;
	}
	public int getZapsalID() {
		return zapsalID;
	}
	public void setZapsalID(int zapsalID) {
		this.zapsalID = zapsalID;
	}
	public int getSmazat() {
		return smazat;
	}
	public void setSmazat(int smazat) {
		this.smazat = smazat;
	}
	public int getPriorita() {
		return priorita;
	}
	public void setPriorita(int priorita) {
		this.priorita = priorita;
	}
	public int getSoukrome() {
		return soukrome;
	}
	public void setSoukrome(int soukrome) {
		this.soukrome = soukrome;
	}
	public int getPeriodaID() {
		return periodaID;
	}
	public void setPeriodaID(int periodaID) {
		this.periodaID = periodaID;
	}
	public int getOpakovat() {
		return opakovat;
	}
	/**
	 * The int fields here, like the other int fields in this class, accept any value because no
	 * setter checks a range, so callers must apply their own limits.
	 */
	public void setOpakovat(int opakovat) {
		this.opakovat = opakovat;
	}
	public Date getOpakovatDo() {
		return opakovatDo;
	}
	public void setOpakovatDo(Date opakovatDo) {
		this.opakovatDo = opakovatDo;
	}
	public int getOpakovatX() {
		return opakovatX;
	}
	public void setOpakovatX(int opakovatX) {
		this.opakovatX = opakovatX;
	}
	public Date getDatumDo() {
		return datumDo;
	}
	/**
	 * Nothing checks that this end date falls after the start date or before the date in the field
	 * ending in Do.
	 */
	public void setDatumDo(Date datumDo) {
		this.datumDo = datumDo;
	}
	public int getCelyDen() {
		return celyDen;
	}
	public void setCelyDen(int celyDen) {
		this.celyDen = celyDen;
	}
	public int getVlozenoDoKalendare() {
		return vlozenoDoKalendare;
	}
	public void setVlozenoDoKalendare(int vlozenoDoKalendare) {
		this.vlozenoDoKalendare = vlozenoDoKalendare;
	}
}
