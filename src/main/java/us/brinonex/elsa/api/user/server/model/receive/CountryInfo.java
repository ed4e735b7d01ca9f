/*
 * Country details as the server reports them: country and countryCode come from the keys country
 * and country_code, and either stays null when its key is absent.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class CountryInfo {

    @SerializedName("country")
    private final String country;
    @SerializedName("country_code")
    private final String countryCode;

    public CountryInfo(String country, String countryCode) {
        this.country = country;
        this.countryCode = countryCode;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
