/*
 * Shows a message list merged from two server categories, public messages of types 3 and 4 and
 * private ones of types 1 and 2, behind a slide-out filter menu. A fetch always starts with
 * selectPublicNews. Its response in setUI merges the batch into the SharedPreferences store
 * "mobile_public_news" and chains selectPrivateNews, whose response updates "mobile_private_news"
 * and rebuilds the list. numberCommon tells setUI which response is arriving, and the stored
 * MaxNews/MinNews bounds decide where newer or older fetches begin. getNews reads both stores and
 * filters them by the menu flags kept in "mobile_info", initData cuts a page of index entries for
 * NewsAdapter, and the menu slides by changing its leftMargin between leftEdge and rightEdge,
 * animated by ScrollTask.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.NewMenuAdapter;
import com.android.tiancity.mobilesecurity.wedget.NewsAdapter;
import com.android.tiancity.mobilesecurity.wedget.PullToRefreshView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for the menu button and both pull-to-refresh callbacks: pulling down fetches
 * newer messages, pulling up shows or fetches older ones. Requests go out through the inherited
 * common, and their results come back through the overridden setUI.
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    private static final String TAG = "NewsActivity";
    private PullToRefreshView mPullToRefreshView;
    private Button mMenu, mMenuSetting;
    /**
     * mListView holds the filter menu rows from NewMenuAdapter, and mListViewNews holds the
     * messages from NewsAdapter.
     */
    private ListView mListView, mListViewNews;
    private NewMenuAdapter mNewMenuAdapter;

    /**
     * mNotNews is shown in place of mPullToRefreshView whenever the shown page is empty.
     */
    private TextView mTitle, mNotNews;
    /**
     * Menu rows, one per entry of the string array, each with NewsText and NewsType, where "1"
     * means that category is shown and "2" hidden; getVisualTextName replaces the list on each
     * call.
     */
    private List<HashMap<String, String>> listData;

    private View content;
    private View menu;
    /**
     * Read once in initValues; it sizes both the menu and the content area.
     */
    private int screenWidth;
    // 菜单完全隐藏时的leftMargin，等于-菜单宽度
    private int leftEdge;
    // 菜单完全显示时的leftMargin
    private int rightEdge = 0;
    // 菜单显示时屏幕上留出的宽度
    private int menuPadding = 100;
    /**
     * Which response setUI expects next: 1 public, 2 private, 0 none. onResume skips a new fetch
     * while it is non-zero.
     */
    private int numberCommon = 0;
    /**
     * Assigned only by ScrollTask when an animation finishes, so it reflects the last completed
     * slide.
     */
    private boolean isMenuVisible;
    private LinearLayout.LayoutParams menuParams;
    /**
     * xDown, xMove and xUp are synthetic gesture positions computed in onClick and read by the
     * want and should checks.
     */
    private float xDown;
    private float xMove;
    private float xUp;
    /**
     * Static, so shared by every instance of this activity. It is true while an older-message
     * fetch (Sort "-1") runs, which makes setUI move the Min bound instead of the Max bound.
     */
    private static Boolean isUpdate = false;
    // 公共消息
    private List<HashMap<String, String>> mListPublic = null;
    // 私有消息
    private List<HashMap<String, String>> mListPrivate = null;
    /**
     * All stored messages that pass the menu filter, merged by getNews; initData and updateOldData
     * slice pages from its end.
     */
    private List<HashMap<String, String>> listNews;
    /**
     * Page currently handed to NewsAdapter; itemNewsListener indexes it by row position.
     */
    private List<HashMap<String, String>> listTempNews;
    /**
     * Page size: set to 10 on create and on pull-down, raised by 10 on each pull-up.
     */
    private int index = 0;// 需要刷新的记录条数

    /**
     * Visible public and private lists after filtering; getNews replaces both on each call.
     */
    private List<HashMap<String, String>> listPublicNews;
    private List<HashMap<String, String>> listPrivateNews;
    // 记录：公共消息的【动态】
    private List<HashMap<String, String>> listDynamic;
    // 记录：公共消息的【系统】
    private List<HashMap<String, String>> listSystem;
    // 记录：请求消息的【登录日志】
    private List<HashMap<String, String>> listLogin;
    // 记录：请求消息的【安全】
    private List<HashMap<String, String>> listSecurity;
    /**
     * Highest and lowest message No seen per category, persisted as MaxNews and MinNews. -1 means
     * no bound yet and goes out as No "0".
     */
    private long publicMax = -1;
    private long publicMin = -1;
    private long privateMax = -1;
    private long privateMin = -1;
    /**
     * No sent with the current request pair; privateTemp is kept so the chained private request in
     * setUI starts from the matching bound.
     */
    private long publicTemp = -1;
    private long privateTemp = -1;
    /**
     * Sort value for the current fetch pair, "1" when starting from the Max bounds and "-1" from
     * the Min bounds; the chained private request reuses it.
     */
    private String mSotr = "";
    /**
     * Static flag that mirrors the progress dialog; while it is true, the back key closes the
     * dialog instead of finishing.
     */
    private static Boolean isLoad = false;

    private int mTabLastActivity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any adapter so NewsAdapter receives a non-null, empty list.
        listNews = new ArrayList<HashMap<String, String>>();
        listTempNews = new ArrayList<HashMap<String, String>>();

        setContentView(R.layout.tc_news_activity);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.tc_news_pull_refresh_view);

        mMenu = (Button) findViewById(R.id.tc_menu);
        mMenuSetting = (Button) findViewById(R.id.tc_menu_setting);
        mTitle = (TextView) findViewById(R.id.tc_news_title);
        mNotNews = (TextView) findViewById(R.id.tc_not_news);
        mListView = (ListView) findViewById(R.id.tc_list_news_menu);
        mListViewNews = (ListView) findViewById(R.id.tc_list_news);
        // Must run after mTitle is found, since it sets the title, and before the menu adapter is
        // built, since it creates listData.
        getVisualTextName();
        mNewMenuAdapter = new NewMenuAdapter(NewsActivity.this, listData);
        // 为按钮设置点击监听，为PullToRefreshView设置下拉刷新和上拉加载的监听事件
        mMenu.setOnClickListener(this);
        mMenuSetting.setOnClickListener(this);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mListView.setAdapter(mNewMenuAdapter);
        // ListView的ItemListener
        mListView.setOnItemClickListener(itemListener);

        mNewsAdapter = new NewsAdapter(NewsActivity.this, listTempNews);
        mListViewNews.setAdapter(mNewsAdapter);
        // ListView的ItemListener
        mListViewNews.setOnItemClickListener(itemNewsListener);

        // listTempNews is still empty here, so the empty-state text shows first until a response
        // fills the page.
        if (listTempNews.size() == 0) {
            mNotNews.setVisibility(View.VISIBLE);
            mPullToRefreshView.setVisibility(View.GONE);
        } else {
            mNotNews.setVisibility(View.GONE);
            mPullToRefreshView.setVisibility(View.VISIBLE);
        }
        // Hides the menu off-screen before any click can read leftEdge.
        initValues();
        // The first page holds up to 10 messages.
        index = 10;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Menu flags may have changed while paused, so the rows and the title are rebuilt from
        // "mobile_info".
        getVisualTextName();
        mNewMenuAdapter.setNewsList(listData);
        mNewMenuAdapter.notifyDataSetChanged();

        // Bounds are reloaded from the stores on every resume, so a fetch starts from what the
        // last saved batch recorded.
        SharedPreferences publicsharedprefrences = this.getSharedPreferences("mobile_public_news",Context.MODE_PRIVATE);
        publicMax = publicsharedprefrences.getLong("MaxNews", -1);
        publicMin = publicsharedprefrences.getLong("MinNews", -1);

        SharedPreferences privatesharedprefrences = this.getSharedPreferences("mobile_private_news", Context.MODE_PRIVATE);
        privateMax = privatesharedprefrences.getLong("MaxNews", -1);
        privateMin = privatesharedprefrences.getLong("MinNews", -1);
        // An earlier fetch still pending keeps its bounds; its responses are routed by numberCommon.
        if (0 != numberCommon) {
            return;
        }

        // Asks for messages on the newer side of the stored Max bounds. Only the public request is
        // sent here, and the private one follows from setUI.
        mSotr = "1"; // 1:大，-1小
        publicTemp = publicMax;
        privateTemp = privateMax;
        selectPublicNews(publicTemp, mSotr);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records this tab in "mobile_info" under TabLastActivity each time the activity leaves
        // the foreground.
        mTabLastActivity = Const.TC_TAB_LAST_ACTIVITY_2;
        SharedPreferences sharedprefrences = this.getSharedPreferences("mobile_info",Context.MODE_PRIVATE);
        Editor editor = sharedprefrences.edit();
        editor.putInt("TabLastActivity", mTabLastActivity);
        editor.commit();
    }

    /**
     * 获取屏幕的宽度和菜单的布局参数。
     *
     */
    private void initValues() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Example: a 720-pixel screen gives a 620-pixel menu and a leftEdge of -620, so a
        // leftMargin of -620 puts the menu fully off the left side.
        screenWidth = wm.getDefaultDisplay().getWidth();
        content = findViewById(R.id.tc_news_content);
        menu = findViewById(R.id.tc_news_menu);
        menuParams = (LinearLayout.LayoutParams) menu.getLayoutParams();
        // 将菜单的宽度设置为屏幕宽度减去menuPadding
        menuParams.width = screenWidth - menuPadding;
        // 左边缘的值赋值为菜单宽度的负数
        leftEdge = -menuParams.width;

        // 左边缘的值赋值给leftMargin，意味着将菜单隐藏
        menuParams.leftMargin = leftEdge;
        // 将内容区域的宽度设置为屏幕宽度
        content.getLayoutParams().width = screenWidth;
    }

    /**
     * 消息分别排序后，合并列表
     */
    private void getNews() {
        // 获取公共消息列表
        SharedPreferences publicsharedprefrences = this.getSharedPreferences("mobile_public_news",
                Context.MODE_PRIVATE);
        // 获取请求消息列表
        SharedPreferences privatesharedprefrences = this.getSharedPreferences("mobile_private_news",
                Context.MODE_PRIVATE);

        // CountNews holds the last written key index, not a size (99 for 100 entries). A missing
        // value gives -1, and both loops below then do nothing.
        int publicCount = publicsharedprefrences.getInt("CountNews", -1);
        int privateCount = privatesharedprefrences.getInt("CountNews", -1);

        listNews = new ArrayList<HashMap<String, String>>();

        listPublicNews = new ArrayList<HashMap<String, String>>();
        // 公共消息的【动态】
        listDynamic = new ArrayList<HashMap<String, String>>();
        // 公共消息的【系统】
        listSystem = new ArrayList<HashMap<String, String>>();
        // 公共消息，按类型分组
        for (int i = publicCount; i >= 0; i--) {
            HashMap<String, String> mMap = new HashMap<String, String>();
            String type = publicsharedprefrences.getString("Type" + i, "");
            mMap.put("Code", publicsharedprefrences.getString("Code" + i, ""));
            mMap.put("No", publicsharedprefrences.getString("No" + i, ""));
            mMap.put("Title", publicsharedprefrences.getString("Title" + i, ""));
            mMap.put("Pic", publicsharedprefrences.getString("Pic" + i, ""));
            mMap.put("Url", publicsharedprefrences.getString("Url" + i, ""));
            mMap.put("Status", publicsharedprefrences.getString("Status" + i, ""));
            mMap.put("Type", type);
            mMap.put("Date", publicsharedprefrences.getString("Date" + i, ""));

            if (3 == Integer.valueOf(type)) {
                listDynamic.add(mMap);
            } else if (4 == Integer.valueOf(type)) {
                listSystem.add(mMap);
            }
        }

        listPrivateNews = new ArrayList<HashMap<String, String>>();
        // 请求消息的【安全】
        listSecurity = new ArrayList<HashMap<String, String>>();
        // 请求消息的【登录日志】
        listLogin = new ArrayList<HashMap<String, String>>();
        // 请求消息，按类型分组
        for (int i = privateCount; i >= 0; i--) {
            HashMap<String, String> mMap = new HashMap<String, String>();
            String type = privatesharedprefrences.getString("Type" + i, "");
            mMap.put("Code", privatesharedprefrences.getString("Code" + i, ""));
            mMap.put("No", privatesharedprefrences.getString("No" + i, ""));
            mMap.put("Title", privatesharedprefrences.getString("Title" + i, ""));
            mMap.put("Type", type);
            mMap.put("Date", privatesharedprefrences.getString("Date" + i, ""));
            mMap.put("Status", privatesharedprefrences.getString("Status" + i, ""));

            if (1 == Integer.valueOf(type)) { // 登录日志
                listLogin.add(mMap);
            } else if (2 == Integer.valueOf(type)) { // 安全
                listSecurity.add(mMap);
            }
        }

        // Each group is sorted with Utils.singleSort before the groups are merged below.
        listDynamic = Utils.singleSort(listDynamic);
        listSystem = Utils.singleSort(listSystem);
        listSecurity = Utils.singleSort(listSecurity);
        listLogin = Utils.singleSort(listLogin);

        // 1：展示的消息；2隐藏的消息
        SharedPreferences setConfonfigSharedPrefrences = this.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);

        // Flags default to 1, so with no saved menu choice every category is shown.
        int cDynamic = setConfonfigSharedPrefrences.getInt("DynamicNews", 1);
        int cSystem = setConfonfigSharedPrefrences.getInt("SystemNews", 1);
        int cSecurity = setConfonfigSharedPrefrences.getInt("SecurityNews", 1);
        int cLogin = setConfonfigSharedPrefrences.getInt("LoginNews", 1);

        // 动态&&系统
        if (1 == cDynamic && 1 == cSystem) {
            listPublicNews = Utils.moreSort(listDynamic, listSystem);
        } else {
            if (1 == cDynamic || 1 == cSystem) {
                if (1 == cDynamic) {
                    listPublicNews = listDynamic;
                } else if (1 == cSystem) {
                    listPublicNews = listSystem;
                }
            }
        }
        // 安全&&登录日志
        if (1 == cSecurity && 1 == cLogin) {
            listPrivateNews = Utils.moreSort(listLogin, listSecurity);
        } else {
            if (1 == cSecurity || 1 == cLogin) {
                if (1 == cSecurity) {
                    listPrivateNews = listSecurity;
                } else if (1 == cLogin) {
                    listPrivateNews = listLogin;
                }
            }
        }

        // When both sides are empty, listNews stays the empty list created at the start, and the
        // page built from it is empty.
        if ((listPublicNews != null && listPublicNews.size() > 0)
                || (listPrivateNews != null && listPrivateNews.size() > 0)) {
            listNews = Utils.moreSort(listPublicNews, listPrivateNews);
        }

    }

    private void getVisualTextName() {
        SharedPreferences setConfonfigSharedPrefrences = this.getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
        // Row i reads the flag chosen by the switch below. Rows past index 4 keep 2 and so show as
        // hidden.
        listData = new ArrayList<HashMap<String, String>>();
        CharSequence cs[] = this.getResources().getTextArray(R.array.tc_array_new_menu);
        boolean isCheck = false;
        for (int i = 0; i < cs.length; i++) {
            HashMap<String, String> mMap = new HashMap<String, String>();
            int number = 2;
            // 根据配置获取默认选中编写气泡文本
            switch (i) {
                // 1：展示的消息；2隐藏的消息
                case 0: // 全部
                    number = setConfonfigSharedPrefrences.getInt("AllNews", 1);
                    break;
                case 1: // 动态
                    number = setConfonfigSharedPrefrences.getInt("DynamicNews", 1);
                    break;
                case 2: // 系统
                    number = setConfonfigSharedPrefrences.getInt("SystemNews", 1);
                    break;
                case 3: // 安全
                    number = setConfonfigSharedPrefrences.getInt("SecurityNews", 1);
                    break;
                case 4: // 登录日志
                    number = setConfonfigSharedPrefrences.getInt("LoginNews", 1);
                    break;
                default:
                    break;
            }

            mMap.put("NewsType", String.valueOf(number));
            mMap.put("NewsText", cs[i].toString());
            listData.add(mMap);

            // The title takes the first row whose flag is 1, and if no row has 1 it keeps its
            // previous text. Example: with only DynamicNews at 1, the dynamic title is shown.
            if (!isCheck) {
                if (number == 1 && i == 0) {
                    mTitle.setText(getResources().getString(R.string.tc_news_menu_all));
                    isCheck = true;
                } else if (number == 1 && i == 1) {
                    mTitle.setText(getResources().getString(R.string.tc_news_menu_dynamic));
                    isCheck = true;
                } else if (number == 1 && i == 2) {
                    mTitle.setText(getResources().getString(R.string.tc_news_menu_system));
                    isCheck = true;
                } else if (number == 1 && i == 3) {
                    mTitle.setText(getResources().getString(R.string.tc_news_menu_security));
                    isCheck = true;
                } else if (number == 1 && i == 4) {
                    mTitle.setText(getResources().getString(R.string.tc_news_menu_login));
                    isCheck = true;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the menu button is handled; other ids fall through to default.
        switch (v.getId()) {
            case R.id.tc_menu:

                // Builds a fake swipe across most of the screen. Example on a 720 screen:
                // menuPadding / 4 is 25 and width / 10 is 72, so opening gives xDown 72, xMove 695
                // and a distance of 623.
                if (isMenuVisible) {
                    xDown = screenWidth - menuPadding / 4;
                    xMove = screenWidth / 10;
                } else {
                    xDown = screenWidth / 10;
                    xMove = screenWidth - menuPadding / 4;
                }

                int distanceX = (int) (xMove - xDown);

                // Adding the distance to the current edge overshoots: opening gives -620 + 623 =
                // 3, closing gives 0 - 623 = -623, and the clamp below turns these into 0 and
                // -620.
                if (isMenuVisible) {
                    menuParams.leftMargin = (0 + distanceX);
                } else {
                    menuParams.leftMargin = (leftEdge + distanceX);
                }

                if (menuParams.leftMargin < leftEdge) {
                    menuParams.leftMargin = leftEdge;
                } else if (menuParams.leftMargin > rightEdge) {
                    menuParams.leftMargin = rightEdge;
                }
                // Closing the menu applies any filter chosen in it: the flags are re-read, getNews
                // rebuilds listNews and initData cuts a new page.
                if (isMenuVisible) {
                    // 更新新消息列表
                    getVisualTextName();
                    getNews();
                    initData();
                    mNewsAdapter.setNewsList(listTempNews);
                    mNewsAdapter.notifyDataSetChanged();

                    if (listTempNews.size() == 0) {
                        mNotNews.setVisibility(View.VISIBLE);
                        mPullToRefreshView.setVisibility(View.GONE);
                    } else {
                        mNotNews.setVisibility(View.GONE);
                        mPullToRefreshView.setVisibility(View.VISIBLE);
                    }
                }

                // The margin is applied now, so the ScrollTask started below begins at an edge and
                // ends on its first step.
                menu.setLayoutParams(menuParams);

                // xUp = xMove completes the fake gesture. With 623 pixels moved on a 720 screen,
                // the checks pass in both directions, since 623 > 360 and 623 + 100 > 360.
                xUp = xMove;
                if (wantToShowMenu()) {
                    if (shouldScrollToMenu()) {
                        scrollToMenu();
                    } else {
                        scrollToContent();
                    }
                } else if (wantToShowContent()) {
                    if (shouldScrollToContent()) {
                        scrollToContent();
                    } else {
                        scrollToMenu();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // Only the first back press counts, and a running load is dismissed instead of leaving the
        // screen. numberCommon is left as is, so a late response is still handled by setUI.
        if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            if (isLoad) {
                stopProgressDialog();
                isLoad = false;
            } else {
                NewsActivity.this.finish();
            }

        }
        // Returns false for every key, without calling super.
        return false;
    }

    /**
     * 处理公共消息和请求消息的返回结果，保存后刷新消息列表
     */
    @Override
    public void setUI(String Json) {
        // An empty or undecryptable response only closes the dialog and ends the load. The list
        // and the stored bounds stay unchanged.
        if (null == Json || "".equals(Json)) {
            stopProgressDialog();
            isLoad = false;
            isUpdate = false;
            // Resetting numberCommon lets the next onResume fetch again. When the public response
            // ends here, the private request is never sent.
            numberCommon = 0;
            return;
        }
        // Decrypted with mTokenDevice, the same key the select methods encrypt their requests
        // with.
        String tempJson = Utils.decryption(Json, mTokenDevice);
        if (null == tempJson || "".equals(tempJson)) {
            stopProgressDialog();
            isLoad = false;
            isUpdate = false;
            numberCommon = 0;
            return;
        }
        switch (numberCommon) {
            case 1: // 获取到公共消息
                // Cleared first; selectPrivateNews below sets it to 2 for the next response.
                numberCommon = 0;
                // Json消息—》数据列表
                mListPublic = JsonObject.getPublicNews(tempJson);

                // An empty batch changes neither the bounds nor the store, but the private request
                // below is still sent.
                if (mListPublic != null && mListPublic.size() > 0) {
                    // A newer fetch moves the Max bound to the batch value from Utils.getMaxNo,
                    // and an older fetch (isUpdate) moves the Min bound to the value from
                    // Utils.getMinNo.
                    if (!isUpdate) {
                        publicMax = Utils.getMaxNo(mListPublic);
                    } else {
                        publicMin = Utils.getMinNo(mListPublic);
                    }

                    // 有可能更新时，两个值都是-1
                    if (publicMax < 0) {
                        publicMax = Utils.getMaxNo(mListPublic);
                    }
                    if (publicMin < 0) {
                        publicMin = Utils.getMinNo(mListPublic);
                    }

                    // 对当前集合进行排序
                    mListPublic = Utils.singleSort(mListPublic);
                    // Stored entries whose No also appears in the new batch are left out, so each
                    // No is kept once and the freshly fetched copy wins. The store holds the newest
                    // first, so it is sorted oldest first as moreSort needs.
                    List<HashMap<String, String>> listPublicNews = Utils.singleSort(getPublicNews(mListPublic));
                    List<HashMap<String, String>> tempListPublic = Utils.moreSort(mListPublic, listPublicNews);
                    SharedPreferences publicsharedprefrences = this.getSharedPreferences("mobile_public_news",
                            Context.MODE_PRIVATE);
                    Editor publicEditor = publicsharedprefrences.edit();
                    // clear wipes every key, MaxNews and MinNews included, and commits at once.
                    // That is why the merge above, which reads this store through getPublicNews,
                    // has to come first.
                    publicEditor.clear().commit();
                    // This local index is the last written key, separate from the page-size field
                    // of the same name. It starts at -1 so the first entry gets key 0.
                    int index = -1;
                    int firstKept = 0;
                    if (tempListPublic.size() > 100) {
                        firstKept = tempListPublic.size() - 100;
                    }
                    // At most the last 100 entries of the merged list are kept, written from the
                    // end backwards to keys 0 to 99. With 130 entries, firstKept is 30, and entries
                    // 129 down to 30 become keys 0 to 99.
                    for (int i = tempListPublic.size() - 1; i >= firstKept; i--) {
                        // firstKept already limits the loop to 100 entries, so this break only
                        // guards the key range 0 to 99.
                        if (++index >= 100) {
                            break;
                        }
                        HashMap<String, String> mMap = tempListPublic.get(i);
                        // 【公共消息】列表，写入SharedPreferences
                        publicEditor.putString("Code" + index, mMap.get("Code"));
                        publicEditor.putString("No" + index, mMap.get("No"));
                        publicEditor.putString("Title" + index, mMap.get("Title"));
                        publicEditor.putString("Pic" + index, mMap.get("Pic"));
                        publicEditor.putString("Url" + index, mMap.get("Url"));
                        publicEditor.putString("Type" + index, mMap.get("Type"));
                        publicEditor.putString("Date" + index, mMap.get("Date"));
                        publicEditor.putString("Status" + index, mMap.get("Status"));
                    }
                    // Saved as the last key index, for example 99 after 100 entries, which is why
                    // readers loop with i <= CountNews.
                    publicEditor.putInt("CountNews", index);
                    publicEditor.putLong("MaxNews", publicMax);
                    publicEditor.putLong("MinNews", publicMin);
                    publicEditor.commit();
                }
                // 接着获取请求消息，获取后关闭加载框
                selectPrivateNews(privateTemp, mSotr);
                break;
            case 2: // 获取到请求消息
                // The dialog is closed and the load ended as soon as the private response arrives,
                // before any parsing.
                stopProgressDialog();
                isLoad = false;
                numberCommon = 0;
                // Json消息—》数据列表
                mListPrivate = JsonObject.getPrivateNews(tempJson);

                // Same steps as the public branch, run on the private store: bounds, merge, clear,
                // then at most 100 entries under keys 0 to 99, without the Pic and Url fields.
                if (mListPrivate != null && mListPrivate.size() > 0) {
                    if (!isUpdate) {
                        privateMax = Utils.getMaxNo(mListPrivate);
                    } else {
                        privateMin = Utils.getMinNo(mListPrivate);
                    }

                    // 有可能更新时，两个值都是-1
                    if (privateMax < 0) {
                        privateMax = Utils.getMaxNo(mListPrivate);
                    }
                    if (privateMin < 0) {
                        privateMin = Utils.getMinNo(mListPrivate);
                    }

                    // 对当前集合进行排序
                    mListPrivate = Utils.singleSort(mListPrivate);
                    // getPrivateNews reads the store here, before the clear below wipes it.
                    List<HashMap<String, String>> listPrivateNews = Utils.singleSort(getPrivateNews(mListPrivate));
                    List<HashMap<String, String>> tempListPrivate = Utils.moreSort(mListPrivate, listPrivateNews);

                    SharedPreferences privatesharedprefrences = this.getSharedPreferences("mobile_private_news",
                            Context.MODE_PRIVATE);
                    Editor privateEditor = privatesharedprefrences.edit();
                    privateEditor.clear().commit();

                    int index = -1;
                    int firstKept = 0;
                    if (tempListPrivate.size() > 100) {
                        firstKept = tempListPrivate.size() - 100;
                    }
                    for (int i = tempListPrivate.size() - 1; i >= firstKept; i--) {
                        if (++index >= 100) {
                            break;
                        }
                        HashMap<String, String> mMap = tempListPrivate.get(i);
                        // 【私有消息】列表，写入SharedPreferences
                        privateEditor.putString("Code" + index, mMap.get("Code"));
                        privateEditor.putString("No" + index, mMap.get("No"));
                        privateEditor.putString("Title" + index, mMap.get("Title"));
                        privateEditor.putString("Type" + index, mMap.get("Type"));
                        privateEditor.putString("Date" + index, mMap.get("Date"));
                        privateEditor.putString("Status" + index, mMap.get("Status"));
                    }
                    // Last key index, as for the public store.
                    privateEditor.putInt("CountNews", index);
                    privateEditor.putLong("MaxNews", privateMax);
                    privateEditor.putLong("MinNews", privateMin);
                    privateEditor.commit();
                }
                // The flag is cleared here rather than in the public branch because the public
                // branch reads it first for the same refresh; also when no older ones came.
                isUpdate = false;

                // 更新消息列表
                getNews();
                initData();
                mNewsAdapter.setNewsList(listTempNews);
                mNewsAdapter.notifyDataSetChanged();

                if (listTempNews.size() == 0) {
                    mNotNews.setVisibility(View.VISIBLE);
                    mPullToRefreshView.setVisibility(View.GONE);
                } else {
                    mNotNews.setVisibility(View.GONE);
                    mPullToRefreshView.setVisibility(View.VISIBLE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * 判断 想要 显示 内容区。
     *
     * @return 如果显示内容区返回true，否则返回false。
     */
    private boolean wantToShowContent() {
        // Example from onClick closing the menu on a 720 screen: xUp - xDown is -623 with the menu
        // visible, so this is true.
        return xUp - xDown < 0 && isMenuVisible;
    }

    /**
     * 判断 想要 显示 菜单栏。
     *
     * @return 如果菜单栏返回true，否则返回false。
     */
    private boolean wantToShowMenu() {
        // When opening, xUp - xDown is 623 with the menu hidden, so this is true.
        return xUp - xDown > 0 && !isMenuVisible;
    }

    /**
     * 判断 需要 开启 菜单显示。
     *
     * @return 如果当前手势的移动距离大于屏幕宽度的一半返回true，否则返回false。
     */
    private boolean shouldScrollToMenu() {
        // Half the screen is the threshold: 623 > 360 scrolls to the menu.
        return xUp - xDown > screenWidth / 2;
    }

    /**
     * 判断 需要 开启 内容显示。
     *
     * @return 如果当前手势的移动距离加上menuPadding大于屏幕宽度的一半返回true，否则返回false。
     */
    private boolean shouldScrollToContent() {
        // menuPadding widens the closing gesture: 623 + 100 = 723 > 360 scrolls to the content.
        return xDown - xUp + menuPadding > screenWidth / 2;
    }

    /**
     * 通过开启带动画的线程从而不断为LayoutParams的leftMargin进行赋值，最终实现平滑滚动效果。
     *
     */
    private void scrollToMenu() {
        // A positive speed moves the margin 30 pixels per step toward rightEdge and marks the menu
        // visible at the end.
        new ScrollTask().execute(30);
    }

    /**
     * 通过开启带动画的线程从而不断为LayoutParams的leftMargin进行赋值，最终实现平滑滚动效果。
     *
     */
    private void scrollToContent() {
        // A negative speed moves the margin 30 pixels per step toward leftEdge and marks the menu
        // hidden at the end.
        new ScrollTask().execute(-30);
    }

    /**
     * Called from ScrollTask.doInBackground, so it pauses the worker thread, not the UI thread.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private NewsAdapter mNewsAdapter;

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The footer indicator is hidden after one second, whether or not a fetch started by
        // updateOldData has returned.
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 上拉加载更多...
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1000);
        updateOldData();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Same for the header; updateNewData sends its fetch right away.
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 下拉刷新...
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
        updateNewData();
    }

    /**
     * 根据No，获取公共消息 列表。
     *
     * @param num 起始的消息编号，小于0时按0请求
     * @param sotr 排序方向(1:大，-1小)
     */
    public void selectPublicNews(long num, String sotr) {
        // Must be set before common runs, because setUI picks its branch from this value.
        numberCommon = 1;// Json：公共消息
        String mNo = "";
        // An unknown bound of -1, or any negative value, goes out as "0".
        if (num >= 0) {
            mNo = String.valueOf(num);
        }  else {
            mNo = "0";
        }
        JSONObject json = new JSONObject();
        try {
            // 公共消息的【动态】&【系统】
            json.put("Type", "3,4");
            json.put("No", mNo);
            json.put("Sort", sotr); // 由大到小(1:大，-1小)
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the public request opens the dialog, and the chained private request runs while it
        // is still open.
        startProgressDialog();
        isLoad = true;
        // The JSON text is encrypted with mTokenDevice and then URL-encoded before common sends it
        // with the public-message request id.
        String tempJson = Utils.encryption(json.toString(), mTokenDevice);
        tempJson = URLEncoder.encode(tempJson);
        common(Const.TC_MESSAGE_NEWS_LOAD, tempJson); // 消息请求(公共消息)
    }

    /**
     * 根据No，获取请求消息 列表。
     *
     * @param num 起始的消息编号，小于0时按0请求
     * @param sotr 排序方向(1:大，-1小)
     */
    public void selectPrivateNews(long num, String sotr) {
        // No dialog or isLoad change is made here. In this class it is called only from setUI
        // after a public response, while that dialog is still open.
        numberCommon = 2;// Json：请求消息
        String mNo = "";
        if (num >= 0) {
            mNo = String.valueOf(num);
        } else {
            mNo = "0";
        }

        JSONObject json = new JSONObject();
        try {
            // 请求消息【登录日志】&【安全】
            json.put("Type", "1,2");
            json.put("No", mNo);
            json.put("Sort", sotr); // 由大到小(1:大，-1小)
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String tempJson = Utils.encryption(json.toString(), mTokenDevice);
        tempJson = URLEncoder.encode(tempJson);
        common(Const.TC_MESSAGE_SAFE_LOAD, tempJson); // 消息请求(请求消息)
    }

    /**
     * 获取本地保存的请求消息中，不在新获取列表里的消息。
     *
     * @param listPrivate 新获取的请求消息列表
     * @return 本地保存且不重复的请求消息列表
     */
    private List<HashMap<String, String>> getPrivateNews(List<HashMap<String, String>> listPrivate) {
        // Compares each stored key from 0 to CountNews with every No in the new batch, so the cost
        // is stored size times batch size. A missing CountNews gives an empty result.
        SharedPreferences privatesharedprefrences = this.getSharedPreferences("mobile_private_news",
                Context.MODE_PRIVATE);
        int privateCount = privatesharedprefrences.getInt("CountNews", -1);
        List<HashMap<String, String>> listPrivateNews = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i <= privateCount; i++) {
            boolean isPrivateNewNO = false;
            for (int j = 0; j < listPrivate.size(); j++) {
                String privateNewNO = listPrivate.get(j).get("No").toString();
                String pNewNO = privatesharedprefrences.getString("No" + i, "");
                if (pNewNO.equals(privateNewNO)) {
                    isPrivateNewNO = true;
                }
            }
            if (!isPrivateNewNO) {
                HashMap<String, String> mMap = new HashMap<String, String>();
                mMap.put("Code", privatesharedprefrences.getString("Code" + i, ""));
                mMap.put("No", privatesharedprefrences.getString("No" + i, ""));
                mMap.put("Title", privatesharedprefrences.getString("Title" + i, ""));
                mMap.put("Type", privatesharedprefrences.getString("Type" + i, ""));
                mMap.put("Date", privatesharedprefrences.getString("Date" + i, ""));
                mMap.put("Status", privatesharedprefrences.getString("Status" + i, ""));
                listPrivateNews.add(mMap);
            }
        }
        return listPrivateNews;
    }

    /**
     * 获取本地保存的公共消息中，不在新获取列表里的消息。
     *
     * @param listPublic 新获取的公共消息列表
     * @return 本地保存且不重复的公共消息列表
     */
    private List<HashMap<String, String>> getPublicNews(List<HashMap<String, String>> listPublic) {
        // Same as getPrivateNews, applied to the public store, and it also copies Pic and Url.
        SharedPreferences publicsharedprefrences = this.getSharedPreferences("mobile_public_news",
                Context.MODE_PRIVATE);
        int publicCount = publicsharedprefrences.getInt("CountNews", -1);
        List<HashMap<String, String>> listPublicNews = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i <= publicCount; i++) {
            boolean isPublicNewNO = false;
            for (int j = 0; j < listPublic.size(); j++) {
                String publicNewNO = listPublic.get(j).get("No").toString();
                String pNewNO = publicsharedprefrences.getString("No" + i, "");
                if (pNewNO.equals(publicNewNO)) {
                    isPublicNewNO = true;
                }
            }
            if (!isPublicNewNO) {
                HashMap<String, String> mMap = new HashMap<String, String>();
                mMap.put("Code", publicsharedprefrences.getString("Code" + i, ""));
                mMap.put("No", publicsharedprefrences.getString("No" + i, ""));
                mMap.put("Title", publicsharedprefrences.getString("Title" + i, ""));
                mMap.put("Pic", publicsharedprefrences.getString("Pic" + i, ""));
                mMap.put("Url", publicsharedprefrences.getString("Url" + i, ""));
                mMap.put("Status", publicsharedprefrences.getString("Status" + i, ""));
                mMap.put("Type", publicsharedprefrences.getString("Type" + i, ""));
                mMap.put("Date", publicsharedprefrences.getString("Date" + i, ""));
                listPublicNews.add(mMap);
            }
        }
        return listPublicNews;
    }

    /**
     * Both branches take the last min(size, index) entries of listNews, the last one first.
     * Example: 25 entries with index 10 give entries 24 down to 15.
     */
    private void initData() {
        listTempNews = new ArrayList<HashMap<String, String>>();
        if (listNews.size() < index) {
            for (int i = listNews.size() - 1; i >= 0; i--) {
                listTempNews.add(listNews.get(i));
            }
        } else {
            for (int i = listNews.size() - 1, j = index; i >= 0 && j > 0; i--, j--) {
                listTempNews.add(listNews.get(i));
            }
        }
    }

    /**
     * Pull-down resets the page to 10 and fetches from the Max bounds with Sort "1".
     */
    private void updateNewData() {
        index = 10;
        mSotr = "1"; // 1:大，-1小
        publicTemp = publicMax;
        privateTemp = privateMax;
        selectPublicNews(publicTemp, mSotr);
    }

    /**
     * Grows the page by 10. If listNews has more entries than the new size, the page is cut from
     * memory; otherwise older messages are fetched from the Min bounds.
     */
    private void updateOldData() {
        index += 10;
        listTempNews = new ArrayList<HashMap<String, String>>();
        // Example: with 25 entries, index grows from 10 to 20, and since 25 > 20, 20 rows show.
        // The next pull makes index 30 and triggers a fetch.
        if (listNews.size() > index) {
            for (int i = listNews.size() - 1, j = index; i >= 0 && j > 0; i--, j--) {
                listTempNews.add(listNews.get(i));
            }
            mNewsAdapter.setNewsList(listTempNews);
            mNewsAdapter.notifyDataSetChanged();

            if (listTempNews.size() == 0) {
                mNotNews.setVisibility(View.VISIBLE);
                mPullToRefreshView.setVisibility(View.GONE);
            } else {
                mNotNews.setVisibility(View.GONE);
                mPullToRefreshView.setVisibility(View.VISIBLE);
            }
        } else {
            // Set before the request so setUI moves the Min bounds for both responses of this
            // pair.
            isUpdate = true;

            mSotr = "-1"; // 1:大，-1小
            publicTemp = publicMin;
            privateTemp = privateMin;
            selectPublicNews(publicTemp, mSotr);
        }
    }

    /**
     * A tap on a menu row makes that category the only one shown, or shows all for row 0. Position
     * and text must both match, so a row whose text differs from its position writes no flags
     * here.
     */
    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            HashMap<String, String> mMap = listData.get(position);

            SharedPreferences setConfonfigSharedPrefrences = getSharedPreferences("mobile_info", Context.MODE_PRIVATE);
            Editor sharedConfigEditor = setConfonfigSharedPrefrences.edit();
            // 1：展示的消息；2隐藏的消息
            if (position == 0
                    && getResources().getString(R.string.tc_news_menu_all).equals(mMap.get("NewsText"))) { // 全部
                sharedConfigEditor.putInt("AllNews", 1);
                sharedConfigEditor.putInt("DynamicNews", 1);
                sharedConfigEditor.putInt("SystemNews", 1);
                sharedConfigEditor.putInt("SecurityNews", 1);
                sharedConfigEditor.putInt("LoginNews", 1);
            } else if (position == 1
                    && getResources().getString(R.string.tc_news_menu_dynamic).equals(mMap.get("NewsText"))) { // 动态
                sharedConfigEditor.putInt("AllNews", 2);
                sharedConfigEditor.putInt("DynamicNews", 1);
                sharedConfigEditor.putInt("SystemNews", 2);
                sharedConfigEditor.putInt("SecurityNews", 2);
                sharedConfigEditor.putInt("LoginNews", 2);
            } else if (position == 2
                    && getResources().getString(R.string.tc_news_menu_system).equals(mMap.get("NewsText"))) { // 系统
                sharedConfigEditor.putInt("AllNews", 2);
                sharedConfigEditor.putInt("DynamicNews", 2);
                sharedConfigEditor.putInt("SystemNews", 1);
                sharedConfigEditor.putInt("SecurityNews", 2);
                sharedConfigEditor.putInt("LoginNews", 2);
            } else if (position == 3
                    && getResources().getString(R.string.tc_news_menu_security).equals(mMap.get("NewsText"))) { // 安全
                sharedConfigEditor.putInt("AllNews", 2);
                sharedConfigEditor.putInt("DynamicNews", 2);
                sharedConfigEditor.putInt("SystemNews", 2);
                sharedConfigEditor.putInt("SecurityNews", 1);
                sharedConfigEditor.putInt("LoginNews", 2);
            } else if (position == 4
                    && getResources().getString(R.string.tc_news_menu_login).equals(mMap.get("NewsText"))) { // 登录日志
                sharedConfigEditor.putInt("AllNews", 2);
                sharedConfigEditor.putInt("DynamicNews", 2);
                sharedConfigEditor.putInt("SystemNews", 2);
                sharedConfigEditor.putInt("SecurityNews", 2);
                sharedConfigEditor.putInt("LoginNews", 1);
            }
            // Flags are committed before getVisualTextName re-reads them into listData.
            sharedConfigEditor.commit();
            getVisualTextName();
            // The guard keeps the reads of rows 1 to 4 in range when the array is shorter.
            if (listData.size() >= 5) {
                int cDynamic = Integer.valueOf(listData.get(1).get("NewsType")); // DynamicNews
                int cSystem = Integer.valueOf(listData.get(2).get("NewsType")); // SystemNews
                int cSecurity = Integer.valueOf(listData.get(3).get("NewsType")); // SecurityNews
                int cLogin = Integer.valueOf(listData.get(4).get("NewsType")); // LoginNews

                // Normalises AllNews: if all four categories are shown it is set to 1, if all four
                // are hidden every flag goes back to 1, and any mix sets it to 2.
                if (cDynamic == 1 && cSystem == 1 && cSecurity == 1 && cLogin == 1) { // 全部
                    sharedConfigEditor.putInt("AllNews", 1);
                } else if (cDynamic == 2 && cSystem == 2 && cSecurity == 2 && cLogin == 2) { // 全部
                    sharedConfigEditor.putInt("AllNews", 1);
                    sharedConfigEditor.putInt("DynamicNews", 1);
                    sharedConfigEditor.putInt("SystemNews", 1);
                    sharedConfigEditor.putInt("SecurityNews", 1);
                    sharedConfigEditor.putInt("LoginNews", 1);
                } else {
                    sharedConfigEditor.putInt("AllNews", 2);
                }
                sharedConfigEditor.commit();
            }
            // Re-read after the second commit so the rows and the title show the normalised flags.
            // The message list itself is rebuilt only when the menu closes.
            getVisualTextName();
            mNewMenuAdapter.setNewsList(listData);
            mNewMenuAdapter.notifyDataSetChanged();
        }
    };

    AdapterView.OnItemClickListener itemNewsListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Ignores positions past the current page.
            if (listTempNews.size() > position) {
                HashMap<String, String> mMap = listTempNews.get(position);
                String code = mMap.get("Code");
                String no = mMap.get("No");
                // Type is parsed before the code check, and it is passed on only for private
                // messages.
                int type = Integer.valueOf(mMap.get("Type"));
                // A code equal to Const.TC_700011 marks a public message: its stored Status
                // becomes "1", and NewsWebContentActivity opens the URL built from
                // TC_NEWS_URL_CONTENT and the No.
                if (Const.TC_700011.equals(code)) { // 【公共消息】-->[动态&系统]
                    SharedPreferences publicsharedprefrences = NewsActivity.this.getSharedPreferences(
                            "mobile_public_news", Context.MODE_PRIVATE);
                    Editor publicsharedprefrencesEditor = publicsharedprefrences.edit();
                    int publicCount = publicsharedprefrences.getInt("CountNews", -1);
                    // Searches from the highest key and stops at the first matching No; if none
                    // matches, nothing is written.
                    for (int i = publicCount; i >= 0; i--) {
                        String publicNo = publicsharedprefrences.getString("No" + i, "");
                        if (no.equals(publicNo)) {
                            publicsharedprefrencesEditor.putString("Status" + i, "1");
                            publicsharedprefrencesEditor.commit();
                            break;
                        }
                    }

                    String url = Const.TC_NEWS_URL_CONTENT + no;
                    Intent intent = new Intent(NewsActivity.this, NewsWebContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("PushMessage", false);
                    bundle.putString("No", no);
                    bundle.putString("Title", mMap.get("Title"));
                    bundle.putString("Url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Const.TC_700012.equals(code)) { // 【请求消息】二级列表
                    SharedPreferences privatesharedprefrences = NewsActivity.this.getSharedPreferences(
                            "mobile_private_news", Context.MODE_PRIVATE);
                    Editor privatesharedprefrencesEditor = privatesharedprefrences.edit();
                    int privateCount = privatesharedprefrences.getInt("CountNews", -1);
                    for (int i = privateCount; i >= 0; i--) {
                        String privateNo = privatesharedprefrences.getString("No" + i, "");
                        if (no.equals(privateNo)) {
                            privatesharedprefrencesEditor.putString("Status" + i, "1");
                            privatesharedprefrencesEditor.commit();
                            break;
                        }
                    }

                    Intent intent = new Intent(NewsActivity.this, NewsContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("PushMessage", false);
                    bundle.putString("No", no);
                    bundle.putInt("Type", type);
                    bundle.putString("Title", mMap.get("Title"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * 通过不断改变leftMargin的值，让菜单布局不断地进行右移和左移，来实现动画效果。
     *
     */
    class ScrollTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... speed) {
            // Starts from the current margin and steps it on a worker thread, publishing each
            // value and sleeping 20 ms. Example: from -620 with speed 30, 20 steps reach -20, and
            // the 21st gives 10, which clamps to 0 and ends the loop after about 400 ms.
            int leftMargin = menuParams.leftMargin;

            while (true) {
                leftMargin = leftMargin + speed[0];
                // The value that crosses an edge is clamped but not published; onPostExecute
                // applies it.
                if (leftMargin > rightEdge) {
                    leftMargin = rightEdge;
                    break;
                }
                if (leftMargin < leftEdge) {
                    leftMargin = leftEdge;
                    break;
                }
                publishProgress(leftMargin);
                sleep(20);
            }
            // Visibility follows only the direction of the speed, not where the margin started.
            if (speed[0] > 0) {
                isMenuVisible = true;
            } else {
                isMenuVisible = false;
            }
            return leftMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... leftMargin) {
            // Runs on the UI thread, where the layout params can be applied to the view.
            menuParams.leftMargin = leftMargin[0];
            menu.setLayoutParams(menuParams);
        }

        @Override
        protected void onPostExecute(Integer leftMargin) {
            // Applies the final clamped edge that the loop did not publish.
            menuParams.leftMargin = leftMargin;
            menu.setLayoutParams(menuParams);
        }

    }

}
