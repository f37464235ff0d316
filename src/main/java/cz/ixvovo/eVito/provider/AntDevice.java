package cz.ixvovo.eVito.provider;

import cz.ixvovo.eVito.activity.FragHistory;

import java.util.GregorianCalendar;

public class AntDevice {

    public int id;
    public int serverId;
    public String zarizeniId;                   //id zarizeni AntPlus
    public int zarizeniServerId;                //id zarizeni na serveru
    public String zarizeniNazev;                //nazev zarizeni AntPlus
    public boolean validni;                     //priznak validnosti zaznamu
    public GregorianCalendar datum;             //datum zaznamu
    public FragHistory.HistoryFilterType type;
}
