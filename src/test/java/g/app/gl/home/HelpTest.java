package g.app.gl.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Application app;

    @Before
    public void setUp() {
        // This class never sets STARTHELPERCOMPLETED, so a first HomeActivity start still shows
        // the welcome.
        app = Start.prepare();
    }

    /** The texts the list of this screen shows, in order. */
    private static String[] shownTexts(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.help_list_view)).getAdapter();
        String[] texts = new String[adapter.getCount()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = ((android.widget.TextView) adapter.getView(i, null, null).findViewById(R.id.textView)).getText().toString();
        return texts;
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    @Test
    public void theFirstStartShowsTheWelcomeScreenAndTheSecondDoesNot() {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent started = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(new ComponentName(app, StartHelper.class), started.getComponent());
        StartHelper welcome = Robolectric.buildActivity(StartHelper.class, started).setup().get();
        assertFalse(welcome.isFinishing());
        assertTrue(welcome.findViewById(R.id.goTutorial) != null);
        first.destroy();

        // The second start must launch nothing. So the first start or its welcome left a record
        // that the welcome was seen.
        ReceiverRegistrar.registered = false;
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void theTutorialStepsThroughTheVideoPagesToTheBasics() {
        StartHelper helper = Robolectric.buildActivity(StartHelper.class).setup().get();
        helper.findViewById(R.id.goTutorial).performClick();
        assertEquals(array(R.array.open_app_drawer_help)[0], shownTexts(helper)[0]);
        // showNext(null) turns one tutorial page. Four more turns after the gesture page reach the
        // basics.
        helper.showNext(null);
        assertEquals(array(R.array.how_to_use_gestue_help)[0], shownTexts(helper)[0]);
        for (int i = 0; i < 4; i++)
            helper.showNext(null);
        String[] basics = shownTexts(helper);
        // The basics list puts notify_trial ahead of basics_help, so it is one entry longer.
        assertEquals(array(R.array.basics_help).length + 1, basics.length);
        assertEquals(app.getString(R.string.notify_trial), basics[0]);
        assertEquals(array(R.array.basics_help)[0], basics[1]);
    }

    private Help openTopic(int position) {
        HelpHelper menu = Robolectric.buildActivity(HelpHelper.class).setup().get();
        ListView topics = (ListView) menu.findViewById(R.id.list_view);
        assertEquals(array(R.array.help_items).length, topics.getAdapter().getCount());
        // The clicked position reaches Help unchanged as the "which" extra, and Help opens on that
        // topic.
        topics.performItemClick(null, position, position);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(position, intent.getIntExtra("which", -1));
        return Robolectric.buildActivity(Help.class, intent).setup().get();
    }

    @Test
    public void aHelpTopicOpensHelpOnItsPage() {
        Help contacts = openTopic(2);
        assertTrue(contacts.findViewById(R.id.video) != null);
        assertEquals(array(R.array.contact_search_help)[1], shownTexts(contacts)[1]);
        // Both home entries open the home menu video.
        assertEquals(array(R.array.home_menu_help)[0], shownTexts(openTopic(4))[0]);
        // Topic 6 has no video view and shows the basics list.
        Help password = openTopic(6);
        assertNull(password.findViewById(R.id.video));
        assertEquals(array(R.array.basics_help)[4], shownTexts(password)[4]);
    }

    @Test
    public void aboutShowsTheLibrariesAndOpensThePolicyOrTellsWhyNot() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.findViewById(R.id.about_1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = shadowOf(dialog).getMessage().toString();
        assertTrue(text.contains("Android Support Library 27.0.2"));
        assertTrue(text.contains("Apache License, Version 2.0"));

        about.findViewById(R.id.about_2).performClick();
        // The policy page is opened with NO_HISTORY.
        assertTrue((shadowOf(about).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // From here, starting an activity that nothing resolves fails. The second click therefore
        // shows the no-browser toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.about_2).performClick();
        assertEquals(app.getString(R.string.there_r_no_apps_for_access_internet), ShadowToast.getTextOfLatestToast());
    }
}
