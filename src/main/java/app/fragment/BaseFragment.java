/*
 * Base fragment that fixes the lifecycle order for subclasses: onCreateView inflates getLayoutId
 * and binds views, onActivityCreated loads the activity's private preferences, runs initialize and
 * then restoreState only when saved state exists, onSaveInstanceState calls saveState, and
 * onDestroyView calls clearViews before unbinding. The title and navigation helpers cast the host
 * to BaseActivity, so the fragment must be hosted by one.
 */
package app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.activity.BaseActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.garrorel.pcradiopd.R;

abstract public class BaseFragment extends Fragment
{
	private Unbinder unbinder;
	protected SharedPreferences preferences;
	protected abstract void clearViews();
	protected abstract void initialize(Bundle savedInstanceState);
	protected abstract void restoreState(Bundle savedInstanceState);
	protected abstract void saveState(Bundle outState);
	protected abstract int getLayoutId();
	
	public void setTitle(int id){
		((BaseActivity) getActivity()).getSupportActionBar().setTitle(id);
	}
	public void setTitle(String title){
		((BaseActivity) getActivity()).getSupportActionBar().setTitle(title);
	}

	public void bindViews(View view)
	{
		unbinder=  ButterKnife.bind(this, view);
	}
	/**
	 * Always targets R.id.container, whatever container this fragment itself sits in.
	 */
	public void showFragment(Fragment fragment, boolean addToBackStack){
		((BaseActivity) getActivity()).showFragment(fragment, addToBackStack, R.id.container);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Set before initialize, so subclasses can already read preferences there.
		preferences = getActivity().getPreferences(Context.MODE_PRIVATE);		
		initialize(savedInstanceState);
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(getLayoutId(), container, false);
	    bindViews(view);
	    return view;
	} 

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// clearViews runs while the bound view fields are still set; unbinding afterwards clears
		// them.
		clearViews();
		if (unbinder != null)
			unbinder.unbind();
	}
	

	public void onPause()
	{
		super.onPause();
	}
	
	public void onResume()
	{
		super.onResume();
	} 
	

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}
}
