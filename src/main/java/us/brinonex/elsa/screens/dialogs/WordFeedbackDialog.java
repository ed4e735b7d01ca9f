/*
 * Builds and shows a dialog with pronunciation feedback for one word: the word with phonemes and
 * linkages coloured by score, an overall percentage, a phoneme list in a RecyclerView and optional
 * alternative transcriptions. show() must run first, because it creates the dialog and progress
 * dialog that onClick, the playback methods and the fetch callbacks rely on. Reference-word audio
 * comes from playWordAudio, which streams an mp3 URL or plays a local file and otherwise calls
 * fetchWordAudio. The isLoadingAudio and playRequested flags let a fetch started in show() stay
 * silent until the user taps play. The TTS button depends on a remote-config flag and is hidden
 * once a linkage sign is drawn.
 */
package us.brinonex.elsa.screens.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.CharsKt;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordLinkage;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.fonts.FiraSansMediumTextView;
import us.brinonex.elsa.fonts.FontUtils;
import us.brinonex.elsa.fonts.SFPRODISPLAYTextBoldTextView;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.adapter.PhonemeFeedbackAdapter;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;
import us.brinonex.elsa.screens.game.curriculum.model.PhonemeFeedbackModel;
import us.brinonex.elsa.screens.game.curriculum.model.WordFeedbackModel;
import us.brinonex.elsa.screens.game.helper.PhonemesHandler;
import us.brinonex.elsa.screens.helper.WordSearchHelper;
import us.brinonex.elsa.screens.widget.DividerItemDecorator;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

public class WordFeedbackDialog implements View.OnClickListener, PhonemeFeedbackAdapter.PlaySoundListener {
    private final ScreenBase screen;
    /**
     * Created in show(); it is null before that, so the click handlers and fetch callbacks assume
     * show() has already run.
     */
    private Dialog dialog;
    private final WordFeedbackModel feedbackModel;
    private final SoundPlayer soundPlayer;
    /**
     * Created in show(); showProgress and dismissProgress null-check it, so calls made before
     * show() do nothing.
     */
    private CustomProgressDialog progressDialog;
    private final Map<String, String> labels;
    private ProgressBar progressBar;
    /**
     * Starts from the remote-config flag and is cleared by renderWordText whenever a linkage sign
     * is inserted. It controls both the play-word button and whether show() prefetches audio.
     */
    private boolean ttsEnabled;
    private TextView wordView;
    /**
     * Either an http mp3 address, which is streamed, or a local file path; anything else leads to
     * a dictionary fetch.
     */
    private String wordAudioPath;
    private String wordText;
    private String userRecordPath;
    /**
     * True while a fetch started by show() is running. A tap on play-word then only shows progress
     * instead of starting a second fetch. Both fetch callbacks clear it.
     */
    private boolean isLoadingAudio = false;
    /**
     * Set on the first play-word tap. Fetch results play or toast only when it is set, so a
     * prefetch started in show() finishes silently.
     */
    private boolean playRequested = false;
    /**
     * Selects the layout, the score styling (drawable vs colour), the progress bar, the
     * transcription styling and the positioning of the percent label.
     */
    private final boolean useV3Layout;
    private final GameType gameType;

    /**
     * Pairs the percentage (score times 100) with the score type that drives the colours chosen in
     * show().
     */
    private static final class ScoreResult {
        final double percent;
        final ScoreType scoreType;

        ScoreResult(double percent, ScoreType scoreType) {
            this.percent = percent;
            this.scoreType = scoreType;
        }
    }

    public WordFeedbackDialog(ScreenBase activity, WordFeedbackModel feedbackModel, SoundPlayer soundPlayer, Map<String, String> labels, boolean useV3Layout,
                              String wordAudioPath, String userRecordPath, String wordText, GameType gameType) {
        this.screen = activity;
        this.feedbackModel = feedbackModel;
        this.soundPlayer = soundPlayer;
        this.labels = labels;
        this.useV3Layout = useV3Layout;
        this.wordAudioPath = wordAudioPath;
        this.userRecordPath = userRecordPath;
        this.wordText = wordText;
        // Read once here, so a remote-config change takes effect only for dialogs built
        // afterwards.
        this.ttsEnabled = fetchTtsFlag();
        this.gameType = gameType;
    }

