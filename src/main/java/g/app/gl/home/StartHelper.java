/*
 * Runs an introduction screen that walks through a welcome page, four tutorial steps and a final
 * basics list. onStart marks the helper as completed in the preferences, shows the welcome layout
 * and measures the status and navigation bar heights, which later layouts reuse for padding.
 * gotoTutorial switches to the tutorial layout and sets step to 1. Each showNext call advances
 * step: steps 1 to 4 each play a looping raw video and fill the list with that step's help
 * strings, and step 5 replaces the layout with the basics list. Back presses are ignored, and the
 * activity finishes when stopped or when skip or home is pressed.
 */
package g.app.gl.home;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.gl.icon.IconLoader;

import java.util.ArrayList;
import java.util.List;

public class StartHelper extends Activity {
	/**
	 * Current page: 0 is the welcome screen, 1 to 4 are the video steps and 5 is the basics list;
	 * nextStep never raises it past 5.
	 */
	private int step=0;
	private int statusBarHeight;
	private int navBarHeight;
	/**
	 * Both are set in initWelcome; bottomHeight is the navigation bar height plus 50dp and sizes
	 * the navigation_bar view and the list's bottom padding.
	 */
	private int videoHeight,bottomHeight;
	private VideoView videoView;
	private TextView tutorialButton;
	private LinearLayout buttonHost;
	private ListView helpList;
	private String[] helpLines;
	/**
	 * Rebuilt on every step from helpLines; the current adapter reads rows from it by position.
	 */
	private List<HelpItem> helpItems;
	
	/**
	 * The result is truncated, so 50dp at density 2.0 gives 100 pixels.
	 */
	private int dpToPx(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	/**
	 * Must run before initHelp and showBasicsHelp, because they read the heights measured here.
	 * The buttons stay invisible until the logo animation ends.
	 */
	private void initWelcome(){
		navBarHeight=getNavigationBarHeight();
		statusBarHeight=getStatusBarHeight();
		bottomHeight=navBarHeight+dpToPx(50);
		 // Needed because onCreate lets the window extend under the system bars.
		 findViewById(R.id.content_host).setPadding(0,statusBarHeight,0,navBarHeight);
		 
		 buttonHost=(LinearLayout) findViewById(R.id.buttonHost);
		tutorialButton =(TextView)findViewById(R.id.goTutorial);
		buttonHost.setVisibility(View.INVISIBLE);
		tutorialButton.setVisibility(View.INVISIBLE);
		ImageView logoV= (ImageView)findViewById(R.id.welcomeIcon);
		Animation logoAni=AnimationUtils.loadAnimation(this, R.anim.welcome_anim);
		logoAni.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				buttonHost.setVisibility(View.VISIBLE);
				buttonHost.startAnimation(AnimationUtils.loadAnimation(StartHelper.this, R.anim.blink));
				tutorialButton.setVisibility(View.VISIBLE);
				tutorialButton.startAnimation(AnimationUtils.loadAnimation(StartHelper.this, R.anim.blink));
			}
		});
		logoV.startAnimation(logoAni);
		// the video takes 6/10 of the real screen height above the navigation bar
		 videoHeight=getRealDisplaySize().y;
		videoHeight-=navBarHeight;
		// Integer division comes first: a real height of 1920 minus a 96-pixel bar is 1824, then
		// 1824/10 is 182, and 182*6 is 1092.
		videoHeight=videoHeight/10*6;
		
	}
	/**
	 * Restarts playback on completion, so the clip loops until the view changes.
	 */
	private void playVideo(String url){
		videoView.setVideoURI(Uri.parse(url));
		 videoView.requestFocus();
		 videoView.start();
		 videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.start();
				
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Shows a short message, then stops the player; any exception from stop is
				// ignored.
				Toast.makeText(StartHelper.this, R.string.cant_play_video, Toast.LENGTH_SHORT).show();
				try {
					mp.stop();
				} catch (Exception e) {
				}
				// Returning true marks the error as handled, so no completion callback follows it.
				return true;
			}
		});
		
		
		
	}
	/**
	 * The video sits under the status bar with videoHeight; the list's top padding of videoHeight
	 * plus statusBarHeight starts its rows below that area.
	 */
	private void initHelp(){
		 setContentView(R.layout.basic_help_summary);
		 videoView =(VideoView) findViewById(R.id.video);
		 
		 helpList=(ListView)findViewById(R.id.help_list_view);
		 helpList.setPadding(0,videoHeight+statusBarHeight, 0,bottomHeight);
		 ViewGroup.LayoutParams params=findViewById(R.id.navigation_bar).getLayoutParams();
		 params.height=bottomHeight;
		 findViewById(R.id.navigation_bar).setLayoutParams(params);
		 findViewById(R.id.video_host).setPadding(0, statusBarHeight, 0, 0);
		 params=videoView.getLayoutParams();
		 params.height=videoHeight;
		 videoView.setLayoutParams(params);
	}
	/**
	 * A bar is assumed when the usable size is smaller than the real size in either dimension,
	 * e.g. 1080x1794 against 1080x1920 gives true.
	 */
	private boolean hasNavigationBar() {
	    Point displaySize=getDisplaySize(),realSize=getRealDisplaySize();
		if (displaySize.y<realSize.y)
	    	return true;
	    return displaySize.x<realSize.x;
	}
