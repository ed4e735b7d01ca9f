/*
 * Supplies rows for a language picker, each showing a flag image and the language name. getView
 * inflates the row layout only when no row is recycled, and caches the flag and name views in a
 * holder stored as the row's tag. When newFlagStyle is set, it also picks a background from the
 * row's position and uses each language's new drawable. Otherwise it uses the old drawable and
 * leaves the background alone.
 */
package us.brinonex.elsa.screens.onboarding.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.user.Language;

class LanguageFlagAdapter extends ArrayAdapter<Language> {

    private static class LanguageRowHolder {
        ImageView flagView;
        TextView languageView;
        LinearLayout itemParent;
    }

    /**
     * Row layout inflated by getView; it must contain iv_flag and tv_language, and also
     * ll_item_parent when newFlagStyle is true.
     */
    private final int layoutResId;
    private Context context;
    private boolean newFlagStyle;
    List<Language> languages;

    public LanguageFlagAdapter(@NonNull Context context, @LayoutRes int layoutRes,
                               @NonNull List<Language> data, boolean newFlagStyle) {
        super(context, layoutRes, data);
        layoutResId = layoutRes;
        this.newFlagStyle = newFlagStyle;
        this.context = context;
        this.languages = data;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;
        LanguageRowHolder holder = null;

        Language language = getItem(position);

        // A null convertView means there is no row to recycle, so one is inflated, its views are
        // looked up once, and the holder goes into the tag so reused rows skip the lookups.
        if (listItem == null) {
            holder = new LanguageRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            listItem = inflater.inflate(layoutResId, parent, false);
            holder.flagView = (ImageView) listItem.findViewById(R.id.iv_flag);
            holder.languageView = (TextView) listItem.findViewById(R.id.tv_language);

            listItem.setTag(holder);
        } else {
            holder = (LanguageRowHolder) listItem.getTag();
        }

        // A null item leaves the row's views exactly as they were bound before.
        if (language != null) {
            if (newFlagStyle) {
                holder.itemParent = (LinearLayout) listItem.findViewById(R.id.ll_item_parent);
                // Background by position: with four languages, row 0 gets
                // ftuev4_listitem_selector, row 3 gets ftue_bottom_selector, and rows 1 and 2 get
                // ftuev4_list_item_selector_all. With a single language, row 0 takes the first
                // branch.
                if (position == 0) {
                    holder.itemParent.setBackground(context.getResources().getDrawable(R.drawable.ftuev4_listitem_selector));
                } else if (position == languages.size() - 1) {
                    holder.itemParent.setBackground(context.getResources().getDrawable(R.drawable.ftue_bottom_selector));
                } else {
                    holder.itemParent.setBackground(context.getResources().getDrawable(R.drawable.ftuev4_list_item_selector_all));
                }

                holder.flagView.setImageResource(language.getNewDrawableId());
            } else {
                holder.flagView.setImageResource(language.getOldDrawableId());
            }
            holder.languageView.setText(language.getLanguage());
        }

        return listItem;
    }
}
