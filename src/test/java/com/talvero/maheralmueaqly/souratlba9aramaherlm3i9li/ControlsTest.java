/*
 * Robolectric tests check two custom controls. ColumnGridLayoutManager should change its span
 * count from the laid-out width only under a wide-screen configuration. CustomCheckboxPreference
 * should let its title wrap, while a stock CheckBoxPreference keeps to one line. The grid helper
 * lays out one RecyclerView twice and reads its span count. The preference test hosts a small
 * fragment and compares the title views of its first two rows.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    // A grid of three columns, 1600px wide, laid out in an activity, then shown again as on a return to it
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // Setting the same grid as content twice, and draining the looper after each, runs layout
        // again on one layout manager, so the assertions see the span count after a repeated
        // layout.
        for (int shown = 0; shown < 2; shown++) {
            activity.setContentView(grid, new ViewGroup.LayoutParams(1600, 400));
            // Idling the main looper runs the queued layout passes before the span count is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void onAWideScreenTheGridPicksItsSpanCountFromItsWidth() {
        // Columns of 1200 / 3 = 400px fit 1600px four times
        assertEquals(4, spanCountAfterLayout());
    }

    @Test
    public void onANarrowScreenTheGridKeepsItsSpanCount() {
        // Without the w1200dp qualifier, the three columns given at construction are expected to
        // last through both layouts.
        assertEquals(3, spanCountAfterLayout());
    }

    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            // The custom preference goes first and the stock one second, so rows 0 and 1 match the
            // two assertions below. Both get the same long title, so only the class differs.
            for (CheckBoxPreference preference : new CheckBoxPreference[] {new CustomCheckboxPreference(getContext()), new CheckBoxPreference(getContext())}) {
                preference.setTitle("Download recitations over mobile data as well as over Wi-Fi");
                screen.addPreference(preference);
            }
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void theCustomCheckboxTitleWrapsOntoSeveralLines() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme goes on the built activity before setup, so the activity is created with an
        // AppCompat theme.
        controller.get().setTheme(R.style.Theme_AppCompat);
        AppCompatActivity activity = controller.setup().get();
        Preferences preferences = new Preferences();
        // commitNow attaches the fragment at once, and the idle lets the list lay out its rows so
        // that getChildAt finds them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preferences).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = preferences.getListView();
        // Integer.MAX_VALUE is what a TextView reports when no line limit is set. The stock row's
        // title reports 1.
        assertEquals(Integer.MAX_VALUE, ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getMaxLines());
        assertEquals(1, ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getMaxLines());
    }
}
