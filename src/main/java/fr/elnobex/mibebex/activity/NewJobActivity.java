/*
 * Collects the fields of a new job offer on one screen and sends them to the server in a single
 * GET request. Each choose handler opens a dialog, a date picker or a chooser activity. It stores
 * the choice in a field and copies its label into the second child of the matching table row; the
 * company comes back through onActivityResult. addJob reads those fields with the typed text and
 * refuses to send until company, type, position, deadline, salary and tendance are all set. Only
 * then does it show the wait view and start a GetJsonDataTask. setData and setError hide the wait
 * view again, and setData finishes the activity with RESULT_OK only on a "YES" reply.
 */
package fr.elnobex.mibebex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;
import fr.elnobex.mibebex.GetJsonDataTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewJobActivity extends AbstractMibebexActivity {

	/**
	 * Indexes of the two entries in chooseType's list; the chosen index is also the value sent as
	 * jobtype.
	 */
	private static final int JOB = 0;
	private static final int INNERSHIP = 1;
	/**
	 * Request code that ties the company chooser's result back to onActivityResult.
	 */
	private static final int REQUEST_CODE_SELECT = 100;

	/**
	 * -1 means "not chosen" for both ids, and addJob checks for it before sending. mCategoryId is
	 * also the checked item of the type dialog, where -1 checks nothing.
	 */
	private int mCategoryId = -1;
	private int mCompanyId = -1;
	/**
	 * Deadline in the yyyy-MM-dd form sent to the server; it stays empty until a date is picked,
	 * which both chooseDate and addJob test.
	 */
	private String mDateStyleUS = "";
	/**
	 * Salary and tendance hold the labels as shown on screen; empty means not yet chosen.
	 */
	private String mSalary = "";
	private String mTendance = "";

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// layout initialisation
		setContentView(R.layout.new_job);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE_SELECT:
			// a cancelled chooser keeps the company chosen before
			if(resultCode != RESULT_CANCELED)
				mCompanyId = resultCode;
			if(data != null){
				Bundle bundle = data.getExtras();
				// update name in the layout
				TextView t = (TextView) ((TableRow) findViewById(R.id.new_job_company)).getChildAt(1);
				t.setText(bundle.getString("name"));
			}
			break;
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see fr.elnobex.mibebex.activity.AbstractMibebexActivity#setData(org.json.JSONObject)
	 */
	@Override
	public void setData(JSONObject result){
		// loading finished
		findViewById(R.id.new_job_wait).setVisibility(View.GONE);
		// A null result only hides the wait view, with no toast.
		if(result != null){
			try {
				//  get the value of the JSONObject with the key "Jobs"
				JSONArray jsonArray = result.getJSONArray("Jobs");
				// Only the first element is checked, and only the exact string "YES" counts as
				// success. A missing "Jobs" array throws and ends in the catch, which shows the
				// same error toast.
				Object flag = jsonArray.get(0);
				// clear all data and close the activity for the success case
				if(flag.equals("YES")){
					Toast.makeText(
							NewJobActivity.this, 
							getResources().getString(R.string.new_job_success), 
							Toast.LENGTH_SHORT)
							.show();
					// RESULT_OK reports to the activity that opened this screen that a job was
					// added.
					setResult(RESULT_OK);
					finish();
				}
				else{
					Toast.makeText(
							NewJobActivity.this, 
							getResources().getString(R.string.new_job_error), 
							Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				Toast.makeText(
						NewJobActivity.this, 
						getResources().getString(R.string.new_job_error), 
						Toast.LENGTH_SHORT)
						.show();
				Log.d("Mibebex", "wrong JSON response structure \n"+"cause: "+e.getMessage());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see fr.elnobex.mibebex.activity.AbstractMibebexActivity#setError()
	 */
	@Override
	public void setError(){
		// loading stop
		findViewById(R.id.new_job_wait).setVisibility(View.GONE);
		// toast about the error
		Toast.makeText(
				NewJobActivity.this, 
				getResources().getString(R.string.new_job_error), 
				Toast.LENGTH_SHORT)
				.show();
	}

	public void chooseCompany(View v){
		// open the activity for selecting the company
		Intent intent = new Intent(this,ChooseCompanyActivity.class);
		// The chosen company returns through onActivityResult under REQUEST_CODE_SELECT.
		startActivityForResult(intent,REQUEST_CODE_SELECT);
	}

	public void chooseType(View v){
		// choice between a job or an innership
		final Resources resource = this.getResources();
		final CharSequence[] items = {
				resource.getString(R.string.jobtype_0),
				resource.getString(R.string.jobtype_1)};
		
		// create the alert window
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_type));
		// Tapping an item only stores its index; the row text changes when OK is pressed.
		builder.setSingleChoiceItems(items, mCategoryId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mCategoryId = item;
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// If OK is pressed before any item is tapped, mCategoryId is still -1, so only a
				// log line is written and the row stays as it was.
				if(mCategoryId == JOB){
					setJobType(getResources().getString(R.string.jobtype_0));
				}
				else if(mCategoryId == INNERSHIP){
					setJobType(getResources().getString(R.string.jobtype_1));
				}
				else{
					Log.d("Mibebex","wrong button id");
				}
				dialog.cancel();
			}
		});

		// display the window
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void chooseTendance(View v){
		// hot / mild / cold
		final Resources resource = this.getResources();
		final CharSequence[] items = {
				resource.getString(R.string.tendance_cold),
				resource.getString(R.string.tendance_mild),
				resource.getString(R.string.tendance_hot)};
		
		int id = -1;
		// Finds the index of the stored label so the dialog reopens with it checked. With no
		// earlier choice, id stays -1 and nothing is checked.
		for(int i=0; i<items.length; i++){
			if(mTendance.equals(items[i].toString())){
				id = i;
			}
		}
		
		// create the alert window
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_tendance));
		builder.setSingleChoiceItems(items, id, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mTendance = items[item].toString();
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Pressing OK with nothing ever chosen writes the empty string back to the row.
				setTendance(mTendance);
				dialog.cancel();
			}
		});

		// display the window
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void chooseSalary(View v){
		// value and currency
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_salary));
		
		// create the custom interface
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The salary dialog's content comes from its own layout, and the OK handler below reads
        // amount, currency and checkbox from it.
        final View layout = inflater.inflate(R.layout.choose_salary,
							(ViewGroup) findViewById(R.id.choose_salary));
        builder.setView(layout);

		
		// create the alert window
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				
				// get the value of the amount
				EditText et = (EditText) layout.findViewById(R.id.choose_salary_amount);
				Spinner s = (Spinner) layout.findViewById(R.id.choose_salary_money);
				CheckBox cb = (CheckBox) layout.findViewById(R.id.choose_salary_not_know);
				
				// if "I don't know" is checked
				if(cb.isChecked()){
					mSalary = getResources().getString(R.string.not_know);

					TextView t = (TextView) ((TableRow) findViewById(R.id.new_job_salary)).getChildAt(1);
					t.setText(mSalary);
				}
				else{
					String amount = et.getText().toString();
					// The spinner's items must be strings for this cast to hold.
					String money = (String) s.getItemAtPosition(s.getSelectedItemPosition());
					// An empty amount is sent as zero: an empty box with currency label C selected
					// gives "0 C".
					if(amount.equals("")){
						amount = "0";
					}
	
					mSalary = amount+" "+money;
					
					TextView t = (TextView) ((TableRow) findViewById(R.id.new_job_salary)).getChildAt(1);
					t.setText(mSalary);
				}
				
				// hide the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The dialog's window token is used because the keyboard was opened for the amount
				// field inside the dialog.
				imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
				dialog.cancel();
			}
		});

		// display the window
		final AlertDialog alert = builder.create();
		// handle the event when "I don't know" is checked or not checked.
		CheckBox cb = (CheckBox) layout.findViewById(R.id.choose_salary_not_know);
		// The listener finds the fields through the dialog, which holds them once shown. Checking
		// the box disables amount and currency, and unchecking enables them again.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				EditText et = (EditText) alert.findViewById(R.id.choose_salary_amount);
				Spinner s  = (Spinner) alert.findViewById(R.id.choose_salary_money);
				et.setEnabled(!isChecked);
				s.setEnabled(!isChecked);
			}
		});
		alert.show();
	}

	public void chooseDate(View v){
		int year, month, day;
		
		Calendar c = Calendar.getInstance();
		
		// Reopens the picker on the date picked before, parsed back from its yyyy-MM-dd form;
		// otherwise the picker starts on today.
		if(!mDateStyleUS.equals("")){
			int[] date = DateUtil.getDate("yyyy-MM-dd",mDateStyleUS);
			year = date[0];
			month = date[1];
			day = date[2];
		}
		else{
			year = c.get(Calendar.YEAR);
			// Calendar months count from 0, as the picker's month argument does.
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DATE);
		}
		
		// The picked date comes back through OnDateSet.
		DatePickerDialog picker = new DatePickerDialog(this, new OnDateSet(),year, month, day);
		picker.show();
	}

	public void addJob(View view){
		// query the server for get the result
		TableRow tr = (TableRow)findViewById(R.id.new_job_position);
		String position = ((EditText)tr.getChildAt(1)).getText().toString();
		tr = (TableRow)findViewById(R.id.new_job_industry);
		String industry = ((TextView)tr.getChildAt(1)).getText().toString();
		// Industry and description are read and sent, but the check below does not require them.
		String job = ((EditText)findViewById(R.id.new_job_desc)).getText().toString();

		// Check if all necessary data are filled
		if(mCompanyId == -1 
				|| mCategoryId == -1 
				|| position.equals("") 
				|| mDateStyleUS.equals("")
				|| mSalary.equals("") 
				|| mTendance.equals("")){
			// message alert
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.all_fields_required).setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			// browsing for requesting server
			findViewById(R.id.new_job_wait).setVisibility(View.VISIBLE);
			// The wait view is shown first because setData, setError or the encoding failure below
			// are what hide it again.
			GetJsonDataTask getJsonDataTask = new GetJsonDataTask(this);
			SharedPreferences settings = getSharedPreferences("Mibebex", MODE_PRIVATE);
			// Fixed parameters, the session and user id from the "Mibebex" preferences, and the
			// chosen values go into the URL as they are. The free-text fields are encoded and
			// appended below.
			String url = getResources().getString(R.string.mibebex_api)+
					"insertJobs.php"+
					"?"+
					"build=pro"+
					"&"+
					"region="+Locale.getDefault().getCountry()+
					"&"+
					"lang="+Locale.getDefault().getLanguage()+
					"&"+
					"&session_id="+settings.getString("session", "")+
					"&id_user="+settings.getString("id_user","")+
					"&company_id="+Integer.toString(mCompanyId)+
					"&tendance="+mTendance+
					"&jobtype="+Integer.toString(mCategoryId)+
					"&deadline="+mDateStyleUS+
					"";
			// Position, industry and salary are encoded with the platform's default charset, and
			// only the description names UTF-8. Only that last call can throw the exception caught
			// here.
			try {
				position = URLEncoder.encode(position);
				industry = URLEncoder.encode(industry);
				String salary = URLEncoder.encode(mSalary);
				String jobString = URLEncoder.encode(job,"UTF-8");
				url += "&salary="+salary+"&position="+position+"&industry="+industry+"&job="+jobString+"";		
				getJsonDataTask.execute(url);
			} catch (UnsupportedEncodingException e) {
				// The wait view is hidden again because no request was started.
				findViewById(R.id.new_job_wait).setVisibility(View.GONE);
				// toast about the error
				Toast.makeText(
						NewJobActivity.this, 
						getResources().getString(R.string.new_job_error), 
						Toast.LENGTH_SHORT)
						.show();
				Log.d("Mibebex","bad encoding");
			}
		}
		// hide the keyboard
		View v = findViewById(R.id.new_job);
		// Runs after both branches, so the keyboard closes whether the form was sent or refused.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * @param type
	 */
	private void setJobType(String type){
		// Writes the chosen label into the type row's second child; setTendance does the same for
		// the tendance row.
		TableRow tr = (TableRow) findViewById(R.id.new_job_jobtype);
		TextView at = (TextView) tr.getChildAt(1);
		at.setText(type);
	}
	
	/**
	 * @param tendance
	 */
	private void setTendance(String tendance){
		TableRow tr = (TableRow) findViewById(R.id.new_job_tendance);
		TextView at = (TextView) tr.getChildAt(1);
		at.setText(tendance);
	}

	/**
	 * Formats the picked date as yyyy-MM-dd with a two-digit month and day, stores it for addJob
	 * and shows it in the deadline row through DateUtil.
	 */
	private class OnDateSet implements DatePickerDialog.OnDateSetListener {
		public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

			String yearStr =Integer.toString(year);
			String monthStr;
			String dayStr;
			// monthOfYear counts from 0, hence the +1. For example, monthOfYear 2 and day 7 give
			// "03" and "07".
			if(monthOfYear+1 >= 10){
				monthStr = Integer.toString(monthOfYear+1);
			}
			else{
				monthStr = "0"+Integer.toString(monthOfYear+1);
			}

			if(dayOfMonth >= 10){
				dayStr = Integer.toString(dayOfMonth);
			}
			else{
				dayStr = "0"+Integer.toString(dayOfMonth);
			}

			// record the date
			mDateStyleUS = yearStr+"-"+monthStr+"-"+dayStr;

			// display the date
			TableRow tr = (TableRow)findViewById(R.id.new_job_deadline);
			TextView tv = (TextView) tr.getChildAt(1);
			tv.setText(DateUtil.parseDate("yyyy-MM-dd",mDateStyleUS));
		}
	}

}
