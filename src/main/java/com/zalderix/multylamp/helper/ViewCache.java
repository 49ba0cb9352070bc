/*
 * Caches child view lookups for each row view in a SparseArray kept as that view's tag, so a child
 * found once is reused on later calls. The tag must be null or such an array, or the cast fails.
 */
package com.zalderix.multylamp.helper;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {

    public static <T extends View> T findCachedView(View convertView, int resId) {
        SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
        if(viewHolder==null){
            viewHolder = new SparseArray<View>();
            convertView.setTag(viewHolder);
        }
        View childView = viewHolder.get(resId);
        if (childView == null) {
            childView = convertView.findViewById(resId);
            viewHolder.put(resId, childView);
        }
        return (T) childView;
    }

}
