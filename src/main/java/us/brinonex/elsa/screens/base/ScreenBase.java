/*
 * Abstract activity base that subclasses extend by naming themselves through getScreenIdentifier,
 * which appears in log lines and analytics. onResume starts a timer and marks the screen visible;
 * onPause logs and reports the time spent, and onDestroy clears the word sound directory.
 * Permission flows run in order: a show method may display an explanatory dialog, a request method
 * stores the listener and asks the system for missing permissions under codes 12–15, and
 * onRequestPermissionsResult maps each code to a listener callback or a deny dialog whose allow
 * button asks again. All flows share one listener field, so starting a new flow replaces the
 * listener of a pending one.
 */
package us.brinonex.elsa.screens.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsee.Appsee;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.GlobalContextConfigurator;
import us.brinonex.elsa.log.FileLogger;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.TimeUtils;

public abstract class ScreenBase extends AppCompatActivity {
    /**
     * Replaced by every request and show method. The result handler and the dialogs' click
     * handlers read it only when they run, so they notify whichever listener was stored last.
     */
    private PermissionsListener permissionsListener;
    /**
     * Set on each onResume and read by getElapsedTime and onPause to measure time on screen.
     */
    private long sessionStartTime = 0;
    /**
     * Set in onDestroy and never reset, so it stays true for the rest of this instance's life.
     */
    private boolean activityClosed = false;
    /**
     * True only between onResume and onPause.
     */
    private boolean appVisible = false;

    public abstract String getScreenIdentifier();

