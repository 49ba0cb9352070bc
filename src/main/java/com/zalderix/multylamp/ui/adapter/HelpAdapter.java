/*
 * Feeds an expandable list from two parallel string-array resources, loaded once in the
 * constructor. Each question is a group whose single child is the answer at the same index. Both
 * rows are plain TextViews made or reused by text, and answers are indented further than
 * questions.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * The common questions, each opening onto its answer.
 */
public class HelpAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final String[] questions;
    private final String[] answers;

    public HelpAdapter(Context context) {
        this.context = context;
        questions = context.getResources().getStringArray(R.array.help_questions);
        answers = context.getResources().getStringArray(R.array.help_answers);
    }

    @Override
    public int getGroupCount() {
        return questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group always has exactly one child. So answers must have at least as many entries
        // as questions, or getChild and getChildView throw for the extra groups.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Since each group has one child, this is always 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private View text(View convertView, String text, int leftPadding) {
        // Reuses convertView only when it is already a TextView; any other view is replaced by a
        // new TextView.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // The padding values are raw pixels, not dp. Left padding is the given value; the other
        // three sides get 16.
        view.setPadding(leftPadding, 16, 16, 16);
        view.setText(text);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(convertView, questions[groupPosition], 48);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(convertView, answers[groupPosition], 72);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers can only be read; tapping them selects nothing.
        return false;
    }
}
