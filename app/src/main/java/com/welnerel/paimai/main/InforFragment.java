/*
 * Shows one goods item as a step inside a parent Step fragment, and lets the seller edit, submit,
 * delete or share it. onCreate takes the current user and the parent Step, and adds a
 * MediaFragment without a view for voice playback. onCreateView builds the views and thumbnails
 * from the Step's bitmaps. onActivityCreated then fills the fields from MainActivity's current
 * goods and chooses the visible controls by the item's state. Editor screens are started through
 * the parent fragment, and onActivityResult writes each returned value into both the view and the
 * Goods object. Sharing goes through the user's QQ or Sina OAuth object, whose callbacks come back
 * to this fragment.
 */
package com.welnerel.paimai.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.OAuthV2Listener;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.qq.TAPI;
import com.welnerel.common.oauthv2.api.sina.StatusesAPI;
import com.welnerel.common.oauthv2.dialog.WeiboDialogError;
import com.welnerel.common.oauthv2.dialog.WeiboException;
import com.welnerel.paimai.R;
import com.welnerel.paimai.app.ChangeActivity;
import com.welnerel.paimai.app.ChooseQualityActivity;
import com.welnerel.paimai.app.MediaFragment;
import com.welnerel.paimai.app.PaiMaiApplication;
import com.welnerel.paimai.app.TextActivity;
import com.welnerel.paimai.app.TypeInfoActivity;
import com.welnerel.paimai.infor.Goods;
import com.welnerel.paimai.infor.Mes;
import com.welnerel.paimai.infor.User;
import com.welnerel.paimai.newgoods.NewGoodsFragment;
import com.welnerel.paimai.newgoods.Step;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control and as the callback target for OAuth authorization
 * and for weibo API requests, so all of these flows return through the methods below.
 */
