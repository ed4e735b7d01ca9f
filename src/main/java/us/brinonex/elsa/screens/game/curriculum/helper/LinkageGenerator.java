package us.brinonex.elsa.screens.game.curriculum.helper;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.content.server.model.Link;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;

/**
 * Builds the linkages of a sentence. A sentence link marks two words spoken as one, e.g. "pick it";
 * its linkage keeps the link's range and puts the link mark on the space inside that range.
 */
public class LinkageGenerator {

    /**
     * Links without a space inside their range have nowhere to show the mark and are skipped.
     */
    public List<Linkage> getLinkage(SpeakingContent content) {
        List<Linkage> linkages = new ArrayList<>();
        if (content == null || content.getSentence() == null || content.getSentenceLinks() == null) {
            return linkages;
        }

        String sentence = content.getSentence();
        for (Link link : content.getSentenceLinks()) {
            int start = Math.max(0, link.getStartIndex());
            int end = Math.min(sentence.length() - 1, link.getEndIndex());
            for (int i = start; i <= end; i++) {
                if (Character.isWhitespace(sentence.charAt(i))) {
                    linkages.add(new Linkage(link.getStartIndex(), link.getEndIndex(), i, null));
                    break;
                }
            }
        }
        return linkages;
    }

    /**
     * The linkages whose mark falls within [startIndex, endIndex], e.g. those inside one word
     * feedback range.
     */
    public List<Linkage> getLinkage(int startIndex, int endIndex, List<Linkage> linkages) {
        List<Linkage> result = new ArrayList<>();
        if (linkages == null) {
            return result;
        }

        for (Linkage linkage : linkages) {
            if (linkage.getPhraseIndex() >= startIndex && linkage.getPhraseIndex() <= endIndex) {
                result.add(linkage);
            }
        }
        return result;
    }
}
