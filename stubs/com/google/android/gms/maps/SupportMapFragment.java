// Stand-in for Google Maps Android API v2 (not served by a registry): the fragment holding a map; its
// view is an empty one, nothing is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	// One map per fragment.
	public GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		return mMap;
	}
}
