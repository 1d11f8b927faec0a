/*
 * Lists matches from a list of string maps, showing each row's name, start time, total mileage
 * with a "km" suffix, and thumbnail, plus a status label whose text and colours come from
 * "game_state". Tapping a row opens LoginActivity with fromType 1 when there is no user id.
 * Otherwise it starts UnityPlayerActivity with the row's param, id and match_type. The first such
 * tap also creates the shared AppContext.u3dServer, gives it the user and match, and runs it on
 * its own thread; later taps only update the match on that instance.
 */
package com.evvito.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.U3dServer;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;

import java.util.List;
import java.util.Map;

/**
 * 比赛适配器
 */
public class GameAdapter extends BaseAdapter {

    private List<Map<String, String>> data;
    private LayoutInflater layoutInflater;
    private Context context;


    public GameAdapter(List<Map<String, String>> data, Context context) {
        super();
        // Keeps the caller's list by reference; each map is expected to hold the string keys read
        // in getView.
        this.data = data;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        System.out.println("data.size()-->" + data.size());
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Zujian zujian;
        // Caches the child views in a Zujian on the row so that recycled rows skip findViewById.
        if (convertView == null) {
            zujian = new Zujian();
            // 获得组件，实例化组件
            convertView = layoutInflater.inflate(R.layout.item_gamelist, null);
            zujian.imageView_game = (ImageView) convertView.findViewById(R.id.imageView_game);
            zujian.tv_title_name = (TextView) convertView.findViewById(R.id.tv_title_name);
            zujian.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
            zujian.tv_total = (TextView) convertView.findViewById(R.id.tv_total);
            zujian.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
            zujian.tv_game_state = (TextView) convertView.findViewById(R.id.tv_game_state);
            convertView.setTag(zujian);
        } else {
            zujian = (Zujian) convertView.getTag();
        }

        // Only "1", "0" and "2" are handled. Any other value leaves the label text and colours
        // that a recycled view had before, and a missing game_state throws a NullPointerException
        // at equals.
        if (data.get(position).get("game_state").equals("1")) {
            zujian.tv_state.setText("比赛中");
            zujian.tv_state.setTextColor(Color.parseColor("#017BE8"));
            zujian.tv_game_state.setBackgroundColor(Color.parseColor("#017BE8"));
        } else if (data.get(position).get("game_state").equals("0")) {
            zujian.tv_state.setText("即将开始");
            zujian.tv_state.setTextColor(Color.parseColor("#9A9A9A"));
            zujian.tv_game_state.setBackgroundColor(Color.parseColor("#7DC849"));
        } else if (data.get(position).get("game_state").equals("2")) {
            zujian.tv_state.setText("比赛结束");
            zujian.tv_state.setTextColor(Color.parseColor("#9A9A9A"));
            zujian.tv_game_state.setBackgroundColor(Color.parseColor("#999999"));
        }
        // A null total_mileage shows as "nullkm" through string concatenation.
        zujian.tv_total.setText(data.get(position).get("total_mileage") + "km");
        zujian.tv_start_time.setText(data.get(position).get("start_time"));
        zujian.tv_title_name.setText(data.get(position).get("name"));

        setImageForImageView(data.get(position).get("thumb"), zujian.imageView_game);

        // A new listener is set on every bind, replacing the recycled view's old one, so each
        // click uses the position this row was last bound to.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either a missing user or a user without an id sends the tap to login instead of
                // the match.
                if ((AppContext.getCurrentUser() == null) || (AppContext.getCurrentUser().getUserID() == null)) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("fromType", 1);
                    context.startActivity(intent);
                } else {
                    Intent unityIntent = new Intent(context, UnityPlayerActivity.class);
                    String param = data.get(position).get("param");
                    System.out.println("param:" + param);
                    unityIntent.putExtra("param", param);
                    // userId is sent as an int parsed from the stored id, which throws
                    // NumberFormatException if the id is not numeric; matchId and matchType are
                    // sent as the raw strings.
                    unityIntent.putExtra("userId", Integer.parseInt(AppContext.getCurrentUser().getUserID()));
                    unityIntent.putExtra("matchId", data.get(position).get("id"));
                    unityIntent.putExtra("matchType", data.get(position).get("match_type"));
                    // AppContext.u3dServer is created at most once here; while it is non-null,
                    // later taps take the else branch and only update its match.
                    if (AppContext.u3dServer == null) {
                        AppContext.u3dServer = new U3dServer();
                        //新建一个发送用户的数据
                        U3dServer.User user = AppContext.u3dServer.new User();
                        user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
                        AppContext.u3dServer.setUser(user);
                        // The null check keeps Integer.parseInt from being handed a missing id.
                        if (data.get(position).get("id") != null) {
                            AppContext.u3dServer.setMatchId(Integer.parseInt(data.get(position).get("id")));
                            AppContext.u3dServer.setMatchType(Integer.parseInt(data.get(position).get("match_type")));
                            System.out.println("setMatchId:" + Integer.parseInt(data.get(position).get("id")));
                            System.out.println("setMatchType:" + Integer.parseInt(data.get(position).get("match_type")));
                        }
                        // U3dServer is handed to a Thread as its Runnable and started once, before
                        // the Unity activity launches.
                        new Thread(AppContext.u3dServer, "U3d Server").start();
                    } else {
                        if (data.get(position).get("id") != null) {
                            AppContext.u3dServer.setMatchId(Integer.parseInt(data.get(position).get("id")));
                            AppContext.u3dServer.setMatchType(Integer.parseInt(data.get(position).get("match_type")));
                            System.out.println("setMatchId:" + Integer.parseInt(data.get(position).get("id")));
                            System.out.println("setMatchType:" + Integer.parseInt(data.get(position).get("match_type")));
                        }
                    }
                    // Both branches end here, so the activity always starts after the shared
                    // server has its match id and type.
                    context.startActivity(unityIntent);
                }
            }
        });
        return convertView;
    }

    /**
     * 用ImageLoader设置imageview的图片
     *
     * @param imageUrl 图片url
     * @param imageView ImageView
     */
    private void setImageForImageView(String imageUrl,ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView,  imageUrl);
    }

    /**
     * Holds the child views of one inflated row so that getView can refill them on reuse.
     */
    public final class Zujian {
        public ImageView imageView_game;// 比赛图片
        public TextView tv_title_name;// 标题
        public TextView tv_start_time;// 开始时间
        public TextView tv_total;// 总里程
        public TextView tv_state;// 当前状态
        public TextView tv_game_state;// 比赛状态（蓝色，绿色，灰色）
    }

}
