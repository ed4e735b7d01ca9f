/*
 * Fills a list with one row per scored phoneme: its transcription, a coloured verdict, an optional
 * hint, a button for the reference sound and, when the phoneme is not scored NORMAL and has
 * feedback text, a button for downloaded feedback audio. onBindViewHolder drives each row. When no
 * local file is stored for the row's audio link, it calls downloadFeedbackAudio, whose callback
 * records the file path in the shared downloadedAudioPaths map and wires the button through
 * bindFeedbackAudioButton. Holders are recycled, so each callback checks isBoundTo first, and a
 * late download only changes a row that still shows the same model.
 */
package us.brinonex.elsa.screens.dialogs.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.curriculum.model.PhonemeFeedbackModel;
import us.brinonex.elsa.screens.game.helper.AutoHintDLHelper;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.sound.CachedSounds;
import us.brinonex.elsa.utils.StringUtils;

public class PhonemeFeedbackAdapter extends RecyclerView.Adapter<PhonemeFeedbackAdapter.PhonemeViewHolder> {

    private final List<PhonemeFeedbackModel> models;
    private final ScreenBase screen;
    private final PlaySoundListener playSoundListener;
    /**
     * Maps a feedback audio link to the local file written for it. Finished downloads fill it and
     * every bind reads it, so a row scrolled back into view reuses the file instead of downloading
     * again; the caller supplies it and it may already hold entries.
     */
    private final Map<String, String> downloadedAudioPaths;
    /**
     * Chooses both the row layout that is inflated and the colour set used for scores.
     */
    private final boolean useV3Layout;
    private int downloadCount = 0;

    public interface PlaySoundListener {
        void playCorrect(Integer soundId);

        void playFeedbackAudio(File audioFile);
    }

    public class PhonemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * True while this holder has a download running. It stops a rebind of the same row from
         * starting a second one, and it is cleared on success, on failure or on binding another row.
         */
        private boolean downloading = false;
        private final TextView transText;
        private final TextView feedbackText;
        private final TextView feedbackHintText;
        private final ImageView correctSoundButton;
        private final ImageView feedbackSoundButton;
        /**
         * Set to the adapter position on each bind; onClick and isBoundTo read it to find the
         * model this holder shows, and it is 0 before the first bind.
         */
        public int index;

