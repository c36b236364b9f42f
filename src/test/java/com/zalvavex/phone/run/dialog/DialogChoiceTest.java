/*
 * Drives each dialog of the package in a Robolectric activity by clicking its buttons or list
 * rows, then checks what reached the listener. Listeners append a label to the shared heard list,
 * so each assertion compares the whole ordered sequence of calls made during the test. JUnit
 * builds a fresh instance for every test, so heard starts empty each time. Rows are tapped through
 * tapRow, which lays the list out and drains the main looper before the assertions run. GVariable
 * is static, so the scene test puts damping back to 1 before it ends.
 */
package com.zalvavex.phone.run.dialog;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.view.LvListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each dialog hands the user's choice to its listener, and only that choice. */
@RunWith(RobolectricTestRunner.class)
public class DialogChoiceTest {
	private Activity activity;
	/**
	 * Ordered record of listener calls; assertions compare it whole, so an extra or a missing call
	 * fails the test.
	 */
	private final ArrayList<String> heard = new ArrayList<String>();
	/**
	 * Shared by the AlertDialog and NotifyDialog tests that take a sure/cancel listener; only
	 * cancel is pressed in them.
	 */
	private final AlertDialog.AlertListener3 sureOrCancel = new AlertDialog.AlertListener3() {
		@Override
		public void sure() {
			heard.add("sure");
		}

		@Override
		public void cancel() {
			heard.add("cancel");
		}
	};

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so dialogs have a window to
		// attach to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void tapRow(ListView list, int position) {
		// Gives the list a size and lays it out before the click is made.
		list.measure(0, 0);
		list.layout(0, 0, 600, 2000);
		// The row view is built straight from the adapter, and the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Runs anything the click queued on the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void alertDialogOkClosesFirstThenReportsPositionAndCancelReportsCancel() {
		// One-element array so the listener, built before the dialog exists, can read the dialog
		// later; a plain local would have to be final and already assigned.
		final AlertDialog[] dialog = new AlertDialog[1];
		// The last argument, 7, comes back unchanged as the alert position.
		dialog[0] = new AlertDialog(activity, new AlertDialog.AlertListener() {
			@Override
			public void alert(int position) {
				// Records whether the dialog was still showing when called, so the assert proves
				// it was dismissed before the listener ran.
				heard.add("alert " + position + " showing=" + dialog[0].isShowing());
			}
		}, "Delete the post?", null, 7);
		dialog[0].show();
		assertEquals("Delete the post?", ((TextView) dialog[0].findViewById(R.id.content_lab)).getText().toString());
		dialog[0].findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList("alert 7 showing=false"), heard);

		// This form takes no title, so the default notice title must appear; cancel must both
		// report and dismiss.
		AlertDialog withCancel = new AlertDialog(activity, sureOrCancel, "Log out?", true);
		withCancel.show();
		assertEquals(activity.getString(R.string.notice_title), ((TextView) withCancel.findViewById(R.id.tv_title)).getText().toString());
		withCancel.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Arrays.asList("alert 7 showing=false", "cancel"), heard);
		assertFalse(withCancel.isShowing());
	}

	@Test
	public void notifyDialogShowsItsContentAndReportsTheChoice() {
		NotifyDialog update = new NotifyDialog(activity, new AlertDialog.AlertListener2() {
			@Override
			public void alert() {
				heard.add("alert");
			}
		}, "Update now?", "Update");
		update.show();
		assertEquals("Update now?", ((TextView) update.findViewById(R.id.content_lab)).getText().toString());
		update.findViewById(R.id.btn_ok).performClick();

		// The boolean form takes the sure/cancel listener; cancel must report and dismiss.
		NotifyDialog unbind = new NotifyDialog(activity, sureOrCancel, "Unbind?", true);
		unbind.show();
		unbind.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Arrays.asList("alert", "cancel"), heard);
		assertFalse(unbind.isShowing());

		// Built with only the activity, the dialog must show the illegal-device text.
		NotifyDialog device = new NotifyDialog(activity);
		device.show();
		assertEquals(activity.getString(R.string.illegal_device), ((TextView) device.findViewById(R.id.content_lab)).getText().toString());
	}

	@Test
	public void delectDialogDeletesOnlyOnOk() {
		DelectDialog.OperateListener listener = new DelectDialog.OperateListener() {
			@Override
			public void delete() {
				heard.add("delete");
			}
		};
		// Cancel must leave heard empty; only the second dialog's OK may call delete.
		DelectDialog cancelled = new DelectDialog(activity, listener);
		cancelled.show();
		cancelled.findViewById(R.id.btn_cancle).performClick();
		assertTrue(heard.isEmpty());
		DelectDialog confirmed = new DelectDialog(activity, listener);
		confirmed.show();
		confirmed.findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList("delete"), heard);
		assertFalse(confirmed.isShowing());
	}

	@Test
	public void itemMenuRowsFollowTheType() {
		ItemMenuDialog.ItemMenuDialogListener listener = new ItemMenuDialog.ItemMenuDialogListener() {
			@Override
			public void copyContent() {
				heard.add("copy");
			}

			@Override
			public void deleteContent() {
				heard.add("delete");
			}
		};
		// Pairs of menu type and row to tap; the expected order of heard shows type 1 row 0
		// copies, type 2 row 0 copies, type 2 row 1 deletes and type 3 row 0 deletes.
		int[][] typeAndRow = {{1, 0}, {2, 0}, {2, 1}, {3, 0}};
		for (int[] tr : typeAndRow) {
			ItemMenuDialog dialog = new ItemMenuDialog(activity, listener, tr[0]);
			dialog.show();
			ListView list = (ListView) dialog.findViewById(R.id.listview);
			// Only type 2 offers two rows; types 1 and 3 have one each.
			assertEquals(tr[0] == 2 ? 2 : 1, list.getAdapter().getCount());
			tapRow(list, tr[1]);
			// Every tap must close the menu.
			assertFalse(dialog.isShowing());
		}
		assertEquals(Arrays.asList("copy", "copy", "delete", "delete"), heard);
	}

	@Test
	public void listDialogReportsTheTappedRow() {
		ListViewAlertDialog dialog = new ListViewAlertDialog(activity, new ListViewAlertDialog.AlertListener() {
			@Override
			public void alert(int position) {
				heard.add("row " + position);
			}
		}, "Voice notice", new ArrayList<String>(Arrays.asList("1 min", "2 min", "3 min")), 0);
		dialog.show();
		tapRow((ListView) dialog.findViewById(R.id.listview), 2);
		assertEquals(Arrays.asList("row 2"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void freeRunParamIsSentOnlyAfterARowIsTappedAndOkPressed() {
		final ArrayList<SelectFreeRunParamDialog.SelectItem> chosen = new ArrayList<SelectFreeRunParamDialog.SelectItem>();
		SelectFreeRunParamDialog.SelectListener listener = new SelectFreeRunParamDialog.SelectListener() {
			@Override
			public void select(SelectFreeRunParamDialog.SelectItem item) {
				chosen.add(item);
			}
		};
		// Pressing OK before any row is tapped must not call the listener.
		SelectFreeRunParamDialog untouched = new SelectFreeRunParamDialog(activity, 2, "5", "Distance", "");
		untouched.setListener(listener);
		untouched.show();
		untouched.findViewById(R.id.btn_ok).performClick();
		assertTrue(chosen.isEmpty());

		SelectFreeRunParamDialog dialog = new SelectFreeRunParamDialog(activity, 4, "300", "Calories", "");
		dialog.setListener(listener);
		dialog.show();
		// With "300" preset, row 2 must give show "900" and data 900000, which is 900 times 1000.
		tapRow((ListView) dialog.findViewById(R.id.select_listview), 2);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(1, chosen.size());
		assertEquals("900", chosen.get(0).show);
		assertEquals(900000, chosen.get(0).data);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateDialogStartsTheDownloadOnlyOnOk() {
		UpdateDialog.AlertListener listener = new UpdateDialog.AlertListener() {
			@Override
			public void alert() {
				heard.add("download");
			}
		};
		// Cancel on the first dialog must not start a download; only OK on the second adds to
		// heard.
		UpdateDialog later = new UpdateDialog(activity, listener, "Run", "New version");
		later.show();
		later.findViewById(R.id.btn_cancel).performClick();
		UpdateDialog now = new UpdateDialog(activity, listener, "Run", "New version");
		now.show();
		now.findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList("download"), heard);
	}

	@Test
	public void faultDialogShowsTheCodeAndCannotBeCancelled() {
		FaultDialog dialog = new FaultDialog(activity, 3, new FaultDialog.ClickListener() {
			@Override
			public void ok() {
				heard.add("ok");
			}
		});
		dialog.show();
		// Code 3 must appear as E03 in the message.
		assertTrue(((TextView) dialog.findViewById(R.id.content_lab)).getText().toString().contains("E03"));
		// Back must leave the dialog up; only OK closes it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList("ok"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loginDialogShowsOnceWhileItsFlagIsSet() {
		// show is called twice on the same dialog; the text must still change while showing, and
		// cancel must close it.
		LoginDialog dialog = new LoginDialog(activity, "Deleting");
		dialog.show();
		dialog.show();
		assertEquals("Deleting", ((TextView) dialog.findViewById(R.id.notice_lab)).getText().toString());
		dialog.setNoticeText("Sending");
		assertEquals("Sending", ((TextView) dialog.findViewById(R.id.notice_lab)).getText().toString());
		dialog.cancel();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void runEndDialogsContinueOrEndAndIgnoreBack() {
		SportEndDialog.EndListener listener = new SportEndDialog.EndListener() {
			@Override
			public void onContinue() {
				heard.add("continue");
			}

			@Override
			public void onEnd() {
				heard.add("end");
			}
		};
		SportEndDialog dialog = new SportEndDialog(activity, listener);
		dialog.show();
		// A full back press, down then up, must not close the dialog.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		// btn_cancle reports continue; btn_ok on the second dialog reports end and closes it.
		dialog.findViewById(R.id.btn_cancle).performClick();
		SportEndDialog again = new SportEndDialog(activity, listener);
		again.show();
		again.findViewById(R.id.btn_ok).performClick();
		assertFalse(again.isShowing());
		SportOverDialog over = new SportOverDialog(activity, new SportOverDialog.OverListener() {
			@Override
			public void onContinue() {
				heard.add("continue after stop");
			}

			@Override
			public void onEnd() {
				heard.add("end after stop");
			}
		});
		over.show();
		// Back on the stopped-run dialog records nothing; OK reports the end.
		over.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		over.findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList("continue", "end", "end after stop"), heard);
	}

	@Test
	public void sceneOrSurfaceChoiceReachesTheRunScreen() {
		SelectSceneDampingModeDialog.SelectListener listener = new SelectSceneDampingModeDialog.SelectListener() {
			@Override
			public void onScene(int res) {
				// Names the scene by comparing with one raw resource, so row 1 of the scene list
				// must give R.raw.sence_xiashan.
				heard.add("scene " + (res == R.raw.sence_xiashan ? "xiashan" : String.valueOf(res)));
			}

			@Override
			public void onDamping() {
				// Reads the static damping when called, so it reports the value the tapped surface
				// stored (3), not the 1 set before showing.
				heard.add("damping " + GVariable.damping);
			}
		};
		SelectSceneDampingModeDialog scenes = new SelectSceneDampingModeDialog(activity);
		scenes.setListener(listener);
		scenes.show();
		// Lets work posted when the dialog was shown run before the list is used.
		ShadowLooper.idleMainLooper();
		tapRow((ListView) scenes.findViewById(R.id.scene_listview), 1);
		assertFalse(scenes.isShowing());

		// With damping at 1, the highway row is expected to read as used.
		GVariable.damping = 1;
		SelectSceneDampingModeDialog surfaces = new SelectSceneDampingModeDialog(activity);
		surfaces.setListener(listener);
		surfaces.show();
		ShadowLooper.idleMainLooper();
		// Switching to the damping tab must move the pager to page 1 and retitle the mode label.
		surfaces.findViewById(R.id.rb_mode_damping).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewPager) surfaces.findViewById(R.id.mode_viewpage)).getCurrentItem());
		assertEquals(activity.getString(R.string.select_damping), ((TextView) surfaces.findViewById(R.id.cur_mode)).getText().toString());
		assertEquals(activity.getString(R.string.used), ((TextView) surfaces.findViewById(R.id.highway_state)).getText().toString());
		surfaces.findViewById(R.id.layout_grass).performClick();
		assertEquals(Arrays.asList("scene xiashan", "damping 3"), heard);
		// Restores the static value so later tests start from it.
		GVariable.damping = 1;
	}

	@Test
	public void rowPickerGivesThePresetOrTheRowScrolledToTheMiddle() {
		final ArrayList<String> rows = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) {
			rows.add(String.valueOf(i));
		}
		LvListViewAlertDialog.LvSelectListener listener = new LvListViewAlertDialog.LvSelectListener() {
			@Override
			public void select(String selectStr) {
				heard.add(selectStr);
			}
		};
		// A preset value is returned by OK as is, here 9.
		LvListViewAlertDialog preset = new LvListViewAlertDialog(activity, listener, "Age", rows, "9");
		preset.show();
		ShadowLooper.idleMainLooper();
		preset.findViewById(R.id.btn_ok).performClick();

		LvListViewAlertDialog scrolled = new LvListViewAlertDialog(activity, listener, "Age", rows, null);
		scrolled.show();
		ShadowLooper.idleMainLooper();
		LvListView list = (LvListView) scrolled.findViewById(R.id.listview);
		// Puts index 4 (value 5) at the top; once scrolling is signalled idle, OK returns 7, index
		// 6, two rows lower.
		list.setSelection(4);
		ShadowLooper.idleMainLooper();
		list.onScrollStateChanged(list, LvListView.OnScrollListener.SCROLL_STATE_IDLE);
		scrolled.findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList("9", "7"), heard);
	}
}
