package g.app.gl.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import app.gl.icon.ProfileImageLoader;
import app.gl.icon.listener.ItemClickListener;
import app.gl.icon.listener.ItemLongClickListener;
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
import app.homescreen.HomeScreenItem;
import app.homescreen.HomeScreenView;
import app.resize.WidgetResizer;
import g.app.gl.lock.LockCallback;
import g.app.gl.lock.PatternLockLayout;
import g.app.gl.lock.PinKeypadView;

/**
 * The launcher's home screen: the home pages, the dock and the app drawer.
 */
public class HomeActivity extends Activity implements DragCallback, ItemClickListener.ItemClickCallback,
        ItemLongClickListener.ItemLongClickCallback, GestureHandler.GestureCallbacks, WidgetPicker.Listener,
        QuickToggles.ToggleCallbacks {

    private static final int WIDGET_HOST_ID = 1024;
    /**
     * The class name, or drawer source, that marks a folder; its package name is then the folder's
     * id.
     */
    private static final String FOLDER = "g.glauncher.folder";
    /**
     * Request codes for onActivityResult; each must differ from the others.
     */
    private static final int REQUEST_BIND = 1, REQUEST_CONFIGURE = 2, REQUEST_SHORTCUT = 3;
    private static final int REQUEST_PERMISSION = 4;

    /** Set when the pages must be built again, or only redrawn, the next time the launcher resumes. */
    static boolean reloadNeeded, refreshNeeded;

    /** The drawer entry of this activity, visible or hidden; null when there is none. */
    public static ContactEntry findMatchingItem(String pkg, String cls) {
        // Visible entries are searched before hidden ones, so the first match wins; a list that is
        // not loaded yet is skipped.
        for (List<ContactEntry> list : new List[]{AppPrefs.visibleItems, AppPrefs.hiddenItems}) {
            if (list == null)
                continue;
            for (ContactEntry entry : list)
                if (pkg.equals(entry.number) && cls.equals(entry.source))
                    return entry;
        }
        return null;
    }

    /** True when the package is one of the hidden apps. */
    public static boolean isHiddenPackage(String pkg) {
        if (AppPrefs.hiddenItems != null)
            for (ContactEntry entry : AppPrefs.hiddenItems)
                if (pkg.equals(entry.number))
                    return true;
        return false;
    }

    /** Clears every gesture slot whose target is this id. */
    static void removeGesturesMatching(Context context, String id) {
        SQLiteDatabase swipeDb = AppPrefs.openSwipeDb(context);
        // The slots are read before the rows are deleted, because afterwards no row would name
        // them.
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
    /** The PAGETRANSFORMER the pages were last turned with. */
    private int transition;
    private DragController controller;
    private GestureHandler gestures;
    private List<ContactEntry> drawerItems;
    private boolean folderOpen;
    /** The home's own views, and the layer over them where the pickers, the overview and the resize frame show. */
    private RelativeLayout homeLayout, overlay;
    private WidgetPicker widgetPicker;
    private HomeScreenView pagesView;
    private View resizeFrame;
    private ItemInfo resizing;
    /** The widget or shortcut picked, while it is bound, configured or made. */
    private ShortcutItem picked;
    private int pickedWidgetId;
    private float downX, downY;
    /** A drawer entry or a home item held down: moved, it is dragged; let go in place, its menu shows. */
    private View pressed;
    private ContactEntry pressedEntry;
    private ScaleGestureDetector pinch;
    /** Where on the home a touch counts as a gesture: GestureRegion's position, vertical and horizontal sizes. */
    private String[] region;
    private boolean regionMainPageOnly;
    private QuickToggles toggles;
    private EditText command;
    private ImageView userPicture;
    /** The picture that follows the finger while an item is dragged, and that item. */
    private View dragView;
    private ItemInfo dragged;
    private int edgeDirection;
    /**
     * Reposts itself every 600 ms, so holding an item at an edge keeps turning pages until drag or
     * onDragEnd removes it.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            pager.setCurrentItem(pager.getCurrentItem() + edgeDirection);
            pager.postDelayed(this, 600);
        }
    };
    /** A look changed in the settings ("g.app.gl.al.THEME_CHANGED"). */
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings load first: everything below reads AppPrefs.prefs.
        AppPrefs.load(this);
        // Set before the receivers are registered, since they reach the home through
        // AppPrefs.home.
        AppPrefs.home = this;
        AppPrefs.drawerClickCallback = this;
        AppPrefs.drawerLongClickCallback = this;
        AppPrefs.widgetHost = new WidgetHost(this, WIDGET_HOST_ID);
        AppPrefs.widgetHost.startListening();
        AppPrefs.iconSize = AppPrefs.prefs.getInt("HOMEIMGHEIGHT", 50);
        // Must run before the GestureHandler below, which reads HEIGHT, NAVHEIGHT, DOCKHEIGHT and
        // STATUSHEIGHT; apply() updates the in-memory values at once.
        saveScreenSizes();
        loadApps();
        AppPrefs.packageReceiver = new PackageReceiver();
        AppPrefs.externalAppsReceiver = new PackageReceiver();
        AppPrefs.badgeReceiver = new BadgeReceiver();
        AppPrefs.screenOnReceiver = new ScreenOnReceiver();
        ReceiverRegistrar.registerAll(getApplication());

        setContentView(R.layout.home);
        homeLayout = (RelativeLayout) findViewById(R.id.home_layout);
        overlay = (RelativeLayout) findViewById(R.id.home_overlay);
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float scale;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The pinch counts when the product of the scale factors drops below 0.8: fingers
                // closing from 200 px to 150 px apart give 0.75.
                if (scale < 0.8f && pagesView == null)
                    showPages();
            }
        });
        controller = new DragController(this);
        dock = (DockLayout) findViewById(R.id.home_dock);
        // The dock must be bound before loadPages, and AppPrefs.dock is set from it.
        dock.load(controller, this);
        AppPrefs.dock = dock;
        pager = (CustomViewPager) findViewById(R.id.home_pager);
        loadPages();
        drawer = (GridView) findViewById(R.id.app_drawer);
        drawer.setPadding(0, 0, 0, AppPrefs.prefs.getInt("NAVHEIGHT", 0));
        drawer.setNumColumns(AppPrefs.prefs.getInt("COLUMNNO", 4));
        drawer.setOnItemClickListener(new ItemClickListener());
        drawer.setOnItemLongClickListener(new ItemLongClickListener("home"));
        // Gesture height is the screen less the navigation bar and dock: 1920 − 96 − 90 = 1734.
        gestures = new GestureHandler(this, this, AppPrefs.prefs.getInt("HEIGHT", 0) - AppPrefs.prefs.getInt("NAVHEIGHT", 0)
                - AppPrefs.prefs.getInt("DOCKHEIGHT", 0), AppPrefs.prefs.getInt("STATUSHEIGHT", 0));
        registerReceiver(themeReceiver, new IntentFilter("g.app.gl.al.THEME_CHANGED"));
        // The welcome screen and tutorial come once, on the first start.
        if (!AppPrefs.prefs.getBoolean("STARTHELPERCOMPLETED", false))
            startActivity(new Intent(this, StartHelper.class));
        setupGestureActions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings screen may have changed the transition since the last resume, so it is read
        // again here.
        int transition = AppPrefs.prefs.getInt("PAGETRANSFORMER", 0);
        // Every page takes the pending reload, or the lighter refresh, before the flags are
        // cleared below.
        for (DragLayout page : pages) {
            if (reloadNeeded)
                page.reload();
            else if (refreshNeeded)
                page.refresh();
            // A new transition starts from pages as no transition left them.
            if (transition != this.transition) {
                page.setVisibility(View.VISIBLE);
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
                page.setRotationY(0);
            }
        }
        // Cleared only after the loop, so every page sees the same request.
        reloadNeeded = refreshNeeded = false;
        this.transition = transition;
        // An index with no transformer gives null, which is the plain slide.
        pager.setPageTransformer(false, transformer(transition));
        setSystemBars();
    }

    /** Home pressed while the launcher runs: the main page shows. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pager.setCurrentItem(AppPrefs.prefs.getInt("MAINHOMEPAGE", 0));
    }

    /**
     * The status and navigation bars as Look and feel sets them: transparent, or in their colours,
     * with dark icons on BLACKSYSTEMDECOR. The home reaches down behind the navigation bar.
     */
    private void setSystemBars() {
        // Bar colours and the system UI flags used below need Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        Window window = getWindow();
        boolean transparent = AppPrefs.prefs.getBoolean("ISINVISNAV", true);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(transparent ? Color.TRANSPARENT : AppPrefs.prefs.getInt("STATUSBARCLR", Color.BLACK));
        // The navigation bar is coloured when it is opaque; when it is transparent, it is only
        // cleared if it is drawn in the display.
        if (!transparent || AppPrefs.prefs.getBoolean("ISNAVINDISP", false))
            window.setNavigationBarColor(transparent ? Color.TRANSPARENT : AppPrefs.prefs.getInt("NAVBARCLR", Color.BLACK));
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (AppPrefs.prefs.getBoolean("BLACKSYSTEMDECOR", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onDestroy() {
        AppPrefs.widgetHost.stopListening();
        unregisterReceiver(themeReceiver);
        super.onDestroy();
    }

    /** The page transition a PAGETRANSFORMER setting names; 0 is the plain slide. */
    static CustomViewPager.PageTransformer transformer(int index) {
        // The stored PAGETRANSFORMER is an index into this array, so its order must stay fixed: 1
        // is the accordion and 11 the zoom.
        CustomViewPager.PageTransformer[] transformers = {null, new AccordionTransformer(), new CubeInTransformer(),
                new CubeTransformer(), new DepthScaleTransformer(), new FlipTransformer(), new RotateYTransformer(),
                new ScaleFadeTransformer(), new SlideFadeTransformer(), new ZoomFadeTransformer(),
                new ZoomOutTransformer(), new ZoomTransformer()};
        // Zero, negative and too-large values all give the plain slide.
        return index > 0 && index < transformers.length ? transformers[index] : null;
    }

    private int systemDimension(String name) {
        // getIdentifier gives 0 when the platform has no such dimension; the size is then taken as
        // 0.
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Measures the screen, the system bars and the dock for the screens that place their views by them. */
    private void saveScreenSizes() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        int status = systemDimension("status_bar_height");
        // A navigation bar is counted only on devices with no permanent menu key that define its
        // height.
        boolean navInDisplay = !ViewConfiguration.get(this).hasPermanentMenuKey() && systemDimension("navigation_bar_height") > 0;
        int nav = navInDisplay ? systemDimension("navigation_bar_height") : 0;
        // 10 dp of padding; at density 2.0 that is 20 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // With the defaults at density 2.0, the dock is 50 + 20 + 20 = 90.
        int dockHeight = AppPrefs.prefs.getInt("DOCKIMGHEIGHT", 50) + AppPrefs.prefs.getInt("DOCKTXTHEIGHT", 20) + padding;
        AppPrefs.prefs.edit().putInt("WIDTH", size.x).putInt("HEIGHT", size.y).putInt("STATUSHEIGHT", status)
                .putInt("NAVHEIGHT", nav).putInt("DOCKHEIGHT", dockHeight)
                .putInt("HEIGHTOFPAGE", size.y - status - nav - dockHeight).putBoolean("ISNAVINDISP", navInDisplay).apply();
    }

    /** Lists the apps and the drawer folders, with the icon pack's icons when one is on. */
    private void loadApps() {
        new AppListLoader(this);
        // The icon pack loads after the app list and before the folders.
        AppPrefs.iconPack = AppPrefs.prefs.getBoolean("ICONPACK", false) ? new IconPackLoader(this) : null;
        new FolderLoader(this);
        // Rebuilt from hiddenItems after the loaders have filled it.
        AppPrefs.hiddenPackages = new ArrayList<>();
        for (ContactEntry entry : AppPrefs.hiddenItems)
            AppPrefs.hiddenPackages.add(entry.number);
    }

    private void loadPages() {
        AppPrefs.pageIds = DragDropDatabase.getPageIds();
        pages = new ArrayList<>();
        for (int i = 0; i < AppPrefs.pageIds.size(); i++) {
            // Each page gets its database id and its position.
            DragLayout page = new DragLayout(this, AppPrefs.pageIds.get(i), i);
            page.setup(controller, this);
            pages.add(page);
        }
        // The limit is the page count, so every page stays attached; the overview can then draw
        // each one, and reload reaches them all.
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
                // The same DragLayout objects are reused; the adapter never creates pages.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The main page is chosen after the adapter is set, so the position exists.
        pager.setCurrentItem(AppPrefs.prefs.getInt("MAINHOMEPAGE", 0));
    }

    /** Lists the apps again and rebuilds the pages, the dock and the drawer from them. */
    void reloadApps() {
        loadApps();
        for (DragLayout page : pages)
            page.reload();
        dock.updateDock(true);
        // Only the top level of the drawer is listed again; an open folder is left as it is.
        if (drawer.getVisibility() == View.VISIBLE && !folderOpen)
            openDrawer();
    }

    /** Reads the settings again and shows them on the pages, the dock and the drawer. */
    void refresh() {
        for (DragLayout page : pages)
            page.reload();
        dock.updateDock(true);
        drawer.setNumColumns(AppPrefs.prefs.getInt("COLUMNNO", 4));
        if (drawer.getVisibility() == View.VISIBLE)
            showInDrawer(drawerItems);
    }

    /** Shows the package's stored unread count on its drawer entries. */
    void showUnreadCount(String pkg) {
        // rank holds the unread count, and the drawer shows it when it is above zero.
        for (List<ContactEntry> list : new List[]{AppPrefs.visibleItems, AppPrefs.hiddenItems})
            for (ContactEntry entry : list)
                if (pkg.equals(entry.number))
                    entry.rank = UnreadStore.getUnreadCount(pkg);
        if (drawer.getAdapter() != null)
            ((BaseAdapter) drawer.getAdapter()).notifyDataSetChanged();
    }

    private void startApp(Intent intent) {
        try {
            // Brings an app's existing task forward rather than stacking a new copy; a failed
            // start does nothing.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
    }

    /** Starts a shortcut's intent, stored as its URI. */
    private void startUri(String uri) {
        try {
            // Flag 0 matches the toUri(0) that stored the URI.
            startApp(Intent.parseUri(uri, 0));
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
    }

    private void showInDrawer(List<ContactEntry> entries) {
        drawerItems = entries;
        drawer.setAdapter(new DrawerAdapter());
        // the wallpaper dimmed by BACKALPHAWALL, under the drawer colour
        drawer.setBackground(new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.argb(AppPrefs.prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0)),
                new ColorDrawable(AppPrefs.prefs.getInt("DRAWERCLR", Color.WHITE))}));
        drawer.setVisibility(View.VISIBLE);
    }

    private void openDrawer() {
        folderOpen = false;
        showInDrawer(AppPrefs.visibleItems);
    }

    /** The apps and folders of a drawer folder. */
    private List<ContactEntry> folderApps(String folderId) {
        List<ContactEntry> apps = new ArrayList<>();
        // Rows whose app is no longer listed are left out.
        Cursor c = AppPrefs.folderDb.rawQuery("SELECT pname,cname FROM folderapps WHERE id=?", new String[]{folderId});
        while (c.moveToNext()) {
            ContactEntry entry = findMatchingItem(c.getString(0), c.getString(1));
            if (entry != null)
                apps.add(entry);
        }
        c.close();
        return apps;
    }

    /** The apps and shortcuts of a home folder, a shortcut with its intent URI as the tag. */
    private List<ContactEntry> homeFolderItems(String folderId) {
        List<ContactEntry> items = new ArrayList<>();
        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT pname,cname,label,current_icon,icon,intent FROM drag_drop_table"
                + " WHERE pageid=? ORDER BY x", new String[]{folderId});
        while (c.moveToNext()) {
            // A class name starting with "+" marks a shortcut (storeShortcut writes it); other
            // rows must match a drawer app or they are skipped.
            boolean shortcut = c.getString(1).startsWith("+");
            ContactEntry entry = shortcut ? new ContactEntry() : findMatchingItem(c.getString(0), c.getString(1));
            if (entry == null)
                continue;
            if (shortcut) {
                entry.number = c.getString(0);
                entry.source = c.getString(1);
                entry.name = c.getString(2);
                entry.tag = c.getString(5);
                // The edited icon (current_icon) wins when it holds bytes; otherwise the stored
                // icon is used.
                byte[] icon = c.getBlob(3) != null && c.getBlob(3).length > 0 ? c.getBlob(3) : c.getBlob(4);
                entry.icon = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
            }
            items.add(entry);
        }
        c.close();
        return items;
    }

    @Override
    public void onItemClicked(ContactEntry model, View view) {
        // The folder check comes first; "+" marks a shortcut, whose tag is its intent URI.
        if (model.source.equals(FOLDER)) {
            folderOpen = true;
            showInDrawer(folderApps(model.number));
        } else if (model.source.startsWith("+"))
            startUri(model.tag);
        else
            startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(model.number, model.source)));
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: resize frame, widget picker, overview, folder, then
        // the drawer.
        if (resizeFrame != null)
            endResize();
        else if (widgetPicker != null) {
            // The picker stays while dismissPreview reports false.
            if (widgetPicker.dismissPreview())
                widgetPicker = null;
        } else if (pagesView != null) {
            pagesView.hide();
            pagesView = null;
        } else if (folderOpen)
            openDrawer();
        else
            drawer.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // During a drag every event goes to drag(); views, pinch and gestures see none.
        if (dragView != null) {
            drag(ev);
            return true;
        }
        // Runs before ACTION_DOWN is recorded, so the press is measured from the down that began
        // the long press.
        if (pressed != null && endPress(ev))
            return true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
        }
        // A tap beside the resize frame ends it; a tap on the widget switches its padding.
        if (resizeFrame != null && ev.getAction() == MotionEvent.ACTION_UP && !movedFromDown(ev)) {
            if (contains(resizing.view, downX, downY))
                ((DragLayout) resizing.view.getParent()).togglePadding(resizing);
            else if (!touchesHandle((ViewGroup) resizeFrame))
                endResize();
        }
        // Both detectors see every event not taken above, and the views still get it afterwards.
        pinch.onTouchEvent(ev);
        gestures.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** True when the finger has gone past the touch slop since it came down. */
    private boolean movedFromDown(MotionEvent ev) {
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Either axis may pass the slop: with a slop of 16 px, moving 20 px sideways counts.
        return Math.abs(ev.getRawX() - downX) >= slop || Math.abs(ev.getRawY() - downY) >= slop;
    }

    private boolean touchesHandle(ViewGroup frame) {
        for (int i = 0; i < frame.getChildCount(); i++)
            if (contains(frame.getChildAt(i), downX, downY))
                return true;
        return false;
    }

    private void endResize() {
        overlay.removeView(resizeFrame);
        resizeFrame = null;
        resizing = null;
    }

    /** The resize frame over a widget dropped on a page. */
    private void showResizer(ItemInfo widget) {
        int[] at = new int[2], page = new int[2];
        overlay.getLocationOnScreen(at);
        pages.get(pager.getCurrentItem()).getLocationOnScreen(page);
        new WidgetResizer(this, overlay, widget, controller, AppPrefs.prefs.getInt("HOMETXTWIDTH", 70),
                AppPrefs.prefs.getInt("HOMEIMGHEIGHT", 50) + AppPrefs.prefs.getInt("HOMETXTHEIGHT", 20),
                AppPrefs.prefs.getInt("HOMEROWNO", 5), AppPrefs.prefs.getInt("HOMECOLUMNNO", 4), page[1] - at[1]);
        // WidgetResizer adds its frame as the overlay's last child, so that child is taken right
        // after it is built.
        resizeFrame = overlay.getChildAt(overlay.getChildCount() - 1);
        resizing = widget;
    }

    private static Bitmap picture(View view) {
        // createBitmap rejects a zero size, so a view that has not been laid out still gets a 1×1
        // picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** The home menu: what the home offers. */
    private void showHomeMenu() {
        final int[] entries = {R.string.widgets, R.string.pages, R.string.wallpaper, R.string.settings};
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++)
            labels[i] = getString(entries[i]);
        new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries are matched by string id, not position, so the list can be reordered.
                if (entries[which] == R.string.widgets)
                    widgetPicker = new WidgetPicker(HomeActivity.this, overlay, HomeActivity.this,
                            AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fade_in),
                            AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fade_out));
                else if (entries[which] == R.string.pages)
                    showPages();
                else if (entries[which] == R.string.wallpaper)
                    startActivity(new Intent(HomeActivity.this, WallpaperSet.class));
                else
                    startActivity(new Intent("g.app.gl.al.SettingsActivity"));
            }
        }).show();
    }

    /** The page overview, one tile for each page with its picture. */
    private void showPages() {
        List<HomeScreenItem> screens = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            HomeScreenItem screen = new HomeScreenItem();
            // The page's tag is its database id; main compares the position instead.
            screen.setPageNumber((Integer) pages.get(i).getTag());
            screen.setBitmap(picture(pages.get(i)));
            screen.main = i == AppPrefs.prefs.getInt("MAINHOMEPAGE", 0);
            screens.add(screen);
        }
        pagesView = new HomeScreenView(this, homeLayout, overlay, screens, AnimationUtils.loadAnimation(this, R.anim.fade_in),
                AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }

    /** The overview closed: the pager is built again when pages were added, deleted, moved or a new main page set. */
    public void onScreensClosed(boolean changed) {
        pagesView = null;
        if (!changed) {
            pager.setCurrentItem(AppPrefs.prefs.getInt("MAINHOMEPAGE", 0));
            return;
        }
        // The adapter is detached before the views are emptied; loadPages then builds new pages.
        pager.setAdapter(null);
        for (DragLayout page : pages)
            page.removeAllViews();
        loadPages();
    }

    /** A long press on a widget or shortcut of the picker adds it to the current page. */
    @Override
    public void onWidgetSelected(ShortcutItem item, View itemView) {
        // The picker is gone before any bind or configure screen opens.
        widgetPicker.clearViews();
        widgetPicker = null;
        picked = item;
        // Items that are not visible are shortcut makers: their activity is asked to create a
        // shortcut.
        if (!item.visible) {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(item.component), REQUEST_SHORTCUT);
            return;
        }
        // The id is allocated first; every failure path below frees it.
        pickedWidgetId = AppPrefs.widgetHost.allocateAppWidgetId();
        // Binds at once when the launcher holds the bind permission; otherwise the system asks the
        // user.
        if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(pickedWidgetId, item.component))
            configureWidget();
        else
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pickedWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.component), REQUEST_BIND);
    }

    private void configureWidget() {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(pickedWidgetId);
        // Providers with a configure activity are configured before they are placed.
        if (info != null && info.configure != null)
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pickedWidgetId), REQUEST_CONFIGURE);
        else
            addWidget();
    }

    /** The bound widget becomes a page item with the picker's spans. */
    private void addWidget() {
        ItemInfo widget = new ItemInfo();
        widget.packageName = picked.component.getPackageName();
        // A "!" prefix marks a widget row; removeFromHome and onItemDragStart test for it.
        widget.className = "!" + picked.component.getClassName();
        widget.widgetId = pickedWidgetId;
        widget.spanX = picked.spanX;
        widget.spanY = picked.spanY;
        if (!addToPage(widget))
            AppPrefs.widgetHost.deleteAppWidgetId(pickedWidgetId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A made shortcut is stored. A canceled or empty shortcut result does nothing, as no
        // widget id was allocated for it.
        if (requestCode == REQUEST_SHORTCUT && resultCode == RESULT_OK && data != null)
            storeShortcut(data);
        else if (requestCode != REQUEST_SHORTCUT && resultCode != RESULT_OK)
            AppPrefs.widgetHost.deleteAppWidgetId(pickedWidgetId);
        else if (requestCode == REQUEST_BIND)
            configureWidget();
        else if (requestCode == REQUEST_CONFIGURE)
            addWidget();
    }

    /** The shortcut a shortcut activity made: its intent, name and icon become a page item. */
    private void storeShortcut(Intent data) {
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent.ShortcutIconResource resource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // A resource icon is drawn only when no bitmap came with the shortcut.
        if (icon == null && resource != null)
            try {
                Resources resources = getPackageManager().getResourcesForApplication(resource.packageName);
                Drawable drawable = resources.getDrawable(resources.getIdentifier(resource.resourceName, null, null));
                // A drawable without an intrinsic size makes createBitmap throw; the catch leaves
                // icon null, and the shortcut is dropped below.
                icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                drawable.draw(new Canvas(icon));
            } catch (Exception e) {
                ErrorSilencer.swallow(e);
            }
        if (intent == null || icon == null)
            return;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        ItemInfo shortcut = new ItemInfo();
        shortcut.packageName = picked.component.getPackageName();
        // The "+" prefix marks a shortcut row, which homeFolderItems and onItemClicked test for.
        shortcut.className = "+" + picked.component.getClassName();
        shortcut.label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // toUri(0) pairs with parseUri(uri, 0) in startUri.
        shortcut.intentUri = intent.toUri(0);
        shortcut.iconBytes = png.toByteArray();
        shortcut.spanX = shortcut.spanY = 1;
        addToPage(shortcut);
    }

    /** Stores the new item in the first free place of the current page and shows it; false when the page is full. */
    private boolean addToPage(ItemInfo item) {
        DragLayout page = pages.get(pager.getCurrentItem());
        // Gives {column, row}, or null when nothing fits the item's spans.
        int[] cell = controller.findFreeCell(pager.getCurrentItem(), item);
        if (cell == null) {
            Toast.makeText(this, R.string.no_room_on_page, Toast.LENGTH_SHORT).show();
            return false;
        }
        item.pageId = (Integer) page.getTag();
        item.column = item.lastColumn = cell[0];
        item.row = item.lastRow = cell[1];
        // The row is saved before the view is bound.
        DragDropDatabase.addItem(item);
        page.rebindItem(item);
        return true;
    }

    private static boolean contains(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Hidden views never contain the point; right and bottom edges are exclusive, so a 100 px
        // view at 0 covers 0 to 99.
        return view.isShown() && x >= at[0] && x < at[0] + view.getWidth() && y >= at[1] && y < at[1] + view.getHeight();
    }

    /** The dragged picture follows the finger; the controller shows the place under it and drops on release. */
    private void drag(MotionEvent ev) {
        float x = ev.getRawX(), y = ev.getRawY();
        int[] at = new int[2];
        ((View) dragView.getParent()).getLocationOnScreen(at);
        // The picture is centred on the finger, in its parent's coordinates.
        dragView.setTranslationX(x - at[0] - dragView.getWidth() / 2f);
        dragView.setTranslationY(y - at[1] - dragView.getHeight() / 2f);
        View removeTarget = findViewById(R.id.home_remove);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // The item is removed only on a lift over the remove target; a cancel just drops it.
            controller.drop(ev.getAction() == MotionEvent.ACTION_UP && contains(removeTarget, x, y));
            return;
        }
        // Over the remove target there is no dragOver, so the last shown place stays.
        if (ev.getAction() != MotionEvent.ACTION_MOVE || contains(removeTarget, x, y))
            return;
        // The dock's first child holds its items; coordinates are made relative to whichever
        // layout is under the finger.
        ViewGroup layout = contains(dock, x, y) ? (ViewGroup) dock.getChildAt(0) : pages.get(pager.getCurrentItem());
        layout.getLocationOnScreen(at);
        controller.dragOver(layout, pager.getCurrentItem(), (int) x - at[0], (int) y - at[1]);
        // Holding the item at a side edge of a page turns the page.
        float edge = 20 * getResources().getDisplayMetrics().density;
        // At density 2.0 the edge is 40 px: x below 40 turns left, and x above width − 40 turns
        // right. The dock never turns pages.
        int direction = layout == dock.getChildAt(0) ? 0 : x < edge ? -1 : x > pager.getWidth() - edge ? 1 : 0;
        // The timer restarts only when the direction changes, so the first turn comes 600 ms after
        // reaching the edge.
        if (direction != edgeDirection) {
            edgeDirection = direction;
            pager.removeCallbacks(turnPage);
            if (direction != 0)
                pager.postDelayed(turnPage, 600);
        }
    }

    /** Starts dragging the item with a picture of its view; the remove target shows. */
    private void startDrag(View source, ItemInfo item) {
        dragged = item;
        Bitmap picture = picture(source);
        ImageView image = new ImageView(this);
        image.setImageBitmap(picture);
        int[] from = new int[2], at = new int[2];
        source.getLocationOnScreen(from);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        content.getLocationOnScreen(at);
        image.setTranslationX(from[0] - at[0]);
        image.setTranslationY(from[1] - at[1]);
        // The picture starts exactly over its source; drag() then centres it on the finger.
        content.addView(image, new FrameLayout.LayoutParams(picture.getWidth(), picture.getHeight()));
        dragView = image;
        if (item.view != null)
            item.view.setAlpha(0.4f);
        drawer.setVisibility(View.GONE);
        findViewById(R.id.home_remove).setVisibility(View.VISIBLE);
    }

    /** A drawer app dragged: a new home item for it is dragged; false for a folder. */
    private boolean dragToHome(ContactEntry entry, View view) {
        // Drawer folders cannot go to the home; endPress then gives up the gesture.
        if (entry.source.equals(FOLDER))
            return false;
        ItemInfo item = new ItemInfo();
        item.packageName = entry.number;
        item.className = entry.source;
        // A new home item takes one cell.
        item.spanX = item.spanY = 1;
        item.icon = entry.icon;
        controller.setCurrentItem(item);
        startDrag(view, item);
        return true;
    }

    /** A long press on a drawer entry waits to be moved or let go (endPress). */
    @Override
    public boolean onItemLongClicked(ContactEntry entry, View view, String action) {
        pressed = view;
        pressedEntry = entry;
        return true;
    }

    /** The finger moved or lifted after a long press: true when a move started the drag and took the event. */
    private boolean endPress(MotionEvent ev) {
        View view = pressed;
        ContactEntry entry = pressedEntry;
        if (ev.getAction() == MotionEvent.ACTION_MOVE && movedFromDown(ev)) {
            // Cleared first, so later events of this gesture go to the drag path and not back
            // here.
            pressed = null;
            pressedEntry = null;
            // While the home layout is locked (HOMELOCKED) nothing is dragged.
            if (homeLocked()) {
                controller.setCurrentItem(null);
                return false;
            }
            // A null entry means a home item, whose view's tag is its ItemInfo.
            if (entry == null)
                startDrag(view, (ItemInfo) view.getTag());
            else if (!dragToHome(entry, view))
                return false;
            drag(ev);
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = null;
            pressedEntry = null;
            controller.setCurrentItem(null);
            // A lift shows the menu; a cancel only clears the press.
            if (ev.getAction() == MotionEvent.ACTION_UP)
                showItemMenu(entry, entry == null ? (ItemInfo) view.getTag() : null);
        }
        return false;
    }

    /** The long-press menu of a drawer entry (hide, edit, app info, uninstall) or of a home item (edit). */
    private void showItemMenu(final ContactEntry entry, final ItemInfo item) {
        // Home items get Edit; drawer folders get Hide and Edit; apps also get App info and
        // Uninstall.
        final int[] entries = item != null ? new int[]{R.string.edit} : entry.source.equals(FOLDER)
                ? new int[]{R.string.hide, R.string.edit} : new int[]{R.string.hide, R.string.edit, R.string.app_info, R.string.uninstall};
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++)
            labels[i] = getString(entries[i]);
        new AlertDialog.Builder(this).setItems(labels, (dialog, which) -> {
            if (entries[which] == R.string.hide) {
                // The entry reaches Hidden through AppPrefs.itemsToHide.
                AppPrefs.itemsToHide = new ArrayList<>(Collections.singletonList(entry));
                startActivity(new Intent(this, Hidden.class).putExtra("TOHIDE", true));
            } else if (entries[which] == R.string.edit && item != null)
                startActivity(new Intent(this, IconEdit.class).putExtra("packageName", item.packageName)
                        .putExtra("className", item.className).putExtra("from", "HOME").putExtra("id", item.id));
            else if (entries[which] == R.string.edit)
                startActivity(new Intent(this, IconEdit.class).putExtra("packageName", entry.number)
                        .putExtra("className", entry.source).putExtra("from", "DRAWER"));
            else
                startActivity(new Intent(entries[which] == R.string.app_info ? Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        : Intent.ACTION_DELETE, Uri.parse("package:" + entry.number)));
        }).show();
    }

    /** The hidden apps (action "g.app.gl.al.hided"). */
    void openHiddenApps() {
        startActivity(new Intent(this, Hidden.class));
    }

    /** IconEdit or WallpaperSet changed a home item (its row is saved): it shows its new icon and label. */
    public void setIconData(int id, byte[] icon, String label) {
        // Pages first, then the dock; the first view whose id matches is updated, and the search
        // stops.
        List<ViewGroup> layouts = new ArrayList<ViewGroup>(pages);
        layouts.add((ViewGroup) dock.getChildAt(0));
        for (ViewGroup layout : layouts)
            for (int i = 0; i < layout.getChildCount(); i++) {
                Object tag = layout.getChildAt(i).getTag();
                // Children without an ItemInfo tag are skipped.
                if (!(tag instanceof ItemInfo) || ((ItemInfo) tag).id != id)
                    continue;
                ((ItemInfo) tag).customIconBytes = icon;
                ((ItemInfo) tag).label = label;
                rebind((ItemInfo) tag);
                return;
            }
    }

    /** IconEdit or WallpaperSet changed a drawer entry (its row is saved): it shows its new icon and label. */
    public void updateDrawerEntry(String pkg, String cls, Drawable icon, String label) {
        ContactEntry entry = findMatchingItem(pkg, cls);
        if (entry == null)
            return;
        if (icon != null)
            entry.icon = icon;
        entry.name = label;
        if (drawer.getVisibility() == View.VISIBLE)
            showInDrawer(drawerItems);
    }

    @Override
    public void onGesture(String name) {
        if (name.equals("swipeupforapps"))
            openDrawer();
        else
            runSlot(name);
    }

    /** A long press on an empty part of the home opens the home menu. */
    @Override
    public void onHold() {
        // No menu during a drag, with the drawer open, or while anything shows on the overlay.
        if (dragView != null || drawer.getVisibility() == View.VISIBLE || overlay.getChildCount() > 0)
            return;
        for (ViewGroup layout : new ViewGroup[]{pages.get(pager.getCurrentItem()), (ViewGroup) dock.getChildAt(0)})
            for (int i = 0; i < layout.getChildCount(); i++)
                if (contains(layout.getChildAt(i), downX, downY))
                    return;
        showHomeMenu();
    }

    @Override
    public void onGestureTouch(MotionEvent event) {
    }

    @Override
    public void onDoubleTapped() {
        runSlot("doubletap");
    }

    @Override
    public void onHomeItemClick(ItemInfo item) {
        if (item.className.equals(FOLDER)) {
            folderOpen = false;
            showInDrawer(homeFolderItems(item.packageName));
        } else if (item.intent != null)
            startApp(item.intent);
    }

    /** A widget whose provider was missing is bound again when its app is back, else offered for removal. */
    @Override
    public void onWidgetClick(final ItemInfo item) {
        // getAppWidgetInfo gives null when the provider is gone.
        if (AppWidgetManager.getInstance(this).getAppWidgetInfo(item.widgetId) == null)
            new AlertDialog.Builder(this).setMessage(R.string.widget_gone).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeFromHome(item);
                        }
                    }).show();
        else
            rebind(item);
    }

    /** Binds the item again in its page or the dock, from its fields. */
    private void rebind(ItemInfo item) {
        // Pages are DragLayouts; the dock's item layout is a DragDropLayout.
        if (item.view.getParent() instanceof DragLayout)
            ((DragLayout) item.view.getParent()).moveItem(item);
        else
            ((DragDropLayout) item.view.getParent()).refreshItem(item);
    }

    /** Deletes the item and its view; a widget's id is freed too, a folder's items go with it. */
    private void removeFromHome(ItemInfo item) {
        ViewGroup layout = (ViewGroup) item.view.getParent();
        boolean widget = item.className.startsWith("!");
        // A folder's contained rows are deleted along with the folder itself.
        if (item.className.equals(FOLDER))
            DragDropDatabase.deleteItemsOn(item.packageName);
        if (layout instanceof DragLayout && widget)
            ((DragLayout) layout).removeWidget(item);
        else if (layout instanceof DragLayout)
            ((DragLayout) layout).deleteItem(item);
        else if (widget)
            ((DragDropLayout) layout).removeWidget(item);
        else
            ((DragDropLayout) layout).deleteItem(item);
    }

    /** A widget is dragged at once, unless the home is locked; another home item waits to be moved or let go (endPress). */
    @Override
    public void onItemDragStart(View view, boolean showHidden) {
        // A widget has no menu, so it drags at once; other items first wait for a move or a lift.
        if (!((ItemInfo) view.getTag()).className.startsWith("!"))
            pressed = view;
        else if (homeLocked())
            controller.setCurrentItem(null);
        else
            startDrag(view, (ItemInfo) view.getTag());
    }

    private static boolean homeLocked() {
        return AppPrefs.prefs.getBoolean("HOMELOCKED", false);
    }

    /** The dragged picture is dimmed where it cannot be dropped; its own view shows only in its own layout. */
    @Override
    public void onItemMoved(ItemInfo itemInfo, boolean isCurrent, boolean canDrop, boolean rebindView) {
        if (!isCurrent)
            return;
        // Half alpha shows that the current place refuses the drop.
        dragView.setAlpha(canDrop ? 1f : 0.5f);
        if (itemInfo.view != null)
            itemInfo.view.setVisibility(rebindView ? View.INVISIBLE : View.VISIBLE);
    }

    /** True when no dock item, bound or not, covers the dock slot, the dragged item aside. */
    @Override
    public boolean isSlotFree(int slotNumber) {
        String slot = String.valueOf(slotNumber);
        // Dock rows have pageid −1, and a row covers slots x to x + spanx − 1. With x = 1 and
        // spanx = 2, slot 2 is taken because 1 ≤ 2 and 3 > 2. The dragged row is excluded so it
        // does not block itself.
        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT id FROM drag_drop_table WHERE pageid=-1 AND x<=? AND x+spanx>? AND id<>?",
                new String[]{slot, slot, String.valueOf(dragged.id)});
        boolean free = c.getCount() == 0;
        c.close();
        return free;
    }

    /**
     * Dropped on an app or shortcut, the two make a new folder in its place; dropped on a folder,
     * the item joins it.
     */
    @Override
    public void onItemDropped(ItemInfo itemInfo, ItemInfo dropTarget, int type) {
        // The parent is read before unbind takes the view out.
        ViewGroup layout = (ViewGroup) dropTarget.view.getParent();
        unbind(dropTarget);
        ItemInfo folder = dropTarget;
        if (dropTarget.className.equals(FOLDER)) {
            // A copy is iterated so that removing from the cache does not break the loop; the
            // folder's cached icon is dropped so it is drawn again.
            for (AppPrefs.CachedFolderIcon icon : new ArrayList<>(AppPrefs.homeFolderIcons))
                if (icon.folderId.equals(folder.packageName))
                    AppPrefs.homeFolderIcons.remove(icon);
        } else {
            // The new folder takes the target's cell.
            folder = new ItemInfo();
            folder.pageId = dropTarget.pageId;
            folder.column = folder.lastColumn = dropTarget.column;
            folder.row = folder.lastRow = dropTarget.row;
            folder.spanX = folder.spanY = 1;
            folder.packageName = String.valueOf(DragDropDatabase.createFolder());
            folder.className = FOLDER;
            folder.label = getString(R.string.folder);
            // The folder row is saved before the target moves into it, so the target takes slot 0
            // and the dropped item slot 1.
            DragDropDatabase.addItem(folder);
            moveIntoFolder(dropTarget, folder.packageName);
        }
        unbind(itemInfo);
        moveIntoFolder(itemInfo, folder.packageName);
        if (layout instanceof DragLayout)
            ((DragLayout) layout).rebindItem(folder);
        else
            ((DragDropLayout) layout).reloadItem(folder);
    }

    private void moveIntoFolder(ItemInfo item, String folderId) {
        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT id FROM drag_drop_table WHERE pageid=?", new String[]{folderId});
        // The slot is the number of rows already in the folder: with 3 items, the new one gets 3.
        item.column = c.getCount();
        c.close();
        item.pageId = Integer.parseInt(folderId);
        item.row = 0;
        // Id 0 means the item was never saved, for example a drawer app dragged in.
        if (item.id == 0)
            DragDropDatabase.addItem(item);
        else
            DragDropDatabase.updateItem(item);
    }

    /** Takes the item's view out of its page or the dock, its row staying. */
    private void unbind(ItemInfo item) {
        // Items without a view, such as a new drawer app, have nothing to take out.
        if (item.view == null)
            return;
        if (item.view.getParent() instanceof DragLayout)
            ((DragLayout) item.view.getParent()).removeItem(item);
        else if (item.view.getParent() instanceof DragDropLayout)
            ((DragDropLayout) item.view.getParent()).removeItem(item);
    }

    /**
     * The drag is over: a drop on the remove target deletes the item, and an item that came from
     * elsewhere is bound where it was dropped.
     */
    @Override
    public void onDragEnd(boolean canceled, ItemInfo itemInfo, boolean rebindView, int type) {
        ((ViewGroup) dragView.getParent()).removeView(dragView);
        dragView = null;
        findViewById(R.id.home_remove).setVisibility(View.INVISIBLE);
        pager.removeCallbacks(turnPage);
        edgeDirection = 0;
        if (itemInfo.view != null) {
            itemInfo.view.setAlpha(1f);
            itemInfo.view.setVisibility(View.VISIBLE);
        }
        // A canceled drag of a widget that lies on the current page opens its resize frame.
        if (canceled && itemInfo.view instanceof app.gl.drag.WidgetHost && itemInfo.view.getParent() == pages.get(pager.getCurrentItem()))
            showResizer(itemInfo);
        if (canceled)
            return;
        // Only items with a view are deleted; a drawer app dropped on the remove target is simply
        // discarded.
        if (type == DragController.REMOVE && itemInfo.view != null)
            removeFromHome(itemInfo);
        else if (type != DragController.REMOVE && rebindView) {
            unbind(itemInfo);
            // Page id −1 is the dock.
            if (itemInfo.pageId == -1)
                ((DragDropLayout) dock.getChildAt(0)).reloadItem(itemInfo);
            for (DragLayout page : pages)
                if (page.getTag().equals(itemInfo.pageId))
                    page.rebindItem(itemInfo);
        }
        if (type == DragController.PAGE && itemInfo.view instanceof app.gl.drag.WidgetHost)
            showResizer(itemInfo);
    }

    /** Dock items were moved out of the way: the dock is bound again from what was saved. */
    @Override
    public void onLayoutChanged() {
        ((DragDropLayout) dock.getChildAt(0)).reload();
    }

    /** The dock column for the finger's column, so that the dragged item fits; an item joining a folder takes it as it is. */
    @Override
    public int findPosition(int column, boolean isFolderAddition) {
        if (isFolderAddition)
            return column;
        // The item must fit before the end: with 5 slots and span 2, column 4 becomes 3, and a
        // negative column becomes 0.
        return Math.max(0, Math.min(column, AppPrefs.prefs.getInt("DOCKITEMSNO", 5) - dragged.spanX));
    }

    private void setupGestureActions() {
        toggles = new QuickToggles(this, this);
        command = (EditText) findViewById(R.id.home_command);
        command.setOnEditorActionListener((view, actionId, event) -> {
            runCommand(view.getText().toString());
            return true;
        });
        findViewById(R.id.home_menu_bar).setOnClickListener(view -> showHomeMenu());
        userPicture = (ImageView) findViewById(R.id.drawer_user);
        // the picture shows with the drawer
        drawer.getViewTreeObserver().addOnGlobalLayoutListener(() -> userPicture.setVisibility(
                drawer.getVisibility() == View.VISIBLE && userPicture.getDrawable() != null ? View.VISIBLE : View.GONE));
        onGestureRegionChanged();
        showUserPicture();
    }

    /** Reads the gesture region that GestureRegion saved. */
    void onGestureRegionChanged() {
        region = new String[]{AppPrefs.prefs.getString("HOMEGESPOSITION", "fill"),
                AppPrefs.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical"),
                AppPrefs.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")};
        regionMainPageOnly = AppPrefs.prefs.getBoolean("HOMEGESONMAINHONLY", false);
    }

    /** True when the touch began inside the gesture region: the home less GestureRegion's margins. */
    private boolean inGestureRegion() {
        if (regionMainPageOnly && pager.getCurrentItem() != AppPrefs.prefs.getInt("MAINHOMEPAGE", 0))
            return false;
        int[] at = new int[2];
        homeLayout.getLocationOnScreen(at);
        int width = homeLayout.getWidth(), height = homeLayout.getHeight();
        // Side margin: none 0, small 1, any other value 2 eighths. On a width of 1080 px, small
        // gives 135 px on each side.
        int sides = Arrays.asList("noneHorizontal", "smallHorizontal").indexOf(region[2]);
        int side = width / 8 * (sides < 0 ? 2 : sides);
        int size = Arrays.asList("noneVertical", "smallVertical", "mediumVertical").indexOf(region[1]);
        // A bottom region starts halfway down and a top region at 0; fill takes 0, 1, 2 or 3
        // eighths for none, small, medium or other.
        int top = region[0].equals("bottom") ? height / 2 : region[0].equals("top") ? 0 : height / 8 * (size < 0 ? 3 : size);
        // For fill, the bottom margin equals the top: small on a height of 1600 px allows y from
        // 200 to 1399.
        int bottom = region[0].equals("top") ? height / 2 : region[0].equals("bottom") ? 0 : top;
        float x = downX - at[0], y = downY - at[1];
        return x >= side && x < width - side && y >= top && y < height - bottom;
    }

    /** Runs the gesture slot's target (SwipeDB): an app, a drawer folder, a shortcut or an action; "None" does nothing. */
    private void runSlot(String key) {
        // The slot is checked first; the touch must also have begun in the region, with the drawer
        // and overlay closed.
        if ("None".equals(AppPrefs.prefs.getString(key + "cna", "None")) || drawer.getVisibility() == View.VISIBLE
                || overlay.getChildCount() > 0 || !inGestureRegion())
            return;
        SQLiteDatabase swipeDb = AppPrefs.openSwipeDb(this);
        Cursor c = swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", new String[]{key});
        ContactEntry target = new ContactEntry();
        // Only the first row for the slot is used; with none, source stays null and nothing runs.
        if (c.moveToNext()) {
            target.number = c.getString(0);
            target.source = c.getString(1);
        }
        c.close();
        swipeDb.close();
        if (target.source == null)
            return;
        // "!sh!" marks a shortcut URI. Launcher actions lose their package prefix, so
        // "g.app.gl.al.LOCK" runs "LOCK". Everything else opens like a drawer item.
        if (target.source.startsWith("!sh!"))
            startUri(target.source.substring(4));
        else if (target.number.equals("g.app.gl.al"))
            runAction(target.source.substring("g.app.gl.al.".length()));
        else
            onItemClicked(target, null);
    }

    /** The launcher actions that AppPickerDialog offers. */
    private void runAction(String action) {
        switch (action) {
            case "HomeActivity.AllApps":
                openDrawer();
                break;
            case "SettingsActivity":
                startActivity(new Intent("g.app.gl.al.SettingsActivity"));
                break;
            case "geshome":
                startActivity(new Intent(this, GLsettings.class).putExtra("which", "swipe"));
                break;
            case "CONTACT":
                command.setVisibility(View.VISIBLE);
                command.requestFocus();
                break;
            case "CHNGEUSER":
                switchUser();
                break;
            case "OPTIONS":
                showHomeMenu();
                break;
            case "TOGGLEMENUBAR":
                toggle(findViewById(R.id.home_menu_bar));
                break;
            case "TOGGLEDOCK":
                toggle(dock);
                break;
            case "TOGGLESTATUSBAR":
                // The value is the inverse of the current flags, masked to FLAG_FULLSCREEN, so the
                // flag flips on or off.
                getWindow().setFlags(~getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case "SWIPEPAGETOLEFT":
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            case "SWIPEPAGETORIGHT":
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case "LOCK":
                DevicePolicyManager policy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                if (policy.isAdminActive(new ComponentName(this, AdminReceiver.class)))
                    policy.lockNow();
                else
                    onMessage(getString(R.string.not_registered_as_admin));
                break;
            case "EXPANDNOTIFICATION":
                callStatusBar("expandNotificationsPanel");
                break;
            case "EXPANDQUICKSETTINGS":
                callStatusBar("expandSettingsPanel");
                break;
            case "RECENTAPPS":
                startApp(new Intent().setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity")));
                break;
            case "hided":
                openHiddenApps();
                break;
        }
    }

    private static void toggle(View view) {
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** The status bar service's panel call (permission EXPAND_STATUS_BAR). */
    private void callStatusBar(String method) {
        try {
            // The service is called through reflection; any failure does nothing.
            Object statusBar = getSystemService("statusbar");
            statusBar.getClass().getMethod(method).invoke(statusBar);
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
    }

    /** A command line "<device> <state>" (wifi, hotspot, bluetooth, data, torch; on, off, toggle) or "call <name>". */
    private void runCommand(String line) {
        // At most two parts: "wifi on" gives ["wifi", "on"], and "call" keeps the whole name as
        // its second word. One word is refused.
        String[] words = line.trim().toLowerCase().split("\\s+", 2);
        command.setText("");
        command.setVisibility(View.GONE);
        if (words.length == 2)
            toggles.execute(words[0], words[1]);
        else
            onMessage(getString(R.string.sorry));
    }

    @Override
    public void onMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** QuickToggles' codes: 100 contacts, 200 call, 300 camera, 400 Bluetooth, 500 WiFi. */
    @Override
    public void onErrorCode(int code) {
        int[] messages = {R.string.contacts_permission_denied, R.string.call_permission_denied, R.string.camera_permission_denied,
                R.string.bluetooth_permission_denied, R.string.wifi_permission_denied};
        // Hundreds map to the table: 100 gives index 0, and 500 gives index 4.
        onMessage(getString(messages[code / 100 - 1]));
    }

    /** A permission is asked for; the hotspot's "modify system settings" comes as a message. */
    @Override
    public void onPermissionRequired(String permission) {
        // Only android.permission names are requested; any other string is shown as a message.
        if (permission.startsWith("android.permission."))
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        else
            onMessage(permission);
    }

    /** The owner (AppPrefs.isOwner) sees the hidden apps; becoming the owner asks the hidden-apps password when one is set. */
    private void switchUser() {
        SQLiteDatabase passwordDb = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        Cursor c = passwordDb.rawQuery("SELECT type,no FROM passwordhide", null);
        // The last row decides: a nonzero type means a pattern, otherwise a PIN.
        boolean pattern = c.moveToLast() && c.getInt(0) != 0;
        // With no stored row, the user switches without being asked.
        String password = c.getCount() > 0 ? c.getString(1) : "";
        c.close();
        passwordDb.close();
        // Leaving the owner never asks for the password.
        if (AppPrefs.isOwner || password.isEmpty()) {
            setOwner(!AppPrefs.isOwner);
            return;
        }
        final View passwordView = getLayoutInflater().inflate(R.layout.password_view, overlay, false);
        LockCallback callback = new LockCallback() {
            @Override
            public void onUnlock() {
                overlay.removeView(passwordView);
                setOwner(true);
            }

            @Override
            public void onForgotPin() {
                overlay.removeView(passwordView);
            }
        };
        ViewGroup host = (ViewGroup) passwordView.findViewById(R.id.password_view);
        int theme = AppPrefs.prefs.getInt("THEME", 0);
        boolean vibrate = AppPrefs.prefs.getBoolean("VIBRATEPATTERN", false);
        if (pattern) {
            PatternLockLayout patternLock = new PatternLockLayout(this);
            patternLock.configure(callback, password, theme, vibrate, AppPrefs.prefs.getBoolean("HIDEPATTERN", false));
            patternLock.setupCompact();
            host.addView(patternLock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            patternLock.consumeParentClicks();
        } else {
            // Flat keys on the pad's colour, as on the other pads; the home's window theme has raised ones.
            PinKeypadView keypad = new PinKeypadView(new ContextThemeWrapper(this, android.R.style.Theme_Material_NoActionBar));
            keypad.configure(callback, password, theme, vibrate);
            keypad.setupDefaultStyle();
            host.addView(keypad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            keypad.blockParentClicks();
        }
        overlay.addView(passwordView);
    }

    private void setOwner(boolean owner) {
        AppPrefs.isOwner = owner;
        // Folders are loaded again for the new user before the drawer is listed.
        new FolderLoader(this);
        showUserPicture();
        if (drawer.getVisibility() == View.VISIBLE && !folderOpen)
            openDrawer();
    }

    /** Shows the current user's picture, saved by WallpaperSet, on the drawer. */
    void showUserPicture() {
        String user = AppPrefs.isOwner ? "owner" : "guest";
        // Reads OWNERIMG or GUESTIMG, then loads the "ownerimg" or "guestimg" picture.
        userPicture.setImageDrawable(AppPrefs.prefs.getBoolean(user.toUpperCase() + "IMG", false)
                ? new ProfileImageLoader().loadProfileImage(this, user + "img") : null);
    }

    /** The screen came on: a torch left on by the command mode is let go when idle. */
    static class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing happens while no home exists.
            if (AppPrefs.home != null)
                AppPrefs.home.toggles.releaseTorchIfIdle();
        }
    }

    /** Package added, removed or changed, and external apps (un)available. */
    static class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppPrefs.home != null)
                AppPrefs.home.reloadApps();
        }
    }

    /** An app's unread count, or its removal. */
    static class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a package are ignored.
            String pkg = intent.getStringExtra("badge_count_package_name");
            if (pkg == null)
                return;
            if ("g.app.gl.al.NOTIFICATION_COUNT_REMOVED".equals(intent.getAction()))
                UnreadStore.removeBadge(pkg);
            else
                UnreadStore.setUnreadCount(pkg, intent.getIntExtra("badge_count", 0));
            if (AppPrefs.home != null)
                AppPrefs.home.showUnreadCount(pkg);
        }
    }

    /** A drawer cell of R.layout.list_item for each entry, sized by the drawer settings. */
    private class DrawerAdapter extends BaseAdapter {
        /**
         * Sizes are read once per adapter; showInDrawer builds a new adapter, so changed settings
         * show on the next listing.
         */
        private final int iconSize = AppPrefs.prefs.getInt("IMGHEIGHT", 50);
        private final int textSize = AppPrefs.prefs.getInt("TXTSIZE", 10);
        private final int textHeight = AppPrefs.prefs.getInt("TXTHEIGHT", 20);
        private final int textColor = AppPrefs.prefs.getInt("APPSCOLR", Color.BLACK);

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
            // Recycled cells are reused; every field, including the count's visibility, is set
            // each time so nothing stays from an earlier entry.
            if (view == null)
                view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.list_item, parent, false);
            ContactEntry entry = drawerItems.get(position);
            View holder = view.findViewById(R.id.item_app_icon_count_holder);
            holder.getLayoutParams().width = holder.getLayoutParams().height = iconSize;
            ((ImageView) view.findViewById(R.id.item_app_icon)).setImageDrawable(entry.icon);
            TextView label = (TextView) view.findViewById(R.id.item_app_label);
            // Pixel units, the same as the stored sizes.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            label.getLayoutParams().height = textHeight;
            label.setText(entry.name);
            label.setTextColor(textColor);
            TextView count = (TextView) view.findViewById(R.id.item_app_count);
            // The count shows when it is above zero and its package's setting is on, which is the
            // default.
            boolean showCount = entry.rank > 0 && AppPrefs.prefs.getBoolean("UNREADCOUNT_" + entry.number, true);
            count.setVisibility(showCount ? View.VISIBLE : View.GONE);
            count.setText(String.valueOf(entry.rank));
            return view;
        }
    }
}