private Point getDisplaySize(){
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)). getDefaultDisplay(); 
		Point size = new Point(); display.getSize(size); 
		return size; 					
}
private Point getRealDisplaySize(){
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)). getDefaultDisplay(); 
		Point size = new Point(); display.getRealSize(size); 
		return size; 					
}

	 /**
	  * Falls back to 24dp on Android M and later, or 25dp before, rounded up: at density 3.0 that
	  * is 72 pixels.
	  */
	 private int getStatusBarHeight() { 
		      int result = 0;
		      Resources res=getResources();
		      int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		      if (resourceId > 0) {
		          result = res.getDimensionPixelSize(resourceId);
		      }
		else {
			result = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * res.getDisplayMetrics().density);
		}
		      return result;
		}
	 

	 private int getNavigationBarHeight() {
		 // The ISNAVINDISP preference overrides detection; hasNavigationBar only supplies its
		 // default. Returns 0 when no bar is used or the system dimension is absent.
		 if(!AppPrefs.prefs.getBoolean("ISNAVINDISP", hasNavigationBar()))
			 return 0;
	      Resources res=getResources();
	      int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	    	  return  res.getDimensionPixelSize(resourceId);
	      }
	      return 0;
	}
	/**
	 * Only the basics list sets icon; tutorial items leave it null.
	 */
	private class HelpItem{
		Drawable icon;
		String text;
	}
	/**
	 * Any step outside 1 to 4 returns without touching the list.
	 */
	private void loadHelpStrings(){
		switch (step) {
		case 1:
			helpLines=getResources().getStringArray(R.array.open_app_drawer_help);
			break;case 2:
			helpLines=getResources().getStringArray(R.array.how_to_use_gestue_help);
			break;case 3:
			helpLines=getResources().getStringArray(R.array.contact_search_help);
			break;case 4:
			helpLines=getResources().getStringArray(R.array.home_menu_help);
			break;

		default:
			return ;
		}
		
		buildHelpItems();
		setupTutorialList();
	}
	private void setupTutorialList(){
		 // Replaces the previous adapter, so the list shows only this step's strings.
		 ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this,R.layout.help_list_item,helpItems){
			 private TextView textView;
				@Override
				public int getCount() {
					
					return super.getCount();
				}
				
				 public View getView(int position, View convertView, ViewGroup parent) {

						if (convertView == null) {
							convertView = LayoutInflater.from(StartHelper.this).inflate(R.layout.help_list_item, null, false);
						}
						
						
						try {
							// On a reused row the text view is found again, so the row always gets
							// the text for its current position.
							textView=(TextView) convertView.findViewById(R.id.textView);								
							textView.setText(helpItems.get(position).text);
						} catch (Exception e) {
							textView.setText(R.string.error);
							
						}
						
						
					return convertView;
					}
			
		 };
		 helpList.setAdapter(adapter);
		
		
	}
	/**
	 * Builds one item per help line, in order, without icons.
	 */
	private void buildHelpItems() {
		helpItems = new ArrayList<StartHelper.HelpItem>();
		for (String content:helpLines){
			HelpItem item = new HelpItem();
			item.text = content;
			
				helpItems.add(item);
				
			
		}
		
	}
	/**
	 * Loads the help strings only after a video was started; other steps return first.
	 */
	private void loadVideo() {
		switch (step) {
		case 1:
			playVideo("android.resource://" + getPackageName() + "/" + R.raw.appdrawer);
			break;case 2:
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
		loadHelpStrings();
		
		
		
	}
	/**
	 * Step 0 is the welcome screen and shows nothing here.
	 */
	private void showStep() {
		
		if (step==0)
			return;
		if (step<=4) {				
			loadVideo();
		}
		else {
			showBasicsHelp();
		}
		
	}
	private void nextStep() {
		// Stops at 5, so presses on the basics screen change nothing.
		if (step<=4) {				
			step++;
			showStep();
		}
		
	}
	private void showBasicsHelp() {
		// The new layout has its own navigation_bar view, so its height has to be set again.
		setContentView(R.layout.basics_help);
		
		ViewGroup.LayoutParams params=findViewById(R.id.navigation_bar).getLayoutParams();
		 params.height=bottomHeight;
		 findViewById(R.id.navigation_bar).setLayoutParams(params);
		loadBasicsStrings();
		
	}
	private void loadBasicsStrings(){
		
		String[] basicsLines = getResources().getStringArray(R.array.basics_help);
		int count=basicsLines.length;
		// Adds the trial notice as the first entry: 11 basics lines make 12 entries.
		helpLines= new String[count+1];
		helpLines[0] = getString(R.string.notify_trial);
		System.arraycopy(basicsLines, 0, helpLines, 1, count);
		buildBasicsItems();
		setupBasicsList();
	}
	private void buildBasicsItems() {
		helpItems = new ArrayList<StartHelper.HelpItem>();
		// Indexed by list position, so helpLines must have at most 12 entries; position 0 is the
		// trial notice.
		int imgArray[]={R.mipmap.basic_ges_new, R.mipmap.basic_ges_new,R.mipmap.basic_ges_add,R.mipmap.basic_ges_add,R.mipmap.basic_ges_add,R.mipmap.p_main_img,R.mipmap.hided_help_img,R.mipmap.owner_help_img,R.mipmap.owtogu_img,R.mipmap.long_icons,R.mipmap.chnge_apps_clr,R.mipmap.chnge_apps_clr};
		int l=helpLines.length;
		IconLoader iconLoader=new IconLoader(this);
		for (int i=0;i<l;i++ ){
			HelpItem item = new HelpItem();
			item.text = helpLines[i];
			item.icon = iconLoader.loadDrawable(imgArray[i]);
			helpItems.add(item);
		}
	}
	private void setupBasicsList(){
		
		helpList=(ListView)findViewById(R.id.help_list_view);
		helpList.setPadding(0,statusBarHeight, 0,bottomHeight);
		ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this,R.layout.basics_list_item,helpItems){
			
				private TextView textView;
				private ImageView imageView;
				// Giving each position its own view type means a row is only ever recycled for the
				// same position. This matters because position 1 makes extra views visible.
				public int getItemViewType(int position) {
					return position;
				}
				public int getViewTypeCount() {
					return getCount();
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = LayoutInflater.from(StartHelper.this).inflate(R.layout.basics_list_item, null, false);
					}
					
					// these entries are shown without an image
					if (position!=0&&position!=2&&position!=3&&position!=4&&position!=10){
						try {
							imageView = (ImageView) convertView.findViewById(R.id.imageView);	
							imageView.setImageDrawable(helpItems.get(position).icon);
						} catch (Exception e) {
								imageView.setImageResource(R.drawable.aug_launcher);
						}
					}
					try {
						textView=(TextView) convertView.findViewById(R.id.textView);								
						textView.setText(helpItems.get(position).text);
					} catch (Exception e) {
						textView.setText(R.string.cant_load_text);
					}
					// Position 1 also shows the second image and the save-gesture text.
					if (position==1) {
						try {
							imageView = (ImageView) convertView.findViewById(R.id.imageView1);
							imageView.setVisibility(View.VISIBLE);	
							imageView.setImageResource(R.mipmap.basic_ges_add);
						} catch (Exception e) {
								imageView.setImageResource(R.drawable.aug_launcher);
						}
						try {
							textView=(TextView) convertView.findViewById(R.id.textView1);
							textView.setVisibility(View.VISIBLE);	
							textView.setText(R.string.save_gesture_basic);
						} catch (Exception e) {
							textView.setText(R.string.cant_load_text);
						}
					}
					
				return convertView;
				}
		
	 };
	 helpList.setAdapter(adapter);
	}
	/**
	 * initHelp must come first, because showStep uses videoView and helpList, which it looks up.
	 */
	public void gotoTutorial(View v){
		initHelp();
		step=1;
		showStep();
		
	}
	/**
	 * Left empty, so the screen is left only through its buttons or by being stopped.
	 */
	@Override
	public void onBackPressed() {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the window draw under the system bars, which is why each layout is
		// padded with the measured heights.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The flag is written before any layout is shown. If anything here throws, the
			// activity simply closes.
			AppPrefs.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit();
			setContentView(R.layout.welcome_screen);
			initWelcome();
		} catch (Exception e) {
			finish();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop keeps the activity from being resumed mid-tutorial; it ends whenever
		// it leaves the screen.
		finish();
	}
	public void showNext(View view) {
		nextStep();
		
	}
	public void skipTutorial(View view) {
		finish();
		
	}
	public void startHome(View view) {
		finish();
	}
}
