/*
 * Lets the user load a memory image from emulator data folders, a picked file or a document URI,
 * decode it into a tree of DataObject nodes, and browse that tree through a path spinner and a
 * grid. From there the user can inspect, copy, share or save single nodes. Loading runs through
 * loadStream or loadEmulatorFiles, which set currentNode; showNode then rebuilds both views from
 * it. Menu actions start a permission request or a child activity, and the work resumes in
 * onRequestPermissionsResult or onActivityResult, matched by request code, with
 * pendingSaveListener carrying a save across that gap. Most steps report to the analytics tracker
 * under the current trackingSection.
 */
package com.lanroro.droid48reader;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.zip.RepairedZipOutputStream;
import com.lanroro.droid48reader.datatypes.ByteArrayNode;
import com.lanroro.droid48reader.datatypes.DataObject;
import com.lanroro.droid48reader.datatypes.GraphicObject;
import com.lanroro.droid48reader.datatypes.MachineMemory;
import com.lanroro.droid48reader.datatypes.NullObject;
import com.lanroro.droid48reader.datatypes.ObjectDecoder;
import com.lanroro.droid48reader.datatypes.SystemRam;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * Extends TrackedActivity, whose static trackingEnabled switch onCreate sets from the user's
 * settings before the base onCreate runs.
 */
public class Droid48ReaderActivity extends TrackedActivity {
	
	/**
	 * Lists the visible ancestors of currentNode, root first, with currentNode itself as the last
	 * entry. Picking position p therefore means moving count - 1 - p visible levels up.
	 */
	private Spinner memoryPathSpinner;
	private ArrayAdapter<String> memoryPathAdapter;
	/**
	 * Set by showNode when the path change did not come from the spinner. PathSelectionListener
	 * ignores and clears it on the next selection event, so refilling the spinner does not trigger
	 * a second navigation.
	 */
	private boolean suppressPathSelection;
	/**
	 * Holds the children of currentNode, filtered by the hidden-structures setting; showNode
	 * refills it on every navigation.
	 */
	private GridView contentsGrid;
	private MemoryAdapter contentsAdapter;
	

	/**
	 * Created in onCreate and reread by loadPreferences when the preferences screen returns.
	 * Display colors, hidden-structure filtering, unsafe saving and the last folder all come from
	 * it.
	 */
	private Settings settings;

