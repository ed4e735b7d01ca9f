/*
 * Lists the payment methods, each pairing a description string resource with a store value string.
 * getModesFromOptions turns the server's PaymentOptions into the methods to offer, in the fixed
 * order Google Play, Vietnamese bank transfer, cash on delivery and Instamojo, gating the last two
 * on Remote Config flags; it never adds ONE_PAY.
 */
package us.brinonex.elsa.screens.iap;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.model.receive.purchase.PaymentOptions;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

public enum PaymentMode {
    GOOGLE_PLAY(R.string.google_play_payment_description, "android"),
    ONE_PAY(R.string.one_pay_payment_description, "1pay"),
    DBT_VN(R.string.direct_bank_transfer_vn_description, "dbt_vn"),
    COD_VN(R.string.vn_cod_description, "cod_vn"),
    INSTAMOJO(R.string.instamojo_payment_description, "instamojo");

    private final int stringResId;
    private final String storeValue;

    PaymentMode(int stringResId, String storeValue) {
        this.stringResId = stringResId;
        this.storeValue = storeValue;
    }

    public static List<PaymentMode> getModesFromOptions(PaymentOptions options, String userCountry) {
        List<PaymentMode> paymentModes = new ArrayList<>();
        if (options == null) {
            // With no options, an empty list is returned.
            return paymentModes;
        }

        // If Remote Config is missing, the country list stays empty and Instamojo stays off, so
        // neither of those modes is offered.
        String codCountriesJson = "";
        boolean isInstamojoEnabled = false;
        FirebaseRemoteConfig mFirebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (mFirebaseRemoteConfig != null) {
            codCountriesJson = mFirebaseRemoteConfig.getString("flag_cod_android");
            isInstamojoEnabled = mFirebaseRemoteConfig.getBoolean("flag_instamojo");
        }

        if (!StringUtils.isNullOrEmpty(options.getGooglePlayStore())) {
            paymentModes.add(GOOGLE_PLAY);
        }
        if (!StringUtils.isNullOrEmpty(options.getDirectBankTransferVn())) {
            paymentModes.add(DBT_VN);
        }
        // Cash on delivery needs both a server option and a user country that matches, ignoring
        // case, an entry in the flag_cod_android JSON array; for example ["VN"] with country "vn"
        // adds COD_VN.
        if (!StringUtils.isNullOrEmpty(options.getCodVn()) && !StringUtils.isNullOrEmpty(userCountry)) {
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> codCountries = GsonFactory.get().fromJson(codCountriesJson, listType);
            // Gson returns null for the empty default string, which this check covers.
            if (codCountries != null && !codCountries.isEmpty()) {
                for (String codCountry : codCountries) {
                    if (!StringUtils.isNullOrEmpty(codCountry) && userCountry.equalsIgnoreCase(codCountry)) {
                        paymentModes.add(COD_VN);
                    }
                }
            }
        }
        if (isInstamojoEnabled && !StringUtils.isNullOrEmpty(options.getInstamojo())) {
            paymentModes.add(INSTAMOJO);
        }
        return paymentModes;
    }

    public String getStoreValue() {
        return storeValue;
    }

    public int getStringResId() {
        return stringResId;
    }

    @Override
    public String toString() {
        // Gives the lower-case constant name, such as "google_play"; Locale.ROOT keeps the result
        // the same on every device locale.
        return super.toString().toLowerCase(Locale.ROOT);
    }
}
