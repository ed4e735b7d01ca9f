package us.brinonex.elsa.screens.home.model

/**
 * A card of the explore tab's "new releases" row: a new module (moduleId set) or a feature
 * (customId set). title is the English name; localTitle and localDescription are shown.
 */
class ExploreNewReleaseItem(
        val itemType: NewReleaseType,
        val moduleId: String? = null,
        val title: String? = null,
        val bgImageLink: String? = null,
        val localTitle: String? = null,
        val localDescription: String? = null,
        val tag: String? = null,
        val customId: NewFeatureReleaseId? = null)
