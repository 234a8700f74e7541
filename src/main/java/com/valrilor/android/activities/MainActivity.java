/*
 * The main editing screen: the rendered Valrilor sits above a tabbed pager of control fragments,
 * with an ad below, and menu items for saving, loading, sharing and buying watermark removal. The
 * billing service is bound in onCreate. afterViews then builds the reusable dialogs and the views
 * once AndroidAnnotations has injected them. Ownership of the watermark item is checked when the
 * service connects or when the options menu is built, whichever happens once both exist. Either
 * that check or a completed purchase clears the watermark flag on the shared Valrilor and hides
 * the menu item. onStart may run a one-time template migration on a worker thread behind a
 * blocking progress dialog.
 */
package com.valrilor.android.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;
import com.s4d.utils.adapters.InMemoryFragmentPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;
import com.valrilor.android.BuildConfig;
import com.valrilor.android.R;
import com.valrilor.android.app.ValriLor;
import com.valrilor.android.app.ValrilorSaver;
import com.valrilor.android.app.ValrilorTemplateSaver;
import com.valrilor.android.fragments.BackgroundSelectionFragment_;
import com.valrilor.android.fragments.ColorSelectionFragment_;
import com.valrilor.android.fragments.FontSelectionFragment_;
import com.valrilor.android.fragments.FontStyleFragment_;
import com.valrilor.android.fragments.HighlightColorSelectionFragment_;
import com.valrilor.android.fragments.ShadowColorSelectionFragment_;
import com.valrilor.android.fragments.StickerSelectionFragment_;
import com.valrilor.android.fragments.TemplateSelectionFragment_;
import com.valrilor.android.fragments.TextEditFragment_;
import com.valrilor.android.fragments.dialogs.LoadValrilorDialogFragment;
import com.valrilor.android.fragments.dialogs.SaveTemplateDialogFragment;
import com.valrilor.android.views.ValrilorView;
import com.valrilor.android.valrilor.Valrilor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.main)
public class MainActivity extends SherlockFragmentActivity {

    private static final String TAG = "MainActivity";

    /**
     * Product id used in three places: matched against owned purchases, passed to getBuyIntent,
     * and compared with the productId in returned purchase data.
     */
    private static final String REMOVE_WATERMARK_SKU = "removewatermark";
    /**
     * Tags the purchase flow launched by startIntentSenderForResult, so onActivityResult only
     * treats results carrying this code as purchases.
     */
    private static final int REMOVE_WATERMARK_REQUEST_CODE = 1001;

    @ViewById(R.id.render_area)
    ValrilorView renderArea;

    @ViewById(R.id.control_pager)
    ViewPager pager;

    @ViewById(R.id.tabs)
    TabPageIndicator tabView;

    private LoadValrilorDialogFragment loadDialogFrag;
    private SaveTemplateDialogFragment saveDialogFrag;
    private AlertDialog newConfirmDialog;
    private AlertDialog saveSuccessDialog;
    private AlertDialog noInstagramDialog;
    private Valrilor valrilor;
    protected IInAppBillingService mService;
    /**
     * Once set it is never cleared, so every later rebuild of the menu hides the remove-watermark
     * item without asking the billing service again.
     */
    private boolean isNeedToHideRemoveWatermark = false;

