package com.welnerel.paimai.newgoods;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 页面之间的跳转控制接口
 *
 */
public interface Step {
	/**
	 * 下一步
	 */
	public void nextStep();
	/**
	 * 后退一步，若后退到空栈，则直接退出整个流程
	 */
	public void backStep();
	/**
	 * 返回图片缓存
	 */
	public ArrayList<Bitmap> getBitmaps();
	/**
	 * 编辑照片
	 */
	public void edit_pics();
	/**
	 * 删除商品
	 */
	public void deleteGoods();
	/**
	 * 保存商品并上架
	 */
	public void hitShleves();
}
