/*
 * Shows job offers either for all companies or for the user's companies, ordered by date or
 * grouped by company name, with a search field that filters by the start of the company name.
 * sortSelectedCompanies builds a request URL from the toggle states and the default locale; when
 * the needed list is already cached it calls setData with an empty JSONObject instead. setData
 * parses JSON into one of four cached lists and hands it to setListView, which installs an adapter
 * and a click listener that opens JobDetailActivity. The caches are shared state: refreshData and
 * onNewConnection null them and set mRefreshState, so the next onResume reloads. When the intent
 * flags equal FROM_PROFILE_FLAG, the filter and sort controls are hidden and only the user's jobs
 * from getJobs.php are listed.
 */
package fr.elnobex.mibebex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;
import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.JobsSetByCompany;
import fr.elnobex.mibebex.JsonParser;
import fr.elnobex.mibebex.NewConnectionObserver;
import fr.elnobex.mibebex.adapter.MibebexListAdapter;
import fr.elnobex.mibebex.adapter.MibebexSortedListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NewConnectionObserver so that the ConnectDialog created in onCreate has this activity
 * registered as its observer.
 */
public class JobsActivity extends AbstractMibebexActivity implements NewConnectionObserver {
	
	/** Intent flag asking for the list of the jobs of the user */
	public final static int FROM_PROFILE_FLAG = 113;
	
	/** State concerning a short of the lists (by the date or by the name) */
	private final static int BY_DATE = 0;
	/**
	 * BY_DATE and BY_NAME are passed as the sort argument of setListView to pick the adapter kind
	 * and the cast of its data.
	 */
	private final static int BY_NAME = 1;
	
	/** Identifier to add jobs */
	public static final int REQUEST_CODE_ADD = 58;
	
	/** boolean to say if it has been a connection, after what and we need to download datas again */
	private boolean mRefreshState = false;
	
	
	/* Data for all the companies */
	
	/** Data when the companies are sort by the date */
	private ArrayList<String> mNames = null;
	/**
	 * A null list means not yet loaded or cleared by refreshData; setData only parses a response
	 * into a list while it is null, which is how a loaded list is reused when the user switches
	 * between views.
	 */
	private ArrayList<HashMap<String, String>> mDatasByDate = null;
	/** Data when the companies are sort by the name */
	private ArrayList<JobsSetByCompany> mDatasByName = null;
	
	
	/* Data for the companies of the user */
	
