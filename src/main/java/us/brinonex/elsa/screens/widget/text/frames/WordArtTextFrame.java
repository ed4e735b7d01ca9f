package us.brinonex.elsa.screens.widget.text.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;

/**
 * This is the frame to show the sentence (text) and it's phoneme results.
 *
 * <p>
 * The frame only contains information about:
 * <ul>
 * <li>the given sentence (text)</li>
 * <li>the given results (array of phoneme's indexer)</li>
 * </ul>
 * </p>
 * <p>It also contains "after-calculated" information about:
 * <ul>
 * <li>the internal handling of a word & it's phoneme result</li>
 * <li>the X position of each single alphabet</li>
 * </ul>
 * </p>
 */
public class WordArtTextFrame extends View {

    private final Map<Integer, Integer> xPositions;
    // The given text is dived to each word
    private final List<PhonemeWordSpan> words;
    private Paint defaultPaint;
    // The color of a phoneme
    private Paint warningPaint;
    private Paint normalPaint;
    private Paint errorPaint;
    // The given text
    private String text;
    private int textSize;
    private List<Phoneme> phonemes;
    private List<Phoneme> currentPhonemes;


    public WordArtTextFrame(Context context) {
        super(context);
        text = "";
        textSize = 0;
        this.words = new ArrayList<>();
        this.phonemes = new ArrayList<>();
        this.xPositions = new HashMap<>();
        initPaints();
    }

