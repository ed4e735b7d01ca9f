/*
 * Wrapper for the statistics array the server sends under key statistics, one Statistics per day;
 * the list is null if the key is absent.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StatisticsResult {

    @SerializedName("statistics")
    private final List<Statistics> statistics;

    public StatisticsResult(List<Statistics> statistics) {
        this.statistics = statistics;
    }

    public List<Statistics> getStatistics() {
        return statistics;
    }
}
