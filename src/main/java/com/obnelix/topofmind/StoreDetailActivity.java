/*
 * Shows one store product, chosen by the "STRING_KEY" intent extra, with its title, price and buy
 * button. As in the list screen, onCreate registers refreshStore as app.listener and onResume
 * calls app.initBilling. refreshStore looks the product up by itemKey in the map it receives and
 * fills the views. A product of type 1 loads an HTML page and stops there. Other types get a
 * tappable widget preview that opens the upgrade dialog, plus the product list with type-0 entries
 * marked unavailable. The buy and apply buttons start a purchase of itemKey, while exit and home
 * close the screen.
 */
package com.obnelix.topofmind;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obnelix.topofmind.billing.BillingHelper;

import java.util.LinkedHashMap;

public class StoreDetailActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Fills the detail views from the received map; itemKey must be a key in that map, because
     * product is dereferenced right after the lookup.
     */
    public void refreshStore(LinkedHashMap newProducts, BillingHelper newBillingClient)
    {
        // Passed to the list adapter below; the list screen passes true instead.
        boolean isLockState = false;
        billingClient = newBillingClient;
        products = newProducts;
        isPlus = app.updateProductStates(products);
        if(isPlus)
        {
            String titlePlusText = resources.getString(R.string.app_name_plus);
            Drawable mIcon = resources.getDrawable(R.drawable.icon_plus);
            actionBar.setIcon(mIcon);
        }
        else
        {
            String titleText = resources.getString(R.string.app_name);
            Drawable mIcon = resources.getDrawable(R.drawable.icon);
            actionBar.setIcon(mIcon);
        }
        product = products.get(itemKey);
        TextView tv = (TextView) toolbar.findViewById(R.id.title);
        tv.setText(product.title);

        titleText.setText(product.title);
        priceText.setText(product.rawPrice);
        actionBar.setTitle(product.title);

        // Only an unlocked product changes the button, turning it into a disabled "purchased"
        // label; a locked product leaves the button as onCreate set it up.
        if(!product.locked)
        {
            buyButton.setText(getString(R.string.purchasedText));
            buyButton.setEnabled(false);
        }

        // Web products show an HTML page: online when connected, otherwise the bundled asset
        if(product.productType == 1)
        {
            frameLayout.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            previewImage.setBackgroundResource(R.drawable.icon_plus);
            htmlFileName = product.sku + ".html";
            onlineUrl = "https://store.example/mobile/apps/AGNW/" + htmlFileName;
            assetUrl = "file:///android_asset/" + htmlFileName;
            if(app.isNetworkConnected())
                webView.loadUrl(onlineUrl);
            else
                webView.loadUrl(assetUrl);
            // Returning here skips the widget preview, listLayout and the adapter, so type 1 never
            // shows the product list.
            return;
        }
        else
        {
            previewImage.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
        }

        int width = resources.getDimensionPixelSize(R.dimen.STORE_PREVIEW_WIDTH);
        int height = resources.getDimensionPixelSize(R.dimen.STORE_PREVIEW_HEIGHT);
        MyApp.WidgetOptions previewOptions = new MyApp.WidgetOptions();
        LayoutInflater factory = getLayoutInflater();
        // The map is keyed by displayName and yields a layout resource id. A name missing from the
        // map returns null, and unboxing it into int throws. The same id is stored as the
        // preview's size.
        int layoutType = app.getBackgroundLayoutMap().get(product.displayName);
        previewOptions.size = layoutType;
        // Inflated without a parent, so only the RelativeLayout params given to addView decide its
        // size and centring.
        View previewView = factory.inflate(layoutType, null, false);
        TextView tvPreview = (TextView)previewView.findViewById(R.id.TextWidgetView);
        tvPreview.setText(getString(R.string.clickForPreviewText));
        tvPreview.setTypeface(null, Typeface.BOLD_ITALIC);
        // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so density would
        // otherwise be applied twice.
        tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.STORE_PREVIEW_TEXT_SIZE));
        tvPreview.setTextColor(resources.getColor(R.color.BLUE));

        // The sizes are already in pixels for this screen's density.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width,
                height
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // These padding values are raw pixels, not scaled for density.
        previewView.setPadding(5, 5, 5, 5);
        frameLayout.addView(previewView, layoutParams);

        listLayout.setVisibility(View.VISIBLE);

        // Keys come out in the map's insertion order, and the loop below indexes this array by
        // position.
        productKeys = products.keySet().toArray();

        // Deactivate all background products
        for (int index = 0; index < products.size(); index++)
        {
            // Only entries of type 0 get available set to false; the others keep their current
            // flag. The change is made on the map's own entry objects, which the adapter then
            // receives.
            Object key = productKeys[index];
            MyApp.InAppProduct entry = products.get(key);
            if(entry.productType == 0)
                products.get(key).available = false;
        }

        adapter = new StoreListAdapter(this, products, isLockState);
        listItems.setAdapter(adapter);
        // The lambda reads product and itemKey when tapped. For a title "Ocean", both name and
        // backgroundName become "Ocean Preview", style becomes itemKey and enabled mirrors locked,
        // before the upgrade dialog opens.
        frameLayout.setOnClickListener(v -> {
            previewOptions.name = previewOptions.backgroundName = product.title + " Preview";
            previewOptions.style = itemKey;
            previewOptions.enabled = product.locked;
            showUpgradeDialog(previewOptions);
        });
    }

    @Override
    public void onClick(View v)
    {
        // Only buyButton is wired to this listener in onCreate; apply and buy both purchase the
        // product named by itemKey.
        switch (v.getId())
        {
            case R.id.buttonExit:   finish();                                       break;
            case R.id.buttonApply:  launchPurchase(itemKey);                                break;
            case R.id.buyButton:    launchPurchase(itemKey);                                break;
        }
    }

    TextView priceText;
    TextView descriptionText;
    ListView listItems;

    StoreListAdapter adapter;

    Toolbar toolbar;
    FrameLayout frameLayout;
    WebView webView;
    LinearLayout listLayout;
    /**
     * Key of the shown product in the product map, taken from the "STRING_KEY" extra.
     */
    String itemKey;
    ImageView previewImage;

    TextView titleText;
    TextView buyButton;

    /**
     * Set on each refresh and read later by the preview click listener.
     */
    MyApp.InAppProduct product;

    String htmlFileName;
    String onlineUrl;
    String assetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        database = new DatabaseHelper(this);
        app = new MyApp(this);
        setContentView(R.layout.store_detail_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        if (isLollipopOrLater)
            toolbar.setPadding(0,app.getStatusBarHeight(),0,0);

        previewImage = (ImageView) findViewById(R.id.previewImage);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        titleText = (TextView) findViewById(R.id.titleText);
        priceText = (TextView) findViewById(R.id.priceText);
        webView = (WebView) findViewById(R.id.webView);
        descriptionText = (TextView) findViewById(R.id.textView);
        listLayout = (LinearLayout) findViewById(R.id.listLayout);
        listItems = (ListView)findViewById(R.id.listItems);
        buyButton = (TextView) findViewById(R.id.buyButton);
        buyButton.setOnClickListener(this);
        buyButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.PRICE_GREEN));
        // With no extras, itemKey stays null and the lookup in refreshStore finds no product, so
        // callers must supply "STRING_KEY".
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            itemKey = extras.getString("STRING_KEY");
        }
        // Registered after every view is bound, because refreshStore writes to all of them.
        app.listener = this::refreshStore;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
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
    protected void onResume()
    {
        screenName = StoreDetailActivity.class.getSimpleName();
        super.onResume();
        // Unlike the list screen, no product map is built here; this screen depends entirely on
        // the map that refreshStore receives.
        app.initBilling();
    }
}
