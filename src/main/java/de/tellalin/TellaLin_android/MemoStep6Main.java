/*
 * Runs the home screen: a navigation drawer, a list of subjects with their due-card counts, and a
 * background synchronisation with the server. onCreate builds the toolbar and drawer, checks
 * storage and schedules the daily alarm. onResume prepares the database, resolves the user through
 * loadUserId and loadUserData, and then fills the list through showSubjects. Drawer entries, the
 * three home buttons and subject taps go through openScreen or onClick, which store two user
 * settings in shared preferences before starting other activities. SyncTask runs doSync on its own
 * worker thread, posts progress to a dialog on the main looper, and hands a numeric result code to
 * onSyncFinished, which picks the follow-up dialog or action. The fields user, database, userStore
 * and syncTask are shared by these paths, so most handlers depend on onResume having loaded user
 * first.
 */
package de.tellalin.TellaLin_android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import de.tellalin.TellaLin_android.cloud.DemoMigrator;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.CryptoException;
import de.tellalin.TellaLin_android.exception.NetworkException;
import de.tellalin.TellaLin_android.exception.ServiceException;
import de.tellalin.TellaLin_android.exception.StorageLimitException;
import de.tellalin.TellaLin_android.exception.TimeoutException;
import de.tellalin.TellaLin_android.information.MemoStep6Information;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.menu.MenuAdapter;
import de.tellalin.TellaLin_android.menu.MenuItem2;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.UserSettings;
import de.tellalin.TellaLin_android.network.SyncRepository;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.util.BRTimer;
import de.tellalin.TellaLin_android.util.UpdateChecker;
import de.tellalin.tellalin_android_2.R;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also serves as the click listener for the three home buttons wired in registerClickListeners.
 */
