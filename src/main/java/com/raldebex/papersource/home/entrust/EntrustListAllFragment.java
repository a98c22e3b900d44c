/*
 * Shows every entrust of the logged-in user as a paged list that fills one server page at a time.
 * Each page is appended to mListData, and MyListAdapter draws it. onCreateView resets paging,
 * builds the list and sends the first page request. A pull refresh, or a broadcast whose position
 * extra is 0, clears the rows and starts again from page 1. A pull up asks for the next page while
 * mPageIndex is below mPageCount. Each request captures mListVersion, and a page-1 request raises
 * it, so a success reply from any earlier request is dropped.
 */
package com.raldebex.papersource.home.entrust;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.ViewHolder;
import com.raldebex.papersource.widgets.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部委托单 fragment
 */
@SuppressLint("NewApi")
public class EntrustListAllFragment extends Fragment implements XListView.OnXScrollListener, XListView.IXListViewListener, View.OnClickListener {
    /**
     * Set in initView and used only by MyListAdapter to inflate row layouts.
     */
    private LayoutInflater mInflater;
    private XListView mListView; // 列表
    private MyListAdapter mListAdapter; // 列表适配器
    private List<Map<String, String>> mListData; // 委托单列表数据
    /**
     * Page number sent as pageIndex, starting at 1. onLoadMore raises it before a request, and the
     * failure paths lower it again when it is above 1, so a failed page is asked for again on the
     * next pull.
     */
    private int mPageIndex = 1;
    /**
     * Total pages taken from the last accepted reply's page.pageCount. While it is 0, onLoadMore
     * sends nothing, since 1 < 0 is false.
     */
    private int mPageCount = 0;
    /**
     * Example: a page-1 request raises the version to 3, and a later page-2 request keeps 3. A
     * pull refresh then raises it to 4, so the page-2 reply, still tagged 3, is dropped in
     * onSuccess.
     */
    private int mListVersion; // 每个第一页的请求把列表从头重载，之前发出的请求的回复都作废

