/*
 * Records a spoken request of up to MAX_LENGTH seconds, lets the user replay it, attach up to five
 * images and send it with a name and phone number to a server. Recording and playback share one
 * temp file, FileName. A once-per-second Runnable counts mVoiceLength up while recording and
 * mPlayVoiceLength while playing, and drives the countdown text and the circular progress bar; a
 * 100 ms timer turns microphone level into a volume frame. Picked or captured images come back
 * through onActivityResult into two AsyncTasks, which rescale them into a cache folder and publish
 * each path on the main thread into mImageList and idList; the grid adapter and the image pager
 * read those lists. On start, a page request fills in the name, phone and support contacts, and
 * submit checks the fields and the file before uploading everything.
 */
package com.raldebex.papersource.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.raldebex.papersource.utils.LogUtil;
import com.raldebex.papersource.utils.MCUtils;
import com.raldebex.papersource.utils.PreferencesUtils;
import com.raldebex.papersource.utils.StringUtils;
import com.raldebex.papersource.utils.ToastUtil;
import com.raldebex.papersource.utils.ToolsUtils;
import com.raldebex.papersource.utils.XHttpClient;
import com.raldebex.papersource.utils.file.FileHelper;
import com.raldebex.papersource.utils.file.FileManager;
import com.raldebex.papersource.widgets.CircleProgressBar;
import com.raldebex.papersource.widgets.ProgressDialogBar;
import com.raldebex.papersource.widgets.SelectPicPopupWindow;
import com.raldebex.papersource.widgets.ViewHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 语音委托页面
 */
public class VoiceEntrustActivity extends BaseActivity implements OnClickListener, OnItemClickListener {

	private LinearLayout mGuideView; // 语音委托引导页
	private ImageView mRecordingStart; // 开始录音
	private ImageView mRecordingStop; // 停止录音
	private ImageView mRecordingPlay; // 播放录音
	private ImageView mRecordingVolume; // 录音音量
	private TextView mResetRecording; // 重新录音
	private TextView mRecordingTime; // 录音时间
	private TextView mRecordingHint; // 录音提示
	private LinearLayout mOperaLayout;

	private CircleProgressBar mProgressBar; // 录音播放进度
	private EditText mName; // 姓名
	private EditText mPhone; // 联系方式
	private TextView mSubmit; // 提交委托
	private TextView mServicePhone; // 客服电话
	private TextView mCustomerService; // 客服
	private GridView mImgGridView;

	private ImgAdapter mImgAdapter;

	/**
	 * Ten volume frames; updateMicStatus picks index 0 to 9 from the measured level.
	 */
	private int[] mVolumeImage = new int[] { R.drawable.record_animate01_icon, R.drawable.record_animate02_icon,
			R.drawable.record_animate03_icon, R.drawable.record_animate04_icon, R.drawable.record_animate05_icon,
			R.drawable.record_animate06_icon, R.drawable.record_animate07_icon, R.drawable.record_animate08_icon,
			R.drawable.record_animate09_icon, R.drawable.record_animate10_icon };

	private Runnable mRecordingRunnable; // 录音定时
	private Runnable mPlayRunnable; // 播放定时

	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;

	/**
	 * One temp recording path, shared by the recorder, the player, submit, reset and onDestroy;
	 * each new recording starts from an empty file here.
	 */
	private String FileName = FileManager.getSaveImagePath() + "temp.mp3";
	/**
	 * Tells the stop button and the release handler which activity to end: playback when true,
	 * recording when false.
	 */
	private boolean IsPlaying = false; // 是否播放
	/**
	 * Set only by a long press, so the touch listener ends a recording on the ACTION_UP of that
	 * hold and ignores every other touch.
	 */
	private boolean isLongClick = false;
	private Handler mRecordingHandle = new Handler();
	private Handler mPlayHandle = new Handler();
	/**
	 * Whole seconds recorded, counted by the recording timer; playback also uses it as the number
	 * of seconds to play.
	 */
	private int mVoiceLength = 0;
	private int mPlayVoiceLength = 0;

	private static final String IMAGE_PATH = BaseApplication.APP_PATH + "image_chche/";

