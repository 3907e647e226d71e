/*
 * Runs one call screen for a peer-to-peer audio or video call, with a text chat list alongside it.
 * onCreate reads the call details from the intent extras and binds the views; once the GL view is
 * ready, init builds the WebRtcClient. From then on the client drives the screen through the
 * listener callbacks: onCallReady starts dialing or the camera, onLocalStream and
 * onAddRemoteStream attach renderers, onStatusChanged switches to the connected layout, and
 * onReject or a local hang-up ends the call. A null number marks the answering side, which then
 * uses callerIdChat as the peer id in every outgoing message. The button handlers and the
 * callbacks share flags such as isVideoStopped, currentCamera, currentVoiceMode and
 * currentPosition, and these must stay in step with the views they toggle.
 */
package net.pelvonia.crossplatform.app.video;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.pchab.webrtcclient.PeerConnectionParameters;
import fr.pchab.webrtcclient.WebRtcClient;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Implements the WebRtcClient listener so the client can report call progress, streams and peer
 * actions back to this screen.
 */
public class RtcActivity extends ListActivity implements WebRtcClient.RtcListener {
    /**
     * Codec names handed to PeerConnectionParameters in init.
     */
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    /**
     * Window rectangles for VideoRendererGui, given in percent of the GL view. While connecting,
     * the local preview fills the whole view (0,0,100,100). Once connected it shrinks to a 25 by
     * 25 inset whose left edge sits at 74 percent, so it ends at 99 percent near the top-right
     * corner.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 74;
    private static final int LOCAL_Y_CONNECTED = 1;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    /**
     * In the default layout the remote picture takes the full view; setGuiRenderSwitched reuses
     * these values for the local picture when the two are swapped.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * Aspect fill crops each frame to cover its whole rectangle instead of letterboxing it.
     */
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private GLSurfaceView vsv;
    /**
     * Each side has two render callbacks, so the big and small positions can be swapped without
     * moving tracks. localRender and remoteRender hold the default layout. localRenderCallBackBig
     * and remoteRenderCallBackSmall start at zero size and are only enlarged when swapped.
     */
    private VideoRenderer.Callbacks localRender,localRenderCallBackBig,remoteRender,remoteRenderCallBackSmall;
    /**
     * Renderers that wrap the callbacks above; each is created when its stream arrives and
     * disposed in onDestroy, so any of them may still be null if the call never got that far.
     */
    private VideoRenderer localVideoRender, remoteVideoRender,localVideoRenderBig, remoteVideoRenderSmall;
    private WebRtcClient client;
    /**
     * Used for a short buzz when the call connects.
     */
    private Vibrator vib; 
    private EditText mChatEditText;
    private ChatAdapter mChatAdapter;
    /**
     * myId is this user's id. number is the id being called and is null on the answering side.
     * callerIdChat is the caller's id, used by the answering side as the message target.
     */
    private String myId;
    private String number = "";
    private String toname = "";
    private String callerName = "";
    private String callerIdChat = "";
    /**
     * Whether local video is currently off; stopvideo toggles it and onStopVideo sets it from the
     * peer.
     */
    private boolean isVideoStopped = false;
    /**
     * playVoice defaults to true when the extra is missing and enables the looping ringtone in
     * onCallReady.
     */
    private boolean playVoice = false;
    private boolean isVoiceCall = false;
    /**
     * Animation step from 0 to 3 for the waiting dots, advanced by the pool task in onCreate and
     * read by showTimeHandler.
     */
    private int currentDot = 0;
    /**
     * Set after the first onCallReady so that the ringtone and startCam are not repeated if the
     * callback comes again.
     */
    private boolean isCallReady = false;
    /**
     * Looping ringtone player, stopped on accept and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    
    //绑定View控件，做一些展示处理
    private Chronometer timer;
    /**
     * btnArea is the bottom button strip that fades out; llCallername and llVoiceCall are the
     * waiting panels for video and voice calls.
     */
    private LinearLayout btnArea, llChatBox, btnMuteVoice, btnStopVideo, btnChangeCamera,llCallername,llVoiceCall,btnOptionArea, btnVoiceMode;
    private ImageButton ivMuteVoice, ivVoiceMode;
    private TextView tvResponceText,tvResponceTextVoice, tvSwitchMode;
    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * notOnline, run on the UI thread.
     */
    private Handler handler = new Handler();
    private int currentCamera = 1; //判断默认开启的是否前置摄像头，如果是前置摄像头，则值为1
    private int currentPosition = 1; //大、小视频的的屏幕位置，1代表默认，0代表调换显示
    private int currentVoiceMode = 1; //语音模式 默认为听筒 1为听筒，0为扬声器
    private boolean isMuteMicrophone = false;//麦克风静音模式
    private boolean isFromComputer = false; //是否是电脑端发过来的视频
    /**
     * Display name of this user, sent as user_name with each chat message.
     */
    private String username;
    private int messageType = -1; //这个变量用来记录挂断是由哪一方发起的
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // setContentView must come after requestWindowFeature, because Android refuses window
        // features once content has been added.
        setContentView(R.layout.video_rtc_call);
        vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        mChatEditText = (EditText) findViewById(R.id.chat_input);
        // The chat list is the ListActivity's built-in list, so the layout must contain a ListView
        // with the standard list id.
        ListView mChatList = getListView();
        
