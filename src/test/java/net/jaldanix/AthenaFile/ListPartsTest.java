/*
 * Checks list adapters and file comparators on their own, outside any screen. Each adapter is
 * asked for rows through getView, with a throwaway Activity as context and a FrameLayout as
 * parent. The test then reads the rows' texts, icons and checkbox. Icons are compared by the
 * drawable resource id that Robolectric's shadow records. The network state for a search row
 * without a MAC is set through the ConnectivityManager shadow. The sorters are run on real files
 * in a temporary folder and on FileItems built with the same names.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The list parts that no screen of this tree shows, and the sorters. */
@RunWith(RobolectricTestRunner.class)
public class ListPartsTest {
	/**
	 * A fresh folder for each test, where the sorter test creates real files and a folder; it is
	 * deleted afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One Activity built through setup supplies the context for every adapter and for the rows'
	 * parent.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout parent = new FrameLayout(activity);

	/**
	 * The same text serves as name and display name, the path is the name after a backslash, the
	 * size is fixed at "1 Kb", and the type string fills two of the constructor's slots.
	 */
	private static FileItem item(String name, String type) {
		return new FileItem(name, name, "\\" + name, "\\" + name, "1 Kb", type, "", "", 0, type, false);
	}

	/**
	 * The resource id the row's ImageView drawable was created from, so a file row and a folder
	 * row can be told apart by icon.
	 */
	private static int iconOf(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void moveAndDeleteRowsShowNameAndFileOrFolderIcon() {
		MoveFileList_Adapter move = new MoveFileList_Adapter(activity, R.layout.footbar_action_movepath_row,
				Arrays.asList(item("a.txt", "file"), item("docs", "folder")));
		// With null as convertView, each call inflates a new row instead of reusing one.
		View file = move.getView(0, null, parent), folder = move.getView(1, null, parent);
		assertEquals("a.txt", ((TextView) file.findViewById(R.id.tv_MoveFileName_list)).getText().toString());
		assertEquals(R.drawable.file, iconOf(file, R.id.IV_MoveShow_list));
		assertEquals(R.drawable.folder, iconOf(folder, R.id.IV_MoveShow_list));

		deleteFileList_Adapter delete = new deleteFileList_Adapter(activity, R.layout.confirm_delete_list_row,
				Arrays.asList(new footBarActionFileItem("b.bin", "\\b.bin", "file"), new footBarActionFileItem("old", "\\old", "folder")));
		file = delete.getView(0, null, parent);
		assertEquals("b.bin", ((TextView) file.findViewById(R.id.tv_deleteFileName_list)).getText().toString());
		assertEquals(R.drawable.file, iconOf(file, R.id.IV_deleteShow_list));
		assertEquals(R.drawable.folder, iconOf(delete.getView(1, null, parent), R.id.IV_deleteShow_list));
	}

	@Test
	public void searchRowsShowIpAndMacOrTheSearchingPlaceholder() {
		// The placeholder shown while searching uses the label as its first value, with an empty
		// name and MAC.
		ServerInfo searching = new ServerInfo(activity.getString(R.string.lblSearching), "", "");
		DeviceSearchList_Adapter adapter = new DeviceSearchList_Adapter(activity, R.layout.item_search,
				Arrays.asList(new ServerInfo("127.0.0.1", "Office", "00:11:22:33:44:55"), searching));
		View row = adapter.getView(0, null, parent);
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		// The first ServerInfo value becomes the row's title and the third is shown after "MAC:"
		// and two spaces.
		assertEquals("MAC:  00:11:22:33:44:55", ((TextView) row.findViewById(R.id.device_ip)).getText().toString());
		row = adapter.getView(1, null, parent);
		assertEquals(activity.getString(R.string.lblSearching), ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		// The searching row gets an empty second line instead of a MAC label with nothing after
		// it.
		assertEquals("", ((TextView) row.findViewById(R.id.device_ip)).getText().toString());

		// a row without MAC on a phone with no network up and no Ethernet
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Wi-Fi and mobile are both marked disconnected and not available, so no network is up
		// when the next row is built.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		// A null MAC, unlike the empty MAC of the searching row, still gives an empty second line
		// under this network state.
		adapter = new DeviceSearchList_Adapter(activity, R.layout.item_search, Arrays.asList(new ServerInfo("127.0.0.1", "Office", null)));
		assertEquals("", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.device_ip)).getText().toString());
	}

	@Test
	public void fileListCheckboxTellsItsHandlerAndParentRowHasNone() {
		final List<Message> messages = new ArrayList<Message>();
		// Each message is copied, because the looper recycles the original once handleMessage
		// returns.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) { messages.add(Message.obtain(msg)); }
		};
		FileItem docs = item("docs", "folder");
		FileList_Adapter adapter = new FileList_Adapter(activity, R.layout.file_row, Arrays.asList(item("..", "folder"), docs), handler);
		// The parent row ".." has its checkbox hidden with GONE, so it cannot be ticked.
		assertEquals(View.GONE, adapter.getView(0, null, parent).findViewById(R.id.status).getVisibility());
		CheckBox box = (CheckBox) adapter.getView(1, null, parent).findViewById(R.id.status);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Drops anything sent while the rows were built, so only the click below is counted.
		messages.clear();
		box.performClick();
		// The handler is bound to the main looper, so its messages are delivered only when the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages.size());
		// SelectNo holds the clicked row's position, 1, and SelectStatus holds its new checked
		// state; the FileItem itself is marked selected as well.
		assertEquals(1, messages.get(0).getData().getInt("SelectNo"));
		assertEquals(true, messages.get(0).getData().getBoolean("SelectStatus"));
		assertEquals(true, docs.getselected());
	}

	@Test
	public void sortersPutFoldersFirstThenFirstLetterLowercaseFirstAndHistoryNewestFirst() throws Exception {
		File dir = tmp.newFolder("share");
		File zFolder = new File(dir, "zeta"), big = new File(dir, "Apple"), small = new File(dir, "apple"), b = new File(dir, "b.txt");
		zFolder.mkdir();
		for (File f : new File[] { big, small, b })
			f.createNewFile();
		List<File> files = new ArrayList<File>(Arrays.asList(b, big, zFolder, small));
		// On real files the order is zeta, a folder, first even though z sorts last, then apple
		// before Apple (same first letter, lowercase first), then b.txt.
		Collections.sort(files, new FileSystemSort());
		assertEquals(Arrays.asList(zFolder, small, big, b), files);

		List<FileItem> items = new ArrayList<FileItem>(Arrays.asList(item("b.txt", "file"), item("Apple", "file"), item("zeta", "folder"), item("apple", "file")));
		// The sorter for server items gives the same order for FileItems, where being a folder
		// comes from the type string and not from the disk.
		Collections.sort(items, new FileSystemSortforServer());
		StringBuilder names = new StringBuilder();
		for (FileItem i : items)
			names.append(i.getname()).append(' ');
		assertEquals("zeta apple Apple b.txt ", names.toString());

		// Times are in milliseconds since the epoch: small is the newest, b is in the middle and
		// big is the oldest, so newest first gives small, b, big.
		big.setLastModified(1000000000L);
		small.setLastModified(3000000000L);
		b.setLastModified(2000000000L);
		List<File> history = new ArrayList<File>(Arrays.asList(big, small, b));
		Collections.sort(history, new OfflineDeviceListSort());
		assertEquals(Arrays.asList(small, b, big), history);
	}
}
