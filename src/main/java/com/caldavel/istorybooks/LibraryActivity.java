/*
 * Shows either the user's book library or the book catalog, chosen by an "isLibrary" intent extra
 * that defaults to true, and manages book downloads and opening books. In library mode onCreate
 * shows a splash screen and hands messageHandler and GET_LIBRARY to an InitialContentTask, or
 * posts GET_LIBRARY itself when that task has no content. getLibrary then times the splash and
 * starts run() on a background thread, which loads the Library and posts INIT_LIBRARY or
 * DOWNLOAD_FAILED. initLibrary waits out the rest of the splash before LOAD_LIBRARY, and
 * loadLibrary sets the layout before initGallery builds the adapter, starts downloads and wires
 * the buttons. Each step after the background load runs through messageHandler and shares the
 * library, adapter, itemSelected, passwordOk and enableAdMob fields.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.caldavel.istorybooks.ads.AdHandler;
import com.caldavel.istorybooks.billing.AutoBillingHandler;
import com.caldavel.istorybooks.billing.BillingHandler;

/**
 * Application Activity to show the books of the library, or of the catalog, and manage their downloads.
 */
public class LibraryActivity extends Activity implements Runnable {

	private static final String TAG = "LibraryActivity";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, so the gallery position
	 * and the catalog password state survive recreation.
	 */
	private static final String ITEM_SELECTED = "ITEM_SELECTED";
	private static final String PASSWORD_OK = "PASSWORD_OK";

	/**
	 * Message codes dispatched by messageHandler. Code 2, CHECK_STORAGE, is declared below and
	 * fills the gap in the numbering.
	 */
	private static final int GET_LIBRARY = 1;
	private static final int INIT_LIBRARY = 3;
	private static final int LOAD_LIBRARY = 4;
	private static final int SHOW_GALLERY = 5;
	private static final int ENABLE_GALLERY = 6;
	private static final int DOWNLOAD_CANCEL = 7;
	private static final int CLOSE_LIBRARY = 8;
	private static final int DOWNLOAD_FAILED = 9;
	private static final int INIT_GALLERY = 10;
	private static final int PASSWORD_DONE = 11;

	private static final int CHECK_STORAGE = 2;

	/**
	 * -1 means no position to restore, and showGallery then leaves the selection alone.
	 */
	private int itemSelected = -1;
	/**
	 * Splash duration in milliseconds. onCreate loads it from resources and getLibrary recomputes
	 * it; 0 means initLibrary adds no delay.
	 */
	private int splashTime = 3000;
	/**
	 * Layout currently set, so setContentView can skip inflating the same layout twice; 0 means
	 * none has been set yet.
	 */
	private int layoutResID = 0;

	private LibraryAdapter adapter;

	/**
	 * getLibrary sets this to null, so it stays non-null only until the first GET_LIBRARY;
	 * onDestroy cancels it if it is still set.
	 */
	private InitialContentTask initialContentTask = null;

	private Library library;

	/**
	 * Time the current splash screen appeared; initLibrary subtracts it from the current time to
	 * find how long the splash has already shown.
	 */
	private long splashVisibleMillis;

	/**
	 * Set by the PASSWORD_DONE message, so showGallery opens the catalog password dialog only
	 * until it is answered.
	 */
	private boolean passwordOk = false;

	private AdHandler adHandler = null;

	private BillingHandler billingHandler = null;

	/**
	 * Used only in library mode; the catalog reads the value from its intent extra instead, as
	 * isEnableAdMob shows.
	 */
	private boolean enableAdMob = false;

