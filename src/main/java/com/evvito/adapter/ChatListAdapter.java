/*
 * Shows each Recorder in the given list as one reused item_voice row. The adapter reads the list
 * it was given on every call, so rows follow changes the caller makes to that list.
 */
package com.evvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvito.Entity.Recorder;
import com.evvito.R;

import java.util.List;

/**
 * Rows of the sent voice clips: the clip length and the voice-wave icon that is animated while the
 * clip plays.
 */
public class ChatListAdapter extends BaseAdapter {

    private List<Recorder> data;
    private LayoutInflater layoutInflater;

    public ChatListAdapter(Context context, List<Recorder> data) {
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when clips are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_voice, parent, false);
        }
        TextView time = (TextView) convertView.findViewById(R.id.id_recoder_time);
        // Milliseconds are rounded to whole seconds: 1499 ms shows 1" and 1500 ms shows 2".
        time.setText(Math.round(data.get(position).time / 1000f) + "\"");
        //复用的行可能还在播放动画，恢复成静止图标
        convertView.findViewById(R.id.id_recoder_anim).setBackgroundResource(R.mipmap.image_3anim);
        return convertView;
    }
}
