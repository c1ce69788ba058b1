package fr.elnobex.mibebex.activity;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Abstract class for Mibebex acitivity.
 * 
 */
public abstract class AbstractMibebexActivity extends Activity {

	/**
	 * Activity behavior when data is set.
	 * 
	 * @param aJsonData
	 *            The JSON data retrieved.
	 */
	public abstract void setData(final JSONObject aJsonData);

	/**
	 * Negative activity behavior when data is set.
	 */
	public void setError() {

	}

	/**
	 * Method to enable button and controls.
	 */
	public void enableViews() {

	}

	/**
	 * Method to disable button and controls.
	 */
	public void disableViews() {

	}
}
