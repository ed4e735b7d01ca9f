package us.brinonex.elsa.screens.ftue.d0.chatbot

/**
 * The kinds of rows in the D0 chat-bot lesson.
 */
enum class ChatType {
    ELSA_GENERAL_MESSAGE,
    USER_CHOICE_BUTTON,
    EXERCISE_BOX,
    PRONUNCIATION_FEEDBACK,
    CELEBRATION_IMAGE,
    VIDEO_CONVERSATION_BUTTON,
    INTONATION_LESSON_BUTTON,
    ELSA_FINAL_MESSAGE
}
