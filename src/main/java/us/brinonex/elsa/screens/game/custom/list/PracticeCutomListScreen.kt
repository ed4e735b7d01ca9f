/*
 * Runs a practice session over one custom list of phrases. The phrases are fetched through
 * CustomListFirestoreHelper, and one phrase at a time is shown with its IPA transcript and
 * optional translation. The user can play the phrase's reference audio, record their own speech
 * and replay it. GameScreenHelper drives recording, and the finished result comes back through
 * onStreamFinished into processResult, which colours the phrase, shows the score, saves it to the
 * cached list and Firestore, and reveals the next button. State is shared across phraseIndex,
 * currentPhrase, currentWord, lastSpeechResult, scoreCalculator and screenStopped. The order is
 * onCreate, then loadPhrases, then initViews only after a non-empty list arrives, then
 * record/result cycles, then moveToNextPhrase until the last phrase ends the level.
 */
package us.brinonex.elsa.screens.game.custom.list

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken

import java.io.File

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.MapUtility
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.content.holder.LessonModule
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CLUserPhrase
import us.brinonex.elsa.firestore.model.CLUserPhraseResult
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.game.QuestionType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker
import us.brinonex.elsa.screens.game.helper.RecorderHelper
import us.brinonex.elsa.screens.game.helper.SearchScreenUIHelper
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel
import us.brinonex.elsa.screens.widget.RecordButton
import us.brinonex.elsa.sound.MusicHolder
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.DotProgressBar
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * Passes itself to GameScreenHelper and GameSummaryTracker; the GameInterface overrides below
 * supply the current game, transcript and index and receive the stream results and timeouts.
 */
class PracticeCutomListScreen : ScreenBase(), GameInterface {

    private var analyticsTracker: AnalyticsTracker? = null
    private var recordButton: RecordButton? = null
    private var playButton: ImageView? = null
    private var favButton: ImageView? = null
    private var gameScreenHelper: GameScreenHelper? = null
    private var recorderHelper: RecorderHelper? = null
    private var scoreCalculator: GameScoreCalculator? = null
    /**
     * Text of the current phrase, or an empty string when the phrase has none; it is the text that
     * is displayed, coloured, scored and passed to recording and tracking.
     */
    private var currentWord: String = ""
    private var summaryTracker: GameSummaryTracker? = null
    /**
     * Result of the latest attempt; null before the first attempt and after resetForNewAttempt or
     * resetSession, so the word feedback dialog and highlightWords only see the current attempt.
     */
    private var lastSpeechResult: SpeechRecorderResult? = null
    private var soundPlayer: SoundPlayer? = null
    /**
     * Set in onStop and cleared in onResume; sound callbacks and visibility updates return early
     * while it is true, so views are not touched while the screen is stopped.
     */
    private var screenStopped: Boolean = false
    private var circularProgressBar: ProgressBar? = null
    private var contentView: TextView? = null
    private var ipaView: TextView? = null
    private var translationView: TextView? = null
    private var searchScreenUIHelper: SearchScreenUIHelper? = null
    private var gamePercentageView: TextView? = null
    private var scorePercentageLayout: RelativeLayout? = null
    private var hintsView: TextView? = null
    private var dotProgressLayout: LinearLayout? = null

