/*
 * Lets the user pick an avatar from a grid loaded from the getAvatar.php script. onCreate starts a
 * GetJsonDataTask. setData turns the "elements" array into maps of image_url and image_name, keeps
 * them in mData and binds them to an AvatarsAdapter. A click on a cell returns that avatar's url
 * and name to the calling activity and closes this one.
 */
package fr.elnobex.mibebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.adapter.AvatarsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseAvatarActivity extends AbstractMibebexActivity {

	// ATTRIBUTES
	private ArrayList<HashMap<String, String>> mData;

	// LIFECYCLE
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_avatar);
		// Generate URL for GET request to php API.
		new GetJsonDataTask(this).execute(getResources().getString(R.string.mibebex_api) + "getAvatar.php");
	}

	// INTERNAL METHODS
	/**
	 * @see fr.elnobex.mibebex.activity.AbstractMibebexActivity#setData(org.json.JSONObject)
	 */
	@Override
	public void setData(final JSONObject aJsonData) {
		// A null result leaves the wait indicator showing and the grid empty.
		if (aJsonData != null) {
			findViewById(R.id.choose_avatar_wait).setVisibility(View.GONE);
			final GridView gridview = (GridView) findViewById(R.id.choose_avatar_grid);
			// read JSON data
			try {
				// The list is built once; later calls reuse it and ignore the new JSON.
				if (mData == null) {
					mData = new ArrayList<HashMap<String, String>>();
					// handle avatars
					final JSONArray array = aJsonData.getJSONArray("elements");
					for (int i = 0; i < array.length(); i++) {
						final HashMap<String, String> thumb = new HashMap<String, String>();
						final JSONObject elem = array.getJSONObject(i);
						thumb.put("image_url", elem.getString("image_url"));
						thumb.put("image_name", elem.getString("image_name"));
						mData.add(thumb);
					}
				}
			} catch (final JSONException e) {
				Log.e(getString(R.string.log_tag), "unable to retrieve latest news, caused by:\n" + e.toString());
			}
			gridview.setAdapter(new AvatarsAdapter(this, mData));
			gridview.setOnItemClickListener(new ThumbnailListener());
		}
	}

	// LISTENERS
	/**
	 * Listener on Thumbnails
	 * 
	 */
	protected class ThumbnailListener implements AdapterView.OnItemClickListener {

		// CALLBACKS
		/**
		 * Return the clicked avatar to the calling activity and close this
		 * one.
		 * 
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
		 *      android.view.View, int, long)
		 */
		@Override
		public void onItemClick(final AdapterView<?> aAdapter, final View aView, final int aPosition, final long aId) {
			final Intent intent = new Intent();
			intent.putExtra("url", mData.get(aPosition).get("image_url"));
			intent.putExtra("name", mData.get(aPosition).get("image_name"));
			// The result code is the clicked position rather than RESULT_OK; position 0 gives code
			// 0, the value of RESULT_CANCELED.
			setResult(aPosition, intent);
			finish();
		}
	}
}
