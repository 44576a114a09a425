package net.jaldanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.jaldanix.stubs.HttpClientRunner;
import net.jaldanix.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host: runs the app under Robolectric with the stand-ins on 127.0.0.1, starts an activity (system property
 * example.args: "[Activity] [key=value | key:int=3 | key:bool=true ...]"), then reads commands from standard input
 * and prints the screen after each: type ID TEXT, click ID [N], row N (of the open dialog's list, if any), dialog
 * BUTTON|ITEM, menu TITLE, back,
 * redirect URL, png FILE, quit.
 */
public class StartExample {
	public static void main(String[] args) {
		// Going through JUnitCore, rather than calling run directly, is what makes the @RunWith
		// runner and the @Config and @GraphicsMode settings on Host take effect.
		Result r = JUnitCore.runClasses(Host.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		// System.exit also ends any non-daemon threads the app left running; any failure,
		// including an exception thrown out of run, gives exit code 1.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics mode lets png draw real pixels; the qualifiers give a 360 by 640 dp screen
	 * at mdpi, which is 360 by 640 pixels.
	 */
	@RunWith(HttpClientRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public static class Host {
		/**
		 * Controllers of the live activities, bottom first; start appends and follow removes
		 * finished ones. m_requests moves in step with it and holds each activity's request code,
		 * -1 when it has none.
		 */
		private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
		private final List<Integer> m_requests = new ArrayList<>();
		private Set<Thread> m_threads;
		/**
		 * Number of toasts already reported, so that print shows each new latest toast once.
		 */
		private int m_nToasts;

		@Test
		public void run() throws Exception {
			// first of all: Wi-Fi says 127.0.0.1 (/24), so discovery broadcasts to 127.0.0.255 only
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			DhcpInfo dhcp = new DhcpInfo();
			// These ints carry the same address and mask, with the first octet in the lowest byte,
			// the order DhcpInfo uses.
			dhcp.ipAddress = 0x0100007f;
			dhcp.netmask = 0x00ffffff;
			ShadowWifiManager wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
			wifi.setConnectionInfo(info);
			wifi.setDhcpInfo(dhcp);
			StandIns.startAll(new File(System.getProperty("stubs.data", "target/stubs-data")));
			try {
				m_threads = Thread.getAllStackTraces().keySet();
				String args = System.getProperty("example.args", "").trim();
				// When any tab is present, tabs split the words, so values can hold spaces;
				// otherwise runs of spaces split them. For example, "LocalFileSystemActivity
				// UserID=u ServerPort=" gives three words.
				String[] words = args.isEmpty() ? new String[0] : args.split(args.contains("\t") ? "\t" : " +");
				// A first word without = names an activity class in net.jaldanix.AthenaFile;
				// otherwise s10_welcome starts and every word becomes an extra.
				boolean named = words.length > 0 && !words[0].contains("=");
				Intent intent = new Intent(RuntimeEnvironment.getApplication(),
						Class.forName("net.jaldanix.AthenaFile." + (named ? words[0] : "s10_welcome")));
				for (int i = named ? 1 : 0; i < words.length; i++) {
					// key=v adds a String and key:int=3 adds an int; any other type after the
					// colon adds a boolean through Boolean.parseBoolean, so key:bool=yes gives
					// false.
					String[] kv = words[i].split("=", 2), nt = kv[0].split(":");
					if (nt.length == 1) intent.putExtra(kv[0], kv[1]);
					else if (nt[1].equals("int")) intent.putExtra(nt[0], Integer.parseInt(kv[1]));
					else intent.putExtra(nt[0], Boolean.parseBoolean(kv[1]));
				}
				// Request -1 marks the first activity as having no one to return a result to.
				start(intent, -1);
				settle();
				print();
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				// The loop also ends when the stack empties, so the last activity finishing ends
				// the session, as do end of input and quit.
				for (String line; !m_stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
					System.out.println("> " + line);
					try {
						// Only the first space splits the verb from its argument, so the text
						// given to type keeps its inner spaces.
						command(line.trim().split(" ", 2));
						settle();
					} catch (Throwable e) {
						e.printStackTrace();
						System.out.println("error: " + e);
					}
					print();
				}
			} finally {
				StandIns.stopAll();
			}
		}

		private void command(String[] c) throws Exception {
			String arg = c.length > 1 ? c[1] : "";
			// Top activity and dialog are read before the command runs, so the command acts on the
			// state the last print showed.
			Activity a = top();
			Dialog d = dialog();
			if (c[0].equals("type")) {
				// The text is optional; with none, the field is cleared.
				String[] it = arg.split(" ", 2);
				((TextView) view(it[0], 0)).setText(it.length > 1 ? it[1] : "");
			} else if (c[0].equals("click")) {
				String[] it = arg.split(" ");
				// N counts matches in the open dialog before those on the screen, in the order
				// view collects them.
				view(it[0], it.length > 1 ? Integer.parseInt(it[1]) : 0).performClick();
			} else if (c[0].equals("row")) {
				// the open dialog's list when it shows one, else the screen's
				List<View> lists = d != null ? find(d.getWindow().getDecorView(), null, AdapterView.class) : new ArrayList<>();
				if (lists.isEmpty()) lists = find(a.getWindow().getDecorView(), null, AdapterView.class);
				// The first AdapterView in tree order is used, and N is an adapter position, not a
				// child index.
				item((AdapterView<?>) lists.get(0), Integer.parseInt(arg));
			} else if (c[0].equals("dialog")) {
				if (d == null) throw new IllegalStateException("no open dialog");
				// Buttons are tried first, matched on their text without regard to case; after
				// them come the rows of an AlertDialog list, matched on String.valueOf of each
				// adapter item.
				for (View v : find(d.getWindow().getDecorView(), null, Button.class))
					if (((TextView) v).getText().toString().equalsIgnoreCase(arg)) {
						v.performClick();
						return;
					}
				AdapterView<?> l = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
				for (int i = 0; l != null && i < l.getCount(); i++)
					if (String.valueOf(l.getItemAtPosition(i)).equalsIgnoreCase(arg)) {
						item(l, i);
						return;
					}
				System.out.println("no such button or item: " + arg);
			} else if (c[0].equals("menu")) {
				// A fresh menu is built from the activity's callbacks each time, since none is
				// kept; findMenuItem matches on the title.
				MenuItem it = menu(a).findMenuItem(arg);
				if (it == null) System.out.println("no such menu item: " + arg);
				else a.onOptionsItemSelected(it);
			} else if (c[0].equals("back")) {
				// A dialog handles back itself; otherwise a down and then an up key event go
				// through dispatchKeyEvent, so the activity's key handling sees a full press.
				if (d != null) d.onBackPressed();
				else {
					KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					a.dispatchKeyEvent(down);
					a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
				}
			} else if (c[0].equals("redirect")) {
				// The first shown WebView's client is told that the page at arg has finished
				// loading, as if the page had gone there.
				WebView w = (WebView) find(a.getWindow().getDecorView(), null, WebView.class).get(0);
				shadowOf(w).getWebViewClient().onPageFinished(w, arg);
			} else if (c[0].equals("png")) {
				View root = a.getWindow().getDecorView();
				// The bitmap takes the decor's laid-out size, which is 360 by 640 with the config
				// above.
				Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				root.draw(canvas);
				if (d != null) {
					View v = d.getWindow().getDecorView();
					// Centres the dialog's window over the screen: a 300 by 200 dialog on a 360 by
					// 640 screen is drawn at 30, 220.
					canvas.translate((root.getWidth() - v.getWidth()) / 2, (root.getHeight() - v.getHeight()) / 2);
					v.draw(canvas);
				}
				try (FileOutputStream out = new FileOutputStream(arg)) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("wrote " + arg);
			} else
				System.out.println("commands: type ID TEXT, click ID [N], row N, dialog BUTTON|ITEM, menu TITLE, back, redirect URL, png FILE, quit");
		}

		private Activity top() {
			// Throws when the stack is empty; run's loop stops before that happens.
			return m_stack.get(m_stack.size() - 1).get();
		}

		private Dialog dialog() {
			Dialog d = null;
			// When several dialogs are showing, the one shown last wins.
			for (Dialog s : ShadowDialog.getShownDialogs())
				if (s.isShowing()) d = s;
			return d;
		}

		private RoboMenu menu(Activity a) {
			RoboMenu m = new RoboMenu(a);
			a.onCreateOptionsMenu(m);
			// onCreateOptionsMenu runs before onPrepareOptionsMenu, as in the framework, so items
			// that prepare hides or changes come out as the user would see them.
			a.onPrepareOptionsMenu(m);
			return m;
		}

		private void item(AdapterView<?> l, int n) {
			// A laid-out row is found by subtracting the first visible position: with position 5
			// first, row 7 is child 2. A row off screen gets a new view from the adapter, so the
			// click still carries a view.
			View row = l.getChildAt(n - l.getFirstVisiblePosition());
			l.performItemClick(row != null ? row : l.getAdapter().getView(n, null, l), n, l.getItemIdAtPosition(n));
		}

		// the N-th shown view named ID, in the open dialog first, then in the screen
		private View view(String id, int n) {
			List<View> found = new ArrayList<>();
			// Dialog views come first, so an id present in both the dialog and the screen resolves
			// to the dialog's view at N 0.
			if (dialog() != null) found.addAll(find(dialog().getWindow().getDecorView(), id, View.class));
			found.addAll(find(top().getWindow().getDecorView(), id, View.class));
			if (found.size() <= n) throw new IllegalArgumentException("no shown view " + id + (n > 0 ? " " + n : ""));
			return found.get(n);
		}

		private List<View> find(View v, String id, Class<?> type) {
			List<View> found = new ArrayList<>();
			// Invisible and gone views are skipped with their whole subtree, so hidden pages never
			// match.
			if (v.getVisibility() != View.VISIBLE) return found;
			// A null id matches any view of the given type.
			if (type.isInstance(v) && (id == null || id.equals(name(v)))) found.add(v);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					found.addAll(find(((ViewGroup) v).getChildAt(i), id, type));
			return found;
		}

		private static String name(View v) {
			try {
				// Only ids above 0xffffff come from resources; smaller ones, such as generated
				// ids, have no entry name. A lookup that throws also gives null.
				return v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : null;
			} catch (RuntimeException e) {
				return null;
			}
		}

		// Follows the app: starts what it started, drops what finished (delivering a result to the one below).
		private boolean follow() throws Exception {
			boolean moved = false;
			IntentForResult s;
			// Each start found is pushed at once, so the loop next reads the new top's queue and
			// also follows an activity started from another's onCreate. Plain startActivity calls
			// appear here with request -1, since the framework routes them through
			// startActivityForResult.
			while (!m_stack.isEmpty() && (s = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				moved = true;
				// An intent without a component, such as ACTION_VIEW, is only reported; nothing is
				// pushed for it.
				if (s.intent.getComponent() == null) System.out.println("started outside the app: " + s.intent.toUri(0));
				else start(s.intent, s.requestCode);
			}
			// Walks from the top down, so removing index i does not shift the entries still to be
			// visited.
			for (int i = m_stack.size() - 1; i >= 0; i--) {
				Activity a = m_stack.get(i).get();
				if (!a.isFinishing()) continue;
				moved = true;
				ActivityController<? extends Activity> c = m_stack.remove(i);
				int request = m_requests.remove(i);
				// An activity that finishes under a live one was already paused and stopped by
				// start, so it is only destroyed, and no one receives its result.
				if (i < m_stack.size()) {
					c.destroy();
					continue;
				}
				c.pause().stop().destroy();
				// When the bottom activity finishes, nothing is left to resume: the app has ended.
				if (i == 0) continue;
				if (request >= 0)
					shadowOf(top()).callOnActivityResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				m_stack.get(i - 1).restart().resume();
			}
			return moved;
		}

		private void start(Intent intent, int request) throws Exception {
			// The old top is paused and stopped before the new activity is set up; setup runs
			// create, start and resume.
			if (!m_stack.isEmpty()) m_stack.get(m_stack.size() - 1).pause().stop();
			m_stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
			m_requests.add(request);
		}

		// Runs the main looper and follows the app until nothing moves and no thread the app started is working
		// (at most 10 s).
		private void settle() throws Exception {
			// Ten seconds from now is the hard limit, so an app thread that never stops cannot
			// hang the session.
			long end = System.currentTimeMillis() + 10000;
			// Three passes in a row without change, 30 ms apart, count as settled, and any busy
			// pass resets the count; for example, busy, quiet, quiet, quiet stops after the fourth
			// pass.
			for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(30)) {
				shadowOf(Looper.getMainLooper()).idle();
				boolean busy = follow();
				for (Thread t : Thread.getAllStackTraces().keySet())
					busy |= !m_threads.contains(t) && !t.isDaemon() && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED);
				quiet = busy ? 0 : quiet + 1;
			}
		}

		private void print() {
			if (m_stack.isEmpty()) {
				System.out.println("== no activity left: the app has ended");
				return;
			}
			Activity a = top();
			List<String> out = new ArrayList<>();
			out.add("== " + a.getClass().getSimpleName());
			walk(a.getWindow().getDecorView(), "  ", out);
			RoboMenu m = menu(a);
			String items = "";
			for (int i = 0; i < m.size(); i++)
				if (m.getItem(i).isVisible()) items += (items.isEmpty() ? "" : " | ") + m.getItem(i).getTitle();
			if (!items.isEmpty()) out.add("  menu: " + items);
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing()) {
					out.add("  dialog " + d.getClass().getSimpleName() + ":");
					walk(d.getWindow().getDecorView(), "    ", out);
				}
			// Only the latest toast's text is shown, so two toasts in one step show just the
			// second.
			if (ShadowToast.shownToastCount() != m_nToasts) {
				m_nToasts = ShadowToast.shownToastCount();
				out.add("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			System.out.println(String.join("\n", out));
		}

		// shown views: named ones and those with text; a list's rows one a line
		private void walk(View v, String indent, List<String> out) {
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof AdapterView) {
				AdapterView<?> l = (AdapterView<?>) v;
				// The header gives the full row count, while rows are printed only for children
				// that are laid out, each numbered by its adapter position.
				out.add(indent + describe(v) + ", " + l.getCount() + " rows");
				for (int i = 0; i < l.getChildCount(); i++) {
					List<String> row = new ArrayList<>();
					walk(l.getChildAt(i), "", row);
					out.add(indent + "  row " + (l.getFirstVisiblePosition() + i) + ": " + String.join(" | ", row));
				}
			} else if (v instanceof ViewGroup && !(v instanceof WebView)) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					walk(((ViewGroup) v).getChildAt(i), indent, out);
			} else if (v.getId() >>> 24 == 0x7f || v instanceof TextView && ((TextView) v).length() > 0)
				out.add(indent + describe(v));
		}

		private static String describe(View v) {
			String s = (name(v) != null ? name(v) + " " : "") + v.getClass().getSimpleName();
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				s += " \"" + t.getText() + "\"";
				// The hint shows only while the text is empty, as it would on screen.
				if (t.length() == 0 && t.getHint() != null) s += " hint \"" + t.getHint() + "\"";
				if (t.getError() != null) s += " error \"" + t.getError() + "\"";
			}
			if (v instanceof Checkable) s += ((Checkable) v).isChecked() ? " checked" : " unchecked";
			if (v instanceof WebView) s += " " + shadowOf((WebView) v).getLastLoadedUrl();
			return v.isEnabled() ? s : s + " disabled";
		}
	}
}
