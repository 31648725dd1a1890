/*
 * A header bar that inflates its layout, then colours the banner and picks the logo from branding
 * settings read through CommonUtils. Outside the help screen, its header button opens the web
 * slide show. When detached from its window, it clears the logo image.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.HelpActivity;
import com.renvorio.doforms.android.activities.WebSlideShow;
import com.renvorio.doforms.android.utilities.CommonUtils;

public class doFormsHeader extends RelativeLayout {
	private static final String TAG = "doFormsHeader";

	public doFormsHeader(Context context) {
		super(context);
		buildView();
	}

	public doFormsHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildView();
	}

	public doFormsHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildView();
	}
	
	// Applies the branding header background and logo
	public void setBrandingBanner() {
		// Runs only after inflation, since both the banner and logo views are looked up by id
		// inside this view.
		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.doforms_banner_background);
		String bannerColor = CommonUtils.getInstance().getBrandingBannerColor(getContext());
		// An exact match on white gets the gradient drawable instead of a flat colour. Any other
		// value is parsed as a colour.
		if(bannerColor.equals("#FFFFFF")) {
			bannerLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gradient_white));
		}else {
			try {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
				// The catch then falls back to the default banner colour constant.
				bannerLayout.setBackgroundColor(Color.parseColor(bannerColor));
			}catch(Exception e) {
				Log.e(TAG, "setBrandingBanner invalid color !");
				bannerLayout.setBackgroundColor(Color.parseColor(CommonUtils.BRANDING_BANNER_COLOR_DEFAULT));
			}
		}
		
		ImageView doformImg = (ImageView)findViewById(R.id.doforms_image);
		CommonUtils instCommonUtils = CommonUtils.getInstance();
		// A non-empty tablet graphic setting means a custom logo. If its bitmap comes back null,
		// the logo view is left unchanged. An empty setting restores the built-in title drawable.
		if(!instCommonUtils.getTabletBrandingGraphic(getContext()).equals("")) {
			Bitmap newLogo = instCommonUtils.getTabletBrandingBitmap(getContext());
			if(newLogo != null) {
				doformImg.setImageBitmap(null);
				doformImg.setImageBitmap(newLogo);
			}
		}else {
			doformImg.setImageBitmap(null);
			doformImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.title_doforms_text));
		}
	}
	
	public void buildView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.doforms_header, this, true);
		
		// Branding is applied on every construction, so each new header reflects the current
		// branding settings.
		setBrandingBanner();
		
		if(!(getContext() instanceof HelpActivity)) { // no help button handling inside the help activity itself
			((Button)findViewById(R.id.header_button)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The slide show is opened with the "Getting Started" deck, passing false
					// under the confirmation extra.
					Intent i = new Intent(getContext(), WebSlideShow.class);
					i.putExtra("Need confirm not show again!", false);
					i.putExtra("WebSlideShow", "Getting Started");
					getContext().startActivity(i);
				}
			});
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log.i(TAG, "onDetachedFromWindow");
	    // The logo view is looked up again here rather than kept in a field, so this view holds no
	    // direct reference to the bitmap.
	    super.onDetachedFromWindow();
	    
	    // release the logo bitmap
	    ImageView imgV = (ImageView)findViewById(R.id.doforms_image);
	    imgV.setImageBitmap(null);
	}
}
