/*
 * Shows the lessons of one module, picked from a list of module ids passed in the intent, grouped
 * by submodule. The screen also has module tabs, a skill score header, a start or continue button,
 * and optional influencer or planet video panels. onCreate resolves the modules and their theme
 * from the global content holder and builds the tabs. Then updateScreen runs refreshLessons,
 * updateProficiency, buildLessonList and updateStartButton in that order; tab clicks, onRestart
 * and onClaimSuccess run the same chain again. The ExoPlayer, the YouTube fragment and the YouTube
 * player are shared fields that releasePlayers tears down before new playback and when panels
 * close or the activity is destroyed. Download progress reaches update and is posted to the UI
 * thread.
 */
package us.brinonex.elsa.screens.level;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.InfluencerVideosModel;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.api.content.server.model.PlanetVideoModel;
import us.brinonex.elsa.api.content.server.model.Submodule;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.api.content.server.model.Topic;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.firebase.model.GameTypeFlags;
import us.brinonex.elsa.firebase.model.LevelScreenModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.LinkageIntroDialog;
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro;
import us.brinonex.elsa.screens.dialogs.PopupReferAFriendCredit;
import us.brinonex.elsa.screens.helper.InfluencerTopicsHelper;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.helper.LessonListCustomHeaderHelper;
import us.brinonex.elsa.screens.helper.LevelScreenHelper;
import us.brinonex.elsa.screens.helper.LevelsScreenHelper;
import us.brinonex.elsa.screens.helper.VideoPlanetHelper;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.level.celebrity.VideoListAdapter;
import us.brinonex.elsa.screens.level.lesson_list_custom_header.LessonListCustomHeaderScreen;
import us.brinonex.elsa.screens.level.video_planet.VideoPlanetListAdapter;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.TimeConvertor;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Modules screen: shows the lessons in a theme.
 */
public class LevelsScreenActivity extends ScreenBase implements ContentServerClientConfig.ProgressListener, VideoListAdapter.CelebrityCallbackListener, VideoPlanetListAdapter.VideoPlanetCallbackListener {

    public static final int REQUEST_CODE = 20;
    /**
     * Holds the TextView of the selected tab, keyed by module id, so the click handler can restore
     * its unselected colors. Each tab switch clears the map and stores the new tab, so after a
     * switch it has a single entry.
     */
    private final Map<String, TextView> topicViews = new HashMap<>();
    /**
     * Insertion order follows module.getSubmodules(), and buildLessonList iterates the keys in
     * this order. Only submodules with at least one available lesson are stored.
     */
    private final Map<Submodule, List<LocalLesson>> lessonsBySubmodule = new LinkedHashMap<>();

    // UI.
    private RoundCornerProgressBar progressBar;
    /**
     * Shown by enableGetReadyVisibility; the back key hides it before any other panel except the
     * linkage dialog and the help popup.
     */
    private RelativeLayout getReadyLayout;
    private TextView proficiencyLevelText;
    private ImageView planetView;
    private TextView lessonsCountText;
    private ProgressBar horizontalProgressBar;
    private LinearLayout separatorLayout;
    private LinearLayout lessonsStatusLayout;

    private NestedScrollView scrollList;

    /**
     * The adapter is rebuilt on every buildLessonList call and replaced on this list view, keeping
     * the scroll offset.
     */
    private ListView lessonListView;
    private LessonListAdapterV2 lessonListAdapter;

    //This lessonList is of all lessons in a skill
    private List<LocalLesson> lessons = new ArrayList<>();
    /**
     * Recomputed from scratch by refreshLessons; together with totalCount and playedCount these
     * three counts decide the start button's text and action.
     */
    private int unlockedCount = 0;
    private int totalCount = 0;
    private int playedCount = 0;
    private TextView startButton;

    // States.
    private boolean fromPlanet = false;
    private boolean fromPlanetScreen = false;
    private boolean fromTopics = false;
    private boolean fromExplore = false;
    private boolean startFromVideoConversation = false;
    /**
     * "Planet Screen" when opened from the planet screen, otherwise the "recommended.by" extra,
     * which may be null. It is passed on to the adapter and to direct lesson starts.
     */
    private String source;
    private LevelsScreenHelper helper;
    private RelativeLayout helpPopupLayout;
    private String languageCode = "";
    /**
     * proficiencyLevel and score are set only by updateProficiency. When that step is skipped
     * (topics or video conversation mode) they keep "" and 0 but are still passed to the adapter.
     */
    private String proficiencyLevel = "";
    private int score;
    /**
     * Serializable extra "modules.array.key"; the first id decides the topic for the influencer
     * helper and the planet icon.
     */
    private List<String> moduleIds;
    /**
     * Rebuilt by buildLessonList; each entry pairs a submodule with its lesson entries and a flag
     * that is true only when every listed lesson is unlocked.
     */
    private List<SubModuleEntry> subModuleEntries;
    private ContentHolder contentHolder;
    /**
     * Parsed from the remote config key "flag_android_lesson_type"; lessons whose game type these
     * flags reject are left out of the list.
     */
    private GameTypeFlags gameTypeFlags;
    private TextView themeNameText;
    private Theme theme;
    /**
     * Module whose lessons are listed. It is replaced by a tab click and re-fetched by
     * onClaimSuccess, and every lesson lookup reads it.
     */
    private us.brinonex.elsa.api.content.server.model.Module module;
    /**
     * Taken from the first module in moduleIds that gives a non-empty topic id; it is used by the
     * custom header and the video conversation popup.
     */
    private String topicId = "";
    private LessonListCustomHeaderHelper customHeaderHelper;

    private LinkageIntroDialog linkageIntroDialog;
    /**
     * True when the current theme id equals one fixed id; with linkageGameSeen it gates the
     * linkage intro popup at the end of onCreate.
     */
    private boolean isLinkageTheme = false;
    /**
     * Set inside getLocalLessons, which updateScreen reaches before onCreate checks this flag.
     */
    private boolean linkageGameSeen = false;
    private VideoPlanetHelper planetHelper;
    private boolean isElsaPro = false;
    private LinearLayout specialVideoLayout;

    private NestedScrollView celebrityScroll;
    private RecyclerView celebrityVideoList;
    private VideoListAdapter celebrityVideoAdapter;

    private NestedScrollView planetVideoScroll;
    private VideoPlanetListAdapter planetVideoAdapter;
    /**
     * Wall-clock millis when the planet video panel was last shown; play and close events report
     * the seconds elapsed since then.
     */
    private long videoStartTime = 0L;
    private String videoTitle = "";