    /**
     * Prefers the linkage score when the model has linkages and the result carries a user linkage.
     * A null scoreUser then gives 0 while the type still comes from getScoreTypeUser. Otherwise
     * the score is nativeness times 100, so 0.87 gives 87.0, and a missing result or empty type
     * falls back to INCORRECT.
     */
    private ScoreResult computeScore() {
        WordLinkage wordUserLinkage = feedbackModel.getWordFeedbackResult() != null ?
                feedbackModel.getWordFeedbackResult().getLinkage() : null;

        boolean useLinkageScore = !ListUtils.isNullOrEmpty(feedbackModel.getLinkages()) && wordUserLinkage != null;

        if (useLinkageScore) {
            double percent = 0.0;
            if (wordUserLinkage.getScoreUser() != null) {
                percent = wordUserLinkage.getScoreUser() * 100;
            }
            return new ScoreResult(percent, ScoreType.fromScoreType(wordUserLinkage.getScoreTypeUser()));
        }

        double percent = feedbackModel.getWordFeedbackResult() != null ?
                feedbackModel.getWordFeedbackResult().getNativenessScoreUser() * 100.0 : 0.0;
        String type = feedbackModel.getWordFeedbackResult() != null ?
                feedbackModel.getWordFeedbackResult().getScoreType() : null;

        if (StringUtils.isNullOrEmpty(type)) {
            type = ScoreType.INCORRECT.getScoreType();
        }
        return new ScoreResult(percent, ScoreType.fromScoreType(type));
    }

    /**
     * Returns a drawable id in the v3 layout and a colour id otherwise; show() uses the first as a
     * background and the second as a text colour. Any type other than CORRECT or ALMOST_CORRECT
     * maps to red.
     */
    private int getScoreBackground(ScoreType scoreType) {
        int background = useV3Layout ? R.drawable.feedback_red_percentage_bg : R.color.red;
        if (scoreType == ScoreType.CORRECT) {
            background = useV3Layout ? R.drawable.feedback_green_percentage_bg : R.color.darker_green;
        } else if (scoreType == ScoreType.ALMOST_CORRECT) {
            background = useV3Layout ? R.drawable.feedback_orange_percentage_bg : R.color.color_speak_almost;
        }

        return background;
    }

    /**
     * Only the v3 path calls this; non-correct, non-almost types get the red progress drawable.
     */
    private int getProgressDrawable(ScoreType scoreType) {
        int progressDrawableId = R.drawable.feedback_popup_progress_red;
        if (scoreType == ScoreType.CORRECT) {
            progressDrawableId = R.drawable.feedback_popup_progress_green;
        } else if (scoreType == ScoreType.ALMOST_CORRECT) {
            progressDrawableId = R.drawable.feedback_popup_progress_yellow;
        }

        return progressDrawableId;
    }


    /**
     * Null and NO_SCORE map to black, NORMAL to green and WARNING to orange; ERROR and any other
     * value map to red.
     */
    private int getPhonemeColor(PhonemeScoreType scoreType) {
        if (scoreType == null) {
            return ContextCompat.getColor(screen, R.color.black);
        }

        switch (scoreType) {
            case NORMAL:
                return ContextCompat.getColor(screen, R.color.darker_green);
            case WARNING:
                return ContextCompat.getColor(screen, R.color.phrase_orange);
            case NO_SCORE:
                return ContextCompat.getColor(screen, R.color.black);
            case ERROR:
                return ContextCompat.getColor(screen, R.color.red);
            default:
                return ContextCompat.getColor(screen, R.color.red);
        }
    }

