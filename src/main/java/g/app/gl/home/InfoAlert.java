/*
 * Shows a short text message as an overlay view inside a container and removes it after a delay.
 * showMessage cancels any pending hide, stores the Dismisser to use, attaches the view with a
 * fade-in if needed and schedules hideTask on the handler. The default Dismisser fades the view
 * out and removes it.
 */
package g.app.gl.home;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

class InfoAlert {

    private Activity activity;
    private Handler handler;
    private Dismisser dismisser;
    /**
     * Milliseconds from the latest message until the hide runs; each new message restarts the
     * wait.
     */
    private int delayMillis = 2000;
    private ViewGroup alertView, container;
    private TextView messageView;

    interface Dismisser {
        void dismiss(ViewGroup container, ViewGroup v);
    }

    InfoAlert(Activity a, RelativeLayout cont, ViewGroup v) {
        // Handler() binds to the looper of the constructing thread, so hideTask runs on that
        // thread.
        handler = new Handler();
        // The view is detached from any current parent so the container can add it later; when
        // there is no parent the call throws and is ignored.
        try{((ViewGroup) v.getParent()).removeView(v);}catch (Exception ignored){}
        activity = a;
        container = cont;
        alertView = v;
        messageView = (TextView) alertView.findViewById(R.id.info_alert_msg);
    }

    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            dismisser.dismiss(container, alertView);
        }
    };

    private void hide(){
        if(activity.isFinishing()) return;
        Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_out);
        alertView.startAnimation(anim);
        container.removeView(alertView);
    }

    private void displayText(String messageText) {
        messageView.setText(messageText);

        // The view is added and faded in only when it is not yet attached; a message shown while
        // it is visible just replaces the text.
        if (alertView.getParent()==null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(alertView, params);
            Animation anim = AnimationUtils.loadAnimation(activity,R.anim.fade_in);
            alertView.startAnimation(anim);
        }

        // If the hide cannot be posted, the view is dismissed at once rather than left showing.
        if (!handler.postDelayed(hideTask, delayMillis)){
            dismisser.dismiss(container, alertView);
        }
    }

    void showMessage(String msg) {
        showMessage(msg, null);
    }

    void showMessage(final String msg, Dismisser dMiss) {
        handler.removeCallbacks(hideTask);

        if(dMiss==null){
            dMiss = new Dismisser() {
                @Override
                public void dismiss(ViewGroup container, ViewGroup v) {
                    try {
                        hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        dismisser = dMiss;

        try {
            displayText(msg);
        } catch (Exception e) {
            // If displaying fails, the alert is dismissed and the text is shown as a short Toast
            // on the UI thread instead.
            dismisser.dismiss(container, alertView);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