    private FrameLayout youtubePlayerContainer;
    private YouTubePlayerSupportFragmentX youtubeFragment;
    YouTubePlayer youtubePlayer;
    private PlayerView exoPlayerView;
    private SimpleExoPlayer exoPlayer;
    /**
     * False while the influencer intro loads so it stays paused; set to true when a gift video is
     * clicked. Planet videos use whatever value it holds.
     */
    boolean playWhenReady = false;
    /**
     * Created during construction, so it posts to the looper of the thread that constructs the
     * activity; the pause-polling runnables run on it.
     */
    private Handler handler = new Handler();
    private InfluencerTopicsHelper influencerHelper;
    /**
     * True from showInfluencerVideos until onIntroVideoFinished, so the intro play event is logged
     * once per panel opening.
     */
    boolean influencerIntroPlaying;
    private NestedScrollView listScroll;
    /**
     * Registered on the list scroll view at most once, the first time updateStartButton runs.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    @Override
    public String getScreenIdentifier() {
        // The same text is passed to the unlock popup as its screen name in updateStartButton.
        return "Elsa Level List Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast: the extra must be a serializable list of module id strings, or the cast
        // fails.
        moduleIds = (ArrayList) getIntent().getSerializableExtra("modules.array.key");
        //Get content holder
        contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        // Without module ids or the content holder nothing can be resolved, so the screen closes
        // before any view is set.
        if (moduleIds == null || moduleIds.isEmpty() || contentHolder == null) {
            // Required data is missing: show an error and close the screen.
            showLoadError();
            return;
        }

        fromPlanet = getIntent().getBooleanExtra("is.from.planet", false);
        fromPlanetScreen = getIntent().getBooleanExtra("is.from.planet.screen", false);
        fromTopics = getIntent().getBooleanExtra("is.from.topics", false);
        fromExplore = getIntent().getBooleanExtra("is.from.explore", false);
        startFromVideoConversation = getIntent().getBooleanExtra("start.from.video.conversation", false);
        // The planet screen flag takes priority over any "recommended.by" extra.
        source = fromPlanetScreen ? "Planet Screen" : getIntent().getStringExtra("recommended.by");
        isElsaPro = SubscriptionUtils.isElsaPro();
        // The topic of the first module id configures the influencer helper used by
        // showInfluencerVideos.
        Topic topic = contentHolder != null ? contentHolder.getTopicFromModuleId(moduleIds.get(0)) : null;
        influencerHelper = new InfluencerTopicsHelper(topic);

        // The helper must exist before updateScreen, because buildLessonList reads its paywall
        // state and submodule positions.
        initHelper();
        setContentView(R.layout.level_list_screen_v2);
        languageCode = LocaleHelper.getSelectedDisplayLanguageCode(this);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            preference.setEnableShowUpgradePlan(true);
        }

        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Falls back to "" when remote config is unavailable; parsing then depends on how
        // GsonFactory handles an empty string.
        String jsonString = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("flag_android_lesson_type") : "";
        gameTypeFlags = (GameTypeFlags) GsonFactory.fromJson("flag_android_lesson_type", jsonString, GameTypeFlags.class);

        /**
         * Building Topic/Module List
         */
        List<us.brinonex.elsa.api.content.server.model.Module> moduleList = new ArrayList<>();
        String selectedModuleId = getIntent().getStringExtra("module.id.key");
        // Collects modules in id order, nulls included, and picks the one matching the
        // "module.id.key" extra as the module to show.
        for (String moduleId : moduleIds) {
            us.brinonex.elsa.api.content.server.model.Module currentModule = contentHolder.getModuleFromId(moduleId);
            if (StringUtils.isNullOrEmpty(topicId)) {
                topicId = currentModule != null ? currentModule.getTopicId() : "";
            }

            moduleList.add(currentModule);
            if (!StringUtils.isNullOrEmpty(selectedModuleId) && selectedModuleId.equals(moduleId)) {
                module = currentModule;
            }
        }

        //Module to show on load
        module = module == null ? moduleList.get(0) : module;
        // The first id may not resolve; with no module, no lessons or theme can be looked up.
        if (module == null) {
            showLoadError();
            return;
        }

        //Get theme related to module
        theme = contentHolder.getThemeFromId(module.getThemeId());

        // The theme returned by the content holder is dereferenced here, so it must resolve for
        // the module.
        isLinkageTheme = StringUtils.equals(theme.getThemeId(), "slinkinge31");

