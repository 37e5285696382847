/*
 * getOffset and getCount together choose which window of fontManager entries appears, and getView
 * maps a row position through that offset. Outside compact mode the text is enlarged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

/**
 * Lists the fonts from PicElement.fontManager, each shown in its own typeface.
 */
public class SearchDropdownAdapter extends BaseAdapter
{
	protected final Context context;
	protected final LayoutInflater inflater;
	boolean compact;
    
	public SearchDropdownAdapter(final Context context, boolean compact)
	{
		this.context = context;
		this.inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        this.compact = compact;
	}
	
	// in compact mode only the last five fonts are shown
	public final int getOffset()
	{
	    // Eight fonts give an offset of 3; with three fonts the negative result is clamped to 0.
	    int offset = 0;
	    if (this.compact)
	    {
	        offset = PicElement.fontManager.getFontCount() - 5;
	        if (offset < 0)
	        {
	            offset = 0;
	        }
	    }
	    
	    return offset;
	}
	
	@Override
	public final int getCount()
	{
		int count = PicElement.fontManager.getFontCount();
		// Paired with getOffset: eight fonts give five rows covering entries 3 to 7, while full
		// mode lists every font.
		if (this.compact && count > 5)
		{
		    count = 5;
		}
		return count;
	}
	
	public final Object getItem(final int position)
	{
		return null;
	}
	
	public final long getItemId(final int position)
	{
		return position;
	}
	
	public View getView(final int position, final View convertView, 
			final ViewGroup parent) 
	{
		View v;
		
		if (convertView == null)
		{
			v = this.inflater.inflate(R.layout.search_dropdown_item_1line, parent, false);
		}
		else
		{
			v = convertView;
		}
        
		final TextView textView = (TextView) v.findViewById(R.id.text1);

		// Row 0 in compact mode becomes the first of the last five fonts.
		final FontSpec font = PicElement.fontManager.getEntry(position + this.getOffset());
		if (font != null)
		{
            textView.setText(font.label);
            textView.setTypeface(font.typeface);
		}
		else
		{
			// An entry returned as null falls back to the untitled string in the default typeface.
			textView.setText(R.string.untitled);
			textView.setTypeface(Typeface.DEFAULT);
		}
		
		if (!this.compact)
		{
		    // 26 is in scaled pixels, the TextView default unit; compact rows keep the layout's
		    // own size.
		    textView.setTextSize(26);
		}
		
		return v;
	}
}
