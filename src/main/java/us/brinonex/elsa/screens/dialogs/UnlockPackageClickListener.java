/*
 * Click listener bound to one unlock package: it keeps the package, product id, price view,
 * currency and source name given at construction and passes them, plus the clicked view, to the
 * owner's onUnlockPackageClick on each click.
 */
package us.brinonex.elsa.screens.dialogs;

import android.view.View;
import android.widget.TextView;

import us.brinonex.elsa.firebase.model.Key1Package;

public final class UnlockPackageClickListener implements View.OnClickListener {
    private final PopupConfirmUnlockPro owner;
    private final Key1Package unlockPackage;
    private final String productId;
    /**
     * The price TextView is handed to the owner unchanged on every click, so the owner works with
     * the same view instance each time.
     */
    private final TextView priceView;
    private final String currency;
    private final String sourceName;

    public UnlockPackageClickListener(PopupConfirmUnlockPro owner, Key1Package unlockPackage, String productId, TextView priceView, String currency, String sourceName) {
        this.owner = owner;
        this.unlockPackage = unlockPackage;
        this.productId = productId;
        this.priceView = priceView;
        this.currency = currency;
        this.sourceName = sourceName;
    }

    @Override
    public final void onClick(View view) {
        this.owner.onUnlockPackageClick(this.unlockPackage, this.productId, this.priceView, this.currency, this.sourceName, view);
    }
}
