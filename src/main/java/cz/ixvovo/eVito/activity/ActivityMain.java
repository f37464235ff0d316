/*
 * Main screen that shows three page fragments in a pager the user cannot swipe; a tab menu
 * fragment switches pages and is kept in step when the page changes. On each resume it binds to
 * the track service, and the bound service is handed to every page fragment through onConnected. A
 * broadcast receiver keeps isRunningAnt current, and that flag decides whether the back key and
 * the sync menu item may go ahead. First-launch setup, logout and the push registration are driven
 * by flags in StaticSettings, and fragment state is saved by hand around the visible page.
 */
package cz.ixvovo.eVito.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.serverData.DeleteUserToken;
import cz.ixvovo.eVito.serverData.GetUserDevices;
import cz.ixvovo.eVito.services.ReceiverService;
import cz.ixvovo.eVito.services.ServiceAnt;
import cz.ixvovo.eVito.services.ServiceBT;
import cz.ixvovo.eVito.services.ServiceTrack;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragDialog;
import cz.ixvovo.eVito.view.NoTouchPager;

import java.util.Date;

public class ActivityMain extends ActivityRoot implements
        FragTabMenu.OnTabMenuClickListener, ViewPager.OnPageChangeListener,
        DialogInterface.OnDismissListener,
        TextToSpeech.OnInitListener, FragDialog.OnEndDialogInterface {
    private PageAdapter mAdapter;
    private NoTouchPager mPager;
    /**
     * Cache of the three page fragments, filled lazily by PageAdapter.getItem so that each
     * position always returns the same instance; its size must match PageAdapter.getCount.
     */
    private Fragment[] mList = new Fragment[3];
    /**
     * Written only by the antState receiver. It is read by onBackPressed and by the device sync
     * menu item to hold back actions while an ANT transfer runs.
     */
    public boolean isRunningAnt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_main);
        mPager = (NoTouchPager) findViewById(R.id.mainPager);
        // Paging starts locked. onPageScrollStateChanged unlocks it only while a page is settling
        // and locks it again when idle, so pages change only through onTabMenuClick.
        mPager.setTouchable(false);
        mAdapter = new PageAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        mPager.setOffscreenPageLimit(1);




        // Runs before the firstRun check, so on a fresh install the stored tracks are deleted and
        // synced before the ReceiverService requests below start.
        compatibilty();

        // Until the firstRun flag has been stored as true, the three ReceiverService actions are
        // started once. The flag is then set so that later launches skip this block, and the ANT
        // setting is switched on by default.
        if(!StaticSettings.getBooleanValue("firstRun")){
            Log.e(null, "Loading data");
            startService(new Intent(ActivityMain.this, ReceiverService.class).putExtra("action", -3));
            startService(new Intent(ActivityMain.this, ReceiverService.class).putExtra("action", -2));
            startService(new Intent(ActivityMain.this, ReceiverService.class).putExtra("action", -1));
            StaticSettings.setBooleanValue("firstRun", true);
            StaticSettings.setBooleanValue(getString(R.string.antKey), true);

        }
        registerC2M();
        registerAntState();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with registerAntState in onCreate; the receiver lives exactly as long as this
        // activity instance.
        unregisterReceiver(antState);
    }

    /**
     * Null until the track service connects, so every use below checks it for null first.
     */
    private ServiceTrack currentTrack;
    @Override
    public void onResume() {
        super.onResume();
        // After logout() has set the flag, a resume caused by the activity switch neither rebinds
        // nor restarts the ANT and Bluetooth services.
        if(!logout){
            // The return value of bindService is kept so that onPause unbinds only if the bind was
            // accepted.
            mBound = bindService(new Intent(this, ServiceTrack.class), mConnection, Context.BIND_AUTO_CREATE);
            startService(new Intent(this, ServiceAnt.class));
            startService(new Intent(this, ServiceBT.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBound)
            unbindService(mConnection);
        // The C2DM registration and ANT/BT services are set up in onCreate, so they are torn down
        // only when the activity is really finishing, not on every pause; the receiver goes in
        // onDestroy.
        if(isFinishing()){
            NoteMeta.markNotShow();
            unregisterC2M();
            stopService(new Intent(this, ServiceAnt.class));
            stopService(new Intent(this, ServiceBT.class));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.itemLogOut:
                logout();
                break;
            case R.id.itemSettings:
                startActivity(new Intent(this, ActivitySettings.class));
                break;
            case R.id.forceAntDeviceSync:
                // The device list is fetched only when no ANT transfer is running; otherwise a
                // notification reports the failed sync. The rest of the sync below runs in both
                // cases.
                if(!isRunningAnt)
                    new GetUserDevices().execute();
                else
                    NotificationCenter.INSTANCE.addNotification(Note.NoteType.FailedSyncDevicesDueANT);
                startService(new Intent(this, ReceiverService.class).putExtra("action", -3));
                startService(new Intent(this, ReceiverService.class).putExtra("action", -2));
                startService(new Intent(this, ReceiverService.class).putExtra("action", -1));
                // The three stored last-sync values are emptied before the three sync requests are
                // made.
                StaticSettings.setStringValue("lastSyncTrackKey", "");
                StaticSettings.setStringValue("lastSyncOkolnostiDateKey", "");
                StaticSettings.setStringValue("lastSyncCalendarKey", "");
                eVitoApp.requestSync(this, eVitoApp.getAppContext().getString(R.string.authority), -5);
                eVitoApp.requestSync(this, eVitoApp.getAppContext().getString(R.string.authorityant), -6);
                eVitoApp.requestSync(this, "com.android.calendar", -4);
                break;
        }

        return true;
    }

    private void logout() {
        //Poslat na server DELETE
        logout = true;

        // A running track is stopped before its service is stopped, while the binder reference is
        // still valid.
        if(currentTrack != null && currentTrack.isTrackRunning())
            currentTrack.stopTrack();
        stopService(new Intent(this, ServiceTrack.class));

        // The user ID and device token are read here, before ActivityLogin.cleanData runs, because
        // the arguments are evaluated at the moment execute is called.
        new DeleteUserToken().execute(StaticSettings.getUserID(), StaticSettings.getDeviceToken());
        ActivityLogin.cleanData();
        finish();
        // The login screen is started after finish(); a finishing activity can still launch
        // another one.
        startActivity(new Intent(this, ActivityLogin.class));
    }

    @Override
    public void onTabMenuClick(FragTabMenu.TabMenuType type) {
        // Maps each tab to its fixed page index (activity 0, history 1, antDevices 2) and scrolls
        // there with animation.
        switch(type) {
            case activity:
                mPager.setCurrentItem(0, true);
                break;
            case history:
                mPager.setCurrentItem(1, true);
                break;
            case antDevices:
                mPager.setCurrentItem(2, true);
                break;
        }
    }

    /**
     * Receives the track service binder. On connect it stores the service and pushes it to the
     * pages; on disconnect it only clears mBound.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBound = true;
            currentTrack = ((ServiceTrack.TrackBinder)service).getService();
            onConnected();
        }
    };
    private boolean mBound;


    /**
     * instantiateItem returns the page already added to the pager or creates it through getItem.
     * Every page must extend FragRoot, because each one is cast to it and given the service.
     */
    private void onConnected() {
        for(int i = 0; i < mAdapter.getCount(); i++) {
            FragRoot temp = (FragRoot) mAdapter.instantiateItem(mPager, i);
            temp.onServiceConnected(currentTrack);
        }

    }

    /**
     * For each track that is still open, the end date is set to the time of the last loaded
     * location point, if there is one, and the track is then closed with that formatted time. For
     * example, if the last point has time T, endDate becomes new Date(T). A track with no points
     * keeps its existing endDate. A null or empty result returns at once.
     */
    protected void closeUnfinished() {
        Track tracks[] = TrackMeta.getNotClosed(getContentResolver());
        if(tracks == null || tracks.length == 0)
            return;

        for(Track track : tracks) {
            track.loadLocations();
            if(track.points != null && track.points.length != 0) {
                track.getStatistics().endDate = new Date(track.points[track.points.length-1].getTime());
            }
            track.Close(TextFormatter.getFormatTime(track.getStatistics().endDate),"");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // SCROLL_STATE_DRAGGING is not handled, so touch stays as it was; because paging starts
        // locked, dragging does not normally begin.
        switch(state) {
            case ViewPager.SCROLL_STATE_IDLE:
                mPager.setTouchable(false);
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                mPager.setTouchable(true);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab menu highlight in step with the selected page, then lets the fragment now
        // at the current item refresh its state.
        FragTabMenu fragMenu = (FragTabMenu) getSupportFragmentManager().findFragmentById(R.id.tabMenu);
        fragMenu.onPageEvent(fragMenu.getTypeFromPage(position));

        FragRoot f = (FragRoot) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
        f.refreshState(this);
    }

    @Override
    public void onBackPressed() {
        // A running track is confirmed first, then a running ANT transfer. Only with neither does
        // back finish with result FINISH, the same result the "end" dialog sets.
        if(currentTrack != null && currentTrack.isTrackRunning())
            showCustomDialog(R.string.endActivity);
        else if(isRunningAnt)
            showCustomDialog(R.string.endAntTransger);
        else {
            setResult(ActivityLogin.FINISH);
            finish();
        }
    }

    /**
     * Both confirmation messages use the "end" dialog type, so confirming either one reaches the
     * end branch of onEndDialog.
     */
    private void showCustomDialog(int message) {
        FragDialog dialog = FragDialog.newInstance(getString(message), FragDialog.WhichDialog.end);
        dialog.show(getSupportFragmentManager(), "dialog");
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the activity page reacts to a dismissed dialog; the other pages ignore it.
        Fragment f = (Fragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
        if(f instanceof FragActivity)
            ((FragActivity) f).onDismissDialog();
    }

    @Override
    public void onInit(int initStatus) {
        // Success needs no action; on an error the user gets a toast, and other status values are
        // ignored.
        switch(initStatus) {
            case TextToSpeech.SUCCESS:
                break;
            case TextToSpeech.ERROR:
                NotificationCenter.INSTANCE.showSimpleToast("Sorry! Text To Speech failed...");
                break;
        }
    }

    /**
     * May return null when the track service is not bound yet.
     */
    public ServiceTrack getTrackService() {
        return currentTrack;
    }

    @Override
    public void onEndDialog(FragDialog.WhichDialog type) {
        switch(type) {
            case end:
                // Confirming "end" stops any running track before the activity finishes with the
                // same FINISH result that onBackPressed uses.
                if(currentTrack != null && currentTrack.isTrackRunning())
                    currentTrack.stopTrack();
                setResult(ActivityLogin.FINISH);
                finish();
                break;
            case delete:
                // The delete and invalid types cast the current page to FragHistory. They must
                // arrive only while page 1 is shown, otherwise a ClassCastException is thrown.
                FragHistory fh = (FragHistory) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
                fh.confirmDeleteTrack();
                break;
            case invalid:
                fh = (FragHistory) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
                fh.confirmDeleteMeasure();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 5 and 6 both refresh the visible fragment; every other result is ignored.
        if(resultCode == 5){
            FragRoot f = (FragRoot) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
            f.refreshState(this);
        } else if(resultCode == 6){
            FragRoot f = (FragRoot) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
            f.refreshState(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceStateToSave) {
        // An IllegalStateException from the superclass is only printed, so the page state below is
        // still written.
        try {
            super.onSaveInstanceState(instanceStateToSave);
        } catch(IllegalStateException ex) {
            ex.printStackTrace();
        }

        FragmentManager manager = getSupportFragmentManager();
        int fragmentsCount = mAdapter.getCount();
        int visiblePage = mPager.getCurrentItem();

        instanceStateToSave.putInt("visiblePage", visiblePage);
        try {
            // The visible page is saved first, then up to two pages on each side. For example,
            // with visiblePage 1 and 3 pages, the first loop saves page 0 (start max(1-2, 0) = 0)
            // and the second saves page 2 (end min(1+3, 3) = 3). putFragment throws for a fragment
            // that is not in the manager; those exceptions are swallowed, so such pages are
            // skipped.
            getSupportFragmentManager().putFragment(instanceStateToSave, FragRoot.class.getName() + visiblePage, mAdapter.getItem(visiblePage));
        } catch(Exception ex) {};
        for(int i = (visiblePage-2 > 0 ? visiblePage-2 : 0); i < visiblePage; i++) {
            try {
            manager.putFragment(instanceStateToSave, FragRoot.class.getName() + i, mAdapter.getItem(i));
            } catch(Exception ex) {};
        }
        for(int i = visiblePage+1; i < (visiblePage+2+1 > fragmentsCount ? fragmentsCount : visiblePage+2+1); i++) {
            try {
                manager.putFragment(instanceStateToSave, FragRoot.class.getName() + i, mAdapter.getItem(i));
            } catch(Exception ex) {};
        }
    }


    /**
     * Supplies the fixed three pages from the mList cache; a position outside 0..2 would throw
     * ArrayIndexOutOfBoundsException in getItem.
     */
    public class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {

            if(mList[position] == null){

                switch(position) {
                    case 0:
                        mList[position] = FragActivity.newInstace();
                        break;
                    case 1:
                        mList[position] = FragHistory.newInstace();
                        break;
                    case 2:
                        mList[position] = FragLog.newInstace();
                        break;
                }

            }
            return mList[position];
        }
    }

    /**
     * Sender account sent with the C2DM registration request in registerC2M.
     */
    private final String SENDER_ID = "sender@mail.example";

    /**
     * Asks the C2DM service for a registration. The "app" extra is a PendingIntent that identifies
     * this application, and "sender" names the account allowed to push.
     */
    private void registerC2M(){
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(ActivityMain.this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", SENDER_ID);
        startService(registrationIntent);
    }

    /**
     * Unregisters with the same kind of "app" PendingIntent, without a sender. It is called from
     * onPause only when the activity is finishing.
     */
    private void unregisterC2M(){
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app",
                PendingIntent.getBroadcast(ActivityMain.this, 0, new Intent(), 0));
        startService(unregIntent);
    }

    BroadcastReceiver antState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "running" extra counts as not running.
            isRunningAnt = intent.getBooleanExtra("running", false);
        }
    };

    /**
     * Runs once: deletes the stored tracks and requests a fresh track sync.
     */
    private void compatibilty() {
        // The flag is set only after the delete and the sync request both succeed. If either
        // throws, the exception is swallowed and the whole step runs again on the next onCreate.
        if(!StaticSettings.getBooleanValue("firstRunCompatibility")){
            try{
                TrackMeta.deleteTracks(getContentResolver());
                eVitoApp.requestSync(this, "cz.ixvovo.eVito.provider.databaseprovider", -5);
                StaticSettings.setBooleanValue("firstRunCompatibility", true);
            }catch(Exception e){

            }
        }
    }

    private void registerAntState(){
        // Accepts the ANT state action, including broadcasts that carry the
        // ANT_COMM_RUNNING_CATEGORY category. Intents with any other category do not match.
        IntentFilter broadcastAntFilter = new IntentFilter("cz.ixvovo.eVito.ANT_STATE_UPDATE");
        broadcastAntFilter.addCategory("ANT_COMM_RUNNING_CATEGORY");
        registerReceiver(antState, broadcastAntFilter);
    }
}
