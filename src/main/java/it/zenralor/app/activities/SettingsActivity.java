/*
 * Edits the selected control unit's settings in two action-bar tabs, base and advanced. Each tab
 * shows a MasterFragment list. Tapping a row either opens that setting's editor in a side pane,
 * when the screen is at least 720 dp wide, or starts EditActivity. Menu actions ask for
 * confirmation through PromptFragment dialogs tagged with the constants below, and buttonClicked
 * handles the answers: send, receive, discard changes, factory reset or exit. isadvanced and
 * position remember the current tab and the last row opened. They survive recreation, and
 * onActivityResult uses them to refresh the list and scroll back to that row. When the OFFLINE
 * extra is set, the send and receive menu items are hidden.
 */
package it.zenralor.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;
import it.zenralor.app.fragments.MasterFragment;
import it.zenralor.app.fragments.PromptFragment;
import it.zenralor.app.fragments.ReceiveDialogFragment;
import it.zenralor.app.fragments.SendDialogFragment;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.settings.fragments.SettingFragment;

public class SettingsActivity extends ActionBarActivity
		implements MasterFragment.OnFragmentInteractionListener, SettingFragment.OnValueChangedListener, 
		PromptFragment.DialogCallback, ReceiveDialogFragment.OnLoadFinishedListener {

	BluetoothApplication bta;
	/**
	 * Created lazily by the tab listeners, so either may be null until its tab has been shown.
	 */
	MasterFragment base, advanced;
	/**
	 * Editor shown in the side pane in two-pane mode; it stays null in single-pane mode.
	 */
	SettingFragment setting;
	
	/**
	 * These strings are both the dialog tags and the keys that buttonClicked matches.
	 */
	private static final String SEND = "send";
	private static final String DELETE = "delete";
	private static final String RECEIVE = "receive";
	private static final String RESTORE = "restore";
	
	private SendDialogFragment df;
	private ReceiveDialogFragment rdf;
	
	private MenuItem save, load;
	
	/**
	 * True when the screen is wide enough to show the list and the editor side by side.
	 */
	boolean twopane;
	/**
	 * Index of the last row opened; it is used to scroll back to that row after an edit is
	 * cancelled.
	 */
	private int position;
	boolean isadvanced;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		ControlUnit cu = BluetoothApplication.getInstance().getControlUnit();
		if (cu != null) {
			setTitle(cu.getName());
		}
		
		//check if settings need to be viewed tabbed or in two panes (tablet and/or landscape orientation)
		Display display = getWindowManager().getDefaultDisplay();  
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density;
		// Converts pixels to dp; for example 1440 px at density 2.0 gives 720 dp, which is exactly
		// the threshold for two panes.
		float dpWidth  = outMetrics.widthPixels / density;
		
		if (dpWidth >= 720) {
			twopane = true;
		} else {
			twopane = false;
		}
		bta = BluetoothApplication.getInstance();
		
		// Restores the tab and row; onCreateOptionsMenu later uses isadvanced to choose which tab
		// starts selected.
		if (savedInstanceState != null) {
			isadvanced = savedInstanceState.getBoolean("isadvanced");
			position = savedInstanceState.getInt("position");
		}
		
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		PromptFragment pf;
		FragmentManager fm = getSupportFragmentManager();
		switch(item.getItemId()){
		case R.id.action_save:
			// The send prompt is shown only if at least one setting has been changed.
			if(checkModified()){
				pf = PromptFragment.newInstance(getString(R.string.title_save), getString(R.string.text_save));
				pf.show(fm, SEND);
			}else{
				Toast.makeText(this, R.string.text_no_changes, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.item_delete:
			pf = PromptFragment.newInstance(getString(R.string.title_delete), getString(R.string.text_delete));
			pf.show(fm, DELETE);
			break;
		case R.id.action_load:
			pf = PromptFragment.newInstance(getString(R.string.title_load), getString(R.string.text_load));
			pf.show(fm, RECEIVE);
			break;
		case R.id.action_loadfile:
			Intent i1 = new Intent(this, LoadFileActivity.class);
			i1.putExtra("OFFLINE", getIntent().getBooleanExtra("OFFLINE", false));
			// Request code 5 is not checked in onActivityResult, which refreshes the current tab
			// whatever the request was.
			startActivityForResult(i1, 5);
			break;
		case R.id.action_savefile:
			Intent i = new Intent(this, SaveFileActivity.class);
			i.putExtra("OFFLINE", getIntent().getBooleanExtra("OFFLINE", false));
			startActivity(i);
			break;
		case R.id.action_restore_defaults:
			// With N motor types, the prompt receives a range string as its extra argument; for
			// example, 3 types gives "0...2".
			if (bta.getControlUnit().getMotorTypes() != 0) {
				pf = PromptFragment.newInstance(getString(R.string.title_factory_reset), getString(R.string.text_factory_reset), "0..." + (bta.getControlUnit().getMotorTypes()-1));
			} else {
				pf = PromptFragment.newInstance(getString(R.string.title_factory_reset), getString(R.string.text_factory_reset));
			}
			pf.show(fm, RESTORE);
			break;
		}
		// Returns true for every item, including ones the switch does not handle.
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes only the tab now showing, since an editor or file load may have changed
		// values.
		if (isadvanced) {
			if (advanced != null) {
				advanced.notifyChange(); // notifying the data has changed
			}
		} else {
			if (base != null) {
				base.notifyChange();
			}
		}
		// On RESULT_CANCELED the list scrolls back to the setting that was opened, unless the tabs
		// are not built yet (the activity was recreated meanwhile).
		if (resultCode == RESULT_CANCELED) { // if the settingsFragment has been backpressed
			if (isadvanced) {
				if (advanced != null) advanced.setPosition(position);
			} else {
				if (base != null) base.setPosition(position);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isadvanced", isadvanced);
		outState.putInt("position", position);
		
		if (setting != null) {
			getSupportFragmentManager().beginTransaction().remove(setting).commit();
		}
		super.onSaveInstanceState(outState);
	}



	/**
	 * Stops at the first modified setting; an empty list gives false.
	 */
	private boolean checkModified(){
		boolean b = false;
		for(Setting s: bta.getControlUnit().getSettingList()){
			if(s.isModified()){
				b = true;
				break;
			}
		}
		return b;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		// linking tabs to the corresponding fragments
		ActionBar bar = getSupportActionBar();
		// The tabs are built here rather than in onCreate, so they only exist after the menu has
		// been created.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab1 = bar.newTab();
		ActionBar.Tab tab2 = bar.newTab();
		tab1.setText(R.string.tab_base);
		tab2.setText(R.string.tab_advanced);
		tab1.setTabListener(new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					android.support.v4.app.FragmentTransaction ft) {
				//nothing to do on unselection
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab,
					android.support.v4.app.FragmentTransaction ft) {
				if (base == null) {
					base = new MasterFragment();
					Bundle args = new Bundle();
					args.putBoolean("advanced", false); // deciding which settings to load
					base.setArguments(args);
				}
				// The same fragment instance is reused on every switch back to this tab.
				ft.replace(R.id.FragmentContainer, base, "base");
				isadvanced = false;
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					android.support.v4.app.FragmentTransaction ft) {
				//no behaviour when a tab is reselected
			}

		});

		tab2.setTabListener(new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					android.support.v4.app.FragmentTransaction ft) {
				//nothing to do on unselection
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab,
					android.support.v4.app.FragmentTransaction ft) {
				if (advanced == null) {
					advanced = new MasterFragment();
					Bundle args = new Bundle();
					args.putBoolean("advanced", true); // deciding which settings to load
					advanced.setArguments(args);
				}
				ft.replace(R.id.FragmentContainer, advanced, "advanced");
				isadvanced = true;
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					android.support.v4.app.FragmentTransaction ft) {
				//no behaviour when a tab is reselected
			}
		});
		// Exactly one tab is added as selected, chosen by isadvanced; adding it runs its
		// onTabSelected and shows that list.
		bar.addTab(tab1, !isadvanced);
		bar.addTab(tab2, isadvanced);
		
		boolean offline = getIntent().getBooleanExtra("OFFLINE", false);
		
		save = menu.findItem(R.id.action_save);
		load = menu.findItem(R.id.action_load);
		
		changeOnlineMenuVisibility(!offline);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The null checks cover calls made before onCreateOptionsMenu has found the items.
	 */
	public void changeOnlineMenuVisibility(boolean visibility) {
		if (save != null) {
			save.setVisible(visibility);
		}
		if (load != null) {
			load.setVisible(visibility);
		}
	}

	@Override
	public void onFragmentInteraction(int position) {
		this.position = position;
		Bundle data = new Bundle();
		data.putInt("position", position);
		data.putBoolean("advanced", isadvanced);

		if(twopane){
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Each Setting builds its own editor fragment; the index comes from the list of the
			// tab that is showing.
			setting = bta.getControlUnit().getSettingList(isadvanced).get(position).generateFragment();
			setting.setArguments(data);
			setting.setRetainInstance(true);
			ft.replace(R.id.settingsContainer, setting);
			ft.commit();
		}else{
			Intent i = new Intent(this, EditActivity.class);
			i.putExtras(data);
			// Request code 2; when EditActivity returns, onActivityResult refreshes the list and,
			// on cancel, scrolls it back to position.
			startActivityForResult(i, 2);
		}

	}

	@Override
	public void onValueChanged(int position) {
		if(isadvanced){
			advanced.updateValue(position);
		}else{
			base.updateValue(position);
		}
	}

	@Override
	public void buttonClicked(String tag, int which, String extra) {
		// BUTTON_OK is the confirming button for every prompt tag handled below.
		if(tag.equals(DELETE) && which == PromptFragment.BUTTON_OK){
			// Only settings marked as modified are reset; afterwards both lists and any open
			// editor are refreshed.
			for(Setting s: bta.getControlUnit().getSettingList()){
				if(s.isModified()){
					s.resetToDefault();
				}
			}
			if(base != null){
				base.notifyChange();
			}
			if(advanced != null){
				advanced.notifyChange();
			}
			if(setting != null){
				setting.update();
			}
		}
		if(tag.equals(SEND) && which == PromptFragment.BUTTON_OK){
			df = new SendDialogFragment();
			df.show(getSupportFragmentManager().beginTransaction(), "sending");
		}
		if(tag.equals(RECEIVE) && which == PromptFragment.BUTTON_OK){
			rdf = new ReceiveDialogFragment();
			rdf.show(getSupportFragmentManager(), "receiving");
		}
		if(tag.equals("exit") && which == PromptFragment.BUTTON_OK) {
			finish();
		}
		if(tag.equals(RESTORE) && which == PromptFragment.BUTTON_OK){
			// When the unit defines motor types, the answer must be a motor index; otherwise every
			// setting simply gets a factory reset.
			if (bta.getControlUnit().getMotorTypes() != 0) {
				try{
					// With 3 motor types, "1" is accepted, while "3" and "-1" fail the range check
					// and "abc" throws; each failure shows the same error toast.
					int mot = Integer.parseInt(extra);
					if (mot >= 0 && mot <= bta.getControlUnit().getMotorTypes()-1) {
						for (Setting s : bta.getControlUnit().getSettingList()) {
							// A value of -1 means no motor-specific value exists for this code, so
							// the setting falls back to its factory default.
							int valueDep = bta.getControlUnit().getSettingWithCodeAndMotor(s.getCode(), mot);
							if (valueDep != -1) {
								s.setValue(valueDep);
							} else {
								s.factoryReset();
							}
						}
						if(base != null){
							base.notifyChange();
						}
						if(advanced != null){
							advanced.notifyChange();
						}
						if(setting != null){
							setting.update();
						}
					} else {
						Toast.makeText(this, R.string.text_error_motor_number, Toast.LENGTH_LONG).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(this, R.string.text_error_motor_number, Toast.LENGTH_LONG).show();
				}
			} else {
				for (Setting s : bta.getControlUnit().getSettingList()) {
					s.factoryReset();
				}
				if(base != null){
					base.notifyChange();
				}
				if(advanced != null){
					advanced.notifyChange();
				}
				if(setting != null){
					setting.update();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The confirmation is shown only when working offline with unsent changes; confirming it
		// reaches the "exit" branch of buttonClicked, which calls finish().
		if (getIntent().getBooleanExtra("OFFLINE", false) && checkModified()) {
			PromptFragment pf = PromptFragment.newInstance(getString(R.string.title_exit), getString(R.string.text_exit));
			pf.show(getSupportFragmentManager(), "exit");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onLoadFinished() {
		if(base != null){
			base.notifyChange();
		}
		if(advanced != null){
			advanced.notifyChange();
		}
	}
	
	/**
	 * Built in onCreate; connected and disconnected in onStart and onStop.
	 */
	private GoogleApiClient client;

	  public Action getIndexApiAction() {
	    Thing object = new Thing.Builder()
	        .setName("Settings Page")
	        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
	        .build();
	    return new Action.Builder(Action.TYPE_VIEW)
	        .setObject(object)
	        .setActionStatus(Action.STATUS_TYPE_COMPLETED)
	        .build();
	  }

	  @Override
	  public void onStart() {
	    super.onStart();
	    client.connect();
	    // start here and end in onStop use the same Action, so each visible period of the screen
	    // is reported as one view.
	    AppIndex.AppIndexApi.start(client, getIndexApiAction());
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    AppIndex.AppIndexApi.end(client, getIndexApiAction());
	    client.disconnect();
	  }

}
