/*
 * Shows the store's product list under a toolbar, with an apply button and the home button both
 * closing the screen. Each onResume rebuilds the product map and starts billing through app.
 * onCreate registers refreshStore as app.listener, and app can call it with a product map and
 * billing client. refreshStore then sets the toolbar icon and swaps in a new list adapter. The
 * scroll position is captured in onPause, kept across recreation in the saved-state bundle, and
 * reapplied after every refresh.
 */
package com.obnelix.topofmind;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obnelix.topofmind.billing.BillingHelper;

import java.util.LinkedHashMap;

public class StoreActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Adopts the given billing client and product map, then asks app.updateProductStates whether
     * the plus state holds, which picks the plus or regular toolbar icon. The list is then rebuilt
     * from scratch with isLockState true, whereas the detail screen passes false.
     */
    public void refreshStore(LinkedHashMap newProducts, BillingHelper newBillingClient)
    {
        boolean isLockState = true;
        billingClient = newBillingClient;
        products = newProducts;
        isPlus = app.updateProductStates(products);
        if(isPlus)
        {
            String titlePlusText = getResources().getString(R.string.app_name_plus);
            Drawable mIcon = getResources().getDrawable(R.drawable.icon_plus);
            actionBar.setIcon(mIcon);
        }
        else
        {
            String titleText = getResources().getString(R.string.app_name);
            Drawable mIcon = getResources().getDrawable(R.drawable.icon);
            actionBar.setIcon(mIcon);
        }
        // A new adapter replaces the old one on each call, which resets the list to the top, hence
        // the scroll restore right after.
        adapter = new StoreListAdapter(this, products, isLockState);
        listView.setAdapter(adapter);
        // Restores the saved scroll after the new adapter resets the list. resumeIndex is the first
        // visible row and resumeTop is that row's pixel offset from the top.
        listView.setSelectionFromTop(resumeIndex, resumeTop);
    }

    Toolbar toolbar;
    ListView listView;

    TextView applyButton;

    StoreListAdapter adapter;


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.buttonApply)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        database = new DatabaseHelper(this);
        app = new MyApp(this);
        setContentView(R.layout.store_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        TextView tv = (TextView) toolbar.findViewById(R.id.title);
        tv.setText(getString(R.string.storeTitleText));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        if (isLollipopOrLater)
            toolbar.setPadding(0,app.getStatusBarHeight(),0,0);

        listView = (ListView)findViewById(R.id.listItems);
        applyButton = (TextView) findViewById(R.id.buttonApply);
        applyButton.setOnClickListener(this);
        applyButton.setBackgroundDrawable(MyApp.getDefaultClickDrawable());

        // Only a recreated activity has a bundle; on a first launch resumeIndex and resumeTop keep
        // whatever values they already hold.
        if (savedInstanceState != null)
        {
            resumeIndex = savedInstanceState.getInt("resumeIndex");
            resumeTop = savedInstanceState.getInt("resumeTop");
        }
        // Registered last because refreshStore uses actionBar and listView, both of which are
        // assigned above.
        app.listener = this::refreshStore;
        actionBar.setTitle(getString(R.string.storeTitleText));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Strips these entries from the menu passed in, leaving only the up navigation; returning
        // true lets the menu be displayed.
        menu.removeItem(R.id.itemStore);
        menu.removeItem(R.id.itemGoHome);
        menu.removeItem(R.id.itemCycleColors);
        menu.removeItem(R.id.itemColors);
        menu.removeItem(R.id.itemShow);
        menu.removeItem(R.id.itemTop);
        menu.removeItem(R.id.itemPreferences);
        menu.removeItem(R.id.itemHelp);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the position captured by the last onPause so that onCreate can restore it after
        // recreation.
        savedInstanceState.putInt("resumeIndex", resumeIndex);
        savedInstanceState.putInt("resumeTop", resumeTop);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass sees the item first; both handled ids just close the screen, and false is
        // returned in every case.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.buttonApply:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // resumeTop is that row's top edge, which is negative when the row is partly scrolled off.
        // An empty list has no child, so the offset falls back to 0.
        resumeIndex = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        resumeTop = (v == null) ? 0 : v.getTop();
    }

    @Override
    protected void onResume()
    {
        // Set before super.onResume(), so anything the base onResume reads from screenName already
        // names this screen.
        screenName = StoreActivity.class.getSimpleName();
        super.onResume();
        // The map built here is later replaced by the one refreshStore receives once app calls the
        // listener.
        products = app.buildProductMap();
        app.initBilling();
    }
}
