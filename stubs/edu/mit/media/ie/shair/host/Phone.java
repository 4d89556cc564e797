package edu.mit.media.ie.shair.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's system under Robolectric: it gives the device its identity, launches
 * activities and the activities they start, delivers their results, creates and stops the services
 * the app asks for, and keeps the main looper running. The program's own code does everything else.
 */
public class Phone {

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
	private final Set<Activity> stopped = new HashSet<Activity>();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<ComponentName, ServiceController<? extends Service>>();
	private int startId;

	/** The camera app that answers capture requests. */
	public final Camera camera = new Camera();

	/**
	 * A device always has its own ANDROID_ID (Robolectric leaves it null; setting shair.android_id),
	 * a media provider, the time of day and its shared storage (setting shair.storage: DCIM and the
	 * app's files folder, Android/data/<package>, are in it).
	 */
	public Phone() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Without shair.android_id the id is new on every run, where a device keeps the same one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, System.getProperty("shair.android_id", String.format("%016x", new Random().nextLong())));
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		String storage = System.getProperty("shair.storage");
		if (storage != null) {
			ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(storage).toAbsolutePath());
		}
	}

	/** Launches an activity as the user does from the launcher. */
	public <T extends Activity> T launch(Class<T> activityClass) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		screens.push(controller);
		pump();
		return controller.get();
	}

	/** The screen the user sees now. */
	public Activity top() {
		return screens.isEmpty() ? null : screens.peek().get();
	}

	/** Lets the program run for the given time, as the phone does: its clock goes on with the real one. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			pump();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			// The looper's clock moves 20 ms a round, so it can fall behind the real clock when a
			// round takes longer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
		pump();
	}

	/** Lets the program run until the condition holds, for the given time at most; answers whether it holds. */
	public boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			run(100);
		}
		return done.getAsBoolean();
	}

	/** Runs what is queued on the main looper and answers the requests the program made of the system. */
	public void pump() {
		// At most ten rounds per call, so requests made after that wait for the next pump, where
		// Android would answer them at once.
		for (int round = 0; round < 10; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!startServices() && !startActivities() && !finishActivities()) {
				return;
			}
		}
	}

	private static int id(Activity activity, String idName) {
		return activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
	}

	/** The view with the given id name on the screen the user sees, or null when it is not there. */
	private View view(String idName) {
		Activity activity = top();
		if (activity == null) return null;
		int id = id(activity, idName);
		View view = id == 0 ? null : activity.findViewById(id);
		return view != null && view.isShown() ? view : null;
	}

	/** Taps the view with the given id name on the screen the user sees; answers false when it is not there. */
	public boolean tap(String idName) {
		View view = view(idName);
		if (view == null || !view.isEnabled()) return false;
		view.performClick();
		pump();
		return true;
	}

	/** Types text into the view with the given id name, replacing what it holds. */
	public boolean type(String idName, String text) {
		View view = view(idName);
		if (!(view instanceof TextView)) return false;
		((TextView) view).setText(text);
		pump();
		return true;
	}

	/** Taps, or long-presses, the row at the given position of a list or spinner; answers false while it has no such row. */
	public boolean tapRow(String idName, int position, boolean longPress) {
		View view = view(idName);
		if (!(view instanceof AdapterView) || ((AdapterView<?>) view).getCount() <= position) return false;
		AdapterView<?> list = (AdapterView<?>) view;
		if (list instanceof Spinner) {
			list.setSelection(position);
		} else {
			View row = list.getAdapter().getView(position, null, list);
			long id = list.getItemIdAtPosition(position);
			if (!longPress) {
				list.performItemClick(row, position, id);
			} else if (list.getOnItemLongClickListener() != null) {
				list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
			}
		}
		pump();
		return true;
	}

	/** Chooses the item with the given id name in the options menu of the screen the user sees. */
	public boolean menu(String idName) {
		Activity activity = top();
		if (activity == null) return false;
		shadowOf(activity).clickMenuItem(id(activity, idName));
		pump();
		return true;
	}

	/** Answers the open dialog with yes (its positive button) or no (its negative one); answers false when none is open. */
	public boolean answer(boolean yes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return false;
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		pump();
		return true;
	}

	/** Presses back on the screen the user sees. */
	public void back() {
		top().onBackPressed();
		pump();
	}

	private boolean startServices() {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = services.get(intent.getComponent());
			if (service == null) {
				service = Robolectric.buildService(serviceClass(intent), intent).create();
				services.put(intent.getComponent(), service);
			}
			// One counter serves all services, while Android counts start ids per service from 1.
			service.withIntent(intent).startCommand(0, ++startId);
			changed = true;
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent());
			if (service != null) {
				service.destroy();
			}
			changed = true;
		}
		return changed;
	}

	private boolean startActivities() {
		if (screens.isEmpty()) return false;
		Activity current = top();
		ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
		if (next == null) return false;
		if (Camera.handles(next.intent)) {
			try {
				shadowOf(current).receiveResult(next.intent, camera.capture(next.intent), null);
			} catch (IOException e) {
				throw new IllegalStateException("the camera failed", e);
			}
			return true;
		}
		// Implicit intents other than the camera's stay unanswered, where Android would resolve
		// them to an activity.
		if (next.intent.getComponent() == null) return false;
		Class<? extends Activity> cls = activityClass(next.intent);
		// An unknown class leaves the request unanswered, where Android throws
		// ActivityNotFoundException from startActivity.
		if (cls == null) return false;
		screens.peek().pause().stop();
		stopped.add(current);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next.intent).setup();
		if (next.requestCode >= 0) {
			requests.put(controller.get(), next.intent);
		}
		screens.push(controller);
		return true;
	}

	private boolean finishActivities() {
		if (screens.isEmpty() || !top().isFinishing()) return false;
		ActivityController<? extends Activity> finished = screens.pop();
		Activity child = finished.get();
		if (!stopped.remove(child)) {
			finished.pause().stop();
		}
		finished.destroy();
		if (!screens.isEmpty()) {
			Intent request = requests.remove(child);
			if (request != null) {
				shadowOf(top()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
			}
			if (!top().isFinishing()) {
				stopped.remove(top());
				screens.peek().restart().start().resume();
			}
		}
		return true;
	}

	/** What the screen shows: its texts, list rows and an open dialog, one line each. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		Activity activity = top();
		if (activity == null) return "(no screen)\n";
		sb.append("[").append(activity.getClass().getSimpleName()).append("]\n");
		describe(activity.getWindow().getDecorView(), sb, "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("  dialog: ").append(shadowOf(dialog).getMessage()).append("\n");
		}
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0) text = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				sb.append(indent).append(view.getClass().getSimpleName()).append(": ").append(text).append("\n");
			}
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			Adapter adapter = list.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			sb.append(indent).append(view.getClass().getSimpleName()).append(" (").append(count).append(" rows)\n");
			for (int i = 0; i < count; i++) {
				describe(adapter.getView(i, null, list), sb, indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), sb, indent);
			}
		}
	}

	/** Saves a picture of the screen the user sees. */
	public void screenshot(String path) throws IOException {
		View root = top().getWindow().getDecorView();
		int width = Math.max(root.getWidth(), 480);
		int height = Math.max(root.getHeight(), 800);
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no such service: " + intent.getComponent(), e);
		}
	}
}
