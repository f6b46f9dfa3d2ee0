/*
 * Runs the main screen of the app: a grid of games for one category, a navigation drawer whose
 * header, toolbar title and system sub-menu are rebuilt for each login state, and dialogs for app
 * updates and server file sync. Game data reaches the adapter through category IDs picked in the
 * drawer, while user actions are passed to a MainController that shares a MainModel with this
 * screen. Event listeners on the application model and the screen model are added in onStart and
 * removed in onStop, so UI updates arrive only while the screen is visible. Fields such as
 * updateMenuItem and the dialog references carry state between those listeners, and the chosen
 * category and an open update proposal survive recreation through the saved-state bundle.
 */
package ru.telnovel.betstand_android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.xmlpull.v1.XmlPullParserException;

import ru.telnovel.betstand_android.adapter.GamesNavigationViewDataParser;
import ru.telnovel.betstand_android.adapter.RecyclerAdapter;
import ru.telnovel.betstand_android.adapter.ServerVersionParser;
import ru.telnovel.betstand_android.controller.MainController;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.manager.SyncServerFilesManager;
import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.model.MainModel;
import ru.telnovel.betstand_android.util.ApplicationUtil;
import ru.telnovel.betstand_android.vo.GameVO;

/**
 * Drawer item clicks arrive in onNavigationItemSelected through the listener interface implemented
 * here.
 */
