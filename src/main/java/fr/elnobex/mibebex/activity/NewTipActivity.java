/*
 * Collects a company, a category and a free-text tip, then sends them to the server as one GET
 * request. chooseCompany starts ChooseCompanyActivity, whose result code becomes the company id
 * and whose name extra fills the company field. chooseCategory fills the category field from a
 * five-item dialog. addTip checks that all three fields hold text before starting a
 * GetJsonDataTask, and setData closes the screen with RESULT_OK only when the reply is YES.
 */
package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTipActivity extends AbstractMibebexActivity {

	private static final int REQUEST_CODE_SELECT = 100;

	/**
	 * Static, so the last company id picked carries over to later instances of this screen in the
	 * same process; 0 until a pick.
	 */
	private static int mCompanyId = 0;

	/**
	 * Index of the checked category, -1 for none. It is passed to setSingleChoiceItems, so the
	 * dialog reopens with the last choice checked.
	 */
	private static int mCategoryId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tip);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SELECT) {
			// The result code itself carries the company id; a cancel (0) keeps the one chosen before.
			if (resultCode != RESULT_CANCELED)
				mCompanyId = resultCode;
            // The name is shown only when the chooser returns data.
            if (data != null) {
                TextView name = (TextView) findViewById(R.id.new_tip_company);
                name.setText(data.getExtras().getString("name"));
            }
		}
	}

	public void setData(JSONObject response) {
		// Unlike the rating screen, the wait indicator is hidden even when the reply is null.
		findViewById(R.id.new_tip_wait).setVisibility(View.GONE);
		if (response != null) {
			try {
				JSONArray result = response.getJSONArray("elements");
				// the new tip request was successful
				if (result.get(0).equals("YES")) {
					// Only a first element equal to the string YES counts as success. Any other
					// reply keeps the form filled so it can be sent again.
					Toast.makeText(
							this,
							getResources().getString(R.string.new_tip_success),
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} 
				else
					Toast.makeText(this,
							getResources().getString(R.string.new_tip_error),
							Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				Log.d("Mibebex", "wrong JSON response structure \ncause: "
						+ e.getMessage());
				Toast.makeText(this, getResources().getString(R.string.new_tip_error),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void setError() {
		findViewById(R.id.new_tip_wait).setVisibility(View.GONE);
		Toast.makeText(this, getResources().getString(R.string.new_tip_error),
				Toast.LENGTH_SHORT).show();
	}

	public void chooseCompany(View view) {
		Intent intent = new Intent(this, ChooseCompanyActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT);
	}

	/**
	 * displays a dialog to choose a category
	 * 
	 * @param view
	 */
	public void chooseCategory(View view) {
		Resources res = getResources();
		final CharSequence[] items = { res.getString(R.string.job_category),
				res.getString(R.string.management_category),
				res.getString(R.string.company_category),
				res.getString(R.string.colleagues_category),
				res.getString(R.string.open_category) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_category));
		// Each tap stores the index at once; the field text changes only when OK is pressed.
		builder.setSingleChoiceItems(items, mCategoryId,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						mCategoryId = item;
					}
				});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// categories correspond to 0 to 4
				if (mCategoryId >= 0 && mCategoryId <= 4) {
					// The range check keeps an OK with nothing chosen (-1) from indexing items.
					setCategory(items[mCategoryId].toString());
				} else {
					Log.d("Mibebex", "wrong button id");
				}

				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * sends the new tip to the server
	 * 
	 * @param view
	 */
	public void addTip(View view) {
		// Validation uses the displayed texts, not mCompanyId or mCategoryId.
		String companyText = ((TextView) findViewById(R.id.new_tip_company))
				.getText().toString();
		String categoryText = ((TextView) findViewById(R.id.new_tip_category))
				.getText().toString();
		String descText = ((EditText) findViewById(R.id.new_tip_desc))
				.getText().toString();

		// hide the soft keyboard
		View layout = findViewById(R.id.new_tip);
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(layout.getWindowToken(), 0);

		// if the required fields are empty
		if (companyText.equals("") || categoryText.equals("")
				|| descText.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.all_fields_required)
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
		} else {
			findViewById(R.id.new_tip_wait).setVisibility(View.VISIBLE);
			GetJsonDataTask task = new GetJsonDataTask(this);
			SharedPreferences settings = getSharedPreferences("Mibebex",
					MODE_PRIVATE);
			// type carries the displayed category label, not its index, so its text follows the
			// device language. company_id is the static id from the last company pick.
			String query = getResources().getString(R.string.mibebex_api)
					+ "insertTips.php" 
					+"?"
					+"build=pro&"
					+"region=" + Locale.getDefault().getCountry()
					+"&"
					+"lang=" + Locale.getDefault().getLanguage()
					+"&"
					+"&session_id=" + settings.getString("session", "")
					+ "&id_user=" + settings.getString("id_user", "") 
					+"&"
					+ "company_id=" + Integer.toString(mCompanyId) 
					+"&"
					+ "type=" + Uri.encode(categoryText) 
					+"&"
					+ "tip=";

			try {
				// URLEncoder escapes reserved characters and turns spaces into +. UTF-8 support is
				// guaranteed on Java platforms, so the catch is not expected to run.
				query += URLEncoder.encode(descText, "UTF-8");
				task.execute(query);
			} catch (UnsupportedEncodingException e) {
				Log.d("Mibebex", "bad encoding");
			}
		}
	}

	private void setCategory(String value) {
		TextView category = (TextView) findViewById(R.id.new_tip_category);
		category.setText(value);
	}
}
