/*
 * Builds a horizontal tab bar of toggle items, one per TabMenuType, and keeps one non-settings tab
 * checked. Taps and page events both go through responseChange, which unchecks the old tab, checks
 * the new one and tells the attached activity. The settings tab instead opens the activity's
 * options menu and leaves the selection as it was. Tabs are found again by their TabMenuType tag,
 * so each item view must carry its type as its tag, and the list order doubles as the page-to-tab
 * mapping.
 */
package cz.ixvovo.eVito.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.view.ToggleRelativeLayout;

import java.util.ArrayList;

public class FragTabMenu extends Fragment implements View.OnClickListener {

	public enum TabMenuType {
		activity, history, settings, antDevices
	}

	public interface OnTabMenuClickListener {
		public void onTabMenuClick(TabMenuType type);
	}

	private TabMenuType mActualType;
	private OnTabMenuClickListener mTabListener;
	private ArrayList<TabMenuType> mItemList = new ArrayList<TabMenuType>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.frag_tab_menu, container, false);

		mItemList.clear();
		mItemList.add(TabMenuType.activity);
		mItemList.add(TabMenuType.history);
		mItemList.add(TabMenuType.antDevices);
		mItemList.add(TabMenuType.settings);

		// Each item gets an equal share of the bar: with the four types added here the weight is
		// 25, and three items would each get 33.
		float weight = 33f;
		if(mItemList.size() > 3)
			weight = 25f;

		for(TabMenuType type : mItemList)
			addTabMenuItem(inflater, ll, type, weight);

		// Recreating the view resets the selection to activity, and onStart then checks that tab.
		mActualType = TabMenuType.activity;

		return ll;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnTabMenuClickListener, otherwise this cast throws
		// ClassCastException.
		mTabListener = (OnTabMenuClickListener) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		((ToggleRelativeLayout) getView().findViewWithTag(mActualType)).setChecked(true);
	}

	private void addTabMenuItem(LayoutInflater inflater, ViewGroup root, TabMenuType type, float weight) {
		ToggleRelativeLayout rl = (ToggleRelativeLayout) inflater.inflate(R.layout.tab_menu_item, root, false);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl.getLayoutParams();
		params.weight = weight;
		rl.setLayoutParams(params);
		rl.setOnClickListener(this);
		rl.setMenuType(type);
		rl.setChecked(false);
		root.addView(rl);
	}

	@Override
	public void onClick(View v) {
		responseChange((TabMenuType) v.getTag());
	}

	private void responseChange(TabMenuType type) {
		if(mActualType != type) {
			switch(type) {
				case settings:
					getActivity().openOptionsMenu();
					break;

				default:
					((ToggleRelativeLayout) getView().findViewWithTag(mActualType)).setChecked(false);

					mActualType = type;
					((ToggleRelativeLayout) getView().findViewWithTag(mActualType)).setChecked(true);
					mTabListener.onTabMenuClick(mActualType);
					break;
			}
		}
	}

	public void onPageEvent(TabMenuType type) {
		responseChange(type);
	}

	/**
	 * Maps a page index to the tab at that list position, e.g. page 2 gives antDevices; an index
	 * outside 0–3 throws, as does any index before onCreateView fills the list.
	 */
	public TabMenuType getTypeFromPage(int page) {
		return mItemList.get(page);
	}
}
