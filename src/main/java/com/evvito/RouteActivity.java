/*
 * A screen with two tabs, one for the user's routes and one for collected routes, each backed by a
 * fragment in R.id.art_content. A fragment is added the first time its tab is chosen and only
 * hidden or shown after that. currentFragment records the visible fragment, and addOrShowFragment
 * needs it to be set, so onCreate runs initTab first to add the routes fragment. Each switch
 * redraws the icons under both radio buttons so that only the active tab shows the selected image.
 * The top-bar create action opens CreateTwoDActivity and closes this screen.
 */
package com.evvito;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvito.fragment.MyCollectfragment;
import com.evvito.fragment.MyRoutefragment;
import com.evvito.fragment.RecentMatchfragment;

public class RouteActivity extends FragmentActivity implements OnClickListener
{

	private ImageView back;
	private TextView create;
	private RadioButton myroute, mycollect;// 定义两个Tab选项卡
	/**
	 * The fragment now on screen; addOrShowFragment hides it, so it must be non-null before any
	 * tab click.
	 */
	private Fragment currentFragment;// 定义一个Fragment用于显示当前界面
	private FragmentTransaction transaction;// Fragment事务对象
	private Fragment myroutefragment, mycollectfragment;// 定义两个Fragment对象，分别是两个Tab选项卡对应显示的界面
	private int tag = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Fragments are not restored: this screen adds its own and keeps them in its fields.
		super.onCreate(null);
		setContentView(R.layout.activity_route_top);
		back = (ImageView) findViewById(R.id.v_im_top_back);
		back.setOnClickListener(this);
		create = (TextView) findViewById(R.id.v_im_top_add);
		create.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(RouteActivity.this, CreateTwoDActivity.class);
				startActivity(intent);
				finish();
			}
		});
		initUI();
		//获取第一个tab的布局
		initTab();
	}
	private void initUI()
	{
		myroute = (RadioButton) findViewById(R.id.tab_myupload);
		myroute.setOnClickListener(this);

		mycollect = (RadioButton) findViewById(R.id.tab_mycollect);
		mycollect.setOnClickListener(this);
	}
	private void initTab()
	{
		if(myroutefragment==null){
			myroutefragment=new MyRoutefragment();
		}
		
		init();
	}
	/**
	 * Adds the routes fragment only when it is not attached yet, sets it as current and marks the
	 * first tab as selected.
	 */
	private void init()
	{
		if(!myroutefragment.isAdded())
		{
			getSupportFragmentManager().beginTransaction().add(R.id.art_content, myroutefragment).commit();
			currentFragment=myroutefragment;
			 // The selected image goes under the routes tab and the plain image under the collect
			 // tab.
			 Drawable drawable= this.getResources().getDrawable(R.mipmap.image_line_sel);    
		        /// 这一步必须要做,否则不会显示.    
		        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
		        myroute.setCompoundDrawables(null, null, null, drawable);    

		      drawable= this.getResources().getDrawable(R.mipmap.image_line_pla);    
		        /// 这一步必须要做,否则不会显示.    
		        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
		        mycollect.setCompoundDrawables(null, null, null, drawable);    

		}
		
	}
	@Override
	public void onClick(View view)
	{
		// The back image is registered with this listener in onCreate, so its id arrives here
		// together with the two tab ids.
		switch (view.getId())
		{
		case R.id.tab_myupload:
			clickTab1Layout();
			break;
		case R.id.tab_mycollect:
			clickTab2Layout();
			break;
		case R.id.v_im_top_back:
			finish();
		}
	}
	 private void clickTab1Layout() 
	    {  
	    	System.out.println("dianji");
	        if (myroutefragment == null) 
	        {  
	            myroutefragment = new RecentMatchfragment();  
	   
	        }  
	        // A new transaction is begun on each click; addOrShowFragment commits it only when the
	        // tab actually changes.
	        addOrShowFragment(getSupportFragmentManager().beginTransaction(), myroutefragment);  
	        Drawable drawable= this.getResources().getDrawable(R.mipmap.image_line_sel);    
	        /// 这一步必须要做,否则不会显示.    
	        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
	        myroute.setCompoundDrawables(null, null, null, drawable);    

	      drawable= this.getResources().getDrawable(R.mipmap.image_line_pla);    
	        /// 这一步必须要做,否则不会显示.    
	        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
	        mycollect.setCompoundDrawables(null, null, null, drawable);    
	    }  
	     
	    /**
	     * Same steps as the first tab with the images swapped, so the collect tab shows the
	     * selected image.
	     */
	    private void clickTab2Layout() 
	    {  
	        if (mycollectfragment == null) 
	        {  
	        	mycollectfragment = new MyCollectfragment();  
	        }  
	        addOrShowFragment(getSupportFragmentManager().beginTransaction(),  mycollectfragment);  
	        Drawable drawable= this.getResources().getDrawable(R.mipmap.image_line_pla);    
	        /// 这一步必须要做,否则不会显示.    
	        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
	        myroute.setCompoundDrawables(null, null, null, drawable);    

	      drawable= this.getResources().getDrawable(R.mipmap.image_line_sel);    
	        /// 这一步必须要做,否则不会显示.    
	        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
	        mycollect.setCompoundDrawables(null, null, null, drawable);    
	    }   
	 
	 
	    /**
	     * Clicking the tab already shown returns without committing. Example: the first click on
	     * the collect tab hides the routes fragment and adds the collect fragment; a later click
	     * on the routes tab hides the collect fragment and shows the routes fragment again, with
	     * no re-adding.
	     */
	    private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) 
		    {  
		        if (currentFragment == fragment)  
		        {  
		            return;  
		        } 
		        if (!fragment.isAdded())
		        { // 如果当前fragment未被添加，则添加到Fragment管理器中  
		            transaction.hide(currentFragment).add(R.id.art_content, fragment).commit();  
		        } else
		        {  
		            transaction.hide(currentFragment).show(fragment).commit();  
		        }
		        currentFragment = fragment;  
		    }
}
