/*
 * Helpers that relate phonemes to links by character range. A phoneme belongs to a link when its
 * start and end indices both fall inside the link's inclusive range. The result screen uses
 * findLinkContaining to choose which phonemes get link highlighting.
 */
package us.brinonex.elsa.screens.game.ielts;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.content.server.model.Link;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;

class PhonemeLinkUtils {
    public static List<Phoneme> getPhonemesInLink(Link link, List<Phoneme> phonemes) {
        List<Phoneme> consolidated = new ArrayList<>();
        for (Phoneme ph : phonemes) {
            if (ph.getStartIndex() >= link.getStartIndex() &&
                    ph.getEndIndex() <= link.getEndIndex()) {
                consolidated.add(ph);
            }
        }
        return consolidated;
    }

    /**
     * Returns the first matching link in list order. It returns null for a null phoneme, a null or
     * empty list, or no match; a phoneme at 4..5 matches a link at 3..7.
     */
    public static Link findLinkContaining(Phoneme phoneme, List<Link> links) {
        if (phoneme == null || links == null || links.isEmpty()) {
            return null;
        }
        for (Link link : links) {
            if (phoneme.getStartIndex() >= link.getStartIndex() &&
                    phoneme.getEndIndex() <= link.getEndIndex()) {
                return link;
            }
        }
        return null;
    }

    /**
     * Adds the score value of every phoneme lying inside the link; a link with no phonemes sums to
     * 0.
     */
    public static int sumScoresInLink(Link link, List<Phoneme> phonemes) {
        List<Phoneme> phonemesInLink = getPhonemesInLink(link, phonemes);
        int sum = 0;
        for (Phoneme ph : phonemesInLink) {
            sum += ph.getScoreType().getScore();
        }
        return sum;
    }

    /**
     * Scores come out in the same order as the phonemes in the given list.
     */
    public static int[] getScoresInLink(Link link, List<Phoneme> phonemes) {
        List<Phoneme> phonemesInLink = getPhonemesInLink(link, phonemes);
        int[] scores = new int[phonemesInLink.size()];
        for (int i = 0; i < phonemesInLink.size(); i++) {
            scores[i] = phonemesInLink.get(i).getScoreType().getScore();
        }
        return scores;
    }
}
