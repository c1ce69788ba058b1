/*
 * Shows another user's profile, score and level badge, fetched from the server for the userId
 * intent extra. onCreate builds the level table and starts the request. setData copies the first
 * element's fields into members and passes the score to setScore, which fills the views, loads the
 * avatar and picks the level color and badge. currentLevel maps a score to a level by lower
 * bounds, and setError shows ? when the reply cannot be parsed.
 */
package fr.elnobex.mibebex.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.GetThumnailsTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserProfile extends AbstractMibebexActivity {
	
	/**
	 * Filled by setData just before setScore reads them.
	 */
	private String prenom;
	private String nom;
	private String age;
	private String username;
	private String email;
	/**
	 * Sorted by ascending lower bound, which currentLevel depends on.
	 */
	private ArrayList<Level> mLevels;
	private int scoreValue;
	private String mAvatarUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otheruser_profile);
		mLevels = instantiateLevels();
		// Runs after instantiateLevels, so mLevels is ready when setScore uses it.
		getScore();
	}
	
	@Override
	public void setData(JSONObject score) {
		// ignore empty responses
		if (score != null) {
			// A null reply is ignored and leaves the wait indicator visible.
			findViewById(R.id.score_wait).setVisibility(View.GONE);
			try {
				JSONObject element = score.getJSONArray("elements")
						.getJSONObject(0);
				prenom = element.getString("firstname");
				nom = element.getString("lastname");
				age = element.getString("age");
				// The username comes from the launching intent, not from the reply.
				username = getIntent().getStringExtra("username");
				email = element.getString("email");
				scoreValue = Integer.parseInt(element.getString("score"));
				// avatar is appended to the images base string resource to form the download URL.
				mAvatarUrl = getString(R.string.mibebex_images)
						+ element.getString("avatar");
				setScore(scoreValue);
			} catch (JSONException | NumberFormatException e) {
				// On a malformed response or score, setError shows the score as unknown. The
				// profile fields may then still be null.
				setError();
			}
		}
	}

	@Override
	public void setError() {
		findViewById(R.id.score_wait).setVisibility(View.GONE);
		// The score stored in the preferences is the logged-in user's own, not this user's, so
		// there is none to fall back to.
		Toast.makeText(this,
				getResources().getString(R.string.score_error),
				Toast.LENGTH_SHORT).show();
		((TextView) findViewById(R.id.score_value))
				.setText("?");
	}

	/**
	 * method to retrieve score from Mibebex
	 */
	private void getScore() {

		SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		// Both values are appended as they are; the session comes from the app's private
		// preferences and defaults to empty.
		String query = getResources().getString(R.string.mibebex_api)
				+ "getUserProfileById.php" 					
				+"?"				
				+"session="+ settings.getString("session", "")  
				+"&userid="+getIntent().getStringExtra("userId");
		
		GetJsonDataTask scoreTask = new GetJsonDataTask(this);
		scoreTask.execute(query);
	}

	/**
	 * sets the score and profile to be displayed
	 * 
	 * @param score
	 *            the score of the user
	 */
	private void setScore(int score) {
		Resources res = getResources();

		String scoreString = String.format(res.getString(R.string.score), score);		
		TextView points = (TextView) findViewById(R.id.score_value);
		points.setText(scoreString);
		// The same level index chooses the score color here and the badge below.
		points.setTextColor(mLevels.get(currentLevel(score)).mColor);
		
		TextView prenomView = (TextView) findViewById(R.id.update_profile_name);
		TextView nomView = (TextView) findViewById(R.id.update_profile_surname);
		TextView ageView = (TextView) findViewById(R.id.update_profile_age);
		TextView usernameView = (TextView) findViewById(R.id.update_profile_username);
		TextView emailView = (TextView) findViewById(R.id.update_profile_mail);
		ImageView imageRef = (ImageView) findViewById(R.id.choose_avatar_thumb);
		
		// The avatar loads in a separate task; the text fields are filled without waiting for it.
		GetThumnailsTask task = new GetThumnailsTask(imageRef);
		task.execute(mAvatarUrl);
		
		prenomView.setText(prenom);
		nomView.setText(nom);
		ageView.setText(age);
		usernameView.setText(username);
		emailView.setText(email);
		
		fadeIn(points);

		// set level badge
		String.format(res.getString(R.string.current_level), mLevels.get(currentLevel(score)).mName);
		
		ImageView badge = (ImageView) findViewById(R.id.score_badge);
		badge.setImageDrawable(getResources().getDrawable(mLevels.get(currentLevel(score)).mDrawable));
		fadeIn(badge);
	}

	/**
	 * returns the level index corresponding to the given score
	 * 
	 * @param score
	 * @return
	 */
	private int currentLevel(int score) {

		// Stops at the first level whose lower bound exceeds the score and returns the one before
		// it. Example: 250 stops at bound 300 (index 3) and returns 2; 900 passes all five and
		// returns 4.
		int i;
		for (i = 0; i < mLevels.size(); i++) {
			if (mLevels.get(i).mLowerBound > score)
				break;
		}
		return (i - 1);
	}

	/**
	 * initializes the mLevels
	 * 
	 * @return the level list
	 */
	private ArrayList<Level> instantiateLevels() {

		ArrayList<Level> toReturn = new ArrayList<Level>();
		Resources res = getResources();

		// score_levels must hold at least five names, one for each level below.
		String[] names = res.getStringArray(R.array.score_levels);
		
		// Bounds 0, 100, 200, 300 and 500 give five levels. A score equal to a bound falls in the
		// higher level; for example, 100 is level 1.
		toReturn.add(new Level(0, names[0],
				res.getColor(R.color.score_wood), R.drawable.wood));
		toReturn.add(new Level(100, names[1],
				res.getColor(R.color.score_bronze), R.drawable.bronze));
		toReturn.add(new Level(200, names[2],
				res.getColor(R.color.score_silver), R.drawable.silver));
		toReturn.add(new Level(300, names[3],
				res.getColor(R.color.score_gold), R.drawable.gold));
		toReturn.add(new Level(500, names[4],
				res.getColor(R.color.score_master), R.drawable.master));
		
		return toReturn;
	}

	private class Level {

		public int mLowerBound;
		public String mName;
		public int mColor;
		public int mDrawable;

		public Level(int bound, String name, int color, int drawable) {
			mLowerBound = bound;
			mName = name;
			mColor = color;
			mDrawable = drawable;
		}
	}
	
	/**
	 * The animation is loaded anew for each call, so the score and the badge fade independently.
	 */
	private void fadeIn(View view) {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slow_fade_in);
		view.startAnimation(anim);
	}
}
