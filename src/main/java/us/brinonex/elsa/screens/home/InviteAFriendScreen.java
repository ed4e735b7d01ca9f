/*
 * Shows the invite-a-friend screen. onCreate takes the shared InviteFriendHelper, or builds its
 * own, and reads its content. With no content it shows a toast, logs an analytics event and
 * closes. Otherwise it fills the invite button, status box, friend count and benefit text from
 * that content, with fixed fallback texts. The invite button passes the reward id, subject and
 * body to InviteFriendLinkGenerator. updateScreen runs after onCreate and on every restart: for
 * users who are not Pro it lists the lessons unlocked by referrals, and otherwise it shows the
 * benefit panel; the nested adapter binds each lesson row.
 */
package us.brinonex.elsa.screens.home;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralInfo;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralUnlockedLesson;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.firebase.model.InviteFriendContent;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.HomeScreenHelper;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.helper.InviteFriendLinkGenerator;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.utils.LevelViewUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class InviteAFriendScreen extends ScreenBase {
    private ListView lessonListView;
    private InviteFriendHelper inviteHelper;
    /**
     * Replaced in onCreate by the intent extra, which can be null; every later check uses
     * isNullOrEmpty, so null and empty both mean "no custom description".
     */
    private String description = "";

    @Override
    public String getScreenIdentifier() {
        return "Invite Friend Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_a_friend_screen);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);

        description = getIntent().getStringExtra("invite.friend.description");
        // Captured once, so the button and benefit texts keep the Pro status from creation time,
        // while updateScreen asks SubscriptionUtils again on each refresh.
        final boolean isPremium = SubscriptionUtils.isElsaPro();
        inviteHelper = GlobalContext.get(GlobalContext.INVITE_FRIEND_HELPER);

        // With no helper registered globally, a new one is built and kept only in this screen's
        // field.
        if (inviteHelper == null) {
            inviteHelper = new InviteFriendHelper(this, preference);
        }

        final InviteFriendContent content = inviteHelper.getContent();
        // The early return is needed because finish() does not stop onCreate; without it the code
        // below would dereference the null content.
        if (content == null) {
            AlertUtils.showToast(getString(R.string.failed_to_load_details_try_again));

            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                String key = (inviteHelper != null) ? inviteHelper.getKey() : "";
                Map<String, Object> analyticsMap = new HashMap<>();
                // The key is added only when non-empty, so the failure event can be sent with an
                // empty parameter map.
                if (!StringUtils.isNullOrEmpty(key)) {
                    analyticsMap.put("Key", key);
                }

                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.FAILED_TO_LOAD_INVITE_FRIEND_SCREEN, analyticsMap);
            }

            finish();
            return;
        }

        ImageView backView = findViewById(R.id.close_icon);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView inviteButton = findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reward id is read when the button is tapped, not when the screen is created,
                // and falls back to "free_3_lessons" when empty.
                String rewardId = inviteHelper.getRewardId();
                rewardId = StringUtils.isNullOrEmpty(rewardId) ? "free_3_lessons" : rewardId;

                // Null or empty sharing texts become "", so the generator always receives non-null
                // strings.
                final String subject = (!StringUtils.isNullOrEmpty(content.getSharingSubject())) ?
                        content.getSharingSubject() : "";

                final String body = (!StringUtils.isNullOrEmpty(content.getSharingBody())) ?
                        content.getSharingBody() : "";

                InviteFriendLinkGenerator linkGenerator = new InviteFriendLinkGenerator(
                        InviteAFriendScreen.this,
                        rewardId,
                        subject,
                        body);
                linkGenerator.generateLink();
            }
        });

        String buttonText;
        // Pro and free users get different button texts; either falls back to "Invite friends"
        // below.
        if (isPremium) {
            buttonText = content.getScreenButtonProText();
        } else {
            buttonText = content.getScreenButtonFreeText();
        }

        buttonText = StringUtils.isNullOrEmpty(buttonText) ? "Invite friends" : buttonText;
        inviteButton.setText(buttonText);

        TextView statusBoxTitle = findViewById(R.id.status_box_text);
        String title = (!StringUtils.isNullOrEmpty(content.getScreenStatusBoxText())) ?
                content.getScreenStatusBoxText() : "Friends Arrived";
        statusBoxTitle.setText(title);
        int totalFriendAccepted = inviteHelper.getTotalFriendsAccepted();

        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            Map<String, Object> analyticsMap = new HashMap<>();
            analyticsMap.put("Friends Accepted", totalFriendAccepted);
            // Pro users always report 0 lessons earned, which matches updateScreen showing no
            // unlocked lessons for them.
            analyticsMap.put("Lessons Earned", (isPremium) ? 0 : inviteHelper.getTotalLessonEarned());

            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.INVITE_FRIEND_SCREEN_SHOWN, analyticsMap);
        }

        TextView totalFriendsArrived = findViewById(R.id.friends_count);
        totalFriendsArrived.setText(String.valueOf(totalFriendAccepted));

        TextView benefitText = findViewById(R.id.benefit_text);
        String benefitDesc;

        if (isPremium) {
            benefitDesc = content.getScreenBenefitProText();
        } else {
            benefitDesc = content.getScreenBenefitFreeText();
        }

        // A description from the intent overrides the content's benefit text. It also replaces the
        // button text set above with the plain invite_friends string.
        if (!StringUtils.isNullOrEmpty(description)) {
            benefitText.setText(description);
            inviteButton.setText(getString(R.string.invite_friends));
        } else {
            benefitDesc = StringUtils.isNullOrEmpty(benefitDesc) ? "Invite friends and you will get 3 bonus lessons." :
                    benefitDesc;
            benefitText.setText(benefitDesc);
        }

        // Must be assigned before updateScreen, which reads and fills this list on every call,
        // including later calls from onRestart.
        lessonListView = findViewById(R.id.list_view);
        updateScreen();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reads the referral info and lesson states each time the activity comes back from
        // being stopped, not only when it is created.
        updateScreen();
    }

    private void updateScreen() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

        boolean isLessonUnlocked = false;
        LinearLayout inviteBenefitLayout = findViewById(R.id.invite_benefit_layout);

        if (preference != null) {
            ReferralInfo referralInfo = preference.getReferralInfo();

            // If any condition fails, isLessonUnlocked stays false and the benefit panel is shown
            // instead. Any adapter set earlier stays on the list, which is then hidden.
            if (!SubscriptionUtils.isElsaPro() &&
                    (referralInfo != null) &&
                    !ListUtils.isNullOrEmpty(referralInfo.getLessons())) {
                List<LocalLesson> localLessons = new ArrayList<>();

                for (ReferralUnlockedLesson unlockedLesson : referralInfo.getLessons()) {
                    // Referral lessons that the content holder cannot resolve are skipped. For
                    // example, 3 referral entries with one unknown module/lesson pair give 2 rows.
                    LocalLesson localLesson = contentHolder.getLessonFromUniqueId(
                            unlockedLesson.getModuleId(),
                            unlockedLesson.getLessonId());
                    if (localLesson != null) {
                        localLessons.add(localLesson);
                    }
                }

                // If no entry resolves, the list is empty and the benefit panel is shown, just as
                // when there is no referral info.
                isLessonUnlocked = !localLessons.isEmpty();
                // The scroll position is saved because setAdapter jumps back to the top. For
                // example, first visible row 2 with its top at 40 and padding 16 gives an offset
                // of 24, which setSelectionFromTop restores.
                int index = lessonListView.getFirstVisiblePosition();
                View v = lessonListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop() - lessonListView.getPaddingTop();

                lessonListView.setAdapter(new InviteFriendLessonAdapter(
                        this,
                        R.layout.invite_friends_lesson_list_entry,
                        localLessons,
                        LocaleHelper.getSelectedDisplayLanguageCode(this)));

                lessonListView.setSelectionFromTop(index, top);
            }
        }

        // Exactly one of the lesson list and the benefit panel is visible at a time.
        lessonListView.setVisibility(isLessonUnlocked ? View.VISIBLE : View.GONE);
        inviteBenefitLayout.setVisibility(isLessonUnlocked ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps its own reference to the list it passes to ArrayAdapter and reads rows by position
     * from it.
     */
    private static final class InviteFriendLessonAdapter extends ArrayAdapter<LocalLesson> {
        private final ScreenBase screen;
        private final List<LocalLesson> lessons;
        private final String languageCode;

        InviteFriendLessonAdapter(ScreenBase screen, int resource, List<LocalLesson> lessons, String languageCode) {
            super(screen, resource, lessons);
            this.screen = screen;
            this.lessons = lessons;
            this.languageCode = languageCode;
        }

        // ViewHolder pattern.
        private final class LessonViewHolder {
            ImageView icon;
            TextView difficulty;
            TextView title;
            LinearLayout lessonLayout;
            ImageView newLessonTag;
            LinearLayout starLayout;
            View separator;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonViewHolder holder;

            // A new row is inflated and its child views are cached in the tag. A recycled row
            // reuses that cached holder instead of searching for the views again.
            if (convertView == null) {
                convertView = View.inflate(screen, R.layout.invite_friends_lesson_list_entry, null);
                holder = new LessonViewHolder();
                holder.icon = convertView.findViewById(R.id.lesson_icon);
                holder.title = convertView.findViewById(R.id.lesson_id);
                holder.lessonLayout = convertView.findViewById(R.id.lesson_layout);
                holder.difficulty = convertView.findViewById(R.id.lesson_difficulty);
                holder.starLayout = convertView.findViewById(R.id.star_layout);
                holder.newLessonTag = convertView.findViewById(R.id.new_lesson_tag);
                holder.separator = convertView.findViewById(R.id.line_separate_);
                convertView.setTag(holder);

            } else {
                holder = (LessonViewHolder) convertView.getTag();
            }

            final LocalLesson lesson = lessons.get(position);
            // Only the first row shows the separator. Both states are set because a recycled row
            // keeps the visibility from its previous position.
            holder.separator.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
            holder.difficulty.setText(lesson.getDifficultyLevel());
            holder.icon.setImageResource(LevelViewUtils.getLessonIcon(lesson.getGameType()));

            // Set the title.
            String title = lesson.getTitleI18n(languageCode);
            holder.title.setText(title);

            // Played lessons show their star rating and hide the "new" tag; unplayed lessons do
            // the reverse. Both branches set both views so recycled rows never mix states.
            if (lesson.isPlayed()) {
                holder.starLayout.setVisibility(View.VISIBLE);
                holder.newLessonTag.setVisibility(View.GONE);
                // The stars are looked up on every bind rather than cached in the holder.
                ImageView star1 = convertView.findViewById(R.id.star_1);
                ImageView star2 = convertView.findViewById(R.id.star_2);
                ImageView star3 = convertView.findViewById(R.id.star_3);
                LevelViewUtils.setRating(lesson.getStars(), star1, star2, star3);
            } else {
                holder.newLessonTag.setVisibility(View.VISIBLE);
                holder.starLayout.setVisibility(View.GONE);
            }

            // Set the layout background.
            holder.lessonLayout.setBackgroundResource(R.drawable.list_item_selector);
            // The listener is set again on each bind, so a recycled row opens the lesson it now
            // shows and not the one it was first built for.
            holder.lessonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new HomeScreenHelper(screen).openLevelListScreenAndLesson(lesson);
                }
            });

            return convertView;
        }
    }
}
