/*
 * Runs the settings screen for a live wallpaper. It inflates the preference list, ties each
 * checkbox to a static flag on WallpaperService, and stores those flags in the "MyPrefs"
 * SharedPreferences held in the static mPref. Several entries open list dialogs that change the
 * weather condition, the day/night choice or the windmill speed. Some choices are locked unless
 * the full version flag is set, and picking one of those starts billing instead. A search bar
 * looks up places, saves the picked coordinates, fetches weather on a background thread and shows
 * it in a dialog, where the user can apply the condition. Static helpers write through mPref and
 * need onCreate or onResume to have assigned it first, and the static isRefreshNeeded flag tells
 * callers the wallpaper must redraw.
 */
package com.lanvoria.wind.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoria.wind.OceanApplication;
import com.lanvoria.wind.R;
import com.lanvoria.wind.WallpaperService;
import com.lanvoria.wind.utility.CustomListAdapter;
import com.lanvoria.wind.utility.PlusOnePreference;
import com.lanvoria.wind.utility.SearchListAdapter;
import com.lanvoria.wind.utility.Weather;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;

/**
 * Acts as the click and long-click listener for its own search bar views, so onClick dispatches on
 * the view id.
 */
@SuppressLint("NewApi")
public class WalllpaperSetting extends PreferenceActivity implements CONSTANTS, OnClickListener, OnLongClickListener {

	private static final int PLUS_ONE_REQUEST_CODE = 0;
	public static final int SEARCH_MODE = 10;

	private CheckBoxPreference mPref_DoubleTabcheckBox = null;
	private CheckBoxPreference mPref_AutoWeathercheckBox = null;
	private CheckBoxPreference mPref_Refresh_checkBox = null;
	private CheckBoxPreference mPref_Sun_checkBox = null;
	private CheckBoxPreference mcheckbox_EnableWindMill = null;

	/**
	 * Shared by the static save helpers. It is null until onCreate or onResume assigns it, so
	 * those helpers must not run before then.
	 */
	private static SharedPreferences mPref = null;
	/**
	 * Passed as the spotlightX and spotlightY extras to the image picker, together with
	 * mHeightScale below.
	 */
	private static float mWidthScale = 0.5f;
	private static float mHeightScale = 0.9f;
	public static String[] bgOption = null;
	public static String[] bgOptionDes = null;
	/**
	 * Set to true whenever a choice changes what the wallpaper shows. Set to false when the picker
	 * returns with nothing usable.
	 */
	private static boolean isRefreshNeeded = false;
	private static int themeSelected = 0;
	private static boolean soundEnabled = true;
	/**
	 * Holds whichever list dialog was opened last. Each list's item handler dismisses through this
	 * field, and every new dialog overwrites it before show().
	 */
	private AlertDialog dialog = null;
	private PreferenceScreen mPref_selectTheme = null;

	private PreferenceScreen mPref_windMillSpeed = null;
	private PreferenceScreen mPref_performance = null;
	private PreferenceScreen mPref_socialShare = null;

	private PreferenceScreen mWeatherpreference = null;

	private ImageView mFAButton = null;

	public static int getThemeSelected() {
		return themeSelected;
	}

	public static void setBGImageSelected(int bgSelected) {
		saveCurrentBG(bgSelected);
	}

	/**
	 * Stores the value as the saved weather condition and leaves the themeSelected field
	 * untouched. Every value is saved as is except 8, which is saved as 9. For example, list
	 * position 7 gives 8 and is saved as 9, and position 8 gives 9, which is also saved as 9.
	 */
	public static void setThemeSelected(int themeSelected) {
		if (themeSelected == 8) {
			saveCurrentWeather(9);
		} else {
			saveCurrentWeather(themeSelected);
		}
	}

	/**
	 * In the free version, positions 10 and up start billing and change nothing. Otherwise the
	 * list position is shifted by one, so row 0 is saved as condition 1, and a redraw is flagged.
	 */
	public void setWeatherConditionSelected(int position) {
		if (!WallpaperService.isFullversionSupported && position >= 10) {
			StartBillingProcess();
		} else {
			setThemeSelected(position + 1);
			setRefreshNeeded(true);
		}
	}

