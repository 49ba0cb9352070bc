/*
 * Shows a RecyclerView list of rooms, one name per row, and reports row taps to an
 * ItemClickListener by position. onCreateViewHolder and onBindViewHolder hand off to inflateHolder
 * and bindHolder. MoveRoomHolder looks up the name text and divider once for each inflated row.
 */
package com.zalderix.multylamp.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.listener.ItemClickListener;

import java.util.List;

public class MoveRoomAdapter extends RecyclerView.Adapter {
    List<Room> rooms;
    private ItemClickListener itemClickListener;

    public MoveRoomAdapter(List<Room> rooms, ItemClickListener itemClickListener) {
        this.rooms = rooms;
        this.itemClickListener = itemClickListener;
    }

    public  MoveRoomHolder inflateHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_move_lamp, parent, false);
        return new MoveRoomHolder(view);
    }

    public void bindHolder(final MoveRoomHolder holder, final int position){
        holder.nameView.setText(rooms.get(position).getName());
        // The listener captures the position given at bind time, and skips the callback when no
        // listener was passed in.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
        // The divider is hidden only under the last row. It is set both ways because holders are
        // reused across rows; with three rooms, only position 2 loses its divider.
        if (position == rooms.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates MoveRoomHolder instances.
        bindHolder((MoveRoomHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public static class MoveRoomHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView nameView;
        public View divider;

        public MoveRoomHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            nameView = (TextView) itemView.findViewById(R.id.name);
            divider = itemView.findViewById(R.id.line);
        }
    }

}
