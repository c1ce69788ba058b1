/*
 * Lets the user pick a company from a server-supplied list and returns the choice to the calling
 * activity as the result code, with the name in the "name" extra. onCreate requests the company
 * list, and setData sorts it into favorites (ids stored in the "Mibebex" preferences) and all
 * other companies. setListView rebuilds the sectioned list and the search box from those lists
 * whenever they change. SearchListener narrows the list by name prefix. AddCompanyActivity posts a
 * new company name and hands its new id back through onActivityResult, which forwards it to the
 * original caller.
 */
package fr.elnobex.mibebex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.adapter.ExtendedArrayAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChooseCompanyActivity extends AbstractMibebexActivity {
	/**
	 * Compared against the whole intent flags value, not a bit mask; when equal, setListView
	 * leaves out the favorites section.
	 */
	public static final int FROM_PROFILE_FLAG = 43;
	/**
	 * Upper bound on the favorite names shown, which matches the three company_fav_N preference
	 * keys read in setData.
	 */
	private final static int FAVORITE_COMPANIES_COUNT = 3;
	private final static int REQUEST_CODE_ADD = 150;
	/**
	 * Every non-favorite company as an {id, name} map, kept sorted case-insensitively by
	 * sortNames.
	 */
	private ArrayList<HashMap<String, String>> mAll = new ArrayList<HashMap<String, String>>();
	/**
	 * The subset currently shown under other companies, either mAll or a search result; item
	 * clicks resolve names against it.
	 */
	private ArrayList<HashMap<String, String>> mSelected = new ArrayList<HashMap<String, String>>();
	/**
	 * Static so AddCompanyActivity, a static nested class, can use the last list shown here as its
	 * autocomplete source.
	 */
	private static ArrayList<String> mNames;
	/**
	 * Favorite companies found in the server list, in the order the server returned them rather
	 * than the preference order.
	 */
	private ArrayList<HashMap<String, String>> mFavorite = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Runs when the search field's editor action fires, rebuilding the list from matches over mAll
	 * rather than over the previous result.
	 */
	public class SearchListener implements TextView.OnEditorActionListener {
		public boolean onEditorAction(TextView view, int action, KeyEvent event) {
			String search = ((AutoCompleteTextView) view).getText().toString();
			ArrayList<HashMap<String, String>> data;
			
			data = new ArrayList<HashMap<String, String>>();
			// Case-insensitive prefix match; Pattern.quote makes characters such as "." or "+" in
			// the query match literally. For example, "ab" matches "Abc Ltd" but not "Cab".
			for (HashMap<String, String> elem : mAll)
				if (elem.get("name").matches("(?i)" + Pattern.quote(search) + ".*"))
					data.add(elem);
			setListView(toStringArray(data));
			mSelected = data;
			findViewById(R.id.choose_company_search_cancel)
					.setVisibility(View.VISIBLE);
			// Returning false lets the view still run its default handling for the action.
			return false;
		}
	}
	
	/**
	 * A separate screen for submitting a new company name; its result code is the new company id,
	 * or -1 on duplicate or failure.
	 */
	public static class AddCompanyActivity extends AbstractMibebexActivity
	implements TextView.OnEditorActionListener{
		private ArrayList<String> mCompanies;
		private String mName;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.add_company);
			mCompanies = getIntent().getStringArrayListExtra("companies");
			AutoCompleteTextView view = (AutoCompleteTextView)findViewById(R.id.add_company_search);
			view.setOnEditorActionListener(this);
			// Relies on the outer activity having filled mNames before this screen opens.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simplest_item, mNames);
			view.setAdapter(adapter);
		}
		
		/**
		 * Handles the insertCompany response: "NO" as the first element gives the duplicate
		 * message, a numeric first element is taken as the new id, and any parse failure
		 * (including a null response) gives -1.
		 */
		@Override
		public void setData(JSONObject data) {
			int status;

			findViewById(R.id.add_company_wait).setVisibility(View.GONE);
			Intent intent = new Intent();
			try {
				if (data.getJSONArray("elements").get(0).toString().equals("NO")) {
					status = -1;
					Toast.makeText(this,
							getResources().getString(R.string.new_company_doublon),
							Toast.LENGTH_SHORT).show();
				} else {
					status = Integer.parseInt(data.getJSONArray("elements").getString(0));
					intent.putExtra("name", mName);
					Toast.makeText(this,
							getResources().getString(R.string.new_company_success),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				status = -1;
				Log.d("Mibebex", "cannot create company" + e.getMessage());
				Toast.makeText(this,
						getResources().getString(R.string.new_company_error),
						Toast.LENGTH_SHORT).show();
			}
			// The status becomes the result code that ChooseCompanyActivity.onActivityResult
			// inspects; the name extra is set only on success.
			setResult(status, intent);
			finish();
		}
		
		@Override
		public boolean onEditorAction(TextView view, int action, KeyEvent event) {
			endActivity();
			return false;
		}

		/**
		 * Submits and then hides the soft keyboard, using the search field's window token.
		 */
		public void add(View view) {
			endActivity();
			View validate = findViewById(R.id.add_company_search);
			InputMethodManager imm = (InputMethodManager) getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(validate.getWindowToken(), 0);
		}
		
		/**
		 * Does nothing for an empty name; otherwise shows the wait indicator and sends the
		 * request, whose response reaches setData.
		 */
		private void endActivity() {
			mName = ((AutoCompleteTextView)findViewById(R.id.add_company_search))
					.getText().toString();
			if (!mName.equals("")) {
				findViewById(R.id.add_company_wait).setVisibility(View.VISIBLE);
				GetJsonDataTask task = new GetJsonDataTask(this);
				SharedPreferences settings =
						getSharedPreferences("Mibebex", MODE_PRIVATE);
				String session = settings.getString("session", "");
				// The URL ends with "&name=" so the encoded name can be appended last; session is
				// read from preferences and sent as stored.
				String url = getResources().getString(R.string.mibebex_api)
						+ "insertCompany.php"
						+ "?session="
						+ session
						+ "&region="
						+ Locale.getDefault().getCountry()
						+ "&lang="
						+ Locale.getDefault().getLanguage()
						+ "&size=" // FIXME add size
						+ "&company="
						+ "&name=";
				try {
					// URL-encoding keeps spaces and "&" in the name from breaking the query
					// string, e.g. "A&B Co" becomes "A%26B+Co".
					String name = URLEncoder.encode(mName, "UTF-8");
					task.execute(url + name);
				} catch (UnsupportedEncodingException e) {
					Log.d("Mibebex", "bad encoding");
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_company);
		// The list request sends only the default locale's country and language, with no session;
		// the response is handled by setData.
		GetJsonDataTask task = new GetJsonDataTask(this);
		getSharedPreferences("Mibebex", MODE_PRIVATE);
		String region = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();
		task.execute(getResources().getString(R.string.mibebex_api) + "getCompany.php"
				+ "?" + "region=" + region + "&" + "lang=" + lang);
	}

  /**
   * A new company's id is passed straight through as this activity's own result, so the caller
   * sees it like a picked company.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // -1 is a company that could not be added, RESULT_CANCELED the add screen left with back.
    if (requestCode == REQUEST_CODE_ADD && resultCode != -1 && resultCode != RESULT_CANCELED) {
        setResult(resultCode, data);
        finish();
    }
  }
	
	/**
	 * Expects "elements" to be an object keyed "1" to "n". Each entry whose id_company equals one
	 * of the three stored favorite ids goes to mFavorite, and every other entry goes to mAll.
	 * Nothing happens for a null response.
	 */
	@Override
	public void setData(JSONObject data) {
		if (data != null) {
			findViewById(R.id.choose_company_wait).setVisibility(View.GONE);
			SharedPreferences preferences = getSharedPreferences("Mibebex", MODE_PRIVATE);
			// Each favorite map starts with only its id; the name is added once the matching entry
			// is found.
			HashMap<String, String> company1 = new HashMap<String, String>();
			company1.put("id", preferences.getString("company_fav_1", ""));
			HashMap<String, String> company2 = new HashMap<String, String>();
			company2.put("id", preferences.getString("company_fav_2", ""));
			HashMap<String, String> company3 = new HashMap<String, String>();
			company3.put("id", preferences.getString("company_fav_3", ""));
			try {
				JSONObject array = data.getJSONObject("elements");
				// Keys are looked up as consecutive numbers from 1, so a gap in the numbering
				// throws and ends in setError.
				for (int i = 1; i <= array.length(); i++) {
					JSONObject elem = array.getJSONObject(Integer.toString(i));
					if (elem.getString("id_company").equals(company1.get("id"))) {
						company1.put("name", elem.getString("name"));
						mFavorite.add(company1);
					} else if (elem.getString("id_company").equals(company2.get("id"))) {
						company2.put("name", elem.getString("name"));
						mFavorite.add(company2);
					} else if (elem.getString("id_company").equals(company3.get("id"))) {
						company3.put("name", elem.getString("name"));
						mFavorite.add(company3);
					} else {
  					HashMap<String, String> elemHashMap = new HashMap<String, String>();
  					elemHashMap.put("name", elem.getString("name"));
  					elemHashMap.put("id", elem.getString("id_company"));
  					mAll.add(elemHashMap);
					}
				}
				// Sorting also drops an entry whose name exactly matches its sorted neighbour.
				mAll = sortNames(mAll);
				mSelected = mAll;
			} catch (Exception e) {
				// The list below is still built from whatever mSelected holds, so entries parsed
				// before the error are shown.
				Log.e(getString(R.string.log_tag),
						"unable to retrieve tip, caused by:\n" + e.toString());
				setError();
			}
			mNames = toStringArray(mSelected);
			setListView(mNames);
		}
	}
	
  @Override
  public void setError() {
    findViewById(R.id.choose_company_wait).setVisibility(View.GONE);
    findViewById(R.id.choose_company_error).setVisibility(View.VISIBLE);
  }

	/**
	 * Clears the search and restores the full list along with its autocomplete source.
	 */
	public void eraseSearch(View view) {
		findViewById(R.id.choose_company_search_cancel)
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.choose_company_search_edit)).setText("");
		mSelected = mAll;
		mNames = toStringArray(mSelected);
		setListView(mNames);
	}

	public void addCompany(View view) {
		Intent intent = new Intent(this, AddCompanyActivity.class);
		// Passes only the names of non-favorite companies.
		intent.putStringArrayListExtra("companies", toStringArray(mAll));
    startActivityForResult(intent, REQUEST_CODE_ADD);
	}

	// TODO Routine est nul! faut trouver un autre algo
	private ArrayList<HashMap<String, String>> sortNames(
			ArrayList<HashMap<String, String>> companies) {
		// Insertion sort by lower-cased name: k ends at the first entry that sorts after the name,
		// and save at the entry before it. For example, inserting "banana" into [apple, Cherry]
		// stops at k=1 with save=0, giving [apple, banana, Cherry]. A second "apple" stops with
		// save=0, equals that entry exactly and is skipped.
		int k=0;
		int save;
    ArrayList<HashMap<String, String>> sorted = new ArrayList<HashMap<String, String>>();

    for (int i = 0; i < companies.size(); i++) {
    	String name = companies.get(i).get("name");

    	save = 0;
    	k = 0;
    	while (k < sorted.size()) {
    		if (name.toLowerCase().compareTo(sorted.get(k).get("name").toLowerCase()) < 0)
    			break;
    		save = Math.max(save, k++);
    	}
    	if (sorted.isEmpty() || !name.equals(sorted.get(save).get("name"))) {
    		sorted.add(k, companies.get(i));
    	}
    }
		return sorted;
	}

	/**
	 * Keeps list order, so index i of the result is the name of companies[i].
	 */
	private ArrayList<String> toStringArray(
			ArrayList<HashMap<String, String>> companies) {
		ArrayList<String> names = new ArrayList<String>();

		for (HashMap<String, String> elem : companies)
			names.add(elem.get("name"));
		return names;
	}

	/**
	 * Favorites are searched first, so a name in both lists resolves to the favorite; returns null
	 * if no entry has that name.
	 */
	private HashMap<String, String> findItemByName(String name) {
		for (HashMap<String, String> elem : mFavorite)
			if (elem.get("name").equals(name))
				return elem;
		for (HashMap<String, String> elem : mSelected)
			if (elem.get("name").equals(name))
				return elem;
		return null;
	}
	
	public class ChooseCompanyListener implements AdapterView.OnItemClickListener {
		/**
		 * The clicked row's text is mapped back to its company, and the company id becomes the
		 * result code, so the id must parse as an int.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, String> data;
			Intent intent = new Intent();

			data = findItemByName((String) parent.getAdapter()
					.getItem(position));
			intent.putExtra("name", data.get("name"));
			setResult(Integer.parseInt(data.get("id")), intent);
			finish();
		}
	}

	/**
	 * Rebuilds the adapter and both listeners on each call; the autocomplete suggestions follow
	 * the list being shown.
	 */
	private void setListView(ArrayList<String> data) {
		List<List<String>> companies = new ArrayList<List<String>>();
		List<String> titles = new ArrayList<String>();
		ExtendedArrayAdapter arrayAdapter;

		// Up to FAVORITE_COMPANIES_COUNT favorite names form a first section, placed before the
		// other companies.
		if (getIntent().getFlags() != FROM_PROFILE_FLAG) {
      ArrayList<String> favorite = new ArrayList<String>();
      for (int i = 0; i < FAVORITE_COMPANIES_COUNT && i < mFavorite.size(); i++)
        favorite.add(mFavorite.get(i).get("name"));
      companies.add(favorite);
      titles.add(getResources().getString(R.string.favorite_companies));
		}
		companies.add(data);
		titles.add(getResources().getString(R.string.other_companies));

    final ListView listView = (ListView) findViewById(R.id.choose_company_list);
		ChooseCompanyListener companyListener = new ChooseCompanyListener(); 
		listView.setOnItemClickListener(companyListener);

		arrayAdapter = new ExtendedArrayAdapter(this, companies, titles,
		    R.layout.mibebex_simple_item);
		listView.setAdapter(arrayAdapter);

		ArrayAdapter<String> completeArrayAdapter = new ArrayAdapter<String>(
        this, R.layout.simplest_item, data);
		AutoCompleteTextView editView = (AutoCompleteTextView)
				findViewById(R.id.choose_company_search_edit);
		editView.setAdapter(completeArrayAdapter);
		SearchListener searchListener = new SearchListener(); 
		editView.setOnEditorActionListener(searchListener);
	}

}
