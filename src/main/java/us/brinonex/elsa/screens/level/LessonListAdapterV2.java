/*
 * Adapter for a list in which each row is one sub-module of a module, showing either a nested,
 * non-scrolling list of its lessons or a claim panel that unlocks them. Tapping a lesson row calls
 * onLessonClick. That method starts a lesson that is already fully downloaded. For an unlocked
 * lesson that still needs files, it downloads them through LessonDownloadHelper while the
 * activity's get-ready overlay is visible. For a locked lesson it opens a survey, an unlock popup
 * or the trial screen. The field lastLessonDownload is shared between onLessonClick,
 * setmLastLessonDownload and the download callback, and it decides which finished download may
 * launch its lesson. The hosting ScreenBase must be a LevelsScreenActivity, because several paths
 * cast to it.
 */
package us.brinonex.elsa.screens.level;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.firebase.model.InviteFriendPaywallContent;
import us.brinonex.elsa.fonts.FontUtils;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.log.Logger;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.HandPointerTracker;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro;
import us.brinonex.elsa.screens.dialogs.PopupReferAFriendCredit;
import us.brinonex.elsa.screens.dialogs.SurveyPopupHandler;
import us.brinonex.elsa.screens.helper.CommonHelperClass;
import us.brinonex.elsa.screens.helper.LessonDownloadHelper;
import us.brinonex.elsa.screens.helper.LevelsScreenHelper;
import us.brinonex.elsa.screens.home.NonScrollListView;
import us.brinonex.elsa.screens.onboarding.TrialActivity;
import us.brinonex.elsa.screens.utils.LevelViewUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

//Populates the list view with the sub modules of a module and their lessons

public class LessonListAdapterV2 extends ArrayAdapter<SubModuleEntry> {
    private final ScreenBase activity;
    /**
     * Source of the LessonInfo records searched by findLessonInfo and of the module id used to
     * build the download folder path.
     */
    private final us.brinonex.elsa.api.content.server.model.Module module;
    private final String language;
    private final List<SubModuleEntry> subModuleEntries;
    private final String sourceScreen;
    private final String sourceTag;
    private final boolean hasPaywall;
    private final boolean isReplay;
    private final String sourceLabel;
    /**
     * Lesson most recently sent to download. A completed download only launches its lesson if it
     * is still this one.
     */
    private LocalLesson lastLessonDownload;
    private final Theme theme;
    private final LevelsScreenHelper levelsScreenHelper;
    /**
     * Read once in the constructor. When it is null, getView skips the finished-count and
     * checkmark area entirely.
     */
    private ContentHolder contentHolder;
    /**
     * Feature flag read once at construction. When true, locked lessons keep normal text styling
     * and an active icon, and show a lock status icon instead of dimmed text.
     */
    private final boolean proTagEnabled;

    /**
     * Stores the shared list of sub-module entries that the base ArrayAdapter also holds. getView
     * reads entries from that list by position.
     */
    public LessonListAdapterV2(@NonNull Context context, int resource, ScreenBase activity, List<SubModuleEntry> subModuleEntries,
                               String language, us.brinonex.elsa.api.content.server.model.Module module, Theme theme, LevelsScreenHelper levelsScreenHelper,
                               String sourceScreen, String sourceTag, PopupReferAFriendCredit referFriendCreditPopup, boolean hasPaywall, boolean isReplay, String sourceLabel) {
        super(context, resource, subModuleEntries);
        this.activity = activity;
        this.levelsScreenHelper = levelsScreenHelper;
        this.subModuleEntries = subModuleEntries;
        this.language = language;
        this.module = module;
        this.theme = theme;
        this.sourceScreen = sourceScreen;
        this.sourceTag = sourceTag;
        this.hasPaywall = hasPaywall;
        this.isReplay = isReplay;
        this.sourceLabel = sourceLabel;
        this.contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        proTagEnabled = CommonHelperClass.Companion.getFlagAndroidProTag();
    }



    /**
     * Caches the child views of one sub-module row. It is stored as the row's tag so that recycled
     * rows skip findViewById.
     */
    private class  SubModuleViewHolder{
        private NonScrollListView subList;
        private TextView submoduleTitle;
        private ImageView checkmarkImage;
        private TextView lessonsCount;
        private View emptyView;
        private LinearLayout claimLevelLayout;
        private TextView unlockTitle;
        private TextView claimLevelButton;


    }

