/*
 * A puzzle board view where the player drags pieces, parks loose pieces in a tray, taps a piece to
 * rotate it, and can pan or pinch-zoom the board when the puzzle has more than nine rows or
 * columns. handleTouch offers each event to the base class first. On down it tries a piece, then
 * the tray, then panning; on up it goes to the tray or dropPiece; on move it goes to the tray,
 * then handlePinch with two pointers or dragPiece with one. setZoom and scrollBy share the zoom
 * state (zoomScale, offsets, minimum offsets, scaled size) and move every piece through the board,
 * so piece coordinates stay in screen space. drawBoard paints resting pieces, then the tray, then
 * the dragged piece on top.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import puzzle.PuzzlePiece;
import puzzle.SoundPlayer;

import java.util.ArrayList;

import util.BitmapUtil;
import util.DisplayUtil;
import util.GeometryUtil;
import widget.PieceTray;

/* 支持缩放、拖动画面以及碎片工具箱的拼图视图。
 * 碎片行数或列数超过9时，画面可以缩放与拖动。 */
public class ZoomablePuzzleView extends BasePuzzleView
{
	/** 拖动中碎片阴影的偏移量，用于实现浮起效果 */
	private int shadowOffset;
	/** 阴影画笔 */
	private Paint shadowPaint;
	/** 设置项：拖动中的碎片是否绘制阴影 */
	private boolean drawOnTop;
	/** 设置项：放下拼合的碎片时将其移到最上层 */
	private boolean autoStack;
	/** 设置项「使用工具箱平放拼图碎片」 */
	private boolean trayEnabled;
	/** 是否能缩放 */
	private boolean zoomable;
	/** 缩放后的画面大小 */
	private int scaledWidth, scaledHeight;
	/** 缩放比例 */
	private float zoomScale;
	/** 画面当前的偏移量（不大于0） */
	private float offsetX, offsetY;
	/** 画面的最小偏移量 */
	private int minOffsetX, minOffsetY;
	/** 倍率1时预览框的宽和高 */
	private int previewWidth, previewHeight;
	/** 画面偏移量到预览框坐标的换算比例 */
	private float previewScale;
	/** 预览框的矩形区 */
	private RectF previewRect = new RectF();
	/** 预览框中当前窗口的矩形区 */
	private RectF viewportRect = new RectF();
	/** 边框画笔与辅助线画笔 */
	private Paint borderPaint, guidePaint;
	/** 触摸屏幕时的坐标；单指拖拽画面时，为上一次的手指坐标 */
	private float touchDownX, touchDownY;
	/** 触摸屏幕时的系统时间，放下碎片时用作判断单击的依据 */
	private long touchDownTime;
	/** 碎片中心点与触摸点的偏移量 */
	private float grabOffsetX, grabOffsetY;
	/** 是否正在拖拽画面，即，没有拖拽拼图碎片 */
	private boolean panning = false;
	/** 是否正在进行双指缩放 */
	private boolean pinching = false;
	/** 开始双指缩放时的缩放比例 */
	private float pinchStartZoom;
	/** 两点初次接触时的距离 */
	private float pinchStartDistance;
	/** 拼图是否已完成 */
	private boolean solved;
	/** 后备图片 */
	private Bitmap backBuffer;
	/** 是否处于提示模式 */
	private boolean hintsVisible = false;