    /**
     * Created in initView. Each request's onStart shows it and its onFinish hides it.
     */
    protected Dialog progressDialogBar;// 加载提示框

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entrust_list_all, container, false);

        // The list must exist before initView, because the adapter set there reads it in getCount.
        mListData = new ArrayList<Map<String, String>>();
        // A rebuilt view starts from page 1 again, as its list starts empty.
        mPageIndex = 1;
        mPageCount = 0;

        // initView must run before getEntrustList, which uses mListView and progressDialogBar from
        // it.
        initView(view);

        // This is a page-1 request, so it raises mListVersion.
        getEntrustList();


        // 注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("action_position");
        myIntentFilter.addAction("action_date_set");
        // The receiver is registered on the activity, so it must be removed from the activity
        // again in onDestroy.
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);

        return view;
    }

    /**
     * Pairs with registerReceiver in onCreateView. getActivity must still return the activity
     * here, or the call throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播接受者
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private void initView(View view) {
        mInflater = LayoutInflater.from(getActivity());

        mListView = (XListView) view.findViewById(R.id.entrust_list_all_list);
        mListAdapter = new MyListAdapter();
        mListView.setAdapter(mListAdapter);

        mListView.setXListViewListener(this);
        // Both pull gestures are enabled. This fragment, set as the list listener just above,
        // handles them in onRefresh and onLoadMore.
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 列表带有下拉刷新头部，位置需减一
                Map<String,String> map = mListData.get(position -1);
                // Example: the first data row arrives as position 1 and reads mListData index 0.
                // The id from that map is what the details screen receives.
                Intent intent = new Intent(getActivity(), EntrustDetailsActivity.class);
                intent.putExtra("entrustID", map.get("entrustID"));
                startActivity(intent);
            }
        });

        // 创建进度提示框
        progressDialogBar = ProgressDialogBar.createDialog(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * No view id is matched, so every click falls through to default and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * Paging is reset and the rows are emptied before the request, so the old rows vanish at once.
     * The page-1 request then raises mListVersion, which makes any reply still in flight stale.
     */
    @Override
    public void onRefresh() {
        mPageIndex = 1;
        mPageCount = 0;
        mListData.clear();
        mListAdapter.notifyDataSetChanged();
        getEntrustList();
    }

    /**
     * Example: with mPageIndex 2 and mPageCount 3, page 3 is requested. At 3 of 3, or before any
     * reply has set mPageCount, only the footer is stopped.
     */
    @Override
    public void onLoadMore() {
        if (mPageIndex < mPageCount) {
            mPageIndex++;
            getEntrustList();
        } else {
            mListView.stopLoadMore();
        }
    }

    @Override
    public void onXScrolling(View arg0) {
    }

    /**
     * 获取委托单列表
     */
    private void getEntrustList() {
        UserInfo userInfo = PreferencesUtils.getUserInfo(getActivity());
        // No request is sent without a login. Both indicators are stopped here because onFinish,
        // which would stop them, never runs.
        if (!userInfo.isIs_login()) {
            mListView.stopRefresh();
            mListView.stopLoadMore();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("userID", userInfo.getUser_fid()); // 用户ID
        params.put("loginToken", userInfo.getUser_token()); // 登录凭证
        params.put("pageIndex", mPageIndex); // 分页页数

        // A date is sent only when StringUtils.isEmpty reports it as not empty. Otherwise the key
        // is left out. The dates are shared static fields in EntrustDateUtils.
        if (!StringUtils.isEmpty(EntrustDateUtils.entrustStartDate) ) {
            params.put("startDate", EntrustDateUtils.entrustStartDate); // 开始日期
        }
        if (!StringUtils.isEmpty(EntrustDateUtils.entrustEndDate)) {
            params.put("endDate", EntrustDateUtils.entrustEndDate); // 结束日期
        }

        LogUtil.i("http_server", "https://api.example/appinterface/entrust/getEntrustList");

        // Only page-1 requests start a new version. Later pages share the current one, so their
        // replies still count unless a page-1 request follows them.
        final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
        XHttpClient.post("https://api.example/appinterface/entrust/getEntrustList", params, new AsyncHttpResponseHandler() {
            public void onStart() {
                super.onStart();
                // The dialog is not shown twice, and it is not shown on an activity that is
                // closing or already gone.
                if (getActivity() != null && !progressDialogBar.isShowing() && !getActivity().isFinishing()) {
                    progressDialogBar.show();
                }
            }

            // The handler calls this after success or failure, stale replies included, so the pull
            // indicators and the dialog are cleared whatever the outcome.
            public void onFinish() {
                super.onFinish();
                mListView.stopRefresh();
                mListView.stopLoadMore();
                if (progressDialogBar.isShowing()) {
                    progressDialogBar.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                ToastUtil.show("连接出错");
                // A failed load-more leaves the page to be asked again.
                if (mPageIndex > 1) {
                    mPageIndex--;
                }
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                // A stale reply is dropped before parsing, so it neither adds rows nor changes
                // mPageCount or mPageIndex.
                if (listVersion != mListVersion) {
                    return; // 列表已从头重载，丢弃这个迟到的回复
                }
                try {
                    // Decodes the body with the platform's default charset.
                    String result = new String(arg2);
                    LogUtil.i("http_server", result.toString());
                    System.out.println("================   getEntrustList  " + result.toString());
                    try {
                        JSONObject obj = new JSONObject(result);
                        // The payload is read only when HttpServiceUtils.deelOnSuccess returns
                        // true. Otherwise only a load-more's page index is taken back.
                        if (getActivity() != null && HttpServiceUtils.deelOnSuccess(getActivity(), obj)) {
                            // getJSONObject and getJSONArray throw JSONException when the key is
                            // missing. That exception lands in the catch below, which takes a
                            // load-more's page back.
                            JSONObject data = obj.getJSONObject("data");
                            // 委托单信息
                            JSONArray entrust_arr = data.getJSONArray("entrustList");
                            if(entrust_arr != null && entrust_arr.length() > 0) {
                                for (int i = 0; i < entrust_arr.length(); i++) {
                                    JSONObject arr_entrust = entrust_arr.getJSONObject(i);
                                    // optString yields an empty string for a missing key, so the
                                    // adapter's equals calls on entrustType and status get a
                                    // non-null value.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("approveContent", arr_entrust.optString("approveContent"));
                                    map.put("entrustID", arr_entrust.optString("entrustID"));
                                    map.put("entrustType", arr_entrust.optString("entrustType")); // VOICE_ENTRUST 为语音委托，其他为文字委托
                                    map.put("status", arr_entrust.optString("status")); // 状态，1 表示已处理
                                    map.put("createDate", arr_entrust.optString("createDate"));
                                    mListData.add(map);
                                }
                            }

                            // Runs even when the page held no rows.
                            mListAdapter.notifyDataSetChanged();

                            // page信息
                            JSONObject page = data.getJSONObject("page");
                            // This is read after the rows are added. If pageCount is missing, the
                            // JSONException path lowers a load-more's index, yet the appended rows
                            // stay in the list.
                            mPageCount = page.getInt("pageCount");
                        } else if (mPageIndex > 1) {
                            mPageIndex--;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.show("数据出错");
                        if (mPageIndex > 1) {
                            mPageIndex--;
                        }
                    }
                } catch (Exception e) {
                    ToastUtil.show("数据出错");
                }
            }
        });
    }

    /**
     * 我的委托单列表适配器
     */
    class MyListAdapter extends BaseAdapter {
        public int getCount() {
            return mListData.size();
        }

        public Object getItem(int position) {
            return mListData.get(position);
        }

        public long getItemId(int position) {
            // The row's position serves as its id.
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // A row is inflated only when no recycled view is passed in. Otherwise the old row
                // is reused, and every field below is overwritten.
                view = mInflater.inflate(R.layout.item_list_entrust, null);
            }
            TextView item_type = ViewHolder.get(view, R.id.item_list_entrust_type);
            TextView item_text = ViewHolder.get(view, R.id.item_list_entrust_text);
            TextView item_date = ViewHolder.get(view, R.id.item_list_entrust_date);
            ImageView item_entrust_type = ViewHolder.get(view, R.id.item_list_entrust_type_image);
            CheckBox item_check = ViewHolder.get(view, R.id.item_list_entrust_check);

            Map<String, String> map = mListData.get(position);

            // Any other type, an empty string included, is shown as a text entrust.
            if (map.get("entrustType").equals("VOICE_ENTRUST")) {
                item_type.setText("语音委托");
                item_entrust_type.setImageResource(R.drawable.home_page_entrust_voice);
            } else { // 文字委托
                item_type.setText("文字委托");
                item_entrust_type.setImageResource(R.drawable.home_page_entrust_text);
            }

            // 有反馈内容时显示内容，否则显示委托类型
            if (StringUtils.isEmpty(map.get("approveContent"))) {
                item_text.setVisibility(View.GONE);
                item_type.setVisibility(View.VISIBLE);
            } else {
                item_type.setVisibility(View.GONE);
                item_text.setVisibility(View.VISIBLE);

                item_text.setText(map.get("approveContent"));
            }
            item_date.setText(map.get("createDate"));

            // 状态为 1 时 checkbox 选中
            if (map.get("status").equals("1")){
                item_check.setChecked(true);
            } else { // 其他状态 checkbox 为未选中状态
                item_check.setChecked(false);
            }

            return view;
        }
    }

    /**
     * 委托单筛选发送广播 接收广播
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 委托单日期筛选或切换页签时重新加载列表
            if (action.equals("action_position") || action.equals("action_date_set")) {
                // A missing extra reads as 0. So an action_date_set sent without position still
                // reloads this list.
                int position = intent.getIntExtra("position",0);
                // 当前为全部页时才执行刷新
                if (position == 0){
                    // The same reset as onRefresh, so the request that follows is for page 1 and
                    // drops older replies.
                    mPageIndex = 1;
                    mPageCount = 0;
                    mListData.clear();
                    mListAdapter.notifyDataSetChanged();

                    getEntrustList();
                }
            }
        }
    };
}
