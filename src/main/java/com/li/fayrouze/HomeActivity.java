package com.li.fayrouze;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start screen: lists the playlist screens and opens the chosen one by its class name.
 */
public final class HomeActivity extends ListActivity {

    /** The screens' class names relative to the app package, in the order of R.array.home_screens. */
    static final String[] SCREENS = {
        "Audio72647", "Audio72648", "Audio72649", "Audio72654", "Audio72665", "Audio72666"
    };

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screens)));
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        ActivityLauncher.launchActivityByName(this, SCREENS[position], (String)getListAdapter().getItem(position));
    }
}
