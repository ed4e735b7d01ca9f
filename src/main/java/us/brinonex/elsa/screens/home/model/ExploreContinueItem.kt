package us.brinonex.elsa.screens.home.model

/**
 * A "continue" card of the explore tab: a planet or a topic, whichever type says. The other one
 * is null, and both are null while the item is a placeholder.
 */
data class ExploreContinueItem(
        val type: ExploreContinueType?,
        val planet: ExplorePlanetModel?,
        val topic: ExploreTopicModel?)
