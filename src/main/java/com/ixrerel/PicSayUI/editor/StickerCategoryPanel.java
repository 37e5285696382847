/*
 * Shows the sticker categories in a list inside a view controller; in new mode, word balloon and
 * title rows come first. Clicking a category steps into it by popping the parent StickerGroup to
 * its index. Appearing waits in canTransition until StickerManager has loaded. onManagerLoaded
 * then builds the drawables array, hands it to PropsAdapter, restores any pending scroll and
 * category page, and lets the transition continue. getView requests category icons lazily, and
 * onEntryLoaded writes them into the same shared array and patches the visible row.
 */
package com.ixrerel.PicSayUI.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ReflectBase;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.sticker.StickerCategory;
import com.ixrerel.PicSay.sticker.StickerEntry;
import com.ixrerel.PicSay.sticker.StickerManager;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.PicSayUI.Legacy.StyledTextRenderer;
import com.ixrerel.PicSayUI.Legacy.TextPainter;
import com.ixrerel.PicSayUI.Legacy.TextStyle;
import com.ixrerel.picture.StrokeStyle;
import com.ixrerel.picture.StrokeStyle.PaintStyle;
import com.ixrerel.picsayfree.R;

import IxraRio.CGSize;

public class StickerCategoryPanel extends ViewController implements AdapterView.OnItemClickListener, StickerManager.ManagerListener
{
	/**
	 * Shared with PropsAdapter: category icons by category index, followed in new mode by the two
	 * extra-row icons. A null entry means the icon has not arrived yet.
	 */
	Drawable[] drawables;
	com.ixrerel.PicSay.sticker.StickerCategory[] categories;
	
	public StickerCategoryPanel (ProgressActivity activity)
	{
		super(activity);
	}
	
	/**
	 * Adapter over the shared drawables array; its row count is the array length, so the rows
	 * follow whatever size onManagerLoaded chose.
	 */
	public static class PropsAdapter extends BaseAdapter
	{
		public PropsAdapter(Drawable[] drawables, int flags)
		{
			super();
			this.drawables = drawables;
			this.mode = flags;
		}
		
		Drawable[] drawables;
		/**
		 * Passed through as the last argument of StickerManager.addSticker when an icon is
		 * requested.
		 */
		final int mode;
		/**
		 * Read from the manager when the adapter is built. getView treats a length below the array
		 * length as new mode.
		 */
		final com.ixrerel.PicSay.sticker.StickerCategory[] categories = StickerManager.getInstance().getCategories();
		
		/**
		 * Builds an icon for an extra row once and caches it after the category icons. Index 0
		 * draws a bubble path with "ABC", and index 1 draws a fitted "T" with an outline color. If
		 * the bitmap cannot be allocated, the method returns null and the next call tries again.
		 */
		private Drawable createIcon (int index, int width, int height, float scale)
		{
			// Icons of the extra rows are kept after the category icons.
			
			Drawable iconDrawable = drawables[ categories.length + index ];
			if( iconDrawable == null ){
				Bitmap bitmap = BitmapAllocator.createBitmap(width, height, true);
				if( bitmap != null ){
					bitmap.eraseColor( 0 );
					Canvas canvas = new Canvas(bitmap);
					if( index == 0 ){
						TextStyle textStyle = new TextStyle();
						textStyle.resetDefaults();
						textStyle.fontId = 2;
						Path shapePath = new Path();
						float[] activeTextRect = new float[ 4 ];
						StyledTextRenderer.computeBubblePath(width, height, shapePath, activeTextRect, 2 * scale);
						
						StyledTextRenderer objectString = new StyledTextRenderer();
						objectString.applyStyle(textStyle, -1, 13.0f, activeTextRect[0], activeTextRect[1], activeTextRect[2], activeTextRect[3], scale);
						objectString.drawPathAndText(canvas, shapePath, "ABC", activeTextRect[0], activeTextRect[1]);
					}else{
						TextStyle textStyle = new TextStyle();
						textStyle.resetDefaults();
						textStyle.fontId = 6;
						textStyle.outlineColor = 0xFF8060CC;
						TextPainter textPainter = new TextPainter();
						textPainter.applyStyle(textStyle, -1, scale);
						int inset = (int)(2 * scale);
						textPainter.fitText(textStyle, "T", 20 * scale, width * 0.5f, height * 0.5f, width - inset * 2, height - (inset * 4));
						textPainter.drawText(canvas, "T", width * 0.5f, height * 0.5f);
					}
					
					iconDrawable = new BitmapDrawable( AppSession.getContext().getResources(), bitmap );
					
					drawables[ categories.length + index ] = iconDrawable;
				}
			}
			
			return iconDrawable;
		}
		
