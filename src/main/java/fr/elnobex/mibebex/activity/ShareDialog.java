/*
 * Dialog that offers to share a tip or job described by a Bundle, to report it, or to mail the
 * address stored with it. Every button is routed to onClick, which performs one action and then
 * closes the dialog. The text shared through Facebook, Twitter and mail is built by getDetails
 * from the bundle's "type" and the fields that type carries. The bundle must hold "type", and the
 * Context must be an Activity for the Facebook action because it is cast.
 */
package fr.elnobex.mibebex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mibebex.main.R;

import fr.elnobex.mibebex.DateUtil;
import fr.elnobex.mibebex.facebook.FacebookShare;

import java.util.Iterator;
import java.util.List;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {
	private Context mContext;
	/**
	 * Data of the shared item; which keys are read depends on its "type" value.
	 */
	private Bundle mShareDatas;

	public ShareDialog(Context c, Bundle data) {
		super(c);
		mContext = c;
		mShareDatas = data;
		setTitle(mContext.getResources().getString(R.string.share));
		setContentView(R.layout.share_dialog);

		findViewById(R.id.fb_share).setOnClickListener(this);
		findViewById(R.id.twitter_share).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.report).setOnClickListener(this);
		findViewById(R.id.contact).setOnClickListener(this);
	} 	

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fb_share:
			// Line breaks in the details are replaced by an empty HTML center element before being
			// handed to the Facebook share.
			FacebookShare fbShare = new FacebookShare((Activity)mContext, 
					mContext.getResources().getString(R.string.mibebex_share), 
					getDetails().replace("\n", "<center></center>"), 
					mContext.getResources().getString(R.string.mibebex));
			fbShare.init();	
			break;

		case R.id.twitter_share:
			Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
			twitterIntent.setType("text/plain");

			// When a known Twitter client is installed, the intent is bound to it. Otherwise the
			// same intent becomes a VIEW of the store page for the com.twitter.android package,
			// and a toast appears if nothing can open that either.
			if(setTwitterPackage(twitterIntent)) {
				String tweet = mContext.getResources().getString(R.string.twitter_share_sign);
				tweet += getDetails();
				twitterIntent.putExtra(Intent.EXTRA_TEXT, tweet);
				mContext.startActivity(twitterIntent);
			}
			else {
				try {
					twitterIntent.setAction(Intent.ACTION_VIEW); 
					twitterIntent.setData(Uri.parse("market://details?id=com.twitter.android"));
					mContext.startActivity(twitterIntent);
				} catch (android.content.ActivityNotFoundException anfe) {
					Toast.makeText(mContext, mContext.getText(R.string.install_twitter), Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case R.id.email:
			// Sharing by mail leaves the recipient empty. A false return means the mail app could
			// not be started.
			if(!sendEmail("", "", 
					mContext.getResources().getString(R.string.email_object), getDetails()))
				Toast.makeText(mContext, mContext.getText(R.string.install_gmail), Toast.LENGTH_SHORT).show();
			break;

		case R.id.report:
			Intent reportIntent = new Intent(mContext, ReportActivity.class);
			String type = mShareDatas.getString("type");
			// Tips are reported by "id_tip", and any other type by "id_job".
			reportIntent.putExtra("id", type.equals("tip") ? mShareDatas.getString("id_tip") : mShareDatas.getString("id_job"));
			reportIntent.putExtra("type", type);
			mContext.startActivity(reportIntent);
			break;

		case R.id.contact:
			// Contact mail goes to the address stored under "usermail", with an empty body.
			if(!sendEmail(getUsermail(), "", 
					mContext.getResources().getString(R.string.email_object), ""))
				Toast.makeText(mContext, mContext.getText(R.string.install_gmail), Toast.LENGTH_SHORT).show();
			break;
		}

		// Reached after every branch, so the dialog closes even when an action failed.
		dismiss();
	}

	/**
	 * Builds a plain-text SEND intent with recipient, copy, subject and body, then restricts it to
	 * the Gmail package. Returns false only when starting it throws ActivityNotFoundException,
	 * meaning no activity in that package accepts it.
	 */
	protected boolean sendEmail(String emailTo, String emailCC, 
			String subject, String emailText) {
		String[] mailto = { emailTo };
		String[] ccto = {emailCC};
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto); 
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccto);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		emailIntent.setData(Uri.parse("mailto:" + emailTo));
		emailIntent.setType("text/plain"); 

		boolean emailSent = true;
		mContext.getPackageManager().queryIntentActivities(emailIntent, 0);
	    
	    emailIntent.setPackage("com.google.android.gm"); //the Gmail app package name
	    
		try {
			mContext.startActivity(emailIntent); 
		} catch(android.content.ActivityNotFoundException e) {
			emailSent = false;
		}

		return emailSent;
	}

	/**
	 * Walks the apps that can handle the intent and binds it to the first one whose package name
	 * starts with one of four listed prefixes. Returns false when none matches, leaving the intent
	 * unbound.
	 */
	protected boolean setTwitterPackage(Intent twitterIntent) {
		String[] twitterPackage = {"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"};
		
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);
		Iterator<ResolveInfo> it = appList.iterator();
		while (it.hasNext()) {
			ResolveInfo rInfo = it.next();
			String pName = rInfo.activityInfo.packageName;
			for (int i=0; i < twitterPackage.length; i++) {
				if (pName != null && pName.startsWith(twitterPackage[i])) {
					//The first known Twitter client found is used
					twitterIntent.setPackage(pName);
					return true;
				}
			}	 
		}
		return false;
	}
	
	/**
	 * Builds multi-line text with one "label : value" line per field. A "tip" lists company,
	 * author, category and description. A "job" lists author, company, position, salary, job type,
	 * the tendance field, the deadline passed through DateUtil.parseDate, and description. Any
	 * other type yields an empty string.
	 */
	private String getDetails() {
		String toReturn = "";
		Resources res = mContext.getResources();
		
		if(mShareDatas.getString("type").equals("tip")) {
			toReturn += "** Tip **\n";
			toReturn += "\n";
			toReturn += res.getString(R.string.company_detail)+" : "+mShareDatas.getString("company")+"\n";
			toReturn += res.getString(R.string.name_detail)+" : "+mShareDatas.getString("tips_username")+"\n";
			toReturn += res.getString(R.string.category_detail)+" : "+mShareDatas.getString("title")+"\n";
			toReturn += res.getString(R.string.description)+" : "+mShareDatas.getString("description");
		}
		else if(mShareDatas.getString("type").equals("job")) {
			
			String jobtype;
			
			// Job type "0" maps to the jobtype_0 label; any other value maps to jobtype_1.
			if(mShareDatas.getString("jobtype").equals("0")) {
				jobtype = res.getString(R.string.jobtype_0);
			} else {
				jobtype = res.getString(R.string.jobtype_1);
			}
			
			toReturn += "** Job **\n";
			toReturn += "\n";
			toReturn += res.getString(R.string.name_detail)+" : "+mShareDatas.getString("jobs_username")+"\n";
			toReturn += res.getString(R.string.company_detail)+" : "+mShareDatas.getString("company")+"\n";
			toReturn += res.getString(R.string.position_detail)+" : "+mShareDatas.getString("position")+"\n";
			toReturn += res.getString(R.string.salary_detail)+" : "+mShareDatas.getString("salary")+"\n";
			toReturn += res.getString(R.string.jobtype_detail)+" : "+jobtype+"\n";
			toReturn += res.getString(R.string.tendance_detail)+" : "+mShareDatas.getString("tendance")+"\n";
			toReturn += res.getString(R.string.deadline_detail)+" : "+DateUtil.parseDate(mShareDatas.getString("date_deadline"))+"\n";
			toReturn += res.getString(R.string.description)+" : "+mShareDatas.getString("description");
		}

		return toReturn;
	}
	
	private String getUsermail() {		
		return mShareDatas.getString("usermail");
	}

}
