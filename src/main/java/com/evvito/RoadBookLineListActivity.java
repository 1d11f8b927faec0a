/*
 * Shows a list of road-book routes fetched from a server and lets the user filter it by name.
 * getData posts one xUtils request and returns an empty list at once; the request's success
 * callback fills that same list and notifies the adapter built over it in onCreate. Each row is a
 * map with the keys image, name, url and mapid, and the image strings are also published in row
 * order to ImagesUrl.Urls. The search button builds a new filtered adapter and leaves the full
 * list untouched, so every search starts from all rows.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvito.adapter.RoadBookLineAdapter;
import com.evvito.context.AppContext;
import com.evvito.view.LineListView;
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

/**
 * 路书MapListActivity
 */
public class RoadBookLineListActivity extends BaseActivity implements
		OnClickListener
{

	private ImageView back;

	private String gpxpath;

	private RequestParams params = null;

	private ListView listView = null;

	/**
	 * Rows shown by the adapter; onSuccess fills it, and onClick searches it.
	 */
	private List<Map<String, String>> list = null;
	private RoadBookLineAdapter adapter = null;

	private final LineListView lineListView = null;
	private String search_value;
	private ImageView ivsearch;
	private EditText search;
	/**
	 * Image strings, one per row of the last response, in the same order as the rows.
	 */
	private String[] urls;

	private String URL = "http://203.0.113.10/evvito/index.php?t=getLushu&user_id=";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_road_book_line_list);
		listView = (ListView) findViewById(R.id.listView_line_road);
		// getData returns before the response arrives, so the list is empty here, and the adapter
		// shares this list object.
		list = getData();
		adapter = new RoadBookLineAdapter(list, this);
		listView.setAdapter(adapter);
		initView();
	}

	@Override
	public void initView()
	{
		try
		{
			// 根据id给top赋值
			initTop(this, this.getString(R.string.faquir));
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		// 根据id获取界面中的元素
		search = (EditText) findViewById(R.id.ac_ed_login_search);
		// Only the text present at start-up; onClick reads the box again on each search.
		search_value = search.getText().toString();
		ivsearch = (ImageView) findViewById(R.id.ac_im_login_bg_search);
		ivsearch.setOnClickListener(this);
	}

	public List<Map<String, String>> getData()
	{
		list = new ArrayList<Map<String, String>>();
		params = new RequestParams();
		HttpUtils httpUtils = new HttpUtils();
		// An expiry of zero keeps xUtils from serving this response out of its HTTP cache.
		httpUtils.configDefaultHttpCacheExpiry(0);

		// With no user from getCurrentUser the request is sent with an empty user_id.
		if (AppContext.getCurrentUser() != null)
		{
			URL += AppContext.getCurrentUser().getUserID();
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, this.URL,
				new RequestCallBack<String>()
				{
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						String s = responseInfo.result;
						System.out.println("s-----------" + s);
						try
						{
							JSONObject jsonO = new JSONObject(s);

							System.out.println("jsonO---->" + jsonO);
							// Rows are added only when message_code is 1; any other code, a JSON
							// error or a failed request leaves the list empty.
							if (jsonO.getInt("message_code") == 1)
							{
								JSONArray jsonArray = jsonO.getJSONArray(
										"data");
								urls = new String[jsonArray.length()];
								for (int i = 0; i < jsonArray.length(); i++)
								{
									Map<String, String> map = new HashMap<String, String>();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									urls[i] = jsonObject
											.getString("image");
									String name = jsonObject.getString("name");
									String mapid = jsonObject.getString("id");
									String url = jsonObject.getString("url");
									map.put("image", urls[i]);
									map.put("name", name);
									map.put("url", url);
									map.put("mapid", mapid);
									list.add(map);
								}
								// Replaces the shared image array so its indexes line up with the
								// rows just added.
								ImagesUrl.Urls = urls;
								// Required because rows were added to the adapter's list after the
								// adapter was built.
								adapter.notifyDataSetChanged();
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s)
					{
					}
				});

		return list;
	}

	@Override
	public void updateUi(Message msg)
	{
	}

	@Override
	public void onClick(View v)
	{
		if (v == ivsearch)
		{
			search_value = search.getText().toString();
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			List<String> foundUrls = new ArrayList<String>();
			for (Map<String, String> map : list)
			{
				// This is a case-sensitive substring match, and an empty query matches every row.
				// Example: with rows "East Loop" and "West Loop", the query "Loop" keeps both rows
				// and "East" keeps only the first.
				if (map.get("name").contains(search_value))
				{
					found.add(map);
					foundUrls.add(map.get("image"));
				}
			}
			// Keeps ImagesUrl.Urls aligned with the filtered rows, not with the full list.
			ImagesUrl.Urls = foundUrls.toArray(new String[0]);
			// A new adapter over the matches, so the list field still holds every row for the next
			// search.
			listView.setAdapter(new RoadBookLineAdapter(found, this));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		System.out.println("line竟然被destroy");

	}
}