	/**
	 * Marks this view as having tray, shadow and zoom support. The tray listener turns a piece
	 * taken out of the tray into the active dragged piece, so the next move events carry it.
	 */
	public ZoomablePuzzleView(Context context, Handler handler) {
		super(context, handler);
		viewMode = 6;
		hasTray = true;
		hasShadow = true;
		hasZoom = true;
		shadowPaint = new Paint();
		
		// 阴影碎片不要抗锯齿
		shadowPaint.setAntiAlias(false);
		
		// 设置阴影
		shadowPaint.setColorFilter(get_shadow_color_filter());
		
		// 根据屏幕分辨率，确定阴影的偏移量
		shadowOffset = DisplayUtil.dpToPx(6);
		
		borderPaint = new Paint();
		borderPaint.setColor(-com.melmetro.android.game.yopuzzleFood.R.anim.push_up_in);
		borderPaint.setStrokeWidth(DisplayUtil.dpToPx(10));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(false);
		
		guidePaint = new Paint();
		// Half-transparent white stroke for the preview frame and the viewport box, both drawn
		// only while panning or pinching.
		guidePaint.setColor(0x80FFFFFF);
		guidePaint.setStrokeWidth(DisplayUtil.dpToPx(2));
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setAntiAlias(false);
		
		// 拼图碎片工具箱
		tray = new PieceTray(board);
		set_tray_size_mode(settings.traySize);
		tray.setPieceDropListener(new PieceTray.PieceDropListener() {
			@Override
			public void onPieceTakenOut(PuzzlePiece p, float targetX, float targetY) {
				// 从工具箱取出的碎片放到指定位置，并作为当前拖动的碎片
				p.moveTo(targetX, targetY);
				// State 0 means the piece lies on the board; state 1 means it sits in the tray,
				// and drawBoard skips it.
				p.state = 0;
				board.bringToFront(p);
				activePiece = p;
				// Recording the drop target as the touch point makes the grab offset the piece
				// centre minus that point, which dragPiece keeps while moving.
				recordTouchDown(p, targetX, targetY);
			}
		});
	}
	/** 记录按下的位置和时间；指定了碎片时，同时记录碎片中心点与按下位置的偏移量
	 * @param p 抓起的拼图碎片，可为null
	 * @param touchX 按下的位置 */
	private void recordTouchDown(PuzzlePiece p, float touchX, float touchY) {
		touchDownX = touchX;
		touchDownY = touchY;
		touchDownTime = System.currentTimeMillis();
		// Without a piece, only position and time are updated, and the previous grab offset stays.
		// dragPiece reads it only while activePiece is set.
		if (p != null) { // 计算点中位置与碎片中心点的误差
			grabOffsetX = p.centerX - touchX;
			grabOffsetY = p.centerY - touchY;
		}
	}
	/** 绘制拼图碎片
	 * @param canvas 画布
	 * @param p 碎片
	 * @param shadow 是否绘制阴影 */
	private void drawPiece(Canvas canvas, PuzzlePiece p, boolean shadow) {
		// 堆叠的碎片个数
		int stackSize = p.getStackSize();
		
		if (shadow) {
			// 画阴影
			canvas.translate(shadowOffset, shadowOffset);
			for (int i = 0; i < stackSize; i++) {
				PuzzlePiece stacked = p.getStacked(i);
				canvas.drawBitmap(stacked.bitmap, stacked.drawLeft, stacked.drawTop, shadowPaint);
			}
			canvas.drawBitmap(p.bitmap, p.drawLeft, p.drawTop, shadowPaint);
			// Undoing the translation keeps the pieces themselves at their real positions.
			canvas.translate(-shadowOffset, -shadowOffset);
		}
		// 画碎片
		for (int i = 0; i < stackSize; i++) {
			PuzzlePiece stacked = p.getStacked(i);
			canvas.drawBitmap(stacked.bitmap, stacked.drawLeft, stacked.drawTop, null);
		}
		canvas.drawBitmap(p.bitmap, p.drawLeft, p.drawTop, null);
	}
	/** 判断是否只剩最后一个碎片了 */
	private boolean isLastPiece() {
		// A solved puzzle is detected by the board's piece list shrinking to one entry after
		// joins.
		return board.pieces.size() == 1;
	}
	/** 移动当前的画面
	 * @param offsetX 在x轴上移动的点数
	 * @param offsetY 在y轴上移动的点数 */
	private void scrollBy(float offsetX, float offsetY) {
		float x = this.offsetX;
		float y = this.offsetY;
		
		// 形成新的位置，并限制在有效范围内
		x += offsetX;
		y += offsetY;
		// Offsets are kept in [minOffset, 0]. Example: view 1000 wide, scaled width 1300, so
		// minOffsetX is -300; scrolling by -500 from 0 stops at -300.
		if (x > 0) {
			x = 0;
		}
		if (x < minOffsetX) {
			x = minOffsetX;
		}
		if (y > 0) {
			y = 0;
		}
		if (y < minOffsetY) {
			y = minOffsetY;
		}
		
		// 根据与当前位置的差，移动所有碎片
		offsetX = x - this.offsetX;
		offsetY = y - this.offsetY;
		if (offsetX != 0 || offsetY != 0) {
			this.offsetX += offsetX;
			this.offsetY += offsetY;
			board.moveAll(offsetX, offsetY);
		}
		
		// 移动当前窗口区
		float windowX = -this.offsetX * previewScale + previewRect.left;
		float windowY = -this.offsetY * previewScale + previewRect.top;
		viewportRect.offsetTo(windowX, windowY);
		
		// 通知当前的画面偏移
		updateViewport((int)-this.offsetX, (int)-this.offsetY);
	}
	/** 尝试抓起指定位置的拼图碎片
	 * @return 是否抓起了拼图碎片 */
	private boolean pickPieceAt(float x, float y) {
		// 按当前缩放比例查找触摸点下的碎片
		PuzzlePiece p = board.findPieceAt(x, y, zoomScale, true, 0);
		activePiece = p;
		if (p == null) { // 没有点中拼图碎片
			return false;
		}
		// 抓起拼图碎片
		board.bringToFront(p);
		// 记录抓取位置
		recordTouchDown(activePiece, x, y);
		return true;
	}
	/** 拖动当前拼图碎片，或在拖拽画面模式下移动画面
	 * @param touchX 屏幕x坐标
	 * @param touchY 屏幕y坐标 
	 * @return 总是返回true */
	private boolean dragPiece(float touchX, float touchY) {
		pinching = false; // 停用双指操作
		if (activePiece != null) {
			// 碎片跟随手指移动，保持抓取时的偏移量
			activePiece.moveTo(touchX + grabOffsetX, touchY + grabOffsetY);
		}
		else if (panning) {
			// 按手指的移动量移动画面
			scrollBy((float)Math.round(touchX - touchDownX), Math.round(touchY - touchDownY));
			touchDownX = touchX;
			touchDownY = touchY;
		}
		return true;
	}
	/** 根据双指手势缩放画面
	 * @return 是否处理了缩放手势 */
	private boolean handlePinch(float touch1X, float touch1Y, float touch2X, float touch2Y) {
		// A second finger during a piece drag just lets the piece go, without joining, sound or a
		// drop callback, and the event counts as unhandled.
		if (activePiece != null) { // 正在拖动碎片时，放开碎片，不缩放
			activePiece = null;
			return false;
		}
		if (!zoomable) { // 不能缩放
			return false;
		}
	    // 两个触摸点之间的距离
		float pinchDistance = GeometryUtil.distance(touch1X, touch1Y, touch2X, touch2Y);
	    // The first two-finger move only records the start distance and zoom; later moves scale
	    // relative to them.
	    if (!pinching) { // 开始缩放，记录起始状态
	    	activePiece = null;
	        pinching = true;
	        panning = false;
	        pinchStartDistance = pinchDistance;
	        pinchStartZoom = zoomScale;
	    } else if (pinchDistance > 0) {
	    	// 计算放大倍数
	    	float newZoom = pinchStartZoom + (pinchDistance / pinchStartDistance - 1);
	    	// 最大放大倍数、缩小倍数限制
	    	if (newZoom > 1.77F) {
	    		newZoom = 1.77F;
	    	}
	    	if (newZoom < 0.77F) {
	    		newZoom = 0.77F;
	    	}
	    	if (newZoom != zoomScale) {
	    		setZoom(newZoom);
	    	}
	    }
		return true;
	}
	/** 在指定位置放下当前碎片
	 * @return 是否放下了拼图碎片 */
	private boolean dropPiece(float x, float y) {
		panning = false; // 停止拖拽画面
		pinching = false; // 停用双指缩放
		if (activePiece == null) { // 没有拖动中的碎片
			return false;
		}
		if (solved) { // 已经拼完，不再处理
			activePiece = null;
			return false;
		}
		// 放入工具箱
		if (trayEnabled && !activePiece.isJoined() && !tray.hitsControl(x, y)
				&& tray.tryAddPiece(activePiece, x, y)) {
			// 标记为工具箱中的碎片
			activePiece.state = 1;
			activePiece = null;
			return true;
		}
		// 允许旋转时，单击碎片使其旋转90度
		boolean rotationHandled = false;
		if (puzzleConfig.rotation != 0) {
			// 判断是不是单击
			long duration = System.currentTimeMillis() - touchDownTime;
			float moveX = Math.abs(x - touchDownX);
			float moveY = Math.abs(y - touchDownY);
			// A tap is a release within 200 ms and less than 32 px from the touch-down point on
			// each axis. Rotation cycles 0, 90, 180, 270, then back to 0.
			if (duration <= 200L
					&& moveX < 32.0F
					&& moveY < 32.0F) {
				// 碎片旋转90度
				activePiece.setRotation(activePiece.rotation + 90 > 270 ? 0 : activePiece.rotation + 90);
				// 重绘旋转后的碎片
				pieceRenderer.renderPiece(activePiece, puzzleConfig.renderMode);
				// 播放旋转音效
				SoundPlayer.play(5);
				// 旋转处理完毕
				rotationHandled = true;
			}
		}
		// 尝试与相邻的碎片拼合
		PuzzlePiece neighbor = board.tryJoin(activePiece, puzzleConfig.snapDistance);
		if (neighbor != null) {
			// 拼合后只剩一块时拼图完成，否则播放拼合音效
			if (isLastPiece()) {
				// 拼图结束
				solved = true;
				// The zoom is reset before snapTo, so finalX and finalY apply at scale 1 with no
				// offset.
				resetZoom(); // 复原缩放与偏移
				// 转回原始角度
				if (activePiece.rotation != 0) {
					activePiece.setRotation(0);
					pieceRenderer.renderPiece(activePiece, puzzleConfig.renderMode);
				}
				activePiece.snapTo(finalX, finalY);
				
				tray.setExpanded(false); // 收起工具箱
				startFinishAnimation();			// 播放结尾动画
			}
			else { // 播放拼合音效
				SoundPlayer.play(4);
			}
			
			if (autoStack) { // 拼合后的碎片移到最上层
				// Removing and re-adding the piece puts it at the end of the list, which drawBoard
				// paints last, so it shows on top.
				board.pieces.remove(neighbor);
				board.addPiece(neighbor);
			}
		}
		else if (autoStack) { // 已拼合的碎片移到最上层
			if (activePiece.isJoined()) {
				board.pieces.remove(activePiece);
				board.addPiece(activePiece);
			}
		}
		
		// A tap that rotated a piece skips the drop callback.
		if (!rotationHandled) {
			onPieceDropped();
		}
		activePiece = null;
		return true;
	}
	
