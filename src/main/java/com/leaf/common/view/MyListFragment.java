/*
 * List fragment that inflates layout_my_list_fragment, returns its list as MyListView, counts
 * resumes and provides empty tab-selection hooks.
 */
package com.leaf.common.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.leaf.common.R;

public class MyListFragment extends ListFragment {
    protected int resumeCount = 0;

    public MyListFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_my_list_fragment, container, false);
        return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public MyListView getListView(){
        // The layout's list must be a MyListView, otherwise this cast throws ClassCastException.
        return (MyListView) (super.getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts every resume, including the first one.
        resumeCount++;
    }

    // override these to react when the tab is selected or unselected
    public void onTabSelected(){

    }
    public void onTabUnselected(){

    }
}
