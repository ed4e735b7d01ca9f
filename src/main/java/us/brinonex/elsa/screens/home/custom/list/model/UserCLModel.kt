/*
 * Pairs a phrase with the user's record for it; either may be null.
 */
package us.brinonex.elsa.screens.home.custom.list.model

import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CLUserPhrase

data class UserCLModel(var clPhrase: CLPhrase? = null, var clUserPhrase: CLUserPhrase? = null)