	// 复原为倍率1且无偏移的状态
	private void resetZoom() {
		// Because the offsets are zeroed first, setZoom computes a target offset of 0, and its
		// first scrollBy moves nothing.
		zoomScale = 1.0F;
		offsetX = 0;
		offsetY = 0;
		setZoom(1.0F);
	}
	/** 使当前拼图页面缩放到指定倍率
	 * @param newZoom 新的倍率 */
	private void setZoom(float newZoom) {
		// contentRect holds the content size at zoom 1, so the scaled size is that size times the
		// zoom.
		int newWidth = Math.round(contentRect.right * newZoom);
		int newHeight = Math.round(contentRect.bottom * newZoom);
		
		// 按新的画面大小等比换算偏移量
		float newOffsetX = offsetX;
		float newOffsetY = offsetY;
		if (zoomable) {
			if (scaledWidth != viewWidth) {
				// Keeps the same relative scroll position. Example: view 1000, scaled 1300, offset
				// -150 (half of the 300 range); at a new width of 1950 the range is 950, giving
				// -475. The guard avoids dividing by zero when there is no scroll range.
				newOffsetX = newOffsetX / (scaledWidth - viewWidth) * (newWidth - viewWidth);
			}
			
			if (scaledHeight != viewHeight) {
				newOffsetY = newOffsetY / (scaledHeight - viewHeight) * (newHeight - viewHeight);
			}
		}
		
		scaledWidth = newWidth;
		scaledHeight = newHeight;
		
		// 计算新的最小偏移量
		minOffsetX = viewWidth - scaledWidth;
		minOffsetY = viewHeight - scaledHeight;
		
		// 预览框中窗口的大小
		float visibleRatio = (float)viewWidth / newWidth;
		int windowWidth = Math.round(previewWidth * visibleRatio);
		int windowHeight = Math.round(previewHeight * visibleRatio);
		viewportRect.set(0, 0, windowWidth, windowHeight);
		
		// The preview is 0.2 of the view and stands for the whole scaled content, so one content
		// pixel equals 0.2 × viewWidth / newWidth preview pixels.
		previewScale = visibleRatio * 0.2F;
		
		// 先回到原点，缩放碎片后再移到换算后的偏移位置
		scrollBy(-offsetX, -offsetY);
		board.setScale(newZoom);
		scrollBy(newOffsetX, newOffsetY);
		onZoomChanged(newZoom);
		
		// zoomScale is updated last because the offset conversion above uses the old scaled size.
		zoomScale = newZoom;
	}
	/** 切换提示模式
	 * @return true - 显示，false - 隐藏 */
	@Override
	public boolean toggleHints() {
		hintsVisible = !hintsVisible;
		int numPieces = board.pieces.size();
		for (int i = 0; i < numPieces; i++) {
			PuzzlePiece p = board.pieces.get(i);
			p.visible = true;
			// In hint mode, only pieces the board reports as hinted stay visible; leaving hint
			// mode makes every piece visible again.
			if (hintsVisible && !board.isHinted(p)) {
				p.visible = false;
			}
		}
		tray.setHintMode(hintsVisible);
		postInvalidate();
		return hintsVisible;
	}

