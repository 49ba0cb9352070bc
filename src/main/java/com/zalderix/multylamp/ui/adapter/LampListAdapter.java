/*
 * Shows one room's outer groups as expandable rows, with their lamps as children. Each row is
 * drawn from the held list: group name for groups; icon, name and state for lamps. Selection is
 * kept either as a group id or as a lamp reference, never both. Each setter clears the other kind
 * and redraws, so at most the matching row turns light gray.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;

import java.util.List;

/**
 * The lamps of one room under their outer groups. Each row carries its group position as tag1
 * and its child position as tag2 (-1 on a group row). The last tapped group or lamp is
 * highlighted.
 */
public class LampListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<OuterGroup> groups;
    private final int roomId;
    private int selectedGroupId = -1;
    private Lamp selectedLamp;

    public LampListAdapter(Context context, List<OuterGroup> groups, int roomId) {
        this.context = context;
        this.groups = groups;
        this.roomId = roomId;
    }

    /**
     * Switch-type lamps (product types 9..18, or type 137) show a plug; other lamps a bulb, lit when
     * on.
     */
    public static void setLampIcon(ImageView icon, Lamp lamp) {
        // Because && binds tighter than ||, this reads as (product type 9..18) or type 137. For
        // example, product types 9 and 18 are plugs, 8 and 19 are not, and type 137 is a plug
        // whatever its product type.
        boolean plug = lamp.getProductType() > 8 && lamp.getProductType() < 19 || lamp.getType() == 137;
        if (plug) {
            icon.setImageResource(lamp.isOn() ? R.drawable.smartplug_logo_on : R.drawable.smartplug_logo_off);
        } else {
            icon.setImageResource(lamp.isOn() ? R.drawable.bg_logo_on : R.drawable.bg_logo);
        }
    }

    public OuterGroup getOuterGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public Lamp getLamp(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getLamps().get(childPosition);
    }

    public void setSelectedGroup(int roomId, int groupId) {
        // A call naming another room is ignored and leaves this adapter's current selection as it
        // is.
        if (roomId == this.roomId) {
            selectedGroupId = groupId;
            selectedLamp = null;
            notifyDataSetChanged();
        }
    }

    public void setSelectedLamp(Lamp lamp) {
        selectedLamp = lamp;
        // Resets to -1, the value the field starts with, so the group highlight is dropped while a
        // lamp is selected.
        selectedGroupId = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getLamps().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getOuterGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getLamp(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, not tied to the data, so they are declared unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_lamp_group, parent, false);
        OuterGroup group = getOuterGroup(groupPosition);
        ((TextView) view.findViewById(R.id.name)).setText(group.getName());
        // The highlight matches on the group's id, not its position, so it follows the group if
        // the list order changes.
        view.setBackgroundColor(group.getId() == selectedGroupId ? Color.LTGRAY : Color.TRANSPARENT);
        view.setTag(R.string.tag1, groupPosition);
        // Tag2 of -1 marks this view as a group row rather than a lamp row.
        view.setTag(R.string.tag2, -1);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_lamp, parent, false);
        Lamp lamp = getLamp(groupPosition, childPosition);
        setLampIcon((ImageView) view.findViewById(R.id.icon), lamp);
        ((TextView) view.findViewById(R.id.name)).setText(lamp.getName());
        ((TextView) view.findViewById(R.id.info)).setText(!lamp.isConnected() ? R.string.Offline
                : lamp.isOn() ? R.string.On : R.string.Off);
        // Compared by reference, so if a lamp object is replaced by another instance, that lamp
        // loses its highlight.
        view.setBackgroundColor(lamp == selectedLamp ? Color.LTGRAY : Color.TRANSPARENT);
        view.setTag(R.string.tag1, groupPosition);
        view.setTag(R.string.tag2, childPosition);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
