package g.app.gl.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DockLayout;
import app.gl.drag.DragCallback;
import app.gl.drag.DragController;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragDropLayout;
import app.gl.drag.DragLayout;
import app.gl.drag.ItemInfo;
import app.gl.icon.AppListLoader;
import app.gl.icon.listener.ItemClickListener;
import app.gl.pagetransform.AccordionTransformer;
import app.gl.pagetransform.CubeInTransformer;
import app.gl.pagetransform.CubeTransformer;
import app.gl.pagetransform.DepthScaleTransformer;
import app.gl.pagetransform.FlipTransformer;
import app.gl.pagetransform.RotateYTransformer;
import app.gl.pagetransform.ScaleFadeTransformer;
import app.gl.pagetransform.SlideFadeTransformer;
import app.gl.pagetransform.ZoomFadeTransformer;
import app.gl.pagetransform.ZoomOutTransformer;
import app.gl.pagetransform.ZoomTransformer;

/**
 * The launcher's home screen: the home pages, the dock and the app drawer.
 */
public class HomeActivity extends Activity implements DragCallback, ItemClickListener.ItemClickCallback,
        GestureHandler.GestureCallbacks {

    private static final int WIDGET_HOST_ID = 1024;
    private static final String FOLDER = "g.glauncher.folder";

    /** Set when the pages must be built again, or only redrawn, the next time the launcher resumes. */
    static boolean reloadNeeded, refreshNeeded;

    /** The drawer entry of this activity, visible or hidden; null when there is none. */
    public static ContactEntry findMatchingItem(String pkg, String cls) {
        for (List<ContactEntry> list : new List[]{AppPrefs.visibleItems, AppPrefs.allItems}) {
            if (list == null)
                continue;
            for (ContactEntry entry : list)
                if (pkg.equals(entry.number) && cls.equals(entry.source))
                    return entry;
        }
        return null;
    }

    /** True when the package is one of the hidden apps. */
    public static boolean containsPackage(String pkg) {
        if (AppPrefs.allItems != null)
            for (ContactEntry entry : AppPrefs.allItems)
                if (pkg.equals(entry.number))
                    return true;
        return false;
    }

    /** Clears every gesture slot whose target is this id. */
    static void removeGesturesMatching(Context context, String id) {
        SQLiteDatabase swipeDb = context.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        swipeDb.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
        Cursor c = swipeDb.rawQuery("SELECT type FROM swipe WHERE pname=?", new String[]{id});
        List<String> slots = new ArrayList<>();
        while (c.moveToNext())
            slots.add(c.getString(0));
        c.close();
        swipeDb.execSQL("DELETE FROM swipe WHERE pname=?", new Object[]{id});
        swipeDb.close();
        for (String slot : slots)
            AppPrefs.prefs.edit().putString(slot, "None").putString(slot + "cna", "None").apply();
    }

    public static void markReloadNeeded() {
        reloadNeeded = true;
    }

    public static void markRefreshNeeded() {
        refreshNeeded = true;
    }

    private CustomViewPager pager;
    private DockLayout dock;
    private GridView drawer;
    private List<DragLayout> pages;
    private DragController controller;
    private GestureHandler gestures;
    private List<ContactEntry> drawerItems;
    private boolean folderOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs.load(this);
        AppPrefs.screenHandler = this;
        AppPrefs.tracker = this;
        AppPrefs.launcherState = new WidgetHost(this, WIDGET_HOST_ID);
        AppPrefs.launcherState.startListening();
        AppPrefs.unreadTotal = AppPrefs.prefs.getInt("HOMEIMGHEIGHT", 50);
        saveScreenSizes();
        loadApps();
        AppPrefs.unlockReceiver = new PackageReceiver();
        AppPrefs.packageReceiver = new PackageReceiver();
        AppPrefs.badgeReceiver = new BadgeReceiver();
        ReceiverRegistrar.registerAll(getApplication());

        setContentView(R.layout.home);
        controller = new DragController();
        dock = (DockLayout) findViewById(R.id.home_dock);
        dock.getLayoutParams().height = AppPrefs.prefs.getInt("DOCKHEIGHT", 0);
        dock.load(controller, this);
        AppPrefs.dockUpdater = dock;
        pager = (CustomViewPager) findViewById(R.id.home_pager);
        loadPages();
        pager.setPageTransformer(false, transformer(AppPrefs.prefs.getInt("PAGETRANSFORMER", 0)));
        drawer = (GridView) findViewById(R.id.app_drawer);
        drawer.setNumColumns(AppPrefs.prefs.getInt("COLUMNNO", 4));
        drawer.setOnItemClickListener(new ItemClickListener());
        gestures = new GestureHandler(this, this, AppPrefs.prefs.getInt("HEIGHT", 0) - AppPrefs.prefs.getInt("NAVHEIGHT", 0)
                - AppPrefs.prefs.getInt("DOCKHEIGHT", 0), AppPrefs.prefs.getInt("STATUSHEIGHT", 0));
        // The welcome screen and tutorial come once, on the first start.
        if (!AppPrefs.prefs.getBoolean("STARTHELPERCOMPLETED", false))
            startActivity(new Intent(this, StartHelper.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (DragLayout page : pages) {
            if (reloadNeeded)
                page.reload();
            else if (refreshNeeded)
                page.refresh();
        }
        reloadNeeded = refreshNeeded = false;
    }

    @Override
    protected void onDestroy() {
        AppPrefs.launcherState.stopListening();
        super.onDestroy();
    }

    /** The page transition a PAGETRANSFORMER setting names; 0 is the plain slide. */
    static CustomViewPager.PageTransformer transformer(int index) {
        CustomViewPager.PageTransformer[] transformers = {null, new AccordionTransformer(), new CubeInTransformer(),
                new CubeTransformer(), new DepthScaleTransformer(), new FlipTransformer(), new RotateYTransformer(),
                new ScaleFadeTransformer(), new SlideFadeTransformer(), new ZoomFadeTransformer(),
                new ZoomOutTransformer(), new ZoomTransformer()};
        return index > 0 && index < transformers.length ? transformers[index] : null;
    }

    private int systemDimension(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Measures the screen, the system bars and the dock for the screens that place their views by them. */
    private void saveScreenSizes() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        int status = systemDimension("status_bar_height");
        boolean navInDisplay = !ViewConfiguration.get(this).hasPermanentMenuKey() && systemDimension("navigation_bar_height") > 0;
        int nav = navInDisplay ? systemDimension("navigation_bar_height") : 0;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int dockHeight = AppPrefs.prefs.getInt("DOCKIMGHEIGHT", 50) + AppPrefs.prefs.getInt("DOCKTXTHEIGHT", 20) + padding;
        AppPrefs.prefs.edit().putInt("WIDTH", size.x).putInt("HEIGHT", size.y).putInt("STATUSHEIGHT", status)
                .putInt("NAVHEIGHT", nav).putInt("DOCKHEIGHT", dockHeight)
                .putInt("HEIGHTOFPAGE", size.y - status - nav - dockHeight).putBoolean("ISNAVINDISP", navInDisplay).apply();
    }

    /** Lists the apps and the drawer folders, with the icon pack's icons when one is on. */
    private void loadApps() {
        new AppListLoader(this);
        AppPrefs.handler = AppPrefs.prefs.getBoolean("ICONPACK", false) ? new IconPackLoader(this) : null;
        new FolderLoader(this);
        AppPrefs.appNames = new ArrayList<>();
        for (ContactEntry entry : AppPrefs.allItems)
            AppPrefs.appNames.add(entry.number);
    }

    private void loadPages() {
        AppPrefs.pageIndex = DragDropDatabase.getPageIndex();
        pages = new ArrayList<>();
        for (int i = 0; i < AppPrefs.pageIndex.size(); i++) {
            DragLayout page = new DragLayout(this, AppPrefs.pageIndex.get(i), i);
            page.setup(controller, this);
            pages.add(page);
        }
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(AppPrefs.prefs.getInt("MAINHOMEPAGE", 0));
    }

    /** Lists the apps again and rebuilds the pages, the dock and the drawer from them. */
    void reloadApps() {
        loadApps();
        for (DragLayout page : pages)
            page.reload();
        dock.updateDock(true);
        if (drawer.getVisibility() == View.VISIBLE && !folderOpen)
            openDrawer();
    }

    /** Shows the package's stored unread count on its drawer entries. */
    void showUnreadCount(String pkg) {
        for (List<ContactEntry> list : new List[]{AppPrefs.visibleItems, AppPrefs.allItems})
            for (ContactEntry entry : list)
                if (pkg.equals(entry.number))
                    entry.rank = UnreadStore.getUnreadCount(pkg);
        if (drawer.getAdapter() != null)
            ((BaseAdapter) drawer.getAdapter()).notifyDataSetChanged();
    }

    private void startApp(Intent intent) {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
    }

    private void showInDrawer(List<ContactEntry> entries) {
        drawerItems = entries;
        drawer.setAdapter(new DrawerAdapter());
        drawer.setVisibility(View.VISIBLE);
    }

    private void openDrawer() {
        folderOpen = false;
        showInDrawer(AppPrefs.visibleItems);
    }

    /** The apps and folders of a drawer folder. */
    private List<ContactEntry> folderApps(String folderId) {
        List<ContactEntry> apps = new ArrayList<>();
        Cursor c = AppPrefs.database.rawQuery("SELECT pname,cname FROM folderapps WHERE id=?", new String[]{folderId});
        while (c.moveToNext()) {
            ContactEntry entry = findMatchingItem(c.getString(0), c.getString(1));
            if (entry != null)
                apps.add(entry);
        }
        c.close();
        return apps;
    }

    @Override
    public void onItemClicked(ContactEntry model, View view) {
        if (model.source.equals(FOLDER)) {
            folderOpen = true;
            showInDrawer(folderApps(model.number));
        } else
            startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(model.number, model.source)));
    }

    @Override
    public void onBackPressed() {
        if (folderOpen)
            openDrawer();
        else
            drawer.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onGesture(String name) {
        if (name.equals("swipeupforapps"))
            openDrawer();
    }

    @Override
    public void onHold() {
    }

    @Override
    public void onGestureTouch(MotionEvent event) {
    }

    @Override
    public void onDoubleTapped() {
    }

    @Override
    public void onItemClick2(ItemInfo item) {
        if (item.intent != null)
            startApp(item.intent);
    }

    /** A widget whose provider was missing is bound again, in case its app is back. */
    @Override
    public void onWidgetClick(ItemInfo item) {
        if (item.view.getParent() instanceof DragLayout)
            ((DragLayout) item.view.getParent()).moveItem(item);
        else
            ((DragDropLayout) item.view.getParent()).refreshItem(item);
    }

    @Override
    public void onItemDragStart(View view, boolean showHidden) {
    }

    @Override
    public void onItemMoved(ItemInfo itemInfo, boolean isCurrent, boolean canDrop, boolean rebindView) {
    }

    @Override
    public boolean isSlotFree(int slotNumber) {
        return true;
    }

    @Override
    public void onItemDropped(ItemInfo itemInfo, ItemInfo dropTarget, int type) {
    }

    @Override
    public void onDragEnd(boolean canceled, ItemInfo itemInfo, boolean rebindView, int type) {
    }

    @Override
    public void onLayoutChanged() {
    }

    @Override
    public int findPosition(int column, boolean isFolderAddition) {
        return column;
    }

    /** Package added, removed or changed, and external apps (un)available. */
    static class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppPrefs.screenHandler != null)
                AppPrefs.screenHandler.reloadApps();
        }
    }

    /** An app's unread count, or its removal. */
    static class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pkg = intent.getStringExtra("badge_count_package_name");
            if (pkg == null)
                return;
            if ("g.app.gl.al.NOTIFICATION_COUNT_REMOVED".equals(intent.getAction()))
                UnreadStore.removeBadge(pkg);
            else
                UnreadStore.setUnreadCount(pkg, intent.getIntExtra("badge_count", 0));
            if (AppPrefs.screenHandler != null)
                AppPrefs.screenHandler.showUnreadCount(pkg);
        }
    }

    /** A drawer cell of R.layout.list_item for each entry, sized by the drawer settings. */
    private class DrawerAdapter extends BaseAdapter {
        private final int iconSize = AppPrefs.prefs.getInt("IMGHEIGHT", 50);
        private final int textSize = AppPrefs.prefs.getInt("TXTSIZE", 10);
        private final int textHeight = AppPrefs.prefs.getInt("TXTHEIGHT", 20);

        @Override
        public int getCount() {
            return drawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return drawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.list_item, parent, false);
            ContactEntry entry = drawerItems.get(position);
            View holder = view.findViewById(R.id.item_app_icon_count_holder);
            holder.getLayoutParams().width = holder.getLayoutParams().height = iconSize;
            ((ImageView) view.findViewById(R.id.item_app_icon)).setImageDrawable(entry.icon);
            TextView label = (TextView) view.findViewById(R.id.item_app_label);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            label.getLayoutParams().height = textHeight;
            label.setText(entry.name);
            TextView count = (TextView) view.findViewById(R.id.item_app_count);
            boolean showCount = entry.rank > 0 && AppPrefs.prefs.getBoolean("UNREADCOUNT_" + entry.number, true);
            count.setVisibility(showCount ? View.VISIBLE : View.GONE);
            count.setText(String.valueOf(entry.rank));
            return view;
        }
    }
}
