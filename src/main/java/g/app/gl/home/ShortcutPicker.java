/*
 * Shows a dark dialog grid of every activity that can create a shortcut, sorted by label, and
 * passes the chosen component and the requester's name to a ShortcutPickedListener. The
 * constructor copies the hidden-package list from AppPrefs and shows the dialog at once, so
 * creating the object is enough to display it. When AppPrefs.isOwner is false, shortcuts from
 * hidden packages are dropped before sorting.
 */
package g.app.gl.home;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortcutPicker {

	private Context context;
	private ShortcutPickedListener listener;
	private AlertDialog dialog;
	private String requestName;
	private List<String> hiddenPackages;

	public ShortcutPicker(Context c, ShortcutPickedListener l, String requester) {
		this.context = c;
		this.listener = l;
		this.requestName = requester;
		loadHiddenPackages();
		showPicker();
	}

	/**
	 * Builds one item per shortcut activity. The icon comes from the activity's icon resource, and
	 * loadIcon is the fallback when that lookup throws or gives null. The exception is swallowed,
	 * so one bad package does not stop the list.
	 */
	private List<ShortcutItem> queryShortcuts(PackageManager pm) {
		final List<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		if (activities != null) {
			for (ResolveInfo r : activities) {
				final ActivityInfo activityInfo = r.activityInfo;
				final ShortcutItem item = new ShortcutItem();
				item.label = activityInfo.loadLabel(pm).toString();
				item.component = new ComponentName(activityInfo.packageName, activityInfo.name);
				try {
					item.icon = pm.getDrawable(activityInfo.packageName, activityInfo.getIconResource(), null);
					item.activityLabel = activityInfo.loadLabel(pm).toString();
				} catch (Exception e) {}
				if (item.icon == null) {
					item.icon = activityInfo.loadIcon(pm);
				}
				item.visible = false;
				shortcuts.add(item);
			}
		}
		return shortcuts;
	}

	/**
	 * A snapshot taken at construction; the filter in showPicker reads this copy.
	 */
	private void loadHiddenPackages() {
		hiddenPackages = new ArrayList<>();
		hiddenPackages.addAll(AppPrefs.hiddenPackages);
	}

	private void showPicker() {
		// Closes a dialog already open from an earlier call before building a new one.
		if (dialog != null) dialog.cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		View header = LayoutInflater.from(context).inflate(R.layout.widget_prev_original, null, false);
		header.setClickable(false);
		((TextView) (header.findViewById(R.id.widget_prev_original_title))).setText(R.string.tap_a_sh_to_select);
		builder.setView(header);
		GridView grid = (GridView) header.findViewById(R.id.widget_prev_img_gridView);
		final List<ShortcutItem> shortcuts = queryShortcuts(context.getPackageManager());

		// Shortcuts from hidden apps are removed only while AppPrefs.isOwner is false.
		if (!AppPrefs.isOwner) {
			List<ShortcutItem> hiddenShortcuts = new ArrayList<>();
			for (ShortcutItem item : shortcuts) {
				if (hiddenPackages.contains(item.component.getPackageName())) {
					hiddenShortcuts.add(item);
				}
			}
			// Items are removed after the loop, because removing inside the for-each would throw
			// ConcurrentModificationException.
			shortcuts.removeAll(hiddenShortcuts);
		}

		// Case-insensitive label order, so "apps" comes before "Browser".
		Collections.sort(shortcuts, new Comparator<ShortcutItem>() {
			public int compareByLabel(ShortcutItem i1, ShortcutItem i2) {
				return i1.label.compareToIgnoreCase(i2.label);
			}

			@Override
			public int compare(ShortcutItem i1, ShortcutItem i2) {
				return compareByLabel(i1, i2);
			}
		});

		grid.setAdapter(new ArrayAdapter<ShortcutItem>(context, R.layout.widgetitem, shortcuts) {

			// One view type per position, so a recycled view only returns to the position it was
			// built for.
			@Override
			public int getItemViewType(int p) {
				return p;
			}

			@Override
			public View getView(int p, View c, ViewGroup parent) {
				if (c == null) {
					c = LayoutInflater.from(context).inflate(R.layout.widgetitem, null, false);
				}

				ImageView img = (ImageView) c.findViewById(R.id.wimview);
				TextView txt = (TextView) c.findViewById(R.id.wtxtview);
				img.setImageDrawable(shortcuts.get(p).icon);
				txt.setText(shortcuts.get(p).label);
				return c;
			}

			@Override
			public int getViewTypeCount() {
				// An empty list still has one view type, as the grid needs.
				return Math.max(1, this.getCount());
			}

		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the listener gets the component and requestName.
				dialog.cancel();
				final ShortcutItem item = (ShortcutItem) parent.getAdapter().getItem(position);
				listener.onShortcutPicked(item.component, requestName);
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	public interface ShortcutPickedListener {

		void onShortcutPicked(ComponentName component, String requestName);

	}

}
