/*
 * Shows a live camera preview and collects up to five square 800×800 photos, either taken with the
 * camera or picked from the gallery, and passes each one to a SelectedPicFragment in a child
 * container. openCamera opens the camera on a worker thread. That thread then waits on the
 * fragment's monitor until surfaceCreated measures the surface, builds the overlays and sets
 * surfaceCreated. Only then is preview setup posted to the main-thread handler, where it ends in
 * initCamera choosing picture and preview sizes. Next and cancel go to the parent fragment as a
 * Step, and canNext reports whether the current goods has any picture.
 */
package com.welnerel.paimai.newgoods;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.welnerel.paimai.R;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.main.MainActivity;
import com.welnerel.paimai.newgoods.NewGoodsFragment.CanNext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CameraFragment extends Fragment implements OnClickListener,
		CanNext, Callback, AutoFocusCallback, OnTouchListener, PreviewCallback {
	private SurfaceView surface;
	/**
	 * Shared with the openCamera worker thread under the fragment's monitor; only onCreate resets
	 * it, so after the first surface a reopened camera does not wait.
	 */
	private boolean surfaceCreated = false;
	private Camera camera;
	private Camera.Parameters params;
	/**
	 * Id of the camera in use; it starts as backid and is swapped between backid and faceid by the
	 * change button.
	 */
	private int nowid = -1;
	/**
	 * Distance in surface pixels from the surface top to the visible square capture area, set in
	 * surfaceCreated as the container's top minus the surface width, e.g. 1200 − 720 = 480.
	 */
	private int top_c;
	private int surWidth, surHeight;
	private View takePic,selectPic;
	/**
	 * Filled by the scan in onCreate, where -1 means no camera with that facing exists; if several
	 * cameras share a facing, the last one listed wins.
	 */
	private int backid = -1, faceid = -1;
	private int backOri = 0, faceOri = 0;
	private View containner;
	private Goods goods;
	private android.os.Handler handler;
	private ImageView imageTop, imageBottom;
	private Animation lightTop, lightBottom;
	private SelectedPicFragment selectedPicFragment;
	private View flash;
	private View change;
	/**
	 * Flash mode strings chosen in the posted setup; the flash button toggles between exactly
	 * these two.
	 */
	private String flash_off, flash_on;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		surfaceCreated = false;
		backid = -1;
		backOri = 0;
		faceOri = 0;
		faceid = -1;
		// Created on the thread running onCreate, so worker threads use it to post view and camera
		// work back to that thread.
		handler = new android.os.Handler();
		lightTop = AnimationUtils.loadAnimation(getActivity(),
				R.anim.top_anim);
		lightBottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.bottom_anim);
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				backid = i;
				backOri = info.orientation;
			} else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				faceid = i;
				faceOri = info.orientation;
			}
		}
		nowid = backid;
		// The parent fragment must implement Step, or this cast throws ClassCastException.
		step = (Step) getParentFragment();
		goods = ((MainActivity) getActivity()).getNowgood();
		
		FragmentManager cfm = getChildFragmentManager();
		FragmentTransaction ft = cfm.beginTransaction();
		selectedPicFragment = new SelectedPicFragment();
		ft.replace(R.id.containner_camera, selectedPicFragment);
		ft.commit();
		super.onCreate(savedInstanceState);
	}
	private Step step;
	private ViewGroup inflate;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflate = (ViewGroup) inflater.inflate(
				R.layout.fragment_camera, null);
		takePic = inflate.findViewById(R.id.take_pic_btn);
		takePic.setOnClickListener(this);
		selectPic = inflate.findViewById(R.id.select_btn);
		surface = (SurfaceView) inflate.findViewById(R.id.surface);
		containner = inflate.findViewById(R.id.containner_camera);
		flash=inflate.findViewById(R.id.flash);
		change=inflate.findViewById(R.id.change);
		// The switch button is hidden when no front camera was found.
		if(faceid==-1){
			change.setVisibility(View.GONE);
		}
		inflate.findViewById(R.id.next_btn).setOnClickListener(this);
		inflate.findViewById(R.id.cancle).setOnClickListener(this);
		change.setOnClickListener(this);
		flash.setOnClickListener(this);
		selectPic.setOnClickListener(this);
		surface.setOnTouchListener(this);
		// Starts at display size; initCamera later resizes it to the chosen preview aspect ratio.
		SurfaceHolder holder = surface.getHolder();
		holder.setFixedSize(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		// Push buffers are the surface type that older Android versions require for a camera
		// preview.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
		return inflate;
	}

	@Override
	public void onResume() {
		// Each resume reopens the camera because onPause releases it.
		openCamera();
		super.onResume();
	}

	/**
	 * Camera.open can block, so it runs off the main thread; an exception here, such as the camera
	 * being busy, is printed and no preview is set up.
	 */
	private void openCamera() {
		new Thread() {
			public void run() {
				try {
					camera = Camera.open(nowid);
					params = camera.getParameters();
					synchronized (CameraFragment.this) {
						while (!surfaceCreated) {
							CameraFragment.this.wait();
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// released meanwhile by a tap on change, which opens the other one
							if (camera == null)
								return;
							SurfaceHolder holder = surface.getHolder();
							int orientation = 0;
							// The back camera uses its sensor orientation directly, while the
							// front preview is mirrored, so its display angle is inverted: faceOri
							// 270 gives (360 − 270) % 360 = 90. setRotation sets the rotation
							// applied to captured JPEGs.
							if (nowid == backid) {
								orientation = backOri;
								params.setRotation(backOri);
							} else if (nowid == faceid) {
								orientation = (360 - faceOri) % 360;
							
								params.setRotation(faceOri);
							}
							List<String> supportedFlashModes = params
									.getSupportedFlashModes();
							if (supportedFlashModes != null) {
								flash.setVisibility(View.VISIBLE);
								flash_off=Parameters.FLASH_MODE_OFF;
								// "on" is preferred over "torch" when both are supported
								for (int i = supportedFlashModes.size()-1; i>=0; i--) {
									if (supportedFlashModes.get(i).equals(Parameters.FLASH_MODE_TORCH)) {
											flash_on=Parameters.FLASH_MODE_TORCH;
									}else if (supportedFlashModes.get(i).equals(Parameters.FLASH_MODE_ON)) {
										flash_on=Parameters.FLASH_MODE_ON;
										break;
									} 
								}
								// Every open starts with the flash off, and this writes params to
								// the camera.
								flashOff();
							} else {
								flash.setVisibility(View.INVISIBLE);
							}
							flash.setBackgroundResource(R.drawable.flash_off);
							System.out.println(orientation);
							camera.setDisplayOrientation(orientation);
							// initCamera needs a valid surface to attach the preview to.
							if (holder.getSurface().isValid()) {
								initCamera(holder, surWidth, surHeight);
							}
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onPause() {
		try {
			// The preview callback is cleared before release; an exception here, for example when
			// no camera was opened, is ignored.
			camera.setPreviewCallback(null);
			camera.release();
		} catch (Exception e) {
		}
		goods.save();
		// A snapshot of the current view is kept for onDestroyView, which shows it as the
		// background once the children are removed.
		viewBitmap = loadBitmapFromView(getView());
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn:
			step.nextStep();
			break;
		case R.id.take_pic_btn:
			// At most five pictures are allowed; further taps do nothing.
			if (goods.getPics().size() < 5) {
				try {
					// The raw callback is null and the postview callback is empty; only the JPEG
					// callback builds the picture, and the shutter callback shows the two black
					// halves over the capture square as a shutter animation.
					camera.takePicture(new ShutterCallback() {
						@Override
						public void onShutter() {
							imageTop.setVisibility(View.VISIBLE);
							imageBottom.setVisibility(View.VISIBLE);
							lightTop.reset();
							lightBottom.reset();
							imageTop.setAnimation(lightTop);
							imageBottom.setAnimation(lightBottom);
							lightTop.startNow();
							lightBottom.startNow();
						}
					}, null, new PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
						}
					}, new PictureCallback() {

						@Override
						public void onPictureTaken(final byte[] data,
								final Camera camera) {
							// Decoding runs on a lowest-priority thread. Taking a picture stops
							// the preview, so the overlays are hidden and the preview is restarted
							// 1.5 s later on the main thread.
							new Thread() {
								@Override
								public void run() {
									Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											imageTop.setVisibility(View.INVISIBLE);
											imageBottom
													.setVisibility(View.INVISIBLE);
											try {
												camera.startPreview();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, 1500);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeByteArray(data, 0,
											data.length, options);
									// The sample size is the smaller of width/800 and height/800,
									// so the shorter side stays at least 800. For example,
									// 3264×2448 gives 4 and 3, so 3; the decoder rounds that down
									// to a power of two, giving 2 and a 1632×1224 image. Values of
									// 1 or less decode at full size.
									int _w = options.outWidth / 800;
									int _h = options.outHeight / 800;
									int _final = _w <= _h ? _w : _h;
									options.inSampleSize = _final;
									options.inJustDecodeBounds = false;
									Bitmap bitmap_t = BitmapFactory
											.decodeByteArray(data, 0,
													data.length, options);
									Bitmap croppedBitmap = null;
									int w = bitmap_t.getWidth();
									// crop a square matching the visible area, scaled from surface to picture size
									int top_s = (int) (top_c * (w / (double) surWidth));
									try {
										 croppedBitmap = Bitmap.createBitmap(bitmap_t, 0,
												top_s, w, w);
									} catch (Exception e) {
									}
									bitmap_t.recycle();
									// The image is scaled and center-cropped to 800×800, and the
									// input is recycled; the result is added only when it is not
									// null.
									final Bitmap bitmapFinal = ThumbnailUtils
											.extractThumbnail(croppedBitmap, 800,
													800, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
									if (bitmapFinal != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												selectedPicFragment
														.addImage(bitmapFinal);
											}
										});
									}
								}
							}.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		case R.id.cancle:
			step.backStep();
			break;
		case R.id.flash:
			List<String> supportedFlashModes = params
			.getSupportedFlashModes();
			System.out.println(flash_on);
			if (supportedFlashModes != null) {
				// Toggles between the two chosen modes; any other current mode is left unchanged.
				if (params.getFlashMode().equals(flash_off)) {
					flashOn();
				} else if (params.getFlashMode().equals(flash_on)) {
					flashOff();
				}
			} 
			break;
		case R.id.select_btn:
			if (goods.getPics().size() < 5) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
			intent.setType("image/*"); 
			// Started through the parent fragment with request code 99; onActivityResult below
			// does not check the code.
			getParentFragment().startActivityForResult(intent, 99);
			}
			break;
		case R.id.change:
			// A tap while the other camera is still opening is ignored.
			if (camera == null)
				break;
			// The current camera is stopped, released and nulled, so both the setup posted for it
			// and later taps see null. openCamera then opens the other camera, and the icon shows
			// which facing is now active.
			if(nowid==backid&&faceid!=-1){
				nowid=faceid;
				camera.stopPreview();
				camera.release();
				camera = null;
				change.setBackgroundResource(R.drawable.front_face);
				openCamera();
			}else if(nowid==faceid){
				nowid=backid;
				camera.stopPreview();
				camera.release();
				camera = null;
				change.setBackgroundResource(R.drawable.back_face);
				openCamera();
			}
			break;	
		}
	}
	private void flashOff(){
		params.setFlashMode(flash_off);
		flash.setBackgroundResource(R.drawable.flash_off);
		camera.setParameters(params);
	}
	private void flashOn(){
		params.setFlashMode(flash_on);
		flash.setBackgroundResource(R.drawable.flash_on);
		camera.setParameters(params);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println(123);
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			int rotator=0; 
			// Only content URIs are queried for the MediaStore orientation column; any other
			// scheme keeps rotation 0.
			if(uri.getScheme().equals("content")){
				ContentResolver cr = getActivity().getContentResolver();
				Cursor cursor = cr.query(uri, new String[]{"orientation"}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext())
						rotator=cursor.getInt(0);
					cursor.close();
				}
			} 
			System.out.println(uri.toString());
			InputStream input=null;
			try {
				input = getActivity().getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// The same sample-size rule as for camera shots: the smaller of width/800 and
			// height/800.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input,null,options);
			System.out.println(options.outWidth+"");
			int _w = options.outWidth / 800;
			int _h = options.outHeight / 800;
			int _final = _w <= _h ? _w : _h;
			options.inSampleSize = _final;
			options.inJustDecodeBounds = false;
			// the first stream was consumed by the bounds pass
			try {
				input = getActivity().getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bitmap_t = BitmapFactory
					.decodeStream(input,
							null, options);
			Bitmap croppedBitmap = null;
			// A non-zero orientation is applied with a rotation matrix, for example turning a 90°
			// 1632×1224 image into 1224×1632. The unrotated bitmap is then recycled.
			if(rotator==0){
				croppedBitmap=bitmap_t;
			}else{
			Matrix matrix = new Matrix();
			matrix.setRotate(rotator);
			croppedBitmap=	Bitmap.createBitmap(bitmap_t, 0,0,
						bitmap_t.getWidth(),bitmap_t.getHeight(),matrix,false);
			bitmap_t.recycle();
			}
			
			// Square-cropped and scaled to 800×800 like camera shots, then handed to the thumbnail
			// list on this thread.
			croppedBitmap = ThumbnailUtils
					.extractThumbnail(croppedBitmap, 800,
							800, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			selectedPicFragment
			.addImage(croppedBitmap);
		}
	}

	@Override
	public boolean canNext() {
		// The step can advance only once the goods holds at least one picture.
		return goods.getPics() != null && goods.getPics().size() > 0;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surHeight = surface.getHeight();
		surWidth = surface.getWidth();
		System.out.println(containner.getTop());
		// The capture square has side surWidth and ends at the container's top, so its top edge is
		// top_c. A gray band of height top_c covers the surface above it.
		top_c = containner.getTop() - surWidth;
		View view = new View(getActivity());
		view.setBackgroundColor(0xff3c3c3c);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, top_c);
		imageTop = new ImageView(getActivity());
		imageBottom = new ImageView(getActivity());
		// The two black halves are each surWidth/2 tall, placed at top_c and top_c + surWidth/2,
		// so together they cover the capture square exactly; they stay invisible until the shutter
		// callback.
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				surWidth, surWidth / 2);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				surWidth, surWidth / 2);
		bottomParams.setMargins(0, top_c + surWidth / 2, 0, 0);
		topParams.setMargins(0, top_c, 0, 0);
		ColorDrawable dark = new ColorDrawable(0xff000000);
		imageTop.setImageDrawable(dark);
		imageTop.setScaleType(ScaleType.FIT_XY);
		imageTop.setVisibility(View.INVISIBLE);
		imageBottom.setImageDrawable(dark);
		imageBottom.setScaleType(ScaleType.FIT_XY);
		imageBottom.setVisibility(View.INVISIBLE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(0, 0, 0, 0);
		((RelativeLayout) surface.getParent()).addView(view, 1, layoutParams);
		((RelativeLayout) surface.getParent()).addView(imageTop, 1, topParams);
		((RelativeLayout) surface.getParent()).addView(imageBottom, 1,
				bottomParams);
		System.out.println("surHeight   =  " + surHeight);
		System.out.println("surWidth   =  " + surWidth);
		// Set last, and openCamera's wait is woken, so the camera setup is posted only now.
		synchronized (this) {
			surfaceCreated = true;
			notifyAll();
		}
	}

	private int initCamera(SurfaceHolder holder, int width, int height) {
		// The list is scanned from its end, and the first size found with both sides at least 800
		// is used; if none qualifies, the first listed size is kept.
		List<Camera.Size> picSizes = params.getSupportedPictureSizes();
		Camera.Size size_t = picSizes.get(0);
		for (int i = picSizes.size()-1; i>=0; i--) {
			Camera.Size size = picSizes.get(i);
			if(size.width>=800&&size.height>=800){
				size_t=size;
					break;
			}
		}
		params.setPictureSize(size_t.width, size_t.height);
		// The aspect ratio is compared as height/(width+height). For example, a 1600×1200 picture
		// gives 1200/2800 ≈ 0.4286, so a 640×480 preview (480/1120 ≈ 0.4286) falls within 0.01 and
		// is chosen.
		double ratio = size_t.height / (double) (size_t.width + size_t.height);
		System.out.println(size_t.width + "   " + size_t.height);
		// pick a preview size with the same aspect ratio as the picture size
		List<Camera.Size> preSizes = params.getSupportedPreviewSizes();
		for (int i = 0; i < preSizes.size(); i++) {
			Camera.Size size = preSizes.get(i);
			double ratio_temp = size.height
					/ (double) (size.width + size.height);

			if (ratio_temp - ratio < 0.01 && ratio_temp - ratio > -0.01) {
				// Width and height are swapped because the preview is shown rotated to portrait.
				height = size.width;
				width = size.height;
				params.setPreviewSize(size.width, size.height);
				System.out.println("now : " + size.width + "   "
						+ size.height);
				break;
			}
		}
		camera.setParameters(params);
		// The surface is scaled to full width at the preview ratio: 640/480 × 720 gives 720×960.
		// If no preview size matched, the surface's own size passes through unchanged, and the
		// resulting height is returned.
		height = (int) (height / (double) width * surWidth);
		width = surWidth;
		System.out.println("final  " + width + "  " + height);
		holder.setFixedSize(width, height);
		try {
			System.out.println("nowwidth" + surface.getWidth());
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return height;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding and showing go through the same release and reopen path as pause and resume.
		if (hidden) {
			onPause();
		} else {
			onResume();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		System.out.println(width + "  " + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		System.out.println(success);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch down starts autofocus. Returning false leaves the event unconsumed, and an
		// autofocus failure, such as no open camera, is only printed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				camera.autoFocus(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		System.out.println(data.length);
	}
	/**
	 * Lays the view out at its current size and draws it into a new ARGB_8888 bitmap; a view with
	 * zero width or height makes createBitmap throw.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(c);
		return b;
	}

	private Bitmap viewBitmap;

	@Override
	public void onDestroyView() {
		// All children are removed and the snapshot taken in onPause becomes the root's
		// background, so the area keeps the fragment's last drawn look.
		BitmapDrawable bd = new BitmapDrawable(getActivity().getResources(),
				viewBitmap);
		inflate.removeAllViews();
		inflate.setBackgroundDrawable(bd);
		viewBitmap = null;
		super.onDestroyView();
	}

}
