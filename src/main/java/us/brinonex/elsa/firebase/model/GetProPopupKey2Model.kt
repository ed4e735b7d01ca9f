/*
 * Holds the localized texts, button link and content items of a promotional popup, read by Gson
 * under the SerializedName keys, with a built-in English fallback in the companion object when no
 * remote value exists.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class GetProPopupKey2Model(
    @SerializedName("lang")
    val language: String,
    @SerializedName("button_text")
    val buttonText: String,
    @SerializedName("button_link")
    val buttonLink: String,
    @SerializedName("button_under_text")
    val buttonUnderText: String,
    @SerializedName("benefit1_text")
    val benefitText1: String,
    @SerializedName("benefit2_text")
    val benefitText2: String,
    @SerializedName("content")
    val content: List<GetProPopupKey2Content>
) {
    companion object {
        /**
         * Builds one fallback instance each call: a new list with a single content entry, plus
         * fixed English button and benefit strings.
         */
        fun getDefault(): GetProPopupKey2Model {
            val list = arrayListOf<GetProPopupKey2Content>()
            val content = GetProPopupKey2Content(
                "Discount",
                "80% OFF today",
                "Upgrade now to access all PRO features",
                "https://content-media.app.example/_extras_/pro_popup_key2_bg.png",
                "key"
            )
            list.add(content)

            return GetProPopupKey2Model(
                language = "en",
                buttonText = "See Offer",
                buttonLink = "https://www.app.example/appspecial",
                buttonUnderText = "Skip",
                benefitText1 = "Unlimited access to all lessons",
                benefitText2 = "Weekly delivery of new lessons",
                content = list
            )
        }
    }
}
