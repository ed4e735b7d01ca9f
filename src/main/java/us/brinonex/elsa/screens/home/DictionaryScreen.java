/*
 * Runs the dictionary tab: a text box with remote-config suggestion rows opens a dictionary dialog
 * fragment, and an optional voice panel records speech through GameScreenHelper and
 * RecorderHelper, then lets the user edit the recognized sentence and search it. GameScreenHelper
 * reports back through the GameInterface callbacks (onStreamFinished, onStreamFailed, onTimeOut,
 * updateButtonVisibility), which switch the panel between idle, recording and done using the
 * shared flags recordingDone and screenStopped. initViews must run before the other methods,
 * because it looks up every view they use. A search can also be delayed until remote config is
 * fetched: searchAfterConfigFetch, then DictionaryFetchCallback, then onRemoteKeysFetched, which
 * rebuilds the views and searches. On the new layout the screen also toggles between the
 * dictionary and a custom study-list screen.
 */
package us.brinonex.elsa.screens.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.firebase.FirebaseRemoteConfigKeyFetcher;
import us.brinonex.elsa.fonts.FiraSansMediumItalicTextView;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.screens.game.helper.RecorderHelper;
import us.brinonex.elsa.screens.game.helper.UIHelper;
import us.brinonex.elsa.screens.helper.DayStatsHandler;
import us.brinonex.elsa.screens.helper.DictionaryHelper;
import us.brinonex.elsa.screens.home.custom.list.CutomListMainScreen;
import us.brinonex.elsa.screens.home.fragment.dictionary.DialogDictionaryFrag;
import us.brinonex.elsa.screens.widget.AnimatedImageView;
import us.brinonex.elsa.screens.widget.CustomEditText;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Implements GameInterface so the game recording helpers can call back into this screen; the
 * lesson-related getters return fixed values and the level controls do nothing.
 */
class DictionaryScreen implements GameInterface {

    private final Activity activity;
    private final View rootView;
    private final FragmentManager fragmentManager;
    /**
     * Holds the most recently opened dialog; the dialog's dismiss callback and restoreInputText
     * read the updated word from whatever fragment is stored here at that moment.
     */
    private DialogDictionaryFrag dictionaryFragment;
    private CountDownTimer countDownTimer;
    /**
     * Set by searchAfterConfigFetch; cancelPendingWork cancels and nulls it, but
     * onRemoteKeysFetched only cancels it and keeps the reference.
     */
    public CustomProgressDialog progressDialog;
    /**
     * This is the suggestion label's own LayoutParams object, so setMargins on it changes that
     * label, and setLayoutParams applies the change.
     */
    private RelativeLayout.LayoutParams suggestionLayoutParams;
    private FiraSansMediumItalicTextView suggestionText;
    private CustomEditText inputText;
    /**
     * Chooses the suggestion row layout and decides whether the study-list screen and the
     * dictionary/lists toggle are built.
     */
    private final boolean useNewLayout;
    private CutomListMainScreen listMainScreen;
    private final List<Call> pendingCalls = new ArrayList<>();
    private GameScreenHelper gameScreenHelper;
    private RecorderHelper recorderHelper;
    /**
     * Becomes true once a stream finishes, fails without being cancelled, or times out; while
     * true, the mic icon and record button stay hidden. toggleRecording and resetVoiceInput clear
     * it.
     */
    private boolean recordingDone = false;
    private RelativeLayout voiceInputLayout;
    private EditText voiceInputText;
    private TextView editButton;
    private Button tryAgainButton;
    private Button seeMyScoreButton;
    private View dictionaryTransparentBg;
    /**
     * Read from DictionaryHelper on each initViews; when false, exitEditMode and
     * updateButtonVisibility return at once and the voice panel is hidden.
     */
    private boolean voiceInputEnabled = false;
    /**
     * Set by onScreenPaused and cleared on resume, on screen shown and in initViews;
     * updateButtonVisibility does nothing while it is set, and GameScreenHelper can read it
     * through isScreenStopped.
     */
    public boolean screenStopped;
    private View dotProgressLayout;
    private ImageView micIcon;
    private AnimatedImageView recordButton;
    private TextView checkPronunciationText;
    private TextView tryAgainErrorText;
    private View transparentLayout;
    /**
     * Either "New Search" (set when recording starts) or "Edit Word" (set when an edited sentence
     * is sent), and passed along with the voice search.
     */
    private String searchSource;
    private LinearLayout titleLayout;
    private LinearLayout dictionaryToggleLayout;
    private TextView listsToggle;
    private TextView dictionaryToggle;
    private RelativeLayout listsLayout;
    /**
     * True once the user picks the dictionary tab or hideListsScreen runs; onScreenShown reopens
     * the lists only while it is false.
     */
    private Boolean listsHidden = false;
    /**
     * Holds the latest result that had a non-empty sentence; it is cleared when a new recording
     * starts, and searchVoiceResult does nothing while it is null.
     */
    private SpeechRecorderResult lastSpeechResult;
    /**
     * Holds the last recognized sentence; leaving edit mode restores it into the voice text box,
     * and toggleEditMode compares typed text against it.
     */
    private String recognizedText;
    /**
     * Rebuilt by initViews with exactly four entries; a typed search counts as a suggestion only
     * when it equals one of them exactly.
     */
    List<String> suggestions = new ArrayList<>();

