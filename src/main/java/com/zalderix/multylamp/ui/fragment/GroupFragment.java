/*
 * Shows one room's lamps as an ungrouped grid (group 0) plus five numbered groups, and lets the
 * user move lamps between them. A long press on an ungrouped lamp starts a drag that carries its
 * grid view, whose tag holds its position. Dropping it on a group header moves the lamp there
 * unless the group already holds a lamp of another type. A long press inside a group offers to
 * move the lamp back to group 0. Each move updates the Lamp, saves it through DataService and
 * rebuilds both adapters from LampManager.buildOuterGroup; a plain tap opens that lamp's control
 * screen.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.DragBitmapShadowBuilder;
import com.zalderix.multylamp.ui.adapter.LampListAdapter;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.SmartPlugActivity;
import com.zalderix.multylamp.ui.widget.ItemGridView;

import java.util.List;

public class GroupFragment extends Fragment {

    /**
     * Read from the fragment arguments; every buildOuterGroup call in this class is scoped by it.
     */
    private int roomId;
    private GridView lampGrid;
    private ExpandableListView groupList;
    private LampGridAdapter lampAdapter;
    private GroupExpandableAdapter groupListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);
        initView(rootView);
        // Must be read before refreshAdapters, which passes roomId to buildOuterGroup.
        roomId = getArguments().getInt("roomId");
        refreshAdapters();
        lampGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag stores the grid position so the drop handler can find the lamp again,
                // and the view itself is passed as the drag's local state.
                view.setTag(position);
                // The clip also carries the position as plain text, but the drop handler reads the
                // view tag instead.
                ClipData.Item item = new ClipData.Item(""+position);
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData data = new ClipData(""+position,mimeTypes,item);
                View.DragShadowBuilder dragShadowBuilder = new DragBitmapShadowBuilder(getActivity(),view);
                view.startDrag(data,dragShadowBuilder,view,0);
                return true;
            }
        });
        lampGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Lamp lamp = lampAdapter.getLampAt(position);
                Log.i("","lamp mac:"+lamp.hashCode());
                openLampControl(lamp);
            }
        });
        return rootView;
    }

    /**
     * Builds new adapters instead of notifying the old ones, so the ungrouped list is queried
     * again and each group header re-reads its lamps when drawn.
     */
    private void refreshAdapters() {
        // group 0 holds the lamps that are not in any group
        OuterGroup outerGroup = LampManager.buildOuterGroup(getActivity(),roomId,0);
        List<Lamp> lamps = outerGroup.getLamps();
        lampAdapter = new LampGridAdapter(lamps);
        lampGrid.setAdapter(lampAdapter);
        groupListAdapter = new GroupExpandableAdapter();
        groupList.setAdapter(groupListAdapter);
    }


    /**
     * The && binds before the ||, so product type 12 opens SmartPlugActivity, while product type 8
     * opens ControlActivity unless its type is 137. The shared pendingLamps list is cleared and
     * left holding just this lamp for the opened screen to read.
     */
    private void openLampControl(Lamp lamp) {
        // A smart plug (product types 9..18, or type 137) has its own screen.
        boolean plug = lamp.getProductType() > 8 && lamp.getProductType() < 19 || lamp.getType() == 137;
        Intent intent = new Intent(getActivity(), plug ? SmartPlugActivity.class : ControlActivity.class);
        intent.putExtra("lampName",lamp.getName());
        LampManager.isLoading = false;
        LampManager.pendingLamps.clear();
        LampManager.pendingLamps.add(lamp);
        startActivity(intent);
    }

    private void initView(View rootView) {
        lampGrid = rootView.findViewById(R.id.gridView_lamps);
        groupList = rootView.findViewById(R.id.expandableListView);
    }

    /**
     * Wraps the given list without copying it; getItemId always returns 0, and getView inflates a
     * fresh cell each time without reusing convertView.
     */
    class LampGridAdapter extends  BaseAdapter{
        private List<Lamp> lamps;
        public LampGridAdapter(List<Lamp> lamps){
            this.lamps = lamps;
        }
        public Lamp getLampAt(int position){
            return lamps.get(position);
        }
        @Override
        public int getCount() {
            return lamps.size();
        }

        @Override
        public Object getItem(int position) {
            return getLampAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_grid_lamps_group,parent,false);
            ImageView icon = rootView.findViewById(android.support.v4.R.id.icon);
            TextView textView = rootView.findViewById(R.id.name);
            Lamp lamp = lamps.get(position);
            LampListAdapter.setLampIcon(icon,lamp);
            textView.setText(lamp.getName());
            return rootView;
        }
    }

    /**
     * Attached to each group header: it highlights the header on enter, restores it on exit or
     * drop, and handles the move on drop.
     */
    private void setMyViewOnDragListener(View v) {
        v.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                switch (action){
                    case DragEvent.ACTION_DRAG_STARTED:
                        Log.d("","Action is DragEvent.ACTION_DRAG_STARTED");
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        Log.d("","Action is DragEvent.ACTION_DRAG_ENTERED"	);
                        v.setBackgroundResource(R.drawable.bg_item_group_focused);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        Log.d("","Action is DragEvent.ACTION_DRAG_LOCATION");
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        Log.d("","Action is DragEvent.ACTION_DRAG_EXITED" );
                        v.setBackgroundResource(R.drawable.bg_item_group);
                        break;
                    case DragEvent.ACTION_DROP:
                        Log.d("","ACTION_DROP event");
                        v.setBackgroundResource(R.drawable.bg_item_group);
                        View view = (View) event.getLocalState();
                        // The header tag is the 0-based group position, so header 0 stands for
                        // group id 1.
                        int newGroupId = (int)v.getTag()+1;
                        Log.i("","第"+view.getTag()+"个灯  被移到了第"+newGroupId+"组");
                        // The dragged lamp is looked up by position in a freshly built group 0, so
                        // the position only matches while group 0 is unchanged since the drag
                        // began.
                        OuterGroup oldGroup = LampManager.buildOuterGroup(getActivity(),roomId,0);
                        OuterGroup newGroup = LampManager.buildOuterGroup(getActivity(),roomId,newGroupId);
                        Lamp lamp = oldGroup.getLamps().get((int)view.getTag());
                        // An empty target accepts any lamp; otherwise the first lamp's type must
                        // match, so a type 147 lamp dropped on a group of type 144 lamps shows a
                        // toast and nothing changes.
                        if(newGroup.getLamps().size() > 0) {
                            if(newGroup.getLamps().get(0).getType() != lamp.getType()){
                                Toast.makeText(getActivity(),"Different type can't be moved to the same group",Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        lamp.setOuterGroupId(newGroupId);
                       lamp.setOuterGroupName(newGroup.getName());
                        // Adapters are rebuilt after the group id and name are set, so the lamp
                        // leaves the ungrouped grid, and the save then persists the new group.
                        refreshAdapters();
                        DataService.getInstance().sendSaveLampInfoCommand(getActivity(),lamp);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        Log.d("","Action is DragEvent.ACTION_DRAG_ENDED");
                        return true;
                    default:
                        break;
                }
                // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
                // later drag events such as the drop.
                return true;
            }
        });
    }

    /**
     * A fixed five groups, each with one child row holding a grid of its lamps; group ids are
     * position+1, and the group and child objects are null because the views fetch their lamps
     * directly.
     */
    class GroupExpandableAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return 5;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_expand_group_group,parent,false);
            ImageView icon = rootView.findViewById(android.support.v4.R.id.icon);
            TextView nameView = rootView.findViewById(R.id.name);
            TextView numView = rootView.findViewById(R.id.num);
            // Position 0 maps to outer group id 1, which leaves id 0 for the ungrouped grid.
            OuterGroup outerGroup = LampManager.buildOuterGroup(getActivity(),roomId,groupPosition+1);
            List<Lamp> lamps = outerGroup.getLamps();
            // An empty group keeps its name but shows a transparent icon and hides the count.
            if(lamps.size() == 0){
                icon.setImageResource(android.R.color.transparent);
                numView.setVisibility(View.INVISIBLE);
            }else{
                LampListAdapter.setLampIcon(icon,lamps.get(0));
                numView.setVisibility(View.VISIBLE);
                numView.setText("" + lamps.size());
            }
            nameView.setText(outerGroup.getName());

            // The tag must be set here because the drop handler derives the target group from it.
            rootView.setTag(groupPosition);
            setMyViewOnDragListener(rootView);
            return rootView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_expand_group_child,parent,false);
            ItemGridView gridView = rootView.findViewById(R.id.gridView);
            // A snapshot taken when the row is built; both listeners below index into this same
            // list.
            final List<Lamp> lamps =
                    LampManager.buildOuterGroup(getActivity(),roomId,groupPosition+1).getLamps();
            // With no lamps, the grid gets no adapter and stays empty.
            if(lamps.size() > 0) {
                gridView.setAdapter(new LampGridAdapter(lamps));
            }
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    final NormalDialog dialog = new NormalDialog(getActivity());
                    dialog.isTitleShow(false);
                    dialog.content(getString(R.string.RegroupAlert));
                    dialog.btnText(getString(R.string.Cancel),getString(R.string.OK));
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    }, new OnBtnClickL(){
                        // Confirming sets group id 0 with group 0's name, saves the lamp, then
                        // rebuilds both adapters.
                        @Override
                        public void onBtnClick() {
                            // move the lamp back to the ungrouped list
                            lamps.get(position).setOuterGroupId(0);
                            lamps.get(position).setOuterGroupName(DataService.getOuterGroupName(getActivity(), 0));
                            DataService.getInstance().sendSaveLampInfoCommand(getActivity(), lamps.get(position));
                            refreshAdapters();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Lamp lamp = lamps.get(position);
                    openLampControl(lamp);
                }
            });
            return rootView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable themselves; taps and long presses are handled by the
            // inner grid's listeners.
            return false;
        }
    }
}
