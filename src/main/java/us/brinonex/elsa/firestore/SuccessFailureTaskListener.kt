/*
 * Maps a completed Void task onto a SuccessFailureCallback: success calls onSuccess, anything else
 * calls onFailure, and a null callback ignores both.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import us.brinonex.elsa.screens.helper.SuccessFailureCallback

class SuccessFailureTaskListener<TResult>(private val callback: SuccessFailureCallback?) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            callback?.onSuccess()
        } else {
            callback?.onFailure()
        }
    }
}
