/*
 * Holds one log note as four public text fields and maps event and device codes to display text.
 * NoteType lists the kinds of event the app records. getTextForType turns a constant into its
 * localized message, read from the string resources of the application context. deviceTypeToString
 * turns a numeric device code into a short device label. Both lookups go through
 * eVitoApp.getAppContext(), so that context must be available when either is called.
 */
package cz.ixvovo.eVito.provider;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;

/*
 * Služí k uložení notifikací do databáze
 */
public class Note {
    public String date;
    public String deviceId;
    public String deviceName;
    public String info;

    /**
     * Copies the four strings into the public fields unchanged, with no parsing or check; null is
     * kept as null for any of them.
     */
    public Note(String _date, String _deviceId, String _devicName,
                    String _info){
        date = _date;
        deviceId = _deviceId;
        deviceName = _devicName;
        info = _info;
    }

    /**
     * Event kinds for notes. A new constant needs its own case in getTextForType, otherwise the
     * default branch returns null for it.
     */
    public static enum NoteType{
        UserTimeout,
        NoAntData,
        DownloadToServer,
        DownloadSucced,
        DownloadFailed,
        DownloadFailedUser,
        DownloadFailedOtherError,
        DonwloadFailedConnection,
        DownloadToServerEnd,
        DownloadTimeout,
        NoData,
        NoDataAutoSync,
        EmptyEmailOrPassword,
        UserRegistrationFailedWrongUser,
        UserRegistrationFailedGeneralFault,
        SuccesRegistration,
        FailedDownloadUsers,
        FailedDownloadDevices,
        ANTDeviceRefused,
        ANTWeightRefused,
        ANTDeviceConnected,
        ANTTransferingData,
        ANTDeviceDisconnected,
        ANTTransferFailed,
        PageTransfering,
        PedoPageTransfering,
        ANTDataReceived,
        FailedNetwork,
        ANTWrongDataOrder,
        LogFileSuccesfullSend,
        LogFileFailedSend,
        RegistrationFailDueAntTransfer,
        UserMeasureSyncRefused,
        NextSyncInfo,
        AutoLogSend,
        ANTChipDisconnected,
        ANTChipConnected,
        AutoSyncMeasure,
        FailedSyncDevicesDueANT,
        UserDeviceDeleted,
        UserDeviceAdded,
        UserDeviceTotalAdded,
        BloodPressureWrongUser,
        BTDeviceOpenChannel
    }
    
