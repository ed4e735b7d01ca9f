/*
 * Syncs the user's profile picture with the user server. It downloads the stored picture to a
 * local file until the preference's fetched flag is set, and uploads a local picture, compressing
 * large ones first. When the server answers 404, it copies a picture from a given URL by
 * downloading it and then uploading it. Every network call is queued asynchronously, and responses
 * arriving after the activity has closed do not write files.
 */
package us.brinonex.elsa.screens.helper;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.WriteUtils;

public class ProfilePicHandler {
    private final ScreenBase screen;

    public ProfilePicHandler(ScreenBase screen) {
        this.screen = screen;
    }

    /* Profile pic fetching done here */
    public void checkFetchStatus(Preference currentUserPreference) {
        // Runs only until the flag is set; a null preference does nothing.
        if (currentUserPreference != null && !currentUserPreference.isProfilePicFetched() ) {
            //Get the current user profile pic
            UserServerClientConfig.getUserServerInterface().getProfilePic().enqueue(new CustomCallback<ResponseBody>() {
                @Override
                public void response(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    // If user pic exists, store it locally
                    if (response.isSuccessful() && (response.body() != null) && !screen.isActivityClosed()) {
                        File pictureFile = FileUtils.getNewProfilePic();
                        // A failed write returns without setting the flag, so the next call tries
                        // the fetch again.
                        if (!WriteUtils.writeResponseBodyToDisk(response.body(), pictureFile)) {
                            return;
                        }
                    }

                    // Profile pic fetch completed
                    currentUserPreference.setProfilePicFetched(true);
                }

                @Override
                public void failure(Call<ResponseBody> call, Throwable t) {
                    // An offline failure leaves the flag unset so the fetch is retried on a later
                    // call. A failure while the network is up, with the screen still open, is
                    // treated as final.
                    if (NetworkUtils.isNetworkAvailable(false)) {
                        if (!screen.isActivityClosed()) {
                            currentUserPreference.setProfilePicFetched(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a new list of nine color resource ids on each call, always in the same order.
     */
    public List<Integer> getUserPicBgColors() {
        List<Integer> userBgPicColors = new ArrayList<>();
        userBgPicColors.add(R.color.convo_v2_user_bg_color1);
        userBgPicColors.add(R.color.convo_v2_user_bg_color2);
        userBgPicColors.add(R.color.convo_v2_user_bg_color3);
        userBgPicColors.add(R.color.convo_v2_user_bg_color4);
        userBgPicColors.add(R.color.convo_v2_user_bg_color5);
        userBgPicColors.add(R.color.convo_v2_user_bg_color6);
        userBgPicColors.add(R.color.convo_v2_user_bg_color7);
        userBgPicColors.add(R.color.convo_v2_user_bg_color8);
        userBgPicColors.add(R.color.convo_v2_user_bg_color9);
        return userBgPicColors;
    }

    public void uploadProfilePic(File originalPic) {
        if (!originalPic.exists()) {
            return;
        }

        // Files larger than 2 MiB (2,097,152 bytes) are compressed first. A 3 MB file is sent
        // compressed and a 1 MB file as is; if compression throws, the original file is sent.
        if (originalPic.length() > (2 * 1024 * 1024)) {
            try {
                originalPic = (new Compressor(screen)).compressToFile(originalPic);
            } catch (IOException e) {
                //If compression fails, will continue to proceed with original file.
            }
        }

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), originalPic);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", originalPic.getName(), requestFile);

        // The upload result is not inspected: success and failure both do nothing.
        UserServerClientConfig.getUserServerInterface().upload(body).enqueue(new CustomCallback<Void>() {

            @Override
            public void response(Call<Void> call, retrofit2.Response<Void> response) {
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Saves the picture at the given URL to a new local profile picture file and, only if the
     * write succeeds, uploads that file to the user server.
     */
    private void downloadProfilePic(String url){
        ContentServerClientConfig.getGenericInterface().downloadFileWithDynamicUrl(url).enqueue(new CustomCallback<ResponseBody>() {
            @Override
            public void response(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful() && (response.body() != null) && !screen.isActivityClosed()) {
                    File pictureFile = FileUtils.getNewProfilePic();
                    boolean downloadSuccess = WriteUtils.writeResponseBodyToDisk(response.body(), pictureFile);
                    if(downloadSuccess) {
                        ProfilePicHandler.this.uploadProfilePic(pictureFile);
                    }
                }
            }

            @Override
            public void failure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * A null or empty URL does nothing. Otherwise the server picture is requested only to see how
     * the server responds.
     */
    public void checkFbProfilePicUploadStatus(Preference currentUserPreference, String profilePicUrl){
        final boolean isFacebookUrl = !StringUtils.isNullOrEmpty(profilePicUrl);

        if (isFacebookUrl) {
            //Get the current user profile pic
            UserServerClientConfig.getUserServerInterface().getProfilePic().enqueue(new CustomCallback<ResponseBody>() {
                @Override
                public void response(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    // Only a 404 from the server triggers copying the picture from the URL; any
                    // other response, or a failure, leaves things as they are.
                    if (response.code() == 404 && !screen.isActivityClosed()){
                        downloadProfilePic(profilePicUrl);
                    }
                }

                @Override
                public void failure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }
}
