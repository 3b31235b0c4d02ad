/*
 * Runs a settings screen for the dock background: stroke width, four corner radii, stroke and fill
 * colors, margin switches for each side, and whether the dock draws behind the navigation bar.
 * initViews loads the saved values from AppPrefs.prefs into the seek bars, switches and fields,
 * attaches listeners, and then builds the preview drawable. Each listener updates the shared
 * radius and color fields and redraws the preview; user edits also set changed. onStop writes
 * every value back, and asks AppPrefs.dock to rebuild only when changed is true.
 */
package g.app.gl.home;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import g.app.gl.al.clrpicker.ColorPickerDialog;
import g.app.gl.al.custom.MySwitch;

public class DockBackground extends Activity {

	private MySwitch topSwitch;
	private MySwitch bottomSwitch;
	private MySwitch leftSwitch;
	private MySwitch rightSwitch;
	private MySwitch navBarSwitch;
	private int maxCornerSize;
	private int maxStrokeSize;
	private int leftTopRadius;
	private int leftBottomRadius;
	private int rightBottomRadius;
	private int rightTopRadius;
	private SeekBar strokeSizeSeekBar;
	private SeekBar rightTopSeekBar;
	private SeekBar rightBottomSeekBar;
	private SeekBar leftTopSeekBar;
	private SeekBar leftBottomSeekBar;
	private View strokeColorView;
	private View bkColorView;
	private int strokeColor;
	private int bkColor;
	private ColorPickerDialog colorPicker;
	private View previewView;
	/**
	 * Built last in initViews, so it is null while the saved values are first restored.
	 */
	GradientDrawable previewDrawable;
	/**
	 * Set only by user actions: a finished drag, a switch toggle or a picked color. It tells
	 * saveSettings whether to rebuild the dock.
	 */
	private boolean changed=false;
	
	private int dpToPx(int dp)
	{
		// The cast truncates, so 5dp at density 1.5 gives 7.5, which becomes 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
	}
	
	private void loadDimens()
	{
		// Half the dock height, so a corner at maximum radius rounds off half the dock's height.
		// With the 80dp default at density 2 that is 160 px, giving 80 px.
		maxCornerSize=(AppPrefs.prefs.getInt("DOCKHEIGHT", dpToPx(80)))/2;
		maxStrokeSize=dpToPx(3);
	}

	private boolean isNavBarInDisplay()
	{
		return AppPrefs.prefs.getBoolean("ISNAVINDISP", false);
	}

	private void saveSettings()
	{
		// The seek bar progress values are stored as raw pixels, the same units the preview uses.
		AppPrefs.prefs.edit().putInt("DOCKBKstrokesize", strokeSizeSeekBar.getProgress())
				.putInt("DOCKBKrighttop", rightTopSeekBar.getProgress())
				.putInt("DOCKBKrightbottom", rightBottomSeekBar.getProgress())
				.putInt("DOCKBKlefttop", leftTopSeekBar.getProgress())
				.putInt("DOCKBKleftbottom", leftBottomSeekBar.getProgress())
				.putInt("DOCKBKstrokeclr", strokeColor)
				.putInt("DOCKBKbkclr", bkColor)
				.putBoolean("DOCKBKmtop", topSwitch.isChecked())
				.putBoolean("DOCKBKmleft",leftSwitch.isChecked())
				.putBoolean("DOCKBKmright", rightSwitch.isChecked())
				.putBoolean("DOCKBKmbottom", bottomSwitch.isChecked())
				.putBoolean("DOCKBKdrawnavbar", navBarSwitch.isChecked()).apply();
			// The settings are saved on every stop, but the dock is refreshed only after a user
			// edit.
			if(changed)
			{
				AppPrefs.dock.updateDock(false);
			}
	}

	private void hideActionBar()
	{
		ActionBar a= getActionBar();
		if(a!=null)
			a.hide();		
	}
	
	private int getStatusHeight()
	{
		return AppPrefs.prefs.getInt("STATUSHEIGHT", dpToPx(15));
	}

	private void setupTitle()
	{
		int padding=dpToPx(10);
		int paddingSym=padding*2;
		// The top padding adds the stored status bar height, which keeps the title text below the
		// status bar. The other sides get 10dp, and the bottom gets 20dp.
		findViewById(R.id.dock_background_title).setPadding(padding, getStatusHeight()+paddingSym, padding, paddingSym);
		findViewById(R.id.dock_background_title).setBackgroundColor(ThemeUtils.getThemeAccentColor());
	}
	
