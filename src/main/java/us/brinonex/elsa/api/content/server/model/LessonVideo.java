package us.brinonex.elsa.api.content.server.model;

/**
 * A segment of the lesson video, with times as the content gives them (for example "00:01:05.500"
 * or seconds); TimeConvertor turns them into milliseconds.
 */
public class LessonVideo {
    private final String startTime;
    private final String endTime;

    public LessonVideo(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }
}