		@Override
		public int getCount(){
			return drawables.length;
		}
		
		@Override
		public Object getItem(int position){
			return null;
		}
		
		@Override
		public long getItemId(int position){
			return position + 1;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parentView)
		{
			Context context = parentView.getContext();
			
			// Only newly inflated rows need the subtitle typeface and size; recycled rows keep
			// what was set here.
			if( v == null ){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.props_list_item, parentView, false);
				
				TextView textView = (TextView)v.findViewById(R.id.text1);
				Paint paint = Graphics.subtitlePaint;
				textView.setTypeface(paint.getTypeface());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
			}
			
			TextView text1 = (TextView)v.findViewById( R.id.text1 );
			TextView text2 = (TextView)v.findViewById( R.id.text2 );
			ImageView imageView = (ImageView)v.findViewById( R.id.icon );
			imageView.setAdjustViewBounds( true);
			
			/* Icons are 45dp square. */
			float scale = Scale.scale;
			int iconSize = (int)(45*scale);
			
			imageView.setMinimumWidth( iconSize );
			imageView.setMaxWidth( iconSize );
			imageView.setMinimumHeight( iconSize );
			imageView.setMaxHeight( iconSize );
			
			/* Are the word balloon and title rows listed first? */
			if( categories.length < drawables.length ){
				if( position < 2 ){
					
					text2.setVisibility( View.GONE);
					text1.setText( position == 0 ? R.string.wordballoon : R.string.title );
					imageView.setImageDrawable( createIcon( position, iconSize, iconSize, scale ) );
					imageView.setTag( null );
					
					return v;
				}
				position -= 2;
			}
			// Shifted position 7 shows the upgrade row instead of a category, and onItemClick
			// sends index 7 and above to the upgrade page.
			if( position == 7 ){
				/* Display the Pro feature message... */
				text2.setVisibility( View.VISIBLE);
				text2.setText( R.string.pro_props_description);
				text1.setText( R.string.pro_props);
				imageView.setImageResource(R.drawable.icon_pro);
				imageView.setTag( null );
				return v;
			}
			text2.setVisibility( View.GONE);
			StickerCategory category = categories[position];
			text1.setText( category.name );
			
			Drawable iconDrawable = drawables[ position ];
			// A missing icon asks the manager for the category's chosen entry. The row stays blank
			// until onEntryLoaded fills it.
			if( iconDrawable == null ){
				
				/* Request the icon from the sticker manager. */
				int index = category.findIndex();
				if( index >= 0 )
					StickerManager.getInstance().addSticker(category.ids[index], category.getValue(index), 0, mode);
				
				imageView.setImageDrawable(null);
				imageView.setTag( null );
				return v;
			}
			// ImageDrawable icons are centered without being scaled up; the other drawables are
			// scaled to fit.
			imageView.setScaleType( (iconDrawable instanceof com.ixrerel.PicSayUI.Legacy.ImageDrawable) ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER );
			
			imageView.setImageDrawable( iconDrawable );
			imageView.setTag( null );
			
