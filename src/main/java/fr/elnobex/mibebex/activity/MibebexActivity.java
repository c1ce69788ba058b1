/*
 * Hosts the app's tab bar and the static session and push helpers that other screens call.
 * onCreate registers for GCM push and copies a stored Facebook token into the shared static
 * Facebook object. It then builds five tabs from one tab_spec layout, recording each icon in
 * mTabRef under the tab's tag, and opens the tab named by the "tab" extra. The TabAnimation
 * listener moves a looping icon animation between tabs and bounces the user back when the profile
 * tab is picked with no session stored. Session data lives in the "Mibebex" shared preferences,
 * and the Facebook helpers use mInstance, so they need onCreate to have run first.
 */
package fr.elnobex.mibebex.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.gcm.GCMRegistrar;
import com.mibebex.main.R;

import fr.elnobex.mibebex.GetFacebookProfileTask;
import fr.elnobex.mibebex.facebook.AuthorizeListener;

import java.util.HashMap;

import org.json.JSONObject;

public class MibebexActivity extends TabActivity
{
    public static final boolean     DEBUG_LOGS_ENABLED      = true;
    /**
     * Name of the shared-preferences file holding the session; isSessionOpen counts any key left
     * in it as an open session.
     */
    public static final String      SESSION_PREFERENCES     = "Mibebex";
    /**
     * Intent extra read at the end of onCreate: "tip" or "job" (any case) picks that tab, and
     * anything else or no extra gives home.
     */
    public static final String      SET_TAB_EXTRA           = "tab";
    /**
     * Shared by every screen: resetFacebook fills in its token, and ProfileActivity forwards its
     * activity results to it.
     */
    public static Facebook          sFacebook               = new Facebook("YOUR_FACEBOOK_APP_ID");
    /**
     * Assigned in onCreate and used as the Activity by connectViaFacebook and
     * disconnectViaFacebook, so those calls depend on this activity having been created.
     */
    private static MibebexActivity mInstance;
    private static String           SENDER_ID               = "YOUR_GCM_SENDER_ID";
    /**
     * Last id_user seen by hasSessionChanged; it starts at -1, the same default that method reads
     * when no id is stored, so a first call with no user reports no change.
     */
    private static int              mCurIdSession           = -1;
    private Animation               mTabAnimation;
    /**
     * Maps each tab tag to its icon view; the tags are the tab titles, which are also the tabIds
     * passed to onTabChanged.
     */
    private HashMap<String, ImageView> mTabRef              = new HashMap<String, ImageView>();
    /**
     * Icon currently animating; the listener clears its animation before starting the next one.
     */
    private ImageView               mPreviousSelectedTab    = null;
    /**
     * Index of the last tab the user was allowed to stay on, where the listener returns when the
     * profile tab is refused.
     */
    private int                     mPreviousSelectedTabId;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mInstance=this;
        setContentView(R.layout.tab_host);
        
        // push registering
        MibebexActivity.pushRegister(this);
        
        // restore the stored facebook session
        MibebexActivity.resetFacebook(this);
        
        // tab animation
        mTabAnimation = AnimationUtils.loadAnimation(this, R.anim.tab_anim);
        TextView tab_title;
        ImageView tab_icon;
        
        Resources res = getResources(); // Resource object to get Drawables
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab
        
        /*******************************************************************************************************************************
         * Tab home
         ******************************************************************************************************************************/
        intent = new Intent().setClass(this, HomeActivity.class);
        // In tab_spec, child 0 is the title TextView and child 1 the icon ImageView; every tab
        // block below relies on that order.
        RelativeLayout   tab_home = (RelativeLayout) inflater.inflate(R.layout.tab_spec, null);
        tab_icon = (ImageView) tab_home.getChildAt(1);
        String tag = getResources().getString(R.string.home);
        mTabRef.put(tag, tab_icon);
        tab_icon.setImageDrawable(res.getDrawable(R.drawable.home));
        tab_title = (TextView) tab_home.getChildAt(0);
        tab_title.setText(R.string.home);
        // The tag is both the mTabRef key and the tabId the listener gets back, so the two must
        // stay the same string.
        spec = tabHost.newTabSpec(tag).setIndicator(tab_home).setContent(intent);
        tabHost.addTab(spec);
        
        
        /*******************************************************************************************************************************
         * Tab tips
         ******************************************************************************************************************************/
        intent = new Intent().setClass(this, TipsActivity.class);
        RelativeLayout   tab_tips = (RelativeLayout) inflater.inflate(R.layout.tab_spec, null);
        tab_icon = (ImageView) tab_tips.getChildAt(1);
        tag = getResources().getString(R.string.tips);
        mTabRef.put(tag, tab_icon);
        tab_icon.setImageDrawable(res.getDrawable(R.drawable.tips));
        tab_title = (TextView) tab_tips.getChildAt(0);
        tab_title.setText(R.string.tips);
        spec = tabHost.newTabSpec(tag).setIndicator(tab_tips).setContent(intent);
        tabHost.addTab(spec);
        
