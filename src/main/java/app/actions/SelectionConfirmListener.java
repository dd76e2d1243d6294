/*
 * Turns the checked rows of a multi-choice app picker into an ordered package list and passes it
 * to the callback. The items list and the checked array are aligned by index, so checked[k] tells
 * whether items.get(k) is chosen. Packages that were already in selected keep their old order and
 * come first, followed by newly checked packages in list order. For example, with selected [B, A]
 * and rows A, C, B all checked, the kept list is [B, A] and the new list is [C].
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.functions.Function1;
import app.collections.IterablesKt;
import app.collections.CollectionsKt;

import android.content.DialogInterface;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Confirm button of the multi-choice app picker: hands the kept and the newly
 * checked packages to the callback.
 */
public final class SelectionConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Picker rows as AppInfo objects, in the same order as the checked flags.
     */
    public final ArrayList items;
    /**
     * Packages chosen before the dialog opened; their order sets the order of the kept packages.
     */
    public final List selected;
    public final Function1 callback;
    /**
     * One flag per item, read by index, so it must be at least as long as items.
     */
    public final boolean[] checked;

    public SelectionConfirmListener(ArrayList items, List selected, Function1 callback, boolean[] checked) {
        this.items = items;
        this.selected = selected;
        this.callback = callback;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface unused, int which) {
        List items = this.items;
        List selected = this.selected;
        Checks.checkParameter(selected, "$selected");
        boolean[] checked = this.checked;

        Function1 onSelected = this.callback;
        ArrayList arrayList = new ArrayList();
        AppInfo appInfo = null;
        int i3 = 0;
        // Walks items with a running index; the negative check only trips if the count wraps past
        // Integer.MAX_VALUE.
        for (Object obj : items) {
            int i4 = i3 + 1;
            if (i3 < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            appInfo = (AppInfo) obj;
            if (checked[i3]) {
                arrayList.add(obj);
            }
            i3 = i4;
        }
        // Maps the checked AppInfo rows to their package names, keeping list order.
        ArrayList arrayList2 = new ArrayList(IterablesKt.sizeOrDefault(arrayList));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add(((AppInfo) it.next()).pkg);
        }
        // Previously selected packages that are still checked, in their old order.
        ArrayList arrayList3 = new ArrayList();
        for (Object obj2 : selected) {
            String str = (String) obj2;
            if (arrayList2.contains(str)) {
                arrayList3.add(obj2);
            }
        }
        // Newly checked packages.
        ArrayList arrayList4 = new ArrayList();
        for (Object obj3 : arrayList2) {
            if (!selected.contains(obj3)) {
                arrayList4.add(obj3);
            }
        }
        // Passes the kept list and then the new list; a package unchecked in the dialog is in
        // neither, so it is dropped.
        onSelected.invoke(CollectionsKt.plus(arrayList3, arrayList4));
    }
}