    /**
     * Only stores the collaborators; no views are looked up until initViews runs.
     */
    DictionaryScreen(Activity activity, View rootView, FragmentManager fragmentManager, boolean useNewLayout) {
        this.activity = activity;
        this.rootView = rootView;
        this.fragmentManager = fragmentManager;
        this.useNewLayout = useNewLayout;
    }

    /**
     * Opens a fresh dictionary dialog for the word and hides the text box while the dialog is
     * shown; the dismiss callback shows the box again and copies back any word changed inside the
     * dialog.
     */
    private void showDictionary(View view, String word, Boolean isSuggestion) {
        dictionaryFragment = new DialogDictionaryFrag();
        dictionaryFragment.init(() -> {
            inputText.setVisibility(View.VISIBLE);
            suggestionLayoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.dictionary_margin), (int) activity.getResources().getDimension(R.dimen.dictionary_screen_suggest_text_margin_top), 0, 0);
            suggestionText.setLayoutParams(suggestionLayoutParams);
            // Reads the field rather than the local fragment, so if another dialog was opened
            // meanwhile, the newer fragment's word is used.
            String updatedWord = dictionaryFragment == null ? "" : dictionaryFragment.getUpdatedWord();
            if (!StringUtils.isNullOrEmpty(updatedWord)) {
                inputText.setText(updatedWord);
                inputText.setSelection(updatedWord.length());
            }
        });
        inputText.setVisibility(View.INVISIBLE);
        if (!StringUtils.isNullOrEmpty(word)) {
            // Only non-empty words are tracked. isSuggestion is unboxed here, so callers must pass
            // a non-null value.
            trackDictionaryEvent(AnalyticsEvent.DICTIONARY_ACTION, isSuggestion ? "Recommended Phrases" : "Input Text", word);
        }
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, at the cost of that transaction not being restored.
        fragmentManager.beginTransaction().add(dictionaryFragment, "Show Diaglod Fragment").commitAllowingStateLoss();
        // The commit is asynchronous, so the word is handed to the fragment before the transaction
        // has run.
        dictionaryFragment.sendData(word);
        // Resets the suggestion label's margins to the standard dictionary values each time a
        // dialog opens.
        suggestionLayoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.dictionary_margin), (int) activity.getResources().getDimension(R.dimen.dictionary_screen_suggest_text_margin_top), 0, 0);
        suggestionText.setLayoutParams(suggestionLayoutParams);
        // Hides the soft keyboard using the window token of the view that was tapped.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Cancels every queued Retrofit call and empties the list, then closes the loading dialog if
     * it is showing; a dialog that exists but is not showing is left in place.
     */
    void cancelPendingWork() {
        if (!ListUtils.isNullOrEmpty(pendingCalls)) {
            for (Call pendingCall : pendingCalls) {
                pendingCall.cancel();
            }
            pendingCalls.clear();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Marks the lists as hidden so onScreenShown does not reopen them, hides them, and records the
     * tab tap and a screen-shown event.
     */
    public void onDictionaryTabClicked(View v) {
        listsHidden = true;
        listsLayout.setVisibility(View.GONE);
        trackDictionaryEvent(AnalyticsEvent.CUSTOM_LIST_MAIN_SCREEN_ACTION, "Dictionary", "");
        trackDictionaryEvent(AnalyticsEvent.DICTIONARY_SCREEN_SHOWN, "", "");
    }

    /**
     * Shows a loading dialog that cannot be cancelled, then fetches remote config; the search
     * itself runs later in onRemoteKeysFetched, through DictionaryFetchCallback.
     */
    void searchAfterConfigFetch(String words) {
        progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        FirebaseRemoteConfigKeyFetcher firebaseRemoteKeyFetcher = new FirebaseRemoteConfigKeyFetcher(activity);
        firebaseRemoteKeyFetcher.execute(new DictionaryFetchCallback(this, words));
    }

    /**
     * Closes the loading dialog and, unless the activity has been destroyed meanwhile, runs the
     * search so no views of a dead activity are touched.
     */
    public void onRemoteKeysFetched(String words) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        if (!activity.isDestroyed()) {
            searchWord2(words);
        }
    }

    /**
     * Fills the text box with the tapped suggestion, puts the cursor at its end and opens the
     * dictionary marked as a suggestion, e.g. "Hello" is tracked as "Recommended Phrases".
     */
    public void onSuggestionClicked(String text, View view) {
        inputText.setText(text);
        inputText.setSelection(text.length());
        showDictionary(view, inputText.getText().toString(), true);
    }

    /**
     * Records nothing when listMainScreen is null, which is the case until initViews runs with the
     * new layout, or when no tracker is bound. Empty labels are left out of the map, so
     * (DICTIONARY_SCREEN_SHOWN, "", "") sends an empty parameter map.
     */
    protected void trackDictionaryEvent(AnalyticsEvent event, String buttonPressed, String userSearchWord) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (listMainScreen == null || tracker == null || StringUtils.isNullOrEmpty(event.toString())) {
            return;
        }
        Map<String, String> props = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(buttonPressed)) props.put("Button Pressed", buttonPressed);
        if (!StringUtils.isNullOrEmpty(userSearchWord)) props.put("User Search Word", userSearchWord);
        tracker.recordEventWithParams(event, props);
    }

    /**
     * Can run more than once (searchWord2 calls it again), so it clears the suggestions, removes
     * old rows and re-registers every listener instead of adding to earlier state.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        voiceInputEnabled = DictionaryHelper.flagDictionaryVoiceInput();
        screenStopped = false;
        LinearLayout searchedWordRecentLayout = rootView.findViewById(R.id.searched_words_layout);
        suggestionText = rootView.findViewById(R.id.tvSuggestion);
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // The remote title replaces the layout's label only when it is non-empty.
        if (remoteConfig != null) {
            String suggestionTitle = remoteConfig.getString("dictionary_suggestion_title");
            if (!StringUtils.isNullOrEmpty(suggestionTitle)) {
                suggestionText.setText(suggestionTitle);
            }
        }
        suggestionLayoutParams = (RelativeLayout.LayoutParams) suggestionText.getLayoutParams();

        inputText = rootView.findViewById(R.id.input_text);
        // The custom edit text's listener makes the suggestion row visible again.
        inputText.setListener(() -> searchedWordRecentLayout.setVisibility(View.VISIBLE));
        // Puts the cursor at the end of existing text.
        if (inputText.getText() != null) inputText.setSelection(inputText.getText().length());
        inputText.setTextColor(activity.getResources().getColor(R.color.black));
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check trims the text so whitespace alone opens nothing, but the untrimmed
                // text is searched and matched; "Hello " is not treated as the suggestion "Hello".
                if (!StringUtils.isNullOrEmpty(inputText.getText().toString().trim())) {
                    String searchWord = inputText.getText().toString();
                    showDictionary(rootView, searchWord, suggestions != null && suggestions.contains(inputText.getText().toString()));
                }
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The built-in phrases are used only when no remote config object is bound; otherwise each
        // config value is used as returned.
        FirebaseRemoteConfig fbRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        suggestions.clear();
        String suggestion1 = fbRemoteConfig == null ? "Hello" : fbRemoteConfig.getString("dictionary_suggestion_1");
        String suggestion2 = fbRemoteConfig == null ? "How are you?" : fbRemoteConfig.getString("dictionary_suggestion_2");
        String suggestion3 = fbRemoteConfig == null ? "Howdy" : fbRemoteConfig.getString("dictionary_suggestion_3");
        String suggestion4 = fbRemoteConfig == null ? "Easter is the most popular holiday in Europe" : fbRemoteConfig.getString("dictionary_suggestion_4");
        suggestions.add(suggestion1);
        suggestions.add(suggestion2);
        suggestions.add(suggestion3);
        suggestions.add(suggestion4);

        LayoutInflater inflater = LayoutInflater.from(activity);

        // Removes the rows built by an earlier initViews call, so suggestions are not duplicated.
        searchedWordRecentLayout.removeAllViews();
        for (String suggestion : suggestions) {

            View word;
            if (useNewLayout) {
                word = inflater.inflate(R.layout.new_searched_words_layout, searchedWordRecentLayout, false);
            } else {
                word = inflater.inflate(R.layout.searched_words_layout, searchedWordRecentLayout, false);
            }
            TextView searchedWord = word.findViewById(R.id.searched_word);
            searchedWord.setText(suggestion);

            // Each row's listener captures its own suggestion string.
            searchedWord.setOnClickListener(v -> {
                onSuggestionClicked(suggestion, v);
            });
            searchedWordRecentLayout.addView(word);
        }

        View voiceInputWidget = rootView.findViewById(R.id.dictionary_voice_input_layout);
        View dummyRecordButtonLayout = rootView.findViewById(R.id.dummy_record_button_layout);
        View recordButtonLayout = rootView.findViewById(R.id.record_button_layout);
        dotProgressLayout = rootView.findViewById(R.id.dot_progress_layout);
        voiceInputLayout = rootView.findViewById(R.id.voice_input_layout);
        voiceInputText = rootView.findViewById(R.id.voice_input_text);
        // The voice text box stays read-only until toggleEditMode enables it.
        voiceInputText.setEnabled(false);
        editButton = rootView.findViewById(R.id.edit_button);
        tryAgainButton = rootView.findViewById(R.id.try_again_button);
        seeMyScoreButton = rootView.findViewById(R.id.see_my_score_button);
        transparentLayout = rootView.findViewById(R.id.transparent_layout);
        checkPronunciationText = rootView.findViewById(R.id.check_pronunciation_text);
        // This overlay is looked up on the activity, not inside this screen's root view.
        dictionaryTransparentBg = activity.findViewById(R.id.dictionary_transparent_bg_view);
        recordButton = rootView.findViewById(R.id.record_button);
        micIcon = rootView.findViewById(R.id.mic_icon);
        tryAgainErrorText = rootView.findViewById(R.id.try_again_error_text);

        // With voice input on, the real record button replaces the placeholder layout, and one
        // RecorderHelper is kept across initViews calls.
        if (voiceInputEnabled) {
            dummyRecordButtonLayout.setVisibility(View.INVISIBLE);
            voiceInputWidget.setVisibility(View.VISIBLE);
            recordButtonLayout.setVisibility(View.VISIBLE);
            if (recorderHelper == null) {
                recorderHelper = new RecorderHelper();
            }
            recordButton.setLineColor(R.color.white);
            recordButton.setBackgroundResource(R.drawable.sound_game_v3_mic_selector);
            recordButton.setOnClickListener(this::onRecordButtonClick);
            // Returning true consumes every touch on the voice panel, so it is not passed on to
            // the views beneath it.
            voiceInputLayout.setOnTouchListener(DictionaryScreen::consumeTouch);
            transparentLayout.setOnClickListener(this::onBackgroundClick);
            dictionaryTransparentBg.setOnClickListener(this::onOverlayClick);
            tryAgainButton.setOnClickListener(this::onTryAgainClick);
            editButton.setOnClickListener(this::onEditToggleClick);
            seeMyScoreButton.setOnClickListener(this::onSeeScoreClick);
            recordingDone = false;
        } else {
            // With voice input off, the placeholder and the whole voice widget are removed from
            // the layout.
            dummyRecordButtonLayout.setVisibility(View.GONE);
            voiceInputWidget.setVisibility(View.GONE);
        }

        // New layout: dark background, the study-list screen is built and the title is swapped for
        // the dictionary/lists toggle; old layout: title shown, toggle hidden. Both branches look
        // up the lists views, because the listeners below and onResumeScreen use them either way.
        if (useNewLayout) {
            ((RelativeLayout) rootView.findViewById(R.id.dictionary_screen_layout)).setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_dark_ui));
            listMainScreen = new CutomListMainScreen(activity, rootView);
            listMainScreen.initViews();
            titleLayout = rootView.findViewById(R.id.ll_title);
            titleLayout.setVisibility(View.GONE);
            dictionaryToggleLayout = rootView.findViewById(R.id.ll_dictionary_toggle);
            dictionaryToggleLayout.setVisibility(View.VISIBLE);
            listsLayout = rootView.findViewById(R.id.rl_lists_layout);
            listsToggle = rootView.findViewById(R.id.tv_lists_toggle);
            dictionaryToggle = rootView.findViewById(R.id.tv_dictionary_toggle);
        } else {
            titleLayout = rootView.findViewById(R.id.ll_title);
            titleLayout.setVisibility(View.VISIBLE);
            dictionaryToggleLayout = rootView.findViewById(R.id.ll_dictionary_toggle);
            dictionaryToggleLayout.setVisibility(View.GONE);
            listsLayout = rootView.findViewById(R.id.rl_lists_layout);
            listsToggle = rootView.findViewById(R.id.tv_lists_toggle);
            dictionaryToggle = rootView.findViewById(R.id.tv_dictionary_toggle);
        }
        // Same as onStudySetsClick: shows the lists and records a "Study Sets" action.
        listsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomLists();
                trackDictionaryEvent(AnalyticsEvent.CUSTOM_LIST_MAIN_SCREEN_ACTION, "Study Sets", "");
            }
        });
        dictionaryToggle.setOnClickListener(this::onDictionaryTabClicked);
    }

    public void onRecordButtonClick(View v) {
        toggleRecording();
    }

    // re-initialises the views, then searches the given word in the dictionary
    private void searchWord2(String word) {
        initViews();
        // With an empty word, only the views are rebuilt and no search runs.
        if (!StringUtils.isNullOrEmpty(word)) {
            inputText.setText(word);
            DictionaryHelper dictionaryHelper = new DictionaryHelper(this.activity);
            dictionaryHelper.searchWord(word, true);
        }
    }

    /**
     * Tapping the dimmed background leaves edit mode or resets the voice panel.
     */
    public void onBackgroundClick(View v) {
        exitEditMode();
    }

    boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Returning true marks the touch as handled.
     */
    static boolean consumeTouch(View v, MotionEvent event) {
        // no action for touch
        return true;
    }

    static void handleBackButtonPress(LinearLayout searchedWordRecentLayout) {
        searchedWordRecentLayout.setVisibility(View.VISIBLE);
    }

    static void exitEditModeOf(DictionaryScreen screen) {
        screen.exitEditMode();
    }

    /**
     * The screen-level and activity-level overlays are always shown or hidden together, with
     * animation.
     */
    private void toggleTransparentLayer(boolean visible) {
        ViewUtils.toggleVisibilityByAnimation(transparentLayout, visible);
        ViewUtils.toggleVisibilityByAnimation(dictionaryTransparentBg, visible);
    }

    /**
     * The null checks let this run before initViews has looked up the views.
     */
    private void setMicVisible(boolean visible) {
        if (recordButton != null) {
            recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (micIcon != null) {
            micIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Two cases: while the voice text is being edited, the edit is dropped and recognizedText is
     * restored; otherwise a recording that is running or done is reset, except just after
     * recording starts.
     */
    private void exitEditMode() {
        if (!voiceInputEnabled) {
            return;
        }

        if (voiceInputText != null && voiceInputText.isEnabled()) {
            ViewUtils.hideKeyboard(activity);
            // The typed text is replaced only when a recognized sentence exists; otherwise it
            // stays as typed.
            if (!StringUtils.isNullOrEmpty(recognizedText)) {
                voiceInputText.setText(recognizedText);
            }
            voiceInputText.clearFocus();
            voiceInputText.setEnabled(false);
            editButton.setText(activity.getString(R.string.edit));
        } else if (recorderHelper != null && (recorderHelper.isRecording() || recordingDone) && !recorderHelper.isRecordingJustStarted()) {
            resetVoiceInput();
        }
    }

    /**
     * The edit button's label is the mode state: the "edit" label means not editing. Example:
     * recognized "hello word", typed "hello world" sends the new text; typed "hello word" just
     * closes edit mode; empty text shows a toast and stays in edit mode.
     */
    private void toggleEditMode() {
        if (editButton.getText().equals(activity.getString(R.string.edit))) {
            voiceInputText.setEnabled(true);
            voiceInputText.requestFocus();
            String text = voiceInputText.getText().toString();
            voiceInputText.setSelection(!StringUtils.isNullOrEmpty(text) ? text.length() : 0);
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(voiceInputText, InputMethodManager.SHOW_IMPLICIT);
            editButton.setText(activity.getString(R.string.done));
        } else {
            String text = voiceInputText.getText().toString();
            // if input text is empty, show a toast
            if (StringUtils.isNullOrEmpty(text)) {
                AlertUtils.showShortToast("Invalid entry");
                return;
            }
            // if input text is the same
            if (StringUtils.equals(text, recognizedText)) {
                ViewUtils.hideKeyboard(activity);
                voiceInputText.clearFocus();
                voiceInputText.setEnabled(false);
                editButton.setText(activity.getString(R.string.edit));
                return;
            }
            // search the input text
            this.searchSource = "Edit Word";
            if (gameScreenHelper != null) {
                // The edited sentence is sent through fetchStreamId under the dictionary
                // voice-input question type, tagged as "Edit Word".
                gameScreenHelper.fetchStreamId(QuestionType.DICTIONARY_VOICE_INPUT.toString(), text);
            }
            ViewUtils.hideKeyboard(activity);
            voiceInputText.clearFocus();
            voiceInputText.setEnabled(false);
            editButton.setText(activity.getString(R.string.edit));
        }
    }

    /**
     * Does nothing without network. When the recorder is idle it starts a new recording; when it
     * is recording, not checking and not just started, it stops the recording. Taps in any other
     * state are ignored, though the mic is still shown and recordingDone is still cleared first.
     */
    private void toggleRecording() {
        if (!NetworkUtils.isNetworkAvailable(true)) {
            return;
        }

        setMicVisible(true);
        recordingDone = false;
        if (gameScreenHelper == null) {
            // The game helper is created on the first recording and reused afterwards.
            createGameHelper();
        }

        if (!isRecordingOrChecking()) {
            lastSpeechResult = null;
            updateButtonVisibility();
            recordButton.setActive(true);
            checkPronunciationText.setVisibility(View.GONE);
            toggleTransparentLayer(true);
            this.searchSource = "New Search";
            if (gameScreenHelper != null) {
                gameScreenHelper.getStreamIdAndStartRecording(QuestionType.DICTIONARY_VOICE_INPUT.toString());
            }
        } else if (recorderHelper != null && !recorderHelper.isRecorderChecking() && !recorderHelper.isRecordingJustStarted()) {
            if (gameScreenHelper != null) {
                gameScreenHelper.onUserStoppedRecording(QuestionType.DICTIONARY_VOICE_INPUT.toString());
            }
            micIcon.setVisibility(View.VISIBLE);
            recordButton.stopRecordingAnimation();
            // The button stays disabled until updateButtonVisibility runs past its early returns
            // and enables it again.
            recordButton.setEnabled(false);
        }
    }

    /**
     * Needs network and a stored result. It binds the result in GlobalContext, searches the
     * recognized sentence as "Audio" with the current search source, and gives a callback that
     * opens the dictionary for that sentence, marked as not a suggestion.
     */
    private void searchVoiceResult() {
        if (NetworkUtils.isNetworkAvailable(true) && lastSpeechResult != null) {
            GlobalContext.bind(GlobalContext.DICTIONARY_VOICE_INPUT_RESULT, lastSpeechResult);
            DictionaryHelper dictionaryHelper = new DictionaryHelper(this.activity);
            dictionaryHelper.searchWord(recognizedText, true, "Audio", searchSource, () -> showDictionary(rootView, recognizedText, false));
        }
    }

    /**
     * Hides the result panel, its buttons and the error text, then calls toggleRecording, which
     * starts a new recording when the recorder is neither recording nor checking.
     */
    private void retryRecording() {
        if (!NetworkUtils.isNetworkAvailable(true)) {
            return;
        }

        voiceInputLayout.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        seeMyScoreButton.setVisibility(View.GONE);
        tryAgainErrorText.setVisibility(View.GONE);
        toggleRecording();
    }

    /**
     * Stops the recording through the helper, then returns the panel to idle: overlays and result
     * views hidden, the pronunciation hint and mic shown.
     */
    private void resetVoiceInput() {
        recordingDone = false;
        if (gameScreenHelper != null) {
            gameScreenHelper.stopRecording(true, false, "");
            gameScreenHelper.onActivityStop();
        }
        toggleTransparentLayer(false);
        checkPronunciationText.setVisibility(View.VISIBLE);
        voiceInputLayout.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        seeMyScoreButton.setVisibility(View.GONE);
        tryAgainErrorText.setVisibility(View.GONE);
        setMicVisible(true);
    }

    /**
     * Shows the lists layout even when no list screen exists; the shown event and the refresh
     * happen only when one does. listsHidden is not changed here.
     */
    private void showCustomLists() {
        listsLayout.setVisibility(View.VISIBLE);
        if (listMainScreen != null) {
            AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            if (tracker != null) {
                tracker.recordEvent(AnalyticsEvent.CUSTOM_LIST_MAIN_SCREEN_SHOWN);
            }
            listMainScreen.updateViews();
        }
    }

    /**
     * Deletes everything in the speech practice directory.
     */
    private void clearSpeechPracticeFiles() {
        FileUtils.clearDirectory(AppDirectoryPath.SPEECH_PRACTICE_DIRECTORY);
    }

    /**
     * Acts only while voice input is on and the dim overlay is visible.
     */
    public void exitEditIfOverlayShown() {
        if (voiceInputEnabled && transparentLayout != null && transparentLayout.getVisibility() == View.VISIBLE) {
            exitEditMode();
        }
    }

    public void onTryAgainClick(View v) {
        retryRecording();
    }

    public void onEditToggleClick(View v) {
        toggleEditMode();
    }

    void onScreenShown() {
        // With voice input off, the speech state is left alone; the lists and stats still run.
        if (voiceInputEnabled) {
            screenStopped = false;
            // Recordings left in the speech practice directory are deleted each time the screen is
            // shown with voice input on.
            clearSpeechPracticeFiles();
        }
        // The lists reopen on the new layout unless the user has picked the dictionary tab.
        if (useNewLayout && !listsHidden) {
            showCustomLists();
        }
        // Daily statistics are fetched only when preferences are bound and hold no statistics yet.
        if (GlobalContext.get(GlobalContext.PREFS) != null &&
                GlobalContext.get(GlobalContext.PREFS).getStatisctics() == null) {
            DayStatsHandler dayStatsHandler = new DayStatsHandler();
            dayStatsHandler.fetchDailyStatistics();
        }
    }

    /**
     * Runs the dictionary search for the recognized sentence.
     */
    public void onSeeScoreClick(View v) {
        searchVoiceResult();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * The lesson getters return fixed values: no phonemes, transcript or reference audio, an empty
     * stress list, and zero for the exercise id and index.
     */
    @Override
    public List<Phoneme> getDefaultPhonemes() {
        return null;
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        return new ArrayList<>();
    }

    @Override
    public int getExerciseId() {
        return 0;
    }

    @Override
    public String getRefAudioUrl() {
        return null;
    }

    @Override
    public int currentExerciseIndex() {
        return 0;
    }

    @Override
    public Game currentGame() {
        // Builds a new Game on every call, with the ASK_ELSA module, id -1, PRONUNCIATION type and
        // the dictionary voice-input question type; createGameHelper passes it to the summary
        // tracker.
        return new Game(LessonModule.ASK_ELSA.getModule(), "", "", -1, GameType.PRONUNCIATION, QuestionType.DICTIONARY_VOICE_INPUT, "", null, 0, 0, "");
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        return null;
    }

    @Override
    public boolean isScreenStopped() {
        return screenStopped;
    }

    /**
     * Level controls do nothing on this screen.
     */
    @Override
    public void resumeLevel() {
    }

    @Override
    public void restartLevel() {
    }

    @Override
    public void quitLevel() {
    }

    /**
     * The stop flag is cleared first, because updateButtonVisibility returns early while it is
     * set. exitEditMode drops an unfinished edit or resets a recording, and listsLayout must
     * already be set by initViews.
     */
    public void onResumeScreen() {
        screenStopped = false;
        exitEditMode();
        updateButtonVisibility();
        if (listsLayout.getVisibility() == View.VISIBLE) {
            if (listMainScreen != null) {
                listMainScreen.onResume();
            }
        }
    }

    /**
     * Same steps as the lists toggle listener set in initViews.
     */
    public void onStudySetsClick(View v) {
        showCustomLists();
        trackDictionaryEvent(AnalyticsEvent.CUSTOM_LIST_MAIN_SCREEN_ACTION, "Study Sets", "");
    }

    public void onOverlayClick(View v) {
        // Forwards the tap to transparentLayout, whose click listener (set only with voice input
        // on) exits edit mode.
        transparentLayout.performClick();
    }

    boolean isOverlayVisible() {
        return transparentLayout != null && transparentLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The flag check makes repeated pauses act once; the flag is set before leaving edit mode, so
     * later visibility updates are skipped until resume.
     */
    public void onScreenPaused() {
        if (!screenStopped) {
            screenStopped = true;
            exitEditIfOverlayShown();
            if (voiceInputEnabled && gameScreenHelper != null) {
                gameScreenHelper.onActivityStop();
            }
        }
    }

    /**
     * Clearing listsHidden lets onScreenShown open the lists again.
     */
    public void showListsScreen() {
        listsHidden = false;
        listsLayout.setVisibility(View.VISIBLE);
    }

    public void hideListsScreen() {
        listsHidden = true;
        listsLayout.setVisibility(View.GONE);
    }

    /**
     * Same restoring steps as the dialog's dismiss callback in showDictionary.
     */
    public void restoreInputText() {
        inputText.setVisibility(View.VISIBLE);
        suggestionLayoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.dictionary_margin), (int) activity.getResources().getDimension(R.dimen.dictionary_screen_suggest_text_margin_top), 0, 0);
        suggestionText.setLayoutParams(suggestionLayoutParams);
        String updatedWord = dictionaryFragment == null ? "" : dictionaryFragment.getUpdatedWord();
        if (!StringUtils.isNullOrEmpty(updatedWord)) {
            inputText.setText(updatedWord);
            inputText.setSelection(updatedWord.length());
        }
    }

    /**
     * The RecorderHelper is shared with this screen, so isRecordingOrChecking and the helper see
     * the same recorder; UIHelper works on the activity's content view.
     */
    private void createGameHelper() {
        GameSummaryTracker summaryTracker = new GameSummaryTracker(currentGame());
        UIHelper uiHelper = new UIHelper(this, activity.findViewById(android.R.id.content), true);
        SoundPlayer soundPlayer = new SoundPlayer(activity);
        if (recorderHelper == null) {
            recorderHelper = new RecorderHelper();
        }
        gameScreenHelper = new GameScreenHelper(this, summaryTracker, soundPlayer, recorderHelper, uiHelper);
    }

    private boolean isRecordingOrChecking() {
        // Without a recorder, the screen counts as idle.
        return recorderHelper != null && (recorderHelper.isRecording() || recorderHelper.isRecorderChecking());
    }

    /**
     * Cancels and drops the timer if one is set; otherwise does nothing.
     */
    void cancelTimer() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    @Override
    public void onStartShowingDotProgress() {
        // The mic icon is shown while the dot progress runs.
        if (micIcon != null) {
            micIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStreamFailed(boolean cancelled) {
        // A cancelled stream resets the panel only if no result has arrived yet, so a finished
        // result stays on screen; other failures show the retry button and the error text.
        if (cancelled) {
            if (!recordingDone) {
                resetVoiceInput();
            }
        } else {
            recordingDone = true;
            updateButtonVisibility();
            setMicVisible(false);
            tryAgainButton.setVisibility(View.VISIBLE);
            tryAgainErrorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStreamFinished(SpeechRecorderResult result) {
        // recordingDone is set before updateButtonVisibility, so the mic icon and record button
        // hide. With sentence "how are you", recognizedText and the voice text become "how are
        // you", the result panel shows with retry and score buttons, and the audio input is
        // tracked; a null result or empty sentence shows only retry.
        recordingDone = true;
        updateButtonVisibility();

        if (result != null) {
            if (!StringUtils.isNullOrEmpty(result.getAsrResultSentence())) {
                lastSpeechResult = result;
                recognizedText = result.getAsrResultSentence();
                voiceInputText.setText(result.getAsrResultSentence());
                voiceInputLayout.setVisibility(View.VISIBLE);
                tryAgainButton.setVisibility(View.VISIBLE);
                seeMyScoreButton.setVisibility(View.VISIBLE);
                trackDictionaryEvent(AnalyticsEvent.DICTIONARY_ACTION, "Input Audio", result.getAsrResultSentence());
            } else {
                tryAgainButton.setVisibility(View.VISIBLE);
            }
        } else {
            tryAgainButton.setVisibility(View.VISIBLE);
        }

        setMicVisible(false);
    }

    @Override
    public boolean onTimeOut(boolean recordingInterrupted) {
        // A second timeout after the recording is already done returns true and changes nothing;
        // the first one marks it done, shows retry and returns false.
        if (recordingDone) {
            return true;
        }
        recordingDone = true;
        updateButtonVisibility();
        tryAgainButton.setVisibility(View.VISIBLE);
        setMicVisible(false);
        return false;
    }

    @Override
    public void updateButtonVisibility() {
        if (!voiceInputEnabled) {
            return;
        }

        if (screenStopped) {
            return;
        }

        // The dot progress is hidden only when the recorder is idle.
        if (!isRecordingOrChecking()) {
            dotProgressLayout.setVisibility(View.GONE);
        }

        boolean isRecordingOrChecking = isRecordingOrChecking();
        micIcon.setVisibility(isRecordingOrChecking || recordingDone ? View.GONE : View.VISIBLE);
        recordButton.setBackgroundResource(isRecordingOrChecking ? R.drawable.sound_game_v3_mic_recording_selector : R.drawable.sound_game_v3_mic_selector);
        recordButton.setVisibility(recorderHelper == null || recorderHelper.isRecorderChecking() || recordingDone ? View.GONE : View.VISIBLE);
        recordButton.setEnabled(true);
    }

}
