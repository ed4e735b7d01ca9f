/*
 * Fetches an assessment test resource from the content server, writes its JSON under a per-id
 * folder in the assessment directory, and launches AssessmentGameScreen with that JSON.
 * startAssessmentGame drives the flow: a successful response leads to startAssessmentGameScreen,
 * and any failure goes to handleLazyLoadingFailure. The failure handler either shows a toast or
 * falls back to the bundled "general_v3" test. retryCount lives on the helper instance, so the
 * fallback depends on how many failures that same instance has seen. The companion and
 * getAssessmentONSScore only read the stored user state.
 */
package us.brinonex.elsa.screens.game.assessment

import android.content.Intent

import java.io.File

import retrofit2.Call
import retrofit2.Response

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig
import us.brinonex.elsa.api.content.server.model.assessment.AssessmentTestResource
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.retrofit.RetrofitUtils
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.LazyLoadingHelper
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.StringRWUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.WriteUtils

class AssessmentHelper(
    val activity: ScreenBase,
    val isFromD0Initiative: Boolean?,
    val isFromCoach: Boolean?,
    val recommendedBy: String?) {

    /**
     * Passes false for both flags and null for recommendedBy, so a screen launched through this
     * constructor always finishes the calling activity.
     */
    constructor(activity: ScreenBase) : this(activity, false, false, null)

    val MAX_RETRY_COUNT = 2
    val ASSESSMENT_JSON = "assessment.json"
    /**
     * Read once when the helper is constructed. The create and get methods below both build paths
     * from it.
     */
    val ASSESSMENT_TEST_DIRECTORY_PATH = FileUtils.getAssessmentDirectory().absolutePath
    /**
     * May be null, in which case every analytics block below is skipped.
     */
    val analyticsTracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
    var retryCount = 0

    companion object {
        fun isAssessmentTestFinished(): Boolean {
            val preferences = GlobalContext.get<Preference>(GlobalContext.PREFS)
            val userState = preferences?.userState

            // True only when the first stored assessment test has a non-empty results list. An
            // empty tests list returns false.
            return (userState != null && userState.assessmentTests != null && !userState.assessmentTests.isEmpty() &&
                    userState.assessmentTests?.get(0)?.results != null && !userState.assessmentTests[0].results.isEmpty())
        }
    }

    /**
     * Returns -1 when there is no first test or it has no overallScore. Otherwise it returns
     * ScoreFormatter's rounded percentage of that score.
     */
    fun getAssessmentONSScore(): Int {
        val preferences = GlobalContext.get<Preference>(GlobalContext.PREFS)
        val assessmentTest = preferences?.userState?.assessmentTests?.firstOrNull()
        var roundedScore = -1

        if (assessmentTest != null && assessmentTest.overallScore != null) {
            roundedScore = ScoreFormatter.getRoundedPercentage(assessmentTest.overallScore)
        }

        return roundedScore
    }

    /**
     * Goes through FileUtils.createNewFile with folder <directory>/<id> and name assessment.json.
     * This is the same path getAssessmentFile builds, which lets the existence check after writing
     * use the File from getAssessmentFile.
     */
    private fun createAssessmentFile(assessmentId: String): File {
        val filePath = "$ASSESSMENT_TEST_DIRECTORY_PATH${File.separator}$assessmentId"
        return FileUtils.createNewFile(filePath, ASSESSMENT_JSON)
    }

    /**
     * Only builds the path and does not touch the disk, so callers must check exists().
     */
    private fun getAssessmentFile(assessmentId: String): File {
        val filePath = "$ASSESSMENT_TEST_DIRECTORY_PATH${File.separator}$assessmentId${File.separator}$ASSESSMENT_JSON"
        return File(filePath)
    }

    fun startAssessmentGame(callback: RequestFinishedCallback? = null) {
        val progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.assessment_checking_test))
        progressDialog.show()

        // This id is the one requested. Failures before a body arrives report it, while success
        // paths use the id returned in the body.
        val assessmentId = AssessmentGameHandler.hasAssessmentTests()
        val retrofitClient = ContentServerClientConfig.getContentServerInterface()
        val startTime = System.currentTimeMillis()
        val resourceWithID = retrofitClient.getResourceWithID(assessmentId)
        resourceWithID.enqueue(object : CustomCallback<AssessmentTestResource>() {
            override fun response(
                call: Call<AssessmentTestResource>, response: Response<AssessmentTestResource>) {

                // A closed activity also lands in the else branch. The failure handler then
                // returns at once, without analytics or the callback.
                if (response.isSuccessful && !activity.isActivityClosed && response.body() != null) {
                    val resource = response.body()
                    val downloadedAssessmentID = resource!!.assessmentId
                    val assessmentFile = getAssessmentFile(downloadedAssessmentID)
                    // Writing requires both a non-null assessment in the body and the lazy-loading
                    // flag. Without either, a missing file can only end in failure.
                    val shouldWriteAssessmentOnDisk = (resource.assessment != null)
                            && (LazyLoadingHelper.isLazyLoadingAssessment())

                    // An existing file is overwritten with the fresh JSON when allowed and is used
                    // as is otherwise. lazyLoading stays null here, so no "Lazy Loading" key is
                    // recorded.
                    if (assessmentFile.exists()) {
                        callback?.onFinish()

                        if (shouldWriteAssessmentOnDisk) {
                            val jsonString = GsonFactory.get().toJson(resource.assessment)
                            WriteUtils.writeResponseStringToDisk(jsonString, assessmentFile)
                        }
                        startAssessmentGameScreen(downloadedAssessmentID, assessmentFile, progressDialog, reponseTime = System.currentTimeMillis() - startTime)

                    } else if (shouldWriteAssessmentOnDisk) {
                        val assessmentJsonFile = createAssessmentFile(downloadedAssessmentID)
                        val isWrittenToDisk = WriteUtils.writeResponseStringToDisk(GsonFactory.get().toJson(resource.assessment), assessmentJsonFile)
                        if (isWrittenToDisk) {
                            // Checks again after a reported successful write before starting, so a
                            // file that still isn't there is treated as a write failure.
                            if (assessmentFile.exists()) {
                                callback?.onFinish()
                                startAssessmentGameScreen(downloadedAssessmentID, assessmentFile, progressDialog, lazyLoading = true, reponseTime = System.currentTimeMillis() - startTime)
                            } else {
                                handleLazyLoadingFailure(progressDialog, downloadedAssessmentID, reason = "Failed To Write", reponseTime = System.currentTimeMillis() - startTime, callback = callback)
                            }
                        } else {
                            handleLazyLoadingFailure(progressDialog, downloadedAssessmentID, reason = "Failed To Write", reponseTime = System.currentTimeMillis() - startTime, callback = callback)
                        }

                    } else {
                        // Picks the reason from the flag. A disabled flag is reported first, even
                        // when the body also had no assessment.
                        val reason = if (!LazyLoadingHelper.isLazyLoadingAssessment()) {
                            "Lazy Loading Flag Disabled"
                        } else {
                            "Assessment Json Not Found"
                        }
                        handleLazyLoadingFailure(progressDialog, downloadedAssessmentID, reason = reason, reponseTime = System.currentTimeMillis() - startTime, callback = callback)
                    }
                } else {
                    val errorMessage = RetrofitUtils.getErrorMessage(response)
                    handleLazyLoadingFailure(progressDialog, assessmentId, reason = errorMessage, reponseTime = System.currentTimeMillis() - startTime, callback = callback)
                }
            }

            override fun failure(call: Call<AssessmentTestResource>, t: Throwable) {
                val errorMessage = RetrofitUtils.getErrorMessageAmplitude(t)
                handleLazyLoadingFailure(progressDialog, assessmentId, reason = errorMessage, reponseTime = System.currentTimeMillis() - startTime, callback = callback)
            }

        })
    }

    /**
     * Records analytics, closes the dialog, then decides between a toast and the bundled fallback.
     * It calls the callback at the end unless the activity was already closed.
     */
    private fun handleLazyLoadingFailure(dialog: CustomProgressDialog?,
                                         assessmentId: String,
                                         reason: String?,
                                         reponseTime: Long, callback: RequestFinishedCallback?) {
        if (activity.isActivityClosed) {
            return
        }

        // Counts failures per helper instance. With MAX_RETRY_COUNT 2 and a branch id set,
        // failures 1 and 2 only show a toast, and failure 3 (count 3) falls back to "general_v3".
        retryCount++

        if (analyticsTracker != null) {
            val map = HashMap<String, Any>()
            map["Assessment Id"] = assessmentId
            // -1 marks an unknown response time, and the key is then omitted.
            if (reponseTime != -1L) {
                map["Response Time"] = reponseTime
            }

            if (!StringUtils.isNullOrEmpty(reason)) {
                map["Reason"] = reason ?: ""
            }
            analyticsTracker.recordEventWithParams(AnalyticsEvent.ASSESSMENT_LAZY_LOADING_FAILED, map)
        }

        if (dialog != null && dialog.isShowing) {
            dialog.cancel()
        }

        val preferences = GlobalContext.get<Preference>(GlobalContext.PREFS)
        // The bundled general test is also used straight away when no branch assessment id is
        // stored, whatever retryCount is.
        val canCreateAssessmentTest = (preferences != null && !StringUtils.isNullOrEmpty(preferences.branchAssessmentId))
        // The bundled general test is used once retries are used up or no branch test is set
        if (retryCount <= MAX_RETRY_COUNT && canCreateAssessmentTest) {
            AlertUtils.showToast(activity.getString(R.string.assessment_fail_create_test))
        } else {
            val generalAssessmentFile = getAssessmentFile("general_v3")
            if (generalAssessmentFile.exists()) {
                // The fallback reports lazyLoading false and no response time.
                startAssessmentGameScreen("general_v3", generalAssessmentFile, dialog, lazyLoading = false)
            } else {
                AlertUtils.showToast(activity.getString(R.string.assessment_fail_create_test))
            }
        }

        // Called after either the toast or the fallback launch, so callers learn the request ended
        // but not which outcome happened.
        callback?.onFinish()
    }

    /**
     * Records the start event, binds the JSON, starts AssessmentGameScreen, then closes the dialog
     * and possibly the current activity.
     */
    private fun startAssessmentGameScreen(assessmentId: String,
                                          assessmentFile: File,
                                          dialog: CustomProgressDialog?,
                                          lazyLoading: Boolean? = null,
                                          reponseTime: Long = -1L) {

        analyticsTracker?.apply {
            val map = HashMap<String, Any>()
            map["Assessment Id"] = assessmentId

            if (lazyLoading != null) {
                map["Lazy Loading"] = lazyLoading
            }

            if (reponseTime != -1L) {
                map["Response Time"] = reponseTime
            }

            recordEventWithParams(AnalyticsEvent.ON_ASSESSMENT_GAME_START_EVENT, map)
            // Stores the launched id, including the fallback "general_v3", as a user property.
            setUserProperty("abtest flag_assessment_id", assessmentId)
        }

        // The whole file is read here and passed through GlobalContext rather than through the
        // intent.
        val assessmentString = StringRWUtils.readJsonString(assessmentFile.absolutePath)
        val lessonScreenIntent = Intent(activity, AssessmentGameScreen::class.java)
        if (isFromD0Initiative == true) {
            lessonScreenIntent.putExtra("is.from.d0.initiative", true)
        }
        if (isFromCoach == true) {
            lessonScreenIntent.putExtra("is.from.coach", true)
        }

        // Always added, even when null.
        lessonScreenIntent.putExtra("recommended.by", recommendedBy)

        // Bound before startActivity so the data is already there when the new screen starts.
        GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, assessmentString)
        activity.startActivity(lessonScreenIntent)

        if (dialog != null && dialog.isShowing) {
            dialog.cancel()
        }

        // Only an explicit false finishes the caller. A null flag from the primary constructor
        // leaves the activity open, just as true does.
        if (isFromD0Initiative == false) {
            activity.finish()
        }
    }

    /**
     * Implemented by callers that need to know when startAssessmentGame has finished its request
     * handling.
     */
    interface RequestFinishedCallback {
        fun onFinish()
    }
}