    public WordArtTextFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "";
        textSize = 0;
        this.words = new ArrayList<>();
        this.phonemes = new ArrayList<>();
        this.xPositions = new HashMap<>();
        initPaints();
    }

    public WordArtTextFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        text = "";
        textSize = 0;
        this.words = new ArrayList<>();
        this.phonemes = new ArrayList<>();
        this.xPositions = new HashMap<>();
        initPaints();
    }

    /**
     *  Find and return the paint for a given score type
     *
     *  @param score PhonemeScoreType
     */
    private Paint paintFor(PhonemeScoreType score) {
        // NO_SCORE and any other type fall through to defaultPaint.
        switch (score) {
            case ERROR:
                return errorPaint;
            case WARNING:
                return warningPaint;
            case NORMAL:
                return normalPaint;
        }
        return defaultPaint;
    }

    /**
     * Find and return the worst score type covering a given phoneme
     *
     * @param phoneme Phoneme A phoneme of the given text
     * @param elsaPhonemes List The scored phonemes
     */
    private String scoreOf(Phoneme phoneme, List<Phoneme> elsaPhonemes) {
        // The worst score over the phoneme's characters wins, in the order ERROR, WARNING, NORMAL,
        // NO_SCORE. For a phoneme at 3..5 where index 4 is WARNING and the rest are NORMAL, the
        // result is WARNING. The name is returned because the Phoneme constructor takes a string.
        Map<Integer, PhonemeScoreType> phonemeMap = new HashMap<>();
        for (int index = phoneme.getStartIndex(); index <= phoneme.getEndIndex(); index++) {
            PhonemeScoreType scoreType = scoreAt(index, elsaPhonemes);
            phonemeMap.put(index, scoreType);
        }
        if (phonemeMap.containsValue(PhonemeScoreType.ERROR)) {
            return PhonemeScoreType.ERROR.toString();
        } else if (phonemeMap.containsValue(PhonemeScoreType.WARNING)) {
            return PhonemeScoreType.WARNING.toString();
        } else if (phonemeMap.containsValue(PhonemeScoreType.NORMAL)) {
            return PhonemeScoreType.NORMAL.toString();
        } else {
            return PhonemeScoreType.NO_SCORE.toString();
        }
    }

    /**
     * Score the input phonemes by the given scored phonemes
     *
     * @param elsaPhonemes List The scored phonemes
     * @param inputPhonemes List The phonemes of the given text
     * @return The scored input phonemes
     */
    private List<Phoneme> mapPhonemes(List<Phoneme> elsaPhonemes, List<Phoneme> inputPhonemes) {
        List<Phoneme> mapped = new ArrayList<>();
        // With no scored phonemes, the input phonemes are returned unscored; a null input gives an
        // empty list. When scores exist, inputPhonemes must be non-null.
        if (elsaPhonemes == null || elsaPhonemes.isEmpty()) {
            if (inputPhonemes != null && !inputPhonemes.isEmpty()) {
                mapped.addAll(inputPhonemes);
            }
            return mapped;
        }
        for (Phoneme phoneme : inputPhonemes) {
            String score = scoreOf(phoneme, elsaPhonemes);
            mapped.add(new Phoneme(score, phoneme.getStartIndex(), phoneme.getEndIndex()));
        }
        return mapped;
    }

    /**
     * Tries to find a phoneme in phonemes array with a given index
     *
     * @param index    Index od a phoneme
     * @param result List of phonemes
     * @return The phoneme score type (Enum) of a given phoneme
     */
    private PhonemeScoreType scoreAt(int index, List<Phoneme> result) {
        // The first phoneme covering the index wins; an uncovered index counts as NO_SCORE.
        for (Phoneme phoneme : result) {
            if (index >= phoneme.getStartIndex() && index <= phoneme.getEndIndex()) {
                return phoneme.getScoreType();
            }
        }
        return PhonemeScoreType.NO_SCORE;
    }

    /**
     *  Define the style & other configurations for the font
     */
    private void initPaints() {
        defaultPaint = new Paint();
        defaultPaint.setColor(getResources().getColor(R.color.black));
        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setTextAlign(Paint.Align.LEFT);

        warningPaint = new Paint();
        warningPaint.setColor(getResources().getColor(R.color.yellow));
        warningPaint.setStyle(Paint.Style.FILL);
        warningPaint.setTextAlign(Paint.Align.LEFT);

        normalPaint = new Paint();
        normalPaint.setColor(getResources().getColor(R.color.dark_green));
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setTextAlign(Paint.Align.LEFT);

        errorPaint = new Paint();
        errorPaint.setColor(getResources().getColor(R.color.red));
        errorPaint.setStyle(Paint.Style.FILL);
        errorPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draw the text (sentence)
     */
    private void drawWords(Canvas canvas) {
        // Lines start at a 60 px margin, and the sentence is centred when it fits on one line.
        float xPos = 60;
        Rect rect = new Rect();
        defaultPaint.getTextBounds(text, 0, text.length(), rect);
        if (rect.width() < canvas.getWidth() - xPos) {
            xPos = (canvas.getWidth() / 2) - (rect.width() / 2);
        }
        // The first baseline is one text height from the top; this view has no marker band above
        // the text.
        float yPos = (rect.height());
        for (PhonemeWordSpan wordSpan : words) {
            Rect boundsRect = new Rect();
            defaultPaint.getTextBounds(wordSpan.text, 0, wordSpan.text.length(), boundsRect);
            float wordWidth = (int) Math.ceil(boundsRect.width());
            if (xPos + wordWidth <= canvas.getWidth()) {
                drawWord(wordSpan, canvas, (int) xPos, (int) yPos);
            } else {
                xPos = 60;
                yPos += rect.height() + 10;
                drawWord(wordSpan, canvas, (int) xPos, (int) yPos);
            }
            // Adds a fixed 30 px gap between words.
            xPos += wordWidth + 30; // word spacing
        }
    }

    /**
     * Set the phoneme results
     *
     * @param elsaPhonemes List The scored phonemes
     */
    private void setPhonemes(List<Phoneme> elsaPhonemes) {
        List<Phoneme> mapped = mapPhonemes(elsaPhonemes, phonemes);
        // currentPhonemes is replaced only by a non-empty mapping, so an empty result leaves the
        // previous colours. Before initText it is null and nothing is stored.
        if (mapped != null && !mapped.isEmpty() && currentPhonemes != null) {
            currentPhonemes.clear();
            currentPhonemes.addAll(mapped);
        }
        invalidate();
    }

    /**
     * Draw a word with a margin of each alphabet
     *
     * @param wordSpan Word (sentence is split by whitespace) to be drawn to the screen
     * @param canvas   Used for drawing the word on
     * @param xPos     The required X position (left) of the word to be drawn
     * @param yPos     The required Y position (baseline) of the word to to drawn
     */
    private void drawWord(PhonemeWordSpan wordSpan, Canvas canvas, int xPos, int yPos) {
        // Unlike SentenceTextFrame, the index here is absolute in the sentence; it keys both
        // xPositions and the score lookup.
        int index = wordSpan.startIndex;
        for (char character : wordSpan.text.toCharArray()) {
            String oneAlphabet = String.valueOf(character);
            Paint wordPaint = paintFor(wordSpan.scoreAt(index));
            Rect boundsRect = new Rect();
            wordPaint.getTextBounds(oneAlphabet, 0, oneAlphabet.length(), boundsRect);
            canvas.drawText(oneAlphabet, xPos, yPos, wordPaint);

            // Records the left x of each character. It is overwritten on every draw and cleared
            // only by initText.
            xPositions.put(index, xPos);
            // Advances by the glyph width plus 1.5 times the left bearing, truncated to int by the
            // compound assignment.
            xPos += (int) Math.ceil(boundsRect.width()) + ((int) Math.ceil(boundsRect.left)) * 1.5f;
            index++;
        }
    }

    public List<Phoneme> getCurrentPhonemes() {
        return currentPhonemes;
    }

    /**
     * @param phoneme Phoneme A phoneme of the given text
     * @return the X position of a phoneme
     */
    public int getXPos(Phoneme phoneme) {
        // -1 marks an index that has not been drawn. If both ends are missing, -1 is returned.
        // Otherwise the result is the midpoint of the first and last character's left edges: 100
        // and 160 give 130.
        int x1 = -1, x2 = -1;
        if (xPositions.containsKey(phoneme.getStartIndex())) {
            x1 = xPositions.get(phoneme.getStartIndex());
        }
        if (xPositions.containsKey(phoneme.getEndIndex())) {
            x2 = xPositions.get(phoneme.getEndIndex());
        }
        if (x1 == x2) {
            return x1;
        } else if (x1 == -1) {
            return x2;
        } else if (x2 == -1) {
            return x1;
        }
        return (x1 + x2) / 2;
    }

    public void initText(String text, List<Phoneme> phonemes) {
        textSize = 0;
        this.text = text;
        // Stored by reference and used as the input for every later scoring.
        this.phonemes = phonemes;
        // A fresh list clears all score colours until the next result arrives.
        this.currentPhonemes = new ArrayList<>();

        xPositions.clear();
        words.clear();

        int startIndex = 0;
        String[] wordStrings = text.split(" ");
        for (String wordString : wordStrings) {
            int endIndex = startIndex + wordString.length() - 1;
            PhonemeWordSpan wordSpan = new PhonemeWordSpan(wordString, startIndex, endIndex);
            startIndex = endIndex + 2;
            words.add(wordSpan);
        }
        invalidate();
    }

    /**
     * Setup configurations like typeface, text-color
     *
     *  @param typeface Typeface Type of font
     *  @param color int Color of the text
     */
    public void initTextConfig(Typeface typeface, int color) {

        // Set text typeface
        this.defaultPaint.setTypeface(typeface);
        // All paints share the typeface, so character widths do not change with the score colour.
        // Only the default colour is overridden; the score colours stay fixed.
        this.warningPaint.setTypeface(typeface);
        this.normalPaint.setTypeface(typeface);
        this.errorPaint.setTypeface(typeface);

        // Set the text color
        this.defaultPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After initText, size 73 is applied to all four paints together, so every colour measures
        // the same.
        if (textSize == 0) {
            textSize = 73;
            defaultPaint.setTextSize(textSize);
            errorPaint.setTextSize(textSize);
            normalPaint.setTextSize(textSize);
            warningPaint.setTextSize(textSize);
        }
        // Draw the text (sentence)
        drawWords(canvas);
        super.onDraw(canvas);
    }

    /**
     * Mark every given phoneme as normal and show the result
     *
     * @param correctPhonemes Phonemes to be marked as normal
     */
    public void updateElsaResults(List<Phoneme> correctPhonemes) {
        // Every passed phoneme is marked NORMAL, then rescored against the input phonemes in
        // setPhonemes.
        List<Phoneme> accurateWords = new ArrayList<>();
        for (Phoneme phoneme : correctPhonemes) {
            accurateWords.add(new Phoneme(PhonemeScoreType.NORMAL.toString(), phoneme.getStartIndex(),
                    phoneme.getEndIndex()));
        }
        setPhonemes(accurateWords);
    }

    /**
     * The sentence (text) wil be divided to each word using whitespace
     */
    private class PhonemeWordSpan {
        private final int startIndex;
        private final String text;

        public PhonemeWordSpan(String text, int startIndex, int endIndex) {
            this.text = text;
            this.startIndex = startIndex;
        }

        public PhonemeScoreType scoreAt(int index) {
            for (Phoneme phoneme : currentPhonemes) {
                if (index >= phoneme.getStartIndex() && index <= phoneme.getEndIndex()) {
                    return phoneme.getScoreType();
                }
            }
            return PhonemeScoreType.NO_SCORE;
        }

    }
}
