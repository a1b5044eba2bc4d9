/*
 * Robolectric tests for ALiveFolder, which lets the user pick a folder and options and returns a
 * live folder intent, and for LiveFolderProvider, which lists that folder from the URI in the
 * result. The setup builds a folder on mocked external storage with three files created out of
 * order, so a listing in the chosen sort order proves the provider sorts them. One test walks the
 * whole flow from tapping the folder to querying the provider; the other cancels the options
 * dialog.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.LiveFolders;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import it.medieval.library.fs.FsItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 7: ALiveFolder builds the live folder's URI, and LiveFolderProvider lists it. */
@RunWith(RobolectricTestRunner.class)
public class LiveFolderTest {

	private File folder;

	@Before
	public void makeFolder() throws Exception {
		// Without a mounted state the external storage directory cannot be used, and the folder
		// would not appear.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "live");
		folder.mkdirs();
		for (String name : new String[] { "b.txt", "a.txt", "c.txt" }) {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			out.write(name.getBytes());
			out.close();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the item named name in the file view, as a user taps it. */
	private static void tap(ALiveFolder activity, String name) {
		AbsListView list = (AbsListView) activity.viewFile.getCurrentView();
		// An explicit layout creates the child rows; before it the list has no children and every
		// tap would fail with not shown.
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((FsItem) list.getChildAt(i).getTag()).getName())) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not shown");
	}

	private static ALiveFolder start() {
		ALiveFolder activity = Robolectric.buildActivity(ALiveFolder.class,
				new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER)).setup().get();
		idle();
		return activity;
	}

	@Test
	public void createsFolderUriListedInChosenOrder() {
		ALiveFolder activity = start();
		tap(activity, "live");
		// The create button opens the options dialog, whose fields the test fills in below.
		activity.findViewById(R.live_folder_id.create).performClick();
		idle();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) options.findViewById(R.live_folder_options_id.txt_name)).setText("My files");
		((Spinner) options.findViewById(R.live_folder_options_id.cmb_icon)).setSelection(2);
		RadioGroup type = (RadioGroup) options.findViewById(R.live_folder_options_id.grp_type);
		// Every radio button except the list option is checked in turn, so the last non-list
		// choice stays checked; the result must carry the grid display mode.
		for (int i = 0; i < type.getChildCount(); i++) {
			if (type.getChildAt(i).getId() != R.live_folder_options_id.opt_type_list) {
				type.check(type.getChildAt(i).getId());
			}
		}
		// sort: name, tapped from ascending to descending
		options.findViewById(R.live_folder_options_id.btn_sort).performClick();
		idle();
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		sort.findViewById(R.dialog_sort_id.btn_name).performClick();
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("My files", result.getStringExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON);
		assertEquals(activity.getResources().getResourceName(R.drawable.path_audio), icon.resourceName);
		assertEquals(LiveFolders.DISPLAY_MODE_GRID, result.getIntExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, 0));
		Uri uri = result.getData();
		// The URI carries f, then d plus the ordinal of the name sort field for descending, then
		// the folder's absolute path with a trailing slash.
		assertEquals("content://it.medieval.dualfm.live_folder/f,d" + SortField.Name.ordinal()
				+ folder.getAbsolutePath() + "/", uri.toString());

		// The provider is registered under the live folder authority only now, so the query below
		// is answered by it.
		Robolectric.buildContentProvider(LiveFolderProvider.class).create("it.medieval.dualfm.live_folder");
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		StringBuilder names = new StringBuilder();
		while (cursor.moveToNext()) {
			names.append(cursor.getString(cursor.getColumnIndexOrThrow("name"))).append(' ');
		}
		cursor.close();
		// Descending by name turns the created order b, a, c into c, b, a.
		assertEquals("c.txt b.txt a.txt ", names.toString());
	}

	@Test
	public void cancelReturnsCanceled() {
		ALiveFolder activity = start();
		// Cancel works straight from the opening screen, with no folder tapped first.
		activity.findViewById(R.live_folder_id.create).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
