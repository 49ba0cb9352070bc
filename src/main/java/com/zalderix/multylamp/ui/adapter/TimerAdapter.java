/*
 * Lists the TimerManager's timers in a RecyclerView, one row each with its type label, trigger
 * time, repeat days and an on/off switch. Rows read timerManager.timers directly by position, so
 * the count and content follow that list. Tapping a row's switch passes the new state to
 * setTimerOn, and a long press asks for confirmation before deleteTimer removes the timer and
 * every row is rebound.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.firmware.TimerManager;
import com.zalderix.multylamp.ui.widget.SwitchButton;

import java.util.Calendar;

public class TimerAdapter extends RecyclerView.Adapter{
    private Context context;
    private TimerManager timerManager;//timers

    public TimerAdapter(Context c, TimerManager timerManager){
        this.context = c;
        this.timerManager = timerManager;
    }

    public static class TimerViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;//timer type
        TextView timeView;//ring time(hour/minute)
        TextView daysView;//ring days
        SwitchButton toggleView;//On or Off

        public TimerViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.name);
            timeView = (TextView)itemView.findViewById(R.id.time);
            daysView = (TextView)itemView.findViewById(R.id.whichDay);
            toggleView = (SwitchButton)itemView.findViewById(R.id.toggleButton);
        }

    }

    /**
     * Maps timer types 1 to 5 to labels, in the same order as the modes AddTimerActivity offers.
     * Any other value gives an empty label.
     */
    private String typeLabel(int typeValue){
        String type = "";
        switch (typeValue){
            case 1: type = context.getString(R.string.TIMER_ON); break;
            case 2: type = context.getString(R.string.TIMER_OFF); break;
            case 3: type = context.getString(R.string.ALARM); break;
            case 4: type = context.getString(R.string.NatureWake); break;
            case 5: type = context.getString(R.string.DELAY_OFF); break;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TimerViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // Read from TimerManager each time, so changes made there show only after a notify call.
        return timerManager.timers.size();
    }

    public TimerViewHolder createHolder(ViewGroup parent, int viewType){
        // Inflated against the parent for layout params but not attached, because RecyclerView
        // adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer2, parent, false);
        TimerViewHolder holder = new TimerViewHolder(view);
        return holder;
    }

    public void bindHolder(final TimerViewHolder holder, final int position){
        holder.nameView.setText(typeLabel(timerManager.timers.get(position).getType()));
        Calendar c = Calendar.getInstance();
        // The trigger time is in epoch milliseconds and is read in the device's default time zone.
        c.setTimeInMillis(timerManager.timers.get(position).getTriggerTime());
        // The hour of the day, 0–23, and the minute, both zero-padded: 06:05.
        holder.timeView.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

        // strip the trailing "/" separator
        String repeat = timerManager.timers.get(position).getWhichDay();
        // "Monday/Friday/" becomes "Monday/Friday"; a timer with no day has an empty whichDay.
        if (repeat.endsWith("/"))
            repeat = repeat.substring(0, repeat.length() - 1);
        holder.daysView.setText(repeat);

        holder.toggleView.setOn(timerManager.timers.get(position).isOn());
        holder.toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click flips the switch first, so isChecked already holds the new state that
                // is sent to TimerManager.
                holder.toggleView.toggle();
                boolean on = holder.toggleView.isChecked();
                timerManager.setTimerOn(position, on);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The timer is deleted only on confirm. Returning true consumes the long press, so
                // no click follows it.
                final MessageDialog dialog = new MessageDialog(context);
                dialog.setMessage(context.getString(R.string.DoYouWantDeleteThisTimer));
                dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        timerManager.deleteTimer(timerManager.timers.get(position));
                        // Every row is rebound, because a removal shifts the positions that each
                        // row's listeners captured.
                        notifyDataSetChanged();
                    }
                });
                dialog.setIcon(R.drawable.ic_clear);
                dialog.show();
                return true;
            }
        });

    }

}