        /*******************************************************************************************************************************
         * Tab jobs
         ******************************************************************************************************************************/
        intent = new Intent().setClass(this, JobsActivity.class);
        RelativeLayout   tab_jobs = (RelativeLayout) inflater.inflate(R.layout.tab_spec, null);
        tab_icon = (ImageView) tab_jobs.getChildAt(1);
        tag = getResources().getString(R.string.jobs);
        mTabRef.put(tag, tab_icon);
        tab_icon.setImageDrawable(res.getDrawable(R.drawable.jobs));
        tab_title = (TextView) tab_jobs.getChildAt(0);
        tab_title.setText(R.string.jobs);
        spec = tabHost.newTabSpec(tag).setIndicator(tab_jobs).setContent(intent);
        tabHost.addTab(spec);
        
        /*******************************************************************************************************************************
         * Tab company
         ******************************************************************************************************************************/
        intent = new Intent().setClass(this, CompaniesActivity.class);
        RelativeLayout   tab_companies = (RelativeLayout) inflater.inflate(R.layout.tab_spec, null);
        tab_icon = (ImageView) tab_companies.getChildAt(1);
        tag = getResources().getString(R.string.companies);
        mTabRef.put(tag, tab_icon);
        tab_icon.setImageDrawable(res.getDrawable(R.drawable.companies));
        tab_title = (TextView) tab_companies.getChildAt(0);
        tab_title.setText(R.string.companies);
        spec = tabHost.newTabSpec(tag).setIndicator(tab_companies).setContent(intent);
        tabHost.addTab(spec);
        
        /*******************************************************************************************************************************
         * Tab profile
         ******************************************************************************************************************************/
        intent = new Intent().setClass(this, ProfileActivity.class);
        // The profile tab is the one the listener guards with the session check.
        RelativeLayout   tab_profile = (RelativeLayout) inflater.inflate(R.layout.tab_spec, null);
        tab_icon = (ImageView) tab_profile.getChildAt(1);
        tag = getResources().getString(R.string.profile);
        mTabRef.put(tag, tab_icon);
        tab_icon.setImageDrawable(res.getDrawable(R.drawable.profile));
        tab_title = (TextView) tab_profile.getChildAt(0);
        tab_title.setText(R.string.profile);
        spec = tabHost.newTabSpec(tag).setIndicator(tab_profile).setContent(intent);
        tabHost.addTab(spec);

        // tab listener
        TabAnimation animate = new TabAnimation();
        // Attached only after every tab exists: mPreviousSelectedTab is still null at this point,
        // and the listener dereferences it on each change.
        tabHost.setOnTabChangedListener(animate);
        
        // select the tab requested by the intent extra
        int defaultTab;
        String tabToCall = getIntent().getStringExtra(SET_TAB_EXTRA);

        // Example: an extra of "JOB" fails the "tip" test, matches "job" ignoring case, and
        // selects index 2 with the jobs tag.
        if(tabToCall!=null && tabToCall.equalsIgnoreCase("tip"))
        {
            defaultTab = 1;
            tag = getResources().getString(R.string.tips);
        }
        else if(tabToCall!=null && tabToCall.equalsIgnoreCase("job"))
        {
            defaultTab = 2;
            tag = getResources().getString(R.string.jobs);
        }
        else
        {
            defaultTab = 0;
            tag = getResources().getString(R.string.home);
        }
        
