/*
 * Answers a yes/no prompt from AlertUtils: Yes calls resetProgress on the learning settings
 * activity, and No does nothing here.
 */
package us.brinonex.elsa.screens.settings;

import us.brinonex.elsa.utils.AlertUtils;

class SettingsResetConfirmCallback implements AlertUtils.YesNoCallBack {
        final LearningAndSoundSettingsScreenActivity activity;

        SettingsResetConfirmCallback(LearningAndSoundSettingsScreenActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onYesButtonPress() {
            this.activity.resetProgress();
        }

        @Override
        public void onNoButtonPress() {
        }
    }