    PagerAdapter pageAdapter;
    /**
     * Stays null until onCreateOptionsMenu first runs; onServiceConnected relies on this to know
     * whether a menu exists to update.
     */
    private Menu menu;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Not called again after onServiceDisconnected, so mService stays null until the
            // platform reconnects the binding.
            mService = IInAppBillingService.Stub.asInterface(service);
            // With no menu yet, the check is left to onCreateOptionsMenu, which performs it once
            // mService is set; either order of connection and menu creation therefore reaches it.
            if (menu != null && checkIsUserHasRemoveWatermark())
                watermarkBoughtActions();
        }
    };

    private void createTabs() {
        tabView.setViewPager(pager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binding is asynchronous; mService is only usable after onServiceConnected.
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);

        super.onCreate(savedInstanceState);
    }

    private void setupValrilorView() {
        ValriLor app = (ValriLor) getApplication();
        renderArea.setValrilor(app.getValrilor());
    }

    private TemplateSelectionFragment_ templateSelectionFrag;

    /**
     * List order sets tab order. The template fragment is kept in a field so that onStart's
     * migration and menuSaveTemplate can refresh its list later.
     */
    private List<InMemoryFragmentPagerAdapter.PageConfiguration> getControlPages() {
        List<InMemoryFragmentPagerAdapter.PageConfiguration> pages = new ArrayList<InMemoryFragmentPagerAdapter.PageConfiguration>();

        templateSelectionFrag = new TemplateSelectionFragment_();

        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("TEXT", new TextEditFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("TEMPLATES", templateSelectionFrag, null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("BACKGROUND", new BackgroundSelectionFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("FONT", new FontSelectionFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("STYLE", new FontStyleFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("COLOR", new ColorSelectionFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("HIGHLIGHT COLOR", new HighlightColorSelectionFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("SHADOW COLOR", new ShadowColorSelectionFragment_(), null));
        pages.add(new InMemoryFragmentPagerAdapter.PageConfiguration("STICKERS", new StickerSelectionFragment_(), null));

        return pages;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while a binder is held; after a disconnect mService is null and the unbind
        // is skipped.
        if (mService != null)
            unbindService(mServiceConn);
    }

    /**
     * The adapter keeps all nine fragment instances created by getControlPages rather than
     * creating them on demand.
     */
    private void setupControlPager() {
        List<InMemoryFragmentPagerAdapter.PageConfiguration> controlFragments = getControlPages();
        pageAdapter = new InMemoryFragmentPagerAdapter(getSupportFragmentManager(),controlFragments);
        pager.setAdapter(pageAdapter);
    }

    private void initAdView() {
        AdView adView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest;

        // Debug builds mark the emulator and the listed devices as test devices, so those receive
        // test ads; release builds send a plain request.
        if(BuildConfig.DEBUG)
            adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("9469550AB5455D64FC873C052AE6F826")
                        .addTestDevice("E2A578561EE3E42BA09E9D734CE6EB5E")
                        .build();
        else
            adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
    }
    /**
     * Order matters: valrilor must be set before the confirmation dialog's button can use it, and
     * the pager needs its adapter before createTabs hands it to the tab indicator, which reads its
     * pages from that adapter.
     */
    @AfterViews
    void afterViews() {
        valrilor = ((ValriLor) getApplication()).getValrilor();
        loadDialogFrag = new LoadValrilorDialogFragment();
        saveDialogFrag = new SaveTemplateDialogFragment();
        createNewValrilorConfirmationDialog();
        createSaveSuccessfulDialog();
        createNoInstagramDialog();
        setupValrilorView();
        setupControlPager();
        createTabs();
        initAdView();
    }

    /**
     * Clears the watermark flag on the shared Valrilor. Invalidating the menu makes
     * onCreateOptionsMenu run again, where the set flag hides the purchase item.
     */
    private void watermarkBoughtActions() {
        valrilor.isNeedForWatermark = false;
        isNeedToHideRemoveWatermark = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog cannot be cancelled, so the user waits until migration ends. The migration
        // runs on a plain thread to keep it off the UI thread. Refreshing the template list and
        // dismissing the dialog are posted back with runOnUiThread because views may only be
        // touched there.
        if (ValriLor.getInstance().isTemplateMigrationNeeded()) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("Initializing");
            dialog.setMessage("Please give us a moment to initialize your assets.");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ValriLor.getInstance().migrateCannedTemplates();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            templateSelectionFrag.refreshTemplates();
                            dialog.dismiss();
                        }
                    });

                }
            }).start();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // First case: purchase already known, so only the item is hidden. Second case: ask the
        // billing service, but only if it is connected; otherwise onServiceConnected repeats the
        // check once the menu exists.
        if (isNeedToHideRemoveWatermark) {
            MenuItem item = menu.findItem(R.id.action_remove_watermark);
            item.setVisible(false);
        } else if (mService != null && checkIsUserHasRemoveWatermark()) {
            //hide in app billing menu item
            valrilor.isNeedForWatermark = false;
            isNeedToHideRemoveWatermark = true;
            MenuItem item = menu.findItem(R.id.action_remove_watermark);
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The hardware menu key opens the menu_options submenu by performing its action; every
        // other key, and key-up events, go to the superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MENU)) {
            menu.performIdentifierAction(R.id.menu_options, 0);
            handled = true;
        } else handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private boolean checkIsUserHasRemoveWatermark() {

        try {
            // Billing API version 3 query for one-time "inapp" products; the null continuation
            // token requests the first batch of owned items.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // Response code 0 means the query succeeded. Any other code, or a RemoteException,
            // ends in false, which leaves the watermark in place.
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                // Linear scan over the owned product ids; returns true on the first match with
                // REMOVE_WATERMARK_SKU, e.g. a list of three ids where the second matches returns
                // after two comparisons.
                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    Log.d("RepostActivity", sku);
                    if (sku.equals(REMOVE_WATERMARK_SKU)){
                        return true;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @OptionsItem(R.id.action_remove_watermark)
    void menuRemoveWatermarkSelected() {
        createAndShowDialogToBuyRemoveWatermark();
    }

    private void createAndShowDialogToBuyRemoveWatermark() {
        // A new dialog is built on every menu selection, unlike the other dialogs, which
        // afterViews builds once and reuses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_watermark);
        builder.setIcon(R.drawable.icon);

        builder.setMessage(R.string.payment_message)
                .setPositiveButton(R.string.remove_2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        buyRemoveWatermark();
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    private void buyRemoveWatermark() {
        try {
            // Requests a purchase intent for the watermark product with API version 3; the last
            // argument is the developer payload string sent with the request.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    REMOVE_WATERMARK_SKU, "inapp", "ghyhfc789/?4292msbkj10dfnfgfgyqgmo;");

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Launches the store's purchase screen from the returned PendingIntent. Its outcome
            // arrives in onActivityResult under REMOVE_WATERMARK_REQUEST_CODE. The three zeros
            // leave the fill-in intent's flags and extra flags unchanged.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REMOVE_WATERMARK_REQUEST_CODE, new Intent(), Integer.valueOf(0),
                    Integer.valueOf(0), Integer.valueOf(0));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. The purchase data is JSON, and its productId must equal the
        // watermark product before the watermark is removed; a JSONException is logged and nothing
        // changes.
        if (requestCode == REMOVE_WATERMARK_REQUEST_CODE) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals(REMOVE_WATERMARK_SKU)){
                        watermarkBoughtActions();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @OptionsItem(R.id.action_new)
    void menuNewSelected() {
        newConfirmDialog.show();
    }

    /**
     * Writes the current Valrilor to an image through ValrilorSaver and returns that image's path;
     * saving and both share actions use this.
     */
    private String saveValrilor() {
        ValrilorSaver saver = new ValrilorSaver(this);
        String imageFilePath = saver.saveValrilor();
        return imageFilePath;
    }

    @OptionsItem(R.id.action_save)
    void menuSaveSelected() {
        saveValrilor();
        saveSuccessDialog.show();
    }

    @OptionsItem(R.id.action_save_template_in_menu)
    void menuSaveTemplate(){
        ValrilorTemplateSaver templateSaver = new ValrilorTemplateSaver(this);
        templateSaver.saveTemplate();
        // Refreshes the template page so the template just saved appears in its list.
        saveSuccessDialog.show();
        //Refresh template if it save
        templateSelectionFrag.refreshTemplates();
    }

    @OptionsItem(R.id.action_load)
    void menuLoadSelected() {
        loadDialogFrag.show(getSupportFragmentManager(), "load");
    }

    @OptionsItem(R.id.action_save_template_as)
    void menuSaveTemplateAsSelected() {
        saveDialogFrag.show(getSupportFragmentManager(), "save");
    }

    /**
     * Each share saves a new image first, then wraps its path in a file Uri for the share intent's
     * EXTRA_STREAM.
     */
    private Uri prepareImageToShare() {
        String savedImagePath = saveValrilor();
        Log.d(TAG, "Saved image url: " + savedImagePath);
        File imageFileToShare = new File(savedImagePath);
        Uri uri = Uri.fromFile(imageFileToShare);
        return uri;
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, so
     * reaching the next line means it is present.
     */
    private boolean doesUserHaveInstagram() {
        PackageManager pm = getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getApplicationInfo("com.instagram.android", 0);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    @OptionsItem(R.id.action_share_instagram)
    void menuInstagramSelected() {
        boolean hasInstagram = doesUserHaveInstagram();
        // Without the app, only the explanatory dialog is shown and no image is saved.
        if (hasInstagram == false) {
            noInstagramDialog.show();
        } else {
            Uri uri = prepareImageToShare();

            Intent instagramIntent = new Intent(android.content.Intent.ACTION_SEND);
            instagramIntent.setType("image/png");
            instagramIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Fixing the package sends the intent straight to that app with no chooser.
            instagramIntent.setPackage("com.instagram.android");

            startActivity(instagramIntent);
        }
    }

    @OptionsItem(R.id.action_share)
    void menuShareSelected() {
        Uri uri = prepareImageToShare();

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, uri);

        // The chooser lists every app that handles ACTION_SEND with image/png.
        startActivity(Intent.createChooser(share, "Share Image"));
    }

    /**
     * Built once in afterViews and shown again on each "New" selection.
     */
    private void createNewValrilorConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("New Valrilor")
                .setMessage("Are you sure you want to start over?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the shared Valrilor that the render area displays.
                        valrilor.clear();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        newConfirmDialog = builder.create();
    }

    private void createSaveSuccessfulDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Saved")
                .setMessage("Valrilor successfully saved.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        saveSuccessDialog = builder.create();
    }

    private void createNoInstagramDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Instagram Not Found")
                .setMessage("Please install Instagram if you would like to use it to share your valrilor.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        noInstagramDialog = builder.create();
    }
}
