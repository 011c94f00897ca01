/*
 * Builds the settings screen from a preference resource and wires each preference to a handler.
 * onCreate gets the library first, then attaches listeners: some copy checkbox state into the
 * "device" shared preferences, others open activities or dialogs, reset the registration, or call
 * the library. Log export runs through CollectLogTask, which fetches diagnostic logs in the
 * background and then, back on the UI thread, writes a temp file, zips it and hands the zip to an
 * email chooser. The task and the progress dialog are fields shared with the lifecycle methods:
 * onPause cancels a running task and hides the dialog. Exported files are recorded in
 * filesToDelete and removed when the back button is pressed.
 */
package com.adyen.adyenpos.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.adyen.adyenpos.util.SharedPrefsUtil;
import com.adyen.adyenpos.util.StaffManagementUtil;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.LogEvent;
import com.adyen.library.PspSyncListener;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.Util;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Settings extends SherlockPreferenceActivity {

	/**
	 * Compared against StaffMember.getAdmin() to decide whether the current user may open staff
	 * management; it is also passed as the request code when the log email chooser is started.
	 */
	private static final int ALLOW_ADMIN = 1;
	
	/**
	 * Holds the latest log export task, set on each export click. cancellCollectTask clears it
	 * only when the task is still running.
	 */
	private CollectLogTask mCollectLogTask;
	/**
	 * Set by showProgressDialog; dismissProgressDialog clears it only when the dialog is currently
	 * showing.
	 */
	private ProgressDialog mProgressDialog;
	private static final String tag = "adyen-ui-" + Payment.class.getSimpleName();

	private static final String SUPPORT_EMAIL = "support@helpdesk.example";

	/**
	 * The maximum amount of characters kept from the log.
	 */
	private static final int MAX_LOG_MESSAGE_LENGTH = 100000;
	
    /**
     * Read only by updatePrinterPref, which skips it while it is null.
     */
    private ListPreference printerWidthsPreference;
    private Preference printerPref;
    /**
     * Log and zip files created during export, each added right after it is written. onBackPressed
     * deletes them.
     */
    private List<File> filesToDelete = new ArrayList<File>();

    /**
     * Cancels a log export still in progress and hides its dialog before the screen pauses, so the
     * task's result is not handled on a hidden screen.
     */
    @Override
    protected void onPause() {
        cancellCollectTask();
        dismissProgressDialog();
        super.onPause();
    }
    
    /**
     * Runs on every return to the screen, so the action bar theme and the printer summaries are
     * re-read from shared preferences each time.
     */
    @Override
    protected void onResume() {
        //theme
        com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());

        updatePrinterPref();
        
        super.onResume();
    }
    

    /**
     * Each findPreference result is null-checked, so a key missing from the XML only skips its
     * handler. LibraryReal.getLib() is the first call in the try, so NotYetRegisteredException
     * skips every handler below and the preferences are shown without actions.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		try {
			final AdyenLibraryInterface lib = LibraryReal.getLib();

            Preference printerInfoPref = findPreference("printerSummaryInfo");
            if (printerInfoPref != null) {
                printerInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Settings.this, PrinterSummaryInfo.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }
            
            Preference faqPref = findPreference("faq");
            if (faqPref != null) {
                faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Settings.this, FAQ.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }
            
            Preference themePref = findPreference("theme");
            if (themePref != null) {
                themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Settings.this, Theme.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }
            
            // The checked state is loaded from the "device" preferences file, with true as the
            // default, instead of the checkbox's own storage. The listener writes every change
            // back to that file.
            final CheckBoxPreference deviceSupportWifiPref = (CheckBoxPreference) findPreference("deviceSupportWifi");
            if (deviceSupportWifiPref != null) {
                boolean deviceSupportWifi = getApplicationContext().getSharedPreferences("device", 0).getBoolean("deviceSupportWifi", true);
                deviceSupportWifiPref.setChecked(deviceSupportWifi);
                deviceSupportWifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // For a CheckBoxPreference, newValue is a Boolean, so its string form is
                        // "true" or "false". Returning true also lets the checkbox keep its own
                        // new state.
                        if (newValue.toString().equals("true")) {
                            getApplicationContext().getSharedPreferences("device", 0).edit().putBoolean("deviceSupportWifi", true).commit();
                        } else {
                            getApplicationContext().getSharedPreferences("device", 0).edit().putBoolean("deviceSupportWifi", false).commit();
                        }
                        return true;
                    }
                });
            }
            
            final CheckBoxPreference activateCashPayments = (CheckBoxPreference) findPreference("cash");
            if (activateCashPayments != null) {
                // Cash payments default to off when the "device" file has no value yet.
                boolean cashEnabled = getApplicationContext().getSharedPreferences("device", 0).getBoolean("cash", false);
                activateCashPayments.setChecked(cashEnabled);
                activateCashPayments.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue.toString().equals("true")) {
                            getApplicationContext().getSharedPreferences("device", 0).edit().putBoolean("cash", true).commit();
                        } else {
                            getApplicationContext().getSharedPreferences("device", 0).edit().putBoolean("cash", false).commit();
                        }
                        return true;
                    }
                });
            }

            //WebView codes
            final CheckBoxPreference shopInWebView = (CheckBoxPreference) findPreference("shopInWebView");
            final EditTextPreference shopUrl = (EditTextPreference) findPreference("shopUrl");
            final Preference launchWebShop = findPreference("launchWebShop");
            // The URL field and the launch entry follow the checkbox: both are enabled only while
            // shopInWebView is checked. The whole block needs both shopInWebView and shopUrl to
            // exist.
            if (shopInWebView != null && shopUrl != null) {
                shopUrl.setEnabled(shopInWebView.isChecked());
                shopInWebView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue.toString().equals("true")) {
                            shopUrl.setEnabled(true);
                            launchWebShop.setEnabled(true);
                        } else {
                            shopUrl.setEnabled(false);
                            launchWebShop.setEnabled(false);
                        }

                        return true;
                    }
                });

                shopUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The summary shows the entered URL, and the launch handler reads the URL
                        // from this summary rather than from the stored text.
                        shopUrl.setSummary(newValue.toString());

                        return true;
                    }
                });

                // Restores the summary from the saved URL on open. An empty or missing URL leaves
                // the summary from the XML in place.
                if (!Text.isEmptyOrNull(shopUrl.getText())) {
                    shopUrl.setSummary(shopUrl.getText());
                }

                if (launchWebShop != null) {
                    launchWebShop.setEnabled(shopInWebView.isChecked());
                    launchWebShop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.this, WebShopActivity.class);
                            // Passes the summary, a CharSequence, as the URL. finish() closes
                            // Settings, so going back from the web shop does not return to this
                            // screen.
                            intent.putExtra("webShopUrl", shopUrl.getSummary());
                            startActivity(intent);
                            finish();
                            return true;
                        }
                    });
                }
            }

			Preference aboutPref = findPreference("about");
			if (aboutPref != null) {
				aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

					    // Looks up the app's own version name. A NameNotFoundException is
					    // swallowed.
					    PackageInfo pi = null;
                        try {
                            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
					    final String versionName = pi.versionName;

						LayoutInflater factory = getLayoutInflater();
						View aboutView = factory.inflate(R.layout.about, null);
						((TextView) aboutView.findViewById(R.id.merchantaccount)).setText(lib.getMerchantAccountCode());
						((TextView) aboutView.findViewById(R.id.legal)).setText(Html.fromHtml(getString(R.string.legal_notice)));
						((TextView) aboutView.findViewById(R.id.legal)).setMovementMethod(LinkMovementMethod.getInstance());
						((TextView) aboutView.findViewById(R.id.appversion)).setText(versionName);
						((TextView) aboutView.findViewById(R.id.libversion)).setText(lib.getVersion());
						// The About dialog shows the merchant account, the legal notice rendered
						// from HTML with links made clickable by LinkMovementMethod, and the app
						// and library versions.
						new AlertDialog.Builder(Settings.this).setView(aboutView).setPositiveButton(android.R.string.ok, null).show();
						return true;
					}
				});
			}
			
			Preference unregisterPref = findPreference("unregister");
			if (unregisterPref != null) {
				unregisterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Asks for confirmation first; only the positive button unregisters and
						// resets local state.
						new AlertDialog.Builder(Settings.this)
								.setTitle(R.string.log_out)
								.setMessage(R.string.log_out_reset)
								.setPositiveButton(R.string.unregister, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											// An AppNotRegisteredException is only logged, so the
											// local reset below still runs when the library
											// already considers the app unregistered.
											lib.unRegisterApp();
										} catch (AppNotRegisteredException e) {
											Log.e(tag, "", e);
										}
										// Clears the printer, currency, wizard and theme
										// preference files and the stored active user PIN. The
										// "device" file is not cleared, so the Wi-Fi and cash
										// flags survive logout.
										getSharedPreferences("printer", 0).edit().clear().commit();
										getSharedPreferences("currency", 0).edit().clear().commit();
										getSharedPreferences("wizard", 0).edit().clear().commit();
										getSharedPreferences("theme", 0).edit().clear().commit();
										
										SharedPrefsUtil.removeFromSharedPrefs(getApplicationContext(), "KEY_ACTIVE_USER_PIN");

										// Opens registration and closes Settings.
										Intent intent = new Intent(Settings.this, RegisterApp.class);
										startActivity(intent);
										finish();
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
						return true;
					}
				});
			}

			Preference staffManagementPref = findPreference("staffManagement");
			if (staffManagementPref != null) {
				// Access rule, by example: a current user whose admin value is 0, while an admin
				// exists, gets a disabled entry. No current user, a user with value 1, or no admin
				// in the system at all leaves the entry enabled.
				StaffMember currentUser = StaffManagementUtil.getStaffMemberFromPreferences(getApplicationContext());
				StaffMember admin = lib.retrieveAdmin();
				// a known user without admin rights
				boolean currentUserIsRestricted = currentUser != null && currentUser.getAdmin() != ALLOW_ADMIN;
				boolean adminExists = admin != null;
				
				// when no admin exists in the system, then everyone is allowed to be admin (implicit superuser)
				if (currentUserIsRestricted && adminExists) { 
					staffManagementPref.setEnabled(false);
				} else {
					// only add click handler when enabled
					staffManagementPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(Settings.this, StaffManagement.class);
							startActivity(intent);
							// Closes Settings after opening staff management.
							finish();
							return true;
						}
					});
				}
			}
			

			Preference offlinePref = findPreference("offline");
			if (offlinePref != null) {
				offlinePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Shows the library's offline text in a plain dialog.
						new AlertDialog.Builder(Settings.this).setMessage(lib.getOffline()).setPositiveButton(android.R.string.ok, null).show();
						return true;
					}
				});
				
				// this preference is only visible in debug mode
				if (!AdyenBuildConfig.DEBUG) {
					PreferenceCategory others = (PreferenceCategory) findPreference("others");
					if (others != null) {
						others.removePreference(offlinePref);
					}
				}
			}

			Preference syncPref = findPreference("sync");
			if (syncPref != null) {
				syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Only triggers the terminal update. The click returns at once and the
						// result is not shown here.
						lib.triggerTerminalUpdate();
						return true;
					}
				});
			}


			Preference exportLogPref = findPreference("exportLog");
			if (exportLogPref != null) {
				exportLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

			            // A new task is made on each click. The merchant account code is captured
			            // now and later used in the email subject.
			            mCollectLogTask = new CollectLogTask(lib.getMerchantAccountCode());
			            mCollectLogTask.execute();

						return true;
					}
				});
			}


		} catch (NotYetRegisteredException e) {
			Log.e(tag, "", e);
		}

	}
	
    /**
     * The stored printer device is a '|'-separated string, and its second field becomes the
     * summary: "x|Counter Printer|y" shows "Counter Printer". A string with fewer than two fields
     * leaves the summary as it was.
     */
    private void updatePrinterPref(){
        //Update printer 
        String printerDevice = getApplicationContext().getSharedPreferences("printer", 0).getString("printerdevice", null);
        int charsPerLine = getApplicationContext().getSharedPreferences("printer", 0).getInt("printercharsperline", 42);
        if (printerDevice != null && printerPref != null){
            List<String> devInfoList = Text.stringToList(printerDevice, '|');
            if (devInfoList != null && devInfoList.size() > 1){
                printerPref.setSummary(devInfoList.get(1));
            }
        }
        if (printerWidthsPreference != null){
            // The paper width defaults to 42 characters per line. Only 42 and 27 have summaries;
            // any other value leaves the summary unchanged.
            if (charsPerLine == 42)  printerWidthsPreference.setSummary(R.string.paper_width_42);
            else if (charsPerLine == 27)  printerWidthsPreference.setSummary(R.string.paper_width_27);
        }
    }

	/**
	 * Builds an email to the support address whose subject is formatted with the merchant account
	 * code. If no installed activity can handle the send, it shows a toast instead. Any exception,
	 * including one from getLib(), is only logged.
	 */
	public void clickFeedback(View view) {
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { SUPPORT_EMAIL });
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, LibraryReal.getLib().getMerchantAccountCode()));
			List<ResolveInfo> infos = getPackageManager().queryIntentActivities(i, 0);
			if (!infos.isEmpty()) {
				startActivity(i);
			} else {
				Toast.makeText(this, getString(R.string.email_not_installed), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	/**
	 * Same flow as clickFeedback, but uses the support subject string.
	 */
	public void clickSupport(View view) {
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { SUPPORT_EMAIL });
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_subject, LibraryReal.getLib().getMerchantAccountCode()));
			List<ResolveInfo> infos = getPackageManager().queryIntentActivities(i, 0);
			if (!infos.isEmpty()) {
				startActivity(i);
			} else {
				Toast.makeText(this, getString(R.string.email_not_installed), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

	/**
	 * Every sync notification uses this one id, so each update replaces the previous one instead
	 * of adding another.
	 */
	private static final int PSP_SYNC_NOTIFICATION_ID = 1001;
	/**
	 * Posts an "in progress" notification, then starts the PSP sync with a listener that rewrites
	 * the same notification on progress and on completion and removes it on cancel. A failure to
	 * start the sync is also shown as that notification.
	 */
	private void doSync(final AdyenLibraryInterface lib) {

		try {
			final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(PSP_SYNC_NOTIFICATION_ID, new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("PSP sync").setContentText("Sync in progress").build());

			try {
				lib.initiatePspSync(new PspSyncListener() {
					@Override
					public void onPspSyncComplete(CompletedStatus statusCode, String msg) {
						// setAutoCancel removes the notification when it is tapped.
						mNotificationManager.notify(PSP_SYNC_NOTIFICATION_ID, new NotificationCompat.Builder(Settings.this).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("PSP sync").setAutoCancel(true).setContentIntent(PendingIntent.getActivity(Settings.this, 0, new Intent(), 0)).setContentText("Sync status: " + msg).build());
					}

					@Override
					public void onProgress(ProcessStatus process, String msg) {
						mNotificationManager.notify(PSP_SYNC_NOTIFICATION_ID, new NotificationCompat.Builder(Settings.this).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("PSP sync").setAutoCancel(true).setContentIntent(PendingIntent.getActivity(Settings.this, 0, new Intent(), 0)).setContentText(msg).build());
					}

					@Override
					public void onCancelled() {
						mNotificationManager.cancel(PSP_SYNC_NOTIFICATION_ID);
					}
				});
			} catch (NoDefaultDeviceException e) {
				// A missing default device is shown as a warning. Any other failure shows its
				// message after passing through Util.extractExceptionMessage.
				mNotificationManager.notify(PSP_SYNC_NOTIFICATION_ID, new NotificationCompat.Builder(Settings.this).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("PSP sync").setAutoCancel(true).setContentIntent(PendingIntent.getActivity(Settings.this, 0, new Intent(), 0)).setContentText("Sync warning: No default device found").build());
			} catch (Exception e) {
				mNotificationManager.notify(PSP_SYNC_NOTIFICATION_ID, new NotificationCompat.Builder(Settings.this).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("PSP sync").setAutoCancel(true).setContentIntent(PendingIntent.getActivity(Settings.this, 0, new Intent(), 0)).setContentText("Sync error: " + Util.extractExceptionMessage(e.getMessage())).build());
			}
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}
	
	//Log file creation
	private File createLogFile(String logMsg) {
		File fileWithinMyDir = null;
		try {
			File temp = File.createTempFile("adyen_android", ".log", new File(getApplicationContext().getExternalFilesDir(null) + "/"));
			FileOutputStream fOut = new FileOutputStream(temp);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			try {
				myOutWriter.append(logMsg);
			} finally {
				try {
					myOutWriter.close();
				} finally {
					fOut.close();
				}
			}
			fileWithinMyDir = temp;
			filesToDelete.add(fileWithinMyDir);
		} catch (Exception e) {
			Log.e(tag, e.getMessage() , e);
		}
		return fileWithinMyDir;
		
	}
	
	/**
	 * Packs the log file into a new temp zip with one entry named after the log file. Any failure
	 * is logged and null is returned, which the caller treats as a write error.
	 */
	private File createZippedLogFile(File logFile) {
		File zipArchive = null;
		try {
			zipArchive = File.createTempFile("adyen_android.log", ".zip", new File(getApplicationContext().getExternalFilesDir(null) + "/"));
			Log.i(tag, "New file created: " + getApplicationContext().getExternalFilesDir(null) + "adyen_android.log.zip");
			FileOutputStream fos = new FileOutputStream(zipArchive);
            ZipOutputStream zipOS = new ZipOutputStream(fos);
            FileInputStream in = null;
            try {
                ZipEntry ze= new ZipEntry(logFile.getName());
                zipOS.putNextEntry(ze);
                // The data is copied in 1024-byte chunks. read returns -1 at end of file, which
                // ends the loop.
                byte[] buffer = new byte[1024];
                int len;
                in = new FileInputStream(logFile);
                while ((len = in.read(buffer)) > 0) {
                    zipOS.write(buffer, 0, len);
                }
                zipOS.closeEntry();
            } finally {
                // The input is closed first, then the zip stream, then the file stream. Each close
                // sits in its own finally, so a failing close does not skip the next one.
                try {
                    if (in != null) {
                        in.close();
                    }
                } finally {
                    try {
                        zipOS.close();
                    } finally {
                        fos.close();
                    }
                }
            }
            
            // Added only after the zip is fully written and closed.
            filesToDelete.add(zipArchive);
		} catch (Exception e) {
			Log.e(tag, e.getMessage() , e);
			zipArchive = null;
		}
		return zipArchive;
	}

	/**
	 * The result is a StringBuilder so that onPostExecute can trim it in place.
	 */
	private class CollectLogTask extends AsyncTask<Void, Void, StringBuilder>{
		private String merchantAccountCode = null;
		public CollectLogTask(String merchantAccountCode) {
			this.merchantAccountCode = merchantAccountCode;
		}
	    @Override
	    protected void onPreExecute() {
	        // The dialog is cancelable; cancelling it cancels this task and closes Settings.
	        showProgressDialog("Acquiring log from the system");
	    }

		@Override
		protected StringBuilder doInBackground(Void... params) {
			StringBuilder log = null;
            try {
                // A NotYetRegisteredException leaves log null. onPostExecute treats null the same
                // as an empty log and shows the "failed to get" error.
                log = new StringBuilder(LibraryReal.getLib().getLogs(LogEvent.LogType.DIAGNOSE));
            } catch (NotYetRegisteredException e) {
                Log.e(tag, "", e);
            }
            return log;
		}
		
		@Override
		protected void onPostExecute(StringBuilder log) {

			if (log != null && log.length() > 0) {
				File logFile = Settings.this.createLogFile(log.toString());

				// The zip is attempted only if the log file was written. Either step failing leads
				// to one error dialog, whose OK button finishes the activity.
				File mailLogFile = logFile != null ? Settings.this.createZippedLogFile(logFile) : null;
				if (mailLogFile == null) {
					dismissProgressDialog();
					Settings.this.showErrorDialog("Failed to write the log file.");
					return;
				}

				// take the N last characters of the log
				int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
				if (keepOffset > 0) {
					log.delete(0, keepOffset);
				}
				
				Intent mail = new Intent(android.content.Intent.ACTION_SEND);
                mail.setType("text/plain");
                mail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {SUPPORT_EMAIL});
                mail.putExtra(android.content.Intent.EXTRA_SUBJECT, Settings.this.getString(R.string.send_logs_subject, merchantAccountCode));
                
            // The zip file is attached as the stream, not the plain log.
            mail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(mailLogFile));

            // Wrapping the intent in a chooser lets the user pick the email app, and a title from
            // resources is shown.
            Settings.this.startActivityForResult(Intent.createChooser(mail, Settings.this.getString(R.string.send_logs_chooser)), ALLOW_ADMIN);
            
            // The dialog closes only after the chooser has been started.
            dismissProgressDialog();
            

            } else {
                dismissProgressDialog();
                Settings.this.showErrorDialog("Failed to get the log from the system.");
            }
		}
	}
	
    /**
     * Pressing OK finishes the activity, so every export error closes Settings.
     */
    void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(errorMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).show();
    }
    
    /**
     * Each call creates a new dialog and replaces the field. A dialog that is already showing is
     * not dismissed first.
     */
    void showProgressDialog(String text) {
        mProgressDialog = new ProgressDialog(Settings.this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(text);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancellCollectTask();
                Settings.this.finish();
            }
        });
        
        
        
        mProgressDialog.show();
    }
    
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * cancel(true) may interrupt the background thread. A task that is pending or finished keeps
     * its reference.
     */
    void cancellCollectTask() {
			        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
			            mCollectLogTask.cancel(true);
			            mCollectLogTask = null;
			        }
			    }

        /**
         * Only this back-button path deletes the exported files; closing through finish() does
         * not. Delete results are ignored, and the list is not emptied afterwards.
         */
        @Override
        public void onBackPressed() {
            if (filesToDelete.size() > 0){
                for (File fileToDelete : filesToDelete){
                    fileToDelete.delete();
                }
            }
            super.onBackPressed();
        }
}
