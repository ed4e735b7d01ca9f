package us.brinonex.elsa.screens.home.model

import us.brinonex.elsa.learning.model.LearnedExercise

/**
 * A row of the review summary: a header (title, subtitle, optional image) or a reviewed word;
 * isFirst marks the first word under its header.
 */
data class ReviewSummaryItem(
        val itemType: ItemType,
        val title: String?,
        val subtitle: String?,
        val imageResId: Int?,
        val learnedExercise: LearnedExercise?,
        val isFirst: Boolean?)
