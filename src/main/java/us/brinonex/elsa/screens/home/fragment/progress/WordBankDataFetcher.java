/*
 * Fetches the word bank buckets that the status still marks as not fetched, one request at a time
 * in list order. A recursive fetchNext moves to the next bucket only after the learning engine has
 * accepted the current one. After each accepted bucket the status is marked and written back to
 * preferences, so a later run with the saved status skips buckets already loaded. The first
 * failing step stops the chain and reports onFailure once. onSuccess comes only after the last
 * bucket, or at once when nothing is left.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketData;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.BucketID;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.WordBankDataFetchStaus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;

/**
 * Loads the word bank buckets not yet fetched from the user server into the learning engine, one
 * after the other, and records each one as fetched.
 */
public class WordBankDataFetcher {
    private final ScreenBase screen;
    private final WordBankDataFetchStaus status;

    public WordBankDataFetcher(ScreenBase screen, WordBankDataFetchStaus status) {
        this.screen = screen;
        // A null status is replaced by a reset one, so fetchNext and setFetched never work on
        // null.
        this.status = status != null ? status : WordBankDataFetchStaus.resetConstructor();
    }

    public void fetchAll(SuccessFailureCallback callback) {
        // The bucket list is filtered once here; buckets marked during the run are not filtered
        // again.
        fetchNext(BucketID.filterWithFetchStatus(status), 0, callback);
    }

    private void fetchNext(final List<BucketID> buckets, final int index, final SuccessFailureCallback callback) {
        // Also the end case for an empty list: the callback succeeds without any request being
        // made.
        if (index >= buckets.size()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        final BucketID bucketID = buckets.get(index);
        // The bucket's string form is the request key. The next request is only started from
        // inside this callback, so requests never overlap.
        UserServerClientConfig.getUserServerInterface().getData(bucketID.toString()).enqueue(new CustomCallback<BucketData>() {
            @Override
            public void response(Call<BucketData> call, Response<BucketData> response) {
                LearningEngine engine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
                // An error status, an empty body or a missing engine stops the chain here. Buckets
                // marked earlier in the run stay marked.
                if (!response.isSuccessful() || response.body() == null || engine == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                engine.onBucketFetched(response.body(), new SuccessFailureCallback() {
                    @Override
                    public void onSuccess() {
                        // Marked only after the engine reports success, so a bucket whose
                        // processing fails is fetched again on a later run.
                        status.setFetched(bucketID, true);
                        Preference preference = GlobalContext.get(GlobalContext.PREFS);
                        if (preference != null) {
                            preference.updateStatus(status);
                        }
                        // Example: with buckets [A, B], the call at index 0 moves on to B, and the
                        // call at index 1 reaches index 2, which ends in onSuccess.
                        fetchNext(buckets, index + 1, callback);
                    }

                    @Override
                    public void onFailure() {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
            }

            @Override
            public void failure(Call<BucketData> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