public class InforFragment extends Fragment implements View.OnTouchListener,
		View.OnClickListener,NewGoodsFragment.CanNext,RequestListener,OAuthV2Listener {
	private TextView name;
	private TextView price;
	private TextView textInfor;
	private TextView goodsType;
	private TextView amount;
	private TextView amountName;

	private Button hitShelves;
	private Button save;
	private Button back;
	private Button cancle;
	private Button deleteGoods;
	private Button play;
	private Button edit_pics;
	private TextView numPic;
	private User user;

	private View remain;
	private TextView remain_mes;
	
	private View qq_fen;
	private View sina_fen;

	private CheckBox checkBox;
	/**
	 * Built once in onCreate and shown by the submit button whenever the agreement box is
	 * unchecked.
	 */
	private AlertDialog create;
	/**
	 * Parent fragment cast in onCreate, so this fragment must be nested inside a Step or that cast
	 * throws ClassCastException.
	 */
	private Step step;
	private MediaFragment mediaFragment;
	
	private Goods goods;
	/**
	 * Where the voice introduction lives: the goods' existing voice file, or else a path in the
	 * user's directory named from the goods id, e.g. id 42 gives 42_voice.mp3. The recorder gets
	 * this path, and case 4 of onActivityResult checks whether it exists.
	 */
	private File file;
	private MainActivity activity;
	private boolean canAgree;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts true so the agreement screen offers its agree option. SELLING and the default
		// branch clear it, because those items can no longer be submitted.
		canAgree=true;
		create=new AlertDialog.Builder(getActivity())
         .setTitle("提示")
         .setMessage("申请上架，请同意星宝在线寄卖协议")
         .setNegativeButton("确定", null)
         .create();
		user = ((PaiMaiApplication) getActivity().getApplication()).getCurrentUser();
		step=(Step)getParentFragment();
		
    	// The media fragment is added by tag with no container, so it only provides playback for
    	// the play button.
    	FragmentManager cfm=getChildFragmentManager();
    	FragmentTransaction cft=cfm.beginTransaction();
    	mediaFragment=new MediaFragment();
		cft.add(mediaFragment,"media");
		cft.commit();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_goods_infors, null);

		name = (TextView) inflate.findViewById(R.id.name_of_goods);
		price = (TextView) inflate.findViewById(R.id.price_of_goods);
		
		amount=(TextView) inflate.findViewById(R.id.goods_amount);
		amountName=(TextView) inflate.findViewById(R.id.goods_amount_name);
		
		hitShelves = (Button) inflate.findViewById(R.id.hit_shelves);
		save = (Button) inflate.findViewById(R.id.save_btn);
		back = (Button) inflate.findViewById(R.id.back_btn);
		cancle = (Button) inflate.findViewById(R.id.cancel_btn);
		play=(Button) inflate.findViewById(R.id.play);
		edit_pics=(Button) inflate.findViewById(R.id.edit_pics);
		numPic=(TextView) inflate.findViewById(R.id.num_pic);
		deleteGoods=(Button) inflate.findViewById(R.id.delete_goods);
		remain=inflate.findViewById(R.id.infor_remain);
		remain_mes=(TextView) inflate.findViewById(R.id.remain_mes);
		
		qq_fen=inflate.findViewById(R.id.qq_fen);
		sina_fen=inflate.findViewById(R.id.sina_fen);
		
		checkBox=(CheckBox) inflate.findViewById(R.id.check);
		textInfor=(TextView) inflate.findViewById(R.id.text_infor);
		goodsType=(TextView) inflate.findViewById(R.id.goods_type);
		
		qq_fen.setOnClickListener(this);
		sina_fen.setOnClickListener(this);
		inflate.findViewById(R.id.x).setOnClickListener(this);
		inflate.findViewById(R.id.xbaorules).setOnClickListener(this);
		hitShelves.setOnClickListener(this);
		save.setOnClickListener(this);
		back.setOnClickListener(this);
		cancle.setOnClickListener(this);
		play.setOnClickListener(this);
		edit_pics.setOnClickListener(this);
		deleteGoods.setOnClickListener(this);
		

		LinearLayout ll=(LinearLayout) inflate.findViewById(R.id.pics_container);
		
		// One ImageView per bitmap, with a white background and a 3 dp border, e.g. density 2.0
		// gives (int)(3*2.0)=6 px padding on each side; the count label uses the same list size.
		ArrayList<Bitmap> bitmaps = step.getBitmaps();
		numPic.setText(getString(R.string.num_of_pics,bitmaps.size()));
		for (Bitmap bitmap : bitmaps) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);
			imageView.setBackgroundColor(0xffffffff );
			int a=(int)(3*getResources().getDisplayMetrics().density);
			imageView.setPadding(a,a,a,a);
			ll.addView(imageView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return inflate;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every view field is already set; the host must be a
		// MainActivity for the cast to succeed.
		activity = (MainActivity) getActivity();
		goods = activity.getNowgood();
		file = goods.getVoiceInfor();
		if (file==null) {
			file = new File(user.getDir(),goods.getId()+"_voice.mp3");
		}
		
		// Zero price or amount is treated as unset, and the layout's default text is left in
		// place.
		if (goods.getPrice()>0) {
			price.setText(goods.getPrice()+"");
		}
		if (goods.getName()!=null) {
			name.setText(goods.getName());
		}
		if (goods.getTextInfor()!=null) {
			textInfor.setText(goods.getTextInfor());
		}
		if (goods.getAmount()>0) {
			amount.setText(goods.getAmount()+"");
		}
		setGoodsQuality(goods.getGoodsType());
		// A voice introduction replaces the text one: the play button shows its duration in
		// seconds and the text view is hidden.
		if (goods.getVoiceInfor()!=null) {
			play.setVisibility(View.VISIBLE);
			play.setText(goods.getVoice_duration()+" s");
			textInfor.setVisibility(View.INVISIBLE);
		}else {
			play.setVisibility(View.INVISIBLE);
			textInfor.setVisibility(View.VISIBLE);
		}
	
		// SELLING is read-only with sharing. AUDITTING_FAILED, UPLODADING and UNUPLOAD are editable
		// without cancel. UNBUILD is editable without delete or back. Every other state is read-only
		// with no submit.
		switch (goods.getState()) {
		case Goods.SELLING:
			//分享到各个平台
			if (user.getoAuthV2_QQ()!=null) {
				qq_fen.setVisibility(View.VISIBLE);
			}else if (user.getoAuthV2_Sina()!=null) {
				sina_fen.setVisibility(View.VISIBLE);
			}
			
			amountName.setText("库存：");
			// For a listed item the amount field is relabelled and shows the stock value (saving)
			// instead of the amount.
			amount.setText(goods.getSaving()+"");
			
			canAgree=false;
			checkBox.setEnabled(false);
			deleteGoods.setVisibility(View.GONE);
			hitShelves.setVisibility(View.GONE);
			edit_pics.setVisibility(View.INVISIBLE);
			cancle.setVisibility(View.GONE);
			save.setVisibility(View.GONE);
			break;
		// Click listeners go on each field's parent row, so tapping anywhere in the row opens that
		// field's editor; states that skip these calls leave the rows inert.
		case Goods.AUDITTING_FAILED:
			//可修改，并显示最近一条相关消息
			((View)name.getParent()).setOnClickListener(this);
			((View)price.getParent()).setOnClickListener(this);
			((View)textInfor.getParent()).setOnClickListener(this);
			((View)goodsType.getParent()).setOnClickListener(this);
			((View)amount.getParent()).setOnClickListener(this);
			cancle.setVisibility(View.GONE);
			ArrayList<Mes> mesList = user.getMesList();
			// Walks the user's messages from the end, so the last matching message is shown;
			// Mes.equals against the goods decides the match, and an empty list shows nothing.
			for (int i = mesList.size()-1; i >=0; i--) {
				Mes mes2 = mesList.get(i);
				if (mes2.equals(goods)) {
					showRemain(mes2.getMes());
					break;
				}
			}
			break;
		case Goods.UPLODADING:
		case Goods.UNUPLOAD:
			((View)name.getParent()).setOnClickListener(this);
			((View)price.getParent()).setOnClickListener(this);
			((View)textInfor.getParent()).setOnClickListener(this);
			((View)goodsType.getParent()).setOnClickListener(this);
			((View)amount.getParent()).setOnClickListener(this);
			cancle.setVisibility(View.GONE);
			break;
		case Goods.UNBUILD:
			deleteGoods.setVisibility(View.GONE);
			//此时可以编辑
			((View)name.getParent()).setOnClickListener(this);
			((View)price.getParent()).setOnClickListener(this);
			((View)textInfor.getParent()).setOnClickListener(this);
			((View)goodsType.getParent()).setOnClickListener(this);
			((View)amount.getParent()).setOnClickListener(this);
			back.setVisibility(View.GONE);
			break;
		// Unknown states also hide the agreement checkbox, so the agreement screen opens without
		// an agree option.
		default:
			amountName.setText("库存：");
			amount.setText(goods.getSaving()+"");
			checkBox.setVisibility(View.GONE);
			deleteGoods.setVisibility(View.GONE);
			hitShelves.setVisibility(View.GONE);
			edit_pics.setVisibility(View.INVISIBLE);
			cancle.setVisibility(View.GONE);
			save.setVisibility(View.GONE);
			canAgree=false;
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes anything, so a cancelled editor leaves goods untouched. Request
		// codes match those sent in onClick: 1 name, 2 price, 3 agreement, 4 introduction, 5
		// quality, 6 amount.
		if (resultCode==Activity.RESULT_OK) {
			switch (requestCode) {
			case 1://修改名字
				String stringExtra = data.getStringExtra("result");
				name.setText(stringExtra);
				goods.setName(stringExtra);
				break;
				case 2://修改价格
					String stringExtra1 =data.getStringExtra("result");
					price.setText(stringExtra1);
					// Text that does not parse, e.g. "" or "12.5", stores price 0 while the view
					// still shows the typed text; the submit check then rejects price 0.
					try {
						goods.setPrice(Integer.parseInt(stringExtra1));
					} catch (Exception e) {
						goods.setPrice(0);
					}
				break;
			case 3://同意协议
				checkBox.setChecked(true);
				break;
				case 4://修改介绍
					// Whether the recorder left a file at the path decides voice versus text, and
					// each branch clears the other kind. Only this case calls goods.save().
					if (file.exists()) {
						int time =data.getIntExtra("result",0);
						goods.setVoice_duration(time);
						play.setText(time+"s");
						goods.setVoiceInfor(file);
						goods.setTextInfor(null);
						textInfor.setVisibility(View.INVISIBLE);
						play.setVisibility(View.VISIBLE);
						goods.save();
					}else {
						goods.setVoice_duration(0);
						goods.setVoiceInfor(null);
						String result =data.getStringExtra("result");
						goods.setTextInfor(result);
						
						textInfor.setVisibility(View.VISIBLE);
						play.setVisibility(View.INVISIBLE);
						textInfor.setText(result);
						goods.save();
					}
					break;
				case 5://选择 品相
					// A missing extra gives 0, which the submit check treats as no quality chosen.
					int type =data.getIntExtra("goodsType", 0);
					setGoodsQuality(type);
					goods.setGoodsType(type);
					break;
				case 6://货物数量
					String aString =data.getStringExtra("result");
					amount.setText(aString);
					// Amount and stock are always set together to the same value, and both fall
					// back to 0 when parsing fails.
					try {
						goods.setAmount(Integer.parseInt(aString));
						goods.setSaving(Integer.parseInt(aString));
					} catch (Exception e) {
						goods.setAmount(0);
						goods.setSaving(0);
					}
					break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Maps the five quality constants to their label strings; any other value leaves the current
	 * label unchanged.
	 */
	private void setGoodsQuality(int type){
		switch (type) {
		case Goods.GOODS_TYPE_N:
			goodsType.setText(R.string.qualityN);
			break;
		case Goods.GOODS_TYPE_S:
			goodsType.setText(R.string.qualityS);
			break;
		case Goods.GOODS_TYPE_A:
			goodsType.setText(R.string.qualityA);
			break;
		case Goods.GOODS_TYPE_AB:
			goodsType.setText(R.string.qualityAB);
			break;
		case Goods.GOODS_TYPE_B:
			goodsType.setText(R.string.qualityB);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			step.backStep();
			break;
		case R.id.save_btn:
			step.nextStep();
		break;
		case R.id.play:
			mediaFragment.play(goods.getVoiceInfor());
		break;
		case R.id.x:
			remain.setVisibility(View.GONE);
		break;
			
			
		case R.id.cancel_btn:
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			// The leading spaces indent the dialog message, as in the other dialogs here.
			builder.setMessage("        "+"将取消本物品的所有设置。");
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					step.backStep();
				}
			});
			builder.setNegativeButton("取消", null);
			AlertDialog create2 = builder.create();
			create2.show();
			break;
		case R.id.edit_pics:
			step.edit_pics();
			break;
			
		case R.id.name:
			Intent intent =new Intent(getActivity(), ChangeActivity.class);
			intent.putExtra("title", "修改物品名称");
			intent.putExtra("infor", "");
			intent.putExtra("edit", goods.getName());
			// Started from the parent fragment, so the result is delivered to that fragment's
			// onActivityResult with request code 1; the same holds for the other editor launches.
			getParentFragment().startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
			break;
		case R.id.text_infor_p://语音信息
			Intent intent4 =new Intent(getActivity(), TypeInfoActivity.class);
			// Passes the same path that case 4 of onActivityResult checks, together with the
			// current text and duration so the editor can open with them.
			intent4.putExtra("file",file.getAbsolutePath());
			intent4.putExtra("text",goods.getTextInfor());
			intent4.putExtra("time",goods.getVoice_duration());
			getParentFragment().startActivityForResult(intent4, 4);
			getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
			break;
		case R.id.goods_type_p:
			Intent intent5 =new Intent(getActivity(), ChooseQualityActivity.class);
			intent5.putExtra("goodsType",goods.getGoodsType());
			getParentFragment().startActivityForResult(intent5, 5);
			getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
			break;
		case R.id.price:
			Intent intent2 =new Intent(getActivity(), ChangeActivity.class);
			intent2.putExtra("title", "修改物品价格");
			intent2.putExtra("infor", "        "+"注：对外销售价格=此价格+10%技术服务费。");
			intent2.putExtra("isNum", true);
			int goodsP = goods.getPrice();
			// A price of 0 opens the editor with an empty field instead of "0".
			intent2.putExtra("edit", goodsP==0?"":goodsP+"");
			getParentFragment().startActivityForResult(intent2, 2);
			getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
			
			break;
		case R.id.goods_amount_p:
			Intent intent_amount =new Intent(getActivity(), ChangeActivity.class);
			intent_amount.putExtra("title", "修改物品数量");
			intent_amount.putExtra("infor", "");
			intent_amount.putExtra("isNum", true);
			int goodsAmount = goods.getAmount();
			intent_amount.putExtra("edit", goodsAmount==0?"":goodsAmount+"");
			getParentFragment().startActivityForResult(intent_amount, 6);
			getActivity().overridePendingTransition(R.anim.right_in,R.anim.left_out);
			
			break;
		case R.id.xbaorules:
			Intent intent3 =new Intent(getActivity(), TextActivity.class);
			intent3.putExtra("title", "星宝在线寄卖协议");
			intent3.putExtra("text", R.string.xbaosellrule);
			// canAgree tells the agreement screen whether to offer agreeing; a RESULT_OK reply
			// with code 3 ticks the checkbox.
			intent3.putExtra("agreeShow", canAgree);
			getParentFragment().startActivityForResult(intent3, 3);
			getActivity().overridePendingTransition(R.anim.bottom_in,R.anim.top_out);
			break;
		case R.id.hit_shelves:
			// Checks run in order and the first failure shows its message and stops. For the
			// introduction, under 5 seconds of voice passes only with non-blank text: 3 s and no
			// text is blocked, 3 s with text passes, 6 s passes.
			if (goods.getName()==null||goods.getName().trim().equals("")) {
				showRemain("请填写物品名");
				break;
			}
			if (goods.getPrice()==0) {
				showRemain("请填写物品价钱");
				break;
			}
			if (goods.getGoodsType()==0) {
				showRemain("请选择物品成色");
				break;
			}
			if (goods.getVoice_duration()<5&&(goods.getTextInfor()==null||goods.getTextInfor().trim().equals(""))) {
				showRemain("语音介绍请输入5秒以上或者加入文字介绍");
				break;
			}
			if (!checkBox.isChecked()) {
				create.show();
				break;
			}
			// Final confirmation; step.hitShleves runs only from its positive button.
			AlertDialog.Builder builder11=new AlertDialog.Builder(getActivity());
			builder11.setTitle("上传到星宝");
			builder11.setMessage("        "+"在提交申请上架后你所添加的物品照片、名称、语音介绍、文字描述、物品成色、价格无法自行更改，如需更改请联系客服。");
			builder11.setNegativeButton("取消", null);
			
			builder11.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					step.hitShleves();
				}
			});
			AlertDialog create4 = builder11.create();
			create4.show();
			break;
		case R.id.delete_goods:
			AlertDialog.Builder builder2=new AlertDialog.Builder(getActivity());
			builder2.setTitle("提示");
			builder2.setMessage("        "+"将删除本物品的所有设置。");
			builder2.setNegativeButton("取消", null);
			builder2.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					step.deleteGoods();
				}
			});
			AlertDialog create3 = builder2.create();
			create3.show();
			break;
			
		case R.id.sina_fen:
			// With a valid session the share dialog opens at once; otherwise authorization starts
			// with this fragment as listener, and onComplete reopens the dialog afterwards.
			if (user.getoAuthV2_Sina().isSessionValid()) {
				fenxiang();
			}else {
				user.getoAuthV2_Sina().authorize(getActivity(), this);
			}
			break;
		case R.id.qq_fen:
			if (user.getoAuthV2_QQ().isSessionValid()) {
				fenxiang();
			}else {
				user.getoAuthV2_QQ().authorize(getActivity(), this);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the share dialog with the user's photo and a prefilled post made of the user name,
	 * goods name and goods web URL. On confirm it posts the edited text through QQ if present,
	 * else Sina, the same order as the share button visibility, and results come back to
	 * onAPIComplete or the error callbacks.
	 */
	private void fenxiang(){
		final View inflate_=LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_wb_share, null);
		final ImageView image =(ImageView) inflate_.findViewById(R.id.image);
		final EditText edit=(EditText) inflate_.findViewById(R.id.edit);
		
		Bitmap bitmap = BitmapFactory.decodeFile(user.getPhoto().getAbsolutePath());
		image.setImageBitmap(bitmap);
		edit.setText("#"+user.getName()+"星宝店#这是我的【"+goods.getName()+"】给喜欢的你"+goods.getWeb_url());
		AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
		AlertDialog create2 = builder.setView(inflate_)
		.setTitle("分享微薄")
		.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (user.getoAuthV2_QQ()!=null) {
					TAPI tapi = new TAPI(user.getoAuthV2_QQ());
					// Requests a JSON response and sends the client IP held by the QQ OAuth
					// object.
					tapi.add("json", edit.getText().toString(), user.getoAuthV2_QQ().getClientIP(), InforFragment.this);
				}else if (user.getoAuthV2_Sina()!=null) {
					StatusesAPI statusesAPI = new StatusesAPI(user.getoAuthV2_Sina());
					// Posts with both coordinate strings set to "0.0".
					statusesAPI.update(edit.getText().toString(),"0.0","0.0",InforFragment.this);
				}
			}
		})
		.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create();
		create2.show();
	}

	/**
	 * Shows the banner message; the x button hides it again.
	 */
	private void showRemain(final String mes){
		remain.setVisibility(View.VISIBLE);
		remain_mes.setText(mes);
	}
	
	/**
	 * Returning false leaves every touch event to the view's other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public boolean canNext() {
		return true;
	}
	@Override
 	public void onAPIComplete(String responseString) {
		System.out.println(responseString);
		// View.post runs the banner update on the UI thread, whatever thread delivers the
		// callback.
		remain.post(new Runnable() {
			@Override
			public void run() {
				showRemain("成功分享到微薄");
			}
		});
    }
 	@Override
 	public void onAPIIOException(IOException e) {
 		// API failures are only printed to the log; no message is shown to the user.
 		e.printStackTrace();
 	}
 	@Override
 	public void onAPIError(WeiboException e) {
 		e.printStackTrace();
 	}
 	@Override
 	public void onComplete(OAuthV2 oauth) {
 		// After authorization succeeds the share dialog is opened on the UI thread, so the share
 		// continues without another tap.
 		remain.post(new Runnable() {
			@Override
			public void run() {
				fenxiang();
			}
		});
 	}
 	/**
 	 * Authorization errors and cancellation do nothing visible; the user can tap the share button
 	 * again.
 	 */
 	@Override
 	public void onWeiboException(WeiboException e) {
 		
 	}
 	@Override
 	public void onError(WeiboDialogError e) {
 		
 	}
 	@Override
 	public void onCancel() {
 		
 	}
}
