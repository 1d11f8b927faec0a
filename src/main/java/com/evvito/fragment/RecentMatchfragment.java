/*
 * Fragment that only inflates the middle recent-match layout; onViewCreated adds nothing beyond
 * the default.
 */
package com.evvito.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvito.R;

public class RecentMatchfragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The null root means the layout's own layout_ parameters are ignored on inflation.
		return inflater.inflate(R.layout.activity_recentmatch_middle, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
}
