/*
 * Shows the store's products as list rows. The constructor keeps the keys of the available
 * products in map order, and getCount, getItem and getView all index into that key list, so row
 * positions line up with it. getView fills a new or recycled row from the product's title, price,
 * lock and dimmed flags, and wires a tap to StoreDetailActivity with the product's sku.
 */
package com.obnelix.topofmind;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/*
 * Rows of the in-app products on offer. A tap opens the product's
 * detail page in the store.
 */
public class StoreListAdapter extends BaseAdapter {

    BaseActivity activity;
    LinkedHashMap<String, MyApp.InAppProduct> products;
    // Whether rows show the lock badge of products still locked
    boolean lockState;
    // Keys of the available products in map order, taken when the adapter is built
    ArrayList<String> keys = new ArrayList<>();

    public StoreListAdapter(BaseActivity activity,
                            LinkedHashMap<String, MyApp.InAppProduct> products,
                            boolean lockState) {
        this.activity = activity;
        this.products = products;
        this.lockState = lockState;
        // Example: keys A (available), B (not), C (available) give [A, C], so position 1 maps to
        // C.
        for (String key : products.keySet()) {
            if (products.get(key).available) {
                keys.add(key);
            }
        }
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public MyApp.InAppProduct getItem(int position) {
        return products.get(keys.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, not anything taken from the product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous product's text, colours, badge and listener,
        // which is why every one of them is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.store_list_row, parent, false);
        }
        final MyApp.InAppProduct product = getItem(position);
        TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
        TextView priceText = (TextView) convertView.findViewById(R.id.priceText);
        ImageView primeLock = (ImageView) convertView.findViewById(R.id.primeLock);

        // The store title is known once billing has answered
        titleText.setText((product.title != null) ? product.title : product.displayName);
        // Price while locked, purchased once unlocked
        priceText.setText(product.locked ? product.priceText
                : activity.getString(R.string.purchasedText));
        primeLock.setVisibility((lockState && product.locked) ? View.VISIBLE : View.GONE);

        // Grey out the entries that an owned plan already covers
        int textColor = activity.getResources().getColor(
                product.dimmed ? R.color.DISABLED_COLOR : R.color.TEXT_COLOR);
        titleText.setTextColor(textColor);
        priceText.setTextColor(textColor);

        convertView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
        // The lambda captures this call's product, so a reused row opens the product it now shows.
        convertView.setOnClickListener(view -> {
            // Open the detail page of the product
            Intent intent = new Intent(activity, StoreDetailActivity.class);
            intent.putExtra("STRING_KEY", product.sku);
            activity.startActivity(intent);
        });

        return convertView;
    }
}
