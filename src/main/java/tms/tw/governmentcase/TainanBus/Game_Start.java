/*
 * Builds the interactive-game menu screen and sends taps on its puzzle button to the puzzle page.
 * onCreate hides the title bar, sets the shared main layout, then calls CreateWidget and SetEvent
 * in that order. CreateWidget fills the top and content containers with inflated layouts and
 * stores the views. SetEvent attaches click handlers to those stored views, so it depends on
 * CreateWidget running first.
 */
package tms.tw.governmentcase.TainanBus;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Game_Start extends MainModule {


	TextView titleTv;
	ImageView Btn_Puzzle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隱藏標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// view
		setContentView(R.layout.mainlayout);
		// Must run before SetEvent, which calls setOnClickListener on SideMenuBtn and Btn_Puzzle;
		// those fields are still null until this method assigns them.
		CreateWidget();

		//listener
		SetEvent();

	}

	/**
	 * 初始化元件
	 */
	private void CreateWidget() {
		// UI
		DisplayMetrics metrics = new DisplayMetrics();
		// The window's display metrics give the pixel size that the top bar's height is computed
		// from.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int ScreenHeight = metrics.heightPixels;
		int ScreenWidth = metrics.widthPixels;
		// topmenu
		RelativeLayout TopMenu = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
		RelativeLayout vg = (RelativeLayout) findViewById(R.id.TopLayout);
		// The top bar is 9% of the screen height, truncated by the int cast; for example, a 1920
		// px high screen gives 1920 * 0.09 = 172.8, so 172 px.
		vg.addView(TopMenu,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ScreenHeight * 0.09)));

		// content
		LinearLayout Content = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_game_start, null);
		vg = (RelativeLayout) findViewById(R.id.ContentLayout);
		vg.addView(Content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		//title text
		titleTv = (TextView)findViewById(R.id.TitleTv);
		// The title lookup comes after both inflated layouts are attached, so findViewById can
		// reach an id from either of them.
		titleTv.setText(
				this.getResources().getString(R.string.Interactive)
		);

		//SideMenu
		SideMenuBtn = (ImageView)findViewById(R.id.menu);

		//按鈕
		Btn_Puzzle = (ImageView)findViewById(R.id.Btn_Puzzle);

		//左側Navigation Menu
		SetNavMenu();
	}

	/**
	 * 設定點擊事件
	 */
	private void SetEvent(){

		//SideMenu
		SideMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDrawer();
			}
		});

		//拼圖
		Btn_Puzzle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the puzzle game through the SwitchPage helper that the base class
				// supplies.
				SwitchPage(Puzzle_Game.class);
			}
		});

	}
}
