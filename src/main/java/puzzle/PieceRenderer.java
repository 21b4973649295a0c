/*
 * Redraws a piece and every member of its group as a bitmap cut from the scaled picture, at the
 * board's scale and each piece's own rotation.
 */
package puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import util.BitmapUtil;

/** 按画面的缩放比例和碎片角度，从原图切出碎片位图 */
public class PieceRenderer
{
	private Bitmap image;
	private PuzzleBoard board;
	/** 碎片边线画笔 */
	private Paint edgePaint = new Paint();

	public PieceRenderer(Bitmap image, PuzzleBoard board) {
		this.image = image;
		this.board = board;
		edgePaint.setColor(Color.DKGRAY);
		edgePaint.setStyle(Paint.Style.STROKE);
	}
	/** 重绘碎片及其同组碎片，保持中心不变
	 * @param renderMode 0 普通切割，否则加深色细边 */
	public void renderPiece(PuzzlePiece p, int renderMode) {
		for (PuzzlePiece q : p.group) {
			int w = Math.round(q.homeRect.width() * board.scale);
			int h = Math.round(q.homeRect.height() * board.scale);
			boolean turned = q.rotation % 180 != 0;
			// Quarter turns swap the sides: a 100×60 home rect at 90 degrees gets a 60×100 bitmap.
			int bw = turned ? h : w, bh = turned ? w : h;
			q.bitmap = BitmapUtil.createBitmap(bw, bh);
			Canvas canvas = new Canvas(q.bitmap);
			canvas.rotate(q.rotation, bw / 2f, bh / 2f);
			// After rotating about the bitmap centre, the unrotated w×h rect is shifted to share
			// that centre: (-20, 20) in the example above.
			canvas.translate((bw - w) / 2f, (bh - h) / 2f);
			Rect dst = new Rect(0, 0, w, h);
			canvas.drawBitmap(image, q.homeRect, dst, null);
			if (renderMode != 0) {
				canvas.drawRect(dst, edgePaint);
			}
			// Recomputes the bounds from the new bitmap size while keeping the centre.
			q.offset(0, 0);
		}
	}
}
