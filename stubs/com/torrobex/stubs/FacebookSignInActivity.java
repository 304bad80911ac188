package com.torrobex.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook app's sign-in, an outside sign-in service that is not rebuilt here.
 * Started for a result (action com.facebook.platform.PLATFORM_ACTIVITY), it answers with the
 * account it is given (extras "user_id", "email", "access_token"), or RESULT_CANCELED with the
 * extra "error" when it has none.
 */
public class FacebookSignInActivity extends Activity {

	/** The account signed in on this device; null when there is none. */
	public static String[] account = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		if (account == null) {
			result.putExtra("error", "no account signed in");
			setResult(RESULT_CANCELED, result);
		} else {
			result.putExtra("user_id", account[0]);
			result.putExtra("email", account[1]);
			result.putExtra("access_token", account[2]);
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
