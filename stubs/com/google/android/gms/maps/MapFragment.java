// Plain stand-in for the Google Maps class com.google.android.gms.maps.MapFragment. Its map exists
// from the moment the fragment is attached (so from inflation on), and getMap() always returns it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (map == null)
			map = new GoogleMap(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		if (map.view.getParent() != null)
			((ViewGroup) map.view.getParent()).removeView(map.view);
		return map.view;
	}

	@Override
	public void onDestroy() {
		map.release();
		super.onDestroy();
	}

	public GoogleMap getMap() {
		return map;
	}
}
