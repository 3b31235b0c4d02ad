/*
 * Shows the page-management screen over the home layout and hides it again. The constructor
 * inflates the screen, sizes the tiles from preferences and adds a placeholder tile. It then
 * builds the adapter and touch helper on the same list and cross-fades from the home layout to the
 * screen. hide restores the home layout, refreshes AppPrefs.pageIds and tells AppPrefs.home
 * whether the adapter changed anything.
 */
package app.homescreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import g.app.gl.home.AppPrefs;
import g.app.gl.home.R;
import app.gl.drag.DragDropDatabase;

import java.util.List;

public class HomeScreenView {

    /**
     * The same list object is handed to the adapter, so the placeholder added here appears in it.
     */
    private List<HomeScreenItem> screens;
    private Context context;
    private RelativeLayout container, homeLayout;
    private View screenView;
    private int itemWidth, itemHeight;
    private RecyclerView recycler;
    private Animation homeAnimation, screenAnimation;
    private HomeScreenAdapter adapter;

    private void setupView() {
        screenView = LayoutInflater.from(context).inflate(R.layout.home_screens, null, false);
        // A quarter of the stored width (default 500) is the base unit, with height three units
        // and width two. For example, 500 gives a unit of 125, height 375 and width 250.
        itemWidth = AppPrefs.prefs.getInt("WIDTH", 500) / 4;
        itemHeight = itemWidth * 3;
        itemWidth = itemWidth * 2;
        recycler = (RecyclerView) screenView.findViewById(R.id.home_screens);
        // Top and bottom padding come from the stored status bar and navigation bar heights.
        recycler.setPadding(0, AppPrefs.prefs.getInt("STATUSHEIGHT", 25), 0, AppPrefs.prefs.getInt("NAVHEIGHT", 0));
        setupScreens();
        // Fades the home layout out over 200 ms.
        ObjectAnimator homeExit = ObjectAnimator.ofFloat(homeLayout, View.ALPHA, 0f).setDuration(200);

        container.addView(screenView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The screen view starts at alpha 0 so it fades in over 300 ms rather than appearing at
        // once.
        ObjectAnimator screenEnter = ObjectAnimator.ofFloat(screenView, View.ALPHA, 1f).setDuration(300);
        screenView.setAlpha(0f);
        homeExit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is removed so it runs only once.
                animation.removeAllListeners();
                // Home is hidden and its alpha reset to 1, so showing it later in hide makes it
                // fully visible.
                homeLayout.setVisibility(View.INVISIBLE);
                homeLayout.setAlpha(1f);
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        screenEnter.start();
        homeExit.start();
    }

    private void setupRecycler() {
        recycler.setHasFixedSize(false);
        adapter = new HomeScreenAdapter(screens, itemWidth, itemHeight);
        ItemTouchHelper.Callback callback = new ScreenTouchCallback(adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(null);
        helper.attachToRecyclerView( recycler);
        adapter.setTouchHelper(helper);
        recycler.setAdapter(adapter);
        // Keeps up to AppPrefs.maxPages bound tiles cached.
        recycler.setItemViewCacheSize(AppPrefs.maxPages);
    }

    public HomeScreenView(Context context, RelativeLayout homeLayout, RelativeLayout container, List<HomeScreenItem> items,
                          Animation homeAnimation, Animation screenAnimation) {
        this.context = context;
        this.container = container;
        this.homeLayout = homeLayout;
        this.homeAnimation = homeAnimation;
        this.screenAnimation = screenAnimation;
        this.screens = items;
        setupView();
    }

    public void clear() {
        container.removeAllViews();
    }

    private void setupScreens() {

        // The placeholder is added before the adapter is built, so the adapter's first count
        // includes it.
        addDefaultScreen();
        setupRecycler();
    }

    /**
     * Appends one locked placeholder tile only while the list is below the page limit in
     * AppPrefs.maxPages.
     */
    private void addDefaultScreen() {
        if (screens.size() < AppPrefs.maxPages) {
            HomeScreenItem baseItem = new HomeScreenItem();
            baseItem.setLocked(true);
            baseItem.setBitmap(null);
            screens.add(baseItem);
        }
    }

    /**
     * The page index is reloaded from the database before the home layout returns, because drags
     * and deletes changed page order. Read hasChanged() before adapter is set to null.
     */
    public void hide() {
        screens = null;
        AppPrefs.pageIds = DragDropDatabase.getPageIds();
        homeLayout.setVisibility(View.VISIBLE);
        homeLayout.startAnimation(homeAnimation);
        screenView.startAnimation(screenAnimation);
        container.removeAllViews();
        AppPrefs.home.onScreensClosed(adapter.hasChanged());
        adapter = null;
    }
}
