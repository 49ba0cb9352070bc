/*
 * Builds a multiple-choice ListView of lamp names for the room id passed in the arguments. Each
 * lamp already in the host's chosen list is prechecked, and the list is kept in step as rows are
 * tapped. The chosen list is a static list on ChooseLampActivity or
 * ChooseLampThenFunctionActivity. So picks made in several room fragments collect in one list.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ChooseLampActivity;
import com.zalderix.multylamp.ui.activity.ChooseLampThenFunctionActivity;

import java.util.List;

/**
 * The lamps of the room given as "roomId", each checked or not; checked lamps are in the
 * hosting activity's lamps list.
 */
public class ChooseLampFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needs an arguments bundle carrying roomId. Without a bundle, getArguments returns null
        // and this line throws.
        final List<Lamp> lamps = LampManager.getLampsByRoom(getArguments().getInt("roomId"));
        // Any host other than ChooseLampActivity uses ChooseLampThenFunctionActivity's list.
        final List<Lamp> chosen = getActivity() instanceof ChooseLampActivity ? ChooseLampActivity.lamps : ChooseLampThenFunctionActivity.lamps;
        String[] names = new String[lamps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = lamps.get(i).getName();
        }
        final ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.length; i++) {
            // contains relies on Lamp's equality, so prechecking depends on how Lamp defines
            // equals.
            list.setItemChecked(i, chosen.contains(lamps.get(i)));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has already toggled the row when this runs, so isItemChecked gives
                // the new state.
                if (list.isItemChecked(position)) {
                    chosen.add(lamps.get(position));
                } else {
                    // remove(Object) drops the first lamp equal to this one, and does nothing if
                    // none is listed.
                    chosen.remove(lamps.get(position));
                }
            }
        });
        return list;
    }
}