	private final Uri fileUri(File file) {
		Uri result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".droid48ReaderFileProvider", file);
		} else {
			result = Uri.fromFile(file);
		}
		return result;
	}
	
	// The memory object currently shown.
	private DataObject currentNode = null;	
	
	
	/**
	 * Save dialog listener waiting for a storage permission result or a create-document result.
	 * onRequestPermissionsResult and the request-code-4 branch of onActivityResult each take it
	 * and clear it, so it serves at most one of them.
	 */
	private SaveDialogListener pendingSaveListener;
	
	
	/**
	 * Seven-byte prefix that loadStream looks for; a file counts as binary object data only when
	 * an upper-case letter A to Z follows it.
	 */
	static final byte[] binaryMagic = {'H', 'P', 'H', 'P', '4', '8', '-'};
	

	/**
	 * Returns the ancestor that the path and Back navigation should show above node. With hidden
	 * structures shown, that is just the parent. Otherwise the method climbs above the outermost
	 * ancestor that is flagged but not marked, then past any further flagged ancestors. Example:
	 * root R, A flagged and unmarked, B under A, node C under B. The first loop finds A, the climb
	 * starts at R, and R is returned. A null node gives null, and so does the root.
	 */
	private DataObject nextVisibleNode(DataObject node) {
		DataObject result;
		DataObject outermostHidden = null;
		
		if (node == null) {
			return null;
		}

		result = node.getParent();
		if (!settings.isShowHiddenStructures()) {
			// Find the outermost ancestor that is flagged but not marked.
			while (result != null) {
				if (result.isFlagged() && !result.isMarked()) {
					outermostHidden = result;
				}
				result = result.getParent();
			}
			
			// Start above it (or above the node itself),
			// skipping any further flagged levels.
			result = (outermostHidden != null ? outermostHidden : node).getParent();
			// Unlike the first loop, this climb skips flagged levels whether they are marked or
			// not.
			while (result != null && result.isFlagged()) {
				result = result.getParent();
			}
		}
			
		return result;
	}
	
	/**
	 * binaryMagic plus the letter R. It is written in front of every saved or shared object's
	 * bytes, so loadStream's binary check accepts the file again when it is reopened.
	 */
	private static final byte[] zipHeader = {'H', 'P', 'H', 'P', '4', '8', '-', 'R'};
	
	
	/**
	 * Tracking paths form a tree under the class's simple name, for example /<simple
	 * name>/InfoDialog/SaveStart. Each child path is its parent path plus one segment.
	 */
	private static final String trackingRoot   					= "/" + Droid48ReaderActivity.class.getSimpleName();  
	private static final String menuTrackingPath                = trackingRoot + "/Menu";  
	private static final String launchTrackingPath              = trackingRoot + "/onLaunch";
	private static final String startTrackingPath				= trackingRoot + "/onStart";
	private static final String stopTrackingPath				= trackingRoot + "/onStop";
	private static final String infoDialogPath					= trackingRoot + "/InfoDialog";
	private static final String copyTrackingPath 				= infoDialogPath + "/TextToClipboard"; 
	private static final String saveStartPath           		= infoDialogPath + "/SaveStart";
	private static final String saveEndPath           			= saveStartPath + "/SaveEnd";    
	private static final String saveNewStartPath         		= infoDialogPath + "/SaveNewStart";
	private static final String saveNewEndPath         			= saveNewStartPath + "/SaveNewEnd";
	private static final String shareStartPath          		= infoDialogPath + "/ShareStart";
	private static final String cantSharePath           		= shareStartPath + "/CantShare";
	private static final String settingsPath					= menuTrackingPath + "/Settings";
	private static final String reloadPath						= menuTrackingPath + "/RefreshOrReadDroid48";
	private static final String openFileStartPath				= menuTrackingPath + "/OpenFileStart";
	private static final String openFileEndPath					= openFileStartPath + "/OpenFileEnd";
	private static final String openFileNewStartPath			= menuTrackingPath + "/OpenFileNewStart";
	private static final String openFileNewEndPath				= openFileNewStartPath + "/OpenFileNewEnd";
	private static final String aboutPath						= menuTrackingPath + "/About";
	private static final String moreInfoButtonPath 				= aboutPath + "/MoreInfoButton"; 
	private static final String moreInfoUrlPath 				= aboutPath + "/MoreInfoUrl";
	private static final String otherUrlPath 					= aboutPath + "/OtherUrl";
	private static final String feedbackPath 					= aboutPath + "/Feedback";
	private static final String feedbackFailedPath 				= aboutPath + "/Feedback/Failed";

	
	/**
	 * Category for every event sent by the track methods. setTrackingSection also records a page
	 * view, while some callers assign the field directly to change the category without one.
	 */
	private String trackingSection					= trackingRoot; 
	
	
	/**
	 * Set in onStart and read in onStop to report how many seconds the screen stayed in
	 * orientationName.
	 */
	private long startMillis						= 0;
	private String orientationName					= ""; 
	/**
	 * True until the first onStart completes. A retained state after a configuration change sets
	 * it to false, so launch tracking and the news dialog run once per launch.
	 */
	private boolean firstStart						= true;
	
	/**
	 * Maps the configuration orientation to a label. Any other value, such as undefined, becomes
	 * UNKNOWN followed by the value in hex, for example UNKNOWN(0).
	 */
	static String orientationName(Context context) {
		String name = "";
		
		switch (context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			name = "landscape";
			break;
		
		case Configuration.ORIENTATION_PORTRAIT:
			name = "portrait";
			break;
			
		case Configuration.ORIENTATION_SQUARE:
			name = "square";
			break;
			
		default: 
			name = String.format("UNKNOWN(%x)", context.getResources().getConfiguration().orientation);
		}
		
		return name;
	}
	
	/**
	 * Packs device traits into one string of at most 62 characters for a custom tracker variable.
	 * It holds the processor architecture name, then -cores-E or H-gigabytes G-density
	 * d-width-height-, then 25 sensor hex digits or the word timeout. The architecture part gets
	 * whatever room the data part leaves, but at least MIN_CPU_NAME_LENGTH characters, and the
	 * whole string is cut to 62 at the end.
	 */
	private String hardwareInfoString(DeviceInfo di) {
		StringBuilder infoString = new StringBuilder();
		
		// Processor values
		
		infoString.append("-");
		infoString.append(di.getCpuCount());
		infoString.append("-");
		// E when DeviceInfo reports an emulator, otherwise H.
		infoString.append(di.isEmulator() ? "E" : "H");
		infoString.append("-");
		
		// 1073741824 = Bytes in a gig.
		double totalGigs = di.getTotalMemory() / 1073741824.0;
		
		// The English locale keeps a dot as decimal separator on every device. Up to three
		// fraction digits and no grouping are used, so 1.5 GiB prints as 1.5 and 2 GiB as 2.
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
		formatter.setMinimumFractionDigits(0);
		formatter.setMaximumFractionDigits(3);
		formatter.setMinimumIntegerDigits(1);
		formatter.setGroupingUsed(false);
		
		
		infoString.append(formatter.format(totalGigs));
		infoString.append("G");
		infoString.append("-");
		infoString.append(di.getDensityDpi());
		infoString.append("d");
		infoString.append("-");
		infoString.append(di.getRealScreenSize().x);
		infoString.append("-");
		infoString.append(di.getRealScreenSize().y);
		infoString.append("-");
		
		
		BoolValue timedOut = new BoolValue(false);
		// getSensors sets timedOut when it gives up; in that case the 25 sensor digits are
		// replaced by the word timeout.
		List<DeviceInfo.SensorGroup> sensors = di.getSensors(timedOut);
		if (timedOut.value) {
			infoString.append("timeout");
		
		} else {
			
			// Sensor counts per sensor type (1..25)

			int[] sensorCounts = new int[25];
				
			// Slot type - 1 holds the count for sensor types 1 to 25; types outside that range are
			// not reported at all.
			for (int s = 0; s < 25; s++) {
				sensorCounts[s] = 0;
			}
				
			// A second group with the same type overwrites the earlier count rather than adding to
			// it.
			for (DeviceInfo.SensorGroup sensor : sensors) {
				if (sensor.type >= 1 && sensor.type <= 25)
				{
					// Capped to a single hex digit.
					int count = sensor.sensors.size();
					if (count > 15) {
						count = 15;
					}
					sensorCounts[sensor.type-1] = count;
				}	
			}
				
			// Exactly 25 hex digits follow, one per type. For example, two sensors of type 1 and
			// one of type 4 make the digits start 2001.
			for (int s = 0; s < 25; s++) {
				infoString.append(Integer.toHexString(sensorCounts[s]).toUpperCase(Locale.ENGLISH));
			}
		}
		
		String data = infoString.toString();
		
		// Worked example: 8 cores, hardware, 2 GiB, 420 dpi and 1080 x 1920 give a 48-character
		// data part, leaving 14 characters for the processor name unless MIN_CPU_NAME_LENGTH is
		// larger.
		int maxHwProcLength = 62 - data.length();
		if (maxHwProcLength < DeviceInfo.MIN_CPU_NAME_LENGTH) {
			maxHwProcLength = DeviceInfo.MIN_CPU_NAME_LENGTH;
		}
		
		// Dashes in the architecture name become underscores, so they can't be confused with the
		// field separators that follow.
		String processorName = di.getCpuArchitecture().replace("-", "_");
		
		if (processorName.length() > maxHwProcLength) {
			processorName = processorName.substring(0, maxHwProcLength);
		}

		processorName = processorName + data;
		
		// In case the processor name is too long and even
		// the minimum isn't there, cut to the maximum length
		if (processorName.length() > 62) {
			processorName = processorName.substring(0, 62);
		}
		
		AppLog.debug("Droid48ReaderActivity", "Hardware Info string length %d", processorName.length());
		
		return processorName;
	}
	
	/**
	 * Translates a format spinner label into the file type name that saveNodeToStorage,
	 * buildFileName and onActivityResult compare against. Null or an unknown label gives an empty
	 * string, which matches neither format and so ends in the failure toast.
	 */
	private String fileTypeName(String key) {
		String label;

		if (key == null) {
			label = "";
		} else if (key.equals(ObjectTypes.getString(R.string.dialogFileFormatHP48Binary))) {
			label =	ObjectTypes.getString(R.string.fileTypeHP48Binary);
		} else if (key.equals(ObjectTypes.getString(R.string.dialogFileFormatPNG))) {
			label =	ObjectTypes.getString(R.string.fileTypePNG);
		} else {
			label = "";
		}
		
		return label;
	}

	/**
	 * Opens a mail composer addressed from the EmailAddress resource. The subject is built from
	 * the mention, app name and version, and the body is the caller's text plus lines of device
	 * facts. When no real mail app can take the intent, a dialog shows the address and the
	 * more-info link instead.
	 */
	private void sendFeedbackEmail(Context context, String chooserTitle, 
			String emailMention, String emailBodySegment, String trackOnStart, 
			String trackOnFailure) {
		
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:" + ObjectTypes.getString(R.string.EmailAddress)));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, ObjectTypes.getFormattedString(R.string.EmailSubject, 
				emailMention, ObjectTypes.getString(R.string.app_name), appVersion()));
		StringBuilder emailBody = new StringBuilder();
		emailBody.append(emailBodySegment);
		emailBody.append(ObjectTypes.getString(R.string.EmailBody));
		DeviceInfo di = new DeviceInfo(context);
		// Each row becomes a "label: value" line at the end of the body. Memory is divided by 2^30
		// for GiB and the VM limit by 2^20 for MiB.
		String emailData[][] = {
				{ObjectTypes.getString(R.string.app_name), appVersion()},
				{"Device Fingerprint", di.getFingerprint()},
				{"ManuModelHwBoard", di.getDeviceName()},
				{"CPU", String.format("%s (%d cores), %s", di.getCpuArchitecture(), di.getCpuCount(), Build.CPU_ABI)},
				{"Memory (GB)", Double.toString(di.getTotalMemory() / 1073741824.0)},
				{"Java VM Size (MB)", Double.toString (di.getMaxMemory() / (1024.0 * 1024.0))},
				{"Screen", String.format("%d x %d (%d dpi)", di.getRealScreenSize().x, di.getRealScreenSize().y, di.getDensityDpi())}
		};
		
		for (String[] element : emailData) {
			emailBody.append("\n");
			emailBody.append(element[0]);
			emailBody.append(": ");
			emailBody.append(element[1]);
		}

		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The start section is recorded before the check, so a failed attempt shows both page
		// views, start then failure.
		setTrackingSection(trackOnStart);

		// Only the fallback activity may be able to take it,
		// in which case the user gets the address to write to instead.
		if (canHandleIntent(emailIntent)) {
			startActivity(Intent.createChooser(emailIntent, chooserTitle));
		
		} else {
			setTrackingSection(trackOnFailure);

			Spanned preText =  Html.fromHtml(
					ObjectTypes.getFormattedString(R.string.noEmailMessage, 
							ObjectTypes.getString(R.string.EmailAddress), 
							ObjectTypes.getString(R.string.AboutMoreInfoUrl)));
			// Each URL span from the HTML is swapped for a UrlClickSpan with the same range and
			// flags, so taps are recorded under the failure section before the browser opens. The
			// launch source is null, so the tracking section is not changed on click.
			SpannableString mailString = new SpannableString(preText);
			for (Object span : mailString.getSpans(0, mailString.length(), URLSpan.class )) {
				mailString.setSpan(new UrlClickSpan((URLSpan)span, null, trackOnFailure), 
						mailString.getSpanStart(span), mailString.getSpanEnd(span), mailString.getSpanFlags(span));
				mailString.removeSpan(span);
			}
			
			showMessageDialog(ObjectTypes.getString(R.string.noEmailTitle), mailString);
		}
	}
	
	
    /**
     * Reads the display name, flags and size of a document URI, then streams the content into
     * loadStream, which sets currentNode. Files over 8,388,608 bytes (8 MiB), a missing name and
     * an unknown size are all refused. Exactly one toast appears on failure: the early return
     * after the size toast skips the general one, and the finally block still closes the cursor.
     */
    private void openFileFromUri(Uri fileUri) {
    	String fileName = "(unknown)";
    	String errorMessage = "";
    	long fileSize = -1;
    	boolean success = false;
    	
    	if (fileUri == null) {
    		errorMessage = String.format(ObjectTypes.getString(R.string.dialogOpenFileFailure), "(NULL Uri)");
    	} else {
    	
	    	Cursor cursor = null;
	    	try {
	    		// The query can throw for unsupported or unknown URIs; both cases leave the cursor
	    		// null and fall into the error below.
	    		cursor = getContentResolver().query(fileUri, 
	    				// Return only the columns we plan to use.
						new String[]{OpenableColumns.DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS, OpenableColumns.SIZE}, 
		    			null, 
		    			null, 
		    			null, 
		    			null);	
	    	} catch (IllegalArgumentException e) {
	    		AppLog.error("Droid48ReaderActivity", "Query for file-open cursor caused IllegalArgumentException");
			} catch (UnsupportedOperationException e) {
	    		AppLog.error("Droid48ReaderActivity", "Query for file-open cursor caused UnsupportedOperationException");
			}	    
	    	
	    	if (cursor == null) {
	    		errorMessage = String.format(ObjectTypes.getString(R.string.dialogOpenFileFailure), " (NULL Uri)");
	    	} else {
				try {
	    			if (cursor.moveToFirst()) {
	    				int flags;
	    				
	    				// Columns follow the projection above: 0 is the name, 1 the flags, 2 the
	    				// size. A null size is kept as -1 so that it fails the check below.
	    				fileName = cursor.getString(0);
	    				flags = cursor.getInt(1);
	    				fileSize = cursor.isNull(2) ? -1 : cursor.getLong(2);
	    				
	    				AppLog.debug("Droid48ReaderActivity", "File name = '%s', size = %d, flags = 0x%x", fileName, fileSize, flags);

	    				if ((fileName == null) || (fileSize < 0)) {
	    					success = false;
	    					errorMessage = String.format(ObjectTypes.getString(R.string.dialogOpenFileFailure), fileName != null ? fileName : "(NULL files)");
	    				} else if (fileSize > 8388608) {
	    					// Too large: this message is the only one shown.
	    					Toast.makeText(Droid48ReaderActivity.this,
	    							String.format(ObjectTypes.getString(R.string.dialogOpenFileTooLarge), fileName),
	    							Toast.LENGTH_LONG).show();
	    					return;
	    				} else {
	    					BufferedInputStream emuStream;

	    					// The finally block closes the input stream even when loadStream
	    					// throws; the IOException then lands in the catch below.
	    					emuStream = new BufferedInputStream(getContentResolver().openInputStream(fileUri));
	    					try {
	    						success = loadStream(emuStream, fileName, fileSize);
	    					} finally {
	    						emuStream.close();
	    					}
	    				}	    				
	    			} else {
	    				success = false;
	    				AppLog.error("Droid48ReaderActivity", "File-open cursor has NO ROWS");
	    			}
				} catch (FileNotFoundException e)  {
					// Reported below.
				} catch (IOException e)  {
					// Reported below, unless the file was already loaded.
				} finally {
	    			if (cursor != null) {
	    				cursor.close();
	    			}
				}
    		}
    	}

    	if (!success) {
			// Either an error string has been earlier formatted,
			// or we need to do it now.
			if (errorMessage.length() <= 0) {
				errorMessage = String.format(ObjectTypes.getString(R.string.dialogOpenFileFailure), fileName);
			}

			Toast.makeText(Droid48ReaderActivity.this, 
					errorMessage, 
					Toast.LENGTH_LONG).show();
		}
    }
    
	
	
	/**
	 * Resolves the fallback message from a string resource and hands everything to openBrowser.
	 */
	private void openBrowserByResource(Uri uri, String launchSource, int fallbackResource) {
		String fallback = ObjectTypes.getString(fallbackResource);
		openBrowser(uri, launchSource, fallback);
	}
	
	/**
	 * Opens uri in a viewer activity and passes referer headers carrying the package name, version
	 * and launch source in a Bundle under the browser-headers extra. A non-null launchSource
	 * becomes the tracking section before launch. If no activity can view the URI, the fallback
	 * text is toasted, or nothing happens when fallback is null.
	 */
	private void openBrowser(Uri uri, String launchSource, String fallback) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri referer = Uri.parse("market://details?id=" + getPackageName() +
								"&x-version=" + appVersion() + "&x-launchSource=" + launchSource);
		Bundle bundle = new Bundle();
		
		intent.setData(uri);

		bundle.putString("REFERER", referer.toString());
		bundle.putString("X-ACMEAPPS-REFERER", referer.toString());
		intent.putExtra("com.android.browser.headers", bundle);
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			if (launchSource != null) {
				setTrackingSection(launchSource);
			}
			
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (fallback != null) {
				Toast.makeText(Droid48ReaderActivity.this, 
						fallback,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Makes newNode current and rebuilds both views from it. The path spinner gets the visible
	 * ancestors, root first, with the new node selected last, and the grid gets its children.
	 * objectToSelect is scrolled into view when it is among those children; null scrolls to the
	 * top, and an object not found leaves the scroll unchanged. Pending warnings on the node are
	 * shown last. newNode must not be null.
	 */
	private void showNode(DataObject newNode, DataObject objectToSelect, boolean isPathClick) {
		int index;

		currentNode = newNode;
		
		memoryPathAdapter.clear();
		// Set the spinner entries to the path
		{
			DataObject pathNode = currentNode; 
			ArrayList<String> pathEntries = new ArrayList<String>();
							
			// Entries are inserted at the front, so the upward walk ends with the root at position
			// 0 and the new node at the end.
			while (pathNode != null) {
				pathEntries.add(0, pathNode.getName());
				pathNode = nextVisibleNode(pathNode);
			} 
			
			for (String entry : pathEntries) {
				memoryPathAdapter.add(entry);
			}

		}
		// A selection made here, rather than by the user, may raise a selection event that must
		// not navigate again. A path click has already navigated, so nothing is suppressed in that
		// case.
		suppressPathSelection = !isPathClick;
		// Select the innermost path entry
		memoryPathSpinner.setSelection(memoryPathAdapter.getCount() - 1);

		
		contentsAdapter.clear();

		contentsAdapter.addAll(currentNode.getChildren(settings.isShowHiddenStructures()));
		contentsAdapter.notifyDataSetChanged();
		
		// This can only work later, after contentsGrid has finished laying out
		if (objectToSelect != null) {
			index = contentsAdapter.getPosition(objectToSelect);
			if (index >= 0) {
				contentsGrid.post(new ScrollRunnable(index));
			}
		} else {
			contentsGrid.post(new ScrollRunnable(0));
		}
		
		showWarnings(currentNode);

	}
	
	
	/**
	 * Writes a node to a file in the external cache folder and offers it through a share chooser.
	 * PNG renders a GraphicObject's pixel buffer with the configured colors; the binary format
	 * zips zipHeader and the node bytes as one .hp entry. Any failure, including a non-graphic
	 * node or an unknown format, ends in a toast naming the intended path. External storage must
	 * be mounted, otherwise the storage-state dialog is shown instead.
	 */
	private void saveNodeToStorage(DataObject object, String format) {
		String storageState = Environment.getExternalStorageState();
		
		if (storageState == null || !storageState.equals(Environment.MEDIA_MOUNTED)) {
		    showSdCardState(storageState);
		}
		else {
			File cachePath = prepareCacheDir();
			// An empty name would leave a bare extension, so a placeholder name is used before
			// sanitizing.
			String fileDisplayName = object.getName();
			if (fileDisplayName.equals("")) {
				fileDisplayName = "default name";
			}

			// The path named in the failure toast; it is replaced by the full file path once a
			// format branch picks one.
			String fileDisplayPath = sanitizeFileName(object.getName());

			
			boolean success = false;
			File shareFile;
			FileOutputStream stream;

			
	    	if (format.equals(ObjectTypes.getString(R.string.fileTypePNG))) {
	    		// The configured colors are set before the buffer is fetched, the same order used
	    		// on every PNG path in this class.
	    		PixelBuffer.setDefaultColors(settings.getOffColor(), settings.getOnColor());

				if (object instanceof GraphicObject) {
					PixelBuffer buffer = ((GraphicObject)object).getPixelBuffer();
					if (buffer != null) {
						Bitmap bitmap = buffer.getBitmap();
						
						shareFile = new File(cachePath,  sanitizeFileName(fileDisplayName) + ".png");
						fileDisplayPath = shareFile.getAbsolutePath();
						
						try {
							stream = new FileOutputStream(shareFile);
							
							// PNG is lossless, so the quality value has no effect. The share
							// starts only when compress reports success.
							if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
								Uri uri = fileUri(shareFile);
								Intent shareIntent =
									new Intent(Intent.ACTION_SEND);
								shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
								shareIntent.putExtra(Intent.EXTRA_SUBJECT,
										ObjectTypes.getFormattedString(R.string.dialogSendSubject, sanitizeFileName(fileDisplayName)));
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										ObjectTypes.getFormattedString(R.string.dialogSendText, sanitizeFileName(fileDisplayName)));
								
								shareIntent.setType("image/png");
								
								// Content URIs need read permission granted
								// to the receiving app; file URIs do not.
								if (uri.getScheme().equals("file")) {
									shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								} else {
									shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_GRANT_READ_URI_PERMISSION);

								}
								startActivity(Intent.createChooser(shareIntent, 
																   ObjectTypes.getString(R.string.dialogSendTitlebar)));
								success = true;
							}
							
							try {
								stream.close();
							} catch (IOException e) {	
								// The result stands.
							}
						} catch (IOException e) {
							// Reported below.
						}
					}
				}
	    	} else if (format.equals(ObjectTypes.getString(R.string.fileTypeHP48Binary))) {
				// For sharing, the binary file goes out inside a zip, while both save paths in
				// onActivityResult write the same bytes unzipped.
				shareFile = new File(cachePath, sanitizeFileName(fileDisplayName) + ".zip");
				fileDisplayPath = shareFile.getAbsolutePath();
				
	    		try {
					byte[] outputBytes = object.getBytes();
					
					stream = new FileOutputStream(shareFile);
					
					ZipOutputStream zipStream = new ZipOutputStream(new RepairedZipOutputStream(stream));
					
					ZipEntry zipEntry = new ZipEntry(sanitizeFileName(fileDisplayName) + ".hp");
					
					zipStream.putNextEntry(zipEntry);
					// The entry content is zipHeader followed by the node bytes, so the extracted
					// file passes loadStream's binary check; the debug line below logs that
					// combined length.
					zipStream.write(zipHeader);
					zipStream.write(outputBytes);
					zipStream.closeEntry();
					zipStream.close();
					stream.close();
					
					AppLog.debug("Droid48ReaderActivity", shareFile.getAbsolutePath());
					AppLog.debug("Droid48ReaderActivity", "ZIP file size = %d bytes, contained file size = %d bytes", shareFile.length(), outputBytes.length + zipHeader.length);
					
					Uri uri = fileUri(shareFile);
					Intent shareIntent =
						new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							ObjectTypes.getFormattedString(R.string.dialogSendSubject, sanitizeFileName(fileDisplayName)));
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							ObjectTypes.getFormattedString(R.string.dialogSendText, sanitizeFileName(fileDisplayName)));
					
					shareIntent.setType("application/zip");

					// Content URIs need read permission granted
					// to the receiving app; file URIs do not.
					if (uri.getScheme().equals("file")) {
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					} else {
						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_GRANT_READ_URI_PERMISSION);

					}

					startActivity(Intent.createChooser(shareIntent, 
													   ObjectTypes.getString(R.string.dialogSendTitlebar)));
					success = true;
	    			
	    		} catch (FileNotFoundException e) {
	    			// Reported below.
	    			
	    		} catch (IOException e) {
	    			// Reported below.
	    			
	    		}
	    	}
	    		
			if (!success) {
				Toast.makeText(Droid48ReaderActivity.this, 
						String.format(ObjectTypes.getString(R.string.dialogSaveFileFailure), fileDisplayPath),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Shows the title and body in a dismiss-only error dialog. The body sits in a TextView with
	 * LinkMovementMethod, so any link spans in it respond to taps.
	 */
	private void showMessageDialog(CharSequence warningTitle, CharSequence warningBody) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
	   	builder.setTitle(warningTitle);
	   	builder.setIcon(R.drawable.icon_error);
    	
	   	TextView container = new TextView(Droid48ReaderActivity.this);
	   	container.setText(warningBody);
	   	container.setMovementMethod(LinkMovementMethod.getInstance());
	   	container.setPadding(3, 3, 3, 3);
	   	
    	builder.setView(container);
		builder.setNegativeButton(R.string.genericDialogButtonDismiss, null);
		
		builder.create().show();
	}
	
	
	/**
	 * Sends an event with value 0 under the current tracking section; a null action or label drops
	 * the event silently.
	 */
	private void trackEvent(String action, String label) {
		if (action != null && label != null) {
			EasyTracker.getTracker().trackEvent(trackingSection, action, label, 0);
		}
	}
	
	/**
	 * Reports the object type or file format that an action worked on, with the object size as
	 * event value. Any format other than the binary one takes precedence, so a PNG save is
	 * labelled with the PNG type name. Otherwise the object type is used, or NULL when it is
	 * missing.
	 */
	private void trackNodeType(String objectType, String fileFormat, int objectSize) {
		String tag;
		String label;
		
		tag = "NodeType";
		label = "";
		
		if (fileFormat != null && !fileFormat.equals(ObjectTypes.getString(R.string.fileTypeHP48Binary))) {
			label = fileFormat;
		} else if (objectType == null) {
			label = "NULL";
		} else {
			label = objectType;
		}
		
		EasyTracker.getTracker().trackEvent(trackingSection, tag, label, objectSize);
	}
	
	/**
	 * Sends a setting's state as an event valued 1 or 0 under the label SettingBoolean; a null tag
	 * sends nothing.
	 */
	private void trackSettingBoolean(String tag, boolean value) {
		String label;
	    
	    if (tag != null) {
	    	label = "SettingBoolean";
	    	
			EasyTracker.getTracker().trackEvent(trackingSection, tag, label, value ? 1 : 0);
		}
	}

	/**
	 * Replaces the shown tree with an empty NullObject and releases the old tree. The old root
	 * must be found first, because rootNode walks up from currentNode, which showNode replaces.
	 * isReroot only decides whether the spinner's next selection event is suppressed.
	 */
	private void reloadRoot(boolean isReroot) {
		// Just make sure to wipe out the old.
		DataObject oldRoot = rootNode();

		showNode(new NullObject(), null, isReroot);
		if (oldRoot != null) {
			oldRoot.release();
		}

		// Hints to the VM that the released tree can be collected; it does not force a collection.
		System.gc();
	}
	
	/**
	 * On M and later this asks the system. Before M it calls onRequestPermissionsResult at once
	 * with two GRANTED results. That array only matches when exactly two permissions are passed,
	 * as requestStoragePermissions does; any other count would fail the length check there.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermissionsCompat(String[] permissions, int requestCode) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	       	requestPermissions(permissions, requestCode);
    	} else {
    		onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    	}
	}

	/**
	 * Rejects control codes 0 to 31 and 127 and the nine characters " * / : < \ | > ?. Every other
	 * code point is accepted, including non-ASCII ones.
	 */
	static boolean isValidFileNameChar(int codepoint) {
		boolean result;
		
		if (codepoint >= 0 && codepoint <= 31 || codepoint == 127) { // Low controls and DEL
			result = false;
		} else if (codepoint == 34 || codepoint == 42 || codepoint == 47) { // Quote, Asterisk, Fore Slash
			result = false;
		} else if (codepoint == 58 || codepoint == 60 || codepoint == 92) { // Colon, Less-than, Back Slash
			result = false;
		} else if (codepoint == 124 || codepoint == 62 || codepoint == 63) {  // Pipe, Greater Than, Question
			result = false;
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Tells whether any real activity would take the intent. No match gives false, and so does a
	 * single match that is the platform fallback activity. A single match with missing info, or
	 * two or more matches, give true.
	 */
	private boolean canHandleIntent(Intent intent) {
	    boolean result;
	    List<ResolveInfo> targetApps;
	    PackageManager pm;
	    
	    pm = getPackageManager();
	    targetApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (targetApps.size() <= 0) {
	    	result = false;
	    
	    } else if (targetApps.size() == 1) {
	    	ResolveInfo app = targetApps.get(0);
	    	
	    	if (app == null || app.activityInfo == null)
	    	{
		    	result = true;
	    	} else if ("com.android.fallback.Fallback".equals(app.activityInfo.name)) {
	    		result = false;
	    	} else {
	    		result = true;
	    	}
	    } else {
	    	result = true;
	    }
	    
		return result;
	}    

    /**
     * Detects the image format from the head of the stream and builds currentNode for it, tracking
     * the format with twice the data size as event value. The checks run in a fixed order: binary
     * object, emulator state file, system RAM, GX_ROM_SIGNATURE, SX_ROM_SIGNATURE, and finally raw
     * port data. It returns false only when port data can't be read or exceeds 4 MiB after
     * packing. Stream errors are thrown to the caller.
     */
    private boolean loadStream(BufferedInputStream emuStream, String fileDisplayPath, long datasetSize) throws IOException {
        BufferedInputStream sourceStream;
        int type;
    	
    	InputStream gxromStream = getResources().openRawResource(R.raw.gxrom_r);
    	try {

		// Every format check below rewinds to this mark.
		emuStream.mark(128);
		
		// HP48 binary header followed by an upper-case letter (A-Z).
        if (ObjectDecoder.startsWith(emuStream, binaryMagic) && (type = emuStream.read()) >= 'A' && type <= 'Z') {
        	// The stream is handed on positioned after the seven magic bytes and the type letter.
        	currentNode = new ByteArrayNode(fileDisplayPath, emuStream, gxromStream, ByteArrayNode.LoadMode.HP48_BINARY);
        	
        	EasyTracker.getTracker().trackEvent(trackingSection, "FileType", ByteArrayNode.LoadMode.HP48_BINARY.toString(), (int)(datasetSize * 2));
        	
        } else {
        	// Either the magic or the letter after it failed; rewinding to the mark lets the next
        	// check see the stream from its first byte.
        	emuStream.reset();
        	
        	if (Emu48FileParser.isEmu48File(emuStream)) {
        		// isEmu48File consumed bytes, so the parser starts again from the mark.
        		emuStream.reset();
        		Emu48FileParser fileParser = new Emu48FileParser();
        		fileParser.parseFile(emuStream, fileDisplayPath, datasetSize);
        		ArrayList<String> reportLines = fileParser.getMessages();
        		
        		// The parser splits the file into a RAM stream and two port streams. The ROM
        		// argument is null, and the parser's report lines are attached to the node through
        		// addLines.
        		currentNode = new MachineMemory(fileParser.ramStream(),
        										fileParser.port1Stream(),
        										fileParser.port2Stream(),
        										null, 
        										gxromStream);
        		((MachineMemory)currentNode).addLines(reportLines, true);
        		
        		EasyTracker.getTracker().trackEvent(trackingSection, "FileType", "EMU48", (int)(datasetSize * 2));

        		
        	} else {
        		emuStream.reset();
        		
        		// The probe result is kept in a variable because the reset must follow every
        		// probe, whatever its outcome.
        		boolean isSystemRam = ObjectDecoder.startsWith(emuStream, SystemRam.getHeaderBytes());
        		emuStream.reset();
        		
        		if (isSystemRam) {
		        	// System RAM, but not an EMU48 state file.
	        		currentNode = new ByteArrayNode(fileDisplayPath, emuStream, gxromStream, ByteArrayNode.LoadMode.SYSTEM_RAM);
	        		
	        		EasyTracker.getTracker().trackEvent(trackingSection, "FileType", ByteArrayNode.LoadMode.SYSTEM_RAM.toString(), (int)(datasetSize * 2));

		        } else {
		        	boolean isGxRom = ObjectDecoder.startsWith(emuStream, ObjectDecoder.GX_ROM_SIGNATURE);
		        	emuStream.reset();
		        	
		        	if (isGxRom) {
		                // A ROM image gets a null data stream, leaving the bundled ROM resource
		                // and the load mode as the node's inputs.
		                currentNode = new ByteArrayNode(fileDisplayPath, null, gxromStream, ByteArrayNode.LoadMode.ROM_GX);
		        		EasyTracker.getTracker().trackEvent(trackingSection, "FileType", ByteArrayNode.LoadMode.ROM_GX.toString(), (int)(datasetSize * 2));

		            } else {
			        	boolean isSxRom = ObjectDecoder.startsWith(emuStream, ObjectDecoder.SX_ROM_SIGNATURE);
			        	emuStream.reset();
			        	
			            if (isSxRom) {
			                currentNode = new ByteArrayNode(fileDisplayPath, null, gxromStream, ByteArrayNode.LoadMode.ROM_SX);
			        		EasyTracker.getTracker().trackEvent(trackingSection, "FileType", ByteArrayNode.LoadMode.ROM_SX.toString(), (int)(datasetSize * 2));

			           
			            } else {
			            	// Anything else is treated as port data.
			            	byte[] portBytes = Emu48FileParser.readBytes(emuStream, (int) datasetSize);
			            	
			            	if (portBytes == null) {
								return false;								
			            	} else {
			            		
			            		// Data stored one nibble per byte is packed first.
			            		if (Emu48FileParser.isNibbleData(portBytes, 0)) {
			            			portBytes = Emu48FileParser.packNibbles(portBytes);
			            		}
			            		
			    				// The 4 MiB limit applies to the byte count after any nibble
			    				// packing.
			    				if (portBytes.length > 4*1024*1024) {
				        			Toast.makeText(Droid48ReaderActivity.this, 
				        					String.format(ObjectTypes.getString(R.string.dialogOpenFileTooLarge), fileDisplayPath),
				        					Toast.LENGTH_LONG).show();	
				        			return false;
			    				} else {
				            		sourceStream = new BufferedInputStream(new ByteArrayInputStream(portBytes));
				            		currentNode = new ByteArrayNode(fileDisplayPath, sourceStream, gxromStream, ByteArrayNode.LoadMode.PORT);
				               		EasyTracker.getTracker().trackEvent(trackingSection, "FileType", ByteArrayNode.LoadMode.PORT.toString(), (int)(datasetSize * 2));
				            	}
			            	}
			            }
		            }
		        }
        	}
        }
        
        return true;
    	} finally {
    		// The ROM resource is closed here, on every path, so every node built above must
    		// finish reading it in its constructor.
    		gxromStream.close();
    	}
    }
    
    
	/**
	 * Builds a dash-separated label of touchscreen, navigation, keyboard and multi-touch kind for
	 * a custom tracker variable, for example Finger-NoNav-NoKeys-Multi2toInf. Unrecognised values
	 * appear in hex inside parentheses.
	 */
	private String describeInputDevice(DeviceInfo di) {
		StringBuilder result = new StringBuilder();
		
		switch (di.getTouchscreenConfig()) {
		case Configuration.TOUCHSCREEN_STYLUS:
			result.append("Stylus");
			break;
		case Configuration.TOUCHSCREEN_FINGER:
			result.append("Finger");
			break;
		case Configuration.TOUCHSCREEN_NOTOUCH:
			result.append("NoTouch");
			break;
		default:
			result.append(String.format("(%x)", di.getTouchscreenConfig()));
			break;
		}

		result.append("-");
		switch(di.getNavigationType()) {
		case Configuration.NAVIGATION_DPAD:
			result.append("DPad");
			break;
		case Configuration.NAVIGATION_TRACKBALL:
			result.append("Trackball");
			break;
		case Configuration.NAVIGATION_WHEEL:
			result.append("Wheel");
			break;
		case Configuration.NAVIGATION_NONAV:
			result.append("NoNav");
			break;
		default:
			result.append(String.format("(%x)", di.getNavigationType()));
			break;
		}
		
		result.append("-");
		switch(di.getKeyboardType()) {
	
		case Configuration.KEYBOARD_NOKEYS:
			result.append("NoKeys");
			break;
		case Configuration.KEYBOARD_QWERTY:
			result.append("Qwerty");
			break;
		case Configuration.KEYBOARD_12KEY:
			result.append("12Key");
			break;
		default:
			result.append(String.format("(%x)", di.getKeyboardType()));
			break;
		}
		
		result.append("-");
		
		// Touchscreen type codes are matched as DeviceInfo returns them. 0 and 1 get NoMulti
		// labels, and Integer.MIN_VALUE to MIN_VALUE + 4 have fixed labels. Other positive values
		// print as Multi_ plus the decimal number, so 10 gives Multi_10; any other negative value
		// prints in hex, so MIN_VALUE + 5 gives (80000005).
		int patternCode = di.getTouchscreenType();
		String labelText;
		switch(patternCode) {
		case 0:
			labelText = "NoMulti_0";
			break;
		case 1:
			labelText = "NoMulti_1";
			break;
		case Integer.MIN_VALUE + 1:
			labelText = "MultiBasic";
			break;
		case Integer.MIN_VALUE + 2:
			labelText = "Multi2toInf";
			break;
		case Integer.MIN_VALUE + 3:
			labelText = "Multi2to4";
			break;
		case Integer.MIN_VALUE + 4:
			labelText = "Multi5toInf";
			break;
		case Integer.MIN_VALUE:
			labelText = "MULTI_UNDEFINED";
			break;
		default:
			if (patternCode > 0) {
				result.append("Multi_");
				labelText = Integer.toString(patternCode);
			} else {
				labelText = String.format("(%x)", patternCode);
			}

		}
		
		result.append(labelText);
		
		return result.toString();
	}
    
	/**
	 * Replaces each code point that isValidFileNameChar rejects with one underscore, so "a:b?.hp"
	 * becomes "a_b_.hp". The index skips the low surrogate of a pair, so characters outside the
	 * BMP are copied whole instead of being split.
	 */
	static String sanitizeFileName(String fileName) {
		StringBuilder result = new StringBuilder();
		
		for (int idx = 0; idx < fileName.length(); idx++) {
			int cp;
			
			cp = fileName.codePointAt(idx);
			idx += Character.charCount(cp) - 1;
			if (!isValidFileNameChar(cp)) {
				result.append('_');
			} else {
				result.appendCodePoint(cp);
			}
		}
		
		return result.toString();
	}
	
	
	/**
	 * Makes sure read and write external-storage permission are held before the action tied to
	 * requestId runs in onRequestPermissionsResult. If either is missing on M or later, the
	 * rationale dialog comes first when the system asks for one, otherwise the system prompt
	 * appears. If both are granted, or the device is older, the result callback is invoked
	 * directly with both granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermissions(int requestId) {
	    String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
	    									android.Manifest.permission.READ_EXTERNAL_STORAGE};
	     
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
	    									!= PackageManager.PERMISSION_GRANTED ||
	    									checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) 
											!= PackageManager.PERMISSION_GRANTED)) {    	 
	     
	    	if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
	    		shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
	    		
	    		showPermissionRationale(permissions, requestId);
	    		
	    	} else {
				requestPermissions(permissions, requestId);
	    		
	    	}
			
		} else {
			onRequestPermissionsResult(requestId, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		}
	}
	
    /**
     * Serves the Share, Save and Save-new buttons of one node info dialog. Each click first
     * records the chosen format and the node's id. pickSaveFolder and the create-document result
     * rely on those values, so they must not run before a click.
     */
    private class SaveDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    	private DataObject node;
    	private Context context;
    	private Spinner formatSpinner;
    	/**
    	 * Unique id of the node; saves look the node up again by this id in the current tree with
    	 * findObject.
    	 */
    	private long privateId;
    	private String fileFormat;
    	
    	private SaveDialogListener(Context baseActivity, DataObject boundNode) {
			node = boundNode;
			context = baseActivity;
			formatSpinner = null;
		}	
    	
    	private void setFormatSpinner(Spinner boundSpinner) {
    		formatSpinner = boundSpinner;
    	}
    	
    	/**
    	 * Suggested file name: the node name plus .png for the PNG type, otherwise .hp. It needs
    	 * fileFormat, which readSelectedFormat sets.
    	 */
    	private String buildFileName() {
    		StringBuilder builder = new StringBuilder();

    		builder.append(node.getName());

    		if (fileFormat.equals(ObjectTypes.getString(R.string.fileTypePNG))) {
    			builder.append(".png");
    		} else {
    			builder.append(".hp");
    		}

			return builder.toString();
    	}
    	
    	/**
    	 * MIME type for the create-document request; any format other than PNG is offered as
    	 * generic binary.
    	 */
    	private String getMimeType() {
    		String result;
    		
    		if (fileFormat.equals(ObjectTypes.getString(R.string.fileTypePNG))) {
    			result = "image/png";
    		} else {
    			result = "application/octet-stream";
    		}

			return result;
    	}

    	private void readSelectedFormat() {
			String selectKey;
			
    	    // The spinner exists only for nodes with a pixel buffer; without one the key stays
    	    // null here and falls to the default below.
    	    if (formatSpinner != null) {
    	    	selectKey = (String)formatSpinner.getSelectedItem();
    	    } else {
    	    	selectKey = null;
    	    }
    	    
    	    if (selectKey == null) {
    	    	// No format picked: default to HP48 binary.
    	    	selectKey = ObjectTypes.getString(R.string.dialogFileFormatHP48Binary);
    	    }
    	    
    		// Turns the label into a file type name. The id is captured now because the later save
    		// steps work from the id, not the node.
    		fileFormat = fileTypeName(selectKey);
    		privateId = node.getUniqueId();
    	}
    	
    	
    	public String getFileFormat() {
    		return fileFormat;
    	}
 
    	public long getPrivateId() {
    		return privateId;
    	}
  
		// Lets the user pick the folder to save into.
		public void pickSaveFolder() {
			// A node without bytes can't be saved, so nothing is launched. The folder browser
			// starts in mode 2 with the suggested name and the node's id, type, size and format as
			// extras. Request code 1 in onActivityResult reads them back and writes the file.
			if (node.getBytes() != null) {
				trackNodeType(node, fileFormat);

				Intent launchIntent = new Intent(context, FileSystemActivity.class);
				launchIntent.putExtra("com.lanroro.droid48reader.FileSystemActivity.Mode", 2);
				launchIntent.putExtra("com.lanroro.droid48reader.FileSystemActivity.FileName", buildFileName());
				launchIntent.putExtra("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateID", privateId);
				launchIntent.putExtra("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateType", ObjectTypes.getString(ObjectTypes.typeOf(node).nameResId));
				launchIntent.putExtra("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateSize", node.getLength());
				launchIntent.putExtra("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateFileFormat", fileFormat);
				if (settings.getLastDirectory() != null) {
					launchIntent.putExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath", settings.getLastDirectory());
				}

				startActivityForResult(launchIntent, 1);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// Must come first, because the branches below and the later permission and document
			// results all read the format and id it sets.
			readSelectedFormat();
			
			switch (which) {
			// Share writes a cache file and opens the chooser right away without asking for any
			// permission.
			case DialogInterface.BUTTON_NEUTRAL:
				setTrackingSection(shareStartPath);
				
				Droid48ReaderActivity.this.trackNodeType(node, fileFormat);
				Droid48ReaderActivity.this.saveNodeToStorage(node, fileFormat);
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
				// Picked up again once the permissions are granted.
				pendingSaveListener = this;
				setTrackingSection(saveStartPath);
				// Permission request code 4 leads to pickSaveFolder in onRequestPermissionsResult.
				Droid48ReaderActivity.this.requestStoragePermissions(4);
				break;
				
			case DialogInterface.BUTTON_POSITIVE:
				// Stored for the create-document result under request code 4, which reads the id
				// and format back from this listener.
				pendingSaveListener = this;
				setTrackingSection(saveNewStartPath);
				
				Droid48ReaderActivity.this.trackNodeType(node, fileFormat);
				
		    	Intent launchIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		    	launchIntent.addCategory(Intent.CATEGORY_OPENABLE);
		    	launchIntent.setType(getMimeType());
		    	launchIntent.putExtra(Intent.EXTRA_TITLE, buildFileName());
		    	
		    	// The result comes back to onActivityResult.
		    	startActivityForResult(launchIntent, 4);
				break;
				
			default:
				break;
			}
			
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			node = null;
			context = null;
		}
    }
	
	
    /**
     * The positive button opens the more-info page, tracked with the button as launch source; the
     * neutral button starts the feedback email.
     */
    private class AboutDialogListener implements DialogInterface.OnClickListener {
        private final Context context;
        
        private AboutDialogListener(Context purposeContext) {
            context = purposeContext;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Droid48ReaderActivity.this.openBrowserByResource(Uri.parse(ObjectTypes.getString(R.string.AboutMoreInfoUrl)),
                        moreInfoButtonPath, R.string.AboutMoreInfoError);
                break;
                
            case DialogInterface.BUTTON_NEUTRAL:
            {
                sendFeedbackEmail(context, ObjectTypes.getString(R.string.AboutFeedbackChooserTitle),
                		ObjectTypes.getString(R.string.AboutFeedbackSubject),
                		ObjectTypes.getString(R.string.AboutFeedbackBody),
                		feedbackPath, feedbackFailedPath);
                }
                break;
                
            default:
                break;
            }            
        }
    }
    

    
    /**
     * Carries the shown node across a configuration change through
     * onRetainNonConfigurationInstance. needsReload is always false once the constructor has run,
     * so a restored activity skips the first-start work. instanceState keeps whatever the base
     * class retained.
     */
    private class RetainedState {
    	private DataObject node 		= null;
    	private boolean needsReload 	= true;
    	private Object instanceState 	= null;
    	
    	private RetainedState(DataObject boundObject, Object baseState) {
    		node = boundObject;
    		needsReload = false;
    		instanceState = baseState;
    	}
    }
    

	// Replaces a URL span so clicks are tracked before opening the browser.
	private class UrlClickSpan extends ClickableSpan {
		private final URLSpan urlSpan;
		private final String launchSource;
		private final String trackingLabel;
		/**
		 * The launch source goes to openBrowser. The tracking label is the category of the
		 * UrlClicked event, and null skips that event.
		 */
		private UrlClickSpan(URLSpan mailSpan, String referrerLabel, String trackingTag) {
			urlSpan = mailSpan;
			launchSource = referrerLabel;
			trackingLabel = trackingTag;
		}
		
		/**
		 * getUnderlying and updateDrawState both delegate to the wrapped span, so the text keeps
		 * its link appearance.
		 */
		@Override
		public CharacterStyle getUnderlying() {
			return urlSpan.getUnderlying();
		}

		@Override
		public void onClick(View widget) {
			Uri uri;
			
			uri = Uri.parse(urlSpan.getURL());
			if (trackingLabel != null) {
				EasyTracker.getTracker().trackEvent(trackingLabel, "UrlClicked", uri.toString(), 0);
			}
			openBrowser(uri, launchSource, null);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			urlSpan.updateDrawState(ds);
		}
	}
    
    
    /**
     * Routes the single positive button of the storage warning dialog: whichever of okCode or
     * cancelCode equals the button id runs install or launch. Dialog button ids are small negative
     * numbers, so Integer.MIN_VALUE never matches a real button and marks the unused action.
     */
    private class LaunchDialogListener implements DialogInterface.OnClickListener {
		private int okCode;
		private int cancelCode;
    	
		// Default values that can't be the button codes.
    	private LaunchDialogListener() {
    		okCode = Integer.MIN_VALUE;
    		cancelCode = Integer.MIN_VALUE;
    	}
    	
    	private void setButtonCodes(int ok, int cancel) {
    		okCode = ok;
    		cancelCode = cancel;
    	}

    	@Override
		public void onClick(DialogInterface dialog, int which) {
			if (okCode != Integer.MIN_VALUE && which == okCode) {
				openInstallEmu48Market();
			} else if (cancelCode != Integer.MIN_VALUE && which == cancelCode) {
				launchEmu48();
			}
		}
    }
	
    /**
     * Same scheme as LaunchDialogListener for the no-files dialog: the ok code installs the
     * emulator from the app store, the cancel code launches it.
     */
    private class NoFilesDialogListener implements DialogInterface.OnClickListener {
		private int okCode;
		private int cancelCode;
    	
		// Default values that can't be the button codes.
    	private NoFilesDialogListener() {
    		okCode = Integer.MIN_VALUE;
    		cancelCode = Integer.MIN_VALUE;
    	}
    	
    	private void setButtonCodes(int ok, int cancel) {
    		okCode = ok;
    		cancelCode = cancel;
    	}

    	@Override
		public void onClick(DialogInterface dialog, int which) {
			if (okCode != Integer.MIN_VALUE && which == okCode) {
				openInstallDroid48Market();
			} else if (cancelCode != Integer.MIN_VALUE && which == cancelCode) {
				launchDroid48();
			}
		}
    }

	/**
	 * Copies the whole text of the tapped view, labels included, to the clipboard. The copy is
	 * then tracked with the type label and size captured when the dialog was built.
	 */
	private class CopyClickListener implements View.OnClickListener {
	   	private final Context context;
	   	private final String typeLabel;
	   	private final int objectSize;

    	private CopyClickListener(Context purposeContext, String label, int size) {
    		context = purposeContext;
    		typeLabel = label;
    		objectSize = size;
    	}

		@Override
		public void onClick(View v) { 
			TextView clicked = (TextView)v;
			CharSequence data = clicked.getText();
			
			// Uses the older text clipboard API, which takes a CharSequence directly.
			ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(data);

			Toast.makeText(context, R.string.dialogCopiedToClipboard, Toast.LENGTH_LONG).show();
			
			setTrackingSection(copyTrackingPath);
			trackNodeType(typeLabel, null, objectSize);	
		}

	}
    
    
    /**
     * One label and value line of the info dialog. start and end first cover just the label within
     * its own line. showNodeInfoDialog then shifts them by the length of the text before the line,
     * so the bold span covers the label in the joined text.
     */
    private class TextSection {
        private final String label;
        private final String value;
        private int start;
        private int end;
        
        private TextSection (String sectionLabel, String sectionValue) {
            label = sectionLabel;
            value = sectionValue;
            
            start = 0;
            end = label.length();
        }
    }
    
    
    /**
     * Posted to the grid so that the selection is applied after the pending layout.
     */
    private class ScrollRunnable implements Runnable {
    	private final int position;
    	
    	private ScrollRunnable(int location) {
    		position = location;
    	}
    	
		@Override
		public void run() {
			Droid48ReaderActivity.this.contentsGrid.setSelection(position);
		}
		
    }
    
	
	/**
	 * Turns a pick in the path spinner into upward navigation. Example: with four entries and the
	 * current node last, picking position 1 moves 4 - 1 - 1 = 2 visible levels up. lastNode ends
	 * up as the child passed on the way, which showNode preselects. The walk stops early at the
	 * root.
	 */
	private class PathSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (suppressPathSelection) {
				suppressPathSelection = false;
			} else {
				// Pick the node based on how many ancestors to move,
				// and keep the last valid one as the one to show
				DataObject lastNode = null;
				DataObject newNode = nextVisibleNode(currentNode);
				int levelsToApex = memoryPathSpinner.getCount() - position - 1;
				
				while (levelsToApex > 0 && newNode != null) {
					levelsToApex--;
					lastNode = currentNode;
					currentNode = newNode;
					newNode = nextVisibleNode(newNode);
				}
				showNode(currentNode, lastNode, true);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	
	/**
	 * A tap opens a composite node as the new level and shows the info dialog for anything else. A
	 * long tap always shows the info dialog and consumes the event.
	 */
	private class ItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DataObject clickedItem = contentsAdapter.getItem(position);
			
			if (clickedItem.isComposite()) {
				showNode(clickedItem, null, false);
			} else {
				showNodeInfoDialog(clickedItem);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			DataObject longClickedItem = contentsAdapter.getItem(position);
			
			showNodeInfoDialog(longClickedItem);
			
			return true; // Consumed.
		}
		
	}
	

    /**
     * Builds the info dialog for a node. It holds label and value lines with bold labels, plus a
     * format spinner and picture for graphic nodes, and one SaveDialogListener serves the Share,
     * Save and Save-new buttons. The buttons are disabled when the node has no bytes, or when it
     * is invalid and saving unsafe data is off.
     */
    private void showNodeInfoDialog(DataObject node) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        
        SaveDialogListener listener;
        
        ArrayList<TextSection> lines;
        String text;
        int index;
        
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.node_dialog,
                (ViewGroup) findViewById(R.id.dialogLayout));
        
        byte[] content = node.getBytes();
        
        lines = new ArrayList<TextSection>();
        PixelBuffer buffer = null;
        lines.add(new TextSection(ObjectTypes.getString(R.string.dialogTextName), node.getName()));
        
        // A size of -1 shows the type name alone; any other size is shown together with it.
        if (node.getSize() == -1) {
            lines.add(new TextSection(
                    ObjectTypes.getString(R.string.dialogTextType),
                    ObjectTypes.getString(ObjectTypes.typeOf(node).nameResId)));
        } else {
            lines.add(new TextSection(
                    ObjectTypes.getString(R.string.dialogTextType), 
                    ObjectTypes.getFormattedString(R.string.dialogTextTypeWithNumber,
                            ObjectTypes.getString(ObjectTypes.typeOf(node).nameResId), node.getSize())));
        }

        
        // The displayed size is half of getLength as a float, so a length of 7 shows 3.5.
        lines.add(new TextSection(
                ObjectTypes.getString(R.string.dialogTextSize), 
                String.format(ObjectTypes.getString(R.string.SizeInBytes), node.getLength() / 2.0f)));
        
        // The CRC line appears only for nodes that have bytes.
        if (content != null) {
            lines.add(new TextSection(
                    ObjectTypes.getString(R.string.dialogTextCrc),
                    ObjectTypes.getFormattedString(R.string.dialogTextCrcFormatted, node.getDataValue())));
        }

        lines.add(new TextSection(
                ObjectTypes.getString(R.string.dialogTextContains),
                String.format(ObjectTypes.getString(R.string.dialogTextContainsFormat), 
                        node.getChildren(settings.isShowHiddenStructures()).length)));

        // Savable reads No without bytes, Yes for valid nodes and the unsafe label otherwise. The
        // same conditions, with the unsafe-saving setting, decide the button state further down.
        if (content == null) {
        	lines.add(new TextSection(
                    ObjectTypes.getString(R.string.dialogTextSavable), 
                    ObjectTypes.getString(R.string.dialogTextSavableNo)));        	
        } else {
	       	if (node.isValid()) {
	        	lines.add(new TextSection(
	                    ObjectTypes.getString(R.string.dialogTextSavable), 
	                    ObjectTypes.getString(R.string.dialogTextSavableYes)));
	       	} else {
	        	lines.add(new TextSection(
	                    ObjectTypes.getString(R.string.dialogTextSavable), 
	                    ObjectTypes.getString(R.string.dialogTextSavableUnsafe)));
	       	}
        }
        
        
        // Builds the path from the inside out: it starts with a lone separator and prepends
        // separator plus name for each visible ancestor. The root has no parent and is left out,
        // so with visible ancestors root, A and B and a slash separator the text is /A/B/.
        text = ObjectTypes.getString(R.string.dialogTextPathSeparator);
        for (DataObject dataNode = nextVisibleNode(node);
                dataNode != null && dataNode.getParent() != null;
                dataNode = nextVisibleNode(dataNode)) {            
            text = ObjectTypes.getString(R.string.dialogTextPathSeparator) + dataNode.getName() + text;
        }

        lines.add(new TextSection(
                ObjectTypes.getString(R.string.dialogTextPath),
                text));
        
       	text = node.getText();
       	if (text != null) {
            lines.add(new TextSection(
                    ObjectTypes.getString(R.string.dialogTextContents),
                    text));        		
       	}
        
        // Offset each label's bold span by the text that comes before it
        index = 0;
        text = "";
        // Example: the first line "Name: X" plus its blank-line gap is 9 characters, so a second
        // label "Type" gets start 9 and end 13.
        while (index < lines.size()) {
            TextSection section = lines.get(index);

            section.start += text.length();
            section.end += text.length();

            text += lines.get(index).label + ": " + lines.get(index).value;
            if (index < lines.size() - 1) {
                text += "\n\n";
            }
            index++;
        }
        
        SpannableString info = new SpannableString(text);
        index = 0;
        
        while(index < lines.size()) {
            info.setSpan(new StyleSpan(Typeface.BOLD),
                    lines.get(index).start,
                    lines.get(index).end,
                    0);
            index++;
        }
        
        TextAndGraphicView infoContainer = ((TextAndGraphicView) layout.findViewById(R.id.dialogInfo));
        
        infoContainer.setText(info, TextView.BufferType.EDITABLE);
        infoContainer.setClickable(true);
        // Tapping the text copies all of it through CopyClickListener.
        infoContainer.setOnClickListener(
        		new CopyClickListener(Droid48ReaderActivity.this,
        				ObjectTypes.getString(ObjectTypes.typeOf(node).nameResId), node.getLength()));

        // One listener serves all three buttons and carries the chosen save into later callbacks.
        listener = new SaveDialogListener(Droid48ReaderActivity.this, node);
        
        builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
        builder.setIcon(ObjectTypes.typeOf(node).iconResId);
        builder.setTitle(R.string.dialogTitle);

        builder.setView(layout);
        builder.setNeutralButton(R.string.dialogShare, listener);
        builder.setNegativeButton(R.string.dialogSaveOld, listener);
        builder.setPositiveButton(R.string.dialogSaveNew, listener);

        dialog = builder.create();
        // The dialog must be shown before getButton and findViewById below can return its buttons
        // and the inflated spinner.
        dialog.show();

    	if (node instanceof GraphicObject) {
    		PixelBuffer.setDefaultColors(settings.getOffColor(), settings.getOnColor());

    		buffer = ((GraphicObject)node).getPixelBuffer();
    	}

    	// Only nodes that yield a pixel buffer get the format spinner and the picture; binary is
    	// preselected at position 0.
    	if (buffer != null) {
    		Spinner pickFormat = (Spinner)dialog.findViewById(R.id.dialogFileFormats);

			ArrayAdapter<String> formatValues = new ArrayAdapter<String>(Droid48ReaderActivity.this, android.R.layout.simple_spinner_item);
			formatValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			formatValues.add(ObjectTypes.getString(R.string.dialogFileFormatHP48Binary));
			formatValues.add(ObjectTypes.getString(R.string.dialogFileFormatPNG));
			pickFormat.setAdapter(formatValues);

			pickFormat.setVisibility(View.VISIBLE);
			pickFormat.setSelection(0);

			listener.setFormatSpinner(pickFormat);
    		
    		infoContainer.setGraphic(buffer.getBitmap());
    	}
    	
		// && binds tighter than ||, so the buttons are disabled when there are no bytes, or when
		// the node is invalid and unsafe saving is off.
		if (content == null || !node.isValid() && !settings.isCanSaveTheUnsafe()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
		}
		
		showWarnings(node);
		
		setTrackingSection(infoDialogPath);
    }


	
	/**
	 * Derives the type name and length from the node and forwards them to the string overload; a
	 * null node is tracked as type NULL with size 0.
	 */
	private void trackNodeType(DataObject node, String fileFormat) {
		String objectType;
		int objectSize;
		
		if (node != null) {
			objectType = ObjectTypes.getString(ObjectTypes.typeOf(node).nameResId);
			objectSize = node.getLength();
		} else {
			objectType = null;
			objectSize = 0;
		}
		trackNodeType(objectType, fileFormat, objectSize);
	}
	

	/**
	 * Loads a local file through loadStream when it exists, is readable, is not empty and is at
	 * most 8,388,608 bytes. Each failure shows exactly one toast: load failures toast and return
	 * early, while size and access failures fall through to the shared toast at the end.
	 */
	private void openFileFromDisk(File emuFile) {
		String errorMessage;
    	boolean success = false;

		if (emuFile != null && emuFile.exists() && emuFile.canRead() && emuFile.length() > 0) {
			if (emuFile.length() > 8388608) {
		    	errorMessage = String.format(ObjectTypes.getString(R.string.dialogOpenFileTooLarge), emuFile.getAbsolutePath());
			} else {
				try {
					BufferedInputStream unpackedStream;

					unpackedStream = new BufferedInputStream(new FileInputStream(emuFile));
					try {
						success = loadStream(unpackedStream, emuFile.getName(), emuFile.length());
					} finally {
						unpackedStream.close();
					}
				} catch (IOException e) {
					// Reported below.
				} 
				
				if (!success) {
	    			Toast.makeText(Droid48ReaderActivity.this, 
	    					String.format(ObjectTypes.getString(R.string.dialogOpenFileFailure), emuFile.getAbsolutePath()),
	    					Toast.LENGTH_LONG).show();
				}
				return;
			}
		} else {
			String fileName;
			
			if (emuFile != null) {
				fileName = emuFile.getAbsolutePath();
			} else {
				fileName = "(NULL file)";
			}
			
			errorMessage = String.format(ObjectTypes.getString(R.string.dialogOpenFileFailure), fileName);
		}
		
		Toast.makeText(Droid48ReaderActivity.this, 
				errorMessage, 
				Toast.LENGTH_LONG).show();
	}



	/**
	 * Explains why storage access is needed, then asks for the permissions whether the user
	 * presses OK or cancels. Either way the flow reaches onRequestPermissionsResult.
	 */
	private void showPermissionRationale(final String[] permissions, final int requestCode) {
		// The section extends whatever is current, so the page view shows which action asked.
		setTrackingSection(trackingSection + "/PermissionsRequest");

		AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
	   	builder.setTitle(R.string.requestingPermissionTitle);
	   	builder.setIcon(R.drawable.icon);
    	
	   	TextView container = new TextView(Droid48ReaderActivity.this);
	   	container.setText(Html.fromHtml(
	   			ObjectTypes.getFormattedString(R.string.requestingPermissionMessage, 
	   					ObjectTypes.getString(R.string.app_name),
	   					ObjectTypes.getString(R.string.Droid48))));
	   	container.setMovementMethod(LinkMovementMethod.getInstance());
	   	container.setPadding(3, 3, 3, 3);
	   	
    	builder.setView(container);
    	builder.setPositiveButton(R.string.genericDialogButtonOk, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Droid48ReaderActivity.this.requestPermissionsCompat(permissions, requestCode);
				
			}
    		
    	});
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Droid48ReaderActivity.this.requestPermissionsCompat(permissions, requestCode);
				
			}
    		
    	});
		
		builder.create().show();
	}
	
	
	/**
	 * Takes the node's pending lines and toasts up to four of them joined by the separator, adding
	 * an ellipsis when there are more. Six lines give the first four plus the ellipsis; no lines
	 * show nothing.
	 */
	private void showWarnings(DataObject node) {
        String text = null;
        int index;
        int maxCount;
        
		String[] warnings = node.drainLines();

		if (warnings != null && warnings.length > 0) {
			maxCount = warnings.length;
    		if (maxCount > 4) {
    			maxCount = 4;
    		}
    		
    		for (index = 0; index < maxCount; index++) {
            	if (text == null) {
            		text = warnings[index];
            	} else {
            		text = text + ObjectTypes.getString(R.string.WarningsSeparator) + 
            				warnings[index];
            	}
            }

            if (warnings.length > 4) {
            	text += ObjectTypes.getString(R.string.WarningsSeparator) +
            			ObjectTypes.getString(R.string.WarningEllipsis);
            }
			
            Toast.makeText(Droid48ReaderActivity.this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	/**
	 * Explains why sharing can't go ahead for a storage state. Null, read-only, shared and removed
	 * each have their own text, and shared and removed add a hint. Any other state is logged and
	 * described as unrecognised. Line breaks inside the state texts are flattened to spaces.
	 */
	private void showSdCardState(String state) {
	    String description;
	    
	    if (state == null) {
	    	description = ObjectTypes.getString(R.string.SdCardStateUnknown).replace('\n', ' ');
	    } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
	    	description = ObjectTypes.getString(R.string.SdCardStateReadOnly).replace('\n', ' ');	    	
	    } else if (state.equals(Environment.MEDIA_SHARED)) {
	    	description = ObjectTypes.getString(R.string.SdCardStateShared).replace('\n', ' ') + 
	    			"\n\n" + ObjectTypes.getString(R.string.errorDialogFixUnplugUsb);
	    } else if (state.equals(Environment.MEDIA_REMOVED)) {
	    	description = ObjectTypes.getString(R.string.SdCardStateRemoved).replace('\n', ' ') + 
	    			"\n\n" + ObjectTypes.getString(R.string.errorDialogFixInstallSdCard);
	    } else {
	    	AppLog.info("Droid48ReaderActivity", "SD Card is in state " + state);
	    	description = ObjectTypes.getString(R.string.SdCardStateUnrecognized).replace('\n', ' ');
	    }
	    
		showMessageDialog(ObjectTypes.getString(R.string.noshareTitle), 
				ObjectTypes.getFormattedString(R.string.noshareMessage, description));	    
		
		setTrackingSection(cantSharePath);
		trackSdCardFailure(state);
	}
	
	/**
	 * A null state is reported under the label NULL.
	 */
	private void trackSdCardFailure(String state) {
		String tag = "SdCardFailureState";
		
		if (state == null) {
			state = "NULL";
		}
		
		EasyTracker.getTracker().trackEvent(trackingSection, tag, state, 0);		
	}
	
	/**
	 * Changes the event category for later track calls and records a page view for it; null
	 * becomes the section NULL.
	 */
	private void setTrackingSection(String section) {
		if (section == null) {
			section = "NULL";
		}
		
		trackingSection = section;
		
		EasyTracker.getTracker().trackPageView(section);
	}

	// True when write permission is granted but external storage
	// still can be neither read nor written.
	@TargetApi(Build.VERSION_CODES.M)
	private boolean needsPermissionFix() {
		boolean fixNeeded;
		File storage;
		
		storage = Environment.getExternalStorageDirectory();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && storage != null &&
				checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
				PackageManager.PERMISSION_GRANTED) {
			if (storage.exists() && !storage.canRead() && !storage.canWrite()) {
				fixNeeded = true;
			} else {
				fixNeeded = false;
			}
			
		} else {
			fixNeeded = false;
		}
		
		return fixNeeded;
	}


	/**
	 * Returns the app's external cache folder, creating it if needed, after deleting every plain
	 * file in it last modified more than 86,400,000 ms ago. Subfolders are left alone. Returns
	 * null when the platform provides no external cache folder.
	 */
	private File prepareCacheDir() {
		// Files in the cache folder older than a day are deleted.
		File cacheFolder = this.getExternalCacheDir();		
		
		if (cacheFolder != null) {
			cacheFolder.mkdir();

			if (cacheFolder.listFiles() != null) {
				for (File scanFile : cacheFolder.listFiles()) {
					if (scanFile.isFile()) {
						long ageLimit = 24*60*60*1000;

						long time = new Date().getTime();
						if (ageLimit < time - scanFile.lastModified()) {
							scanFile.delete();
						}
					}
				}
			}
		}
		
		return cacheFolder;
	}
	
	
	/**
	 * One grid column per full 260 dp of screen width, with a minimum of one: 600 dp gives 2 and
	 * 200 dp gives 1.
	 */
	private int columnCount() {
		int size = getResources().getConfiguration().screenWidthDp;

		int columns = size/260;
		if (columns == 0) {
			columns = 1;
		}
		
		return columns;
	}


	/**
	 * Follows raw parents up from currentNode, ignoring hidden flags, so it reaches the real root.
	 * It returns null only when no node is set.
	 */
	private DataObject rootNode() {
		DataObject result;
		DataObject base = currentNode;
		
		if (base == null) {
			result = null;
		} else {
			result = base;
			
			while (result.getParent() != null) {
				result = result.getParent();
			}
		}
		
		return result;
	}
	
	/**
	 * Version name from the package manager, or the default text from resources if the package
	 * lookup fails.
	 */
	private String appVersion() {
		String version;
		
		version = ObjectTypes.getString(R.string.AboutDefaultVersion);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Keep the default version text.
		}
		
		return version;
	}

	/**
	 * Opens the emulator's app store page; when no app can open that link, a toast explains
	 * instead.
	 */
	private void openInstallDroid48Market() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=org.ab.x48"));
		try {
			setTrackingSection(trackingSection + "/InstallDroid48");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(Droid48ReaderActivity.this,  
					R.string.errorDialogErrorNoMarketApp,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same as the method above, for the second emulator package.
	 */
	private void openInstallEmu48Market() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=org.emulator.forty.eight"));
		try {
			setTrackingSection(trackingSection + "/InstallEmu48");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(Droid48ReaderActivity.this,  
					R.string.errorDialogErrorNoMarketApp,
					Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * True when the package manager knows the emulator package; menu titles and dialog buttons
     * depend on this check.
     */
    private boolean isDroid48Installed() {
    	PackageManager packageManager = getPackageManager();
    	ApplicationInfo applicationInfo = null;
    	boolean isAvailable;
    	
    	try {
    		applicationInfo = packageManager.getApplicationInfo("org.ab.x48", 0);
    	} catch(PackageManager.NameNotFoundException e) {
    	    applicationInfo = null;
    	}
    	isAvailable = applicationInfo != null;
    	
    	return isAvailable;
    }

    
	private boolean isEmu48Installed() {
    	PackageManager packageManager = getPackageManager();
    	ApplicationInfo applicationInfo = null;
    	boolean isAvailable;
    	
    	try {
    		applicationInfo = packageManager.getApplicationInfo("org.emulator.forty.eight", 0);
    	} catch(PackageManager.NameNotFoundException e) {
    	    applicationInfo = null;
    	}
    	isAvailable = applicationInfo != null;
    	
    	return isAvailable;
	}	
	
	/**
	 * Shows the About text with the version and menu names filled in. Links from the HTML, and
	 * bare web addresses found by Linkify, are wrapped in UrlClickSpan and tracked under the About
	 * section. The more-info address is tagged as its own launch source.
	 */
	private void showAboutDialog() {
		setTrackingSection(aboutPath);
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
    	builder.setTitle(R.string.AboutTitle);
    	builder.setIcon(R.drawable.icon);
    	   	
    	LayoutInflater inflater = this.getLayoutInflater();
    	View layout = inflater.inflate(R.layout.about_dialog, null);
    	
    	TextView aboutText = (TextView) layout.findViewById(R.id.aboutDialogText);
    	
    	String version = appVersion();
    	
    	Spanned preText =  Html.fromHtml(ObjectTypes.getFormattedString(R.string.AboutText, 
    			ObjectTypes.getString(R.string.app_name),
    			version, 
    			ObjectTypes.getString(R.string.Droid48),
    			ObjectTypes.getString(R.string.AboutMoreInfoUrl),
    			ObjectTypes.getString(R.string.AboutMoreInfoText),
    			ObjectTypes.getString(R.string.MenuSettings),
    			ObjectTypes.getString(R.string.MenuDroid48Reload),
    			ObjectTypes.getString(R.string.Emu48Long),
    			ObjectTypes.getString(R.string.MenuOpenFileNew)));
    	SpannableString mailString = new SpannableString(preText);
		Linkify.addLinks(mailString, Linkify.WEB_URLS);
    	// Spans of every type are fetched and filtered, so only URL spans are replaced and styling
    	// spans stay in place.
    	for (Object span : mailString.getSpans(0, mailString.length(), Object.class )) {
    		if (span instanceof URLSpan) {
				URLSpan urlSpan = (URLSpan)span;
				UrlClickSpan replacementSpan;

				if (urlSpan.getURL().equals(ObjectTypes.getString(R.string.AboutMoreInfoUrl))) {
					replacementSpan = new UrlClickSpan(urlSpan, moreInfoUrlPath, aboutPath);
				} else {
					replacementSpan = new UrlClickSpan(urlSpan, otherUrlPath, aboutPath);
				}

				mailString.setSpan(replacementSpan,
						mailString.getSpanStart(span), mailString.getSpanEnd(span), mailString.getSpanFlags(span));
				mailString.removeSpan(span);
    		}
    	}
    	
    	aboutText.setText(mailString);
    	aboutText.setMovementMethod(LinkMovementMethod.getInstance());

    	builder.setView(layout);
    	
    	AboutDialogListener listener = new AboutDialogListener(Droid48ReaderActivity.this);
    	builder.setPositiveButton(R.string.AboutMoreInfoText, listener);
    	builder.setNeutralButton(R.string.AboutFeedbackButtonText, listener);
    	
    	builder.create().show();
	}
	
    /**
     * Starts the emulator's main activity by explicit class name in a new task; a missing activity
     * ends in a toast.
     */
    private void launchDroid48() {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setClassName("org.ab.x48","org.ab.x48.X48");
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		setTrackingSection(trackingSection + "/LaunchDroid48");
    		startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		Toast.makeText(Droid48ReaderActivity.this,  
    				R.string.errorDialogErrorUnableToLaunchDroid48,
    				Toast.LENGTH_LONG).show();
    	}  	
    }
    
	/**
	 * From Android R on, the scoped-storage warning is shown instead. Otherwise a dialog explains
	 * that the emulator's files could not be reached, with a feedback button whose tracking paths
	 * branch off this dialog's section.
	 */
	private void showDroid48Inaccessible() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			showScopedStorageWarning();
		} else {
			String trackingSource = trackingSection + "/Droid48Inaccessible";
			setTrackingSection(trackingSource);

			AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
			builder.setTitle(ObjectTypes.getFormattedString(R.string.droid48InaccessibleTitle,
					ObjectTypes.getString(R.string.Droid48)));
			builder.setIcon(R.drawable.icon_error);

			TextView container = new TextView(Droid48ReaderActivity.this);
			container.setText(Html.fromHtml(
					ObjectTypes.getFormattedString(R.string.droid48InaccessibleMessage,
							ObjectTypes.getString(R.string.app_name),
							ObjectTypes.getString(R.string.Droid48),
							ObjectTypes.getString(R.string.MenuOpenFileNew))));
			container.setMovementMethod(LinkMovementMethod.getInstance());
			container.setPadding(3, 3, 3, 3);

			builder.setView(container);

			InaccessibleDialogListener droid48InaccessibleDialogListener = new InaccessibleDialogListener(Droid48ReaderActivity.this, trackingSource);
			builder.setPositiveButton(R.string.genericDialogButtonDismiss, droid48InaccessibleDialogListener);
			builder.setNeutralButton(R.string.droid48InaccessibleFeedbackButtonText, droid48InaccessibleDialogListener);

			builder.create().show();
		}
	}

    /**
     * The feedback paths are built from the section saved when the dialog opened, so they stay
     * correct even after trackingSection has moved on.
     */
    private class InaccessibleDialogListener implements DialogInterface.OnClickListener {
        private final Context context;
        private final String feedbackPath;

        private InaccessibleDialogListener(Context purposeContext, String droid48InaccessibleTrackingLabel) {
            context = purposeContext;
            feedbackPath = droid48InaccessibleTrackingLabel;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            	// No further action, just warning
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                sendFeedbackEmail(context, ObjectTypes.getString(R.string.droid48InaccessibleFeedbackChooserTitle),
                		ObjectTypes.getString(R.string.droid48InaccessibleFeedbackSubject),
                		ObjectTypes.getString(R.string.droid48InaccessibleFeedbackBody),
                		feedbackPath + "/Feedback", feedbackPath + "/Feedback/Failed");
                break;

            default:
                break;
            }            
        }
    }

    /**
     * Same launch pattern for the second emulator, with its own failure text.
     */
    private void launchEmu48() {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setClassName("org.emulator.forty.eight", "org.emulator.forty.eight.MainActivity");
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		setTrackingSection(trackingSection + "/LaunchEmu48");
    		startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		Toast.makeText(Droid48ReaderActivity.this,  
    				R.string.errorDialogErrorUnableToEmu48,
    				Toast.LENGTH_LONG).show();
    	}  	
    }
    

	/**
	 * Returns at once when the setting is off. onStart calls this on first start, and the settings
	 * branch calls it after the user changes the setting.
	 */
	private void showImportantNews() {
    	if (!settings.isShowImportantNews()) {
    		return;
    	}
		
    	setTrackingSection(trackingSection + "/ImportantNews");
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
    	builder.setTitle(R.string.importantNewsTitle);
    	builder.setIcon(R.drawable.icon);

    	TextView container = new TextView(Droid48ReaderActivity.this);
    	container.setText(Html.fromHtml(
    			ObjectTypes.getFormattedString(R.string.importantNewsMessage, 
    					ObjectTypes.getString(R.string.app_name),
    					ObjectTypes.getString(R.string.Droid48),
    					ObjectTypes.getString(R.string.Emu48),
    					ObjectTypes.getString(R.string.Emu48Long))));
    	container.setMovementMethod(LinkMovementMethod.getInstance());
    	container.setPadding(3, 3, 3, 3);
    	   	
    	builder.setView(container);
    	builder.setNegativeButton(R.string.genericDialogButtonDismiss, null);

    	builder.create().show();
    	
    	// Shown only once.
    	settings.setShowImportantNews(false);
	}
	
	/**
	 * Explains that no emulator data files were found and lists numbered hints. Hints that fit the
	 * situation move to the front: installing the emulator when it is missing, and the storage
	 * hint when storage is shared or absent. Mounted, read-only or shared storage gives one main
	 * hint, otherwise two. Example: emulator missing and storage removed gives 1 storage, 2
	 * install, then 3 save files, 4 unplug.
	 */
	private void showNoFilesDialog() {
		boolean droid48Installed = isDroid48Installed();
		List<String>fixes = new ArrayList<String>();
		String sdCardState = Environment.getExternalStorageState();
		String fullWarning;
		String otherFixes;
		String fixValue;
		int primaryCount = 2;
		int index = 0;
		
		fixes.add(ObjectTypes.getFormattedString(R.string.errorDialogFixSaveDroid48Files, getString(R.string.MenuDroid48Launch)));
    	
    	fixValue = ObjectTypes.getString(R.string.errorDialogFixInstallDroid48);
        if (droid48Installed) {
        	fixes.add(fixValue);
    	} else {
    		fixes.add(0, fixValue);
    	}

        switch (sdCardState) {
        // Mounted or read-only storage keeps the data hints first; shared storage moves the unplug
        // hint to the front.
        case Environment.MEDIA_MOUNTED: 
        case Environment.MEDIA_MOUNTED_READ_ONLY:
	        fixes.add(ObjectTypes.getString(R.string.errorDialogFixUnplugUsb));
        	fixes.add(ObjectTypes.getString(R.string.errorDialogFixInstallSdCard));       	
        	primaryCount = 1;
        	break;
        	
        case Environment.MEDIA_SHARED:
        	fixes.add(0, ObjectTypes.getString(R.string.errorDialogFixUnplugUsb));
        	fixes.add(ObjectTypes.getString(R.string.errorDialogFixInstallSdCard));
        	primaryCount = 1;
        	break;
        	
        default:
        	fixes.add(0, ObjectTypes.getString(R.string.errorDialogFixInstallSdCard));
        	fixes.add(ObjectTypes.getString(R.string.errorDialogFixUnplugUsb));
        	break;
        }
        
        // A single main hint is shown unnumbered and removed from the list, so index stays 0 and
        // the remaining hints are numbered from 1.
        if (primaryCount == 1) {
        	fullWarning = ObjectTypes.getString(R.string.errorDialogNoDroid48FilesMessageSingular) + "\n\n" +
        			fixes.get(0);
        	fixes.remove(0);
        } else {
	    	fullWarning = ObjectTypes.getString(R.string.errorDialogNoDroid48FilesMessagePlural);
	        for (; index < primaryCount; index++) {
	        	fullWarning += "\n\n" + String.valueOf(index + 1) + ".  " + fixes.get(index);
	        }
        }
        // The remaining fixes continue the numbering.
        otherFixes = ObjectTypes.getString(R.string.errorDialogNoDroid48FilesMessageOtherFixes);
        for (; index < fixes.size(); index++) {
        	otherFixes += "\n\n" + String.valueOf(index + 1) + ".  " + fixes.get(index);
        }
        fullWarning = fullWarning + "\n\n" + otherFixes;
        
		AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);	
		builder.setTitle(R.string.errorDialogNoDroid48FilesTitle);
	   	builder.setIcon(R.drawable.icon_error);
        
        LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.error_no_files_dialog, null);
    	TextView aboutText = (TextView) layout.findViewById(R.id.errorDialogNoDroid48FilesText);
		aboutText.setText(fullWarning);

    	builder.setView(layout);

    	// The one positive button launches the emulator when it is installed and installs it
    	// otherwise; Integer.MIN_VALUE marks the action that can't happen.
    	NoFilesDialogListener listener = new NoFilesDialogListener();
    	if (droid48Installed) {
    		listener.setButtonCodes(Integer.MIN_VALUE, DialogInterface.BUTTON_POSITIVE);
    		builder.setPositiveButton(R.string.MenuDroid48Launch, listener);
    	} else {
    		listener.setButtonCodes(DialogInterface.BUTTON_POSITIVE, Integer.MIN_VALUE);
    		builder.setPositiveButton(R.string.MenuDroid48Install, listener);
    	}
		builder.setNegativeButton(R.string.genericDialogButtonDismiss, null);
		
		builder.create().show();
		
		setTrackingSection(trackingSection + "/noDroid48Files");
		
		// Only states other than mounted or read-only are reported as storage failures.
		if (!sdCardState.equals(Environment.MEDIA_MOUNTED) &&
			!sdCardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			trackSdCardFailure(sdCardState);
		}
	}
	
	/**
	 * Starts the folder browser in mode 1 at the last used folder; its result returns under
	 * request code 2, which opens the chosen file.
	 */
	private void openFolderPicker() {
		Intent intent = new Intent(Droid48ReaderActivity.this, FileSystemActivity.class);
		intent.putExtra("com.lanroro.droid48reader.FileSystemActivity.Mode", 1);
		
		if (settings.getLastDirectory() != null) {
			intent.putExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath", settings.getLastDirectory());
		}
		startActivityForResult(intent, 2);
	}

	/**
	 * Before Android R, offers to close the app when storage is unreadable despite the granted
	 * permission. From R on, the scoped-storage warning replaces this dialog.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void showPermissionsBug() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			showScopedStorageWarning();
		} else {
			setTrackingSection(trackingSection + "/PermissionsBug");

			AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
			builder.setTitle(R.string.permissionsBugTitle);
			builder.setIcon(R.drawable.icon_error);

			TextView container = new TextView(Droid48ReaderActivity.this);
			container.setText(Html.fromHtml(
					ObjectTypes.getFormattedString(R.string.permissionsBugMessage, ObjectTypes.getString(R.string.app_name))));
			container.setMovementMethod(LinkMovementMethod.getInstance());
			container.setPadding(3, 3, 3, 3);

			builder.setView(container);
			builder.setNegativeButton(R.string.genericDialogButtonCancel, null);

			final Droid48ReaderActivity activity = this;
			builder.setPositiveButton(R.string.permissionsBugCloseApp, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pending tracker data is sent before the task is removed.
					EasyTracker.getTracker().dispatchBeforeClose(activity);
					finishAndRemoveTask();
				}
			});

			builder.create().show();
		}
	}

	/**
	 * Shows the scoped-storage warning and offers the second emulator: it launches the app when
	 * installed and opens its app store page otherwise. The button label follows the same check.
	 */
	private void showScopedStorageWarning() {
		setTrackingSection(trackingSection + "/ScopedStorage");

		AlertDialog.Builder builder = new AlertDialog.Builder(Droid48ReaderActivity.this);
		builder.setTitle(R.string.scopedStorageTitle);
		builder.setIcon(R.drawable.icon_error);

		TextView container = new TextView(Droid48ReaderActivity.this);
		container.setText(Html.fromHtml(
				ObjectTypes.getFormattedString(R.string.scopedStorageMessage,
						ObjectTypes.getString(R.string.app_name),
						ObjectTypes.getString(R.string.Droid48),
						ObjectTypes.getString(R.string.Emu48))));
		container.setMovementMethod(LinkMovementMethod.getInstance());
		container.setPadding(3, 3, 3, 3);

		builder.setView(container);
		builder.setNegativeButton(R.string.genericDialogButtonDismiss, null);

		LaunchDialogListener scopedLaunchListener = new LaunchDialogListener();
		int installButtonId;
		if (isEmu48Installed()) {
			scopedLaunchListener.setButtonCodes(Integer.MIN_VALUE, DialogInterface.BUTTON_POSITIVE);
			installButtonId = R.string.MenuEmu48Launch;
		} else {
			scopedLaunchListener.setButtonCodes(DialogInterface.BUTTON_POSITIVE, Integer.MIN_VALUE);
			installButtonId = R.string.MenuEmu48Install;
		}
		builder.setPositiveButton(installButtonId, scopedLaunchListener);

		builder.create().show();
	}

	/**
	 * Searches candidate folders for files named ram, port1, port2 and rom. The order is the
	 * emulator's own external files folder, reached through its package context; this app's
	 * external files path with the package name swapped; and .hp48 under external storage. The
	 * first folder holding ram, port1 or port2 wins, and a rom alone doesn't stop the search. The
	 * streams become a MachineMemory in currentNode and are closed right after, so its constructor
	 * must read them fully. When nothing is found, one of three explanation dialogs appears.
	 */
	private void loadEmulatorFiles() {
		InputStream gxromStream;
		
		File ramFolder;
		FileInputStream ramStream = null;
		FileInputStream port1Stream = null;
		FileInputStream port2Stream = null;
		FileInputStream romStream = null;

		List<File> folderList = new ArrayList<File>();
		
		boolean droid48Inaccessible = false;
		boolean safDamaged = false;

		// Droid48's own external files folder, if its package is visible.
		try {
			// createPackageContext throws when the package isn't installed, and a
			// SecurityException from its files folder marks the folder as unreachable.
			Context context = createPackageContext("org.ab.x48", 0);
			if (context != null) {
				try {
					ramFolder = context.getExternalFilesDir(null);
					if (ramFolder != null) {
						// Checked only once the emulator's folder is known, since unreadable
						// storage would block exactly that folder.
						safDamaged = Droid48ReaderActivity.this.needsPermissionFix();
						folderList.add(ramFolder);
					}
				} catch (SecurityException e) {
					EasyTracker.getTracker().trackEvent(trackingSection + "/Droid48GetExternalFileDir", "SecurityException", "", 0);
					droid48Inaccessible = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Droid48 is not installed.
		}

		ramFolder = getExternalFilesDir(null);

		if (ramFolder != null) {
			// The same folder layout, under Droid48's package name.
			if (ramFolder.getAbsolutePath().contains(getPackageName())) {
				String newName;

				newName = ramFolder.getAbsolutePath().replace(getPackageName(), "org.ab.x48");
				folderList.add(new File(newName));
			}
		}

		ramFolder = Environment.getExternalStorageDirectory();

		if (ramFolder != null) {
			folderList.add(new File(ramFolder, ".hp48"));
		}

		// Use the first folder holding ram or port files.
		while (folderList.size() > 0) {
			File folder = folderList.remove(0);

			try {
				ramStream = new FileInputStream(new File(folder, "ram"));
			} catch (FileNotFoundException e) {
				// Not available.
			}

			try {
				port1Stream = new FileInputStream(new File(folder, "port1"));
			} catch (FileNotFoundException e) {
				// Not available.
			}

			try {
				port2Stream = new FileInputStream(new File(folder, "port2"));
			} catch (FileNotFoundException e) {
				// Not available.
			}

			try {
				romStream = new FileInputStream(new File(folder, "rom"));
			} catch (FileNotFoundException e) {
				// Not available.
			}

			if (ramStream != null || port1Stream != null || port2Stream != null) {
				break;
			}
		}

		gxromStream = getResources().openRawResource(R.raw.gxrom_r);

		// The dialogs are tried in priority order: unreadable storage despite permission, then an
		// unreachable emulator folder, then plain absence of files. currentNode is left unchanged
		// in all three cases.
		if (ramStream == null && port1Stream == null && port2Stream == null) {
			if (safDamaged) {
				showPermissionsBug();
			} else if (droid48Inaccessible) {
				showDroid48Inaccessible();
			} else {
				showNoFilesDialog();
			}
		} else {
			currentNode = new MachineMemory(ramStream, port1Stream, port2Stream, romStream, gxromStream);
		}
		
		try {
			if (gxromStream != null) {
				gxromStream.close();
			}
			if (romStream != null) {
				romStream.close();
			}
			if (port2Stream != null) {
				port2Stream.close();
			}
			if (port1Stream != null) {
				port1Stream.close();
			}
			if (ramStream != null) {
				ramStream.close();
			}
		} catch (IOException e) {
			// Ignored.
		}
	}
	
	/**
	 * Besides returning the base class's retained object, this restores currentNode and firstStart
	 * from the RetainedState, and onStart calls it for that side effect. Returns null when nothing
	 * was retained.
	 */
	@Override
	public Object getLastNonConfigurationInstance() {
		RetainedState state;
		
		state = (RetainedState)super.getLastNonConfigurationInstance();
		if (state == null) {
			return null;
		} else {
			currentNode = state.node;
			firstStart = state.needsReload;
			
			return state.instanceState;
		}
	}
	
	/**
	 * Resumes actions after a child activity returns, by request code: 2 opens a file chosen in
	 * the folder browser, 1 writes a save chosen there, 4 writes to a created document, 3 opens a
	 * picked document, and 0 applies changed settings. Results other than RESULT_OK are ignored,
	 * except that code 4 always clears pendingSaveListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:  // Old open-file request.
			if (resultCode == RESULT_OK) {
				setTrackingSection(openFileEndPath);

				Bundle resultBundle = data.getExtras();
				String fileName = resultBundle.getString("com.lanroro.droid48reader.FileSystemActivity.FileName");
				String folderPath = resultBundle.getString("com.lanroro.droid48reader.FileSystemActivity.FolderPath");
				
				// The name is sanitized again before it is joined with the folder.
				File file = new File(folderPath, sanitizeFileName(fileName));
		
				// The old tree is released first, so a failed load leaves showNode with the empty
				// NullObject that reloadRoot set.
				this.reloadRoot(false);
				openFileFromDisk(file);
				
				showNode(currentNode, null, false);
				// The folder is remembered for the next browser start, even when opening failed.
				settings.setLastDirectory(folderPath);
			}
			break;

			
		case 1:  // Old save-file request.
			if (resultCode == RESULT_OK) {
				Bundle resultBundle = data.getExtras();
				String fileName = resultBundle.getString("com.lanroro.droid48reader.FileSystemActivity.FileName");
				String folderPath = resultBundle.getString("com.lanroro.droid48reader.FileSystemActivity.FolderPath");
				long objectId = resultBundle.getLong("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateID");
				String objectType = resultBundle.getString("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateType");
				int objectSize = resultBundle.getInt("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateSize");
				String fileFormat = resultBundle.getString("com.lanroro.droid48reader.Droid48ReaderActivity.PrivateFileFormat");
				
				DataObject node;
				File targetFile;

				boolean success = false;
				FileOutputStream stream;

				// A node that is no longer in the current tree gives null, and the save ends in
				// the failure toast.
				node = rootNode() != null ? ((ObjectDecoder)rootNode()).findObject(objectId) : null;
				targetFile = new File(folderPath, sanitizeFileName(fileName));

				if (node != null && fileFormat != null) {
					try {
						if (fileFormat.equals(ObjectTypes.getString(R.string.fileTypeHP48Binary))) {
							byte[] outputBytes = node.getBytes();
							if (outputBytes != null) {
								stream = new FileOutputStream(targetFile);
								try {
									// The saved file is zipHeader followed by the bytes, without
									// the zip wrapper used for sharing.
									stream.write(zipHeader);
									stream.write(outputBytes);
								} finally {
									stream.close();
								}
								success = true;
							}
						} else if (fileFormat.equals(ObjectTypes.getString(R.string.fileTypePNG))) {
							PixelBuffer.setDefaultColors(settings.getOffColor(), settings.getOnColor());
							// A non-graphic node makes this cast throw ClassCastException, which
							// the catch below turns into a failure.
							PixelBuffer buffer = ((GraphicObject)node).getPixelBuffer();
							if (buffer != null) {
								stream = new FileOutputStream(targetFile);
								success = buffer.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
								try {
									stream.close();
								} catch (IOException e) {
									// The result stands.
								}
							}
						}
					} catch (IOException | ClassCastException e) {
						success = false;
					}
				}

				if (!success) {
	        		Toast.makeText(Droid48ReaderActivity.this, 
	        				String.format(ObjectTypes.getString(R.string.dialogSaveFileFailure), targetFile.getAbsolutePath()),
	        				Toast.LENGTH_LONG).show();	                    		
	                				
				} else {
					setTrackingSection(saveEndPath);

					trackNodeType(objectType, fileFormat, objectSize);			
				}
				settings.setLastDirectory(folderPath);
			}
			break;
			
		case 4:  // New save-file request (document URI).
		{
			// Taken and cleared at once, so no later result can reuse the listener.
			SaveDialogListener listener = pendingSaveListener;
			pendingSaveListener = null;

			if (resultCode == RESULT_OK && listener != null) {
				long objectId = listener.getPrivateId();
				String fileFormat = listener.getFileFormat();
				Uri uri;
				DataObject node = null;
				int objectSize;
				String objectType;
				boolean success = false;

				if (rootNode() != null) {
					node = ((ObjectDecoder)rootNode()).findObject(objectId);
				}

				uri = data.getData();

				if (uri != null && node != null && fileFormat != null) {
					objectType = ObjectTypes.getString(ObjectTypes.typeOf(node).nameResId);
					objectSize = node.getLength();

					// openOutputStream can return null; then nothing is written and the failure
					// toast follows.
					try (OutputStream outStream = getContentResolver().openOutputStream(uri)) {
						if (outStream != null) {
							if (fileFormat.equals(ObjectTypes.getString(R.string.fileTypeHP48Binary))) {
								byte[] outputBytes = node.getBytes();
								if (outputBytes != null) {
									outStream.write(zipHeader);
									outStream.write(outputBytes);
									success = true;
								}
							} else if (fileFormat.equals(ObjectTypes.getString(R.string.fileTypePNG))) {
								PixelBuffer.setDefaultColors(settings.getOffColor(), settings.getOnColor());
								PixelBuffer buffer = ((GraphicObject)node).getPixelBuffer();
								if (buffer != null && buffer.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
									success = true;
								}
							}    		
							// Flush happens only when a stream was opened, and an exception thrown
							// by a write skips it; the try closes the stream either way.
							outStream.flush();
						}
					} catch (IOException | ClassCastException e) {
						// Reported below unless already written.
					}
				} else {
					// These defaults only feed tracking, and success stays false on this path.
					objectType = "UNKNOWN";
					objectSize = 0;
				}

				if (!success) {
					Toast.makeText(Droid48ReaderActivity.this,
							ObjectTypes.getString(R.string.dialogSaveFileToStorageFailure),
							Toast.LENGTH_LONG).show();
				} else {
					setTrackingSection(saveNewEndPath);
					trackNodeType(objectType, fileFormat, objectSize);
				}
			}
		}
			break;
			
			
		case 3:  // New open-file request (document URI).
			if (resultCode == RESULT_OK) {
				setTrackingSection(openFileNewEndPath);
				// Same order as the folder-browser open: release the old tree, load, then show.
				this.reloadRoot(false);
				openFileFromUri(data.getData());
				
				showNode(currentNode, null, false);
			}
			break;
			
		case 0:  // Settings.
			{
				// Old values are captured before loadPreferences, so each setting can be compared
				// and only real changes are tracked or acted on.
				boolean showAll = settings.isShowHiddenStructures();
				boolean showNews = settings.isShowImportantNews();
				boolean reportSetting = settings.isHelpMakeSoftwareBetter();
				boolean saveInvalid = settings.isCanSaveTheUnsafe();
				String graphicColorsTheme = settings.getGraphicColors();
				settings.loadPreferences();

				if (reportSetting != settings.isHelpMakeSoftwareBetter()) {
					trackSettingBoolean("SettingHelpImproveSoftware", settings.isHelpMakeSoftwareBetter()); 

					if (!settings.isHelpMakeSoftwareBetter()) {
						// Turning the setting off stops the tracker right away, after that change
						// itself has been reported.
						EasyTracker.getTracker().stopTracking();
					}
				}

				if (showAll != settings.isShowHiddenStructures()) {
					trackSettingBoolean("SettingShowHiddenStructs", settings.isShowHiddenStructures()); 
					
					if (!settings.isShowHiddenStructures()) {
						DataObject nodeToShow;
						
						// The current node may now be hidden.
						nodeToShow = nextVisibleNode(currentNode);
						// When the visible ancestor differs from the raw parent, the current level
						// sits inside a structure that is now hidden, so the view jumps to that
						// visible ancestor.
						if (nodeToShow != currentNode.getParent()) {
							showNode(nodeToShow, null, false);
						}
					} else {
						DataObject selectedItem;
						
						// Turning hidden structures on refills the grid with the extra children
						// and keeps the selected item in view.
						selectedItem = (DataObject)contentsGrid.getSelectedItem();
						showNode(currentNode, selectedItem, false);
					}
				}
				
				if (saveInvalid != settings.isCanSaveTheUnsafe()) {
					trackSettingBoolean("SettingCanSaveUnsafeData", settings.isCanSaveTheUnsafe()); 
				}

				
				if (!graphicColorsTheme.equals(settings.getGraphicColors())) {
					trackEvent("SettingGraphicColorsTheme", settings.getGraphicColors());			
				}
				
				// showImportantNews displays the dialog only if the setting is now on.
				if (showNews != settings.isShowImportantNews()) {
					showImportantNews();
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Back climbs one visible level and preselects the level just left. At the root it falls
		// through to the default behaviour, which finishes the activity.
		DataObject backNode = nextVisibleNode(currentNode);
		if (backNode != null) {
			// Show the previous level and the node we came from should
			// be preselected.
			showNode(backNode, currentNode, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ObjectTypes and settings are prepared before the base onCreate, so the static tracking
		// switch already reflects the user's choice when that method runs.
		ObjectTypes.setContext(this);
		settings = new Settings(this);
		TrackedActivity.trackingEnabled = settings.isHelpMakeSoftwareBetter();

	    super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    
	    inflater.inflate(R.menu.main_menu, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean operationHandled = true;
		Intent intent;

		// Assigning the field directly changes the event category without a page view; items that
		// call setTrackingSection then record their own page.
		trackingSection = menuTrackingPath;
		
		// Request codes here: permission 3 leads to the folder picker, document request 3 to
		// opening, permission 2 to reloading emulator files, and activity result 0 to the settings
		// comparison.
		switch (item.getItemId()) {
		case R.id.MenuOpenFileOld:
			setTrackingSection(openFileStartPath);
			// Continues in onRequestPermissionsResult.
			requestStoragePermissions(3);
			break;
			
		case R.id.MenuOpenFileNew:
			setTrackingSection(openFileNewStartPath);
			
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			
			// Continues in onActivityResult.
			startActivityForResult(intent, 3);
			break;
			
		case R.id.MenuDroid48Reload:
			setTrackingSection(reloadPath);

			// The old tree is dropped before asking, so a denied permission leaves an empty view.
			reloadRoot(false);
			// Droid48 files are loaded once the permissions are granted.
			requestStoragePermissions(2);
			break;
			
		case R.id.MenuDroid48Launch:
			if (isDroid48Installed()) {
				launchDroid48();
			} else {
				openInstallDroid48Market();
			}
			break;

		case R.id.MenuEmu48Launch:
			if (isEmu48Installed()) {
				launchEmu48();
			} else {
				openInstallEmu48Market();
			}
			break;
			
		case R.id.MenuAbout:
			showAboutDialog();
			break;
			
		case R.id.MenuSettings:
			setTrackingSection(settingsPath);
			intent = new Intent(Droid48ReaderActivity.this, MainPreferencesActivity.class);
			startActivityForResult(intent, 0);
			break;
			
		default:
			operationHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return operationHandled;
	}

	/**
	 * Menu titles follow the current state. The reload item says reload when the root's class is
	 * exactly MachineMemory, because getClass().equals excludes subclasses, and open otherwise.
	 * Each emulator item says launch or install depending on whether its package is present.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem droid48Menu;
		MenuItem droid48Launcher;
		MenuItem emu48Launcher;
		DataObject root = this.rootNode();
		
		droid48Menu = menu.findItem(R.id.MenuDroid48Reload);
		if (root != null && root.getClass().equals(MachineMemory.class)) {
			droid48Menu.setTitle(R.string.MenuDroid48Reload);
		} else {
			droid48Menu.setTitle(R.string.MenuDroid48Open);
		}
		

		droid48Launcher = menu.findItem(R.id.MenuDroid48Launch);
		if (isDroid48Installed()) {
			droid48Launcher.setTitle(R.string.MenuDroid48Launch);
		} else {
			droid48Launcher.setTitle(R.string.MenuDroid48Install);
		}
		
		emu48Launcher = menu.findItem(R.id.MenuEmu48Launch);
		if (isEmu48Installed()) {
			emu48Launcher.setTitle(R.string.MenuEmu48Launch);
		} else {
			emu48Launcher.setTitle(R.string.MenuEmu48Install);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues the action that a permission request was made for. A missing, empty or
	 * length-mismatched array, or any denied result, counts as failure and shows the no-permission
	 * dialog. pendingSaveListener is taken and cleared on every call, so a save only waits for the
	 * next result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SaveDialogListener listener = pendingSaveListener;
		pendingSaveListener = null;
		
		boolean failure = true;
		
		if (permissions != null && permissions.length > 0 &&
			grantResults != null && grantResults.length > 0 &&
			permissions.length == grantResults.length) {
			failure = false;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					failure = true;
					break;
				}
			}
		}

		if (failure) {
			showMessageDialog(ObjectTypes.getString(R.string.noPermissionTitle), 
					Html.fromHtml(ObjectTypes.getFormattedString(R.string.noPermissionMessage, 
							ObjectTypes.getString(R.string.Droid48),
							ObjectTypes.getString(R.string.app_name))));
		} else {
			switch (requestCode) {
			// Codes 1 and 2 both reload emulator files and show the new tree.
			case 1:
			case 2:  // Reload Droid48 files.
				loadEmulatorFiles();
				showNode(currentNode, null, false);
				break;
										
			case 3:  // Old open-file request.
				// Even with the permission granted, unreadable storage leads to the
				// storage-problem dialog instead of the picker.
				if (needsPermissionFix()) {
					showPermissionsBug();
				} else {
					openFolderPicker();
				}
				break;
				
			case 4:  // Old save-file request.
				if (listener != null) {
					if (needsPermissionFix()) {
						showPermissionsBug();
					} else {
						listener.pickSaveFolder();
					}
				}
				break;
			}
		}
	}

	/**
	 * Wraps the current node with the base state, so a configuration change keeps the loaded tree
	 * without reloading it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new RetainedState(currentNode, super.onRetainNonConfigurationInstance());
	}

	/**
	 * Rebuilds the whole screen on each start. It restores retained state, sends device and
	 * setting details to the tracker on first start, then inflates the layout, wires the path
	 * spinner and grid, and shows currentNode. A missing node is replaced by an empty NullObject,
	 * so showNode always has one.
	 */
	@Override
	protected void onStart() {
		Time timeStamp;
		DeviceInfo device;
		String buildString;

		super.onStart();
		
		// Restores the shown node and the first-start flag
		// after a configuration change.
		getLastNonConfigurationInstance();

		timeStamp = new Time();
		timeStamp.setToNow();
		startMillis = timeStamp.toMillis(true);
		
		orientationName = orientationName(this);
		
			
		if (firstStart) {
			trackingSection = launchTrackingPath;

			device = new DeviceInfo(this);
			
			buildString = describeInputDevice(device);
			// Custom variables 1 to 3 hold the input-device label, the VM limit in MiB (bytes
			// divided by 1,048,576) and the packed hardware string.
			EasyTracker.getTracker().setCustomVar(1, "InputSources", buildString, 3);

			EasyTracker.getTracker().setCustomVar(2, "MaxVmSizeMB", Long.toString(device.getMaxMemory() / 1048576), 3);
			
			EasyTracker.getTracker().setCustomVar(3, "HW", hardwareInfoString(device), 3);

			trackSettingBoolean("SettingShowHiddenStructs", settings.isShowHiddenStructures());
			
			trackSettingBoolean("SettingCanSaveUnsafeData", settings.isCanSaveTheUnsafe());

			trackSettingBoolean("SettingHelpImproveSoftware", settings.isHelpMakeSoftwareBetter());
			
			trackEvent("SettingGraphicColorsTheme", settings.getGraphicColors());
		}


		setContentView(R.layout.memory_browser);
		memoryPathSpinner = (Spinner)findViewById(R.id.MemoryPath);
		
		memoryPathAdapter = new ArrayAdapter<String>(Droid48ReaderActivity.this, android.R.layout.simple_spinner_item);
		memoryPathAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		memoryPathSpinner.setAdapter(memoryPathAdapter);
		
		PathSelectionListener pathListener = new PathSelectionListener();
		memoryPathSpinner.setOnItemSelectedListener(pathListener);
		// Reset because the fresh spinner has no earlier selection left to suppress.
		suppressPathSelection = false;
		
		ItemListener itemListener = new ItemListener();
		
		contentsGrid = (GridView)findViewById(R.id.MemoryContentsGridView);
		contentsGrid.setOnItemClickListener(itemListener);
		contentsGrid.setOnItemLongClickListener(itemListener);
		contentsGrid.setNumColumns(columnCount());
		
		contentsAdapter = new MemoryAdapter(Droid48ReaderActivity.this);
		contentsGrid.setAdapter(contentsAdapter);

	    if (currentNode == null) {
	    	reloadRoot(false);
	    }

		showNode(currentNode, null, false);
				
		if (firstStart) {
			trackingSection = startTrackingPath;
			
			// The news dialog appears only on first start, and only while its setting is on.
			showImportantNews();
		    
		    firstStart = false;
		}
	}

	/**
	 * Reports how long the screen stayed in the orientation seen at onStart, in whole seconds. If
	 * the clock stepped backwards the span would be negative, so it is logged and counted as 0.
	 * Example: 95,400 ms gives 95.
	 */
	@Override
	protected void onStop() {
		long orientationDelay;
		Time timeStamp;
		
		timeStamp = new Time();
		timeStamp.setToNow();
		
		orientationDelay = timeStamp.toMillis(true) - startMillis;
		if (orientationDelay < 0) {
			AppLog.error("Droid48ReaderActivity", "timeTicks was negative (%d)", orientationDelay);

			orientationDelay = 0;
		}
		orientationDelay /= 1000;
		
		EasyTracker.getTracker().trackEvent(stopTrackingPath, "ScreenOrientation", orientationName, (int)orientationDelay);
		
		super.onStop();
	}

}
