/*
 * Lets the user rate one of up to three favorite companies across four categories and send those
 * ratings to the server. onCreate passes its own intent, with the fav_names extra, to
 * ChooseFavoriteActivity, and the pick comes back as a 1-based result code. onActivityResult then
 * builds the rating list, whose rows RankingListener edits in place through a RatingBar dialog.
 * addRank reads that same list, requires every row to be rated, and starts a GetJsonDataTask;
 * setData and setError are the overridden hooks that report the outcome.
 */
package fr.elnobex.mibebex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.adapter.MibebexSortedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRankActivity extends AbstractMibebexActivity {

	/**
	 * Used for both the first pick in onCreate and later picks from switchFavorite, so both
	 * results reach the same branch of onActivityResult.
	 */
	private static final int REQUEST_CODE_SELECT = 84;

	// inner class used to choose a favorite company
	public static class ChooseFavoriteActivity extends Activity {

		ArrayList<String> mNames;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.choose_favorite);

			// getExtras() is dereferenced directly, so this screen must be started with extras.
			mNames = getIntent().getExtras().getStringArrayList("fav_names");
			
			Button favorite1 = (Button) findViewById(R.id.choose_favorite_1);
			Button favorite2 = (Button) findViewById(R.id.choose_favorite_2);
			Button favorite3 = (Button) findViewById(R.id.choose_favorite_3);

			setNames(favorite1, favorite2, favorite3);
		}

		/**
		 * sets the names of the favorites
		 * 
		 * @param favoriteButton1
		 * @param favoriteButton2
		 * @param favoriteButton3
		 */
		private void setNames(Button favoriteButton1, Button favoriteButton2,
				Button favoriteButton3) {

			// With no favorites nothing here sets a result, so leaving the screen reports
			// RESULT_CANCELED to the caller.
			if (mNames.size() == 0) {
				TextView subtitle = (TextView) findViewById(R.id.choose_favorite_subtitle);
				subtitle.setVisibility(View.VISIBLE);
				subtitle.setText(getResources().getString(
						R.string.choose_favorite_none));
			} else {
				ArrayList<Button> favoriteButtons = new ArrayList<Button>();
				favoriteButtons.add(favoriteButton1);
				favoriteButtons.add(favoriteButton2);
				favoriteButtons.add(favoriteButton3);

				// Name i fills button i, so the list is expected to hold at most three names.
				for (int i = 0; i < mNames.size(); i++) {
					favoriteButtons.get(i).setVisibility(View.VISIBLE);
					favoriteButtons.get(i).setText(mNames.get(i));
				}
			}
		}

		/**
		 * The pick is the result code itself: 1, 2 or 3. None of these equals RESULT_CANCELED (0)
		 * or RESULT_OK (-1), so the caller can use it as a 1-based index. Any view other than the
		 * first two buttons counts as the third.
		 */
		public void selectFavorite(View view) {
			// favorite 1
			if (view.getId() == R.id.choose_favorite_1)
				setResult(1);
			// favorite 2
			else if (view.getId() == R.id.choose_favorite_2)
				setResult(2);
			// favorite 3
			else
				setResult(3);
			finish();
		}
	}

	/**
	 * Read at the same index as mNames, so id k belongs to the company named mNames.get(k).
	 */
	ArrayList<String> mIds;

	/**
	 * 1-based pick from the chooser; subtract one before indexing. Example: result code 2 selects
	 * mNames.get(1) and mIds.get(1).
	 */
	private int mSelectedCompany;

	/**
	 * Separator rows hold only a separator key; sub-category rows hold name and rate_avg. The
	 * adapter and RankingListener share this one list object, so ratings set in the dialog are
	 * what addRank reads.
	 */
	private ArrayList<HashMap<String, String>> mRanks;
	private ArrayList<String> mNames;
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in fields because switchFavorite sends a fresh intent that carries only fav_names.
		mNames = getIntent().getExtras().getStringArrayList("fav_names");
        mIds = getIntent().getExtras().getStringArrayList("fav_ids");
		// get the layout inflater for this activity
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// ask the user to choose the company to rank
		Intent intent = getIntent().setClass(this, ChooseFavoriteActivity.class);
		// setClass retargets this activity's own intent, so the chooser receives the same extras.
		// No layout is set yet, so the screen stays empty until a pick returns.
		startActivityForResult(intent, REQUEST_CODE_SELECT);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// new rank request result
		if (requestCode == REQUEST_CODE_SELECT) {
			// Leaving the chooser without picking closes this screen too.
			if (resultCode == RESULT_CANCELED)
				finish();
			else {
				mSelectedCompany = resultCode;

				// Runs on every pick, so switching company rebuilds the views and a new list, and
				// earlier ratings are lost.
				setContentView(R.layout.new_rank);
				Button switchCompany = (Button) findViewById(R.id.new_rank_switch_company);
				switchCompany.setText(mNames.get(mSelectedCompany - 1));

				mRanks = buildRanks();
				ListView list = (ListView) findViewById(R.id.new_rank_list);
				list.setAdapter(new MibebexSortedListAdapter(getWindow(),
						mRanks, MibebexSortedListAdapter.COMPANIES_TYPE));
				list.setOnItemClickListener(new RankingListener(mRanks));
			}
		}
	}

	@Override
	public void setData(JSONObject response) {
		// ignore empty responses
		if (response != null) {
			// A null reply is ignored and leaves the wait indicator visible.
			findViewById(R.id.new_rank_wait).setVisibility(View.GONE);
			try {
				// The first entry of elements is the status. Any other value, or a missing or
				// malformed array, is reported as an error.
				JSONArray result = response.getJSONArray("elements");
				// the new rank was successful
				if (result.get(0).toString().equals("SUCCESS")) {
					// return the change
					setResult(RESULT_OK);
					Toast.makeText(
							this,
							getResources().getString(R.string.new_rank_success),
							Toast.LENGTH_SHORT).show();
				}
				// unspecified error
				else {
					Toast.makeText(this,
							getResources().getString(R.string.new_rank_error),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.d("Mibebex", "cannot create ranks :\n" + e.getMessage());
				Toast.makeText(this,
						getResources().getString(R.string.new_rank_error),
						Toast.LENGTH_SHORT).show();
			}
			// Reached after any non-null reply, so a failed rank must be entered again from the
			// start.
			finish();
		}
	}

	@Override
	public void setError() {
		// Unlike setData this keeps the screen open with its ratings, so sending can be retried.
		findViewById(R.id.new_rank_wait).setVisibility(View.GONE);
		Toast.makeText(this, getResources().getString(R.string.new_rank_error),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * adds a new rank for the currently chosen company adds a waiting dialog
	 * 
	 * @param view
	 */
	public void addRank(View view) {

		findViewById(R.id.new_rank_wait).setVisibility(View.VISIBLE);
		ArrayList<String> ranksByCategory = new ArrayList<String>(4);
		// Walks the list in blocks of five: the separator at i-1 and four rated rows at i to i+3.
		// Blocks start at 1, 6, 11 and 16. This stride relies on each sub_categories array holding
		// exactly four names.
		for (int i = 1; i < mRanks.size();) {
			String category = "";

			float rank1 = Float.parseFloat(mRanks.get(i).get("rate_avg"));
			float rank2 = Float.parseFloat(mRanks.get(i+1).get("rate_avg"));
			float rank3 = Float.parseFloat(mRanks.get(i+2).get("rate_avg"));
			float rank4 = Float.parseFloat(mRanks.get(i+3).get("rate_avg"));

			// check that all rankings are nonzero
			if (rank1 == 0 || rank2 == 0 || rank3 == 0 || rank4 == 0) {
				// Every row starts at 0 in buildRanks, so a zero marks an unrated row; nothing is
				// sent and the wait indicator is hidden again.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.no_null_rank_allowed)
						.setCancelable(false)
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				findViewById(R.id.new_rank_wait).setVisibility(View.GONE);
				return;
			}

			// build category string
			category += Float.toString((rank1 + rank2 + rank3 + rank4) / 4)
					+ "||";
			// Together with the average added above, this gives average then the four ratings,
			// joined by ||. Example: 4, 3, 5 and 2 give 3.5||4.0||3.0||5.0||2.0.
			category += Float.toString(rank1) + "||";
			category += Float.toString(rank2) + "||";
			category += Float.toString(rank3) + "||";
			category += Float.toString(rank4);
			// Percent-encoded so the whole string travels as one query value.
			ranksByCategory.add(Uri.encode(category));
			i += 5;
		}

		// make the server request
		GetJsonDataTask task = new GetJsonDataTask(this);
		SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);

		// The four category parameters follow list order: job, management, company, colleagues.
		task.execute(getResources().getString(R.string.mibebex_api)
				+ "insertRate.php" 
				+ "?"
				+"region=" + Locale.getDefault().getCountry()
				+"&"
				+"lang=" + Locale.getDefault().getLanguage()
				+"&"
				+ "session_id=" + settings.getString("session", "")
				+"&"
				+ "company_id=" + mIds.get(mSelectedCompany - 1) 
				+"&"
				+ "category_1=" + ranksByCategory.get(0) 
				+"&"
				+ "category_2=" + ranksByCategory.get(1) 
				+"&"
				+ "category_3=" + ranksByCategory.get(2) 
				+"&"
				+ "category_4=" + ranksByCategory.get(3));
	}

	/**
	 * Sends a new intent with the names only. The pick comes back through onActivityResult, which
	 * rebuilds the list and resets all ratings.
	 */
	public void switchFavorite(View view) {
		Intent intent = new Intent(this, ChooseFavoriteActivity.class);
		intent.putStringArrayListExtra("fav_names", mNames);
		startActivityForResult(intent, REQUEST_CODE_SELECT);
	}

	/**
	 * builds the initial ranks
	 */
	private ArrayList<HashMap<String, String>> buildRanks() {

		// Builds four sections in a fixed order; each section is a separator row followed by one
		// row per sub-category string, each starting with rate_avg 0.
		ArrayList<HashMap<String, String>> toReturn = new ArrayList<HashMap<String, String>>();
		Resources res = getResources();

		// Job category ranking
		HashMap<String, String> title = new HashMap<String, String>(1);
		title.put("separator", res.getString(R.string.job_category));
		toReturn.add(title);

		String[] jobComments = res.getStringArray(R.array.sub_categories_job);
		for (int i = 0; i < jobComments.length; i++) {
			HashMap<String, String> comment = new HashMap<String, String>(2);
			comment.put("name", jobComments[i]);
			// initially set all ranks to 0
			comment.put("rate_avg", "0");
			toReturn.add(comment);
		}

		// Management category ranking
		title = new HashMap<String, String>(1);
		title.put("separator", res.getString(R.string.management_category));
		toReturn.add(title);

		String[] managementComments = res
				.getStringArray(R.array.sub_categories_management);
		for (int i = 0; i < managementComments.length; i++) {
			HashMap<String, String> comment = new HashMap<String, String>(2);
			comment.put("name", managementComments[i]);
			comment.put("rate_avg", "0");
			toReturn.add(comment);
		}

		// Company category ranking
		title = new HashMap<String, String>(1);
		title.put("separator", res.getString(R.string.company_category));
		toReturn.add(title);

		String[] companyComments = res
				.getStringArray(R.array.sub_categories_company);
		for (int i = 0; i < companyComments.length; i++) {
			HashMap<String, String> comment = new HashMap<String, String>(2);
			comment.put("name", companyComments[i]);
			comment.put("rate_avg", "0");
			toReturn.add(comment);
		}

		// Colleagues category ranking
		title = new HashMap<String, String>(1);
		title.put("separator", res.getString(R.string.colleagues_category));
		toReturn.add(title);

		String[] colleaguesComments = res
				.getStringArray(R.array.sub_categories_colleagues);
		for (int i = 0; i < colleaguesComments.length; i++) {
			HashMap<String, String> comment = new HashMap<String, String>(2);
			comment.put("name", colleaguesComments[i]);
			comment.put("rate_avg", "0");
			toReturn.add(comment);
		}
		return toReturn;
	}

	/**
	 * listener to handle clicks on a comment
	 * 
	 */
	private class RankingListener implements AdapterView.OnItemClickListener {

		ArrayList<HashMap<String, String>> mData;
		Resources mRes;

		public RankingListener(ArrayList<HashMap<String, String>> data) {
			mData = data;
			mRes = getResources();
		}

		/**
		 * Shows a dialog holding a RatingBar set to the row's rating. The first change writes the
		 * value back as a string, such as 3.0, refreshes the list and closes the dialog, so one
		 * tap sets a rating.
		 */
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			final BaseAdapter adapter = (BaseAdapter) parent.getAdapter();

			// build the dialog to give a ranking to the category
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NewRankActivity.this);
			// remove the default title
			builder.setTitle(null);

			// here we add the appropriate rate bar set to the current rating
			final RatingBar bar = new RatingBar(NewRankActivity.this);

			bar.setRating(Float.parseFloat(mData.get(position).get(
							"rate_avg")));
			builder.setView(bar);
			final AlertDialog alert = builder.create();

			// listen to rate changes
			bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					mData.get(position).remove("rate_avg");
					mData.get(position).put("rate_avg", Float.toString(rating));
					adapter.notifyDataSetChanged();
					alert.dismiss();
				}
			});
			alert.show();
		}
	}
}