        // Stores the current tab (index 0, the first one added) as the fallback, and points
        // mPreviousSelectedTab at the chosen tab's icon so the listener clears the right
        // animation.
        mPreviousSelectedTabId = tabHost.getCurrentTab();
        mPreviousSelectedTab = mTabRef.get(tag);
        // For index 1 or 2 this fires TabAnimation, which updates mPreviousSelectedTabId; for
        // index 0 nothing changes and no callback runs, so the next line starts the animation
        // directly.
        tabHost.setCurrentTab(defaultTab);
        mTabRef.get(tag).startAnimation(mTabAnimation);
    }
    
    
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK finish an authorize flow that connectViaFacebook started with this
        // activity as its Activity.
        sFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * checkDevice and checkManifest throw if the device or manifest cannot use GCM. Registration
     * is requested only when no id is stored, and its result arrives later from GCM rather than
     * being returned here.
     */
    public static void pushRegister(Context context)
    {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);

        
        Log.d("GCMRegistrar", "current regID : " +GCMRegistrar.getRegistrationId(context));
        if (!GCMRegistrar.isRegistered(context))
        {
            GCMRegistrar.register(context, SENDER_ID);
        }        
    }

    /**
     * Mirror of pushRegister: it unregisters only when a registration id is stored.
     */
    public static void pushUnregister(Context context)
    {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);

        if (GCMRegistrar.isRegistered(context))
        {
            GCMRegistrar.unregister(context);
        }
    }
    
    /**
     * Open means the session preferences hold at least one key, whatever its value.
     */
    public static boolean isSessionOpen(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
        return (!settings.getAll().isEmpty());
    }
    
    /**
     * Compares the stored id_user with the value seen on the previous call, then remembers it.
     * Example: previous -1 and stored "42" gives true, and an immediate second call gives false. A
     * non-numeric id_user makes Integer.parseInt throw.
     */
    public static boolean hasSessionChanged(Context context)
    {
        boolean toReturn = false;
        SharedPreferences settings = context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
        int newIdSession = Integer.parseInt(settings.getString("id_user", "-1"));

        if(mCurIdSession != newIdSession)
        {
            toReturn = true;
        }
        mCurIdSession = newIdSession;
        return toReturn;
    }
    
    /**
     * Copies the stored token and expiry into sFacebook; an empty token or a 0 expiry leaves the
     * existing value in place instead of clearing it.
     */
    public static void resetFacebook(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
        String token = settings.getString("facebook_access_token", "");
        Long expires = settings.getLong("facebook_expires_in", 0);
        if(!token.equals("")) {
            sFacebook.setAccessToken(token);
        }
        if(expires != 0) {
            sFacebook.setAccessExpires(expires);
        }
    }


    private class TabAnimation implements TabHost.OnTabChangeListener
    {
        @Override
        public void onTabChanged(String tabId)
        {
            // Stops the icon animation on the tab being left before moving it to the new tab's
            // icon.
            mPreviousSelectedTab.clearAnimation();
            mPreviousSelectedTab = mTabRef.get(tabId);
            mTabRef.get(tabId).startAnimation(mTabAnimation);
            String profile = getResources().getString(R.string.profile);

            // The profile tab needs an open session. Without one, this shows ConnectDialog and
            // switches back to the last allowed tab. That switch re-enters onTabChanged, which
            // moves the animation to that tab's icon and stores the same index again.
            if (tabId.equals(profile) && !MibebexActivity.isSessionOpen(MibebexActivity.this))
            {
                final ConnectDialog dialog = new ConnectDialog(MibebexActivity.this);
                dialog.show();
                getTabHost().setCurrentTab(mPreviousSelectedTabId);
            }
            else
            {
                // Records the accepted tab as the new fallback for a later refused profile visit.
                mPreviousSelectedTabId = getTabHost().getCurrentTab();
            }
        }
    }
    
    

    // Facebook
    public static void connectViaFacebook(ConnectDialog dialogRef)
    {
        // Only the email permission is requested at login.
        final String[] permissions = { "email" };
        final ConnectDialog dialog = dialogRef;

        // With a valid session the profile fetch starts at once. Otherwise it starts in
        // onComplete, after the base AuthorizeListener has handled the login result.
        if (!sFacebook.isSessionValid())
        {
            sFacebook.authorize(mInstance, permissions, new AuthorizeListener(mInstance)
            {
                @Override
                public void onComplete(Bundle values)
                {
                    super.onComplete(values);
                    // Shows the dialog's wait indicator while GetFacebookProfileTask runs.
                    dialog.findViewById(R.id.home_connect_wait).setVisibility(View.VISIBLE);
                    new GetFacebookProfileTask(dialog).execute();
                }
            });
        }
        else
        {
            dialog.findViewById(R.id.home_connect_wait).setVisibility(View.VISIBLE);
            new GetFacebookProfileTask(dialog).execute();
        }
    }
    
    /**
     * Returns true only when the logout response is exactly "true". Any other response shows an
     * error toast, and any exception is only logged; both give false.
     */
    public static boolean disconnectViaFacebook()
    {
        boolean loggedOut = false;

        try
        {
            String check = sFacebook.logout(mInstance);
            if (check.equals("true"))
            {
                // logout success
                loggedOut = true;
            }
            else
            {
                // request fail
                JSONObject json = new JSONObject(check);
                Toast.makeText(mInstance, mInstance.getResources().getString(R.string.facebook_logout_error), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Log.d("Mibebex", "erreur \u00e0 la deconnexion Fb");
        }

        return loggedOut;
    }
}
