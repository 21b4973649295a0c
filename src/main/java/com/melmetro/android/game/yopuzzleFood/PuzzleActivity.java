/*
 * Starts one puzzle game from intent extras rows, cols and rotation, falling back to PuzzleConfig
 * defaults, in a ZoomablePuzzleView whose Handler on the main looper calls back handleMessage. The
 * options menu toggles hints, resets, and flips the tray, shadow and auto stack settings, each
 * applied at once; onDestroy frees the view's bitmaps.
 */
package com.melmetro.android.game.yopuzzleFood;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.PuzzleView.BasePuzzleView;
import com.melmetro.android.game.yopuzzle.PuzzleView.ZoomablePuzzleView;

import puzzle.PuzzleConfig;

/* 启动界面：以意图参数 rows、cols、rotation 开始一局拼图 */
public class PuzzleActivity extends Activity implements Handler.Callback
{
	private ZoomablePuzzleView view;
	/** 菜单中的提示项 */
	private MenuItem hintsItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		PuzzleConfig config = new PuzzleConfig();
		config.rows = intent.getIntExtra("rows", config.rows);
		config.cols = intent.getIntExtra("cols", config.cols);
		config.rotation = intent.getIntExtra("rotation", config.rotation);
		view = new ZoomablePuzzleView(this, new Handler(Looper.getMainLooper(), this));
		// 有id才会保存视图状态
		view.setId(1);
		// The view is not laid out yet, so it only builds the puzzle once it gets a size.
		view.setPuzzle(BitmapFactory.decodeResource(getResources(), R.drawable.puzzle), config);
		setContentView(view);
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == BasePuzzleView.STATE_SOLVED) {
			Toast.makeText(this, R.string.solved, Toast.LENGTH_LONG).show();
		}
		else if (msg.what == 3) { // 提示模式已自行结束
			hintsItem.setChecked(false);
		}
		// Every message counts as handled.
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		hintsItem = menu.add(0, 1, 0, R.string.hints).setCheckable(true);
		menu.add(0, 2, 0, R.string.reset);
		// Tray and shadow items stay hidden when the view lacks those features; each check starts
		// from the current setting.
		menu.add(0, 3, 0, R.string.tray).setCheckable(true).setChecked(view.settings.useTray).setVisible(view.hasTray);
		menu.add(0, 4, 0, R.string.shadow).setCheckable(true).setChecked(view.settings.dragShadow).setVisible(view.hasShadow);
		menu.add(0, 5, 0, R.string.auto_stack).setCheckable(true).setChecked(view.settings.autoStack);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The wanted state is the opposite of the current check: an unchecked auto stack item
		// turns autoStack on.
		boolean on = !item.isChecked();
		switch (item.getItemId()) {
		case 1:
			// The hint check follows the view's answer rather than on, so it stays in step with
			// the real mode.
			item.setChecked(view.toggleHints());
			return true;
		case 2:
			view.reset();
			return true;
		case 3:
			view.settings.useTray = on;
			break;
		case 4:
			view.settings.dragShadow = on;
			break;
		case 5:
			view.settings.autoStack = on;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Settings cases reach here, so the check and the setting change together before the view
		// applies them.
		item.setChecked(on);
		view.applySettings();
		return true;
	}
	@Override
	protected void onDestroy() {
		view.release();
		super.onDestroy();
	}
}
