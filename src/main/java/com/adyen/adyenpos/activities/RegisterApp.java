package com.adyen.adyenpos.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.util.StringUtils;
import com.adyen.adyenpos.util.Theme;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.AppInfo;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.ServerMode;
import com.adyen.library.exceptions.AlreadyRegisteringAppException;
import com.adyen.library.exceptions.AppAlreadyRegisteredException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

/**
 * Registers the app with a merchant account. Router opens it while the app is not registered,
 * and Settings after unregistering. The server mode chosen here decides which backend URLs
 * (Constants) the registration and everything after it use; it is stored in the "wizard"
 * preferences. On success Payment opens.
 */
public class RegisterApp extends SherlockFragmentActivity {

	private static final String tag = "adyen-ui-" + RegisterApp.class.getSimpleName();

	private AdyenLibraryInterface lib = null;
	private ProgressDialog progressDialog;

	private EditText merchantAccount;
	private EditText userName;
	private EditText password;
	private Spinner serverMode;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			lib = LibraryReal.getLib();
		} catch (NotYetRegisteredException e) {
			Log.e(tag, "", e);
		}

		setContentView(R.layout.register_app);
		Theme.makeCustomActionBar(getSupportActionBar());

		merchantAccount = (EditText) findViewById(R.id.register_app_merchant_account);
		userName = (EditText) findViewById(R.id.register_app_user_name);
		password = (EditText) findViewById(R.id.register_app_password);
		status = (TextView) findViewById(R.id.register_app_status);

		serverMode = (Spinner) findViewById(R.id.register_app_server_mode);
		ArrayAdapter<ServerMode> modes = new ArrayAdapter<ServerMode>(this,
				android.R.layout.simple_spinner_item, ServerMode.values());
		modes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverMode.setAdapter(modes);
		serverMode.setSelection(lib.getServerMode().ordinal());
	}

	/**
	 * Each empty field gets an error and nothing is sent. The library takes the credentials as
	 * merchant account, user name, password (LibraryReal.registerApp) and answers on the UI thread.
	 */
	public void clickRegister(View v) {
		String merchant = merchantAccount.getText().toString().trim();
		String user = userName.getText().toString().trim();
		String pass = password.getText().toString();

		if (StringUtils.isBlank(merchant)) {
			merchantAccount.setError(getString(R.string.register_field_required));
			return;
		}
		if (StringUtils.isBlank(user)) {
			userName.setError(getString(R.string.register_field_required));
			return;
		}
		if (StringUtils.isBlank(pass)) {
			password.setError(getString(R.string.register_field_required));
			return;
		}

		status.setText("");
		lib.setServerMode((ServerMode) serverMode.getSelectedItem());
		progressDialog = ProgressDialog.show(this, null, getString(R.string.register_progress), true, false);
		try {
			lib.registerApp(merchant, user, pass, new RegistrationCompleteListener() {
				@Override
				public void onRegistrationComplete(CompletedStatus completedStatus, AppInfo appInfo, String message) {
					Log.i(tag, "Registration completed: " + completedStatus);
					dismissProgress();
					if (completedStatus == CompletedStatus.OK) {
						Toast.makeText(RegisterApp.this, getString(com.adyen.library.R.string.success), Toast.LENGTH_SHORT).show();
						startPayment();
					} else {
						status.setText(getString(messageFor(completedStatus)));
					}
				}
			});
		} catch (AppAlreadyRegisteredException e) {
			dismissProgress();
			startPayment();
		} catch (AlreadyRegisteringAppException e) {
			// the registration that runs already reports to its own listener
			Log.w(tag, "Registration already running");
		} catch (InvalidRequestException e) {
			dismissProgress();
			status.setText(getString(R.string.invalid_request));
		}
	}

	private static int messageFor(RegistrationCompleteListener.CompletedStatus completedStatus) {
		switch (completedStatus) {
			case ERROR_NONETWORK:
				return com.adyen.library.R.string.error_nonetwork;
			case ERROR_NOROUTE:
				return com.adyen.library.R.string.error_noroute;
			case ERROR_BADCREDENTIALS:
				return com.adyen.library.R.string.error_bad_credentials;
			default:
				return com.adyen.library.R.string.fail;
		}
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * CLEAR_TOP also closes a Payment left in the back stack from before an unregister.
	 */
	private void startPayment() {
		Intent intent = new Intent(this, Payment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		super.onDestroy();
	}
}
