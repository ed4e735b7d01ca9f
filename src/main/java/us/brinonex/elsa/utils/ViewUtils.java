/*
 * Static view helpers for the Android UI: dp and pixel conversion, state-based colors and
 * drawables, rounded bitmaps, image loading through Glide, hiding the keyboard, fade toggling, and
 * a process-wide user-input switch. The truncation helpers wait for the next global layout so line
 * positions exist. They then cut the text before a chosen line end, append a label such as "...
 * More", and make that label a clickable span. The span either calls back into GameV3Interface or
 * runs makeHintTextViewResizable again to swap between collapsed and expanded text.
 * userInputEnabled and inputDisableGeneration are shared static state; enableUserInput restores
 * input only after a delay.
 */
package us.brinonex.elsa.utils;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.io.IOException;
import java.util.HashMap;

import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;

public class ViewUtils {

    /**
     * Read through isUserInputDisabled. The field is static, so one flag covers every screen in
     * the process.
     */
    private static boolean userInputEnabled = true;

    /**
     * Counts calls to disableUserinput, so a delayed re-enable can tell whether input was disabled
     * again after the re-enable was scheduled.
     */
    private static int inputDisableGeneration = 0;

    /**
     * Makes the first occurrence of callback clickable. A click puts textToAppend back and starts
     * another resize pass with the opposite label. With showSeeLess set it uses "Close" and the
     * given line count; otherwise it collapses to one line with "... More". The label therefore
     * alternates on each click. If callback is not in the text, the text comes back with no span.
     */
    private static SpannableStringBuilder createToggleSpan(Spanned spannedText, TextView textView, int maxLinesCount, String callback, String textToAppend, boolean showSeeLess) {
        String getValidText = spannedText.toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(spannedText);
        if (getValidText.contains(callback)) {
            builder.setSpan(new LookUpMoreSpannable(false) {
                                @Override
                                public void onClick(View widget) {
                                    textView.setText(textToAppend);
                                    if (showSeeLess) {
                                        // Setting the same layout params requests a new layout,
                                        // which fires the global layout listener that
                                        // makeHintTextViewResizable registers.
                                        textView.setLayoutParams(textView.getLayoutParams());
                                        textView.setText(textView.getText().toString(), TextView.BufferType.SPANNABLE);
                                        textView.invalidate();
                                        makeHintTextViewResizable(textView, maxLinesCount, "Close", textToAppend, false);
                                    } else {
                                        textView.setLayoutParams(textView.getLayoutParams());
                                        textView.setText(textView.getText().toString(), TextView.BufferType.SPANNABLE);
                                        textView.invalidate();
                                        makeHintTextViewResizable(textView, 1, "... More", textToAppend, true);
                                    }
                                }
                            }, getValidText.indexOf(callback), getValidText.indexOf(callback) + callback.length()
                    , 0);

        }
        return builder;
    }

    /**
     * Unlike createToggleSpan, a click leaves the TextView unchanged and hands textToAppend to
     * gvi, and only when showSeeLess is set and gvi is not null. Blank text or a blank callback
     * returns the text unchanged with no span.
     */
    private static SpannableStringBuilder createSeeMoreSpan(Spanned spannedText, String callback, boolean showSeeLess, String textToAppend, GameV3Interface gvi) {
        String getValidText = spannedText.toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(spannedText);
        if (StringUtils.isNullOrEmpty(getValidText) || StringUtils.isNullOrEmpty(callback)) {
            return builder;
        }

        if (getValidText.contains(callback)) {
            builder.setSpan(new LookUpMoreSpannable(false) {
                                @Override
                                public void onClick(View widget) {
                                    if (showSeeLess && gvi != null) {
                                        gvi.seeMoreButtonClickCallback(textToAppend);
                                    }
                                }
                            }, getValidText.indexOf(callback), getValidText.indexOf(callback) + callback.length()
                    , 0);

        }
        return builder;
    }


