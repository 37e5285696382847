/*
 * Supplies eight preview cells for a balloon picker. For each position it builds a fresh
 * TextShape, labels it with the balloon name, shapes it by position, styles it with the stored
 * balloonType and hands it to a PicObjectView.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.ixrerel.picsayfree.PicObjectView;
import com.ixrerel.picsayfree.R;

public class BalloonTypeAdapter extends BaseAdapter {
      
  Context context;
  /**
   * Passed to setTypeface for every preview, while the shape comes from the position.
   */
  public int balloonType;
  private int[] balloonNames = 
    new int[] {
     R.string.balloon_speech,
     R.string.balloon_rectangle,
     R.string.balloon_thought,
     R.string.balloon_whisper,
     R.string.balloon_rounded,
     R.string.balloon_scream,
     R.string.balloon_caption,
     R.string.balloon_pointer
    };

  final BalloonEditorDialog outer;
  
  public BalloonTypeAdapter(final BalloonEditorDialog outer, final Context c, final int type) {
    this.outer = outer;
    context = c;
    balloonType = type;
  }

  @Override
  public final int getCount() {
    // Must match the length of balloonNames, or getView indexes past its end.
    return 8;
  }

  @Override
  public final Object getItem(int position) {
    return null;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PicObjectView view;
    TextShape o;
    if (convertView == null) {
      view = new PicObjectView(context);
    }
    else {
      view = (PicObjectView) convertView;
    }
   
    o = new TextShape();
    o.setFontSize(14);
    o.text = context.getString(balloonNames[position]);
    o.setShapeType(position);
    o.resetStyle();
    o.setTypeface(balloonType);
    view.overlay = o;
    // The cell size in pixels follows the parent's shape: 110x140 when the parent is wider than
    // tall, otherwise 152x105.
    if (parent.getWidth() > parent.getHeight())
      view.setLayoutParams(new AbsListView.LayoutParams(110, 140));
    else
      view.setLayoutParams(new AbsListView.LayoutParams(152, 105));
    return view;
  }

}
