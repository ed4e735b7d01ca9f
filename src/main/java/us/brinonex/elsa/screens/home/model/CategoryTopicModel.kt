/*
 * Pairs a category name with its nullable list of explore topics.
 */
package us.brinonex.elsa.screens.home.model

data class CategoryTopicModel(
        var categoryName: String,
        var topicModelList: List<ExploreTopicModel>?)