	/**
	 * Row 0 selects day only, row 1 selects night only, and row 2 clears both flags. In the free
	 * version rows 2 and up go to billing, so only rows 0 and 1 apply. In the full version a row
	 * above 2 changes no flag but still flags a redraw.
	 */
	public void setAutoSettlingSelected(int position) {
		if (!WallpaperService.isFullversionSupported && position >= 2) {
			StartBillingProcess();
		} else {
			switch (position) {
			case 0:
				WallpaperService.isUserSelectNight = false;
				WallpaperService.isUserSelectDay = true;
				break;
			case 1:
				WallpaperService.isUserSelectNight = true;
				WallpaperService.isUserSelectDay = false;
				break;
			case 2:
				WallpaperService.isUserSelectNight = false;
				WallpaperService.isUserSelectDay = false;
				break;
			}
			setRefreshNeeded(true);
		}
	}

	public static boolean isRefreshNeeded() {
		return isRefreshNeeded;
	}

	public static void setRefreshNeeded(boolean isRefreshNeeded) {
		WalllpaperSetting.isRefreshNeeded = isRefreshNeeded;
	}

	/**
	 * Created only when the full version flag is off.
	 */
	private AdView adView;
	/**
	 * Screen density, used to turn dp paddings into pixels. For example, 4dp at density 2.0 gives
	 * 8 px.
	 */
	private float fDensity;

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		// Re-reads the purchase flag on every resume so a purchase finished elsewhere hides the
		// buy button. mFAButton comes from onCreate, which runs before the first resume.
		mPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		WallpaperService.isFullversionSupported = mPref.getBoolean("full_version", false);
		if (WallpaperService.isFullversionSupported) {
			mFAButton.setVisibility(View.INVISIBLE);
			WallpaperService.isFullversionSupported = true;
		}
		super.onResume();
		// Forwards the resume to the rate preference so it can refresh itself.
		mPlusOnePreference.onResume();
	}

	private void StartBillingProcess() {
		((OceanApplication) getApplicationContext()).startBillingProcess();
	}

	private PlusOnePreference mPlusOnePreference = null;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView adds content, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			// Allows every operation on this thread without StrictMode penalties, including disk
			// and network calls.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Both calls need the views from activity_main, so they follow setContentView. showads
		// reads the static full version flag as it stands here, and onResume reloads that flag
		// from prefs afterwards.
		setSearchMode();
		showads();

		// Every findPreference call below depends on keys in this XML. A missing key returns null,
		// and the cast or the listener call on it then fails.
		addPreferencesFromResource(R.xml.preferences);

		mPref_windMillSpeed = (PreferenceScreen) findPreference("WindMillSpeed");

		mPref_performance = (PreferenceScreen) findPreference("performanceList");

		mFAButton = findViewById(R.id.fab);

		mPref_socialShare = (PreferenceScreen) findPreference("socialShare");

		mPlusOnePreference = (PlusOnePreference) findPreference("rate");

		mWeatherpreference = (PreferenceScreen) findPreference("weather_condition");

		mPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		// The entry under the key checkbox_enableSound opens the day/night list built from
		// dayThemevalues.
		mPref_selectTheme = (PreferenceScreen) findPreference("checkbox_enableSound");
		mPref_DoubleTabcheckBox = (CheckBoxPreference) findPreference("checkbox_EnableDoubleTAB");
		mPref_AutoWeathercheckBox = (CheckBoxPreference) findPreference("checkbox_EnableAutoUpdate");
		mPref_Refresh_checkBox = (CheckBoxPreference) findPreference("checkbox_showrefresh_button");
		mPref_Sun_checkBox = (CheckBoxPreference) findPreference("checkbox_sun");
		mcheckbox_EnableWindMill = (CheckBoxPreference) findPreference("checkbox_EnableWindMill");
		// Double tap and auto-update can be changed only in the full version, as the flag reads at
		// creation time.
		mPref_DoubleTabcheckBox.setEnabled(WallpaperService.isFullversionSupported);

		mPref_AutoWeathercheckBox.setEnabled(WallpaperService.isFullversionSupported);
		// The box is checked until the user unchecks it.
		mPref_AutoWeathercheckBox.setChecked(mPref_AutoWeathercheckBox.getSharedPreferences()
				.getBoolean("checkbox_EnableAutoUpdate", true));

		// These checkbox states come from the static service fields, not from the values the
		// preferences stored.
		mPref_DoubleTabcheckBox.setChecked(WallpaperService.isEnableDoubleTab);
		mPref_Refresh_checkBox.setChecked(WallpaperService.isRefresh_displayed);

		mPref_Sun_checkBox.setChecked(WallpaperService.isSun_displayed);

		// Builds a dialog with a header button as its title and the listentries array as its rows.
		// Tapping a row passes its position to setWeatherConditionSelected and then closes the
		// dialog.
		mWeatherpreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// build Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(WalllpaperSetting.this);
				View view = getLayoutInflater().inflate(R.layout.header, null);
				Button btnTemp = view.findViewById(R.id.header);
				btnTemp.setText(R.string.pref_bg_custom);

				ListView listView = new ListView(WalllpaperSetting.this);
				// Light red dividers, 2 px high, to match the main settings list.
				listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_red)));
				listView.setDividerHeight(2);

				listView.setAdapter(new CustomListAdapter(WalllpaperSetting.this, null, R.array.listentries));
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						setWeatherConditionSelected(position);

						// The field refers to this dialog because it is assigned right before
						// show().
						dialog.dismiss();

					}

				});

				builder.setView(listView);
				builder.setCustomTitle(view);
				dialog = builder.create();

				dialog.show();
				// Returning true marks the click as handled.
				return true;
			}
		});

		mPref_selectTheme.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// build Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(WalllpaperSetting.this);
				View view = getLayoutInflater().inflate(R.layout.header, null);
				Button btnTemp = view.findViewById(R.id.header);
				btnTemp.setText(R.string.select_theme);

				ListView listView = new ListView(WalllpaperSetting.this);
				listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_red)));
				listView.setDividerHeight(2);
				listView.setAdapter(new CustomListAdapter(WalllpaperSetting.this, null, R.array.dayThemevalues));
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						// The isShowing guard stops a tap that arrives after dismissal from
						// applying a second time.
						if (dialog.isShowing()) {
							setAutoSettlingSelected(position);
							dialog.dismiss();
						}

					}

				});

				builder.setView(listView);
				builder.setCustomTitle(view);
				dialog = builder.create();

				dialog.show();
				return true;
			}
		});

		mPref_socialShare.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Opens the system chooser with a plain-text message to share.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mountain live wallpaper");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"Best live wallpaper : https://play.google.com/store/apps/details?id=com.example.mountain");
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				return true;
			}

		});

		// Shows the performanceOptionvalues list in the same header-and-list dialog as the other
		// choices.
		mPref_performance.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// build Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(WalllpaperSetting.this);
				View view = getLayoutInflater().inflate(R.layout.header, null);
				Button btnTemp = view.findViewById(R.id.header);
				btnTemp.setText(R.string.power_management);

				ListView listView = new ListView(WalllpaperSetting.this);
				listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_red)));
				listView.setDividerHeight(2);
				listView.setAdapter(new CustomListAdapter(WalllpaperSetting.this, null, R.array.performanceOptionvalues));
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						if (dialog.isShowing()) {
							dialog.dismiss();
						}

					}

				});

				builder.setView(listView);
				builder.setCustomTitle(view);
				dialog = builder.create();

				dialog.show();
				return true;
			}
		});

		// Opens the image picker. The result comes back to onActivityResult under request code 0.
		findPreference("custom_photo").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startSelectingApplicationForImage();
				return true;
			}
		});

		// The buy button starts billing. onResume hides it once the full version flag is set.
		mFAButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((OceanApplication) getApplicationContext()).startBillingProcess();
			}

		});

		getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.light_red)));
		getListView().setDividerHeight(2);

		// Maps the rows to WallpaperService.mWindMillSpeed: 0 gives 0.5, 1 gives 2, 2 gives 6 and
		// 3 gives 10. Any other row closes the dialog and leaves the speed unchanged.
		mPref_windMillSpeed.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// build Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(WalllpaperSetting.this);
				View view = getLayoutInflater().inflate(R.layout.header, null);
				Button btnTemp = view.findViewById(R.id.header);
				btnTemp.setText(R.string.windmill_speed);

				ListView listView = new ListView(WalllpaperSetting.this);
				listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_red)));
				listView.setDividerHeight(2);
				listView.setAdapter(new CustomListAdapter(WalllpaperSetting.this, null, R.array.speedOptionvalues));
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						if (dialog.isShowing()) {

							switch (position) {
							case 0:
								WallpaperService.mWindMillSpeed = 0.5f;
								break;
							case 1:
								WallpaperService.mWindMillSpeed = 2f;
								break;
							case 2:
								WallpaperService.mWindMillSpeed = 6f;
								break;

							case 3:
								WallpaperService.mWindMillSpeed = 10f;
								break;
							}

							dialog.dismiss();
						}

					}

				});

				builder.setView(listView);
				builder.setCustomTitle(view);
				dialog = builder.create();

				dialog.show();
				return true;
			}
		});

		// Each checkbox listener below copies the new Boolean into its static field and then calls
		// save(), which rewrites all four flags together. Returning true lets the preference store
		// its own value as well.
		mPref_DoubleTabcheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				if (arg1 instanceof Boolean) {
					WallpaperService.isEnableDoubleTab = (Boolean) arg1;
					save();
				}
				return true;
			}
		});

		mPref_Refresh_checkBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				if (arg1 instanceof Boolean) {
					WallpaperService.isRefresh_displayed = (Boolean) arg1;
					save();
				}
				return true;
			}
		});

		mPref_Sun_checkBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {

				if (arg1 instanceof Boolean) {
					WallpaperService.isSun_displayed = (Boolean) arg1;
					save();
				}
				return true;
			}
		});

		mcheckbox_EnableWindMill.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				if (arg1 instanceof Boolean) {
					WallpaperService.mIsBigWindMillNeeded = (Boolean) arg1;
					save();
				}

				return true;

			}
		});

		// Checking the box shows the GPS prompt, and unchecking it does nothing more. The new
		// value is accepted whatever the user answers in the prompt.
		mPref_AutoWeathercheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if (newValue instanceof Boolean) {
					boolean isAutoSelected = (Boolean) newValue;

					if (isAutoSelected) {
						showGPSEnableAlertDialog();
					}
				}

				return true;
			}
		});

	}

	/**
	 * Adds a 320x50 banner to adViewContainer and asks it to load, only when the full version flag
	 * is off.
	 */
	private void showads() {

		if (!WallpaperService.isFullversionSupported) {

			LinearLayout adViewContainer = findViewById(R.id.adViewContainer);

			adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_320_50);

			// Add the adView to it's resting place
			adViewContainer.addView(adView);

			// Request an ad
			adView.loadAd();
		}

	}

	/**
	 * YES closes the prompt and opens the system location settings. NO only closes it.
	 */
	private void showGPSEnableAlertDialog() {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert).setTitle("GPS")
				.setMessage("GPS will be used to get location information. Continue?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToGPSSetting();
					}

				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).show();

	}

	private void goToGPSSetting() {
		Intent gpsOptionIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionIntent);
	}

	private LinearLayout searchIcon = null;
	private ImageView searchText_alldelete = null;
	private ImageView search_icon_hint = null;
	private AutoCompleteTextView searchEdit = null;
	/**
	 * These are the message codes mHandler handles. TEXT_CHANGED updates the bar right away, and
	 * MSG_END_TEXT_TYPING runs the delayed filter.
	 */
	private final int TEXT_CHANGED = 9000;
	public static final int MSG_END_TEXT_TYPING = 8;

	/**
	 * Wires the search bar views from activity_main, so it needs setContentView to have run. The
	 * bar stays hidden until visibleSearch becomes VISIBLE.
	 */
	private void setSearchMode() {
		fDensity = getResources().getDisplayMetrics().density;
		searchIcon = findViewById(R.id.searchIcon_imagelist);
		searchIcon.setOnClickListener(this);
		searchIcon.setOnLongClickListener(this);
		searchIcon.setFocusable(true);
		searchText_alldelete = findViewById(R.id.alldelete_txt);
		search_icon_hint = findViewById(R.id.search_icon_hint);
		searchEdit = findViewById(R.id.searchEdit_imagelist);
		searchEdit.setOnEditorActionListener(editListener);
		// Each keystroke posts TEXT_CHANGED and restarts an 800 ms timer by removing the pending
		// end message and posting a new one. For example, keys at 0, 300 and 600 ms give one
		// filter run at about 1400 ms. Until the adapter is created further down, only
		// TEXT_CHANGED is posted.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(TEXT_CHANGED);
					if (adapter != null) {
						mHandler.removeMessages(MSG_END_TEXT_TYPING);
						adapter.SetTyping(true);
						mHandler.sendEmptyMessageDelayed(MSG_END_TEXT_TYPING, 800); // typing Delay
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			} // do nothing

			@Override
			public void afterTextChanged(Editable s) {
			} // do nothing

		});

		searchEdit.setLongClickable(true);
		searchEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				return false;
			}
		});
		// Seven leading spaces indent the hint text.
		SpannableStringBuilder ssb = new SpannableStringBuilder("       ");
		ssb.append(getResources().getString(R.string.search_hint));
		searchEdit.setHint(ssb);

		searchLayout = findViewById(R.id.searchLayout_imagelist);
		// visibleSearch starts as INVISIBLE, so on a fresh creation the bar is hidden and the back
		// key is not clickable.
		searchLayout.setVisibility(visibleSearch);
		searchBackKey = findViewById(R.id.searchBackKey);
		searchBackKeyLayout = findViewById(R.id.searchBackKeyLayout);
		searchBackKeyLayout.setOnClickListener(this);
		searchBackKeyLayout.setClickable(false);
		searchEdit.setPadding((int) (4.0f * fDensity), 0, 0, 0);

		if (visibleSearch == View.VISIBLE) {
			searchEdit.requestFocus();
			searchEdit.setFocusable(true);
			searchBackKey.setVisibility(View.VISIBLE);
			searchBackKeyLayout.setClickable(true);
			searchBackKeyLayout.setVisibility(View.VISIBLE);
		}

		// Item click listener
		OnItemClickListener itemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// imm is assigned at the end of setSearchMode, before any row can be tapped.
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

				if (searchLayout.getVisibility() == View.VISIBLE) {
					searchLayout.setVisibility(View.INVISIBLE);
					searchEdit.setText("");
					searchBackKey.setVisibility(View.GONE);
					searchBackKeyLayout.setClickable(false);
					searchBackKeyLayout.setVisibility(View.GONE);
				}

				// The adapter gives coordinates as integers in millionths of a degree, which are
				// divided by 1E6 to get degrees. For example, 37774929 becomes 37.774929. A zero
				// in either coordinate skips saving and the weather lookup.
				int nlat = adapter.GetLatitudeE6((Address) adapter.getItem(position));
				int nlng = adapter.GetLongitudeE6((Address) adapter.getItem(position));

				if (nlat != 0 && nlng != 0) {
					SharedPreferences.Editor editor = mPref.edit();
					editor.putFloat("current_latitude", (float) (nlat / 1E6));
					editor.putFloat("current_longitude", (float) (nlng / 1E6));
					// commit() writes synchronously, so the coordinates are stored before the
					// lookup thread starts.
					editor.commit();

					// The lookup waits on the network, so it runs off the main thread. When it throws,
					// a toast says so and no dialog appears.
					runOnAnotherThread(new Runnable() {
						@Override
						public void run() {
							try {
								final Weather weather = WallpaperService.getWeatherText();

								// The dialog touches views, so it is posted back to the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog(weather);
									}
								});

							} catch (Exception e) {
								e.printStackTrace();
								toastOnUiThread("The weather service can't be reached");
							}
						}
					});
				}
			}
		};
		searchEdit.setOnItemClickListener(itemClickListener);

		// The adapter gets the same handler the text watcher posts to.
		adapter = new SearchListAdapter(this);
		adapter.setHandler(mHandler);
		searchEdit.setAdapter(adapter);

		// Restores earlier text and puts the cursor at searchCursorIndex if that falls in [0,
		// length), otherwise at the end. For example, "Paris" with an index of 7 puts the cursor
		// at 5.
		if (searchText != null) {
			searchEdit.setText(searchText);
			Editable e = searchEdit.getText();
			if (e.length() > 0) {
				if (searchCursorIndex > -1 && searchCursorIndex < e.length()) {
					Log.e("test", "searchCursorIndex = " + searchCursorIndex);
					Log.e("test", "e.lenth = " + e.length());
					Selection.setSelection(e, searchCursorIndex);
				} else {
					Selection.setSelection(e, e.length());
				}
			}
		}
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	}

	/**
	 * With a null weather, only the city field is filled, with "ERROR", and the button just closes
	 * the dialog.
	 */
	private void showDialog(final Weather weather) {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setTitle("Weather Condition");

		LinearLayout root_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.weather, null);

		if (weather != null) {

			TextView tvCity = root_layout.findViewById(R.id.city_field);
			tvCity.setText(weather.city + ", " + weather.state);

			TextView tvUpdated_field = root_layout.findViewById(R.id.updated_field);
			tvUpdated_field.setText("lat:" + weather.lat + " Long:" + weather.lng);

			TextView tvDetails_field = root_layout.findViewById(R.id.details_field);
			tvDetails_field.setText(weather.weathertext.toUpperCase());

			TextView tvDetails_field1 = root_layout.findViewById(R.id.details_field1);
			tvDetails_field1.setText("Humidity: " + weather.humidity + " WindSpeed: " + weather.windSpeed + "MPH"
					+ "\nSunrise:" + weather.SunRiseTime / 100.0 + "  Sunset:" + weather.SunSetTime / 100.0);

			TextView tvCurrent_temperature_field = root_layout.findViewById(R.id.current_temperature_field);
			tvCurrent_temperature_field.setText(weather.temperature + " \u00B0F");

		} else {

			TextView tvCity = root_layout.findViewById(R.id.city_field);
			tvCity.setText("ERROR");
		}

		Button button = root_layout.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (weather != null) {
					WalllpaperSetting.setRefreshNeeded(true);
					// Saves the parsed condition number directly, so the 8-to-9 mapping in
					// setThemeSelected does not apply. A non-numeric weatherCnd makes parseInt
					// throw here.
					WalllpaperSetting.saveCurrentWeather(Integer.parseInt(weather.weatherCnd));
				}

				dialog.dismiss();
			}

		});

		dialog.setContentView(root_layout);
		dialog.show();
	}

	/**
	 * Writes all four display flags on every call, whichever one changed. commit() blocks until
	 * the write finishes, and mPref must already be set.
	 */
	private static void save() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("isEnableDoubleTab", WallpaperService.isEnableDoubleTab); // Storing boolean

		editor.putBoolean("isRefresh_displayed", WallpaperService.isRefresh_displayed); // Storing boolean

		editor.putBoolean("isSun_displayed", WallpaperService.isSun_displayed); // Storing boolean

		editor.putBoolean("mIsBigWindMillNeeded", WallpaperService.mIsBigWindMillNeeded); // Storing boolean

		editor.commit(); // commit changes
	}

	/**
	 * The in-memory background index is updated first, so it changes even if the write inside the
	 * try fails. Any exception from that write is dropped, but a null mPref fails before the try.
	 */
	private static void saveCurrentBG(int mnCurBG) {

		SharedPreferences.Editor editor = mPref.edit();
		WallpaperService.mCurrent_BG = mnCurBG;
		try {
			editor.putInt("current_bg", mnCurBG);
			editor.putBoolean("last_updated_result", true);
			editor.commit();
		} catch (Exception e) {

		}
	}

	/**
	 * Stores the condition number and marks the last update as successful. Write errors are
	 * dropped, as in saveCurrentBG.
	 */
	public static void saveCurrentWeather(int mnCurWeather) {

		SharedPreferences.Editor editor = mPref.edit();
		try {
			editor.putInt("last_weather_conditon_num", mnCurWeather);
			editor.putBoolean("last_updated_result", true);
			editor.commit();
		} catch (Exception e) {

		}
	}

	/**
	 * Starts a new thread on every call, with no pooling.
	 */
	void runOnAnotherThread(Runnable action) {
		Thread th = new Thread(action);
		th.start();
	}

	/**
	 * Lets background work show a short toast on the UI thread.
	 */
	void toastOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(WalllpaperSetting.this, message, Toast.LENGTH_SHORT).show();
			}
		});

	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	/* Select an application for image */
	@SuppressLint("NewApi")
	private void startSelectingApplicationForImage() {
		// Asks for a 1:1 crop with the output sent to background.jpg in the external cache dir.
		// getExternalCacheDir() returns null when shared storage is unavailable, and the
		// getAbsolutePath call then throws.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("SkipDualSimSelection", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("spotlightX", mWidthScale);
		intent.putExtra("spotlightY", mHeightScale);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		Uri croppedUri = Uri.fromFile(new File(getExternalCacheDir().getAbsolutePath(), "background.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

		startActivityForResult(intent, 0);
	}

	/**
	 * Request code 0 is the picker, and any data with extras flags a redraw. Code 11 reads the
	 * background index from "result", which defaults to -1. Every other result, including a
	 * cancel, clears the flag and drops a redraw that was flagged earlier.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Let's change background image */
		if (requestCode == 0 && data != null && data.getExtras() != null) {

			setRefreshNeeded(true);

		} else if (requestCode == 11 && data != null && data.getExtras() != null) {

			setRefreshNeeded(true);
			final int position = data.getIntExtra("result", -1);
			setBGImageSelected(position);

		} else {
			setRefreshNeeded(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * If RateMe says to show, the dialog appears with a half-dimmed, blurred background and the
	 * activity stays open. Otherwise back finishes the activity.
	 */
	@Override
	public void onBackPressed() {

		final RateMe d = new RateMe(this);
		if (d.isShowDialog()) {
			d.show();
			// The window attributes are changed after show(), on the dialog's live window.
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			d.getWindow().setAttributes(lp);
			d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		} else {
			finish();
		}

	}

	/**
	 * visibleSearch tracks whether the bar is open, separately from the layout's own visibility.
	 * searchText keeps the last typed text, and a searchCursorIndex of -1 means the cursor goes to
	 * the end.
	 */
	private LinearLayout searchLayout = null;
	private int visibleSearch = View.INVISIBLE;
	private ImageView searchBackKey = null;
	private LinearLayout searchBackKeyLayout = null;
	private InputMethodManager imm = null;
	private SearchListAdapter adapter = null;
	private String searchText = null;
	private int searchCursorIndex = -1;

	@Override
	public boolean onLongClick(View arg0) {
		return false;
	}

	/**
	 * Created on the thread that builds the activity, so its messages are handled on the UI
	 * thread, where views may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The delayed filter runs only while the bar is open and the adapter exists.
			case MSG_END_TEXT_TYPING:
				if (visibleSearch == View.VISIBLE) {
					if (adapter != null && searchEdit != null) {
						adapter.SetTyping(false);
						adapter.getFilter().filter(searchEdit.getText());
					}
				}
				break;
			case TEXT_CHANGED:
				textChangedUpdate();
				break;
			}
		}

		// With text, it shows the clear button, links focus to it, hides the hint icon and adds
		// 40dp of right padding so text stays clear of the button. With no text, it hides the
		// button and restores the hint icon and padding. searchText is saved whether or not the
		// bar is open.
		private void textChangedUpdate() {

			if (searchEdit != null && searchLayout != null) {
				if (searchLayout.getVisibility() == View.VISIBLE) {
					if (searchEdit.getText().length() > 0) {
						if (searchText_alldelete != null) {
							searchText_alldelete.setFocusable(true);
							searchText_alldelete.setVisibility(View.VISIBLE);
							searchEdit.setNextFocusRightId(R.id.alldelete_txt);
							searchText_alldelete.setNextFocusRightId(R.id.alldelete_txt);
							searchText_alldelete.setNextFocusLeftId(R.id.searchEdit_imagelist);
							// A new click listener is set on every text change. Clearing restores
							// the padding and forces the keyboard back up.
							searchText_alldelete.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									searchEdit.setText("");
									searchEdit.setPadding((int) (4.0f * fDensity), 0, 0, 0);
									if (imm != null) {
										imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
									}
								}

							});
						}

						search_icon_hint.setVisibility(View.GONE);
						searchEdit.setPadding((int) (4.0f * fDensity), 0,
								(int) (40.0f * fDensity), 0);
					} else {
						if (searchText_alldelete != null) {
							searchText_alldelete.setVisibility(View.GONE);
							searchText_alldelete.setOnClickListener(null);
							searchText_alldelete.setFocusable(false);
							searchEdit.setNextFocusRightId(R.id.searchEdit_imagelist);
							searchEdit.requestFocus();
						}
						search_icon_hint.setVisibility(View.VISIBLE);
						searchEdit.setPadding((int) (4.0f * fDensity), 0, 0, 0);
					}
				}
			}
			searchText = searchEdit.getText().toString();
		}
	};
	/**
	 * The keyboard's search key runs SearchAction. Returning false leaves the default editor
	 * handling in place.
	 */
	TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH: {
				SearchAction();
				break;
			}
			default:
				break;
			}
			return false;
		}
	};

	@Override
	public void onClick(View v) {

		// The search icon opens or runs the search. The back key, while the bar is open, clears
		// the text, hides the keyboard and hides the bar. Other ids are ignored.
		switch (v.getId()) {
		case R.id.searchIcon_imagelist: {
			SearchAction();
			break;
		}
		case R.id.searchBackKeyLayout: {
			if (visibleSearch == View.VISIBLE) {
				if (searchEdit != null) {
					searchEdit.setText("");
					searchEdit.setPadding((int) (4.0f * fDensity), 0, 0, 0);
				}
				if (imm != null && searchEdit != null) {
					imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
				}
				visibleSearch = View.INVISIBLE;
				searchLayout.setVisibility(visibleSearch);
				searchBackKey.setVisibility(View.GONE);
				searchBackKeyLayout.setClickable(false);
				searchBackKeyLayout.setVisibility(View.GONE);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * When the bar is open, it cancels the pending delayed filter, filters right away, and with
	 * non-empty text hides the keyboard and shows the dropdown. When the bar is closed, it opens
	 * it, focuses the field, forces the keyboard up and restores the saved text and cursor using
	 * the same rule as setSearchMode.
	 */
	private void SearchAction() {
		if (searchEdit != null) {
			if (searchLayout.getVisibility() == View.VISIBLE) {
				if (mHandler != null) {
					mHandler.removeMessages(MSG_END_TEXT_TYPING);
				}
				if (adapter != null) {
					adapter.SetTyping(false);
					adapter.getFilter().filter(searchEdit.getText());
				}

				if (searchEdit.getText().length() > 0) {
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					searchEdit.showDropDown();
				}
			} else {
				visibleSearch = View.VISIBLE;
				searchLayout.setVisibility(visibleSearch);
				searchEdit.requestFocus();
				searchEdit.setFocusable(true);
				searchBackKey.setVisibility(View.VISIBLE);
				searchBackKeyLayout.setClickable(true);
				searchBackKeyLayout.setVisibility(View.VISIBLE);
				imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
				if (searchText == null) {
					searchEdit.setText("");
				} else {
					searchEdit.setText(searchText);
					Editable e = searchEdit.getText();
					if (e.length() > 0) {
						if (searchCursorIndex > -1 && searchCursorIndex < e.length()) {
							Log.e("test", "searchCursorIndex = " + searchCursorIndex);
							Log.e("test", "e.lenth = " + e.length());
							Selection.setSelection(e, searchCursorIndex);
						} else {
							Selection.setSelection(e, e.length());
						}
					}
				}
			}
		}

	}
}
