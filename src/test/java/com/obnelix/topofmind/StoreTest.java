/*
 * Drives the store list, the plan detail screen, the note editor's font list and the product
 * catalogue under Robolectric to pin the in-app purchase rules. Ownership is set only through
 * BillingHelper.setOwnedForTest, via own, so most tests run a flow unpaid first and then again
 * owning a plan. The rows and offered helpers turn list views and product maps into strings that
 * the assertions compare. setUp resets the shared singletons and stores the current version string
 * before any screen is built.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obnelix.topofmind.billing.BillingHelper;
import com.obnelix.topofmind.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The store, the purchase flow over the unpaid stand-in, and the plan rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    // The developer payload launchPurchase sends and checks
    static final String PAYLOAD = "4boZPx53y1JGZlY8HkUaiatxRLlj1HOfngiAk71XJcM6s1lLQ8ACQguQJZHQ";
    /**
     * Robolectric's application context, used for intents, resources and shared preferences.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Stores the current version string under the key the app keeps its version in; commit
        // writes it at once, so the activity built next already sees it.
        app.getSharedPreferences("VersionPerference", 0).edit()
                .putString("ThisVersionKey", app.getString(R.string.versionString)).commit();
    }

    static void own(String sku) {
        // Registers one owned purchase with the payload and an order id built from the sku, e.g.
        // "order-plusbundle"; TestSupport.reset clears it again with setOwnedForTest(null).
        BillingHelper.setOwnedForTest(new Purchase(sku, PAYLOAD, "order-" + sku, 0));
    }

    <T extends Activity> T start(Class<T> screen, String sku) {
        // Passes the sku as the STRING_KEY extra, runs create through resume, then idles the main
        // looper so posted work finishes before views are read.
        T a = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("STRING_KEY", sku)).setup().get();
        TestSupport.idle();
        return a;
    }

    /** Each row as "sku title|price|lock shown" and its colour. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh through getView with no recycled view, so the string
            // reflects the adapter's current products.
            View v = list.getAdapter().getView(i, null, list);
            TextView price = v.findViewById(R.id.priceText);
            // An unowned basic plan gives "plusbasic Plusbasic |$1.99|true|" followed by the
            // colour int; the space before the bar belongs to the title text.
            rows.add(((MyApp.InAppProduct) list.getAdapter().getItem(i)).sku + " " + ((TextView) v.findViewById(R.id.titleText)).getText()
                    + "|" + price.getText() + "|" + (v.findViewById(R.id.primeLock).getVisibility() == View.VISIBLE) + "|" + price.getCurrentTextColor());
        }
        return rows;
    }

    /** The plans on offer, "*" after a dimmed one. */
    static String offered(LinkedHashMap<String, MyApp.InAppProduct> map) {
        String s = "";
        for (MyApp.InAppProduct p : map.values())
            if (p.productType == 1 && p.available) s += p.sku + (p.dimmed ? "* " : " ");
        // trim drops the space after the last sku and gives an empty string when nothing is
        // offered.
        return s.trim();
    }

    @Test
    public void storeListsPlansThenBackgroundsAndOpensDetail() {
        StoreActivity store = start(StoreActivity.class, null);
        ListView list = store.findViewById(R.id.listItems);
        List<String> rows = rows(list);
        int text = app.getResources().getColor(R.color.TEXT_COLOR), grey = app.getResources().getColor(R.color.DISABLED_COLOR);
        // Three plans plus every product beyond the six plan entries, which are the backgrounds;
        // the three other plan variants are not listed while nothing is owned.
        assertEquals(3 + store.products.size() - 6, rows.size());
        // Unowned, the basic plan shows its dollar price, the lock and the normal text colour.
        assertEquals("plusbasic Plusbasic |$1.99|true|" + text, rows.get(0));
        assertTrue(rows.get(1).startsWith("plusbundle ") && rows.get(2).startsWith("plusultimate ") && rows.get(3).startsWith("greenandpink "));
        // Clicking the second row must open StoreDetailActivity for plusbundle, passed as
        // STRING_KEY.
        list.getAdapter().getView(1, null, list).performClick();
        Intent detail = shadowOf(store).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("plusbundle", detail.getStringExtra("STRING_KEY"));

        own("plusbundle");
        // A new StoreActivity is built after own, so the list is read with the new ownership.
        rows = rows(((ListView) start(StoreActivity.class, null).findViewById(R.id.listItems)));
        // The basic plan, covered by the bundle, shows the purchased text, no lock and the
        // disabled colour.
        assertEquals("plusbasic Plusbasic |" + app.getString(R.string.purchasedText) + "|false|" + grey, rows.get(0));
        assertTrue(rows.get(1).startsWith("plusbundle Plusbundle |" + app.getString(R.string.purchasedText)));
        // The third row now offers plusultimatedis2, locked at $1.99, in place of plusultimate.
        assertTrue(rows.get(2).startsWith("plusultimatedis2 ") && rows.get(2).contains("|$1.99|true|"));
    }

    @Test
    public void planDetailShowsItsPageOnlineElseTheAsset() {
        StoreDetailActivity detail = start(StoreDetailActivity.class, "plusultimate");
        // Online, the web view loads the plan's page from the store site, named after the sku; for
        // a plan the buy button is enabled and the list below is hidden.
        assertEquals("https://store.example/mobile/apps/AGNW/plusultimate.html", shadowOf(detail.webView).getLastLoadedUrl());
        assertTrue(detail.buyButton.isEnabled());
        assertEquals(View.GONE, detail.listLayout.getVisibility());
        // With no active network, the next detail screen falls back to the bundled asset page of
        // the same name.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/plusultimate.html",
                shadowOf(start(StoreDetailActivity.class, "plusultimate").webView).getLastLoadedUrl());
    }

    @Test
    public void backgroundPreviewBuysUnpaidThenOwned() {
        StoreDetailActivity detail = start(StoreDetailActivity.class, "greenandpink");
        assertEquals(View.VISIBLE, detail.listLayout.getVisibility());
        // For a background the list below shows the three plans.
        assertEquals(Arrays.asList("plusbasic", "plusbundle", "plusultimate"), sku(rows(detail.listItems)));
        // Tapping the preview frame opens the preview dialog under the shared tag; its positive
        // button starts the purchase, which without ownership leaves the background locked and the
        // buy button enabled.
        detail.frameLayout.performClick();
        TestSupport.idle();
        Dialog preview = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("mydialog")).getDialog();
        ((AlertDialog) preview).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(detail.products.get("greenandpink").locked);
        assertTrue(detail.buyButton.isEnabled());

        own("greenandpink");
        // Once owned, buying again unlocks it, shows the purchased text and disables the button;
        // owning a background alone leaves isPlus false.
        detail.buyButton.performClick();
        TestSupport.idle();
        assertFalse(detail.products.get("greenandpink").locked);
        assertEquals(app.getString(R.string.purchasedText), detail.buyButton.getText().toString());
        assertFalse(detail.buyButton.isEnabled());
        assertFalse(detail.isPlus);
        detail.frameLayout.performClick();
        TestSupport.idle();
        preview = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("mydialog")).getDialog();
        // A second preview of an owned background hides its positive button, so it cannot be
        // bought again.
        assertEquals(View.GONE, ((AlertDialog) preview).getButton(Dialog.BUTTON_POSITIVE).getVisibility());
    }

    static List<String> sku(List<String> rows) {
        List<String> skus = new ArrayList<>();
        // The text before the first space of each rows entry is the sku.
        for (String r : rows) skus.add(r.split(" ")[0]);
        return skus;
    }

    @Test
    public void buyingAPlanUnlocksWhatItCoversOnlyWhenPaid() {
        StoreDetailActivity detail = start(StoreDetailActivity.class, "plusbundle");
        detail.buyButton.performClick();
        TestSupport.idle();
        // Unpaid, a buy leaves the plan locked, isPlus false and ACTION_ON_CLICK unset in the
        // default preferences file.
        assertTrue(detail.products.get("plusbundle").locked);
        assertFalse(detail.isPlus);
        assertFalse(app.getSharedPreferences("com.obnelix.topofmind_preferences", 0).getBoolean("ACTION_ON_CLICK", false));

        own("plusbundle");
        detail.buyButton.performClick();
        TestSupport.idle();
        // With plusbundle owned the same click sets isPlus, unlocks the basic plan and bundle
        // backgrounds such as greenandpink, and stores ACTION_ON_CLICK as true.
        assertTrue(detail.isPlus);
        assertEquals(app.getString(R.string.purchasedText), detail.buyButton.getText().toString());
        assertFalse(detail.products.get("plusbasic").locked);
        assertFalse(detail.products.get("greenandpink").locked);
        assertTrue(app.getSharedPreferences("com.obnelix.topofmind_preferences", 0).getBoolean("ACTION_ON_CLICK", false));
    }

    @Test
    public void limitsHoldUntilAPlanIsOwned() {
        MainActivity main = start(MainActivity.class, null);
        // Unpaid, the note check passes for 4 and fails for 5, the failure raising the limit
        // dialog whose positive button opens the store; the group check already fails for 4.
        assertTrue(main.checkNoteLimit(4));
        assertFalse(main.checkNoteLimit(5));
        TestSupport.idle();
        Dialog limit = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mydialog")).getDialog();
        ((AlertDialog) limit).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.checkGroupLimit(4));

        own("plusbasic");
        // A new MainActivity is started after own, and both checks then pass for the same numbers.
        main = start(MainActivity.class, null);
        assertTrue(main.checkNoteLimit(5));
        assertTrue(main.checkGroupLimit(4));
    }

    @Test
    public void productMapListsPlansThenPaidBackgrounds() {
        LinkedHashMap<String, MyApp.InAppProduct> map = new MyApp(app).buildProductMap();
        List<String> keys = new ArrayList<>(map.keySet());
        // Keys keep insertion order: the six plan entries and greenandpink come first.
        assertEquals(Arrays.asList("plusbasic", "plusbundle", "plusbundledis", "plusultimate", "plusultimatedis1", "plusultimatedis2", "greenandpink"), keys.subList(0, 7));
        int paid = 0;
        for (int flag : app.getResources().getIntArray(R.array.primeFlags)) if (flag != 0) paid++;
        // Six plan entries plus one per nonzero primeFlags entry, so greenandpink is among the
        // paid ones and black is not listed.
        assertEquals(6 + paid, keys.size());
        assertFalse(keys.contains("black"));
        // Plans carry negative sort orders, from -1 for plusbasic to -6 for plusultimatedis2,
        // while greenandpink has 11; productType is 1 for plans and 0 for backgrounds.
        assertEquals(-1, map.get("plusbasic").sortOrder);
        assertEquals(-6, map.get("plusultimatedis2").sortOrder);
        assertEquals(11, map.get("greenandpink").sortOrder);
        assertEquals(0, map.get("greenandpink").productType);
        assertEquals(1, map.get("plusbasic").productType);
        // Every product starts locked, whatever it is.
        for (MyApp.InAppProduct p : map.values()) assertTrue(p.locked);
    }

    @Test
    public void eachPlanSetsOffersAndUnlocks() {
        MyApp myApp = new MyApp(app);
        List<String> bundle = Arrays.asList(app.getResources().getStringArray(R.array.bundleBackgrounds));
        String[][] cases = {
                {null, "plusbasic plusbundle plusultimate"},
                {"plusbasic", "plusbasic plusbundledis plusultimatedis1"},
                {"plusbundle", "plusbasic* plusbundle plusultimatedis2"},
                {"plusbundledis", "plusbasic* plusbundledis plusultimatedis2"},
                {"plusultimate", "plusbasic* plusbundle* plusultimate"},
                {"plusultimatedis2", "plusbasic* plusbundle* plusultimate"}};
        // Each case unlocks one product in a freshly built map; updateProductStates must return
        // true just when one was unlocked. For example, owning plusbasic then offers plusbundledis
        // and plusultimatedis1, and owning plusbundle dims plusbasic and offers plusultimatedis2.
        for (String[] c : cases) {
            LinkedHashMap<String, MyApp.InAppProduct> map = myApp.buildProductMap();
            if (c[0] != null) map.get(c[0]).locked = false;
            assertEquals(c[0], c[0] != null, myApp.updateProductStates(map));
            assertEquals(c[0], c[1], offered(map));
            // Backgrounds unlock with any plusultimate plan, with a plusbundle plan only when
            // named in bundleBackgrounds, and never with plusbasic or no plan.
            boolean bundled = c[0] != null && c[0].startsWith("plusbundle"), all = c[0] != null && c[0].startsWith("plusultimate");
            for (MyApp.InAppProduct p : map.values())
                if (p.productType == 0) assertEquals(c[0] + " " + p.sku, all || bundled && bundle.contains(p.sku), !p.locked);
            // With an ultimate plan owned, greenandpink is dimmed while plusultimatedis1 is not.
            if (all) assertTrue(map.get("greenandpink").dimmed && !map.get("plusultimatedis1").dimmed);
        }
    }

    @Test
    public void parsePriceReadsDollarsOnly() {
        MyApp.InAppProduct p = new MyApp.InAppProduct();
        p.rawPrice = "$1.99";
        // "$1.99" parses to 1.99, while a euro string with a decimal comma gives 0.0, so only the
        // dollar form is read.
        p.parsePrice();
        assertEquals(1.99, p.price, 1e-9);
        p.rawPrice = "1,99 €";
        p.parsePrice();
        assertEquals(0.0, p.price, 0);
    }

    @Test
    public void aPlanUnlocksTheFontsOfItsLevel() {
        // Unpaid, 6 of the 12 fonts are locked; plusbasic leaves 4, plusbundle 2 and plusultimate
        // none.
        assertEquals(6, lockedFonts());
        own("plusbasic");
        assertEquals(4, lockedFonts());
        // Ownership is cleared before the bundle, but plusultimate is added on top of plusbundle.
        BillingHelper.setOwnedForTest(null);
        own("plusbundle");
        assertEquals(2, lockedFonts());
        own("plusultimate");
        assertEquals(0, lockedFonts());
    }

    /** The fonts the note editor shows with a lock. */
    int lockedFonts() {
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class,
                new Intent(app, EditNoteActivity.class).putExtra("NOTE_EDIT_ACTION", "MAIN_CREATE")).setup().get();
        TestSupport.idle();
        androidx.recyclerview.widget.RecyclerView fonts = editor.findViewById(R.id.fontChoicesRV);
        // A 20000-pixel-wide layout gives every font its own child view, because RecyclerView only
        // creates children for positions that fit.
        fonts.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        fonts.layout(0, 0, 20000, 200);
        assertEquals(12, fonts.getChildCount());
        int locked = 0;
        for (int i = 0; i < fonts.getChildCount(); i++)
            if (fonts.getChildAt(i).findViewById(R.id.fontTypeView).getVisibility() == View.VISIBLE) locked++;
        return locked;
    }
}
