/*
 * Shows the photos in the shared MediaItem.items list as a swipeable full-screen pager, starting
 * at the index given in the "position" intent extra. A counter text shows the one-based page
 * number over the list size and is refreshed on each page change. Tapping any photo slides the top
 * bar out of view or back in, tracked by the barsVisible flag, and the back button finishes the
 * activity.
 */
package com.qualerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualerex.util.MediaItem;
import com.sunflower.eachine.R;

public class PhotoPreviewActivity extends Activity implements View.OnClickListener{

    /**
     * Start index from the launching intent, 0 if absent; it is used only when the pager is first
     * set up.
     */
    private int position;
    private TextView counterText;
    private View topLayout;
    /**
     * True while the top bar is shown; the photo tap handler reads it to choose between hiding and
     * showing.
     */
    private boolean barsVisible=true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_photo_preview);
        Intent intent=getIntent();
        position=intent.getIntExtra("position",0);
        initViews();
	}

    private void initViews() {
        findViewById(R.id.BtnBack).setOnClickListener(this);
        
	    counterText=findViewById(R.id.tv_photo_size);
        topLayout=findViewById(R.id.top_layout);
        ViewPager viewPager =findViewById(R.id.pager);
		viewPager.setAdapter(new PhotoPagerAdapter());
		viewPager.setCurrentItem(position);
        // The page listener is attached only afterwards, so the counter for the starting page is
        // written here; e.g. position 2 with 5 photos shows "3/5".
        counterText.setText((position+1)+"/"+MediaItem.items.size());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				counterText.setText((page+1)+"/"+MediaItem.items.size());
			}
			
			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	private void hideBars(){
		barsVisible=false;
		// Moves the bar up by its own height so it ends fully above its resting place, speeding up
		// as it leaves.
		topLayout.animate().translationY(-topLayout.getHeight()).setInterpolator(new AccelerateInterpolator(2));
	}
	private void showBars(){
		barsVisible=true;
		topLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
	}
    @Override
    public void onClick(View v) {
	    switch(v.getId()){
	    	case R.id.BtnBack:
	    		finish();
	    		break;
	    }
	    
    }
	private class PhotoPagerAdapter extends PagerAdapter{
		@Override 
	      public Object instantiateItem(ViewGroup collection, int position)
	      {
	         return createPage(collection, position);
	      }
	      
	     @Override
	      public int getCount()
	      {
	         return MediaItem.items.size();
	      }
	     public View createPage(ViewGroup parent, int position)
	     {
	         ImageView iv = new ImageView(getApplicationContext());
	         iv.setImageBitmap(BitmapFactory.decodeFile(MediaItem.items.get(position).path));
	         iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the photo toggles the top bar
					if(barsVisible){
						hideBars();
					}else{
						showBars();
					}
				}
			});
	         // The pager expects instantiateItem to attach the page itself; the returned view is
	         // also the key that isViewFromObject compares.
	         parent.addView(iv);
	         return iv;
	     }
	     @Override
	      public void destroyItem(ViewGroup container, int position, Object object)
	      {
	         // The object is the ImageView returned by createPage, so it can be removed from the
	         // container directly.
	         container.removeView((View)object);
	      }
	      
	     @Override
	       public boolean isViewFromObject(View view, Object object)
	       {
	             return view == object;
	       }
	}
}
