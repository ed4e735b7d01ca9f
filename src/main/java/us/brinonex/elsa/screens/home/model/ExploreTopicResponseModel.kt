package us.brinonex.elsa.screens.home.model

/**
 * What the remote topic banners say about one topic: whether to hide it and the image to show.
 */
data class ExploreTopicResponseModel(
        val isHidden: Boolean,
        val imageLink: String?)
