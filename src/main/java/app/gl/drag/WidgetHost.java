/*
 * Wraps a widget view and decides whether its touches go to the widget or to the home screen.
 * Every event reaches a GestureDetector, even on the way to children. A fling or long press sets
 * intercepting, and the layout then takes the rest of that gesture. ACTION_DOWN resets
 * intercepting, marks a refresh and searches the child views for one that can scroll, which marks
 * a reload. The long-click listener is stored and called by the detector; a confirmed single tap
 * runs the click listener.
 */
package app.gl.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import g.app.gl.home.HomeActivity;

public class WidgetHost extends RelativeLayout {
	private boolean intercepting=false;	
	private GestureDetector gestureDetector;
	private View.OnLongClickListener longClickListener;
	
	
	public WidgetHost(Context context) {
		super(context);		
		setupGestures(context);
	}
	public WidgetHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupGestures(context);
	}
	
	private void setupGestures(Context context) {
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		gestureDetector=new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {				
				intercepting=true;
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if(longClickListener!=null) {
					intercepting=true;
					longClickListener.onLongClick(WidgetHost.this);
				}
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				callOnClick();
				return false;
			}
			
		});
		
	}
	
	/**
	 * Depth-first search that stops at the first child that can scroll either way.
	 */
	private void checkScrollable(ViewGroup vg) {
		int count=vg.getChildCount();
		for(int i=0;i<count;++i){
			View child=vg.getChildAt(i);
			if(child.canScrollVertically(1) || child.canScrollVertically(-1)) {
				HomeActivity.markReloadNeeded();
				return;
			}
			if(child instanceof ViewGroup) {
				checkScrollable((ViewGroup)child);
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Passes every event to the detector, so flings and long presses are seen before the
		// children get them.
		onTouchEvent(event);
	    return intercepting;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		gestureDetector.onTouchEvent(event);
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			intercepting=false;
			HomeActivity.markRefreshNeeded();
			checkScrollable(WidgetHost.this);
		}
		
	    // Always consumes the event, so this layout receives the rest of the gesture.
	    return true;
	}
	
	@Override
	public void addView(View child,ViewGroup.LayoutParams params) {
		super.addView(child,params);
	}
	
	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener){
		longClickListener=listener;
	}

}
