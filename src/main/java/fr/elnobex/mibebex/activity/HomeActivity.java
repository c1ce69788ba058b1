package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.JsonParser;
import fr.elnobex.mibebex.LogoutTask;
import fr.elnobex.mibebex.NetworkUtil;
import fr.elnobex.mibebex.adapter.HomeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Home screen listing the latest jobs and tips. The list stays hidden until setData fills it, and
 * the news list is reloaded whenever a tip detail opened from here reports a positive result.
 */
public class HomeActivity extends AbstractMibebexActivity {

    /** List of news datas */
    ArrayList<HashMap<String, String>> mDatas;

    /**
     * Init the activity
     * 
     * @param savedInstanceState
     *            The persisted state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the layout
        setContentView(R.layout.home);

        // hide the list
        findViewById(R.id.home_list).setVisibility(View.GONE);

        // Add a footer to the list
        View footer = new View(this);
        // The empty footer adds bottom space. Passing false as the last argument makes it
        // unselectable, so a tap on it does not reach the click listener.
        footer.setMinimumHeight(50);
        ((ListView) findViewById(R.id.home_list)).addFooterView(footer, null, false);
        ((ListView) findViewById(R.id.home_list)).setCacheColorHint(Color.TRANSPARENT);

        // Load the datas
        loadData();
    }

    /** On resume, change the connect button */
    @Override
    protected void onResume() {
        super.onResume();
        // The button text is refreshed on every resume because the session can change while
        // another screen is on top. connect() relies on this text to pick its action.
        if (MibebexActivity.isSessionOpen(this)) {
            ((Button) findViewById(R.id.home_bar_btn)).setText(R.string.deconnexion);
        } else {
            ((Button) findViewById(R.id.home_bar_btn)).setText(R.string.connexion);
        }
    }

    /**
     * Request for a resut, check if a tip was liked or not. If yes, refresh the
     * view
     * 
     * @param requestCode
     *            The request code
     * @param resultCode
     *            The result code
     * @param data
     *            The intent with datas
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TipDetailActivity is started from the list with REQUEST_CODE_LIKE; a result above zero
        // means the tip changed, so the news is fetched again. The super call is skipped.
        if ((requestCode == TipsActivity.REQUEST_CODE_LIKE) && (resultCode > 0)) {
            loadData();
        }
    }

    /**
     * Set the datas from the Json Object
     * 
     * @param obj
     *            The json object
     */
    public void setData(JSONObject obj) {
        try {
            mDatas = new ArrayList<HashMap<String, String>>();
            // Convert JSON Object to array
            JSONObject latest = obj.getJSONArray("elements").getJSONObject(0);
            JsonParser jparser = new JsonParser();
            // Parse each element of the array
            for (int i = 1; i <= latest.length(); i++) {
                HashMap<String, String> listElem = jparser.parseLatest(latest.getJSONObject(Integer.toString(i)));
                // Add the HashMap to a global list
                mDatas.add(listElem);
            }
        } catch (Exception e) {
            // On any parse failure, the items added before it are kept and still shown. The list
            // below is displayed even if mDatas is empty.
            Log.e(getString(R.string.log_tag), "unable to retrieve latest news, caused by:\n" + e.toString());
        }

        // Retrieve the list
        ListView list = (ListView) findViewById(R.id.home_list);
        // Hide the loader
        findViewById(R.id.home_wait).setVisibility(View.GONE);
        // Display the list
        list.setVisibility(View.VISIBLE);
        // Fill the list with datas
        list.setAdapter(new HomeListAdapter(getWindow(), mDatas));
        // Set the listener
        list.setOnItemClickListener(new HomeNewsListener());
    }

    /** Set the error view and hide the wait view */
    public void setError() {
        findViewById(R.id.home_wait).setVisibility(View.GONE);
        findViewById(R.id.home_error).setVisibility(View.VISIBLE);
    }

