/*
 * Lists the library's stored payments with pull-to-refresh. A tap opens a detail screen, and a
 * long press opens a receipt dialog for printing or emailing. paymentItem is set by the last click
 * and read by the receipt lookup and email code. receipts is filled by the dialog's radio group
 * and read by print and email. The list reloads on create, after a swipe refresh, and on return
 * from the detail screen.
 */
package com.adyen.adyenpos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannedString;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.fragments.PaymentDetail;
import com.adyen.adyenpos.generic.MyApplication;
import com.adyen.adyenpos.util.PrintUtil;
import com.adyen.adyenpos.util.Theme;
import com.adyen.adyenpos.views.PaymentListBaseAdapter;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.Payment;
import com.adyen.library.ReceiptType;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.Util;
import com.adyen.posregister.Receipt;
import com.adyen.ui.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentListActivity extends SherlockFragmentActivity {
	private static final String tag = "adyen-ui-" + PaymentListActivity.class.getSimpleName();

	/**
	 * Self reference used by the anonymous listeners to build the detail Intent.
	 */
	private PaymentListActivity paymentListActivity;
	private SwipeRefreshLayout listContainer;
	private ListView paymentListView;
	/**
	 * Backing list shared with the adapter. It is refilled in place so the adapter keeps the same
	 * reference.
	 */
	private final ArrayList<Payment> payment_details = new ArrayList<Payment>();
	private PaymentListBaseAdapter adapter;
	private FragmentManager fm;
	public List<Receipt> receipts = null;
	/**
	 * Stays null if the library is not registered.
	 */
	private AdyenLibraryInterface lib = null;
	private Payment paymentItem;
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_list);
		Theme.makeCustomActionBar(getSupportActionBar());

		paymentListActivity = this;

		try {
			lib = LibraryReal.getLib();
		} catch (NotYetRegisteredException e1) {
			Log.e(tag, "", e1);
		}

		listContainer = (SwipeRefreshLayout) findViewById(R.id.paymentlistcontainer);
		// Disabled at start. The scroll listener enables it only while the first row is visible,
		// so a downward swipe refreshes only at the top of the list.
		listContainer.setEnabled(false);
		
		listContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listContainer.setRefreshing(true);
				Handler handler = new Handler();	            
				// The reload is posted to the main thread 3000 ms later. The spinner stays visible
				// for those three seconds, then the list reloads and the spinner stops.
				handler.postDelayed(new Runnable(){
					@Override 
	    			public void run() { 
						setDataInAdapter(lib);
						listContainer.setRefreshing(false);
					} 
				}, 3000);
			}
		});
		
		paymentListView = (ListView) findViewById(R.id.paymentlist);
		
		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		// The empty text is shown in place of the list whenever the adapter has no payments.
		paymentListView.setEmptyView(emptyText);
		
		adapter = new PaymentListBaseAdapter(this, payment_details);
		
		paymentListView.setAdapter(adapter);
		paymentListView.setFocusable(true);
		paymentListView.setFocusableInTouchMode(true);
		
		paymentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	      public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	    	  paymentItem = (Payment) paymentListView.getItemAtPosition(position);
	    	  clickReceipt(v);
	    	  // Returning true consumes the long press, so no item click follows it.
	    	  return true;
	      }
	    });

		paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	paymentItem = (Payment) paymentListView.getItemAtPosition(position);
		    	Intent intent = new Intent(paymentListActivity, PaymentDetail.class);
		    	// The chosen payment is handed over through the application object; the Intent
		    	// carries no extras.
		    	MyApplication globalState= (MyApplication)getApplicationContext();
		    	globalState.setPaymentItem(paymentItem);
		    	startActivityForResult(intent, DIALOG_REFUND);
		    }
		});
		
		paymentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Swipe refresh is enabled only while row 0 is among the visible rows.
				if(firstVisibleItem == 0) {
					listContainer.setEnabled(true);
				} else {
					listContainer.setEnabled(false);
				}
			}
		});
		
		setDataInAdapter(lib);
		
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setTitle(R.string.refunding);
		pd.setMessage(getString(R.string.refunding));
		pd.setIndeterminate(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads regardless of request or result code, so even a cancelled detail screen
		// refreshes the list.
		setDataInAdapter(lib);
		Toast.makeText(this, getString(R.string.payment_list_refresh_view_warn), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle savedInstance) {
		// Only the receipt dialog is built here; any other id yields null.
		switch(id) {
			case DIALOG_RECEIPT:
				try {
					// A fresh library reference, shadowing the field, used by the radio listener.
					final AdyenLibraryInterface lib = LibraryReal.getLib(); 
					final Dialog dialog = new Dialog(this);
					dialog.setTitle(R.string.print_or_email_receipt_title);
					dialog.setContentView(R.layout.receiptdialog);
					
					RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.receiptRadioGroup);
					
					// receipts is set only when a radio button is checked. Until then, print and
					// email use null, since each showing clears the check and receipts.
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		                public void onCheckedChanged(RadioGroup group, int checkedId) {
		                    switch (checkedId) {
			                    case R.id.radioCardHolderReceipt:
			                		try {
				                		receipts = lib.getReceipts(paymentItem.getTenderReference(), ReceiptType.CardHolderReceipt);
				                	} catch (InvalidReceiptTypeException e1) {
				                		Log.w(tag, "", e1);
				                	}
			                		break;
			                	case R.id.radioMerchantReceipt:
			                		try {
				                		receipts = lib.getReceipts(paymentItem.getTenderReference(), ReceiptType.MerchantReceipt);
				                	} catch (InvalidReceiptTypeException e1) {
				                		Log.w(tag, "", e1);
				    				}
			                		break;
		                    }
		                }
					});
					
					Button emailButton = (Button) dialog.findViewById(R.id.button_send_email);
					
					final Dialog receiptDialog = dialog;
					
					emailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendEmail(v);
							// Email is sent before dismissing, while print dismisses first and
							// then queues background work.
							receiptDialog.dismiss();
						}
					});
					
					Button printButton = (Button) dialog.findViewById(R.id.button_print_receipt);
					
					printButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							receiptDialog.dismiss();
							printReceipt(v);
						}
					});
					
					return dialog;
				} catch (NotYetRegisteredException e) {
					Log.e(tag, "", e);
				}
				// Reached only when the library is not registered, which makes the method return
				// null.
				break;
		}
		
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// showDialog reuses the dialog that onCreateDialog builds once, so this reset runs before
		// every showing.
		super.onPrepareDialog(id, dialog, args);
		if (id == DIALOG_RECEIPT) {
			((RadioGroup) dialog.findViewById(R.id.receiptRadioGroup)).clearCheck();
			receipts = null;
		}
	}

	public void clickReceipt(View v) {
		showDialog(DIALOG_RECEIPT);
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	public void printReceipt(View v) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			// Runs off the main thread, so each toast is posted through runOnUiThread.
			protected Void doInBackground(Void... params) {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								Toast.makeText(PaymentListActivity.this, R.string.printing_wait, Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Log.e(tag, "", e);
							}
						}
					});

					PrintUtil printUtil = new PrintUtil();
					// receipts is read when the task runs; a false return from printReceipts shows
					// the failure toast.
					if (!printUtil.printReceipts(receipts, PaymentListActivity.this)) {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									Toast.makeText(PaymentListActivity.this, R.string.printing_failed, Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Log.e(tag, "", e);
								}
							}
						});
					}

				} catch (Exception e) {
					// Any exception during printing is logged, and the task still completes with
					// null.
					Log.e(tag, "", e);
				}

				return null;
			}
		};
		Util.executeTask(task);
	}

	public void sendEmail(View v) { 
	    Intent email = new Intent(Intent.ACTION_SEND);
	    email.setType("text/html");
	    email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.receipt_prefix) + paymentItem.getDescription());
	    // An empty recipient array leaves the address for the user to enter.
	    email.putExtra(Intent.EXTRA_EMAIL, new String[] {});
	    // The receipt text is snapshotted into a SpannedString. receipts is passed as is, even
	    // when no receipt type was chosen.
	    email.putExtra(Intent.EXTRA_TEXT, new SpannedString(PaymentDetail.getReceiptsSpanned(receipts)));

		// The chooser is started only if at least one app can handle ACTION_SEND; otherwise a
		// toast explains.
		if (!getPackageManager().queryIntentActivities(email, 0).isEmpty())
			startActivity(Intent.createChooser(email, getString(R.string.email_receipt_via))); 
		else 
			Toast.makeText(this, getString(R.string.email_not_installed), Toast.LENGTH_SHORT).show();
	}
	
	private void setDataInAdapter(AdyenLibraryInterface lib) {
		// Clearing and refilling the same list, then notifying, redraws the adapter without
		// replacing its data source.
		payment_details.clear();
		payment_details.addAll(lib.getPayments());
		adapter.notifyDataSetChanged();		
	}
	
 	/**
 	 * Managed-dialog id for the receipt dialog.
 	 */
 	private static final int DIALOG_RECEIPT = 0;
 	/**
 	 * Used only as the request code when starting the detail screen.
 	 */
 	private static final int DIALOG_REFUND = 1;
}
