package com.lanroro.droid48reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileSystemActivity extends TrackedActivity
{
	// relating to the mode of operation (1 is open, 2 is save)
	private int mode =						0; // 0 is not possible (see validation in onStart())
	
	// relating to the result
	private String fileName =				null;
	private File currentDirectory =			null;
	
	// relating to the UI
	private FileEntryAdapter entryAdapter =	null;
	private Hashtable<IconKey, BitmapDrawable> iconCache =		null;
	private EditText newFolderInput =		null;
	private EditText renameInput =			null;
	/**
	 * Back history: each folder left through openEntry() is pushed here and popped by
	 * onBackPressed().
	 */
	private Stack<File> directoryStack =	null;
	private GridView fileGrid =				null;
	
	// colors 
	private final float grayscaleMatrix[] = {							    		    
											0.2f, 0.2f, 0.2f, 0, 0,
					                          0.2f, 0.2f, 0.2f, 0, 0,
					                          0.2f, 0.2f, 0.2f, 0, 0,
					                          0, 0, 0, 1, 0
										    };												// manually calculated colors
	private final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayscaleMatrix);
	
	// Analytics
 	private static final String pathPrefix = 				"/" + FileSystemActivity.class.getSimpleName();
   	private static final String shortClickPath =			pathPrefix + "/shortClick";
  	private static final String longClickPath = 			pathPrefix + "/longClick";	
   	private static final String menuPath = 					pathPrefix + "/Menu";	
   	private static final String startPath = 				pathPrefix + "/onStart";	
	private static final String stopPath = 					pathPrefix + "/onStop";	
 	/**
 	 * Prefix for trackPage() paths; click and menu handlers reset it, so later pages nest under
 	 * the last action, as in ".../longClick/Info".
 	 */
 	private String currentPath =							"";											// Path to be used with Analytics
 	private long startTimeMillis =							0;
	private String orientationName =							"";
 	

	// Icon-related methods =====================================================================================================================================================
	/**
	 * Returns the resource ID of the icon for the specified type.
	 * PRE: true
	 * POST: FCTVAL == resID of the icon for the specified type
	 * 
	 * @param type			Type of file being iconed
	 * @return				Resource ID
	 */
	private int iconResourceFor(final FileType type)
		{
		switch (type)
			{
			case DIRECTORY:
				return R.drawable.icon_folder_generic;
				
			case DIRECTORY_PARENT:
				return R.drawable.icon_folder_generic_parent;
				
			case FILE_GENERIC:
				return R.drawable.icon_file_generic;
				
			case FILE_ZIP:
				return R.drawable.icon_file_zip;
				
			case FILE_HP48: // fall-through
			case FILE_EMU48:
				return R.drawable.icon_file;
				
			default:
				// UNKNOWN, and any type without its own icon, uses the external icon.
				return R.drawable.icon_external;
			}
		}
	// =====================================================================================================================================================
	
	/**
	 * Formats a file size, given in bytes, using the appropriate suffix (like "KB", "MB", "GB", etc.).
	 * PRE: size >= 0
	 * POST: FCTVAL == string of the size suffixed with the appropriate unit (like MB) and rounded down
	 * 
	 * @param size			Size of the file in bytes
	 * @return				String with the file size nicely formatted
	 */
	private String formatSize(long size)
		{
		// The loop stops at the last unit, so the result never goes past "EB".
		final String units[] = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
		int divisor = 0;
		
		// A value moves to the next unit only from 10 units up, keeping at least two digits: 10239
		// gives "10239 B", 10240 gives "10 KB" and 5,000,000 gives "4882 KB". Division truncates.
		while (divisor < units.length - 1 && size >= 10 * 1024)
			{
			size /= 1024;
			divisor += 1;
			}
		return String.format("%d %s", size, units[divisor]);
		}


	/**
	 * Retrieves the state retained by the previous instance of the Activity.
	 * PRE: normal state before pause/destruction
	 * POST: file name, folder and folder history are restored if a state was retained
	 * 
	 * @return				State of the super class retained by the old instance
	 */
	@Override
	public Object getLastNonConfigurationInstance()
		{
		// Besides returning the superclass state, this call restores fileName, currentDirectory
		// and directoryStack from the previous instance. onStart() calls it before reading the
		// intent, so retained values win over the intent extras.
		RetainedState rs = (RetainedState)super.getLastNonConfigurationInstance();
		if (rs == null)
			{
			return null;
			}
		fileName = rs.fileName;
		currentDirectory = rs.folder;
		directoryStack = rs.directoryStack;
		return rs.superState;
		}
	

	/**
	 * Handles when the user presses the back button.
	 * PRE: none
	 * POST: file browser will navigate back one level of the directory or exit if there are no levels to go back
	 */
	@Override
	public void onBackPressed()
		{
		// Each pop undoes one openEntry() on a folder; the activity is only cancelled once the
		// history is empty.
		if (!directoryStack.empty())
			{
			currentDirectory = directoryStack.pop();
			refreshListing();
			}
		else
			{
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
			}
		}


	@Override
	protected void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		}


	/**
	 * Initializes the menu
	 * PRE: none
	 * POST: menu is inflated
	 * 
	 * @param menu			Menu to use
	 * @return				true if the menu was created
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_system_menu, menu);	
		return super.onCreateOptionsMenu(menu);
		}
	
	
	/**
	 * Called during final destruction.
	 * PRE: old Activity is dying
	 * POST: none
	 */
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		}
	

	/**
	 * Handles the user's selections from the menu of the Activity.
	 * PRE: user selects a menu item
	 * POST: the menu item's purpose is carried out
	 * 
	 * @param item			Item in the menu chosen
	 * @return				true if the item was handled by this method, false otherwise so it can be passed to another handler
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
		{
		currentPath = menuPath;
		switch (item.getItemId())
			{
			case R.id.FileSystemMenuGoToDefault:
				com.google.android.apps.analytics.easytracking.EasyTracker.getTracker().trackEvent(currentPath, "GoToDefault", "NoDetection", 0);
				// Goes through openEntry(), so the folder shown before is pushed and Back returns
				// to it.
				openEntry(new FileEntry(Environment.getExternalStorageDirectory(), null, FileType.DIRECTORY));
				return true;
				
			case R.id.FileSystemMenuInfo:
				showInfoDialog(new FileEntry(currentDirectory, null, FileType.DIRECTORY));
				return true;
				
			case R.id.FileSystemMenuNewFolder:
				showNewFolderDialog();
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		}
	
	
	/**
	 * Sets the menu options to the current state of the folder.
	 * PRE: none
	 * POST: menu options set
	 * 
	 * @param menu			Menu to modify
	 * @return				true if the menu can be displayed, false otherwise
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
		{
		// New folder is enabled only in save mode with a writable folder; open mode keeps the
		// inflated state.
		if (mode == 2)
			{
			final MenuItem item;
			
			item = menu.findItem(R.id.FileSystemMenuNewFolder);
			item.setEnabled(currentDirectory.canWrite());
			}
		return super.onPrepareOptionsMenu(menu);
		}
	
	
	/**
	 * Creates the external state of this activity for future reattachment.
	 * PRE: normal state before attachment/creation
	 * POST: new instance of the Activity
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
		{
		// Keeps the name, folder and back history across a configuration change;
		// getLastNonConfigurationInstance() unpacks them again.
		return new RetainedState(fileName, currentDirectory, directoryStack, super.onRetainNonConfigurationInstance());
		}
	
	
	/**
	 * Performs various checks while the activity is visible.
	 * PRE: Activity is visible
	 * POST: listing of files is named and updated correctly if needed
	 */
	@Override
	protected void onStart()
		{
		super.onStart();
		
		// Analytics
		getLastNonConfigurationInstance();						// restore retained data
		Time startTime = new Time();
		startTime.setToNow();
		startTimeMillis = startTime.toMillis(true);
		orientationName = Droid48ReaderActivity.orientationName(this);	// store orientation
		currentPath = startPath;
		
		// get the current configuration and see if we have a reason to continue
		final Intent i =				this.getIntent();
		// mode is assigned inside this condition and only when the Mode extra exists. Mode 2 also
		// needs a FileName extra and mode 1 needs nothing more; any other case, including a
		// missing extra that leaves mode at 0, cancels the activity.
		if (!(i.hasExtra("com.lanroro.droid48reader.FileSystemActivity.Mode") &&
			((mode = i.getIntExtra("com.lanroro.droid48reader.FileSystemActivity.Mode", 0)) == 2 && i.hasExtra("com.lanroro.droid48reader.FileSystemActivity.FileName") ||
			 mode == 1)))
			{
			// abort, nothing to do here...
			setResult(RESULT_CANCELED);
			finish();
			return;
			}
		
		// Check the information we are currently using
		if (fileName == null)
			{
			fileName = i.getStringExtra("com.lanroro.droid48reader.FileSystemActivity.FileName");
			if (fileName == null)
				{
				fileName = "";			// kill the null string
				}
			}
		if (currentDirectory == null && i.hasExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath"))
			{
			currentDirectory = new File(i.getStringExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath"));
			// A requested folder is accepted only if it is a directory whose path starts with the
			// external storage path; otherwise the storage root is used.
			if (!(currentDirectory.isDirectory() && currentDirectory.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())))
				{
				currentDirectory = null;		// bad directory
				}
			}
		if (currentDirectory == null)
			{
			currentDirectory = Environment.getExternalStorageDirectory();	// the best default
			}
		if (directoryStack == null)
			{
			directoryStack = new Stack<File>();
			}
		
		// Set interface to match our current state
		this.setContentView(R.layout.file_system_browser);
		
		Button button = (Button)findViewById(R.id.fileSystemButton1);
		// Set in both modes; open mode hides the button below, so the listener is only reached in
		// save mode.
		button.setOnClickListener(new SaveButtonListener(this));		// the button is hidden in open mode
		
		final ItemClickListener listener = new ItemClickListener(this);
		fileGrid = (GridView)findViewById(R.id.fileSystemList);
		fileGrid.setOnItemClickListener(listener);
		fileGrid.setOnItemLongClickListener(listener);
		fileGrid.setNumColumns(computeColumnCount());
		
		// Update elements depending on state
		EditText editField = (EditText)findViewById(R.id.fileSystemFileName);
		// The flag is ORed in so the layout's other input type flags are kept.
		editField.setInputType(editField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editField.addTextChangedListener(new FileNameWatcher(true));

		switch (mode)
			{
			case 1: // open
				editField.setVisibility(View.GONE);			// hide the field because we won't use it
				button.setVisibility(View.GONE);			// hide the button because we have no function
				break;
				
			case 2: // save
				button.setText(R.string.fileSystemButtonSave);
				setFileName(fileName);						// initialize the text field with the default file name
				break;
			}
		
		// Prepare the file chooser manually, as we have a non-standard file chooser
		entryAdapter = new FileEntryAdapter(this);
		fileGrid.setAdapter(entryAdapter);
		loadIcons();
		
		// Keep the keyboard hidden at the start
		WindowManager.LayoutParams winParams = this.getWindow().getAttributes();
		// Added to the existing flags so the keyboard stays hidden even though the name field is
		// present in save mode.
		winParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		this.getWindow().setAttributes(winParams);
		
		// populate the adapter on the local copy of the file system
		refreshListing();
		}
	
	
	/**
	 * Reports the time spent in this activity.
	 * PRE: Activity is hidden or closing
	 * POST: time spent is tracked
	 */
	@Override
	protected void onStop()
		{
		Time endTime = new Time();
		endTime.setToNow();
		// A negative duration, for example after the clock was set back, is logged and counted as
		// 0.
		long timeTicks = endTime.toMillis(true) - startTimeMillis;
		if (timeTicks < 0)
			{
			AppLog.error("FileSystemActivity", "timeTicks was negative (%d)", timeTicks);
			timeTicks = 0;
			}
		// Reported in whole seconds, truncated: 90,500 ms is sent as 90.
		timeTicks /= 1000;
		com.google.android.apps.analytics.easytracking.EasyTracker.getTracker().trackEvent(stopPath, "ScreenOrientation", orientationName, (int)timeTicks);		// time in terms of seconds is used
		
		super.onStop();
		}

	
	/**
	 * Tracks when a page is opened by this Activity in Analytics.
	 * PRE: the page is about to be opened
	 * POST: page is tracked, even if opening it fails in the future
	 * 
	 * @param newPath		Path to open
	 */
	private void trackPage(final String newPath)
		{
		currentPath = newPath;
		com.google.android.apps.analytics.easytracking.EasyTracker.getTracker().trackPageView(newPath);
		}

	
	// Dialog helper methods ======================================================================================================================
	/**
	 * Shows a dialog asking for the name of a folder that is to be created.
	 * PRE: user attempts to create a new folder
	 * POST: folder name dialog is presented, ready for the user to enter a name
	 */
	private void showNewFolderDialog()
		{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fileSystemNewFolderTitle);
		builder.setIcon(R.drawable.icon_folder_generic);
		
		// add the text entry box with some validation
		newFolderInput = new EditText(this);
		newFolderInput.setHint(R.string.fileSystemNewFolderHint);
		newFolderInput.setInputType(newFolderInput.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		final FileNameWatcher watcher = new FileNameWatcher(false);
		newFolderInput.addTextChangedListener(watcher);
		builder.setView(newFolderInput);
		
		// buttons
		builder.setPositiveButton(R.string.genericDialogButtonOk, new NewFolderListener(this));
		
		final AlertDialog renameDialog = builder.create();
		renameDialog.show();
		// getButton() only returns the button after show(), so the dialog must be shown before the
		// watcher can lock it.
		watcher.setConfirmButton(renameDialog.getButton(AlertDialog.BUTTON_POSITIVE));		// the watcher will lock this button if the user types no name
		// Setting empty text runs afterTextChanged, which disables OK until a name is typed.
		newFolderInput.setText("");													// trigger the watcher so the button is locked at the start
		}
	
	
	/**
	 * Shows a dialog that provides detailed information about a file.
	 * PRE: user requests folder information or long presses a file entry
	 * POST: information dialog is presented about the specified file
	 * 
	 * @param data			Entry to show info on
	 */
	@SuppressWarnings("deprecation")
	private void showInfoDialog(final FileEntry data)
		{
		final String oldPath = currentPath;
		final String newPath = oldPath + "/Info";
		// currentPath becomes the ".../Info" path, and the clipboard event below is nested under
		// it.
		trackPage(newPath);
		
		// A ".." entry is shown as a normal folder, so the dialog shows the parent's real name and
		// folder icon, not "..".
		final FileEntry deref = (data.type == FileType.DIRECTORY_PARENT ? 
								new FileEntry(data.file, null, FileType.DIRECTORY) : 		// convert separators into real folders
								data);
		
		final AlertDialog.Builder oDialogBuilder = new AlertDialog.Builder(this);
		oDialogBuilder.setTitle(R.string.fileInfoTitle);
		oDialogBuilder.setIcon(deref.iconResId);

		final String canRead =	deref.file.canRead() ? ObjectTypes.getString(R.string.fileInfoYes) :  ObjectTypes.getString(R.string.fileInfoNo);
		final String canWrite = deref.file.canWrite() ? ObjectTypes.getString(R.string.fileInfoYes) : ObjectTypes.getString(R.string.fileInfoNo);
		final String canExecute = deref.file.canExecute() ? ObjectTypes.getString(R.string.fileInfoYes) : ObjectTypes.getString(R.string.fileInfoNo);
			
		// show a view with the text
		final LayoutInflater factory = getLayoutInflater();
		final View treeView = factory.inflate(R.layout.file_info_dialog, null);
		
		final TextView text = (TextView)treeView.findViewById(R.id.fileInfoDialogText);
		final long fileSize = deref.file.length();
		text.setText(Html.fromHtml(ObjectTypes.getFormattedString(R.string.fileInfoText, deref.displayName, deref.file.getAbsolutePath(), typeLabel(deref.type), canRead, canWrite, canExecute, formatSize(fileSize), formatDate(deref.file.lastModified()))));
		text.setClickable(true);
		// The file size is reported as the event value and capped at Integer.MAX_VALUE, so a 3 GB
		// file reports 2147483647.
		text.setOnClickListener(new ClipboardCopyListener(this, typeLabel(deref.type), (int)Math.min(fileSize, Integer.MAX_VALUE), newPath));
		
		oDialogBuilder.setView(treeView);
		oDialogBuilder.setPositiveButton(R.string.genericDialogButtonDismiss, null);
		
		oDialogBuilder.create().show();	// clean-up is handled by the dialog
		}
	// ======================================================================================================================
	
	
	/**
	 * Formats a date and time using the android default format.
	 * PRE: none
	 * POST: date and time will be formatted according to the user's preferences
	 * 
	 * @param date			Date
	 * @return				Nicely formatted date-time
	 */
	private String formatDate(final long date)
		{
		return DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
		}
	
	
	/**
	 * Formats the type of a specified file. This is a short and user-friendly string explaining what the file is.
	 * PRE: none
	 * POST: FCTVAL == string describing the file's type
	 * 
	 * @param type			Type of entry to describe
	 * @return				Description of a file explaining its type
	 */
	private String typeLabel(final FileType type)
		{
		int rID;
		switch (type)
			{
			case FILE_GENERIC:
				rID = R.string.fileTypeGenericFile;
				break;
				
			case FILE_EMU48:
				rID = R.string.fileTypeEmu48File;
				break;
				
			case FILE_HP48:
				rID = R.string.fileTypeHP48File;
				break;
				
			case FILE_ZIP:
				rID = R.string.fileTypeZipFile;
				break;
				
			case DIRECTORY:
				rID = R.string.fileTypeDirectory;
				break;
				
			case DIRECTORY_PARENT:
				rID = R.string.fileTypeDirectoryParent;
				break;
				
			default:
				rID = R.string.fileTypeUnknown;
				break;
			}
		
		return ObjectTypes.getString(rID);
		}
	
	
	// Confirmation methods ===========================================================================
	/**
	 * Asks the user if they really want to delete the specified file. This is a modal dialog.
	 * PRE: user selects file to be deleted and must confirm they want it to be removed
	 * POST: dialog is opened asking user if they want to delete the specified file
	 * 
	 * @param data			File to apply the delete operation to.
	 */
	private void confirmDelete(final FileEntry data)
		{
		// This is an object identity test, so only the very File object held in currentDirectory
		// is refused.
		if (data.file == currentDirectory)
			{
			// we clicked on the current dir which can't be deleted
			return;
			}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fileSystemDeleteTitle);
		builder.setIcon(data.iconResId);

		final TextView view = new TextView(this);
		view.setText(ObjectTypes.getFormattedString(R.string.fileSystemDeleteMessage, data.displayName));

		builder.setView(view);
		
		final DeleteListener listener = new DeleteListener(this, data);
		builder.setPositiveButton(R.string.genericDialogButtonOk, listener);
		builder.setNegativeButton(R.string.genericDialogButtonCancel, listener);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		}


	/**
	 * Asks the user if they really want to unzip the specified file. This is a modal dialog.
	 * PRE: user selects file to be unzipped and must confirm they want it to be unzipped
	 * POST: dialog is opened asking user if they want to unzip the specified file
	 * 
	 * @param data			File to apply the unzip operation to.
	 */
	private void confirmUnzip(final FileEntry data)
		{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fileSystemUnzipTitle);
		builder.setIcon(R.drawable.icon_file_zip);
		
		final TextView view = new TextView(this);
		view.setText(ObjectTypes.getFormattedString(R.string.fileSystemUnzipMessage, data.displayName));

		builder.setView(view);
		
		final UnzipListener listener = new UnzipListener(this, data);
		builder.setPositiveButton(R.string.genericDialogButtonOk, listener);
		builder.setNegativeButton(R.string.genericDialogButtonCancel, listener);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		}
	// ===========================================================================
	
	
	/**
	 * Sets the filename text to the specified filename.
	 * PRE: true
	 * POST: file name is set, and EditText is updated
	 * 
	 * @param newName		New name to use
	 */
	private void setFileName(final String newName)
		{
		// null becomes "" so later equals("") checks never see null.
		final String baseName = (newName == null ? "" : newName);	// no null strings allowed
		this.fileName = baseName;
		
		// update interface
		final EditText editField = ((EditText)findViewById(R.id.fileSystemFileName));
		editField.setText(baseName);
		}

	
	/**
	 * Returns true if this file is an HP48 backup file.
	 * If any IOErrors happen, then it is assumed to be false.
	 * PRE: File is not a folder (validation precondition)
	 * POST: true if the file is an HP48 backup file, false otherwise
	 * 
	 * @param file			File to test for being an hp48 file
	 * @return				true if an HP48 file, false otherwise
	 */
	private boolean isHp48File(final File file)
		{
		boolean result = false;
		// Folders and unreadable files are never opened and count as false.
		if (file.isFile() && file.canRead())
			{
			FileInputStream fin =	null;
			try
				{
				fin = new FileInputStream(file);
				int available =		fin.available();
				// Files shorter than the header are rejected without reading. A single read() must
				// fill the whole buffer, or the file is treated as not HP48.
				if (available >= Droid48ReaderActivity.binaryMagic.length)
					{
					// read the first x bytes
					final byte data[] = new byte[Droid48ReaderActivity.binaryMagic.length];
					if (fin.read(data) == data.length)
						{
						result = Arrays.equals(data, Droid48ReaderActivity.binaryMagic);
						}
					}
				}
			catch (final IOException e)
				{
				result = false;				// assume the worst
				}
			finally
				{
				if (fin != null)
					{
					try
						{
						fin.close();		// no need to continue the stream
						}
					catch (IOException e)
						{
						// do nothing, error can be ignored
						}
					}
				}
			}
		return result;
		}

	
	/**
	 * Returns true if this file is an Emu48 backup file.
	 * If any IOErrors happen, then it is assumed to be false.
	 * PRE: File is not a folder (validation precondition)
	 * POST: true if the file is an Emu48 backup file, false otherwise
	 * 
	 * @param file			File to test for being an Emu48 file
	 * @return				true if an Emu48 file, false otherwise
	 */
	private boolean isEmu48File(final File file)
		{
		boolean result = false;
		if (file.isFile() && file.canRead())
			{
			FileInputStream fin =	null;
			try
				{
				fin = new FileInputStream(file);
				// Any IOException while opening or parsing counts as not an Emu48 file.
				result = Emu48FileParser.isEmu48File(fin);
				}
			catch (final IOException e)
				{
				result = false;				// assume the worst
				}
			finally
				{
				if (fin != null)
					{
					try
						{
						fin.close();		// no need to continue the stream
						}
					catch (IOException e)
						{
						// do nothing, error can be ignored
						}
					}
				}
			}
		return result;
		}

	
	/**
	 * Displays a warning on the file name if needed.
	 * PRE: true
	 * POST: an overwrite warning is posted if the file already exists
	 * 
	 * @param newName		Value to validate
	 */
	private void validateFileName(final String newName)
		{
		if (mode == 2)
			{
			final File verify = new File(currentDirectory, Droid48ReaderActivity.sanitizeFileName(newName));
			// An empty name or one that does not exist yet gives no warning. An existing file or
			// folder only shows a warning and does not block saving.
			final String error = 
					(newName == null || newName.equals("") || !verify.exists() ? 
							null :
							ObjectTypes.getString(verify.isDirectory() ? R.string.fileSystemOverwriteDirectoryWarning : R.string.fileSystemOverwriteFileWarning));
			
			// update interface
			final EditText editField = ((EditText)findViewById(R.id.fileSystemFileName));
			editField.setError(error);
			}
		}
	
	
	/**
	 * Returns true if this file can be accessed in the current mode.
	 * PRE: true
	 * POST: true if this file can be accessed, false otherwise
	 * 
	 * @param file			File to test
	 * @return				true if this file can be accessed, false otherwise
	 */
	private boolean canAccess(final File file)
		{
		// Mode 0 makes every entry inaccessible, so all icons would be grayed.
		switch (mode)
			{
			case 1: // open
				return file.canRead();

			case 2: // save
				return file.canWrite();

			default:
				return false; // closed always
			}
		}
	
	
	/**
	 * Computes the number of columns needed to show
	 * PRE: none
	 * POST: FCTVAL == number of columns that would be used in the GridView
	 * 
	 * @return				Number of columns to make the GridView.
	 */
	private int computeColumnCount()
		{
		final Configuration config = getResources().getConfiguration();
		final int columnWidth = 260;
		// Each column gets at least 260 dp: 320 dp gives 1 column, 600 dp gives 2, and anything
		// under 260 dp would give 0, so it is raised to 1.
		final int columns = config.screenWidthDp / columnWidth;
		if (columns == 0)
			{
			return 1;
			}
		return columns;
		}
	
	
	/**
	 * Opens the given file because the user chose it.
	 * PRE: item was chosen by user
	 * POST: file is opened by the Activity
	 * 
	 * @param entry			File to open
	 */
	private void openEntry(final FileEntry entry)
		{
		if (entry.file.isDirectory())
			{
			// The folder being left is pushed so Back returns to it. This holds for "..", so going
			// up and then pressing Back goes down again.
			directoryStack.push(currentDirectory);
			currentDirectory = entry.file;
			refreshListing();
			}
		else if (entry.file.isFile())
			{
			// the mode will determine whether we can open or save to it
			switch (mode)
				{
				case 1: // open
					// Unreadable files only show a toast; readable zip files ask to unzip instead
					// of returning a result.
					if (canAccess(entry.file))
						{
						if (entry.type == FileType.FILE_ZIP)
							{
							confirmUnzip(entry);	// opening a zip file is the same as unzipping it
							}
						else
							{
							final String newFileName = entry.file.getName();
							if (!newFileName.equals(""))
								{
								fileName = newFileName;
								finishWithResult();
								}
							}
						}
					else
						{
						Toast.makeText(this, R.string.fileSystemUnopenableFile, Toast.LENGTH_LONG).show();
						}
					break;
					
				case 2: // save
					// In save mode, choosing a writable file only copies its name into the field;
					// saving still needs the Save button.
					if (canAccess(entry.file))
						{
						setFileName(entry.file.getName());
						}
					else
						{
						Toast.makeText(this, R.string.fileSystemUnsavableFile, Toast.LENGTH_LONG).show();
						}
					break;
				}
			}
		}
	
	
	/**
	 * Loads all of the needed icons into the iconCache Hashtable.
	 * PRE: none
	 * POST: iconCache is populated with all of the various icons and color schemes
	 */
	private void loadIcons()
		{
		iconCache = 				new Hashtable<IconKey, BitmapDrawable>();
		final boolean enable[] =	{true, false};
		final DisplayMetrics dm =	new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Target density is the scaled density times 160, so a scaled density of 1.5 gives 240.
		final int iconDensity =		(int)(1.0 * dm.scaledDensity * DisplayMetrics.DENSITY_MEDIUM);
		
		// Builds an enabled and a disabled drawable for every type. Types that share an icon, such
		// as FILE_HP48 and FILE_EMU48, map to the same key, so the later put simply replaces an
		// equal entry.
		for (final FileType type : FileType.values())
			{
			for (final boolean enabled : enable)
				{
				final int iconRes =				iconResourceFor(type);
				final BitmapDrawable orig =		(BitmapDrawable)getResources().getDrawable(iconRes);
				final Bitmap origBitmap =		orig.getBitmap();
				// Each cache entry wraps its own mutable ARGB_8888 copy, so the filter and alpha
				// on the disabled variant stay off the enabled one and off the shared resource
				// drawable.
				final Bitmap iconBitmap =		origBitmap.copy(Bitmap.Config.ARGB_8888, true);
				BitmapDrawable iconDrawable =	new BitmapDrawable(getResources(), iconBitmap);
				iconDrawable.setTargetDensity(iconDensity);
				
				// if disabled, make it gray
				if (!enabled)
					{
					iconDrawable.setColorFilter(grayFilter);
					iconDrawable.setAlpha(128);										// 1/2 alpha for grayscale
					}
				final IconKey key =		new IconKey(iconRes, enabled);
				iconCache.put(key, iconDrawable);
				}
			}
		}


	/**
	 * Shows a dialog explaining what to rename the file to.
	 * PRE: user attempts to rename a directory/file
	 * POST: rename dialog is presented, requested name is saved when the user accepts the dialog
	 * 
	 * @param entry			Entry to be renamed
	 */
	private void showRenameDialog(final FileEntry entry)
		{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fileSystemRenameTitle);
		builder.setIcon(entry.iconResId);
		
		// add the text entry box with some validation
		renameInput = new EditText(this);
		renameInput.setHint(R.string.fileSystemRenameHint);
		renameInput.setInputType(renameInput.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		final FileNameWatcher watcher = new FileNameWatcher(false);
		renameInput.addTextChangedListener(watcher);
		builder.setView(renameInput);
		
		// buttons
		builder.setPositiveButton(R.string.genericDialogButtonOk, new RenameListener(this, entry));
		
		final AlertDialog renameDialog = builder.create();
		renameDialog.show();
		watcher.setConfirmButton(renameDialog.getButton(AlertDialog.BUTTON_POSITIVE));		// the watcher will lock this button if the user types no name
		// Pre-filling the current name runs the watcher, which enables OK and highlights any
		// invalid characters in the old name.
		renameInput.setText(entry.file.getName());
		}
	
	
	/**
	 * Sets the Result values and closes the activity.
	 * PRE: fileName and currentDirectory are set to the desired values
	 * POST: activity is closed and the user selections are sent back to the caller Activity
	 */
	private void finishWithResult()
		{
		// The launching intent is reused, so its other extras, such as the mode, come back to the
		// caller along with the overwritten FileName and FolderPath.
		final Intent selectedData = getIntent();
		selectedData.putExtra("com.lanroro.droid48reader.FileSystemActivity.FileName", fileName);
		selectedData.putExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath", currentDirectory.getAbsolutePath());
		setResult(RESULT_OK, selectedData);
		finish();
		}
	
	
	/**
	 * Enables the save button only when it is needed.
	 * PRE: true
	 * POST: save button is enabled only if the folder is writable and a file name is set
	 */
	private void updateSaveButton()
		{
		if (mode == 2)
			{
			// save the file to a folder with something in the name, and we'll do it (writable)
			final boolean enabled = (currentDirectory.canWrite() && !fileName.equals(""));
			
			// update the button
			final View saveButton = findViewById(R.id.fileSystemButton1);
			saveButton.setEnabled(enabled);
			}
		}

	
	/**
	 * Refresh the files in the file list box, enabling and disabling them as needed
	 * PRE: directory is switched or user refreshes the directory while in it
	 * POST: local refresh is made to refresh the file list
	 */
	private void refreshListing()
		{
		// Stops clear(), add() and sort() from each redrawing the grid. notifyDataSetChanged() at
		// the end sets the flag back to true, which is why it is switched off again on every
		// refresh.
		entryAdapter.setNotifyOnChange(false);									// performance...
		entryAdapter.clear();
		updateSaveButton();
		
		// add a parent dir unless we are at the top or at the SD card root
		if (currentDirectory.getParentFile() != null && currentDirectory.getAbsolutePath().compareTo(Environment.getExternalStorageDirectory().getAbsolutePath()) != 0)
			{
			entryAdapter.add(new FileEntry(currentDirectory.getParentFile(), "..", FileType.DIRECTORY_PARENT));
			}
		
		// add in all the rest of the entries
		final File[] files = currentDirectory.listFiles();
		if (files != null)
			{
			for (final File file : files)
				{
				final FileEntry toAdd;
				if (file.isDirectory())
					{
					// everything is different when it is a folder
					toAdd = new FileEntry(file, null, FileType.DIRECTORY);
					}
				else if (file.isFile())
					{
					// what kind of file is it??
					final String fileName = file.getName();
					// The extension is checked first and needs at least 4 characters, so "a.ZIP"
					// counts as a zip and is never opened for content sniffing. The HP48 header
					// test runs before the Emu48 test.
					if (fileName.length() >= 4 && fileName.substring(fileName.length() - 4).equalsIgnoreCase(".zip"))
						{
						toAdd = new FileEntry(file, null, FileType.FILE_ZIP);
						}
					else if (isHp48File(file))
						{
						toAdd = new FileEntry(file, null, FileType.FILE_HP48);
						}
					else if (isEmu48File(file))
						{
						toAdd = new FileEntry(file, null, FileType.FILE_EMU48);
						}
					else
						{
						toAdd = new FileEntry(file, null, FileType.FILE_GENERIC);
						}
					}
				else
					{
					// something unknown...
					toAdd = new FileEntry(file, null, FileType.UNKNOWN);
					}
				entryAdapter.add(toAdd);
				}
			}
		entryAdapter.sort(new EntryComparator());
		entryAdapter.notifyDataSetChanged();									// finish the thing
        fileGrid.clearFocus();
		// Posted so the selection reset runs after the grid has laid out the new data.
		fileGrid.post(new ScrollToPositionRunnable(0));							// reset the scroll position
		// Re-checks the overwrite warning because the same name may or may not exist in the new
		// folder.
		validateFileName(fileName);
		checkSdCardState();
		}


	/**
	 * Make sure the SD card is ready to be used.
	 * This is more of an optimization against finding problems with failed file operations.
	 * PRE: local refresh is made when SD Card is in a non-mounting state
	 * POST: checks and tracking code is run
	 */
	private void checkSdCardState()
		{
		final File sdRoot = Environment.getExternalStorageDirectory();
		// Only checked while browsing inside external storage; every state other than mounted is
		// tracked before the message is chosen.
		if (sdRoot != null && currentDirectory.getAbsolutePath().startsWith(sdRoot.getAbsolutePath()))
			{
			// make sure the SD Card can actually be used when needed
			final String state = Environment.getExternalStorageState();
			if (state == null)
				{
				AppLog.error("FileSystemActivity", "SD Card is in the null state.");
				Toast.makeText(this, R.string.SdCardStateUnknown, Toast.LENGTH_LONG).show();
				com.google.android.apps.analytics.easytracking.EasyTracker.getTracker().trackEvent(currentPath, "SdCardFailureState", "NULL", 0);
				}
			else if (!state.equals(Environment.MEDIA_MOUNTED))
				{
				com.google.android.apps.analytics.easytracking.EasyTracker.getTracker().trackEvent(currentPath, "SdCardFailureState", state, 0);
				final int messageResource;
				if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
					{
					// this is only a problem if we are in save mode
					if (mode != 2)
						{
						return;
						}
					messageResource = R.string.SdCardStateReadOnly;
					}
				else if (state.equals(Environment.MEDIA_SHARED))
					{
					messageResource = R.string.SdCardStateShared;
					}
				else if (state.equals(Environment.MEDIA_REMOVED))
					{
					messageResource = R.string.SdCardStateRemoved;
					}
				else
					{
					// unrecognized SD Card state
					AppLog.info("FileSystemActivity", "SD Card is in state " + state);
					messageResource = R.string.SdCardStateUnrecognized;
					}
				Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
				}
			}
		}
	// ================================================== Listeners ==================================================
	/**
	 * Listener invoked when Save is clicked.
	 */
	private class SaveButtonListener implements View.OnClickListener
		{
		private final FileSystemActivity activity;
		
		
		/**
		 * Constructor.
		 * 
		 * @param activity		Activity to use
		 */
		private SaveButtonListener(final FileSystemActivity activity)
			{
			this.activity = activity;
			}
		
		
		@Override
		public void onClick(final View v)
			{
			switch (mode)
				{
				case 1: // open
					// The button is hidden in open mode, so this case only guards against a stray
					// click.
					return; // shouldn't be needed
					
				case 2: // save
					final EditText editField = ((EditText)findViewById(R.id.fileSystemFileName));
					final String editName = editField.getText().toString();
					if (editName.equals(""))
						{
						Toast.makeText(this.activity, R.string.fileSystemEmptyFileNameError, Toast.LENGTH_LONG).show();
						}
					else
						{
						// The raw text is used here, while validateFileName() checks the name
						// after sanitizeFileName().
						final File file = new File(this.activity.currentDirectory, editName);
						// A new name is always allowed; an existing file must be writable, because
						// canAccess() in save mode checks canWrite().
						if (!file.exists() || canAccess(file))
							{
							// return the chosen name to the caller
							fileName = editName;
							finishWithResult();
							}
						else
							{
							Toast.makeText(this.activity, R.string.fileSystemUnsavableFile, Toast.LENGTH_LONG).show();
							}
						}
				}
			}
		}

	
	/**
	 * Watches the filename with the intent of flagging dangerous characters that would prevent a file from being created or accessed easily.
	 * The watcher can be put into auto-update mode so that it updates the global fileName value every time the text changes.
	 */
	private class FileNameWatcher implements TextWatcher
		{
		/**
		 * true keeps the activity's fileName, the overwrite warning and the save button in step
		 * with every edit.
		 */
		private boolean autoUpdate =		false;
		private Button confirmButton =		null;
		
		
		/**
		 * Constructor.
		 * 
		 * @param autoUpdate	true if the fileName should be automatically updated or false otherwise
		 */
		private FileNameWatcher(final boolean autoUpdate)
			{
			this.autoUpdate = autoUpdate;
			}
		
		
		/**
		 * Sets the confirmButton to the specified button that is to be locked when no file name is present.
		 * PRE: true
		 * POST: confirmButton is locked when text is removed successfully
		 * 
		 * @param button			Button to lock and unlock
		 */
		private void setConfirmButton(final Button button)
			{
			this.confirmButton = button;
			}
		
		
		/**
		 * Highlights unrecognized characters.
		 * PRE: true
		 * POST: spans are added for text that is not recognized
		 * 
		 * @param s				Text to modify
		 */
		@Override
		public void afterTextChanged(final Editable s)
			{
			// Semi-transparent yellow, with alpha 160 of 255, about 63 percent opaque.
			final int highlightColor =		Color.argb(160, 255, 255, 00);
			
			// validate the filename
			final String miniString = s.toString();
			// HighlightSpan is its own subclass so only the spans added here are found and
			// removed, leaving any other background spans alone.
			HighlightSpan spans[] = s.getSpans(0, s.length(), HighlightSpan.class);
			
			// remove old stuff
			for (final HighlightSpan span : spans)
				{
				s.removeSpan(span);
				}
			
			// add new highlights as needed
			for (int i = 0; i < s.length(); i++)
				{
				if (!Droid48ReaderActivity.isValidFileNameChar(miniString.codePointAt(i)))
					{
					// mark character
					s.setSpan(new HighlightSpan(highlightColor), i, i + 1, 0);
					}
				}
			
			// change the filename if we are watching that...
			if (autoUpdate)
				{
				fileName = miniString;
				validateFileName(miniString);
				updateSaveButton();
				}
			
			if (confirmButton != null)
				{
				// the confirm button is only enabled when a name is entered
				final boolean enabled = !miniString.equals("");
				confirmButton.setEnabled(enabled);
				}
			}


		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			// not needed
			}


		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			// not needed
			}
		
		
		/**
		 * Used to hold a background color span indicating the matched text is illegal.
		 */
		private class HighlightSpan extends BackgroundColorSpan
			{
			private HighlightSpan(final int color)
				{
				super(color);
				}
			}
		}
	
	
	/**
	 * Copies the text of the clicked view to the clipboard.
	 */
	@SuppressWarnings("deprecation")
	private class ClipboardCopyListener implements View.OnClickListener 
		{
		private final Context context;
		private final String typeLabel;
		private final String clipboardPath;
		private final int typeValue;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context			Context to use
		 * @param newTypeLabel		Type of item being copied
		 * @param newTypeValue		Value reported with the event (the file size)
		 * @param oldPath			Path previously set
		 */
		private ClipboardCopyListener(final Context context, final String newTypeLabel, final int newTypeValue, final String oldPath)
			{
			this.context = context;
			this.typeLabel = newTypeLabel;
			this.clipboardPath = oldPath + "/TextToClipboard";
			this.typeValue = newTypeValue;
			}

		
		public void onClick(final View view) 
			{
			final TextView text = (TextView)view;
			final CharSequence source = text.getText();
				
			// Gets a handle to the clipboard service.
			final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(source);
			Toast.makeText(this.context, R.string.dialogCopiedToClipboard, Toast.LENGTH_LONG).show();
			
			// analytics for the action
			trackPage(clipboardPath);
			com.google.android.apps.analytics.easytracking.EasyTracker.getTracker().trackEvent(clipboardPath, "FileType", typeLabel, this.typeValue);
			}
		}
	
	
	/**
	 * Invoked when options are selected.
	 */
	private class OptionsListener implements AlertDialog.OnClickListener
		{
		protected final FileEntry entry;
		

		/**
		 * Constructor.
		 * 
		 * @param entry			FileEntry
		 */
		private OptionsListener(final FileEntry entry)
			{
			this.entry = entry;
			}
		
		
		@Override
		public void onClick(final DialogInterface dialog, final int which)
			{
			final AlertDialog d = (AlertDialog)dialog;
			final ListView lv = d.getListView(); 
			final ListAdapter adapter = lv.getAdapter();
			// The option is matched by its label, so every label in the list must be distinct and
			// the list order does not matter.
			final CharSequence text = (CharSequence)adapter.getItem(which);
			if (text != null)
				{
				final String option = text.toString();
				if (option.equals(ObjectTypes.getString(R.string.fileSystemOptionsOpen)))
					{
					openEntry(entry);						// open the file on this click event, makes things nice and short
					}
				else if (option.equals(ObjectTypes.getString(R.string.fileSystemOptionsRename)))
					{
					showRenameDialog(entry);
					}
				else if (option.equals(ObjectTypes.getString(R.string.fileSystemOptionsUnzip)))
					{
					confirmUnzip(entry);
					}
				else if (option.equals(ObjectTypes.getString(R.string.fileSystemOptionsDelete)))
					{
					confirmDelete(entry);
					}
				else if (option.equals(ObjectTypes.getString(R.string.fileSystemMenuNewFolder)))
					{
					showNewFolderDialog();
					}
				else if (option.equals(ObjectTypes.getString(R.string.fileSystemMenuInfo)))
					{
					showInfoDialog(entry);
					}
				}
			}
		}
	
	
	// ================================================== Adapters and Listeners ==================================================
	
	/**
	 * Listener to be used to respond to clicks in the folder tree.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
		{
		private final Context context;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context			Context to use
		 */
		private ItemClickListener(final Context context)
			{
			this.context = context;
			}

		
		@Override
		public void onItemClick(final AdapterView<?> parentView, final View view, final int position, final long id)
			{
			currentPath = shortClickPath;
			final FileEntry data = entryAdapter.getItem(position);
				
			// see what we can do with this item
			openEntry(data);
			}
	
	
		@Override
		public boolean onItemLongClick(final AdapterView<?> parentView, final View view, final int position, final long id)
			{
			// open a dialog with some options
			currentPath = longClickPath;
			final FileEntry data = entryAdapter.getItem(position);
			// Returning false leaves the long click unconsumed, so nothing happens for entries
			// that are neither files nor folders.
			if (data.type == FileType.UNKNOWN)
				{
				// don't deal with odd files...
				return false;
				}
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(R.string.fileSystemOptionsTitle);
			builder.setIcon(data.iconResId);
			
			final ArrayList<String> list = new ArrayList<String>();

			// An entry that is no longer a file or folder when long-pressed shows no dialog, but
			// the click is still consumed.
			if (data.file.isDirectory() || data.file.isFile())
				{
				// Zip files offer Unzip in place of Open, matching openEntry(), which unzips them.
				list.add(ObjectTypes.getString(data.type == FileType.FILE_ZIP ? R.string.fileSystemOptionsUnzip : R.string.fileSystemOptionsOpen));		// zip files are unzipped instead of opened
				list.add(ObjectTypes.getString(R.string.fileSystemMenuInfo));
				list.add(ObjectTypes.getString(R.string.fileSystemMenuNewFolder));
				
				// The ".." entry cannot be renamed or deleted.
				if (data.type != FileType.DIRECTORY_PARENT)
					{
					list.add(ObjectTypes.getString(R.string.fileSystemOptionsRename));
					list.add(ObjectTypes.getString(R.string.fileSystemOptionsDelete));
					}
				
				builder.setItems(list.toArray(new CharSequence[0]), new OptionsListener(data));
				
				final AlertDialog dialog = builder.create();
				dialog.show();
				}
			return true;
			}
		}
	
	
	/**
	 * Scrolls to the standard position when refreshing the contents of this folder.
	 */
	private class ScrollToPositionRunnable implements Runnable
		{
		private final int position;

		
		/**
		 * Constructor.
		 * 
		 * @param position	Position to scroll to
		 */
		private ScrollToPositionRunnable(final int position)
			{
			this.position = position;
			}
		
		
		public void run()
			{
			fileGrid.setSelection(position);
			}
		}
	
	
	/**
	 * Listener for a create new folder operation.
	 */
	private class NewFolderListener implements DialogInterface.OnClickListener
		{
		private final Context context;

		
		/**
		 * Constructor.
		 * 
		 * @param context			Context to use
		 */
		private NewFolderListener(final Context context)
			{
			this.context = context;
			}
		
		
		@Override
		public void onClick(final DialogInterface dialog, final int which)
			{
			switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// create the folder the user named
					final String name = newFolderInput.getText().toString();
					// mkdir() also returns false when the name already exists, which shows the
					// failure toast.
					if (!(new File(currentDirectory, name)).mkdir())
						{
						Toast.makeText(context, R.string.fileSystemNewFolderFailed, Toast.LENGTH_LONG).show();
						}
					else
						{
						trackPage(currentPath + "/NewFolder");
						refreshListing();
						}
					newFolderInput = null;			// done with this
					break;
				}
			}
		}
	
	
	/**
	 * Listener for a rename operation.
	 */
	private class RenameListener implements DialogInterface.OnClickListener
		{
		private final Context context;
		private final FileEntry entry;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context		Context to use
		 * @param entry			Entry being renamed
		 */
		private RenameListener(final Context context, final FileEntry entry)
			{
			this.context = context;
			this.entry = entry;
			}
		
		
		@Override
		public void onClick(final DialogInterface dialog, final int which)
			{
			switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// rename within the same folder
					if (!entry.file.renameTo(new File(entry.file.getParent(), renameInput.getText().toString())))
						{
						Toast.makeText(context, R.string.fileSystemRenameFailed, Toast.LENGTH_LONG).show();
						}
					else
						{
						trackPage(currentPath + "/Rename");
						refreshListing();
						}
					renameInput = null;				// done with this
					break;
				}
			}
		}
	
	
	/**
	 * Invoked by the delete operation in the selection menu.
	 */
	private class DeleteListener implements DialogInterface.OnClickListener
		{
		private final Context context;
		private final FileEntry entry;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context		Context to use
		 * @param entry			Entry being deleted
		 */
		private DeleteListener(final Context context, final FileEntry entry)
			{
			this.context = context;
			this.entry = entry;
			}
		
		
		@Override
		public void onClick(final DialogInterface dialog, final int which)
			{
			switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// delete anything the user picked
					if (!entry.file.delete())
						{
						final int id = (entry.file.isDirectory() ? R.string.fileSystemDeleteFolderFailed : R.string.fileSystemDeleteFailed);
						Toast.makeText(context, id, Toast.LENGTH_LONG).show();
						}
					else
						{
						trackPage(currentPath + "/Delete");
						refreshListing();
						}
					// do nothing else
					break;
				}
			}
		}


	/**
	 * Invoked by the unzip operation in the selection menu.
	 */
	private class UnzipListener implements DialogInterface.OnClickListener
		{
		private final Context context;
		private final FileEntry entry;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context		Context to use
		 * @param entry			Entry being unzipped
		 */
		private UnzipListener(final Context context, final FileEntry entry)
			{
			this.context = context;
			this.entry = entry;
			}
		
		
		/**
		 * Makes the entry name relative: anything up to a colon and a leading separator are removed.
		 * 
		 * @param fileName				Raw file name to check
		 * @return						Relative file name
		 */
		private String safeEntryName(String fileName)
			{
			if (fileName == null)
				{
				return "[no name]";
				}
			
			// remove any prefix ending with a colon
			int i = fileName.indexOf(':');
			if (i != -1)
				{
				fileName = fileName.substring(i + 1);
				}
			
			// prevent a start at the root directory
			if (fileName.charAt(0) == File.separatorChar)
				{
				fileName = fileName.substring(1);
				}
			
			return (fileName.equals("") ? "[no name]" : fileName);
			}
		
		
		/**
		 * Resolves an entry name inside the extraction folder, refusing names that would leave it.
		 * 
		 * @param folder				Extraction folder
		 * @param name					Raw entry name
		 * @return						File for the entry
		 * @throws IOException			if the entry would be written outside of the folder
		 */
		private File resolveEntryFile(final File folder, final String name) throws IOException
			{
			final File target = new File(folder, safeEntryName(name));
			// Refuses any entry whose canonical path is not strictly inside the extraction folder,
			// so names such as "../x" or ones that resolve to the folder itself raise IOException
			// and fail the whole unzip.
			if (folder != null && !target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
				{
				throw new IOException();
				}
			return target;
			}
		
		
		@Override
		public void onClick(final DialogInterface dialog, final int which)
			{
			switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					boolean success = false;
					ZipFile zipFile = null;
					FileOutputStream outFileStream = null;
					InputStream inZipStream = null;
					try
						{
						// iterate over entries in the zip file
						final File currentFolder = entry.file.getParentFile();					// extraction folder is the containing folder of the file
						zipFile = new ZipFile(entry.file, ZipFile.OPEN_READ);
						
						// create all folders that are needed first
						final List<? extends ZipEntry> entryList = Collections.list(zipFile.entries());
						for (final ZipEntry dirEntry : entryList)
							{
							if (dirEntry.isDirectory())
								{
								AppLog.debug("UnzipListener", "%s, is %sdirectory, %d bytes", dirEntry.getName(), (dirEntry.isDirectory() ?  "" : "not "), dirEntry.getSize());
								final File newFolder = resolveEntryFile(currentFolder, dirEntry.getName());
								// A folder that cannot be created, and does not exist already,
								// aborts the rest of the extraction.
								if (!newFolder.mkdirs() && !newFolder.isDirectory())
									{
									throw new IOException();
									}
								}
							}
						
						// next save any files
						for (final ZipEntry zipEntry : entryList)
							{
							if (!zipEntry.isDirectory())
								{
								AppLog.debug("UnzipListener", "%s, is %sdirectory, %d bytes", zipEntry.getName(), (zipEntry.isDirectory() ?  "" : "not "), zipEntry.getSize());
								final File outFile = resolveEntryFile(currentFolder, zipEntry.getName());
								outFileStream = new FileOutputStream(outFile);

								inZipStream = zipFile.getInputStream(zipEntry); 
								byte[] buf = new byte[1024]; 
								int len; 
								while((len = inZipStream.read(buf)) != -1) 
									{
									outFileStream.write(buf, 0, len); 
									} 
								outFileStream.close(); 
								inZipStream.close(); 
								}
							}
						try
							{
							zipFile.close();
							}
						catch (IOException e)
							{
							// do nothing
							}
						// Only reached when every entry was extracted; any IOException before this
						// leaves success false.
						success = true;			// everything worked at this point...
						}
					catch (final IOException e)
						{
						// do nothing, the failure is reported below
						}
					catch (final StringIndexOutOfBoundsException e)
						{
						// also do nothing...
						}
					finally
						{
						// if this ever fails, we are out of space and can probably not do anything about it
						try
							{
							if (zipFile != null)
								{
								zipFile.close();
								}
							}
						catch (IOException e)
							{
							// do nothing
							}
						try
							{
							if (outFileStream != null)
								{
								outFileStream.close();
								}
							}
						catch (IOException e)
							{
							// do nothing
							}
						try
							{
							if (inZipStream != null)
								{
								inZipStream.close();
								}
							}
						catch (IOException e)
							{
							// do nothing
							}
						}
					
					if (!success)
						{
						final int id = R.string.fileSystemUnzipFailed;
						Toast.makeText(context, id, Toast.LENGTH_LONG).show();
						}
					else
						{
						trackPage(currentPath + "/Unzip");
						}
					// Runs whether or not the unzip succeeded, so files written before a failure
					// still show up in the listing.
					refreshListing();				// update to show the new files
					break;
				}
			}
		}
	
	
	/**
	 * Adapter used for listing the contents of the current folder.
	 */
	private class FileEntryAdapter extends ArrayAdapter<FileEntry>
		{
		private final Context context;
		private final LayoutInflater inflater;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context			Context to render with
		 */
		private FileEntryAdapter(final Context context)
			{
			super(context, R.layout.file_system_node);
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			}
		
		
		/**
		 * Adds all of the elements to this adapter using add().
		 * PRE: none
		 * POST: all of the elements are added in the order they are presented
		 * 
		 * @param entries		Entries to add the the adapter
		 */
		public void addAll(final FileEntry... entries)
			{
			for (final FileEntry entry : entries)
				{
				add(entry);
				}
			}
		
		
		/**
		 * Returns the type to be used for the given element.  The type can either be
		 * {@link Adapter#IGNORE_ITEM_VIEW_TYPE} or a number from 0 to {@link #getViewTypeCount()
		 * - 1}. {@link Adapter#IGNORE_ITEM_VIEW_TYPE} tells the {@link AdapterView} associated with this
		 * Adapter to ignore the item at position. If item type is {@link Adapter#IGNORE_ITEM_VIEW_TYPE}
		 * no View is created. PRE: true POST: Type is assigned to the item in the list and is identical
		 * to any item of the same type
		 * 
		 * @param position
		 *            Index of the item whose view we want.
		 * @return integer value identifying the type of the view needed to represent the item at <code>position</code>
		 *         Type should be consecutive numbers starting from 0.
		 */
		@Override
		public int getItemViewType(final int position)
			{
			return 0;
			}

		
		/**
		 * Gets a View that displays the data at the specified position in the data set. You can either
		 * create a View manually or inflate it from an XML layout file. When the View is inflated, the
		 * parent View (GridView, ListView...) will apply layout parameters defined in the layout file.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of the item whose view we
		 *            want.
		 * @param convertViewOld
		 *            The old view to reuse, if possible. Note: You should check that this view is
		 *            non-null and of an appropriate type before using. If it is not possible to convert
		 *            this view to display the correct data, this method can create a new view.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		public View getView(final int position, final View convertViewOld, final ViewGroup parent)
			{
			TextView textView;
			
			// setup the layout
			View convertView = convertViewOld;
			// Reused views keep their TextView in the tag, so findViewById runs only when a view
			// is first inflated.
			if (convertView == null)
				{
				convertView = inflater.inflate(R.layout.file_system_node, null);
				textView = (TextView)convertView.findViewById(R.id.fileSystemNodeName);
				convertView.setTag(textView);
				}
			else
				{
				textView = (TextView)convertView.getTag();
				}
			
			// set the content of the node
			final FileEntry item = getItem(position);
			textView.setText(item.displayName);
			
			// see if item should be disabled
			final IconKey key = new IconKey(item.iconResId, canAccess(item.file));
			final BitmapDrawable cacheData = iconCache.get(key);
			// A missing cache entry falls back to the plain external icon instead of passing null.
			final BitmapDrawable icon = (cacheData == null ? (BitmapDrawable)getResources().getDrawable(R.drawable.icon_external) : cacheData);
			textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			return convertView;
			}
		

		/**
		 * Returns the total number of types of Views that this adapter may create. The return value must
		 * be &gt;= 1 and must cover the range of values returned by {@link #getItemViewType(int)}. In
		 * other words, if {@link #getItemViewType(int)} never returns a value greater than N, this
		 * function must return a value >= N + 1.
		 * 
		 * @return integer greater than or equal to one
		 */
		@Override
		public int getViewTypeCount()
			{
			return 1; // only one kind of View supported
			}
		}
	
	
	/**
	 * Sorts entries based on their description so that they are easy to find.
	 * First compare by type then by displayName, with null checks.
	 */
	private class EntryComparator implements Comparator<FileEntry>
		{
		@Override
		public int compare(final FileEntry o1, final FileEntry o2)
			{
			// order for the various types
			final FileType order[] = {	FileType.DIRECTORY_PARENT,
										FileType.DIRECTORY,
										FileType.FILE_HP48,
										FileType.FILE_EMU48,
										FileType.FILE_ZIP,
										FileType.FILE_GENERIC,
										FileType.UNKNOWN
										};
			
			// order by type and then description
			if (o1 != null && o2 != null)
				{
				// The first rank reached that matches either entry decides; if both match it, the
				// loop stops and the names decide.
				for (final FileType oType : order)
					{
					if (o1.type == oType)
						{
						// higher
						if (o2.type != oType)
							{
							return -1;
							}
						// both the same, stop
						break;
						}
					else if (o2.type == oType)
						{
						// lower
						return 1;
						}
					}
				if (o1.displayName != null && o2.displayName != null)
					{
					return o1.displayName.compareToIgnoreCase(o2.displayName);
					}
				else if (o1.displayName == null && o2.displayName != null)
					{
					return -1;
					}
				else if (o1.displayName == null)
					{
					return 0;
					}
				return 1;
				}
			else if (o1 == null && o2 != null)
				{
				return -1;
				}
			else if (o1 != null)
				{
				return 1;
				}
			return 0;
			}
		}
	// ============================================================================================================================================================================================
	
	
	// self-documenting definitions
	private enum FileType{DIRECTORY_PARENT, DIRECTORY, FILE_HP48, FILE_EMU48, FILE_ZIP, FILE_GENERIC, UNKNOWN}
	// ================================================== Helper classes ==================================================
	/**
	 * Stores the state of this activity so that it can be retrieved and reused as a non-configuration change.
	 */
	private class RetainedState
		{
		final String fileName;
		final File folder;
		final Stack<File> directoryStack; 
		final Object superState;
		
		
		/**
		 * Constructor.
		 * PRE: true
		 * POST: state is stored
		 *
		 * @param fileName		File name
		 * @param folder		Path to folder
		 * @param stack			Stack of File objects representing the folder view history.
		 * @param superState	Saved state of the super class
		 */
		private RetainedState(final String fileName, final File folder, final Stack<File> stack, Object superState)
			{
			this.fileName = fileName;
			this.folder = folder;
			this.directoryStack = stack;
			this.superState = superState;
			}
		}
	
	
	/**
	 * Represents an entry in the folder view and stores the file representing the contents, the name to display, and the associated resource ID of an icon.
	 */
	private class FileEntry
		{
		private final File file;
		private String displayName;
		private FileType type;
		private int iconResId;


		/**
		 * Constructor that derives the icon from the type.
		 * <p>
		 * PRE: true
		 * POST: fields initialized as specified
		 * 
		 * @param file         File designated by this node
		 * @param displayName  Name to display in the user interface, or null to use the file name
		 * @param type			Type of file this is
		 */
		private FileEntry(final File file, final String displayName, final FileType type)
			{
			this.file = file;
			if (displayName != null)
				{
				this.displayName = displayName;
				}
			else
				{
				// null means the file's own name is displayed.
				this.displayName = file.getName();
				}
			this.type = type;
			// The icon is fixed at construction from the type and is also the icon cache key.
			this.iconResId = iconResourceFor(type);
			}
		}
	
	
	/**
	 * Represents an entry in the icon cache using the resource ID and an enabled/disabled flag.
	 */
	private class IconKey
		{
		private final int iconResId;
		private final boolean colored;
		
		
		/**
		 * Constructor.
		 * 
		 * @param iconResId		Resource ID
		 * @param colored			Fully-colored level (true for enabled, false for disabled)
		 */
		private IconKey(final int iconResId, final boolean colored)
			{
			this.iconResId = iconResId;
			this.colored = colored;
			}
		
		
		@Override
		public boolean equals(final Object o)
			{
			if (this == o)
				{
				return true;
				}
			if (!(o instanceof IconKey))
				{
				return false;
				}
			final IconKey oObj = (IconKey)o;
			return (colored == oObj.colored && iconResId == oObj.iconResId);
			}
		
		
		@Override
		public int hashCode()
			{
			// Must agree with equals(), because getView() builds a fresh key for every lookup in
			// the Hashtable.
			int result = 17;
			result = 31 * result + iconResId;
			result = 31 * result + (colored ? 1 : 0);
			return result;
			}
		}
	// ============================================================================================================================================================================================
	}
