/*
 * Drives the new goods flow of the signed-in app through its camera, scan and info steps, checking
 * both the screens and the goods returned by main.getNowgood(). Each test first calls newGoods(),
 * which registers a back and a front camera and opens the flow from the to-sell grid. The fields
 * main and flow keep that activity and fragment for v(). The camera step's fields camera, params
 * and imageTop are read by reflection. The two shadows make the surface view and the camera act as
 * they do on a device, and gallery picks are answered through the activity's queue of
 * started-for-result intents.
 */
package com.welnerel.paimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.main.MainActivity;
import com.welnerel.paimai.newgoods.NewGoodsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.locks.LockSupport;

/**
 * Both shadows apply to every test here, so each camera open takes 300 ms and every surface view
 * gives out a holder with a real Surface.
 */
@Config(shadows = { NewGoodsTest.ShadowCameraSurfaceView.class, NewGoodsTest.ShadowSlowCamera.class })
public class NewGoodsTest extends AppTest {
	private MainActivity main;
	private NewGoodsFragment flow;

	/** A SurfaceView whose holder has a Surface, as a device's has once the surface is created. */
	@Implements(SurfaceView.class)
	public static class ShadowCameraSurfaceView extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view is returned by both getHolder() and getFakeSurfaceHolder(),
		 * so the callbacks the camera step adds through the view are the ones the test later
		 * fires.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			// Built on a SurfaceTexture so that getSurface() returns an actual Surface for the
			// camera preview.
			private final Surface surface = new Surface(new SurfaceTexture(0));

			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** A camera that takes a moment to open, as a device's does. */
	@Implements(Camera.class)
	public static class ShadowSlowCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Parks the calling thread for 300 ms before the normal shadow open; the switch test
			// uses this window to tap the switch button again while the front camera is still
			// opening.
			LockSupport.parkNanos(300_000_000L);
			return ShadowCamera.open(cameraId);
		}
	}

	/** A view of the flow's current step. */
	private View v(int id) {
		return flow.getView().findViewById(id);
	}

	/** The add cell of the to-sell tab opens the new goods flow on its camera step. */
	private NewGoodsFragment newGoods() throws Exception {
		// Camera 0 faces back with orientation 90 and camera 1 faces front with orientation 270.
		// Both are registered before sign-in, so the camera step finds them. Later tests expect 90
		// as the back camera's display orientation and id 1 as the last camera opened after the
		// switch.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		main = signedIn();
		// Child 2 of containner_main holds the to-sell grid, and a click on position 0 of that
		// grid opens the flow. Idling the main looper runs the fragment transaction, so the flow
		// can then be found under the tag "nowF".
		ViewGroup stages = (ViewGroup) main.findViewById(R.id.containner_main);
		GridView toSell = (GridView) stages.getChildAt(2).findViewById(R.id.goods_grid);
		toSell.performItemClick(null, 0, -1);
		shadowOf(main.getMainLooper()).idle();
		flow = (NewGoodsFragment) main.getSupportFragmentManager().findFragmentByTag("nowF");
		return flow;
	}

	// The step being shown is the child fragment in the flow's containner; tests check its class
	// to tell which step they are on.
	private Fragment step(NewGoodsFragment flow) {
		return flow.getChildFragmentManager().findFragmentById(R.id.containner);
	}

	/** The gallery answers the request with a picture, as the system would. */
	private void pickFromGallery() throws Exception {
		v(R.id.select_btn).performClick();
		// The tap must have started an ACTION_GET_CONTENT request. The result is sent back as
		// RESULT_OK with a file Uri of a 1200 by 900 JPEG, and the looper is idled so the flow
		// handles it before the next action.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(1200, 900))));
		shadowOf(main.getMainLooper()).idle();
	}

	@Test
	public void cameraStepTakesAndPicksUpToFivePicturesThenScans() throws Exception {
		NewGoodsFragment flow = newGoods();
		Fragment camera = step(flow);
		// the back camera has a flash
		waitFor("the camera", () -> ReflectionHelpers.getField(camera, "params") != null);
		shadowOf((Camera.Parameters) ReflectionHelpers.getField(camera, "params"))
				.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
		SurfaceView surface = (SurfaceView) v(R.id.surface);
		SurfaceHolder holder = surface.getHolder();
		// Firing surfaceCreated on every registered callback does the system's part in creating
		// the surface; only after this does the test wait for the preview to run.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		waitFor("the preview", () -> {
			Camera c = ReflectionHelpers.getField(camera, "camera");
			return c != null && shadowOf(c).isPreviewing();
		});
		Camera device = ReflectionHelpers.getField(camera, "camera");
		assertEquals(90, shadowOf(device).getDisplayOrientation());
		Camera.Parameters params = ReflectionHelpers.getField(camera, "params");
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
		// Each tap toggles the flash mode between OFF and ON, starting from OFF.
		v(R.id.flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
		v(R.id.flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());

		// a second tap while the front camera opens is ignored
		v(R.id.change).performClick();
		v(R.id.change).performClick();
		// The button must show front_face after both taps, so only the first tap switched cameras.
		assertEquals(R.drawable.front_face, shadowOf(v(R.id.change).getBackground()).getCreatedFromResId());
		waitFor("the front camera", () -> {
			Camera c = ReflectionHelpers.getField(camera, "camera");
			return c != null && c != device && shadowOf(c).isPreviewing();
		});
		// Before the front preview counts, the back device must be released and camera id 1 must
		// be the last one opened.
		assertTrue(shadowOf(device).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// the device takes the picture: shutter, then the JPEG, upright as the rotation asks
		v(R.id.take_pic_btn).performClick();
		// The shadow camera's callbacks are called by hand in the device's order. The shutter
		// comes first and must make imageTop visible; then a 1200 by 1600 JPEG is delivered.
		Camera front = ReflectionHelpers.getField(camera, "camera");
		((Camera.ShutterCallback) ReflectionHelpers.getField(front, "mShutterCallback")).onShutter();
		View shutterTop = ReflectionHelpers.getField(camera, "imageTop");
		assertEquals(View.VISIBLE, shutterTop.getVisibility());
		Bitmap shot = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		((Camera.PictureCallback) ReflectionHelpers.getField(front, "mJpegCallback")).onPictureTaken(jpeg.toByteArray(), front);
		final Goods goods = main.getNowgood();
		// The picture is saved asynchronously. Once the goods holds one file, that file must sit
		// in the current user's directory.
		waitFor("the picture", () -> goods.getPics().size() == 1);
		assertEquals(app().getCurrentUser().getDir(), goods.getPics().get(0).getParentFile());

		// Four gallery picks bring the goods up to the limit of five pictures.
		for (int i = 0; i < 4; i++) {
			pickFromGallery();
		}
		assertEquals(5, goods.getPics().size());
		android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Decoding only the bounds reads the stored size without loading pixels; the 1200 by 900
		// pick must be stored as 800 by 800.
		android.graphics.BitmapFactory.decodeFile(goods.getPics().get(4).getPath(), bounds);
		assertEquals(800, bounds.outWidth);
		assertEquals(800, bounds.outHeight);
		// getNextStartedActivityForResult removes what it returns, so this loop empties the queue.
		// The null after the sixth tap then shows that this tap started no request.
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
			// only what the sixth pick starts is looked at
		}
		v(R.id.select_btn).performClick();
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		ViewGroup strip = (ViewGroup) v(R.id.stage);
		// The file is kept before the tap. Tapping x on strip cell 1 must drop it from the goods,
		// leaving 4, and delete it from disk.
		File second = goods.getPics().get(1);
		strip.getChildAt(1).findViewById(R.id.x_btn).performClick();
		assertEquals(4, goods.getPics().size());
		assertFalse(second.exists());

		// Next moves on to the scan step, whose pager has one page per picture that remains.
		v(R.id.next_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
		ViewPager pager = (ViewPager) v(R.id.image);
		assertEquals(4, pager.getAdapter().getCount());
		// Moving the pager to item 2 must give strip cell 2 the colour 0xFFFF3366.
		pager.setCurrentItem(2);
		ViewGroup scanStrip = (ViewGroup) v(R.id.hscroll_c);
		assertEquals(0xFFFF3366, ((android.graphics.drawable.ColorDrawable) scanStrip.getChildAt(2).getBackground()).getColor());
	}

	@Test
	public void nextNeedsAPictureAndLeavingRemovesTheUnbuiltGoods() throws Exception {
		NewGoodsFragment flow = newGoods();
		Goods goods = main.getNowgood();
		// With no picture yet, next must leave the camera step in place.
		v(R.id.next_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(step(flow) instanceof com.welnerel.paimai.newgoods.CameraFragment);
		// showMain leaves the flow before the goods is built; its row, looked up by id in the
		// goods table, must then be gone.
		main.showMain();
		android.database.Cursor c = app().getGoodsDatabase().rawQuery(
				"SELECT * FROM goods WHERE _id=?", new String[] { String.valueOf(goods.getId()) });
		assertEquals(0, c.getCount());
		c.close();
	}

	// Taps hit_shelves and returns remain_mes, which names the first check that failed.
	private String submit() {
		v(R.id.hit_shelves).performClick();
		return ((TextView) v(R.id.remain_mes)).getText().toString();
	}

	/** Picks two pictures and goes on through their preview to the info step. */
	private void twoPicturesToTheInfoStep() throws Exception {
		pickFromGallery();
		pickFromGallery();
		// Each next is followed by an idle, so its fragment transaction has run before the next
		// tap looks up views.
		v(R.id.next_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
		v(R.id.next_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
	}

	@Test
	public void detailsAreCheckedInOrderThenTheGoodsIsUploaded() throws Exception {
		NewGoodsFragment flow = newGoods();
		twoPicturesToTheInfoStep();
		assertEquals("共2张照片", ((TextView) v(R.id.num_pic)).getText().toString());
		// pictures edited from this step: with none left, next stays on the camera step
		v(R.id.edit_pics).performClick();
		shadowOf(main.getMainLooper()).idle();
		// Both pictures are removed through strip cell 0, since removing the first moves the
		// second into its place.
		for (int i = 0; i < 2; i++) {
			((ViewGroup) v(R.id.stage)).getChildAt(0).findViewById(R.id.x_btn).performClick();
		}
		v(R.id.next_btn).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(step(flow) instanceof com.welnerel.paimai.newgoods.CameraFragment);
		twoPicturesToTheInfoStep();

		// Each submit reports only the first missing detail, in the order name, price, condition.
		// Each answer fills one field, and the next check then comes up.
		assertEquals("请填写物品名", submit());
		answer(main, v(R.id.name), new Intent().putExtra("result", "球拍"));
		assertEquals("请填写物品价钱", submit());
		answer(main, v(R.id.price), new Intent().putExtra("result", "120"));
		assertEquals("请选择物品成色", submit());
		answer(main, v(R.id.goods_type_p), new Intent().putExtra("goodsType", 2));
		assertEquals("近全新", ((TextView) v(R.id.goods_type)).getText().toString());
		// a voice description as TypeInfoActivity leaves it: the file, and its seconds
		File voice = new File(app().getCurrentUser().getDir(), main.getNowgood().getId() + "_voice.mp3");
		java.nio.file.Files.write(voice.toPath(), new byte[] { (byte) 0xff, (byte) 0xe3, 1, 2 });
		// A voice length of 3 seconds is refused with the message below; 8 passes and is shown as
		// "8s" on the play button.
		answer(main, v(R.id.text_infor_p), new Intent().putExtra("result", 3));
		assertEquals("语音介绍请输入5秒以上或者加入文字介绍", submit());
		answer(main, v(R.id.text_infor_p), new Intent().putExtra("result", 8));
		assertEquals("8s", ((TextView) v(R.id.play)).getText().toString());
		answer(main, v(R.id.goods_amount_p), new Intent().putExtra("result", "2"));
		// Even with the amount filled in, submit still needs the agreement and opens a dialog
		// instead. Answering xbaorules ticks the check box.
		submit();
		assertEquals("申请上架，请同意星宝在线寄卖协议",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		answer(main, v(R.id.xbaorules), new Intent());
		assertTrue(((CheckBox) v(R.id.check)).isChecked());

		submit();
		// Confirming the dialog starts the upload. The test waits for the user's message about
		// server goods 4 that mentions 审核, then checks the AUDITTING state, the server's item
		// fields and the to-sell list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		final Goods goods = main.getNowgood();
		waitFor("the upload and its message", () -> app().getCurrentUser().getMesList().stream()
				.anyMatch(m -> m.getGoodsId() == 4 && m.getMes().contains("审核")));
		assertEquals(Goods.AUDITTING, goods.getState());
		assertEquals("球拍", server("item.4.title"));
		assertEquals("2", server("item.4.amount"));
		assertTrue(server("item.4.pic1").startsWith("4_1_"));
		assertTrue(server("item.4.pic2").startsWith("4_2_"));
		// Only two pictures were uploaded, so pic3 stays empty.
		assertEquals("", server("item.4.pic3"));
		assertEquals("8", server("item.4.voice_length"));
		assertTrue(server("item.4.voice").startsWith("4_"));
		assertEquals(4, goods.getServer_id());
		assertTrue(app().getCurrentUser().getToSell().contains(goods));
	}
}
