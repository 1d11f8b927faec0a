/*
 * Shows the current rider's profile summary (head image, grade, medal, nickname, mileage,
 * rideyuan, app version) and sends taps on the menu rows to other screens, or shows a login prompt
 * when no user id is set. onViewCreated fills the views from AppContext's current user.
 * onActivityResult and onHiddenChanged call loadData. Right after a logout, loadData only
 * refreshes the views from memory. Otherwise it posts the stored credentials to the server and, on
 * a nonzero message_code, builds a new User, stores it in AppContext and fills the views again.
 * The shared state is AppContext's current user, the private "userInfo" preferences and the
 * exittag flag.
 */
package com.evvito.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.User;
import com.evvito.HistoryActivity;
import com.evvito.LoginActivity;
import com.evvito.MatchActivity;
import com.evvito.PasswordModifyActivity;
import com.evvito.R;
import com.evvito.RouteActivity;
import com.evvito.StartActivity;
import com.evvito.context.AppContext;
import com.evvito.personal.PersonalInfoModifyActivity;
import com.evvito.utils.ImageLoaderUtil;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment{

	/**
	 * Handle to the private "userInfo" preferences; every exit handler clears the stored login
	 * keys through it, so it must be assigned before any exit button can be tapped.
	 */
	private SharedPreferences sp;
	/**
	 * Profile values parsed from the login response's data object in onSuccess, then copied into a
	 * new User; each successful reply overwrites them, and a parse failure part-way can leave a
	 * mix of old and new values here.
	 */
	int id;
	private String username;
	private String nicknamestr;
	private String score;
	private String headimg;
	private String sex;
	private String age;
	private String year;
	private String month;
	private String weight;
	private String height;
	private String province;
	private String city;
	private String address;
	private String tel;
	private String qq;
	private String yy;
	private String mileage;
	private int rideyuanint;
	private int gradeint;
	private String medalstr;
	private int medal_rank;
	private int role;
	private int status;
	private String update_time;
	private String create_time;
	private int tag=0;
	/**
	 * Endpoint for the login POST in loadData; the server action is chosen by the body parameter
	 * t, not by the path.
	 */
	private String URL = "http://203.0.113.10/evvito/index.php";
	private String imgurl = "http://203.0.113.10/evvito/";
	/**
	 * View references are looked up again from the activity on every refresh, so each one holds
	 * whatever the latest lookup returned.
	 */
	private ImageView headimgiv;
	private String imgstr;
	private TextView grade;
	private TextView medal;
	private TextView nickname;
	private TextView count;
	private TextView rideyuan;
	private RelativeLayout person_info;
	private RelativeLayout account;
	private RelativeLayout car_info;
	private RelativeLayout mycourt;
	private RelativeLayout myhistory;
	private RelativeLayout myroute;
	private RelativeLayout myfriend;
	private TextView version;
	private Button exit;
	/**
	 * Head image URL last read from the current user; it is also printed to standard output before
	 * loading.
	 */
	private String url;
	// set to 1 after logout so the next loadData only refreshes the views
	private int exittag=0;
	
	/**
	 * Inflates the profile layout with a null parent, so the view is returned unattached and the
	 * fragment manager attaches it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_personal_list, null);
	}
	/**
	 * Every request code and result code leads here to a reload, so returning from login (request
	 * 3) or from profile editing (request 1) fetches the profile again, unless exittag is set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadData();
	}

	/**
	 * Passes the arguments to ImageLoaderUtil in reversed order (view first, then URL); the
	 * loading and caching are handled there.
	 */
	private void setImageForImageView(String imageUrl, ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView,imageUrl);
    }
	/**
	 * Runs after onCreateView, so the inflated layout is in place. It fills each view once from
	 * the in-memory user and attaches the click listeners that gate every row on the login state.
	 */
	@Override
	public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Assigned here first so that the exit listener below has a preferences handle.
		sp=getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		
		// Views are found through the activity's hierarchy instead of the view passed in, so this
		// works only while the fragment's layout is attached to that activity.
		headimgiv = (ImageView) getActivity().findViewById(R.id.iv_person);
        // With no user, or a user with no head image URL, the bundled default drawable is shown;
        // otherwise the URL is handed to the image loader.
        if(AppContext.getCurrentUser()==null){
        	headimgiv.setImageResource(R.mipmap.bt_person);
        }else if(AppContext.getCurrentUser().getHeadimg()==null){
        	headimgiv.setImageResource(R.mipmap.bt_person);
        }else {
            url = AppContext.getCurrentUser().getHeadimg();
            System.out.println(url+"---------------------");
            setImageForImageView(url,headimgiv);
        }
        

        // Tapping the head image shows the "logged" toast when a user id exists. Otherwise it
        // opens LoginActivity with request code 3, and its result comes back through
        // onActivityResult, which reloads the profile.
        headimgiv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getUserID()!=null){					
					Toast.makeText(getActivity(),getString(R.string.logged),Toast.LENGTH_SHORT).show();
				}else{
					Intent intent=new Intent();
					intent.setClass(getActivity(),LoginActivity.class);
					startActivityForResult(intent,3);
				}

			}
		});
        grade = (TextView) getActivity().findViewById(R.id.apl_grade);
        
        // With no user the grade reads "0 段" at 14sp. Otherwise the grade number gets the same
        // suffix with no space, e.g. grade 3 gives "3段".
        if(AppContext.getCurrentUser()==null){
        	grade.setText("0 段");
        	grade.setTextSize(14);
        }else{
        	grade.setText(AppContext.getCurrentUser().getGrade()+"段");
        }
        
        // Without a user the medal field shows a zero placeholder at 14sp; otherwise it shows the
        // user's medal text as is.
        medal = (TextView) getActivity().findViewById(R.id.apl_medal);
        if(AppContext.getCurrentUser()==null){
        	medal.setText("0 ");
        	medal.setTextSize(14);
        }else{
        	medal.setText(AppContext.getCurrentUser().getMedal());
        }
        nickname = (TextView) getActivity().findViewById(R.id.apl_nickname);
        // The login tip replaces the nickname when there is no user or its id is missing, so a
        // logged-out screen invites the user to log in.
        if (AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID()==""||AppContext.getCurrentUser().getUserID()==null){
        	nickname.setText(getResources().getString(R.string.logintip));
        	nickname.setTextSize(14);
        }else {
            nickname.setText(AppContext.getCurrentUser().getNickname());
        }
        // Mileage is held as a string. A null value shows "0km"; otherwise it is parsed and
        // rounded to one decimal by changeDouble, e.g. "12.34" becomes 12.3 and the view shows
        // "12.3km".
        count = (TextView) getActivity().findViewById(R.id.tv_count);
        if(AppContext.getCurrentUser()==null){
        	count.setText("0km");
        	count.setTextSize(14);
        }else if (AppContext.getCurrentUser().getMileage()==null){
        	count.setText("0km");
        }else {
        	// Double.valueOf needs a numeric string; a non-numeric mileage throws
        	// NumberFormatException at this point.
        	count.setText(changeDouble(Double.valueOf(AppContext.getCurrentUser().getMileage()))+"km");
        }
        rideyuan = (TextView) getActivity().findViewById(R.id.apl_rideyuan);
        if(AppContext.getCurrentUser()==null){
        	rideyuan.setText("0");
        	rideyuan.setTextSize(14);
        }else{
        	// Concatenating with an empty string turns the int into text; passing the bare int to
        	// setText would make Android treat it as a string resource id.
        	rideyuan.setText(""+AppContext.getCurrentUser().getRideyuan());
        }
        person_info=(RelativeLayout)getActivity().findViewById(R.id.relative_person_info);
        // Each gated row uses the same test: no user, or a user id that is empty or null, shows
        // the pleaselogin toast instead of navigating.
        person_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID()==""||AppContext.getCurrentUser().getUserID()==null){
					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
				}else{
				Intent intent=new Intent();
				intent.setClass(getActivity(),PersonalInfoModifyActivity.class);
				// Request code 1 makes onActivityResult reload the profile after editing, so the
				// edited values are fetched again from the server.
				startActivityForResult(intent,1);
				}
			}
		});
        car_info=(RelativeLayout)getActivity().findViewById(R.id.relative_car_info);
        car_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID()==""||AppContext.getCurrentUser().getUserID()==null){
					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
				}else {
					// For logged-in users this row only shows a fixed message and opens nothing.
					Toast.makeText(getActivity(),"暂未开放",Toast.LENGTH_SHORT).show();
				}
			}
		});
        account=(RelativeLayout)getActivity().findViewById(R.id.relative_person_account);
        account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID() ==""||AppContext.getCurrentUser().getUserID() ==null){
					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
				}else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), PasswordModifyActivity.class);
					// Started without a result, so returning from the password screen does not
					// trigger onActivityResult from this launch.
					startActivity(intent);
				}
			}
		});
        mycourt=(RelativeLayout)getActivity().findViewById(R.id.relative_my_match);
        mycourt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID() ==""||AppContext.getCurrentUser().getUserID() ==null){
					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
				}else {
				Intent intent=new Intent();
				intent.setClass(getActivity(),MatchActivity.class);
				startActivity(intent);
				}
			}
		});
        myroute=(RelativeLayout)getActivity().findViewById(R.id.relative_route);
        myroute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID() ==""||AppContext.getCurrentUser().getUserID() ==null){
					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
				}else {
					Intent intent=new Intent(getActivity(),RouteActivity.class);
					startActivity(intent);
				}
			}
		});

        myhistory=(RelativeLayout)getActivity().findViewById(R.id.relative_person_his);
        myhistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(AppContext.getCurrentUser()==null||AppContext.getCurrentUser().getUserID() ==""||AppContext.getCurrentUser().getUserID() ==null){
					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
				}else {
					Intent intent=new Intent();
					intent.setClass(getActivity(),HistoryActivity.class);
					startActivity(intent);
				}
			}
		});

       
        
        // Reads this app's own package info to show its versionName; if the lookup throws, the
        // exception is printed and info stays null.
        PackageInfo    info = null;
        PackageManager manager = getActivity().getPackageManager();
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        myfriend=(RelativeLayout)getActivity().findViewById(R.id.relative_friend);


        // The friend row is shown and given a listener only when both the user and its id are
        // non-null; otherwise it is removed from layout with GONE.
        if (AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getUserID() != null) {
            myfriend.setVisibility(View.VISIBLE);
            myfriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
					intent.setClass(getActivity(), FriendActivity.class);
					startActivity(intent);
                }
            });
        }else{
            myfriend.setVisibility(View.GONE);
        }
        version=(TextView)getActivity().findViewById(R.id.relative_currversion);
        // Appends the package's versionName directly after the currentversion string resource.
        version.setText(getResources().getString(R.string.currentversion)+info.versionName);
        sp=getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        
        // The exit button appears only for a user with a non-null id.
        exit=(Button)getActivity().findViewById(R.id.apl_exit);
        if(AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null){
            exit.setVisibility(View.VISIBLE);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// The flag is raised before leaving, so the next loadData (from
                	// onHiddenChanged or onActivityResult) refreshes the views from memory instead
                	// of posting the cleared credentials.
                	exittag=1;
                	// The four stored login keys are overwritten with empty strings. commit writes
                	// them synchronously, so they are saved before StartActivity is launched.
                	SharedPreferences.Editor editor=sp.edit();
                	editor.putString("USER_NAME","");
                    editor.putString("PASSWORD","");
    				editor.putString("USER_ID","");
    				editor.putString("weixin_openid","");
    				editor.commit();
    				// Replaces the current user with a freshly constructed User rather than null,
    				// so later checks that only test getCurrentUser() for null still pass; the id
    				// checks decide whether the user counts as logged in.
    				AppContext.setUser(new User());
    				AppContext.xzCode="";
    				Intent intent=new Intent();
    				intent.setClass(getActivity(),StartActivity.class);
    				startActivity(intent);
                }
            });
        }else{
            exit.setVisibility(View.GONE);
        }

	}
	/**
	 * Rounds to one decimal place by formatting and then parsing, e.g. 12.34 formats as "12.3 "
	 * and is returned as 12.3, and 5 becomes 5.0, which shows as "5.0km".
	 */
	public double changeDouble(Double dou){
		// Locale.US fixes the decimal separator to '.', which parseDouble requires; the trailing
		// space in the pattern is a literal suffix, and parseDouble ignores surrounding
		// whitespace. Ties round half-even, DecimalFormat's default.
		NumberFormat nf  =  new  DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));
		 return Double.valueOf(Double.parseDouble(nf.format(dou)));
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
//		  获取登陆信息
		loadData();
	}
	/**
	 * Has two branches. Right after a logout (exittag 1) it redraws every view from the in-memory
	 * user with no network call. Otherwise it sends an asynchronous login request and redraws only
	 * after a successful reply.
	 */
	private void loadData(){
		if(exittag==1){
			// Resetting the flag first means only one refresh skips the network; the following
			// call requests the profile again.
			exittag=0;
			headimgiv = (ImageView) getActivity().findViewById(R.id.iv_person);
	        if(AppContext.getCurrentUser()==null){
	        	headimgiv.setImageResource(R.mipmap.bt_person);
	        }else if(AppContext.getCurrentUser().getHeadimg()==null){
	        	headimgiv.setImageResource(R.mipmap.bt_person);
	        }else {
	            url = AppContext.getCurrentUser().getHeadimg();
	            System.out.println(url+"---------------------");
	            setImageForImageView(url,headimgiv);
	        }


	        // setOnClickListener keeps a single listener, so each listener set here replaces the
	        // one attached in onViewCreated.
	        headimgiv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// In this branch the listeners read the user id straight from AppContext, so
					// they depend on the user that logout set being non-null.
					if(AppContext.getCurrentUser().getUserID()!=null&&AppContext.getCurrentUser().getUserID()!=""){
						Toast.makeText(getActivity(),getString(R.string.logged),Toast.LENGTH_SHORT).show();
					}else{
						Intent intent=new Intent();
						intent.setClass(getActivity(),LoginActivity.class);
						startActivityForResult(intent,3);
					}

				}
			});
	        grade = (TextView) getActivity().findViewById(R.id.apl_grade);

	        if(AppContext.getCurrentUser()==null){
	        	grade.setText("0 段");
	        	grade.setTextSize(14);
	        }else{
	        	grade.setText(AppContext.getCurrentUser().getGrade()+"段");
	        }

	        medal = (TextView) getActivity().findViewById(R.id.apl_medal);
	        if(AppContext.getCurrentUser()==null){
	        	medal.setText("0 ");
	        	medal.setTextSize(14);
	        }else{
	        	medal.setText(AppContext.getCurrentUser().getMedal());
	        }
	        nickname = (TextView) getActivity().findViewById(R.id.apl_nickname);
	        // Unlike the first fill, this nickname check tests only for a null user; a user with
	        // no id shows whatever getNickname returns.
	        if(AppContext.getCurrentUser()==null){
	        	nickname.setText(getResources().getString(R.string.logintip));
	        	nickname.setTextSize(14);
	        }else {
	            nickname.setText(AppContext.getCurrentUser().getNickname());
	        }
	        count = (TextView) getActivity().findViewById(R.id.tv_count);
	        if(AppContext.getCurrentUser()==null){
	        	count.setText("0km");
	        	count.setTextSize(14);
	        }else if (AppContext.getCurrentUser().getMileage()==null){
	        	count.setText("0km");
	        }else {
	        	count.setText(changeDouble(Double.valueOf(AppContext.getCurrentUser().getMileage()))+"km");
	        }
	        rideyuan = (TextView) getActivity().findViewById(R.id.apl_rideyuan);
	        if(AppContext.getCurrentUser()==null){
	        	rideyuan.setText("0");
	        	rideyuan.setTextSize(14);
	        }else{
	        	rideyuan.setText(""+AppContext.getCurrentUser().getRideyuan());
	        }
	        person_info=(RelativeLayout)getActivity().findViewById(R.id.relative_person_info);
	        person_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
					Intent intent=new Intent();
					intent.setClass(getActivity(),PersonalInfoModifyActivity.class);
					startActivityForResult(intent,1);
					}else{
						Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
					}
				}
			});
	        car_info=(RelativeLayout)getActivity().findViewById(R.id.relative_car_info);
	        car_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
						Toast.makeText(getActivity(),"暂未开放",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
					}
				}
			});
	        account=(RelativeLayout)getActivity().findViewById(R.id.relative_person_account);
	        account.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
					Intent intent=new Intent();
					intent.setClass(getActivity(),PasswordModifyActivity.class);
					startActivity(intent);
					}else{
						Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
					}
				}
			});
	        mycourt=(RelativeLayout)getActivity().findViewById(R.id.relative_my_match);
	        mycourt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
					Intent intent=new Intent();
					intent.setClass(getActivity(),MatchActivity.class);
					startActivity(intent);
					}else{
						Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
					}
				}
			});
	        myroute=(RelativeLayout)getActivity().findViewById(R.id.relative_route);
	        myroute.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
	                Intent intent=new Intent(getActivity(),RouteActivity.class);
	                startActivity(intent);
	                }else{
	                    Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
	                }
	            }
	        });
	        myhistory=(RelativeLayout)getActivity().findViewById(R.id.relative_person_his);
	        myhistory.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
	                Intent intent=new Intent();
	                intent.setClass(getActivity(), HistoryActivity.class);
	                startActivity(intent);
	                }else{
	                    Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
	                }
	            }
	        });
	        PackageInfo    info = null;
	        PackageManager manager = getActivity().getPackageManager();
	        try {
	            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        // The friend row's visibility is decided again from the current user, so after logout
	        // it is hidden if the new User's id is null.
	        myfriend=(RelativeLayout)getActivity().findViewById(R.id.relative_friend);


	        if (AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getUserID() != null) {
	            myfriend.setVisibility(View.VISIBLE);
	            myfriend.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent=new Intent();
						intent.setClass(getActivity(), FriendActivity.class);
						startActivity(intent);
	                }
	            });
	        }else{
	            myfriend.setVisibility(View.GONE);
	        }
	        version=(TextView)getActivity().findViewById(R.id.relative_currversion);
	        // Same version text as in onViewCreated; the resources are reached through the
	        // activity here.
	        version.setText(getActivity().getResources().getString(R.string.currentversion)+info.versionName);
	        sp=getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);

	        exit=(Button)getActivity().findViewById(R.id.apl_exit);
	        // Here the exit button also needs a non-empty id, so a user whose id is the empty
	        // string has it hidden.
	        if(AppContext.getCurrentUser().getUserID() != null && !AppContext.getCurrentUser().getUserID().equals("")){
	            exit.setVisibility(View.VISIBLE);
	            exit.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	exittag=1;
	                	SharedPreferences.Editor editor=sp.edit();
	                	editor.putString("USER_NAME","");
	                    editor.putString("PASSWORD","");
	    				editor.putString("USER_ID","");
	    				editor.putString("weixin_openid","");
	    				editor.commit();
	    				AppContext.setUser(new User());
	    				AppContext.xzCode="";
	    				Intent intent=new Intent();
	    				intent.setClass(getActivity(), StartActivity.class);
	    				startActivity(intent);
	                }
	            });
	        }else{
	            exit.setVisibility(View.GONE);
	        }
		}else{
		        // Builds a form-encoded POST with t=login and os=android; the reply carries the
		        // user's full profile.
		        RequestParams param=new RequestParams();
		        param.addBodyParameter("t","login");
		        // Credentials are sent only when a user with a non-null id exists; otherwise the
		        // body holds just t, os and push_token.
		        if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null){
		            param.addBodyParameter("user_name",AppContext.getCurrentUser().getUsername());
		        }
		        if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null){
		            param.addBodyParameter("user_passwd",AppContext.getCurrentUser().getPassword());
		        }
		        param.addBodyParameter("os","android");
		        // A null client id is sent as the text "null", because of the string
		        // concatenation.
		        String cid = getCid();
		        param.addBodyParameter("push_token", ""+cid);
		        HttpUtils httpUtils=new HttpUtils();
		        // A cache expiry of zero keeps the HTTP helper from reusing a cached reply, so
		        // each call reaches the server.
		        httpUtils.configDefaultHttpCacheExpiry(0);
		        // The send is asynchronous; loadData returns at once and every view update happens
		        // in onSuccess.
		        httpUtils.send(HttpRequest.HttpMethod.POST, URL, param, new RequestCallBack<String>() {
		            @Override
		            public void onSuccess(ResponseInfo<String> responseInfo) {
		                SharedPreferences.Editor editor=sp.edit();
		                String s=responseInfo.result;
		                System.out.println("s+++++++"+s);
		                try {
		                    JSONObject jsonObject=new JSONObject(responseInfo.result);
		                    // A nonzero message_code is the only case that gets parsed; zero
		                    // leaves the fields, AppContext and the views unchanged.
		                    int messagecode=jsonObject.getInt("message_code");
		                    String messageinfo=jsonObject.getString("message_info");
		                    if(messagecode!=0){
		                        JSONObject jsono=jsonObject.getJSONObject("data");

		                        // getInt and getString throw JSONException when a key is missing
		                        // or has the wrong type. The catch below then skips everything
		                        // after it, so AppContext keeps the previous user.
		                        id=jsono.getInt("id");
		                        username=jsono.getString("username");
		                        nicknamestr=jsono.getString("nickname");
		                        score=jsono.getString("score");
		                        headimg=jsono.getString("headimg");
		                        sex=jsono.getString("sex");
		                        age=jsono.getString("age");
		                        year=jsono.getString("year");
		                        month=jsono.getString("month");
		                        weight=jsono.getString("weight");
		                        height=jsono.getString("height");
		                        province=jsono.getString("province");
		                        city=jsono.getString("city");
		                        address=jsono.getString("address");
		                        tel=jsono.getString("tel");
		                        qq=jsono.getString("qq");
		                        yy=jsono.getString("yy");
		                        mileage=jsono.getString("mileage");
		                        rideyuanint=jsono.getInt("rideyuan");
		                        gradeint=jsono.getInt("grade");
		                        medalstr=jsono.getString("medal");
		                        medal_rank=jsono.getInt("medal_rank");
		                        role=jsono.getInt("role");
		                        status=jsono.getInt("status");
		                        update_time=jsono.getString("update_time");
		                        create_time=jsono.getString("create_time");
		                        User user = new User();
		                        user.setUsername(username);
		                        // The reply's fields read here include no password, so the
		                        // password is carried over from the user that made the request.
		                        user.setPassword(AppContext.getCurrentUser().getPassword());
		                        // The numeric id becomes a string through concatenation, e.g. 42
		                        // gives "42"; every login gate tests this string.
		                        user.setUserID(""+id);
		                        user.setUsername(username);
		                        user.setScore(score);
		                        user.setAddress(address);
		                        user.setAge(age);
		                        user.setCity(city);
		                        user.setCreate_time(create_time);
		                        user.setGrade(gradeint);
		                        user.setHeadimg(headimg);
		                        user.setHeight(height);
		                        user.setMedal(medalstr);
		                        user.setMedal_rank(medal_rank);
		                        user.setMileage(mileage);
		                        user.setMonth(month);
		                        user.setNickname(nicknamestr);
		                        user.setProvince(province);
		                        user.setQq(qq);
		                        user.setRideyuan(rideyuanint);
		                        user.setRole(role);
		                        user.setSex(sex);
		                        user.setYy(yy);
		                        user.setYear(year);
		                        user.setWeight(weight);
		                        user.setTel(tel);
		                        user.setStatus(status);
		                        user.setUpdate_time(update_time);
		                        // The new user is stored before the activity check, so AppContext
		                        // is updated even when the fragment has already been detached.
		                        AppContext.setUser(user);
		                        // The reply can arrive after the fragment leaves its activity;
		                        // getActivity() is then null, and all the view work below is
		                        // skipped.
		                        if(getActivity()==null){
		                        	return;
		                        }
		                        headimgiv = (ImageView) getActivity().findViewById(R.id.iv_person);
		                        if(AppContext.getCurrentUser()==null){
		                        	headimgiv.setImageResource(R.mipmap.bt_person);
		                        }else if(AppContext.getCurrentUser().getHeadimg()==null){
		                        	headimgiv.setImageResource(R.mipmap.bt_person);
		                        }else {
		                            url = AppContext.getCurrentUser().getHeadimg();
		                            System.out.println(url+"---------------------");
		                            setImageForImageView(url,headimgiv);
		                        }


		                        headimgiv.setOnClickListener(new View.OnClickListener() {
		                			@Override
		                			public void onClick(View view) {
		                				if(AppContext.getCurrentUser().getUserID()!=null&&AppContext.getCurrentUser().getUserID()!=""){
		                					Toast.makeText(getActivity(),getString(R.string.logged),Toast.LENGTH_SHORT).show();
		                				}else{
		                					Intent intent=new Intent();
		                					intent.setClass(getActivity(),LoginActivity.class);
		                					startActivityForResult(intent,3);
		                				}

		                			}
		                		});
		                        grade = (TextView) getActivity().findViewById(R.id.apl_grade);

		                        if(AppContext.getCurrentUser()==null){
		                        	grade.setText("0 段");
		                        	grade.setTextSize(14);
		                        }else{
		                        	grade.setText(AppContext.getCurrentUser().getGrade()+"段");
		                        }

		                        medal = (TextView) getActivity().findViewById(R.id.apl_medal);
		                        if(AppContext.getCurrentUser()==null){
		                        	medal.setText("0 ");
		                        	medal.setTextSize(14);
		                        }else{
		                        	medal.setText(AppContext.getCurrentUser().getMedal());
		                        }
		                        nickname = (TextView) getActivity().findViewById(R.id.apl_nickname);
		                        // This fill checks the nickname itself: a null or empty nickname
		                        // shows the login tip at 14sp.
		                        if(AppContext.getCurrentUser().getNickname()==null||AppContext.getCurrentUser().getNickname().equals("")){
		                        	nickname.setText(getResources().getString(R.string.logintip));
		                        	nickname.setTextSize(14);
		                        }else {
		                            nickname.setText(AppContext.getCurrentUser().getNickname());
		                        }
		                        count = (TextView) getActivity().findViewById(R.id.tv_count);
		                        if(AppContext.getCurrentUser()==null){
		                        	count.setText("0km");
		                        	count.setTextSize(14);
		                        }else if (AppContext.getCurrentUser().getMileage()==null){
		                        	count.setText("0km");
		                        }else {
		                        	count.setText(changeDouble(Double.valueOf(AppContext.getCurrentUser().getMileage()))+"km");
		                        }
		                        rideyuan = (TextView) getActivity().findViewById(R.id.apl_rideyuan);
		                        if(AppContext.getCurrentUser()==null){
		                        	rideyuan.setText("0");
		                        	rideyuan.setTextSize(14);
		                        }else{
		                        	rideyuan.setText(""+AppContext.getCurrentUser().getRideyuan());
		                        }
		                        // Only some rows get new listeners in this reply path; the car,
		                        // match and route rows keep the listeners attached earlier, and
		                        // those read AppContext at tap time.
		                        person_info=(RelativeLayout)getActivity().findViewById(R.id.relative_person_info);
		                        person_info.setOnClickListener(new View.OnClickListener() {
		                			@Override
		                			public void onClick(View view) {
		                				if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
		                				Intent intent=new Intent();
		                				intent.setClass(getActivity(),PersonalInfoModifyActivity.class);
		                				startActivityForResult(intent,1);
		                				}else{
		                					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
		                				}
		                			}
		                		});

		                        account=(RelativeLayout)getActivity().findViewById(R.id.relative_person_account);
		                        account.setOnClickListener(new View.OnClickListener() {
		                			@Override
		                			public void onClick(View view) {
		                				if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
		                				Intent intent=new Intent();
		                				intent.setClass(getActivity(),PasswordModifyActivity.class);
		                				startActivity(intent);
		                				}else{
		                					Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
		                				}
		                			}
		                		});

		                        myhistory=(RelativeLayout)getActivity().findViewById(R.id.relative_person_his);
		                        myhistory.setOnClickListener(new View.OnClickListener() {
		                            @Override
		                            public void onClick(View view) {
		                                if(AppContext.getCurrentUser().getUserID()!=""&&AppContext.getCurrentUser().getUserID()!=null){
		                                Intent intent=new Intent();
		                                intent.setClass(getActivity(), HistoryActivity.class);
		                                startActivity(intent);
		                                }else{
		                                    Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
		                                }
		                            }
		                        });


		                        // The package lookup is repeated so the version line is set again
		                        // along with the rest of the screen.
		                        PackageInfo    info = null;
		                        PackageManager manager = getActivity().getPackageManager();
		                        try {
		                            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
		                        } catch (PackageManager.NameNotFoundException e) {
		                            e.printStackTrace();
		                        }
		                        myfriend=(RelativeLayout)getActivity().findViewById(R.id.relative_friend);


		                        if (AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getUserID() != null) {
		                            myfriend.setVisibility(View.VISIBLE);
		                            myfriend.setOnClickListener(new View.OnClickListener() {
		                                @Override
		                                public void onClick(View v) {
		                                    Intent intent=new Intent();
		        							intent.setClass(getActivity(), FriendActivity.class);
		        							startActivity(intent);
		                                }
		                            });
		                        }else{
		                            myfriend.setVisibility(View.GONE);
		                        }

		                        version=(TextView)getActivity().findViewById(R.id.relative_currversion);
		                        version.setText(getActivity().getResources().getString(R.string.currentversion)+info.versionName);

		                        // Assigned again from the same "userInfo" file that the exit
		                        // listener below writes to.
		                        sp=getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);

		                        exit=(Button)getActivity().findViewById(R.id.apl_exit);
		                        // Shown only for a non-null, non-empty id. After a successful
		                        // reply the id comes from the server's numeric id, so the button
		                        // normally appears.
		                        if(AppContext.getCurrentUser().getUserID() != null && !AppContext.getCurrentUser().getUserID().equals("")){
		                            exit.setVisibility(View.VISIBLE);
		                            exit.setOnClickListener(new View.OnClickListener() {
		                                @Override
		                                public void onClick(View view) {
		                                	// Same logout sequence as in onViewCreated; the flag
		                                	// stops the next loadData from logging in again with
		                                	// the cleared user.
		                                	exittag=1;
		                                	SharedPreferences.Editor editor=sp.edit();
		                                	editor.putString("USER_NAME","");
		                                    editor.putString("PASSWORD","");
		                    				editor.putString("USER_ID","");
		                    				editor.putString("weixin_openid","");
		                    				editor.commit();
		                    				AppContext.setUser(new User());
		                    				AppContext.xzCode="";
		                    				Intent intent=new Intent();
		                    				intent.setClass(getActivity(),StartActivity.class);
		                    				startActivity(intent);
		                                }
		                            });
		                        }else{
		                            exit.setVisibility(View.GONE);
		                        }

		                    }
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		            }

		            // On a network or HTTP failure nothing is changed: the previous user and the
		            // current view contents stay as they were.
		            @Override
		            public void onFailure(HttpException e, String s) {

		            }
		        });
		}

	}
	/**
	 * Asks the push SDK's PushManager singleton for the client id assigned to this app; loadData
	 * sends it as push_token.
	 */
	private String getCid() {
        return PushManager.getInstance().getClientid(getActivity()) ;
    }

}
