/*
 * Friend screen as a fragment. It inflates the friend layout, both when its view is first created
 * and each time it is shown again after being hidden. Each time, it looks up the list and add icon
 * through the host activity, resets the row lists and, if a user is signed in, posts the user's id
 * to fetch pending requests and friends. The reply becomes one list of row maps, pending entries
 * (type 0) before friends (type 1), handed to FriendListAdapter.
 */
package com.evvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evvito.FriendAddActivity;
import com.evvito.R;
import com.evvito.adapter.FriendListAdapter;
import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friendfragment extends Fragment implements View.OnClickListener{
	private ListView listView = null;
	private ListView listView_myfriend = null;
	private String URL = "http://203.0.113.10/evvito/index.php?t=getFriends";
	
	private List<Map<String, Object>> list; // 数据源
	private List<Map<String, Object>> friendslist;
	private ImageView add_friend;
	private int tag;// 0为第一条数据，1为其他
	private int beflag=0;//待添加数据标志
	private int friendsflag=0;//好友数据标志
	private String b_id,b_username,b_nickname,b_headimg,b_mileage,b_rideyuan,b_grade,b_medal;
	private String f_id,f_username,f_nickname,f_headimg,f_mileage,f_rideyuan,f_grade,f_medal;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the layout's own layout_ parameters are not resolved
		// against a parent.
		return inflater.inflate(R.layout.activity_friend, null);
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// isVisible is true only while the fragment is added, not hidden and its view is attached,
		// so this reloads when the fragment is shown again and does nothing when it is hidden.
		if (isVisible()) {//判断当前页是否可见			
	        // Views are found through getActivity(), so they must already be in the host
	        // activity's window, which holds this fragment's inflated layout once it is attached.
	        listView = (ListView) getActivity().findViewById(R.id.af_listiview); 
	        // A fresh list on every show keeps rows from earlier loads from piling up.
	        list = new ArrayList<Map<String,Object>>();
			friendslist = new ArrayList<Map<String, Object>>();
			if(AppContext.getCurrentUser() == null){
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			}else{
				loadFriends();
			}
			add_friend = (ImageView) getActivity().findViewById(R.id.v_im_top_add);
			add_friend.setOnClickListener(this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Same setup as onHiddenChanged, run once when the view is first created.
        listView = (ListView) getActivity().findViewById(R.id.af_listiview); 
        list = new ArrayList<Map<String,Object>>();
		friendslist = new ArrayList<Map<String, Object>>();
		if(AppContext.getCurrentUser() == null){
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
		}else{
			loadFriends();
		}
		add_friend = (ImageView) getActivity().findViewById(R.id.v_im_top_add);
		add_friend.setOnClickListener(this);
	}
	
	
	/**
	 * Posts user_id and on success fills list, then attaches a new FriendListAdapter; the callback
	 * reads the list field when the reply arrives, so it fills the list made by the latest setup.
	 */
	private void loadFriends() {

		RequestParams params = new RequestParams();

		params.addBodyParameter("user_id",AppContext.getCurrentUser().getUserID());
		
		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Drops the reply once the fragment has left its activity, since both the toast
				// and the adapter need getActivity().
				if (getActivity() == null) return;
				try {
					JSONObject response = new JSONObject(responseInfo.result);
					int code= response.getInt("message_code");
					String info = response.getString("message_info");
					// Only message_code 1 is parsed; other codes show message_info in a toast.
					if (code==1) {
						JSONObject data = response.getJSONObject("data");
						if(data != null){
							JSONArray beFriend = data.optJSONArray("want2befriend");
							// When want2befriend is missing or not an array, one placeholder
							// pending row with beflag 0 and no user fields is added instead.
							if (beFriend==null) {
								beflag=0;
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("beflag", beflag);
								map.put("type", 0);
								map.put("tag", 0);
								list.add(map);
							}else {
								beflag=1;
								for (int i = 0; i < beFriend.length(); i++) {
										// Example: pending entries A, B, C get tags 0, 1, 1;
										// friends restart at 0.
										if (i==0) {
											tag=0;	
										}else {
											tag=1;
										}
										b_id=beFriend.getJSONObject(i).getString("id");//获取待添加好友的id
										b_username = beFriend.getJSONObject(i).getString("username");
										b_nickname = beFriend.getJSONObject(i).getString("nickname");
										b_headimg = beFriend.getJSONObject(i).getString("headimg");
										b_mileage = beFriend.getJSONObject(i).getString("mileage");
										b_rideyuan = beFriend.getJSONObject(i).getString("rideyuan");
										b_grade = beFriend.getJSONObject(i).getString("grade");
										b_medal = beFriend.getJSONObject(i).getString("medal");
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("beflag", beflag);
										map.put("type", 0);
										map.put("id", b_id);
										map.put("tag", tag);
										map.put("username",b_username);
										map.put("image",b_headimg);
										map.put("name",b_nickname);
										map.put("duanwei",b_grade);
										map.put("xunzhang",b_medal);
										map.put("qiyuan",b_rideyuan);
										map.put("licheng",b_mileage);
										list.add(map);
									}
							}
							
							JSONArray myFriends = data.optJSONArray("friends");
							// No friends array adds no rows and no placeholder.
							if (myFriends==null) {
								friendsflag=0;
							}else {
								friendsflag=1;
								for (int i = 0; i < myFriends.length(); i++) {
										if (i==0) {
											tag=0;	
										}else {
											tag=1;
										}
										f_id=myFriends.getJSONObject(i).getString("id");//获取好友的id
										f_username = myFriends.getJSONObject(i).getString("username");
										f_nickname = myFriends.getJSONObject(i).getString("nickname");
										f_headimg = myFriends.getJSONObject(i).getString("headimg");
										f_mileage = myFriends.getJSONObject(i).getString("mileage");
										f_rideyuan = myFriends.getJSONObject(i).getString("rideyuan");
										f_grade = myFriends.getJSONObject(i).getString("grade");
										f_medal = myFriends.getJSONObject(i).getString("medal");
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("friendsflag", friendsflag);
										map.put("id", f_id);
										map.put("type", 1);
										map.put("tag", tag);
										map.put("username",f_username);
										map.put("image",f_headimg);
										map.put("name",f_nickname);
										map.put("duanwei",f_grade);
										map.put("xunzhang",f_medal);
										map.put("qiyuan",f_rideyuan);
										map.put("licheng",f_mileage);
										list.add(map);
									}
							}
						}
					}else {
						Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Outside the try, so the adapter is attached even after a non-1 code or a JSON
				// error, showing any rows added before it.
				listView.setAdapter(new FriendListAdapter(getActivity(), list));
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// The add icon opens FriendAddActivity from the host activity; other views do nothing.
		case R.id.v_im_top_add:
			Intent intent = new Intent();
			intent.setClass(getActivity(), FriendAddActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	
	
	
}
