/*
 * Lists help topics from a string array under a themed action bar and opens Help for the tapped
 * topic, passing the row position as the "which" extra that Help maps to a start page. The list
 * and action bar are built in onStart under a flag that onCreate resets, so setup runs once per
 * activity instance rather than each time the screen returns to the foreground.
 */
package g.app.gl.home;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class HelpHelper extends Activity{

    private boolean initialized=false;

    /**
     * Replaces the default title with a custom view showing the activity title, enables the up
     * arrow and colours the bar with the theme's accent colour.
     */
    private void setupActionBar(){

        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            LayoutInflater inflater=getLayoutInflater();
            View view=inflater.inflate(R.layout.titleview, null);
            ((TextView) view.findViewById(R.id.title)).setText(getTitle());

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeAccentColor()));

            actionBar.setCustomView(view);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);

        initialized=false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart also runs when returning from Help; the flag keeps the content view and list
        // from being rebuilt then.
        if (!initialized) {
            setupActionBar();

            setContentView(R.layout.help_first);
            String[] items = getResources().getStringArray(R.array.help_items);

            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setAdapter(new ArrayAdapter(this, R.layout.list_item_for_help, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getApplicationContext(), Help.class);
                    // The row position becomes Help's "which": row 0 opens the first video, and
                    // rows 5 and above open the basics page with a row highlighted.
                    intent.putExtra("which", position);
                    startActivity(intent);
                }
            });

            initialized=true;
        }
    }
}
