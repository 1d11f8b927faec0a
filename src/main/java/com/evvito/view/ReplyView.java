/*
 * Shows one reply from a list as a clickable text line: the author's name in blue, optionally a
 * reply marker and the addressee's name, then the content. Each value is HTML-escaped before the
 * line is parsed as HTML. A tap checks that a user is logged in and, depending on tag, hands the
 * reply to a static method of either the list fragment or the detail activity. Only the fragment
 * route also receives quan_id and position; without a login a toast asks the user to sign in.
 */
package com.evvito.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.Reply;
import com.evvito.QiQuanDetailActivity;
import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.fragment.QiQuanfragment;

import java.util.ArrayList;

public class ReplyView extends LinearLayout{
	private TextView reply_name;
	private String quan_id;
	private int position;
	/**
	 * Read only in replyToPerson: 0 routes the tap to the fragment, and any other value routes it
	 * to the detail activity.
	 */
	private int tag=0;//0-qiQuanfragment；1-detail;


	public TextView getReply_name() {
		return reply_name;
	}
	public void setReply_name(TextView reply_name) {
		this.reply_name = reply_name;
	}
	public ReplyView(final Context context ,final ArrayList<Reply> reply_list ,final int index,String quan_id,int position,int tag) {
		super(context);
		LayoutInflater inflater= LayoutInflater.from(context) ;
		inflater.inflate(R.layout.item_replylayout, this,true);
		this.quan_id=quan_id;
		this.position=position;
		this.tag=tag;
		reply_name=(TextView)findViewById(R.id.com_name);

		// Cleared first because the formatted text is added with append rather than set.
		reply_name.setText("");
		reply_name.setPadding(25,10, 0,10);
		reply_name.setVisibility(View.VISIBLE);
		// A null or empty replynickname gives the short "name:content" form; otherwise the
		// replytag string and the addressee's name sit between them.
		if(reply_list.get(index).getReplynickname()!=null&&!reply_list.get(index).getReplynickname().equals("")){
			reply_name.append(Html.fromHtml("<font  color='#56A5EC'>"+htmlText(reply_list.get(index).getNickName())+"</font>"+context.getString(R.string.replytag)+"<font  color='#56A5EC'>"+htmlText(reply_list.get(index).getReplynickname())+"</font>"+":"+htmlText(reply_list.get(index).getContent())));
		}else{
			reply_name.append(Html.fromHtml("<font  color='#56A5EC'>"+htmlText(reply_list.get(index).getNickName())+"</font>"+":"+htmlText(reply_list.get(index).getContent())));
		}

		reply_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(AppContext.getCurrentUser()!=null){
					replyToPerson(reply_list,index);
				}else{
					Toast.makeText(getContext(), getContext().getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
				}

			}
		});

	}
	/**
	 * Escapes characters such as <, > and & so values cannot add markup when passed to
	 * Html.fromHtml; a null value becomes the text "null" through String.valueOf.
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	private void replyToPerson(final ArrayList<Reply> reply_list ,final int index) {
		if(tag==0){
			// Besides the login check in the click handler, a non-null nickname is required here
			// too.
			if(AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getNickname()!=null){
				QiQuanfragment.showreply(quan_id,position, null,1,reply_list.get(index));
			}else{
				Toast.makeText(getContext(), getContext().getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
			}
		}else{
			if(AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getNickname()!=null){
				QiQuanDetailActivity.showkeyset(1,reply_list.get(index));
			}else{
				Toast.makeText(getContext(), getContext().getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