	private void initViews()
	{
		loadDimens();
		// The draw-behind-navigation-bar option is shown only when the stored flag says the
		// navigation bar is on the display.
		findViewById(R.id.draw_behind_nav_bar_host).setVisibility(isNavBarInDisplay() ? View.VISIBLE : View.GONE);
		strokeSizeSeekBar=(SeekBar)findViewById(R.id.stroke_size_seekbar);
		rightTopSeekBar=(SeekBar)findViewById(R.id.right_top_corner);
		rightBottomSeekBar=(SeekBar)findViewById(R.id.right_bottom_corner);
		leftTopSeekBar=(SeekBar)findViewById(R.id.left_top_corner);
		leftBottomSeekBar=(SeekBar)findViewById(R.id.left_bottom_corner);
		topSwitch=(MySwitch)findViewById(R.id.top_m_switch);
		leftSwitch=(MySwitch)findViewById(R.id.left_m_switch);
		rightSwitch=(MySwitch)findViewById(R.id.right_m_switch);
		bottomSwitch=(MySwitch)findViewById(R.id.bottom_m_switch);
		navBarSwitch=(MySwitch)findViewById(R.id.draw_behind_nav_bar);
		strokeColorView=findViewById(R.id.strokeclrimgview);
		bkColorView=findViewById(R.id.bkclrimgview);
		previewView=findViewById(R.id.dock_preview);
		
		// The maximums are set before the progress values, so a saved radius above the default
		// maximum of 100 is not clamped.
		strokeSizeSeekBar.setMax(maxStrokeSize);
		rightTopSeekBar.setMax(maxCornerSize);
		rightBottomSeekBar.setMax(maxCornerSize);
		leftTopSeekBar.setMax(maxCornerSize);
		leftBottomSeekBar.setMax(maxCornerSize);
		
		rightTopRadius=AppPrefs.prefs.getInt("DOCKBKrighttop", 0);
		rightBottomRadius=AppPrefs.prefs.getInt("DOCKBKrightbottom", 0);
		leftTopRadius=AppPrefs.prefs.getInt("DOCKBKlefttop", 0);
		leftBottomRadius=AppPrefs.prefs.getInt("DOCKBKleftbottom", 0);

		// The progress values and checked states are restored before any listener is attached.
		// These calls therefore neither touch the still-null previewDrawable nor set changed.
		strokeSizeSeekBar.setProgress(AppPrefs.prefs.getInt("DOCKBKstrokesize", 0));
		rightTopSeekBar.setProgress(rightTopRadius);
		rightBottomSeekBar.setProgress(rightBottomRadius);
		leftTopSeekBar.setProgress(leftTopRadius);
		leftBottomSeekBar.setProgress(leftBottomRadius);
		strokeColor=AppPrefs.prefs.getInt("DOCKBKstrokeclr", 0x10ffffff);
		bkColor=AppPrefs.prefs.getInt("DOCKBKbkclr", 0x10ffffff);
		
		strokeColorView.setBackgroundColor(strokeColor);
		bkColorView.setBackgroundColor(bkColor);
		
		topSwitch.setChecked(AppPrefs.prefs.getBoolean("DOCKBKmtop", false));
		leftSwitch.setChecked(AppPrefs.prefs.getBoolean("DOCKBKmleft",false));
		rightSwitch.setChecked(AppPrefs.prefs.getBoolean("DOCKBKmright", false));
		bottomSwitch.setChecked(AppPrefs.prefs.getBoolean("DOCKBKmbottom", false));
		navBarSwitch.setChecked(AppPrefs.prefs.getBoolean("DOCKBKdrawnavbar", true));
		strokeSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Dragging redraws on every step, but the edit counts as a change only once the
				// touch ends.
				changed=true;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateStroke();
			}
		});
		
		rightTopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				changed=true;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The field is updated first because updateCorners rebuilds all four radii from
				// the fields, not from the seek bars.
				rightTopRadius=progress;
				updateCorners();
			}
		});
		
		rightBottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				changed=true;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rightBottomRadius=progress;
				updateCorners();
			}
		});
		
		leftTopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				changed=true;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				leftTopRadius=progress;
				updateCorners();
			}
		});
		
		leftBottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				changed=true;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				leftBottomRadius=progress;
				updateCorners();
			}
		});
		
		// One listener serves all five switches, because each of them affects the preview's
		// margins or height.
		CompoundButton.OnCheckedChangeListener marginListener=new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updatePreviewLayout();
				changed=true;
			}
		};
		
		topSwitch.setOnCheckedChangeListener(marginListener);
		leftSwitch.setOnCheckedChangeListener(marginListener);
		rightSwitch.setOnCheckedChangeListener(marginListener);
		bottomSwitch.setOnCheckedChangeListener(marginListener);
		navBarSwitch.setOnCheckedChangeListener(marginListener);
		
		updatePreviewLayout();
		// This call must come after the listeners are attached, so previewDrawable exists before
		// any user-driven callback can use it.
		createPreviewDrawable();
	}
	
	private void updateStroke()
	{
		previewDrawable.setStroke(strokeSizeSeekBar.getProgress(), strokeColor);
		updateCorners();
	}
	
	private void updateCorners()
	{
		// setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
		// bottom-left. Repeating each value gives circular corners.
		float[] radius= new float[] {leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius};
		previewDrawable.setCornerRadii(radius);
		// The drawable is set on the view again after the change.
		previewView.setBackground(previewDrawable);
	}
	
	private void createPreviewDrawable()
	{
		previewDrawable = new GradientDrawable();
		previewDrawable.setShape(GradientDrawable.RECTANGLE);
		float[] radius= new float[] {leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius};
        previewDrawable.setCornerRadii(radius);
        previewDrawable.setColor(bkColor);
        previewDrawable.setStroke(strokeSizeSeekBar.getProgress(), strokeColor);
        previewView.setBackground(previewDrawable);
	}
	
	private void updatePreviewLayout()
	{
		// The cast depends on the preview's parent in dock_background being a RelativeLayout.
		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)previewView.getLayoutParams();
		int margin=dpToPx(5);
		int top=topSwitch.isChecked() ? margin : 0;
		int left=leftSwitch.isChecked() ? margin : 0 ;
		int right=rightSwitch.isChecked() ? margin : 0;
		int bottom= bottomSwitch.isChecked()? margin : 0;
		// Without draw-behind, the navigation bar height is added to the bottom margin, so the
		// preview sits above the bar.
		layoutParams.setMargins(left, top, right, (navBarSwitch.isChecked() ? 0 :AppPrefs.prefs.getInt("NAVHEIGHT", 0)) + bottom);
		// Example with DOCKHEIGHT 160, NAVHEIGHT 96, and top and bottom margins of 10 each. With
		// draw-behind on, the bottom margin is 10 and the height is 160+96-20=236. With it off,
		// the bottom margin is 106 and the height is 140.
		layoutParams.height=AppPrefs.prefs.getInt("DOCKHEIGHT", dpToPx(80))+(navBarSwitch.isChecked() ? AppPrefs.prefs.getInt("NAVHEIGHT", 0) : 0)-top-bottom;
		previewView.setLayoutParams(layoutParams);
	}

	
	public void backgroundClr(View v)
	{
		// Any open picker is closed first, so colorPicker always refers to the single visible
		// dialog.
		if(colorPicker!=null)
			colorPicker.dismiss();
		
		colorPicker=new ColorPickerDialog(this, bkColor, new ColorPickerDialog.ColorPickListener() {
			
			@Override
			public void onColorPicked(ColorPickerDialog dialog, int color)
			{
				bkColor=color;
				bkColorView.setBackgroundColor(bkColor);
				// Only the fill changes here; the stroke and radii already on the drawable stay as
				// they are.
				previewDrawable.setColor(bkColor);
				previewView.setBackground(previewDrawable);
				changed=true;
			}
		});
		colorPicker.show();
	}
	
	public void bottomMOnOff(View v)
	{
		// Toggling the switch fires marginListener, which relayouts the preview and sets changed.
		bottomSwitch.setChecked(!bottomSwitch.isChecked());
	}
	
	public void leftMOnOff(View v)
	{
		leftSwitch.setChecked(!leftSwitch.isChecked());
	}
	
	public void navigationOnOff(View v)
	{
		navBarSwitch.setChecked(!navBarSwitch.isChecked());
	}

	@Override
	protected void onCreate(Bundle b)
	{
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		this.setTheme(ThemeUtils.getThemeResource());
		super.onCreate(b);
		// These flags show the wallpaper behind the window and let it extend under the system
		// bars. The transparent window background keeps the wallpaper visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
											|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dock_background);
		findViewById(R.id.host_scroll_view).setBackgroundColor(ThemeUtils.getCurrentBackgroundColor());
		findViewById(R.id.seekbars_host).setBackgroundResource(ThemeUtils.getPanelBackground());
		findViewById(R.id.margin_host).setBackgroundResource(ThemeUtils.getPanelBackground());
		// These calls come after setContentView because both look up views in the inflated layout.
		setupTitle();
		initViews();
		hideActionBar();
	}
	

	@Override
	protected void onStop()
	{
		// Saving here persists the edits whenever the screen leaves view, not only when it is
		// destroyed.
		saveSettings();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// An open dialog is dismissed so its window is not left attached to a destroyed activity.
		if(colorPicker!=null)
			colorPicker.dismiss();
		super.onDestroy();
	}
	
	public void rightMOnOff(View v)
	{
		rightSwitch.setChecked(!rightSwitch.isChecked());
	}
	
	public void strokeClr(View v)
	{
		if(colorPicker!=null)
			colorPicker.dismiss();
		
		colorPicker=new ColorPickerDialog(this, strokeColor, new ColorPickerDialog.ColorPickListener() {
			
			@Override
			public void onColorPicked(ColorPickerDialog dialog, int color)
			{
				strokeColor=color;
				strokeColorView.setBackgroundColor(strokeColor);
				// updateStroke reapplies the current width with the new color and then resets the
				// corner radii.
				updateStroke();
				changed=true;
			}
		});
		colorPicker.show();
	}
	
	public void topMOnOff(View v)
	{
		topSwitch.setChecked(!topSwitch.isChecked());
	}
	
}
