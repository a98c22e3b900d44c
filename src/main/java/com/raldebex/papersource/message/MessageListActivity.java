/*
 * Shows the logged-in user's paged list of either system or order messages, chosen by the integer
 * "type" intent extra, and opens a detail screen for the tapped row. Every reset, on resume or
 * pull-to-refresh, clears mListData, sets the page back to 1 and calls getLatestInfoMessageList.
 * Load-more advances mPageIndex only while it is below the page count from the last reply. Each
 * accepted reply appends rows to mListData, which the inner adapter renders, and stores the new
 * page count. A version counter, bumped by each page-1 request, lets replies sent before the
 * latest reset be thrown away.
 */
package com.raldebex.papersource.message;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.models.HttpUrls;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.PreferencesUtils;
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
 * Listens to its own XListView for pull-to-refresh and load-more, and to the title bar's back
 * button; the scroll callbacks do nothing.
 */
public class MessageListActivity extends BaseActivity implements XListView.OnXScrollListener,
        XListView.IXListViewListener, View.OnClickListener {
    private XListView mListView;
    private LayoutInflater mInflater;
    private MyListAdapter mListAdapter;
    private List<Map<String, String>> mListData;
    /**
     * 1 selects system messages and the SYSTEM business type; any other positive value selects
     * order messages and ORDER.
     */
    private int mType = 0;
    /**
     * 1-based page last requested; onFailure steps it back so that a failed load-more asks for the
     * same page again.
     */
    private int mPageIndex = 1;
    /**
     * Total pages from the last accepted reply; it is 0 until one arrives, which makes onLoadMore
     * stop at once.
     */
    private int mPageCount = 0;
    private int mListVersion; // 每个第一页的请求把列表从头重载，之前发出的请求的回复都作废
    /**
     * Created once in initView, then shown and dismissed by each request's start and finish
     * callbacks.
     */
    protected Dialog progressDialogBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields the default 0, which fails the check below.
        mType = getIntent().getIntExtra("type", 0);
        if (mType <= 0) {
            ToastUtil.show("数据出错");
            // finish() does not leave this method, so the setup below still runs.
            finish();
        }
        setContentView(R.layout.activity_message_list);
        initTitle();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first page is fetched here; clearing
        // first keeps rows from an earlier visit from being listed twice when page 1 is appended
        // again.
        mListData.clear();
        mListAdapter.notifyDataSetChanged();
        mPageCount = 0;
        mPageIndex = 1;
        getLatestInfoMessageList();
    }

    private void initTitle() {
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.titlebar_title);
        if (mType == 1) {
            title.setText("系统消息");
        } else {
            title.setText("订单消息");
        }
    }

    private void initView() {
        initListData();
        mInflater = LayoutInflater.from(this);
        mListView = (XListView) findViewById(R.id.message_listview);
        mListAdapter = new MyListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setXListViewListener(this);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by one for the list header
                Map<String, String> map = mListData.get(position - 1);
                Intent intent = new Intent(MessageListActivity.this, MessageDetailsActivity.class);
                intent.putExtra("msgContentID", map.get("msgContentID"));
                startActivity(intent);
            }
        });
        progressDialogBar = ProgressDialogBar.createDialog(this);
    }

    private void initListData() {
        mListData = new ArrayList<Map<String, String>>();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onRefresh() {
        // Same reset as onResume; the page-1 request it sends bumps mListVersion, so any reply
        // still in flight for the old list is dropped.
        mListData.clear();
        mListAdapter.notifyDataSetChanged();
        mPageCount = 0;
        mPageIndex = 1;
        getLatestInfoMessageList();
    }

    @Override
    public void onLoadMore() {
        // Example: with mPageCount 3, load-more at pages 1 and 2 fetches pages 2 and 3, and at
        // page 3 only the footer spinner is stopped. Before any reply mPageCount is 0, so nothing
        // is fetched.
        if (mPageIndex < mPageCount) {
            mPageIndex++;
            getLatestInfoMessageList();
        } else {
            mListView.stopLoadMore();
        }
    }

    @Override
    public void onXScrolling(View view) {
    }

    class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; its fields are refilled for
            // every position either way.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_list_message, null);
            }
            TextView time = ViewHolder.get(convertView, R.id.item_list_message_time);
            TextView title = ViewHolder.get(convertView, R.id.item_list_message_title);
            ImageView read = ViewHolder.get(convertView, R.id.item_list_message_read);
            Map<String, String> map = mListData.get(position);
            time.setText(map.get("occurDate"));
            title.setText(map.get("infoMessageTitle"));
            // The flag is compared as the text "true"; any other value, including what optString
            // returns for a missing key, shows the unread icon.
            if (map.get("readFalg").equals("true")) {
                read.setImageResource(R.drawable.icon_message_read);
            } else {
                read.setImageResource(R.drawable.icon_message_unread);
            }
            return convertView;
        }
    }

    private void getLatestInfoMessageList() {
        UserInfo userInfo = PreferencesUtils.getUserInfo(this);
        // Requests go out only for a logged-in stored user, and its id and token are sent with
        // every page.
        if (userInfo.isIs_login()) {
            final RequestParams requestParams = new RequestParams();
            requestParams.put("userID", userInfo.getUser_fid());
            requestParams.put("loginToken", userInfo.getUser_token());
            if (mType == 1) {
                requestParams.put("businessType", "SYSTEM");
            } else {
                requestParams.put("businessType", "ORDER");
            }
            requestParams.put("pageIndex", mPageIndex);
            LogUtil.i("http_server", HttpUrls.GET_LATEST_INFO_MESSAGE_LIST + " : pageIndex=" + mPageIndex);
            // Page 1 starts a new list version and later pages reuse the current one. Example: at
            // version 2 a refresh sends version 3, so a page-2 reply still tagged 2 fails the
            // check in onSuccess.
            final int listVersion = mPageIndex == 1 ? ++mListVersion : mListVersion;
            XHttpClient.post(HttpUrls.GET_LATEST_INFO_MESSAGE_LIST, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    if (!progressDialogBar.isShowing() && !isFinishing()) {
                        progressDialogBar.show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after both success and failure, ending whichever pull or load indicator
                    // is active.
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    if (progressDialogBar.isShowing() && !isFinishing()) {
                        progressDialogBar.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Undoes the increment made in onLoadMore so the next load-more retries that
                    // page; page 1 is never stepped below.
                    if (mPageIndex > 1) {
                        mPageIndex--;
                    }
                    ToastUtil.show("连接出错");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (listVersion != mListVersion) {
                        return; // 列表已从头重载，丢弃这个迟到的回复
                    }
                    try {
                        String json = new String(responseBody);
                        LogUtil.i("http_server", json.toString());
                        System.out.println("================  " + "getLatestInfoMessageList" + "   " + json.toString());
                        try {
                            JSONObject object = new JSONObject(json);
                            // Rows are added only when HttpServiceUtils.deelOnSuccess accepts the
                            // reply object.
                            if (HttpServiceUtils.deelOnSuccess(MessageListActivity.this,
                                    object)) {
                                JSONObject data = object.getJSONObject("data");
                                // getJSONArray throws when the key is absent; the JSONException
                                // catch below then leaves both the list and the page count
                                // unchanged.
                                JSONArray infoMessage = data.getJSONArray("latestInfoMessageList");
                                if (infoMessage != null) {
                                    for (int i = 0; i < infoMessage.length(); i++) {
                                        JSONObject info = infoMessage.getJSONObject(i);
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("businessType", info.optString("businessType"));
                                        map.put("infoMessageTitle", info.optString("infoMessageTitle"));
                                        map.put("msgContentID", info.optString("msgContentID"));
                                        map.put("occurDate", info.optString("occurDate"));
                                        map.put("readFalg", info.optString("readFalg"));
                                        // Rows are appended, never replaced; a reset relies on the
                                        // clear done before page 1 is requested.
                                        mListData.add(map);
                                    }
                                }
                                mListAdapter.notifyDataSetChanged();
                                JSONObject page_info = data.getJSONObject("page");
                                // Read after the rows are shown; if "page" is missing, the
                                // JSONException skips this line and the old count stays.
                                mPageCount = page_info.getInt("pageCount");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Only exceptions other than JSONException get here, because the inner
                        // catch handles those first.
                        ToastUtil.show("数据出错");
                    }
                }
            });
        }
    }

}
