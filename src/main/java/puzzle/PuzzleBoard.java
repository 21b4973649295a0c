/*
 * Holds the pieces twice: grid by home row and column, and pieces with one entry per group in draw
 * order. Joined pieces share one group list, and merge relinks every member to it. Hit tests,
 * joins on drop, group rebuilding after direct moves and rescaling all work through these two
 * structures.
 */
package puzzle;

import java.util.ArrayList;
import java.util.Collections;

/** 拼图画面：碎片及其分组 */
public class PuzzleBoard
{
	/** 每个散碎片或拼合组一项，按绘制顺序（最后的在最上层） */
	public ArrayList<PuzzlePiece> pieces = new ArrayList<>();
	public int rows, cols;
	/** 按原始行列排列的全部碎片 */
	public PuzzlePiece[][] grid;
	/** 当前缩放比例 */
	public float scale = 1;
	public PieceRenderer renderer;
	public int renderMode;

	/** 查找(x, y)处最上层的可见碎片
	 * @param onBoard 只找画面上的（不在工具箱中的）碎片
	 * @param margin 触摸余量，按scale缩放 */
	public PuzzlePiece findPieceAt(float x, float y, float scale, boolean onBoard, int margin) {
		float m = margin * scale;
		// Top-down, so the piece drawn last wins; the group's entry is returned even when another
		// member was hit.
		for (int i = pieces.size() - 1; i >= 0; i--) {
			PuzzlePiece p = pieces.get(i);
			if (!p.visible || onBoard && p.state != 0) {
				continue;
			}
			for (PuzzlePiece q : p.group) {
				if (x >= q.left - m && x <= q.right + m && y >= q.top - m && y <= q.bottom + m) {
					return p;
				}
			}
		}
		return null;
	}
	public void bringToFront(PuzzlePiece p) {
		pieces.remove(p);
		pieces.add(p);
	}
	public void addPiece(PuzzlePiece p) {
		pieces.add(p);
	}
	public void moveAll(float dx, float dy) {
		for (PuzzlePiece p : pieces) {
			p.moveTo(p.centerX + dx, p.centerY + dy);
		}
	}
	/** a的第i块相邻碎片（0上、1左、2下、3右），没有时为null */
	private PuzzlePiece neighbor(PuzzlePiece a, int i) {
		// Java's % keeps the sign: i 0 gives (-1, 0) up, 1 gives (0, -1) left, 2 gives (1, 0)
		// down, 3 gives (0, 1) right.
		int r = a.row + (i - 1) % 2, c = a.col + (i - 2) % 2;
		return r < 0 || c < 0 || r >= rows || c >= cols ? null : grid[r][c];
	}
	/** b的中心与其在a旁的正确位置之差 */
	private float[] misplacement(PuzzlePiece a, PuzzlePiece b) {
		// The home offset from a to b, scaled and turned by a's rotation, is where b's centre
		// belongs relative to a's.
		float[] v = PuzzlePiece.turn((b.homeRect.exactCenterX() - a.homeRect.exactCenterX()) * scale,
				(b.homeRect.exactCenterY() - a.homeRect.exactCenterY()) * scale, a.rotation);
		return new float[] { b.centerX - a.centerX - v[0], b.centerY - a.centerY - v[1] };
	}
	/** 把b所在的组并入a所在的组 */
	private void merge(PuzzlePiece a, PuzzlePiece b) {
		ArrayList<PuzzlePiece> g = b.group;
		a.group.addAll(g);
		for (PuzzlePiece q : g) {
			// Every piece from b's list must point at the grown list, since group checks compare
			// by identity.
			q.group = a.group;
		}
	}
	/** 尝试把p（pieces中的一项）所在的组与相邻的组拼合
	 * @return 拼合后留在pieces中的相邻组的碎片，未拼合时为null */
	public PuzzlePiece tryJoin(PuzzlePiece p, float snapDistance) {
		for (PuzzlePiece a : p.group) {
			for (int i = 0; i < 4; i++) {
				PuzzlePiece b = neighbor(a, i);
				// Skips pieces already in p's group, pieces in the tray and pieces turned
				// differently.
				if (b == null || b.group == p.group || b.state != 0 || b.rotation != a.rotation) {
					continue;
				}
				float[] d = misplacement(a, b);
				if (Math.hypot(d[0], d[1]) <= snapDistance) {
					// Shifting p's group by the error puts b exactly in place relative to a.
					p.moveTo(p.centerX + d[0], p.centerY + d[1]);
					// p's entry leaves the list; with one entry per group, the member found below
					// is the entry b's group already had.
					pieces.remove(p);
					merge(p, b);
					for (PuzzlePiece q : p.group) {
						if (pieces.contains(q)) {
							return q;
						}
					}
				}
			}
		}
		return null;
	}
	/** 按碎片的位置重建分组：恰好对齐且角度相同的相邻碎片为一组 */
	public void rebuildStacks() {
		ArrayList<PuzzlePiece> all = new ArrayList<>();
		for (PuzzlePiece p : pieces) {
			all.addAll(p.group);
		}
		for (PuzzlePiece p : all) {
			p.group = new ArrayList<>();
			p.group.add(p);
		}
		for (PuzzlePiece a : all) {
			// Down and right only, so each adjacent pair is checked once.
			for (int i = 2; i < 4; i++) { // 下、右
				PuzzlePiece b = neighbor(a, i);
				if (b == null) {
					continue;
				}
				float[] d = misplacement(a, b);
				// Under 1 px of error counts as aligned; both pieces must be on the board and
				// share a rotation.
				if (b.group != a.group && a.state == 0 && b.state == 0 && b.rotation == a.rotation
						&& Math.abs(d[0]) < 1 && Math.abs(d[1]) < 1) {
					merge(a, b);
				}
			}
		}
		pieces.clear();
		for (PuzzlePiece p : all) {
			// The first member of each group in all's order becomes that group's entry.
			if (Collections.disjoint(pieces, p.group)) {
				pieces.add(p);
			}
		}
	}
	/** p或同组碎片位于图片边缘 */
	public boolean isHinted(PuzzlePiece p) {
		for (PuzzlePiece q : p.group) {
			if (q.row == 0 || q.col == 0 || q.row == rows - 1 || q.col == cols - 1) {
				return true;
			}
		}
		return false;
	}
	/** 以原点为中心缩放所有碎片，并按新比例重绘 */
	public void setScale(float s) {
		// Centres scale about the origin: from 1 to 1.5, f is 1.5 and a centre x of 100 becomes
		// 150.
		float f = s / scale;
		scale = s;
		for (PuzzlePiece p : pieces) {
			for (PuzzlePiece q : p.group) {
				q.centerX *= f;
				q.centerY *= f;
			}
			// Rendering after the centres move lets its recentering set the bounds at the new
			// positions.
			renderer.renderPiece(p, renderMode);
		}
	}
}