    /**
     * Stores the uncut text in the view's tag the first time. It then waits for one layout pass,
     * after which the listener removes itself, to shorten the text and attach a "... More" span.
     * maxLinesCount 0 keeps the first line. A positive count keeps that many lines when the text
     * overflows. Every other case appends the label to the full laid-out text.
     */
    static void addTruncationListener(final TextView textView, final int maxLinesCount, GameV3Interface gvi) {

        if (textView.getTag() == null) {
            textView.setTag(textView.getText());
        }

        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vt = textView.getViewTreeObserver();

                if (vt != null) {
                    vt.removeGlobalOnLayoutListener(this);
                }

                // Read before any cutting, so the span's callback receives the full text rather
                // than the preview.
                String textToAppend = textView.getText().toString();
                CharSequence text;

                if (maxLinesCount == 0) {
                    // Trims the end of the first line to make room for the label. With the line
                    // ending at 40 and the 8-character label, 33 characters are kept, then " ...
                    // More" is added. Math.max keeps a short line from producing a negative end.
                    int lineEndIndex = textView.getLayout().getLineEnd(0);

                    String previewText = (textView.getText().subSequence(0, Math.max(0, lineEndIndex - "... More".length() + 1))).toString() + " " + "... More";

                    textView.setText(previewText);
                    // LinkMovementMethod lets clicks reach the clickable span set just after.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    textView.setText(createSeeMoreSpan(Html.fromHtml(textView.getText().toString()), "... More", true, textToAppend, gvi), TextView.BufferType.SPANNABLE);
                } else if (maxLinesCount > 0 && textView.getLineCount() > maxLinesCount) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLinesCount - 1);

                    // Keeps 12 fewer characters than the end of the last allowed line (label
                    // length 8 plus 4). For example, a line end of 100 keeps 88 characters before
                    // " ... More".
                    String previewText = (textView.getText().subSequence(0, lineEndIndex - "... More".length() - 4)).toString() + " " + "... More";

