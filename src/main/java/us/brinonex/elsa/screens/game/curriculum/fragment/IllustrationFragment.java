/*
 * Keeps a picture source in the arguments and loads it with Glide when the view is created. The
 * local file is used when it exists, else the link. The caption view is shown only when a
 * description was stored. The first factory gives a captioned local image; the second gives a path
 * with a link fallback and no caption.
 */
package us.brinonex.elsa.screens.game.curriculum.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.File;

import us.brinonex.elsa.R;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Look-up page with the exercise's picture: the lesson's downloaded image, else its link, with an
 * optional caption.
 */
public class IllustrationFragment extends Fragment {

    private static final String ARG_PATH = "illustration.path";
    private static final String ARG_LINK = "illustration.link";
    private static final String ARG_DESCRIPTION = "illustration.description";

    /**
     * No link is stored here, so if the file at imagePath is missing, no image is loaded.
     */
    public static IllustrationFragment newInstance(String imagePath, String description) {
        IllustrationFragment fragment = new IllustrationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, imagePath);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The V3 look-up pages show the picture alone, so there is no caption.
     */
    public static IllustrationFragment newInstance(String imagePath, String imageLink, boolean isGameV3) {
        IllustrationFragment fragment = new IllustrationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, imagePath);
        // The link is loaded only when the file at imagePath does not exist.
        args.putString(ARG_LINK, imageLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_illustration, container, false);
        // Missing arguments act as an empty bundle, so every lookup below gives null and the page
        // shows no image and no caption.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        ImageView imageView = view.findViewById(R.id.iv_illustration);
        String path = args.getString(ARG_PATH);
        String link = args.getString(ARG_LINK);
        // The file is checked first, so a downloaded image wins over the link when both are set.
        // When neither is usable, the image view is left empty.
        if (!StringUtils.isNullOrEmpty(path) && new File(path).exists()) {
            Glide.with(this).load(new File(path)).into(imageView);
        } else if (!StringUtils.isNullOrEmpty(link)) {
            Glide.with(this).load(link).into(imageView);
        }

        TextView descriptionView = view.findViewById(R.id.tv_description);
        String description = args.getString(ARG_DESCRIPTION);
        descriptionView.setText(StringUtils.isNullOrEmpty(description) ? "" : description);
        // With no description, the caption is cleared and set to GONE, so it takes no space.
        descriptionView.setVisibility(StringUtils.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);
        return view;
    }
}
