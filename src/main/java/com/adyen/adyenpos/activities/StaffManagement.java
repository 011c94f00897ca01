/*
 * Lists the staff members from the library in a list view that shows an empty-state text when
 * there are none. Tapping a member opens StaffMemberDetails with that member's pin and name for
 * editing, and the add button opens it with no extras to create a member. The list reloads on
 * resume and whenever a details screen returns RESULT_OK. The adapter is built over the
 * staffMembers list, and each reload clears and refills that same list in place, so click
 * positions match the rows displayed. Back opens Settings before this screen finishes.
 */
package com.adyen.adyenpos.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.util.Theme;
import com.adyen.adyenpos.views.StaffListAdapter;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import java.util.ArrayList;
import java.util.List;

public class StaffManagement extends SherlockFragmentActivity {

	private static final String tag = "adyen-ui-" + StaffManagement.class.getSimpleName();
	private static final int EDIT_MEMBER = 200;
	
	private AdyenLibraryInterface lib = null;
	
	/**
	 * The adapter holds this same list object, so after initialiseView it must be mutated in
	 * place, never reassigned.
	 */
	private List<StaffMember> staffMembers = new ArrayList<StaffMember>();
	private StaffListAdapter staffListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
			lib = LibraryReal.getLib();
		}
		catch (NotYetRegisteredException ex)
		{
			Log.e(tag, "", ex);
		}
		
		setContentView(R.layout.activity_staff_management);
		
		Theme.makeCustomActionBar(getSupportActionBar());
		
		// Gives the adapter its initial list object. onResume refills it again shortly after.
		staffMembers = lib.retrieveStaffMembers();
		
		initialiseView();
	}

	private void initialiseView() {
		ListView membersListView = (ListView) findViewById(R.id.staff_management_members_list);
		TextView emptyListText = (TextView) findViewById(R.id.staff_management_empty_list);
		membersListView.setEmptyView(emptyListText);
		
		staffListAdapter = new StaffListAdapter(this, staffMembers);
		
		// onCreate runs on the UI thread, so this refill runs immediately rather than being
		// queued.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setDataInAdapter();
			}
		});
		
		membersListView.setAdapter(staffListAdapter);
		
		membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Intent intent = new Intent(StaffManagement.this, StaffMemberDetails.class);
				// The pin and name together form the key the details screen uses to look the
				// member up.
				intent.putExtra("staffMemberPin", staffMembers.get(position).getPin());
				intent.putExtra("staffMemberName", staffMembers.get(position).getName());
				startActivityForResult(intent, EDIT_MEMBER);
			}
		});
		
		ImageView addStaffMemberButton = (ImageView) findViewById(R.id.staff_management_add_member);
		addStaffMemberButton.setImageDrawable(getResources().getDrawable(R.drawable.add_button));
		addStaffMemberButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Intent intent = new Intent(StaffManagement.this, StaffMemberDetails.class);
				// Request code 0 with no extras opens the details screen empty, for a new member.
				// onActivityResult refreshes on RESULT_OK whatever the request code.
				startActivityForResult(intent, 0);

				StaffManagement.this.overridePendingTransition(R.anim.enter_bottom_top, 0);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setDataInAdapter();
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Theme.makeCustomActionBar(getSupportActionBar());

		setDataInAdapter();
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
		// Settings is started first; the default back handling then finishes this screen.
		super.onBackPressed();
	}
	
	private void setDataInAdapter() {
		
		staffMembers.clear();
		List<StaffMember> newMembers = lib.retrieveStaffMembers();
		// Refills the list object the adapter was built with, so notifyDataSetChanged shows the
		// new contents.
		staffMembers.addAll(newMembers);
		staffListAdapter.notifyDataSetChanged();
	}

}
