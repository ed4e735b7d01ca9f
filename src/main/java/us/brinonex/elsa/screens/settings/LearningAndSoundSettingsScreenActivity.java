/*
 * Runs the learning and sound settings screen, where the user sets the daily learning goal, easy
 * or difficult adaptiveness, hint audio autoplay, a five-step volume level and a daily reminder
 * hour, and can reset all progress. bindViews is the hub: onCreate calls it, and so does each
 * edit, back or done path, to rebuild the main settings view from Preference and clear the edit
 * and time-list flags. Three layers sit over the main view: the edit layout from showEditScreen,
 * the goal picker in goalSettingScreen, and the reminder time list. onBackPressed closes them in
 * that priority order before finishing. The goal change and the progress reset go to the user
 * server through Retrofit behind progress dialogs.
 */
package us.brinonex.elsa.screens.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.api.user.server.model.receive.LevelPoints;
import us.brinonex.elsa.firebase.model.CoachDailyGoalModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.notification.NotificationBuilder;
import us.brinonex.elsa.notification.NotificationInterval;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.DailyGoalHelper;
import us.brinonex.elsa.screens.helper.LastPlayedAPIHandler;
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;

public class LearningAndSoundSettingsScreenActivity extends ScreenBase {
    /**
     * The main settings view and the edit view are shown one at a time; showEditScreen swaps to
     * the edit view and bindViews swaps back.
     */
    private RelativeLayout settingsLayout;
    private RelativeLayout editingLayout;
    /**
     * True only between showEditScreen and the next bindViews; onBackPressed reads it to return to
     * the settings view instead of finishing.
     */
    private boolean inEditMode;
    /**
     * Built once in onCreate; it schedules the daily reminder, cancels it, and maps a stored hour
     * to a list index.
     */
    private NotificationBuilder notificationBuilder;

    /**
     * These views are looked up again in each bindViews call; while the time list is open,
     * onDailyReminderChanged makes them unclickable and hideTimeList restores them.
     */
    private TextView changeGoalView;
    private TextView changeAdaptivenessView;
    private SwitchCompat audioPlaySwitch;
    private SwitchCompat dailyReminderSwitch;
    private ImageView backButton;
    private ImageView overlay;
    private ListView timeList;
    private RelativeLayout timeListLayout;
    /**
     * Set when the reminder time list slides in; cleared by bindViews, onTimeOverlayClicked and
     * onBackPressed before hideTimeList is called.
     */
    private boolean timeListVisible;
    private SoundPlayer soundPlayer;
    /**
     * Overlay that holds the goal picker; kept GONE except while showLearningGoalPicker has it
     * open.
     */
    private View goalSettingScreen;
    private TextView minutesPerDay;
    private View divider;

    /**
     * Taken from GlobalContext in onCreate before bindViews; most methods dereference it without a
     * null check, so it must be present when the screen opens.
     */
    private Preference prefs;
    private DailyGoalHelper dailyGoalHelper;

    /**
     * Returning true marks every touch as handled, so touches on the open goal picker never fall
     * through to the settings controls underneath it.
     */
    static boolean consumeTouchEvent(View v, MotionEvent event) {
        //Do nothing.. Consume the touch event. This is done to make the background not clickable in the goal setting screen.
        return true;
    }

    /**
     * Single-choice list of goals in which the checked flag lives on each CoachDailyGoalModel
     * rather than in the list view, so the adapter and the models stay in sync through setChecked.
     */
    class LearningGoalAdapter extends ArrayAdapter<CoachDailyGoalModel> {
        private List<CoachDailyGoalModel> goals;

        /**
         * Constructor.
         *
         * @param context  The current context.
         * @param resource The resource ID for a layout file containing a layout to use when
         *                 instantiating views.
         */
        public LearningGoalAdapter(Context context, @NonNull int resource, List<CoachDailyGoalModel> goals) {
            super(context, resource, goals);
            this.goals = goals;
        }

        /**
         * Clears every flag except the one at index; the caller then sets that one, which leaves
         * exactly one goal checked.
         */
        private void uncheckOthers(int index) {
            for (int i = 0; i < goals.size(); i++) {
                if (i != index) {
                    goals.get(i).setChecked(false);
                }
            }
        }

        /**
         * Returns the commitment of the first checked goal that is not null and has a commitment;
         * for example, goals checked as [off, on(20), off] give 20. With nothing checked it falls
         * back to 10 minutes.
         */
        public int getCheckedCommitment() {
            for (CoachDailyGoalModel goal : goals) {
                if (goal != null && goal.getLearningCommitment() != null && goal.isChecked()) {
                    return goal.getLearningCommitment();
                }
            }
            return 10;
        }

        @Override
        public int getCount() {
            return goals.size();
        }

