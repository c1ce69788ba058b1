/*
 * Shows a dialog with no title bar whose credits layout holds a ViewFlow, which onCreate fills
 * with a CreditsAdapter built from the dialog's context.
 */
package fr.elnobex.mibebex.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.mibebex.main.R;

import fr.elnobex.mibebex.adapter.CreditsAdapter;

import org.taptwo.android.widget.ViewFlow;

/**
 * Dialog paging through the credits of the application.
 */
public class CreditsDialog extends Dialog {

	public CreditsDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, because the framework
		// rejects feature requests once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.credits);
		((ViewFlow) findViewById(R.id.credits_viewflow)).setAdapter(new CreditsAdapter(getContext()));
	}
}
