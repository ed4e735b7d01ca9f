// Stands in for the speech server's pronunciation lexicon: English letter-to-sound rules that turn
// text into ARPAbet/IPA phonemes aligned with the letters they come from, and that place a given
// transcript's phonemes on those letters.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Phonetics {

    /** One phoneme with the letters of its word (start and end inclusive, within the sentence). */
    static final class Unit {
        final String arpabet;
        final int start;
        final int end;

        Unit(String arpabet, int start, int end) {
            this.arpabet = arpabet;
            this.start = start;
            this.end = end;
        }

        boolean isVowel() {
            return Character.isDigit(arpabet.charAt(arpabet.length() - 1));
        }

        String base() {
            return isVowel() ? arpabet.substring(0, arpabet.length() - 1) : arpabet;
        }
    }

    static final class Word {
        final String text;
        final int start;
        final int end;
        final List<Unit> units;

        Word(String text, int start, int end, List<Unit> units) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.units = units;
        }

        String arpabet() {
            StringBuilder b = new StringBuilder();
            for (Unit u : units) b.append(b.length() == 0 ? "" : " ").append(u.arpabet);
            return b.toString();
        }

        String ipa() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < units.size(); i++) {
                Unit u = units.get(i);
                boolean onset = i + 1 < units.size() && units.get(i + 1).arpabet.endsWith("1") && !u.isVowel();
                if ((onset || u.arpabet.endsWith("1") && (i == 0 || units.get(i - 1).isVowel())) && countVowels() > 1) b.append('ˈ');
                b.append(IPA.get(u.base()));
            }
            return b.toString();
        }

        int countVowels() {
            int n = 0;
            for (Unit u : units) if (u.isVowel()) n++;
            return n;
        }
    }

    static final Map<String, String> IPA = new HashMap<>();
    private static final String[][] GRAPHEMES = {
            {"tch", "CH"}, {"igh", "AY"}, {"th", "TH"}, {"sh", "SH"}, {"ch", "CH"}, {"ph", "F"}, {"wh", "W"},
            {"ck", "K"}, {"ng", "NG"}, {"nk", "NG K"}, {"qu", "K W"}, {"kn", "N"}, {"wr", "R"}, {"gh", ""}, {"ee", "IY"},
            {"ea", "IY"}, {"oo", "UW"}, {"ou", "AW"}, {"ow", "OW"}, {"ai", "EY"}, {"ay", "EY"}, {"oi", "OY"},
            {"oy", "OY"}, {"au", "AO"}, {"aw", "AO"}, {"ar", "AA R"}, {"er", "ER"}, {"ir", "ER"}, {"ur", "ER"},
            {"or", "AO R"}, {"ue", "UW"}, {"ew", "UW"}, {"ie", "IY"}, {"x", "K S"}};
    private static final Map<Character, String> LETTERS = new HashMap<>();
    private static final Set<String> VOICED_TH = new HashSet<>(Arrays.asList(
            "the", "this", "that", "these", "those", "there", "their", "then", "than", "they", "them", "with", "weather",
            "mother", "father", "brother", "other"));
    private static final String[] UNSTRESSED_PREFIXES = {"a", "be", "com", "con", "de", "re", "ex", "ba"};
    private static final Pattern WORD = Pattern.compile("[A-Za-z']+");

    static {
        String[] ipa = {"AA", "ɑ", "AE", "æ", "AH", "ʌ", "AO", "ɔ", "AW", "aʊ", "AY", "aɪ", "B", "b", "CH", "tʃ",
                "D", "d", "DH", "ð", "EH", "ɛ", "ER", "ɝ", "EY", "eɪ", "F", "f", "G", "g", "HH", "h", "IH", "ɪ",
                "IY", "i", "JH", "dʒ", "K", "k", "L", "l", "M", "m", "N", "n", "NG", "ŋ", "OW", "oʊ", "OY", "ɔɪ",
                "P", "p", "R", "r", "S", "s", "SH", "ʃ", "T", "t", "TH", "θ", "UH", "ʊ", "UW", "u", "V", "v",
                "W", "w", "Y", "j", "Z", "z", "ZH", "ʒ"};
        for (int i = 0; i < ipa.length; i += 2) IPA.put(ipa[i], ipa[i + 1]);
        String letters = "aAE bB dD eEH fF hHH iIH jJH kK lL mM nN oAA pP qK rR tT uAH vV wW zZ";
        for (String l : letters.split(" ")) LETTERS.put(l.charAt(0), l.substring(1));
    }

    private Phonetics() {
    }

    static List<Word> words(String sentence) {
        List<Word> out = new ArrayList<>();
        if (sentence == null) return out;
        Matcher m = WORD.matcher(sentence);
        while (m.find()) {
            out.add(new Word(m.group(), m.start(), m.end() - 1, units(m.group(), m.start())));
        }
        return out;
    }

    private static boolean vowel(char c) {
        return "aeiou".indexOf(c) >= 0;
    }

    private static List<Unit> units(String word, int offset) {
        String w = word.toLowerCase(Locale.ROOT);
        List<Unit> units = new ArrayList<>();
        int n = w.length();
        boolean silentE = n > 2 && w.charAt(n - 1) == 'e' && !vowel(w.charAt(n - 2)) && w.charAt(n - 2) != 'l';
        int i = 0;
        while (i < n) {
            char c = w.charAt(i);
            if (c == '\'') {
                i++;
                continue;
            }
            if (silentE && i == n - 1) break;
            String match = null;
            int len = 1;
            for (String[] g : GRAPHEMES) {
                if (w.startsWith(g[0], i)) {
                    match = g[1];
                    len = g[0].length();
                    break;
                }
            }
            if (match == null) {
                char next = i + 1 < n ? w.charAt(i + 1) : ' ';
                if (i > 0 && c == w.charAt(i - 1) && !vowel(c)) {
                    i++;
                    continue;
                }
                if (c == 'c') match = "eiy".indexOf(next) >= 0 ? "S" : "K";
                else if (c == 'g') match = "eiy".indexOf(next) >= 0 && i > 0 ? "JH" : "G";
                else if (c == 'y') match = i == 0 ? "Y" : i == n - 1 && n > 2 ? "IY" : i == n - 1 ? "AY" : "IH";
                else if (c == 's') match = i == n - 1 && i > 0 && "bdgvmnlraeiouy".indexOf(w.charAt(i - 1)) >= 0 ? "Z" : "S";
                else if (vowel(c) && silentE && i == n - 3) match = c == 'a' ? "EY" : c == 'i' ? "AY" : c == 'o' ? "OW" : c == 'u' ? "UW" : "IY";
                else if (c == 'e' && i == n - 1 && n <= 3) match = "IY";
                else if (c == 'o' && i == n - 1) match = "OW";
                else match = LETTERS.get(c);
            }
            if (match.equals("TH") && VOICED_TH.contains(w)) match = "DH";
            if (!match.isEmpty()) {
                for (String p : match.split(" ")) units.add(new Unit(p, offset + i, offset + i + len - 1));
            }
            i += len;
        }
        int vowelCount = 0;
        for (Unit u : units) if (IPA_VOWELS.contains(u.arpabet)) vowelCount++;
        int stressed = 0;
        if (vowelCount > 1) {
            for (String p : UNSTRESSED_PREFIXES) {
                if (w.startsWith(p) && w.length() > p.length() + 2) {
                    stressed = 1;
                    break;
                }
            }
        }
        List<Unit> marked = new ArrayList<>();
        int v = 0;
        for (Unit u : units) {
            if (IPA_VOWELS.contains(u.arpabet)) {
                String p = v == stressed || !"AE AA AH".contains(u.arpabet) ? u.arpabet : "AH";
                marked.add(new Unit(p + (v == stressed ? "1" : "0"), u.start, u.end));
                v++;
            } else {
                marked.add(u);
            }
        }
        if (marked.isEmpty()) marked.add(new Unit("AH1", offset, offset + n - 1));
        return marked;
    }

    private static final Set<String> IPA_VOWELS = new HashSet<>(Arrays.asList(
            "AA", "AE", "AH", "AO", "AW", "AY", "EH", "ER", "EY", "IH", "IY", "OW", "OY", "UH", "UW"));

    /**
     * The word with the phonemes of the given ARPAbet transcript, each placed on the letters of the
     * spelled phoneme it aligns with (letters left over join the phoneme before them); vowels given
     * without stress take it from the spelling. Without a transcript, the spelled word.
     */
    static Word transcribed(Word w, String transcript) {
        if (transcript == null || transcript.trim().isEmpty()) return w;
        String[] t = transcript.trim().toUpperCase(Locale.ROOT).split("\\s+");
        List<Unit> s = w.units;
        int n = s.size();
        int m = t.length;
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                d[i][j] = i == 0 || j == 0 ? i + j : Math.min(Math.min(d[i - 1][j], d[i][j - 1]) + 1, d[i - 1][j - 1] + cost(s.get(i - 1), t[j - 1]));
            }
        }
        int[] from = new int[m];
        int[] to = new int[m];
        Arrays.fill(from, Integer.MAX_VALUE);
        Arrays.fill(to, -1);
        for (int i = n, j = m; i > 0 || j > 0; ) {
            Unit u;
            int k;
            if (i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + cost(s.get(i - 1), t[j - 1])) {
                u = s.get(--i);
                k = --j;
            } else if (i > 0 && (j == 0 || d[i][j] == d[i - 1][j] + 1)) {
                u = s.get(--i);
                k = Math.max(0, j - 1);
            } else {
                u = s.get(Math.min(i, n - 1));
                k = --j;
            }
            from[k] = Math.min(from[k], u.start);
            to[k] = Math.max(to[k], u.end);
        }
        int spelledStress = 0;
        for (Unit u : s) {
            if (u.arpabet.endsWith("1")) break;
            if (u.isVowel()) spelledStress++;
        }
        int vowels = 0;
        for (String p : t) if (IPA_VOWELS.contains(p)) vowels++;
        List<Unit> units = new ArrayList<>();
        int v = 0;
        for (int k = 0; k < m; k++) {
            String p = t[k];
            if (IPA_VOWELS.contains(p)) p += v++ == Math.min(spelledStress, vowels - 1) ? "1" : "0";
            units.add(new Unit(p, from[k], to[k]));
        }
        return new Word(w.text, w.start, w.end, units);
    }

    /** Alignment cost: nothing for the same phoneme, 1 for another vowel or consonant, 2 across. */
    private static int cost(Unit spelled, String p) {
        String base = Character.isDigit(p.charAt(p.length() - 1)) ? p.substring(0, p.length() - 1) : p;
        return spelled.base().equals(base) ? 0 : spelled.isVowel() == IPA_VOWELS.contains(base) ? 1 : 2;
    }
}
