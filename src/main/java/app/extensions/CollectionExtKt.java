/*
 * Turns nullable or arbitrary iterables into an ArrayList, reusing the given list where possible
 * instead of copying it.
 */
package app.extensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public abstract class CollectionExtKt {
    public static final ArrayList orEmptyList(ArrayList arrayList) {
        // Null gives a new empty list; any other argument is returned itself, not copied.
        return arrayList == null ? new ArrayList() : arrayList;
    }

    public static final <T> ArrayList toArrayList(Iterable<? extends T> iterable) {
        ArrayList arrayList;
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        // An ArrayList input comes back as the same object, so changes to the result also change
        // the caller's list.
        if (iterable instanceof ArrayList) {
            arrayList = (ArrayList) iterable;
        } else if (iterable instanceof Collection) {
            arrayList = new ArrayList((Collection) iterable);
        } else {
            arrayList = new ArrayList();
            Iterator<? extends T> it = iterable.iterator();
            while (it.hasNext()) {
                arrayList.add(it.next());
            }
        }
        return arrayList;
    }
}
