/*
 * Forwards a tap on a lesson row to the adapter's claimSubModuleLevels, passing the item list and
 * sub-module captured at construction together with the tapped view.
 */
package us.brinonex.elsa.screens.level;

import android.view.View;

import java.util.List;

public final class LessonItemClickListener implements View.OnClickListener {
    private final LessonListAdapterV2 adapter;
    private final List items;
    private final SubModuleEntry subModule;

    public LessonItemClickListener(LessonListAdapterV2 adapter, List list, SubModuleEntry subModule) {
        this.adapter = adapter;
        this.items = list;
        this.subModule = subModule;
    }

    @Override
    public final void onClick(View v) {
        adapter.claimSubModuleLevels(items, subModule, v);
    }
}