        public void onGoalItemClicked(CoachDailyGoalModel goal, int index, View view) {
            // Tapping the goal that is already checked changes nothing, so the list is not
            // redrawn.
            if (goal.isChecked()) {
                return;
            }
            uncheckOthers(index);
            goal.setChecked(true);
            // Redraws every row so the check marks follow the new flags.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new row only when it
            // does not.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.learning_goal_layout_item, parent, false);
            }

            TextView title = convertView.findViewById(R.id.goal_title);
            TextView time = convertView.findViewById(R.id.goal_time);
            ImageView checkMark = convertView.findViewById(R.id.check_mark);

            // A null goal leaves the recycled row as it was, including its old text and click
            // listener.
            CoachDailyGoalModel goal = goals.get(position);
            if (goal != null) {
                title.setText(DailyGoalHelper.Companion.getGoalNameId(goal.getType()));
                time.setText(getString(R.string.minutes_day, String.valueOf(goal.getLearningCommitment())));
                checkMark.setVisibility(goal.isChecked() ? View.VISIBLE : View.INVISIBLE);
                // The listener is set again on each bind because recycled rows would otherwise
                // keep the handler of the goal they showed before.
                convertView.setOnClickListener(v -> onGoalItemClicked(goal, position, v));
            }
            return convertView;
        }
    }

    /**
     * Lists the reminder times and highlights the row whose hour equals the hour stored in
     * Preference; only the hour is compared, not the minute.
     */
    class NotificationTimeAdapter extends ArrayAdapter<NotificationBuilder.HourMinute> {
        NotificationTimeAdapter(final Context context, final List<NotificationBuilder.HourMinute> times) {
            super(context, 0, times);
        }

        /**
         * Rebuilds and rescrolls the list through showTimeList, then schedules a daily reminder at
         * the tapped row's hour, always on minute 0.
         */
        public void onTimeItemClicked(int position, NotificationBuilder.HourMinute hourMinute, View view) {
            //Refresh the list and update the notification to the selected hour.
            showTimeList(position);
            notificationBuilder.updateNotification(NotificationInterval.DAILY.getInterval(),
                    hourMinute.getHour(), 0, true);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            NotificationBuilder.HourMinute hourMinute = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_view_row_item, parent, false);
            }
            // A new holder is made on every bind and is not kept as the view's tag, so the label
            // is looked up on each call.
            final ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.language_text);
            if (hourMinute != null) {
                viewHolder.label.setText(hourMinute.getDisplayTime());
                // Gray is set first because rows are recycled; without this reset a row that was
                // highlighted earlier would stay highlighted at a different position.
                viewHolder.label.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                //If this hour/minute is selected from the preference, highlight it.
                if (hourMinute.getHour() == prefs.getNotificationTimeHour()) {
                    viewHolder.label.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.hour_text_selected_color));
                }
                // The click goes on the label, so taps on the row outside the label do not choose
                // a time.
                viewHolder.label.setOnClickListener(v -> onTimeItemClicked(position, hourMinute, v));
            }
            return convertView;
        }

        private final class ItemViewHolder {
            TextView label;
        }
    }

    //Fill the reminder time list and scroll to the given index.
    private void showTimeList(int selectedIndex) {
        // A new adapter is built from a fresh NotificationBuilder's hour list on each call, so the
        // highlight is worked out again from the current Preference hour.
        NotificationTimeAdapter notificationTimeAdapter =
                new NotificationTimeAdapter(this, new NotificationBuilder(this).getNotificationHourList());
        timeList.setAdapter(notificationTimeAdapter);
        // Scrolls so the given row is in view; the index comes from
        // notificationBuilder.getSelectedIndex or from the tapped position.
        timeList.setSelection(selectedIndex);
    }

    private void bindVolumeButtons(View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                   ImageView muteVolume, ImageView quarterVolume,
                                   ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume) {

        // The saved level paints the controls before any listener is attached, so the screen opens
        // on the stored volume.
        VolumeType volumeType = prefs.getPhoneDefinedVolumeType();
        updateVolumeViews(volumeType, quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);
        muteVolume.setOnClickListener(v -> {
            onMuteVolumeClicked(quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                    halfVolume, threeFourthVolume, maxVolume, v);
        });
        quarterVolume.setOnClickListener(v -> {
            onQuarterVolumeClicked(quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                    halfVolume, threeFourthVolume, maxVolume, v);
        });
        halfVolume.setOnClickListener(v -> {
            onHalfVolumeClicked(quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                    halfVolume, threeFourthVolume, maxVolume, v);
        });
        threeFourthVolume.setOnClickListener(v -> {
            onThreeFourthVolumeClicked(quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                    halfVolume, threeFourthVolume, maxVolume, v);
        });
        maxVolume.setOnClickListener(v -> {
            onMaxVolumeClicked(quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                    halfVolume, threeFourthVolume, maxVolume, v);
        });
        // Each line segment forwards its tap to the dot at its end, so a tap on either one runs
        // the same handler.
        quarterLine.setOnClickListener(v -> quarterVolume.performClick());
        halfLine.setOnClickListener(v -> halfVolume.performClick());
        threeFourthLine.setOnClickListener(v -> threeFourthVolume.performClick());
        maxLine.setOnClickListener(v -> maxVolume.performClick());
    }

    /**
     * A single layout serves two modes: with showAdaptivenessView true it shows the easy or
     * difficult choices and hides the goal entry field, and with it false it does the reverse.
     */
    private void showEditScreen(String title, String value, boolean showAdaptivenessView) {
        inEditMode = true;
        settingsLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.VISIBLE);

        // Listeners are attached again on each call; onBackClicked hides the keyboard and rebuilds
        // through bindViews, which also leaves edit mode.
        ImageView backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(v -> {
            LearningAndSoundSettingsScreenActivity.this.onBackClicked(v);
        });

        TextView editTag = (TextView) findViewById(R.id.edit_tag);
        editTag.setText(title);

        EditText editView = (EditText) findViewById(R.id.edit_learning_goal);
        editView.setVisibility(showAdaptivenessView ? View.GONE : View.VISIBLE);
        minutesPerDay.setVisibility(showAdaptivenessView ? View.GONE : View.VISIBLE);
        divider.setVisibility(showAdaptivenessView ? View.GONE : View.VISIBLE);
        // In adaptiveness mode the text is still set but the field is hidden; the value passed in
        // is the goal commitment string from bindViews.
        editView.setText(value);
        editView.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.hint_text_color));

        minutesPerDay.setOnClickListener(v -> focusAndShowKeyboard(editView, v));


        RelativeLayout adaptivenessListLayout = (RelativeLayout) findViewById(R.id.adaptiveness_list_layout);
        adaptivenessListLayout.setVisibility(showAdaptivenessView ? View.VISIBLE : View.GONE);

        RelativeLayout easyLayout = (RelativeLayout) findViewById(R.id.easy_layout);
        RelativeLayout difficultLayout = (RelativeLayout) findViewById(R.id.difficult_layout);
        ImageView easyMarker = (ImageView) findViewById(R.id.easy_marker);
        ImageView difficultMarker = (ImageView) findViewById(R.id.difficult_marker);
        TextView easyText = (TextView) findViewById(R.id.easy_text);
        TextView difficultText = (TextView) findViewById(R.id.difficult_text);

        // A stored value that matches neither "difficult" nor the escaped literal is overwritten
        // with the escaped literal, so the two checks below always leave exactly one marker
        // showing.
        if (showAdaptivenessView && !prefs.getAdaptiveness().equals("difficult") && !prefs.getAdaptiveness().equals("\u0622\u0633\u0627\u0646")) {
            prefs.updateAdaptiveness("\u0622\u0633\u0627\u0646");
        }

        // The selected option gets the edit text color and the other gets white, and only the
        // selected one shows its marker.
        easyText.setTextColor(ContextCompat.getColor(getApplicationContext(), prefs.getAdaptiveness().equals("\u0622\u0633\u0627\u0646") ?
                R.color.edit_text_color : R.color.white));
        easyMarker.setVisibility(prefs.getAdaptiveness().equals("\u0622\u0633\u0627\u0646") ? View.VISIBLE : View.INVISIBLE);

        difficultText.setTextColor(ContextCompat.getColor(getApplicationContext(), prefs.getAdaptiveness().equals("difficult") ?
                R.color.edit_text_color : R.color.white));
        difficultMarker.setVisibility(prefs.getAdaptiveness().equals("difficult") ? View.VISIBLE :
                View.INVISIBLE);

        // Tapping an option only changes views; nothing is saved until Done, when onEditDone reads
        // which marker is visible.
        easyLayout.setOnClickListener(v ->
                setEasySelection(easyText, difficultText, easyMarker, difficultMarker, v)
        );

        difficultLayout.setOnClickListener(v ->
                setDifficultSelection(difficultText, easyText, easyMarker, difficultMarker, v)
        );

        TextView doneView = (TextView) findViewById(R.id.done);
        // showAdaptivenessView and the views are captured here, so Done acts on the mode this call
        // opened.
        doneView.setOnClickListener(v -> onEditDone(showAdaptivenessView, easyMarker, editView, v));
    }

    /**
     * Paints the volume level as a filled bar: the mute dot is always blue_white, each dot up to
     * and including the chosen level uses blue_white and the rest use white_blue, and a line is
     * blue_white when the level reaches its dot. For HALF the mute, quarter and half dots and the
     * quarter and half lines are blue_white, while three-fourth and max stay white_blue. Any other
     * value leaves the views as they are.
     */
    private void updateVolumeViews(VolumeType volumeType, View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                   ImageView muteVolume, ImageView quarterVolume,
                                   ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume) {
        switch (volumeType) {
            case MUTE_VOLUME_TYPE:
                muteVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                quarterVolume.setImageResource(R.drawable.volume_round_white_blue_selector);
                halfVolume.setImageResource(R.drawable.volume_round_white_blue_selector);
                threeFourthVolume.setImageResource(R.drawable.volume_round_white_blue_selector);
                maxVolume.setImageResource(R.drawable.volume_round_white_blue_selector);

                //Lines.
                quarterLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                halfLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                threeFourthLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                maxLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                break;
            case QUARTER_VOLUME_TYPE:
                muteVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                quarterVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                halfVolume.setImageResource(R.drawable.volume_round_white_blue_selector);
                threeFourthVolume.setImageResource(R.drawable.volume_round_white_blue_selector);
                maxVolume.setImageResource(R.drawable.volume_round_white_blue_selector);

                //Lines.
                quarterLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                halfLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                threeFourthLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                maxLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                break;
            case HALF_VOLUME_TYPE:
                muteVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                quarterVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                halfVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                threeFourthVolume.setImageResource(R.drawable.volume_round_white_blue_selector);
                maxVolume.setImageResource(R.drawable.volume_round_white_blue_selector);

                //Lines.
                quarterLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                halfLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                threeFourthLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                maxLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                break;
            case THREE_BY_FOURTH_VOLUME_TYPE:
                muteVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                quarterVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                halfVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                threeFourthVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                maxVolume.setImageResource(R.drawable.volume_round_white_blue_selector);

                //Lines.
                quarterLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                halfLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                threeFourthLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                maxLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_white_blue_selector));
                break;
            case MAX_V0LUME_TYPE:
                muteVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                quarterVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                halfVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                threeFourthVolume.setImageResource(R.drawable.volume_round_blue_white_selector);
                maxVolume.setImageResource(R.drawable.volume_round_blue_white_selector);

                //Lines.
                quarterLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                halfLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                threeFourthLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                maxLine.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.volume_line_blue_white_selector));
                break;
            default:
                break;
        }
    }

    /**
     * Sends the new goal as an account upgrade whose body sets only the last field, the
     * commitment. It shows a wait dialog while the call runs, stores the value and rebuilds the
     * screen on success, and reports the status code or the failure otherwise.
     */
    private void updateLearningCommitment(int commitment) {
        UserServerClientInterface service = UserServerClientConfig.getUserServerInterface();
        AccountUpgradeBody accountUpgradeBody = new AccountUpgradeBody(null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, commitment);
        CustomProgressDialog pd = AlertUtils.getCustomProgressDialog(this,
                getString(R.string.please_wait));
        // Shows the dialog only if it is not already showing.
        if (!pd.isShowing()) {
            pd.show();
        }
        service.accountUpgradeCall(accountUpgradeBody).enqueue(new CustomCallback<AccountUpgradeResult>() {
            @Override
            public void response(Call<AccountUpgradeResult> call, Response<AccountUpgradeResult> response) {
                if (response.isSuccessful()) {
                    // On success with no Preference there is nothing to store, so the picker stays
                    // open and only the dialog is closed below.
                    if (prefs != null) {
                        //Update the user commitment
                        UserProfile profile = prefs.getUserProfile();
                        // The profile copy and the saved commitment are both updated; bindViews
                        // then reads the new value through dailyGoalHelper.getSavedDailyGoal for
                        // the goal label.
                        profile.setLearningCommitment(commitment);
                        AlertUtils.showShortToast(getString(R.string.daily_goal_update_message));
                        prefs.updateUserProfile(profile);
                        prefs.setSavedLearningCommitment(commitment);
                        goalSettingScreen.setVisibility(View.GONE);
                        bindViews();
                    }
                } else {
                    RetrofitUtils.showUserServerError(response.code());
                }
                // Runs for success and for error codes alike, so the dialog never stays up after a
                // response.
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void failure(Call<AccountUpgradeResult> call, Throwable t) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                RetrofitUtils.showFailureToast(t);
            }
        });
    }

    private void playConfirmSound() {
        // Stops any running sound first, so each volume tap plays the confirmation from the start;
        // the play call is still guarded on isPlaying.
        soundPlayer.onStop();
        if (!soundPlayer.isPlaying()) {
            // The callbacks are empty because nothing here waits on playback.
            soundPlayer.playSound(R.raw.correct_answer, SoundPlayer.SoundType.SYSTEM_SOUND,
                    new SoundPlayer.SoundPlayerCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onUpdate() {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
        }
    }

    /**
     * Asks the server to reset the user's progress behind a dialog that cannot be cancelled. On
     * success it records analytics, offers a dialog that leads home, and clears local progress. On
     * an error status or a failure it shows a toast.
     */
    final void resetProgress() {
        final CustomProgressDialog progressDialog = AlertUtils
                .getCustomProgressDialog(this, getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface();
        Call<Void> call = userServerInterface.reset();
        call.enqueue(new CustomCallback<Void>() {
            @Override
            public void response(Call<Void> call, Response<Void> response) {
                // The callback can arrive after the screen has closed, so it returns before
                // touching dialogs or resources.
                if (isActivityClosed()) {
                    return;
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                if (response.isSuccessful()) {
                    // Analytics runs before UserCacheCleaner.resetUserProgress is called, so it
                    // reads whatever Preference and the content holder hold before that call.
                    trackProgressReset();
                    String title = getResources().getString(R.string.reset_complete);
                    String message = getResources().getString(R.string.go_home_start_playing);
                    String btnText = getResources().getString(R.string.go_home);
                    AlertUtils.showOkDialog(LearningAndSoundSettingsScreenActivity.this,
                            title,
                            message,
                            btnText,
                            new AlertUtils.YesNoCallBack() {
                                @Override
                                public void onNoButtonPress() {
                                }

                                @Override
                                public void onYesButtonPress() {
                                    ScreenTransitionUtils.moveToHomeScreen(LearningAndSoundSettingsScreenActivity.this);
                                }
                            });

                    // Local caches and the last-played state are cleared as soon as the success
                    // dialog is shown, whichever button is later pressed.
                    UserCacheCleaner.resetUserProgress();
                    new LastPlayedAPIHandler().reset();
                } else {
                    //Show an error message.
                    AlertUtils.showToast(getResources().getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
                if (isActivityClosed()) {
                    return;
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                //Show an error message.
                if (NetworkUtils.isNetworkAvailable(true)) {
                    AlertUtils.showToast(getResources().getString(R.string.something_went_wrong));
                }
            }
        });
    }

    /**
     * Undoes what onDailyReminderChanged does when it opens the list: clears the dimmed overlay,
     * makes the settings controls clickable again, and slides the list out. Callers reset
     * timeListVisible themselves.
     */
    private void hideTimeList() {
        overlay.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        backButton.setClickable(true);
        changeGoalView.setClickable(true);
        changeAdaptivenessView.setClickable(true);
        audioPlaySwitch.setClickable(true);
        dailyReminderSwitch.setClickable(true);
        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(timeListLayout);
    }

    /**
     * The lint warning is suppressed because the picker's touch listener swallows touches without
     * calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showLearningGoalPicker() {
        goalSettingScreen.setVisibility(View.VISIBLE);
        ListView goalsView = (ListView) findViewById(R.id.learning_goals_view);
        ImageView backView = (ImageView) findViewById(R.id.learning_goal_back);
        TextView doneView = (TextView) findViewById(R.id.learning_goal_done);
        // The goal models are checked and unchecked in place, so their checked flags carry the
        // picker's selection from here to Done.
        List<CoachDailyGoalModel> goals = dailyGoalHelper.getCoachDailyGoalModel();

        // With no goals or no preferences the method stops before any adapter or listener is set.
        // The screen made visible above is hidden again first.
        if (ListUtils.isNullOrEmpty(goals) || prefs == null) {
            goalSettingScreen.setVisibility(View.GONE);
            return;
        }
        // Pre-checks the first goal whose commitment equals the saved goal; if none matches,
        // nothing is checked and Done falls back to 10 minutes.
        int learningCommitment = dailyGoalHelper.getSavedDailyGoal();
        for (CoachDailyGoalModel goal : goals) {
            if (goal != null && goal.getLearningCommitment() != null && goal.getLearningCommitment() == learningCommitment) {
                goal.setChecked(true);
                break;
            }
        }
        LearningGoalAdapter learningGoalAdapter = new LearningGoalAdapter(this,
                R.layout.learning_goal_layout_item, goals);
        goalsView.setAdapter(learningGoalAdapter);

        backView.setOnClickListener(v -> onLearningGoalBackClicked(v));

        // The commitment from when the picker opened is captured so Done can tell whether the user
        // picked a different goal.
        doneView.setOnClickListener(v -> onLearningGoalDone(learningGoalAdapter, learningCommitment, v));

        goalSettingScreen.setVisibility(View.VISIBLE);
        // The overlay consumes all touches so the settings behind it cannot be tapped while it is
        // open.
        goalSettingScreen.setOnTouchListener((v, event) -> consumeTouchEvent(v, event));
    }

    /**
     * Records the reset event with the points, the level, the finished lesson count and EPS when
     * each is available. The -1 values act as "missing" markers, so a field whose source is absent
     * is left out of the event.
     */
    private void trackProgressReset() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        // This local prefs, read from GlobalContext, shadows the field of the same name.
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        float eps = -1;
        int lessonFinishedCount = -1;

        // With no tracker or no preferences the event is skipped entirely.
        if (analyticsTracker == null || prefs == null) {
            return;
        }

        if (GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null) {
            lessonFinishedCount = GlobalContext.get(GlobalContext.CONTENT_HOLDER).getLessonFinishedCount();
        }

        Map<String, Object> properties = new HashMap<>();

        LevelPoints levelPoints = prefs.getLevelPoints();
        if (levelPoints != null) {
            properties.put("Points", levelPoints.getTotalPoints());
            properties.put("\u0633\u0637\u062d", levelPoints.getLevel());
        }

        if (lessonFinishedCount != -1) {
            properties.put("Lessons Finished Count", lessonFinishedCount);
        }

        if (prefs.getGlobalScoreHolder() != null) {
            eps = prefs.getGlobalScoreHolder().getEps();
        }

        // An EPS that is truly -1 would be dropped just like a missing score holder.
        if (eps != -1) {
            properties.put("EPS", eps);
        }

        analyticsTracker.recordEventWithParams(AnalyticsEvent.RESET_PROGRESS, properties);
    }

    /**
     * Each volume handler follows the same order: toast for 1000, repaint the bar, store the level
     * in Preference, then play the confirmation sound so it follows the new setting.
     */
    public void onHalfVolumeClicked(View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                    ImageView muteVolume, ImageView quarterVolume,
                                    ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume, View view) {
        AlertUtils.showShortToast(LearningAndSoundSettingsScreenActivity.this.getString(R.string.volume_half), 1000);
        updateVolumeViews(VolumeType.HALF_VOLUME_TYPE, quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);
        prefs.updatePhoneDefinedVolumeType(VolumeType.HALF_VOLUME_TYPE);
        playConfirmSound();
    }


    public void onThreeFourthVolumeClicked(View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                           ImageView muteVolume, ImageView quarterVolume,
                                           ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume, View view) {
        AlertUtils.showShortToast(LearningAndSoundSettingsScreenActivity.this.getString(R.string.volume_three_fourth), 1000);
        updateVolumeViews(VolumeType.THREE_BY_FOURTH_VOLUME_TYPE, quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);
        prefs.updatePhoneDefinedVolumeType(VolumeType.THREE_BY_FOURTH_VOLUME_TYPE);
        playConfirmSound();
    }

    public void onMaxVolumeClicked(View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                   ImageView muteVolume, ImageView quarterVolume,
                                   ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume, View view) {
        AlertUtils.showShortToast(LearningAndSoundSettingsScreenActivity.this.getString(R.string.volume_maximum), 1000);
        updateVolumeViews(VolumeType.MAX_V0LUME_TYPE, quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);
        prefs.updatePhoneDefinedVolumeType(VolumeType.MAX_V0LUME_TYPE);
        playConfirmSound();
    }

    public void onQuarterVolumeClicked(View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                       ImageView muteVolume, ImageView quarterVolume,
                                       ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume, View view) {
        AlertUtils.showShortToast(LearningAndSoundSettingsScreenActivity.this.getString(R.string.volume_one_fourth), 1000);
        updateVolumeViews(VolumeType.QUARTER_VOLUME_TYPE, quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);
        prefs.updatePhoneDefinedVolumeType(VolumeType.QUARTER_VOLUME_TYPE);
        playConfirmSound();
    }

    /**
     * Mute follows the same order as the other levels, confirmation sound included.
     */
    public void onMuteVolumeClicked(View quarterLine, View halfLine, View threeFourthLine, View maxLine,
                                    ImageView muteVolume, ImageView quarterVolume,
                                    ImageView halfVolume, ImageView threeFourthVolume, ImageView maxVolume, View view) {
        AlertUtils.showShortToast(LearningAndSoundSettingsScreenActivity.this.getString(R.string.mute_volume), 1000);
        updateVolumeViews(VolumeType.MUTE_VOLUME_TYPE, quarterLine, halfLine, threeFourthLine, maxLine, muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);
        prefs.updatePhoneDefinedVolumeType(VolumeType.MUTE_VOLUME_TYPE);
        playConfirmSound();
    }

    /**
     * Asks for confirmation first; only the yes button starts the server reset, and cancel does
     * nothing.
     */
    public void onResetProgressClicked(View view) {
        AlertUtils.showYesNoDialog(LearningAndSoundSettingsScreenActivity.this,
                getResources().getString(R.string.reset_progress_title),
                getResources().getString(R.string.reset_progress_popup_desc),
                getResources().getString(R.string.reset_progress_popup_yes),
                getResources().getString(R.string.cancel),
                new AlertUtils.YesNoCallBack() {
                    @Override
                    public void onNoButtonPress() {
                    }

                    @Override
                    public void onYesButtonPress() {
                        resetProgress();
                    }
                });
    }

    /**
     * value is the goal commitment string; in adaptiveness mode the edit screen hides the field
     * that would show it.
     */
    public void onAdaptivenessClicked(String value, View view) {
        showEditScreen(LearningAndSoundSettingsScreenActivity.this.getString(R.string.adaptiveness), value, true);
    }

    public void onCloseClicked(View view) {
        finish();
    }

    /**
     * Used by the cancel button under the time list; it clears the flag and hides the list.
     */
    public void onTimeOverlayClicked(View view) {
        timeListVisible = false;
        hideTimeList();
    }

    /**
     * In adaptiveness mode the visible marker decides the stored value, with the escaped literal
     * for easy and "difficult" otherwise. In goal mode an empty or blank entry shows a toast and
     * stays in edit mode, and any other text goes back to the settings view through bindViews.
     */
    public void onEditDone(boolean showAdaptivenessView, ImageView easyMarker, EditText editView, View view) {
        if (showAdaptivenessView) {
            String selectedValue = easyMarker.getVisibility() == View.VISIBLE ? "\u0622\u0633\u0627\u0646" : "difficult";
            prefs.updateAdaptiveness(selectedValue);
            bindViews();
        } else {
            hideKeyboard();
            if (editView.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "Learning goal is empty", Toast.LENGTH_SHORT).show();
            } else {
                bindViews();
            }
        }
    }

    /**
     * Turning the switch on opens the time list scrolled to the stored hour, dims the screen,
     * locks the other controls, slides the list up and schedules a daily reminder at the stored
     * hour and minute. Turning it off cancels the reminder and clears the stored interval, but
     * only when one is stored. The next bindViews reads that interval to set the switch.
     */
    public void onDailyReminderChanged(CompoundButton button, boolean value) {
        dailyReminderSwitch.setChecked(value);
        if (value) {
            //Show the time selection list as a view.
            timeListVisible = true;
            int hour = prefs.getNotificationTimeHour();
            showTimeList(notificationBuilder.getSelectedIndex(hour));
            overlay.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.overlay_bg_color));
            timeListLayout.setVisibility(View.VISIBLE);
            backButton.setClickable(false);
            changeGoalView.setClickable(false);
            changeAdaptivenessView.setClickable(false);
            audioPlaySwitch.setClickable(false);
            dailyReminderSwitch.setClickable(false);
            YoYo.with(Techniques.SlideInUp).duration(200).playOn(timeListLayout);
            notificationBuilder.updateNotification(NotificationInterval.DAILY.getInterval(),
                    prefs.getNotificationTimeHour(), prefs.getNotificationTimeMinute(), true);
        } else {
            if (prefs.getNotificationInterval() != null) {
                notificationBuilder.cancelNotiication();
                prefs.updateNotificationInterval(null);
            }
        }
    }

    /**
     * Shows easy as selected; setDifficultSelection is its mirror, and together they keep exactly
     * one marker visible.
     */
    public void setEasySelection(TextView easyText, TextView difficultText, ImageView easyMarker, ImageView difficultMarker, View v) {
        easyText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.edit_text_color));
        difficultText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        easyMarker.setVisibility(View.VISIBLE);
        difficultMarker.setVisibility(View.INVISIBLE);
    }

    public void setDifficultSelection(TextView difficultText, TextView easyText, ImageView easyMarker, ImageView difficultMarker, View v) {
        difficultText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.edit_text_color));
        easyText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        easyMarker.setVisibility(View.INVISIBLE);
        difficultMarker.setVisibility(View.VISIBLE);
    }

    public void focusAndShowKeyboard(EditText editView, View v) {
        editView.requestFocus();
        // Puts the cursor after the existing text before asking for the soft keyboard.
        editView.setSelection(editView.getText().length());
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onAudioPlayChanged(CompoundButton button, boolean value) {
        // The preference is written first; bindViews later reads it back to set the switch.
        prefs.updateAudioAutoPlayForHints(value);
        audioPlaySwitch.setChecked(value);
    }

    public void onLearningGoalClicked(View view) {
        showLearningGoalPicker();
    }

    private void hideKeyboard() {
        // The window token comes from the focused view, so with nothing focused there is no
        // keyboard to hide and the call is skipped.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void onBackClicked(View view) {
        // Leaves edit mode without saving anything; bindViews restores the settings view.
        hideKeyboard();
        bindViews();
    }

    public void onLearningGoalBackClicked(View view) {
        goalSettingScreen.setVisibility(View.GONE);
    }

    /**
     * Calls the server only when the goal changed; for example, opening on 15 and picking 20 sends
     * 20, while picking 15 again just closes the picker.
     */
    public void onLearningGoalDone(LearningGoalAdapter learningGoalAdapter, int learningCommitment, View view) {
        int selectedCommitment = learningGoalAdapter.getCheckedCommitment();
        if (learningCommitment != selectedCommitment) {
            updateLearningCommitment(selectedCommitment);
        } else {
            goalSettingScreen.setVisibility(View.GONE);
            bindViews();
        }
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Learning And Sound Settings Screen";
    }

    @Override
    public void onBackPressed() {
        if (timeListVisible) {
            timeListVisible = false;
            hideTimeList();
        } else if (goalSettingScreen != null && goalSettingScreen.getVisibility() == View.VISIBLE) {
            goalSettingScreen.setVisibility(View.GONE);
        } else if (inEditMode) {
            bindViews();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_and_sound_settings_screen);
        // The helpers, layouts and prefs must be set before bindViews, which uses all of them.
        soundPlayer = new SoundPlayer(this);
        dailyGoalHelper = new DailyGoalHelper();
        settingsLayout = (RelativeLayout) findViewById(R.id.learning_and_sound_settings_layout);
        editingLayout = (RelativeLayout) findViewById(R.id.learning_and_sound_editing_layout);
        goalSettingScreen = findViewById(R.id.learning_goal_setting_screen);
        minutesPerDay = (TextView) findViewById(R.id.minutesPerDays);
        divider = findViewById(R.id.viewLine);
        notificationBuilder = new NotificationBuilder(this);
        prefs = GlobalContext.get(GlobalContext.PREFS);
        bindViews();
    }

    /**
     * Returns to the plain settings view and clears both mode flags, then looks up every control
     * again, fills it from Preference and reattaches its listener. This is why a call after any
     * edit refreshes the whole screen.
     */
    private void bindViews() {
        settingsLayout.setVisibility(View.VISIBLE);
        editingLayout.setVisibility(View.GONE);
        inEditMode = false;
        timeListVisible = false;

        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> onCloseClicked(v));

        // The saved goal is read once and shared by the goal label and the adaptiveness handler
        // below.
        String commitment = String.valueOf(dailyGoalHelper.getSavedDailyGoal());

        TextView goal = (TextView) findViewById(R.id.learning_goal_text);
        goal.setText(getString(R.string.minutes_day, commitment));

        changeGoalView = (TextView) findViewById(R.id.change_learning_goal);
        changeGoalView.setOnClickListener(v -> onLearningGoalClicked(v));

        TextView adaptiveness = (TextView) findViewById(R.id.adaptiveness_type);
        // Any stored value other than "difficult" is shown as easy.
        adaptiveness.setText(prefs.getAdaptiveness().equals("difficult") ? R.string.difficult : R.string.easy);

        changeAdaptivenessView = (TextView) findViewById(R.id.change_adaptiveness_type);
        changeAdaptivenessView.setOnClickListener(v -> onAdaptivenessClicked(commitment, v));

        audioPlaySwitch = (SwitchCompat) findViewById(R.id.audio_play_switch);
        audioPlaySwitch.setChecked(prefs.isAudioAutoPlayForHints());
        audioPlaySwitch.setOnCheckedChangeListener((button, value) -> {
            onAudioPlayChanged(button, value);
        });

        View quarterLine = findViewById(R.id.one_by_fourth_volume_line);
        View halfLine = findViewById(R.id.half_volume_line);
        View threeFourth = findViewById(R.id.three_by_fourth_volume_line);
        View maxLine = findViewById(R.id.max_volume_line);
        ImageView muteVolume = (ImageView) findViewById(R.id.mute_volume);
        ImageView quarterVolume = (ImageView) findViewById(R.id.one_by_fourth_volume);
        ImageView halfVolume = (ImageView) findViewById(R.id.half_volume);
        ImageView threeFourthVolume = (ImageView) findViewById(R.id.three_by_fourth_volume);
        ImageView maxVolume = (ImageView) findViewById(R.id.max_volume);

        bindVolumeButtons(quarterLine, halfLine, threeFourth, maxLine,
                muteVolume, quarterVolume,
                halfVolume, threeFourthVolume, maxVolume);

        timeList = (ListView) findViewById(R.id.time_list);
        timeListLayout = (RelativeLayout) findViewById(R.id.time_list_layout);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
        // The slide-in animation is attached, but the list stays hidden until the reminder switch
        // is turned on.
        timeListLayout.setAnimation(anim);
        timeListLayout.setVisibility(View.GONE);
        //Background overlay with transparency effect.
        overlay = (ImageView) findViewById(R.id.overlay);
        //Daily reminder.
        dailyReminderSwitch = (SwitchCompat) findViewById(R.id.daily_reminder_switch);
        // The switch shows on when a notification interval is stored.
        dailyReminderSwitch.setChecked(prefs.getNotificationInterval() != null);
        dailyReminderSwitch.setOnCheckedChangeListener((button, value) -> {
            onDailyReminderChanged(button, value);
        });

        TextView cancelView = (TextView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(v -> onTimeOverlayClicked(v));

        //Reset Elsa score.
        TextView resetProgressView = (TextView) findViewById(R.id.reset_progress_button);
        // Leads to the confirmation dialog before anything is reset.
        resetProgressView.setOnClickListener(v -> onResetProgressClicked(v));
    }
}
