/*
 * Shows tips loaded as JSON, for all companies or only the user's companies, either sorted by date
 * or grouped by company name; when opened with FROM_PROFILE_FLAG it shows only the user's own
 * tips. The toggle handlers set button states and then call sortSelectedCompanies. That method
 * either starts a GetJsonDataTask or, when the matching cache field is already filled, calls
 * setData with an empty JSONObject so the cached list is shown. setData parses into one of four
 * cache fields and passes the result to setListView, which installs the adapter and click
 * listeners. refreshData only clears the caches; onResume performs the reload.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.JsonParser;
import fr.elnobex.mibebex.NewConnectionObserver;
import fr.elnobex.mibebex.TipsSetByCompany;
import fr.elnobex.mibebex.adapter.MibebexListAdapter;
import fr.elnobex.mibebex.adapter.MibebexSortedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NewConnectionObserver so that a successful login through ConnectDialog reaches
 * onNewConnection.
 */
public class TipsActivity extends AbstractMibebexActivity implements NewConnectionObserver{


	/**
	 * Compared with the whole value of getIntent().getFlags(), not tested as a bit, so any other
	 * flag set on the intent selects the normal mode.
	 */
	public final static int FROM_PROFILE_FLAG = 112;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to decide whether the
	 * caches must be cleared.
	 */
	public final static int REQUEST_CODE_ADD = 57; 
	public final static int REQUEST_CODE_LIKE = 58;

	/**
	 * The state argument of setListView, chosen from the checked state of the sort toggle.
	 */
	private static final int BY_DATE = 0;
	private static final int BY_NAME = 1; 

	/**
	 * Set by refreshData and consumed by the next onResume, which reloads the current filter and
	 * then clears it.
	 */
	private boolean mRefreshState = false;
	/**
	 * Holds the sorted list that a category's tips list replaced; null whenever the main list is
	 * the one on screen.
	 */
	private ListView mListViewCache = null;
	
