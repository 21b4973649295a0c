/*
 * Cuts a picture into a grid of pieces for a subclass to show and drive. setPuzzle and
 * onSizeChanged both call build, which only gets past its early return once a picture and a
 * nonzero width both exist; it scales the picture, fills board.grid and board.pieces, and places
 * pieces at random or from the state saved by onSaveInstanceState. onDraw advances the subclass
 * animation through stepAnimation, draws through drawBoard, and after startFinishAnimation fades
 * in the whole picture before sending STATE_SOLVED to the handler. Touches are swallowed while
 * there is no puzzle or the fade runs.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

import puzzle.PieceRenderer;
import puzzle.PuzzleBoard;
import puzzle.PuzzleConfig;
import puzzle.PuzzlePiece;
import puzzle.PuzzleSettings;
import util.DisplayUtil;
import widget.PieceTray;

/* 拼图视图的基类：建立拼图、驱动动画、分发触摸并通知状态 */
public abstract class BasePuzzleView extends View
{
	/** 通知的状态：拼图完成、放下碎片（3为提示模式自行结束） */
	public static final int STATE_SOLVED = 1, STATE_DROPPED = 2;
	/** 结尾动画的时长（毫秒） */
	private static final long FINISH_TIME = 1000;
	public int viewMode;
	/**
	 * Read by the activity to decide whether the tray and shadow menu items are shown.
	 */
	public boolean hasTray, hasShadow, hasZoom;
	/**
	 * Never assigned in this class, yet build dereferences it after its early return, so it must
	 * be set before the view has both a picture and a size.
	 */
	protected PieceTray tray;
	public PuzzleBoard board = new PuzzleBoard();
	/**
	 * The activity's menu writes these flags and then calls applySettings.
	 */
	public PuzzleSettings settings = new PuzzleSettings();
	public PuzzleConfig puzzleConfig;
	protected PieceRenderer pieceRenderer;
	public PuzzlePiece activePiece;
	/** 完成时整幅图的左上角 */
	public float finalX, finalY;
	/**
	 * computeLayout makes this the view bounds; finalX and finalY center the picture in it, and
	 * reset scatters pieces over its right and bottom.
	 */
	protected Rect contentRect = new Rect();
	protected int viewWidth, viewHeight;
	/** 缩放到画面大小的图片 */
	protected Bitmap image;
	/** 是否从保存的状态恢复 */
	protected boolean resumed;
	private Handler handler;
	/** 原图 */
	private Bitmap picture;
	/** 结尾动画的整幅图，及其开始时间（0为未在播放） */
	private Bitmap finishBitmap;
	private long finishStart;
	private Paint finishPaint = new Paint();
	/** 上一帧的时间（0为无动画） */
	private long lastFrame;
	/** 当前的缩放比例与画面偏移 */
	private float zoom = 1;
	/**
	 * onSaveInstanceState adds these to screen centres before dividing by zoom.
	 */
	private int viewportX, viewportY;
	/** 恢复用的碎片数据：每块依次为x、y、角度、状态 */
	private float[] saved;
	private Random random = new Random();

