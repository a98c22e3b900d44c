/*
 * Shows a pull-to-refresh list of friends, each row giving a name and a message, backed by an
 * in-memory list of maps that initListData fills with sample data. MyAdapter reads that list by
 * position and binds the "name" and "content" keys to each row. Pull refresh is on and load more
 * is off; onRefresh only stops the refresh indicator, so the list never changes. The scroll, item
 * click and click callbacks do nothing.
 */
package com.raldebex.papersource.friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.papersource.R;
import com.raldebex.papersource.widgets.ViewHolder;
import com.raldebex.papersource.widgets.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFriendsPageFragment extends Fragment implements XListView.OnXScrollListener,XListView.IXListViewListener,View.OnClickListener{
	
	//----------------------------------
	private XListView mFriendsList;
	private List<Map<String, String>> mFriendsListData;
	private LayoutInflater mInflater;
	private MyAdapter mFriendsListAdapter;
	//----------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_friends_page, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		// The data must exist before the adapter is set, since getCount reads mFriendsListData.
		initListData();
		// The adapter's getView inflates rows with this inflater, so it has to be set before the
		// list asks for rows.
		mInflater = LayoutInflater.from(getActivity());
		mFriendsList = (XListView) view.findViewById(R.id.friends_page_list);
		mFriendsListAdapter = new MyAdapter();
		mFriendsList.setAdapter(mFriendsListAdapter);
		mFriendsList.setXListViewListener(this);
		mFriendsList.setPullRefreshEnable(true);
		mFriendsList.setPullLoadEnable(false);
		mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}
	
	private void initListData() {
		mFriendsListData = new ArrayList<Map<String,String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", "陈晨");
		map.put("content", "早上好！");
		mFriendsListData.add(map);
		// The same map object is added twice, giving two rows that share one map, so changing it
		// changes both.
		mFriendsListData.add(map);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onXScrolling(View view) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onRefresh() {
		// Ends the pull-refresh at once without reloading data.
		mFriendsList.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mFriendsListData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mFriendsListData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are just positions, as rows have no stable key.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; a new one is inflated only when none is given.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_list_firends,null); 
			}
			TextView name = ViewHolder.get(convertView, R.id.item_list_friends_name);
			TextView content = ViewHolder.get(convertView, R.id.item_list_friends_content);
			// Keys "name" and "content" must match those set in initListData, or the text is set
			// to null.
			Map<String, String> map = mFriendsListData.get(position);
			name.setText(map.get("name"));
			content.setText(map.get("content"));
			return convertView;
		}
	 }
}
