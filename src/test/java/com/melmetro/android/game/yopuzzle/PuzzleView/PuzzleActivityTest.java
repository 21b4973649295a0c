/*
 * Drives PuzzleActivity in Robolectric with real touch events, menu selections and drawn frames,
 * then checks pieces, tray, tones, toasts and pixels. start opens a game and lets it settle; frame
 * moves the looper clock and draws; touch, drag and pinch build MotionEvents; arrange and turn set
 * pieces directly so a test can stage a board before acting.
 */
package com.melmetro.android.game.yopuzzle.PuzzleView;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzleFood.PuzzleActivity;
import com.melmetro.android.game.yopuzzleFood.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import puzzle.PuzzlePiece;

/* 通过PuzzleActivity以真实触摸检验各项功能 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest
{
	private ActivityController<PuzzleActivity> controller;
	private ZoomablePuzzleView view;
	/**
	 * View size and tray cell size, read after layout.
	 */
	private int w, h, c;

	/** 以意图参数开始一局，tray为是否使用工具箱 */
	private void start(int rows, int cols, int rotation, boolean tray) {
		Intent i = new Intent().putExtra("rows", rows).putExtra("cols", cols).putExtra("rotation", rotation);
		controller = Robolectric.buildActivity(PuzzleActivity.class, i).create();
		view = controller.get().findViewById(1);
		// Set between create and visible, before the view is laid out.
		view.settings.useTray = tray;
		controller.start().resume().visible();
		w = view.getWidth();
		h = view.getHeight();
		c = view.tray.cellSize;
		// The first frame starts animations with delta 0; the second runs past the tray's 250 ms
		// slide.
		frame(0);
		frame(300);
	}
	/** 时间前进ms毫秒后绘制一帧 */
	private Bitmap frame(long ms) {
		// Advances Robolectric's clock and runs due main-looper tasks, such as posted redraws and
		// handler messages, before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}
	private void touch(int action, float x, float y) {
		// Down time 0 and meta state 0; dispatching through the view runs its own touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}
	/**
	 * One jump per drag; equal start and end points make a tap.
	 */
	private void drag(float x0, float y0, float x1, float y1) {
		touch(ACTION_DOWN, x0, y0);
		touch(ACTION_MOVE, x1, y1);
		touch(ACTION_UP, x1, y1);
	}
	/** 双指在y=200处移动，x分别为x0、x1 */
	private void pinch(float x0, float x1) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = x0;
		pc[1].x = x1;
		pc[0].y = pc[1].y = 200;
		// A two-pointer move with ids 0 and 1, both at y 200; the finger spread is x1 - x0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	/** 按行列顺序把碎片移到指定的中心点 */
	private void arrange(float... xy) {
		for (int i = 0; i < xy.length / 2; i++) {
			// Row-major pairs: in a 2×2 game, arrange(70, 60, 200, 300, 250, 60, 70, 330) puts
			// [0][0] at (70, 60), [0][1] at (200, 300), [1][0] at (250, 60) and [1][1] at (70,
			// 330).
			view.board.grid[i / view.board.cols][i % view.board.cols].moveTo(xy[2 * i], xy[2 * i + 1]);
		}
	}
	private void turn(PuzzlePiece p, int rotation) {
		p.setRotation(rotation);
		// setRotation moves only centres, so the piece is redrawn to get the turned bitmap and
		// bounds.
		view.pieceRenderer.renderPiece(p, 0);
	}
	/** 选择菜单项 */
	private void select(int id) {
		// Ids follow the activity menu: 1 hints, 2 reset, 3 tray, 4 shadow, 5 auto stack.
		controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(id));
	}
	private int lastTone() {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Fails with an index error when no tone was played.
		return tones.get(tones.size() - 1).type();
	}
	private int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Row by row, for whole-image comparison.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	@Test
	public void startCutsThePictureIntoTheOpenTray() {
		start(3, 4, 0, true);
		assertEquals(12, view.board.pieces.size());
		// The last piece ends exactly at the image edge, so integer division loses no pixels.
		assertEquals(view.image.getWidth(), view.board.grid[2][3].homeRect.right);
		assertEquals(view.image.getHeight(), view.board.grid[2][3].homeRect.bottom);
		// With the tray on, all 12 pieces start in it in state 1.
		assertEquals(12, view.tray.pieces.size());
		for (PuzzlePiece p : view.board.pieces) {
			assertEquals(1, p.state);
		}
		// The strip is open after start, so a point near the bottom is accepted.
		assertTrue(view.tray.tryAddPiece(view.board.grid[0][0], 10, h - 10));
	}

	@Test
	public void trayTakesOutPutsBackScrollsAndCollapses() {
		start(4, 4, 0, true);
		PuzzlePiece first = view.tray.pieces.get(0);
		// 向上拖出，碎片跟随手指
		touch(ACTION_DOWN, c / 2, h - c / 2);
		touch(ACTION_MOVE, 100, 100);
		touch(ACTION_MOVE, 150, 120);
		touch(ACTION_UP, 150, 120);
		assertEquals(0, first.state);
		// 15 remain in the tray and the piece sits at the last move point.
		assertEquals(15, view.tray.pieces.size());
		assertEquals(150, first.centerX, 0);
		assertEquals(120, first.centerY, 0);
		// 放回格子区
		drag(150, 120, 10, h - c / 2);
		assertEquals(1, first.state);
		assertSame(first, view.tray.pieces.get(0));
		// 横向滚动200后，第一格是第4块
		drag(300, h - c / 2, 100, h - c / 2);
		PuzzlePiece fourth = view.tray.pieces.get(3);
		drag(c / 2, h - c / 2, 150, 120);
		assertEquals(0, fourth.state);
		// 单击把手收起，格子区不再接收碎片
		drag(w / 2, h - c - c / 6, w / 2, h - c - c / 6);
		frame(0);
		frame(300);
		drag(150, 120, 10, h - 10);
		assertEquals(0, fourth.state);
		// 再次单击把手展开
		drag(w / 2, h - c / 6, w / 2, h - c / 6);
		frame(0);
		frame(300);
		// The piece left at (10, h - 10) goes back into the reopened strip.
		drag(10, h - 10, 10, h - c / 2);
		assertEquals(1, fourth.state);
	}

	@Test
	public void droppedPieceSnapsJoinsAndMovesWithItsGroup() {
		start(2, 2, 0, false);
		PuzzlePiece a = view.board.grid[0][0], b = view.board.grid[0][1], d = view.board.grid[1][0];
		arrange(70, 60, 200, 300, 250, 60, 70, 330);
		float pw = a.right - a.left;
		// b's slot is (70 + pw, 60); a drop 10 and 5 px off is about 11.2 px away, inside the 24
		// px snap distance.
		drag(200, 300, 70 + pw + 10, 65);
		// Four entries become three once a and b share a group.
		assertEquals(3, view.board.pieces.size());
		assertSame(a.group, b.group);
		assertEquals(a.right, b.left, 0);
		assertEquals(a.top, b.top, 0);
		// A join plays the ACK tone.
		assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
		// 拼合后的组在最上层，按住组内任一块可整组拖动
		assertSame(a, view.board.pieces.get(2));
		// The point lies in d but also in b, which now draws above d, so the a+b group moves 200
		// px down and d stays.
		drag(d.left + 10, 60, d.left + 10, 260);
		assertEquals(260, a.centerY, 0);
		assertEquals(260, b.centerY, 0);
		assertEquals(60, d.centerY, 0);
	}

	@Test
	public void tapTurnsPieceByNinetyDegrees() {
		start(2, 2, 1, false);
		arrange(70, 60, 200, 300, 250, 60, 70, 330);
		PuzzlePiece a = view.board.grid[0][0];
		int r = a.rotation;
		// A tap in place on a rotatable game turns the piece clockwise and beeps.
		drag(70, 60, 70, 60);
		assertEquals((r + 90) % 360, a.rotation);
		assertEquals(ToneGenerator.TONE_PROP_BEEP, lastTone());
	}

	@Test
	public void lastJoinSolvesThePuzzle() {
		start(1, 2, 1, true);
		PuzzlePiece a = view.board.grid[0][0], b = view.board.grid[0][1];
		// Each drag takes the current first cell, so a leaves the tray first, then b.
		drag(c / 2, h - c / 2, 80, 100);
		drag(c / 2, h - c / 2, 200, 250);
		turn(a, 90);
		turn(b, 90);
		// 转90度后b应在a的正下方
		drag(200, 250, 85, 100 + a.bottom - a.top + 5);
		assertEquals(1, view.board.pieces.size());
		// Once solved, the group is expected upright again at finalX, finalY, matching the scaled
		// image pixel for pixel.
		assertEquals(0, b.rotation);
		assertEquals(view.finalX, a.left, 0);
		assertEquals(view.finalY, a.top, 0);
		assertArrayEquals(pixels(view.image), pixels(view.getPuzzleBitmap()));
		frame(0);
		// A frame 1000 ms after the fade starts ends it; idling then delivers STATE_SOLVED, which
		// shows the toast.
		frame(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// A hit on the handle at h - c / 6 means the strip has collapsed.
		assertTrue(view.tray.hitsControl(w / 2, h - c / 6));
		assertEquals(controller.get().getString(R.string.solved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void largePuzzleZoomsAndPans() {
		start(10, 10, 0, true);
		PuzzlePiece p = view.board.grid[0][0];
		float x = p.centerX;
		touch(ACTION_DOWN, 100, 200);
		// The spread grows from 100 to 150 px, so the zoom becomes 1.5 and bitmap widths and
		// centres both scale by 1.5 about the origin.
		pinch(100, 200);
		pinch(100, 250);
		assertEquals(Math.round(p.homeRect.width() * 1.5f), p.bitmap.getWidth());
		assertEquals(x * 1.5f, p.centerX, 0.01);
		// A spread of 800 px would be 8×, but the zoom is expected to stop at 1.77.
		pinch(100, 900);
		assertEquals(Math.round(p.homeRect.width() * 1.77f), p.bitmap.getWidth());
		touch(ACTION_UP, 100, 200);
		// 单指拖动画面时显示预览框
		x = p.centerX;
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_MOVE, 60, 170);
		// A one-finger pan of (-40, -30) shifts pieces by it; the top-centre pixel is expected
		// drawn during the pan and clear after release.
		assertEquals(x - 40, p.centerX, 0.01);
		assertNotEquals(0, frame(0).getPixel(w / 2, 0));
		touch(ACTION_UP, 60, 170);
		assertEquals(0, frame(0).getPixel(w / 2, 0));
	}

	@Test
	public void panStopsAtTheContentBounds() {
		start(10, 10, 0, true);
		PuzzlePiece p = view.board.grid[0][0];
		float x = p.centerX, y = p.centerY;
		// At the start, dragging right and down moves nothing, since the view already sits at the
		// content's top-left edge.
		drag(100, 200, 150, 250);
		assertEquals(x, p.centerX, 0);
		drag(300, 300, -700, -700);
		// A huge drag stops where the view's right and bottom edges meet the content's.
		assertEquals(x + w - view.contentRect.right, p.centerX, 0.01);
		assertEquals(y + h - view.contentRect.bottom, p.centerY, 0.01);
	}

	@Test
	public void smallPuzzleNeitherZoomsNorPans() {
		// 9×9 is expected to stay at zoom 1 and not pan, unlike 10×10.
		start(9, 9, 0, true);
		PuzzlePiece p = view.board.grid[0][0];
		float x = p.centerX, pw = p.bitmap.getWidth();
		touch(ACTION_DOWN, 100, 200);
		pinch(100, 200);
		pinch(100, 250);
		touch(ACTION_MOVE, 50, 150);
		assertEquals(pw, p.bitmap.getWidth(), 0);
		assertEquals(x, p.centerX, 0);
	}

	@Test
	public void hintsShowEdgePiecesUntilFewerThanTwoAreVisible() {
		start(3, 3, 0, true);
		PuzzlePiece[][] g = view.board.grid;
		select(1);
		// Hints hide the centre piece and keep edge pieces visible.
		assertFalse(g[1][1].visible);
		assertTrue(g[0][0].visible);
		// 工具箱的第5格跳过中心碎片
		drag(4.5f * c, h - c / 2, 150, 120);
		assertEquals(0, g[1][2].state);
		// 拼成缺一角的外圈，再拼上这一角，只剩一块可见
		select(3);
		for (PuzzlePiece[] row : g) {
			for (PuzzlePiece p : row) {
				// Each piece goes to its home centre plus 10 px, the solved layout.
				p.moveTo(10 + p.homeRect.exactCenterX(), 10 + p.homeRect.exactCenterY());
			}
		}
		g[0][0].moveTo(200, 330);
		g[1][1].moveTo(60, 330);
		// Rebuilding groups the seven aligned outer pieces; [0][0] and [1][1] stay apart.
		view.board.rebuildStacks();
		// 5 px off on both axes, about 7 px, within the snap distance, so [0][0] joins and closes
		// the ring.
		drag(200, 330, 15 + g[0][0].homeRect.exactCenterX(), 15 + g[0][0].homeRect.exactCenterY());
		frame(0);
		frame(0); // 处理状态3的通知
		// Hint mode has ended by itself: [1][1] shows again and message 3 has unchecked the menu
		// item.
		assertTrue(g[1][1].visible);
		assertFalse(shadowOf(controller.get()).getOptionsMenu().findItem(1).isChecked());
	}

	@Test
	public void settingsApplyAtOnce() {
		start(2, 2, 0, true);
		select(3);
		// With the tray off, its list is empty.
		assertTrue(view.tray.pieces.isEmpty());
		arrange(60, 60, 200, 300, 250, 60, 70, 330);
		// A clear bottom-left pixel shows the strip is no longer drawn.
		assertEquals(0, frame(0).getPixel(2, h - 2));
		// 关闭阴影后拖动中的碎片不再有阴影
		PuzzlePiece p = view.board.grid[0][1];
		touch(ACTION_DOWN, 200, 300);
		// While held, a pixel 2 px right of the piece is expected shaded by the drag shadow;
		// switching the shadow off clears it.
		assertNotEquals(0, frame(0).getPixel((int)p.right + 2, 300));
		select(4);
		assertEquals(0, frame(0).getPixel((int)p.right + 2, 300));
		// 关闭置顶后拼合的组留在原处
		select(5);
		// Dropped beside [0][0], [0][1] joins it; with auto stack off, [0][0]'s entry is expected
		// to keep index 0 rather than move to the front.
		touch(ACTION_MOVE, 60 + p.right - p.left, 60);
		touch(ACTION_UP, 60 + p.right - p.left, 60);
		assertSame(view.board.grid[0][0], view.board.pieces.get(0));
		select(3);
		// Turning the tray back on is expected to leave 2 entries in it.
		assertEquals(2, view.tray.pieces.size());
	}

	@Test
	public void resetSpreadsGroupsAgain() {
		start(2, 2, 0, false);
		PuzzlePiece a = view.board.grid[0][0], b = view.board.grid[0][1];
		// a and b sit exactly side by side without a join; [1][0] goes to (250, 300).
		arrange(70, 60, 70 + a.right - a.left, 60, 250, 300, 70, 330);
		select(2);
		// Reset is expected to move a, keep b flush against it and leave 3 entries, so the aligned
		// pair counts as one group.
		assertNotEquals(70, a.centerX, 0);
		assertEquals(a.right, b.left, 0.01);
		assertEquals(3, view.board.pieces.size());
	}

	@Test
	public void recreatedActivityResumesThePuzzle() {
		start(2, 2, 1, true);
		drag(c / 2, h - c / 2, 80, 100);
		drag(c / 2, h - c / 2, 200, 250);
		PuzzlePiece a = view.board.grid[0][0];
		turn(a, 90);
		turn(view.board.grid[0][1], 90);
		// b, turned 90, goes exactly below a, and rebuildStacks groups them.
		view.board.grid[0][1].moveTo(80, 100 + a.bottom - a.top);
		view.board.rebuildStacks();
		// [1][1] stayed in the tray at its random starting angle.
		int turned = view.board.grid[1][1].rotation;
		// recreate saves state, destroys the activity and builds a new one, so the view must be
		// looked up again.
		controller.recreate();
		view = controller.get().findViewById(1);
		frame(0);
		PuzzlePiece[][] g = view.board.grid;
		// Centre, angles, group and tray order are expected back; at zoom 1 content and screen
		// coordinates match.
		assertEquals(80, g[0][0].centerX, 0.01);
		assertEquals(90, g[0][1].rotation);
		assertSame(g[0][0].group, g[0][1].group);
		assertEquals(turned, g[1][1].rotation);
		assertEquals(List.of(g[1][0], g[1][1]), view.tray.pieces);
	}

	@Test
	public void destroyReleasesBitmaps() {
		start(2, 2, 0, true);
		Bitmap image = view.image, piece = view.board.grid[1][1].bitmap;
		controller.pause().stop().destroy();
		// onDestroy is expected to recycle the scaled image and the piece bitmaps through release.
		assertTrue(image.isRecycled());
		assertTrue(piece.isRecycled());
	}

	@Test
	public void joinRulesAndRebuiltGroups() {
		start(2, 2, 0, false);
		PuzzlePiece a = view.board.grid[0][0], b = view.board.grid[0][1], d = view.board.grid[1][0];
		float pw = a.right - a.left, ph = a.bottom - a.top, snap = view.puzzleConfig.snapDistance;
		// b sits snap + 1 px right of its slot beside a.
		arrange(70, 60, 70 + pw + snap + 1, 60, 250, 300, 70, 330);
		// 超出吸附距离不拼合
		assertNull(view.board.tryJoin(b, snap));
		// 角度不同不拼合
		b.moveTo(70 + pw + snap - 1, 60);
		// Within range but turned 180, b still does not join.
		turn(b, 180);
		assertNull(view.board.tryJoin(b, snap));
		turn(b, 0);
		b.moveTo(70 + pw + snap - 1, 60);
		// Upright and snap - 1 px off, b joins; the returned entry is a, which stays in pieces.
		assertSame(a, view.board.tryJoin(b, snap));
		// 重建分组：恰好对齐的相邻碎片为一组，偏离或在工具箱中的不是
		d.moveTo(70, 62 + ph);
		view.board.grid[1][1].state = 1;
		view.board.grid[1][1].moveTo(70 + pw, 62 + ph);
		view.board.rebuildStacks();
		assertEquals(3, view.board.pieces.size());
		assertEquals(2, a.group.size());
		// With d exactly in place, a, b and d form one group, leaving 2 entries.
		d.moveTo(70, 60 + ph);
		view.board.rebuildStacks();
		assertEquals(2, view.board.pieces.size());
		assertEquals(3, a.group.size());
	}
}
