/*
 * One piece's bitmap, bounds, home cell, rotation and place, plus a group list shared by joined
 * pieces; moveTo, snapTo and setRotation act on the whole group. setRotation only moves centres,
 * so a render must follow before bitmaps and bounds match.
 */
package puzzle;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

/** 拼图碎片；拼合在一起的碎片共用一个group */
public class PuzzlePiece
{
	public Bitmap bitmap;
	/** 位图的绘制位置 */
	public float drawLeft, drawTop;
	/** 在屏幕上的区域 */
	public float left, top, right, bottom;
	public float centerX, centerY;
	/** 在原图中的区域 */
	public Rect homeRect;
	/** 在原图中的行与列 */
	public int row, col;
	/** 0, 90, 180, 270 */
	public int rotation;
	/** 0 画面上，1 工具箱中 */
	public int state;
	public boolean visible = true;
	/** 同组的全部碎片（含自己） */
	public ArrayList<PuzzlePiece> group = new ArrayList<>();

	public PuzzlePiece(int row, int col, Rect homeRect) {
		this.row = row;
		this.col = col;
		this.homeRect = homeRect;
		group.add(this);
	}
	/** 只移动本碎片，并按位图大小更新区域 */
	void offset(float dx, float dy) {
		centerX += dx;
		centerY += dy;
		// Needs bitmap set; the bounds follow its size around the centre.
		drawLeft = left = centerX - bitmap.getWidth() / 2f;
		drawTop = top = centerY - bitmap.getHeight() / 2f;
		right = left + bitmap.getWidth();
		bottom = top + bitmap.getHeight();
	}
	/** 中心移到(x, y)，同组碎片一起移动 */
	public void moveTo(float x, float y) {
		float dx = x - centerX, dy = y - centerY;
		for (PuzzlePiece q : group) {
			q.offset(dx, dy);
		}
	}
	/** 移动整组，使整幅图的左上角位于(x, y)（未旋转时） */
	public void snapTo(float x, float y) {
		float s = (right - left) / homeRect.width();
		// left minus homeRect.left times s is where the picture's top-left would be, and the group
		// shifts by the gap to (x, y).
		moveTo(centerX + x - left + homeRect.left * s, centerY + y - top + homeRect.top * s);
	}
	/** 旋转到指定角度，同组碎片绕本碎片中心一起旋转 */
	public void setRotation(int r) {
		// Clockwise steps from the current angle: 270 to 0 is (0 - 270 + 360) % 360 = 90.
		int turn = (r - rotation + 360) % 360;
		for (PuzzlePiece q : group) {
			// This piece's own offset is zero, so it stays put while the others swing around it.
			float[] v = turn(q.centerX - centerX, q.centerY - centerY, turn);
			q.centerX = centerX + v[0];
			q.centerY = centerY + v[1];
			q.rotation = r;
		}
	}
	/** 向量按顺时针转过指定角度 */
	static float[] turn(float x, float y, int degrees) {
		for (; degrees > 0; degrees -= 90) {
			float t = x;
			// With y pointing down, (1, 0) becomes (0, 1), a clockwise quarter turn.
			x = -y;
			y = t;
		}
		return new float[] { x, y };
	}
	public boolean isJoined() {
		return group.size() > 1;
	}
	public int getStackSize() {
		return group.size() - 1;
	}
	/** 第i块同组碎片（不含自己） */
	public PuzzlePiece getStacked(int i) {
		// Skips this piece: in [x, this, y], i 0 gives x and i 1 gives y.
		return group.get(i < group.indexOf(this) ? i : i + 1);
	}
}