                    textView.setText(previewText);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(createSeeMoreSpan(Html.fromHtml(textView.getText().toString()), "... More", true, textToAppend, gvi), TextView.BufferType.SPANNABLE);
                } else {
                    int lineEndIndex = textView.getLayout().getLineEnd(textView.getLayout().getLineCount() - 1);
                    text = textView.getText().subSequence(0, lineEndIndex) + " " + "... More";
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(createSeeMoreSpan(Html.fromHtml(textView.getText().toString()), "... More", true, textToAppend, gvi), TextView.BufferType.SPANNABLE);

                }
            }
        });

    }


    /**
     * Scales by densityDpi over the 160 dpi baseline, so 10 dp on a 480 dpi screen gives 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel, with the density given in dpi: 30 px at 480 gives 10 dp.
     * Because this is float division, a density of 0 gives infinity or NaN instead of throwing.
     */
    public static float convertPixelsToDp(float px, int density) {
        float dp = px / (density / 160f);
        return dp;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * ColorStateList takes the first state set that matches, so focused wins over pressed when
     * both apply. The empty set comes last and acts as the default.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int focused) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{}                              // default
        };

        int[] colors = new int[]{
                focused,
                pressed,
                normal
        };

        return new ColorStateList(states, colors);
    }

    /**
     * StateListDrawable also matches in insertion order, so here pressed beats focused, the
     * reverse of createColorStateList. The empty state must stay last, or it would shadow the
     * others.
     */
    public static StateListDrawable createDrawableSelector(Drawable defaultDrawable, Drawable pressedDrawable, Drawable focusedDrawable) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        states.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        states.addState(new int[]{}, defaultDrawable);
        return states;
    }

    /**
     * Each call bumps the generation, which cancels any re-enable already scheduled by
     * enableUserInput.
     */
    public static void disableUserinput() {
        inputDisableGeneration++;
        userInputEnabled = false;
    }

    public static void enableUserInput() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        Handler handlerInput = new Handler();
        final int generation = inputDisableGeneration;
        // Input comes back 800 ms later, unless disableUserinput is called inside that window.
        handlerInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == inputDisableGeneration) {
                    userInputEnabled = true;
                }
            }
        }, 800);
    }

    public static int getAlphaTxtColor(int txtColor) {
        // Alpha 128 of 255 gives about 50% opacity and keeps the RGB channels unchanged.
        return ColorUtils.setAlphaComponent(txtColor, 128);
    }

    /**
     * Draws a rounded mask of width by height, with a radius in dp scaled by display density (8 at
     * density 2 gives 16 px). Over each corner flagged true it fills a quarter-size rectangle, so
     * that corner stays square. SRC_IN then keeps the source's pixels only where the mask is. The
     * source is drawn at its own size from the top-left, so it is clipped, not scaled. A null
     * source returns the bare mask.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap originalBitmap, int width, int height, int pixels, boolean isLeftBottomCorner, Boolean isRightBottomCorner, Boolean isLeftTopCorner, Boolean isRightTopCorner) {
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float densityMultiplier = context.getResources().getDisplayMetrics().density;

        // Any opaque color works here, because SRC_IN uses only the alpha of what is already
        // drawn.
        final int color = 0xff424242;
        final Paint canvasPaint = new Paint();
        final Rect canvasRect = new Rect(0, 0, width, height);
        final RectF canvasRectF = new RectF(canvasRect);
        final float roundPx = pixels * densityMultiplier;

        canvasPaint.setAntiAlias(true);
        // Starts fully transparent, so pixels outside the mask stay see-through after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);

        canvasPaint.setColor(color);
        canvas.drawRoundRect(canvasRectF, roundPx, roundPx, canvasPaint);

        if (isLeftBottomCorner) {
            canvas.drawRect(0, height / 2, width / 2, height, canvasPaint);
        }

        if (isRightBottomCorner) {
            canvas.drawRect(width / 2, height / 2, width, height, canvasPaint);
        }

        if (isLeftTopCorner) {
            canvas.drawRect(0, 0, width / 2, height / 2, canvasPaint);
        }

        if (isRightTopCorner) {
            canvas.drawRect(width / 2, 0, width, height / 2, canvasPaint);
        }

        canvasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (originalBitmap != null) {
            canvas.drawBitmap(originalBitmap, 0, 0, canvasPaint);
        }
        return output;
    }

    /**
     * Same masking as the other overload, but the size comes from the source, the radius is in raw
     * pixels, and all four corners are rounded. The source is dereferenced at once, so it must not
     * be null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap originalBitmap, int pixels) {

        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint canvasPaint = new Paint();
        final Rect canvasRect = new Rect(0, 0, width, height);
        final RectF canvasRectF = new RectF(canvasRect);
        final float roundPx = (float) pixels;

        canvasPaint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvasPaint.setColor(color);
        canvas.drawRoundRect(canvasRectF, roundPx, roundPx, canvasPaint);

        canvasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(originalBitmap, canvasRect, canvasRect, canvasPaint);
        return output;

    }

    /**
     * The active drawable shows when the view is pressed while enabled, or when it is selected. A
     * pressed view that is disabled and not selected falls through to the default.
     */
    public static StateListDrawable getSelector(Drawable defaultDrawable, Drawable activeDrawable) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, activeDrawable);
        states.addState(new int[]{android.R.attr.state_selected}, activeDrawable);
        states.addState(new int[]{}, defaultDrawable);
        return states;

    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Unlike addTruncationListener, this only registers TruncationListener and does not store the
     * text in the view's tag.
     */
    public static void isTruncatedOrNot(TextView textView, GameV3Interface gvi) {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new TruncationListener(textView, gvi));
    }

    public static boolean isUserInputDisabled() {
        return !userInputEnabled;
    }

    /**
     * After the next layout, cuts the text so callback fits at the end of a chosen line, then
     * turns the label into a toggle through createToggleSpan. Nothing changes when maxLinesCount
     * is not positive or the text has fewer lines than it.
     */
    public static void makeHintTextViewResizable(final TextView textView, final int maxLinesCount, final String callback, final String textToAppend, final boolean see) {
        ViewTreeObserver vto = textView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver vt = textView.getViewTreeObserver();
                vt.removeGlobalOnLayoutListener(this);

                int maxLines = callback.contentEquals("... More") ? 1 : textView.getLineCount();

                if (maxLinesCount > 0 && textView.getLineCount() >= maxLinesCount) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);

                    // see picks the trim. With see set, label length plus 1 characters are cut
                    // from the line end; otherwise label length minus 3. At a line end of 50, "...
                    // More" (8 chars) keeps 41 characters and "Close" (5 chars) keeps 48.
                    String previewText = (see) ? (textView.getText().subSequence(0, lineEndIndex - callback.length() - 1)).toString() + " " + callback : (textView.getText().subSequence(0, lineEndIndex - callback.length() + 3)).toString() + " " + callback;

                    textView.setText(previewText);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(createToggleSpan(Html.fromHtml(textView.getText().toString()), textView, maxLines, callback, textToAppend, see), TextView.BufferType.SPANNABLE);
                }
            }
        });

    }

    /**
     * Grabs the frame closest to 1 microsecond into the video, passing an empty header map. Any
     * exception leaves bitmap null, so the result is null instead of an exception. The finally
     * block releases the retriever whenever one was created.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath)
            throws IOException {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            if (mediaMetadataRetriever == null)
                return bitmap;
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }


    /**
     * Shows drawable while loading and on error, center-crops, and cross-fades over 250 ms. The
     * view is made visible at once, because into only starts an asynchronous request.
     */
    public static void setGlideImage(Activity activity, ImageView imageView, Uri url, @DrawableRes int drawable) {
        Glide.with(activity)
                .load(url)
                .placeholder(drawable)
                .error(drawable)
                .centerCrop()
                .transition(withCrossFade(250))
                .into(imageView);

        imageView.setVisibility(View.VISIBLE);

    }

    /**
     * Sets only a placeholder, and unlike setGlideImage it does not change the view's visibility.
     */
    public static void setGlideImageForFragment(Activity activity, ImageView imageView, Uri url, @DrawableRes int drawable) {
        Glide.with(activity)
                .load(url)
                .placeholder(drawable)
                .into(imageView);
    }

    /**
     * Like setGlideImage, but centerInside fits the whole image without cropping.
     */
    public static void setGlideImageFreeTrial(Activity activity, ImageView imageView, Uri url, @DrawableRes int drawable) {
        Glide.with(activity)
                .load(url)
                .error(drawable)
                .placeholder(drawable)
                .centerInside()
                .transition(withCrossFade(250))
                .into(imageView);

        imageView.setVisibility(View.VISIBLE);

    }

    /**
     * override also fixes the decoded size to width by height pixels.
     */
    public static void setGlideImageWithOverride(Activity activity, ImageView imageView, Uri url, @DrawableRes int drawable, int width, int height) {
        Glide.with(activity)
                .load(url)
                .placeholder(drawable)
                .error(drawable)
                .centerInside()
                .transition(withCrossFade(250))
                .apply(new RequestOptions().override(width, height))
                .into(imageView);

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Circle-crops the image. The signature is the current time, so each call gets a new cache key
     * and the image is fetched again instead of read from Glide's cache.
     */
    public static void setGlideRoundImage(Activity activity, ImageView imageView, Uri url, @DrawableRes int drawable) {
        Glide.with(activity)
                .load(url)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(drawable)
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .error(drawable)
                .transition(withCrossFade(250))
                .into(imageView);

        imageView.setVisibility(View.VISIBLE);

    }

    /**
     * Changes only views whose layout params carry margins and leaves others alone. The values are
     * applied as given, in pixels.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Fades v in or out over 150 ms and returns early when it is already in the target state. A
     * null view is ignored.
     */
    public static void toggleVisibilityByAnimation(final View v, final boolean show) {
        if (v == null) {
            return;
        }

        if (show && v.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!show && (v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE)) {
            return;
        }

        // Made visible first, so a fade-out is seen before the view disappears.
        v.setVisibility(View.VISIBLE);
        YoYo.with((show ? Techniques.FadeIn : Techniques.FadeOut))
                .duration(150)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // A fade-out ends in GONE rather than INVISIBLE, so the view stops taking
                        // layout space.
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .playOn(v);
    }
}
