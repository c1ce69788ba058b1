package fr.elnobex.mibebex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibebex.main.R;

import fr.elnobex.mibebex.AlphabetCompaniesSet;
import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.JsonParser;
import fr.elnobex.mibebex.NewConnectionObserver;
import fr.elnobex.mibebex.adapter.MibebexListAdapter;
import fr.elnobex.mibebex.adapter.MibebexSortedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

public class CompaniesActivity extends AbstractMibebexActivity implements NewConnectionObserver {
	
	private static final int JOB = 1;
	private static final int MANAGEMENT = 2;
	private static final int COMPANY = 3;
	private static final int COLLEAGUES = 4;
	private static final int GENERAL = 0;
	
	private static final int ALL_COMPANIES_RATE= 0;
	private static final int ALL_COMPANIES_NAME = 1;
	private static final int MY_COMPANIES = 2;
	
	private boolean mRefreshState = false;
	
	private ArrayList<String> mNames = null;
	private ArrayList<HashMap<String, String>> mDatasByRate = null;
	private ArrayList<AlphabetCompaniesSet> mDatasByName = null;
	private ArrayList<HashMap<String, String>> mDatasFromProfile = null;
	
	private MibebexListAdapter mAdapter = null;
	private MibebexSortedListAdapter mSortedAdapter = null;
	private CompaniesListener mListener = null;
	
	public static final int REQUEST_CODE_ADD = 59;
	
