// Stand-in for Google Maps Android API v2 (not served by any registry): keeps what it is given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment whose view is an empty FrameLayout and whose map only records what is drawn on it.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * Returns the same map for the whole life of the fragment.
	 */
	public GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}
}