        //绑定控件
        mChatEditText = (EditText) findViewById(R.id.chat_input);
        llChatBox = (LinearLayout) findViewById(R.id.call_chat_box);
        btnStopVideo = (LinearLayout) findViewById(R.id.ll_btnStopVideo);
        btnChangeCamera = (LinearLayout) findViewById(R.id.ll_changeCamera);
        btnOptionArea = (LinearLayout) findViewById(R.id.ll_optionArea);
        btnArea = (LinearLayout) findViewById(R.id.ll_btnArea);
        llCallername = (LinearLayout) findViewById(R.id.ll_callerName);
        ImageView ivHead = (ImageView) findViewById(R.id.iv_head);
        TextView tvName = (TextView) findViewById(R.id.name);
        tvResponceText = (TextView) findViewById(R.id.tv_responseText);
        tvSwitchMode = (TextView) findViewById(R.id.tv_switchMode);
        llVoiceCall = (LinearLayout) findViewById(R.id.ll_voiceCall);
        ImageView ivHeadVoice = (ImageView) findViewById(R.id.iv_headvoice);
        TextView tvNameVoice = (TextView) findViewById(R.id.namevoice);
        tvResponceTextVoice = (TextView) findViewById(R.id.tv_responseTextvoice);
        timer = (Chronometer) findViewById(R.id.chronometer);
        
        
        ImageButton btnSendMsg = (ImageButton) findViewById(R.id.btnSendMsg);
        btnSendMsg.setOnTouchListener(ToolHelper.TouchDark);
        ImageButton btnSwitchMode = (ImageButton) findViewById(R.id.btnSwitchMode);
        btnSwitchMode.setOnTouchListener(ToolHelper.TouchDark);
        ImageButton btnHangUp = (ImageButton) findViewById(R.id.btnHangUp);
        btnHangUp.setOnTouchListener(ToolHelper.TouchDark);
        ImageButton btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnTouchListener(ToolHelper.TouchDark);
        ImageButton btnRightCorner = (ImageButton) findViewById(R.id.btnRightCorner);
        btnMuteVoice = (LinearLayout) findViewById(R.id.ll_btnMuteVoice);
        ivMuteVoice = (ImageButton) findViewById(R.id.iv_muteVoice);
        ivMuteVoice.setOnTouchListener(ToolHelper.TouchDark);
        btnVoiceMode = (LinearLayout) findViewById(R.id.ll_btnVoiceMode);
        ivVoiceMode = (ImageButton) findViewById(R.id.iv_voiceMode);
        ivVoiceMode.setOnTouchListener(ToolHelper.TouchDark);
        
