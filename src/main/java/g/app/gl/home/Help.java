/*
 * Runs a help walkthrough whose start point comes from the int extra "which". Pages 1 to 4 play a
 * looping bundled video above a list of step texts, and page 5 shows an illustrated list of basics
 * that can highlight one row. onCreate maps the extra to the page counter and a highlight row,
 * sizes the video panel, then calls advance(), which increments the counter and hands off to
 * showPage(). showPage() sends pages 1 to 4 through playHelpVideo() and loadHelpText(), and page 5
 * through showBasicsLayout(). The showNext handler calls advance() again, so the counter only
 * moves forward and stops at 5.
 */
package g.app.gl.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import app.gl.icon.IconLoader;

/**
 * Guided help screen. The page counter steps through four video pages (1 to 4), then the basics
 * page (5). A page is shown only after advance() increments the counter, so the screen starts one
 * step before its first page.
 */
public class Help extends Activity {

    /**
     * Starts at the value taken from the extra; 0 means nothing has been shown yet.
     */
    private int page = 0;
    private String[] helpTexts;
    private ListView listView;
    private List<HelpItem> items;
    /**
     * Row of the basics list to scroll to and animate; -1 means no row is highlighted.
     */
    private int highlightPosition = -1;
    /**
     * Becomes true once the highlight animation has run, so later getView calls for that row do
     * not replay it.
     */
    private boolean highlightShown;
    private VideoView videoView;
    /**
     * Pixel height shared by the video view and the top padding of the list below it.
     */
    private int panelHeight;

