package us.brinonex.elsa.api.content.server.model;

/**
 * One exercise of a lesson. Which contents are present depends on the game type: speaking content
 * for all speaking games, conversation content for the question of a conversation, listening
 * content for listening games.
 */
public class Exercise {
    private int id;
    private String gameType;
    private SpeakingContent speakingContent;
    private ConversationContent conversationContent;
    private ListeningContent listeningContent;
    private String imagePath;
    private String imageLink;

    public ConversationContent getConversationContent() {
        return conversationContent;
    }

    public String getGameType() {
        return gameType;
    }

    public int getId() {
        return id;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getImagePath() {
        return imagePath;
    }

    public ListeningContent getListeningContent() {
        return listeningContent;
    }

    public SpeakingContent getSpeakingContent() {
        return speakingContent;
    }
}
