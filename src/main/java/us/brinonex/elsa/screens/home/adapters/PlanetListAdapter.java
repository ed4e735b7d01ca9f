/*
 * Binds PlanetModel items to list rows, reusing each inflated row through a PlanetViewHolder
 * stored as its tag. getView fills progress, labels, score or medal, avatar markers and an
 * optional animated hand pointer on every bind. Layout choices are fixed at construction from
 * HomeScreenVisualChange and Medal flags, and icons load through Glide with placeholders. Tapping
 * a row collects the planet's module ids, records analytics, marks the pointer as shown when
 * applicable, and starts LevelsScreenActivity. The animationPending flag is shared by all rows, so
 * only the first pointer waits before appearing.
 */
package us.brinonex.elsa.screens.home.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.firebase.model.HomeScreenVisualChange;
import us.brinonex.elsa.firebase.model.Medal;
import us.brinonex.elsa.firebase.model.MedalScore;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.HandPointerTracker;
import us.brinonex.elsa.screens.home.model.PlanetModel;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class PlanetListAdapter extends ArrayAdapter<PlanetModel> {
    /**
     * Same list reference handed to the ArrayAdapter superclass, so getItem and planets.size()
     * read the same data; row numbering counts from its size.
     */
    private final List<PlanetModel> planets;
    private final Activity activity;
    private final AnalyticsTracker analyticsTracker;
    private final HandPointerTracker handPointerTracker;
    private final View parentView;
    /**
     * True until the first hand pointer is animated in this adapter; that pointer appears after a
     * 1600 ms delay, and later ones appear at once.
     */
    private boolean animationPending = true;
    /**
     * Fixed by the caller; together with isAstronautGuyEnabled it gates the hand pointer, and it
     * also shows the you-are-here label when astronautCount is zero.
     */
    private final boolean showHandPointer;
    private Preference preference;
    /**
     * astronaut picks the alternate you-are-here layout and shows the happy face instead of the
     * astronaut image; reverse numbers rows from the top and hides divider arrows; newDesign swaps
     * score bubbles for medal images.
     */
    private boolean astronaut;
    private boolean reverse;
    private boolean newDesign;
    private Medal medal;
    /**
     * When positive, the you-are-here label shows on an enabled planet even with the hand pointer
     * off.
     */
    private int astronautCount;

    /**
     * A null change or medal leaves all three layout flags false. A missing preference leaves
     * handPointerTracker null, which makes every row hide its hand pointer.
     */
    public PlanetListAdapter(Context context, int resource, List<PlanetModel> planetList, Activity activity,
                             AnalyticsTracker analyticsTracker, View parentView, boolean showPointer, HomeScreenVisualChange change, Medal medal, int astronautCount) {
        super(context, resource, planetList);
        this.planets = planetList;
        this.activity = activity;
        this.analyticsTracker = analyticsTracker;
        this.parentView = parentView;
        this.medal = medal;
        this.showHandPointer = showPointer;
        this.preference = GlobalContext.get(GlobalContext.PREFS);
        this.handPointerTracker = (preference != null) ? preference.getHandPointerTracker() : null;

        this.astronaut = change != null && change.getAstronaut();
        this.reverse = change != null && change.getReverse();
        this.newDesign = medal != null && medal.getNewDesign();
        this.astronautCount = astronautCount;
    }

    /**
     * View references are looked up once at inflation and kept as the row's tag, so recycled rows
     * skip findViewById.
     */
    private final class PlanetViewHolder {
        RelativeLayout layout;
        ImageView planetIcon;
        TextView skillText;
        TextView soundText;
        TextView difficultyText;
        TextView scoreText;
        RelativeLayout scoreLayout;
        ImageView leafCrown;
        ImageView astronautGuy;
        LinearLayout youAreHereLayout;
        ImageView handPointer;
        ImageView dividerArrow;
        ProgressBar progressBar;
        TextView lessonsCountText;
        ImageView happyFaceView;
        LinearLayout medalLayout;
        ImageView medalImage;
    }

    /**
     * Built-in fallback medal: below 70 is bronze, 70 to 79 is silver, 80 and up is gold; for
     * example, 75 gives silver. It serves as both the placeholder and the error image for medal
     * loads.
     */
    private int getMedalIcon(int scorePercentage) {
        if (scorePercentage < 70) {
            return R.drawable.medal_bronze;
        } else if (scorePercentage < 80) {
            return R.drawable.medal_silver;
        } else {
            return R.drawable.medal_gold;
        }
    }

    /**
     * Returns the image of the first MedalScore, in list order, whose max score is greater than
     * the percentage. With thresholds 70 then 90 and a score of 85, the first entry fails and the
     * second matches. No match, an empty list or a null medal yields an empty string.
     */
    private String getMedalImage(Medal medal, int scorePercentage) {
        if (medal != null && !ListUtils.isNullOrEmpty(medal.getMedals())) {
            for (MedalScore medalScore : medal.getMedals()) {
                try {
                    // A max score that does not parse as an integer only skips that entry; the
                    // loop goes on to the next one.
                    if (scorePercentage < Integer.parseInt(medalScore.getMaxScore())) {
                        return medalScore.getImage();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

        return "";
    }

    /**
     * A null or empty link becomes an empty string, so Uri.parse always receives a non-null
     * argument. The planet placeholder covers both loading and failure, and a loaded image
     * cross-fades in over 250 ms.
     */
    private void loadPlanetIcon(ImageView imageView, String planetIconLink) {
        String url = StringUtils.isNullOrEmpty(planetIconLink) ? "" : planetIconLink;
        Uri uri = Uri.parse(url);
        RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(uri)
                .placeholder(R.drawable.planet_placeholder)
                .error(R.drawable.planet_placeholder);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(250))
                .into(imageView);
    }

    /**
     * Follows the same loading pattern as the planet icon, but uses the score's bronze, silver or
     * gold drawable as both placeholder and error image.
     */
    private void loadMedalImage(ImageView imageView, Medal medal, int score) {
        Uri medalImage = Uri.parse(getMedalImage(medal, score));
        RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(medalImage)
                .placeholder(getMedalIcon(score))
                .error(getMedalIcon(score));
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(250))
                .into(imageView);
    }

    /**
     * Slides the pointer left by 17% of its parent's width and back, taking one second each way
     * and repeating forever. Only the first call in this adapter defers visibility by 1600 ms
     * through parentView; later calls make the pointer visible at once.
     */
    private void startHandPointerAnimation(final PlanetViewHolder h) {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.17f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        h.handPointer.startAnimation(translateAnimation);

        if (animationPending) {
            animationPending = false;
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    h.handPointer.setVisibility(View.VISIBLE);
                }
            }, 1600);
        } else {
            h.handPointer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the list field itself, so callers see the adapter's live data.
     */
    public List<PlanetModel> getPlanetList() {
        return planets;
    }

    /**
     * Every visibility and text is set on each bind, because a recycled row keeps whatever state
     * it had for its previous planet.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PlanetViewHolder h;

        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.home_practice_screen_list_item, parent, false);
            h = new PlanetViewHolder();

            h.layout = view.findViewById(R.id.practice_screen_item_layout);
            h.planetIcon = view.findViewById(R.id.planet);
            h.skillText = view.findViewById(R.id.skill);
            h.soundText = view.findViewById(R.id.sound);
            h.difficultyText = view.findViewById(R.id.difficulty_level);
            // The score TextView and you-are-here layout ids are chosen by flags fixed at
            // construction, so cached holders stay valid for the adapter's whole life.
            h.scoreText = view.findViewById(newDesign ? R.id.planet_new_score : R.id.planet_score);
            h.scoreLayout = view.findViewById(R.id.score_layout);
            h.leafCrown = view.findViewById(R.id.leaf_crown);
            h.astronautGuy = view.findViewById(R.id.astronaut_guy);
            h.youAreHereLayout = view.findViewById(astronaut ? R.id.you_are_here_new_layout : R.id.you_are_here_layout);
            h.handPointer = view.findViewById(R.id.hand_pointer);
            ImageView planetBg = view.findViewById(R.id.layout_guideline_planet_bg);
            h.dividerArrow = view.findViewById(R.id.divider_arrow);
            h.progressBar = view.findViewById(R.id.horizontalProgressbar);
            h.lessonsCountText = view.findViewById(R.id.lessons_count);
            h.happyFaceView = view.findViewById(R.id.happy_face_view);
            h.medalImage = view.findViewById(R.id.medal_image);
            h.medalLayout = view.findViewById(R.id.medal_layout);

            view.setTag(h);
        } else {
            h = (PlanetViewHolder) view.getTag();
        }

        // With reverse on, every divider arrow is hidden. Otherwise the top row (position 0) keeps
        // the arrow's space but hides it, and every other row shows it.
        h.dividerArrow.setVisibility(reverse ? View.GONE : (position != 0 ? View.VISIBLE : View.INVISIBLE));

        final PlanetModel planet = getItem(position);
        // Max is set before progress, so the progress value is clamped against this planet's total
        // rather than the previous row's.
        h.progressBar.setMax(planet.getTotalLessonCount());
        h.progressBar.setProgress(planet.getFinishedLessonCount());
        // The crown shows only for conquered planets, and only in the old design.
        h.leafCrown.setVisibility(newDesign ? View.GONE : (planet.isConquered() ? View.VISIBLE : View.INVISIBLE));
        // Example: for an enabled planet with the pointer off, astronautCount 0 hides the label,
        // while astronautCount 2 shows it.
        boolean shouldShowPlanetYouAreHereLabel = (planet.isAstronautGuyEnabled() && (showHandPointer || (astronautCount > 0)));
        h.youAreHereLayout.setVisibility(shouldShowPlanetYouAreHereLabel ? View.VISIBLE : View.INVISIBLE);
        // The label is a fixed prefix, then the skill number, then a dash. Without reverse the
        // bottom row is 1, so five planets give position 0 the number 5. With reverse, position 0
        // is 1.
        h.skillText.setText(TextUtils.concat("\u0645\u0647\u0627\u0631\u062a " + (reverse ? (position + 1) : (planets.size() - position)) + " - "));
        h.soundText.setText(planet.getName());
        h.lessonsCountText.setText(TextUtils.concat(planet.getFinishedLessonCount() + " / " + planet.getTotalLessonCount()));
        h.difficultyText.setText(planet.getDifficultyInfo());
        // Difficulty shows only for unconquered planets that already have a nonzero score.
        h.difficultyText.setVisibility((!planet.isConquered() && planet.getScorePercentage() != 0) ? View.VISIBLE : View.GONE);
        // With astronaut on, the happy face replaces the astronaut image as the marker on enabled
        // planets; without it, the happy face always stays invisible.
        h.astronautGuy.setVisibility(astronaut ? View.GONE : (planet.isAstronautGuyEnabled() ? View.VISIBLE : View.INVISIBLE));
        h.happyFaceView.setVisibility(astronaut ? (planet.isAstronautGuyEnabled() ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);

        loadPlanetIcon(h.planetIcon, planet.getIconLink());
        // A zero or negative score hides both the score and the medal. With newDesign, the medal
        // image replaces the score bubble. Otherwise scores of 80 and up get no background
        // (resource 0 clears it), while 65, for example, keeps the yellow one.
        if (planet.getScorePercentage() > 0) {
            if (newDesign) {
                h.medalLayout.setVisibility(View.VISIBLE);
                h.scoreLayout.setVisibility(View.GONE);
                loadMedalImage(h.medalImage, medal, planet.getScorePercentage());
            } else {
                h.medalLayout.setVisibility(View.GONE);
                h.scoreLayout.setVisibility(View.VISIBLE);
                h.scoreLayout.setBackgroundResource(planet.getScorePercentage() >= 80 ? 0 : R.drawable.yellow_score_bg);
            }
            h.scoreText.setText(TextUtils.concat(planet.getScorePercentage() + "%"));
        } else {
            h.scoreLayout.setVisibility(View.GONE);
            h.medalLayout.setVisibility(View.GONE);
        }

        // The pointer animates only on enabled planets, when showHandPointer is on and the tracker
        // says the practice-screen pointer hasn't been shown yet. In every other case any running
        // animation is cleared, so a recycled row doesn't carry it over.
        if (planet.isAstronautGuyEnabled() && showHandPointer) {
            if (handPointerTracker != null && !handPointerTracker.isPointerPracticeScreenShown()) {
                startHandPointerAnimation(h);
            } else {
                h.handPointer.clearAnimation();
                h.handPointer.setVisibility(View.GONE);
            }
        } else {
            h.handPointer.clearAnimation();
            h.handPointer.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind so that it captures the current planet, not the
        // one the recycled row showed before.
        h.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The content holder is only checked for presence. Without it, or when the planet
                // has no modules, a toast is shown and nothing starts.
                ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
                if (contentHolder != null) {
                    List<us.brinonex.elsa.api.content.server.model.Module> modules = planet.getModuleList();
                    if (modules == null || modules.isEmpty()) {
                        AlertUtils.showToast(activity.getString(R.string.failed_to_start_module));
                    } else {
                        if (analyticsTracker != null) {
                            analyticsTracker.recordPracticeScreenPlanetSelectEvent(planet.getName());
                        }
                        Intent i = new Intent(activity, LevelsScreenActivity.class);
                        ArrayList<String> moduleIds = new ArrayList<>();

                        // Collect the ids of all modules of the selected planet.
                        for (us.brinonex.elsa.api.content.server.model.Module module : modules) {
                            moduleIds.add(module.getModuleId());
                        }

                        // Marking the pointer as shown and saving it before leaving stops rows
                        // from animating it again, since animation requires
                        // isPointerPracticeScreenShown to be false on this same tracker object.
                        if (showHandPointer && handPointerTracker != null) {
                            // Update "Is pointer shown at practice screen"
                            handPointerTracker.setPointerPracticeScreenShown(true);
                            if (preference != null) {
                                preference.updateHandPointerTracker(handPointerTracker);
                            }
                        }

                        // The extras tell LevelsScreenActivity the launch came from a planet and
                        // carry the module ids in the planet's list order.
                        i.putExtra("is.from.planet.screen", true);
                        i.putExtra("is.from.planet", true);
                        i.putStringArrayListExtra("modules.array.key", moduleIds);
                        activity.startActivity(i);
                    }
                } else {
                    AlertUtils.showToast(activity.getString(R.string.failed_to_start_module));
                }
            }
        });

        return view;
    }
}
