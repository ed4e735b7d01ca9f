package us.brinonex.elsa.screens.widget.text.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.StressMarkerScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.score.GameScoreCalculator;

/**
 * This is the frame to show the sentence (text) and it's word stress markers.
 *
 * <p>
 * The frame only contains information about:
 * <ul>
 * <li>the given sentence (text)</li>
 * <li>the given word stress (markers / array of phoneme's indexer)</li>
 * </ul>
 * </p>
 * <p>It also contains "after-calculated" information about:
 * <ul>
 * <li>the internal handling of a word & marker</li>
 * <li>the X position of each marker</li>
 * </ul>
 * </p>
 */
public class SentenceTextFrame extends View {

    private List<WordStressMarker> resultMarkers;
    private List<WordStressMarker> inputMarkers;
    // Word stress markers to be shown
    private final List<StressMarkerSlot> markerSlots;
    // The given text
    private String text;
    // The given text is dived to each word
    private final List<WordSpan> words;
    /**
     * Vertical centre of the marker band, set on every draw pass before any marker is drawn.
     */
    private int ovalCenterY;
    private Paint textPaint;
    // The color of a word stress marker
    private Paint markerPaint;
    private Paint outlinePaint;
    private int textSize;
    private GameType gameType;


    public SentenceTextFrame(Context context) {
        super(context);
        text = "";
        textSize = 0;
        this.words = new ArrayList<>();
        this.markerSlots = new ArrayList<>();
        this.inputMarkers = new ArrayList<>();
        this.resultMarkers = new ArrayList<>();
        initPaints();
    }

