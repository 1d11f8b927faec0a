/*
 * Lets the user write a text post, attach pictures from ImageSelectorActivity, and upload both in
 * one multipart POST. Each picked image is decoded at reduced size and written as a JPEG under a
 * ZhiQi folder on external storage. It is shown as a thumbnail in the grid, and its saved path is
 * recorded in imagepath. Deleting a thumbnail removes that path again. publishQiQuan turns
 * imagepath into file parts img0, img1, … sent with t=pubQQ, user_id and text. On message_code 1
 * it sets RESULT_OK, hides the keyboard and closes. The grid's first child is the add button, so
 * every child count below includes it.
 */
package com.evvito;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.evvito.utils.Fixgridlayout;
import com.evvito.view.ImageViews;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishQiQuanActivity extends BaseActivity implements View.OnClickListener {

	private ImageView back;
	private EditText content_et;
	private TextView publish_txt;
	private Fixgridlayout piclinearlayout;
	private ImageViews moreimageviews;
	private JSONObject imageobject;
	private JSONArray imagearray;
	/**
	 * Saved paths of the compressed copies in pick order; publishQiQuan uploads exactly these, and
	 * each thumbnail's delete button removes its own entry.
	 */
	private ArrayList<String> imagepath;
	/**
	 * Rebuilt from imagepath at publish time, so it always matches the thumbnails still shown.
	 */
	private ArrayList<File> imagefile;
	/**
	 * Base endpoint; the action is chosen by the t body parameter added in publishQiQuan.
	 */
	private String URL = "http://203.0.113.10/evvito/index.php?";//发布期权的接口
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publishqiquan);
		initView();
	}
	@Override
	public void initView() {
		imagepath = new ArrayList<String>();
		piclinearlayout = (Fixgridlayout) findViewById(R.id.pic);
		content_et = (EditText) findViewById(R.id.mood);
		back = (ImageView) findViewById(R.id.v_im_top_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                finish();
			}
		});
		publish_txt = (TextView) findViewById(R.id.v_txt_top_title);
		publish_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
               publishQiQuan();
			}
		});

		// Add-picture button, added to the grid before any thumbnail so getChildAt(0) refers to it
		// later.
		final ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.mipmap.image_add_pic);
		imageView.setMaxHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setMaxWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// More than 7 children counts as full; otherwise the picker opens and its result
				// arrives in onActivityResult under REQUEST_IMAGE.
				if (piclinearlayout.getChildCount() > 7) {
					Toast.makeText(PublishQiQuanActivity.this, R.string.limit,
							Toast.LENGTH_SHORT).show();
				} else {
					ImageSelectorActivity.start(PublishQiQuanActivity.this, 6,
							ImageSelectorActivity.MODE_MULTIPLE, true, true, true);
				}
			}
		});

		piclinearlayout.addView(imageView);
		// Each grid cell is 270 wide by 320 tall.
		piclinearlayout.setmCellHeight(320);
		piclinearlayout.setmCellWidth(270);

	}

	@Override
	public void updateUi(Message message) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks leave the grid and imagepath unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == ImageSelectorActivity.REQUEST_IMAGE) {
				ArrayList<String> images = (ArrayList<String>) data
						.getSerializableExtra(ImageSelectorActivity.OUTPUT_LIST);

				imagefile = new ArrayList<File>();
				for (int i = 0; i < images.size(); i++) {

					// At 7 or more children, which is the add button plus 6 thumbnails, further
					// picks are skipped with a toast each. For example, with 5 thumbnails shown
					// and 4 new picks, the first is added (6 children become 7) and the other
					// three each show the limit toast.
					if (piclinearlayout.getChildCount() > 7
							|| piclinearlayout.getChildCount() == 7) {
						Toast.makeText(this, getString(R.string.limit),
								Toast.LENGTH_SHORT).show();
						continue;
					}

					System.out.println("第" + i + "图片地址" + images.get(i));
					// Compressed copies go into a ZhiQi folder at the root of external storage,
					// created on first use.
					String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZhiQi";
					File filetarget = new File(dirpath);
					if(!filetarget.exists()){
						filetarget.mkdirs();
					}
					// The full source path is appended to the folder, so "/a/b.jpg" becomes
					// ".../ZhiQi/a/b.jpg"; compressImage_Bitmap creates the extra subfolders.
					final String targetpath = dirpath + images.get(i).toString();
					//保存压缩后的文件地址
					imagepath.add(targetpath);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.compress);
					// Compression runs synchronously at JPEG quality 80 between showing and
					// dismissing this dialog.
					final Dialog dialog = builder.show();
					Bitmap bitmap = compressImage_Bitmap(images.get(i), targetpath, 80);
					dialog.dismiss();
					moreimageviews = new ImageViews(this, bitmap,
							piclinearlayout);
					// The position counts from 1 within this batch, so it restarts at 1 for every
					// pick.
					moreimageviews.setTagposition(i+1);
					piclinearlayout.addView(moreimageviews);
					moreimageviews.getDelete_icon().setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
                                      // ArrayList.remove(Object) drops only the first equal path,
                                      // so an image picked twice keeps one entry after one delete.
                                      imagepath.remove(targetpath);
									// Walks up from the icon: detaches it from its parent,
									// detaches that parent from the grandparent, then removes the
									// grandparent from the grid.
									ViewGroup viewGroup = (ViewGroup) v
											.getParent();
									viewGroup.removeView(v);
									ViewGroup viewGroup_new = (ViewGroup) viewGroup
											.getParent();
									viewGroup_new.removeView(viewGroup);
									piclinearlayout.removeView(viewGroup_new);
									// Re-enables the add button once there is room again.
									if (piclinearlayout.getChildCount() <= 7) {
										piclinearlayout.getChildAt(0).setEnabled(
												true);
									}

								}
							});

					// Each added image replaces the add button's listener with this one; it blocks
					// only at exactly 7 children, while the initView listener blocks above 7.
					piclinearlayout.getChildAt(0).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									if (piclinearlayout.getChildCount() == 7) {
										Toast.makeText(
												PublishQiQuanActivity.this,
												getString(R.string.limit),
												Toast.LENGTH_SHORT).show();
									} else {
										ImageSelectorActivity
												.start(PublishQiQuanActivity.this,
														6,
														ImageSelectorActivity.MODE_MULTIPLE,
														true, true, true);
									}

								}
							});


				}
			}
		}
	}

	/*
	 * 压缩保存图片
	 * 参数 String	filePath图片原路径
	 *
	 * 返回bitmap对象*/
	public static Bitmap compressImage_Bitmap(String filePath,String targetpath,int quality) {

		// Decodes a downscaled bitmap, writes it as a JPEG at the given quality (0–100) to
		// targetpath, and returns that same bitmap whether or not the write succeeded.
		Bitmap bm = getSmallBitmap(filePath);


		File outputFile = new File(targetpath);

		try {

			// A new target gets its parent directories created; an existing one is deleted first
			// so the stream writes a new file.
			if (!outputFile.exists()) {
				outputFile.getParentFile().mkdirs();
			} else {
				outputFile.delete();
			}

			FileOutputStream out = new FileOutputStream(outputFile);
			bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (Exception e) {

		}
		// Exceptions during the write are caught and discarded; if decoding failed, bm is null and
		// null is returned.
		return bm;
	}


	/**
	 * Two decode passes: the first, with inJustDecodeBounds, only fills in outWidth and outHeight;
	 * the second decodes pixels at the sample size computed for a 480×800 target.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath,options);
		options.inSampleSize=calculateInSampleSize(options, 480, 800);
		options.inJustDecodeBounds=false;
		return  BitmapFactory.decodeFile(filePath,options);
	}

	/**
	 * Returns 1 when the image fits within both bounds; otherwise it returns the smaller of the
	 * rounded height and width ratios.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
	                                        int reqWidth, int reqHeight) {
		final int height=options.outHeight;
		final int width=options.outWidth;
		int inSampleSize=1;

		if(height>reqHeight||width>reqWidth){

			//征服会直接去掉小数部分，这边会直接导致结果偏差，所以 用Math.round进行一个四舍五入
			final int heightRatio=Math.round((float)height/(float)reqHeight);

			final int widthRatio=Math.round((float)width/(float)reqWidth);

			// Taking the smaller ratio keeps at least one side near the requested size. For
			// example, a 3000×4000 image against 480×800 gives heightRatio round(5.0)=5 and
			// widthRatio round(6.25)=6, so 5 is used.
			inSampleSize=heightRatio<widthRatio?heightRatio:widthRatio;
		}

		return inSampleSize;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * 用httpUtils上传图片
	 */
	private void publishQiQuan() {
		imageobject = new JSONObject();
		imagearray = new JSONArray();
		final RequestParams requestparams = new RequestParams();
		requestparams.addBodyParameter("t","pubQQ");
		// A signed-in user is required; getCurrentUser() is dereferenced here without a null
		// check.
		requestparams.addBodyParameter("user_id",AppContext.getCurrentUser().getUserID());
		requestparams.addBodyParameter("text",content_et.getText().toString());
		imagefile = new ArrayList<File>();
		// Built from imagepath at send time, so deleted thumbnails are not uploaded.
		for (int i = 0; i < imagepath.size(); i++) {
			File file=new File(imagepath.get(i));
			imagefile.add(file);
		}
		if (imagefile != null) {
			for (int i = 0; i < imagefile.size(); i++) {
				// Parts are named img0, img1, … in imagepath order, each sent with type image/jpg.
				requestparams.addBodyParameter("img"+i,imagefile.get(i),"image/jpg");
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.publishing));
		// The dialog stays up until the response; every outcome branch below dismisses it.
		final Dialog dialog = builder.create();
		dialog.show();
		//新建一个httputils对象
		HttpUtils httpUtils = new HttpUtils();
		//然后通过send方法上传
		httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestparams, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int messagecode = jsonObject.getInt("message_code");
					String messageinfo = jsonObject.getString("message_info");
					// message_code 1 means success: the caller gets RESULT_OK, and the keyboard is
					// hidden before the screen closes.
					if(messagecode==1) {
						dialog.dismiss();
						AppContext.tag=0;
						setResult(RESULT_OK);
						InputMethodManager imm = (InputMethodManager) content_et.getContext().getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(content_et.getWindowToken(), 0);
						PublishQiQuanActivity.this.finish();
					} else {
						dialog.dismiss();
						Toast.makeText(PublishQiQuanActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that is not the expected JSON only closes the dialog, with no
					// message to the user.
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure closes the dialog and shows a generic network message, keeping
				// the entered text and images.
				dialog.dismiss();
				Toast.makeText(PublishQiQuanActivity.this, getString(R.string.network), Toast.LENGTH_SHORT).show();
			}
		});

	}
}