    /**
     * Reads the default display size in pixels; only the height is used.
     */
    private Point getScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private void playVideo(String path) {
        videoView.setVideoURI(Uri.parse(path));
        videoView.requestFocus();
        videoView.start();
        // Restarting the player when it completes makes each video loop until the page changes or
        // an error stops it.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(Help.this,R.string.cant_play_video,Toast.LENGTH_SHORT).show();
                try {
                    mp.stop();
                }
                catch (Exception e) {

                }
                // Returning true marks the error as handled, so the player does not also report
                // completion and the completion listener does not restart it.
                return true;
            }
        });
    }

    /**
     * Picks the text array for the current page; setupHelpList uses the listView already found by
     * setupSummaryLayout, so that layout must be set first.
     */
    private void loadHelpText() {
        switch (page) {
            case 1:
                helpTexts = getResources().getStringArray(R.array.open_app_drawer_help);
                break;
            case 2:
                helpTexts = getResources().getStringArray(R.array.how_to_use_gestue_help);
                break;
            case 3:
                helpTexts = getResources().getStringArray(R.array.contact_search_help);
                break;
            case 4:
                helpTexts = getResources().getStringArray(R.array.home_menu_help);
                break;
            // Any page outside 1 to 4 leaves the current list untouched.
            default:
                return;
        }
        buildHelpItems();
        setupHelpList();
    }

    private void loadBasicsHelp() {
        helpTexts = getResources().getStringArray(R.array.basics_help);
        buildBasicItems();
        setupBasicsList();
    }

    /**
     * Unlike setupHelpList, this looks up the list again, because showBasicsLayout has just
     * replaced the content view.
     */
    private void setupBasicsList() {
        listView = (ListView) findViewById(R.id.help_list_view);
        ArrayAdapter<HelpItem> arrayAdapter = new ArrayAdapter<HelpItem>(this, R.layout.basics_list_item, items) {

            ImageView imageView;
            TextView textView;

            // Together with getViewTypeCount returning the item count, each position has its own
            // view type, so a recycled row is only reused for the same position. Without this, the
            // extra views revealed on row 0 and the images set on other rows would carry over into
            // rows that should not show them.
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(Help.this).inflate(R.layout.basics_list_item, null, false);
                }

                //Gesture image
                if (!(position == 1 || position == 2 || position == 3 || position == 9)) {
                    try {
                        imageView = (ImageView) convertView.findViewById(R.id.imageView);
                        imageView.setImageDrawable(items.get(position).icon);
                    } catch (Exception e) {
                        // If the icon cannot be set, the launcher drawable is shown instead.
                        imageView.setImageResource(R.drawable.aug_launcher);
                    }
                }

                //Description
                try {
                    textView = (TextView) convertView.findViewById(R.id.textView);
                    textView.setText(items.get(position).text);
                } catch (Exception e) {
                    textView.setText(R.string.cant_load_text);
                }

                //Save
                if (position == 0) {
                    try {
                        imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.mipmap.basic_ges_add);
                    } catch (Exception e) {
                        imageView.setImageResource(R.drawable.aug_launcher);
                    }

                    try {
                        textView = (TextView) convertView.findViewById(R.id.textView1);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.save_gesture_basic);
                    } catch (Exception e) {
                        textView.setText(R.string.cant_load_text);
                    }


                }


                //Highlight
                if (position == highlightPosition) {
                    try {
                        if (!highlightShown) {
                            // The animation starts 200 ms later on the row's host view.
                            // highlightShown is set only when it actually runs. An exception marks
                            // it as shown, so it is not retried.
                            final View host = convertView.findViewById(R.id.basic_list_item_host);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    host.startAnimation(AnimationUtils.loadAnimation(Help.this, R.anim.highlight_help));
                                    highlightShown = true;
                                }
                            }, 200);
                        }
                    } catch (Exception e) {
                        highlightShown = true;
                    }
                }

                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                return getCount();
            }
        };
        listView.setAdapter(arrayAdapter);
        // Scrolls so the highlighted row is in view when the page opens.
        listView.setSelection(highlightPosition);
    }

    private void buildHelpItems() {
        items = new ArrayList<>();
        for (String text : helpTexts) {
            HelpItem item = new HelpItem();
            item.text = text;
            items.add(item);
        }
    }

    private void buildBasicItems() {
        items = new ArrayList<>();
        // Holds 11 icons. Text i gets icons[i], so the basics_help array must not have more
        // entries than this.
        int[] icons = {R.mipmap.basic_ges_new, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add, R.mipmap.p_main_img, R.mipmap.hided_help_img, R.mipmap.owner_help_img, R.mipmap.owtogu_img, R.mipmap.long_icons, R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr};
        int index = 0;
        int count = helpTexts.length;

        IconLoader iconLoader = new IconLoader(this);
        while (index < count) {
            HelpItem item = new HelpItem();
            item.text = helpTexts[index];
            item.icon = iconLoader.loadDrawable(icons[index]);
            items.add(item);
            index++;
        }
    }

    private void setupHelpList() {
        // Plain text rows; the same per-position view types as the basics list keep recycled rows
        // tied to one position.
        ArrayAdapter<HelpItem> arrayAdapter = new ArrayAdapter<HelpItem>(this, R.layout.help_list_item, items) {

            TextView textView;

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(Help.this).inflate(R.layout.help_list_item, null, false);
                }

                try {
                    textView = (TextView) convertView.findViewById(R.id.textView);
                    textView.setText(items.get(position).text);
                } catch (Exception e) {
                    textView.setText(R.string.error);
                }

                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                return getCount();
            }
        };
        listView.setAdapter(arrayAdapter);
    }

    /**
     * The video and its text always come from the same page value. Values outside 1 to 4 play
     * nothing and load no text.
     */
    private void playHelpVideo() {

        switch (page) {

            case 1:
                // Builds an android.resource URI from the package name and the raw resource id,
                // which VideoView can play from the app's own resources.
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.appdrawer);
                break;
            case 2:
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.gesture);
                break;
            case 3:
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.contact);
                break;
            case 4:
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.homedrawer);
                break;
            default:
                return;
        }
        loadHelpText();

    }

    private void showPage() {

        // Page 0 is the state before the first advance() and shows nothing.
        if (page == 0)
            return;
        else if (page <= 4) {
            playHelpVideo();
        } else {
            showBasicsLayout();
        }

    }

    private void advance(){
        // Once page reaches 5 this does nothing, so further taps on next leave the basics page as
        // it is.
        if(page <=4){
            page++;
            showPage();
        }
    }

    private void setupSummaryLayout(){

        setContentView(R.layout.basic_help_summary);
        videoView=(VideoView) findViewById(R.id.video);
        listView=(ListView) findViewById(R.id.help_list_view);
        // The top padding equals the video height, so the first text row begins where the video
        // panel ends.
        listView.setPadding(0,panelHeight,0,0);

        ViewGroup.LayoutParams params=videoView.getLayoutParams();
        // The video is sized to panelHeight, six tenths of the screen height.
        params.height=panelHeight;
        videoView.setLayoutParams(params);

        findViewById(R.id.navigation_bar).setVisibility(View.GONE);

    }

    /**
     * Replaces the whole content view; the video layout's views are no longer displayed.
     */
    private void showBasicsLayout(){
        setContentView(R.layout.basics_help);
        findViewById(R.id.navigation_bar).setVisibility(View.GONE);
        loadBasicsHelp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras 0 to 3 stay as they are, and 4 and above drop by one. For example, extra 4
        // becomes 3, which has no highlight and opens video page 4. Extra 5 becomes 4, which
        // highlights row 0.
        page = getIntent().getIntExtra("which", 0);
        if (page >= 4)
            page--;
        // Entries past the video pages open the basics page with one item highlighted
        switch (page) {
            case 4:
                highlightPosition=0;
                break;
            case 5:
                highlightPosition=4;
                break;
            case 6:
                highlightPosition=5;
                break;
            case 7:
                highlightPosition=6;
                break;
            case 8:
                highlightPosition=8;
                break;
            case 9:
                highlightPosition=9;
                break;
            case 10:
                highlightPosition=10;
                break;
            default:
                highlightPosition=-1;
                break;
        }
        highlightShown = false;


        // Capping at 4 makes the advance() below land on page 5, the basics page, for every
        // highlighted entry.
        if (page > 4)
            page = 4;
        // The video takes six tenths of the screen height
        panelHeight=getScreenSize().y;
        // The division comes first and truncates: a height of 1925 gives 192, then 1152.
        panelHeight=panelHeight/10*6;

        // Only starts that lead to a video page need the video layout; page 4 advances straight to
        // the basics layout.
        if (page < 4)
            setupSummaryLayout();

        // Moves from the starting value to the first page actually shown, e.g. 0 to video page 1.
        advance();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Click handler for the next control; each tap moves one page forward.
     */
    public void showNext(View view) {
        advance();
    }

    /**
     * Closes help and returns to the screen that opened it.
     */
    public void startHome(View view) {
        finish();
    }

    /**
     * One list row; icon is filled only for basics rows.
     */
    private class HelpItem {
        Drawable icon;
        String text;
    }

}
