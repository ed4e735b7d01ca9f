/*
 * Builds one TranslationData per call from the content given at construction. Descriptions come in
 * one of two shapes: the i18n map when it holds an English text, otherwise the older list of
 * language and text pairs. In both shapes the mother tongue is whichever language
 * MapUtility.getDescriptionLanguage picks for the activity from the languages on offer.
 * Conversation games also get the localized answer, from the content's sentence map, and the
 * localized question, from the separate question content.
 */
package us.brinonex.elsa.screens.game.helper;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;
import us.brinonex.elsa.api.content.server.model.Challenge;
import us.brinonex.elsa.api.content.server.model.ConversationContent;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.screens.game.TranslationData;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Collects the translations of the current question in the user's language: the English and
 * mother-tongue descriptions, the example, and for conversations the translated question and
 * answer.
 */
public class TranslationGenerateHelper {

    private final Activity activity;
    private final GameType gameType;
    private final SpeakingContent content;
    private final ConversationContent question;

    public TranslationGenerateHelper(Activity activity, GameType gameType, SpeakingContent content,
                                     ConversationContent question) {
        this.activity = activity;
        this.gameType = gameType;
        this.content = content;
        this.question = question;
    }

    /**
     * Missing parts stay empty strings.
     */
    public TranslationData generateTranslationObject() {
        TranslationData translationData = new TranslationData();
        // With no content nothing is set, so the fields keep whatever TranslationData starts with.
        if (content == null) {
            return translationData;
        }

        translationData.setContentExample(emptyIfNull(content.getExample()));

        String englishCode = Language.ENGLISH.getLanguageCode();
        String desEn = content.getDescriptionI18n(englishCode, false);
        String desMotherTongue = "";
        String langMotherTongue = "";
        // A non-null English entry marks the i18n map shape. Only then is the mother tongue looked
        // up in that map, and it stays empty when no language is chosen.
        if (desEn != null) {
            langMotherTongue = MapUtility.getDescriptionLanguage(content.getDescriptionI18n(), activity);
            if (!StringUtils.isNullOrEmpty(langMotherTongue)) {
                desMotherTongue = content.getDescriptionI18n(langMotherTongue, false);
            }
        } else {
            // Older lessons keep their descriptions as a list of language and text pairs.
            desEn = "";
            List<Challenge.Description> descriptions = content.getDescription();
            if (descriptions != null) {
                // The list is turned into a lower-cased map only so that the same language chooser
                // can be used on it.
                String appLanguage = MapUtility.getDescriptionLanguage(toMap(descriptions), activity);
                for (Challenge.Description description : descriptions) {
                    if (description.getLang() == null) {
                        continue;
                    }
                    // English is checked first, so if the chosen app language is English the
                    // mother-tongue text stays empty. With duplicate entries for one language, the
                    // last one wins.
                    if (description.getLang().equalsIgnoreCase(englishCode)) {
                        desEn = emptyIfNull(description.getText());
                    } else if (description.getLang().equalsIgnoreCase(appLanguage)) {
                        desMotherTongue = emptyIfNull(description.getText());
                        langMotherTongue = appLanguage;
                    }
                }
            }
        }
        translationData.setDesEn(emptyIfNull(desEn));
        translationData.setDesMotherTongue(emptyIfNull(desMotherTongue));
        translationData.setLangMotherTongue(emptyIfNull(langMotherTongue));

        // Conversation translations are filled only for conversation games; a missing question
        // gives an empty question translation.
        if (gameType != null && gameType.isConversationGame()) {
            translationData.setConvTranslationAnswer(getLocalized(content.getSentence_i18n()));
            translationData.setConvTranslationQuestion(question != null ? getLocalized(question.getSentenceI18n()) : "");
        }
        return translationData;
    }

    private String getLocalized(Map<String, String> translations) {
        String language = MapUtility.getDescriptionLanguage(translations, activity);
        // No chosen language or no map gives "", as does a chosen language with no entry in the
        // map.
        if (StringUtils.isNullOrEmpty(language) || translations == null) {
            return "";
        }
        return emptyIfNull(translations.get(language));
    }

    private Map<String, String> toMap(List<Challenge.Description> descriptions) {
        Map<String, String> map = new HashMap<>();
        for (Challenge.Description description : descriptions) {
            if (description.getLang() != null) {
                // Entries without a language are dropped, and a later entry for the same
                // lower-cased language overwrites an earlier one.
                map.put(description.getLang().toLowerCase(), description.getText());
            }
        }
        return map;
    }

    private String emptyIfNull(String text) {
        return text == null ? "" : text;
    }
}
