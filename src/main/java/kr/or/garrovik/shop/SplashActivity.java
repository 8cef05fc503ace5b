/*
 * Runs a launch screen as a chain of steps posted through one Handler: notification and push
 * setup, fetching a splash image and display time, checking the installed version against the
 * server's, and finally opening MainActivity. Each step is a Message whose arg1 names the step.
 * The callback runs that step and then stores it in CURRENT_STATE, which onResume uses to replay a
 * step after onStop dropped pending messages. The server's display time delays the version check,
 * and that check either continues to MainActivity or shows a forced or optional update dialog.
 * Push ids and any deep-link data from the launching intent are passed on to MainActivity.
 */
package kr.or.garrovik.shop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kr.or.garrovik.shop.network.response.ResDeviceInfo;
import kr.or.garrovik.shop.network.service.SplashService;
import kr.or.garrovik.shop.network.util.NetWorkUtil;
import kr.or.garrovik.shop.util.CustomSharedPreference;
import kr.or.garrovik.shop.util.EventUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {

    /**
     * Created in init; every step message goes through it, and onStop clears its queue.
     */
    private Handler mProcessHandler;

    /**
     * Step codes carried in Message.arg1; onResume replays any recorded step below GO_MAIN, so
     * GO_MAIN must stay the largest.
     */
    private final static int SEND_FCM = 0;
    private final static int SHOW_SPLASH = 1;
    private final static int CHECK_SERVER_VERSION = 2;
    private final static int GO_MAIN = 3;

    /**
     * Default gap between steps, in milliseconds.
     */
    private final static int PROCESS_DELAY = 100;

    /**
     * Step the handler last ran; it still holds the previous step while the current one executes,
     * because it is assigned after goNextProcess returns.
     */
    private int CURRENT_STATE = SEND_FCM;

    private final String TAG = "SplashActivity";
    private Bundle value;
    private String mPushUrl;
    private String mPushId;
    /**
     * Set in onStop and cleared in onResume only when a step is replayed, so it stays true once
     * GO_MAIN has run.
     */
    private boolean isStop;

    private String imageUrl;
    /**
     * Display time in seconds; setSplashImageWithDelay multiplies it by 1000.
     */
    private int duration;
    private final int defaultDuration = 3;

    public RequestManager mGlideRequestManager;

    /**
     * Queues a step with the default 100 ms delay.
     */
    private void goNextProcessDelay(final int who) {
        goNextProcessDelay(who, PROCESS_DELAY);
    }

    private void goNextProcessDelay(final int who, final int delay) {
        // A fresh Message per call; only arg1 is read by the handler callback.
        Message msg = new Message();
        msg.arg1 = who;
        mProcessHandler.sendMessageDelayed(msg, delay);
    }

    private ImageView mSplashIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d(TAG, "CURRENT_STATE: onCreate");
        init();
    }

    private void init() {
        mSplashIV = findViewById(R.id.splash_iv);
        mGlideRequestManager = Glide.with(this);

        CustomSharedPreference.init(this);

        // Returning false lets Handler.handleMessage also run, which does nothing in a plain
        // Handler.
        mProcessHandler = new Handler(msg -> {
            Log.d(TAG, "CURRENT_STATE: " + msg.arg1);
            goNextProcess(msg.arg1);
            CURRENT_STATE = msg.arg1;
            return false;
        });

        // Starts the chain; every later step is queued from the step before it or from a network
        // callback.
        goNextProcessDelay(SEND_FCM);
    }

    private void initFCM() {

        // The token arrives asynchronously and is not awaited; requestServerVersion later reads
        // whatever token has been stored by then.
        getToken();

        createNotificationChannel();

        // Handle possible data accompanying a tapped notification message (intent extras).
        if (getIntent().getExtras() != null) {
            Log.d(TAG, getIntent().toString());
            value = getIntent().getExtras();
            // Push data arrives as intent extras of any type, so both values are turned into
            // strings with toString.
            for (String key : getIntent().getExtras().keySet()) {
                Object registValue = getIntent().getExtras().get(key);
                if (key.equals("pushUrl")) {
                    mPushUrl = registValue.toString();
                } else if (key.equals("pushId")) {
                    mPushId = registValue.toString();
                }
            }

            // Both ids must be present for the intent to count as a tapped push; otherwise the
            // normal splash path runs.
            if (mPushUrl != null && mPushId != null) {
                Log.d(TAG, "initFCM GO_MAIN call");
                // CURRENT_STATE is the step handled before this one, so it equals GO_MAIN only if
                // MainActivity was already launched from here.
                if (CURRENT_STATE != GO_MAIN) {
                    goNextProcessDelay(SHOW_SPLASH);
                }

                else {
                    // 이미 SplashActivity가 생성된 상태에서 새로운 푸쉬를 받았을 경우 MainActivity로 전이 시킨다.
                    goNextProcessDelay(GO_MAIN);
                }
            } else {
                goNextProcessDelay(SHOW_SPLASH);
            }
        } else {
            goNextProcessDelay(SHOW_SPLASH);
        }

    }

    private void initView() {
        new Handler().postDelayed(this::requestSplash, 1000);
    }

    /**
     * Codes without a case are ignored.
     */
    private void goNextProcess(int who) {
        switch (who) {
            case SHOW_SPLASH:
                requestSplash();
                break;

            case CHECK_SERVER_VERSION:
                requestServerVersion();
                break;

            case SEND_FCM:
                initFCM();
                break;

            case GO_MAIN:
                startMainActivity();
                break;
        }
    }

    private void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    private final String TAG = "fcm";

                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure nothing is stored, so the version check sends whatever token
                        // an earlier launch stored.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d(TAG, "tokenId: " + token);
                        // Persisted so requestServerVersion can send it to the server.
                        setTokenId(token);

                        // Log
                        String msg = getString(R.string.msg_token_fmt, token);
                        Log.d(TAG, msg);
                    }
                });
    }

    private void setTokenId(String token) {
        CustomSharedPreference.setPreferenced(CustomSharedPreference.TOKEN_ID, token);
    }

    private void createNotificationChannel() {
        // Create channel to show notifications.
        String channelId  = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        // Low importance, so notifications on this channel make no sound.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so startMainActivity reads the deep-link data of the newest
        // intent. No step is queued here.
        setIntent(intent);
        mPushUrl = intent.getStringExtra("pushUrl");
        mPushId = intent.getStringExtra("pushId");
    }

    /**
     * Used for every network or response failure. Cancel closes the screen; confirm restarts from
     * the splash request, so a failed version check also shows the splash again before retrying.
     */
    private void networkError() {
        DialogInterface.OnClickListener negativeHandler = (dialog, which) -> {
            dialog.dismiss();
            finish();
        };

        DialogInterface.OnClickListener positiveHandler = (dialog, which) -> requestSplash();

        EventUtil.dialogSimple(this, getString(R.string.network_check), negativeHandler,
                positiveHandler, R.string.text_cancel, R.string.text_confirm,
                2);
    }

    private void requestSplash() {
        // Without a connection the dialog appears at once and no request is sent.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            networkError();
            return;
        }

        SplashService.getRetrofit(getApplicationContext()).getSplashImage().enqueue(new Callback<JsonElement>() {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "requestSplash Error : " + t.getMessage());
                networkError();
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                try {
                    // A null body (for example a non-2xx reply) still moves on, using the bundled
                    // image for 3 seconds.
                    if (response.body() != null) {
                        JsonObject resObject = response.body().getAsJsonObject();
                        JsonElement imageUrlObj = resObject.get("imageUrl");
                        JsonElement durationObj = resObject.get("duration");

                        // Each missing field falls back separately: {"duration":5} shows the
                        // bundled image for 5 s, and {"imageUrl":"x"} shows x for 3 s.
                        if (imageUrlObj == null && durationObj == null) {
                            imageUrl = null;
                            duration = defaultDuration;
                        } else if (imageUrlObj == null) {
                            imageUrl = null;
                            duration = durationObj.getAsInt();
                        } else if (durationObj == null) {
                            imageUrl = imageUrlObj.getAsString();
                            duration = defaultDuration;
                        } else {
                            imageUrl = imageUrlObj.getAsString();
                            duration = durationObj.getAsInt();
                        }

                        // An empty URL string is treated the same as a missing one.
                        if (!TextUtils.isEmpty(imageUrl)) {
                            setSplashImageWithDelay(imageUrl, duration);
                        } else {
                            setSplashImageWithDelay(null, duration);
                        }
                    }
                    else {
                        setSplashImageWithDelay(null, defaultDuration);
                    }

                } catch (IllegalStateException e) {
                    // Reached when the body is not a JSON object or a field has the wrong type;
                    // the chain still continues with defaults.
                    setSplashImageWithDelay(null, defaultDuration);
                } catch (Exception e) {
                    setSplashImageWithDelay(null, defaultDuration);
                }
            }
        });

    }

    private void startMainActivity() {
        Log.d(TAG, "startMainActivity");
        // Posting defers the launch until the current handler callback has returned.
        new Handler().post(() -> {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            // These extras are null when the launch was not from a push.
            mainIntent.putExtra("pushUrl", mPushUrl);
            mainIntent.putExtra("pushId", mPushId);

            // deeplink check
            mainIntent.setData(getIntent().getData());
            // True only when the launching intent carried a data URI.
            mainIntent.putExtra("deepLinkUseYn", getIntent().getData() != null);

            // If MainActivity is already on top, it receives the intent instead of a new instance
            // being created.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
            // Closes the splash screen so Back does not return to it.
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "CURRENT_STATE: onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "CURRENT_STATE: onResume");

        // onStop removed queued steps, so the last completed step is run again. Example: stopped
        // while waiting to check the version, CURRENT_STATE is SHOW_SPLASH, so the splash request
        // repeats and queues the check again.
        if (isStop) { // stop 까지 가서 resume to Start로 된 경우
            if (CURRENT_STATE < GO_MAIN) {
                goNextProcessDelay(CURRENT_STATE);
                isStop = false;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
        Log.d("CURRENT_STATE", "onStop");
        if (mProcessHandler != null) {
            // A null token removes every pending message and callback on this handler; network
            // callbacks already in flight are not stopped and may still queue steps.
            mProcessHandler.removeCallbacksAndMessages(null);
        }
    }

    private void requestServerVersion() {
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            networkError();
            return;
        }

        // Sends the stored push token and the platform name; the reply carries the latest version
        // and the forced-update flag.
        SplashService.getRetrofit(getApplicationContext()).getDeviceRegId(CustomSharedPreference.getPreferenced(CustomSharedPreference.TOKEN_ID, null), "ANDROID")
                .enqueue(new Callback<JsonElement>() {

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        Log.e(TAG, "requestServerVersion Error : " + t.getMessage());
                        networkError();
                    }

                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        if (response.body() != null) {
                            JsonObject resObject = response.body().getAsJsonObject();
                            // Maps the JSON object onto ResDeviceInfo by field name.
                            ResDeviceInfo resDeviceInfo = new Gson().fromJson(resObject, ResDeviceInfo.class);
                            checkAppVersion(resDeviceInfo);
                        } else {
                            networkError();
                        }
                    }
                });

    }

    private void checkAppVersion(ResDeviceInfo resDeviceInfo) {
        try {
            // No latest version in the reply is handled like a network failure.
            if (TextUtils.isEmpty(resDeviceInfo.getLastAppVer())) {
                networkError();
                return;
            }

            // Versions are compared segment by segment as integers, a missing segment counting as 0,
            // so "1.1" is newer than "1.0.9".
            String[] storeVersion = resDeviceInfo.getLastAppVer().split("\\.");
            // Compared against the versionName of the installed package.
            String[] currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("\\.");

            // Each holds its version's segment at the first place where the two versions differ.
            int installedVersion = 0;
            int latestVersion = 0;
            // The loop stops at the first segment that differs. Example: installed "1.2.0" against
            // latest "1.2" gives 0 against 0 at the third segment, all equal, so no update is
            // offered.
            for (int i = 0; installedVersion == latestVersion && i < Math.max(storeVersion.length, currentVersion.length); i++) {
                installedVersion = i < currentVersion.length ? Integer.parseInt(currentVersion[i]) : 0;
                latestVersion = i < storeVersion.length ? Integer.parseInt(storeVersion[i]) : 0;
            }

            if (installedVersion < latestVersion) { // 구 버전이 작을 때 업데이트 진행

                // A forced update offers only a confirm button, which opens the store and closes
                // the app, so MainActivity is never reached.
                if (resDeviceInfo.getForcUploadYn().equals("Y")) { // 강제 업데이트
                    DialogInterface.OnClickListener positiveHandler = (dialog, which) -> {
                        dialog.dismiss();
                        goMarket();
                        finish();
                    };
                    EventUtil.dialogSimple(this, getString(R.string.text_must_update_app), positiveHandler,
                            null, R.string.text_confirm,0,
                            1);
                } else { // 권장 업데이트
                    DialogInterface.OnClickListener positiveHandler = (dialog, which) -> {
                        dialog.dismiss();
                        goMarket();
                        finish();
                    };

                    // Declining the optional update continues to MainActivity.
                    DialogInterface.OnClickListener negativeHandler = (dialog, which) -> {
                        Log.d(TAG, "checkAppVersion has new version GO_MAIN call");
                        goNextProcessDelay(GO_MAIN);
                    };

                    EventUtil.dialogSimple(this, getString(R.string.text_update_app), positiveHandler,
                            negativeHandler, R.string.text_confirm, R.string.text_cancel,
                            2);
                }

            } else {
                // 버전이 동일하면 그냥 진행
                Log.d(TAG, "checkAppVersion has NOT new version GO_MAIN call");
                // Reached when the installed version is equal to or newer than the latest one.
                goNextProcessDelay(GO_MAIN);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info can't be read, the trace is printed and no further
            // step is queued.
            e.printStackTrace();
        }
    }

    /**
     * 배경, 노출시간을 세팅 후 마무리
     *
     * @param imageUrl
     * @param duration
     */
    private void setSplashImageWithDelay(String imageUrl, int duration) {

        // Glide's into must be called on the main thread, and runOnUiThread makes sure of that
        // whatever thread calls this.
        runOnUiThread(() -> {
            if (imageUrl != null) {
                mGlideRequestManager
                        .load(imageUrl)
                        .into(mSplashIV);
            } else {
                mGlideRequestManager
                        .load(R.drawable.intro)
                        .into(mSplashIV);
            }

            // Seconds to milliseconds: the default 3 becomes a 3000 ms wait before the version
            // check.
            int realDuration = duration * 1000;
            Log.d(TAG, "setSplashImageWithDelay duration is " + realDuration);
            goNextProcessDelay(CHECK_SERVER_VERSION, realDuration);
        });
    }

}