    public SentenceTextFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "";
        textSize = 0;
        this.words = new ArrayList<>();
        this.markerSlots = new ArrayList<>();
        this.inputMarkers = new ArrayList<>();
        this.resultMarkers = new ArrayList<>();
        initPaints();
    }

    public SentenceTextFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        text = "";
        textSize = 0;
        this.words = new ArrayList<>();
        this.markerSlots = new ArrayList<>();
        this.inputMarkers = new ArrayList<>();
        this.resultMarkers = new ArrayList<>();
        initPaints();
    }

    /**
     * Find a word in the sentence (text) with a given index.
     *
     * @param startIndex A start-index of a given word in the sentence (text)
     * @param endIndex   An end-index of a given word in the sentence (text)
     * @return The word with the given start-index and end-index
     */
    private WordSpan findWord(int startIndex, int endIndex) {
        for (WordSpan wordSpan : words) {
            if (wordSpan.startIndex == startIndex && wordSpan.endIndex == endIndex)
                return wordSpan;
        }
        return null;
    }

    /**
     *  Define the style for the font & other configurations
     */
    private void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);

        markerPaint = new Paint();
        markerPaint.setColor(getResources().getColor(R.color.white));
        markerPaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        outlinePaint.setColor(getResources().getColor(R.color.white));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5);
    }

    /**
     *  Draw all labels and markers of a given sentence (text) to the screen
     */
    private void prepareDraw(Canvas canvas) {
        // Calculates the rectangle size for the oval (marker)
        Rect markersRect = new Rect(0, 0, canvas.getWidth(), (int) (canvas.getHeight() * 0.2f));
        // Markers sit in the top 20% band and the text below it. For a 500 px tall canvas, the
        // band is 0..100, ovalCenterY is 50, and words start at y 100.
        ovalCenterY = markersRect.height() / 2;
        // Calculate the position of the sentence (text) -> center of the screen
        Rect wordsRect = new Rect(0, (int) (canvas.getHeight() * 0.2f), canvas.getWidth(), canvas.getHeight());
        // initText resets textSize to 0, so the fixed size of 70 is applied again on the next
        // draw.
        if (textSize == 0) {
            textSize = 70;
            textPaint.setTextSize(textSize);
        }
        // Draw the text
        drawWords(canvas, wordsRect);
    }

    /**
     * Draw the text (sentence)
     */
    private void drawWords(Canvas canvas, Rect wordsRect) {
        // Lines start at a 40 px margin. When the whole sentence fits on one line, it is centred
        // instead: a 1000 px canvas with 600 px of text gives xPos 200.
        int xPos = 40;
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        if (rect.width() < canvas.getWidth() - xPos) {
            xPos = (canvas.getWidth() / 2) - (rect.width() / 2);
        }
        // The first baseline is 1.25 times the full sentence height below the top of the word
        // area.
        int yPos = wordsRect.top + (int) (rect.height() * 1.25f);
        for (WordSpan wordSpan : words) {
            Rect boundsRect = new Rect();
            textPaint.getTextBounds(wordSpan.text, 0, wordSpan.text.length(), boundsRect);
            int wordWidth = (int) Math.ceil(boundsRect.width());
            // A word that would pass the right edge starts a new line at x 40, one text height
            // plus 10 px lower. A word wider than the canvas is still drawn and overflows.
            if (xPos + wordWidth <= canvas.getWidth()) {
                drawWord(wordSpan, canvas, xPos, yPos);
            } else {
                xPos = 40;
                yPos += rect.height() + 10;
                drawWord(wordSpan, canvas, xPos, yPos);
            }
            // Adds a fixed 20 px gap between words.
            xPos += wordWidth + 20;
        }
        // Draw markers
        for (StressMarkerSlot markerSlot : markerSlots) {
            drawMarker(markerSlot, canvas);
        }
    }

    /**
     * Update the stress markers to be shown on the sentence (text)
     *
     * @param stressMarkers Array of markers
     */
    private void setMarkers(List<WordStressMarker> stressMarkers) {
        markerSlots.clear();
        for (WordStressMarker marker : stressMarkers) {
            markerSlots.add(new StressMarkerSlot(marker));
        }
    }

    /**
     * Draw a oval (marker) to the sentence (text)
     *
     * @param markerSlot Marker to be drawn
     * @param canvas     Canvas for drawing the marker
     */
    private void drawMarker(StressMarkerSlot markerSlot, Canvas canvas) {
        int startX;
        int endX;
        Rect rect = new Rect();
        // A marker is tied to a word only by an exact match of its word start and end indices; a
        // marker with no such word is skipped.
        WordSpan wordSpan = findWord(markerSlot.marker.getWordStartIndex(), markerSlot.marker.getWordEndIndex());
        if (wordSpan == null)
            return;
        textPaint.getTextBounds(wordSpan.text, 0, wordSpan.text.length(), rect);

        // Maps each absolute sentence index to its character, so the marker's absolute range can
        // be cut out of this word. The range is expected to lie inside the word.
        Map<Integer, Character> indexCharacter = new HashMap<>();
        int index = wordSpan.startIndex;
        for (char character : wordSpan.text.toCharArray()) {
            indexCharacter.put(index, character);
            index++;
        }
        StringBuilder phone = new StringBuilder();
        for (index = markerSlot.marker.getStartIndex(); index <= markerSlot.marker.getEndIndex(); index++) {
            phone.append(indexCharacter.get(index));
        }
        Rect boundsRect = new Rect();
        textPaint.getTextBounds(phone.toString(), 0, phone.length(), boundsRect);

        // Offsets are keyed by the position inside the word, so the word's start index is
        // subtracted. An index with no recorded offset unboxes null and throws.
        startX = wordSpan.offsetAt(Math.abs(markerSlot.marker.getStartIndex() - wordSpan.startIndex));
        // A lone "i" is very narrow, so its width is doubled to give the marker a visible span.
        if (phone.toString().equalsIgnoreCase("i"))
            endX = (int) Math.ceil((boundsRect.width() * 2)) + startX;
        else
            endX = (int) Math.ceil(boundsRect.width()) + startX;

        DecisionScoreType decisionScoreType = markerSlot.marker.getDecisionScoreType();
        // Markers without a decision are drawn in the NO_SCORE colour.
        if (decisionScoreType == null) {
            decisionScoreType = DecisionScoreType.NO_SCORE;
        }

        // The oval is 30 px wide and centred on the span. For startX 100 and endX 140, centerX is
        // 120 and the oval spans 105..135. Its left edge is what getXPos reports.
        int centerX = (startX + endX) / 2;
        int centerLeft = centerX - 15;
        int centerRight = centerX + 15;
        markerSlot.setXPos(centerLeft);

        markerPaint.setColor(getResources().getColor(decisionScoreType.getColor()));
        // Sentence stress draws a 10 px tall bar across the whole span. Other games draw a 30 x 14
        // oval: the white 5 px outline first, then the fill over it, which leaves an outer ring
        // visible.
        if (gameType == GameType.SENTENCE_STRESS) {
            Rect lineRect =
                    new Rect(startX, ovalCenterY - 5, endX, ovalCenterY + 5);
            canvas.drawRect(lineRect, markerPaint);
        } else {
            RectF ovalRect = new RectF(centerLeft, ovalCenterY - 7, centerRight, ovalCenterY + 7);
            canvas.drawOval(ovalRect, outlinePaint);
            canvas.drawOval(ovalRect, markerPaint);
        }
    }

    /**
     * Draw a word with a margin of each alphabet
     *
     * @param wordSpan Word (sentence is split by whitespace) to be drawn to the screen
     * @param canvas   Used for drawing the word on
     * @param xPos     The required X position (left) of the word to be drawn
     * @param yPos     The required Y position (baseline) of the word to to drawn
     */
    private void drawWord(WordSpan wordSpan, Canvas canvas, int xPos, int yPos) {
        int index = 0;
        for (char character : wordSpan.text.toCharArray()) {
            String oneCharacter = String.valueOf(character);
            Paint wordPaint = textPaint;
            Rect boundsRect = new Rect();
            wordPaint.getTextBounds(oneCharacter, 0, oneCharacter.length(), boundsRect);
            canvas.drawText(oneCharacter, xPos, yPos, wordPaint);

            // Offsets are keyed by position within the word (0 based) and hold the left x of each
            // character from the latest draw.
            wordSpan.putOffset(index, xPos);
            // Advances by the glyph width plus 1.5 times its left bearing. The compound assignment
            // truncates back to int: width 30 and left 2 advance by 33.
            xPos += (int) Math.ceil(boundsRect.width()) + ((int) Math.ceil(boundsRect.left)) * 1.5f;
            index++;
        }
    }

    /**
     * Combine the given markers with the input markers and show the result
     *
     * @param stressMarkers Markers to be combined
     */
    private void updateMarkers(List<WordStressMarker> stressMarkers) {
        // The combined list replaces both the stored result and the shown slots. inputMarkers are
        // kept, so every later combine starts from the same input.
        List<WordStressMarker> elsaMarkers =
                GameScoreCalculator.combineStressMarkers(null, stressMarkers, inputMarkers, gameType, true);
        resultMarkers = elsaMarkers;
        setMarkers(elsaMarkers);
        invalidate();
    }

    /**
     * Returns the combined result stress markers
     */
    public List<WordStressMarker> getResultStressMarkers() {
        // Returns the stored list itself, not a copy.
        return resultMarkers;
    }

    /**
     * Returns a new list, but the marker objects are shared with the slots.
     */
    public List<WordStressMarker> getStressMarkersShown() {
        List<WordStressMarker> wordStressMarkerList = new ArrayList<>();
        for (StressMarkerSlot slot : markerSlots) {
            wordStressMarkerList.add(slot.marker);
        }
        return wordStressMarkerList;
    }

    /**
     * Get the given word-stress-marker's X position
     * to be drawn to the sentence (text) by XY position of each alphabet
     * @param wordStressMarker Marker to look up
     */
    public int getXPos(WordStressMarker wordStressMarker) {
        // Matches on all four indices. Returns -1 when no slot matches and 0 when the slot has not
        // been drawn yet.
        for (StressMarkerSlot slot : markerSlots) {
            WordStressMarker marker = slot.marker;
            if (marker.getWordStartIndex() == wordStressMarker.getWordStartIndex() &&
                    marker.getWordEndIndex() == wordStressMarker.getWordEndIndex() &&
                    marker.getStartIndex() == wordStressMarker.getStartIndex() &&
                    marker.getEndIndex() == wordStressMarker.getEndIndex()) {
                return slot.xPos;
            }
        }
        return -1;
    }

    public void initText(String text, List<WordStressMarker> stressMarkers) {
        textSize = 0;
        this.text = text;
        words.clear();
        resultMarkers.clear();
        // Kept by reference; later combines read this list as the input markers.
        inputMarkers = stressMarkers;
        setMarkers(inputMarkers);

        int startIndex = 0;
        String[] wordStrings = text.split(" ");
        for (String wordString : wordStrings) {
            int endIndex = startIndex + wordString.length() - 1;
            WordSpan wordSpan = new WordSpan(wordString, startIndex, endIndex);
            startIndex = endIndex + 2;
            words.add(wordSpan);
        }
        invalidate();
    }

    /**
     * Setup configurations like game type, typeface, text-color
     *
     *  @param type GameType Game type
     *  @param typeface Typeface Type of font
     *  @param color int Color of the text
     */
    public void initTextConfig(GameType type, Typeface typeface, int color) {
        gameType = type;
        // Set text typeface
        textPaint.setTypeface(typeface);
        // Set text color
        textPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        prepareDraw(canvas);
        super.onDraw(canvas);
    }

    /**
     * Mark every given marker as correct with a high score and show the combined result
     *
     * @param correctPhonemes Markers to be marked as correct
     */
    public void updateElsaResults(List<WordStressMarker> correctPhonemes) {
        // Copies each marker with CORRECT and HIGH scores and leaves the passed markers unchanged.
        List<WordStressMarker> wordStressMarkers = new ArrayList<>();
        for (WordStressMarker wordStressMarker : correctPhonemes) {
            WordStressMarker scoreStr = new WordStressMarker(
                    wordStressMarker.getWordStartIndex(), wordStressMarker.getWordEndIndex(),
                    wordStressMarker.getStartIndex(), wordStressMarker.getEndIndex(),
                    DecisionScoreType.CORRECT.toString(), StressMarkerScoreType.HIGH.toString(),
                    wordStressMarker.getWord(), wordStressMarker.getPhone(), wordStressMarker.getChars());
            wordStressMarkers.add(scoreStr);
        }
        updateMarkers(wordStressMarkers);
    }

    /**
     * Store the given stress markers
     */
    private class StressMarkerSlot {
        private final WordStressMarker marker;
        /**
         * Stays 0 until the marker is first drawn.
         */
        private int xPos;

        public StressMarkerSlot(WordStressMarker marker) {
            this.marker = marker;
            this.xPos = 0;
        }

        public void setXPos(int x) {
            this.xPos = x;
        }
    }

    /**
     * The sentence (text) wil be divided to each word using whitespace
     */
    private class WordSpan {
        private final int startIndex;
        private final int endIndex;
        private final String text;
        private final Map<Integer, Integer> offsets;

        public WordSpan(String text, int startIndex, int endIndex) {
            this.text = text;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.offsets = new HashMap<>();
        }

        public int offsetAt(int index) {
            return offsets.get(index);
        }

        public void putOffset(int index, int xPos) {
            offsets.put(index, xPos);
        }

    }
}