    private var firestoreHelper: CustomListFirestoreHelper? = null
    /**
     * Read from the intent in onCreate; getStringExtra returns null when the extra is absent, so
     * this can become null despite the empty default.
     */
    private var customListId: String? = ""
    private var phrases: List<CLPhrase>? = null
    /**
     * Position in phrases; it starts from the intent's unplayed index and only moveToNextPhrase
     * increments it, and reaching the last index ends the level.
     */
    private var phraseIndex: Int = 0
    /**
     * Parsed from the current phrase's JSON transcript by updateTranscripts; null when the phrase
     * has none, which hides the IPA line.
     */
    private var transcripts: List<TranscriptArpabet>? = null
    private var playNextButton : ImageView?= null
    /**
     * Starts at 1, is incremented once per processed result and is reset to 1 by resetSession;
     * updateOverlayVisibility keeps hints hidden while it is 1 or less.
     */
    private var attemptCount : Int =1
    private var currentPhrase : CLPhrase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.practice_custom_list_screen_activity)
        val progressBar: DotProgressBar = findViewById(R.id.dot_progress_bar)
        progressBar.init(R.color.black)
        customListId = intent.getStringExtra("custom.list.id")
        // Must follow the customListId read above, because currentGame() copies customListId into
        // the Game; built earlier it would carry the empty default.
        summaryTracker = GameSummaryTracker(currentGame())
        firestoreHelper = CustomListFirestoreHelper.getFireStoreHelper()
        analyticsTracker =
            GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER) // Track level start
        // The level start is recorded once per screen creation, before the phrases have loaded.
        analyticsTracker?.recordLevelStartEvent(
            LessonModule.CUSTOM_LIST.module,
            customListId,
            GameType.PRONUNCIATION.gameType
        )
        // Views are wired only after phrases arrive, so most view and helper fields stay null
        // until then, and code that may run earlier uses safe calls.
        loadPhrases()
    }

    private fun loadPhrases() {
        // Result arrives through the callback; the screen does nothing further until onSuccess or
        // onFailure runs.
        firestoreHelper?.getPhraseFromList(this,
            customListId,
            object : CustomListFirestoreHelper.PhraseCallback {
                override fun onSuccess(listPhrase: List<CLPhrase>?) {
                    phrases = listPhrase
                    // A null or empty list is treated as an error: a toast is shown and the screen
                    // closes, so initViews never runs without at least one phrase.
                    if (phrases.isNullOrEmpty().not()) {
                        initViews()
                    } else {
                        AlertUtils.showToast(getString(R.string.something_went_wrong))
                        finish()
                    }
                }

                override fun onFailure() {
                    // Yes retries by calling loadPhrases again, which can repeat as long as the
                    // user keeps retrying; No closes the screen.
                    AlertUtils.showYesNoDialog(this@PracticeCutomListScreen,
                        getString(R.string.app_name),
                        getString(R.string.something_went_wrong),
                        object : AlertUtils.YesNoCallBack {
                            override fun onYesButtonPress() {
                                loadPhrases()
                            }

                            override fun onNoButtonPress() {
                                finish()
                            }
                        })
                }
            })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        // Resumes at the first unplayed phrase passed by the caller, defaulting to 0; the value
        // must be within the list, since phrases.get below is called with it directly.
        phraseIndex = intent?.extras?.getInt("custom.list.unplayed.phrase.index", 0) ?: 0
        // The tracker's index is only moved when starting past the first phrase.
        if (phraseIndex != 0) {
            summaryTracker?.setCurrentIndex(phraseIndex)
        }
        currentPhrase = phrases?.get(phraseIndex)
        currentWord = currentPhrase?.phrase?:""
        // Transcripts must be parsed before updateTranscriptView runs at the end of initViews,
        // which reads them for the IPA line.
        updateTranscripts()
        soundPlayer = SoundPlayer(this)

        recorderHelper = RecorderHelper()
        searchScreenUIHelper = SearchScreenUIHelper(this, window.decorView)
        hintsView = findViewById(R.id.hints_view)
        hintsView?.visibility = View.GONE

        // Start in no-feedback mode.
        summaryTracker?.switchFeedbackMode(false)
        gameScreenHelper = GameScreenHelper(
            this,
            summaryTracker,
            soundPlayer,
            recorderHelper,
            searchScreenUIHelper
        )

        // Removes leftover recordings from the practice directory when no result is held, so the
        // play button does not find an earlier session's file.
        if (!(lastSpeechResult != null)) {
            clearPracticeDirectory()
        }

        this.scorePercentageLayout =
            this.findViewById<RelativeLayout>(R.id.score_percentage_layout)
        this.circularProgressBar = this.findViewById(R.id.circularProgressbar)
        // Max 100 lets the nativeness percentage be used directly as progress; for example 73.6
        // becomes 73 through toInt in processResult.
        this.circularProgressBar?.secondaryProgress = 100
        this.circularProgressBar?.max = 100
        this.gamePercentageView = this.findViewById(R.id.game_percentage)
        this.scorePercentageLayout?.visibility = View.INVISIBLE
        this.dotProgressLayout = this.findViewById(R.id.dot_progress_layout)
        this.contentView = this.findViewById(R.id.game_content_view)
        // Lets long phrases scroll inside the content view.
        contentView?.setMovementMethod(ScrollingMovementMethod())
        this.ipaView = this.findViewById(R.id.ipa)
        this.translationView = this.findViewById(R.id.translation)

        val backArrow =
            this.findViewById<ImageView>(R.id.back_button)
        backArrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@PracticeCutomListScreen.quitPractice()
            }
        })

        // On ACTION_DOWN the touch point is turned into a character offset in the phrase, and the
        // offset is passed with the last result and score calculator to the word feedback dialog;
        // returning false leaves the event to the scrolling movement method.
        contentView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_DOWN) {
                    val index: Int? = contentView?.getOffsetForPosition(event.x, event.y)
                    if (index != null) {
                        gameScreenHelper?.showWordFeedbackDialog(
                            index,
                            lastSpeechResult,
                            scoreCalculator,
                            currentWord,
                            currentPhrase?.audioUrl ?: "",
                            AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH
                        )
                    }
                }

                return false
            }
        })

        var playExerciseLayout =
            this.findViewById<LinearLayout>(R.id.play_exercise_layout)
        // The reference audio row is shown only when the phrase has an audio URL; moveToNextPhrase
        // recomputes this per phrase.
        playExerciseLayout.visibility = if (StringUtils.isNullOrEmpty(currentPhrase?.audioUrl)) View.GONE else View.VISIBLE
        playExerciseLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Reference audio starts only when nothing is recording or playing; play and
                // record are disabled for the length of the playback and re-enabled in onFinished.
                if (!isRecording() && !soundPlayer!!.isPlaying) {
                    if (!StringUtils.isNullOrEmpty(currentPhrase?.audioUrl)) {
                        summaryTracker?.onNativeSpeakerPlayButtonPress()
                        if (soundPlayer != null) {
                            soundPlayer!!.playSound(
                                currentPhrase?.audioUrl,
                                false, object : SoundPlayer.SoundPlayerCallback {
                                    override fun onStart() {
                                        playButton?.isEnabled = false
                                        recordButton?.setEnabled(false)
                                    }

                                    override fun onUpdate() {
                                    }

                                    override fun onFinished() {
                                        this@PracticeCutomListScreen.updateButtonVisibility()
                                        playButton?.isEnabled = true
                                        recordButton?.setEnabled(true)
                                    }
                                })
                        }
                    }
                }
            }
        })

        recordButton = this.findViewById(R.id.record_button)
        recordButton?.setImageResId(R.drawable.game_mic_selector)
        recordButton?.setRecorderWavColor(R.color.mic_recorder_green_wav_color)
        recordButton?.setOnClickListener { this@PracticeCutomListScreen.onRecordButtonClick() }
        // A long press behaves exactly like a click, so it also toggles recording.
        recordButton?.setOnLongClickListener {
            this@PracticeCutomListScreen.onRecordButtonClick()
            true
        }
        this.soundPlayer = SoundPlayer(this)
        this.playButton = this.findViewById(R.id.play_button)
        this.favButton = this.findViewById(R.id.fav_button)
        this.playButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isRecording() && !soundPlayer!!.isPlaying) {
                    // Replays the user's own last recording from a fixed path, and only if that
                    // file exists.
                    val file = File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH)

                    if (file.exists()) {
                        summaryTracker?.onUserPlaybackButtonPress()
                        soundPlayer?.playSound(file, object : SoundPlayer.SoundPlayerCallback {
                            override fun onStart() {
                                // Callbacks arriving after onStop are ignored, so stopped views
                                // are not updated.
                                if (screenStopped) {
                                    return
                                }
                                this@PracticeCutomListScreen.updateButtonVisibility()
                            }

                            override fun onUpdate() {
                            }

                            override fun onFinished() {
                                if (screenStopped) {
                                    return
                                }
                                this@PracticeCutomListScreen.updateButtonVisibility()
                            }
                        })

                    } else {
                        AlertUtils.showShortToast("No voice recorded")
                    }
                }
            }
        })

        updateButtonVisibility()
        playNextButton = this.findViewById(R.id.iv_play_next)
        // Each press advances one phrase, or ends the level on the last one.
        this.playNextButton?.setOnClickListener {
            moveToNextPhrase()
        }
        updateTranscriptView()
    }

    /**
     * Handles the user's speech result. If the score calculator reports an error notice, the user is
     * asked to retry: "sentence not decoded" when the sentence could not be decoded, otherwise
     * "ELSA didn't hear you".
     */
    private fun processResult(result: SpeechRecorderResult) {
        // Stored first so the word feedback dialog and highlightWords refer to this attempt.
        lastSpeechResult = result

        // Gives an immediate colouring from the raw phonemes; highlightWords below replaces the
        // text with spans built from the score calculator.
        colorizePhonemes(result)

        attemptCount++
        // Prepare the game results to show to the user
        scoreCalculator = GameScoreCalculator(
            GenericContent(currentWord, ArrayList(), result.phonemes),
            GameType.PRONUNCIATION,
            result
        )

        // Must run after scoreCalculator is built, because it reads overallScorePercentageUser
        // from it.
        saveResultToPhrase(result)

        if (scoreCalculator!!.isShowErrorNotice) {
            AlertUtils.showShortToast(resources.getString(if (result.isSentenceDecoded) R.string.elsa_didnt_hear else R.string.sentence_not_decoded_error))
        }

        highlightWords()

        searchScreenUIHelper?.hideDotProgress()
        if (this.soundPlayer != null) {
            // Score music is chosen from the user's stream score type; the score ring, the next
            // button and the play button appear only after that sound finishes.
            this.soundPlayer!!.playSound(
                MusicHolder.getRandomScoreMusic(
                    scoreCalculator?.streamScoreTypeUser
                ),
                SoundPlayer.SoundType.SYSTEM_SOUND,
                object : SoundPlayer.SoundPlayerCallback {
                    override fun onStart() {
                    }

                    override fun onUpdate() {
                    }

                    override fun onFinished() {
                        if (screenStopped) {
                            return
                        }
                        // With an error notice the score ring stays hidden. For example, a
                        // nativeness of 81.4 is shown through ScoreFormatter and sets the progress
                        // to 81.
                        if (!hasErrorNotice()) {
                            playNextButton?.visibility = View.VISIBLE;
                            gamePercentageView?.text =
                                ScoreFormatter.getRoundedStringPercent(result.nativenessScorePercentageUser)
                            circularProgressBar?.progress =
                                result.nativenessScorePercentageUser.toInt()
                            scorePercentageLayout?.visibility = View.VISIBLE
                        }
                        playButton?.visibility = View.VISIBLE
                        updateButtonVisibility()

                        // show toast only if packets are lost
                        if (result.lostPackets >= 1) {
                            AlertUtils.showShortToast(getString(R.string.network_connection_alert))
                        }
                    }
                })
        }
    }

    /**
     * True while phrases are not loaded or the current phrase is not the last; with 5 phrases,
     * index 4 gives false.
     */
    fun isShowPlayNextButton () : Boolean{
        return phrases == null || phraseIndex != phrases!!.size - 1;
    }

    private fun saveResultToPhrase(result: SpeechRecorderResult) {
        // Scans the globally cached user-created lists for the entry whose phraseId matches the
        // current phrase; only that first match is updated.
        for (item in GlobalContext.get<List<UserCLModel>>(GlobalContext.USER_CREATED_CUSTOM_LIST).orEmpty()) {
            if(item.clPhrase?.phraseId == currentPhrase?.phraseId) {
                // Falls back to 0 when no score calculator exists.
                val phoneScore = scoreCalculator?.overallScorePercentageUser?.toInt() ?: 0;
                // Nothing is saved, locally or remotely, when the result carries no phonemes.
                if (result.phonemes.isNullOrEmpty().not()) {
                    val resultPhonemes = ArrayList<CLUserPhraseResult>()
                    // Each phoneme is stored as its start index, end index and score type name.
                    result.phonemes.forEach {
                        resultPhonemes.add(
                            (CLUserPhraseResult(it.startIndex, it.endIndex, it.scoreType.getName()))
                        )
                    }
                    // The cached entry is updated in place with the same score and phonemes that
                    // are then sent to Firestore.
                    item.clUserPhrase =
                        CLUserPhrase(
                            currentPhrase?.phraseId,
                            currentPhrase?.phrase,
                            scoreCalculator?.overallScorePercentageUser?.toInt(),
                            resultPhonemes
                        )
                    firestoreHelper?.addResultsToPhrases(
                        customListId,
                        currentPhrase?.phraseId,
                        currentPhrase?.phrase,
                        phoneScore,
                        resultPhonemes
                    )
                }
                // Stops after the first matching phrase, whether or not anything was saved.
                break
            }
        }
    }

    /**
     * Colorize the phonemes of the content text by their score type.
     */
    private fun colorizePhonemes(result: SpeechRecorderResult) {
        // The text is reset with the SPANNABLE buffer type so that getText can be cast to
        // Spannable and coloured in place.
        contentView?.setText(currentWord, TextView.BufferType.SPANNABLE)
        val spans = contentView?.getText() as Spannable
        if (result.phonemes.isNullOrEmpty().not()) {
            val length = (contentView?.getText() as Spannable).length
            for (phoneme in result.phonemes) {
                // Skips unscored phonemes and indices outside the text. endIndex is inclusive,
                // hence the end of endIndex + 1: in "cat", a phoneme at 1..1 colours "a", and 2..2
                // gives a span of 2 to 3.
                if (phoneme.startIndex < 0 || phoneme.startIndex >= length || phoneme.endIndex < 0 || phoneme.endIndex >= length || phoneme.scoreType == PhonemeScoreType.NO_SCORE) {
                    continue
                }
                val highlightSpan = ForegroundColorSpan(
                    resources.getColor(
                        phoneme.getScoreType().getColor()
                    )
                )

                // Set phoneme span value based on color type;
                spans.setSpan(
                    highlightSpan,
                    phoneme.startIndex,
                    phoneme.endIndex + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            // Shown when the result has no phonemes, leaving the phrase uncoloured.
            AlertUtils.showShortToast("ELSA couldn't hear you well enough. Could you try again?")
        }
    }

    /**
     * Check if the user word result has some error notices.
     */
    private fun hasErrorNotice(): Boolean {
        // False when no calculator exists, which is the case before the first result and after
        // every reset.
        var hasError = false
        if (scoreCalculator != null) {
            hasError = scoreCalculator!!.isShowErrorNotice
        }

        return hasError
    }

    /**
     * Removes the cached files from the speech practice folder.
     */
    private fun clearPracticeDirectory() {
        FileUtils.clearDirectory(AppDirectoryPath.SPEECH_PRACTICE_DIRECTORY)
    }

    private fun moveToNextPhrase() {
        playButton?.visibility = View.INVISIBLE
        // Ends the level at or past the last index. With 3 phrases, index 2 finishes and index 1
        // advances to 2. When phrases is null the bound falls back to 0, so the screen also
        // finishes.
        if (phraseIndex >= phrases?.size?.minus(1) ?: 0) {
            // Track user played forward + level done forward events
            summaryTracker?.trackQuestionPlayedEvent("Forward")
            analyticsTracker?.recordLevelEndEvent(LessonModule.CUSTOM_LIST.module, customListId, GameType.PRONUNCIATION.gameType) // Track level end
            this@PracticeCutomListScreen.finish()
        } else {
            // Advances, then refreshes the phrase, transcript and reference audio row before
            // resetting the session.
            phraseIndex++

            currentPhrase = phrases?.get(phraseIndex)
            currentWord = currentPhrase?.phrase?:""
            updateTranscripts()
            findViewById<LinearLayout>(R.id.play_exercise_layout).visibility = if (StringUtils.isNullOrEmpty(currentPhrase?.audioUrl)) View.GONE else View.VISIBLE
            playNextButton?.visibility = View.GONE
            // The next button and score ring are hidden until the new phrase has a result.
            scorePercentageLayout?.visibility = View.INVISIBLE

            // Track user played forward event before moving to the next question.
            summaryTracker?.trackQuestionPlayedEvent("Forward")

            // Move to next question.
            summaryTracker?.moveToNextQuestion()

            // Clears the result, attempt count and recordings before the tracker is told which new
            // word is shown.
            resetSession()
            summaryTracker?.onNextQuestionShown(currentWord)
        }
    }

    /**
     * Runs before each recording; it drops the previous result so error checks and the word dialog
     * cannot use stale data, and it restores the uncoloured phrase.
     */
    private fun resetForNewAttempt() {
        playButton?.isEnabled = false
        scoreCalculator = null
        lastSpeechResult = null
        favButton?.visibility = View.GONE
        playNextButton?.visibility = View.GONE
        updateButtonVisibility()
        updateTranscriptView()
    }

    private fun quitPractice() {
        // Recording is stopped, with true passed, before the quit is tracked and sound is stopped.
        gameScreenHelper?.stopRecording(true)
        summaryTracker?.onQuitLevel(currentWord)
        soundPlayer?.onStop()
        finish()
    }

    /**
     * Setting plain text removes earlier colour spans. Each non-empty transcriptIpa has its spaces
     * removed, and the pieces are joined by two spaces inside slashes; for example "ab c" and "d"
     * become "/abc  d/".
     */
    private fun updateTranscriptView() {
        contentView?.text = currentWord
        ipaView?.visibility = if(transcripts.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (transcripts.isNullOrEmpty().not()) {
            val builder = StringBuilder()
            for (arpabet in transcripts.orEmpty()) {
                if (arpabet.transcriptIpa != null && StringUtils.isNullOrEmpty(arpabet.transcriptIpa).not()) {
                    builder.append(arpabet.transcriptIpa.replace(" ", ""))
                    builder.append("  ")
                }
            }
            if (builder.toString().isEmpty().not()) {
                ipaView?.text = TextUtils.concat("/", builder.toString().trim(), "/")
            }
        }
        // Translation is refreshed together with the transcript for each phrase.
        showTranslation()
    }
    /**
     * Resets all state for a new phrase: stops sound, clears the result and calculator, resets
     * attemptCount to 1, deletes recordings, then redraws.
     */
    private fun resetSession() {
        soundPlayer?.onStop()
        lastSpeechResult = null
        scoreCalculator = null
        attemptCount =1
        clearPracticeDirectory()
        updateScreen()
    }

    private fun updateScreen() {
        updateTranscriptView()
        // The recorder is disabled, and then the buttons are refreshed to match.
        recorderHelper?.setRecorderDisabled()
        updateButtonVisibility()
    }

    private fun isRecording(): Boolean {
        // Treats the recorder's checking phase as recording, so playback and re-recording stay
        // blocked then; returns false before the helper exists.
        return if (recorderHelper == null) false else recorderHelper!!.isRecording || recorderHelper!!.isRecorderChecking()
    }

    override fun getExerciseId(): Int {
        return 0
    }

    override fun currentExerciseIndex(): Int {
        return phraseIndex
    }

    override fun currentTranscript(): List<TranscriptArpabet>? {
        return transcripts
    }

    override fun getDefaultPhonemes(): List<Phoneme>? {
        return null
    }

    override fun getDefaultStressMarkers(): List<WordStressMarker>? {
        return null
    }

    /**
     * Builds a new Game on each call from the custom list module, customListId, the pronunciation
     * game type and the custom-list question type.
     */
    override fun currentGame(): Game {
        return Game(
            LessonModule.CUSTOM_LIST.module,
            customListId,
            "",
            -1,
            GameType.PRONUNCIATION,
            QuestionType.DICTIONARY_CUSTOM_LIST,
            "",
            null,
            0,
            0,
            ""
        )
    }

    private fun showTranslation() {
        // Translation is skipped for users whose native language code is English, and also when
        // the phrase's translation is empty or the literal text "null".
        var preference: Preference = GlobalContext.get(GlobalContext.PREFS)
        val userProfile = preference.userProfile
        val userNativeLanguage: String? = Language.getCodeByName(userProfile.nativeLanguage)
        val isEnglish: Boolean = userNativeLanguage == Language.ENGLISH.languageCode
        if (isEnglish || (currentPhrase?.translation.isNullOrEmpty() || currentPhrase?.translation == "null")) {
            return
        } else {
            // Translate in user native language.
            val translationMapType = object : TypeToken<Map<String?, String?>?>() {}.type
            val translationMap: Map<String, String> =
                GsonFactory.get().fromJson(currentPhrase?.translation, translationMapType)
            val translation : String?= MapUtility.loadValueFromLang(userNativeLanguage, translationMap, null, false);
            translationView?.text = translation
            translationView?.visibility =
                if (translation.isNullOrEmpty().not()) View.VISIBLE else View.GONE
        }
    }


    /**
     * Rebuilds the phrase as a new SpannableString, so it replaces colorizePhonemes' spans; it
     * does nothing without a word or a score calculator.
     */
    private fun highlightWords() {
        if (!StringUtils.isNullOrEmpty(currentWord) && scoreCalculator != null) {
            val len = currentWord.length
            val spans = SpannableString(currentWord)

            // Underline the decoded words.
            if (lastSpeechResult != null && !hasErrorNotice()) {
                for (wordFeedbackResult in lastSpeechResult!!.wordFeedbackResults) {
                    if (wordFeedbackResult.isDecoded) {
                        // Word endIndex is inclusive but clamped to the text length; for a
                        // 5-character phrase, endIndex 7 gives an end of 5.
                        val indexEnd: Int =
                            if (wordFeedbackResult.endIndex >= len) len else wordFeedbackResult.endIndex + 1
                        val strikeThroughSpan = UnderlineSpan()
                        spans.setSpan(
                            strikeThroughSpan,
                            wordFeedbackResult.startIndex,
                            indexEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            // Highlight the phonemes; use plain black if an error notice (e.g. sentence not decoded)
            // is present.
            for (phoneme in scoreCalculator!!.fullPhonemesWithResult) {

                // Skip phonemes whose indices fall outside the text, so that setting the span
                // does not throw.
                if (phoneme.startIndex < 0 || phoneme.startIndex >= len || phoneme.endIndex < 0 || phoneme.endIndex >= len || phoneme.scoreType == PhonemeScoreType.NO_SCORE) {
                    continue
                }

                // Setting color span based on the phoneme error.
                val colorRes =
                    if (hasErrorNotice()) R.color.black else if (phoneme.scoreType == PhonemeScoreType.NORMAL) R.color.darker_green else if (phoneme.scoreType == PhonemeScoreType.WARNING) R.color.color_speak_almost else R.color.red

                val highlightSpan = ForegroundColorSpan(resources.getColor(colorRes))

                // Set phoneme span value based on color type;
                spans.setSpan(
                    highlightSpan,
                    phoneme.startIndex,
                    phoneme.endIndex + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The finished spans replace the content view's text in one step.
            contentView?.text = spans
        }
    }

    /**
     * Back goes through quitPractice, so the quit is tracked and recording is stopped.
     */
    override fun onBackPressed() {
        quitPractice()
    }

    override fun onResume() {
        super.onResume()
        screenStopped = false
        updateButtonVisibility()

        // Clears the stop flag before refreshing, since updateButtonVisibility returns early while
        // it is set.
        gameScreenHelper?.onActivityResume()
    }

    override fun onStop() {
        super.onStop()
        soundPlayer?.onStop()
        // The flag makes the helper's stop handling run once per stop/resume cycle.
        if (!screenStopped) {
            screenStopped = true
            gameScreenHelper?.onActivityStop()
        }
    }

    /**
     * Update the screen's button visibility.
     */
    override fun updateButtonVisibility() {
        // Buttons are left untouched while stopped.
        if (this.screenStopped) {
            return
        }
        this.updateOverlayVisibility()
        val isRecording = this.isRecording()
        val isPlaying = this.soundPlayer?.isPlaying
        this.recordButton?.setImageRes(
            if (isRecording) R.drawable.game_mic_recording_selector
            else R.drawable.game_mic_selector
        )
        // Record is disabled during playback and hidden while the recorder is checking; play is
        // disabled while recording or playing.
        this.recordButton?.setEnabled(!isPlaying!!)
        this.recordButton?.setVisibility(if (this.recorderHelper?.isRecorderChecking!!) View.GONE else View.VISIBLE)
        this.playButton?.setEnabled(!isRecording && !isPlaying!!)
    }

    /**
     * Update the overlay (progress bar, tips, etc.) visibility.
     */
    private fun updateOverlayVisibility() {
        if (this.screenStopped) {
            return
        }
        // The dot progress row is hidden whenever no recording is in progress.
        if (!this.isRecording()) {
            this.dotProgressLayout?.visibility = View.GONE
        }

        // Don't show hints on the first try
        if (this.isRecording() || this.attemptCount <= 1) {
            this.hintsView
                ?.visibility = View.GONE
        }
    }

    override fun isScreenStopped(): Boolean {
        return this.screenStopped
    }

    override fun getScreenIdentifier(): String {
        return "Practice List Screen"
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun restartLevel() {
    }

    /**
     * Closes the screen directly, without quitPractice's recording stop and quit tracking.
     */
    override fun quitLevel() {
        this.finish()
    }

    override fun resumeLevel() {
    }

    override fun getRefAudioUrl(): String? {
        return null
    }

    /**
     * Update transcripts, based on the current phrase.
     */
    private fun updateTranscripts() {
        // Parses the phrase's JSON transcript into a list; it is null when the transcript is
        // missing, and the safe cast also gives null if the JSON is not a list.
        if (currentPhrase?.transcript.isNullOrEmpty().not()) {
            var listType = object : TypeToken<List<TranscriptArpabet?>?>() {}.type
            if (StringUtils.isNullOrEmpty(currentPhrase?.transcript).not()) {
                transcripts = GsonFactory.fromJson(currentPhrase?.transcript, listType) as? List<TranscriptArpabet>
            } else {
                transcripts = null
            }
        } else {
            transcripts = null
        }
    }

    override fun onTimeOut(timeoutUserMessage: Boolean): Boolean {
        // Only refreshes the buttons, and returns false.
        updateButtonVisibility()
        return false;
    }

    override fun onStreamFinished(result: SpeechRecorderResult) {
        // Recording is stopped, with false passed, before the result is processed, and the tracker
        // is told afterwards so it receives the new scoreCalculator.
        this.gameScreenHelper?.stopRecording(false)
        this.processResult(result)
        if (this.summaryTracker != null) {
            this.summaryTracker!!.onStreamFinished(
                this.gameScreenHelper?.getStreamInitInfo(this.currentWord),
                this.currentWord,
                this.scoreCalculator,
                result,
                getIntent().getStringExtra("error.code"),
                this.gameScreenHelper?.averageUploadSpeed ?: -1
            )
        }
    }

    override fun onStreamFailed(showErrorScreen: Boolean) {

    }

    override fun onStartShowingDotProgress() {

    }

    /**
     * Toggles recording. When idle it stops playback, hides the score, logs analytics, resets the
     * attempt and starts recording.
     */
    private fun onRecordButtonClick() {
        if (!this.isRecording()) {
            if (this.soundPlayer!!.isPlaying) {
                this.soundPlayer!!.onStop()
            }
            this.scorePercentageLayout?.visibility = View.INVISIBLE
            GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)?.recordAskElsaPracticeScreenEvent(currentWord)
            this.resetForNewAttempt()
            this.gameScreenHelper?.getStreamIdAndStartRecording(this.currentWord)
        } else if (!this.recorderHelper!!.isRecorderChecking && !this.recorderHelper!!.isRecordingJustStarted) {
            this.gameScreenHelper?.onUserStoppedRecording(this.currentWord)
            this.recordButton?.setEnabled(false)
        }
    }
}
