/*
 * Shows the user's score, its level badge and the points left to the next level. onCreate builds
 * the level table before getScore starts the request, because setScore looks levels up in mLevels.
 * The result comes back through setData or setError. A score that can't be read from the response
 * falls back to the value stored under "score" in the "Mibebex" preferences, and "?" is shown only
 * when that also fails. Each filled view then fades in.
 */
package fr.elnobex.mibebex.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScoreActivity extends AbstractMibebexActivity {
	
	/**
	 * Levels in ascending order of lower bound; currentLevel relies on this order to stop at the
	 * first bound above the score.
	 */
	private ArrayList<Level> mLevels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score);
		
		mLevels = instantiateLevels();
				
		getScore();
	}
	
	/**
	 * Returns the index of the highest level whose lower bound is at most the score. For 150 the
	 * loop passes bounds 0 and 100, stops at 200 with i = 2, and returns 1. For 600 it runs off
	 * the end at i = 5 and returns 4.
	 */
	private int currentLevel(int score) {
		int i;
		for (i = 0; i < mLevels.size() && mLevels.get(i).mLowerBound <= score; i++) ;
		
		return i - 1;
	}
	
	/**
	 * Bounds 0, 100, 200, 300 and 500 pair with the first five entries of the score_levels array,
	 * so that array needs at least five names.
	 */
	private ArrayList<Level> instantiateLevels() {
		ArrayList<Level> toReturn = new ArrayList<ScoreActivity.Level>();
		Resources res = this.getResources();
		
		String[] names = res.getStringArray(R.array.score_levels);
				
		toReturn.add(new Level(0, names[0], res.getColor(R.color.score_wood), R.drawable.wood));
		toReturn.add(new Level(100, names[1], res.getColor(R.color.score_bronze), R.drawable.bronze));
		toReturn.add(new Level(200, names[2], res.getColor(R.color.score_silver), R.drawable.silver));
		toReturn.add(new Level(300, names[3], res.getColor(R.color.score_gold), R.drawable.gold));
		toReturn.add(new Level(500, names[4], res.getColor(R.color.score_master), R.drawable.master));
		
		return toReturn;
	}
	
	@Override
	public void setData(JSONObject score) {
		// A null response is ignored here, and the wait indicator stays visible.
		if(score != null) {
			findViewById(R.id.score_wait).setVisibility(View.GONE);
			try {
				// The score arrives as a string. A missing key or non-numeric text lands in the
				// catch, which switches to the stored score.
				int scoreValue = Integer.parseInt(score.getString("score"));
				
				setScore(scoreValue);
			} catch(Exception e) {
				setError();
			}

		}
	}

	@Override
	public void setError() {
		findViewById(R.id.score_wait).setVisibility(View.GONE);
		SharedPreferences sp = getSharedPreferences("Mibebex", MODE_PRIVATE);
		
		try {
			// With no stored score, the empty default string fails to parse, which leads to the
			// error toast.
			int score = Integer.parseInt(sp.getString("score", ""));
						
			setScore(score);
		} catch(Exception e1) {
			Toast.makeText(ScoreActivity.this, 
					getResources().getString(R.string.score_error), 
					Toast.LENGTH_SHORT).show();
			((TextView)findViewById(R.id.score_value)).setText("?");
		}
	}
	
	/**
	 * The session token from preferences is appended as is. The wait indicator stays shown until
	 * setData or setError hides it.
	 */
	private void getScore() {
		SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
		String url = getResources().getString(R.string.mibebex_api) + "getScore.php?";
		
		url += "session=" + settings.getString("session", "");
		GetJsonDataTask getJsonData = new GetJsonDataTask(ScoreActivity.this);
		getJsonData.execute(url);
		
		findViewById(R.id.score_wait).setVisibility(View.VISIBLE);
	}
	
	private void fadeIn(View view) {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slow_fade_in);
		view.startAnimation(anim);
	}
	
	private void setScore(int score) {
		Resources res = getResources();
		String scoreString = String.format(res.getString(R.string.score), score);
		TextView points = (TextView) findViewById(R.id.score_value);
		points.setText(scoreString);
		points.setTextColor(mLevels.get(currentLevel(score)).mColor);
		fadeIn(points);
		
		String.format(res.getString(R.string.current_level), mLevels.get(currentLevel(score)).mName);
		
		ImageView badge = (ImageView) findViewById(R.id.score_badge);
		badge.setImageDrawable(getResources().getDrawable(mLevels.get(currentLevel(score)).mDrawable));
		fadeIn(badge);
		
		TextView comment = (TextView) findViewById(R.id.score_next);
		int index = currentLevel(score);
		// Below the top level, the text names the next level and the points still needed, read as
		// HTML. For example, 150 points gives the third level's name and 200 - 150 = 50. At the
		// top level a fixed message is shown instead.
		if (index < mLevels.size() - 1) {
			Level l = mLevels.get(index + 1);
			String text = String.format(res.getString(R.string.next_mibebex_aptitude), 
					l.mName,
					l.mLowerBound - score);
			Spanned styledText = Html.fromHtml(text);
			comment.setText(styledText);
		} else {
			String text = res.getString(R.string.last_mibebex_aptitude);
			comment.setText(text);
		}
		fadeIn(comment);
	}
	
	private class Level {
		public int mLowerBound;
		public String mName;
		public int mColor;
		public int mDrawable;
		
		public Level(int bound, String name, int color, int drawable) {
			this.mLowerBound = bound;
			this.mName = name;
			this.mColor = color;
			this.mDrawable = drawable;
		}
	}
}