public class MainActivity extends BaseActivity
    implements NavigationView.OnNavigationItemSelectedListener {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerAdapter adapter;
    private MainModel model;
    private MainController controller;
    private ApplicationModel applicationModel;
    private FloatingActionButton fab;
    /**
     * Key for a saved-state flag that is written only while the update proposal dialog is open, so
     * the proposal can be shown again after recreation.
     */
    private static final String HARD_UPDATE_PROPOSAL_SHOWED_PROPERTY_NAME = "HARD_UPDATE_PROPOSAL_SHOWED";
    /**
     * Key for the category the adapter showed when state was saved.
     */
    private static final String CATEGORY_SHOWED_PROPERTY_NAME = "CATEGORY_SHOWED";
    /**
     * Non-null while an update proposal dialog is open. The new-version listener returns early
     * while it is set, so only one proposal is shown at a time.
     */
    public AlertDialog hardUpdateProposalDialog = null;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private RecyclerView recyclerView;
    /**
     * Menu item IDs for the entries that the login-state listener adds to the system sub-menu.
     * onNavigationItemSelected switches on them, and any other ID apart from the update item is
     * treated as a game category.
     */
    private static final int DEPOSIT_ID = 91;
    private static final int WITHDRAW_ID = 92;
    private static final int SUPPORT_ID = 93;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the views inflated below
        // use it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // The shared application model supplies the login state, balance, username, opened game
        // and any newer server version that this screen reads.
        applicationModel = ApplicationContext.getInstance().applicationModel;
        model = new MainModel();
        controller = new MainController(this, model);
        setContentView(R.layout.activity_main);
        initToolbar();
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button opens the deposit screen. The login-state listener shows it only in
        // the two logged-in states.
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.openDeposit();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home button to the drawer, and syncState sets the
        // indicator to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // navigationMenu must be set before the parser below fills it and before
        // getSystemNavigationMenu and checkAddNewVersionToMenu read from it.
        navigationMenu = navigationView.getMenu();
        try {
            // The parser writes the game category items into the drawer menu from its constructor,
            // so the object itself is not kept. If parsing fails, the error is logged and the
            // screen still starts.
            new GamesNavigationViewDataParser(navigationMenu);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        // Converts 180 dp to pixels for the grid's desired column width. For example, a density of
        // 2.0 gives 360 px, and GridAutofitLayoutManager fits columns to that width.
        int desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,180,getResources().getDisplayMetrics());
        layoutManager = new GridAutofitLayoutManager(this,desiredWidth);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter(new RecyclerAdapter.GameItemAdapterClickListener() {
            @Override
            public void playClick(GameVO gameVO) {
                // Logged-out users get the same mode as the demo button. Logged-in users get the
                // real mode.
                if(applicationModel.isLoggedIn == false)
                {
                    controller.openGame(gameVO.clone(), GameVO.DEMO_MODE);
                }
                else
                {
                    controller.openGame(gameVO.clone(), GameVO.REAL_MODE);
                }
            }

            @Override
            public void demoClick(GameVO gameVO) {
                controller.openGame(gameVO.clone(), GameVO.DEMO_MODE);
            }
        });

        recyclerView.setAdapter(adapter);

        // Runs after the controller exists, because the "service" extra calls the controller.
        checkExtra();

        try {
            // Category 1 is the default on first start. When the activity is recreated,
            // onRestoreInstanceState runs later and replaces it with the saved category.
            adapter.setCategoryId(1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If a newer version is already known at startup, the Update Now item is added to the
        // drawer right away.
        checkAddNewVersionToMenu();
    }

    private void initToolbar() {

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The title is hidden because the login-state listener adds its own title layout to the
        // toolbar.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, whatever the request code, unlocks the orientation that the
        // download progress listener locked and closes its progress dialog.
        if( resultCode != Activity.RESULT_OK )
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (newVersionProgressDialog != null) newVersionProgressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the listener once before subscribing, so the header and toolbar match the current
        // login state even if it changed while the screen was stopped.
        onLoginStateUpdate.onEvent(null);
        applicationModel.authState.addListener("ON_CHANGE", onLoginStateUpdate);
        applicationModel.addListener("ON_NEW_VERSION", onNewVersionOnServer);
        model.addListener("ON_NEW_VERSION_DOWNLOAD_SUCCESS", onNewVersionDownloadSuccess);
        model.addListener("ON_NEW_VERSION_DOWNLOAD_FAIL", onNewVersionDownloadFail);
        model.addListener("ON_NEW_VERSION_DOWNLOAD_PROGRESS", onNewVersionDownloadProgress);
        model.addListener("ON_FILE_SYNC_START", onServerFileSyncStart);
        model.addListener("ON_ALL_FILES_SYNC_COMPLETE", onAllServerFilesSyncComplete);
        model.addListener("ON_ALL_FILES_SYNC_ERROR", onAllServerFilesSyncError);
        // The controller starts after every listener is registered, so an event it raises at once
        // is already handled.
        controller.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each removal mirrors a registration in onStart with the same event name and listener
        // instance. Otherwise the models would keep calling into a stopped screen.
        applicationModel.authState.removeListener("ON_CHANGE", onLoginStateUpdate);
        applicationModel.removeListener("ON_NEW_VERSION", onNewVersionOnServer);
        model.removeListener("ON_NEW_VERSION_DOWNLOAD_SUCCESS", onNewVersionDownloadSuccess);
        model.removeListener("ON_NEW_VERSION_DOWNLOAD_FAIL", onNewVersionDownloadFail);
        model.removeListener("ON_NEW_VERSION_DOWNLOAD_PROGRESS", onNewVersionDownloadProgress);
        model.removeListener("ON_FILE_SYNC_START", onServerFileSyncStart);
        model.removeListener("ON_ALL_FILES_SYNC_COMPLETE", onAllServerFilesSyncComplete);
        model.removeListener("ON_ALL_FILES_SYNC_ERROR", onAllServerFilesSyncError);
        controller.onStop();
    }

    @Override
    protected void onDestroy() {
        controller.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false when the key is absent, and onSaveInstanceState writes the key
        // only when a proposal dialog is open.
        Boolean hardUpdateProposalShowed = savedInstanceState.getBoolean(HARD_UPDATE_PROPOSAL_SHOWED_PROPERTY_NAME);
        // A missing key gives -1, and any value of 0 or less falls back to category 1.
        int categoryShowed = savedInstanceState.getInt(CATEGORY_SHOWED_PROPERTY_NAME,-1);
        if(categoryShowed > 0)
        {
            adapter.setCategoryId(categoryShowed, true);
        }
        else
        {
            adapter.setCategoryId(1, true);
        }
        // The proposal is shown again only if the model still holds a new version. The recreated
        // instance starts with a null dialog field, so the listener's early return does not block
        // it.
        if( hardUpdateProposalShowed && applicationModel.newVersion != null ) this.onNewVersionOnServer.onEvent(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if( hardUpdateProposalDialog != null ) outState.putBoolean(HARD_UPDATE_PROPOSAL_SHOWED_PROPERTY_NAME, true);
        outState.putInt(CATEGORY_SHOWED_PROPERTY_NAME, adapter.getCategoryId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated options menu visible.
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the drawer header, the toolbar title view and the system sub-menu for each login
     * state. The two fields hold the views inflated last time; they are removed first so that
     * headers and titles do not pile up on repeated events.
     */
    private EventListener onLoginStateUpdate = new EventListener()
    {
        private ViewGroup navigationHeaderLayout;
        private ViewGroup applicationBarLayout;

        @Override
        public void onEvent(BaseEvent event) {
            int state = applicationModel.authState.value;
            Logger.log("STATE : "+state);
            if(navigationHeaderLayout != null) navigationView.removeHeaderView(navigationHeaderLayout);
            if(applicationBarLayout != null) toolbar.removeView(applicationBarLayout);
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalSeparatorAlwaysShown(false);
            // The sub-menu is cleared and refilled in each known state, so entries from the
            // previous state never remain.
            SubMenu subMenu = getSystemNavigationMenu();
            switch (state)
            {
                // While initializing, the fab is hidden and only Support is offered.
                case ApplicationModel.INITIALIZING_STATE:
                    navigationHeaderLayout = (ViewGroup) navigationView.inflateHeaderView(R.layout.nav_header_initializing);
                    applicationBarLayout = (ViewGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.app_title_initializing,toolbar, false);
                    toolbar.addView(applicationBarLayout);
                    fab.setVisibility(View.GONE);
                    subMenu.clear();
                    subMenu.add(0,SUPPORT_ID, 1, "Support").setIcon(R.drawable.ic_support);
                    break;
                // In the logged-out state the toolbar title carries login and registration
                // buttons, and only Support is offered.
                case ApplicationModel.UNLOGINNED_STATE:
                    navigationHeaderLayout = (ViewGroup) navigationView.inflateHeaderView(R.layout.nav_header_unloginned);
                    applicationBarLayout = (ViewGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.app_title_unloginned,toolbar, false);
                    toolbar.addView(applicationBarLayout);
                    applicationBarLayout.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        controller.openLogin();
                    }
                    });
                    applicationBarLayout.findViewById(R.id.registration_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        controller.openRegistration();
                    }});
                    fab.setVisibility(View.GONE);
                    subMenu.clear();
                    subMenu.add(0,SUPPORT_ID, 1, "Support").setIcon(R.drawable.ic_support);
                    break;
                // In the logged-in state the balance is shown in the currency format and the
                // username in the header. Logout, the fab, Deposit, Withdrawal and Support are all
                // enabled.
                case ApplicationModel.LOGINNED_REGULAR_STATE:
                    navigationHeaderLayout = (ViewGroup) navigationView.inflateHeaderView(R.layout.nav_header_loginned);
                    applicationBarLayout = (ViewGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.app_title_loginned,toolbar ,false);
                    toolbar.addView(applicationBarLayout);
                    ((TextView)applicationBarLayout.findViewById(R.id.app_bar_balance)).setText(ApplicationUtil.getCurrencyFormat().format(applicationModel.balance));
                    ((TextView)navigationHeaderLayout.findViewById(R.id.username)).setText(applicationModel.username);
                    navigationHeaderLayout.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            controller.logout();

                        }
                    });
                    fab.setVisibility(View.VISIBLE);
                    subMenu.clear();
                    subMenu.add(0,DEPOSIT_ID,1,"Deposit").setIcon(R.drawable.ic_deposit_icon);
                    subMenu.add(0,WITHDRAW_ID,1,"Withdrawal").setIcon(R.drawable.ic_withdraw_icon);
                    subMenu.add(0,SUPPORT_ID,1,"Support").setIcon(R.drawable.ic_support);
                    break;
                // Same as the regular logged-in state, but the title layout adds a button that
                // returns to the game already open on the account.
                case ApplicationModel.LOGINNED_OPENEDGAME_STATE:
                    Logger.log("#LOGINNED_OPENEDGAME_STATE#");
                    navigationHeaderLayout = (ViewGroup) navigationView.inflateHeaderView(R.layout.nav_header_loginned);
                    applicationBarLayout = (ViewGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.app_title_loginned_opened_game,toolbar, false);
                    MainActivity.this.toolbar.addView(applicationBarLayout);
                    ((TextView)applicationBarLayout.findViewById(R.id.app_bar_balance)).setText(ApplicationUtil.getCurrencyFormat().format(applicationModel.balance));
                    // Games of the UNSUPPORTED_BY_ANDROID type cannot be reopened here, so the
                    // user is offered a dialog to close them instead.
                    applicationBarLayout.findViewById(R.id.opened_game_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // this game type is not supported by the app
                            if(applicationModel.openedGame.getType() != GameVO.UNSUPPORTED_BY_ANDROID)
                            {
                                controller.openOpenedGame();
                            }
                            else
                            {
                                showUnsupportedGameAlertDialog();
                            }
                        }
                    });

                    navigationHeaderLayout.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            controller.logout();

                        }
                    });
                    fab.setVisibility(View.VISIBLE);
                    subMenu.clear();
                    subMenu.add(0,DEPOSIT_ID,1,"Deposit").setIcon(R.drawable.ic_deposit_icon);
                    subMenu.add(0,WITHDRAW_ID,1,"Withdrawal").setIcon(R.drawable.ic_withdraw_icon);
                    subMenu.add(0,SUPPORT_ID,1,"Support").setIcon(R.drawable.ic_support);
                    break;
            }
            // The clear above also removed the Update Now item, so it is added again.
            updateMenuItem = null;
            checkAddNewVersionToMenu();
        }
    };

    private SubMenu getSystemNavigationMenu()
    {
        // Requires the second item of the drawer menu to own a sub-menu. getItem(1) is that item,
        // and it holds the Deposit, Withdrawal, Support and Update Now entries.
        return navigationMenu.getItem(1).getSubMenu();
    }

    /**
     * Non-null once the Update Now item has been added. checkAddNewVersionToMenu tests it so the
     * item is not added twice; the auth-state listener resets it when it clears the sub-menu.
     */
    MenuItem updateMenuItem = null;

    private EventListener onNewVersionOnServer = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
        // An open proposal blocks a second one, because this runs both on the model event and
        // after state restore.
        if( hardUpdateProposalDialog != null ) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.auto_update_proposal)
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is cleared after either button, so a later event can show a
                        // fresh proposal.
                        controller.applyHardUpdate();
                        dialog.dismiss();
                        MainActivity.this.hardUpdateProposalDialog = null;
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.denyHardUpdate();
                        dialog.cancel();
                        MainActivity.this.hardUpdateProposalDialog = null;
                    }
                })
                // Back or a tap outside closes it too, and clears the field the same way. The
                // cancel arrives later, so a newer proposal in the field is kept.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( MainActivity.this.hardUpdateProposalDialog == dialog ) MainActivity.this.hardUpdateProposalDialog = null;
                    }
                });
        // The dialog is stored before show so that onSaveInstanceState sees it as open.
        hardUpdateProposalDialog = builder.create();
        hardUpdateProposalDialog.show();
        // The drawer also gets the Update Now entry. Its own guard prevents a duplicate entry when
        // the dialog is shown again.
        checkAddNewVersionToMenu();
        }
    };

    /**
     * Writes the balance with String.valueOf rather than the currency format the login-state
     * listener uses.
     */
    private EventListener onBalanceUpdate = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // The balance view exists only in logged-in title layouts, so logged-out users are
            // skipped.
            if(!applicationModel.isLoggedIn) return;
            TextView balance = (TextView) toolbar.findViewById(R.id.app_bar_balance);
            // The lookup is null when the current toolbar title has no balance view.
            if(balance != null) balance.setText(String.valueOf(applicationModel.balance));
        }
    };

    /**
     * ID of the Update Now entry. It is an instance field, not a constant, so it cannot be a case
     * label and is tested in the default branch instead.
     */
    private int HARD_UPDATE_NOW_ID_MENU_ITEM = 99;
    private Menu navigationMenu;

    private void checkAddNewVersionToMenu()
    {
        PackageInfo packageInfo = null;
        try {
            // Reads the installed package's info so its versionName can be compared with the
            // server version.
            packageInfo = ApplicationContext.getInstance().getPackageManager().getPackageInfo(ApplicationContext.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The versionName string is turned into an integer by the same parser class, so it can be
        // compared with the server's versionCode.
        int installedVersion = ServerVersionParser.convertStringToIntegerVersion(packageInfo.versionName);
        // The item is added only when a version is known, no item exists yet, and the server
        // version is strictly higher. For example, installed 105 and server 106 adds it; 105
        // against 105 does not.
        if(applicationModel.newVersion != null && updateMenuItem == null && applicationModel.newVersion.versionCode > installedVersion)
        {
            // Clearing the tint list draws every drawer icon in its own colours, so the red shape
            // on Update Now stays red.
            navigationView.setItemIconTintList(null);
            // The item goes into the same sub-menu that the login-state listener clears, which is
            // why that listener resets updateMenuItem and calls this method again.
            this.updateMenuItem = navigationMenu.getItem(1).getSubMenu().add(0,HARD_UPDATE_NOW_ID_MENU_ITEM,1,"Update Now").setIcon(R.drawable.red_round_shape);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        switch (id)
        {
            case DEPOSIT_ID:
                controller.openDeposit();
                break;
            case WITHDRAW_ID:
                controller.openWithdraw();
                break;
            case SUPPORT_ID:
                controller.openContactUs();
                break;
            default:
                // The Update Now entry starts the update and breaks out before the category
                // handling, leaving the drawer open.
                if(id == HARD_UPDATE_NOW_ID_MENU_ITEM)
                {
                    controller.applyHardUpdate();
                    break;
                }
                try {
                    // Every other ID is taken as a game category ID from the parsed menu. An
                    // unknown ID is logged rather than crashing the screen.
                    adapter.setCategoryId(item.getItemId(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                break;
        }
        // Returning true marks the clicked item as selected in the drawer.
        return true;
    }

    /**
     * Created by the first download-progress event and cleared again on failure or a non-OK
     * activity result.
     */
    private ProgressDialog newVersionProgressDialog = null;

    /**
     * Created by the first file-sync event and reused for later files until sync completes or
     * fails.
     */
    private AlertDialog newSyncFileProgressDialog = null;

    private EventListener onNewVersionDownloadSuccess = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {

        }
    };

    private EventListener onNewVersionDownloadFail = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // The progress dialog is closed first so it does not stay on top of the error alert.
            if(newVersionProgressDialog != null)
            {
                newVersionProgressDialog.dismiss();
                newVersionProgressDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.AlertDialogCustom);
            builder.setTitle("Auto-update errorMessage");
            builder.setMessage(R.string.auto_update_cannot_download_update_apk)
                .setPositiveButton("Open Betvoyager Site", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Opens the site URL from the app_site string resource in whatever app
                        // handles ACTION_VIEW.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_site)));
                        MainActivity.this.startActivity(i);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {        dialog.dismiss();
                    }
                });
            AlertDialog alertDialog = builder.create();
            // Neither back nor a tap outside closes this alert, so the user must pick a button.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    };

    private EventListener onNewVersionDownloadProgress = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
           // The event data is cast to int as a percentage that is checked against a maximum of
           // 100.
           int progress = (int) event.getData();
           // Only the first progress event builds and shows the dialog; later events just move the
           // bar.
           if(newVersionProgressDialog == null)
           {
               newVersionProgressDialog = new ProgressDialog(MainActivity.this, R.style.MyProgressDialog);
               newVersionProgressDialog.setTitle("Downloading new version");
               newVersionProgressDialog.setMessage(MainActivity.this.getString(R.string.auto_update_fix_facade_description));
               newVersionProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
               // A null number format hides the "current/max" text, so only the bar and the
               // percentage remain.
               newVersionProgressDialog.setProgressNumberFormat(null);
               newVersionProgressDialog.setCancelable(false);
               newVersionProgressDialog.setCanceledOnTouchOutside(false);
               newVersionProgressDialog.setMax(100);
               newVersionProgressDialog.show();
               // Locking the orientation stops a rotation from recreating the activity during the
               // download, which would lose this dialog. onActivityResult unlocks it again.
               MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

           }
            newVersionProgressDialog.setProgress(progress);
        }
    };

    private EventListener onServerFileSyncStart = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // The cast requires every event sent under this name to be a
            // SyncServerFilesManager.Event.
            SyncServerFilesManager.Event syncEvent = (SyncServerFilesManager.Event) event;
            Logger.log("onServerFileSyncStart : "+syncEvent.filename);
            // One dialog serves the whole sync run, and its message changes to the name of each
            // file as it starts.
            if(newSyncFileProgressDialog != null)
            {
                newSyncFileProgressDialog.setMessage(syncEvent.filename);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.AlertDialogCustom);
                builder.setTitle(R.string.server_sync_files_downloading);
                builder.setMessage(syncEvent.filename);
                newSyncFileProgressDialog = builder.create();
                newSyncFileProgressDialog.setCanceledOnTouchOutside(false);
                newSyncFileProgressDialog.setCancelable(false);
                newSyncFileProgressDialog.show();
            }


        }
    };

    private EventListener onAllServerFilesSyncComplete = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            if(newSyncFileProgressDialog != null)
            {
                newSyncFileProgressDialog.dismiss();
                newSyncFileProgressDialog = null;
                Logger.log("!");
            }
            Logger.log("onAllServerFilesSyncComplete");
            // The activity is recreated once all files are synced. The category is kept through
            // onSaveInstanceState and onRestoreInstanceState.
            recreate();
        }
    };

    private EventListener onAllServerFilesSyncError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            SyncServerFilesManager.Event syncEvent = (SyncServerFilesManager.Event) event;
            Logger.log("ERROR : "+syncEvent.errorMessage);
            // A failed download leaves the non-cancelable sync dialog open otherwise.
            if(newSyncFileProgressDialog != null)
            {
                newSyncFileProgressDialog.dismiss();
                newSyncFileProgressDialog = null;
            }
        }
    };

    /**
     * Rebuilds the header and toolbar title from isLoggedIn alone. It drops the first header, and
     * the toolbar child at index 1 when the toolbar has more than one child, before inflating the
     * new layouts.
     */
    private void updateHeaderView()
    {
        if(navigationView.getHeaderCount() > 0) navigationView.removeHeaderView(navigationView.getHeaderView(0));
        if(toolbar.getChildCount() > 1)
        {
            Logger.log("REMOVE APP TITLE");
            toolbar.removeViewAt(1);
        }
        if(applicationModel.isLoggedIn == true)
        {
            navigationView.inflateHeaderView(R.layout.nav_header_loginned);
            ViewGroup appBar = (ViewGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.app_title_loginned, null);
            toolbar.addView(appBar);
            ViewGroup navigationHeaderView = (ViewGroup) navigationView.getHeaderView(0);
            TextView username = (TextView) navigationHeaderView.findViewById(R.id.username);
            TextView balance = (TextView) toolbar.findViewById(R.id.app_bar_balance);
            ImageButton logoutButton = (ImageButton) navigationHeaderView.findViewById(R.id.logout_button);
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden as soon as it is tapped, so logout cannot be started
                    // twice from the same header.
                    logoutButton.setVisibility(View.GONE);
                    ApplicationContext.getInstance().applicationController.logout();
                }
            });
            username.setText(applicationModel.username);

            balance.setText(String.valueOf(applicationModel.balance));
            // Runs the balance listener right after the direct write, so both paths produce the
            // same text.
            onBalanceUpdate.onEvent(null);
        }
        else
        {
            navigationView.inflateHeaderView(R.layout.nav_header_unloginned);
            View appBar = LayoutInflater.from(MainActivity.this).inflate(R.layout.app_title_unloginned, null);
            toolbar.addView(appBar);
            ViewGroup navigationHeaderView = (ViewGroup) navigationView.getHeaderView(0);
            navigationHeaderView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   controller.openLogin();
                }
            });
            navigationHeaderView.findViewById(R.id.registration_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, RegistrationActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Reads the "state" and "message" extras from the launching intent. A missing intent or a
     * missing state does nothing, and each known state value triggers at most one action.
     */
    private void checkExtra()
    {
        Intent intent = getIntent();
        if(intent == null) return;

        String state = intent.getStringExtra("state");
        String message = intent.getStringExtra("message");

        if( state == null ) return;

        // The "success" and "errorMessage" states both show a dialog with only the message and no
        // buttons. With a null message the dialog has no text.
        if(state.equals("success"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
            if(message != null) builder.setMessage(message);
            builder.show();
        }
        if(state.equals("errorMessage"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
            if(message != null) builder.setMessage(message);
            builder.show();
        }
        // The "service" state opens the contact screen straight away.
        if(state.equals("service"))
        {
            controller.openContactUs();
        }
        if(state.equals("cancel"))
        {
        }
    }

    /**
     * Close asks the controller to close the unsupported game, while Cancel only closes the dialog
     * and leaves the game open.
     */
    private void showUnsupportedGameAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.opened_game_not_supported)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.closeUnsupportedGame();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog openGameDialog = builder.create();
        openGameDialog.show();
    }
}
