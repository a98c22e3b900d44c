package com.raldebex.papersource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.home.SearchActivity;
import com.raldebex.papersource.message.MessageActivity;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.my.LoginActivity;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.ToolsUtils;
import com.raldebex.papersource.utils.XHttpClient;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Fragment[] mMainFragments;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private RadioGroup mMainRadioGroup;
    private RadioButton mRBOne, mRBTwo, mRBThree, mRBFour;

    private TextView mArea;
    private PopupWindow mPopView;
    private List<Map<String, String>> mDropListData;

    private ImageView mMessage;
    private LinearLayout mSearchLinear;

    private ImageView mGuideView;
    private int guideIndex;
    private int[] guideRes = new int[]{
            R.drawable.main_guide_take_order,
            R.drawable.main_guide_entrust,
            R.drawable.main_guide_entrust1,
            R.drawable.main_guide_upload_sheet
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_area_refresh")) {
                mDropListData.clear();
                getAreaListAsRelationShip();
            }
            if (action.equals("action_new_message")) {
                mMessage.setImageResource(R.drawable.icon_top_message_reice);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isback = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            isback = true;
        } else {
            isback = super.onKeyDown(keyCode, event);
        }
        return isback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 检查更新
        checkUpdate();

        // 4个fragment
        mMainFragments = new Fragment[4];

        mFragmentManager = getSupportFragmentManager();
        mMainFragments[0] = mFragmentManager.findFragmentById(R.id.activity_fragment_one);
        mMainFragments[1] = mFragmentManager.findFragmentById(R.id.activity_fragment_two);
        mMainFragments[2] = mFragmentManager.findFragmentById(R.id.activity_fragment_three);
        mMainFragments[3] = mFragmentManager.findFragmentById(R.id.activity_fragment_four);

        mFragmentTransaction = mFragmentManager.beginTransaction()
                .hide(mMainFragments[0])
                .hide(mMainFragments[1])
                .hide(mMainFragments[2])
                .hide(mMainFragments[3]);

        mFragmentTransaction.show(mMainFragments[0]).commit();

        setFragmentIndicator();

        getAreaListAsRelationShip();
        mArea = (TextView) findViewById(R.id.main_area);
        mArea.setOnClickListener(this);

        initDropListData();

        mMessage = (ImageView) findViewById(R.id.main_message);
        mMessage.setOnClickListener(this);

        if (RongIM.getInstance() != null) {
            RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new MyReceiveUnreadCountChangedListener());
            RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new MyReceiveUnreadCountChangedListener(), Conversation.ConversationType.PRIVATE);
        }

        // 查询
        mSearchLinear = (LinearLayout) findViewById(R.id.main_search);
        mSearchLinear.setOnClickListener(this);

        // 注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("action_area_refresh");
        myIntentFilter.addAction("action_new_message");
        registerReceiver(mBroadcastReceiver, myIntentFilter);

        // 新手引导
        mGuideView = (ImageView) findViewById(R.id.main_guide_view);
        mGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideIndex++;
                if (guideIndex >= guideRes.length) {
                    mGuideView.setVisibility(View.GONE);
                } else {
                    mGuideView.setBackgroundResource(guideRes[guideIndex]);
                }
            }
        });

        boolean guide_main_1 = PreferencesUtils.getBoolean(this, "guide_main_1_first", false);
        if (!guide_main_1) {
            mGuideView.setVisibility(View.VISIBLE);
            PreferencesUtils.putBoolean(this, "guide_main_1_first", true);
        } else {
            mGuideView.setVisibility(View.GONE);
            guideIndex = guideRes.length;
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean isJPush = intent.getBooleanExtra("jpush_open", false);
        if (isJPush) {
            UserInfo info = PreferencesUtils.getUserInfo(this);
            if (info.isIs_login()) {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);

        // 设置区域
        UserInfo info = PreferencesUtils.getUserInfo(this);
        if (info.isIs_login()) {
            mArea.setText(info.getUser_area());
        } else {
            mArea.setText("全国");
        }

        // 是否有新消息
        boolean has_news = PreferencesUtils.getBoolean(MainActivity.this, "have_new_message", false);
        if (!has_news) {
            mMessage.setImageResource(R.drawable.icon_top_message);
        } else {
            mMessage.setImageResource(R.drawable.icon_top_message_reice);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * 显示新手引导
     */
    public void showGuideView() {
        boolean guide_main_2 = PreferencesUtils.getBoolean(this, "guide_main_2_first", false);
        if (!guide_main_2) {
            mGuideView.setBackgroundResource(R.drawable.guide_view_main_2_bg);
            mGuideView.setVisibility(View.VISIBLE);
            PreferencesUtils.putBoolean(this, "guide_main_2_first", true);
        } else {
            mGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * 在第三个菜单页显示新手引导
     */
    public void showShopGuideView() {
        boolean guide_view_6 = PreferencesUtils.getBoolean(this, "guide_view_6_first", false);

        UserInfo info = PreferencesUtils.getUserInfo(this);

        if (mMainRadioGroup.getCheckedRadioButtonId() == R.id.activity_main_indicator_three) {
            if (!guide_view_6 && info.isIs_login()) {
                mGuideView.setBackgroundResource(R.drawable.guide_view_6);
                mGuideView.setVisibility(View.VISIBLE);
                PreferencesUtils.putBoolean(this, "guide_view_6_first", true);
            } else {
                mGuideView.setVisibility(View.GONE);
            }
        }

    }

    //下拉选择数据记录
    private void initDropListData() {
        mDropListData = new ArrayList<Map<String, String>>();
    }

    /**
     * 交替选择fragment
     */
    public void setFragmentIndicatorById(int id) {
        if (id == 2) {
            mMainRadioGroup.check(R.id.activity_main_indicator_three);
        }
    }

    /**
     * 选择fragment
     */
    private void setFragmentIndicator() {
        mMainRadioGroup = (RadioGroup) findViewById(R.id.activity_main_indicator_group);

        mRBOne = (RadioButton) findViewById(R.id.activity_main_indicator_one);
        mRBTwo = (RadioButton) findViewById(R.id.activity_main_indicator_two);
        mRBThree = (RadioButton) findViewById(R.id.activity_main_indicator_three);
        mRBFour = (RadioButton) findViewById(R.id.activity_main_indicator_four);

        // 添加监听条件
        mMainRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mFragmentTransaction = mFragmentManager.beginTransaction()
                        .hide(mMainFragments[0])
                        .hide(mMainFragments[1])
                        .hide(mMainFragments[2])
                        .hide(mMainFragments[3]);

                switch (checkedId) {
                    case R.id.activity_main_indicator_one:
                        mFragmentTransaction.show(mMainFragments[0]).commit();
                        break;
                    case R.id.activity_main_indicator_two:
                        mFragmentTransaction.show(mMainFragments[1]).commit();
                        break;
                    case R.id.activity_main_indicator_three:
                        mFragmentTransaction.show(mMainFragments[2]).commit();
                        showShopGuideView();
                        break;
                    case R.id.activity_main_indicator_four:
                        mFragmentTransaction.show(mMainFragments[3]).commit();
                        break;
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        UserInfo info = PreferencesUtils.getUserInfo(MainActivity.this);

        switch (v.getId()) {
            case R.id.main_search:     //开始搜索
                startActivityForResult(new Intent(MainActivity.this, SearchActivity.class), 1001);
                break;
            case R.id.main_area:   // 区域选择
                if (!info.isIs_login()) {
                    ToastUtil.show("您还没有登录，请先登录 ");
                } else {
                    // 区域选择
                    Drawable nav_up = this.getResources().getDrawable(
                            R.drawable.icon_area_drop_down);
                    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    mArea.setCompoundDrawables(null, null, nav_up, null);

                    showDropView();
                }
                break;
            case R.id.main_message:
                if (!info.isIs_login()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, MessageActivity.class));
                }
                break;

        }
    }

    /**
     * 地区
     */
    private void showDropView() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dropview_dialog_layout, null);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dropview_layout);

        // 已有地区列表
        for (int i = 0; i < mDropListData.size(); i++) {
            View item_View = LayoutInflater.from(this).inflate(R.layout.item_dropview_dialog, null);
            TextView tv = (TextView) item_View.findViewById(R.id.dialog_item_select);
            final Map<String, String> map = mDropListData.get(i);
            tv.setText(map.get("userArea"));

            item_View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mArea.setText(map.get("userArea"));
                    UserInfo info = PreferencesUtils.getUserInfo(MainActivity.this);
                    if (info.isIs_login()) {
                        info.setUser_area(map.get("userArea"));
                        info.setService_group_id(map.get("groupID"));
                        info.setService_phone(map.get("serviceTelephone"));
                        info.setService_service_id(map.get("serviceID"));
                        info.setService_service_name(map.get("serviceName"));
                        PreferencesUtils.saveUserInfo(MainActivity.this, info);
                        Intent intent = new Intent("action_service_refresh");
                        sendBroadcast(intent);
                    }

                    if (mPopView != null && mPopView.isShowing()) {
                        mPopView.dismiss();
                    }
                }
            });

            linearLayout.addView(item_View);
        }

        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        initPopView(view);
        mPopView.showAsDropDown(findViewById(R.id.main_area));
        mPopView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable nav_up = MainActivity.this.getResources().getDrawable(
                        R.drawable.icon_area_drop);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                mArea.setCompoundDrawables(null, null, nav_up, null);
            }
        });

        view.findViewById(R.id.dropview_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopView.dismiss();
            }
        });
    }

    private void initPopView(View view) {
        mPopView = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopView.setOutsideTouchable(false);
        mPopView.setFocusable(true);
        mPopView.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 获取区域列表
     */
    private void getAreaListAsRelationShip() {
        UserInfo info = PreferencesUtils.getUserInfo(MainActivity.this);
        if (info.isIs_login()) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("userID", info.getUser_fid());
            requestParams.put("loginToken", info.getUser_token());
            // 参数含登录令牌，不写入日志
            LogUtil.i("http_server", "https://api.papersource.example/appinterface/user/getAreaListAsRelationShip");
            XHttpClient.post("https://api.papersource.example/appinterface/user/getAreaListAsRelationShip", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        String data = new String(responseBody);
                        LogUtil.i("http_server", data.toString());
                        try {
                            JSONObject obj = new JSONObject(data);
                            if (HttpServiceUtils.deelOnSuccess(MainActivity.this, obj)) {
                                JSONObject json_data = obj.getJSONObject("data");
                                JSONArray areaList = json_data.getJSONArray("areaList");
                                if (areaList != null) {
                                    for (int i = 0; i < areaList.length(); i++) {
                                        JSONObject area = areaList.getJSONObject(i);
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("userArea", area.optString("userArea")); // 区域
                                        map.put("serviceTelephone", area.optString("serviceTelephone")); // 客服电话
                                        map.put("groupID", area.optString("groupID")); // 客服群ID
                                        map.put("serviceID", area.optString("serviceID")); // 客服ID
                                        map.put("serviceName", area.optString("serviceName")); // 客服名字
                                        mDropListData.add(map);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        ToastUtil.show("数据出错");
                    }

                }
            });
        }

    }

    /**
     * 获取软件版本号
     */
    private String getVersionName() throws Exception {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        return packInfo.versionName;
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        RequestParams requestParams = new RequestParams();
        LogUtil.i("http_server", "https://api.papersource.example/appinterface/common/getAndroidVersion" + " : " + requestParams.toString());
        XHttpClient.post("https://api.papersource.example/appinterface/common/getAndroidVersion", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String data = new String(responseBody);
                    LogUtil.i("http_server", data.toString());
                    try {
                        JSONObject obj = new JSONObject(data);
                        if (HttpServiceUtils.deelOnSuccess(MainActivity.this, obj)) {
                            final JSONObject json_data = obj.getJSONObject("data");
                            final String version = json_data.optString("version");
                            if (!version.equals(getVersionName())) {
                                showUpdateDialog(json_data.optString("downLoadUrl"), json_data.optString("updateDescription"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    ToastUtil.show("数据出错");
                }

            }
        });
    }

    /**
     * 显示更新
     */
    private void showUpdateDialog(final String url, String desc) {
        LinearLayout content = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
        final Dialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.getWindow().setContentView(content);
        TextView title = (TextView) content.findViewById(R.id.dialog_update_title);
        title.setText(desc);
        TextView btnCancel = (TextView) content.findViewById(R.id.dialog_update_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnSubmit = (Button) content.findViewById(R.id.dialog_update_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //下载
                ToolsUtils.openBrowser(MainActivity.this, url);
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == IntentControl.INTENT_SEARCH_FINISH) {
            setFragmentIndicatorById(2);
            Intent intent = new Intent("action_shop_refresh");
            sendBroadcast(intent);
        }
    }

    /**
     * 接收消息个数的 监听
     */
    private class MyReceiveUnreadCountChangedListener implements RongIM.OnReceiveUnreadCountChangedListener {
        @Override
        public void onMessageIncreased(int count) {
            if (count <= 0) {
                mMessage.setImageResource(R.drawable.icon_top_message);
            } else {
                mMessage.setImageResource(R.drawable.icon_top_message_reice);
            }
        }
    }


}
