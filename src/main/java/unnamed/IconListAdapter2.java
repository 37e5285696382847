package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

/**
 * Icon adapter for the category dialog.
 */
public class IconListAdapter2 extends BaseAdapter
{
  final CategoryDialog owner;
  
  protected final Context context;
  protected final LayoutInflater inflater;

  public IconListAdapter2(CategoryDialog _owner, final Context aContext)
    {
      super();
      owner = _owner;
      context = aContext;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The number of items in the list.
     */
    @Override
    public int getCount()
    {
      // Categories are static and may be null, in which case the list is empty.
      return CategoryDialog.categories != null ? CategoryDialog.categories.length : 0;
    }

    /** The first entry of the category at this position. */
    @Override
    public Object getItem(int position)
    {
      // Column 0 of a category row is the item and column 1 is the label.
      return CategoryDialog.categories[position][0];
    }

    /** Uses the index as a unique ID. */
    @Override
    public long getItemId(int position)
    {
      return position;
    }

    /**
     * Make a view to hold a list item.
     *
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view;
      if (convertView == null)
      {
        // The layout must contain text1, or setText below throws.
        view = inflater.inflate(R.layout.icon_list_item, parent, false);
      }
      else
      {
        view = convertView;
      }

      TextView text1 = (TextView) view.findViewById(R.id.text1);
      ImageView icon = (ImageView) view.findViewById(R.id.icon);

      text1.setText(CategoryDialog.categories[position][1]);

      return view;
    }
}
