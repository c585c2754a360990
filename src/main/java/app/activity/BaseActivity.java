/*
 * Base activity that shows fragments in one container, ties the Up button and the Back key to the
 * fragment back stack, and pauses a shared DeferredHandler while the activity is not resumed.
 * onCreate registers the activity as back-stack listener, so every push from showFragment or pop
 * from onNavigateUp reruns updateHomeButton, which shows the Up arrow only while entries exist.
 */
package app.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import app.handler.DeferredHandler;
import app.radio.util.AppLog;

import butterknife.ButterKnife;

import com.garrorel.pcradiopd.R;

import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener
{	
	static String TAG = "BaseActivity";
	static boolean logEnabled = true;
	
	public static void log(String text){
		if (logEnabled && text != null) {
			AppLog.logInfo(TAG, text);			
		}
	}
	
    /**
     * Its paused state follows the activity: paused in onPause, resumed in onResume.
     */
    public DeferredHandler handler = new DeferredHandler();

	// Makes the framework treat the device as having no hardware menu key
	private void disablePermanentMenuKey()
	{
		// Reflection on a private framework field; any failure, such as the field being absent, is
		// swallowed and leaves the menu key setting as it was.
		try{
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ignored) {
		}		
	}

	public void updateHomeButton()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackStack());
	}
	
	public void showFragment(Fragment fragment, boolean addToBackStack)
	{
		showFragment(fragment, addToBackStack, R.id.container);
	}
	
	public void showFragment(Fragment fragment, boolean addToBackStack, int containerId)
	{
		FragmentManager fm = getFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(containerId, fragment);
		// The back-stack entry is named by the fragment's class name; without this entry, Back
		// from the new fragment leaves the screen instead of restoring the previous fragment.
		if (addToBackStack)
			ft.addToBackStack(fragment.getClass().getName());
		ft.commit();
	}

	protected void bindViews()
	{
		ButterKnife.bind(this);
	}	
	
	protected boolean hasBackStack()
	{
		return getFragmentManager().getBackStackEntryCount() > 0;
	}
	
	public void onBackPressed()
	{
		// Back pops one fragment while entries remain and falls through to the default handling
		// only once the stack is empty.
		if (hasBackStack())
			onNavigateUp();
		else
			super.onBackPressed();
	} 	

	public void onBackStackChanged()
	{
		updateHomeButton();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		disablePermanentMenuKey();
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	public boolean onNavigateUp()
	{
		getFragmentManager().popBackStack();
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (hasBackStack())
				onNavigateUp();
			// The Up item is reported as handled even when there is nothing to pop.
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public void onPause()
	{
		super.onPause();
		handler.pause();
	}


	public void onResume()
	{
		super.onResume();		
		handler.resume();
	}
	

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
