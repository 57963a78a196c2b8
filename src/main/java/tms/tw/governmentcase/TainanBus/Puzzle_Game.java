/*
 * Hosts the 3x3 picture puzzle. It builds the top menu and content layout, adds a JigsawView that
 * fills the GameV container and acts as that view's delegate. The view's first draw, before any
 * pieces exist, calls JigsawOnLoad, which decodes the jigsaw drawable and cuts it into the grid.
 * The GamePlay button then calls Start to shuffle, and the start and finish callbacks do nothing
 * here.
 */
package tms.tw.governmentcase.TainanBus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Puzzle_Game extends MainModule implements JigsawViewDelegate
{
	ImageView Btn_Puzzle;
	TextView titleTv;
	RelativeLayout GameV;
	Button GamePlay;
	JigsawView JigsawGameV;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        CreateWidget();
        SetEvent();
        
    }
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
	
	private void CreateWidget()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen pixels of the default display; only the height is used, giving a top menu at 9%
        // of it, e.g. 1920 gives 172.
        int deviceHeight = dm.heightPixels;
        int deviceWidth = dm.widthPixels;
        
        RelativeLayout Topmenu = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        ((RelativeLayout)findViewById(R.id.TopLayout)).addView(Topmenu,
        		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        				                   (int)(deviceHeight*0.09)));
        
        titleTv = (TextView)findViewById(R.id.TitleTv);
        titleTv.setText(getResources().getString(R.string.Interactive));
        
        // SideMenuBtn is assigned before SetNavMenu runs, and SetEvent later attaches the drawer
        // toggle to it.
        SideMenuBtn = (ImageView)findViewById(R.id.menu);
		SetNavMenu();
        
		RelativeLayout.LayoutParams paramContent = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		
        RelativeLayout contentLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_game_puzzle, null);
		((RelativeLayout)findViewById(R.id.ContentLayout)).addView(contentLayout,
		 		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		 								   ViewGroup.LayoutParams.FILL_PARENT));    
		GameV = ((RelativeLayout)contentLayout.findViewById(R.id.GameV));
		GamePlay = ((Button)contentLayout.findViewById(R.id.GamePlay));
		// Created in code, so delegate must be set before the view first draws and asks for the
		// image.
		JigsawGameV = new JigsawView(this);
		JigsawGameV.setLayoutParams(paramContent);
		JigsawGameV.delegate = this;
		GameV.addView(JigsawGameV);
    }
	
	private void SetEvent()
    {
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchDrawer();
			}
		});
        
        GamePlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Start ignores the press while a game is running or before the image has been
				// loaded.
				JigsawGameV.Start();
			}
		});
    }

	@Override
	public void JigsawOnLoad() {
		// The view calls this only while it has no pieces, so after LoadImage builds the nine
		// pieces it is not called again.
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.jigsaw);
		JigsawGameV.LoadImage(image, 3, this);
	}

	@Override
	public void GameStart() {
		
	}

	@Override
	public void GameFinish() {
		
	}
}
