package us.brinonex.elsa.screens.home.model

/**
 * Row kinds of the review summary list.
 */
enum class ItemType {
    HEADER_TITLE,
    LEARNED_EXERCISE
}