public class MemoStep6Main extends MemoStep6Base implements
		android.view.View.OnClickListener {

	Toolbar toolbar;

	private Context context;
	/**
	 * Settings of the current user, set by loadUserData and reloaded during doSync; null until
	 * onResume loads it, and openScreen finishes the activity while it is still null.
	 */
	private UserSettings user = null;
	/**
	 * True from the end of onCreate until the end of the next onResume; after a failure onResume
	 * uses it to choose between an error dialog (fresh creation) and relaunching the app (later
	 * resumes).
	 */
	private boolean created = false;
	/**
	 * Taken from the from_login extra; makes the next onResume offer a sync, then is cleared.
	 */
	private boolean fromLogin = false;
	/**
	 * Set from the demo_user extra or when the stored email starts with the fixed demo prefix; it
	 * skips key activation in loadUserId and all sync prompts in onResume.
	 */
	private boolean demoUser = false;

	/**
	 * Holds userStore.isOffline() after a login and selects which of the two sync prompt texts is
	 * shown.
	 */
	private boolean hasContent = false;
	private CharSequence title;
	private DataAdapter database = null;
	private LoginRepository userStore = null;
	private DemoMigrator contentSync = null;
	/**
	 * The first back press only sets this and shows a hint; the second finishes. onResume clears
	 * it, so presses must happen within one resumed session.
	 */
	private boolean backPressed = false;

	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	/**
	 * Drawer header that occupies list position 0, which is why openScreen subtracts one from
	 * every position.
	 */
	private ViewGroup headerView;

	private ListView subjectList;
	private SubjectAdapter subjectAdapter;

	/**
	 * Gets the network type.
	 * 
	 * @param context
	 *            the context
	 * @return the network type
	 */
	public static int getNetworkType(final Context context) {

		// Codes: 0 none or unknown, 1 cellular, 2 Wi-Fi, 3 VPN. Below Android M the capability API
		// is not used and 0 is returned.
		int status = 0; // not connected

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager != null) {
			Network network = manager.getActiveNetwork();
			NetworkCapabilities capabilities = manager
					.getNetworkCapabilities(network);

			// Wi-Fi is tested first, so a VPN running over Wi-Fi reports 2; a network with none of
			// the three transports stays 0.
			if (capabilities != null) {
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					status = 2;
					// WLAN Verbindung
				} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					// Mobile Daten / Mobilfunkverbindung
					status = 1;
				} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
					// VPN-Verbindung
					status = 3;
				}
			}
		}

		return status;
	}

	/**
	 * Load user data and wait for the response.
	 * 
	 * @param userId
	 *            the user id
	 * @param username
	 *            the username
	 * @return the int
	 */
	private int loadUserData(String userId, String username) {
		try {
			// The long from migrateDemoData is narrowed to a status; the cases below form this
			// method's contract: 1 means the session was ended and the caller must re-read the
			// user id, 0 means failure, -1 means the user was loaded.
			int res = (int) contentSync.migrateDemoData(this, userId, username);

			switch (res) {
			case -10:
				// After -10 ends the session, onResume answers 1 by calling loadUserId(false),
				// which opens the login screen when no email is left.
				userStore.logout(this);
				return 1;

			case -2:
				// The -2 dialog's OK finishes the activity, but loading continues below so the
				// screen still gets its user behind the dialog.
				showFatalError(
						"Fehler",
						"Demodaten konnten nicht übernommen werden. Beim nächsten Start der App erfolgt ein neuer Versuch.");
				break;

			case 0:
				return 0;

			default:
				break;
			}

			// The stored user must exist and carry the requested id; a record with an empty uId or
			// a different id counts as failure, 0.
			user = database.getUser(userId);
			if (user == null || user.uId.length() == 0
					|| user.uId.equals(userId) == false) {
				return 0;
			}

			TextView headerText = (TextView) headerView
					.findViewById(R.id.sidebar_header_textView);
			// Replaces the device name that onResume put into the drawer header with the user's
			// mail.
			headerText.setText(user.Mail);

			AppUtils.applyUserSettings((Context) this, user);

			return -1;

		} catch (Exception e) {
			// Every exception or error ends in 0, which onResume turns into a fatal error dialog.
			AppLogger.logErrorWithTag("MemoStep6Main", "", e);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Get used storage size of the user.
	 * 
	 * @param userId
	 * @return the used storage size
	 */
	private long getCloudSize(String userId) {
		try {
			// A failed query reports 0, so the information screen shows an empty cloud instead of
			// an error.
			return database.getCurrentStorageSize(userId);
		} catch (Exception e) {
			return 0;
		}
	}

	private String loadUserId(boolean repository) {
		// Returns the user id, or an empty string after opening the login screen; each caller
		// stops when it receives the empty string.
		String userId = userStore.getEmail(this);

		// The demo check runs before the empty check and only ever sets demoUser to true, never
		// back to false.
		if (userId.startsWith("demo-653-4ad7-4f6c-87b6-b900fd044eea"))
			demoUser = true;

		if (userId.length() == 0) {
			openLoginScreen();
			return "";
		}

		// With repository false (the re-checks after logout) or for demo accounts, the stored
		// email is returned without activating it against the database.
		if (repository == false || demoUser == true) {
			return userId;
		}

		try {
			if (false) {
				throw new NetworkException();
			} else {
				// Activates the user in the store; when a key is already stored the id is returned
				// at once, otherwise a key is saved for this id first.
				userStore.activate(database, userId);
			}

			if (userStore.readStoredKey().length() > 0) {
				return userId;
			}

			userStore.saveKey(userId);
		} catch (NetworkException e1) {
			// access denied
			userStore.logout(this.getApplicationContext());
			// A NetworkException ends the session before the login screen opens, and the empty
			// result makes onResume stop.
			openLoginScreen();
			return "";
		} catch (Exception e3) {
			// other errors
			AppLogger.logErrorWithTag("MemoStep6Main", "", e3);
		}

		// Other exceptions are only logged, and the id is still returned so the screen loads with
		// the local data.
		return userId;
	}

	private void showSubjects(String userId, String username, Context context) {
		try {
			// Subjects come keyed by title in a TreeMap, so rows appear in title order.
			TreeMap<String, Book> books = database.getSubjectsByTitle(userId);

			subjectList = (ListView) findViewById(R.id.home_subject_list);

			// Without any subject the list is hidden and the home text is shown in its place.
			if (books.size() == 0) {
				subjectList.setVisibility(LinearLayout.GONE);
				findViewById(R.id.home_text_main).setVisibility(
						TextView.VISIBLE);
				return;
			}

			subjectList.setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.home_text_main).setVisibility(TextView.GONE);

			// create array of SubjectItems
			SubjectItem[] subjectItems = new SubjectItem[books.size()];
			// Counts only the kept subjects, so the value is both the array slot and the row's
			// position in the adapter.
			int selIndex = -1;

			for (Book b : books.values()) {
				if (b.getName().length() == 0)
					continue;

				// create a new object of SubjectItem class
				SubjectItem currentSubjectItem = new SubjectItem();

				// set all values
				try {
					// The due count drives the row text and whether a tap starts a lesson; on
					// SQLException dueCount stays 0 and countText stays empty.
					int dueCount = database.countDueCards(b.uId, 0);
					currentSubjectItem.dueCount = dueCount;
					currentSubjectItem.countText = (dueCount > 0) ? String
							.format("HEUTE TRAINIEREN: %d", dueCount)
							: "KEINE KARTEN FÄLLIG";
				} catch (SQLException e) {
					AppLogger.logErrorWithTag("MemoStep6Main", "", e);
				}

				currentSubjectItem.selIndex = ++selIndex;
				currentSubjectItem.title = b.getName();
				currentSubjectItem.subjectId = b.uId;

				// add the current object to the subjectItems array
				subjectItems[selIndex] = new SubjectItem();
				subjectItems[selIndex] = currentSubjectItem;
			}

			// Trims slots left free by skipped subjects: four subjects with one unnamed give an
			// array of 4 that becomes 3; if all are unnamed, selIndex is -1 and the array becomes
			// empty while the list stays visible.
			subjectItems = Arrays.copyOf(subjectItems, selIndex + 1);

			// A new adapter is built on each call, which is how a finished sync refreshes the
			// counts.
			subjectList.setAdapter(null);
			subjectAdapter = new SubjectAdapter(this,
					R.layout.home_subject_list_item, subjectItems);
			subjectList.setAdapter(subjectAdapter);
			subjectList.setOnItemClickListener(new SubjectClickListener());
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Main", "", e);
		}
	}

	/**
	 * Show the dialog with message.
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the message
	 * @param cancelable
	 *            Flag whether the dialog is cancelable
	 */
	private void showDialog(String title, String message, boolean cancelable) {
		// The OK button has no action of its own; it only dismisses the dialog.
		AlertDialog myResult = new AlertDialog.Builder(this)
				.setCancelable(cancelable).setTitle(title).setMessage(message)
				.setNeutralButton(R.string.button_ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).create();

		myResult.show();
	}

	/**
	 * Start the synchronisation of user data in the background.
	 */
	private boolean startSync(boolean onlyOnWiFi, boolean silent,
			boolean logout) {
		// Passes false as licenseCheckAfterSync, which SyncTask stores as its silent flag, so this
		// path shows progress and result dialogs.
		return startSyncTask(onlyOnWiFi, silent, logout, false);
	}

	/**
	 * The task in progress. prepare hands this field to SyncRepository, so it must be assigned
	 * before execute is called; onSyncFinished sets it back to null.
	 */
	private SyncTask syncTask = null;

	/**
	 * Start the synchronisation task.
	 */
	private boolean startSyncTask(boolean onlyOnWiFi, boolean silent,
			boolean logout, boolean licenseCheckAfterSync) {
		// Accounts whose mail is "demo" do not sync, and false is returned.
		if (user.Mail.equals("demo"))
			return false;

		if (onlyOnWiFi) {
			// The silent argument here only suppresses this Wi-Fi hint; whether the sync itself
			// runs silently comes from licenseCheckAfterSync.
			if (isWifiConnected() == false) {
				if (silent == false) {
					showInfo("Synchronisation",
							"Bitte aktivieren Sie WLAN am Gerät.");
				}
				return false;
			}
		}

		String osName = GlobalData.getOsId(this.getApplicationContext());
		String osVersion = GlobalData.getDeviceId(this.getApplicationContext());

		// Dropping the old reference does not stop an earlier task; its worker thread still runs
		// to the end.
		if (syncTask != null) {
			syncTask = null;
		}

		// start user-syncronisation
		syncTask = new SyncTask(user.uId, user.Mail, osName, osVersion, logout,
				licenseCheckAfterSync);
		// The OS id and device id fill the constructor's appKey and appSecret slots, which doSync
		// later passes to checkLogin.
		syncTask.execute();

		return true;
	}

	/**
	 * Show the informational dialog with message.
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the message
	 */
	private void showInfo(String title, String message) {
		showDialog(title, message, true);
	}

	/**
	 * Show the dialog with message.
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the message
	 * @param cancelable
	 *            Flag whether the dialog is cancelable
	 */
	private void showConfirm(String title, String message, boolean cancelable) {
		// Yes starts a visible sync; No has no listener and only closes the dialog.
		AlertDialog myResult = new AlertDialog.Builder(this)
				.setCancelable(cancelable).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.button_yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startSync(false, false, false);
					}
				}).setNegativeButton(R.string.button_no, null).create();

		myResult.show();
	}

	private void openScreen(int item) {
		// Nothing can be opened without a loaded user, so the activity finishes.
		if (user == null) {
			finish();
			return;
		}

		Intent intent = new Intent();
		// Each route first stores two user settings for the opened activities: onlyOneLevelBack is
		// true when IncorrectToLevel1 is 0, plus the number of cards to auto-activate.
		SharedPreferences settings = AppUtils.getPreferences(MemoStep6Main.this);
		Editor editor = settings.edit();
		editor.putBoolean("onlyOneLevelBack", user.IncorrectToLevel1 == 0);
		editor.putInt("numCardsAutoActivate", user.NumCardsAutoActivate);
		// commit writes synchronously, so the values are stored before the next activity starts.
		editor.commit();

		// position 0 is the sidebar header
		switch (item - 1) {
		// Cases 0 to 8 follow the nine drawer entries built in onCreate, in the same order; list
		// position 1, the first entry, lands here. Other values, such as the -1 from
		// SubjectClickListener, reach default and only store the preferences.
		case 0: // start lesson
			try {
				if (isRestrictedVersion())
					return;

				intent.setClass(this, MemoStep6SelectLessonSingle2.class);
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 1: // open input data activity
			try {
				intent.setClass(this, MemoStep6SelectInputMT.class);
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 2: // open statistik activity
			try {
				intent.setClass(this, MemoStep6Statistic2.class);
				intent.putExtra("userId", user.uId);
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 3: // open administration activity
			try {
				if (isRestrictedVersion())
					return;

				intent.setClass(this, MemoStep6SelectLessonAdministration.class);
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 4: // open settings activity
			try {

				intent.setClass(this, MemoStep6Settings2.class);
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 5: // open information activity
			try {
				intent.setClass(this, MemoStep6Information.class);
				// The information screen gets the used size from getCloudSize, which is 0 on
				// failure, and the user's maximum size.
				intent.putExtra("cloudDataSize", getCloudSize(user.uId));
				intent.putExtra("maxCloudDataSize", user.MaxStorageSize);
				intent.putExtra("userId", user.uId);
				intent.putExtra("isDemoUser", user.Mail.equals("demo"));
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 6:
			// Demo users are sent to registration instead of syncing, as with the sync button in
			// onClick.
			if (user.Mail.equals("demo")) {
				startActivity(new Intent(this.getApplicationContext(),
						MemoStep6Register.class));
			} else {
				this.startSync(false, false, false);
			}

			break;

		case 7: // open shop browser
			try {
				intent.setClass(this, MemoStep6Shop.class);
				intent.putExtra("contentFile",
						"https://www.shop.example/shop");
				intent.putExtra("title", getString(R.string.shop_title));
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		case 8: // logout

			// Demo users get the register-or-discard dialog; other users are asked whether to sync
			// first, where Yes syncs with the logout flag set and No logs out at once.
			if (user.Mail.equals("demo")) {
				showLogoutDialog();
				return;
			}

			new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle("Abmelden")
					.setMessage(
							"Möchten Sie vor dem Abmelden die Lerninhalte synchronisieren?")
					.setPositiveButton(R.string.button_yes,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The logout flag makes onSyncFinished log out after a
									// successful sync, or for result 4 when no update page was
									// opened.
									startSync(false, false, true);
								}
							})
					.setNegativeButton(R.string.button_no, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							logout();
						}
					}).create().show();

			break;

		case 15: // open manual
			try {
				intent.setClass(this, MemoStep6Manual.class);
				intent.putExtra("contentFile", getString(R.string.manual_path));
				startActivity(intent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		default:

			break;
		}
	}

	private void showFatalError(String title, String message) {
		// Only the OK button finishes the activity; the builder's default cancel behaviour
		// applies, so dismissing the dialog another way leaves the activity open.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog myResult = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.button_ok, clickListener).create();

		myResult.show();
	}

	/**
	 * Log out the current user.
	 */
	private void logout() {
		try {
			// Ends the session, then re-reads the user id without repository checks; an empty id
			// makes loadUserId open the login screen.
			userStore.logout(getApplicationContext());
			String userIdNew = loadUserId(false);

			if (userIdNew.length() == 0)
				return;
		} catch (Exception e) {
			AppLogger.logError("MemoStep6Main", e);
		}
	}

	/**
	 * Creates the cloud size exceed dialog.
	 */
	private void showPremiumDialog() {
		// prepare a new alert dialog
		AlertDialog myResult = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle("Premium-Version erforderlich")
				.setMessage(
						"Die maximale Speichergröße vom kostenlosen "
								+ "Benutzerkonto wurde erreicht. Für einen größeren Speicher im "
								+ "Benutzerkonto benötigen Sie die Premium-"
								+ "Version von TellaLin.")
				.setPositiveButton(R.string.button_order,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									Intent intent = new Intent();
									// Uses the context field set in onCreate; it is cast to
									// Activity for the scene transition on Lollipop and later.
									intent.setClass(context,
											MemoStep6Shop.class);
									intent.putExtra(
											"contentFile",
											"https://www.shop.example/c/19/lernsoftware-lernprogramm-vokabeltrainer");
									intent.putExtra(
											"title",
											getApplicationContext()
													.getString(
															R.string.shop_title));
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										ActivityOptions options = ActivityOptions
												.makeSceneTransitionAnimation((Activity) context);
										startActivity(intent,
												options.toBundle());
									} else {
										startActivity(intent);
									}
								} catch (Exception e) {
									AppLogger.logErrorWithTag("MemoStep6Main",
											"", e);
								}
							}
						})
				.setNegativeButton(R.string.button_back, null).create();

		// show the alert dialog
		myResult.show();
	}

	/**
	 * Shows dialog to confirm register demo user.
	 */
	private void showLogoutDialog() {
		// prepare a new alert dialog
		CharSequence dTitle = "Abmelden";
		CharSequence dText = "Ohne Registrierung verlieren Sie Ihre Lerninhalte.";

		AlertDialog myResult = new AlertDialog.Builder(this).setTitle(dTitle)
				.setMessage(dText)
				.setNegativeButton("Registrieren", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both Registrieren and Abmelden drop the shared DataAdapter and
						// DemoMigrator instances before the demo data is registered or removed.
						DataAdapter.resetInstance();
						DemoMigrator.release();
						startActivity(new Intent(
								getApplicationContext(), MemoStep6Register.class));
					}
				})
				.setPositiveButton("Abmelden", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							DataAdapter.resetInstance();
							DemoMigrator.release();
							// The session ends only when the demo files were removed; otherwise
							// the user stays logged in as demo.
							if (AppUtils.cleanupDemoFiles(getApplicationContext())) {
								logout();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
							AppLogger.logErrorWithTag("MemoStep6Main", "", e1);
						}
					}
				})
				.setNeutralButton("Abbrechen", new OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.create();

		// show the alert dialog
		myResult.show();
	}

	/**
	 * Initiate an automatic synchronisation.
	 */
	private void startAutoSync() {
		// Runs a silent sync without the Wi-Fi requirement: the fourth argument becomes
		// SyncTask.silent, which makes doSync only call syncWithServer and return 51.
		startSyncTask(false, true, false, true);
	}

	/**
	 * Initialize all buttons and set the listeners.
	 */
	private void registerClickListeners() {
		// The layout must contain all three ids; a missing view makes the call throw, which
		// onCreate catches and shows as a restart error.
		findViewById(R.id.input_add).setOnClickListener(this);
		findViewById(R.id.home_shop).setOnClickListener(this);
		findViewById(R.id.sync).setOnClickListener(this);
	}

	/**
	 * Returns true when the device has access to wifi network.
	 * 
	 * @return true, if is wifi connected
	 */
	private boolean isWifiConnected() {
		// Relies on the context field set in onCreate; code 2 from getNetworkType is Wi-Fi.
		return getNetworkType(context) == 2;
	}

	/**
	 * Checks if free version is restricted.
	 * 
	 * @return true, if is restricted
	 */
	private boolean isRestrictedVersion() {
		if (this.demoUser)
			return false;

		return false;
	}

	/**
	 * Opens the login screen.
	 */
	private void openLoginScreen() {
		try {
			// Starts the login activity without finishing this one.
			Intent intent = new Intent();
			intent.setClass(this, MemoStep6Login.class);
			startActivity(intent);
		} catch (Exception e1) {
			AppLogger.logError("MemoStep6Main", e1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Double press to exit: the first press arms the flag and shows a toast, the second
		// finishes the activity.
		if (backPressed == false) {
			backPressed = true;
			Toast.makeText(getApplicationContext(),
					"Zum Beenden der App bitte erneut tippen.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		finish();
	}

	@Override
	public void onClick(View arg0) {
		// Stores the same two preferences as openScreen; user is dereferenced here, so onResume
		// must already have loaded it.
		SharedPreferences settings = AppUtils.getPreferences(this);
		Editor editor = settings.edit();
		editor.putBoolean("onlyOneLevelBack", user.IncorrectToLevel1 == 0);
		editor.putInt("numCardsAutoActivate", user.NumCardsAutoActivate);
		editor.commit();

		switch (arg0.getId()) {
		case R.id.input_add: // open input data activity
			try {
				Intent intent = new Intent();
				intent.setClass(this, MemoStep6SelectInputMT.class);
				startActivity(intent);

			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}

			break;

		case R.id.sync: // sync button
			if (user.Mail.equals("demo")) {
				startActivity(new Intent(this.getApplicationContext(),
						MemoStep6Register.class));
			} else {
				this.startSync(false, false, false);
			}

			break;

		case R.id.home_shop: // home shop button
			try {
				Intent intent = new Intent();
				intent.setClass(this, MemoStep6Shop.class);
				intent.putExtra("contentFile",
						"https://www.shop.example/shop");
				intent.putExtra("title", getString(R.string.shop_title));
				startActivity(intent);

			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_sidebar);

		context = this;

		// Launch extras: from_login triggers the sync prompt in onResume, demo_user marks a demo
		// account.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("from_login"))
				this.fromLogin = bundle.getBoolean("from_login");

			if (bundle.containsKey("demo_user"))
				this.demoUser = bundle.getBoolean("demo_user");
		}

		AppLogger.initialize(this);

		title = getTitle();

		// Get list reference from xml
		drawerList = (ListView) findViewById(R.id.left_drawer);

		// The toolbar must exist before createDrawerToggle, which hands it to the toggle.
		setupToolbar();

		// menu options
		MenuItem2 menuItems[] = new MenuItem2[9];

		// The order of these nine entries is the order of the cases in openScreen, offset by one
		// for the header.
		menuItems[0] = new MenuItem2(R.drawable.tafel,
				getString(R.string.main_lesson_button_text));
		menuItems[1] = new MenuItem2(R.drawable.create_content,
				getString(R.string.main_input_button_text));
		menuItems[2] = new MenuItem2(R.drawable.chart_up_color,
				getString(R.string.main_statistic_button_text));
		menuItems[3] = new MenuItem2(R.drawable.setting_tools,
				getString(R.string.main_administration_button_text), true);
		menuItems[4] = new MenuItem2(R.drawable.cog,
				getString(R.string.main_settings_button_text));
		menuItems[5] = new MenuItem2(R.drawable.information, "Informationen",
				true);
		menuItems[6] = new MenuItem2(R.drawable.update, "Synchronisieren");
		menuItems[7] = new MenuItem2(R.drawable.cart, "Shop");
		menuItems[8] = new MenuItem2(R.drawable.door_open, "Abmelden");

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(true);
		}

		headerView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.main_sidebar_header, drawerList, false);
		// The header is added before the adapter is set, which makes it list position 0.
		drawerList.addHeaderView(headerView);

		// Create an ArrayAdapter from List
		MenuAdapter adapter = new MenuAdapter(this, R.layout.list_view_item_row,
				menuItems);

		// Set adapter to ListView
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new DrawerClickListener());

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		createDrawerToggle();

		drawerLayout.addDrawerListener(drawerToggle);

		try {
			registerClickListeners();			

			// check if sdcard is mounted
			if (!GlobalData.useInternalStorage && !GlobalData.isExternalStorageMounted()) {
				// External storage is required only when internal storage is not used; a missing
				// card shows an error whose OK finishes the activity.
				showFatalError(getString(R.string.main_msg_missing_sd_card),
						getString(R.string.main_msg_insert_sd_card_restart));
				return;
			}

			// create storage dir if it does not exists
			File storageFile = new File(GlobalData.getStorageDir(this));
			if (!storageFile.exists()) {
				// mkdir creates only the last directory level; if it fails, the canRead check
				// below reports the card error.
				storageFile.mkdir();
			}

			// check if storage dir is readable
			if (!storageFile.canRead()) {
				showFatalError(getString(R.string.main_msg_missing_sd_card),
						getString(R.string.main_msg_insert_sd_card_restart));
				return;
			}

			AppUtils.initStorage(this, true, GlobalData.useInternalStorage);

			// check for automatic alarm
			try {
				// The daily alarm is scheduled only when the autostart preference exists and is
				// true and the launch intent carried no nonzero notify extra.
				SharedPreferences settings = MemoStep6Settings2
						.getPreferences(this);

				if (settings != null) {
					if (settings.contains("autostart")) {
						boolean autostart = settings.getBoolean("autostart",
								true);

						if (autostart) {
							int notify = 0;
							Bundle extras = this.getIntent().getExtras();

							if (extras != null) {
								if (extras.containsKey("notify"))
									notify = extras.getInt("notify");
							}

							if (notify == 0) {
								BRTimer.scheduleDailyAlarm(this, R.drawable.icon);
							}
						}
					}
				}
			} catch (Exception e1) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e1);
			}

		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			showFatalError(getString(R.string.main_msg_error_restart),
					getString(R.string.main_msg_error_restart_message));
		}
		
		// statusReceiver is a field initialiser, so it already exists here; it listens for the
		// ToActivity action. The early returns above skip this registration.
		if (statusReceiver != null){
			IntentFilter iF = new IntentFilter("ToActivity");
	        registerReceiver(statusReceiver, iF);
		}

		// Marks a fresh creation for the next onResume.
		created = true;
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the status extra of each ToActivity broadcast as a long toast.
			String statusinfo = intent.getStringExtra("status");
			Toast.makeText(MemoStep6Main.this.getApplicationContext(), statusinfo,
					Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		if (database != null)
			database = null;

		try {
			SharedPreferences settings = MemoStep6Settings2
					.getPreferences(this);

			if (settings != null) {
				if (settings.contains("autostart")) {
					// The alarm is cancelled only when autostart was saved as false; a missing key
					// leaves it scheduled.
					boolean autostart = settings.getBoolean("autostart", false);

					if (autostart == false) {
						BRTimer.cancelAlarm(this);
					}
				}
			}
		} catch (Exception e1) {
			AppLogger.logErrorWithTag("MemoStep6Main", "BRTimer onDestroy", e1);
		}
	
	
		try {
			// Throws IllegalArgumentException when the receiver was never registered, as when
			// onCreate returned early after a storage error.
			unregisterReceiver(statusReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle consumes the home button to open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the toggle icon to the drawer state after any saved state has been restored.
		drawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();
		backPressed = false;

		// Follow the device sensor orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		boolean showRestartMessage = false;

		try {
			// Without the storage directory, as after the card check failed in onCreate,
			// everything below is skipped, including the sync prompts.
			File storageFile = new File(GlobalData.getStorageDir(this));

			// check if storage dir exists
			if (!storageFile.exists()) {
				return;
			}
	
			userStore = LoginRepository.getInstance(this);
			
			// try to create database
			try {
				// A false result is fatal; an IOException is only logged and startup continues.
				if (!AppUtils.copyDatabaseFromAssets(this, userStore)) {
					AppLogger.logInfo("MemoStep6Main", "Die Datenbank konnte nicht erstellt bzw. umbenannt werden.");
					showFatalError("Fataler Fehler", "Die Datenbank konnte nicht erstellt werden. Bitte starten Sie die App erneut.");
					return;
				}
			} catch (IOException e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}

			String userId = loadUserId(true);

			if (userId.length() == 0)
				return;

			// The database and migrator are fetched only once a valid user id exists, since an
			// empty id returned above.
			database = DataAdapter
					.getInstance(this);

			contentSync = DemoMigrator.getInstance(this);

			AppUtils.isDatabaseUpToDate(database);

			// The device name stays in the drawer header until loadUserData replaces it with the
			// user's mail.
			String username = userStore.getDeviceId(this);

			TextView headerText = (TextView) headerView
					.findViewById(R.id.sidebar_header_textView);
			headerText.setText(username);

			// load user data from repository
			int userResponse = loadUserData(userId, username);

			if (userResponse == 0) {
				AppLogger.logInfo("MemoStep6Main", "Beim Laden der Benutzerdaten ist ein Fehler aufgetreten.");
				showFatalError(
						"Fataler Fehler",
						"Benutzerdaten konnten nicht geladen werden. Bitte starten Sie die Applikation erneut.");
				return;
			} else if (userResponse == 1) {
				// Result 1 means migration ended the session; re-reading without repository checks
				// opens the login screen when no email remains.
				userId = loadUserId(false);
				if (userId.length() == 0)
					return;
			}

			// Falls back to the overview title when the user has no name.
			setTitle("Übersicht");

			if (user.Name.length() > 0) {
				setTitle(user.Name);
			}

			showSubjects(userId, username, this);
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Main", "Restart required", e);
			showRestartMessage = true;
		}

		// created is still true on the first resume after onCreate, so the error dialog is shown
		// then; on later resumes the app is restarted through its launch intent instead.
		if (showRestartMessage) {
			if (created == false) {
				// restart the app with its launch intent
				Intent mStartActivity = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());

				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mStartActivity);
			} else {
				showFatalError(getString(R.string.main_msg_error_restart),
						getString(R.string.main_msg_error_restart_message));
			}
		}

		// Only non-demo users get sync prompts: after a login they are asked to sync; otherwise a
		// silent sync runs once per new app version.
		if (demoUser == false) {
			if (fromLogin) {
				fromLogin = false;

				hasContent = userStore.isOffline();

				showConfirm(
						"Information",
						hasContent ? "Bitte führen Sie zuerst eine Synchronisierung durch, "
								+ "um neue Lerninhalte von Ihrem Benutzerkonto zu laden."
								: "Bitte führen Sie eine Synchronisierung "
										+ "durch, um Lerninhalte von Ihrem Benutzerkonto zu aktualisieren.",
						true);
			} else {
				int versionCode = AppPrefs.getInstance(getApplicationContext()).getLastVersionCode();
				
				// Example: stored version code 10 and installed 11 start a silent sync; its result
				// 51 stores 11, so later resumes do not repeat it.
				if (versionCode < AppUtils.getVersionCode()) {
					startAutoSync();
				}
			}
		}

		// Both flags are one-shot and are cleared on every resume that gets this far.
		fromLogin = false;
		created = false;
	}

	/**
	 * The listener for sidebar items.
	 * 
	 */
	private class DrawerClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Closes the drawer first, then passes the raw list position, header included, to
			// openScreen.
			drawerLayout.closeDrawer(drawerList);
			openScreen(position);
		}
	}

	/**
	 * The listener for subject listview items.
	 * 
	 */
	private class SubjectClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			String sel = String.valueOf(arg3) + "  ---  " + arg2;

			// arg2 is the adapter position, which equals the item's selIndex.
			SubjectItem item = (SubjectItem) subjectAdapter.getItem(arg2);

			if (item == null)
				return;

			// Subjects with no due cards ignore taps.
			if (item.dueCount <= 0)
				return;

			if (isRestrictedVersion())
				return;

			// With -1 openScreen matches no case and only writes the two preferences that the
			// lesson screen reads.
			openScreen(-1);

			try {
				Intent i = new Intent();

				i.setClass(getApplicationContext(),
						MemoStep6SelectLessonSingle2.class);

				// The lesson screen receives the subject id and the row position.
				i.putExtra("sId", item.subjectId);
				i.putExtra("selIndex", item.selIndex);

				startActivity(i);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Main", "", e);
			}
		}
	}

	/**
	 * Binds SubjectItem rows from the array passed in, looked up by list position.
	 */
	public class SubjectAdapter extends ArrayAdapter<SubjectItem> {

		private Context context;
		private int layoutResourceId;
		private SubjectItem data[] = null;

		public SubjectAdapter(Context context, int layoutResourceId,
				SubjectItem[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The context must be an Activity; showSubjects passes this activity.
			Activity activity = (Activity) context;
			LayoutInflater inflater = activity.getLayoutInflater();

			// A new row is inflated on every call and convertView is ignored, so no values from an
			// earlier row carry over.
			View row = inflater.inflate(layoutResourceId, parent, false);

			TextView txtTitle = (TextView) row
					.findViewById(R.id.home_subject_main_text);

			TextView txtInfo = (TextView) row
					.findViewById(R.id.home_subject_bottom_text);

			TextView txtSubInfo = (TextView) row
					.findViewById(R.id.home_subject_subitem_line3);

			ImageView imgIcon = (ImageView) row
					.findViewById(R.id.home_subject_item_icon);

			SubjectItem subjectItem = data[position];

			if (txtTitle != null) {
				txtTitle.setText(subjectItem.title);
			}

			if (txtInfo != null) {
				txtInfo.setText(subjectItem.countText);
			}

			// The third line is shown only for a non-empty subtitle; otherwise it keeps the
			// visibility set in the layout.
			if (txtSubInfo != null) {
				if (subjectItem.subtitle.length() > 0) {
					txtSubInfo.setVisibility(LinearLayout.VISIBLE);
					txtSubInfo.setText(subjectItem.subtitle);
				}
			}

			// Icon bytes are decoded on each bind; without bytes the layout's image stays.
			if (imgIcon != null && subjectItem.icon != null) {
				byte[] inputData = subjectItem.icon;
				Bitmap bmp = BitmapFactory.decodeByteArray(inputData, 0,
						inputData.length);

				imgIcon.setImageBitmap(bmp);
			}

			return row;
		}
	}

	/**
	 * One row of the subject list; dueCount decides whether a tap opens a lesson, selIndex is the
	 * row's position among the kept subjects.
	 */
	private class SubjectItem {
		public String title = "";
		public String subtitle = "";
		public String countText = "";
		public String subjectId;
		
		public byte[] icon;
		public int dueCount = 0;
		public int selIndex;
	}

	/**
	 * One sync run, used once: execute prepares on the UI thread, runs doSync on a single-thread
	 * executor and posts the integer result to onSyncFinished on the main looper.
	 */
	public class SyncTask {

		private AlertDialog progressDialog = null;
		/**
		 * Set by the dialog's cancel button; stops further progress updates and makes an
		 * interrupted transfer end with 0.
		 */
		public boolean cancelled = false;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		/**
		 * Written in prepare on the UI thread and read by doSync on the worker; volatile makes
		 * that write visible to the worker.
		 */
		volatile SyncRepository syncClient = null;

		Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Written by the worker thread and read by the runnable posted to the main looper.
		 */
		int result = 0;
		String userId = "";
		String stepText = "";
		String progressTitle = "";

		String appKey = "";
		String appSecret = "";
		String mail = "";

		boolean logoutOnFailure = false;
		boolean silent = false;

		/**
		 * The last argument becomes silent; startSyncTask passes its licenseCheckAfterSync there.
		 */
		SyncTask(String userId, String mail, String appKey, String osVersion,
				Boolean logOut, Boolean silent) {
			this.cancelled = false;
			this.userId = userId;
			this.mail = mail;
			this.appKey = appKey;
			this.appSecret = osVersion;
			this.logoutOnFailure = logOut;
			this.silent = silent;

			this.progressTitle = getString(R.string.progress_main_text);

			// prepare progres dialog
			progressDialog = new AlertDialog.Builder(MemoStep6Main.this)
					.setView(R.layout.progress_dialog)
					.setTitle(context.getString(R.string.s_p_title))
					.setMessage(context.getString(R.string.s_p_text_Loading))
					.setCancelable(false)
					.setNegativeButton(R.string.button_cancel, new OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel swaps in a second dialog with the cancelling message and stores it in
					// progressDialog, so onSyncFinished dismisses that one at the end.
					cancelled = true;
					dialog.dismiss();

					progressDialog = new AlertDialog.Builder(getOuter())
							.setView(R.layout.progress_dialog)
							.setTitle(context.getString(R.string.s_p_title))
							.setMessage(
									"\nAbbruch der Datensynchronisation ...")
							.show();
				}
			}).create();
		}

		Integer doSync(Void... params) {
			// Result codes read by onSyncFinished: -1 success, 0 failure or cancel, 1 offline, 2
			// socket timeout, 3 server check failed, 4 update needed, 51 silent run done, -2
			// service error, -3 timeout, -6 storage limit.
			int syncResponse = 0;
			// Records the step reached; it is written into every sync error log so a failure can
			// be placed.
			long section = 0;

			try {
				// The silent path only calls syncWithServer; if that throws, the catch blocks and
				// the log upload below decide the result as for a full run.
				if (silent) {
					syncClient.syncWithServer(userId);
					return 51;
				}

				AppLogger.logStatus("Check if client is online.");

				// Checks run in the order online, server version, mandatory update, so a mandatory
				// update returns 4 before any data is moved.
				if (!syncClient.isOnline()) {
					return 1;
				}
				
				AppLogger.logStatus("Check if server is available.");

				if (!syncClient.checkVersion()) {
					return 3;
				}

				if (AppPrefs.getInstance(getApplicationContext()).isMandatoryUpdate()) {
					// new app version available.
					return 4;
				}

				AppLogger.logStatus("Prepare for data synchronisation.");

				// Sections -2 and -1 are preparation; the numbered steps start at 1, and each
				// showStep reports its section out of 25.
				section = -2;

				showStep("Überprüfe Produkte ...");
				syncClient.runSync(userId);

				section = -1;
				showStep("Start data synchronisation ...");

				long cloudSizeBefore = syncClient.syncLastModified(userId);
				AppLogger.logStatus("Size of cloud loaded [MB]: "
						+ (float) (cloudSizeBefore / 1000000F));
				String cloudSizeBeforeLog = "Size of cloud loaded before sync [MB]: "
						+ cloudSizeBefore;

				AppLogger.logStatus("Start data synchronisation.");

				section = 1;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_UpdateUserFromServer));
				long data = syncClient.updateModifiedItemsFromServer(userId, 5);

				AppLogger.logStatus("Updated user data locally: " + data);

				// Each negative count from the repository is turned into CryptoException, which
				// ends the run with 0.
				if (data < 0)
					throw new CryptoException();

				String logText = "Updated user data locally: " + data;

				// check storage size
				user = database.getUser(userId);
				// The user is reloaded after the user record was updated in step 1; MaxStorageSize
				// is in MB. Example: a limit of 50 gives 50,000,000 bytes, and a cloud of exactly
				// that size already fails.
				boolean checkSize = cloudSizeBefore < user.MaxStorageSize * 1000000L;

				if (!checkSize)
					throw new StorageLimitException();

				// Section jumps from 1 to 3 here and then rises by one per step, so the final
				// cloud-size step is 25.
				section = 3;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_LoadSubjects));
				// The second argument selects the item kind, as the log lines show: 2 subjects, 1
				// lessons, 0 cards; downloads run subjects, then lessons, then cards.
				data = syncClient.loadNewItemsFromServer(userId, 2);

				AppLogger.logStatus("Downloaded new subjects: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Downloaded new subjects: " + data;

				section++;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_LoadLessons));
				data = syncClient.loadNewItemsFromServer(userId, 1);

				AppLogger.logStatus("Downloaded new lessons: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Downloaded new lessons: " + data;

				section++;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_LoadCards));
				data = syncClient.loadNewItemsFromServer(userId, 0);

				AppLogger.logStatus("Downloaded new cards: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Downloaded new cards: " + data;

				section++;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_UploadSubjects));

				// Uploads also run in the order subjects, lessons, cards.
				data = syncClient.transferNewSubjectsToServer(userId);

				AppLogger.logStatus("Uploaded new subjects: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Uploaded new subjects: " + data;

				section++;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_UploadLessons));

				data = syncClient.transferNewLessonsToServer(userId);

				AppLogger.logStatus("Uploaded new lessons: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Uploaded new lessons: " + data;

				section++;
				showStep(
						getString(R.string.s_p__text_StepOfSteps,
								section, 25)
								+ getString(R.string.s_p__text_UploadCards));

				data = syncClient.transferNewCardsToServer(userId);

				AppLogger.logStatus("Uploaded new cards: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Uploaded new cards: " + data;

				section++;

				showStep(getString(R.string.s_p__text_StepOfSteps,
						section, 25)
						+ getString(R.string.s_p__text_UpdateCardsFromServer));
				// Server changes are applied locally before local changes are sent back, each pass
				// covering content (3), progress (0), lessons (1) and subjects (2).
				data = syncClient.updateModifiedItemsFromServer(userId, 3);

				AppLogger.logStatus("Updated content locally: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated content locally: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateProgressFromServer));
				data = syncClient.updateModifiedItemsFromServer(userId, 0);

				AppLogger.logStatus("Updated learn progress locally: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated learn progress locally: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateLessonsFromServer));
				data = syncClient.updateModifiedItemsFromServer(userId, 1);

				AppLogger.logStatus("Updated lessons locally: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated lessons locally: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateSubjectsFromServer));
				data = syncClient.updateModifiedItemsFromServer(userId, 2);

				AppLogger.logStatus("Updated subjects locally: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated subjects locally: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateCardsToServer));
				data = syncClient.updateModifiedItemsToServer(userId, 3);

				AppLogger.logStatus("Updated content on the server: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated content on the server: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateProgressToServer));
				data = syncClient.updateModifiedItemsToServer(userId, 0);

				AppLogger.logStatus("Updated cards on the server: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated cards on the server: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateLessonsToServer));
				data = syncClient.updateModifiedItemsToServer(userId, 1);

				AppLogger.logStatus("Updated lessons on the server: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated lessons on the server: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateSubjectsToServer));
				data = syncClient.updateModifiedItemsToServer(userId, 2);

				AppLogger.logStatus("Updated subjects on the server: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated subjects on the server: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UpdateUserToServer));
				data = syncClient.updateModifiedItemsToServer(userId, 5);

				AppLogger.logStatus("Updated user data on the server: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Updated user data on the server: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_DownloadStatistic));
				data = syncClient.loadNewItemsFromServer(userId, 4);

				AppLogger.logStatus("Downloaded new statistics: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Downloaded new statistics: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UploadStatistic));
				data = syncClient.transferNewStatisticsToServer(userId);

				AppLogger.logStatus("Uploaded new statistics: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Uploaded new statistics: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_LoadMedia));
				data = syncClient.loadNewMediaFilesFromServer(userId);

				AppLogger.logStatus("Downloaded new media files: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Downloaded new media files: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_UplaodMedia));

				// The current cloud size and the byte limit are handed to uploadNewMediaFiles.
				long cloudSize = syncClient.syncLastModified(userId);
				AppLogger.logStatus("Size of cloud loaded before media sync [MB]: "
						+ (float) (cloudSize / 1000000F));

				boolean failed = true;

				// A StorageLimitException here does not stop the run: failed stays true, data
				// keeps the media download count, and the remaining steps still run before -6 is
				// returned at the end.
				try {
					data = syncClient.uploadNewMediaFiles(userId, cloudSize, user.MaxStorageSize * 1000000L);
					failed = false;
				} catch (StorageLimitException e) {
				}

				AppLogger.logStatus("Uploaded new media files: " + data);

				if (data < 0)
					throw new CryptoException();

				logText = "Uploaded new media files: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_RemoveDataLocal));
				data = syncClient.deleteInvalidItems(userId);

				AppLogger.logStatus("Removed all unused items on the client: "
						+ data);

				if (data < 0)
					throw new CryptoException();

				logText = "Removed all unused items on the client: " + data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_RemoveMediaLocal));
				data = syncClient.deleteOrphanedMediaFiles(userId);

				AppLogger.logStatus("Removed all unused media files on the client: "
						+ data);

				if (data < 0)
					throw new CryptoException();

				logText = "Removed all unused media files on the client: "
						+ data;

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_SetTimeStampForLastSync));
				// checkLogin sends the two constructor strings with the user id; false counts as a
				// failed run.
				boolean success = syncClient.checkLogin(userId, this.appKey, this.appSecret);

				AppLogger.logStatus("Updated last syncronisation time on server: " + data);

				logText = "Updated last syncronisation time on server: " + success;

				if (!success)
					throw new CryptoException();

				section++;
				showStep(getString(R.string.s_p__text_StepOfSteps, section, 25)
						+ getString(R.string.s_p__text_LoadCloudSize));

				cloudSize = syncClient.syncLastModified(userId);
				AppLogger.logStatus("Size of cloud loaded [MB]: " + (float) (cloudSize / 1000000F));
				logText = "Size of cloud loaded [MB]: " + cloudSize;

				// end sync
				AppLogger.logStatus("Data syncronisation finished.");

				// reset the pending sync flags
				if (AppPrefs.getInstance(getApplicationContext()).getNotificationPending()) {
					AppPrefs.getInstance(getApplicationContext()).setNotificationPending(false);
				}

				if (AppPrefs.getInstance(getApplicationContext()).isMandatorySync()) {
					AppPrefs.getInstance(getApplicationContext()).setMandatorySync(false);
				}

				// The pending flags are cleared before this check, so a run that only hit the
				// media limit still counts as done for them.
				if (failed) {
					// media upload exceeded the storage limit
					throw new StorageLimitException();
				}

				// Only a run that reaches this point gets -1; the version check below can still
				// change it to 4.
				syncResponse = -1;
			} catch (StorageLimitException e) {
				// StorageLimitException, socket timeouts, ServiceException and TimeoutException
				// return at once and skip the log upload; the other failures fall through with 0.
				return -6;
			} catch (SocketTimeoutException e) {
				AppLogger.logSyncError("SyncroniceData", "In Section: "
						+ section, e);
				return 2;
			} catch (InterruptedIOException e) {
				// An interrupted transfer after the user cancelled returns 0 at once, skipping the
				// log upload.
				if (cancelled) {
					return 0;
				}
				syncResponse = 0;
				AppLogger.logSyncError("SyncroniceData", "In Section: "
						+ section, e);
			} catch (IOException e) {
				e.printStackTrace();
				AppLogger.logSyncError("SyncroniceData", "In Section: "
						+ section, e);
				syncResponse = 0;
			} catch (ServiceException e) {
				return -2;
			} catch (CryptoException e) {
				AppLogger.logSyncError("SyncroniceData", "In Section: "
						+ section, e);
				syncResponse = 0;
			} catch (TimeoutException e) {
				return -3;
			} catch (Exception e) {
				AppLogger.logSyncError("SyncroniceData", "In Section: "
						+ section, e);
				syncResponse = 0;
			}

			// upload log-files
			section++;
			// Runs after success and after failures that did not return: log files are uploaded
			// and, when loadVersionInfo reports a new version, the result becomes 4, even over -1
			// or 0. Errors here are only logged and keep the earlier result.
			try {
				// upload logging data.
				String deviceInfo = AppLogger.getDeviceInfo(getApplicationContext());
				AppLogger.logStatus(deviceInfo);
				AppLogger.logStatus("###########################################################\n");
				long uploadedLogs = syncClient.transferLocalLogFiles(userId);

				if (uploadedLogs < 0) {
					throw new CryptoException();
				}

				String logMessage = "Uploaded new log files: " + uploadedLogs;

				section++;
				showStep(getString(R.string.s_p__text_CheckData));

				AppLogger.logStatus("Check for update.");

				if (syncClient.loadVersionInfo()) {
					syncResponse = 4;
				}
			} catch (Exception e1) {
				AppLogger.logSyncError("SyncroniceData", "In Section: "
						+ section, e1);
			}

			return syncResponse;
		}

		/**
		 * Start the synchronisation in the background.
		 */
		public void execute() {
			// prepare runs on the calling UI thread because it may show the progress dialog.
			prepare();

			executor.execute(new Runnable() {
				@Override
				public void run() {
					result = doSync();

					// The result is handed to the main looper so that onSyncFinished can touch
					// views.
					handler.post(new Runnable() {
						@Override
						public void run() {
							onSyncFinished(result);
						}
					});
				}
			});
			// shutdown lets the queued run finish but accepts no further work, so each SyncTask
			// runs once.
			executor.shutdown();
		}

		void onSyncFinished(Integer result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			syncClient = null;
			String message = "Die Datensynchronisation wurde erfolgreich durchgeführt.";

			try {
				if (syncTask != null)
					syncTask.finalize();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				AppLogger.logErrorWithTag("MemoStep6Main", "",
						(Exception) throwable);
			}

			// Clearing the field lets startSyncTask create a fresh task next time.
			syncTask = null;

			switch (result) {
			case -1:
				// With logoutOnFailure set (Yes in the logout dialog), a successful sync ends with
				// logout instead of the success dialog.
				if (logoutOnFailure) {
					logout();
					return;
				}
				showInfo("Synchronisation", message);
				break;

			case -2:
				// -2 opens the login screen with LoginRequired and skips the list refresh below.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MemoStep6Login.class);
				intent.putExtra("LoginRequired", true);
				startActivity(intent);
				return;

			case -3:
				message = "Die Datensynchronisation wurde vom Benutzer abgebrochen. Bitte beachten Sie, dass die Daten nicht vollständig geladen bzw. synchronisiert wurden.";
				showInfo("Synchronisation", message);
				break;

			case -6:
				// The premium check picks between the order dialog and a message with a support
				// contact.
				if (GlobalData.isPremium(context)) {
					showPremiumDialog();
				} else {
					message = "Die maximale Speichergröße vom Benutzerkonto wurde erreicht. Eine Synchronisation der Daten ist somit nicht möglich. "
							+ "Für mehr Speichervolumen kontaktieren Sie uns unter support@vendor.example.";
					showInfo("Synchronisation", message);
				}

				break;

			// Failures and socket timeouts share one message; these dialogs are shown for silent
			// runs too, since showInfo does not check silent.
			case 0:
			case 2:
				message = "Die Datensynchronisation konnte nicht durchgeführt werden. "
						+ "Bitte versuchen Sie es später erneut.";
				showInfo("Synchronisation", message);
				break;

			case 1:
				message = "Bitte stellen Sie eine funktionierende Netzwerkverbindung her und versuchen es erneut.";
				showInfo("Synchronisation", message);
				break;

			case 3:
				message = "Der Datenserver ist momentan nicht erreichbar. Bitte versuchen Sie es zu einem späteren Zeitpunkt wieder.";
				showInfo("Synchronisation", message);
				break;

			case 4:
				// For 4, UpdateChecker decides whether the download page opens in the browser; if
				// not, the run is treated like success, with logout or the success text still held
				// in message.
				boolean isFreeLicenseKey = AppPrefs.getInstance(context)
						.isMandatoryUpdate();

				// open the download page
				if (UpdateChecker.checkForUpdate(context,
						isFreeLicenseKey, false)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						ActivityOptions options = ActivityOptions
								.makeSceneTransitionAnimation((Activity) context);
						startActivity(
								new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.shop.example/t/download")),
								options.toBundle());
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://www.shop.example/t/download")));
					}
				} else {
					if (logoutOnFailure) {
						logout();
						return;
					}
					showInfo("Synchronisation", message);
				}

				break;

			case 51:
				// The silent license check has run for this app version.
				AppPrefs.getInstance(getApplicationContext()).setLastVersionCode(AppUtils.getVersionCode());
				break;
			default:
				break;
			}

			// Non-silent runs refresh the subject list with the new due counts and restore sensor
			// orientation; the cases that return above skip this.
			if (silent == false) {
				showSubjects(userId, mail, getApplicationContext());
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

		/**
		 * Show the next step in the progress dialog.
		 */
		public void showStep(String message) {
			stepText.length();

			// Passes the held stepText as the first text and the new message as the second.
			setProgressText(stepText, message);
		}

		/**
		 * Show the progresstext in the dialog-box.
		 * 
		 */
		public void setProgressText(final String... text) {
			// Called from the worker thread; once cancelled, updates stop so the cancelling dialog
			// keeps its text.
			if (cancelled == true)
				return;

			Handler handler = new Handler(Looper.getMainLooper());

			// Dialog changes must happen on the main thread, hence the post.
			handler.post(new Runnable() {
				@Override
				public void run() {
					stepText = text[0];

					// Two texts give the title, the first text and the second text on separate
					// lines; one text gives the title and that text.
					progressDialog
							.setMessage(text.length == 2 ? progressTitle
									+ "\n" + text[0] + " \n" + text[1]
									: progressTitle + "\n" + text[0]);
				}
			});
		}

		/**
		 * Prepare the sync client and show the progress dialog.
		 */
		void prepare() {
			// The repository gets the outer syncTask field, which startSyncTask assigned to this
			// task just before execute.
			syncClient = new SyncRepository(getApplicationContext(), syncTask);

			syncTask.cancelled = false;

			// Silent runs do not show the progress dialog, although setProgressText may still set
			// its message.
			if (silent)
				return; // no dialog

			progressDialog.show();
		}

		/**
		 * Returns the outer class reference.
		 * 
		 * @return The main activity class.
		 */
		final MemoStep6Main getOuter() {
			// Used inside the cancel listener, where this refers to the listener rather than the
			// activity.
			return MemoStep6Main.this;
		}
	}

	void createDrawerToggle() {
		// Needs toolbar and drawerLayout set first; onCreate runs setupToolbar and looks up the
		// layout before calling this.
		drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this,
				drawerLayout, toolbar, com.karumi.dexter.R.string.app_name,
				com.karumi.dexter.R.string.app_name);

		drawerToggle.syncState();
	}

	void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Sets the Toolbar to act as the ActionBar for this Activity window.
		setSupportActionBar(toolbar);

		// Now get the support action bar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Shows the home icon that the drawer toggle uses to open the drawer.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		// Needs the support action bar installed by setupToolbar; the title is also kept in the
		// title field.
		getSupportActionBar().setTitle(this.title);
	}
}