	/**
	 * Autocomplete suggestions for the search field, built only from the all-companies by-date
	 * data.
	 */
	private ArrayList<String> mNames = null;
	/**
	 * Caches per filter and sort mode; null means not loaded yet, and sortSelectedCompanies
	 * fetches only when the cache it needs is null.
	 */
	private ArrayList<HashMap<String,String>> mDatasByDate = null;
	private ArrayList<TipsSetByCompany> mDatasByName = null;
	/**
	 * The by-name profile cache is derived from mProfileDatasByDate, not fetched.
	 */
	private ArrayList<HashMap<String,String>> mProfileDatasByDate = null;
	private ArrayList<TipsSetByCompany> mProfileDatasByName = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips);
		// Registers this activity so a later successful login clears the caches through
		// onNewConnection.
		new ConnectDialog(this).registerNewConnectionObserver(this);

		findViewById(R.id.tips_list).setVisibility(View.GONE);
		View footer = new View(this);
		// An empty, non-selectable footer at least 50 pixels high keeps the last row clear of the
		// list's bottom edge; because it is not selectable, list positions still index the data
		// rows directly.
		footer.setMinimumHeight(50);
		((ListView)findViewById(R.id.tips_list)).addFooterView(footer,null,false);

		((ListView)findViewById(R.id.tips_list)).setCacheColorHint(Color.TRANSPARENT);
		
		// Profile mode hides the sort and company controls and loads the user's tips directly,
		// without going through selectCompanies.
		if (this.getIntent().getFlags() == FROM_PROFILE_FLAG){
			sortSelectedCompanies(null);
			findViewById(R.id.tips_bar_sort_btn).setVisibility(View.GONE);
			findViewById(R.id.tips_companies).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tips_bar_text)).setText(getResources().getString(R.string.my_tips));
			findViewById(R.id.tips_list).setPadding(0, 0, 0, 0);
		} else {
			selectCompanies(findViewById(R.id.tips_all_companies));
		}

	}

	@Override
	protected void onResume(){
		super.onResume();
		ToggleButton filterMyCompanies = (ToggleButton)findViewById(R.id.tips_my_companies);
		ToggleButton filterAllCompanies = (ToggleButton)findViewById(R.id.tips_all_companies);

		// After a logout the my-companies view cannot be shown, so its caches are dropped and the
		// filter falls back to all companies.
		if(!MibebexActivity.isSessionOpen(this) && filterMyCompanies.isChecked()){
			mProfileDatasByDate = null;
			mProfileDatasByName = null;
			selectCompanies(filterAllCompanies);
		} 
		// selectCompanies reloads the current filter, and eraseSearch then clears the search field
		// and calls sortSelectedCompanies again.
		if (mRefreshState) {
			if (filterAllCompanies.isChecked()){
				selectCompanies(filterAllCompanies);
			} else {
				selectCompanies(filterMyCompanies);
			}
			eraseSearch(null);
			mRefreshState = false;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A new tip counts only with RESULT_OK.
		if ( requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK){
			refreshData();
		}
		else if( requestCode == REQUEST_CODE_LIKE && resultCode > 0){
			refreshData();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean toReturn = false;
		// A non-null mListViewCache means a category's tips replaced the sorted list. Back
		// restores that list instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mListViewCache != null) {
			ListView listView = (ListView)findViewById(R.id.tips_list);
			switchViews(listView, mListViewCache);
			mListViewCache = null;
			toReturn = true;
		} else {
			toReturn = super.onKeyUp(keyCode, event);
		}
		return toReturn;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mibebex_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			refreshData();
			// onResume is called directly so the cleared caches are reloaded at once, without
			// waiting for a lifecycle event.
			onResume();
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}


	@Override
	public void  setData(JSONObject tips){
		// tips is either the fetched response or the empty JSONObject sent by
		// sortSelectedCompanies; in the second case the non-null caches below skip parsing, so the
		// empty object is never read. A null tips leaves the wait animation showing.
		if(tips != null){
			ListView listView = ((ListView)findViewById(R.id.tips_list));
			// Hide wait animation and display the list
			findViewById(R.id.tips_wait).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The profile response is parsed on every call because no cache is kept for it.
			if (this.getIntent().getFlags() == FROM_PROFILE_FLAG){
				ArrayList<HashMap<String,String>> data = setDataByUser(tips);
				if (data.isEmpty()){
					Toast.makeText(this, R.string.no_tip, Toast.LENGTH_SHORT).show();
				}
				setListView(BY_DATE, data);				
			}
			else {
				// Prepare data and listener and fill list
				ToggleButton filterAllCompanies = (ToggleButton)findViewById(R.id.tips_all_companies);
				ToggleButton sortButton = ((ToggleButton)findViewById(R.id.tips_bar_sort_btn));
				if (filterAllCompanies.isChecked()){
					// ALL COMPANIES
					if (!sortButton.isChecked()){
						// BY DATE
						if (mDatasByDate == null){
							mDatasByDate = setDataByDate(tips);
							mNames = getCompaniesNames(mDatasByDate);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
									R.layout.simplest_item, mNames);
							AutoCompleteTextView textView = 
									(AutoCompleteTextView)this.findViewById(R.id.tips_search_edit);
							textView.setAdapter(adapter);
						}
						setListView(BY_DATE, null);
					} else {
						// BY NAME
						if(mDatasByName == null){
							mDatasByName = setDataByName(tips);
							mDatasByName = sortCompaniesNames(mDatasByName);
						}
						setListView(BY_NAME, null);
					}
				} else {
					// MY COMPANIES
					if (!sortButton.isChecked()) {
						// BY DATE
						if (mProfileDatasByDate == null){
							mProfileDatasByDate = setDataByDate(tips);
						} 
						setListView(BY_DATE, mProfileDatasByDate);
					} else {
						// BY NAME
						if (mProfileDatasByName == null){
							mProfileDatasByName = sortProfileDatas(mProfileDatasByDate); 
						} 
						setListView(BY_NAME, mProfileDatasByName);
					}
					// The empty-result toast is based on the by-date profile data even when the
					// by-name view is shown.
					if (mProfileDatasByDate.isEmpty()){
						Toast.makeText(this, R.string.no_tip, Toast.LENGTH_SHORT).show();
					} 
				}
			}
		}
	}

	@Override
	public void setError(){
		// Hide wait animation and display an error message
		findViewById(R.id.tips_wait).setVisibility(View.GONE);
		findViewById(R.id.tips_error).setVisibility(View.VISIBLE);
		findViewById(R.id.tips_bar_sort_btn).setEnabled(false);
		findViewById(R.id.tips_my_companies).setEnabled(false);
		findViewById(R.id.tips_all_companies).setEnabled(false);
		findViewById(R.id.tips_search_edit).setEnabled(false);
		findViewById(R.id.tips_list).setEnabled(true);
	}



	/************************************************************************/
	/******************************** LISTENERS *****************************/
	/************************************************************************/

	// Fill the list according to selected option
	public void selectCompanies(View view){
		// Makes the two filter ToggleButtons act as a radio pair. A tapped ToggleButton has
		// already flipped its own state when this handler runs, so each branch sets both buttons
		// and their CheckedTextView labels explicitly before reloading. The all-companies branches
		// are identical.
		if(view.getId() == R.id.tips_all_companies){
			// ALL COMPANY CLICKED : act as a radio
			ToggleButton allCompanies = (ToggleButton)findViewById(R.id.tips_all_companies);
			ToggleButton myCompanies = (ToggleButton)findViewById(R.id.tips_my_companies);
			if (!allCompanies.isChecked()){
				myCompanies.setChecked(false);
				allCompanies.setChecked(true);
				((CheckedTextView)findViewById(R.id.tips_my_companies_text)).setChecked(false);
				((CheckedTextView)findViewById(R.id.tips_all_companies_text)).setChecked(true);
				sortSelectedCompanies(view);
			}
			else {
				allCompanies.setChecked(true);
				myCompanies.setChecked(false);
				((CheckedTextView)findViewById(R.id.tips_all_companies_text)).setChecked(true);
				((CheckedTextView)findViewById(R.id.tips_my_companies_text)).setChecked(false);
				sortSelectedCompanies(view);
			}
		}
		else {
			// MY COMPANIES CLICKED
			ToggleButton myCompanies = (ToggleButton)findViewById(R.id.tips_my_companies);
			ToggleButton allCompanies = (ToggleButton)findViewById(R.id.tips_all_companies);
			// This branch is reached when the already-selected my-companies button is tapped and
			// unchecks itself; it is re-checked and the view reloads without a session check.
			if(!myCompanies.isChecked()){
				allCompanies.setChecked(false);
				myCompanies.setChecked(true);
				((CheckedTextView)findViewById(R.id.tips_my_companies_text)).setChecked(true);
				((CheckedTextView)findViewById(R.id.tips_all_companies_text)).setChecked(false);
				sortSelectedCompanies(view);
			}
			else {
				myCompanies.setChecked(true);
				allCompanies.setChecked(false);
				((CheckedTextView)findViewById(R.id.tips_my_companies_text)).setChecked(true);
				((CheckedTextView)findViewById(R.id.tips_all_companies_text)).setChecked(false);
				// Display only if user is connected 
				if (MibebexActivity.isSessionOpen(this)){
					if (mProfileDatasByDate == null){
						((ToggleButton)findViewById(R.id.tips_bar_sort_btn)).setChecked(false);
					}
					sortSelectedCompanies(view);
				} else {
					allCompanies.setChecked(true);
					myCompanies.setChecked(false);
					((CheckedTextView)findViewById(R.id.tips_my_companies_text)).setChecked(false);
					((CheckedTextView)findViewById(R.id.tips_all_companies_text)).setChecked(true);
					ConnectDialog connectDialog = new ConnectDialog(this);
					connectDialog.show();
				}
			}
		}
	}

	// Retrieve data
	public void sortSelectedCompanies(View view){
		// The wait animation stays visible until setData or setError hides it.
		findViewById(R.id.tips_wait).setVisibility(View.VISIBLE);
		findViewById(R.id.tips_list).setVisibility(View.GONE);
		GetJsonDataTask task = new GetJsonDataTask(this);
		SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		String valurl;
		
		// A missing session preference yields an empty session parameter rather than skipping the
		// request.
		if (this.getIntent().getFlags() == FROM_PROFILE_FLAG){
			valurl = this.getResources().getString(R.string.mibebex_api) + "getTips.php"
					+ "?" + "session=" + settings.getString("session", "");
			Log.d("URL Tips", valurl);
			task.execute(valurl);
		}
		else {
			ToggleButton filterAllCompanies = (ToggleButton)findViewById(R.id.tips_all_companies);
			ToggleButton sortButton = (ToggleButton)findViewById(R.id.tips_bar_sort_btn);
			if (filterAllCompanies.isChecked()){
				if(sortButton.isChecked()){
					//Sort by name and search in all companies
					if (mDatasByName == null){
						String session = settings.getString("session", "");
						String lang = Locale.getDefault().getLanguage();
						String region = Locale.getDefault().getCountry();
						valurl = this.getString(R.string.mibebex_api) + "tips.php" + "?" + "mycompany=no&"
								+ "region=" + region + "&" + "lang=" + lang + "&" + "like_user=" + session;
						Log.d("URL Tips", valurl);
						task.execute(valurl);
					} else {
						// The cache already holds the data, so an empty object is enough for
						// setData to redraw from it.
						setData(new JSONObject());
					}
				} else{
					// Sort by date and search in all companies
					if (mDatasByDate == null){
						String session = settings.getString("session", "");
						String lang = Locale.getDefault().getLanguage();
						String region = Locale.getDefault().getCountry();
						valurl = this.getString(R.string.mibebex_api) + "latesttips.php" + "?" + "mycompany=no&" 
								+ "sort=date&" + "region=" + region + "&" + "lang=" + lang + "&" + "like_user=" + session;
						Log.d("URL Tips", valurl);
						task.execute(valurl);
					} else {
						setData(new JSONObject());
					}
				}
			}
			else {
				// If sort by name selected
				if(sortButton.isChecked()){
					setData(new JSONObject());
				} else {
					if(mProfileDatasByDate == null){
						// Sort by date and search in my companies
						String session = settings.getString("session", "");
						String lang = Locale.getDefault().getLanguage();
						String region = Locale.getDefault().getCountry();
						// The my-companies request sends the session twice, once as like_user and
						// once as session.
						valurl = this.getString(R.string.mibebex_api) + "latesttips.php" + "?" + "mycompany=yes&" 
								+ "sort=date&" + "like_user=" + session + "&" + "region=" + region + "&" + "lang=" + lang + "&"
								+ "session=" + session;
						Log.d("URL Tips", valurl);
						task.execute(valurl);
					} else {
						setData(new JSONObject());
					}
				}
			}
		}
	}

	// Erase previous search
	public void eraseSearch(View view){
		findViewById(R.id.tips_search_cancel).setVisibility(View.GONE);
		((EditText)findViewById(R.id.tips_search_edit)).setText("");
		// Clearing the search always reloads the current filter, redrawing the unfiltered list
		// from the cache or the network.
		sortSelectedCompanies(null);
	}

	public void createTip(View view){
		if (MibebexActivity.isSessionOpen(this)) {
			Intent intent = new Intent(this, NewTipActivity.class);
			startActivityForResult(intent,REQUEST_CODE_ADD);
		} else {
			ConnectDialog alert = new ConnectDialog(this);
			alert.show();	
		}
	}


	/************************************************************************/
	/****************************** UTILITY METHODS *************************/
	/************************************************************************/

	// Observer pattern implementation
	// When connection has succeeded, update results
	@Override
	public void onNewConnection() {
		refreshData();
	}


	@Override
	public void disableViews(){
		// Only clickability changes here; the list stays clickable in both this method and
		// enableViews.
		findViewById(R.id.tips_bar_sort_btn).setClickable(false);
		findViewById(R.id.tips_my_companies).setClickable(false);
		findViewById(R.id.tips_all_companies).setClickable(false);
		findViewById(R.id.tips_search_edit).setClickable(false);
		findViewById(R.id.tips_list).setClickable(true);
	}

	@Override
	public void enableViews(){
		findViewById(R.id.tips_bar_sort_btn).setClickable(true);
		findViewById(R.id.tips_my_companies).setClickable(true);
		findViewById(R.id.tips_all_companies).setClickable(true);
		findViewById(R.id.tips_search_edit).setClickable(true);
		findViewById(R.id.tips_list).setClickable(true);
	}
	
	private ArrayList<HashMap<String,String>> setDataByDate(JSONObject tips){
		ArrayList<HashMap<String,String>> toReturn = new ArrayList<HashMap<String,String>>();
		try {
			// The response is expected as an "elements" array whose first object holds the tips,
			// keyed by number from "1".
			JSONObject elements = tips.getJSONArray("elements").getJSONObject(0);
			HashMap<String,String> listElem;
			JsonParser parser = new JsonParser();
			// Tips are keyed "1".."n"
			for (int i=1 ; i<=elements.length() ; i++){

				// With three keys this reads "1", "2" and "3". Any exception ends the loop, and
				// the tips parsed before it are still returned.
				listElem = parser.parseTips(elements.getJSONObject(Integer.toString(i)));
				toReturn.add(listElem);
			}
		} catch (Exception e) {
			Log.e(this.getString(R.string.log_tag),("unable to retrieve tip, caused by:\n"+e.toString()));
		}
		return toReturn;
	}

	private ArrayList<TipsSetByCompany> setDataByName(JSONObject tips){
		ArrayList<TipsSetByCompany> toReturn = new ArrayList<TipsSetByCompany>();
		try {
			// "elements" is an object keyed by company name; each company is an object keyed by
			// category name, and each category has a "tips" object keyed from "0", unlike the
			// by-date format, which starts at "1".
			JSONObject companies = tips.getJSONObject("elements");
			JSONArray stringArray = companies.names();
			JsonParser parser = new JsonParser();
			
			for(int i=0; i<stringArray.length(); i++){
				String name = stringArray.getString(i);
				JSONObject comp = companies.getJSONObject(name);
				TipsSetByCompany elem = new TipsSetByCompany(name);
				JSONArray categoriesName = comp.names();
				for( int j=0; j<comp.length(); j++){
					JSONObject cat = comp.getJSONObject(categoriesName.getString(j));
					ArrayList<HashMap<String, String>> tipsSet = new ArrayList<HashMap<String,String>>();
					// For a category whose tips object has two keys, this reads "0" and "1".
					for( int k=0; k<cat.getJSONObject("tips").length(); k++ ){
						HashMap<String, String> listElem = 
								parser.parseTips(cat.getJSONObject("tips").
										getJSONObject(Integer.toString(k)));
						tipsSet.add(listElem);
					}
					elem.addCategoryTips(categoriesName.getString(j), tipsSet);
				}
				// A company is added only after all its categories have parsed, so an exception
				// drops the company being built and keeps the earlier ones.
				toReturn.add(elem);
			}
			
		} catch (Exception e) {
			// Any exception is logged and the companies completed so far are returned.
			Log.e(this.getString(R.string.log_tag),("unable to retrieve tip, caused by:\n"+e.toString()));
		}
		return toReturn;
	}

	private ArrayList<HashMap<String,String>> setDataByUser(JSONObject tips){
		ArrayList<HashMap<String,String>> toReturn = new ArrayList<HashMap<String,String>>();
		JsonParser parser = new JsonParser();
		try {
			// The profile response is a plain array of tips; only JSONException is caught here.
			JSONArray array = tips.getJSONArray("elements");
			for(int i=0; i<array.length(); i++){
				toReturn.add(parser.parseTips(array.getJSONObject(i)));
			}
		} catch (JSONException e){
			Log.e(this.getString(R.string.log_tag),("unable to retrieve job, caused by:\n"+e.toString()));
		}
		return toReturn;
	}
	
	private void setListView(int state, Object datas){
		
		// Any new list replaces a category view, so Back must no longer restore an old list.
		mListViewCache = null;
		
		ListView listView = ((ListView)findViewById(R.id.tips_list));
		switch(state){
		case BY_DATE:{
			ArrayList<HashMap<String,String>> listData;
			
			// A null datas argument means the all-companies cache; otherwise the caller's list is
			// shown, for example a search selection or profile data.
			if(datas == null) {
				listData = mDatasByDate;
			} else {
				listData = (ArrayList<HashMap<String, String>>)datas ;
			}
			listView.setAdapter(new MibebexListAdapter(getWindow(), listData, MibebexListAdapter.TIPS_TYPE));
			listView.setOnItemClickListener(new TipsListener(listData));
			listView.setFastScrollEnabled(false);
			break;
		}
		case BY_NAME:{
			ArrayList<TipsSetByCompany> listData;
			if( datas == null){
				listData = mDatasByName;
			} else {
				listData = (ArrayList<TipsSetByCompany>) datas;
			}
			// The company sets are flattened into rows: a map holding only "separator" with the
			// company name, followed by one toHash row per category. A company with two categories
			// gives three rows.
			ArrayList<HashMap<String, String>> convertedDataByName = new ArrayList<HashMap<String, String>>();
			for (TipsSetByCompany elem : listData){
				HashMap<String,String> separator = new HashMap<String, String>();
				separator.put("separator", elem.getName());
				convertedDataByName.add(separator);
				for( int k=0; k<elem.getCategoriesCount(); k++){
					convertedDataByName.add(elem.toHash(k)); 
				}
			}
			
			// The click listener receives the company sets, not the flattened rows, because
			// CategoriesListener looks the company up by the row tag instead of the position.
			listView.setAdapter(new MibebexSortedListAdapter(getWindow(), convertedDataByName, MibebexSortedListAdapter.TIPS_TYPE));
			listView.setOnItemClickListener(new CategoriesListener(listData));
			// Fast scroll is turned on only for the grouped by-name list.
			listView.setFastScrollEnabled(true);
			break;
		}
		default:{
			Log.d("Mibebex", "listView setting problem");
		}
		}

		// The search listener is set again on every redraw; each call replaces the previous one.
		AutoCompleteTextView textView = (AutoCompleteTextView)this.findViewById(R.id.tips_search_edit);
		textView.setOnEditorActionListener(new SearchListener());
	}
	
	/**
	 * Groups by-date tips into company sets kept in case-insensitive order, using each tip's
	 * "name" as the company and its "type" as the category.
	 */
	private ArrayList<TipsSetByCompany> sortProfileDatas(ArrayList<HashMap<String, String>> data){
		ArrayList<TipsSetByCompany> toReturn = new ArrayList<TipsSetByCompany>();

		for(int i=0; i<data.size(); i++){
			String type = data.get(i).get("name");
			int j = 0;
			// j stops at the first set whose lowercased name sorts after this one, so j-1 is the
			// last set that sorts at or before it.
			while( j < toReturn.size() && type.toLowerCase().compareTo(toReturn.get(j).getName().toLowerCase()) >=0 ){ j++; }
			// A name equal to entry 0 would have moved j past it, so the else branch is reached
			// only when j is at least 1. The equality check is case-sensitive: with sets ["acme",
			// "Zeta"], the name "Acme" stops at j=1, does not equal "acme", and becomes a new set
			// at index 1.
			if(toReturn.isEmpty() || !type.equals(toReturn.get(Math.max(0,j-1)).getName())){
				TipsSetByCompany newSet = new TipsSetByCompany(type);
				newSet.addCategoryTip(data.get(i).get("type"), data.get(i));
				toReturn.add(j,newSet);
			} else{
				// A tip for an existing company is added to that company's set, under the tip's
				// category.
				toReturn.get(j-1).addCategoryTip(data.get(i).get("type"), data.get(i));
			}
		}
		return toReturn;
	}

	/**
	 * Builds the sorted suggestion list for the search field by the same insertion as
	 * sortProfileDatas, keeping one entry for each run of identical names.
	 */
	private ArrayList<String> getCompaniesNames(ArrayList<HashMap<String,String>> data){
		ArrayList<String> toReturn = new ArrayList<String>();
		for(int i=0; i<data.size(); i++){
			String name = data.get(i).get("name");
			int j = 0;
			while( j < toReturn.size() && name.toLowerCase().compareTo(toReturn.get(j).toLowerCase()) >=0 ){ j++; }
			// A name is skipped only when it equals the entry just before its slot; names that
			// differ only in case are both kept.
			if(toReturn.isEmpty() || !name.equals(toReturn.get(Math.max(0,j-1)))){
				toReturn.add(j,name);
			} 
		}
		return toReturn;
	}

	/**
	 * Reorders company sets by case-insensitive name. A set whose name equals the entry just
	 * before its slot is dropped, not merged.
	 */
	private ArrayList<TipsSetByCompany> sortCompaniesNames(ArrayList<TipsSetByCompany> data){
		ArrayList<TipsSetByCompany> toReturn = new ArrayList<TipsSetByCompany>();
		for(int i=0; i<data.size(); i++){
			String name = data.get(i).getName();
			int j = 0;
			while( j < toReturn.size() && name.toLowerCase().compareTo(toReturn.get(j).getName().toLowerCase()) >=0 ){ j++; }
			if(toReturn.isEmpty() || !name.equals(toReturn.get(Math.max(0,j-1)).getName())){
				toReturn.add(j,data.get(i));
			} 
		}
		return toReturn;
	}



	/************************************************************************/
	/******************************** LISTENERS *****************************/
	/************************************************************************/


	public class SearchListener implements EditText.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// An empty search restores the full list through eraseSearch.
			String searchText = ((AutoCompleteTextView)v).getText().toString();
			if(searchText.equals("")){
				eraseSearch(null);
			}
			else {
				ToggleButton filterAllCompanies = (ToggleButton)findViewById(R.id.tips_all_companies);
				ToggleButton sortButton = (ToggleButton)findViewById(R.id.tips_bar_sort_btn);
				if (filterAllCompanies.isChecked()){
					if(sortButton.isChecked()){
						ArrayList<TipsSetByCompany> selection = new ArrayList<TipsSetByCompany>();
						// a list that a refresh cleared has nothing to search until it is loaded
						if (mDatasByName != null)
						for(TipsSetByCompany elem : mDatasByName){
							// The text is quoted so its characters are matched literally, and (?i)
							// makes the prefix match case-insensitive; "ac" matches "Acme" but not
							// "Big Acme".
							if(elem.getName().matches("(?i)"+Pattern.quote(searchText) + ".*")){
								selection.add(elem);
							}
						}
						// Only the filtered selection is passed on, so a category tap after a
						// search looks companies up in that selection.
						setListView(BY_NAME, selection);
					} else {
						ArrayList<HashMap<String,String>> selection = new ArrayList<HashMap<String,String>>();
						if (mDatasByDate != null)
						for( HashMap<String,String> elem : mDatasByDate){
							if (elem.get("name").matches("(?i)"+Pattern.quote(searchText) + ".*")){
								selection.add(elem);
							}
						}
						setListView(BY_DATE, selection);
					}
				} else {
					if(sortButton.isChecked()){
						ArrayList<TipsSetByCompany> selection = new ArrayList<TipsSetByCompany>();
						if (mProfileDatasByName != null)
						for(TipsSetByCompany elem : mProfileDatasByName){
							if(elem.getName().matches("(?i)"+Pattern.quote(searchText) + ".*")){
								selection.add(elem);
							}
						}
						setListView(BY_NAME, selection);
					} else {
						ArrayList<HashMap<String,String>> selection = new ArrayList<HashMap<String,String>>();
						if (mProfileDatasByDate != null)
						for( HashMap<String,String> elem : mProfileDatasByDate){
							if (elem.get("name").matches("(?i)"+Pattern.quote(searchText) + ".*")){
								selection.add(elem);
							}
						}
						setListView(BY_DATE, selection);

					}
				}
				findViewById(R.id.tips_search_cancel).setVisibility(View.VISIBLE);
			} 
			// Returning false lets the default editor action handling still run.
			return false;
		}

	}
	/**
	 * Opens the tips of one company category in a list that temporarily replaces the sorted list.
	 */
	public class CategoriesListener implements AdapterView.OnItemClickListener{
		ArrayList<TipsSetByCompany> mData;

		public CategoriesListener(ArrayList<TipsSetByCompany> data){
			mData = data;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The category title is read from the row's second child and the company from the row
			// tag. This ties the listener to the layout built by MibebexSortedListAdapter.
			CharSequence categoryName = ((TextView)(((RelativeLayout)view).getChildAt(1))).getText();
			CharSequence companyName = (CharSequence)(view.getTag());
			TipsSetByCompany company = null;
			// The loop stops at the first company whose name equals the row tag.
			for(int i=0; i<mData.size(); i++){
				company = mData.get(i);
				if(companyName.equals(company.getName())) {
					break;
				}
			}
			ListView previousListView = ((ListView)findViewById(R.id.tips_list));
			// The new list takes the old list's id and layout params, so later
			// findViewById(R.id.tips_list) calls, including the one in onKeyUp, find the
			// replacement.
			ListView newListView = new ListView(TipsActivity.this);
			newListView.setId(previousListView.getId());
			newListView.setLayoutParams(previousListView.getLayoutParams());
			switchViews(previousListView, newListView);
			// The old list is kept as the view to restore on back in onKeyUp.
			mListViewCache = previousListView;
			// The category title read from the row is the key passed to getCategoryTips.
			ArrayList<HashMap<String,String>> tips = company.getCategoryTips((String)categoryName);
			newListView.setAdapter(new MibebexListAdapter(getWindow(), tips, MibebexListAdapter.TIPS_TYPE));
			newListView.setOnItemClickListener(new TipsListener(tips));
			newListView.setFastScrollEnabled(false);
		}
	}

	/**
	 * Opens TipDetailActivity for the tapped tip, copying its fields into intent extras.
	 */
	public class TipsListener implements AdapterView.OnItemClickListener{

		ArrayList<HashMap<String, String>> mTips;


		public TipsListener(ArrayList<HashMap<String, String>> tips){
			this.mTips = tips;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions map directly to mTips because the footer row cannot be selected.
			HashMap<String,String> data = mTips.get(position);
			Intent intent = new Intent(TipsActivity.this,TipDetailActivity.class);
			intent.putExtra("id_tip", data.get("id_tip"));
			intent.putExtra("date", data.get("date_created"));
			intent.putExtra("company", data.get("name"));
			intent.putExtra("tips_username", data.get("username"));
			intent.putExtra("title", data.get("type"));
			intent.putExtra("description", data.get("description"));
			intent.putExtra("LikeCount", data.get("LikeCount"));
			intent.putExtra("UnLikeCount", data.get("UnLikeCount"));
			intent.putExtra("image_url",data.get("image_url"));
			intent.putExtra("usermail", data.get("email"));
			intent.putExtra("like", data.get("Like"));
			intent.putExtra("dislike", data.get("UnLike"));
			intent.putExtra("userId", data.get("id_user"));
			startActivityForResult(intent, REQUEST_CODE_LIKE);
		}

	}

	/**
	 * The old view must have a ViewGroup parent.
	 */
	private void switchViews(View oldView, View newView){
		ViewGroup parentView = (ViewGroup) oldView.getParent();
		// The new view takes the old one's place among the children.
		int index = parentView.indexOfChild(oldView);
		// The index is read before removal so the new view is inserted at the old view's position.
		parentView.removeView(oldView);
		parentView.addView(newView, index);
	}
	
	/**
	 * Clears all four caches, so the next sortSelectedCompanies call fetches again for whichever
	 * filter is shown.
	 */
	private void refreshData(){
		mDatasByDate = null;
		mDatasByName = null;
		mProfileDatasByDate = null;
		mProfileDatasByName = null;
		// No reload happens here; onResume checks this flag and reloads.
		mRefreshState = true;
	}

}