	@Override
	protected int stepAnimation(long delta) {
		if (trayEnabled) {
			// Only the tray animates here; its return value is passed back to the base animation
			// loop.
			return tray.animate(delta);
		}
		return 0;
	}
	// 复原拼图
	@Override
	public void reset() {
		board.rebuildStacks();
		
		// 还原倍率与偏移
		if (zoomScale != 1.0F) {
			// The zoom returns to 1 before the offset is scrolled back to 0.
			setZoom(1.0F);
		}
		scrollBy(-offsetX, -offsetY);
		
		super.reset();
	}

	// 释放所有与图片相关联的资源
	@Override
	public void release() {
		super.release();
		// The tray is set to null after recycling, so other code touching it after release would
		// fail.
		if (tray != null) {
			tray.recycle();
			tray = null;
		}
		if (backBuffer != null) {
			backBuffer.recycle();
			backBuffer = null;
		}
	}

	/// 按碎片的原始位置拼出完整的图片
	@Override
	public Bitmap getPuzzleBitmap() {
		Bitmap bmp = BitmapUtil.createBitmap(image.
				getWidth(), image.getHeight());
		Canvas canvas = new Canvas(bmp);
		// 逐行逐列把碎片画到其原始位置
		for (int row = 0; row < board.rows; row++) {
			for (int col = 0; col < board.cols; col++) {
				 PuzzlePiece p = board.grid[row][col];
				canvas.drawBitmap(p.bitmap, p.homeRect.left, p.homeRect.top, null);
			}
		}
		return bmp;
	}

