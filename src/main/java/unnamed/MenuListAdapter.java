/*
 * List adapter whose rows show the string resources named in itemIds. A negative id marks a row
 * that also shows the pro label, and its absolute value is the string resource shown.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

public class MenuListAdapter extends BaseAdapter
{
	protected final Context context;
	protected final LayoutInflater inflater;
	
	int[] itemIds; 
	
	public static volatile boolean enabled = false;
    
	public MenuListAdapter(final Context context, final int[] itemIds)
	{
		this.context = context;
		this.inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        this.itemIds = itemIds;
	}
	
	public final int getCount()
	{
		return this.itemIds.length;
	}
	
	/**
	 * Rows carry no data object, so callers identify a row by position, which getItemId also
	 * returns.
	 */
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
			// Inflated without attaching, since the parent list adds the view; a recycled
			// convertView is reused as is.
			v = this.inflater.inflate(R.layout.menu_list_item, parent, false);
		}
		else
		{
			v = convertView;
		}
        
		Resources res = context.getResources();
		
		int n = itemIds[position];

        final TextView tx3 = (TextView) v.findViewById(R.id.text3);

        // negative ids mark items that are only in the pro version
        if (n < 0)
        {
            tx3.setText(R.string.pro);
            tx3.setVisibility(View.VISIBLE);
            // Negating restores the resource id, so -id and id show the same text.
            n = -n;
        }
        else
        {
            tx3.setVisibility(View.GONE);
        }

		TextView tx = (TextView)v.findViewById(R.id.text1);
		tx.setText(res.getString(n));
		
		return v;
	}
}
