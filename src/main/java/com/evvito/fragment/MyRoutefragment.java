/*
 * Lists the signed-in user's saved routes. onViewCreated builds an adapter over a list that starts
 * empty. The asynchronous reply to a POST then appends one map per route to that same list and
 * refreshes the adapter. Each row map carries thumb, map_name, total_mileage and mapId strings.
 */
package com.evvito.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evvito.R;
import com.evvito.adapter.MyRouteAdapter;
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

public class MyRoutefragment extends Fragment {

	private String URL = "http://203.0.113.10/evvito/index.php?t=getMy2DMaps";
	private ListView listView = null;
	private List<Map<String, String>> list = null;
	private MyRouteAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_myroute, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) getActivity().findViewById(R.id.am_myroute_list);
		// getData returns before the reply arrives, so the adapter is built over an empty list
		// that the callback fills in place.
		list = getData();
		adapter = new MyRouteAdapter(list, getActivity());
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Replaces list with a new empty list, starts the request and returns that list; later rows
	 * appear only while callers keep this same reference.
	 */
	public List<Map<String, String>> getData() {
		list = new ArrayList<Map<String, String>>();
		loadRoutes();
		return list;
	}

	private void loadRoutes() {
		RequestParams params = new RequestParams();
		// user_id is sent only when non-null and non-empty; getCurrentUser() itself must not be
		// null here.
		if (AppContext.getCurrentUser().getUserID() != null&&!AppContext.getCurrentUser().getUserID().equals("")) {
			params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
		}
		HttpUtils http = new HttpUtils();
		// A cache expiry of zero keeps HttpUtils from answering with a cached reply, so each load
		// fetches fresh routes.
		http.configDefaultHttpCacheExpiry(0L);
		http.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The screen may have been left before the reply came.
				if (getActivity() == null) {
					return;
				}
				String s = responseInfo.result;
				System.out.println("s==========" + s);
				try {
					JSONObject job = new JSONObject(s);
					// message_code is compared as a string; on "1" the server message is toasted
					// and data parsed, and other codes leave the list empty.
					if(job.getString("message_code").equals("1")){
						Toast.makeText(getActivity(), job.getString("message_info"), Toast.LENGTH_SHORT).show();
					JSONArray jsonarray = job.getJSONArray("data");
					for (int i = 0; i < jsonarray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						String id = jsonarray.getJSONObject(i).getString("id");
						String mapname = jsonarray.getJSONObject(i).getString("mapname");
						String thumb = jsonarray.getJSONObject(i).getString("mapthumb");
						String total_mileage = jsonarray.getJSONObject(i)
								.getString("total_mileage");
						map.put("thumb", thumb);
						map.put("map_name", mapname);
						map.put("total_mileage", total_mileage);
						map.put("mapId", id);
						list.add(map);
						}
					// Relies on adapter having been assigned in onViewCreated before the reply is
					// handled.
					adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}
}
