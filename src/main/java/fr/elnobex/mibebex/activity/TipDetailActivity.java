/*
 * Shows one tip taken from the launching intent's extras, loads its thumbnail, and lets a
 * signed-in user vote once and read or post comments through the server API. Each request runs as
 * a GetJsonDataTask whose reply comes back through setData or setError, and mFlag, set by the task
 * just before that delivery, decides how the reply is read. Comments are fetched at creation when
 * a session is open. After a comment is posted successfully, the shown comment views are removed
 * and the list is fetched again.
 */
package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;
import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.GetThumnailsTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tip detail screen built from the intent extras, which must hold string values for the tip keys
 * read below (counts and id_tip as parseable integers). Like, dislike and comment requests share
 * one async task callback, so each task sets mFlag to its own request before handing its reply on.
 */
public class TipDetailActivity extends AbstractMibebexActivity {
	/**
	 * Request kinds kept in mFlag; the values only need to differ from each other and from 0,
	 * which mFlag holds at start and after every vote reply.
	 */
	private static final int POST_LIKE_FLAG = 0x16;
	private static final int POST_DISLIKE_FLAG = 0x17;
	private static final int GET_COMMENTS_FLAG = 0x1B;
	private static final int POST_COMMENT_FLAG = 0x1C;
	
	private Bundle mParams;
	private int mFlag = 0;
	/**
	 * True once the user has voted either way, from the extras or from a successful vote;
	 * toggleLike then sends nothing more.
	 */
	private boolean userLike = false;
	private ArrayList<HashMap<String, String>> mCommentsData;
	/**
	 * The comment views currently attached to the layout, kept so eraseComments can remove exactly
	 * these before a refetch.
	 */
	private ArrayList<View> mCommentsViews = new ArrayList<View>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_tip_detail);
		
		mParams = getIntent().getExtras();
		
		ImageView thumbnail = (ImageView) findViewById(R.id.home_tip_detail_thumbnail);
		String url = mParams.getString("image_url");
		GetThumnailsTask task = new GetThumnailsTask(thumbnail);
		// The thumbnail loads asynchronously, so the text fields below fill in without waiting for
		// the image.
		task.execute(url);
		
		TextView child;
		// Each labelled row holds its value TextView as its second child, index 1.
		child = (TextView) ((TableRow) findViewById(R.id.home_tip_detail_date)).getChildAt(1);
		child.setText(DateUtil.parseDate(mParams.getString("date")));
		child = (TextView) ((TableRow) findViewById(R.id.home_tip_detail_name)).getChildAt(1);
		child.setText(mParams.getString("tips_username"));
		child = (TextView) ((TableRow) findViewById(R.id.home_tip_detail_company)).getChildAt(1);
		child.setText(mParams.getString("company"));
		child = (TextView) ((TableRow) findViewById(R.id.home_tip_detail_title)).getChildAt(1);
		child.setText(mParams.getString("title"));
		child = (TextView) findViewById(R.id.home_tip_detail_desc);
		child.setText(mParams.getString("description"));
		
		int likeCount = Integer.parseInt(mParams.getString("LikeCount"));
		int dislikeCount = Integer.parseInt(mParams.getString("UnLikeCount"));
		setLikes(likeCount, dislikeCount);
		
		// Signed-out users see both vote buttons greyed out; signed-in users who already voted see
		// the same and get userLike set.
		if (!MibebexActivity.isSessionOpen(this)) {
			findViewById(R.id.home_tip_detail_like_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.like_off));
			findViewById(R.id.home_tip_detail_dislike_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_off));
		} else {
			String like = mParams.getString("like");
			String dislike = mParams.getString("dislike");
			// Both extras must be present when a session is open; any value other than "Yes"
			// leaves voting enabled.
			if (like.equals("Yes") || dislike.equals("Yes")) {
				userLike = true;
				findViewById(R.id.home_tip_detail_like_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.like_off));
				findViewById(R.id.home_tip_detail_dislike_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_off));
			}
		}
		
		if (!MibebexActivity.isSessionOpen(this)) {
			findViewById(R.id.home_tip_detail_comment).setVisibility(View.GONE);
			findViewById(R.id.home_tip_detail_comment_login).setVisibility(View.VISIBLE);
		} else {
			getComments();
		}
		
		// RESULT_CANCELED (0) means nothing changed; a successful vote later replaces it with the tip id.
		setResult(RESULT_CANCELED);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result goes to the shared Facebook object's authorize callback; super is
		// not called here.
		MibebexActivity.sFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void setData(JSONObject response) {
		// The spinner is hidden for every reply, including a null one, before anything else is
		// checked.
		findViewById(R.id.home_tip_detail_progress).setVisibility(View.GONE);
		
		if (response == null) {
			return;
		}
		
		// A vote reply carries elements.Message and elements.Count, where Count is the new total
		// for the side voted on; the other side's total is re-read from the extras. With LikeCount
		// "4", UnLikeCount "2" and a like reply Count "5", the screen shows 5 likes and 2
		// dislikes.
		if (mFlag == POST_LIKE_FLAG || mFlag == POST_DISLIKE_FLAG) {
			try {
				String success = response.getJSONObject("elements").getString("Message");
				int newCount = Integer.parseInt(response.getJSONObject("elements").getString("Count"));
				
				if (success.equals("SUCCESS")) {
					userLike = true;
					Toast.makeText(this, getResources().getString(R.string.like_tip_success), Toast.LENGTH_SHORT).show();
					findViewById(R.id.home_tip_detail_like_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.like_off));
					findViewById(R.id.home_tip_detail_dislike_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_off));
					
					if (mFlag == POST_LIKE_FLAG) {
						int dislikes = Integer.parseInt(mParams.getString("UnLikeCount"));
						setLikes(newCount, dislikes);
					} else {
						int likes = Integer.parseInt(mParams.getString("LikeCount"));
						setLikes(likes, newCount);
					}
					// With id_tip "37", the activity result code becomes 37.
					setResult(Integer.parseInt(mParams.getString("id_tip")));
				} else {
					Toast.makeText(this, getResources().getString(R.string.like_tip_error), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Log.d("Mibebex", "wrong JSON response structure \n" + "cause: " + e.getMessage());
				Toast.makeText(this, getResources().getString(R.string.like_tip_error), Toast.LENGTH_SHORT).show();
			} finally {
				// Runs for success, refusal and a malformed reply alike.
				mFlag = 0;
			}
		} else if (mFlag == POST_COMMENT_FLAG) {
			try {
				// A comment post reply is read from the top-level "success" key; only "TRUE"
				// triggers a refresh, and any other value changes nothing on screen.
				String success = response.getString("success");
				
				if (success.equals("TRUE")) {
					// Without this removal, showComments would append the whole list again below
					// the old views.
					eraseComments(mCommentsViews);
					getComments();
				}
			} catch (JSONException e) {
				Toast.makeText(this, getResources().getString(R.string.validate_comment_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Every other flag value, including GET_COMMENTS_FLAG and 0, reads the reply as a
			// comment list.
			mCommentsData = parseComments(response);
			mCommentsViews = showComments(mCommentsData);
		}
	}

	public void setError() {
		// Unlike setData, this uses INVISIBLE, and a failed comment fetch shows no toast.
		findViewById(R.id.home_tip_detail_progress).setVisibility(View.INVISIBLE);
		
		if (mFlag == POST_LIKE_FLAG || mFlag == POST_DISLIKE_FLAG) {
			Toast.makeText(this, getResources().getString(R.string.like_tip_error), Toast.LENGTH_SHORT).show();
		} else if (mFlag == POST_COMMENT_FLAG) {
			Toast.makeText(this, getResources().getString(R.string.validate_comment_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void openShareDialog(View view) {
		// Adds "type" to the same extras bundle before it is passed to ShareDialog.
		mParams.putString("type", "tip");
		ShareDialog dialog = new ShareDialog(this, mParams);
		dialog.show();
	}
	
	public void toggleLike(View view) {
		if (MibebexActivity.isSessionOpen(this)) {
			if (!userLike) {
				findViewById(R.id.home_tip_detail_progress).setVisibility(View.VISIBLE);
				
				SharedPreferences settings = getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
				String url;
				
				// The like button picks addLikeTip.php; any other view id is treated as the
				// dislike button.
				if (view.getId() == R.id.home_tip_detail_like_btn) {
					url = getResources().getString(R.string.mibebex_api)
					+ "addLikeTip.php"
					+ "?"
					+ "tipId=" + mParams.getString("id_tip")
					+ "&session=" + settings.getString("session", "");
					mFlag = POST_LIKE_FLAG;
				} else {
					url = getResources().getString(R.string.mibebex_api)
					+ "unLikeTip.php"
					+ "?"
					+ "tipId=" + mParams.getString("id_tip")
					+ "&session=" + settings.getString("session", "");
					mFlag = POST_DISLIKE_FLAG;
				}
				// The task captures the flag value now, so its reply is read as this vote.
				newTask(mFlag).execute(url);
			}
		} else {
			// Signed out: a modal dialog asks the user to connect, and only its OK button closes
			// it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(false);
	        builder.setTitle(null);
	        builder.setMessage(R.string.please_connect);
	        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        builder.create().show();
		}
	}
	
	public void sendComment(View view) {
		EditText desc = (EditText) findViewById(R.id.home_tip_detail_comment_desc);
		String descString = desc.getText().toString();
		
		// An empty text sends nothing, but the field is still cleared and the keyboard hidden.
		if (!descString.equals("")) {
			findViewById(R.id.home_tip_detail_progress).setVisibility(View.VISIBLE);
			
			SharedPreferences settings = getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
			String url = getResources().getString(R.string.mibebex_api)
			+ "addComment.php"
			+ "?"
			+ "session_id=" + settings.getString("session", "")
			+ "&"
			+ "idTip=" + mParams.getString("id_tip")
			+ "&"
			+ "comment=";
			// Only the comment text is URL-encoded; the session and tip id are appended as they
			// are.
			url += URLEncoder.encode(descString);
			
			mFlag = POST_COMMENT_FLAG;
			newTask(mFlag).execute(url);
		}
		
		desc.setText("");
		
		View layout = findViewById(R.id.home_tip_detail);
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(layout.getWindowToken(), 0);
	}
	
	private void setLikes(int likeCount, int dislikeCount) {
		TextView child;
		child = (TextView) findViewById(R.id.home_tip_detail_likes);
		// getQuantityString picks the plural form for each count and formats the count into it.
		String likesNumber = getResources().getQuantityString(R.plurals.likes_number, likeCount, likeCount);
		String dislikesNumber = getResources().getQuantityString(R.plurals.dislikes_number, dislikeCount, dislikeCount);
		child.setText(likesNumber + ", " + dislikesNumber);
	}
	
	private void getComments() {
		findViewById(R.id.home_tip_detail_progress).setVisibility(View.VISIBLE);
		
		SharedPreferences settings;
		settings = getSharedPreferences("Mibebex", Context.MODE_PRIVATE);
		String url = getResources().getString(R.string.mibebex_api)
		+ "getCommentsByTip.php"
		+ "?"
		+ "session_id=" + settings.getString("session", "")
		+ "&"
		+ "idTip=" + mParams.getString("id_tip");
		
		mFlag = GET_COMMENTS_FLAG;
		// Called from onCreate and after each successful comment post.
		newTask(mFlag).execute(url);
	}
	
	/**
	 * A task that sets mFlag back to its own request when its reply comes, so that a reply is read
	 * as what was asked even when another request started in the meantime.
	 */
	private GetJsonDataTask newTask(final int flag) {
		return new GetJsonDataTask(this) {
			@Override
			protected void onPostExecute(JSONObject result) {
				// Set before super so setData or setError, reached through the parent callback,
				// sees this request's kind.
				mFlag = flag;
				super.onPostExecute(result);
			}
		};
	}
	
	private ArrayList<HashMap<String, String>> parseComments(JSONObject response) {
		ArrayList<HashMap<String, String>> comments;
		try {
			comments = new ArrayList<HashMap<String, String>>();
			// A missing field in any entry aborts the whole parse, shows a toast and yields an
			// empty list, so no comments are shown.
			JSONArray rootData = response.getJSONArray("comments");
			for(int i = 0; i < rootData.length(); i++) {
				HashMap<String, String> elem = new HashMap<String, String>();
				JSONObject data = rootData.getJSONObject(i);
				elem.put("userId", data.getString("UserId"));
				elem.put("username", data.getString("Username"));
				elem.put("date", data.getString("Date"));
				elem.put("comment", data.getString("Comment"));
				comments.add(elem);
			}
		} catch (JSONException e) {
			Toast.makeText(this, getResources().getString(R.string.get_comments_error), Toast.LENGTH_SHORT).show();
			comments = new ArrayList<HashMap<String, String>>();
		}
		
		return comments;
	}
	
	private ArrayList<View> showComments(ArrayList<HashMap<String, String>> data) {
		// Each inflated comment root is renamed -25, -26 and so on, so the next lookup of
		// R.id.comment finds only the newly inflated view.
		int falseViewId = -25;
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup parent = (ViewGroup) findViewById(R.id.home_tip_detail_social_stuff);
		ArrayList<View> toReturn = new ArrayList<View>(); 
		
		for (HashMap<String, String> elem : data) {
			// Inflating with a parent attaches the view to it and returns the parent, hence the
			// lookup by id on the next line.
			inflater.inflate(R.layout.comment, parent);
			View comment = parent.findViewById(R.id.comment);
			comment.setId(falseViewId--);
			
			String username = elem.get("username");
			// The date field must be a numeric string; it is parsed as a long before formatting.
			String date = DateUtil.parseDate(Long.parseLong(elem.get("date")));
			String content = elem.get("comment");
			
			TextView child;
			child = (TextView) comment.findViewById(R.id.comment_username);
			child.setText(username);
			
			child = (TextView) comment.findViewById(R.id.comment_date);
			child.setText(date);
					
			child = (TextView) comment.findViewById(R.id.comment_content);
			child.setText(content);
			
			toReturn.add(comment);
		}
		
		return toReturn;
	}
	
	private void eraseComments(ArrayList<View> commentViews) {
		ViewGroup parent = (ViewGroup) findViewById(R.id.home_tip_detail_social_stuff);
		// Only the listed views are removed; the rest of the section stays.
		for (View elem : commentViews) {
			parent.removeView(elem);
		}
	}
	
	public void launchDetail(View view) 
    {
        // Opens the tip author's profile using the userId and tips_username extras.
        Intent intent = new Intent(this, OtherUserProfile.class);
        intent.putExtra("userId", mParams.getString("userId"));
        intent.putExtra("username", mParams.getString("tips_username"));
        Log.d("userId", " " + mParams.getString("userId"));
        startActivity(intent);
    }
}
