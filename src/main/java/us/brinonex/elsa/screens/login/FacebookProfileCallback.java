/*
 * Receives the Facebook Graph "me" result that requestFacebookDetails asks for, and turns it into
 * a Facebook account registration request. It combines the Facebook display name, onboarding
 * values from the activity's intent, Branch referral data and the pre-signup answers in
 * preferences into an AccountRegBody, sent together with the Facebook access token. The reply goes
 * to FacebookRegistrationCallback, which reads this object's activity, token, dialog and
 * afterRegistration flag; that is why these fields are package-visible.
 */
package us.brinonex.elsa.screens.login;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.Type;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.StringUtils;

class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    final SignInSignUpScreenActivity activity;
    final AccessToken accessToken;
    final CustomProgressDialog progressDialog;
    final boolean afterRegistration;

    FacebookProfileCallback(SignInSignUpScreenActivity activity, AccessToken accessToken, CustomProgressDialog progressDialog, boolean afterRegistration) {
        this.activity = activity;
        this.accessToken = accessToken;
        this.progressDialog = progressDialog;
        this.afterRegistration = afterRegistration;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // A JSONException raised anywhere while the request is built shows the user-server error
        // for code -1, and no registration request is sent.
        try {

            // A missing Graph object or a null name falls back to "Unknown", so registration still
            // goes ahead without a Facebook name.
            String username = (object != null && !object.isNull("name")) ? object.getString("name") : "Unknown";

            //Get the native language input.
            String nativeLanguage = activity.getIntent().getStringExtra("user.native.language");
            // -1 is the intent default and means no percentage was passed. It becomes null so the
            // value is left out of the body; a passed 0.8 stays 0.8.
            Float nativeSpeakerPercentage = activity.getIntent().getFloatExtra("on.boarding.game.native.speaker.percentage", -1);
            nativeSpeakerPercentage = (nativeSpeakerPercentage == -1) ? null : nativeSpeakerPercentage;

            Preference preference = GlobalContext.get(GlobalContext.PREFS);

            //Get Branch data
            BranchReferralDLInfo branchReferralInfo = (preference != null) ? preference.getBranchReferralInfo() : null;
            String referralId = branchReferralInfo != null ? branchReferralInfo.getReferralId() : null;

            // Device id for reg. Sent only when branch referral data exists
            final String deviceIdForReg = branchReferralInfo != null ? DeviceConfig.getDeviceIdForReg(activity) : null;
            // Send user id for raffle event
            final String branchUserIdForRaffle = (branchReferralInfo != null) ? branchReferralInfo.getUserId() : null;

            // Send proficiency, learning commitment and learning purpose only when they are set.
            int selfProficiencyLevel = preference != null ? preference.getSelfDeclaredProficiencyLevel() : -1;
            // -1 means the question was not answered. For example, a stored level 2 becomes
            // Integer 2, while a stored -1 becomes null and is omitted.
            Integer selfDeclaredProficiencyLevel = selfProficiencyLevel == -1 ? null : selfProficiencyLevel;
            String learningPurpose = (preference != null && !StringUtils.isNullOrEmpty(preference.getLearningPurpose())) ?
                    preference.getLearningPurpose() :
                    null;
            // The commitment follows the same rule: a stored 3 is sent as 3, and -1 (or no
            // preferences) becomes null. An empty or null learning purpose is also sent as null.
            int learningCommitment = (preference != null && preference.getLearningCommitment() != -1) ?
                    preference.getLearningCommitment() :
                    -1;
            Integer commitmentLevel = learningCommitment == -1 ? null : learningCommitment;

            //Send registration request with the access token.
            UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface();
            AccountRegBody fbAccRegBody = new AccountRegBody(
                    Type.FACEBOOK.getType(),
                    username,
                    nativeLanguage,
                    nativeSpeakerPercentage,
                    accessToken.getToken(),
                    true,
                    referralId,
                    deviceIdForReg,
                    selfDeclaredProficiencyLevel,
                    learningPurpose,
                    commitmentLevel);
            Call<AccountRegResult> fbAccReg = userServerInterface.accountRegCall(fbAccRegBody);
            // The referral id, raffle user id and device id are passed on so that the registration
            // callback can decide whether to report the signup to the raffle service.
            fbAccReg.enqueue(new FacebookRegistrationCallback(this, preference, referralId, branchUserIdForRaffle, deviceIdForReg));

        } catch (JSONException je) {
            //Seems like a parse error.
            RetrofitUtils.showUserServerError(-1, true);
        }
    }
}
