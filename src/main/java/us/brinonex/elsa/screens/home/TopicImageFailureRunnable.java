package us.brinonex.elsa.screens.home;

/**
 * Tries the topic background once more after Glide reported a failed load.
 */
class TopicImageFailureRunnable implements Runnable {
    private final TopicImageLoadListener listener;

    TopicImageFailureRunnable(TopicImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.loadBackground(listener.viewHolder, listener.uri);
    }
}
