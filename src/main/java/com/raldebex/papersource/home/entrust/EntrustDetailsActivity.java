/*
 * Shows one entrust record whose ID arrives as the "entrustID" intent extra. onCreate binds the
 * views and then, for a logged-in user, posts the login token and ID to the detail endpoint. The
 * success callback fills the fields and builds a tappable thumbnail strip from picList. It also
 * wires the service phone and customer service buttons, which prefer the stored user's details
 * when logged in and fall back to values from the response. For voice entrusts, Task fetches the
 * voice file into the image save directory unless a non-empty copy exists, and reports loading,
 * success or failure to mHandler, which swaps the status text and the play button. The play button
 * toggles a MediaPlayer that is built for each play and released on stop, completion, error or
 * destroy.
 */
package com.raldebex.papersource.home.entrust;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loveplusplus.demo.image.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldebex.papersource.BaseActivity;
import com.raldebex.papersource.R;
import com.raldebex.papersource.db.CustomerService;
import com.raldebex.papersource.models.UserInfo;
import com.raldebex.papersource.utils.HttpServiceUtils;
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.utils.file.FileManager;
import com.raldebex.papersource.widgets.ProgressDialogBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class EntrustDetailsActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Shown in the request's onStart and dismissed in onFinish.
	 */
	protected Dialog progressDialogBar;
	private TextView mEntrustIDTV,mTextEntrustContent,mType,mLinkman,mTelephone,mApproveContent;
	/**
	 * Read once in onCreate and sent with the detail request.
	 */
	private String mEntrustID;
	private View mLine;
	private LinearLayout	mImageViewLayout,mTextEntrustLayout,mVoiceEntrustLayout;
	private HorizontalScrollView mScrollView;
	/**
	 * Directory prefix for downloaded voice files; Task appends the file name to it with no
	 * separator added.
	 */
	private String FileName=FileManager.getSaveImagePath();
	private TextView 	mVoiceEntrustDesc, mVoiceEntrustOperate;
	/**
	 * Written by Task on its background thread before any download and read by playRecording;
	 * stays empty until a voice task runs.
	 */
	private String	 mVoicePath = "";
	/**
	 * Non-null only between playRecording and the next release, so null means nothing to stop.
	 */
	private MediaPlayer mPlayer = null;
	/**
	 * Mirrors the button label: true while it reads "停止播放".
	 */
	private boolean IsPlaying = false;
	
	/**
	 * Filled in step with idList, one blank ID per image URL, so index i in both lists matches the
	 * i-th thumbnail handed to ImagePagerActivity.
	 */
	private ArrayList<String> imgUrlList = new ArrayList<String>();
	private ArrayList<String> idList = new ArrayList<String>();
	private TextView mServicePhone,mCustomerService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_details);
		mEntrustID = getIntent().getStringExtra("entrustID");
		initTitle();
		initView();
		getEntrustDetail();
	}

	private void initTitle(){
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView)findViewById(R.id.titlebar_title)).setText("委托记录");
	}
	private void initView() {
		progressDialogBar = ProgressDialogBar.createDialog(this);
		mEntrustIDTV = (TextView) findViewById(R.id.entrust_details_entrustID);
		mTextEntrustContent = (TextView) findViewById(R.id.entrust_details_textEntrustContent);
		mType = (TextView) findViewById(R.id.entrust_details_type);
		mLinkman = (TextView) findViewById(R.id.entrust_details_linkman);
		mTelephone = (TextView) findViewById(R.id.entrust_details_telephone);
		mApproveContent = (TextView) findViewById(R.id.entrust_details_approveContent);
		mLine = findViewById(R.id.entrust_details_line);
		mScrollView = (HorizontalScrollView) findViewById(R.id.entrust_details_image_horizontal_scrollview);
		mImageViewLayout = (LinearLayout) findViewById(R.id.entrust_details_image_layout);
		mTextEntrustLayout = (LinearLayout) findViewById(R.id.entrust_details_textEntrustContent_layout);
		mVoiceEntrustLayout = (LinearLayout) findViewById(R.id.entrust_details_voiceEntrustContent_layout);
		mVoiceEntrustDesc = (TextView) findViewById(R.id.entrust_details_voiceEntrustContent_desc);
		mVoiceEntrustOperate = (TextView) findViewById(R.id.entrust_details_voiceEntrustContent_operate);
		mVoiceEntrustOperate.setOnClickListener(this);
		
		mServicePhone = (TextView) findViewById(R.id.entrust_details_service_phone);
		mCustomerService = (TextView) findViewById(R.id.entrust_details_customer_service);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
			
		case R.id.entrust_details_voiceEntrustContent_operate:
			// The flag, not mPlayer, picks the branch; the completion listener resets it so the
			// next tap starts a fresh playback.
			if(!IsPlaying){
				playRecording();
				if (mPlayer != null) { // 放不出来时播放器已释放，仍是“开始播放”
					IsPlaying = true;
					mVoiceEntrustOperate.setText("停止播放");
				}
			}else{
				// Release drops the player entirely, so the next start builds a new one rather
				// than resuming.
				stopPlayRecording();
				IsPlaying = false;
				mVoiceEntrustOperate.setText("开始播放");
			}
			
			break;
		}
	}

	/**
	 * prepare() is synchronous, so the file at mVoicePath is read on the UI thread before start();
	 * on IOException the player is released and mPlayer left null, which onClick checks.
	 */
	private 	void playRecording(){
		mPlayer = new MediaPlayer();
		// Without this the label would stay "停止播放" and IsPlaying true after the audio ends, so the
		// next tap would only stop.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayRecording();
				IsPlaying =  false;
				mVoiceEntrustOperate.setText("开始播放");
			}
		});

			try {
				mPlayer.setDataSource(mVoicePath);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
				stopPlayRecording();
			}
	
	}
	
	private void stopPlayRecording(){
		// Null-safe, and nulling after release makes repeated calls harmless, e.g. completion
		// followed by onDestroy.
		if(mPlayer != null){
		mPlayer.release();
		mPlayer = null;
		}
	}

	
	 /**
	  * Message codes sent to mHandler by Task.
	  */
	 private final static int  STATE_LOADING = 0;   
	    private final static int STATE_SUCCESS = 1;   
	    private final static int STATE_FAILURE = 2;   
	 /**
	  * Created during construction on the main thread, so it is bound to the main looper and its
	  * view changes run on the UI thread.
	  */
	 private Handler mHandler = new Handler(){   
	        @Override  
	        public void handleMessage(Message msg) {  
	            super.handleMessage(msg);  
	            switch (msg.what) {  
	            case STATE_LOADING:
	            	// The play button stays hidden until the file exists, so it cannot be tapped
	            	// mid-download.
	            	mVoiceEntrustOperate.setVisibility(View.GONE);
	            	mVoiceEntrustDesc.setVisibility(View.VISIBLE);
	            	mVoiceEntrustDesc.setText("加载中，请稍等...");
	                break;  
	            case STATE_SUCCESS:
	            	mVoiceEntrustDesc.setVisibility(View.GONE);
	            	mVoiceEntrustOperate.setVisibility(View.VISIBLE);
	            	break;
	            case STATE_FAILURE:
	            	mVoiceEntrustOperate.setVisibility(View.GONE);
	            	mVoiceEntrustDesc.setVisibility(View.VISIBLE);
	            	mVoiceEntrustDesc.setText("加载失败");
	            	break;
	            default:  
	                break;  
	            }
	        }  
	    };

	    
	    
	/**
	 * Takes the voice URL and returns "exits", "success" or "faile"; onPostExecute maps these to
	 * mHandler states.
	 */
	class Task extends AsyncTask<String, String, String> {

		protected String doInBackground(String... params) {
			String autoPath = params[0];
			// The name is everything after the last "/", e.g. ".../voice/v1.amr" gives "v1.amr";
			// with no "/" lastIndexOf gives -1, so the whole string is used.
			String file_name = autoPath.substring(autoPath.lastIndexOf("/")+1);
			// Set before the existence check so playRecording finds the same path for a reused
			// copy and a fresh download.
			mVoicePath = FileName+file_name;
			File file = new File(mVoicePath);
			String result = "";
			// A non-empty local copy is reused with no request; a zero-length file counts as
			// missing and is downloaded again.
			if(file.exists() && file.length()>0){
				result = "exits";
			}else{
				// downFile returns 0 on success and -1 on any failure.
				int downResult = downFile(autoPath,FileName+file_name);
				if(downResult==0){
					result = "success";
				}else{
					result = "faile";
				}
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread after doInBackground.
		 */
		protected void onPostExecute(String result) {
			if(StringUtils.isEmpty(result)){
				mHandler.sendEmptyMessage(STATE_FAILURE);
				ToastUtil.show("连接出错");
				
			}else{
				try {
					// A fresh download and a reused copy both enable playback.
					if (result.equals("success") || result.equals("exits")) {
						mHandler.sendEmptyMessage(STATE_SUCCESS);
						
					} else {
						mHandler.sendEmptyMessage(STATE_FAILURE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(STATE_FAILURE);
					ToastUtil.show("数据出错");
				}
			}
		}

		
		/**
		 * Runs on the UI thread before doInBackground, so the loading text appears before the
		 * request starts.
		 */
		protected void onPreExecute() {
			mHandler.sendEmptyMessage(STATE_LOADING);
		}

		protected void onCancelled() {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(mPlayer!=null){
				mPlayer.release();
				mPlayer=null;
			}
		} catch (Exception e) {
		}
		
	}


	
	/**
	 * Sends nothing when the stored user is not logged in, leaving the layout defaults on screen.
	 */
	private void getEntrustDetail(){
		UserInfo user = PreferencesUtils.getUserInfo(this);
		if (user.isIs_login()) {
			RequestParams params = new RequestParams();
			params.put("loginToken", user.getUser_token());
			params.put("entrustID", mEntrustID);
		    LogUtil.i("http_server", "https://b2b.shop.example/appinterface/entrust/getEntrustDetail : entrustID=" + mEntrustID);
			// loopj delivers these callbacks on the thread that created the handler, here the UI
			// thread, which is why they can touch views directly.
			XHttpClient.post("https://b2b.shop.example/appinterface/entrust/getEntrustDetail", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onStart() {
					super.onStart();
					// Showing a dialog on a finishing activity can throw, so both checks guard it
					// and any exception is ignored.
					try { if (!progressDialogBar.isShowing() && !isFinishing()){progressDialogBar.show();} } catch (Exception e) {}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish follows both success and failure, so the dialog always closes once
					// the request ends.
					if (progressDialogBar.isShowing()){progressDialogBar.dismiss();}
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
							JSONObject obj = new JSONObject(data);
							// Nothing is filled in when HttpServiceUtils.deelOnSuccess returns
							// false.
							if ( HttpServiceUtils.deelOnSuccess(EntrustDetailsActivity.this,obj)) {
								
								// A missing "data" object throws JSONException and shows "数据出错";
								// the optString reads below return "" for missing keys.
								JSONObject _data = obj.getJSONObject("data");
								mEntrustIDTV.setText(_data.optString("entrustID"));
								// Any entrustType other than these two values leaves both layouts
								// at their XML visibility and mType unchanged.
								if(_data.optString("entrustType").equals( "TEXT_ENTRUST") ){
									mVoiceEntrustLayout.setVisibility(View.GONE);
									mTextEntrustLayout.setVisibility(View.VISIBLE);
									mType.setText("文字委托");
									mTextEntrustContent.setText(_data.optString("textEntrustContent"));
								}
								if(_data.optString("entrustType").equals( "VOICE_ENTRUST") ){
									mTextEntrustLayout.setVisibility(View.GONE);
									mVoiceEntrustLayout.setVisibility(View.VISIBLE);
									mType.setText("语音委托");
									String voiceUrl = _data.optString("voiceUrl");

									// With no URL no Task runs, so the status text and play button
									// keep their layout defaults.
									if(StringUtils.isEmpty(voiceUrl)){
										ToastUtil.show("无语音文件，请联系客服");
									}else{
										Task task = new Task();
										task.execute(voiceUrl);
									}
								}
								
								mLinkman.setText(_data.optString("linkman"));
								mTelephone.setText(_data.optString("telephone"));
								mApproveContent.setText(_data.optString("approveDate")+"  "+_data.optString("approveContent"));
								
								JSONArray picList = _data.optJSONArray("picList");
								LayoutInflater inflaterDl = LayoutInflater.from(EntrustDetailsActivity.this);
								// Clears thumbnails from any earlier fill so views are not
								// duplicated.
								mImageViewLayout.removeAllViews();
								if(picList!=null && picList.length()>0){
									mLine.setVisibility(View.VISIBLE);
									mScrollView.setVisibility(View.VISIBLE);
									for(int i=0;i<picList.length();i++){
										// Inflating with a null parent drops the root's layout_
										// attributes; the class-level InflateParams suppression
										// covers this.
										RelativeLayout item_layout = (RelativeLayout) inflaterDl.inflate(R.layout.layout_image_upload,null);
										ImageView image = (ImageView) item_layout.findViewById(R.id.layout_image_upload_image);
										ImageView delete = (ImageView) item_layout.findViewById(R.id.layout_image_upload_delete);
										// The upload item layout is reused for display only, so
										// its delete icon is hidden.
										delete.setVisibility(View.GONE);
										String imgUri = picList.optString(i);
										ImageLoader.getInstance().displayImage(imgUri, image);
										imgUrlList.add(imgUri);
										idList.add("");
										Log.e("", "");
										// The loop index is copied into a final local for the
										// listener, e.g. tapping the third thumbnail opens the
										// pager at image_index 2.
										final int index = i;
										image.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent();
												intent.setClass(EntrustDetailsActivity.this, ImagePagerActivity.class);
												intent.putStringArrayListExtra("image_urls", imgUrlList);
												intent.putExtra("image_index", index);
												intent.putStringArrayListExtra("image_attachmentid", idList);
												EntrustDetailsActivity.this.startActivity(intent);
											}
										});
										mImageViewLayout.addView(item_layout);
									}
								}else{
									mLine.setVisibility(View.GONE);
									mScrollView.setVisibility(View.GONE);
								}
								// Captured at response time for the click handler below.
								final String tel = _data.optString("serviceTelephone");
								mServicePhone.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The user is re-read at tap time. Logged in, the stored
										// service phone is used; otherwise the response's
										// serviceTelephone is used. ACTION_CALL dials at once and
										// needs the CALL_PHONE permission.
										UserInfo user = PreferencesUtils.getUserInfo(EntrustDetailsActivity.this);
										if(user.isIs_login()){
											if(!StringUtils.isEmpty(user.getService_phone())){
												Intent intent = new Intent(Intent.ACTION_CALL);
												Uri data = Uri.parse("tel:" + user.getService_phone());
												intent.setData(data);
												startActivity(intent);}else{
											ToastUtil.show("暂无联系电话");
										}
										}else{
										if (!StringUtils.isEmpty(tel)) {
											Intent intent = new Intent(Intent.ACTION_CALL);
											Uri data = Uri.parse("tel:" + tel);
											intent.setData(data);
											startActivity(intent);
										} else {
											ToastUtil.show("暂无联系电话");
										}
									}
								}
								});
								
								// Captured at response time for the click handler below.
								final String 	group_id = _data.optString("groupID");
								final String	service_id = _data.optString("serviceID");
								final String	service_name = _data.optString("serviceName");
								mCustomerService.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										UserInfo user = PreferencesUtils.getUserInfo(EntrustDetailsActivity.this);
										
										if(user.isIs_login()){
											// Both group ID and service ID must be non-empty; the
											// service name is passed as both of the last two
											// constructor arguments.
											if (!StringUtils.isEmpty(user.getService_group_id()) && !StringUtils.isEmpty(user.getService_service_id())) {
												CustomerService cs =
														new CustomerService(user.getService_group_id(), user.getService_service_id(),
																user.getService_service_name(),user.getService_service_name());
												MCUtils mc =  new MCUtils();
												mc.startService(EntrustDetailsActivity.this, cs);
											}else{
												ToastUtil.show("暂无客服信息");
											}
										}else{
										
										if(!StringUtils.isEmpty(group_id)&& !StringUtils.isEmpty(service_id)){
											CustomerService cs = 
													new CustomerService(group_id, service_id, service_name,service_name);
											MCUtils mc =  new MCUtils();
											mc.startService(EntrustDetailsActivity.this, cs);
										}else{
											ToastUtil.show("暂无客服信息");
										}
									}
								}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.show("数据出错");
						}
					} catch (Exception e) {
						ToastUtil.show("数据出错");
					}
				}
			});
			
		}
	}

	
	/**
	 * Returns 0 when write2SDFromInput hands back a file, and -1 when it returns null or any step
	 * throws; runs on Task's background thread.
	 */
	public int downFile(String url, String localPath) {
		InputStream input = null;
		try {
			input = getInputStreamFromUrl(url);
			File resultFile = write2SDFromInput(localPath, input);
			if (resultFile == null) {
				return -1;
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally{
			try {
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@SuppressWarnings("unused")
	public InputStream getInputStreamFromUrl(String url)
			throws MalformedURLException, IOException {
		// Opens a GET connection; getInputStream throws IOException on an HTTP error status, which
		// downFile turns into -1.
		URL imageUrl = new URL(url);
		HttpURLConnection urlConn = (HttpURLConnection) imageUrl
				.openConnection();
		return urlConn.getInputStream();
	}
	
	//写入到本地
	@SuppressWarnings("unused")
	public File write2SDFromInput(String path, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			file = new File(path);
			// A createNewFile failure is only logged; FileOutputStream then throws if it still
			// cannot open the file, landing in the catch below.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int temp = 0;
			// read returns -1 at end of stream, and only the bytes actually read are written, e.g.
			// 2500 bytes go out as 1024, 1024 and 452.
			while ((temp = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// a file cut off midway is no download, nor a copy to find again
			file.delete();
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// downFile treats null as failure.
		return file;
	}
}
