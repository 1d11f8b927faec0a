/*
 * Binds a list of string maps to list rows. Each row shows the map's "name" text and an image
 * whose URL comes from ImagesUrl.Urls at the same position, loaded through ImageLoaderUtil. Row
 * views are inflated once and then recycled, with a Zujian holder kept in the view tag so the
 * child views are looked up only once. Tapping a row opens RouteBookActivity with that row's "url"
 * and "mapid" when AppContext holds a user with an ID. Otherwise it opens LoginActivity.
 */
package com.evvito.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvito.ImagesUrl;
import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.RouteBookActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;

import java.util.List;
import java.util.Map;

/**
 * 发现线路的数据适配器
 */
public class RoadBookLineAdapter extends BaseAdapter {

    /**
     * Each map is one row, and the keys read are "name", "url" and "mapid". getCount and getItem
     * work directly on this list.
     */
    private List<Map<String, String>> data; //一行中数据的数据

    private Context context;
    private LayoutInflater layoutInflater;

    public RoadBookLineAdapter(List<Map<String, String>> data, Context context) {
        super();
        this.data = data;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }//返回数据集的条目数

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }//按position取对应的数据

    @Override
    public long getItemId(int position) {
        return position;
    }//返回一个唯一标识，一般为当前行position


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Zujian zujian;
        // The image URL is indexed by the same position as data, so ImagesUrl.Urls needs at least
        // as many entries as the data list has rows.
        String url = ImagesUrl.Urls[position];
        if (convertView == null) {
            zujian = new Zujian();
            //如果view是空时，调用 LayoutInflater去实例化一个view，并实例化一个converView中的对象
            //第一个参数是资源文件，第二个是父类的View，一般用null
            convertView = layoutInflater.inflate(R.layout.item_roadbooklinelist, null);
            //实例化converView中的对象，并关联起来
            zujian.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.ir_relative);
            // Zujian uses the name tv_image_road for an ImageView, not a TextView.
            zujian.tv_image_road = (ImageView) convertView.findViewById(R.id.tv_image_road);
            zujian.textView1_name = (TextView) convertView.findViewById(R.id.textView1_name);
            //调用setTag，为converView中的对象打上标识。
            convertView.setTag(zujian);
        } else {
            //如果view不为空时,通过getTag取出已保存的控件对象
            zujian = (Zujian) convertView.getTag();
        }
        //把data对应的值赋给converView中控件对象
        zujian.textView1_name.setText((data.get(position)).get("name"));
        // This runs on every bind, so a recycled view gets the image for its current position.
        setImageForImageView(url, zujian.tv_image_road);

        // A new listener is set on every bind, so a recycled row's click uses the position it is
        // bound to now rather than the one it was first created for.
        zujian.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the user and the user's ID must be non-null to count as logged in. A user
                // object without an ID is sent to login.
                if(AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null){
                    Intent intent = new Intent();

                    String gpxUrl = data.get(position).get("url");
                    String mapid = data.get(position).get("mapid");

                    intent.putExtra("gpxUrl", gpxUrl); //gpxUrl
                    // Appending "" turns mapid into a String extra.
                    intent.putExtra("mapid", mapid + ""); //mapid

                    intent.setClass(context, RouteBookActivity.class);
                    context.startActivity(intent); //这是从当前Activity跳转到指定Activity
                }else{
                    Intent intent = new Intent(context, LoginActivity.class);
                    // fromType 1 tells LoginActivity which screen started the login.
                    intent.putExtra("fromType", 1);
                    context.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    /**
     * 为了方便控件对象的添加，这里采用了内部类
     */
    public final class Zujian {
        public RelativeLayout relativeLayout;
        public ImageView tv_image_road;
        public TextView textView1_name;

    }

    /**
     * This delegates to ImageLoaderUtil.courseImageLoader, which takes the view first and the URL
     * second.
     */
    private void setImageForImageView(String imageUrl, ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }

}