	public BasePuzzleView(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}
	/** 设置图片与拼图参数，视图大小已知时建立拼图 */
	public void setPuzzle(Bitmap picture, PuzzleConfig config) {
		this.picture = picture;
		puzzleConfig = config;
		build();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		build();
	}
	/** 缩放图片、切成碎片并摆放 */
	private void build() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		// setPuzzle may run before layout and onSizeChanged before setPuzzle, so whichever comes
		// second does the work.
		if (picture == null || viewWidth == 0) {
			return;
		}
		// The tray spans the full width with its bottom at the view's bottom edge.
		tray.width = viewWidth;
		tray.bottom = viewHeight;
		computeLayout();
		Point out = new Point();
		computeMaxSize(out);
		// Keeps the aspect ratio at the largest fitting factor: a 936×1488 limit and a 1000×800
		// picture give f = min(0.936, 1.86) = 0.936, so a 936×749 image.
		float f = Math.min((float)out.x / picture.getWidth(), (float)out.y / picture.getHeight());
		image = Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * f),
				Math.round(picture.getHeight() * f), true);
		int rows = puzzleConfig.rows, cols = puzzleConfig.cols, w = image.getWidth(), h = image.getHeight();
		board.rows = rows;
		board.cols = cols;
		// Grid, list and scale are replaced outright, so a rebuild after a size change starts from
		// new singleton groups at scale 1.
		board.grid = new PuzzlePiece[rows][cols];
		board.pieces.clear();
		board.scale = 1;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Integer division tiles the image with no gaps, the last row or column taking the
				// remainder: width 10 and 3 columns give lefts 0, 3, 6 and a right edge of 10.
				board.grid[r][c] = new PuzzlePiece(r, c,
						new Rect(c * w / cols, r * h / rows, (c + 1) * w / cols, (r + 1) * h / rows));
				board.addPiece(board.grid[r][c]);
			}
		}
		finalX = contentRect.exactCenterX() - w / 2f;
		finalY = contentRect.exactCenterY() - h / 2f;
		// The renderer must exist before layoutPieces, which renders every piece.
		pieceRenderer = new PieceRenderer(image, board);
		board.renderer = pieceRenderer;
		board.renderMode = puzzleConfig.renderMode;
		layoutPieces(viewWidth, viewHeight);
		// Saved data is used once; a later rebuild, such as after a size change, scatters again.
		resumed = false;
	}
	public void computeLayout() {
		contentRect.set(0, 0, viewWidth, viewHeight);
	}
	/** 图片的最大尺寸：留出边距与工具箱 */
	public void computeMaxSize(Point out) {
		// Keeps one cell of width and three cells of height free; tray.cellSize must already be
		// set.
		out.set(viewWidth - tray.cellSize, viewHeight - 3 * tray.cellSize);
	}
	/** 新游戏：碎片随机旋转（允许时）并随机散布在width × height内；恢复时回到保存的状态 */
	public void layoutPieces(int width, int height) {
		for (int i = 0; i < board.rows * board.cols; i++) {
			// Row-major index: with 4 columns, i = 6 is row 1, column 2, the same order
			// onSaveInstanceState writes.
			PuzzlePiece p = board.grid[i / board.cols][i % board.cols];
			if (resumed) {
				p.centerX = saved[4 * i];
				p.centerY = saved[4 * i + 1];
				// Saved values are floats, so rotation and state are cast back to int.
				p.rotation = (int)saved[4 * i + 2];
				p.state = (int)saved[4 * i + 3];
			}
			else if (puzzleConfig.rotation != 0) {
				// Only 0, 90, 180 or 270.
				p.rotation = random.nextInt(4) * 90;
			}
			// Rendering gives the piece its bitmap, which spread's moveTo needs for the bounds;
			// when resumed, the render's recentering puts the bounds around the restored centre.
			pieceRenderer.renderPiece(p, puzzleConfig.renderMode);
			if (!resumed) {
				spread(p, width, height);
			}
		}
	}
	/** 保存各碎片的位置（内容坐标，倍率1）、角度与状态 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putParcelable("super", super.onSaveInstanceState());
		float[] s = new float[board.rows * board.cols * 4];
		for (int i = 0; i < s.length / 4; i++) {
			PuzzlePiece p = board.grid[i / board.cols][i % board.cols];
			// Screen centre to content coordinates at zoom 1: centre 100, viewport 50 and zoom 1.5
			// give 100.
			s[4 * i] = (p.centerX + viewportX) / zoom;
			s[4 * i + 1] = (p.centerY + viewportY) / zoom;
			s[4 * i + 2] = p.rotation;
			s[4 * i + 3] = p.state;
		}
		b.putFloatArray("pieces", s);
		return b;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle b = (Bundle)state;
		super.onRestoreInstanceState(b.getParcelable("super"));
		saved = b.getFloatArray("pieces");
		// An empty array leaves the next build scattering pieces.
		resumed = saved.length > 0;
	}
	private void spread(PuzzlePiece p, int width, int height) {
		// Uniform in [0, width) × [0, height); moveTo carries any group along.
		p.moveTo(random.nextFloat() * width, random.nextFloat() * height);
	}
	/** 把碎片与拼合组重新随机散布在画面上 */
	public void reset() {
		// Runs over group entries, so joined pieces move together and keep their arrangement.
		for (PuzzlePiece p : board.pieces) {
			spread(p, contentRect.right, contentRect.bottom);
		}
		postInvalidate();
	}
	/**
	 * Returns before build has made image; otherwise recycles every piece bitmap, the scaled image
	 * and the source picture, after which they can no longer be drawn.
	 */
	public void release() {
		if (image == null) {
			return;
		}
		for (PuzzlePiece[] row : board.grid) {
			for (PuzzlePiece p : row) {
				p.bitmap.recycle();
			}
		}
		image.recycle();
		picture.recycle();
	}
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return handleTouch(e, e.getActionMasked(), e.getX(), e.getY());
	}
	/** @return 未建立拼图或播放结尾动画时为true，吞掉触摸 */
	public boolean handleTouch(MotionEvent e, int action, float touchX, float touchY) {
		// While this is true the touch has no effect but is still reported as consumed.
		return image == null || finishStart != 0;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// lastFrame 0 means nothing was animating, so the first step gets delta 0 instead of the
		// whole idle gap.
		boolean running = stepAnimation(lastFrame == 0 ? 0 : now - lastFrame) != 0;
		drawBoard(canvas);
		if (finishBitmap != null) {
			// 结尾动画：整幅图渐显，结束后通知完成
			if (finishStart != 0) {
				// Alpha rises linearly: 500 ms in gives 255 * 500 / 1000 = 127.
				long t = Math.min(FINISH_TIME, now - finishStart);
				finishPaint.setAlpha((int)(255 * t / FINISH_TIME));
				if (t == FINISH_TIME) {
					// Clearing finishStart stops touch blocking and sends STATE_SOLVED only once;
					// finishBitmap stays and is drawn at the last, full alpha on later frames.
					finishStart = 0;
					notifyState(STATE_SOLVED);
				}
				else {
					running = true;
				}
			}
			canvas.drawBitmap(finishBitmap, finalX, finalY, finishPaint);
		}
		// Keeping lastFrame only while something runs makes the next delta measure frame to frame.
		lastFrame = running ? now : 0;
		if (running) {
			postInvalidate();
		}
	}
	/** 推进动画
	 * @return 动画进行中时非0 */
	protected int stepAnimation(long delta) {
		return 0;
	}
	protected void startFinishAnimation() {
		// getPuzzleBitmap is the subclass's render of the whole picture.
		finishBitmap = getPuzzleBitmap();
		finishStart = SystemClock.uptimeMillis();
		postInvalidate();
	}
	protected void notifyState(int state) {
		// The state becomes msg.what for the constructor's handler; the activity treats 1 as
		// solved and 3 as hints ended.
		handler.sendEmptyMessage(state);
	}
	protected void onPieceDropped() {
		notifyState(STATE_DROPPED);
	}
	protected void onZoomChanged(float zoom) {
		// Recorded for onSaveInstanceState to divide by.
		this.zoom = zoom;
	}
	/** 记录画面在内容中的偏移 */
	protected void updateViewport(int x, int y) {
		viewportX = x;
		viewportY = y;
	}
	/** 拖动阴影：半透明的深色 */
	protected ColorFilter get_shadow_color_filter() {
		// SRC_IN keeps each pixel's alpha but replaces its colour, so a piece becomes a
		// half-transparent black silhouette.
		return new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_IN);
	}
	/** 按设置的模式确定工具箱的格子大小 */
	protected void set_tray_size_mode(int mode) {
		// 48 dp plus 16 dp per mode step: mode 1 gives 64 dp, 128 px at density 2.
		tray.cellSize = DisplayUtil.dpToPx(48 + 16 * mode);
	}
	/**
	 * Returns the new hint state, which the activity shows as the menu item's check.
	 */
	public abstract boolean toggleHints();
	public abstract Bitmap getPuzzleBitmap();
	abstract void drawBoard(Canvas canvas);
	public abstract void applySettings();
}
