/*
 * A collapsible strip of cells along the bottom of the view, one piece per cell, scrolled
 * sideways. Its top follows shown, which animate moves toward expanded over 250 ms; cells() keeps
 * only edge pieces in hint mode, and every cell index maps through that filtered list. A touch
 * runs onTouchDown, then onTouchMove, then onTouchUp: a held piece dragged above the strip is
 * removed and handed to the listener, other moves scroll, and a tap on the handle toggles the
 * strip.
 */
package widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import puzzle.PuzzleBoard;
import puzzle.PuzzlePiece;

/** 画面底部平放碎片的工具箱：每格一块碎片，可横向滚动，按把手收起或展开 */
public class PieceTray
{
	/** 碎片被拖出工具箱时的回调 */
	public interface PieceDropListener {
		void onPieceTakenOut(PuzzlePiece p, float targetX, float targetY);
	}
	private PuzzleBoard board;
	private PieceDropListener listener;
	/** 工具箱中的碎片 */
	public ArrayList<PuzzlePiece> pieces = new ArrayList<>();
	/** 格子大小 */
	public int cellSize;
	/** 画面的宽度与底边 */
	public int width, bottom;
	/** 展开的程度：0 收起，1 展开 */
	private float shown;
	private boolean expanded, hintMode, tracking, onHandle;
	/** 横向滚动量与上次触摸的x坐标 */
	private float scroll, lastX;
	/** 按下的碎片 */
	private PuzzlePiece touched;
	private Paint paint = new Paint();
	private RectF cell = new RectF();

	public PieceTray(PuzzleBoard board) {
		this.board = board;
	}
	public void setPieceDropListener(PieceDropListener listener) {
		this.listener = listener;
	}
	/** 格子区的上边 */
	private float top() {
		// Collapsed, this is bottom itself; with cellSize 128 and shown 0.5 it sits 64 px above
		// bottom.
		return bottom - cellSize * shown;
	}
	/** 显示在格子中的碎片 */
	private ArrayList<PuzzlePiece> cells() {
		ArrayList<PuzzlePiece> c = new ArrayList<>();
		for (PuzzlePiece p : pieces) {
			// Hint mode keeps only pieces whose group touches the picture edge.
			if (!hintMode || board.isHinted(p)) {
				c.add(p);
			}
		}
		return c;
	}
	/** @param atFront 放在最前面，否则放在最后 */
	public void addPiece(PuzzlePiece p, boolean atFront) {
		pieces.add(atFront ? 0 : pieces.size(), p);
	}
	/** 位于展开的格子区上时，把碎片放入x所在的格子 */
	public boolean tryAddPiece(PuzzlePiece p, float x, float y) {
		if (y < top()) {
			return false;
		}
		ArrayList<PuzzlePiece> c = cells();
		int i = (int)((x + scroll) / cellSize);
		// Visible cell index maps into the full list: cellSize 100, scroll 200 and x 50 give cell
		// 2; past the last visible cell the piece goes to the end.
		pieces.add(i < c.size() ? pieces.indexOf(c.get(i)) : pieces.size(), p);
		return true;
	}
	/** 是否点中把手 */
	public boolean hitsControl(float x, float y) {
		// The handle is one cell wide, centred, a third of a cell tall and sits right on top of
		// the strip.
		return Math.abs(x - width / 2f) <= cellSize / 2f && y >= top() - cellSize / 3f && y <= top();
	}
	public void clear() {
		pieces.clear();
		scroll = 0;
	}
	public void recycle() {
		clear();
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	/** 提示模式下只显示边缘碎片 */
	public void setHintMode(boolean hintMode) {
		this.hintMode = hintMode;
	}
	/** 推进收起/展开的动画
	 * @return 动画进行中时非0 */
	public int animate(long delta) {
		// A full slide takes 250 ms: 100 ms moves shown by 0.4, clamped to 0..1.
		float step = delta / 250f;
		shown = expanded ? Math.min(1, shown + step) : Math.max(0, shown - step);
		return shown == (expanded ? 1 : 0) ? 0 : 1;
	}
	public void draw(Canvas canvas) {
		float t = top();
		paint.setColor(0xC0303030);
		canvas.drawRect(0, t, width, bottom, paint);
		paint.setColor(0xFFB0B0B0);
		canvas.drawRect(width / 2f - cellSize / 2f, t - cellSize / 3f, width / 2f + cellSize / 2f, t, paint);
		ArrayList<PuzzlePiece> c = cells();
		for (int i = 0; i < c.size(); i++) {
			// 缩略图按比例放入格子
			Bitmap b = c.get(i).bitmap;
			// The longest side fills 90% of a cell: cell 100 and a 200×100 bitmap give f 0.225,
			// drawn 90×45.
			float f = cellSize * 0.45f / Math.max(b.getWidth(), b.getHeight());
			float x = (i + 0.5f) * cellSize - scroll, y = t + cellSize / 2f;
			cell.set(x - b.getWidth() * f, y - b.getHeight() * f, x + b.getWidth() * f, y + b.getHeight() * f);
			canvas.drawBitmap(b, null, cell, null);
		}
	}
	/** @return 是否按在工具箱上（之后由工具箱跟踪触摸） */
	public boolean onTouchDown(float x, float y) {
		onHandle = hitsControl(x, y);
		// Above the strip and off the handle, the touch is not the tray's.
		if (!onHandle && y < top()) {
			return false;
		}
		tracking = true;
		lastX = x;
		ArrayList<PuzzlePiece> c = cells();
		int i = (int)((x + scroll) / cellSize);
		// Nothing is held on the handle or past the last visible cell.
		touched = onHandle || i >= c.size() ? null : c.get(i);
		return true;
	}
	public boolean isTracking() {
		return tracking;
	}
	/** 按住的碎片被拖出格子区时取出，否则横向滚动 */
	public boolean onTouchMove(float x, float y) {
		// The piece leaves the list before the listener runs, and tracking stops so later moves go
		// elsewhere.
		if (touched != null && y < top()) {
			pieces.remove(touched);
			tracking = false;
			listener.onPieceTakenOut(touched, x, y);
			return true;
		}
		// Clamped to 0..content width minus view width: 16 cells of 100 in 1080 px stop at 520,
		// and narrower content stays at 0.
		scroll = Math.max(0, Math.min(scroll + lastX - x, cells().size() * cellSize - width));
		lastX = x;
		return true;
	}
	/** 单击把手时收起或展开 */
	public boolean onTouchUp(float x, float y) {
		tracking = false;
		// Toggles only when both press and release land on the handle.
		if (onHandle && hitsControl(x, y)) {
			expanded = !expanded;
		}
		return true;
	}
}
