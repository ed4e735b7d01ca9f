/*
 * An image button that draws concentric stroked circles around its drawable to show recording
 * level, with an optional white label below it. Callers switch it on with setActive, then feed
 * levels through setRadius. setRadius turns each level into a ring radius using a base and step
 * taken lazily from the drawable's height. onDraw draws the rings first and the image on top.
 * Intonation and assessment modes change the ring count, the spacing and whether rings step inward
 * or outward.
 */
package us.brinonex.elsa.screens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.fonts.FontUtils;

public class RecordButton extends AppCompatImageView {
    private boolean active = false;
    private Paint wavePaint;
    private float radiusBase = 0;
    private float radiusStep = 0;
    private float radius = 0F;
    private boolean drawableHidden = false;
    private boolean intonationGame = false;
    private boolean assessmentGameMode = false;
    /**
     * -1 means no custom colour. setupUi runs from the constructor while it is still -1, so the
     * default wave colour is used until setRecorderWavColor is called.
     */
    private int recorderColor = -1;
    private boolean hasInfoText;
    private String infoText;
    private Paint textPaint;
    /**
     * -1 means use the default mic drawables in setActive.
     */
    private int imageRes = -1;

    public RecordButton(Context context) {
        super(context);
        setupUi();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUi();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUi();
    }

    /**
     * Needs a drawable and non-null infoText. The text is centred horizontally with its top placed
     * below the view centre by 0.6 of the drawable height. For example, with view height 200 and
     * drawable height 100, y is 160 and the baseline sits at 160 plus the text height.
     */
    private void drawInfoText(Canvas canvas) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(this.infoText, 0, this.infoText.length(), bounds);
        float x = getWidth() / 2;
        float y = getHeight() / 2 + getDrawable().getIntrinsicHeight() * 0.6F;
        canvas.drawText(this.infoText, x - bounds.width() / 2, y + bounds.height(), this.textPaint);
    }

    public void clearView() {
        setActive(false);
        invalidate();
    }

    public void hideDrawable() {
        getDrawable().setAlpha(0);
        drawableHidden = true;
    }

    public boolean isIntonationGame() {
        return intonationGame;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        int offset = 0;
        int incrementValue = 10;

        if (intonationGame) {
            // Intonation game uses a smaller step between bands
            incrementValue = 3;
        }

        if (intonationGame) {
            // Intonation game starts with an offset
            offset = 46;
        }

        int iterations = 4;
        if (intonationGame) {
            // Intonation game draws more bands
            iterations = 8;
        }
        // Default mode draws 4 rings at radius, radius-10, -20 and -30. Intonation mode draws 8
        // rings starting at radius-46 and stepping by 3: inward to radius-25, or outward to
        // radius-67 when assessment mode is also set.
        for (int i = 0; i < iterations; i++) {
            canvas.drawCircle(
                    getWidth() / 2,
                    getHeight() / 2,
                    radius - offset,
                    wavePaint);

            if (assessmentGameMode || !intonationGame) {
                offset += incrementValue;
            } else {
                // Intonation game shrinks the offset with each band
                offset -= incrementValue;
            }
        }

        // Info text is drawn only while inactive
        if (hasInfoText && !active) {
            drawInfoText(canvas);
        }

        // The drawable is drawn last, so it covers the rings.
        super.onDraw(canvas);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Without a custom image, the active state shows the plain mic and the inactive state
        // shows the selector. With a custom image, both states use that image.
        int imageRes = this.imageRes == -1 ? R.drawable.dictionary_mic : this.imageRes;
        int imageResSelector = this.imageRes == -1 ? R.drawable.dictionary_mic_selector : this.imageRes;

        // Reset image drawable
        setImageDrawable(getResources().getDrawable(active ? imageRes : imageResSelector));
        // Zeroing the radius drops the last level, so an inactive button doesn't keep the old
        // rings size.
        if (!active) {
            // Reset image radius
            radius = 0F;
        }
    }

    public void setAssessmentGameMode() {
        this.assessmentGameMode = true;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
        // Applies the drawable immediately, unlike setImageResId, which only stores it for the
        // next setActive.
        setImageDrawable(getResources().getDrawable(imageRes));
    }

    public void setImageResId(int imageRes) {
        this.imageRes = imageRes;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
        this.hasInfoText = true;
        invalidate();
    }

    public void setIntonationGameMode() {
        this.intonationGame = true;
    }

    public void setRadius(float radius) {
        // The range is computed once, on the first call, when the drawable height is known.
        // hideDrawable called after that doesn't shrink it.
        if ((radiusStep == 0 && radiusBase == 0)) {
            // Setup ranges
            setupRadiusRange();
        }

        int factor = 4;
        if (intonationGame) {
            factor = 2;
        }

        // With a drawable height of 100 (base 100, step 25), level 2 gives 25 + 50 = 75 by
        // default, or 50 + 50 = 100 in intonation mode. Any level while inactive gives 0.
        this.radius = active ? radiusBase / factor + (radius * radiusStep) : 0;
    }

    public void setRecorderWavColor(int colorRes) {
        recorderColor = colorRes;
        wavePaint.setColor(getResources().getColor(colorRes));
    }

    protected void setupRadiusRange() {
        // Requires a drawable to be set.
        float radiusBase = getDrawable().getIntrinsicHeight();
        if (drawableHidden) {
            // A hidden drawable shrinks the base to 60%, so height 100 gives base 60 and step 15.
            radiusBase *= 0.6F;
        }

        this.radiusBase = radiusBase;
        this.radiusStep = this.radiusBase * 0.25F;
    }

    protected void setupUi() {
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        // Stroke-only paint, so rings are outlines rather than filled discs.
        wavePaint.setColor(getResources().getColor(recorderColor == -1 ? R.color.record_button_waves : recorderColor));
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(5F);

        textPaint = new Paint();
        textPaint.setTextSize(35);
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setTypeface(FontUtils.INSTANCE.getFiraSansRegularTypeFace(getContext()));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Start with the drawable fully opaque
        if (getDrawable() != null) {
            getDrawable().setAlpha(255);
        }
    }
}
