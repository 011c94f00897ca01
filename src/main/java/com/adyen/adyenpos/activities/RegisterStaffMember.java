package com.adyen.adyenpos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.util.SharedPrefsUtil;
import com.adyen.adyenpos.util.StringUtils;
import com.adyen.adyenpos.util.Theme;
import com.adyen.adyenpos.views.StaffListAdapter;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Staff sign-in. Payment opens it while staff members exist and no active member is stored, and
 * from its "switch member" menu item. A member is picked from the list and signs in with the PIN;
 * the member's PIN and name are then stored as the active user (SharedPrefsUtil keys, default
 * preferences), which StaffManagementUtil reads back for Payment, PaymentDetail, PaymentSettings
 * and Settings.
 */
public class RegisterStaffMember extends SherlockFragmentActivity {

	private static final String tag = "adyen-ui-" + RegisterStaffMember.class.getSimpleName();

	private AdyenLibraryInterface lib = null;

	private final List<StaffMember> staffMembers = new ArrayList<StaffMember>();
	private StaffMember selectedMember;
	private TextView selectedName;
	private EditText pinField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			lib = LibraryReal.getLib();
		} catch (NotYetRegisteredException e) {
			Log.e(tag, "", e);
		}

		setContentView(R.layout.register_staff_member);
		Theme.makeCustomActionBar(getSupportActionBar());

		selectedName = (TextView) findViewById(R.id.register_staff_member_name);
		pinField = (EditText) findViewById(R.id.register_staff_member_pin);

		staffMembers.addAll(lib.retrieveStaffMembers());
		final ListView membersListView = (ListView) findViewById(R.id.register_staff_member_list);
		membersListView.setAdapter(new StaffListAdapter(this, staffMembers));
		membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedMember = staffMembers.get(position);
				membersListView.setItemChecked(position, true);
				selectedName.setText(selectedMember.getName());
				pinField.setText("");
				pinField.setError(null);
				pinField.requestFocus();
			}
		});
	}

	/**
	 * The PIN counts only together with the picked member's name (the library looks both up). A
	 * wrong PIN clears the field and stores nothing.
	 */
	public void clickSignIn(View v) {
		if (selectedMember == null) {
			Toast.makeText(this, getString(R.string.register_staff_member_pick), Toast.LENGTH_SHORT).show();
			return;
		}
		String pin = pinField.getText().toString();
		if (StringUtils.isBlank(pin)) {
			pinField.setError(getString(R.string.register_field_required));
			return;
		}

		try {
			StaffMember member = lib.retrieveStaffMember(Long.valueOf(pin), selectedMember.getName());
			SharedPrefsUtil.saveToSharedPrefs(getApplicationContext(), SharedPrefsUtil.PREFS_ACTIVE_USER_KEY, String.valueOf(member.getPin()));
			SharedPrefsUtil.saveToSharedPrefs(getApplicationContext(), SharedPrefsUtil.PREFS_ACTIVE_USER_NAME_KEY, member.getName());
			Log.i(tag, "Staff member signed in: " + member.getName());

			// Brings back the Payment below this screen, or opens a new one when "switch member"
			// finished it.
			Intent intent = new Intent(this, Payment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		} catch (StaffMemberNotFoundException | NumberFormatException e) {
			pinField.setText("");
			pinField.setError(getString(R.string.register_staff_member_wrong_pin));
		}
	}
}