        // Swaps which picture is large. From the default layout (currentPosition 1) it collapses
        // the default pair and enlarges the swapped pair; the next tap does the reverse.
        btnRightCorner.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(currentPosition == 1){
                    setOrignalGuiHide();
                    setGuiRenderSwitched();
                    currentPosition = 0;
                }else{
                    setSwitchedGuiHide();
                    setGuiRenderOrignal();
                    currentPosition = 1;
                }
            }
        });
        // Returning false lets the list still scroll and handle the touch after the button strip
        // is shown again.
        mChatList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                onListTouchEvent(event);
                return false;
            }
        });
        mChatAdapter = new ChatAdapter(this, new LinkedList<ChatMessage>());
        mChatList.setAdapter(mChatAdapter);

        vsv = (GLSurfaceView) findViewById(R.id.glview_call);
        // Asks GLSurfaceView to keep its EGL context across pause, so the renderers' GL state
        // survives a trip to the background.
        vsv.setPreserveEGLContextOnPause(true);
        vsv.setKeepScreenOn(true);
        
        // With no extras at all, number stays an empty string, which the null checks below treat
        // as the calling side. A bundle that lacks a string key yields null for that field.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            myId = extras.getString("id");
            number = extras.getString("number");
            toname = extras.getString("toname");
            callerIdChat = extras.getString("callerIdChat");
            callerName = extras.getString("callerName");
            username = extras.getString("name");
            playVoice = extras.getBoolean("playVoice", true);
            isVoiceCall = extras.getBoolean("isVoiceCall", false);
            isFromComputer = extras.getBoolean("isFromComputer", false);
            // Calls from the computer client start with currentCamera 0, so the rear-camera branch
            // is used when stopping and resuming video.
            if(isFromComputer){ currentCamera = 0; }
        }
        
        ivHead.setImageResource(R.drawable.defaulthead);
        ivHeadVoice.setImageResource(R.drawable.defaulthead);
        
        try{
        	// Picks the display name: toname first, then callerName, else the fixed default label.
        	String nm = "指挥中心";
        	if(toname != null && !toname.equals("")){
        		nm = toname;
        	}else if(callerName != null && !callerName.equals("")){
        		nm = callerName;
        	}
        	tvName.setText(nm);
        	tvNameVoice.setText(nm);        		
        }catch(Exception e){
        	e.printStackTrace();
        }

        // Shows whichever waiting panel matches the call type; showTimeHandler writes to the same
        // one.
        if(isVoiceCall){ llVoiceCall.setVisibility(View.VISIBLE); }else{ llCallername.setVisibility(View.VISIBLE); }
        // Only the calling side shows the waiting animation and the not-online reminder.
        if (number != null) {
        	// A shared pool task ticks every 500 ms off the main thread; showTimeHandler turns
        	// each tick into a text update on the UI thread.
        	MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                	
    			@Override
    			public void run() {
    				// Advances 0 to 1 to 2 to 3, then back to 0 on the next tick.
    				if(currentDot == 3){ currentDot = 0; }else{ currentDot+=1; }
    				showTimeHandler.sendEmptyMessage(0);                				
    			}
    		}, 0, 500, TimeUnit.MILLISECONDS);
        	
            // If nobody answers within 15 seconds, notOnline starts repeating its toast;
            // onStatusChanged and onDestroy remove it.
            handler.postDelayed(notOnline, 15000);
        }
        // VideoRendererGui calls this runnable once its GL view is ready, so the client is only
        // created then; until that point client stays null, which backAndExit and stopvideo check
        // for.
        VideoRendererGui.setView(vsv, new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
        
        // local and remote render
        remoteRender = VideoRendererGui.create(
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        localRender = VideoRendererGui.create(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        // The swap callbacks start at zero size, so they draw nothing until setGuiRenderSwitched
        // enlarges them.
        localRenderCallBackBig = VideoRendererGui.create(0, 0, 0, 0, scalingType, true);
        remoteRenderCallBackSmall = VideoRendererGui.create(0, 0, 0, 0, scalingType, false);
    }
    
    //触摸聊天列表时重新显示底部按钮区域，并在稍后淡出
    private void onListTouchEvent(MotionEvent event){
			// Acts only while the strip is hidden, so repeated touches do not restart the fade.
			if (btnArea.getVisibility() != View.VISIBLE) {
				 btnArea.setVisibility(View.VISIBLE);
				 setFadeOutOpArea();
			}
    }
    
    /**
     * Builds peer connection parameters from the screen size in pixels and the call type, then
     * creates the client, passing myId, number and callerIdChat through unchanged. The first flag
     * is !isVoiceCall, so a voice call asks for no video.
     */
    private void init() {
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        PeerConnectionParameters params = new PeerConnectionParameters(
                !isVoiceCall, false, displaySize.x, displaySize.y, 15, 1, VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);
        
        client = new WebRtcClient(this, isFromComputer, params, myId, number, callerIdChat);  //参数number为null代表是接听状态
            // Only the calling side opens the camera here; the answering side waits for
            // onCallReady or onAcceptCall to reach startCam.
            if(!isVoiceCall){
            	if(number != null){
            		client.setCamera();
            	}
            }else{
            	// Voice calls hide the GL view; the change is posted with runOnUiThread because
            	// views may only be changed on the main thread.
            	runOnUiThread(new Runnable() {
            		
            		@Override
            		public void run() {
            			vsv.setVisibility(View.GONE);
            		}
            	});
            }
    }
    
    /**
     * 发送消息
     * @param view
     */
    public void sendMessage(View view){
        // Adds the message to the local list first, then sends it to the peer as JSON with to,
        // user_id, user_name, msg and time. Afterwards it hides the keyboard and clears the input.
        // Only an exactly empty string is rejected, so a message made of spaces is still sent.
        String message = mChatEditText.getText().toString();
        if(message.equals("")){
            Toast.makeText(this, "说点啥呗~", Toast.LENGTH_SHORT).show();
            return;
        }
        ChatMessage chatMsg = new ChatMessage(
        		myId,
                username,
                message,
                System.currentTimeMillis());
        mChatAdapter.addMessage(chatMsg);
        JSONObject messageJSON = new JSONObject();
        try{
            //发送对象
            if(number != null && !number.equals("")){
                // A non-empty number means this side placed the call, so replies go to the callee.
                messageJSON.put("to", number);
            }else{
                messageJSON.put("to", callerIdChat); //当number为空表示是接听方，接听方应该使用callerIdChart来回复消息
            }
            
            //设置媒体数据
            messageJSON.put("user_id", chatMsg.getSenderId());
            messageJSON.put("user_name", chatMsg.getSender());
            messageJSON.put("msg", chatMsg.getMessage());
            messageJSON.put("time", chatMsg.getTimeStamp());
            
            // A JSONException skips transmission, but the message stays in the local list.
            client.transmitChat(messageJSON);
        }catch(JSONException e) {
            e.printStackTrace();
        }
        
        // The keyboard is hidden using the token of the clicked view, and only while some view has
        // focus.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mChatEditText.setText("");
        
    }
    /**
     * Handler for the hang-up button; it takes the same path as the back key.
     */
    public void hangup(View view){
        backAndExit();
    	
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the call instead of just leaving the screen; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backAndExit();
            return true;
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Marks the hang-up as local (messageType 2), restores MainActivity's incoming-call state and
     * plays the hang-up sound. After a one-second pause it tells the peer to remove the call,
     * sending to number on the calling side or callerIdChat on the answering side. finish runs
     * even if sending throws or the client was never created.
     */
    private void backAndExit(){
    	Toast.makeText(RtcActivity.this, "结束", Toast.LENGTH_SHORT).show();
    	messageType = 2;
    	playHangupVoice();
        if(client != null){
              try{
                  String mNumber;
                  if(number != null){ mNumber = number; }else{ mNumber = callerIdChat; }
                  Thread.sleep(1000);
                  JSONObject messageJSON = new JSONObject();
                  messageJSON.put("to", mNumber);
                  messageJSON.put("from", myId);
                  client.removeCall(messageJSON); //删除该次的呼叫
              }catch(Exception e){
                  e.printStackTrace();
              }
       }              
       finish();

    }
    
    /**
     * Toggles between video and voice within a call. Turning video off stops the current camera,
     * shows the voice panel and forces earpiece mode (currentVoiceMode 1) with the microphone
     * unmuted. Turning it back on resumes the same camera and forces speaker mode (0). Either way
     * the new isStop state is sent to the peer, whose onStopVideo mirrors it.
     */
    public void stopvideo(View view){
        if(client != null){
            if(!isVideoStopped){
                // currentCamera 1 pairs with the front-camera calls, and 0 with stopVideo and
                // onResume, the same pairing changeCamera uses.
                if(currentCamera == 1){
                	client.stopFrontVideo();
                }
                else{
                	client.stopVideo();
                }
                isVideoStopped = true;
                vsv.setVisibility(View.GONE);
                llVoiceCall.setVisibility(View.VISIBLE);
                btnMuteVoice.setVisibility(View.GONE);
                btnVoiceMode.setVisibility(View.VISIBLE);
                ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
                ivVoiceMode.setBackgroundResource(R.drawable.speaker_off);
                currentVoiceMode = 1;
                ToolHelper.setDeviceVoiceMode(this, currentVoiceMode);
                isMuteMicrophone = false;
                ToolHelper.setDeviceMicrophoneMute(this, isMuteMicrophone);
                btnChangeCamera.setVisibility(View.GONE);
                tvSwitchMode.setText("切换为视频");
                Toast.makeText(this, "已切换为语音通话...", Toast.LENGTH_SHORT).show();
            }else{
            	if(currentCamera == 1){
            		client.onFrontResume();
            	}else{
            		client.onResume();
            	}
                isVideoStopped = false;
                vsv.setVisibility(View.VISIBLE);
                llVoiceCall.setVisibility(View.GONE);
                btnMuteVoice.setVisibility(View.GONE);
                btnVoiceMode.setVisibility(View.GONE);
                ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
                ivVoiceMode.setBackgroundResource(R.drawable.speaker_on);
                currentVoiceMode = 0;
                ToolHelper.setDeviceVoiceMode(this, currentVoiceMode);
                isMuteMicrophone = false;
                ToolHelper.setDeviceMicrophoneMute(this, isMuteMicrophone);
                btnChangeCamera.setVisibility(View.VISIBLE);
                tvSwitchMode.setText("切换为语音");
                Toast.makeText(this, "已切换为视频通话...", Toast.LENGTH_SHORT).show();
            }
            
            //通知对方是否关闭了视频
            try{
                JSONObject options = new JSONObject();
                options.put("to", number != null ? number : callerIdChat);
                options.put("isStop", isVideoStopped);
                options.put("from", myId);
                client.stopVideo(options);
            }catch(JSONException e){ e.printStackTrace();}
        }
        
    }
    
    /**
     * Stops the active camera's video and resumes the other, then sends the new index to the peer:
     * 0 after switching to the rear camera, 1 after switching to the front. The button is only
     * made visible after the client exists.
     */
    public void changeCamera(View view){
        //切换摄像头
        if(this.currentCamera == 1){
        	client.stopFrontVideo();
            client.onResume(); //切换为后置摄像头
            currentCamera = 0;
        }else{
        	client.stopVideo();
        	currentCamera = 1;
        	client.onFrontResume(); //切换为前置摄像头
        }
        try{
            JSONObject options = new JSONObject();
            options.put("to", number != null ? number : callerIdChat);
            options.put("cameraindex", currentCamera);                
            client.changeCamera(options);
        }catch(JSONException e){ e.printStackTrace(); }
    }
    
    public void changeVoiceMode(View view){
        // Flips between earpiece (1) and speaker (0) and applies the mode to the device. The
        // speaker_on icon shows while speaker mode is active.
        if(this.currentVoiceMode == 1){
            ivVoiceMode.setBackgroundResource(R.drawable.speaker_on);
            currentVoiceMode = 0;
        }else{
            currentVoiceMode = 1;
            ivVoiceMode.setBackgroundResource(R.drawable.speaker_off);
        }
        ToolHelper.setDeviceVoiceMode(this, currentVoiceMode);
        Toast.makeText(this, currentVoiceMode == 0? "已切换为扬声器" : "已切换为话筒", Toast.LENGTH_SHORT).show();
    }
    
    public void setMicrophoneMute(View view){
    	try{
    		// The flag is flipped first, so the icon, the device state and the toast all reflect
    		// the new value.
    		isMuteMicrophone = !isMuteMicrophone;
    		ivMuteVoice.setBackgroundResource(isMuteMicrophone ? R.drawable.mute_on : R.drawable.mute_off);
    		ToolHelper.setDeviceMicrophoneMute(this, isMuteMicrophone);
    		Toast.makeText(this, isMuteMicrophone ? "您的话筒已静音，对方将听不到您的声音" : "您的话筒已打开，对方可以听到您的声音", Toast.LENGTH_LONG).show();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //如果是在后台，则启用通知
                if(ToolHelper.isAppIsInBackground(getBaseContext())){
                    NotificationManager mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent in = new Intent(getApplicationContext(), RtcActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent p_intent = PendingIntent.getActivity(getApplicationContext(), 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
                    nBuilder.setWhen(System.currentTimeMillis());
                    nBuilder.setContentIntent(p_intent);
                    nBuilder.setSmallIcon(R.drawable.videonotify);
                    nBuilder.setLargeIcon(
                            BitmapFactory.decodeResource(
                                    getResources(),
                                    R.drawable.defaulthead));
                    nBuilder.setTicker("通话将保持在后台运行...");
                    nBuilder.setContentTitle("OA通话中...");
                    //如果对方用户名字为空，则取呼叫者名字，如果都为空则显示默认，"指挥中心"
                    String usto = "";
                    if(toname != null && !toname.equals("")){
                    	usto = toname;
                    }else if(callerName != null && !callerName.equals("")){
                    	usto = callerName;
                    }else{
                    	usto = "指挥中心";
                    }                    
                    nBuilder.setContentText("正在与"+usto+"进行通话中...");
                    nBuilder.setLights(Color.BLUE, 3000, 3000);
                    Notification notification = nBuilder.build();
                    // AUTO_CANCEL removes the notification when it is tapped, and NO_CLEAR keeps
                    // it when the user clears all; onDestroy cancels id 0 explicitly.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    mManager.notify(0, notification);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(19821201);
        if(mMediaPlayer != null) { mMediaPlayer.stop(); mMediaPlayer.release(); }
        if (client != null) { client.onDestroy(); }
        VideoRendererGui.dispose();//清空显示的内容
        ToolHelper.setDeviceMicrophoneMute(this, false);
        ToolHelper.setDeviceVoiceMode(this, 1);
        // Each renderer may be null if its stream never arrived.
        if(localVideoRender != null){ localVideoRender.dispose(); }
        if(remoteVideoRender != null){ remoteVideoRender.dispose(); }
        if(localVideoRenderBig != null){ localVideoRenderBig.dispose(); }
        if(remoteVideoRenderSmall != null){ remoteVideoRenderSmall.dispose(); }	
        if(!MainActivity.getScheduledThreadPool().isShutdown()){ MainActivity.getScheduledThreadPool().shutdown(); }
        timer.stop();
        handler.removeCallbacks(notOnline);
        super.onDestroy();
    }
    
    /**
     * 播放挂断音频
     */
    private void playHangupVoice(){
    	//释放MainActivity的静态变量，让RTC客户端处于可以接听电话的状态
    	if(MainActivity.instance != null){
    		// Runs only when MainActivity.instance exists: it re-registers that activity's
    		// receiveCall handler on the shared socket and clears its call flags.
    		ToolHelper.getSocketClient(this).on("receiveCall", MainActivity.instance.onReceiveCall);
    		MainActivity.instance.receiveCallIsVoiceCall = false;
    		MainActivity.instance.isCallReady = false; //释放掉允许发起者触发呼叫信号的变量值    		
    	}
    	// Each hang-up creates its own player and releases it in the completion listener, so the
    	// sound can keep playing while the activity closes.
    	final MediaPlayer sendPlay = MediaPlayer.create(this, R.raw.hangup);
    	sendPlay.start();
    	sendPlay.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				sendPlay.release();				
			}
		});
    }
    

    @Override
    public void onCallReady(String callId) {
        if(playVoice && !isCallReady){ //播放来电提示音乐
            mMediaPlayer = MediaPlayer.create(this, R.raw.incomingcall);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }
        if (number != null) {
            try{
                client.startClient(number, "init", null);
            }catch(JSONException e){
                e.printStackTrace();
            }
        } else {
        	if(!isCallReady){ startCam(); }
        }
        isCallReady = true;
    }
    
    /**
     * Runs on the main thread. For what 0 it maps currentDot to a suffix: 1 gives none, 2 one dot,
     * 3 two dots and 0 three dots. With the 500 ms tick, the text cycles from no dots to three
     * dots every two seconds.
     */
    private Handler showTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            if (!Thread.currentThread().isInterrupted()) {
            	
                switch (msg.what) {
                    case 0:
                    	String dot = "...";
                    	switch(currentDot){
	                    	case 1:
	                    		dot = "";
	                    		break;
	                    	case 2:
	                    		dot = ".";
	                    		break;
	                    	case 3:
	                    		dot = "..";
	                    		break;
	                    	default:
	                    		dot = "...";
	                    		break;
                    	}
                    	// Writes to the same waiting panel that onCreate made visible.
                    	if(RtcActivity.this.isVoiceCall){
                    		tvResponceTextVoice.setText("等待对方应答"+dot);
                    	}else{
                    		tvResponceText.setText("等待对方应答"+dot);
                    	}
                        break;

                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    
     /**
      * 对方长时间未应答时，反复提示对方不在线
      */
    Runnable notOnline = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(RtcActivity.this, "对方似乎不在线，请稍后再试...", Toast.LENGTH_LONG).show();
            // Reposts itself every 5 seconds after the first toast; only removeCallbacks stops it.
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    public void onReject() {
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
            	Toast.makeText(getApplicationContext(), "对方挂断了电话...", Toast.LENGTH_SHORT).show();
            }
        });
        playHangupVoice();
        messageType = 3;
        try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
        finish();
    }
    
    @Override
    public void onStopVideo(final boolean isStop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(client != null){
            		String msg = isStop ? "对方切换为语音通话..." : "对方切换为视频通话...";
            		
            		if(isStop){
            			if(currentCamera == 1){
                    		client.stopFrontVideo();
                    	}
                    	else{
                    		client.stopVideo();
                    	}
                        isVideoStopped = true;
                        vsv.setVisibility(View.GONE);
                        btnStopVideo.setVisibility(View.GONE);
                        btnChangeCamera.setVisibility(View.GONE);
                        llVoiceCall.setVisibility(View.VISIBLE);
                        btnMuteVoice.setVisibility(View.GONE);
                        btnVoiceMode.setVisibility(View.VISIBLE);
                        ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
                        ivVoiceMode.setBackgroundResource(R.drawable.speaker_off);
                        currentVoiceMode = 1;
                        ToolHelper.setDeviceVoiceMode(RtcActivity.this, currentVoiceMode);
                        isMuteMicrophone = false;
                        ToolHelper.setDeviceMicrophoneMute(RtcActivity.this, isMuteMicrophone);
            		}else{
            			if(currentCamera == 1){
            				client.onFrontResume();
            			}else{
            				client.onResume();
            			}
                        isVideoStopped = false;
                        vsv.setVisibility(View.VISIBLE);
                        btnStopVideo.setVisibility(View.VISIBLE);
                        btnChangeCamera.setVisibility(View.VISIBLE);
                        llVoiceCall.setVisibility(View.GONE);
                        btnMuteVoice.setVisibility(View.GONE);
                        btnVoiceMode.setVisibility(View.GONE);
                        ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
                        ivVoiceMode.setBackgroundResource(R.drawable.speaker_on);
                        currentVoiceMode = 0;
                        ToolHelper.setDeviceVoiceMode(RtcActivity.this, currentVoiceMode);
                        isMuteMicrophone = false;
                        ToolHelper.setDeviceMicrophoneMute(RtcActivity.this, isMuteMicrophone);
            		}
            		Toast.makeText(RtcActivity.this, msg, Toast.LENGTH_SHORT).show();
            	}
            }
        });
    }

    /**
     * 接听来电
     */
    @Override
    public void onAcceptCall(String callId) { //此缺省方法为接听
        try {
            if(mMediaPlayer != null){
                mMediaPlayer.stop();
            }
            try {   
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
            }
            answer(callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收消息
     */
    @Override
    public void receiveMessage(final String id, final String user, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMessage chatMsg = new ChatMessage(
                        id,
                        user,
                        msg,
                        System.currentTimeMillis());
                mChatAdapter.addMessage(chatMsg);
                
                if(ToolHelper.isAppIsInBackground(getBaseContext())){
                    NotificationManager mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent in = new Intent(getApplicationContext(), RtcActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent p_intent = PendingIntent.getActivity(getApplicationContext(), 19821201, in, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
                    nBuilder.setWhen(System.currentTimeMillis());
                    nBuilder.setContentIntent(p_intent);
                    nBuilder.setSmallIcon(R.drawable.videonotify);
                    nBuilder.setLargeIcon(
                            BitmapFactory.decodeResource(
                                    getResources(),
                                    R.drawable.defaulthead));
                    nBuilder.setTicker(user+"："+msg);
                    nBuilder.setContentTitle(user);
                    nBuilder.setContentText(msg);
                    nBuilder.setLights(Color.BLUE, 3000, 3000);
                    nBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    nBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    Notification notification = nBuilder.build();
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mManager.notify(19821201, notification);
                }
            }
        });
    }

    /**
     * 监听摄像头切换
     */
    @Override
    public void onChangeCamera(final int cameraIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	String s = cameraIndex == 0 ? "对方视频切换为后置摄像头..." : "对方视频切换为前置摄像头...";
                Toast.makeText(RtcActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Sends init to the caller and starts local media; client must already exist.
     */
    public void answer(String callerId) throws JSONException {
        client.sendMessage(callerId, "init", null);
        startCam();
    }
    
    /**
     * Starts local media through the client. The answering side reaches it from onCallReady or
     * answer; the calling side opened its camera in init.
     */
    private void startCam() {
        // Camera settings
        client.start("kmebVideo");
    }

    @Override
    public void onStatusChanged(final String newStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                if(!isVoiceCall){
                	llCallername.setVisibility(View.GONE);
                	btnStopVideo.setVisibility(View.VISIBLE);
                	if(client.localMS.videoTracks.size() == 2){
                		btnChangeCamera.setVisibility(View.VISIBLE);
                	}
                	setFadeOutOpArea();
                	currentVoiceMode = 0;
                	ToolHelper.setDeviceVoiceMode(RtcActivity.this, currentVoiceMode);
                }
                else{
                	btnMuteVoice.setVisibility(View.VISIBLE);
                	btnVoiceMode.setVisibility(View.VISIBLE);
                }
                tvResponceTextVoice.setText("正在进行语音通话...");
                if(!MainActivity.getScheduledThreadPool().isShutdown()){ MainActivity.getScheduledThreadPool().shutdown(); }
                llChatBox.setVisibility(View.VISIBLE);
                // FILL_PARENT is the older name of MATCH_PARENT; the rule anchors the button area
                // directly above the chat box.
                RelativeLayout.LayoutParams rlop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlop.addRule(RelativeLayout.ABOVE,R.id.call_chat_box);
                btnOptionArea.setLayoutParams(rlop);
                timer.setVisibility(View.VISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
                handler.removeCallbacks(notOnline);
                long[] patternArray = {0, 100};
                vib.vibrate(patternArray, -1);
                Toast.makeText(getApplicationContext(), newStatus, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * 底部操作按钮区域自动消失的动画
     */
    private void setFadeOutOpArea(){

        //底部操作按钮区域自动消失
        btnArea.animate().setStartDelay(7000).setDuration(1500).alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
            	btnArea.setVisibility(View.GONE);
            	btnArea.setAlpha(1.0f);
            }
        });
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
        if(localStream.videoTracks.size() != 0){
        	if(currentCamera == 1){
                client.stopVideo();        
        	}else{
        		client.stopFrontVideo();
        	}
            localVideoRender = new VideoRenderer(localRender);
            localVideoRenderBig = new VideoRenderer(localRenderCallBackBig);
            for(int i = 0; i < localStream.videoTracks.size(); i++){
                localStream.videoTracks.get(i).addRenderer(localVideoRender);
                localStream.videoTracks.get(i).addRenderer(localVideoRenderBig);
            }
            VideoRendererGui.update(localRender,
                    LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                    scalingType, true);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
        if(remoteStream.videoTracks.size() != 0){
        	remoteVideoRender = new VideoRenderer(remoteRender);
        	remoteVideoRenderSmall = new VideoRenderer(remoteRenderCallBackSmall);
        	for(int i = 0; i < remoteStream.videoTracks.size(); i++){
                remoteStream.videoTracks.get(i).addRenderer(remoteVideoRender);
                remoteStream.videoTracks.get(i).addRenderer(remoteVideoRenderSmall);
            }
        	setGuiRenderOrignal();
            
        }
    }
    
    /**
     * Default connected layout; the swap pair is collapsed separately by setSwitchedGuiHide.
     */
    private void setGuiRenderOrignal(){
        //主要视频显示返回到对方视频
        VideoRendererGui.update(remoteRender,
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        //自己的视频显示返回到小窗口
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                scalingType, true);
    }
    
    /**
     * Collapses the default pair to zero size, so it draws nothing while the swap pair is shown.
     */
    private void setOrignalGuiHide(){
    	VideoRendererGui.update(remoteRender, 0, 0, 0, 0, scalingType, false);
        VideoRendererGui.update(localRender, 0, 0, 0, 0, scalingType, true);
    }
    
    /**
     * The swapped layout uses the second callbacks, which carry the same tracks as the default
     * pair.
     */
    private void setGuiRenderSwitched(){
    	
    	//自己的视频显示到主要位置
    	VideoRendererGui.update(localRenderCallBackBig,
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, true);
    	//对方的视频显示到小窗口
    	VideoRendererGui.update(remoteRenderCallBackSmall,
    			LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
    			 LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
    			 scalingType, false);
    }
    
    /**
     * Reverse of setOrignalGuiHide for the swap pair, used before the default layout returns.
     */
    private void setSwitchedGuiHide(){
    	VideoRendererGui.update(remoteRenderCallBackSmall, 0, 0, 0, 0, scalingType, false);
        VideoRendererGui.update(localRenderCallBackBig, 0, 0, 0, 0, scalingType, true);
    }

    @Override
    public void onRemoveRemoteStream(int endPoint) {
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, true);
    }
}
