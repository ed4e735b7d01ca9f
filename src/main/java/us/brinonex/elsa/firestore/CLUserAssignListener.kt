/*
 * Fills in the user record of an existing CLUserCustom entry once a Firestore document read
 * finishes. The listener keeps the reference it was attached to. On completion it maps that
 * reference to a key through refMap, maps the key to an entry in customMap, and overwrites the
 * entry's clUser with the parsed document. Both maps must hold their entries before the read
 * completes, or nothing is assigned.
 */
package us.brinonex.elsa.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.screens.home.custom.list.model.CLUserCustom
import java.util.HashMap

internal class CLUserAssignListener(val customMap: HashMap<String, CLUserCustom>,
                                    val refMap: HashMap<DocumentReference, String>,
                                    val reference: DocumentReference?) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(value: Task<DocumentSnapshot>) {
        // A failed read or a missing document leaves the entry unchanged; result is only read
        // after isSuccessful is checked.
        if (value.isSuccessful && value.result.exists()) {
            var it: CLUser? = null
            try {
                // A document that cannot be mapped to CLUser is treated like a missing one: the
                // exception is swallowed and it stays null.
                it = value.result?.toObject(CLUser::class.java)
            } catch (e: Exception) {
                //Nothing to do
            }
            if (it != null) {
                // A reference absent from refMap gives a null key, and the safe call below skips
                // the assignment unless customMap holds an entry under that key.
                val key = refMap[reference]
                val clUserCustom = customMap[key]
                clUserCustom?.clUser = it
            }
        }
    }
}