    /**
     * Resolves the message with one switch case per constant. Passing null throws
     * NullPointerException, because switching on a null enum reference does so.
     */
    public static String getTextForType(NoteType type){
        switch(type){
            case AutoSyncMeasure:
                // Each branch reads the string afresh from the application context, so the text
                // follows that context's current locale. The resource name matches the constant
                // name, e.g. AutoSyncMeasure maps to R.string.AutoSyncMeasure.
                return eVitoApp.getAppContext().getString(R.string.AutoSyncMeasure);
                
            case FailedSyncDevicesDueANT:
                return eVitoApp.getAppContext().getString(R.string.FailedSyncDevicesDueANT);
                
            case ANTChipConnected:
                return eVitoApp.getAppContext().getString(R.string.ANTChipConnected);

            case ANTChipDisconnected:
                return eVitoApp.getAppContext().getString(R.string.ANTChipDisconnected);

            case UserTimeout:
                return eVitoApp.getAppContext().getString(R.string.UserTimeout);
                
            case FailedNetwork:
                return eVitoApp.getAppContext().getString(R.string.FailedNetwork);

            case AutoLogSend:
                return eVitoApp.getAppContext().getString(R.string.AutoLogSend);
                
            case NextSyncInfo:
                return eVitoApp.getAppContext().getString(R.string.NextSyncInfo);
                
            case RegistrationFailDueAntTransfer:
                return eVitoApp.getAppContext().getString(R.string.RegistrationFailDueAntTransfer);
                
            case LogFileFailedSend:
                return eVitoApp.getAppContext().getString(R.string.LogFileFailedSend);
                
            case LogFileSuccesfullSend:
                return eVitoApp.getAppContext().getString(R.string.LogFileSuccesfullSend);
                
            case DownloadTimeout:
                return eVitoApp.getAppContext().getString(R.string.DownloadTimeout);
                
            case NoData:
                return eVitoApp.getAppContext().getString(R.string.NoData);
                
            case NoDataAutoSync:
                return eVitoApp.getAppContext().getString(R.string.NoDataAutoSync);
                
            case DownloadToServerEnd:
                return eVitoApp.getAppContext().getString(R.string.DownloadToServerEnd);
                
            case DownloadToServer:
                return eVitoApp.getAppContext().getString(R.string.DownloadToServer);
                
            case DownloadSucced:
                return eVitoApp.getAppContext().getString(R.string.DownloadSucced);
                
            case DownloadFailed:
                return eVitoApp.getAppContext().getString(R.string.DownloadFailed);
                
            case DownloadFailedUser:
                return eVitoApp.getAppContext().getString(R.string.DownloadFailedUser);
                
            case DownloadFailedOtherError:
                return eVitoApp.getAppContext().getString(R.string.DownloadFailedOtherError);
                
            case DonwloadFailedConnection:
                return eVitoApp.getAppContext().getString(R.string.DonwloadFailedConnection);
                
            case ANTDeviceRefused:
                return eVitoApp.getAppContext().getString(R.string.ANTDeviceRefused);
                
            case ANTWeightRefused:
                return eVitoApp.getAppContext().getString(R.string.ANTWeightRefused);
                
            case UserRegistrationFailedWrongUser:
                return eVitoApp.getAppContext().getString(R.string.UserRegistrationFailedWrongUser);
                
            case UserRegistrationFailedGeneralFault:
                return eVitoApp.getAppContext().getString(R.string.UserRegistrationFailedGeneralFault);
                
            case EmptyEmailOrPassword:
                return eVitoApp.getAppContext().getString(R.string.EmptyEmailOrPassword);
                
            case FailedDownloadDevices:
                return eVitoApp.getAppContext().getString(R.string.FailedDownloadDevices);
                
            case FailedDownloadUsers:
                return eVitoApp.getAppContext().getString(R.string.FailedDownloadUsers);
                
            case SuccesRegistration:
                return eVitoApp.getAppContext().getString(R.string.SuccesRegistration);
                
            case ANTDeviceConnected:
                return eVitoApp.getAppContext().getString(R.string.ANTDeviceConnected);
                
            case ANTTransferingData:
                return eVitoApp.getAppContext().getString(R.string.ANTTransferingData);
                
            case ANTDeviceDisconnected:
                return eVitoApp.getAppContext().getString(R.string.ANTDeviceDisconnected);
                
            case NoAntData:
                return eVitoApp.getAppContext().getString(R.string.NoAntData);
                
            case ANTDataReceived:
                return eVitoApp.getAppContext().getString(R.string.ANTDataReceived);
                
            case ANTWrongDataOrder:
                return eVitoApp.getAppContext().getString(R.string.ANTWrongDataOrder);
                
            case UserMeasureSyncRefused:
                return eVitoApp.getAppContext().getString(R.string.UserMeasureSyncRefused);
                
            case ANTTransferFailed:
                return eVitoApp.getAppContext().getString(R.string.ANTTransferFailed);
                
            case PageTransfering:
                return eVitoApp.getAppContext().getString(R.string.PageTransfering);
                
            case PedoPageTransfering:
                return eVitoApp.getAppContext().getString(R.string.PedoPageTransfering);
                
            case UserDeviceTotalAdded:
                return eVitoApp.getAppContext().getString(R.string.UserDeviceTotalAdded); 
                
            case UserDeviceAdded:
                return eVitoApp.getAppContext().getString(R.string.UserDeviceAdded);

            case UserDeviceDeleted:
                return eVitoApp.getAppContext().getString(R.string.UserDeviceDeleted);
                
            case BloodPressureWrongUser:
                return eVitoApp.getAppContext().getString(R.string.BloodPressureWrongUser);
            
            // This is the only case not read from resources. It returns a fixed Czech pattern
            // containing a %s placeholder, so the result is a format string that still needs a
            // value filled in. It stays the same whatever the device language.
            case BTDeviceOpenChannel:
                return "Otevřen kanál pro komunikaci s bluetooth zařízením %s";
            
            // Every current NoteType constant has its own case above, so null comes back only for
            // a constant added to the enum without a case here.
            default:
                return null;
        }
    }
    
    /*
     * Metoda rozděli typy ANT zařízeni na validní řetězce
     */
    public static String deviceTypeToString(int type){
        // The empty string is the starting value, so a code matched by none of the cases below,
        // e.g. 3 or 0, returns "" rather than null.
        String forReturn = "";
        
        switch(type){
            // The NoteMeta codes are static final ints, which lets them serve as case labels. They
            // must stay compile-time constants distinct from the literal codes below, or this
            // switch stops compiling.
            case NoteMeta.NOTE_TYPE:
            {
                // Only this code gets a label without the "eVito " prefix.
                forReturn = "Android service";
                break;
            }
            case NoteMeta.HRM_TYPE:
            {
                forReturn = "eVito " + eVitoApp.getAppContext().getString(R.string.logHRM);
                break;
            }
            // Several codes share one label by falling through stacked case labels: 4 and 100 both
            // give "eVito " followed by the logPedometer string.
            case 4:
            case 100:
            {
                forReturn = "eVito " + eVitoApp.getAppContext().getString(R.string.logPedometer);
                break;
            }
            // Likewise 5, 20 and 119 all give the weight label; for example, type 20 yields "eVito
            // " plus the logWeight text.
            case 5:
            case 20:
            case 119:
            {
                forReturn = "eVito " + eVitoApp.getAppContext().getString(R.string.logWeight);
                break;
            }
            // Codes 6, 18 and 21 map to the logTonometr label, and 7, 19 and 22 map to
            // logGlukometr. A code may appear in only one group, since a duplicate case label is a
            // compile error.
            case 6:
            case 18:
            case 21:
            {
                forReturn = "eVito " + eVitoApp.getAppContext().getString(R.string.logTonometr);
                break;
            }
            case 7:
            case 19:
            case 22:
            {
                forReturn = "eVito " + eVitoApp.getAppContext().getString(R.string.logGlukometr);
                break;
            }
        }
        
        // The label joins a fixed prefix with a localized resource string, so it changes with the
        // app locale.
        return forReturn;
    }
}
/*
 *  Poznámky jsou veškeré informace o průběhu měření nutné pro logování a pro uživatele
 */
