// Stand-in for Google Maps (com.google.android.gms.maps): a fragment showing a GoogleMap (see there); getMapAsync
// hands the map over on the main thread once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		for (OnMapReadyCallback c : waiting) deliver(c);
		waiting.clear();
		return map.view;
	}

	@Override
	public void onDestroyView() {
		if (map != null) map.release();
		map = null;
		super.onDestroyView();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) waiting.add(callback);
		else deliver(callback);
	}

	private void deliver(final OnMapReadyCallback callback) {
		final GoogleMap m = map;
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			if (map == m) callback.onMapReady(m);
		}});
	}
}
