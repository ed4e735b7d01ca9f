package us.brinonex.elsa.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class DialogViewClickListener implements View.OnClickListener {

    private final Dialog dialog;
    private final String title;
    private final Context context;
    private final String message;

    public DialogViewClickListener(Dialog dialog, String title, Context context, String message) {
        this.dialog = dialog;
        this.title = title;
        this.context = context;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // Forwards the stored dialog, title, context and message, plus the clicked view, to
        // AlertUtils.onSkillPopupClose in exactly this argument order.
        AlertUtils.onSkillPopupClose(this.dialog, this.title, this.context, this.message, view);
    }
}