    /**
     * Connect the user, if no user is connected Otherwise, disconnect the user
     */
    public void connect(View view) {
        String connect = getResources().getString(R.string.connexion);

        // The action depends on the label: the "connexion" text opens the login dialog, and any
        // other text asks before logging out.
        if (((Button) view).getText().equals(connect)) {
            // The dialog gets the bar button so it can relabel it after a login.
            ConnectDialog connectDialog = new ConnectDialog(this, (Button) findViewById(R.id.home_bar_btn));
            connectDialog.setOwnerActivity(this);
            connectDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_deconnexion).setCustomTitle(null).setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            disonnect();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /** Disconnect the user and set the button */
    public void disonnect() {
        String wait_msg = getResources().getString(R.string.wait);
        // The progress dialog cannot be cancelled. LogoutTask receives it and is expected to end
        // it through onDisconnect.
        ProgressDialog d = ProgressDialog.show(this, "", wait_msg, false);
        new LogoutTask(this, d).execute();
    }

    /**
     * Called once the logout finishes. It restores the connect label and dismisses the progress
     * dialog opened in disonnect().
     */
    public void onDisconnect(ProgressDialog progress) {
        ((TextView) findViewById(R.id.home_bar_btn)).setText(R.string.connexion);
        progress.dismiss();
    }

    /** Display credit of the application */
    public void credits(View v) {
        CreditsDialog dialog = new CreditsDialog(this);
        dialog.show();
    }

    /** Load the news */
    private void loadData() {
        // Without a network nothing is requested and the loader is left visible behind the alert.
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Retrieve the user's preferences
            getSharedPreferences("Mibebex", MODE_PRIVATE);
            // Get the activity's langage
            String lang = Locale.getDefault().getLanguage();
            String region = Locale.getDefault().getCountry();

            // Call the task for get the latest news
            GetJsonDataTask news = new GetJsonDataTask(HomeActivity.this);
            // The request asks for at most 30 items and sends the device's language and country
            // codes, for example "fr" and "FR".
            news.execute(getString(R.string.mibebex_api) + "getlatest.php" + "?" + "limit=" + "30" + "&" + "myCompany=" + "no" + "&"
                    + "lang=" + lang + "&" + "region=" + region + "&" + "version=1.3");
            Log.d("URL", getString(R.string.mibebex_api) + "getlatest.php" + "?" + "limit=" + "30" + "&" + "myCompany=" + "no"
                    + "&" + "lang=" + lang + "&" + "region=" + region + "&" + "version=1.3");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.internet_error).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Listen the click on a news. Open the job or tip detail activity
     * 
     */
    public class HomeNewsListener implements OnItemClickListener {
        /**
         * When an Item of the list is clicked, construct the intent and start
         * the activity
         * 
         * @param adapterView
         *            The adapter view
         * @param view
         *            The view
         * @param position
         *            The position of the clicked elem in the list
         * @param id
         *            The id of the clicked elem
         */
        public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
            // The position maps straight to mDatas. The footer cannot be clicked, so it never
            // indexes past the list.
            HashMap<String, String> data = mDatas.get(position);
            // Check if the news is a job
            if (data.get("type").equals("jobs")) {
                Intent intent = new Intent(HomeActivity.this, JobDetailActivity.class);
                intent.putExtra("date", data.get("date"));
                intent.putExtra("id_job", data.get("id"));
                intent.putExtra("jobs_username", data.get("jobs_username"));
                intent.putExtra("company", data.get("company"));
                intent.putExtra("position", data.get("position"));
                intent.putExtra("salary", data.get("salary"));
                intent.putExtra("jobtype", data.get("jobtype"));
                intent.putExtra("tendance", data.get("tendance"));
                intent.putExtra("date_deadline", data.get("date_deadline"));
                intent.putExtra("description", data.get("description"));
                intent.putExtra("usermail", data.get("Useremail"));
                intent.putExtra("userId", data.get("jobs_userId"));
                startActivity(intent);
            } else if (data.get("type").equals("tips")) {
                Intent intent = new Intent(HomeActivity.this, TipDetailActivity.class);
                intent.putExtra("id_tip", data.get("id"));
                intent.putExtra("date", data.get("date"));
                intent.putExtra("company", data.get("company"));
                intent.putExtra("tips_username", data.get("tips_username"));
                intent.putExtra("title", data.get("title"));
                intent.putExtra("description", data.get("description"));
                intent.putExtra("LikeCount", data.get("LikeCount"));
                intent.putExtra("UnLikeCount", data.get("UnLikeCount"));
                intent.putExtra("image_url", data.get("image_url"));
                intent.putExtra("usermail", data.get("Useremail"));
                intent.putExtra("like", data.get("Like"));
                intent.putExtra("dislike", data.get("UnLike"));
                intent.putExtra("userId", data.get("tips_userId"));
                // This is the only launch started for a result. Its request code must match the
                // check in onActivityResult.
                startActivityForResult(intent, TipsActivity.REQUEST_CODE_LIKE);
            }
        }
    }
}