	@Override
	void drawBoard(Canvas canvas) {
		ArrayList<PuzzlePiece> allPieces = board.pieces;
		if (allPieces == null) {
			return;
		}
		
		int numPieces = allPieces.size();
		// 可见碎片的个数
		int numVisible = 0;
		
		// 绘制画面上的碎片
		for (int i = 0; i < numPieces; i++) {
			PuzzlePiece p = board.pieces.get(i);
			if (p.visible) {
				numVisible++;
				// 跳过工具箱中的、画面以外的以及正在拖动的碎片
				if (p.state == 1
						|| p.left > viewWidth
						|| p.top > viewHeight
						|| p.right < 0 || p.bottom < 0 || p == activePiece) {
					continue;
				}
				drawPiece(canvas, p, false);
			}
		}
		
		// 绘制工具箱
		if (trayEnabled) {
			tray.draw(canvas);
		}
		
		// 最后绘制正在拖动的碎片
		if (activePiece != null) {
			drawPiece(canvas, activePiece, drawOnTop);
		}
		
		// 提示模式下可见碎片不足两块时，退出提示模式
		if (numVisible < 2 && hintsVisible) {
			toggleHints();
			board.rebuildStacks();
			
			notifyState(3);
		}
		
		// 拖拽画面或缩放时，显示预览框与当前窗口
		if (panning || pinching) {
			canvas.drawRect(previewRect, guidePaint);
			canvas.drawRect(viewportRect, guidePaint);
		}
	}
	@Override
	public void computeMaxSize(Point out) {
		if (zoomable) {
			// When zoomable, the maximum size is 95% of the enlarged content rather than the base
			// class's value.
			out.x = (int)(contentRect.right * 0.95);
			out.y = (int)(contentRect.bottom * 0.95);
		} else {
			super.computeMaxSize(out);
		}
	}
	@Override
	public void layoutPieces(int width, int height) {
		// Pieces are laid out on the enlarged content area, not the size passed in.
		super.layoutPieces(contentRect.right, contentRect.bottom);
		// 恢复各项设置默认值
		resetZoom();
		solved = false;
		autoStack = settings.autoStack;
		drawOnTop = settings.dragShadow;
		trayEnabled = settings.useTray;
		if (resumed) {
			board.rebuildStacks();
		}
		if (trayEnabled) {
			tray.clear();
			int numPieces = board.pieces.size();
			for (int i = 0; i < numPieces; i++) {
				PuzzlePiece p = board.pieces.get(i);
				p.visible = true;
				if (resumed) {
					if (p.state == 1) {
						tray.addPiece(p, false);
					}
				} else { // 新游戏时全部碎片放入工具箱
					p.state = 1;
					tray.addPiece(p, false);
				}
			}
			tray.setExpanded(true);
		}
		else if (resumed) {
			int numPieces = board.pieces.size();
			for (int i = 0; i < numPieces; i++) {
				PuzzlePiece p = board.pieces.get(i);
				p.visible = true;
				p.state = 0;
			}
		}
	}
	@Override
	public void computeLayout() {
		super.computeLayout();
		zoomable = false;

		// Zooming is enabled only above nine rows or columns; the content then becomes 1.3 times
		// the view.
		if (puzzleConfig.rows > 9 || puzzleConfig.cols > 9) {
			zoomable = true;
		}
		
		if (zoomable) {
			// 画面放大为屏幕的1.3倍
			int contentWidth = Math.round(viewWidth * 1.3F);
			int contentHeight = Math.round(viewHeight * 1.3F);
			contentRect.set(0, 0, contentWidth, contentHeight);
			
			// 预览框大小为屏幕的0.2倍
			previewWidth = Math.round(viewWidth * 0.2f);
			previewHeight = Math.round(viewHeight * 0.2f);
			
			// 预览框水平居中，贴顶显示
			float px = (viewWidth - previewWidth) / 2.0F;
			previewRect.set(px, 0, px + previewWidth, previewHeight);
		}
	}
	
