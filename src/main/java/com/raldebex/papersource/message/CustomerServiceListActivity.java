/*
 * Shows the customer service entries stored in the local database as a list and lets the user open
 * or delete each one. Task reads all rows through DBManager.query off the main thread, shows the
 * progress dialog in onPreExecute and replaces mListData in onPostExecute. onCreate starts one
 * such load after initView has built the list, adapter and dialog, which Task relies on.
 * MyListAdapter renders mListData, and each row's delete icon removes that entry by service_id and
 * starts a fresh Task. Tapping a row hands the matching entry to MCUtils.startService.
 */
package com.raldebex.papersource.message;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.db.DBManager;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.ViewHolder;
import com.raldebex.papersource.widgets.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服中心
 */
public class CustomerServiceListActivity extends BaseActivity implements
		XListView.OnXScrollListener, XListView.IXListViewListener, View.OnClickListener {

	/**
	 * Backing list shared by the adapter, the row click handler and Task; it is only cleared and
	 * refilled, never reassigned, so the adapter always reads the same object.
	 */
	private List<CustomerService> mListData;
	private XListView mListView;
	private MyListAdapter mListAdapter;
	private LayoutInflater mInflater;
	/**
	 * Created in initView and shown or dismissed by Task, so initView must run before any Task
	 * executes.
	 */
	protected Dialog progressDialogBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_service_list);
		initTitle();
		initView();
		Task task = new Task();
		task.execute();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("客服消息");
	}

	private void initView() {
		initListData();
		mInflater = LayoutInflater.from(CustomerServiceListActivity.this);
		mListView = (XListView) findViewById(R.id.customer_service_list_view);
		mListAdapter = new MyListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setXListViewListener(this);
		// Both pull gestures are off, which is why onRefresh and onLoadMore can stay empty.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is one higher than the index into mListData, so a tap
				// reported as position 1 opens the first entry.
				CustomerService cs = mListData.get(position - 1);
				MCUtils mc = new MCUtils();
				mc.startService(cs);
			}
		});
		progressDialogBar = ProgressDialogBar
				.createDialog(CustomerServiceListActivity.this);
	}
	private void initListData() {
		mListData = new ArrayList<CustomerService>();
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
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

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
			// Row ids are just positions, so they shift when an entry above is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_list_customer_service, null);
			}
			TextView name = ViewHolder.get(convertView,
					R.id.item_list_customer_service_name);
			TextView info = ViewHolder.get(convertView,
					R.id.item_list_customer_service_info);
			ImageView delete = ViewHolder.get(convertView,
					R.id.item_list_customer_delete);
			final CustomerService cs = mListData.get(position);
			name.setText(cs.name);
			info.setText(cs.info);

			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DBManager dbManager = new DBManager(CustomerServiceListActivity.this);
					// Deletes by this entry's service_id and closes the manager before the reload
					// below reads the table again.
					dbManager.deleteCSByService(cs.service_id);
					dbManager.closeDB();
					ToastUtil.show("删除成功");
					// The list is emptied at once and rebuilt from the database by a new Task. The
					// remaining rows come back once onPostExecute runs.
					mListData.clear();
					mListAdapter.notifyDataSetChanged();
					Task task = new Task();
					task.execute();
				}
			});
			return convertView;

		}

	}
	class Task extends AsyncTask<Void, Void, List<CustomerService>> {

		@Override
		protected List<CustomerService> doInBackground(Void... params) {
			DBManager dbManager = new DBManager(CustomerServiceListActivity.this);
			List<CustomerService> css = dbManager.query();
			dbManager.closeDB();
			return css;
		}

		@Override
		protected void onPostExecute(List<CustomerService> result) {
			super.onPostExecute(result);
			// The dialog is only touched while the activity is not finishing.
			if (progressDialogBar.isShowing() && !isFinishing()) {
				progressDialogBar.dismiss();
			}
			// Clearing before addAll makes each load replace the list rather than append, so two
			// overlapping Tasks still end with a single copy of the rows from the last one to
			// finish.
			mListData.clear();
			mListData.addAll(result);
			mListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!progressDialogBar.isShowing() && !isFinishing()) {
				progressDialogBar.show();
			}
		}
	}
}
