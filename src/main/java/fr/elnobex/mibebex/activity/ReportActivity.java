/*
 * Abuse-report screen built on the add_feedback layout: onCreate retitles it and hides the three
 * sharing controls. submitFeedback sends the comment, with the id and type from the intent extras,
 * to report.php via GetJsonDataTask, then shows the wait indicator and hides the keyboard. The
 * task later calls setData with the reply or setError. Both hide the wait indicator and show a
 * toast with the outcome.
 */
package fr.elnobex.mibebex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.GetJsonDataTask;
import fr.elnobex.mibebex.TextViewPlus;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AbstractMibebexActivity
{
    private Bundle mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_feedback);
        ViewGroup feedbackTopBar = (ViewGroup) findViewById(R.id.add_feedback_bar);

        // Child 1 of the top bar is the title view, which is renamed for reports.
        TextViewPlus tViewTitle = (TextViewPlus) feedbackTopBar.getChildAt(1);
        tViewTitle.setText(R.string.report_an_abuse);

        TextView tViewDesc = (TextView) findViewById(R.id.add_feedback_title);
        tViewDesc.setText(R.string.report_desc);

        findViewById(R.id.add_feedback_facebook).setVisibility(View.GONE);
        findViewById(R.id.add_feedback_twitter).setVisibility(View.GONE);
        findViewById(R.id.add_feedback_web).setVisibility(View.GONE);

        // The extras must hold "id" and "type", which are read only when the report is sent.
        mParams= getIntent().getExtras();
    }

    @Override
    public void setData(JSONObject json)
    {
        findViewById(R.id.add_feedback_wait).setVisibility(View.GONE);

        // Success needs the first "elements" entry to equal "Email Sent Successfully" exactly. A
        // null reply, any other text or malformed JSON all show the same error toast.
        if(json != null)
        {
            Log.d("Mibebex", json.toString());
            try
            {
                JSONArray array;
                String textResult;

                array = json.getJSONArray("elements");
                textResult = array.get(0).toString();

                if (textResult.equals("Email Sent Successfully"))
                {
                    // TODO faire une vrai popup avec vrai message
                    Toast.makeText(this, getResources().getString(R.string.report_success), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.d("Mibebex", json.toString());
                    Toast.makeText(this, getResources().getString(R.string.report_error), Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException e)
            {
                Toast.makeText(this, getResources().getString(R.string.report_error), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.report_error), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void setError()
    {
        findViewById(R.id.add_feedback_wait).setVisibility(View.GONE);
        Toast.makeText(this, getResources().getString(R.string.report_error), Toast.LENGTH_SHORT).show();
    }

    public void submitFeedback(View view)
    {
        String desc = ((EditText) findViewById(R.id.add_feedback_desc)).getText().toString();
        
        SharedPreferences settings = getSharedPreferences(MibebexActivity.SESSION_PREFERENCES, Context.MODE_PRIVATE);
        String session = settings.getString("session", "");

        // The report goes out as a GET query. Only the comment passes through URLEncoder, in its
        // one-argument form with the platform default charset; for example, "bad ad" becomes
        // "bad+ad".
        String url = getResources().getString(R.string.mibebex_api) + "report.php" + "?";
        url += "session=" + session + "&";
        url += "id=" + mParams.getString("id") + "&";
        url += "type=" + mParams.getString("type") + "&";
        url += "comment=";

        url += URLEncoder.encode(desc);

        GetJsonDataTask task = new GetJsonDataTask(this);
        task.execute(url);

        // Shown once the request has started and hidden again in setData or setError.
        findViewById(R.id.add_feedback_wait).setVisibility(View.VISIBLE);

        View addFeedback = findViewById(R.id.add_feedback);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard using the window token of the form view.
        imm.hideSoftInputFromWindow(addFeedback.getWindowToken(), 0);
    }
}
