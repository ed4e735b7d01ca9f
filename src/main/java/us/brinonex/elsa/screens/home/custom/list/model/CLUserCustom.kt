/*
 * Bundles a custom list with its user record and tag; each part may be null.
 */
package us.brinonex.elsa.screens.home.custom.list.model

import us.brinonex.elsa.firestore.model.CLTag
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CustomList

data class CLUserCustom(var customLists: CustomList? = null, var clUser: CLUser? = null, var clTag: CLTag? = null)
