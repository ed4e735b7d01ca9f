/*
 * Fills the explore tab's topic list from the global ContentHolder and opens the levels screen for
 * a tapped topic. initViews must run before populateDataToListViews, since refreshTopics uses the
 * ListView it finds. Each refresh builds a fresh ExploreTopicAdapter over the topics from
 * TopicsScreenHelper while keeping the current scroll position. The adapter loads each row's image
 * with Glide, using TopicImageLoadListener for the foreground image, and routes clicks through
 * analytics and TopicsScreenHelper.
 */
package us.brinonex.elsa.screens.home;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.TopicsScreenHelper;
import us.brinonex.elsa.screens.home.model.ExploreTopicModel;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class ExploreScreen {
    private final ScreenBase screen;
    private final View rootView;
    private final AnalyticsTracker analytics;
    /**
     * Built once with the display language code read at construction, and keeps that code for this
     * instance's lifetime.
     */
    private TopicsScreenHelper topicsHelper;
    private ListView topicList;

    public ExploreScreen(ScreenBase screen, View rootView, AnalyticsTracker analytics) {
        this.screen = screen;
        this.rootView = rootView;
        this.analytics = analytics;
        String displayLang = LocaleHelper.getSelectedDisplayLanguageCode(screen);
        topicsHelper = new TopicsScreenHelper(screen, analytics, displayLang);
    }

    public void initViews() {
        topicList = (ListView) rootView.findViewById(R.id.topic_listview);
    }

    public void populateDataToListViews() {
        refreshTopics();
    }

    private void refreshTopics() {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        // Without content loaded nothing happens, and any existing adapter stays in place.
        if (contentHolder != null) {
            List<ExploreTopicModel> topics = topicsHelper.getTopics(contentHolder);

            // Capturing the first visible row and its top offset before swapping adapters lets the
            // list reopen where it was; with row 4 scrolled to top -30, setSelectionFromTop(4,
            // -30) restores it.
            int index = topicList.getFirstVisiblePosition();
            View v = topicList.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            ExploreTopicAdapter topicAdapter = new ExploreTopicAdapter(screen, analytics, topics);
            topicList.setAdapter(topicAdapter);
            topicList.setSelectionFromTop(index, top);
        }
    }

    public final class ExploreTopicAdapter extends BaseAdapter {
        private final Context context;
        private final List<ExploreTopicModel> topics;
        private final AnalyticsTracker analytics;

        ExploreTopicAdapter(Context context, AnalyticsTracker analytics, List<ExploreTopicModel> topics) {
            this.context = context;
            this.analytics = analytics;
            this.topics = topics;
        }

        class TopicViewHolder {
            TextView nameView;
            ProgressBar progressBar;
            ImageView imageView;

            private TopicViewHolder() {
            }
        }

        final void loadBackground(TopicViewHolder viewHolder, Uri uri) {
            Glide.with(context).load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade(150))
                    .into(viewHolder.imageView);
        }

        @Override
        public int getCount() {
            return topics.size();
        }

        /**
         * Returns the position rather than the model; anything needing the topic must use the list
         * passed in.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            TopicViewHolder topicViewHolder;
            // Rows are recycled: a new view is inflated and its holder stored as the tag only when
            // no old view is passed; otherwise the tag's holder is reused.
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.explore_topic_list_item, parent, false);
                topicViewHolder = new TopicViewHolder();
                topicViewHolder.nameView = (TextView) itemView.findViewById(R.id.topic_item_name);
                topicViewHolder.progressBar = (ProgressBar) itemView.findViewById(R.id.topic_progress);
                topicViewHolder.imageView = itemView.findViewById(R.id.sdvImage);
                itemView.setTag(topicViewHolder);
            } else {
                topicViewHolder = (TopicViewHolder) itemView.getTag();
            }

            final ExploreTopicModel model = topics.get(position);
            String bgImageLink = model.getBgImageLink();
            // A missing background link becomes an empty Uri, so the background load never parses
            // null.
            Uri uri = Uri.parse(StringUtils.isNullOrEmpty(bgImageLink) ? "" : bgImageLink);
            // With a foreground image link, that image loads and the listener receives the holder
            // and background Uri for failure handling; with none, the background image loads
            // directly.
            if (!model.getImageLink().isEmpty()) {
                Glide.with(context).load(model.getImageLink()).transition(DrawableTransitionOptions.withCrossFade(150))
                        .listener(new TopicImageLoadListener(ExploreTopicAdapter.this, topicViewHolder, uri)).into(topicViewHolder.imageView);
            } else {
                loadBackground(topicViewHolder, uri);
            }

            topicViewHolder.nameView.setText(model.getName());
            topicViewHolder.progressBar.setProgress(model.getProgress());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event reports the foreground link if present, else the
                    // background link.
                    String bgImageLink = !model.getImageLink().isEmpty() ? model.getImageLink() : model.getBgImageLink();
                    if (analytics != null) {
                        analytics.recordExploreScreenTopicSelectEvent(model.getName(), bgImageLink);
                    }
                    // Clears any EXPLORE_SOURCE bound earlier before navigating with this topic's
                    // module ids.
                    GlobalContext.bind(GlobalContext.EXPLORE_SOURCE, null);
                    topicsHelper.gotoLevelsScreen(model.getModuleIds(), false, null);
                }
            });
            return itemView;
        }
    }
}
