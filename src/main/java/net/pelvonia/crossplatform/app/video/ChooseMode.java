/*
 * Small screen that lets the user pick a video or a voice call to callNumber, which comes from the
 * starting Intent. Either button closes the screen and asks for microphone permission, plus camera
 * for video. Once that is granted it opens RtcActivity with the current user's id and name, the
 * number and the call type, and detaches "receiveCall" from the shared socket. Any touch the
 * buttons don't take also closes it.
 */
package net.pelvonia.crossplatform.app.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionListener;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionsUtil;

public class ChooseMode extends Activity {

    /**
     * Read from the "callNumber" extra; null when that extra is absent, and passed on unchanged.
     */
    private String callNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video_choose_mode);
        callNumber = getIntent().getStringExtra("callNumber");

        Button btnCall = (Button) findViewById(R.id.btnVideoCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only marks the screen to close after this handler returns, so call()
                // still runs with this activity as its context.
                finish();
                call(false);
            }
        });

        Button btnVoiceCall = (Button) findViewById(R.id.btnVoiceCall);
        btnVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                call(true);
            }
        });
    }

    private void call(final boolean isVoiceCall) {
        String[] permisions;
        if (isVoiceCall) permisions = new String[] {Manifest.permission.RECORD_AUDIO,};
        else permisions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,};

        PermissionsUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {
                // The call starts only while MainActivity.instance is set; otherwise a toast asks
                // the user to log in again. A denied permission does nothing.
                if (MainActivity.instance != null) {
                    Intent intent = new Intent(ChooseMode.this, RtcActivity.class);
                    intent.putExtra("id", CurrentUser.getUserId());
                    intent.putExtra("name", CurrentUser.getUserRealName());
                    intent.putExtra("number", callNumber);
                    intent.putExtra("isVoiceCall", isVoiceCall);
                    startActivity(intent);

                    // Detaching every "receiveCall" listener stops incoming-call events from being
                    // handled while this call is placed; IncomingCallActivity.backAndExit attaches
                    // MainActivity's listener again.
                    ToolHelper.getSocketClient(ChooseMode.this).off("receiveCall");
                }
                else {
                    Toast.makeText(ChooseMode.this, "视频组件异常，请重新登录后重试~", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {}
        }, permisions);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }
}
