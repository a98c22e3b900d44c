/*
 * Screen where a user writes an entrust request with a contact name and phone and adds up to five
 * images, then posts it all to the server. onCreate builds the views, shows a guide overlay once
 * and requests page data; that reply fills in name and phone and wires the service-phone and
 * customer-service buttons. Picked or captured images come back through onActivityResult, are
 * re-encoded on AsyncTasks into the cache folder, and are added on the main thread to mImageList
 * and idList, which back the grid adapter. On submit the text fields are checked in order, and
 * each cached image file that still exists is attached as an indexed multipart part.
 */
package com.raldebex.papersource.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loveplusplus.demo.image.ImagePagerActivity;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.BaseApplication;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.models.IntentControl;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.ImageFactory;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.ToolsUtils;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.SelectPicPopupWindow;
import com.raldebex.papersource.widgets.ViewHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字委托
 */
public class TextEntrustActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private TextView mSubmit;
	private EditText mContent;
	private TextView mServicePhone, mCustomerService;
	
	private ImgAdapter mImgAdapter;
	private GridView mImgGridView;
	private EditText mName, mPhone;
	
	/**
	 * Only its size is read, to number capture cache files; each capture adds one entry and
	 * nothing removes any, so each capture in this activity gets a new file name.
	 */
	private List<String> mCaptureImgList = new ArrayList<String>();
	/**
	 * Paths of the re-encoded cache files; a path's position is both its grid cell and its upload
	 * index.
	 */
	private ArrayList<String> mImageList = new ArrayList<String>();
	/**
	 * Folder that both image tasks write their re-encoded JPEG bytes into.
	 */
	private static final String IMAGE_PATH = BaseApplication.APP_PATH + "image_chche/";
	/**
	 * Parallel to mImageList, with one "local" entry added and removed at the same index as each
	 * image, so both lists keep the same length for the pager.
	 */
	private ArrayList<String> idList = new ArrayList<String>();
	/**
	 * Shared by both HTTP requests and both image tasks; each task replaces it with a new dialog
	 * in onPreExecute, so later show and dismiss calls act on the newest one.
	 */
	protected Dialog progressDialogBar;
	
	private LinearLayout mGuideView; //引导页

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before setListener and initImgGridView, which use its fields, and
		// before showTextEntrustPage, whose callbacks use the dialog it creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_entrust);
		initTitle();
		initView();
		setListener();
		
		initImgGridView();
		
		showTextEntrustPage();
	}

	private void initTitle(){
    	findViewById(R.id.titlebar_back).setOnClickListener(this);
    	((TextView) findViewById(R.id.titlebar_title)).setText("文字委托");
    }
	
	private void initView(){
		mGuideView = (LinearLayout) findViewById(R.id.text_entrust_guide_view);
		// The flag defaults to false, so the overlay appears on the first visit only; it is set to
		// true right away and the overlay is hidden when tapped.
		boolean isFirst = PreferencesUtils.getBoolean(this,"guide_view_4_first", false);
		if(!isFirst){
			mGuideView.setBackgroundResource(R.drawable.guide_view_4);
			mGuideView.setVisibility(View.VISIBLE);
			PreferencesUtils.putBoolean(this, "guide_view_4_first", true);
		}
		mName = (EditText) findViewById(R.id.text_entrust_name);
		mPhone = (EditText) findViewById(R.id.text_entrust_phone);
		mContent = (EditText) findViewById(R.id.text_entrust_content);
		mSubmit = (TextView) findViewById(R.id.text_entrust_submit);
		
		mServicePhone = (TextView) findViewById(R.id.text_entrust_service_phone);
		mCustomerService = (TextView) findViewById(R.id.text_entrust_customer_service);
		
		mImgGridView = (GridView) findViewById(R.id.text_entrust_img_gridview);
		
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}
	
	private void setListener(){
		mGuideView.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		mImgGridView.setOnItemClickListener(this);
	}
	
	private void initImgGridView(){
		mImgAdapter = new ImgAdapter();
		mImgGridView.setAdapter(mImgAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.text_entrust_submit:
			submitTextEntrust();
			break;
		case R.id.text_entrust_guide_view:
			mGuideView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	private void showTextEntrustPage(){
		// The token and user id are sent only when logged in; otherwise the request goes out
		// without them.
		UserInfo userInfo = PreferencesUtils.getUserInfo(this);
		RequestParams requestParams = new RequestParams();
		if (userInfo.isIs_login()) {
			requestParams.put("loginToken", userInfo.getUser_token());
			requestParams.put("userID", userInfo.getUser_fid());
		}
		
		XHttpClient.post("https://b2b.example/appinterface/entrust/showTextEntrustPage", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				try {
					// show is wrapped in a try because it can throw once the window is gone, even
					// after the isFinishing check.
					if (!progressDialogBar.isShowing() && !isFinishing()) {
						progressDialogBar.show();
					}
				} catch (Exception e) {

				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if(progressDialogBar.isShowing() && !isFinishing()){
					progressDialogBar.dismiss();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show("连接出错");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Decodes with the platform default charset; a null body throws here and lands
					// in the outer catch, which shows a toast.
					String data = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(data);
						// The page is filled in only when deelOnSuccess returns true for the
						// parsed reply.
						if (HttpServiceUtils.deelOnSuccess(TextEntrustActivity.this, jsonObject)) {
							refreshView(jsonObject);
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
	
	private void submitTextEntrust(){
		String content = mContent.getText().toString();
		String name = mName.getText().toString();
		String phone = mPhone.getText().toString();
		// Content, then name, then phone are checked; the first empty one shows its toast and
		// nothing is sent.
		if (StringUtils.isEmpty(content)) {
			ToastUtil.show("委托内容不能为空");
		}else if(StringUtils.isEmpty(name)){
			ToastUtil.show("姓名不能为空");
		}else if(StringUtils.isEmpty(phone)){
			ToastUtil.show("联系方式不能为空");
		}else{
			
			UserInfo userInfo = PreferencesUtils.getUserInfo(this);
			RequestParams requestParams = new RequestParams();
			if (userInfo.isIs_login()) {
				requestParams.put("loginToken", userInfo.getUser_token());
				requestParams.put("userID", userInfo.getUser_fid());
			}
			requestParams.put("textEntrustContent", content);
			requestParams.put("linkman", name);
			requestParams.put("cellphone", phone);
			
			// The index i comes from mImageList, so a missing file leaves a gap: with three images
			// and the second file gone, only image[0] and image[2] are sent.
			for (int i = 0; i < mImageList.size(); i++) {
				File file = new File(mImageList.get(i));
				try {
					if (file.exists()) {
						requestParams.put("image["+i+"]",file);
						// ".jpg" is appended to the name as it stands, so cache_image_capture0.jpg
						// goes up as cache_image_capture0.jpg.jpg.
						requestParams.put("imageFileName["+i+"]", file.getName()+".jpg");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			XHttpClient.post("https://b2b.example/appinterface/entrust/submitTextEntrust", requestParams, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					try {
						if (!progressDialogBar.isShowing() && !isFinishing()) {
							progressDialogBar.show();
						}
					} catch (Exception e) {

					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					if(progressDialogBar.isShowing()){
						progressDialogBar.dismiss();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtil.show("连接出错");
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						String data = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(data);
							// On an accepted reply the screen closes; the images and text are not
							// kept anywhere else.
							if (HttpServiceUtils.deelOnSuccess(TextEntrustActivity.this, jsonObject)) {
								ToastUtil.show("提交文字委托成功");
								TextEntrustActivity.this.finish();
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
	 * A missing "data" or "user" object throws JSONException before either listener is set, so the
	 * fields stay blank and both buttons do nothing; missing string keys give "" through
	 * optString.
	 */
	private void refreshView(JSONObject jsonObject){
		try {
			JSONObject data = jsonObject.getJSONObject("data");
			JSONObject user = data.getJSONObject("user");
			mName.setText(user.optString("linkman"));
			mPhone.setText(user.optString("cellphone"));
			
			// This number is used only for logged-out users; logged-in users get the service phone
			// from their stored UserInfo, read at click time.
			final String tel = data.optString("serviceTelephone");
			mServicePhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo user = PreferencesUtils.getUserInfo(TextEntrustActivity.this);
					if (user.isIs_login()) {
						if (!StringUtils.isEmpty(user.getService_phone())) {
							// ACTION_CALL dials at once instead of opening the dialer, which needs
							// the CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL);
							Uri data = Uri.parse("tel:" + user.getService_phone());
							intent.setData(data);
							startActivity(intent);
						}else{
							ToastUtil.show("暂无联系电话");
						}
					}else{
						if (!StringUtils.isEmpty(tel)) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							Uri data = Uri.parse("tel:" + tel);
							intent.setData(data);
							startActivity(intent);
						}else{
							ToastUtil.show("暂无联系电话");
						}
					}
				}
			});
			
			// Fallback customer-service target for logged-out users; both ids must be non-empty,
			// while the name may be empty.
			final String group_id = data.optString("groupID");
			final String service_id = data.optString("serviceID");
			final String service_name = data.optString("serviceName");
			mCustomerService.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo user = PreferencesUtils.getUserInfo(TextEntrustActivity.this);
					if (user.isIs_login()) {
						if (!StringUtils.isEmpty(user.getService_group_id()) && !StringUtils.isEmpty(user.getService_service_id())) {
							// The service name is passed as both the third and the fourth
							// argument.
							CustomerService customerService = new CustomerService(user.getService_group_id(), user.getService_service_id(),user.getService_service_name(),user.getService_service_name());
							MCUtils mc = new MCUtils();
							mc.startService(TextEntrustActivity.this, customerService);
						}else{
							ToastUtil.show("暂无客服信息");
						}
					}else{
						if (!StringUtils.isEmpty(group_id) && !StringUtils.isEmpty(service_id)) {
							CustomerService customerService = new CustomerService(group_id, service_id, service_name, service_name);
							MCUtils mc = new MCUtils();
							mc.startService(TextEntrustActivity.this, customerService);
						}else{
							ToastUtil.show("暂无客服信息");
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The branch is chosen by resultCode, not requestCode; any other result code, including a
		// cancel, is ignored.
		switch (resultCode) {
		case IntentControl.INTENT_IMAGE_CAPTURE:
			String tempImgUrl = data.getStringExtra("photoUrl");
			ImageCaptureTask captureTask = new ImageCaptureTask(tempImgUrl);
			captureTask.execute();
			break;
		case IntentControl.INTENT_ACTION_PICK:
			ArrayList<String> imageList = data.getStringArrayListExtra("imageList");
			ImagePickTask task = new ImagePickTask(imageList);
			task.execute(); 	// 将任务执行
			
			break;
		}
	}
	
	
	/**
	 * Re-encodes picked images on a worker thread and hands each new cache path to the main thread
	 * through publishProgress.
	 */
	private class ImagePickTask extends AsyncTask<Void, String, Void>{

		private ArrayList<String> imageList;
		
		public ImagePickTask(ArrayList<String> imageList) {
			this.imageList = imageList;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogBar = ProgressDialogBar.createDialog(TextEntrustActivity.this);
			try {
				if (!progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.show();
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// 只在主线程加入列表并通知网格，网格读到的数目总与列表一致
			mImageList.add(values[0]);
			idList.add("local");
			mImgAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Refreshes the grid once more after the last image and closes the dialog made in
			// onPreExecute.
			mImgAdapter.notifyDataSetChanged();
			try {
				progressDialogBar.dismiss();
			} catch (Exception e) {

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// at most 5 images in total
			if (imageList.size() <= (5 - mImageList.size())) {
				for (int i = 0; i < imageList.size(); i++) {
					String filePath = imageList.get(i);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					Bitmap bitmap = ImageFactory.getBitmapFormUri(TextEntrustActivity.this, uri,false);
					// The time plus the loop index keeps file names in one batch apart even within
					// the same millisecond.
					filePath = IMAGE_PATH + "cache_image_pick" + System.currentTimeMillis() + "_" + i + ".jpg";
					ToolsUtils.writeFile(filePath, ImageFactory.bitmapToBytes(bitmap));
					publishProgress(filePath);
				}
			}else{
				int index = 5 - mImageList.size();
				for (int i = 0; i < index; i++) {
					String filePath = imageList.get(i);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					Bitmap bitmap = ImageFactory.getBitmapFormUri(TextEntrustActivity.this, uri,false);
					filePath = IMAGE_PATH + "cache_image_pick" + System.currentTimeMillis() + "_" + i + ".jpg";
					ToolsUtils.writeFile(filePath, ImageFactory.bitmapToBytes(bitmap));
					publishProgress(filePath);
				}
			}
			return null;
		}
	}
	
	/**
	 * Re-encodes one camera photo into the cache and publishes its path, as long as the grid holds
	 * fewer than five images.
	 */
	private class ImageCaptureTask extends AsyncTask<Void, String, Void>{

		private String tempImgUrl;
		
		public ImageCaptureTask(String tempImgUrl) {
			this.tempImgUrl = tempImgUrl;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogBar = ProgressDialogBar.createDialog(TextEntrustActivity.this);
			try {
				if (!progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.show();
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// 只在主线程加入列表并通知网格，网格读到的数目总与列表一致
			mImageList.add(values[0]);
			idList.add("local");
			mImgAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mImgAdapter.notifyDataSetChanged();
			try {
				progressDialogBar.dismiss();
			} catch (Exception e) {

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With five images already added the photo is dropped and nothing is published.
			if (mImageList.size() < 5) {
				int index = mCaptureImgList.size();
				mCaptureImgList.add(tempImgUrl);
				
				File file = new File(tempImgUrl);
				Uri uri = Uri.fromFile(file);
				Bitmap bitmap = ImageFactory.getBitmapFormUri(TextEntrustActivity.this, uri,false);
				String filePath = IMAGE_PATH + "cache_image_capture" + index + ".jpg";
				// If decoding fails, no file is written but the path is still published, so the
				// grid gets an entry whose file may not exist; submit skips such files.
				if (bitmap != null) {
					ToolsUtils.writeFile(filePath, ImageFactory.bitmapToBytes(bitmap));
				}
				publishProgress(filePath);
			}
			
			return null;
		}
	}
	
	/**
	 * Shows one cell per image plus a trailing placeholder cell for adding more; both lists are
	 * read straight from the activity.
	 */
	private class ImgAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Example: with 2 images the count is 3, and position 2 is the placeholder.
			return mImageList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_upload_checksheet, null);
			}
			FrameLayout uploadLayout = ViewHolder.get(convertView, R.id.upload_check_sheet_layout);
			LinearLayout defaultLayout = ViewHolder.get(convertView, R.id.upload_check_sheet_default);
			ImageView image = ViewHolder.get(convertView, R.id.upload_check_sheet_image);
			ImageView delete = ViewHolder.get(convertView, R.id.upload_check_sheet_delete);
			if (position >= mImageList.size()) {
				defaultLayout.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
			}else{
				defaultLayout.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				delete.setVisibility(View.VISIBLE);
				String imageUrl = mImageList.get(position);
				File file = new File(imageUrl);
				Uri uri = Uri.fromFile(file);
				// The bitmap is decoded again on the main thread each time the cell is bound.
				image.setImageBitmap(ImageFactory.getBitmapFormUri(TextEntrustActivity.this, uri, false));
			}
			
			// Positions 5 and above are hidden, so with five images the placeholder at position 5
			// disappears and no more can be added from the grid.
			if(position >= 5){
				uploadLayout.setVisibility(View.GONE);
			}else{
				uploadLayout.setVisibility(View.VISIBLE);
			}
			
			// The listener keeps the position from this bind and removes that index from both
			// lists so they stay the same length.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TextEntrustActivity.this);
					builder.setTitle("确定删除图片？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mImageList.remove(position);
							idList.remove(position);
							mImgAdapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create().show();
				}
			});
			
			return convertView;
		}
		
	}

	/**
	 * Tapping an image opens the pager at that index with every path and the id list; tapping the
	 * placeholder opens the picture source popup for a result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < mImageList.size()) {
			Intent intent = new Intent();
            intent.setClass(this, ImagePagerActivity.class);
            intent.putStringArrayListExtra("image_urls", mImageList);
            intent.putExtra("image_index", position);
            intent.putStringArrayListExtra("image_attachmentid", idList);
            startActivity(intent);
		}else{
			startActivityForResult(new Intent(this, SelectPicPopupWindow.class), 1001);
		}
	}
}
