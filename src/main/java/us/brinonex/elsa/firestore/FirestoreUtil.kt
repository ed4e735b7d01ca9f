/*
 * Builds the Firestore instance and every collection and document reference the app uses, all
 * under one persistence policy. Each getter goes through getFirestoreRef. That method turns local
 * persistence off when the device config flag is set or when the remote config lists the signed-in
 * user, so the policy is checked on every call. Per-list data nests as
 * custom_list/{listId}/users/{userId}/phrases/{phraseId}, while a user's own lists sit under
 * users/{userId}/custom_list.
 */
package us.brinonex.elsa.firestore

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import us.brinonex.elsa.config.DeviceConfig
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils

class FirestoreUtil {
    companion object {
        /**
         * These names are path segments, so changing one moves every reference built from it.
         */
        const val USERS = "users"
        const val PHRASES = "phrases"
        const val CUSTOM_LIST = "custom_list"
        const val CUSTOM_LIST_TAGS = "custom_list_tags"
        const val RESULTS = "results"

        /**
         * Checks whether the current user is listed in the remote config
         * as one for whom Firestore persistence must be disabled.
         */
        private fun isUserDisabledPersistence(): Boolean {
            // When no remote config is loaded in GlobalContext, no user is opted out.
            val firebaseRomoteConfig: FirebaseRemoteConfig =
                GlobalContext.get<FirebaseRemoteConfig?>(GlobalContext.FIREBASE_REMOTE_CONFIG) ?: return false

            // The flag is read as a JSON array of user ids: with ["u1","u2"] and user id "u2", the
            // method returns true.
            val listType = object : TypeToken<List<String>>() {}.type
            val firestorePersistenceUsers =
                firebaseRomoteConfig.getString("flag_disabled_firestore_persistence")
            val prefs = GlobalContext.get<Preference?>(GlobalContext.PREFS)
            val userId = prefs?.userProfile?.userId

            // The early exit happens only when both the flag and the user id are empty; an empty
            // flag with a known user still goes on to parsing.
            if (StringUtils.isNullOrEmpty(firestorePersistenceUsers) && (userId
                    ?: "").isEmpty()
            ) {
                return false
            }

            val list: List<String?>? =
                GsonFactory.fromJson(firestorePersistenceUsers, listType) as List<String?>?
            if (ListUtils.isNullOrEmpty(list)) {
                return false
            }
            return list?.contains(userId) ?: false
        }

        fun getFirestoreRef(): FirebaseFirestore {
            val firestore = FirebaseFirestore.getInstance()
            val deviceConfig: DeviceConfig? = GlobalContext.get(GlobalContext.DEVICE_CONFIG)
            // Elvis binds tighter than ||, so the device flag is checked first, and the remote
            // config lookup runs only when that flag is false or absent.
            val isFirestorePersistenceDisabled =
                deviceConfig?.isFireStorePersistenceDisabled ?: false || isUserDisabledPersistence()
            // This runs on every reference lookup, not once, because each getter below calls this
            // method.
            if (isFirestorePersistenceDisabled) {
                val settings =
                    FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build()
                try {
                    firestore.firestoreSettings = settings
                } catch (e: IllegalStateException) {
                    // The instance has already started; its settings can no longer change.
                }
            }
            return firestore
        }

        /**
         * This is the top-level custom_list collection, and every list-scoped getter below starts
         * from it.
         */
        fun getCustomListRef(): CollectionReference {
            return getFirestoreRef().collection(CUSTOM_LIST)
        }

        fun getCustomListTagsref(): CollectionReference {
            return getFirestoreRef().collection(CUSTOM_LIST_TAGS)
        }

        fun getUsersRef(): CollectionReference {
            return getFirestoreRef().collection(USERS)
        }

        fun getUsersDocRef(userId: String): DocumentReference {
            return getUsersRef().document(userId)
        }

        /**
         * This is the user-owned subcollection users/{userId}/custom_list, separate from the
         * top-level custom_list.
         */
        fun getUserCLRef(userId: String): CollectionReference {
            return getUsersDocRef(userId).collection(CUSTOM_LIST)
        }

        fun getCLDocRef(listId: String): DocumentReference {
            return getCustomListRef().document(listId)
        }

        fun getCLPhraseRef(listId: String): CollectionReference {
            return getCustomListRef().document(listId).collection(PHRASES)
        }

        fun getCLUserCollectionReferrence(listId: String): CollectionReference {
            return getCustomListRef().document(listId).collection(USERS)
        }

        /**
         * It adds the user document to the path of getCLUserCollectionReferrence, giving
         * custom_list/{listId}/users/{userId}.
         */
        fun getCLUserDocReferrence(listId: String, userId: String): DocumentReference {
            return getCustomListRef().document(listId).collection(USERS).document(userId)
        }

        fun getCLUserPhraseCollectionReference(listId: String, userId: String): CollectionReference {
            return getCustomListRef().document(listId).collection(USERS).document(userId).collection(
                PHRASES
            )
        }

        /**
         * This is the deepest level of the nesting:
         * custom_list/{listId}/users/{userId}/phrases/{phraseId}.
         */
        fun getCLUserPhraseDocReferrence(
            listId: String,
            userId: String,
            phraseId: String
        ): DocumentReference {
            return getCLUserPhraseCollectionReference(listId, userId)?.document(phraseId)!!
        }
    }
}
