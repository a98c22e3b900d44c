/*
 * Lets the user attach photos of account statements to dates of a supplier enterprise and upload
 * them. On create it builds the views and both grid adapters, then posts a page request. The
 * response fills mChecksheetList (one entry per date) and mChecksheetPicMap (picture list keyed by
 * date string), and both adapters read those shared collections. mSelectedDate, set on the first
 * load or by tapping a date, is the key every picture operation uses. Camera or gallery images are
 * decoded and written under IMAGE_PATH by background tasks and added as "local" entries.
 * Submitting uploads only the local entries of the selected date, and a successful submit or
 * server-side delete reloads the page.
 */
package com.raldebex.papersource.statement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.raldebex.papersource.models.ChecksheetModel;
import com.raldebex.papersource.models.ChecksheetPicModel;
import com.raldebex.papersource.models.EnterpriseModel;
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
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传对账单
 */
public class UploadStatementActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private LinearLayout mSearchEnterprise;//点击选择企业
	private GridView mDateGridView;//显示日期的GridView
	private GridView mSheetGridView;//显示对账单的GridView
	private TextView mBtnSubmitSheet;//提交对账单按钮
	private TextView mSellerEnterpriseName;//供应商企业名称
	private TextView mSheetDate;//对账单日期
	private DateGridViewAdapter mDateGridViewAdapter;//日期GridView适配器
	private SheetAdapter mSheetAdapter;//对账单GridView适配器
	protected Dialog progressDialogBar;//进度条
	private EnterpriseModel mEnterpriseModel;//供应商企业实体类
	private LinearLayout mGuideView;//显示引导页的View
	private LinearLayout mService;//客服
	private LinearLayout mPhone;//电话
	/**
	 * Shown one after another as the user taps the guide view; mGuideIndex indexes this array.
	 */
	private int [] mGuideImages = new int[]{
			R.drawable.upload_sheet_guide1,
			R.drawable.upload_sheet_guide2,
			R.drawable.upload_sheet_guide3,
			R.drawable.upload_sheet_guide4
	};//引导页的图片数组
	/**
	 * Starts at 0 and grows by one per tap on the guide view; with four images, taps one to three
	 * show images two to four and the fourth tap hides the guide.
	 */
	private int mGuideIndex;//当前引导页的索引
	/**
	 * Key into mChecksheetPicMap shared by the sheet grid, submit, delete and both image tasks;
	 * while no list is stored under it the sheet grid has no cells at all.
	 */
	private String mSelectedDate = "";//当前点选的日期
	/**
	 * Drives the grey highlight in the date grid and is also built into cached image file names;
	 * it must point at the same entry as mSelectedDate.
	 */
	private int mSelectedDateIndex;//当前点选日期的GridView索引
	/**
	 * While true, the next successful response selects its first date and then clears the flag;
	 * choosing an enterprise sets it again, and reloads after submit or delete keep the current
	 * selection.
	 */
	private boolean isFirst = true;//是否第一次加载该Activity
	/**
	 * Each list mixes server pictures, whose attachmentID comes from the response, and pictures
	 * added here, whose attachmentID is "local" and whose fileUrl is a file path.
	 */
	private Map<String,List<ChecksheetPicModel>> mChecksheetPicMap = new HashMap<String,List<ChecksheetPicModel>>();//拍照或相册获取的图片Map集合
	private List<ChecksheetModel> mChecksheetList = new ArrayList<ChecksheetModel>();//对账单列表
	/**
	 * Rebuilt by initCaptureImgList with the file paths of the selected date's local pictures.
	 */
	private List<String> mCaptureImgList = new ArrayList<String>();//当前时间对账单拍照、相册的图片的集合
	/**
	 * Grows by one for each image the tasks save and is never reset here, so names stay distinct
	 * within this activity; for example, after two gallery images a photo is saved with suffix _2.
	 */
	private int mSavedImageCount;//本页已压缩保存的图片数，作为图片文件名的序号，文件名不重复

	private static final String IMAGE_PATH = BaseApplication.APP_PATH+"image_chche/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of these calls matters: views must be found before listeners are set, and both
		// adapters must exist before checksheetRequest, which calls notifyDataSetChanged on them.
		setContentView(R.layout.activity_upload_statement);
		initView();
		setListener();
		initDateGridView();
		initSheetGridView();
		checksheetRequest();
	}
	
	/**
	 * 初始化页面控制
	 */
	private void initView(){
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView)findViewById(R.id.titlebar_title)).setText("上传对账单");
		mSearchEnterprise = (LinearLayout) findViewById(R.id.upload_statement_enterprise);
		mDateGridView = (GridView) findViewById(R.id.upload_statement_date);
		mSheetGridView = (GridView) findViewById(R.id.upload_statement_sheet);
		mBtnSubmitSheet = (TextView) findViewById(R.id.btn_submit_check_sheet);
		mSellerEnterpriseName = (TextView) findViewById(R.id.upload_statement_enterprise_name);
		mSheetDate = (TextView) findViewById(R.id.upload_statement_sheet_date);
		progressDialogBar = ProgressDialogBar.createDialog(this);
		mGuideView = (LinearLayout) findViewById(R.id.upload_sheet_guide_view);
		mService = (LinearLayout) findViewById(R.id.upload_sheet_service);
		mPhone = (LinearLayout) findViewById(R.id.upload_sheet_phone);
		/*用以判断时候是第一次启动该Activity，如果是则显示引导页，否则不显示*/
		boolean b = PreferencesUtils.getBoolean(this, "sheet_guide_show");
		if (!b) {
			showGuideView();
		}
	}
	
	/**
	 * 控件监听
	 */
	private void setListener(){
		mSearchEnterprise.setOnClickListener(this);
		mBtnSubmitSheet.setOnClickListener(this);
		mGuideView.setOnClickListener(this);
		mService.setOnClickListener(this);
		mPhone.setOnClickListener(this);
		mDateGridView.setOnItemClickListener(this);
		mSheetGridView.setOnItemClickListener(this);
	}
	
	/**
	 * 初始化日期GridView
	 */
	private void initDateGridView(){
		mDateGridViewAdapter = new DateGridViewAdapter();
		mDateGridView.setAdapter(mDateGridViewAdapter);
	}
	
	/**
	 * 初始化对账单GridView
	 */
	private void initSheetGridView(){
		mSheetAdapter = new SheetAdapter();
		mSheetGridView.setAdapter(mSheetAdapter);
	}
	
	/**
	 * 显示上传对账单列表请求
	 */
	private void checksheetRequest(){
		// Clearing first empties both grids at once; with no list for mSelectedDate the sheet grid
		// reports zero cells until the response is parsed.
		mChecksheetPicMap.clear();
		mChecksheetList.clear();
		mDateGridViewAdapter.notifyDataSetChanged();
		mSheetAdapter.notifyDataSetChanged();
		UserInfo userInfo = PreferencesUtils.getUserInfo(UploadStatementActivity.this);
		long userID = userInfo.getUser_fid();
		String loginToken = userInfo.getUser_token();
		RequestParams params = new RequestParams();
		params.put("userID",userID);
		params.put("loginToken", loginToken);
		// The enterprise is only known after a response or a selection, so the first request goes
		// out without it; the ID must parse as an int.
		if (mEnterpriseModel != null) {
			String sellerEnterpriseID = mEnterpriseModel.getSellerEnterpriseID();
			if (!StringUtils.isEmpty(sellerEnterpriseID)) {
				params.put("sellerEnterpriseID", Integer.valueOf(sellerEnterpriseID));
			}
		}
		String url = "https://b2b.example/appinterface/checksheet/showUploadChecksheetPage";
		XHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onFinish() {
				// Runs after success and after failure, so a parsed response is displayed, while a
				// failure leaves the grids empty from the clear above.
				super.onFinish();
				mDateGridViewAdapter.notifyDataSetChanged();
				mSheetAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String str = new String(responseBody);
				try {
					JSONObject object = new JSONObject(str);
					// The data is parsed only when deelOnSuccess accepts the response object.
					if (HttpServiceUtils.deelOnSuccess(UploadStatementActivity.this, object)) {
						JSONObject dataObj = object.getJSONObject("data");
						// Replaced with the enterprise the server returned, so later page and
						// submit requests send that ID.
						mEnterpriseModel = new EnterpriseModel();
						/*数据去顶部获取供应商企业ID和供应商企业名称*/
						String sellerEnterpriseName = dataObj.optString("sellerEnterpriseName");
						mSellerEnterpriseName.setText(sellerEnterpriseName);
						String sellerEnterpriseID = dataObj.optString("sellerEnterpriseID");
						mEnterpriseModel.setSellerEnterpriseName(sellerEnterpriseName);
						mEnterpriseModel.setSellerEnterpriseID(sellerEnterpriseID);
						/*遍历数據*/
						JSONArray checksheetList = dataObj.getJSONArray("checksheetList");
						for (int i = 0; i < checksheetList.length(); i++) {
							JSONObject checksheeObj = checksheetList.getJSONObject(i);
							String date = checksheeObj.optString("date");
							String displayDate = checksheeObj.optString("displayDate");
							// On a first load the first date in the list becomes the selection at
							// index 0; on later reloads mSelectedDate and mSelectedDateIndex are
							// kept as they were.
							if (i == 0&&isFirst) {
								mSelectedDate = date;
								mSelectedDateIndex = 0;
								isFirst = false;
							}
							// Copied into the date entry and every picture entry; the date grid
							// picks its red or grey tick from it.
							boolean hasPicFlag = checksheeObj.optBoolean("hasPicFlag");
							/*遍历图片集合*/
							JSONArray picList = checksheeObj.getJSONArray("picList");
							// A date with an empty picList still gets an empty list in the map, so
							// its sheet grid shows just the add tile.
							List<ChecksheetPicModel> checksheetPicList = new ArrayList<ChecksheetPicModel>();
							for (int j = 0; j < picList.length(); j++) {
								ChecksheetPicModel checksheetPicModel = new ChecksheetPicModel();
								JSONObject picObj = picList.getJSONObject(j);
								String attachmentID = picObj.optString("attachmentID");
								String fileUrl = picObj.optString("fileUrl");
								/**给ChecksheetPicModel对象赋值*/
								checksheetPicModel.setSellerEnterpriseName(sellerEnterpriseName);
								checksheetPicModel.setSellerEnterpriseID(sellerEnterpriseID);
								checksheetPicModel.setDate(date);
								checksheetPicModel.setDisplayDate(displayDate);
								checksheetPicModel.setHasPicFlag(hasPicFlag);//是否存在图片
								checksheetPicModel.setAttachmentID(attachmentID);//图片ID
								checksheetPicModel.setFileUrl(fileUrl);//图片路径
								checksheetPicList.add(checksheetPicModel);
							}
							
							/*将图片以Map的集合形式存储，key为时间*/
							mChecksheetPicMap.put(date,checksheetPicList);
							/*封装对象，方便实现适配器*/
							ChecksheetModel checksheetModel = new ChecksheetModel();
							checksheetModel.setSellerEnterpriseName(sellerEnterpriseName);
							checksheetModel.setSellerEnterpriseID(sellerEnterpriseID);
							checksheetModel.setDate(date);
							checksheetModel.setDisplayDate(displayDate);
							checksheetModel.setHasPicFlag(hasPicFlag);
							/*数据集合*/
							mChecksheetList.add(checksheetModel);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * 提交拍照或相册图片的所有图片
	 */
	private void submitChecksheetRequest(){
		UserInfo userInfo = PreferencesUtils.getUserInfo(UploadStatementActivity.this);
		/*页面尚未加载成功时还没有供应商企业，同页面请求一样不传sellerEnterpriseID（RequestParams不放null值）*/
		String sellerEnterpriseID = mEnterpriseModel != null ? mEnterpriseModel.getSellerEnterpriseID() : null;
		RequestParams params = new RequestParams();
		params.put("userID", userInfo.getUser_fid());
		params.put("loginToken", userInfo.getUser_token());
		params.put("sellerEnterpriseID", sellerEnterpriseID);
		// Only the selected date is sent, always as list entry 0.
		params.put("checksheetList[0].date", mSelectedDate);
		List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
		/*图片添加*/
		if (list != null) {
			// Only local paths are collected, so image indexes run from 0 without gaps even when
			// server pictures come between them; for [server, local A, local B] A goes out as
			// image[0] and B as image[1].
			List<String> tempList = new ArrayList<String>();
			for (int i = 0; i < list.size(); i++) {
				String attachmentID = list.get(i).getAttachmentID();
				String fileUrl = list.get(i).getFileUrl();
				if ("local".equals(attachmentID)) {
					tempList.add(fileUrl);
				}
			}
			
			for (int i = 0; i < tempList.size(); i++) {
				String fileUrl = tempList.get(i);
				File file = new File(fileUrl);
				try {
					params.put("checksheetList[0].image["+i+"]", file);
					params.put("checksheetList[0].imageFileName["+i+"]", file.getName());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		String url = "https://b2b.example/appinterface/checksheet/submitChecksheet";
		XHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				try {
					// A dialog is shown only on a live activity, because showing one for a
					// finishing activity can throw; any exception from show is swallowed.
					if (!progressDialogBar.isShowing() && !isFinishing()) {
						progressDialogBar.show();
					}
				} catch (Exception e) {
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if (progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.dismiss();
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String str = new String(responseBody);
				try {
					JSONObject object = new JSONObject(str);
					if (HttpServiceUtils.deelOnSuccess(UploadStatementActivity.this, object)) {
						ToastUtil.show("上传对账单成功");
						//提交成功后本地删除图片
						List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								String fileUrl = list.get(i).getFileUrl();
								File file = new File(fileUrl);
								if (file.exists()) {
									file.delete();
								}
							}
						}
						// The reload clears and rebuilds both collections from the server
						// response.
						checksheetRequest();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				// Failures are only logged; the picture list stays as it was, so the user can
				// submit again.
				Log.e("submitCheckSheet", "onFailure================="+statusCode);
				Log.e("submitCheckSheet", "onFailure================="+headers);
				Log.e("submitCheckSheet", "onFailure================="+responseBody);
				Log.e("submitCheckSheet", "onFailure================="+error);
			}
		});
	}
	
	/**
	 * 删除图片
	 */
	private void deletePic(int position){
		/*从缓存中获取，提交是传递的是从网络下载或缓存取图片*/
		List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
		// The position comes from the sheet grid cell, so it indexes the selected date's list.
		if (list != null) {
			String attachmentID = list.get(position).getAttachmentID();
			// A local picture is removed from the list at once; a server picture stays listed
			// until the server confirms and the reload rebuilds the map.
			if ("local".equals(attachmentID)) {//本地图片直接从列表移除，否则请求服务器删除
				list.remove(position);
				mChecksheetPicMap.put(mSelectedDate, list);
				mSheetAdapter.notifyDataSetChanged();
			}else{
				deletePicRequest(attachmentID);
			}
		}
	}

	/**
	 * 删除文件请求
	 * @param attachmentID
	 */
	private void deletePicRequest(String attachmentID){
		RequestParams params = new RequestParams();
		// The ID must parse as an int, which holds for server pictures since local entries never
		// reach this method.
		params.put("attachmentID", Integer.valueOf(attachmentID));
		String url = "https://b2b.example/appinterface/common/disableFile";
		XHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String str = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(str);
					if (HttpServiceUtils.deelOnSuccess(UploadStatementActivity.this, jsonObject)) {
						// The reload clears the whole map, so local pictures not yet submitted
						// drop out of the grids as well.
						checksheetRequest();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode,Header[] headers, byte[] responseBody,Throwable error) {
				// Failures are only logged and the picture stays listed.
				Log.e("deleteFileRequest", "onFailure================="+statusCode);
				Log.e("deleteFileRequest", "onFailure================="+headers);
				Log.e("deleteFileRequest", "onFailure================="+responseBody);
				Log.e("deleteFileRequest", "onFailure================="+error);
			}
		});
	}
	
	/**
	 * 日期GridView适配器
	 */
	private class DateGridViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One cell per date entry from the last response.
			return mChecksheetList.size();
		}

		@Override
		public Object getItem(int position) {
			// Cells read mChecksheetList by position, so no item object or id is provided.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_statement_date, null);
			}
			LinearLayout dateItem = ViewHolder.get(convertView, R.id.upload_statement_item);
			ImageView tickImg = ViewHolder.get(convertView, R.id.item_statement_date_tick);
			TextView dateTv = ViewHolder.get(convertView, R.id.item_statement_date);
			// The selected cell is found by index only, so mSelectedDateIndex must be updated
			// together with mSelectedDate.
			if (position == mSelectedDateIndex) {//选中日期GridView的背景颜色变为灰色
				dateItem.setBackgroundColor(getResources().getColor(R.color.gray_selected_bg));
			} else {
				dateItem.setBackgroundColor(getResources().getColor(R.color.white));
			}
			String displayDate = mChecksheetList.get(position).getDisplayDate();//显示在日期GridView上展示的日期
			boolean hasPicFlag = mChecksheetList.get(position).isHasPicFlag();//是否有图片
			/**当有图片时，显示红色的打钩*/
			if (hasPicFlag) {
				tickImg.setImageResource(R.drawable.icon_tick_red);
			}else{
				tickImg.setImageResource(R.drawable.icon_tick_gray);
			}
			dateTv.setText(displayDate);
			return convertView;
		}
	}
	
	/**
	 * 对账单图片GridView适配器
	 */
	private class SheetAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
			// One extra cell at the end is the add tile; for three pictures the count is 4 and
			// position 3 is the add tile, and with no list the grid is empty.
			return list != null ? (list.size()+1):0;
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
			LinearLayout defaultLayout = ViewHolder.get(convertView, R.id.upload_check_sheet_default);
			ImageView image = ViewHolder.get(convertView, R.id.upload_check_sheet_image);
			ImageView delete = ViewHolder.get(convertView, R.id.upload_check_sheet_delete);
			/*滑动位置大于或等于图片集合时，显示默认图片，用于添加照片*/
			List<ChecksheetPicModel> picList = mChecksheetPicMap.get(mSelectedDate);
			// picList is not null here because getCount returns 0 when there is no list, so
			// getView is not called.
			if (position>=picList.size()) {
				defaultLayout.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
			}else{
				String attachmentID = picList.get(position).getAttachmentID();
				String fileUrl = picList.get(position).getFileUrl();
				// Server pictures are loaded by URL through Picasso at 100 by 100, and local ones
				// are decoded from their file on each bind.
				if (!"local".equals(attachmentID)) {
					Picasso.with(UploadStatementActivity.this).load(fileUrl).resize(100, 100).into(image);
					defaultLayout.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);
				}else{
					Uri uri = Uri.fromFile(new File(fileUrl));
					Bitmap bitmap = ImageFactory.getBitmapFormUri(UploadStatementActivity.this, uri, false);
					image.setImageBitmap(bitmap);
					defaultLayout.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);
				}
			}
			/*删除该偏移位置的照片*/
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(UploadStatementActivity.this);
					alertDialog.setTitle("确定删除图片？");
					alertDialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletePic(position);
						}
					});
					alertDialog.setNegativeButton("取消", null);
					AlertDialog builder = alertDialog.create();
					builder.show();
				}
			});
			return convertView;
		}
	}
	
	/**
	 * 拍照、相册及选择企业后的回传数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The branch is chosen by the result code the returned screen set, not by the request
		// code: the two picture codes come from IntentControl and 2002 marks an enterprise
		// selection.
		switch (resultCode) {
		case IntentControl.INTENT_IMAGE_CAPTURE:
			/*初始化拍照照片集合*/
			initCaptureImgList();
			/*获取拍照返回图片路径*/
			String tempImgUrl = data.getStringExtra("photoUrl");
			/*异步转型，压缩保存图片*/
			ImageCaptureTask imageCaptureTask = new ImageCaptureTask(tempImgUrl);
			// Decoding and writing run off the UI thread; the task adds the new entry and
			// refreshes the sheet grid when it finishes.
			imageCaptureTask.execute();
			
			break;
		case IntentControl.INTENT_ACTION_PICK:
			/*初始化拍照照片集合*/
			initCaptureImgList();
			/*获取相册返回的图片路径*/
			ArrayList<String> imageList = data.getStringArrayListExtra("imageList");
			/*异步转型，压缩保存图片*/
			ImagePickTask imagePickTask = new ImagePickTask(imageList);
			imagePickTask.execute();
			break;
		case 2002://选择企业回调
			// With isFirst set again, the reload for the new enterprise selects the first date of
			// its list.
			mEnterpriseModel = (EnterpriseModel) data.getExtras().getSerializable("enterprise");
			isFirst = true;
			checksheetRequest();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化拍照照片集合
	 */
	private void initCaptureImgList(){
		// The list is rebuilt from the selected date's local entries on each picture result, so it
		// matches the date the new pictures join.
		mCaptureImgList.clear();
		List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				String attachmentID = list.get(i).getAttachmentID();
				String fileUrl = list.get(i).getFileUrl();
				if ("local".equals(attachmentID)) {
					mCaptureImgList.add(fileUrl);
				}
			}
		}
	}
	
	/**
	 * 拍照异步加载
	 */
	private class ImageCaptureTask extends AsyncTask<Void, Void, Void>{
		private String tempImgUrl;
		
		public ImageCaptureTask(String tempImgUrl){
			this.tempImgUrl = tempImgUrl;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is created per task and stored in the shared field, so the field always
			// refers to the latest dialog.
			progressDialogBar = ProgressDialogBar.createDialog(UploadStatementActivity.this);
			try {
				if (!progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.show();
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground has changed the map, so the grid picks up
			// the new entry.
			mSheetAdapter.notifyDataSetChanged();
			try {
				progressDialogBar.dismiss();
			} catch (Exception e) {
			}
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The counter is shared with ImagePickTask; taking the value first fixes this photo's
			// file name.
			int index = mSavedImageCount++;
			File file = new File(tempImgUrl);
			Uri uri = Uri.fromFile(file);
			Bitmap bitmap = ImageFactory.getBitmapFormUri(UploadStatementActivity.this, uri, false);
			// For example, with date index 2 and counter value 5 the photo is saved as
			// cache_image_capture2_5.jpg under IMAGE_PATH.
			String filePath = IMAGE_PATH+"cache_image_capture"+mSelectedDateIndex+"_"+index+".jpg";
			// The file is written only when the photo could be decoded.
			if (bitmap != null) {
				ToolsUtils.writeFile(filePath,ImageFactory.bitmapToBytes(bitmap));
			}
			List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
			// If the selected date has no list yet, a new one holding only this photo is stored
			// under the date.
			if (list != null) {
				/*添加对象*/
				ChecksheetPicModel checksheetPicModel = new ChecksheetPicModel();
				checksheetPicModel.setAttachmentID("local");
				checksheetPicModel.setFileUrl(filePath);
				list.add(checksheetPicModel);
				mChecksheetPicMap.put(mSelectedDate, list);
			}else{
				List<ChecksheetPicModel> list2 = new ArrayList<ChecksheetPicModel>();
				/*添加对象*/
				ChecksheetPicModel checksheetPicModel = new ChecksheetPicModel();
				checksheetPicModel.setAttachmentID("local");
				checksheetPicModel.setFileUrl(filePath);
				list2.add(checksheetPicModel);
				mChecksheetPicMap.put(mSelectedDate, list2);
			}
			return null;
		}
		
	}
	
	/**
	 * 相册异步加载
	 */
	private class ImagePickTask extends AsyncTask<Void, Void, Void>{
		private ArrayList<String> imageList;
		public ImagePickTask(ArrayList<String> imageList){
			this.imageList = imageList;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogBar = ProgressDialogBar.createDialog(UploadStatementActivity.this);
			try {
				if (!progressDialogBar.isShowing() && !isFinishing()) {
					progressDialogBar.show();
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mSheetAdapter.notifyDataSetChanged();
			try {
				progressDialogBar.dismiss();
			} catch (Exception e) {
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Both branches save each picked image the same way; they differ only in adding to the
			// existing list or to a new one stored under the date.
			List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
			if (list != null) {
				for (int i = 0; i < imageList.size(); i++) {
					String filePath = imageList.get(i);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					Bitmap bitmap = ImageFactory.getBitmapFormUri(UploadStatementActivity.this, uri, false);
					/*压缩图另存到本页的图片目录，相册原图不动*/
					filePath = IMAGE_PATH+"cache_image_pick"+mSelectedDateIndex+"_"+(mSavedImageCount++)+".jpg";
					ToolsUtils.writeFile(filePath,ImageFactory.bitmapToBytes(bitmap));
					/*添加对象*/
					ChecksheetPicModel checksheetPicModel = new ChecksheetPicModel();
					checksheetPicModel.setAttachmentID("local");
					checksheetPicModel.setFileUrl(filePath);
					list.add(checksheetPicModel);
				}
				mChecksheetPicMap.put(mSelectedDate, list);
			}else{
				List<ChecksheetPicModel> list2 = new ArrayList<ChecksheetPicModel>();
				for (int i = 0; i < imageList.size(); i++) {
					String filePath = imageList.get(i);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					Bitmap bitmap = ImageFactory.getBitmapFormUri(UploadStatementActivity.this, uri, false);
					/*压缩图另存到本页的图片目录，相册原图不动*/
					filePath = IMAGE_PATH+"cache_image_pick"+mSelectedDateIndex+"_"+(mSavedImageCount++)+".jpg";
					ToolsUtils.writeFile(filePath,ImageFactory.bitmapToBytes(bitmap));
					/*添加对象*/
					ChecksheetPicModel checksheetPicModel = new ChecksheetPicModel();
					checksheetPicModel.setAttachmentID("local");
					checksheetPicModel.setFileUrl(filePath);
					list2.add(checksheetPicModel);
				}
				// Only now is the new list stored, so a date without a list gains one holding all
				// picked images.
				mChecksheetPicMap.put(mSelectedDate, list2);
			}
			return null;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.upload_statement_enterprise:
			// The result arrives in onActivityResult under result code 2002.
			startActivityForResult(new Intent(this,SelectEnterpriseActivity.class), 1001);
			break;
		case R.id.btn_submit_check_sheet:
			submitChecksheetRequest();
			break;
		case R.id.upload_sheet_guide_view:
			// Each tap moves to the next guide image, and showGuideView hides the guide after the
			// last.
			mGuideIndex++;
			showGuideView();
			break;
		case R.id.upload_sheet_service:
			UserInfo user = PreferencesUtils.getUserInfo(this);
			// Both the group ID and the service ID are required; the service name is passed for
			// two constructor arguments.
			if (!StringUtils.isEmpty(user.getService_group_id()) && !StringUtils.isEmpty(user.getService_service_id())) {
				new MCUtils().startService(this, new CustomerService(user.getService_group_id(), user.getService_service_id(),user.getService_service_name(),user.getService_service_name()));
			}else{
				ToastUtil.show("暂无客服信息");
			}
			break;
		case R.id.upload_sheet_phone:
			String phone = PreferencesUtils.getUserInfo(this).getService_phone();
			if (!StringUtils.isEmpty(phone)) {
				// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
			}else{
				ToastUtil.show("暂无联系电话");
			}
			break;
		}
	}
	
	/**
	 * GridView点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.upload_statement_date:
			// Index and date change together, then the header text and both grids are refreshed,
			// since the sheet grid is keyed by the date and the highlight by the index.
			mSelectedDateIndex = position;
			mSelectedDate = mChecksheetList.get(position).getDate();
			mSheetDate.setText(mSelectedDate+"对账单");
			mSheetAdapter.notifyDataSetChanged();
			mDateGridViewAdapter.notifyDataSetChanged();
			break;
		case R.id.upload_statement_sheet:
			List<ChecksheetPicModel> list = mChecksheetPicMap.get(mSelectedDate);
			if (list != null) {
				Intent intent = new Intent();
				// A picture cell opens the pager with every URL and attachment ID of the date,
				// starting at the tapped one; the add tile, at position equal to the list size,
				// opens the picture source picker.
				if (position < list.size()) {
					ArrayList<String> imgUrlList = new ArrayList<String>();
					ArrayList<String> idList = new ArrayList<String>();
					for (int i = 0; i < list.size(); i++) {
						String fileUrl = list.get(i).getFileUrl();
						String attachmentID = list.get(i).getAttachmentID();
						imgUrlList.add(fileUrl);
						idList.add(attachmentID);
					}
					intent.setClass(this, ImagePagerActivity.class);
					intent.putStringArrayListExtra("image_urls", imgUrlList);
					intent.putExtra("image_index", position);
					intent.putStringArrayListExtra("image_attachmentid", idList);
					startActivity(intent);
				} else {
					/**
					 *相机和相册对话框
					 *结果码1001(拍照回调),1002（相册回调）
					 */
					intent.setClass(this, SelectPicPopupWindow.class);
					startActivityForResult(intent, 1002);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 显示上传对账单引导页
	 */
	public void showGuideView(){
		// Written on every call so the guide is not shown again on later launches.
		PreferencesUtils.putBoolean(this, "sheet_guide_show",true);
		// Past the last image the guide view is hidden.
		if (mGuideIndex < mGuideImages.length) {
			mGuideView.setBackgroundResource(mGuideImages[mGuideIndex]);
			mGuideView.setVisibility(View.VISIBLE);
		}else{
			mGuideView.setVisibility(View.GONE);
		}
	}
}