	@Override
	public void applySettings() {
		// 恢复当前设置
		drawOnTop = settings.dragShadow;
		autoStack = settings.autoStack;
		if (autoStack) {
			board.rebuildStacks();
		}
		
		// 若工具箱设置有变更，则重新分配碎片
		if (trayEnabled != settings.useTray) {
			trayEnabled = settings.useTray;
			tray.clear();
			
			if (trayEnabled) {
				int numPieces = board.pieces.size();
				for (int i = 0; i < numPieces; i++) {
					PuzzlePiece p = board.pieces.get(i);
					if (!p.isJoined()) {
						p.state = 1;
						tray.addPiece(p, false);
					}
				}
				tray.setExpanded(true);
				tray.setHintMode(hintsVisible);
			}
			else {
				int numPieces = board.pieces.size();
				for (int i = 0; i < numPieces; i++) {
					PuzzlePiece p = board.pieces.get(i);
					if (p.state == 1) {
						p.state = 0;
					}
				}
				// reset also rebuilds stacks and restores zoom and offset before the base reset.
				reset();
			}
		}
		
		// 不可缩放时复原倍率
		if (!zoomable) {
			resetZoom();
		}

		postInvalidate();
	}
	/** @return 是否已处理触摸事件 */
	@Override
	public boolean handleTouch(MotionEvent e, int action, float touchX, float touchY) {
		// The base class gets first chance at each event; if it handles one, nothing below runs.
		if (super.handleTouch(e, action, touchX, touchY)) {
			return true;
		}
		
		boolean handled = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN: 
			// 先尝试点中碎片
			handled = pickPieceAt(touchX, touchY);
			// 若平放功能开启，且操作未击中拼图碎片
			if (trayEnabled && !handled) {
				// 判断工具箱是否有处理点击
				handled = tray.onTouchDown(touchX, touchY);
			}
			// 未处理且可缩放时，进入拖拽画面模式
			if (!handled && zoomable) {
				// At the minimum zoom of 0.77 the content is barely wider than the view, so no
				// panning starts.
				if (zoomScale > 0.77F) {
					// 标记拖拽画面模式
					panning = true;
					recordTouchDown(activePiece, touchX, touchY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// 判断工具箱是否有处理点击
			if (trayEnabled && tray.isTracking()) {
				handled = tray.onTouchUp(touchX, touchY);
			}
			if (!handled) {
				// 放下当前碎片，同时判断是否已完成拼图
				handled = dropPiece(touchX, touchY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 判断工具箱是否有处理点击
			if (trayEnabled && tray.isTracking()) {
				handled = tray.onTouchMove(touchX, touchY);
			}
			if (!handled) {
				// 双指为缩放，单指为拖拽
				if (e.getPointerCount() == 2) {
					// The first pointer comes in as touchX and touchY; the second is read from
					// pointer index 1.
					handled = handlePinch(touchX, touchY, e.getX(1), e.getY(1));
				}
				else {
					handled = dragPiece(touchX, touchY);
				}
			}
			break;
		}
		if (handled) {
			// 碎片拖动、放置后，触发一次重绘
			postInvalidate();
		}
		return handled;
	}
}