	/**
	 * Kept only so its size gives each captured photo a new cache file index; deleting an image
	 * from the grid does not shrink it.
	 */
	private List<String> mCaptureImgList = new ArrayList<String>();
	/**
	 * Cached image paths in grid order; idList runs parallel at the same indices, holding "local"
	 * for each entry, and both lists go to the image pager.
	 */
	private ArrayList<String> mImageList = new ArrayList<String>();
	private ArrayList<String> idList = new ArrayList<String>();
	protected Dialog progressDialogBar;

	/**
	 * Also the starting value of the countdown shown after a reset.
	 */
	private static final int MAX_LENGTH = 180; // 最大录音时长(s)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_entrust);
		initTitle();
		initView();
		setListener();
		initImgGridView();
		// The page request runs last so the views that refreshView fills and wires already exist.
		showVoiceEntrustPage();
	}

	private void initTitle() {
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("语音委托");
	}

	private void initView() {
		mGuideView = (LinearLayout) findViewById(R.id.voice_entrust_guide_view);
		// The guide is shown once only; the flag is stored at once, so the next visit skips it.
		boolean isFirst = PreferencesUtils.getBoolean(this, "guide_view_5_first", false);
		if (!isFirst) {
			mGuideView.setBackgroundResource(R.drawable.guide_view_5);
			mGuideView.setVisibility(View.VISIBLE);
			PreferencesUtils.putBoolean(this, "guide_view_5_first", true);
		}

		mRecordingStart = (ImageView) findViewById(R.id.voice_recording_start);
		mRecordingStop = (ImageView) findViewById(R.id.voice_recording_stop);
		mRecordingPlay = (ImageView) findViewById(R.id.voice_recording_play);
		mResetRecording = (TextView) findViewById(R.id.voice_entrust_voice_reset);
		mRecordingTime = (TextView) findViewById(R.id.voice_recording_time);
		mRecordingHint = (TextView) findViewById(R.id.voice_recording_hint);
		mOperaLayout = (LinearLayout) findViewById(R.id.voice_entrust_voice_opera_layout);
		mRecordingVolume = (ImageView) findViewById(R.id.voice_recording_volume);
		mProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressbar);
		mName = (EditText) findViewById(R.id.voice_entrust_name);
		mPhone = (EditText) findViewById(R.id.voice_entrust_phone);
		mSubmit = (TextView) findViewById(R.id.voice_entrust_submit);
		mServicePhone = (TextView) findViewById(R.id.voice_entrust_service_phone);
		mCustomerService = (TextView) findViewById(R.id.voice_entrust_customer_service);
		mImgGridView = (GridView) findViewById(R.id.voice_entrust_img_gridview);
		// One dialog serves the page request and submit; the image tasks replace it with a new one
		// when they start.
		progressDialogBar = ProgressDialogBar.createDialog(this);
	}

	private void setListener() {
		mSubmit.setOnClickListener(this);
		mRecordingStop.setOnClickListener(this);
		// Recording starts on a long press and stops when the touch listener sees the finger lift.
		mRecordingStart.setOnLongClickListener(new MyOnLongClickListener());
		mRecordingStart.setOnTouchListener(new MyOnTouchListener());
		mRecordingPlay.setOnClickListener(this);
		mResetRecording.setOnClickListener(this);
		mGuideView.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		mImgGridView.setOnItemClickListener(this);
	}
	
	private void initImgGridView() {
		mImgAdapter = new ImgAdapter();
		mImgGridView.setAdapter(mImgAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.voice_recording_start: // 开始录音
			mRecordingStart.setVisibility(View.GONE);
			mRecordingStop.setVisibility(View.VISIBLE);
			mRecordingHint.setText("正在录音");
			IsPlaying = false;
			startRecording();
			break;
		case R.id.voice_recording_play: // 播放录音
			// Progress and the play counter restart at zero, so the playback count climbs from 0
			// to mVoiceLength.
			mProgressBar.setProgressNotInUiThread(0);
			mRecordingPlay.setVisibility(View.GONE);
			mRecordingStop.setVisibility(View.VISIBLE);
			mRecordingHint.setText("播放录音");
			mPlayVoiceLength = 0;
			IsPlaying = true;
			playRecording();
			break;
		// A single stop button ends either recording or playback. Its timer is removed before the
		// recorder or player is released, so no pending tick runs against the released object.
		case R.id.voice_recording_stop: // 停止录音、播放
			mRecordingStop.setVisibility(View.GONE);
			mRecordingPlay.setVisibility(View.VISIBLE);
			mOperaLayout.setVisibility(View.VISIBLE);
			mRecordingTime.setText(mVoiceLength + "");
			mRecordingHint.setText("点击重新录音");
			if (IsPlaying) {
				mPlayVoiceLength = 0;
				// Stopping playback early fills the bar to the full recorded length.
				mProgressBar.setProgressNotInUiThread(mVoiceLength);
				mPlayHandle.removeCallbacks(mPlayRunnable);
				stopPlayRecording();
			} else {
				mRecordingHandle.removeCallbacks(mRecordingRunnable);
				mHandler.removeCallbacks(mUpdateMicStatusTimer);
				// Resource 0 clears the volume image.
				mRecordingVolume.setImageResource(0);
				stopRecording();
			}
			break;
		case R.id.voice_entrust_voice_reset: // 重新录音
			if (IsPlaying) {
				mPlayHandle.removeCallbacks(mPlayRunnable);
				stopPlayRecording();
			}
			// Deleting the file makes submit refuse until a new recording exists; the countdown
			// goes back to MAX_LENGTH.
			new File(FileName).delete();
			mOperaLayout.setVisibility(View.GONE);
			mRecordingPlay.setVisibility(View.GONE);
			mRecordingStop.setVisibility(View.GONE);
			mRecordingStart.setVisibility(View.VISIBLE);
			mProgressBar.setProgressNotInUiThread(0);
			mRecordingHint.setText("按住开始录音");
			mRecordingTime.setText(MAX_LENGTH + "");
			mVoiceLength = 0;
			mPlayVoiceLength = 0;
			IsPlaying = false;
			break;
		case R.id.voice_entrust_submit: // 提交委托
			submitVoiceEntrust();
			break;
		case R.id.voice_entrust_guide_view:
			mGuideView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending ticks are removed first; the empty catch lets cleanup go on whatever the removal
		// does.
		try {
			mPlayHandle.removeCallbacks(mPlayRunnable);
			mRecordingHandle.removeCallbacks(mRecordingRunnable);
			mHandler.removeCallbacks(mUpdateMicStatusTimer);
		} catch (Exception e) {
		}
		// Both stop methods do nothing when no recorder or player is active, so this holds in
		// every state.
		stopRecording();
		stopPlayRecording();
		// The temp recording is removed on exit, so no recording carries over to the next visit.
		File mFile = new File(FileName);
		try {
			if (mFile.exists()) {
				mFile.delete();
			}
		} catch (Exception e) {
		}
	}

	private void startRecording() {
		// The recording lives in the image save directory, so that directory is created before the
		// file.
		FileHelper.createDirectory(FileManager.getSaveImagePath());
		File file = new File(FileName);
		if (file.exists()) {
			if (file.delete()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A new recorder is built for each recording and released and nulled in stopRecording.
		// Audio source, output format, output file and encoder are set in the order MediaRecorder
		// requires before prepare.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置音频采集来源
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); // 输出格式
		mRecorder.setOutputFile(FileName); // 设置输出文件名
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 音频编码

		try {
			mRecorder.prepare(); // 准备录制
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecorder.start(); // 开始录制
		// Level polling and the seconds counter start only once the recorder is actually running.
		updateMicStatus();
		timingRecord();
	}

	/**
	 * A separate handler for the 100 ms microphone poll, so removing it leaves the seconds timers
	 * untouched.
	 */
	private final Handler mHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	/**
	 * With a divisor of 1, the ratio is the raw peak amplitude itself.
	 */
	private int BASE = 1;
	private int SPACE = 100;// 间隔取样时间

	/**
	 * Turns the peak amplitude since the last call into decibels as 20·log10(amplitude/BASE),
	 * subtracts 40, divides by 10 and clamps the result to 0..9 to pick a frame. It then reposts
	 * itself every SPACE ms, but only while mRecorder is non-null, so the poll ends on its own
	 * once stopRecording nulls it. Example: amplitude 10000 gives 80 dB, (80−40)/10 = 4, the fifth
	 * frame; amplitude 1000 gives 60 dB, level 2.
	 */
	private void updateMicStatus() {
		if (mRecorder != null) {
			double ratio = (double) mRecorder.getMaxAmplitude() / BASE;
			double db = 0;// 分贝
			// A ratio of 1 or less, such as a silent reading of 0, leaves db at 0, which clamps to
			// level 0.
			if (ratio > 1) {
				db = 20 * Math.log10(ratio);
			}
			// Integer division truncates toward zero, so 45 dB gives (45−40)/10 = 0 and 49 dB also
			// gives 0.
			int level = ((int) db - 40) / 10;
			if (level < 0)
				level = 0;
			if (level > 9)
				level = 9;
			mRecordingVolume.setImageResource(mVolumeImage[level]);
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}

	private void stopRecording() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) { // 没录到数据,录音文件不可用
				// With the file gone, submit reports that the voice file does not exist rather
				// than uploading an unusable one.
				new File(FileName).delete();
			}
			// Release and nulling run whether or not stop threw.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Plays the shared temp file. On IOException no timer is started; the player stays assigned
	 * until stopPlayRecording releases it.
	 */
	private void playRecording() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(FileName);
			mPlayer.prepare();
			mPlayer.start();
			timingPlay();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases without calling stop first; nulling makes repeat calls do nothing.
	 */
	private void stopPlayRecording() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Ticks once a second, starting one second after recording begins, and shows the seconds left:
	 * 30 ticks in, it shows 180 − 30 = 150. On the tick where the count reaches MAX_LENGTH it
	 * stops the recorder and switches to the play state as the stop button would. The mic poll is
	 * not removed here, but its next run finds mRecorder null and stops reposting.
	 */
	private void timingRecord() {
		mRecordingRunnable = new Runnable() {
			@Override
			public void run() {
				mVoiceLength++;
				mProgressBar.setProgressNotInUiThread(mVoiceLength);
				if (mVoiceLength >= MAX_LENGTH) {
					stopRecording();
					mRecordingStop.setVisibility(View.GONE);
					mRecordingPlay.setVisibility(View.VISIBLE);
					mOperaLayout.setVisibility(View.VISIBLE);
					mRecordingVolume.setImageResource(0);
					mRecordingHint.setText("正在录音");
					mRecordingTime.setText(mVoiceLength + "");
				} else {
					mRecordingTime.setText((MAX_LENGTH - mVoiceLength) + "");
					// The runnable reposts itself only below the limit, so the chain ends at
					// MAX_LENGTH.
					mRecordingHandle.postDelayed(this, 1000);
				}
			}
		};
		mRecordingHandle.postDelayed(mRecordingRunnable, 1000);
	}

	/**
	 * Counts playback seconds and shows what remains: for a 12 s recording, after 5 ticks it shows
	 * 7. When the count reaches mVoiceLength the player is released and the play button returns; a
	 * 0-second recording ends on the first tick, since 1 ≥ 0.
	 */
	private void timingPlay() {
		mPlayRunnable = new Runnable() {
			@Override
			public void run() {
				mPlayVoiceLength++;
				mProgressBar.setProgressNotInUiThread(mPlayVoiceLength);
				if (mPlayVoiceLength >= mVoiceLength) {
					stopPlayRecording();
					mPlayVoiceLength = 0;
					mRecordingStop.setVisibility(View.GONE);
					mRecordingPlay.setVisibility(View.VISIBLE);
					mRecordingTime.setText(mVoiceLength + "");
					mRecordingHint.setText("正在播放");
				} else {
					mRecordingTime.setText((mVoiceLength - mPlayVoiceLength) + "");
					mPlayHandle.postDelayed(this, 1000);
				}
			}
		};
		mPlayHandle.postDelayed(mPlayRunnable, 1000);
	}

	/**
	 * Starts recording when the start button is held down.
	 */
	class MyOnLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			mRecordingStart.setVisibility(View.GONE);
			mRecordingStop.setVisibility(View.VISIBLE);
			mRecordingHint.setText("开始录音");
			IsPlaying = false;
			isLongClick = true;
			startRecording();
			// Returning true consumes the long press, so no click is delivered after it.
			return true;
		}
	}

	/**
	 * Ends a press-and-hold recording when the finger lifts; the body matches the stop button's
	 * handling in onClick.
	 */
	class MyOnTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (isLongClick) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					isLongClick = false;
					mRecordingStop.setVisibility(View.GONE);
					mRecordingPlay.setVisibility(View.VISIBLE);
					mOperaLayout.setVisibility(View.VISIBLE);
					mRecordingTime.setText(mVoiceLength + "");
					mRecordingHint.setText("点击重新录音");
					if (IsPlaying) {
						mPlayVoiceLength = 0;
						mProgressBar.setProgressNotInUiThread(mVoiceLength);
						mPlayHandle.removeCallbacks(mPlayRunnable);
						stopPlayRecording();
					} else {
						mRecordingHandle.removeCallbacks(mRecordingRunnable);
						mHandler.removeCallbacks(mUpdateMicStatusTimer);
						mRecordingVolume.setImageResource(0);
						stopRecording();
					}
					break;
				}
			}
			// Returning false lets the view keep handling the touch itself, which long-press
			// detection depends on.
			return false;
		}
	}

	/**
	 * 获取语音委托页面
	 */
	private void showVoiceEntrustPage() {
		// The login token and user ID are sent only when logged in; otherwise the request carries
		// no parameters.
		UserInfo userInfo = PreferencesUtils.getUserInfo(this);
		RequestParams requestParams = new RequestParams();
		if (userInfo.isIs_login()) {
			requestParams.put("loginToken", userInfo.getUser_token());
			requestParams.put("userID", userInfo.getUser_fid());
		}
		LogUtil.i("http_server", "https://b2b.vendor.example/appinterface/entrust/showTextEntrustPage");
		XHttpClient.post("https://b2b.vendor.example/appinterface/entrust/showTextEntrustPage", requestParams,
				new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				try {
					// The dialog is shown only while the activity is not finishing; the catch
					// ignores any error from showing it.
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
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtil.show("连接出错");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// The response bytes are decoded with the platform default charset.
					String str = new String(arg2);
					try {
						JSONObject obj = new JSONObject(str);
						// refreshView runs only when HttpServiceUtils.deelOnSuccess returns true;
						// JSON parse errors are logged, and any other exception shows a data error
						// toast.
						if (HttpServiceUtils.deelOnSuccess(VoiceEntrustActivity.this, obj)) {
							refreshView(obj);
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
	 * Needs both a "data" object and a "user" object inside it. If either is missing, a
	 * JSONException ends the method and the phone and support views get no click listeners.
	 * optString yields an empty string for missing keys, which the click handlers treat as no
	 * contact available.
	 */
	private void refreshView(JSONObject obj) {
		try {
			JSONObject data = obj.getJSONObject("data");
			JSONObject user = data.getJSONObject("user");
			mName.setText(user.optString("linkman"));
			mPhone.setText(user.optString("cellphone"));
			// Used only for users who are not logged in; logged-in users get the number stored in
			// preferences, read at click time.
			final String service_phone = data.optString("serviceTelephone");
			mServicePhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo userInfo = PreferencesUtils.getUserInfo(VoiceEntrustActivity.this);
					if (userInfo.isIs_login()) {
						if (!StringUtils.isEmpty(userInfo.getService_phone())) {
							// ACTION_CALL places the call directly and needs the CALL_PHONE
							// permission.
							Intent phone_intent = new Intent("android.intent.action.CALL");
							Uri data = Uri.parse("tel:" + userInfo.getService_phone());
							phone_intent.setData(data);
							startActivity(phone_intent);
						} else {
							ToastUtil.show("暂无客服信息");
						}
					} else {
						if (!StringUtils.isEmpty(service_phone)) {
							Intent phone_intent = new Intent("android.intent.action.CALL");
							Uri data = Uri.parse("tel:" + service_phone);
							phone_intent.setData(data);
							startActivity(phone_intent);
						} else {
							ToastUtil.show("暂无客服信息");
						}
					}
				}
			});

			// Both the group ID and the service ID must be non-empty to open support chat; the
			// name may be empty and is passed for both name arguments.
			final String group_id = data.optString("groupID");
			final String service_id = data.optString("serviceID");
			final String service_name = data.optString("serviceName");
			mCustomerService.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo userInfo = PreferencesUtils.getUserInfo(VoiceEntrustActivity.this);
					if (userInfo.isIs_login()) {
						if (!StringUtils.isEmpty(userInfo.getService_group_id())
								&& !StringUtils.isEmpty(userInfo.getService_service_id())) {
							CustomerService item = new CustomerService(userInfo.getService_group_id(),
									userInfo.getService_service_id(), userInfo.getService_service_name(),
									userInfo.getService_service_name());
							MCUtils mc = new MCUtils();
							mc.startService(VoiceEntrustActivity.this, item);
						} else {
							ToastUtil.show("暂无客服信息");
						}
					} else {
						if (!StringUtils.isEmpty(group_id) && !StringUtils.isEmpty(service_id)) {
							CustomerService item = new CustomerService(group_id, service_id, service_name, service_name);
							MCUtils mc = new MCUtils();
							mc.startService(VoiceEntrustActivity.this, item);
						} else {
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
		// Dispatches on the result code: a capture returns one photo path, a pick returns a list
		// of paths.
		switch (resultCode) {
		case IntentControl.INTENT_IMAGE_CAPTURE:
			String tempImgUrl = data.getStringExtra("photoUrl");
			ImageCaptureTask captureTask = new ImageCaptureTask(tempImgUrl);
			captureTask.execute();
			break;
		case IntentControl.INTENT_ACTION_PICK:
			ArrayList<String> imageList = data.getStringArrayListExtra("imageList");
			ImagePickTask task = new ImagePickTask(imageList);
			task.execute();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Rescales one captured photo into the cache folder off the main thread and adds it to the
	 * grid.
	 */
	private class ImageCaptureTask extends AsyncTask<Void, String, Void> {

		private String tempImgUrl;

		public ImageCaptureTask(String tempImgUrl) {
			this.tempImgUrl = tempImgUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogBar = ProgressDialogBar.createDialog(VoiceEntrustActivity.this);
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
			// With five images already present, the photo is dropped and the task only shows and
			// dismisses the dialog.
			if (mImageList.size() < 5) {
				// The index is the number of earlier captures, so the third capture is written as
				// cache_image_capture2.jpg.
				int index = mCaptureImgList.size();
				mCaptureImgList.add(tempImgUrl);
				File file = new File(tempImgUrl);
				Uri uri = Uri.fromFile(file);
				Bitmap bitmap = ImageFactory.getBitmapFormUri(VoiceEntrustActivity.this, uri, false);
				String filePath = IMAGE_PATH + "cache_image_capture" + index + ".jpg";
				// If decoding fails, nothing is written but the path is still published; submit
				// later skips it because the file does not exist.
				if (bitmap != null) {
					ToolsUtils.writeFile(filePath, ImageFactory.bitmapToBytes(bitmap));
				}
				// Hands the path to onProgressUpdate on the main thread.
				publishProgress(filePath);
			}
			return null;
		}

	}
	
	/**
	 * Rescales picked images into the cache folder, taking only as many as there are free slots
	 * left below five.
	 */
	private class ImagePickTask extends AsyncTask<Void, String, Void> {

		private ArrayList<String> imageList;

		public ImagePickTask(ArrayList<String> imageList) {
			this.imageList = imageList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogBar = ProgressDialogBar.createDialog(VoiceEntrustActivity.this);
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
			// Example: two images already in the grid leaves 3 slots; picking 3 copies all of
			// them, while picking 4 copies the first 3 through the else branch.
			if (imageList.size() <= 5 - mImageList.size()) {
				for (int i = 0; i < imageList.size(); i++) {
					String filePath = imageList.get(i);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					Bitmap bitmap = ImageFactory.getBitmapFormUri(VoiceEntrustActivity.this, uri, false);
					// The timestamp plus the loop index keeps names distinct within one batch and
					// across batches.
					filePath = IMAGE_PATH + "cache_image_pick" + System.currentTimeMillis() + "_" + i + ".jpg";
					ToolsUtils.writeFile(filePath, ImageFactory.bitmapToBytes(bitmap));
					publishProgress(filePath);
				}
			} else {
				int index = 5 - mImageList.size();
				for (int i = 0; i < index; i++) {
					String filePath = imageList.get(i);
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					Bitmap bitmap = ImageFactory.getBitmapFormUri(VoiceEntrustActivity.this, uri, false);
					filePath = IMAGE_PATH + "cache_image_pick" + System.currentTimeMillis() + "_" + i + ".jpg";
					ToolsUtils.writeFile(filePath, ImageFactory.bitmapToBytes(bitmap));
					publishProgress(filePath);
				}
			}
			return null;
		}

	}
	
	/**
	 * Shows one cell per image plus one trailing add tile; any position of 5 or more is hidden.
	 * With five images the count is 6, and the add tile at position 5 is hidden, which caps the
	 * grid at five.
	 */
	private class ImgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			// The last position, past the end of the image list, is the add tile.
			if (position >= mImageList.size()) {
				defaultLayout.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
			} else {
				defaultLayout.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				delete.setVisibility(View.VISIBLE);
				String imageUrl = mImageList.get(position);
				File file = new File(imageUrl);
				Uri uri = Uri.fromFile(file);
				// Each bind decodes the cached file again from its path.
				image.setImageBitmap(ImageFactory.getBitmapFormUri(VoiceEntrustActivity.this, uri, false));
			}
			if (position >= 5) {
				uploadLayout.setVisibility(View.GONE);
			} else {
				uploadLayout.setVisibility(View.VISIBLE);
			}
			// The listener is set again on every bind because recycled views carry a stale
			// position. The delete removes the same index from both lists so they stay aligned.
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VoiceEntrustActivity.this);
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
	
	/*
	 * 提交语音委托
	 */
	private void submitVoiceEntrust() {
		// Checks run in order: name, phone, then the recording file; the first failure shows a
		// toast and returns.
		String name = mName.getText().toString();
		String phone = mPhone.getText().toString();
		if (StringUtils.isEmpty(name)) {
			ToastUtil.show("姓名不能为空");
			return;
		}
		if (StringUtils.isEmpty(phone)) {
			ToastUtil.show("联系方式不能为空");
			return;
		}
		File record_file = new File(FileName);
		if (!record_file.exists()) {
			ToastUtil.show("语音文件不存在");
			return;
		}
		
		UserInfo userInfo = PreferencesUtils.getUserInfo(this);
		RequestParams requestParams = new RequestParams();
		if (userInfo.isIs_login()) {
			requestParams.put("loginToken", userInfo.getUser_token());
			requestParams.put("userID", userInfo.getUser_fid());
		}
		try {
			// RequestParams reports a missing file with FileNotFoundException, handled the same as
			// the existence check above.
			requestParams.put("uploadFile", record_file);
		} catch (FileNotFoundException fileNotFound) {
			fileNotFound.printStackTrace();
			ToastUtil.show("语音文件不存在");
			return;
		}
		requestParams.put("linkman", name);
		requestParams.put("cellphone", phone);
		// Each image is keyed by its list index; a missing file is skipped, which leaves a gap in
		// the keys, for example image[0] and image[2].
		for (int i = 0; i < mImageList.size(); i++) {
			File file = new File(mImageList.get(i));
			try {
				if (file.exists()) {
					requestParams.put("image[" + i + "]", file);
					requestParams.put("imageFileName[" + i + "]", ".jpg");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		LogUtil.i("http_server", "https://b2b.vendor.example/appinterface/entrust/submitVoiceEntrust");
		XHttpClient.post("https://b2b.vendor.example/appinterface/entrust/submitVoiceEntrust", requestParams,
				new AsyncHttpResponseHandler() {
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
				if (progressDialogBar.isShowing()) {
					progressDialogBar.dismiss();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtil.show("连接出错");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String str = new String(arg2);
					try {
						JSONObject obj = new JSONObject(str);
						if (HttpServiceUtils.deelOnSuccess(VoiceEntrustActivity.this, obj)) {
							ToastUtil.show("提交语音委托成功");
							// Finishing triggers onDestroy, which deletes the temp recording.
							finish();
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping an existing image opens the pager at that index with both parallel lists;
		// tapping the add tile opens the picture chooser, whose result arrives in
		// onActivityResult.
		if (position < mImageList.size()) {
			Intent intent = new Intent();
			intent.setClass(this, ImagePagerActivity.class);
			intent.putStringArrayListExtra("image_urls", mImageList);
			intent.putExtra("image_index", position);
			intent.putStringArrayListExtra("image_attachmentid", idList);
			startActivity(intent);
		} else {
			startActivityForResult(new Intent(this, SelectPicPopupWindow.class), 1001);
		}

	}

}