	/**
	 * Created in a field initializer, so the handler is bound to the thread that builds the
	 * activity, and messages posted from run() on the background thread are handled there.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_LIBRARY:
					getLibrary();
					break;
				case CHECK_STORAGE:
					checkStorage();
					break;
				case INIT_LIBRARY:
					initLibrary();
					break;
				case LOAD_LIBRARY:
					loadLibrary();
					break;
				case SHOW_GALLERY:
					showGallery(true);
					break;
				case ENABLE_GALLERY:
					enableGallery(true);
					break;
				case INIT_GALLERY:
					initGallery();
					break;
				case PASSWORD_DONE:
					passwordOk = true;
					break;
				case DOWNLOAD_CANCEL:
					// The library disables its gallery, shows a toast and finishes 2 seconds later
					// through CLOSE_LIBRARY; the catalog finishes at once.
					if (isLibrary()) {
						// close the library shortly after showing the cancel message
						enableGallery(false);
						Message cancelDone = new Message();
						cancelDone.what = CLOSE_LIBRARY;
						messageHandler.sendMessageDelayed(cancelDone, 2000);
						Toast.makeText(LibraryActivity.this, R.string.libraryCancelMessage, Toast.LENGTH_SHORT).show();
					} else {
						LibraryActivity.this.finish();
					}
					break;
				case CLOSE_LIBRARY:
					LibraryActivity.this.finish();
					break;
				case DOWNLOAD_FAILED:
					// Same delayed close as a cancel, but the toast text depends on whether the
					// library or the catalog failed.
					enableGallery(false);
					Message downloadFailed = new Message();
					downloadFailed.what = CLOSE_LIBRARY;
					messageHandler.sendMessageDelayed(downloadFailed, 2000);
					Toast.makeText(LibraryActivity.this, isLibrary() ? R.string.libraryFailMessage
							: R.string.catalogFailMessage, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ITEM_SELECTED)) {
				itemSelected = savedInstanceState.getInt(ITEM_SELECTED);
				Log.i(TAG, "restoring itemSelected: " + itemSelected);
			}
			if (savedInstanceState.containsKey(PASSWORD_OK)) {
				passwordOk = savedInstanceState.getBoolean(PASSWORD_OK);
			}
		}

		// A billing handler exists only when this resource flag is set, and every later use checks
		// it for null.
		if (getResources().getBoolean(R.bool.useBillingHandler)) {
			billingHandler = new AutoBillingHandler();
			billingHandler.create(this);
		}

		splashTime = getResources().getInteger(R.integer.splashTime);

		if (isLibrary()) {
			switch (Util.getDeviceCode()) {
				case 1:
					setContentView(R.layout.alcatel_onetouch);
					break;
				default:
					setContentView(R.layout.splash);
					break;
			}
			// Start of the splash, used by getLibrary to decide whether to skip its first screen.
			splashVisibleMillis = System.currentTimeMillis();

			library = Library.getInstance(this, false);
			// Storage is chosen before the cache is passed to InitialContentTask.
			checkStorage();

			initialContentTask = new InitialContentTask(this, (ProgressBar) findViewById(R.id.splashProgressBar),
					library.getCache(), messageHandler, GET_LIBRARY);
			// With no initial content the load starts at once; if splashTime is 0 the library
			// layout replaces the splash right away, and loadLibrary's later call to set the same
			// layout then does nothing.
			if (!initialContentTask.hasContent()) {
				if (splashTime == 0) {
					setContentView(R.layout.library);
				}
				messageHandler.sendEmptyMessage(GET_LIBRARY);
			}
		} else {
			// The catalog has no splash and goes straight to loading.
			messageHandler.sendEmptyMessage(INIT_LIBRARY);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing drops what super stored, so only the two keys below are saved.
		outState.clear();

		AdapterView gallery = (AdapterView) findViewById(R.id.library);
		if (gallery != null) {
			if (gallery instanceof GridView) {
				// A grid has no single selection, so the middle visible item is used: first 4 and
				// last 11 give (4 + 11) / 2 = 7.
				itemSelected = (gallery.getFirstVisiblePosition() + gallery.getLastVisiblePosition()) / 2;
			} else {
				itemSelected = gallery.getSelectedItemPosition();
			}
			Log.i(TAG, "saving itemSelected: " + itemSelected);

			outState.putInt(ITEM_SELECTED, itemSelected);
		}
		outState.putBoolean(PASSWORD_OK, passwordOk);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Setting the same layout again is a no-op, which keeps existing views and listeners; the
		// background image is applied only to the library and catalog layouts.
		if (this.layoutResID != layoutResID) {
			super.setContentView(layoutResID);
			if (layoutResID == R.layout.library || layoutResID == R.layout.catalog) {
				ImageView backgroundImageView = (ImageView) findViewById(isLibrary() ? R.id.librarybk : R.id.catalogbk);
				Background.set(this, backgroundImageView, false);
			}
			this.layoutResID = layoutResID;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (billingHandler != null) {
			billingHandler.start();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the shared library when the user comes back; an incomplete load takes the
		// failure path that closes the screen, and a changed library rebuilds the gallery.
		library = Library.getInstance(this);
		if (!library.isLoadComplete()) {
			messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		} else {
			if (library.isLibraryChanged()) {
				initGallery();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adHandler != null) {
			adHandler.setActive(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (billingHandler != null) {
			billingHandler.resume();
		}
		if (adHandler != null) {
			adHandler.setActive(true);
		}

		// Ads are enabled for the library only when the resource allows it, and then either when
		// billing is off or when the subscription has expired and the cache age has reached the
		// configured threshold. Nothing here sets enableAdMob back to false; only a successful
		// subscription does.
		if (isLibrary() && getResources().getBoolean(R.bool.enableAdMob)) {
			if (billingHandler != null) {
				if (billingHandler.isExpired()
						&& library.getCache().getAge() >= getResources().getInteger(R.integer.enableAdMobAfter)) {
					Log.i(TAG, "showing buttons based on cache age");
					showSubscrButtons(true);
					Log.i(TAG, "setting enableAdMob=true based on cache age");
					enableAdMob = true;
				}
			} else {
				Log.i(TAG, "setting enableAdMob=true because billingHandler is disabled");
				enableAdMob = true;
			}
		}
	}

	/**
	 * INVISIBLE keeps the buttons' space in the layout; missing buttons are skipped.
	 */
	private void showSubscrButtons(boolean show) {
		ImageButton removeAds = (ImageButton) findViewById(R.id.removeAds);
		if (removeAds != null) {
			removeAds.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
		ImageButton subscribe = (ImageButton) findViewById(R.id.subscribe);
		if (subscribe != null) {
			subscribe.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The message resource is passed to the billing handler, and the callback hides the buttons
	 * and turns ads off.
	 */
	private void startSubscrProcess(int message) {
		if (billingHandler != null) {
			billingHandler.subscribe(message, new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// 1 signals a successful subscription
					if (msg.what == 1) {
						Log.i(TAG, "Subscription successfull! Setting enableAdMob to false");
						showSubscrButtons(false);
						enableAdMob = false;
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingHandler != null) {
			billingHandler.destroy();
		}
		if (initialContentTask != null) {
			initialContentTask.cancel(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		// Returning false when the storage option is disabled means no menu is shown.
		if (getResources().getBoolean(R.bool.enableStorageOption)) {
			result = true;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.library, menu);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		MenuItem storage = menu.findItem(R.id.storage);
		// Each time the menu opens, storage availability is checked again; the title names the
		// location the item would switch to, so external storage offers "internal".
		if (library != null) {
			library.getCache().checkStorage();
			storage.setEnabled(library.getCache().canStoreExternal());
			storage.setTitle(library.getCache().isExternalStorage() ? R.string.storageOptionsInternal
					: R.string.storageOptionsExternal);
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.isCheckable()) {
			item.setChecked(!item.isChecked());
		}
		Log.i(TAG, "menu item[" + item.getTitle() + "]->checked:" + item.isChecked());

		switch (item.getItemId()) {
			case R.id.storage:
				// Storage is switched only when no download is running. The gallery stays disabled
				// while the adapter downloads into the new location, and ENABLE_GALLERY turns it
				// back on when the download finishes.
				if (adapter != null && !adapter.isDownloading()) {
					library.getCache().setExternalStorage(!library.getCache().isExternalStorage());
					item.setTitle(library.getCache().isExternalStorage() ? R.string.storageOptionsInternal
							: R.string.storageOptionsExternal);
					enableGallery(false);
					adapter.getCache().setExternalStorage(library.getCache().isExternalStorage(), false);
					adapter.startDownload(messageHandler, ENABLE_GALLERY, DOWNLOAD_CANCEL, DOWNLOAD_FAILED);
				}
				break;
		}
		return true;
	}

	private boolean isLibrary() {
		// true when there is no intent, no extras or no "isLibrary" extra, so only the catalog
		// launch from the add button sets library mode off.
		return getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isLibrary",
				true) : true;
	}

	private boolean isEnableAdMob() {
		boolean enableAdMob = false;
		if (isLibrary()) {
			enableAdMob = this.enableAdMob;
		} else {
			if (getIntent() != null && getIntent().getExtras() != null) {
				enableAdMob = getIntent().getExtras().getBoolean("enableAdMob", false);
			}
		}
		return enableAdMob;
	}

	/**
	 * Called through GET_LIBRARY. It sets the splash timing, then does the slow library load off
	 * the main thread.
	 */
	private void getLibrary() {
		initialContentTask = null;
		if (isLibrary()) {
			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.splashflipper);
			int splashInterval = getResources().getInteger(R.integer.splashInterval);
			if (flipper != null) {
				if (splashVisibleMillis > 0) {
					// Example with splashInterval 2000 and 3 flipper children: if the first screen
					// has shown longer than 2000 ms, the flipper moves on and splashTime = 2 ×
					// 2000 = 4000; otherwise splashTime = 3 × 2000 = 6000.
					if (System.currentTimeMillis() - splashVisibleMillis > splashInterval) {
						// the first splash screen was already shown long enough, skip to the next one
						flipper.showNext();
						if (flipper.getChildCount() - 1 > 0) {
							splashTime = (flipper.getChildCount() - 1) * splashInterval;
						} else {
							splashTime = 0;
						}
					} else {
						splashTime = flipper.getChildCount() * splashInterval;
					}
				} else {
					splashTime = flipper.getChildCount() * splashInterval;
				}

				flipper.setFlipInterval(splashInterval);
				flipper.startFlipping();
			} else if (layoutResID != R.layout.library) {
				// the library layout already shown for a splashTime of 0 needs no splash delay
				splashTime = splashInterval;
			}
			// Resets the start time so that initLibrary measures the newly computed splashTime
			// from this point.
			splashVisibleMillis = System.currentTimeMillis();
		}
		new Thread(this).start();
	}

	@Override
	public void run() {
		// Any exception during loading becomes DOWNLOAD_FAILED, so the UI always gets a message
		// back.
		try {
			library = Library.getInstance(LibraryActivity.this);
			if (!library.isLoadComplete()) {
				messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			} else {
				messageHandler.sendEmptyMessage(INIT_LIBRARY);
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO GET LIBRARY", e);
			messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}

	private void checkStorage() {
		library = Library.getInstance(this, false);

		// External storage is picked only when the option is enabled, external storage is usable
		// and no storage choice has been set yet, so an earlier setting is kept.
		if (getResources().getBoolean(R.bool.enableStorageOption) && library.getCache().canStoreExternal()
				&& !library.getCache().isExternalStorageSet()) {
			Log.i(TAG, "using external storage");
			library.getCache().setExternalStorage(true, true);
		}
	}

	private void initLibrary() {
		// Reached from run() and, in catalog mode, straight from onCreate, so the load result is
		// checked here again.
		library = Library.getInstance(this);
		if (!library.isLoadComplete()) {
			messageHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		} else {
			Message loadLibrary = new Message();
			loadLibrary.what = LOAD_LIBRARY;
			if (isLibrary()) {
				if (billingHandler != null) {
					if (getResources().getBoolean(R.bool.removePremiumBooksOnExpire)) {
						Log.i(TAG, "removePremiumBooksOnExpire is true");
						// Premium books are removed only when the subscription has expired, was
						// never activated and the library holds at least one premium book.
						if (billingHandler.isExpired() && !billingHandler.wasActivated()
								&& library.getPremiumBooksInLibraryCount() > 0) {
							Toast.makeText(this, R.string.subscrExpiredMessage, Toast.LENGTH_LONG).show();
							library.removePremiumBooksFromLibrary();
						}
					} else {
						Log.i(TAG, "removePremiumBooksOnExpire is false");
					}
				}
				// Waits out the rest of the splash: with splashTime 6000 and 1500 ms already
				// shown, LOAD_LIBRARY is delayed by 4500 ms; a zero or already elapsed splashTime
				// posts it immediately.
				long displayTime = System.currentTimeMillis() - splashVisibleMillis;
				if (splashTime != 0 && splashTime > displayTime) {
					messageHandler.sendMessageDelayed(loadLibrary, splashTime - displayTime);
				} else {
					messageHandler.sendMessage(loadLibrary);
				}
			} else {
				messageHandler.sendMessage(loadLibrary);
			}
		}
	}

	private void loadLibrary() {
		// The layout must be set first because initGallery looks up its views by id.
		setContentView(isLibrary() ? R.layout.library : R.layout.catalog);

		initGallery();
	}

	private void initGallery() {
		AdapterView gallery = (AdapterView) findViewById(R.id.library);
		// The adapter is built over the library or the catalog book list; it is attached to the
		// view only in showGallery.
		adapter = new LibraryAdapter(this, isLibrary() ? library.getLibrary() : library.getCatalog(), isLibrary(),
				library.hasNewBooks());
		// With nothing to download the gallery shows at once; otherwise SHOW_GALLERY arrives when
		// the download completes.
		if (adapter.getDownloadCount() == 0) {
			showGallery(false);
		} else {
			adapter.startDownload(messageHandler, SHOW_GALLERY, DOWNLOAD_CANCEL, DOWNLOAD_FAILED);
		}

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Book book = (Book) adapter.getItem(position);

				Log.i(TAG, "tapped on " + book.toString());

				int trialBooks = getResources().getInteger(R.integer.trialBooks);
				Log.i(TAG, "trialBooks: " + trialBooks);
				// With trialBooks at 3, library books at positions 0 to 2 open and every later
				// position or catalog book shows the trial dialog; a value of 0 turns the limit
				// off.
				if (trialBooks > 0 && (!book.isLibrary() || position >= trialBooks)) {
					showTrialDialog(book);
				} else {
					Log.i(TAG, "starting BookActivity with " + book);

					// The action name is the package name plus BOOK or BOOK_PORTRAIT, depending on
					// the book's orientation.
					String action = getPackageName() + ".";
					if (book.isPortrait()) {
						action += "BOOK_PORTRAIT";
					} else {
						action += "BOOK";
					}
					Intent intent = new Intent(action, getIntent().getData());
					if (action.contains("BOOK")) {
						intent.putExtra("contentUrl", book.getContentUrl());
					}
					intent.putExtra("enableAdMob", isEnableAdMob());
					// With billing enabled, the handler gets the intent and the book's premium
					// flag; otherwise the book starts directly.
					if (billingHandler != null) {
						Log.i(TAG, "using " + billingHandler);
						billingHandler.open(intent, book.isPremium());
					} else {
						Log.i(TAG, "action: " + action);
						startActivity(intent);
					}
				}
			}
		});

		ImageButton addImg = (ImageButton) findViewById(R.id.addButton);
		if (addImg != null) {
			// The icon marks new books, and the button is visible only when the catalog is enabled
			// and not empty.
			addImg.setImageResource(library.hasNewBooks() ? R.drawable.addnew_button : R.drawable.add_button);
			addImg.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.i(TAG, "starting CatalogAcitivity");
					String action = getPackageName() + ".CATALOG";
					Intent intent = new Intent(action, getIntent().getData());
					// The catalog screen is this same activity started with isLibrary false,
					// carrying the current ad state as an extra.
					intent.putExtra("isLibrary", false);
					intent.putExtra("enableAdMob", enableAdMob);

					Log.i(TAG, "action: " + action);
					startActivity(intent);
				}
			});
			Log.i(TAG, "showCatalog: " + getResources().getBoolean(R.bool.showCatalog) + ", catalog size: "
					+ library.getCatalog().size());
			addImg.setVisibility(getResources().getBoolean(R.bool.showCatalog) && library.getCatalog().size() > 0 ? View.VISIBLE
					: View.INVISIBLE);
			Log.i(TAG, "add button is now " + addImg.getVisibility());
		}
		ImageButton removeAds = (ImageButton) findViewById(R.id.removeAds);
		if (removeAds != null) {
			removeAds.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					startSubscrProcess(R.string.removeAdsMessage);
				}
			});
		}
		ImageButton subscribe = (ImageButton) findViewById(R.id.subscribe);
		if (subscribe != null) {
			subscribe.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					startSubscrProcess(R.string.subscribeMessage);
				}
			});
		}
		// Ads load only outside portrait orientation and when the flag for the current mode is
		// set; onPause and onResume then toggle this handler.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			if (getResources().getBoolean(isLibrary() ? R.bool.showLibraryAd : R.bool.showCatalogAd)) {
				adHandler = new AdHandler(this, library.getCache(), (ImageButton) findViewById(R.id.ad));
				adHandler.load();
			}
		}
	}

	private void showGallery(boolean downloadFlag) {
		AdapterView gallery = (AdapterView) findViewById(R.id.library);
		if (gallery != null) {
			Log.i(TAG,
					(downloadFlag ? "download complete." : "nothing to download.")
							+ " setting adapter of the library gallery");
			// Attaching the adapter here keeps the gallery empty until the downloads are done.
			gallery.setAdapter(adapter);
			gallery.requestFocus();
			if (itemSelected != -1) {
				Log.i(TAG, "Setting selection. itemSelected: " + itemSelected);
				gallery.setSelection(itemSelected);
			}
			// A protected catalog asks for the password each time it is shown until PASSWORD_DONE
			// sets passwordOk.
			if (!isLibrary() && getResources().getBoolean(R.bool.protectCatalog) && !passwordOk) {
				PasswordDialog pd = new PasswordDialog(this, messageHandler, PASSWORD_DONE);
				pd.show();
			}
		}
	}

	private void enableGallery(boolean enabled) {
		// The gallery may be missing, for example when a failure arrives while the splash is
		// showing, so a null result is ignored.
		AdapterView gallery = (AdapterView) findViewById(R.id.library);
		if (gallery != null) {
			Log.i(TAG, (enabled ? "enabling" : "disabling") + " library gallery");
			gallery.setEnabled(enabled);
		}
	}

	private void showTrialDialog(Book book) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.trialAlertMessage);
		// The dialog cannot be dismissed with the back key, so the user must pick a button; the
		// negative button only closes it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.trialAlertPositiveButtonText, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				Util.showMarket(LibraryActivity.this, 2);
			}
		});
		builder.setNegativeButton(R.string.trialAlertNegativeButtonText, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