			return v;
		}
		
	}
	
	@Override
	public void saveState (StateStore state)
	{
		ListView listView;
		int listPos = 0, listTop = 0;
		// Saves the first visible row and its top offset so onManagerLoaded can restore the exact
		// scroll with setSelectionFromTop. With no list, both values stay 0.
		if( hasContainer() && (listView = (ListView)getDocuments().findViewById( android.R.id.list)) != null ){
			
			listPos = listView.getFirstVisiblePosition();
			View subview = listView.getChildAt( 0 );
			if( subview != null )
				listTop = subview.getTop();
		}
		
		state.setInt( listPos, "listIndex" );
		state.setInt( listTop, "listTop" );
		
		super.saveState(state);
	}
	
	@Override
	public void onEntryLoaded (StickerEntry entry)
	{
		// Only referenced entries are handled. Each category whose chosen entry has this index
		// gets a new icon.
		if( entry.isReferenced() ){
			StickerManager.getInstance();
			
			StickerCategory[] categories = this.categories;
			if( categories != null )
				for( int ii=0, ll=categories.length; ii < ll; ii++ ){
					StickerCategory category = categories[ ii ];
					
					int index = category.findIndex();
					if( index >= 0 && category.ids[index] == entry.index ){
						Object tag = category.getValue( index );
						Drawable iconDrawable = null;
						if( entry.content != null ){
							// Vector content with a PaintStyle value becomes an outlined drawable;
							// other vector content becomes a white path.
							if( tag instanceof PaintStyle )
								iconDrawable = new com.ixrerel.PicSayUI.Legacy.OutlinedTextDrawable( new StrokeStyle(entry.content, (PaintStyle)tag) );
							else
								iconDrawable = new com.ixrerel.PicSayUI.Legacy.PathDrawable(entry.content, 0xFFFFFFFF);
						}else if( entry.image != null ){
							ColorMatrix colorMatrix;
							if( tag instanceof ColorMatrix )
								colorMatrix = (ColorMatrix)tag;
							else
								colorMatrix = null;
							
							// For a loaded entry, the icon is built only if the entry's color
							// matrix equals the category's; otherwise this category is skipped and
							// keeps its old icon. An entry that is not yet loaded gets the
							// category's matrix as a color filter.
							if( entry.isLoaded() ){
								if( !DrawUtils.matricesEqual(colorMatrix, entry.colorMatrix) )
									continue;
								(iconDrawable = new com.ixrerel.PicSayUI.Legacy.ImageDrawable(entry.image)).setFilterBitmap(true);
							}else{
								(iconDrawable = new com.ixrerel.PicSayUI.Legacy.ImageDrawable(entry.image)).setFilterBitmap(true);
								if(colorMatrix != null)
									iconDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
							}
						}
						// Stored in the shared array, so getView shows the icon when the row is
						// next bound, even if the row is off screen now.
						drawables[ ii ] = iconDrawable;
						
						ListView listView = hasContainer() ? (ListView)getDocuments().findViewById(android.R.id.list) : null;
						if( listView == null )
							continue;
						// Maps the category to its visible child: add 2 past the extra rows in new
						// mode, then subtract the first visible position. Rows outside the visible
						// range are left to getView.
						int position = ii;
						if( newMode )
							position += 2;
						
						position -= listView.getFirstVisiblePosition();
						
						ImageView imageView;
						
						if( position >= 0 && position < listView.getChildCount() && listView.getChildAt( position ) != null )
							imageView = (ImageView)listView.getChildAt( position ).findViewById( R.id.icon );
						else
							imageView = null;
						
						if( imageView != null ){
							imageView.setScaleType( (iconDrawable instanceof com.ixrerel.PicSayUI.Legacy.ImageDrawable) ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER );
							imageView.setImageDrawable(iconDrawable);
							imageView.setTag( null );
						}
					}
				}
		}
	}
	
	@Override
	public void onManagerLoaded (StickerManager manager)
	{
		StickerCategory[] cs = manager.getCategories();
		// Both the array size and the adapter's row layout depend on newMode, so setNewMode has to
		// run before this method.
		categories = cs;
		if( cs != null ){
			int na = cs.length + (newMode ? 2 : 0);
			drawables = new Drawable[ na ];
			ListView listView = (ListView)getDocuments().findViewById(android.R.id.list);
			listView.setAdapter(new PropsAdapter(drawables, manager.getSize()));
			listView.setOnItemClickListener(this);
			
			// Pending state from restoreState is used once. A category value of 1000 or more names
			// a page at index value - 1000, so 1003 opens page 3 without animation. That page
			// restores its own state, and this method then returns without calling
			// continueTransition.
			StateStore state = pendingState;
			if( state != null ){
				pendingState = null;
				listView.setSelectionFromTop( state.getInt( "listIndex" ), state.getInt( "listTop" ) );
				
				int nextPage = state.getInt("category");
				if( nextPage > 0 && (nextPage = nextPage - 1000) >= 0 ){
					StickerGroup parent = (StickerGroup)getParent();
					ViewController next = parent.popToIndex(nextPage, false);
					if( next != null ){
						next.restoreState(state);
						return;
					}
				}
			}
		}
		continueTransition();
	}
	
	StateStore pendingState;
	
	@Override
	public boolean canTransition (boolean appearing, ViewController next, boolean animated)
	{
		// Holds the transition until the categories exist; onManagerLoaded ends by calling
		// continueTransition.
		if( appearing && categories == null ){
			StickerManager manager = StickerManager.getInstance();
			manager.requestLoad(this);
			return false;
		}
		return true;
	}
	
	@Override
	public void restoreState (StateStore storage)
	{
		// Kept until the categories have loaded, because the adapter and its rows are built in
		// onManagerLoaded.
		this.pendingState = storage;
		super.restoreState(storage);
	}
	
	@Override
	public void onParentChanged( ViewController newParent )
	{
		super.onParentChanged( newParent );
		// Detaching stops further manager callbacks to this panel.
		if(newParent == null)
			StickerManager.getInstance().removeListener(this);
	}
	
	@Override
	public void setDisappearing( boolean disappearing )
	{
		super.setDisappearing( disappearing );
		// Layout is requested on a later pass, after the base class has updated the disappearing
		// state.
		ReflectBase.post(new Runnable(){
			@Override
			public void run()
			{
				ListView listView = (ListView)getDocuments().findViewById( android.R.id.list );
				if( listView != null )
					listView.requestLayout();
			}
		});
	}

	@Override
	public void onContainerAttached () {
		AbsoluteLayout documents = (AbsoluteLayout)getDocuments();
		CGSize layoutSize = documents.getLayoutSize();
		float width0 = layoutSize.width, height0 = layoutSize.height;
		Context context = documents.getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView listView = (ListView)inflater.inflate(R.layout.sticker_categories_list, documents /* parent */, false);
		// Other methods find the list by this id.
		listView.setId(android.R.id.list);
		AbsoluteLayout.setFrameDp(listView, 0, 0, width0, height0).setGravity( 18 );
		
		documents.addView(listView);
	}
	
	private boolean newMode;
	/**
	 * Sets whether the two extra rows are listed and picks the matching title; returns this for
	 * chaining.
	 */
	public StickerCategoryPanel setNewMode (boolean newMode)
	{
		this.newMode = newMode;
		getTransition().text = AppSession.getContext().getString(newMode ? R.string.sticker_new : R.string.sticker_replace);
		return this;
	}
	
	@Override
	public void onItemClick (AdapterView<?> parent, View child, int index, long id)
	{
		StickerGroup group = (StickerGroup)getParent();
		// Clicks are ignored unless this panel is the group's top screen. In new mode the two
		// extra rows reach popToIndex as -2 and -1.
		if( group.getTopScreen() == this ){
			if( newMode )
				index -= 2;
			if( index >= 7 )
				AppPrefs.openUpgradePage(getHostContext(), 3);
			else
				group.popToIndex(index, true);
		}
	}
	
}