    /**
     * Only codes 12 and 13 get a description and an allow action. For any other code the allow
     * button has no listener, so only deny can close the dialog. Deny reports rejection, and allow
     * asks the system again with the stored listener. Both actions do nothing beyond dismissing
     * when no listener is set.
     */
    private void showPermissionDeniedDialog(int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // The decor view is passed only so the layout gets parent layout params; attachToRoot is
        // false, so the view is not added to the window.
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.permission_deny_dialog, (ViewGroup) getWindow().getDecorView(), false);
        final AlertDialog dialog = builder.setView(v).create();
        TextView description = v.findViewById(R.id.deny_description);
        TextView denyButton = v.findViewById(R.id.deny_button);
        TextView allowButton = v.findViewById(R.id.allow_button);

        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (permissionsListener != null)
                    permissionsListener.onPermissionsRejected();
            }
        });

        switch (requestCode) {
            case 12: // media access
                description.setText(getResources().getString(R.string.media_access_permission));
                allowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (permissionsListener != null)
                            requestMediaAccessPermissions(permissionsListener);
                    }
                });
                break;

            case 13: // audio recording
                description.setText(getResources().getString(R.string.audio_record_permission));
                allowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (permissionsListener != null)
                            requestMicrophonePermission(permissionsListener);
                    }
                });
                break;

            default:
                break;
        }

        dialog.setContentView(v);
        // Touching outside does not dismiss the dialog, so the user must press deny or allow.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity uses the context returned by LocaleHelper.onAttach for its resources from
        // here on.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing launcher instance in the task.
     * The "app.exit.key" extra lets the launcher tell this start apart from a normal one.
     */
    public void exitApp() {
        Intent exitLauncher = new Intent(this, LauncherActivity.class);
        exitLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        exitLauncher.putExtra("app.exit.key", true);
        startActivity(exitLauncher);
    }

    /**
     * Whole seconds since the last onResume; integer division truncates, so 2999 ms gives 2.
     */
    public int getElapsedTime() {
        return (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
    }

    public boolean isActivityClosed() {
        return activityClosed;
    }

    /**
     * True only when both microphone and camera are granted.
     */
    protected boolean isAllKaraokePermissionGranted() {
        return isMicrophonePermissionGranted() && isCameraAccessPermissionGranted();
    }

    public boolean isAppVisible() {
        return appVisible;
    }

    public boolean isCameraAccessPermissionGranted() {
        return arePermissionsGranted(new String[]{Manifest.permission.CAMERA});
    }

    /**
     * True only when both storage permissions are granted.
     */
    public boolean isMediaAccessPermissionsGranted() {
        return arePermissionsGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    public boolean isMicrophonePermissionGranted() {
        return arePermissionsGranted(new String[]{Manifest.permission.RECORD_AUDIO});
    }

    /**
     * Performs the same single microphone check as isMicrophonePermissionGranted.
     */
    public boolean isRecordingPermissionsGranted() {
        return arePermissionsGranted(new String[]{Manifest.permission.RECORD_AUDIO});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);

        // Configures the global context only when none exists yet, so a later screen's onCreate
        // does not set it up again.
        if (GlobalContext.getContext() == null) {
            GlobalContextConfigurator.onActivityCreate(this);
        }

        // Clears any listener left from a previous configuration of this activity instance.
        permissionsListener = null;
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        boolean appseeFlag = false;
        // Appsee starts only when remote config is present and its "flag_appsee" value is true; a
        // missing config leaves it off.
        if (firebaseRemoteConfig != null) {
            appseeFlag = firebaseRemoteConfig.getBoolean("flag_appsee");
        }
        if (appseeFlag) {
            Appsee.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every screen's destroy, not just the app's last one, so cached word sounds are
        // removed whenever any screen ends.
        FileUtils.clearDirectory(AppDirectoryPath.WORD_SOUND_DIRECTORY);
        activityClosed = true;
        String activityLog = getScreenIdentifier() + " Destroyed";
        FileLogger.INSTANCE.logD(activityLog);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent calls return it instead of the one that first
        // started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String activityLog = getScreenIdentifier() + " Paused, Time spend on the screen: " + TimeUtils.getFormattedTimeInSec(System.currentTimeMillis() - sessionStartTime);
        FileLogger.INSTANCE.logD(activityLog);

        // Time on screen is reported only when an analytics tracker is registered; the log line is
        // written either way.
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordTimeSpendOnScreen(getScreenIdentifier(), TimeUtils.getFormattedTimeInSec(System.currentTimeMillis() - sessionStartTime));
        }
        appVisible = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsListener != null) {
            switch (requestCode) {
                case 12: // media access
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        showPermissionDeniedDialog(12);
                    else if (isMediaAccessPermissionsGranted())
                        permissionsListener.onPermissionsGranted();
                    else
                        permissionsListener.onPermissionsRejected();
                    break;

                case 13: // audio recording
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                        showPermissionDeniedDialog(13);
                    else if (isMicrophonePermissionGranted())
                        permissionsListener.onPermissionsGranted();
                    else
                        permissionsListener.onPermissionsRejected();
                    break;

                // Only the microphone is checked here, and the deny dialog uses code 13, so the
                // camera result does not affect which callback fires.
                case 14: // audio recording and camera
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                        showPermissionDeniedDialog(13);
                    else if (isMicrophonePermissionGranted())
                        permissionsListener.onPermissionsGranted();
                    else
                        permissionsListener.onPermissionsRejected();
                    break;

                // Camera results never show the deny dialog; they go straight to granted or
                // rejected.
                case 15: // camera
                    if (isCameraAccessPermissionGranted())
                        permissionsListener.onPermissionsGranted();
                    else
                        permissionsListener.onPermissionsRejected();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the timer on each resume, so onPause reports only the latest visible stretch.
        sessionStartTime = System.currentTimeMillis();
        appVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        String activityLog = getScreenIdentifier() + " Stopped";
        FileLogger.INSTANCE.logD(activityLog);
    }

    /**
     * Asks under code 14 for whichever of microphone and camera are missing. When both are already
     * granted, no request is made and the listener gets no callback.
     */
    public void requestCameraAccessPermissions(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
        requestMissingPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                14);
    }

    /**
     * Asks under code 15 only if the camera is missing; otherwise the listener is not called.
     */
    public void requestCameraPermission(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
        requestMissingPermissions(new String[]{Manifest.permission.CAMERA}, 15);
    }

    /**
     * Asks under code 12 for any missing storage permissions; if none are missing, the listener is
     * not called.
     */
    public void requestMediaAccessPermissions(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
        requestMissingPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
    }

    protected void restartApp() {
        String activityLog = getScreenIdentifier() + " App Restarted";
        FileLogger.INSTANCE.logD(activityLog);
        // CLEAR_TOP removes activities above an existing home screen in the task before it is
        // shown.
        Intent i = new Intent(this, HomeScreenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void resumeActivity() {
        // Runs this activity's onResume directly, so the timer restarts and the screen is marked
        // visible.
        onResume();
    }

    /**
     * This function will check for audio record and camera permission. If both are granted the
     * listener is notified right away, otherwise a dialog asks for the missing ones. If the user
     * denies and audio record permission is missing, the deny dialog is shown; if audio record is
     * already allowed, the listener is notified as granted even without camera access.
     */
    public void showAllKaraokePermissions(PermissionsListener permissionsListener) {
        // The listener is stored before any check, so later result callbacks go to it.
        this.permissionsListener = permissionsListener;

        if (isMicrophonePermissionGranted() && isCameraAccessPermissionGranted()) {
            if (permissionsListener != null) {
                permissionsListener.onPermissionsGranted();
            }

            return;
        }

        // The request dialog always hides the media rows and shows only the missing microphone or
        // camera rows.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        View v = View.inflate(this, R.layout.permission_request_dialog, null);
        final AlertDialog dialog = builder.setView(v).create();
        // These flags are read once, when the dialog is built; the deny handler uses these values,
        // not the state at click time.
        boolean audioRecordGranted = isMicrophonePermissionGranted();
        boolean cameraAccessGranted = isCameraAccessPermissionGranted();
        v.findViewById(R.id.access_media_title).setVisibility(View.GONE);
        v.findViewById(R.id.access_media_desc).setVisibility(View.GONE);

        if (audioRecordGranted) {
            v.findViewById(R.id.access_microphone_title).setVisibility(View.GONE);
            v.findViewById(R.id.access_microphone_desc).setVisibility(View.GONE);
        }

        if (cameraAccessGranted) {
            v.findViewById(R.id.access_camera_title).setVisibility(View.GONE);
            v.findViewById(R.id.access_camera_desc).setVisibility(View.GONE);
        }

        TextView denyButton = v.findViewById(R.id.deny_button);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Denying with the microphone already granted still counts as granted, even though
                // the camera was refused.
                if (!audioRecordGranted) {
                    showPermissionDeniedDialog(13);
                } else if (permissionsListener != null) {
                    permissionsListener.onPermissionsGranted();
                }
            }
        });

        TextView allowButton = v.findViewById(R.id.allow_button);
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Starts the code 14 system request; its outcome reaches the listener through
                // onRequestPermissionsResult.
                requestCameraAccessPermissions(permissionsListener);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * This function will check for audio record permission.
     */
    public void showAllRecordingPermissions(PermissionsListener permissionsListener) {
        // When the microphone is already granted this returns without calling the listener, unlike
        // showAllKaraokePermissions.
        this.permissionsListener = permissionsListener;

        if (isMicrophonePermissionGranted()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        View v = View.inflate(this, R.layout.permission_request_dialog, null);
        final AlertDialog dialog = builder.setView(v).create();
        v.findViewById(R.id.access_media_title).setVisibility(View.GONE);
        v.findViewById(R.id.access_media_desc).setVisibility(View.GONE);
        v.findViewById(R.id.access_camera_title).setVisibility(View.GONE);
        v.findViewById(R.id.access_camera_desc).setVisibility(View.GONE);
        TextView denyButton = v.findViewById(R.id.deny_button);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Denying here always leads to the microphone deny dialog, which offers one more
                // chance to allow.
                showPermissionDeniedDialog(13);
            }
        });

        TextView allowButton = v.findViewById(R.id.allow_button);
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Permission state is checked again at click time. Media access is requested only
                // when the microphone was granted while the dialog was open and storage is still
                // missing.
                if (!isMicrophonePermissionGranted())
                    requestMicrophonePermission(ScreenBase.this.permissionsListener);
                else if (!isMediaAccessPermissionsGranted())
                    requestMediaAccessPermissions(ScreenBase.this.permissionsListener);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Stores the listener and asks under code 13 for the microphone if it is missing.
     */
    private void requestMicrophonePermission(PermissionsListener permissionListener) {
        this.permissionsListener = permissionListener;

        requestMissingPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                13);
    }

    /**
     * Filters out permissions that are already granted and requests only the rest. If none are
     * missing, no system request is made, so onRequestPermissionsResult is not called for this
     * code.
     */
    private void requestMissingPermissions(String[] mPermissions, int requestCode) {
        List<String> missingPermissions = new ArrayList<>();

        for (String p: mPermissions) {
            if (ContextCompat.checkSelfPermission(this, p) !=
                    PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(p);
            }
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(
                    new String[missingPermissions.size()]), requestCode);
        }
    }

    /**
     * True when every listed permission is granted; an empty array yields true.
     */
    private boolean arePermissionsGranted(String[] permissions) {
        List<String> nonGrantedPermissions = new ArrayList<>();

        for (String p: permissions) {
            if (ContextCompat.checkSelfPermission(this, p) !=
                    PackageManager.PERMISSION_GRANTED) {
                nonGrantedPermissions.add(p);
            }
        }

        return nonGrantedPermissions.isEmpty();
    }

    /**
     * The callback a permission flow uses to report its outcome. Some paths call neither method,
     * such as a request made when nothing is missing.
     */
    public interface PermissionsListener {
        void onPermissionsGranted();
        void onPermissionsRejected();
    }
}