	/** Data when the companies are sort by the name */
	private ArrayList<JobsSetByCompany> mProfileDatasByName = null;
	/** Data when the companies are sort by the date */
	private ArrayList<HashMap<String, String>> mProfileDatasByDate = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobs);
		
		/** Declaring the Observer */
		ConnectDialog mConnectionDialog = new ConnectDialog(this);
		// The dialog instance is kept only long enough to register this activity as its
		// NewConnectionObserver.
		mConnectionDialog.registerNewConnectionObserver(this);
		
		// The list stays hidden until setData has something to show; sortSelectedCompanies shows
		// the wait indicator in the meantime.
		findViewById(R.id.jobs_list).setVisibility(ListView.GONE);
		
		{ // Add a footer which enable scroll down
			// An empty, non-selectable footer with a 50 pixel minimum height leaves room below the
			// last row so it can be scrolled clear of the bottom edge.
			View footer = new View(this);
			footer.setMinimumHeight(50);
			((ListView) findViewById(R.id.jobs_list)).addFooterView(footer, null, false);
		}
		
		((ListView) findViewById(R.id.jobs_list)).setCacheColorHint(Color.TRANSPARENT);
		
		/* ----- Get an action depending of the previous page and initialize the jobs list ----- */
		if (getIntent().getFlags() == FROM_PROFILE_FLAG) {
			// The whole flags value must equal FROM_PROFILE_FLAG exactly; in this mode one request
			// to getJobs.php fills a date-ordered list of the user's jobs.
			sortSelectedCompanies(null);
			/* Set special changes to the player view */
			findViewById(R.id.jobs_bar_sort_btn).setVisibility(ToggleButton.GONE);
			findViewById(R.id.jobs_companies).setVisibility(LinearLayout.GONE);
			((TextView) findViewById(R.id.jobs_bar_text)).setText((getResources().getString(R.string.my_jobs)));
			findViewById(R.id.jobs_list).setPadding(0, 0, 0, 0);
		} else {
			// Going through selectCompanies checks the all-companies toggle and its label, then
			// issues the first request.
			selectCompanies(findViewById(R.id.jobs_all_companies));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ToggleButton mMyCompaniesFilter = (ToggleButton) findViewById(R.id.jobs_my_companies);
		ToggleButton mAllCompaniesFilter = (ToggleButton) findViewById(R.id.jobs_all_companies);
		
		// If the session was closed while 'My companies' was selected, the user's list is dropped
		// and the view falls back to all companies.
		if (!MibebexActivity.isSessionOpen(this) && mMyCompaniesFilter.isChecked())
		{
			mProfileDatasByName = null;
			selectCompanies(mAllCompaniesFilter);
		}

		/** If a connection has been established */
		if (mRefreshState) {
			// mRefreshState is set by onNewConnection or refreshData; reselecting whichever filter
			// is checked reloads it from the now null caches.
			if (mAllCompaniesFilter.isChecked()) {
				selectCompanies(mAllCompaniesFilter);
			} else {
				selectCompanies(mMyCompaniesFilter);
			}
			// Cleared afterwards so that later resumes do not reload again.
			mRefreshState = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful add invalidates every cache; the reload itself is done by onResume, which
		// Android runs after this callback as the activity comes back to the foreground.
		if (requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK) { //If a new job has been added
			refreshData();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mibebex_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturnValue;
		switch (item.getItemId()) {
			case R.id.refresh :
				/** Initialize the variables and refresh */
				refreshData();
				// refreshData only sets the flag and clears the lists, so onResume is called
				// directly to perform the reload at once.
				onResume();
				
				mReturnValue = true;
				break;
			default :
				mReturnValue = super.onOptionsItemSelected(item);
				break;
		}
		return mReturnValue;
	}
	
	@Override
	public void setData(JSONObject result) {
		// A null result is ignored and the wait indicator stays visible.
		if (result != null) {
			ListView mListView = (ListView) findViewById(R.id.jobs_list);
			findViewById(R.id.jobs_wait).setVisibility(ProgressBar.GONE);
			mListView.setVisibility(ListView.VISIBLE);
			
			/** If a player list view was asked */
			if (getIntent().getFlags() == FROM_PROFILE_FLAG) {
				// The user's jobs come as a flat array and are listed in the order the array
				// gives.
				ArrayList<HashMap<String, String>> mData = setDataByUser(result);
				if (mData.isEmpty()) Toast.makeText(this, R.string.no_job, Toast.LENGTH_SHORT).show();
				setListView(BY_DATE, mData);
			}
			else {
				ToggleButton mAll = (ToggleButton) findViewById(R.id.jobs_all_companies);
				ToggleButton mSort = (ToggleButton) findViewById(R.id.jobs_bar_sort_btn);
				
				/** Initialize the ArrayList if they are not and set the ListView */
				/* ------------------------- "All companies" select -------------------------------- */
				if (mAll.isChecked()) {
					/* -------------- Sort by the date -------------- */
					if (!mSort.isChecked()) {
						// Parsed only when the cache is null; the empty JSONObject passed by
						// sortSelectedCompanies for a cached list therefore just redisplays it.
						if (mDatasByDate == null) {
							mDatasByDate = setDataByDate(result);
							// The company names feed the search field's autocomplete and are
							// rebuilt only together with the date-ordered list.
							mNames = getCompaniesNames(mDatasByDate);
							ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.simplest_item, mNames);
							((AutoCompleteTextView) findViewById(R.id.jobs_search_edit)).setAdapter(mAdapter);
						}
						setListView(BY_DATE, null);
						
					/* -------------- Sort by the name -------------- */
					} else {
						if (mDatasByName == null) {
							// setDataByName follows the JSON key order; sortCompaniesNames then
							// orders the groups by name, ignoring case.
							mDatasByName = setDataByName(result); //datas not ordered
							mDatasByName = sortCompaniesNames(mDatasByName); //datas ordered
						}
						setListView(BY_NAME, null);
					}
				}
				/* ------------------------ "My companies" select --------------------------------- */
				else {
					/* -------------- Sort by the name -------------- */
					if (mSort.isChecked()) {
						if (mProfileDatasByName == null) {
							mProfileDatasByName = setDataByName(result);
							mProfileDatasByName = sortCompaniesNames(mProfileDatasByName);
						}
						setListView(BY_NAME, mProfileDatasByName);

					/* -------------- Sort by the date -------------- */
					} else {
						if (mProfileDatasByDate == null) {
							// The date-ordered list of the user's jobs is derived from the
							// name-grouped one rather than downloaded; sortSelectedCompanies sends
							// no request for it, and selectCompanies may turn the name sort on
							// first for this reason.
							mProfileDatasByDate = sortProfileDatas(mProfileDatasByName);
						}
						setListView(BY_DATE, mProfileDatasByDate);
					}
					
					/** Print a message if no jobs have been received */
					if (mProfileDatasByName.isEmpty()) Toast.makeText(this, R.string.no_job, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void setError() {
		// Replaces the wait indicator with the error panel and disables the filter toggles, the
		// sort button and the search field.
		findViewById(R.id.jobs_wait).setVisibility(LinearLayout.GONE);
		findViewById(R.id.jobs_error).setVisibility(LinearLayout.VISIBLE);
		findViewById(R.id.jobs_bar_sort_btn).setEnabled(false);
		findViewById(R.id.jobs_my_companies).setEnabled(false);
		findViewById(R.id.jobs_all_companies).setEnabled(false);
		findViewById(R.id.jobs_search_edit).setEnabled(false);
		findViewById(R.id.jobs_list).setEnabled(true);
	}
	
	/**
	 * Click handler for both filter toggles, told apart by view id; any id other than the
	 * all-companies one is treated as 'My companies'. Both branches for each button end with the
	 * clicked toggle checked, the other unchecked and the CheckedTextView labels matching, then
	 * reload through sortSelectedCompanies.
	 */
	public void selectCompanies(View v) {
		ToggleButton mToggle;
		ToggleButton mOtherToggle;
		if (v.getId() == R.id.jobs_all_companies) {
			
			mToggle = (ToggleButton) findViewById(R.id.jobs_all_companies);
			mOtherToggle = (ToggleButton) findViewById(R.id.jobs_my_companies);
			
			if (!mToggle.isChecked()) { // Select all companies by default
				mOtherToggle.setChecked(false);
				mToggle.setChecked(true);
				
				((CheckedTextView) findViewById(R.id.jobs_my_companies_text)).setChecked(false);
				((CheckedTextView) findViewById(R.id.jobs_all_companies_text)).setChecked(true);
				
				sortSelectedCompanies(v);
				
			} else {
				mToggle.setChecked(true);
				mOtherToggle.setChecked(false);
				
				((CheckedTextView) findViewById(R.id.jobs_all_companies_text)).setChecked(true);
				((CheckedTextView) findViewById(R.id.jobs_my_companies_text)).setChecked(false);
				
				sortSelectedCompanies(v);
			}
			
		} else {
			
			mToggle = (ToggleButton) findViewById(R.id.jobs_my_companies);
			mOtherToggle = (ToggleButton) findViewById(R.id.jobs_all_companies);
			
			if (!mToggle.isChecked()) {
				mOtherToggle.setChecked(false);
				mToggle.setChecked(true);
				
				((CheckedTextView) findViewById(R.id.jobs_my_companies_text)).setChecked(true);
				((CheckedTextView) findViewById(R.id.jobs_all_companies_text)).setChecked(false);
				
				sortSelectedCompanies(v);
			} else {
				mToggle.setChecked(true);
				mOtherToggle.setChecked(false);
				
				((CheckedTextView) findViewById(R.id.jobs_my_companies_text)).setChecked(true);
				((CheckedTextView) findViewById(R.id.jobs_all_companies_text)).setChecked(false);
				
				// Without a session the user's companies cannot be loaded, so the selection is put
				// back on all companies and the login dialog is shown, with no request sent.
				if (MibebexActivity.isSessionOpen(this)) {
					// If the jobs have not been sort by name we have to ask for data again and not just sort the previous
					if (mProfileDatasByName == null) {
						((ToggleButton) findViewById(R.id.jobs_bar_sort_btn)).setChecked(true);
					}
					
					sortSelectedCompanies(v);
				} else {
					ToggleButton mMyCompanies = (ToggleButton) findViewById(R.id.jobs_my_companies);
					ToggleButton mAllCompanies = (ToggleButton) findViewById(R.id.jobs_all_companies);
					mAllCompanies.setChecked(true);
					mMyCompanies.setChecked(false);
					((CheckedTextView) findViewById(R.id.jobs_my_companies_text)).setChecked(false);
					((CheckedTextView) findViewById(R.id.jobs_all_companies_text)).setChecked(true);
					
					new ConnectDialog(this).show();
				}
			}
		}
	}
	
	/**
	 * Shows the wait indicator and hides the list, then starts a download whose URL depends on the
	 * mode and on the filter and sort toggles. When the list needed for the current view is
	 * already cached, it skips the network and calls setData with an empty JSONObject, which only
	 * redisplays that list.
	 */
	public void sortSelectedCompanies(View v) {
		findViewById(R.id.jobs_wait).setVisibility(ProgressBar.VISIBLE);
		findViewById(R.id.jobs_list).setVisibility(ListView.GONE);
		
		GetJsonDataTask mJsonDataTask = new GetJsonDataTask(this);
		// The session token is read from the private 'Mibebex' preferences; an empty string is
		// sent when none is stored.
		SharedPreferences mSettings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		
		/** If a player list view was asked */
		if (getIntent().getFlags() == FROM_PROFILE_FLAG) {
			String mUrl = getResources().getString(R.string.mibebex_api) + "getJobs.php" + "?"
				+ "session=" + mSettings.getString("session", "");
			
			// In profile mode only the session is sent, with no region or language.
			mJsonDataTask.execute(mUrl);
		}
		else {
			ToggleButton mAll = (ToggleButton) findViewById(R.id.jobs_all_companies);
			ToggleButton mSort = (ToggleButton) findViewById(R.id.jobs_bar_sort_btn);
			
			/* -------------------------- "All companies" select -------------------------------- */
			if (mAll.isChecked()) {
				/* -------------- Sort by the name -------------- */
				if (mSort.isChecked()) {
					if (mDatasByName == null) {
						String mLanguage = Locale.getDefault().getLanguage();
						String mCountry = Locale.getDefault().getCountry();						
						// Name sort uses jobs.php and date sort uses latestjobs.php with
						// sort=date; mycompany=no asks for all companies, and region and lang come
						// from the default locale's country and language.
						String mUrl = getString(R.string.mibebex_api) + "jobs.php"
							+ "?" + "mycompany=no&"
							+ "region=" + mCountry
							+ "&" + "lang=" + mLanguage;
						mJsonDataTask.execute(mUrl);
					} else {
						setData(new JSONObject());
					}

				 /* -------------- Sort by the date -------------- */
				} else {
					if (mDatasByDate == null) {
						String mLanguage = Locale.getDefault().getLanguage();
						String mCountry = Locale.getDefault().getCountry();						
						String mUrl = getString(R.string.mibebex_api) + "latestjobs.php"
							+ "?" + "mycompany=no&"
							+ "sort=date&"
							+ "region=" + mCountry
							+ "&" + "lang=" + mLanguage;
						mJsonDataTask.execute(mUrl);
					} else {
						setData(new JSONObject());
					}
				}

			/* -------------------------- "My companies" select --------------------------------- */
			} else {
				
				/* -------------- Sort by the name -------------- */
				 if (mSort.isChecked()) {
					 if (mProfileDatasByName == null) {
						 String mSession = mSettings.getString("session", "");
						 String mLanguage = Locale.getDefault().getLanguage();
							String mCountry = Locale.getDefault().getCountry();
							String mUrl = getString(R.string.mibebex_api) + "jobs.php"
								+ "?" + "mycompany=yes&"
								+ "region=" + mCountry
								+ "&" + "lang=" + mLanguage
								+ "&" + "session=" + mSession;
							mJsonDataTask.execute(mUrl);
					 } else {
						 setData(new JSONObject());
					 }
					
				 /* -------------- Sort by the date -------------- */
				} else {
					// The date view of the user's companies needs no request: setData derives it
					// from mProfileDatasByName.
					setData(new JSONObject());
				}
			}
		}
	}

	/**
	 * Clears the search text, hides the cancel button and reloads the unfiltered list of the
	 * current view.
	 */
	public void eraseSearch(View v) {
		findViewById(R.id.jobs_search_cancel).setVisibility(View.GONE);
		((EditText) findViewById(R.id.jobs_search_edit)).setText("");
		sortSelectedCompanies(null);
	}
	
	public void createJob(View view) {

		// Adding a job needs a session; REQUEST_CODE_ADD lets onActivityResult reload the lists
		// after a successful add.
		if (MibebexActivity.isSessionOpen(this)) {
			Intent mDialogIntent = new Intent(JobsActivity.this, NewJobActivity.class);
			JobsActivity.this.startActivityForResult(mDialogIntent, REQUEST_CODE_ADD);
		} else {
			new ConnectDialog(this).show();
		}
	}
	
	
	@Override
	public void onNewConnection(){
		// Only the user's lists depend on the login, so the all-companies caches are kept, and the
		// flag makes the next onResume reload.
		mProfileDatasByName = null;
		mProfileDatasByDate = null;
		mRefreshState = true;
	}
	@Override
	public void disableViews(){
		// Stops clicks on the sort button, the filter toggles and the search field.
		findViewById(R.id.jobs_bar_sort_btn).setClickable(false);
		findViewById(R.id.jobs_my_companies).setClickable(false);
		findViewById(R.id.jobs_all_companies).setClickable(false);
		findViewById(R.id.jobs_search_edit).setClickable(false);
		findViewById(R.id.jobs_list).setClickable(true);
		
	}
	@Override
	public void enableViews() {
		findViewById(R.id.jobs_bar_sort_btn).setClickable(true);
		findViewById(R.id.jobs_my_companies).setClickable(true);
		findViewById(R.id.jobs_all_companies).setClickable(true);
		findViewById(R.id.jobs_search_edit).setClickable(true);
		findViewById(R.id.jobs_list).setClickable(true);
	}
	
	/**
	 * Expects 'elements' to be an array whose first object maps the keys '1' to 'n' to jobs, n
	 * being that object's key count; for example, three keys give jobs '1', '2', '3' in that
	 * order. Any failure is logged and the jobs parsed before it are returned, so a malformed
	 * response yields a partial or empty list.
	 */
	private ArrayList<HashMap<String, String>> setDataByDate(JSONObject result) {
		ArrayList<HashMap<String, String>> mToReturn = new ArrayList<HashMap<String, String>>();
		try {
			JSONObject mPart = result.getJSONArray("elements").getJSONObject(0);
			JsonParser mJp = new JsonParser();
			for (int i = 1; i <= mPart.length(); i++) { // Jobs are keyed "1" to "n"
				HashMap<String, String> mListElem = mJp.parseJobs(mPart.getJSONObject(Integer.toString(i)));
				mToReturn.add(mListElem);
			}
		} catch (Exception e) {
			Log.e(getString(R.string.log_tag),"unable to retrieve job, caused by:\n" + e.toString());
		}
		return mToReturn;
	}
	
	/**
	 * Expects 'elements' to be an object keyed by company name, each value keyed '1' to 'n' as in
	 * setDataByDate. Groups follow the order of names(), which org.json does not fix, hence the
	 * later sortCompaniesNames. On failure the companies completed so far are returned; the one
	 * being parsed is dropped because it is added only after its inner loop.
	 */
	private ArrayList<JobsSetByCompany> setDataByName(JSONObject result) {
		ArrayList<JobsSetByCompany> mToReturn = new ArrayList<JobsSetByCompany>();
		try {
			JSONObject mPart = result.getJSONObject("elements");
			JSONArray mNames = mPart.names();
			JsonParser mJp = new JsonParser();
			for (int i = 0; i < mNames.length(); i++) {
				String mName = mNames.getString(i);
				JSONObject mComp = mPart.getJSONObject(mName);
				JobsSetByCompany mElem = new JobsSetByCompany(mName);
				for (int j = 1; j <= mComp.length(); j++) { // Jobs are keyed "1" to "n"
					HashMap<String, String> mListElem = mJp.parseJobs(mComp.getJSONObject(Integer.toString(j)));
					mElem.addJob(mListElem);
				}
				mToReturn.add(mElem);
			}
		} catch (Exception e) {
			Log.e(getString(R.string.log_tag),"unable to retrieve job, caused by:\n" + e.toString());
		}
		return mToReturn;
	}

	/**
	 * Here 'elements' is a plain array of jobs, kept in array order; only JSONException is caught.
	 */
	private ArrayList<HashMap<String, String>> setDataByUser(JSONObject result) {
		ArrayList<HashMap<String, String>> mToReturn = new ArrayList<HashMap<String, String>>();
		JsonParser mJp = new JsonParser();

		try {
			JSONArray mPart = result.getJSONArray("elements");

			for (int i = 0; i < mPart.length(); i++) {
				mToReturn.add(mJp.parseJobs(mPart.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(getString(R.string.log_tag),"unable to retrieve job, caused by:\n" + e.toString());
		}

		return mToReturn;
	}
	
	/**
	 * Installs the adapter and item click listener for the given sort. A null datas means the
	 * all-companies cache for that sort; otherwise the given list, such as a search result, is
	 * shown. The search listener is attached again on each call.
	 */
	private void setListView(int sort, ArrayList<?> datas) {
		/** Get the ListView */
		ListView mList = (ListView) findViewById(R.id.jobs_list);

		/** Set Adapter */
		switch(sort) {
		
		/* List jobs sort by the date */
		case BY_DATE: {
			ArrayList<HashMap<String, String>> mListData = null;
			if (datas == null) {
				mListData = mDatasByDate;
			} else {
				// Unchecked cast: callers pass maps for BY_DATE and JobsSetByCompany objects for
				// BY_NAME.
				mListData = (ArrayList<HashMap<String, String>>) datas;
			}
			mList.setAdapter(new MibebexListAdapter(getWindow(), mListData, MibebexListAdapter.JOBS_TYPE));
			mList.setOnItemClickListener(new JobsListener(mListData));
			mList.setFastScrollEnabled(false);
		} break;
		
		/* List jobs sort by the name */
		case BY_NAME: {
			ArrayList<JobsSetByCompany> mListData = null;
			if (datas == null) {
				mListData = mDatasByName;
			} else {
				mListData = (ArrayList<JobsSetByCompany>) datas;
			}
			
			/* Convert the special data used to sort this list */
			ArrayList<HashMap<String, String>> mConvertedDataByName = new ArrayList<HashMap<String,String>>();
			
			// Each company becomes one map holding only 'separator', followed by its jobs; for
			// example, company A with two jobs and B with one give five rows: A, job, job, B, job.
			for (JobsSetByCompany elem : mListData) {
				HashMap<String, String> mHash = new HashMap<String, String>();
				mHash.put("separator" ,elem.getName());
				mConvertedDataByName.add(mHash);
				for (int k = 0; k < elem.getJobsCount(); k++) {
					mConvertedDataByName.add(elem.toHash(k));
				}
			}
			mList.setAdapter(new MibebexSortedListAdapter(getWindow(), mConvertedDataByName, MibebexSortedListAdapter.JOBS_TYPE));
			// The listener gets the flattened list so that click positions line up with the
			// adapter rows, separators included.
			mList.setOnItemClickListener(new JobsListener(mConvertedDataByName));
			// The same ListView is reused, so fast scroll is set each time: on for the grouped
			// list and off for the date list.
			mList.setFastScrollEnabled(true);
		} break;
		
		default : Log.d("Mibebex", "listView setting problem"); break;
		}

		/** Set the on key handling */
		AutoCompleteTextView mSearch = (AutoCompleteTextView) findViewById(R.id.jobs_search_edit);
		mSearch.setOnEditorActionListener(new SearchListener());
	}
	
	/**
	 * Merges the jobs of all the companies into one list, the most recent first
	 */
	private ArrayList<HashMap<String, String>> sortProfileDatas(ArrayList<JobsSetByCompany> data) {
		ArrayList<HashMap<String, String>> mToReturn = new ArrayList<HashMap<String, String>>();
		int i,k,j;
		ArrayList<HashMap<String, String>> mJobs;
		HashMap<String, String> mJob;
		for (i = 0; i < data.size(); i++) {
			mJobs = data.get(i).getJobs();
			for (k = 0; k < mJobs.size(); k++) {
				mJob = mJobs.get(k);
				// Insertion sort: each job goes before the first entry whose date is not later
				// than its own, so the list runs newest first and a job with an equal date goes
				// before the one already there. With numbers as dates, inserting 2, 5, 3 gives
				// [2], then [5, 2], then [5, 3, 2].
				Date mDate = DateUtil.getDate(mJob.get("date_created"));
				for (j = 0; j < mToReturn.size(); j++) {
					HashMap<String, String> mItem = mToReturn.get(j);
					Date mLimit = DateUtil.getDate(mItem.get("date_created"));
					if (mDate.compareTo(mLimit) >= 0) break;
				}
				mToReturn.add(j, mJob);
			}
		}
		return mToReturn;
	}
	
	/* -------------- A regrouper dans une classe contenant des tools utilisables partout -------------- */
	
	/**
	 * This method return a sorted list
	 */
	private ArrayList<String> getCompaniesNames(ArrayList<HashMap<String, String>> data) {
		// Insertion sort ignoring case: each name goes before the first entry that compares
		// greater, so equal names land after the existing ones. A name is skipped when it equals,
		// with case, the entry just before its slot, which drops repeats. For example, 'b', 'A',
		// 'b' gives [b], then [A, b], then the slot after 'b' for the second 'b', which is
		// dropped.
		ArrayList<String> mToReturn = new ArrayList<String>();
		int i,j;
		String mName;
		for (i = 0; i < data.size(); i++) {
			mName = data.get(i).get("name");
			for (j = 0; j< mToReturn.size(); j++) {
				if (mName.toLowerCase().compareTo(mToReturn.get(j).toLowerCase()) < 0) break;
			}
			if (mToReturn.isEmpty() || !mName.equals(mToReturn.get(Math.max(0, j - 1)))) mToReturn.add(j, mName);
		}
		return mToReturn;
	}
	
	/**
	 * This method return a sorted list
	 */
	private ArrayList<JobsSetByCompany> sortCompaniesNames(ArrayList<JobsSetByCompany> data) {
		// Same insertion and repeat check as getCompaniesNames, applied to the group names; a
		// repeated company keeps only its first group.
		ArrayList<JobsSetByCompany> mToReturn = new ArrayList<JobsSetByCompany>();
		int i,j;
		String mName;
		for (i = 0; i < data.size(); i++) {
			mName = data.get(i).getName();
			for (j = 0; j < mToReturn.size(); j++) {
				if (mName.toLowerCase().compareTo(mToReturn.get(j).getName().toLowerCase()) < 0) break;
			}
			if (mToReturn.isEmpty() || !mName.equals(mToReturn.get(Math.max(0, j - 1)).getName())) mToReturn.add(j, data.get(i));
		}
		return mToReturn;
	}

	/**
	 * Method use to refresh the data
	 */
	private void refreshData(){
		// Initialize variables
		mDatasByDate = null;
		// All four caches are cleared so the next setData parses fresh data for any view; mNames
		// is rebuilt together with mDatasByDate.
		mDatasByName = null;
		
		mProfileDatasByDate = null;
		mProfileDatasByName = null;
		// Tell that the refresh has to be done
		mRefreshState = true;
	}
	
	// ------------ Inner class -------------------
	
	public class JobsListener implements OnItemClickListener {
		
		/**
		 * Rows of the list this listener was built with, in the adapter's order, so the clicked
		 * position indexes it directly.
		 */
		ArrayList<HashMap<String, String>> mjobs;
		
		public JobsListener(ArrayList<HashMap<String, String>> jobs) {
			mjobs = jobs;
		}

		public void onItemClick(AdapterView<?> adp, View view, int pos, long id) {
			// Copies the job fields into extras for JobDetailActivity; a key missing from the map
			// gives a null extra.
			HashMap<String, String> mData = mjobs.get(pos);
			Intent mIntent = new Intent(JobsActivity.this, JobDetailActivity.class);
			mIntent.putExtra("date", mData.get("date_created"));
			mIntent.putExtra("id_job", mData.get("id_job"));
			mIntent.putExtra("jobs_username", mData.get("username"));
			mIntent.putExtra("company", mData.get("name"));
			mIntent.putExtra("position", mData.get("position"));
			mIntent.putExtra("salary", mData.get("salary"));
			mIntent.putExtra("jobtype", mData.get("jobtype"));
			mIntent.putExtra("tendance", mData.get("tendance"));
			mIntent.putExtra("date_deadline", mData.get("date_deadline"));
			mIntent.putExtra("description", mData.get("description"));
			mIntent.putExtra("usermail", mData.get("email"));
			mIntent.putExtra("userId", mData.get("id_user"));
			JobsActivity.this.startActivity(mIntent);
		}
	}
		
	public class SearchListener implements OnEditorActionListener {

		public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
			// Empty text reloads the unfiltered list; otherwise the cache of the current view is
			// filtered to the companies whose name starts with the text, ignoring case.
			String t = ((AutoCompleteTextView) v).getText().toString();

			if (t.equals(""))
			 {
				eraseSearch(null);
			} else {
				ToggleButton mAll = (ToggleButton) findViewById(R.id.jobs_all_companies);
				ToggleButton mSort = (ToggleButton) findViewById(R.id.jobs_bar_sort_btn);

				/* ---------------- "All companies" select ---------------------------- */
				if (mAll.isChecked()) {
					/* ---------------- "Sort by the name"  ----------------------------- */
					if (mSort.isChecked()) {
						ArrayList<JobsSetByCompany> mNewDatas = new ArrayList<JobsSetByCompany>();

						// a list that a refresh cleared has nothing to search until it is loaded
						if (mDatasByName != null)
						for (JobsSetByCompany elem : mDatasByName) {
							// Pattern.quote makes the text literal and (?i) ignores case;
							// String.matches must match the whole name, hence the trailing '.*',
							// so 'ab' matches 'ABC Corp' but not 'Cab'.
							if (elem.getName().matches("(?i)" + Pattern.quote(t) + ".*")) {
								mNewDatas.add(elem);
							}
						}
						// The filtered list is passed explicitly so that setListView does not fall
						// back to the full cache.
						setListView(BY_NAME, mNewDatas);

						/* ---------------- "Sort by the date" ----------------------------- */
					} else {
						ArrayList<HashMap<String, String>> mNewDatas = new ArrayList<HashMap<String, String>>();

						if (mDatasByDate != null)
						for (HashMap<String, String> elem : mDatasByDate) {
							if (elem.get("name").matches("(?i)" + Pattern.quote(t) + ".*")) {
								mNewDatas.add(elem);
							}
						}

						setListView(BY_DATE, mNewDatas);
					}

				/* ---------------- "My companies" select ---------------------------- */
				} else {
					/* ---------------- "Sort by the name"  ----------------------------- */
					if (mSort.isChecked()) {
						ArrayList<JobsSetByCompany> mNewDatas = new ArrayList<JobsSetByCompany>();

						if (mProfileDatasByName != null)
						for (JobsSetByCompany elem : mProfileDatasByName) {
							if (elem.getName().matches("(?i)" + Pattern.quote(t) + ".*")) {
								mNewDatas.add(elem);
							}
						}
						
						setListView(BY_NAME, mNewDatas);

						/* ---------------- "Sort by the date" ----------------------------- */
					} else {
						ArrayList<HashMap<String, String>> mNewDatas = new ArrayList<HashMap<String, String>>();

						if (mProfileDatasByDate != null)
						for (HashMap<String, String> elem : mProfileDatasByDate) {
							if (elem.get("name").matches("(?i)" + Pattern.quote(t) + ".*")) {
								mNewDatas.add(elem);
							}
						}

						setListView(BY_DATE, mNewDatas);
					}
				}

				// The cancel button appears only once a filter has been applied, and eraseSearch
				// hides it again.
				findViewById(R.id.jobs_search_cancel).setVisibility(View.VISIBLE);
			}
			// Returning false leaves the action unconsumed, so the field's default handling still
			// runs.
			return false;
		}
	}

}
