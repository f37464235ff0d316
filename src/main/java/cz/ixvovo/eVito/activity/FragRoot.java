package cz.ixvovo.eVito.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cz.ixvovo.eVito.services.ServiceTrack;

/**
 * Base for fragments whose host refreshes their state and hands them the ServiceTrack. Subclasses
 * must implement both hooks.
 */
public abstract class FragRoot extends Fragment
{

/**
 * Obnoví stav fragmentu podle předané aktivity.
 */
abstract void refreshState(Activity activity);

/**
 * Volá se s připojenou službou ServiceTrack.
 */
abstract void onServiceConnected(ServiceTrack service);

}