        LinearLayout topicsLayout = (LinearLayout) findViewById(R.id.topics_container);
        progressBar = findViewById(R.id.progress_bar);
        HorizontalScrollView topicsScroll = findViewById(R.id.topics_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        lessonsStatusLayout = (LinearLayout) findViewById(R.id.lessons_status_layout);
        lessonsCountText = (TextView) findViewById(R.id.lessons_count);
        horizontalProgressBar = (ProgressBar) findViewById(R.id.horizontalProgressbar);
        separatorLayout = (LinearLayout) findViewById(R.id.ll_black_separate);
        planetView = (ImageView) findViewById(R.id.planet_view);
        proficiencyLevelText = (TextView) findViewById(R.id.tv_proficiency_level);
        lessonListView = (ListView) findViewById(R.id.level_list_view);
        // The list shows the empty view whenever the adapter has no rows.
        lessonListView.setEmptyView(findViewById(android.R.id.empty));
        planetHelper = new VideoPlanetHelper(theme);
        themeNameText = (TextView) findViewById(R.id.theme_name);
        listScroll = (NestedScrollView) findViewById(R.id.ns_list);
        // The custom header helper is created only in topics mode, so the custom header screen is
        // never used otherwise.
        if (fromTopics) {
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
            String languageCode = LocaleHelper.getSelectedDisplayLanguageCode(this);
            customHeaderHelper = new LessonListCustomHeaderHelper(contentHolder.getTopicFromId(topicId), languageCode);
        }
        boolean isLessonListCustomHeaderScreenEnabled = customHeaderHelper != null && customHeaderHelper.isEnabledLessonListCustomHeaderScreen();

        // In topics mode each tab is labelled with the module's theme name, otherwise with its
        // topic name. Null modules and modules whose name resolves empty get no tab.
        if (!isLessonListCustomHeaderScreenEnabled) {
            for (us.brinonex.elsa.api.content.server.model.Module currentModule : moduleList) {
                if (currentModule == null) {
                    continue;
                }
                String name;

                if (fromTopics) {
                    Theme theme = contentHolder.getThemeFromId(currentModule.getThemeId());
                    name = theme != null ? theme.getNamesI18n(languageCode) : "";
                } else {
                    Topic topic1 = contentHolder.getTopicFromId(currentModule.getTopicId());
                    name = topic1 != null ? topic1.getNamesI18n(languageCode) : "";
                }

                if (!StringUtils.isNullOrEmpty(name)) {
                    addTopicTab(topicsLayout, inflater, currentModule, name, topicsScroll);
                }

            }
        } else {
            // The custom header replaces the tab strip and the theme title, which are both hidden.
            new LessonListCustomHeaderScreen(this, this.topicId);
            topicsScroll.setVisibility(View.GONE);
            themeNameText.setVisibility(View.GONE);
        }

        // The score header is hidden in topics and video conversation modes; updateScreen repeats
        // this same choice.
        if (fromTopics || startFromVideoConversation) {
            lessonsStatusLayout.setVisibility(View.GONE);
        } else {
            updateProficiency();
        }

        //Back button on click listener
        ImageView backArrowLayout = findViewById(R.id.back_button);
        getReadyLayout = findViewById(R.id.get_ready_layout);
        // The listener is told whether the custom header is active, which onExitClick uses to
        // decide whether to log the exit.
        backArrowLayout.setOnClickListener(new ToggleClickListener(this, isLessonListCustomHeaderScreenEnabled));

        startButton = findViewById(R.id.start_button);

        helpPopupLayout = findViewById(R.id.help_popup_layout);
        helpPopupLayout.setVisibility(View.GONE);
        TextView skillName = findViewById(R.id.help_skill_name);
        TextView skillDescription = findViewById(R.id.help_skill_description);

        ImageView closeView = findViewById(R.id.help_close_icon);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpPopupLayout.setVisibility(View.GONE);
            }
        });

        ImageView helpButton = findViewById(R.id.help_button);
        // The popup text is read from the current theme on each click, so it follows tab switches.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skillName.setText(Html.fromHtml(theme.getNamesI18n(languageCode)));
                skillDescription.setText(Html.fromHtml(theme.getDescriptionI18n(languageCode)));
                helpPopupLayout.setVisibility(View.VISIBLE);
            }
        });

        // First full build: lessons, counts, list, start button, and the linkage flag read below.
        updateScreen();

        // Stays false only when a direct start was requested and the lesson was found; only then
        // is the automatic planet intro skipped.
        boolean launchLessonDirectly = false;
        if (getIntent().getBooleanExtra("start.lesson.directly", false)) {
            // Download the given lesson directly. But first, get the selected lesson.
            String recommendedThemeId = getIntent().getStringExtra("theme.id.key");
            String lessonId = getIntent().getStringExtra("lesson.id.key");
            String moduleId = getIntent().getStringExtra("module.id.key");
            LocalLesson selectedLesson = contentHolder.getLessonFromId(moduleId, lessonId);
            if (selectedLesson != null) {
                // A fully downloaded lesson starts at once with the score and proficiency computed
                // above. Otherwise the progress bar is reset and the adapter, built by
                // updateScreen, downloads the lesson and remembers it as the last download.
                if (LevelUtils.isLessonDownloadedFully(selectedLesson)) {
                    LevelUtils.startLessonWithRecommendation(this, selectedLesson, recommendedThemeId,
                            String.valueOf(score), proficiencyLevel, source);
                } else if (lessonListAdapter != null) {
                    clearProgress();
                    lessonListAdapter.setmLastLessonDownload(selectedLesson);
                    // Download the given lesson.
                    lessonListAdapter.downloadLesson(selectedLesson);
                }
            } else {
                // Given lesson isn't found.
                launchLessonDirectly = true;
            }
        } else {
            launchLessonDirectly = true;
        }

        specialVideoLayout = (LinearLayout) findViewById(R.id.ll_special_video);
        // Topics mode uses the celebrity panel and its players; with the custom header enabled no
        // influencer panel is set up.
        if (fromTopics) {
            if(!isLessonListCustomHeaderScreenEnabled) {
                celebrityScroll = (NestedScrollView) findViewById(R.id.ns_celebrity);
                youtubePlayerContainer = (FrameLayout) findViewById(R.id.celebrity_youtube_player);
                exoPlayerView = findViewById(R.id.player_view);
                celebrityVideoList = (RecyclerView) findViewById(R.id.rv_video_list);
                LinearLayout closePanelLayout = (LinearLayout) findViewById(R.id.ll_celebrity_close);
                closePanelLayout.setOnClickListener(new ScreenClickListener(this));
                showInfluencerVideos();
            }
        } else {
            // Planet mode binds the player fields to the planet panel's own containers; later
            // playback code uses whichever pair was bound here.
            youtubePlayerContainer = (FrameLayout) findViewById(R.id.planet__youtube_player);
            exoPlayerView = findViewById(R.id.planet_player_view);
            if (launchLessonDirectly) {
                // The intro panel is made visible only when the planet helper reports the device
                // as supported; the video still loads either way.
                showPlanetVideos(true, planetHelper.isDeviceSupported());
            }

            // Lesson list screen introduction (the very first time when a user comes here from video conversation popup).
            if (startFromVideoConversation && preference != null && !preference.showVideoConversationPopup()) {
                lessonsStatusLayout.setVisibility(View.GONE);
                preference.setVideoConversationPopupStatus(true);
                AlertUtils.showInitialPopup(this, R.drawable.convo_game_icon_v2, getString(R.string.video_conversation), R.string.video_conversation_descr, topicId);
            }
        }

        // In topics mode the button reopens the influencer panel and logs the press; otherwise it
        // opens the full planet video list and makes it visible.
        specialVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromTopics) {
                    AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                    if (tracker != null) {
                        tracker.recordEvent(AnalyticsEvent.INFLUENCER_SPECIAL_VIDEOS_PRESS);
                    }
                    showInfluencerVideos();
                } else {
                    showPlanetVideos(false, true);
                }
            }
        });

        // Posted so it runs after layout: fling(0) stops any running fling before the smooth
        // scroll to the top.
        listScroll.post(new Runnable() {
            public void run() {
                listScroll.fling(0);
                listScroll.smoothScrollTo(0, 0);
            }
        });

        // The intro popup logic runs only for the fixed theme when at least one linkage game is
        // listed.
        if (!isLinkageTheme || !linkageGameSeen) {
            return;
        }

        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);

        // Shown when the tutorial is not yet marked as seen, or when the run-time config requests
        // it. Both flags are cleared first so the popup is not repeated.
        if (!isTutorialShown() || (runTimeConfig != null && runTimeConfig.isAppOpenLinkagePopupShow())) {
            if (runTimeConfig != null) {
                runTimeConfig.setAppOpenLinkagePopupShow(false);
            }
            if (preference != null) {
                preference.setLinkageTutorialShownStatus(true);
            }

            showLinkageIntroPopUp(new LinkageIntroDialog.ViewClosedCallBack() {
                @Override
                public void onViewClosed() {
                    logLinkageEvent(AnalyticsEvent.PLANET_INTRO_SCREEN_ACTION, "Linkage", "Continue");
                    logLinkageEvent(AnalyticsEvent.LESSON_LIST_SCREEN_SHOWN, "Linkage", "");
                }
            });

        } else {
            // With no popup, the lesson list shown event is logged directly.
            logLinkageEvent(AnalyticsEvent.LESSON_LIST_SCREEN_SHOWN, "Linkage", "");
        }
    }

    public void showLinkageIntroPopUp(LinkageIntroDialog.ViewClosedCallBack viewClosedCallBack) {
        // Any visible dialog is dismissed first, so at most one linkage dialog is shown.
        dismissLinkagePopup();

        FragmentManager fm = getSupportFragmentManager();
        linkageIntroDialog = LinkageIntroDialog.newInstance(this, viewClosedCallBack);
        linkageIntroDialog.show(fm, "linkage_dialog");

        // Analytics
        if (isLinkageTheme) {
            logLinkageEvent(AnalyticsEvent.PLANET_INTRO_SCREEN_SHOWN, "Linkage", "");
        }
    }

    /**
     * Returns the first tag that is "intro_video" or "gift_video", or null. For example, tags
     * ["x", "gift_video", "intro_video"] give "gift_video".
     */
    private String getInfluencerTag(InfluencerVideosModel influencerVideosModel) {
        if (influencerVideosModel != null && !ListUtils.isNullOrEmpty(influencerVideosModel.getTags())) {
            List<String> tags = influencerVideosModel.getTags();
            for (String item : tags) {
                switch (item) {
                    case "intro_video":
                    case "gift_video":
                        return item;
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getInfluencerTag but matches "intro_video" or "all_videos"; null when the model
     * or its tags are missing.
     */
    private String getPlanetTag(PlanetVideoModel planetVideoModel) {
        if (planetVideoModel != null && !ListUtils.isNullOrEmpty(planetVideoModel.getTags())) {
            List<String> tags = planetVideoModel.getTags();
            for (String item : tags) {
                switch (item) {
                    case "intro_video":
                    case "all_videos":
                        return item;
                }
            }
        }

        return null;
    }

    /**
     * Keeps lessons whose submodule id matches, resolves each through the content holder within
     * the current module, and keeps those whose game type the flags allow. Returns an empty list
     * when the content holder is missing.
     */
    private List<LocalLesson> getLocalLessons(String submoduleId, List<LessonInfo> submoduleLessons) {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        List<LocalLesson> localLessons = new ArrayList<>();
        if (contentHolder != null) {
            for (LessonInfo lesson : submoduleLessons) {
                if (!StringUtils.isNullOrEmpty(lesson.getSubmoduleId()) && lesson.getSubmoduleId().equals(submoduleId)) {
                    LocalLesson currentLesson = contentHolder.getLessonFromSubmoduleId(module.getModuleId(), submoduleId, lesson.getLessonId());

                    if (currentLesson != null) {

                        boolean isAvailable = contentHolder.isLessonGameTypeAvailable(lesson.getGameType(), gameTypeFlags, true);
                        if (isAvailable) {
                            localLessons.add(currentLesson);

                            /* remembers that a linkage game is listed, used for the linkage intro popup */
                            if(isLinkageTheme
                                && !linkageGameSeen
                                && currentLesson.getGameType() != null
                                && currentLesson.getGameType().isLinkageGame()){
                                    linkageGameSeen = true;
                            }
                        }
                    }
                }
            }
        }

        return localLessons;
    }

    /**
     * startTime is a duration in seconds, not a timestamp; the callers pass the time elapsed since
     * the panel was shown.
     */
    private void logPlanetVideoClose(long startTime) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        if (theme != null && !StringUtils.isNullOrEmpty(theme.getName())) {
            params.put("Skill Id", theme.getName());
        }
        params.put("Video Title", videoTitle);
        params.put("Time Spend", startTime);
        tracker.recordEventWithParams(AnalyticsEvent.PLANET_INTRODUCTION_VIDEO_SCREEN_CLOSE, params);
    }

    /**
     * exoPlayer must already exist, because callers create it first. A new listener is added on
     * each call. For an intro it calls onIntroVideoFinished on the first state change with play
     * requested while the intro flag is set, and that call clears the flag.
     */
    private void playHostedVideo(Uri uri, boolean isIntro) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter);

        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
        exoPlayer.prepare(videoSource);
        exoPlayer.setPlayWhenReady(playWhenReady);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (isIntro && playWhenReady && influencerIntroPlaying) {
                    onIntroVideoFinished();
                }
            }
        });
    }

    private void addTopicTab(LinearLayout topicsLayout, LayoutInflater inflater, us.brinonex.elsa.api.content.server.model.Module item, String name, HorizontalScrollView topicsScroll) {
        // Inflated against the parent so the layout params type matches, but not attached, because
        // addView below attaches it with custom margins.
        View currentView = inflater.inflate(R.layout.level_list_topic_v2, (ViewGroup) topicsLayout.getParent(), false);
        TextView topicText = currentView.findViewById(R.id.topic_name);

        // The tab is compared to the shown module case-insensitively to decide its initial style.
        boolean selected = item.getModuleId().equalsIgnoreCase(module.getModuleId());
        topicText.setBackgroundResource(selected ? R.drawable.topic_white_selected_bg : R.drawable.topic_black_unselected_bg);
        topicText.setTextColor(getResources().getColor(selected ? R.color.black : R.color.white));

        if (selected) {
            topicViews.put(module.getModuleId(), topicText);
        }
        topicText.setText(name);

        topicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the previous tab's unselected style and empties the map before the new
                // tab is recorded.
                if (topicViews.get(module.getModuleId()) != null) {
                    topicViews.get(module.getModuleId()).setBackgroundResource(R.drawable.topic_black_unselected_bg);
                    topicViews.get(module.getModuleId()).setTextColor(getResources().getColor(R.color.white));
                    topicViews.clear();
                }

                // Switching tabs replaces both module and theme, then rebuilds the whole screen
                // for the new module.
                module = item;
                theme = contentHolder.getThemeFromId(item.getThemeId());

                topicText.setBackgroundResource(R.drawable.topic_white_selected_bg);
                topicText.setTextColor(getResources().getColor(R.color.black));
                topicViews.put(module.getModuleId(), topicText);
                updateScreen();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Centers the tab in the strip: with left 600, width 200 and screen width 1080, x
                // = 600 - 540 + 100 = 160.
                int x = topicText.getLeft() - (displayMetrics.widthPixels / 2) + topicText.getWidth() / 2;
                topicsScroll.smoothScrollTo(x, 0);
            }
        });

        // Each tab gets 6dp of horizontal margin on both sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) ViewUtils.convertDpToPixel(6, this), 0,
                (int) ViewUtils.convertDpToPixel(6, this), 0);

        currentView.setLayoutParams(layoutParams);
        topicsLayout.addView(currentView);
    }

    private void initExoPlayer(PlayerView playerView) {
        // Any existing players are released first, so the field always holds one fresh player
        // bound to the given view.
        releasePlayers();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);
        playerView.setPlayer(exoPlayer);
    }

    /**
     * The YouTube fragment is always added to the celebrity container. If playWhenReady is false,
     * the first onPlaying pauses at once, so the video loads but waits. A later play of an intro
     * then counts as the intro being played. Initialization failure leaves the container empty.
     */
    private void playYoutubeVideo(String url, boolean isIntro) {
        youtubePlayerContainer.setVisibility(View.VISIBLE);
        exoPlayerView.setVisibility(View.GONE);
        releasePlayers();

        youtubeFragment = new YouTubePlayerSupportFragmentX();
        getSupportFragmentManager().beginTransaction().add(R.id.celebrity_youtube_player, youtubeFragment, "").commit();

        youtubeFragment.initialize(BuildConfig.YOUTUBE_PLAYER_API_KEY, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                youtubePlayer = player;
                youtubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    private boolean pauseOnFirstPlay = !playWhenReady;

                    @Override
                    public void onPlaying() {
                        if (pauseOnFirstPlay) {
                            player.pause();
                            pauseOnFirstPlay = false;
                        } else if (isIntro && influencerIntroPlaying) {
                            onIntroVideoFinished();
                        }
                    }

                    @Override
                    public void onPaused() {

                    }

                    @Override
                    public void onStopped() {

                    }

                    @Override
                    public void onBuffering(boolean b) {

                    }

                    @Override
                    public void onSeekTo(int i) {

                    }
                });

                player.loadVideo(url);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            }
        });
    }

    /**
     * The arguments only decide whether each parameter is included; the recorded values are the
     * fixed strings shown.
     */
    private void logLinkageEvent(AnalyticsEvent analyticsEvent, String screen, String buttonName) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(screen)) {
            params.put("Planet", "Linkage");
        }
        if (!StringUtils.isNullOrEmpty(buttonName)) {
            params.put("Button Pressed", "Continue");
        }

        tracker.recordEventWithParams(analyticsEvent, params);
    }

    /**
     * Does nothing when both lists are empty. isIntro shows the intro list with the practice
     * button and hides close; otherwise all videos are shown with a close button. fromMenu decides
     * whether the panel becomes visible; the first video of the chosen list starts loading at
     * once.
     */
    private void showPlanetVideos(boolean isIntro, final boolean fromMenu) {
        List<PlanetVideoModel> introVideo = planetHelper.getPlanetIntroVideo();
        List<PlanetVideoModel> allVideos = planetHelper.getPlanetAllVideos();
        if (ListUtils.isNullOrEmpty(introVideo) && ListUtils.isNullOrEmpty(allVideos)) {
            return;
        }

        specialVideoLayout.setVisibility(View.VISIBLE);
        planetVideoScroll = (NestedScrollView) findViewById(R.id.ns_planet_video);
        planetVideoScroll.setVisibility(fromMenu ? View.VISIBLE : View.GONE);
        ImageView giftIconLayout = (ImageView) findViewById(R.id.gift_icon);
        TextView celebrityLabelView = (TextView) findViewById(R.id.tv_celebrity_special);
        TextView practiceView = (TextView) findViewById(R.id.tv_practice);
        LinearLayout closeLayout = (LinearLayout) findViewById(R.id.ll_planet_video_close);
        RecyclerView planetVideoList = (RecyclerView) findViewById(R.id.planet_rv_video_list);

        giftIconLayout.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.planet_video_lesson_ic));
        celebrityLabelView.setText(getResources().getString(R.string.video_introduction));
        videoStartTime = System.currentTimeMillis();
        logPlanetIntroShown();
        if (isIntro) {
            planetVideoAdapter = new VideoPlanetListAdapter(this, introVideo, this);
            playPlanetVideo(introVideo.get(0));
            practiceView.setVisibility(View.VISIBLE);
            closeLayout.setVisibility(View.INVISIBLE);
        } else {
            planetVideoAdapter = new VideoPlanetListAdapter(this, allVideos, this);
            playPlanetVideo(allVideos.get(0));
            practiceView.setVisibility(View.GONE);
            closeLayout.setVisibility(View.VISIBLE);
        }

        // The planet videos are laid out as a two-column grid.
        planetVideoList.setLayoutManager(new GridLayoutManager(this, 2));
        planetVideoList.setAdapter(planetVideoAdapter);

        // Closing logs the seconds since the panel opened, hides it, stops all playback and
        // scrolls the list back to the top.
        View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delta = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - videoStartTime);
                logPlanetVideoClose(delta);
                planetVideoScroll.setVisibility(View.GONE);
                releasePlayers();
                listScroll.smoothScrollTo(0, 0);
            }
        };

        closeLayout.setOnClickListener(closeClickListener);
        practiceView.setOnClickListener(closeClickListener);
    }

    /**
     * Requires a live exoPlayer. It is checked once when the pause is scheduled, to know whether
     * playback began before the clip's end.
     */
    private boolean isBeforeTime(String endTime) {
        long millis = exoPlayer.getContentPosition();
        long endTimeMillis = new TimeConvertor().convertToMillis(endTime);
        return millis <= endTimeMillis;
    }

    /**
     * The bottom padding is 90dp in pixels, rounded: at density 2.0 that is 180.5, truncated to
     * 180.
     */
    private void updateStartButton() {
        final float scale = getResources().getDisplayMetrics().density;
        final int bottomMargin = (int) (90 * scale + 0.5f);

        if (scrollChangedListener == null) {
            scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // While the button is visible, the padding is added only when the scroll
                    // view's content bottom is within the visible area, and removed otherwise.
                    if (startButton.getVisibility() == View.VISIBLE) {
                        if (listScroll.getChildAt(0).getBottom() <= (listScroll.getHeight() + listScroll.getScrollY())) {
                            listScroll.setPadding(0, 0, 0, bottomMargin);
                        } else {
                            listScroll.setPadding(0, 0, 0, 0);
                        }
                    }
                }
            };
            listScroll.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }

        if (startButton != null) {
            // When every lesson is played, including an empty module where both counts are 0, the
            // button is hidden.
            if (totalCount == playedCount) {
                startButton.setVisibility(View.GONE);
            } else {
                startButton.setVisibility(View.VISIBLE);

                // Text rules: none played with some unlocked shows Start; some but not all
                // unlocked lessons played shows Continue. Otherwise a non-pro user gets the
                // upgrade text and a pro user no button. For example, total 10, unlocked 4, played
                // 4 gives the upgrade text.
                if (playedCount == 0 && unlockedCount > 0) {
                    startButton.setText(getString(R.string.coach_v3_start));
                } else if (playedCount > 0 && playedCount < unlockedCount) {
                    startButton.setText(getString(R.string.coach_v3_continue));
                } else if (!isElsaPro) {
                    startButton.setText(getString(R.string.upgrade_to_elsa_pro));
                } else {
                    startButton.setVisibility(View.GONE);
                }

                // Taken when the listener is built, so a click opens the lesson that was next when
                // the screen was last refreshed.
                LocalLesson lesson = findNextLesson();

                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same condition as the Start and Continue texts; every other case opens
                        // the pro unlock popup.
                        if (playedCount == 0 && unlockedCount > 0
                                || playedCount > 0 && playedCount < unlockedCount) {
                            if (lesson != null && lessonListAdapter != null) {
                                lessonListAdapter.onLessonClick(lesson);
                            }
                        } else {
                            PopupConfirmUnlockPro popupConfirmUnlockPro = new PopupConfirmUnlockPro(LevelsScreenActivity.this,
                                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER), "Elsa Level List Screen", PopupConfirmUnlockPro.TYPE.NORMAL);
                            popupConfirmUnlockPro.showConfirmUnlockPro();
                        }
                    }
                });
            }
        }
    }

    /**
     * isBeforeTime records whether playback was before the end when scheduled. After 50 ms the
     * runnable pauses once the end is reached, otherwise it re-posts itself with no delay. Polling
     * stops when the player is gone or not playing. For example, with an end of 30000 ms and a
     * start at 5000 ms, it pauses near 30000.
     */
    private void scheduleYoutubePause(final long endTime) {
        final boolean isBeforeTime = youtubePlayer != null && youtubePlayer.getCurrentTimeMillis() <= endTime;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (youtubePlayer != null && youtubePlayer.isPlaying()) {
                    if (isBeforeTime && youtubePlayer.getCurrentTimeMillis() >= endTime) {
                        youtubePlayer.pause();
                    } else {
                        handler.postDelayed(this, 0);
                    }
                }
            }
        };
        handler.postDelayed(runnable, 50);
    }

    /**
     * Same polling as scheduleYoutubePause, using the ExoPlayer content position and the end time
     * string converted on each check.
     */
    private void scheduleExoPause(final String endTime) {
        final boolean isBeforeTime = isBeforeTime(endTime);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null && exoPlayer.isPlaying()) {
                    if (isBeforeTime && isPastTime(endTime)) {
                        exoPlayer.setPlayWhenReady(false);
                    } else {
                        handler.postDelayed(this, 0);
                    }
                }
            }
        };
        handler.postDelayed(runnable, 50);
    }

    /**
     * Videos with no type are skipped, and types other than "youtube" and "hosted" do nothing. The
     * play event reports seconds since the panel opened, with this video's title.
     */
    private void playPlanetVideo(PlanetVideoModel planetVideoModel) {
        if (StringUtils.isNullOrEmpty(planetVideoModel.getType())) {
            return;
        }

        String tag = getPlanetTag(planetVideoModel);
        long delta = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - videoStartTime);
        videoTitle = planetVideoModel.getVideoTitle();
        logPlanetIntroPlay(delta);

        final boolean isIntro = tag != null && tag.equals("intro_video");
        switch (planetVideoModel.getType()) {
            case "youtube":
                playPlanetYoutubeVideo(planetVideoModel);
                break;
            case "hosted":
                youtubePlayerContainer.setVisibility(View.GONE);
                exoPlayerView.setVisibility(View.VISIBLE);
                try {
                    // The URL is parsed and converted to a URI first; a malformed address is only
                    // printed, and nothing plays.
                    URL url = new URL(planetVideoModel.getUrl());
                    Uri uri = Uri.parse(url.toURI().toString());
                    // Pending pause runnables from a previous clip are dropped before the players
                    // are released. After the release exoPlayer is null, so a fresh player is
                    // always created.
                    handler.removeCallbacksAndMessages(null);
                    releasePlayers();
                    if (exoPlayer == null) {
                        initExoPlayer(exoPlayerView);
                    }

                    playHostedVideo(uri, isIntro);
                    // Playback starts at the clip's start time. Each time play is requested, a new
                    // pause poll is scheduled for the clip's end.
                    exoPlayer.seekTo(new TimeConvertor().convertToMillis(planetVideoModel.getStartTime()));
                    exoPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            if (!playWhenReady) {
                                return;
                            }

                            scheduleExoPause(planetVideoModel.getEndTime());
                        }
                    });


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Requires a live exoPlayer; true once the content position reaches the converted end time.
     */
    private boolean isPastTime(String endTime) {
        long millis = exoPlayer.getContentPosition();
        long endMillis = new TimeConvertor().convertToMillis(endTime);
        return millis >= endMillis;
    }

    private void logPlanetIntroShown() {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        if (theme != null && !StringUtils.isNullOrEmpty(theme.getName())) {
            params.put("Skill Id", theme.getName());
        }
        tracker.recordEventWithParams(AnalyticsEvent.PLANET_INTRODUCTION_VIDEO_SCREEN_SHOWN, params);
    }

    /**
     * startTime is in seconds since the planet panel opened, matching logPlanetVideoClose.
     */
    private void logPlanetIntroPlay(long startTime) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        if (theme != null && !StringUtils.isNullOrEmpty(theme.getName())) {
            params.put("Skill Id", theme.getName());
        }
        params.put("Video Title", videoTitle);
        params.put("Time Spend", startTime);
        tracker.recordEventWithParams(AnalyticsEvent.PLANET_INTRODUCTION_VIDEO_PLAY, params);
    }

    /**
     * Unlike planet videos, an existing ExoPlayer is reused and given the new source, and one is
     * created only when none exists. Influencer clips have no start or end times and play from the
     * beginning.
     */
    private void playInfluencerVideo(InfluencerVideosModel influencerVideosModel) {
        if (StringUtils.isNullOrEmpty(influencerVideosModel.getType())) {
            return;
        }

        String tag = getInfluencerTag(influencerVideosModel);

        switch (influencerVideosModel.getType()) {
            case "youtube":
                playYoutubeVideo(influencerVideosModel.getUrl(), tag != null && tag.equals("intro_video"));
                break;
            case "hosted":
                youtubePlayerContainer.setVisibility(View.GONE);
                exoPlayerView.setVisibility(View.VISIBLE);
                try {
                    URL url = new URL(influencerVideosModel.getUrl());
                    Uri uri = Uri.parse(url.toURI().toString());
                    if (exoPlayer == null) {
                        initExoPlayer(exoPlayerView);
                    }

                    playHostedVideo(uri, tag != null && tag.equals("intro_video"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Start and end strings are converted to millis. cueVideo prepares the clip at the start
     * offset, cast to int, and the first onPlaying schedules the pause at the end. Later resumes
     * do not schedule it again.
     */
    private void playPlanetYoutubeVideo(PlanetVideoModel planetVideoModel) {
        youtubePlayerContainer.setVisibility(View.VISIBLE);
        exoPlayerView.setVisibility(View.GONE);
        releasePlayers();

        youtubeFragment = new YouTubePlayerSupportFragmentX();
        final long startTime = new TimeConvertor().convertToMillis(planetVideoModel.getStartTime());
        final long endTime = new TimeConvertor().convertToMillis(planetVideoModel.getEndTime());
        getSupportFragmentManager().beginTransaction().add(R.id.planet__youtube_player, youtubeFragment, "").commit();

        youtubeFragment.initialize(BuildConfig.YOUTUBE_PLAYER_API_KEY, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                youtubePlayer = player;
                youtubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    private boolean wasStarted = false;

                    @Override
                    public void onPlaying() {
                        if (wasStarted) {
                            return;
                        }

                        wasStarted = true;
                        scheduleYoutubePause(endTime);
                    }

                    @Override
                    public void onPaused() {

                    }

                    @Override
                    public void onStopped() {

                    }

                    @Override
                    public void onBuffering(boolean b) {

                    }

                    @Override
                    public void onSeekTo(int i) {

                    }
                });

                player.cueVideo(planetVideoModel.getUrl(), (int) startTime);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            }
        });

    }

    /**
     * Can be called repeatedly: each player is nulled after release. commitAllowingStateLoss lets
     * the fragment removal run even after the activity state was saved, for example from
     * onDestroy.
     */
    private void releasePlayers() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        if (youtubeFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(youtubeFragment).commitAllowingStateLoss();
            youtubeFragment = null;
        }

        if (youtubePlayer != null) {
            youtubePlayer.release();
            youtubePlayer = null;
        }
    }

    /**
     * Order and From are added only for gift videos; module must be non-null because its id is
     * read.
     */
    private void logInfluencerVideoPlay(String buttonName, Integer videoNumber) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker != null) {
            Map<String, Object> buttonParams = new HashMap<>();
            buttonParams.put("Tag", buttonName);
            if (!StringUtils.isNullOrEmpty(module.getModuleId())) {
                buttonParams.put("Module Id", module.getModuleId());
            }
            if (buttonName.equals("gift_video")) {
                if (videoNumber != null) {
                    buttonParams.put("Order", videoNumber);
                }
                buttonParams.put("From", "Video List Screen");
            }
            tracker.recordEventWithParams(AnalyticsEvent.INFLUENCER_VIDEO_PLAY_BUTTON_PRESS, buttonParams);
        }
    }

    final void onIntroVideoFinished() {
        // Clearing the flag makes the intro event fire once even if play is requested again.
        logInfluencerVideoPlay("intro_video", null);
        influencerIntroPlaying = false;
    }

    /**
     * Returns the first lesson that is unlocked and not played, in submodule then lesson order, or
     * null when none qualifies.
     */
    private LocalLesson findNextLesson() {
        for (LocalLesson lesson : lessons) {
            if (lesson.isUnlocked() && !lesson.isPlayed()) {
                return lesson;
            }
        }

        return null;
    }

    private void initHelper() {
        // Called again by onClaimSuccess, so the helper is rebuilt from the current preferences.
        InviteFriendHelper inviteFriendHelper = new InviteFriendHelper(this, GlobalContext.get(GlobalContext.PREFS));
        helper = new LevelsScreenHelper(inviteFriendHelper);
    }

    /**
     * For example, submodule A has 3 available lessons (2 unlocked, 1 played) and B has none: B is
     * skipped, giving total 3, unlocked 2, played 1, and the button shows Continue.
     */
    private void refreshLessons() {
        lessonsBySubmodule.clear();
        lessons.clear();
        unlockedCount = 0;
        totalCount = 0;
        playedCount = 0;
        for (Submodule submodule : module.getSubmodules()) {
            List<LocalLesson> submoduleLessons = getLocalLessons(submodule.getSubmoduleId(), module.getLessons());
            if (submoduleLessons.isEmpty()) {
                continue;
            }

            lessonsBySubmodule.put(submodule, submoduleLessons);
            lessons.addAll(submoduleLessons);
        }

        totalCount = lessons.size();
        for (LocalLesson lesson : lessons) {
            if (lesson.isUnlocked()) {
                unlockedCount += 1;
            }
            if (lesson.isPlayed()) {
                playedCount += 1;
            }
        }
    }

    private boolean isTutorialShown() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null) {
            return true;
        }
        return preference.isLinkageTutorialShown();
    }

    private void buildLessonList() {
        // Returns without touching the adapter when the global content holder is missing.
        if (GlobalContext.get(GlobalContext.CONTENT_HOLDER) == null)
            return;

        subModuleEntries = new ArrayList<>();
        // When no submodule has lessons, every lesson of the module is listed under one synthetic
        // submodule with a fixed id, filtered by the same game type flags. Its unlocked flag stays
        // true only if every kept lesson is unlocked.
        if (lessonsBySubmodule.keySet().size() > 0) {
            for (Submodule currentSubmodule : lessonsBySubmodule.keySet()) {
                List<LocalLesson> currentLessons = lessonsBySubmodule.get(currentSubmodule);
                if (currentLessons != null && !currentLessons.isEmpty()) {
                    List<LocalLessonEntry> localLessonEntries = new ArrayList<>();
                    boolean isSubmoduleUnlocked = true;
                    for (LocalLesson localLesson : currentLessons) {
                        localLessonEntries.add(new LocalLessonEntry(localLesson));
                        if (!localLesson.isUnlocked()) {
                            isSubmoduleUnlocked = false;
                        }
                    }
                    subModuleEntries.add(new SubModuleEntry(currentSubmodule, isSubmoduleUnlocked, localLessonEntries));
                }
            }
        } else {
            List<LocalLesson> currentLessons = this.contentHolder.getAllLessons(module.getModuleId());
            if (currentLessons != null && !currentLessons.isEmpty()) {
                Submodule submodule = new Submodule("elsa1_0", "", "", "", "", null, null);
                List<LocalLessonEntry> localLessonEntries = new ArrayList<>();
                boolean isSubmoduleUnlocked = true;
                for (LocalLesson localLesson : currentLessons) {
                    boolean isAvailable = contentHolder.isLessonGameTypeAvailable(localLesson.getGameType(), gameTypeFlags, true);
                    if (isAvailable) {
                        localLessonEntries.add(new LocalLessonEntry(localLesson));
                        if (!localLesson.isUnlocked()) {
                            isSubmoduleUnlocked = false;
                        }
                    }
                }
                subModuleEntries.add(new SubModuleEntry(submodule, isSubmoduleUnlocked, localLessonEntries));
            }
        }

        // The refer-a-friend popup is created only when the helper reports the paywall as enabled;
        // otherwise the adapter receives null.
        PopupReferAFriendCredit popupReferAFriendCredit = null;
        if (helper.isPaywallEnabled()) {
            popupReferAFriendCredit = new PopupReferAFriendCredit(this, helper.getInviteFriendHelper(),
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER));
        }

        lessonListAdapter = new LessonListAdapterV2(this, R.layout.lesson_list_main_item_v2, this, subModuleEntries,
                LocaleHelper.getSelectedDisplayLanguageCode(this), module, theme,
                helper, String.valueOf(score), proficiencyLevel, popupReferAFriendCredit, fromPlanet, fromExplore, this.source);

        // Saves the first visible row and its pixel offset minus padding, so setSelectionFromTop
        // keeps the list in place when the adapter is swapped.
        int index = lessonListView.getFirstVisiblePosition();
        View v = lessonListView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - lessonListView.getPaddingTop());
        lessonListView.setAdapter(lessonListAdapter);
        lessonListView.setSelectionFromTop(index, top);

        scrollList = (NestedScrollView) findViewById(R.id.scroll_list);
        // The position of the submodule named by the "submodule.id.key" extra; -1 means no match
        // and no scroll. The scroll is posted so the row has been laid out when its top is read.
        final int position = helper.getSubmodulePositionFromId(subModuleEntries, getIntent().getStringExtra("submodule.id.key"));
        if (position != -1) {
            lessonListView.post(
                    new Runnable() {
                        public void run() {
                            View view = lessonListView.getChildAt(position);
                            if (view != null) {
                                scrollList.smoothScrollTo(0, view.getTop());
                            }
                        }
                    });
        }
    }

    private void showInfluencerVideos() {
        InfluencerVideosModel introVideo = influencerHelper.getInfluencerIntroVideo();
        List<InfluencerVideosModel> giftVideos = influencerHelper.getGiftVideos();
        // The panel and its button are hidden unless the topic is enabled and has both an intro
        // video and at least one gift video.
        if (!influencerHelper.isInfluencerTopicEnabled() || introVideo == null || ListUtils.isNullOrEmpty(giftVideos)) {
            celebrityScroll.setVisibility(View.GONE);
            specialVideoLayout.setVisibility(View.GONE);
            return;
        }

        celebrityScroll.setVisibility(View.VISIBLE);
        specialVideoLayout.setVisibility(View.VISIBLE);
        // The intro is loaded paused and marked as playing, so its first real play logs the intro
        // event.
        playWhenReady = false;
        influencerIntroPlaying = true;
        String influencerText = getResources().getString(R.string.influencer_video_list_text);
        TextView influencerVideoLabel = (TextView) findViewById(R.id.tv_video_list_text);
        // Every "5" in the resource text is replaced by the helper's mode value.
        influencerVideoLabel.setText(influencerText.replace("5", String.valueOf(influencerHelper.getMode())));
        playInfluencerVideo(introVideo);
        celebrityVideoAdapter = new VideoListAdapter(this, giftVideos, this);
        celebrityVideoList.setLayoutManager(new LinearLayoutManager(this));
        celebrityVideoList.setAdapter(celebrityVideoAdapter);
    }

    /**
     * Update the proficiency and progress bar
     */
    private void updateProficiency() {
        LevelScreenHelper helper = new LevelScreenHelper(this);
        GlobalScoreHandler globalScoreHandler = new GlobalScoreHandler();
        if (!ListUtils.isNullOrEmpty(moduleIds)) {
            List<us.brinonex.elsa.api.content.server.model.Module> moduleObjects = new ArrayList<>();
            for (String moduleId : moduleIds) {
                moduleObjects.add(contentHolder.getModuleFromId(moduleId));
            }

            // The score is the rounded percentage for the current theme. A score of 0 shows "--"
            // instead of a proficiency name, and the number itself fills the count text and the
            // bar, out of 100.
            score = ScoreFormatter.getRoundedPercentage(globalScoreHandler.getSkillScore(theme.getThemeId()));
            proficiencyLevel = helper.getProficiencyLevel(score);
            proficiencyLevelText.setText(score == 0 ? "--" : proficiencyLevel);
            lessonsCountText.setText(String.valueOf(score));
            horizontalProgressBar.setMax(100);
            horizontalProgressBar.setProgress(score);

            ArrayList<LevelScreenModel> levelScreenModelArrayList = helper.getLevelScreenModelList();

            if (levelScreenModelArrayList != null) {
                separatorLayout.removeAllViews();
                // Each band except the last gets a container weighted by its score width, out of
                // 100, with a 4px black line at its end edge. For example, bands 0-40, 40-70 and
                // 70-100 place lines at 40% and 70%.
                separatorLayout.setWeightSum(100);
                for (int i = 0; i < levelScreenModelArrayList.size(); i++) {
                    if ((levelScreenModelArrayList.size() - 1) != i) {
                        LinearLayout linearLayout = new LinearLayout(this);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                        linearLayoutParams.weight = (levelScreenModelArrayList.get(i).getEnd_score() - levelScreenModelArrayList.get(i).getStartScore());
                        linearLayout.setGravity(Gravity.END);
                        linearLayout.setLayoutParams(linearLayoutParams);

                        View view = new View(this);
                        view.setBackgroundColor(getResources().getColor(R.color.black));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(4, ViewGroup.LayoutParams.MATCH_PARENT);
                        linearLayout.addView(view, layoutParams);
                        separatorLayout.addView(linearLayout);
                    }
                }
            }

            lessonsStatusLayout.setVisibility(View.VISIBLE);

            // The planet icon comes from the theme of the first module id, not the current tab,
            // with a placeholder while loading, on failure, or for an empty link.
            us.brinonex.elsa.api.content.server.model.Module firstModule = moduleObjects.get(0);
            Theme theme = firstModule != null ? contentHolder.getThemeFromId(firstModule.getThemeId()) : null;
            String imgUrl = theme != null ? theme.getIconLink() : "";

            Glide.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.planet_placeholder)
                    .error(R.drawable.planet_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(this.planetView);

        }
    }

    /**
     * Closes the celebrity video panel.
     */
    public void closeCelebrityPanel(View v) {
        celebrityScroll.setVisibility(View.GONE);
        releasePlayers();

        // scrollList is assigned only in buildLessonList, so it can still be null here.
        if (scrollList != null) {
            scrollList.scrollTo(0, 0);
        }
    }

    public void onClaimSuccess() {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (module != null && contentHolder != null && !StringUtils.isNullOrEmpty(module.getModuleId())) {
            // Re-fetches the module by id so the refresh works from the content holder's current
            // object, then rebuilds the helper and the screen.
            module = contentHolder.getModuleFromId(module.getModuleId());
        }
        initHelper();
        updateScreen();
    }

    public void clearProgress() {
        // Resets the download bar to 0 of 100 before a new download reports progress through
        // update.
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setMax(100);
        }
    }

    /**
     * Sets the visibility of the get ready layout
     */
    public void enableGetReadyVisibility(int visibility) {
        if (getReadyLayout != null) {
            getReadyLayout.setVisibility(visibility);
        }
    }

    public boolean isGetreadyVisible() {
        return getReadyLayout != null && getReadyLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isLinkageIntroPopUpVisible() {
        // True only while the dialog exists and is showing; onBackPressed uses this to close the
        // dialog first.
        return linkageIntroDialog != null && linkageIntroDialog.isVisible();
    }

    private void dismissLinkagePopup() {
        if (linkageIntroDialog != null && linkageIntroDialog.isVisible()) {
            linkageIntroDialog.dismiss();
        }
    }

    private void showLoadError() {
        // finish does not end onCreate, so callers return right after this.
        AlertUtils.showToast(getString(R.string.failed_to_load_details_try_again));
        finish();
    }

    @Override
    public void onBackPressed() {
        //close popup on back press
        if (isLinkageIntroPopUpVisible()) {
            dismissLinkagePopup();
            return;
        }
        if (helpPopupLayout.getVisibility() == View.VISIBLE) {
            helpPopupLayout.setVisibility(View.GONE);
            return;
        }

        if (getReadyLayout.getVisibility() == View.VISIBLE) {
            enableGetReadyVisibility(View.GONE);
            return;
        } else if (celebrityScroll != null && celebrityScroll.getVisibility() == View.VISIBLE) {
            celebrityScroll.setVisibility(View.GONE);
            releasePlayers();
            return;
        } else if (planetVideoScroll != null && planetVideoScroll.getVisibility() == View.VISIBLE) {
            planetVideoScroll.setVisibility(View.GONE);
            releasePlayers();
            return;
        } else {
            super.onBackPressed();
        }
    }

    public void onExitClick(boolean isFromCustomHeaderScreen, View v) {
        // The exit event is logged only from the custom header screen and only with a non-empty
        // feature id; the screen always finishes.
        if(isFromCustomHeaderScreen) {
            String topicId = customHeaderHelper != null ? customHeaderHelper.getFeatureId() : "";
            if (!StringUtils.isNullOrEmpty(topicId)) {
                AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (tracker != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("feature", topicId);
                    tracker.recordEventWithParams(AnalyticsEvent.LESSON_LIST_EXIT, params);
                }
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Players are released after the base teardown; releasePlayers tolerates the saved state
        // through commitAllowingStateLoss.
        releasePlayers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the ExoPlayer is paused, and it is kept so playback can resume; the YouTube player
        // is not touched here.
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen recomputes lessons, counts, score and the start button.
        updateScreen();
    }

    @Override
    public void update(long sizeDownloaded, long totalSize, boolean lowMemory) {
        // The percentage uses long integer division before widening, so it is truncated: 512 of
        // 2048 gives 25. totalSize must be non-zero. The UI update is posted and skipped when the
        // activity is closed or not visible.
        final double percent = sizeDownloaded * 100 / totalSize;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null && !isActivityClosed() && isAppVisible()) {
                            progressBar.setProgress((int) percent);
                        }
                    }
                });
    }

    public void updateScreen() {
        // Order matters: refreshLessons fills lessons and counts for the list and button, and
        // updateProficiency sets the score and level that buildLessonList hands to the adapter.
        refreshLessons();

        if (fromTopics) {
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
            // In topics mode the title is the module's topic name, which must resolve; otherwise
            // it is the current theme's name.
            Topic topic = contentHolder.getTopicFromId(module.getTopicId());
            themeNameText.setText(topic.getNamesI18n(languageCode));
        } else {
            themeNameText.setText(theme.getNamesI18n(languageCode));
        }

        if (fromTopics || startFromVideoConversation) {
            lessonsStatusLayout.setVisibility(View.GONE);
        } else {
            updateProficiency();
        }

        buildLessonList();

        updateStartButton();
    }

    @Override
    public void celebrityLockedClickCallback(@NotNull InfluencerVideosModel influencerVideosModel) {
        // A clicked gift video plays at once, unlike the paused intro, and its order is logged.
        playWhenReady = true;
        logInfluencerVideoPlay("gift_video", influencerVideosModel.getOrder());
        playInfluencerVideo(influencerVideosModel);
    }

    @Override
    public void videoPlanetClickCallback(@NotNull PlanetVideoModel planetVideoModel) {
        // Only the YouTube player is released here; playPlanetVideo releases the fragment and the
        // ExoPlayer itself as needed.
        if (youtubePlayer != null) {
            youtubePlayer.release();
            youtubePlayer = null;
        }
        playPlanetVideo(planetVideoModel);
    }
}
