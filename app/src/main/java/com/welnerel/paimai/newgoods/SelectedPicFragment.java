/*
 * Manages the picture slots of the goods being created: a row of five positions, where taken
 * photos appear as thumbnails with a delete button and the rest show a placeholder icon. It keeps
 * two parallel lists, the goods' picture files and the Step host's thumbnail bitmaps, and adds to
 * or removes from both together so that index i in one matches index i in the other. addImage
 * saves a JPEG of the photo to the user's directory, then places its thumbnail. onCreateView
 * rebuilds the row from the lists each time the view is created.
 */
package com.welnerel.paimai.newgoods;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnerel.paimai.R;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.main.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectedPicFragment extends Fragment {

	private LinearLayout stage;
	private int fileIndex;
	private List<File> pics;
	private Goods goods;
	public ArrayList<Bitmap> bitmaps;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restarting the counter at 0 does not overwrite files, because newPicFile skips names
		// that already exist.
		fileIndex = 0;
		super.onCreate(savedInstanceState);
		goods = ((MainActivity)getActivity()).getNowgood();
		this.pics = goods.getPics();
		// This fragment must sit two levels below the Step host; the list is the one the host
		// returns, so other steps see changes made here.
		bitmaps=((Step)getParentFragment().getParentFragment()).getBitmaps();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_selected_pic, null);
		stage = (LinearLayout) inflate.findViewById(R.id.stage);
		for (int i = 0; i < 5; i++) { // 构造5个照片图标
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.photo);
			stage.addView(
					imageView,
					getResources().getDimensionPixelSize(
							R.dimen.image_select_width),
					getResources().getDimensionPixelSize(
							R.dimen.image_select_height));
		}
		// Pairs bitmaps.get(i) with pics.get(i), which relies on the two lists staying parallel.
		for(int i=0;i<bitmaps.size();i++){
			addToStage(bitmaps.get(i), i, pics.get(i)); // 将缩略图添加到舞台上
		}
		return inflate;
	}
	

	/**
	 * 添加一张图片
	 * 
	 * @param bitmap
	 *            图片
	 */
	public boolean addImage(Bitmap bitmap) {
		// The file is written first because getThumbnail passes OPTIONS_RECYCLE_INPUT, which
		// recycles the source bitmap unless the thumbnail is the source itself. The file and the
		// thumbnail are each appended last, so bitmaps.size() - 1 is also the new file's index.
		File file = newPicFile(bitmap); // 将原始图片保存至物品文件夹
		if (file == null) {
			return false;
		}
		addToStage(getThumbnail(bitmap), bitmaps.size() - 1, file); // 将缩略图添加到舞台上
		return true;
	}

	/**
	 * 在用户目录下新建一个不重名的图片文件，并把图片写入其中
	 */
	private File newPicFile(Bitmap bitmap) {
		PaiMaiApplication app = (PaiMaiApplication) this.getActivity()
				.getApplication();
		User user = app.getCurrentUser();
		File file = user.getDir();
		File inFile;
		// Names follow <goods id>_<counter>.jpg. Example: with goods id 3, where 3_0.jpg and
		// 3_1.jpg exist, the loop tries both and settles on 3_2.jpg, leaving fileIndex at 3.
		inFile = new File(file, goods.getId() + "_" + fileIndex++ + ".jpg");
		while (inFile.exists()) {
			inFile = new File(file, goods.getId() + "_" + fileIndex++ + ".jpg");
		}
		// The file is listed before writing and removed again if it cannot be opened, so a null
		// return leaves pics unchanged.
		pics.add(inFile);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(inFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			pics.remove(inFile);
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return inFile;
	}

	/**
	 * 将缩略图添加到舞台上，点击删除按钮时移除图标和图片文件
	 */
	private void addToStage(final Bitmap bitmap, int position, final File file) {
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
				bitmap);
		final View inflate = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_selected_photo, null);
		ImageView images = (ImageView) inflate.findViewById(R.id.image);
		images.setImageDrawable(bitmapDrawable);
		ImageButton xBtn = (ImageButton) inflate.findViewById(R.id.x_btn);
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 删除图标和图片
				stage.removeView(inflate);
				// Removal is by object rather than by the original position, since earlier
				// deletions shift the indexes; a placeholder is then appended at index 4 so the
				// row keeps five slots.
				pics.remove(file);
				bitmaps.remove(bitmap);
				ImageView imageView = new ImageView(getActivity());
				imageView.setImageResource(R.drawable.photo);
				LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelSize(
								R.dimen.image_select_width), getResources()
								.getDimensionPixelSize(
										R.dimen.image_select_height));
				stage.addView(imageView, 4, stageParams);
				file.delete();

			}
		};
		xBtn.setOnClickListener(onClickListener);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		inflate.setLayoutParams(param);
		// Dropping the last placeholder before inserting keeps five children. Example: with two
		// photos, [P0, P1, ph, ph, ph] loses index 4 and gets the new photo at 2, giving [P0, P1,
		// P2, ph, ph].
		stage.removeViewAt(4);
		stage.addView(inflate, position);
	}

	/**
	 * 缩放图片，并添加到图片列表中
	 */
	private Bitmap getThumbnail(Bitmap bitmap) {
		int width = getResources()
				.getDimensionPixelSize(R.dimen.image_select_width);
		int height = getResources().getDimensionPixelSize(
				R.dimen.image_select_height);
		Bitmap extractThumbnail = ThumbnailUtils.extractThumbnail(bitmap,
				width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		bitmaps.add(extractThumbnail);
		return extractThumbnail;
	}


	@Override
	public void onPause() {
		super.onPause();
	}



	@Override
	public void onDestroyView() {
		stage.removeAllViews();
		super.onDestroyView();
	}

}