    /**
     * Inner, non-static adapter, so it reuses the outer adapter's language, activity and
     * proTagEnabled. It also sends every lesson tap to the outer onLessonClick.
     */
    class LessonSubListAdapter extends ArrayAdapter<LocalLessonEntry> {
        private final List<LocalLessonEntry> lessonEntries;
        private final Context context;

        /**
         * Caches the child views of one lesson row and is kept in the row view's tag.
         */
        class  LessonItemViewHolder{
            ImageView lessonIcon;
            ImageView statusIcon;
            TextView lessonTitle;
            TextView lessonDifficulty;
            View lessonLayout;
            ImageView handGuideDownload;
            ImageView circleBgDownload;

        }

        /**
         * Constructor.
         *
         * @param context       context.
         * @param resource      resource.
         * @param lessonEntries lesson.
         */
        public LessonSubListAdapter(Context context, @NonNull int resource, List<LocalLessonEntry> lessonEntries, int subModulePosition) {
            super(context, resource, lessonEntries);
            this.context = context;
            this.lessonEntries = lessonEntries;
        }

        /**
         * Binds one lesson row. It inflates a row only when none is recycled, and otherwise reuses
         * the holder stored in the tag.
         */
        @NonNull
        @Override
        public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
            LessonItemViewHolder viewHolder;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.lesson_sub_list_item_v2, parent, false);
                viewHolder = new LessonItemViewHolder();
                viewHolder.lessonIcon = view.findViewById(R.id.lesson_icon);
                viewHolder.statusIcon = view.findViewById(R.id.status_icon);
                viewHolder.lessonTitle = view.findViewById(R.id.lesson_id);
                viewHolder.lessonDifficulty = view.findViewById(R.id.lesson_difficulty);
                viewHolder.lessonLayout = view.findViewById(R.id.lesson_layout);
                viewHolder.handGuideDownload = view.findViewById(R.id.hand_guide_download);
                viewHolder.circleBgDownload = view.findViewById(R.id.circle_bg_download);
                view.setTag(viewHolder);
            } else {
                viewHolder = (LessonItemViewHolder) view.getTag();
            }

            //Current lesson object
            final LocalLesson lesson = lessonEntries.get(position).getLocalLesson();
            viewHolder.lessonDifficulty.setText(lesson.getDifficultyLevel());

            //Lesson title
            String lessonTitle = lesson.getNameI18n(language) + " - " + lesson.getTitleI18n(language);
            viewHolder.lessonTitle.setText(lessonTitle);
            // Colours, typefaces and visibilities are reset on every bind, because a recycled row
            // may still carry the locked styling of a lesson shown earlier.
            viewHolder.circleBgDownload.setVisibility(View.INVISIBLE);
            viewHolder.handGuideDownload.setVisibility(View.INVISIBLE);
            viewHolder.lessonTitle.setTextColor(activity.getResources().getColor(R.color.white));
            viewHolder.lessonDifficulty.setTextColor(activity.getResources().getColor(R.color.lesson_list_difficulty_text_color));
            viewHolder.lessonTitle.setTypeface(FontUtils.INSTANCE.getSFPRODISPLAYTextSemiBoldTypeFace(activity));
            viewHolder.lessonDifficulty.setTypeface(FontUtils.INSTANCE.getSFPRODISPLAYTextMediumTypeFace(activity));
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
            // Four outcomes: unlocked and played shows a star image for its star count; unlocked
            // and unplayed shows the next arrow; locked with the pro tag shows the lock icon with
            // normal text; locked without it dims both texts, uses lighter typefaces and shows the
            // locked icon.
            if (lesson.isUnlocked()) {
                if (lesson.isPlayed()) {
                    viewHolder.statusIcon.setImageResource(LevelViewUtils.getStarRatingImageId(lesson.getStars()));
                } else {
                    viewHolder.statusIcon.setImageResource(R.drawable.lesson_list_next_arrow_selector);
                }
            } else {
                if (proTagEnabled) {
                    viewHolder.statusIcon.setImageResource(R.drawable.coach_v3_lesson_list_lock_ic);
                } else {
                    viewHolder.lessonTitle.setTextColor(activity.getResources().getColor(R.color.lesson_list_locked_text_color));
                    viewHolder.lessonDifficulty.setTextColor(activity.getResources().getColor(R.color.lesson_list_locked_text_color));
                    viewHolder.lessonTitle.setTypeface(FontUtils.INSTANCE.getSFPRODISPLAYTextMediumTypeFace(activity));
                    viewHolder.lessonDifficulty.setTypeface(FontUtils.INSTANCE.getSFPRODISPLAYTextRegularTypeFace(activity));
                    viewHolder.statusIcon.setImageResource(R.drawable.lesson_locked_icon_v2);
                }
            }

            // The icon for the game type is drawn in its active form when the lesson is unlocked
            // or the pro tag is on. Only locked lessons without the pro tag get the inactive form.
            viewHolder.lessonIcon.setImageResource(LevelViewUtils.getLessonIconV2(lesson.getGameType(), proTagEnabled || lesson.isUnlocked()));

            //Adding lesson click listener
            viewHolder.lessonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onLessonClick runs first. The video-conversation event below is then
                    // recorded even if onLessonClick returned early because input was disabled, or
                    // showed a paywall for a locked lesson.
                    onLessonClick(lesson);
                    if (lesson.getGameType() == GameType.VIDEO_CONVERSATION){
                        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                        if (analyticsTracker != null) {
                            // Event parameters are the module id and the lesson id under two fixed
                            // keys. Nothing is recorded when no analytics tracker is registered.
                            HashMap map = new HashMap<>() ;
                            map.put("Module Id", lesson.getModuleId());
                            map.put("سطح Id", lesson.getLessonId());
                            analyticsTracker.recordEventWithParams(AnalyticsEvent.VC_OPEN_VIDEO_CONVERSATION, map);
                        }

                    }
                }
            });

            return view;

        }
    }

    /**
     * Linear search of the module's lessons by string lesson id. It returns the first match, or
     * null when no lesson matches.
     */
    private LessonInfo findLessonInfo(String lessonId) {
        for (LessonInfo lessonInfo : module.getLessons()) {
            if (lessonInfo.getLessonId().equals(lessonId)) {
                return lessonInfo;
            }
        }

        return null;
    }

    /**
     * Collects the numeric ids of only the locked lessons and takes the module id from the first
     * lesson whose module id is non-empty. For example, with lessons A unlocked, B locked and C
     * locked, it claims [B, C]. If every lesson is already unlocked, an empty list is still
     * passed, and an empty lesson list passes an empty module id.
     */
    public void claimSubModuleLevels(List lessons, SubModuleEntry subModuleEntry, View view) {
        List<Integer> lessonIdsList = new ArrayList();
        String moduleId = "";
        for (LocalLessonEntry localLessonEntry: (List<LocalLessonEntry>) lessons) {
            if (!localLessonEntry.getLocalLesson().isUnlocked()) {
                lessonIdsList.add(localLessonEntry.getLocalLesson().getId());
            }
            if (StringUtils.isNullOrEmpty(moduleId)) {
                moduleId = localLessonEntry.getLocalLesson().getModuleId();
            }
        }
        new ClaimLevelHelper((LevelsScreenActivity) activity).claimLevel(lessonIdsList, subModuleEntry.getSubModule().getSubmoduleId(), subModuleEntry.getSubModule().getName(), moduleId);
    }


    /**
     * Downloads the files of a single lesson. On a missing LessonInfo it shows the failure toast
     * and returns before the overlay is shown, so no overlay is left open.
     */
    public void downloadLesson(final LocalLesson localLesson) {
        final List<LessonInfo> lessonList = new ArrayList<LessonInfo>();
        final LessonInfo lessonInfo = findLessonInfo(localLesson.getLessonId());
        if (lessonInfo == null) {
            AlertUtils.showToast(activity.getString(R.string.download_lesson_message_fail));
            return;
        }

        lessonList.add(lessonInfo);
        ((LevelsScreenActivity) activity).enableGetReadyVisibility(View.VISIBLE);
        // Files go under the app modules directory in a folder named after the module id.
        String folderPath = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + module.getModuleId();
        File file = FileUtils.getDirectoryFile(folderPath, false);
        //Start downloading
        LessonDownloadHelper downloadHelper = new LessonDownloadHelper(activity, lessonList, file.getAbsolutePath(), module.getModuleId(),
                new LessonDownloadHelper.DownloadCallBack() {
                    @Override
                    public void onSuccess() {
                        // Success from the helper is checked again on disk. A lesson that is still
                        // not fully downloaded shows the failure toast instead of starting.
                        if (LevelUtils.isLessonDownloadedFully(localLesson)) {
                            //If lesson downloaded successfully then start lesson activity
                            if (lastLessonDownload.equals(localLesson) && ((LevelsScreenActivity) activity).isGetreadyVisible()) {
                                LevelUtils.startLessonWithSource(activity, localLesson, theme.getThemeId(), sourceScreen, sourceTag, hasPaywall, isReplay, sourceLabel);

                            }
                        } else {
                            //If lesson download failure then show failure message
                            AlertUtils.showToast(activity.getString(R.string.download_lesson_message_fail));
                        }
                        //Hide get ready page
                        ((LevelsScreenActivity) activity).enableGetReadyVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int code, int messageId) {
                        //Hide get ready page
                        ((LevelsScreenActivity) activity).enableGetReadyVisibility(View.GONE);
                        //Show Lesson download failed message
                        AlertUtils.showToast(activity.getString(R.string.download_lesson_message_fail));
                    }
                },
                ((LevelsScreenActivity) activity));
        downloadHelper.downloadLessons();
    }

    /**
     * Binds one sub-module row. It inflates it or reuses its holder, then chooses between the
     * claim panel and the lesson list, and finally updates the progress counter.
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        SubModuleViewHolder subModuleViewHolder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.lesson_list_main_item_v2, parent, false);
            subModuleViewHolder = new SubModuleViewHolder();
            subModuleViewHolder.subList = view.findViewById(R.id.sub_list);
            subModuleViewHolder.submoduleTitle = view.findViewById(R.id.submodule_title);
            subModuleViewHolder.checkmarkImage = view.findViewById(R.id.checkmark_image);
            subModuleViewHolder.lessonsCount = view.findViewById(R.id.lessons_count);
            subModuleViewHolder.emptyView = view.findViewById(R.id.empty_view);
            subModuleViewHolder.claimLevelLayout = view.findViewById(R.id.claim_level_layout);
            subModuleViewHolder.unlockTitle = view.findViewById(R.id.unlock_title);
            subModuleViewHolder.claimLevelButton = view.findViewById(R.id.claim_level_button);
            view.setTag(subModuleViewHolder);

        } else {
            subModuleViewHolder = (SubModuleViewHolder) view.getTag();
        }
        // Only the first row shows the spacer view. Recycled rows are set explicitly either way.
        if (position == 0) {
            subModuleViewHolder.emptyView.setVisibility(View.VISIBLE);
        } else {
            subModuleViewHolder.emptyView.setVisibility(View.GONE);
        }

        SubModuleEntry subModuleEntry = subModuleEntries.get(position);
        // Sub-modules are numbered from one. Position 0 gets number 1, so the title reads the
        // fixed prefix, then "1 - ", then the localized sub-module name.
        int subModuleNo = position + 1;
        if (subModuleEntry != null) {
            subModuleViewHolder.submoduleTitle.setText(TextUtils.concat("سطح " + subModuleNo + " - " + subModuleEntry.getSubModule().getNamesI18n(language)));

            List<LocalLessonEntry> lessons = subModuleEntry.getLocalLessonEntries();
            // The helper decides from whether the sub-module is fully unlocked. When the claim
            // panel is shown, the lesson list is hidden, so its lessons cannot be tapped.
            if (levelsScreenHelper.showClaimButton(subModuleEntry.isFullyUnlocked())) {
                subModuleViewHolder.subList.setVisibility(View.GONE);
                subModuleViewHolder.claimLevelLayout.setVisibility(View.VISIBLE);
                InviteFriendPaywallContent inviteFriendPaywallContent = levelsScreenHelper.getPaywallContent();
                // Without paywall content, both the message and the button text are set to empty
                // strings rather than left as they were.
                subModuleViewHolder.unlockTitle.setText(inviteFriendPaywallContent != null ? inviteFriendPaywallContent.getClaimLevelMessageText() : "");
                subModuleViewHolder.claimLevelButton.setText(inviteFriendPaywallContent != null ? inviteFriendPaywallContent.getClaimLevelButtonText() : "");
                // The listener captures this bind's lessons and entry. Rebinding a recycled row
                // replaces it, so a tap always claims the sub-module currently shown.
                subModuleViewHolder.claimLevelButton.setOnClickListener(view1 -> claimSubModuleLevels(lessons, subModuleEntry, view1) );
            } else {
                subModuleViewHolder.subList.setVisibility(View.VISIBLE);
                subModuleViewHolder.claimLevelLayout.setVisibility(View.GONE);
                // A new nested adapter is created on every bind of the row, built over this
                // sub-module's lesson entries.
                LessonSubListAdapter lessonSubListAdapter = new LessonSubListAdapter(activity, R.layout.lesson_sub_list_item_v2, lessons, position);
                subModuleViewHolder.subList.setAdapter(lessonSubListAdapter);
            }

            if (this.contentHolder != null) {
                // Example: 3 of 5 lessons finished shows "3/5"; 5 of 5 hides the count and shows
                // the checkmark. A sub-module with no lessons compares 0 with 0 and also shows the
                // checkmark.
                final int totalLevels = lessons.size();
                int subModuleLevelCount = levelsScreenHelper.getLessonsFinishedCount(lessons);
                if (totalLevels == subModuleLevelCount) {
                    subModuleViewHolder.lessonsCount.setVisibility(View.GONE);
                    subModuleViewHolder.checkmarkImage.setVisibility(View.VISIBLE);
                } else if (subModuleLevelCount < totalLevels) {
                    subModuleViewHolder.lessonsCount.setVisibility(View.VISIBLE);
                    subModuleViewHolder.checkmarkImage.setVisibility(View.GONE);
                    subModuleViewHolder.lessonsCount.setText(TextUtils.concat(subModuleLevelCount + "/" + totalLevels));
                }
            }
        }
        return view;
    }

    /**
     * Central tap handler. A global input lock drops repeated taps while one is being handled. The
     * lock only covers this synchronous work, and a started download continues after it is
     * released.
     */
    public void onLessonClick(final LocalLesson localLesson) {
        if (ViewUtils.isUserInputDisabled())
            return;

        ViewUtils.disableUserinput();


        //Click on a un locked lesson
        if (localLesson.isUnlocked()) {
            Logger.log("Lesson download link " + localLesson.getDownloadLink());
            // A lesson with no game type cannot be played, so only a toast is shown and nothing is
            // downloaded.
            if (localLesson.getGameType() == null) {
                //If the game type is null - then display in the message that lesson is not supported
                AlertUtils.showToast(activity.getString(R.string.lesson_not_supported_try_later));
            } else if (LevelUtils.isLessonDownloadedFully(localLesson)) {
                //If lesson is already downloaded then start lesson activity
                LevelUtils.startLessonWithSource(activity, localLesson, theme.getThemeId(), sourceScreen, sourceTag, hasPaywall, isReplay, sourceLabel);
            }

            //Download Lesson contents
            else {
                //Setting pointer tracking information
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                // Marks the hand-pointer hint for the level screen as shown, then writes the
                // tracker back, because the change is only kept through updateHandPointerTracker.
                if (preference != null) {
                    HandPointerTracker tracker = preference.getHandPointerTracker();
                    tracker.setPointerLevelScreenShown(true);
                    preference.updateHandPointerTracker(tracker);
                }

                //Downloading Lesson
                lastLessonDownload = localLesson;
                ((LevelsScreenActivity) activity).clearProgress();
                downloadLesson(localLesson);
            }
        } else {
            // Locked lesson. A logged-in user gets the survey when the survey handler allows it,
            // and otherwise the unlock popup. A user who is not logged in is sent to TrialActivity
            // with the sign-in flag set to false.
            if (GlobalContext.get(GlobalContext.PREFS).getUserSessionInfo().isUserLoggedIn()) {
                //If the lesson is locked then show the survey or the unlock paywall
                SurveyPopupHandler surveyPopupHandler = new SurveyPopupHandler(activity, GlobalContext.get(GlobalContext.ANALYTICS_TRACKER));
                if(surveyPopupHandler.canShowSurvey()){
                    surveyPopupHandler.showSurveyPopup();
                } else{
                    PopupConfirmUnlockPro popupConfirmUnlockPro = new PopupConfirmUnlockPro(activity, GlobalContext.get(GlobalContext.ANALYTICS_TRACKER),  "Elsa Level List Screen", PopupConfirmUnlockPro.TYPE.NORMAL);
                    popupConfirmUnlockPro.showConfirmUnlockPro();
                }
            } else {
                Intent intent = new Intent(activity.getApplicationContext(), TrialActivity.class);
                intent.putExtra("sign.in.screen.key", false);
                activity.startActivity(intent);
            }

        }

        //Release lock for user input
        ViewUtils.enableUserInput();
    }

    /**
     * Lets the screen replace or clear the tracked lesson. This changes whether a download that
     * finishes later is allowed to start its lesson.
     */
    public void setmLastLessonDownload(LocalLesson localLesson){
        this.lastLessonDownload = localLesson;
    }

}
