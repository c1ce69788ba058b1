/*
 * Edits a user's three favourite company slots. Two parallel three-entry lists hold the slots,
 * with id "0" and name "" marking an empty one. onCreate fetches the current favourites to fill
 * them, the user can clear slots or fill the first empty one with a company picked in
 * ChooseCompanyActivity, and validate sends all three ids. mFlag tells setData and setError
 * whether a reply belongs to the fetch or to the save, and a successful save stores the server's
 * favourites in shared preferences.
 */
package fr.elnobex.mibebex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFavoriteActivity extends AbstractMibebexActivity {
	private static final int GET_COMPANIES_FLAG = 0x16;
	private static final int PUT_FAVORITE_FLAG = 0x17;
	private static final int REQUEST_CODE_SELECT = 0x58;
	
	/**
	 * mIds and mNames always hold three entries, and the same index is the same slot in both.
	 */
	private ArrayList<String> mIds;
	private ArrayList<String> mNames;
	private Animation mAnimationIn;
	private int mFlag;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_favorite);
		
		// Played when a delete button is revealed.
		mAnimationIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		mIds = new ArrayList<String>(3);
		mIds.add("0");
		mIds.add("0");
		mIds.add("0");
		mNames = new ArrayList<String>(3);
		mNames.add("");
		mNames.add("");
		mNames.add("");
		
		getFavoriteCompanies();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_SELECT && resultCode != RESULT_CANCELED) {
			// The result code carries the chosen company id, which goes into the first empty slot.
			// Slots ["12","0","0"] with result 40 become ["12","40","0"]. The add button that
			// starts this pick is shown only while some id is "0".
			mIds.set(mIds.indexOf("0"), Integer.toString(resultCode));
			mNames.set(mNames.indexOf(""), data.getExtras().getString("name"));
			setWidgets();
		}
	}
	
	public void setData(JSONObject favorite) {
		if (mFlag == GET_COMPANIES_FLAG) {
			findViewById(R.id.update_favorite_wait).setVisibility(View.GONE);
			
			try {
				// A reply with no favourites has elements as an array whose first item is the text
				// "NULL"; otherwise elements is an object keyed "1", "2" and "3", and a missing
				// key leaves that slot empty.
				if (favorite.optJSONArray("elements") != null && favorite.optJSONArray("elements").get(0).toString().equals("NULL")) {
					Toast.makeText(this, getResources().getString(R.string.no_company), Toast.LENGTH_SHORT).show();
					setWidgets();
					// The early return skips the reset at the end, so it is done here.
					mFlag = 0;
					return;
				} else {
					JSONObject jsonObject = favorite.getJSONObject("elements");
					
					JSONObject firstFavorite = null;
					if (jsonObject.has("1")) {
						firstFavorite = jsonObject.getJSONObject("1");
						mIds.set(0, firstFavorite.getString("id_company"));
						mNames.set(0, firstFavorite.getString("name"));
					}
					JSONObject secondFavorite = null;
					if (jsonObject.has("2")) {
						secondFavorite = jsonObject.getJSONObject("2");
						mIds.set(1, secondFavorite.getString("id_company"));
						mNames.set(1, secondFavorite.getString("name"));
					}
					JSONObject thirdFavorite = null;
					if (jsonObject.has("3")) {
						thirdFavorite = jsonObject.getJSONObject("3");
						mIds.set(2, thirdFavorite.getString("id_company"));
						mNames.set(2, thirdFavorite.getString("name"));
					}
					
					setWidgets();
				}
			} catch (JSONException e) {
				Toast.makeText(this, getResources().getString(R.string.get_favorite_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			findViewById(R.id.update_favorite_bar_wait).setVisibility(View.GONE);
			if (updateSharedPreferences(favorite)) {
				Toast.makeText(this, getResources().getString(R.string.update_favorite_success), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.update_favorite_error), Toast.LENGTH_SHORT).show();
			}
		}
		mFlag = 0;
	}

	public void setError() {
		// Both spinners are hidden because the error may come from either request.
		findViewById(R.id.update_favorite_wait).setVisibility(View.GONE);
		findViewById(R.id.update_favorite_bar_wait).setVisibility(View.GONE);
		
		if (mFlag == GET_COMPANIES_FLAG) {
			Toast.makeText(this, getResources().getString(R.string.get_favorite_error), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.update_favorite_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void validate(View view) {
		findViewById(R.id.update_favorite_bar_wait).setVisibility(View.VISIBLE);
		
		SharedPreferences settings = getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
		String url = getResources().getString(R.string.mibebex_api)
		+ "profileCompUpdate.php"
		+ "?"
		+ "session_id=" + settings.getString("session", "")
		+ "&"
		+ "company="
		+ "&"
		+ "com_Fav=";
		// All three ids are comma-joined, with empty slots sent as 0: ["12","0","40"] gives
		// com_Fav=12,0,40.
		url += mIds.get(0);
		for (int i = 1; i < mIds.size(); i++) {
			url += ("," + mIds.get(i));
		}
		
		GetJsonDataTask task = new GetJsonDataTask(this);
		// The flag is set before execute so the reply is read as a save.
		mFlag = PUT_FAVORITE_FLAG;
		task.execute(url);
	}
	
	public void addCompany(View view) {
		Intent intent = new Intent(this, ChooseCompanyActivity.class);
		// FROM_PROFILE_FLAG is added to the intent's flags for the picker.
		intent.addFlags(ChooseCompanyActivity.FROM_PROFILE_FLAG);
		startActivityForResult(intent, REQUEST_CODE_SELECT);
	}
	
	public void showDeleteButton(View view) {
		View button;
		
		switch (view.getId()) {
			case R.id.update_favorite_1_text:
				button = findViewById(R.id.update_favorite_1_btn);
				break;
			case R.id.update_favorite_2_text:
				button = findViewById(R.id.update_favorite_2_btn);
				break;
			case R.id.update_favorite_3_text:
				button = findViewById(R.id.update_favorite_3_btn);
				break;
			default:
				// An unattached Button lets the toggle below run without affecting anything on
				// screen.
				button = new Button(this);
				break;
		}
		
		if (button.getVisibility() == View.GONE) {
			button.setVisibility(View.VISIBLE);
			button.startAnimation(mAnimationIn);
		} else {
			button.setVisibility(View.GONE);
		}
	}
	
	public void removeFavorite(View view) {
		// Clearing is local only; the server sees the change only when validate runs.
		switch (view.getId()) {
			case R.id.update_favorite_1_btn:
				mNames.set(0, "");
				mIds.set(0, "0");
				break;
			case R.id.update_favorite_2_btn:
				mNames.set(1, "");
				mIds.set(1, "0");
				break;
			case R.id.update_favorite_3_btn:
				mNames.set(2, "");
				mIds.set(2, "0");
				break;
			default:
				break;
		}
		setWidgets();
	}
	
	private void getFavoriteCompanies() {
		findViewById(R.id.update_favorite_wait).setVisibility(View.VISIBLE);
		SharedPreferences settings = getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
		String url = getResources().getString(R.string.mibebex_api)
		+ "getCompany.php"
		+ "?"
		+ "sort=&mycompany=&"
		+ "session=" + settings.getString("session", "")
		+ "&"
		+ "region=" +  Locale.getDefault().getCountry()
		+ "&"
		+ "lang=" + Locale.getDefault().getLanguage();
		GetJsonDataTask task = new GetJsonDataTask(this);
		mFlag = GET_COMPANIES_FLAG;
		task.execute(url);
	}
	
	private void setWidgets() {
		// The add button shows only while at least one slot is empty.
		if (mIds.contains("0")) {
			findViewById(R.id.update_favorite_add_company).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.update_favorite_add_company).setVisibility(View.GONE);
		}
		
		ArrayList<RelativeLayout> buttons = new ArrayList<RelativeLayout>(3);
		buttons.add((RelativeLayout) findViewById(R.id.update_favorite_1));
		buttons.add((RelativeLayout) findViewById(R.id.update_favorite_2));
		buttons.add((RelativeLayout) findViewById(R.id.update_favorite_3));
		
		for (int i=0; i<mIds.size(); i++) {
			if (mIds.get(i).equals("0")) {
				buttons.get(i).setVisibility(View.GONE);
			} else {
				buttons.get(i).setVisibility(View.VISIBLE);
				((Button) buttons.get(i).getChildAt(0)).setText(mNames.get(i));
				// Child 0 is the name button and child 1 is its delete button, which is hidden on
				// every refresh.
				buttons.get(i).getChildAt(1).setVisibility(View.GONE);
			}
		}
	}
	
	private boolean updateSharedPreferences(JSONObject profile) {
		boolean toReturn = true;
		
		try {
			JSONObject firstElement = profile.getJSONObject("elements");
			// Reads the entry whose key comes first in the names of elements.
			JSONObject userData = firstElement.getJSONObject(firstElement.names().getString(0));
			
			SharedPreferences settings = getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putString("company_fav_1", userData.getString("company_fav_1"));
			editor.putString("company_fav_2", userData.getString("company_fav_2"));
			editor.putString("company_fav_3", userData.getString("company_fav_3"));
			// A missing key throws before this commit, so nothing is stored and false is returned.
			editor.commit();
		} catch (JSONException e) {
			toReturn = false;
		}
		
		return toReturn;
	}
}