    @SuppressLint("StringFormatInvalid")
    public void show() {
        progressDialog = AlertUtils.getCustomProgressDialog(screen, screen.getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);

        dialog = new Dialog(screen, R.style.Advanced_Feedback_Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(useV3Layout ? R.layout.dialog_phonemes_feedback_v3 : R.layout.dialog_phonemes_feedback);

        ImageView close = dialog.findViewById(R.id.iv_close);
        ImageView playUserRecord = dialog.findViewById(R.id.iv_play_user_record);
        ImageView playWord = dialog.findViewById(R.id.iv_play_word);
        close.setOnClickListener(this);
        playUserRecord.setOnClickListener(this);
        playWord.setOnClickListener(this);
        wordView = dialog.findViewById(R.id.tv_word);
        wordView.setText(feedbackModel.getWord());
        // Must run after wordView is bound, since it sets that view's text and typeface. It must
        // also run before the visibility line below, because inserting a linkage sign clears
        // ttsEnabled and so hides the play-word button.
        renderWordText();

        playWord.setVisibility(ttsEnabled ? View.VISIBLE : View.GONE);
        TextView percentTextView = dialog.findViewById(R.id.tv_percent);
        LinearLayout progressLayout;
        if (useV3Layout) {
            progressBar = dialog.findViewById(R.id.progress);
            progressLayout = dialog.findViewById(R.id.progress_layout);
        }
        ScoreResult scoreResult = computeScore();
        final double percent = scoreResult.percent;
        final ScoreType scoreType = scoreResult.scoreType;
        int background = getScoreBackground(scoreType);
        // The label and the progress bar both use the same rounded value, so they always agree.
        percentTextView.setText(screen.getString(R.string.word_feedback_dialog_score, ScoreFormatter.getRoundedPercentage(percent)));
        if (useV3Layout) {
            final int progressDrawableId = getProgressDrawable(scoreType);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(screen, progressDrawableId));
            progressBar.setProgress(ScoreFormatter.getRoundedPercentage(percent));
            percentTextView.setBackgroundResource(background);
        } else {
            // In the older layout the background id is a colour resource, so it tints the text
            // rather than the label's background.
            percentTextView.setTextColor(ContextCompat.getColor(screen, background));
        }
        RecyclerView phonemeRv = dialog.findViewById(R.id.rv_phoneme_feedback);
        phonemeRv.setLayoutManager(new LinearLayoutManager(screen));

        if (useV3Layout) {
            phonemeRv.addItemDecoration(new DividerItemDecorator(
                    ContextCompat.getDrawable(screen, R.drawable.feedback_popup_v3_divider), true));
        }

        // Rows are built for the selected display language; the adapter calls back into
        // playCorrect and playFeedbackAudio through the PlaySoundListener interface.
        List<PhonemeFeedbackModel> dataList = PhonemesHandler.genFeedbackData(feedbackModel,
                LocaleHelper.getSelectedDisplayLanguageCode(screen));
        PhonemeFeedbackAdapter adapter = new PhonemeFeedbackAdapter(dataList, screen, this, labels, useV3Layout);
        phonemeRv.setAdapter(adapter);

        // The transcription block stays hidden unless there is a result whose alternative list is
        // non-empty and that also reports hasAlternativeTranscriptions.
        if (feedbackModel.getWordFeedbackResult() != null
                && !ListUtils.isNullOrEmpty(feedbackModel.getWordFeedbackResult().getAlternativeTranscriptions())
                && feedbackModel.getWordFeedbackResult().hasAlternativeTranscriptions()) {
            LinearLayout transcriptionContainer = dialog.findViewById(R.id.transcription_layout);
            LinearLayout transcriptionsLayout = dialog.findViewById(R.id.transcriptions_container);
            for (int i = 0; i < feedbackModel.getWordFeedbackResult().getAlternativeTranscriptions().size(); i++) {
                String transcription = feedbackModel.getWordFeedbackResult().getAlternativeTranscriptions().get(i);
                AppCompatTextView textView = useV3Layout ? new SFPRODISPLAYTextBoldTextView(screen) : new FiraSansMediumTextView(screen);
                textView.setTextColor(ContextCompat.getColor(screen, R.color.black));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, useV3Layout ? 16 : 12);
                textView.setGravity(Gravity.CENTER);
                textView.setText(transcription);
                if (useV3Layout) {
                    textView.setBackgroundResource(R.drawable.transcription_item_bg);
                    textView.setPadding((int) ViewUtils.convertDpToPixel(13, screen), (int) ViewUtils.convertDpToPixel(5, screen),
                            (int) ViewUtils.convertDpToPixel(13, screen), (int) ViewUtils.convertDpToPixel(5, screen));

                    if (i < feedbackModel.getWordFeedbackResult().getAlternativeTranscriptions().size()) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // Every item except the last gets a 15dp bottom margin, so three
                        // transcriptions get 15, 15 and 0dp, with no gap after the last.
                        params.bottomMargin = (int) ViewUtils.convertDpToPixel(i == feedbackModel.getWordFeedbackResult().getAlternativeTranscriptions().size() - 1 ? 0 : 15, screen);
                        textView.setLayoutParams(params);
                    }
                }

                transcriptionsLayout.addView(textView);
            }
            transcriptionContainer.setVisibility(View.VISIBLE);
        }

        // Touches outside the dialog do not dismiss it; the close icon does, and it stops playback
        // first.
        dialog.setCanceledOnTouchOutside(false);

        // If the screen reports itself closed, nothing is shown and no prefetch or sizing happens.
        if (!screen.isActivityClosed()) {
            dialog.show();
            if (ttsEnabled) {
                if (StringUtils.isNullOrEmpty(wordText) || StringUtils.isNullOrEmpty(wordAudioPath)
                        || StringUtils.wordsCount(wordText) != 1) {
                    // Setting the flag before fetchWordAudio makes that call skip the progress
                    // dialog, so the prefetch runs in the background.
                    isLoadingAudio = true;
                    fetchWordAudio();
                } else {
                    File file = new File(wordAudioPath);
                    boolean isValidString = StringUtils.isValidURLString(wordAudioPath);
                    boolean isMp3= StringUtils.contains(".mp3", wordAudioPath);
                    // Mirrors the checks in playWordAudio: a prefetch starts only when the path is
                    // neither an mp3 address nor an existing file.
                    if (!(isValidString && isMp3) && !file.exists()) {
                        isLoadingAudio = true;
                        fetchWordAudio();
                    }
                }
            }
            if (dialog.getWindow() != null) {
                if (useV3Layout) {
                    LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Scores of 95 and above pin the label to the end of the bar and scores of 8
                    // and below pin it to the start. Any score in between places the label over
                    // the end of the filled part once the layout is measured.
                    if (percent >= 95.0) {
                        paramsLayout.gravity = Gravity.END;
                        paramsLayout.setMargins(0, (int) ViewUtils.convertDpToPixel(2, screen), (int) ViewUtils.convertDpToPixel(3, screen), 0);
                        percentTextView.setLayoutParams(paramsLayout);
                    } else if (percent <= 8.0) {
                        paramsLayout.gravity = Gravity.START;
                        paramsLayout.setMargins((int) ViewUtils.convertDpToPixel(3, screen), (int) ViewUtils.convertDpToPixel(2, screen), 0, 0);
                        percentTextView.setLayoutParams(paramsLayout);
                    } else {
                        final View decorView = dialog.getWindow().getDecorView();
                        // Waits for a measured decor width, then removes itself, so it runs only
                        // once. Example: width 1000px, percent 50, label width 80px gives 500 - 40
                        // - 2dp, which centres the label on the bar's end, shifted 2dp left.
                        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int totalWidth = decorView.getWidth();
                                double progressWidth = totalWidth * percent / 100;
                                int progressStartPoint = 0;
                                if (progressWidth > 0) {
                                    int centerOfScorePercentage = percentTextView.getWidth() / 2;
                                    progressStartPoint = (int) (progressWidth - centerOfScorePercentage)
                                            - (int) ViewUtils.convertDpToPixel(2, screen);
                                }
                                paramsLayout.setMargins(progressStartPoint, (int) ViewUtils.convertDpToPixel(2, screen), (int) ViewUtils.convertDpToPixel(3, screen), 0);
                                percentTextView.setLayoutParams(paramsLayout);
                                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                } else {
                    // A tenth of the screen width is reserved as padding. On a 1080px-wide screen
                    // the dialog is 972px wide, and its height also loses the status bar height.
                    int paddings = (screen.getResources().getDisplayMetrics().widthPixels / 10);
                    int screenWidth = screen.getResources().getDisplayMetrics().widthPixels - paddings;
                    int screenHeight = screen.getResources().getDisplayMetrics().heightPixels - DeviceConfig.getStatusBarHeight(screen) - paddings;
                    dialog.getWindow().setLayout(screenWidth, screenHeight);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                if (soundPlayer.isPlaying()) {
                    soundPlayer.onStop();
                }
                dialog.dismiss();
                break;

            case R.id.iv_play_user_record:
                playUserRecording();
                break;

            case R.id.iv_play_word:
                playRequested = true;
                if (isLoadingAudio) {
                    showProgress();
                } else {
                    playWordAudio();
                }
                break;
        }
    }

    @Override
    public void playCorrect(Integer sound) {
        if (sound != null) {
            if (soundPlayer.isPlaying()) {
                soundPlayer.onStop();
            }
            soundPlayer.playSound(sound, SoundPlayer.SoundType.ELSA_SOUND);
        }
    }

    @Override
    public void playFeedbackAudio(File file) {
        if (file.exists()) {
            if (soundPlayer.isPlaying()) {
                soundPlayer.onStop();
            }
            soundPlayer.playSound(file, null);
        }
    }

    /**
     * Plays only this word's slice of the recording. The result's start and end times are in
     * seconds and are converted to milliseconds, so 1.25 becomes 1250. Nothing plays when the file
     * is missing or there is no word result.
     */
    private void playUserRecording() {
        // Get user recorded file.
        File recordedFile = new File(userRecordPath);

        if (recordedFile.exists() && feedbackModel.getWordFeedbackResult() != null) {
            if (soundPlayer.isPlaying()) {
                soundPlayer.onStop();
            }

            int startTime = (int) (feedbackModel.getWordFeedbackResult().getStartTime() * 1000.0);
            int endTime = (int) (feedbackModel.getWordFeedbackResult().getEndTime() * 1000.0);
            soundPlayer.playSound(startTime, endTime, recordedFile);
        }
    }

    /**
     * Missing text or path, or text that is not a single word, always goes to the dictionary
     * fetch. Otherwise an mp3 address is streamed, an existing local file is played, and any other
     * path is fetched as well.
     */
    private void playWordAudio() {
        if (StringUtils.isNullOrEmpty(wordText) || StringUtils.isNullOrEmpty(wordAudioPath)
                || StringUtils.wordsCount(wordText) != 1) {
            fetchWordAudio();
        } else {
            File file = new File(wordAudioPath);
            boolean isValidString = StringUtils.isValidURLString(wordAudioPath);
            boolean isMp3= StringUtils.contains(".mp3", wordAudioPath);
            if (isValidString && isMp3) {
                if (soundPlayer.isPlaying()) {
                    soundPlayer.onStop();
                }
                soundPlayer.playSound(wordAudioPath, false, null);
            } else if (file.exists()) {
                if (soundPlayer.isPlaying()) {
                    soundPlayer.onStop();
                }
                soundPlayer.playSound(file, null);
            } else {
                fetchWordAudio();
            }
        }
    }

    /**
     * The progress dialog is shown here only when no prefetch is marked; after a prefetch, onClick
     * shows it instead. A new WordSearchHelper is built for each call with the word and the custom
     * sound directory, and the result comes back through the listener.
     */
    private void fetchWordAudio() {
        if (!isLoadingAudio) {
            showProgress();
        }
        new WordSearchHelper(screen, false, feedbackModel.getWord(),
                FileUtils.getCustomSoundDirectory(), true, new WordSearchHelper.QueryFinishedListener() {
            @Override
            public void onFinishedSuccessfully(@Nullable File file) {
                isLoadingAudio = false;
                dismissProgress();
                // Plays only if the dialog is still open, the file exists and the user has asked
                // to play, so a finished prefetch stays silent.
                if (dialog != null && dialog.isShowing() && file != null && file.exists() && playRequested) {
                    soundPlayer.playSound(file, null);
                }
            }

            @Override
            public void onFailure(@Nullable String msg) {
                dismissProgress();
                if (dialog != null && dialog.isShowing() && playRequested) {
                    // Shows the helper's message, or a generic error when the message is empty;
                    // the toast appears only for a user-requested play.
                    AlertUtils.showToast(StringUtils.isNullOrEmpty(msg) ? screen.getString(R.string.something_went_wrong) : msg);
                }
                isLoadingAudio = false;
            }

            @Override
            public void queryWordDictionaryResult(@Nullable ComputeDictionaryResult result) {/* No op */}
        });
    }

    /**
     * Phoneme offsets are phrase-based and are made word-relative by subtracting the first
     * phoneme's start. Linkage offsets subtract the word result's start index instead. Example:
     * for "pick up" starting at phrase index 10, a linkage at phraseIndex 14 gives index 4, the
     * space, which becomes "pick‿up".
     */
    private void renderWordText() {
        int wordStartIndex = feedbackModel.getPhonemes().isEmpty() ? 0 : feedbackModel.getPhonemes().get(0).getStartIndex();
        String word = feedbackModel.getWord();
        StringBuilder formattedWord = new StringBuilder(word);
        boolean linkerAdded = false;
        int wordStartIndices = feedbackModel.getWordFeedbackResult() != null ? feedbackModel.getWordFeedbackResult().getStartIndex() : 0;

        for (Linkage linkage : feedbackModel.getLinkages()) {
            int linkerIndex = linkage.getPhraseIndex() - wordStartIndices;
            // Only a whitespace character inside the word is replaced, so the display text keeps
            // the same length as the word and the span offsets stay valid.
            if (linkerIndex > word.length() - 1 || !CharsKt.isWhitespace(word.charAt(linkerIndex))) {
                continue;
            }

            formattedWord.setCharAt(linkerIndex, '‿');
            // A word with a linkage sign gets no TTS button and switches to a typeface set by
            // FontUtils.
            ttsEnabled = false;
            linkerAdded = true;
            FontUtils fontUtils = FontUtils.INSTANCE;
            if (fontUtils != null) {
                wordView.setTypeface(fontUtils.getSFPRODISPLAYTextRegularTypeFace(screen));
            }
        }

        Spannable colorSpannableString = new SpannableString(formattedWord.toString());

        // Set color for phonemes
        for (Phoneme phoneme : feedbackModel.getPhonemes()) {
            if (phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                colorSpannableString.setSpan(new ForegroundColorSpan(
                        getPhonemeColor(phoneme.getScoreType())),
                        phoneme.getStartIndex() - wordStartIndex, phoneme.getEndIndex() + 1 - wordStartIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Set color for linkages
        for (Linkage linkage : feedbackModel.getLinkages()) {
            int linkerIndex = linkage.getPhraseIndex() - wordStartIndices;
            int wordIndex = linkage.getStartIndex() - wordStartIndices;
            int endIndex = linkage.getEndIndex() - wordStartIndices;

            // The linker character is coloured by the linkage score even where the first loop did
            // not replace it, as long as it lies inside the word.
            if (linkage.getScore() == null || linkerIndex > word.length() - 1) {
                continue;
            }
            colorSpannableString.setSpan(new ForegroundColorSpan(
                    getPhonemeColor(linkage.getScore())),
                    linkerIndex, linkerIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The linked range is bolded only when its start falls inside the word.
            if (!(wordIndex < 0 || wordIndex > word.length() - 1 || linkerIndex > word.length() - 1)) {
                colorSpannableString.setSpan(new StyleSpan(Typeface.BOLD), wordIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        wordView.setText(colorSpannableString);

        // The event is recorded once per render, however many linkage signs were added.
        if (linkerAdded) {
            trackButtonPress("Linkage Sign");
        }
    }

    private void dismissProgress() {
        // Uses cancel rather than dismiss; it is a no-op if the dialog was never shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Reads a boolean from remote config and returns false when no remote config is registered in
     * GlobalContext.
     */
    private Boolean fetchTtsFlag() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (firebaseRemoteConfig != null) {
            return firebaseRemoteConfig.getBoolean("flag_feedback_tts_enabled");
        }

        return false;
    }
    /**
     * Records an EXERCISE_SCREEN_ACTION event. The button name and the game type are each added
     * only when present, and nothing is sent if no tracker is registered.
     */
    private void trackButtonPress(String button) {
        AnalyticsTracker analytics = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analytics != null) {
            Map<String, Object> eventAttributes = new HashMap<>();

            if (!StringUtils.isNullOrEmpty(button)) {
                eventAttributes.put("Button Pressed", button);
            }
            if (gameType != null) {
                eventAttributes.put("Game Type", gameType.getGameType());
            }

            analytics.recordEventWithParams(AnalyticsEvent.EXERCISE_SCREEN_ACTION, eventAttributes);
        }
    }
}