	ToggleButton filterAllCompanies;
	ToggleButton filterMyCompanies;
	ProgressBar companies_wait;
	ListView listView;
	RelativeLayout listlayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.companies);
		
		filterMyCompanies = (ToggleButton) findViewById(R.id.companies_my_companies);
		filterAllCompanies = (ToggleButton) findViewById(R.id.companies_all_companies);
		listView = (ListView) findViewById(R.id.companies_list);
		companies_wait = (ProgressBar) findViewById(R.id.companies_wait1);
		listlayout = (RelativeLayout) findViewById(R.id.listlayout);
		
		ConnectDialog connection_dialog = new ConnectDialog(this);
		connection_dialog.registerNewConnectionObserver(this);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.companies);
		
		// Get the LayoutInflater in order to get the correct view from my_companies_part xml file
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.companies_my_companies_part, layout);
		
		// Define the dimensions and position of the part view and set it
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.companies_categories);
		findViewById(R.id.part).setLayoutParams(params);
		
		// Add footers
		View footer = new View(this);
		footer.setMinimumHeight(50);
		((ListView) findViewById(R.id.companies_list)).addFooterView(footer, null, false);
		
		((ListView) findViewById(R.id.companies_list)).setCacheColorHint(Color.TRANSPARENT);
		
		selectCompanies(findViewById(R.id.companies_all_companies));
		
		// Setting the ViewFlow
		setViewFlow();
		
	}
	
    @Override
    protected void onResume() {    	
    	super.onResume();
    	
    	// Logging out while "my companies" is shown would leave stale favourites, so the cache is
    	// dropped and the view falls back to all companies.
    	if( !MibebexActivity.isSessionOpen(this) && filterMyCompanies.isChecked() ) {
    		mDatasFromProfile = null;
    		selectCompanies(filterAllCompanies);
    	}
    	// Set by refreshData and onNewConnection; the reload is deferred to here so it runs once
    	// the activity is visible again.
    	if( mRefreshState )
    	{
	    	if( filterAllCompanies.isChecked() )
	    		selectCompanies(filterAllCompanies);
	    	else
	    		selectCompanies(filterMyCompanies);
	    	mRefreshState = false;
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the request to refresh is sent
		if( requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK )
			refreshData();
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
			// Clears the caches before reselecting, so the all-companies path below issues a fresh
			// request instead of reusing stale data.
			refreshData();
			listlayout.setVisibility(View.GONE);
			companies_wait.setVisibility(View.VISIBLE);
			if( filterMyCompanies.isChecked() )
				selectCompanies(findViewById(R.id.companies_my_companies));
			else
				selectCompanies(findViewById(R.id.companies_all_companies));
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
	
	@Override
	public void setData(JSONObject companies) {
		
		if ( companies != null ) {
			findViewById(R.id.companies_wait1).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listlayout.setVisibility(View.VISIBLE);
			ToggleButton sort_btn = (ToggleButton) findViewById(R.id.companies_bar_sort_btn);
			
			if ( filterAllCompanies.isChecked() ) {
				/***********************************************
				 * Showing all companies with rating selected
				 ***********************************************/
				if( !sort_btn.isChecked() ) {
					
					// Data is fetched and parsed once; later calls reuse the cached list and its
					// search suggestions until refreshData clears it.
					if ( mDatasByRate == null ) {
						mDatasByRate = setDatabyRating(companies);
						
						// Setting the AutoCompleteTextView
						mNames = getCompaniesNames(mDatasByRate);
						ArrayAdapter<String> name_search_adapt = new ArrayAdapter<String>(this,	R.layout.simplest_item, mNames);
						AutoCompleteTextView texte = (AutoCompleteTextView) findViewById(R.id.companies_search_edit);
						
						texte.setAdapter(name_search_adapt);
					}
					
					setListView(ALL_COMPANIES_RATE, null);
				}
				/******************************************
				 * Showing all companies by alpha order
				 ******************************************/
				else {
					
					// The name grouping is derived from the rate list, read from the reply when a
					// refresh cleared it.
					if( mDatasByRate == null )
						mDatasByRate = setDatabyRating(companies);
					if( mDatasByName == null )
						mDatasByName = setDataByName(mDatasByRate);

					setListView(ALL_COMPANIES_NAME, null);				

				}
			}
			/******************************************
			 * Showing my companies
			 ******************************************/
			else {
				// Rebuilt on each call so favourites changed in preferences are picked up; they
				// resolve against the rate list, read from the reply when a refresh cleared it.
				if( mDatasByRate == null )
					mDatasByRate = setDatabyRating(companies);
				setDatasFromProfile();
				
				if(mDatasFromProfile.isEmpty())
					Toast.makeText(this, R.string.no_company, Toast.LENGTH_SHORT).show();
				
				setListView(MY_COMPANIES, null);
			}
		}
	}

	@Override
	public void setError() {
		findViewById(R.id.companies_wait1).setVisibility(View.GONE);
		findViewById(R.id.companies_error).setVisibility(View.VISIBLE);
		findViewById(R.id.companies_bar_sort_btn).setEnabled(false);
		findViewById(R.id.companies_my_companies).setEnabled(false);
		findViewById(R.id.companies_all_companies).setEnabled(false);
		findViewById(R.id.companies_search_edit).setEnabled(false);
		findViewById(R.id.companies_list).setEnabled(true);
	}
	
	// **************************************************************
	// *************************************
	// CALLED BY other methods or pushed button
	// *************************************
	// **************************************************************
	
	public void selectCompanies(View v) {
		/****************
		 * All companies
		 ****************/
		if( v.getId() == R.id.companies_all_companies ) {
			ToggleButton active_btn = (ToggleButton) findViewById(R.id.companies_all_companies);
			ToggleButton desactive_btn = (ToggleButton) findViewById(R.id.companies_my_companies);
			if( !active_btn.isChecked() ) {
				desactive_btn.setChecked(false);
				active_btn.setChecked(true);
				((CheckedTextView) findViewById(R.id.companies_my_companies_text)).setChecked(false);
				((CheckedTextView) findViewById(R.id.companies_all_companies_text)).setChecked(true);
				sortSelectedCompanies(v);
				hideWidgets(true);
				switchSelector(true);
			} else {
				active_btn.setChecked(true);
				desactive_btn.setChecked(false);
				((CheckedTextView) findViewById(R.id.companies_all_companies_text)).setChecked(true);
				((CheckedTextView) findViewById(R.id.companies_my_companies_text)).setChecked(false);
				sortSelectedCompanies(v);
				hideWidgets(true);
				switchSelector(true);
			}
		} 
		/****************
		 * My companies
		 ****************/
		else {
			ToggleButton active_btn = (ToggleButton) findViewById(R.id.companies_my_companies);
			ToggleButton desactive_btn = (ToggleButton) findViewById(R.id.companies_all_companies);
			if( !active_btn.isChecked() ) {
				desactive_btn.setChecked(false);
				active_btn.setChecked(true);
				((CheckedTextView) findViewById(R.id.companies_my_companies_text)).setChecked(true);
				((CheckedTextView) findViewById(R.id.companies_all_companies_text)).setChecked(false);
				sortSelectedCompanies(v);
				hideWidgets(false);
				switchSelector(false);
			} else {
				active_btn.setChecked(true);
				desactive_btn.setChecked(false);
				((CheckedTextView) findViewById(R.id.companies_my_companies_text)).setChecked(true);
				((CheckedTextView) findViewById(R.id.companies_all_companies_text)).setChecked(false);
				if( MibebexActivity.isSessionOpen(this) ) {
					sortSelectedCompanies(v);
					hideWidgets(false);
					switchSelector(false);
				} else {
					desactive_btn.setChecked(true);
					active_btn.setChecked(false);
					((CheckedTextView) findViewById(R.id.companies_my_companies_text)).setChecked(false);
					((CheckedTextView) findViewById(R.id.companies_all_companies_text)).setChecked(true);

					ConnectDialog dialogue = new ConnectDialog(this); 
					dialogue.show();
				}
				
			}
		}
	}
	
	public void sortSelectedCompanies(View v) {
		// The listView and wheel are prepared
		findViewById(R.id.companies_list).setVisibility(View.GONE);
		findViewById(R.id.companies_wait1).setVisibility(View.VISIBLE);
		
		// get prefs
		GetJsonDataTask dataTask = new GetJsonDataTask(this);
		SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		
		ToggleButton sort_btn = (ToggleButton) findViewById(R.id.companies_bar_sort_btn);
		// Every view is built from the rate list, so it is fetched whenever it is missing.
		if ( filterAllCompanies.isChecked() || mDatasByRate == null ) {
			if( sort_btn.isChecked() && mDatasByRate != null ) {
				// Sorting by name needs no request; an empty object simply lets setData render
				// from the cached lists.
				setData(new JSONObject());
			} else {
				if (mDatasByRate == null) {
					// get Country
					String country = Locale.getDefault().getCountry();
					String lang = Locale.getDefault().getLanguage();
					
					String urlval = getString(R.string.mibebex_api) +
										"getCompany.php" +
										"?" +
										"mycompany=no&" +
										"region=" + country + "&" +
										"lang=" + lang;
					
					Log.d("Company Url", urlval);
					
					// The task reports back through setData or setError once the request finishes.
					dataTask.execute(urlval);
				} else {
					setData(new JSONObject());
				}
			}
		} else {
			setData(new JSONObject());
		}
	}
	
	public void eraseSearch(View v) {
		findViewById(R.id.companies_search_cancel).setVisibility(View.GONE);
		((EditText) findViewById(R.id.companies_search_edit)).setText("");
		
		sortSelectedCompanies(null);
	}
	
	public void newRank(View v) {
		if( MibebexActivity.isSessionOpen(this) ) {
			Intent intent = new Intent(this, NewRankActivity.class);
			ArrayList<String> fav_companies_names = new ArrayList<String>();
			ArrayList<String> fav_companies_ids = new ArrayList<String>();
			
			if( mDatasFromProfile == null )
				setDatasFromProfile();
			
			// The favourite names and ids are passed as two parallel lists, so index k in one
			// matches index k in the other.
			for (HashMap<String, String> elem : mDatasFromProfile) {
				fav_companies_names.add(elem.get("name"));
				fav_companies_ids.add(elem.get("id_company"));
			}
			
			intent.putStringArrayListExtra("fav_names", fav_companies_names);
			intent.putStringArrayListExtra("fav_ids", fav_companies_ids);
			startActivityForResult(intent, CompaniesActivity.REQUEST_CODE_ADD);
		} else {
			ConnectDialog dialogue = new ConnectDialog(this); 
			dialogue.show();
		}
	}
	
	@Override
	public void onNewConnection() {
		mDatasFromProfile = null;
		mRefreshState = true;
	}
	

	
	// **************************************************************
	// *************************************
	// Method and OVERRIDES to handle Tasks response
	// *************************************
	// **************************************************************
	private ArrayList<HashMap<String, String>> setDatabyRating(JSONObject companies) {

		ArrayList<HashMap<String, String>> toReturn = new ArrayList<HashMap<String, String>>();
		try {
			JSONObject tabCompaniesRaw = companies.getJSONObject("elements");
			JsonParser webParser = new JsonParser();
			
			// Elements are keyed "1", "2", ... up to the member count, so a missing or non-numeric
			// key throws and the whole parse falls through to the catch with whatever was
			// collected so far.
			for( int i = 1 ; i <= tabCompaniesRaw.length() ; i++ ) {
				HashMap<String, String> list_elem = webParser.parseCompany(tabCompaniesRaw.getJSONObject(Integer.toString(i)));
				
				toReturn.add(list_elem);
			}
			// On any parsing failure the partial list, possibly empty, is still returned, so
			// callers never receive null from this method.
			return toReturn;
		} catch (Exception e) {
			Log.e(getString(R.string.log_tag), "unable to retrieve company, caused by:\n"  + e.toString());
		}
		
		return toReturn;
	}
	
	/**
	 * Allows user to group companies by name
	 * 
	 * @param data list of all companies
	 * @return companies sorted by name
	 */
	@SuppressWarnings("boxing")
	private ArrayList<AlphabetCompaniesSet> setDataByName(ArrayList<HashMap<String, String>> data) {
		ArrayList<AlphabetCompaniesSet> toReturn = new ArrayList<AlphabetCompaniesSet>();
		
		// Add each company in the list to the good alphabetical group
		for( int i = 0 ; i < data.size() ; ++i ) {
			// The group key is the lower-cased first letter, so an empty name throws here; "Apple"
			// and "apple" both land in group 'a'.
			Character index = data.get(i).get("name").toLowerCase().charAt(0);
			int j;
			// Finds the table where to add the company
			for( j = 0 ; j < toReturn.size() && index.compareTo(Character.toLowerCase(toReturn.get(j).getCharIndex())) >= 0; ++j);
				
			// If the company is in the correct table
			if( !toReturn.isEmpty() && index.equals(toReturn.get(Math.max(0, j-1)).getCharIndex()) )
				toReturn.get(j-1).addCompany(data.get(i));
			// If there aren't any companies with this first letter
			else {
				AlphabetCompaniesSet new_set = new AlphabetCompaniesSet(index);
				new_set.addCompany(data.get(i));
				toReturn.add(j, new_set);
			}
			
		}
		
		return toReturn;
	}
	
	/**
	 * Map result in ListView with an adapter
	 * 
	 * @param mode tells whether we want to sort all companies by alphabetical order, either we order by rate
	 */
	@SuppressWarnings("unchecked")
	private void setListView(int mode, Object datas) {
		ListView liste = (ListView) findViewById(R.id.companies_list);
		
		// Switching between the different kinds of sorting
		switch( mode ) {
			
			case ALL_COMPANIES_RATE: {
				// get data for sort
				int selected_part = ((ViewFlow) findViewById(R.id.companies_categories)).getSelectedItemPosition();
				
				// order by category
				mDatasByRate = getListByCategory(selected_part, mDatasByRate);
				// Defining the data to show in the list
				ArrayList<HashMap<String, String>> liste_data;
				if( datas == null )
					liste_data = mDatasByRate;
				else
					liste_data = (ArrayList<HashMap<String, String>>) datas;
				
				if( mAdapter == null ) {
					mAdapter = new MibebexListAdapter(getWindow(), liste_data, MibebexListAdapter.COMPANIES_TYPE);
				} else {
					mAdapter.setData(selected_part, liste_data);
				}
				CompaniesListener listener = new CompaniesListener(liste_data);
				// The new click listener replaces the previous one as observer, so its list follows
				// the adapter whenever its data changes.
				if( mListener != null )
					mAdapter.unregisterDataSetObserver(mListener);
				mListener = listener;
				mAdapter.registerDataSetObserver(listener);
				liste.setAdapter(mAdapter);
				liste.setOnItemClickListener(listener);
				liste.setFastScrollEnabled(false);
			} break;
			
			case ALL_COMPANIES_NAME: {
				// Defining the data to show in the list
				ArrayList<AlphabetCompaniesSet> liste_data;
				if( datas == null )
					liste_data = mDatasByName;
				else
					liste_data = (ArrayList<AlphabetCompaniesSet>) datas;
				
				// Filling the array according to the sorted dataset given
				ArrayList<HashMap<String ,String>> list = new ArrayList<HashMap<String ,String>>();
				// Flattens groups into one list with a separator entry before each group, so list
				// positions match the adapter rows, headers included.
				for (AlphabetCompaniesSet elem : liste_data) {
					HashMap<String, String> separatorChar = new HashMap<String, String>();
					
					// Adding the alphabet separator
					separatorChar.put("separator", elem.getCharIndex().toString().toUpperCase());
					list.add(separatorChar);
					
					// Adding all companies for said separator
					for (int k = 0; k < elem.getCompaniesCount(); ++k) {
						list.add(elem.toHash(k));
					}
				}
				
				if( mSortedAdapter == null ) {
					mSortedAdapter = new MibebexSortedListAdapter(getWindow(), list, MibebexSortedListAdapter.COMPANIES_TYPE);
				} else {
					int selected_part = ((ViewFlow) findViewById(R.id.companies_categories)).getSelectedItemPosition();
					mSortedAdapter.setData(selected_part, list);
				}
				liste.setAdapter(mSortedAdapter);
				liste.setOnItemClickListener(new CompaniesListener(list));
				liste.setFastScrollEnabled(true);

			} break;
			
			case MY_COMPANIES: {
				// get data for sort
				ArrayList<HashMap<String, String>> liste_data;
				
				if( datas == null )
					liste_data = mDatasFromProfile;
				else
					liste_data = (ArrayList<HashMap<String, String>>) datas;
				
				// views to fill
				View part1 = findViewById(R.id.part_1);
				View part2 = findViewById(R.id.part_2);
				View part3 = findViewById(R.id.part_3);
				int category = ((ViewFlow) findViewById(R.id.companies_categories)).getSelectedItemPosition();
				
				// if company expressed
				if( mDatasFromProfile.size() > 0) {
					part1.setVisibility(View.VISIBLE);
					
					HashMap<String, String> fromProfile = mDatasFromProfile.get(0);
					
					TextView proximity_info = (TextView) findViewById(R.id.part_1_title);
					TextView comment_info = (TextView) findViewById(R.id.part_1_content);
					ImageView smiley = (ImageView) findViewById(R.id.part_1_thumbnail);
					ProgressBar progress = (ProgressBar) findViewById(R.id.part_1_progress);
					
					setRanking(category, fromProfile, smiley, proximity_info, comment_info, progress);
					
					// if there is a second company
					if( mDatasFromProfile.size() > 1) {
						part2.setVisibility(View.VISIBLE);
						
						HashMap<String, String> fromProfile2 = mDatasFromProfile.get(1);
						
						proximity_info = (TextView) findViewById(R.id.part_2_title);
						comment_info = (TextView) findViewById(R.id.part_2_content);
						smiley = (ImageView) findViewById(R.id.part_2_thumbnail);
						progress = (ProgressBar) findViewById(R.id.part_2_progress);
						
						setRanking(category, fromProfile2, smiley, proximity_info, comment_info, progress);
						// if there is a third company
						if( mDatasFromProfile.size() > 2) {
							part3.setVisibility(View.VISIBLE);
							
							HashMap<String, String> fromProfile3 = mDatasFromProfile.get(2);
							
							proximity_info = (TextView) findViewById(R.id.part_3_title);
							comment_info = (TextView) findViewById(R.id.part_3_content);
							smiley = (ImageView) findViewById(R.id.part_3_thumbnail);
							progress = (ProgressBar) findViewById(R.id.part_3_progress);
							
							setRanking(category, fromProfile3, smiley, proximity_info, comment_info, progress);
						} else
							part3.setVisibility(View.GONE);
					} else {
						part2.setVisibility(View.GONE);
						part3.setVisibility(View.GONE);
					}
				} else {
					part1.setVisibility(View.GONE);
					part2.setVisibility(View.GONE);
					part3.setVisibility(View.GONE);
				}
			} break;
			
			default: Log.d("Mibebex", "listView settings problem");
			break;
		}

		// Setting ontouch listener to the AutoCompleteTextView
		AutoCompleteTextView texte = (AutoCompleteTextView) findViewById(R.id.companies_search_edit);							
		texte.setOnEditorActionListener(new SearchListener());
	}
	
	/**
	 * Sorts the list of companies in function of the category given.
	 * 
	 * @param category Rank selected
	 * <p>
	 * Category can be:
	 * <ul>
	 * <li>GENERAL</li>
	 * <li>JOB</li>
	 * <li>MANAGEMENT</li>
	 * <li>COMPANY</li>
	 * <li>COLLEAGUES</li>
	 * </ul>
	 * 
	 * @param data The list of companies
	 * @return The sorted list
	 */
	private ArrayList<HashMap<String, String>> getListByCategory(int category, ArrayList<HashMap<String, String>> data) {

		ArrayList<HashMap<String, String>> toReturn = new ArrayList<HashMap<String, String>>();
		// Rate keys are "rate_avg" for GENERAL (0) and "rate_avg1" to "rate_avg4" for the other
		// categories, matching the category constants.
		String keyword = "rate_avg";
		
		if ( category != GENERAL ) 
			keyword += Integer.toString(category);
		
		// Insert each company in the list by decreasing rate
		for( HashMap<String, String> elem : data ) {
			// A missing or non-numeric rate for the chosen category throws NumberFormatException
			// here.
			float toTest = Float.parseFloat(elem.get(keyword));
			int j;
			
			// Finds the position where to insert the company
			for( j = 0 ; j < toReturn.size()
					&& toTest <= Float.parseFloat(toReturn.get(j).get(keyword)) ; ++j);
				
			toReturn.add(j, elem);
		}
		
		return toReturn;
	}
	
	/**
	 * Get complete listing of all companies names
	 * 
	 * @param data The list of companies
	 * @return Array of all companies names
	 */
	private ArrayList<String> getCompaniesNames(ArrayList<HashMap<String, String>> data) {
		ArrayList<String> toReturn = new ArrayList<String>();
		
		// Insert each company name in alphabetical order
		for( int i = 0 ; i < data.size() ; ++i ) {
			String toTest = data.get(i).get("name");
			int j;
			
			// Finds the position where to insert the name
			for( j = 0 ; j < toReturn.size()
					&& toTest.toLowerCase().compareTo(toReturn.get(j).toLowerCase()) >= 0 ; ++j);
				
			// Skips names already in the list
			if( toReturn.isEmpty() || !toTest.equals(toReturn.get(Math.max(0, j-1))) )
				toReturn.add(j, toTest);
		}
		
		return toReturn;
	}
	
	/**
	 * Find a company in the list by ID.
	 * 
	 * @param id The company's ID to look for
	 * @return The list element with this ID
	 */
	private HashMap<String, String> findCompanyById(String id) {
		if( mDatasByRate != null ) {
			HashMap<String, String> toReturn = null;
			
			// Look into the whole list for a company with the same ID
			for (HashMap<String, String> elem : mDatasByRate) {
				if( elem.get("id_company").equals(id) ) {
					toReturn = elem;
					break;
				}
			}
			
			// If unable to find company return null
			if( toReturn != null && toReturn.isEmpty() )
				toReturn = null;
			
			// Return the company
			return toReturn;
			
		} else {
			return null;
		}
	}
	
	/****
	 * Disappear top bar and search companies edit
	 * @param state telling widgets to hide or not
	 */
	private void hideWidgets(boolean state) {
		if ( state ) {
			findViewById(R.id.companies_bar_sort_btn).setClickable(true);
			findViewById(R.id.companies_search_edit).setFocusable(true);			
		} else {
			findViewById(R.id.companies_bar_sort_btn).setClickable(false);
			findViewById(R.id.companies_search_edit).setFocusable(false);
		}
	}
	
	/***************
	 *  Switch between my compagnies part and general compagnies list
	 * @param state telling if we want to show general compagnies list or my compagnies
	 */
	private void switchSelector(boolean state) {
		View liste = findViewById(R.id.companies_list);
		View part = findViewById(R.id.part);
		
		if( state ) {
			liste.setVisibility(View.VISIBLE);
			part.setVisibility(View.GONE);
		} else {
			liste.setVisibility(View.GONE);
			part.setVisibility(View.VISIBLE);
		}
		
	} 
	
	/**
	 * Setting of the rating/comment widgets according to the data given by
	 * the call.
	 * 
	 * @param category Category selected
	 * <p>
	 * Category can be:
	 * <ul>
	 * <li>GENERAL</li>
	 * <li>JOB</li>
	 * <li>MANAGEMENT</li>
	 * <li>COMPANY</li>
	 * <li>COLLEAGUES</li>
	 * </ul>
	 * 
	 * @param toSet Rating, category and comment info for the element
	 * @param smiley View to set
	 * @param info View to set
	 * @param fields View to set
	 * @param progress View to set
	 */
	private void setRanking(int category, HashMap<String, String> toSet, ImageView smiley, TextView info, TextView fields, ProgressBar progress) {
		// Band edges on the 0 to 5 scale; a rate exactly on an inner edge, such as 1.25, falls
		// into the lower band because the earlier branch is tested first.
		double levels[] = {0, 1.25, 2.5, 3.75, 5};
		// Getting data
		String nom = toSet.get("name");
		String rate;
		if( category == GENERAL )
			rate = toSet.get("rate_avg");
		else
			rate = toSet.get("rate_avg" + Integer.toString(category));
		
		// Determine displayed smiley ond comment
		String comment[];
		double rate_val = Double.parseDouble(rate);

		switch ( category ) {
			case GENERAL:		comment = getResources().getStringArray(R.array.comments_general); 		break;
			case JOB:			comment = getResources().getStringArray(R.array.comments_job); 			break;
			case MANAGEMENT:	comment = getResources().getStringArray(R.array.comments_management);	break;
			case COMPANY:		comment = getResources().getStringArray(R.array.comments_company);		break;
			case COLLEAGUES:	comment = getResources().getStringArray(R.array.comments_colleagues);	break;
			// Unknown categories get an empty array of four entries, so the comment[4] lookup
			// below would be out of range for them.
			default:		comment = new String[4];
		} 

		// Only an exact 0 reaches this branch; a negative or above-5 rate matches none of them and
		// leaves the smiley and comment unchanged.
		if ( rate_val == levels[0] ) {
			smiley.setImageDrawable(getResources().getDrawable(R.drawable.smile_3));
			fields.setText(comment[0]);
		}
		else if ( rate_val > levels[0] && rate_val <= levels[1] ) {
			smiley.setImageDrawable(getResources().getDrawable(R.drawable.smile_4));
			fields.setText(comment[4]);
		}
		else if ( rate_val >= levels[1] && rate_val <= levels[2] ) {
			smiley.setImageDrawable(getResources().getDrawable(R.drawable.smile_3));
			fields.setText(comment[3]);
		}
		else if ( rate_val >= levels[2] && rate_val <= levels[3] ) {
			smiley.setImageDrawable(getResources().getDrawable(R.drawable.smile_2));
			fields.setText(comment[2]);
		}
		else if ( rate_val >= levels[3] && rate_val <= levels[4] ) {
			smiley.setImageDrawable(getResources().getDrawable(R.drawable.smile_1));
			fields.setText(comment[1]);
		}
		
		// Avoiding string overflow
		if (nom.length() > 15)
			nom = TextUtils.substring(nom, 0, 10) + "...";
		// Keeps at most three characters of the rate text, e.g. "3.756" shows as "3.7" while the
		// bar below still uses the full value.
		if (rate.length() > 3)
			rate = rate.substring(0, 3);
		
		info.setText(nom + " - " + rate + "/5");
		// The bar value is the rate times 100, so it spans 0 to 500, e.g. 3.756 gives 376.
		progress.setProgress((int)Math.round(100*rate_val));
	}
	
	/**
	 * Set listView with the companies number expressed in the options from
	 * the user's profile.
	 * 
	 */
	private void setDatasFromProfile() {
		SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		String company1 = settings.getString("company_fav_1", "0");
		String company2 = settings.getString("company_fav_2", "0");
		String company3 = settings.getString("company_fav_3", "0");
		
		// Favourites resolve only against mDatasByRate, so while that list is null this always
		// yields an empty list.
		mDatasFromProfile = new ArrayList<HashMap<String,String>>(3);
		
		// if company expressed
		if( !company1.equals("0") ) {
			HashMap<String, String> toAdd = findCompanyById(company1);
			if( toAdd != null )
				mDatasFromProfile.add(toAdd);
		}
		
		// if there is a second company
		if( !company2.equals("0") ) {			
			HashMap<String, String> toAdd = findCompanyById(company2);
			if( toAdd != null )
				mDatasFromProfile.add(toAdd);
		}
		
		// if there is a third company
		if( !company3.equals("0") ) {			
			HashMap<String, String> toAdd = findCompanyById(company3);
			if( toAdd != null )
				mDatasFromProfile.add(toAdd);
		}
		
	}
	
	/**
	 * Initialize the viewFlow to switch between different kinds of rates to
	 * consider
	 */
	private void setViewFlow() {
		// Setting the adapter
		BaseAdapter view_adapter = new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				return convertView != null ? convertView : new View(CompaniesActivity.this);
			}
			public long getItemId(int position) {
				return position;
			}
			public Object getItem(int position) {
				return null;
			}
			public int getCount() {
				// Five pages, one per category, in the order GENERAL, JOB, MANAGEMENT, COMPANY,
				// COLLEAGUES, so the page index doubles as the category value.
				return 5;
			}
		};
		ViewFlow view = (ViewFlow) findViewById(R.id.companies_categories);
		view.setAdapter(view_adapter);
		view.setOnViewSwitchListener(new ViewFlowListener());
		
		// Setting the titles
		TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.companies_indicator);
		view = (ViewFlow) findViewById(R.id.companies_categories);
		indicator.setTitleProvider(new ViewFlowTitleProvider());
		view.setFlowIndicator(indicator);
	}
	
	/**
	 * Called in order to refresh the data.
	 */
	private void refreshData() {
		mDatasByRate = null;
		mDatasByName = null;
		mDatasFromProfile = null;
		mRefreshState = true;
	}
	
	@Override
	public void disableViews() {
		findViewById(R.id.companies_bar_sort_btn).setClickable(false);
		findViewById(R.id.companies_my_companies).setClickable(false);
		findViewById(R.id.companies_all_companies).setClickable(false);
		findViewById(R.id.companies_search_edit).setClickable(false);
		findViewById(R.id.companies_bar_rank).setClickable(false);
		findViewById(R.id.companies_list).setClickable(true);
	}

	@Override
	public void enableViews() {
		// A reply after an earlier failure clears the error state that setError left.
		findViewById(R.id.companies_error).setVisibility(View.GONE);
		findViewById(R.id.companies_bar_sort_btn).setEnabled(true);
		findViewById(R.id.companies_my_companies).setEnabled(true);
		findViewById(R.id.companies_all_companies).setEnabled(true);
		findViewById(R.id.companies_search_edit).setEnabled(true);
		findViewById(R.id.companies_bar_sort_btn).setClickable(true);
		findViewById(R.id.companies_my_companies).setClickable(true);
		findViewById(R.id.companies_all_companies).setClickable(true);
		findViewById(R.id.companies_search_edit).setClickable(true);
		findViewById(R.id.companies_bar_rank).setClickable(true);
		findViewById(R.id.companies_list).setClickable(true);
	}

	
	// **************************************************************
	// *************************************
	// Private tool class
	// *************************************
	// **************************************************************

	private class ViewFlowTitleProvider implements TitleProvider {
		private ArrayList<String> mCategories = new ArrayList<String>();
		
		public ViewFlowTitleProvider() {
			Resources res = getResources();
			
			mCategories.add(res.getString(R.string.general_category));
			mCategories.add(res.getString(R.string.job_category));
			mCategories.add(res.getString(R.string.management_category));
			mCategories.add(res.getString(R.string.company_category));
			mCategories.add(res.getString(R.string.colleagues_category));
		}
		public String getTitle(int position) {
			// Titles are added in category order, so position maps straight to the category name.
			return mCategories.get(position);
		}
	}
	
	/****************************
	 * Listener for the ViewFlow
	 ****************************/
	public class ViewFlowListener implements ViewFlow.ViewSwitchListener {

		@Override
		public void onSwitched(View view, int position) {
			
			ToggleButton filterAllCompanies = (ToggleButton) findViewById(R.id.companies_all_companies);
			ToggleButton sort_btn = (ToggleButton) findViewById(R.id.companies_bar_sort_btn);
			
			// If we are looking at all companies
			if ( filterAllCompanies.isChecked() ) {
				
				// If sorting by alphabetical order
				if ( sort_btn.isChecked() ) {
					// If mDatas isn't empty
					if( mDatasByName != null ) {
						
						// Filling the array according to the sorted dataset given
						ArrayList<HashMap<String ,String>> list = new ArrayList<HashMap<String ,String>>();
						for (AlphabetCompaniesSet elem : mDatasByName) {
							HashMap<String, String> separatorChar = new HashMap<String, String>();
							
							// Adding the alphabet separator
							separatorChar.put("separator", elem.getCharIndex().toString().toUpperCase());
							list.add(separatorChar);
							
							// Adding all companies for this separator
							for (int k = 0; k < elem.getCompaniesCount(); ++k) {
								list.add(elem.toHash(k));
							}
						}
						
						// Runs only after setListView has created the sorted adapter; the page
						// index is passed as the category.
						mSortedAdapter.setData(position, list);
					}

				} else {
					// If mDatas isn't empty
					if( mDatasByRate != null ) {
						// order by category
						mDatasByRate = getListByCategory(position, mDatasByRate);
						mAdapter.setData(position, mDatasByRate);
					}
				}
			} else
				// The part views are refilled with the newly selected category
				setListView(MY_COMPANIES, null);
				
				
		}
		
	}
	
	/*********************************************************
	 * Listener for the search field (onTouch)
	 *********************************************************/
	public class SearchListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Getting the input datas
			String charGroup = ((AutoCompleteTextView) v).getText().toString();
			
			if(charGroup.equals("")) {
				eraseSearch(null);
			} else {
				
				ToggleButton filterAllCompanies = (ToggleButton) findViewById(R.id.companies_all_companies);
				ToggleButton sort_btn = (ToggleButton) findViewById(R.id.companies_bar_sort_btn);
				
				// If looking at all companies, once they are loaded
				if ( filterAllCompanies.isChecked() && mDatasByRate != null ) {
					
					// If sorting by name
					if ( sort_btn.isChecked() ) {
						// Getting all eligible datasets
						ArrayList<AlphabetCompaniesSet> selection = new ArrayList<AlphabetCompaniesSet>();
						for (AlphabetCompaniesSet elem : mDatasByName) {
							// Getting the subset
							AlphabetCompaniesSet subset = null;
							for (HashMap<String, String> subelem : elem.getCompanies()) {
								// The typed text is quoted, so regex characters match literally;
								// this is a case-insensitive prefix match.
								if(subelem.get("name").matches("(?i)"+Pattern.quote(charGroup)+".*")) {
									if(subset == null)
										subset = new AlphabetCompaniesSet(elem.getCharIndex());
									subset.addCompany(subelem);
								}
							}
							if(subset != null)
								selection.add(subset);
						}
						
						setListView(ALL_COMPANIES_NAME, selection);
					} else {
						// Getting all eligible datasets
						ArrayList<HashMap<String, String>> selection = new ArrayList<HashMap<String,String>>();
						for (HashMap<String, String> elem : mDatasByRate) {
							if(elem.get("name").matches("(?i)"+Pattern.quote(charGroup)+".*"))
								selection.add(elem);
						}
						
						setListView(ALL_COMPANIES_RATE, selection);
					}
					
				}
				
				findViewById(R.id.companies_search_cancel).setVisibility(View.VISIBLE);
			}
			
			// Returning false leaves the default editor action handling in place.
			return false;
		}
		
	}
	
	/*********************************************************
	 * Listener for the list items
	 *********************************************************/
	public class CompaniesListener extends DataSetObserver implements AdapterView.OnItemClickListener {

		ArrayList<HashMap<String, String>> mCompanies;
		
		/**
		 * Standard Constructor
		 * 
		 * @param companies The list of companies
		 */
		@SuppressWarnings("boxing")
		public CompaniesListener(ArrayList<HashMap<String, String>> companies) {
			this.mCompanies = companies;
		}
		
		@Override
		public void onChanged() {
			super.onChanged();
			// Keeps click positions lined up with the adapter's current rows after a reorder or
			// filter.
			mCompanies = mAdapter.getData();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Showing the rating detail activity for clicked company
			HashMap<String, String> data = mCompanies.get(position);

			Intent infoActivity = new Intent(CompaniesActivity.this, RatingDetailActivity.class);
			
			// Every field of the clicked company is passed on as a string extra under its own key.
			Object[] keys = data.keySet().toArray();
			for( int k = 0 ; k < data.size() ; ++k )
				infoActivity.putExtra((String) keys[k], data.get(keys[k]));
			
			startActivity(infoActivity);
			
		}
	}
}
