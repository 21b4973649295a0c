package com.melmetro.android.game.yopuzzleFood;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.PuzzleView.BasePuzzleView;
import com.melmetro.android.game.yopuzzle.PuzzleView.ZoomablePuzzleView;

import puzzle.PuzzleConfig;

/* 启动界面：以意图参数 rows、cols、rotation 开始一局拼图 */
public class PuzzleActivity extends Activity implements Handler.Callback
{
	private ZoomablePuzzleView view;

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
		view.setPuzzle(BitmapFactory.decodeResource(getResources(), R.drawable.puzzle), config);
		setContentView(view);
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == BasePuzzleView.STATE_SOLVED) {
			Toast.makeText(this, R.string.solved, Toast.LENGTH_LONG).show();
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		view.release();
		super.onDestroy();
	}
}