        PhonemeViewHolder(final View v) {
            super(v);
            transText = v.findViewById(R.id.tv_trans);
            feedbackText = v.findViewById(R.id.tv_feedback);
            feedbackHintText = v.findViewById(R.id.feedback_hint);
            correctSoundButton = v.findViewById(R.id.play_correct_sound);
            correctSoundButton.setOnClickListener(this);
            feedbackSoundButton = v.findViewById(R.id.play_feedback_sound);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.play_correct_sound) {
                String sound = models.get(index).getTransAlphabet();
                // The sound ID is looked up by the phoneme's alphabet symbol; onBindViewHolder
                // disables this button when the symbol has no entry in the same map.
                playSoundListener.playCorrect(CachedSounds.getArpabetSoundMapList().get(sound));
            }
        }
    }

    public PhonemeFeedbackAdapter(List<PhonemeFeedbackModel> data, ScreenBase screen,
                                  PlaySoundListener playSoundListener,
                                  Map<String, String> downloadedAudioPaths,
                                  boolean useV3Layout) {
        this.models = data;
        this.screen = screen;
        this.playSoundListener = playSoundListener;
        this.downloadedAudioPaths = downloadedAudioPaths;
        this.useV3Layout = useV3Layout;
    }

    /**
     * Returns color by phoneme score type.
     */
    private int getScoreColor(PhonemeScoreType phonemeScoreType) {
        // Score types other than NORMAL and WARNING, including null, keep this incorrect colour.
        int color = useV3Layout ? R.color.sound_game_v3_incorrect_color : R.color.red;

        if (phonemeScoreType == PhonemeScoreType.NORMAL) {
            color = useV3Layout ? R.color.sound_game_v3_correct_color : R.color.darker_green;
        } else if (phonemeScoreType == PhonemeScoreType.WARNING) {
            color = useV3Layout ? R.color.sound_game_v3_almost_correct_color : R.color.color_speak_almost;
        }

        return color;
    }

    private boolean isBoundTo(PhonemeViewHolder holder, PhonemeFeedbackModel model) {
        // Compares with == rather than equals, so only the very same model object counts; the
        // range check covers a stale index after the list shrank.
        return holder.index >= 0 && holder.index < models.size() && models.get(holder.index) == model;
    }

    private void bindFeedbackAudioButton(final String filePath, ImageView feedbackSoundButton) {
        feedbackSoundButton.setVisibility(View.VISIBLE);
        feedbackSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fileToPlay = new File(filePath);
                playSoundListener.playFeedbackAudio(fileToPlay);
            }
        });
    }

    /**
     * Downloads the phoneme feedback audio and binds its play button once done.
     */
    private void downloadFeedbackAudio(final PhonemeFeedbackModel model, final ImageView feedbackSoundButton, final PhonemeViewHolder holder) {
        if (screen.isActivityClosed()) {
            return;
        }

        if (model == null || holder.downloading) {
            return;
        }

        String downloadableLink = model.getFeedbackAudioLink();
        // The current time in milliseconds plus a running count is the file name, so each download
        // writes a new file rather than overwriting an earlier one.
        final String fileName = System.currentTimeMillis() + "_" + (downloadCount++) + ".mp3";
        final String directoryPath = AppDirectoryPath.USER_SEARCH_DIRECTORY;

        SuccessFailureCallback cb = new SuccessFailureCallback() {
            @Override
            public void onFailure() {
                // The flag is cleared only while the holder still shows this model; if it was
                // rebound, onBindViewHolder already reset it for the new row.
                if (isBoundTo(holder, model)) {
                    holder.downloading = false;
                }
            }

            @Override
            public void onSuccess() {
                if (isBoundTo(holder, model)) {
                    holder.downloading = false;
                }

                if (screen.isActivityClosed()) {
                    return;
                }

                final String filePath = directoryPath + "/" + fileName;
                // Stored even when the row has since been recycled, so the next bind of this model
                // finds the file and does not download it again.
                downloadedAudioPaths.put(model.getFeedbackAudioLink(), filePath);

                // The button is wired only while the holder still shows this model, otherwise
                // another row's button would play this audio.
                if (isBoundTo(holder, model)) {
                    bindFeedbackAudioButton(filePath, feedbackSoundButton);
                }
            }
        };

        AutoHintDLHelper audioHintDownloader = new AutoHintDLHelper(downloadableLink, fileName, directoryPath, cb);
        // Set before starting, so a rebind of the same row during the download sees it and returns
        // early.
        holder.downloading = true;
        audioHintDownloader.startDownloading();
    }

    private boolean isArpabetSoundAvailable(String model) {
        return CachedSounds.getArpabetSoundMapList().containsKey(model);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NotNull final PhonemeViewHolder holder, int position) {
        PhonemeFeedbackModel model = models.get(holder.getAdapterPosition());
        if (!isBoundTo(holder, model)) {
            // Another row: a download still running for the earlier row does not block this one.
            holder.downloading = false;
        }
        // The index is updated only after isBoundTo above compared the old index with the new
        // model, because that comparison decides whether a download still running belongs to this
        // row.
        holder.index = holder.getAdapterPosition();

        // A transcription of two or more characters that starts with "#" loses the "#" and is
        // padded with spaces, e.g. "#ə" gives " ə "; every other value is wrapped in slashes, e.g.
        // "æ" gives "/æ/".
        if (!(StringUtils.isNullOrEmpty(model.getTrans()) || model.getTrans().length() <= 1 ||
                !StringUtils.equals(model.getTrans().substring(0, 1), "#"))) {
            if (StringUtils.equals(model.getTrans().substring(1), "‿")) {
                holder.transText.setText(TextUtils.concat(" ‿ "));
            } else {
                holder.transText.setText(TextUtils.concat(" " + model.getTrans().substring(1) + " "));
            }
        } else {
            holder.transText.setText(TextUtils.concat("/" + model.getTrans() + "/"));
        }

        if (isArpabetSoundAvailable(model.getTransAlphabet())) {
            holder.correctSoundButton.setEnabled(true);
        } else {
            holder.correctSoundButton.setEnabled(false);
        }
        holder.feedbackText.setTextColor(ContextCompat.getColor(screen, getScoreColor(model.getScoreType())));

        // An error type holding " - " shows the piece after the first separator, e.g. "ae - eh"
        // gives "/eh/"; a "-" without spaces around it leaves one piece, so the whole string is
        // shown. Without a "-" the verdict follows the score type, and anything besides NORMAL and
        // WARNING reads as incorrect.
        if (model.getErrorType() != null && model.getErrorType().contains("-")) {
            String[] text = model.getErrorType().split(" - ", -1);
            holder.feedbackText.setText(TextUtils.concat("/" + (text.length > 1 ? text[1] : text[0]) + "/"));
        } else {
            holder.feedbackText.setText(model.getScoreType() == PhonemeScoreType.NORMAL ? screen.getResources().getString(R.string.excellent_feedback) : (model.getScoreType() == PhonemeScoreType.WARNING ? screen.getResources().getString(R.string.almost_feedback) : screen.getResources().getString(R.string.incorrect_feedback)));
        }

        // Correct phonemes and those without feedback text hide both the hint and the audio button
        // and start no download.
        if (StringUtils.isNullOrEmpty(model.getFeedback()) || model.getScoreType() == PhonemeScoreType.NORMAL) {
            holder.feedbackHintText.setVisibility(View.GONE);
            holder.feedbackSoundButton.setVisibility(View.GONE);
            return;
        }

        holder.feedbackHintText.setVisibility(View.VISIBLE);
        holder.feedbackHintText.setText(model.getFeedback());
        // The button is hidden and its old listener cleared first, so a recycled holder never
        // plays the previous row's audio while this row's file is missing or still downloading.
        holder.feedbackSoundButton.setVisibility(View.GONE);
        holder.feedbackSoundButton.setOnClickListener(null);

        // Both branches download when no path is stored for the link; only a stored path binds the
        // button at once.
        if (!downloadedAudioPaths.isEmpty()) {
            if (downloadedAudioPaths.containsKey(model.getFeedbackAudioLink())) {
                bindFeedbackAudioButton(downloadedAudioPaths.get(model.getFeedbackAudioLink()), holder.feedbackSoundButton);
            } else {
                downloadFeedbackAudio(model, holder.feedbackSoundButton, holder);
            }
        } else {
            downloadFeedbackAudio(model, holder.feedbackSoundButton, holder);
        }
    }

    @Override
    @NotNull
    public PhonemeViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                useV3Layout ? R.layout.phoneme_feedback_item_v3 : R.layout.phoneme_feedback_item, parent, false);
        return new PhonemeViewHolder(v);
    }
}
