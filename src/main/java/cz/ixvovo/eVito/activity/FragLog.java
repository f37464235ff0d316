/*
 * Shows a read-only list of stored notes in a ListView, fed by a cursor loader. onResume creates a
 * fresh AntAdapter, attaches it to the history list and starts loader 0, which
 * NoteMeta.getAllDataToShow supplies. onLoadFinished and onLoaderReset swap the cursor into or out
 * of the adapter, and onPause tears the loader down again. refreshState fetches the ActivityMain's
 * track service only while mService is still null; mService itself is set in onResume.
 */
package cz.ixvovo.eVito.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.services.ServiceTrack;

import java.util.Date;

public class FragLog extends FragRoot implements LoaderManager.LoaderCallbacks<Cursor>
{
public static enum DeviceType
{
  glucose, pedometer, tonometer, weight
}

/**
 * Recreated on every resume, so the loader callbacks always target the adapter attached to the
 * current list.
 */
private AntAdapter mAdapter;
private ServiceTrack mService;

public static FragLog newInstace()
{
  FragLog fad = new FragLog();
  Bundle b = new Bundle();

  b.putString("dummy", "dummy");

  fad.setArguments(b);
  return fad;
}

@Override
void onServiceConnected(ServiceTrack service)
{
  
}

@Override
void refreshState(Activity activity)
{ 
  if (mService == null) {
    onServiceConnected(((ActivityMain) activity).getTrackService());
  }
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
  return inflater.inflate(R.layout.frag_ant, container, false);
}

@Override
public void onPause()
{
  super.onPause();
 
  getLoaderManager().restartLoader(0, null, this);
  // Destroying loader 0 triggers onLoaderReset, which clears the adapter's cursor; onResume calls
  // initLoader again to build a new loader.
  getLoaderManager().destroyLoader(0);
  if (!getActivity().isFinishing()) {
  }
}

@Override
public void onResume()
{
  super.onResume();
  mAdapter = new AntAdapter(getActivity(), null, false);
  ((ListView) getView().findViewById(R.id.historyList)).setAdapter(mAdapter);
  mService = ((ActivityMain) getActivity()).getTrackService();
  getLoaderManager().initLoader(0, null, this);
}

@Override
public Loader<Cursor> onCreateLoader(int id, Bundle args)
{
  return NoteMeta.getAllDataToShow(getActivity());
}

@Override
public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
{
  mAdapter.swapCursor(cursor);
}

@Override
public void onLoaderReset(Loader<Cursor> loader)
{
  mAdapter.swapCursor(null);
}


private class AntAdapter extends CursorAdapter
{
  private LayoutInflater inflater;

  public AntAdapter(Context context, Cursor c, boolean autoRequery)
  {
    super(context, c, autoRequery);
    inflater = LayoutInflater.from(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    TextView tv = (TextView) view.findViewById(R.id.noteDate);
    // Column 1 is parsed with the Date(String) constructor, so it must be in a form that
    // constructor accepts, or parsing throws.
    Date date = new Date( cursor.getString(1));
 
    tv.setText(TextFormatter.getFormatTimeExtended(date));
    
    tv = (TextView) view.findViewById(R.id.noteDevice);
    // Shows column 3 and column 2 separated by a single space.
    tv.setText(cursor.getString(3) + " " + cursor.getString(2));

    tv = (TextView) view.findViewById(R.id.noteInfo);
    tv.setText(cursor.getString(4));
  }

  /*
   * Actual data item is inflated in this method. Compare this with biding data in method bindView
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    return inflater.inflate(R.layout.frag_ant_item, parent, false);
  }

  @Override
  public boolean isEnabled(int position)
  {
    // Every row is disabled, so items ignore clicks and selection.
    return false;
  }
}



}
